package android.support.v7.view.menu;

import android.view.Menu;

/** Gives the support menu that AppCompat wraps into a platform Menu, e.g. the menu of an
 * action mode, so that MenuItemCompat can set an action provider on its items.
 */
public class MenuUnwrapper {

    /**
     * A wrapped menu gives its support MenuBuilder; any other menu is returned as it is.
     */
    public static Menu unwrap(Menu menu) {
        return menu instanceof BaseWrapper ? (Menu) ((BaseWrapper) menu).getWrappedObject() : menu;
    }
}
