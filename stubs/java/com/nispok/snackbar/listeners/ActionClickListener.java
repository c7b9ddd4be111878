// Stand-in for the nispok Snackbar library's ActionClickListener, written for this app's build; not the real library.
package com.nispok.snackbar.listeners;

import com.nispok.snackbar.Snackbar;

/** Called when the action button of a snackbar is clicked, before the snackbar is dismissed. */
public interface ActionClickListener {
    void onActionClicked(Snackbar snackbar);
}
