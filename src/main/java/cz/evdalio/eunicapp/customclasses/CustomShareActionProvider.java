package cz.evdalio.eunicapp.customclasses;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.v4.view.ActionProvider;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import java.util.List;

/**
 * Share provider of the event screen. Unlike the stock ShareActionProvider it takes several
 * intents (e.g. a calendar insert and a plain-text message) and lists, in a sub-menu, every app
 * able to handle any of them.
 */
public class CustomShareActionProvider extends ActionProvider {

    /**
     * Told about the chosen share target before its activity is started.
     */
    public interface OnShareTargetSelectedListener {
        /**
         * Called when an app has been chosen from the sub-menu.
         *
         * @param source the provider whose sub-menu was used
         * @param intent the intent about to be started, already aimed at the chosen app's
         *               component; it may be changed here (e.g. its action)
         * @return whether the event was handled; the value is currently ignored and the
         * intent is started either way
         */
        boolean onShareTargetSelected(CustomShareActionProvider source, Intent intent);
    }

    private final Context context;
    private Intent[] shareIntents = new Intent[0];
    private OnShareTargetSelectedListener onShareTargetSelectedListener;

    /**
     * Called by the menu inflater for app:actionProviderClass.
     */
    public CustomShareActionProvider(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Sets the listener told about the chosen target; null removes it.
     */
    public void setOnShareTargetSelectedListener(OnShareTargetSelectedListener listener) {
        onShareTargetSelectedListener = listener;
    }

    /**
     * Sets the intents offered for sharing. The sub-menu is built from them each time it opens.
     */
    public void setShareIntent(Intent[] intents) {
        shareIntents = intents;
    }

    /**
     * No action view: the menu item shows as a plain item that opens the sub-menu.
     */
    @Override
    public View onCreateActionView() {
        return null;
    }

    @Override
    public boolean hasSubMenu() {
        return true;
    }

    /**
     * Clears the sub-menu and adds one item per activity that can handle each share intent,
     * in the order of the intents, with the app's label and icon.
     */
    @Override
    public void onPrepareSubMenu(SubMenu subMenu) {
        subMenu.clear();
        PackageManager packageManager = context.getPackageManager();
        for (final Intent intent : shareIntents) {
            List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);
            for (ResolveInfo resolveInfo : resolveInfos) {
                final ActivityInfo activityInfo = resolveInfo.activityInfo;
                subMenu.add(resolveInfo.loadLabel(packageManager))
                        .setIcon(resolveInfo.loadIcon(packageManager))
                        .setOnMenuItemClickListener((MenuItem item) -> {
                            startShareTarget(intent, activityInfo);
                            return true;
                        });
            }
        }
    }

    /**
     * Copies the intent, aims it at the chosen activity, lets the listener see or change it,
     * then starts it.
     */
    private void startShareTarget(Intent intent, ActivityInfo activityInfo) {
        Intent chosenIntent = new Intent(intent);
        chosenIntent.setComponent(new ComponentName(activityInfo.packageName, activityInfo.name));
        if (onShareTargetSelectedListener != null) {
            onShareTargetSelectedListener.onShareTargetSelected(this, chosenIntent);
        }
        context.startActivity(chosenIntent);
    }
}
