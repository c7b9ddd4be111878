package android.support.v7.internal.view.menu;

import android.view.Menu;

/** Returns the given menu as it is.
 */
public class MenuUnwrapper {

    /**
     * Identity mapping: callers get back the very Menu instance they passed in.
     */
    public static Menu unwrap(Menu menu) {
        return menu;
    }
}
