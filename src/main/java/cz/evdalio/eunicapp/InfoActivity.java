package cz.evdalio.eunicapp;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.TextView;

import cz.evdalio.eunicapp.converters.CursorToDTOConverter;
import cz.evdalio.eunicapp.model.dao.InstituteInfoContentProvider;
import cz.evdalio.eunicapp.model.dto.InstituteDTO;

/**
 * Activity showing the initials, name, description and address of an institute. With the
 * "info_is_eunic_extra" extra true it shows the app's own info row stored by
 * NetworkManager.getCities; otherwise the institute selected in MainActivity's fragment. With
 * neither stored it closes at once.
 * A tap on the address opens the institute on a map.
 */
public class InfoActivity extends ActionBarActivity {

    private InstituteDTO instituteDTO;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_info);

        if (getIntent().getBooleanExtra(MainActivity.INFO_IS_EUNIC_EXTRA, false)) {
            Cursor cursor = getContentResolver().query(InstituteInfoContentProvider.CONTENT_URI, null, null, null, null);
            instituteDTO = CursorToDTOConverter.cursorToInstituteDTO(cursor);
            cursor.close();
        } else {
            instituteDTO = MainActivity.getFragment().SELECTED_INSTITUTE;
        }
        if (instituteDTO == null) {
            finish();
            return;
        }

        TextView picto = (TextView) findViewById(R.id.info_screen_institute_picto);
        picto.setText(instituteDTO.getInitials());
        try {
            picto.setBackgroundColor(Color.parseColor(instituteDTO.getColorOne()));
        } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
            // an empty or unreadable colour falls back to a fixed one, as the drawer's does
            picto.setBackgroundColor(Color.parseColor("#133d8d"));
        }
        ((TextView) findViewById(R.id.info_screen_institute_name)).setText(instituteDTO.getName());
        ((TextView) findViewById(R.id.info_screen_institute_description)).setText(instituteDTO.getDescription());

        TextView address = (TextView) findViewById(R.id.info_screen_institute_address);
        address.setText(instituteDTO.getStreet() + "\n" + instituteDTO.getZip() + " " + instituteDTO.getCityName());
        address.setOnClickListener((View v) -> {
            Intent intent = new Intent(InfoActivity.this, InstituteMapActivity.class);
            intent.putExtra("institute_map_extra", instituteDTO);
            startActivity(intent);
        });
    }
}
