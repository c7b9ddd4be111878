package cz.evdalio.eunicapp;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import cz.evdalio.eunicapp.converters.CursorToDTOConverter;
import cz.evdalio.eunicapp.fragments.MainActivityFragment;
import cz.evdalio.eunicapp.model.dao.InstituteInfoContentProvider;
import cz.evdalio.eunicapp.model.dto.InstituteDTO;
import cz.evdalio.eunicapp.util.ExitNotifier;

/**
 * Activity showing the initials, name, description and address of an institute. With the
 * "info_is_eunic_extra" extra true it shows the app's own info row stored by
 * NetworkManager.getCities; otherwise the institute selected in MainActivity's fragment.
 * A tap on the address opens the institute on a map.
 */
public class InfoActivity extends ActionBarActivity {

    private InstituteDTO instituteDTO;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_info);

        boolean isEunic = getIntent().getBooleanExtra(MainActivity.INFO_IS_EUNIC_EXTRA, true);
        instituteDTO = isEunic ? loadAppInfo() : loadSelectedInstitute();

        // Nothing to show, e.g. the info row has not been downloaded yet.
        if (instituteDTO == null) {
            Log.e("EUNICAppInfo", "No institute to show");
            finish();
            return;
        }

        int color = getResources().getColor(R.color.eunicapp_system_color);
        // Keeps the app's system color when colorOne is missing, empty or not a color
        // Color.parseColor accepts.
        String colorOne = instituteDTO.getColorOne();
        if (colorOne != null && colorOne.length() > 0) {
            try {
                color = Color.parseColor(colorOne);
            } catch (IllegalArgumentException ex) {
                Log.e("EUNICApp", "Cannot parse color \"" + colorOne + "\".\n" + ex.getMessage());
            }
        }
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(color));
        setTitle(instituteDTO.getName());

        TextView picto = (TextView) findViewById(R.id.info_screen_institute_picto);
        picto.setText(instituteDTO.getInitials());
        picto.setBackgroundColor(color);

        ((TextView) findViewById(R.id.info_screen_institute_name)).setText(instituteDTO.getName());
        ((TextView) findViewById(R.id.info_screen_institute_description)).setText(instituteDTO.getDescription());

        TextView address = (TextView) findViewById(R.id.info_screen_institute_address);
        address.setText(buildAddress(instituteDTO));
        address.setOnClickListener((View v) -> {
            Intent intent = new Intent(InfoActivity.this, InstituteMapActivity.class);
            intent.putExtra("institute_map_extra", instituteDTO);
            startActivity(intent);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ExitNotifier.getInstance().isExitting()) {
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Show the up button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the app's own info row from InstituteInfoContentProvider. Null when there is none.
     */
    private InstituteDTO loadAppInfo() {
        Cursor cursor = getContentResolver().query(InstituteInfoContentProvider.CONTENT_URI,
                null, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return CursorToDTOConverter.cursorToInstituteDTO(cursor);
        } finally {
            cursor.close();
        }
    }

    /**
     * The institute selected in MainActivity's fragment. Null when there is none.
     */
    private InstituteDTO loadSelectedInstitute() {
        MainActivityFragment fragment = MainActivity.getFragment();
        return fragment == null ? null : fragment.SELECTED_INSTITUTE;
    }

    /**
     * Street on the first line, ZIP and city name on the second; empty parts are left out.
     */
    private static String buildAddress(InstituteDTO institute) {
        StringBuilder builder = new StringBuilder();
        if (!isEmpty(institute.getStreet())) {
            builder.append(institute.getStreet());
        }
        String zipAndCity = ((isEmpty(institute.getZip()) ? "" : institute.getZip()) + " "
                + (isEmpty(institute.getCityName()) ? "" : institute.getCityName())).trim();
        if (zipAndCity.length() > 0) {
            if (builder.length() > 0) {
                builder.append("\n");
            }
            builder.append(zipAndCity);
        }
        return builder.toString();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }
}
