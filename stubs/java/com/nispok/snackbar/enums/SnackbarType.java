// Stand-in for the nispok Snackbar library's SnackbarType, written for this app's build; not the real library.
package com.nispok.snackbar.enums;

/**
 * Layout type of a snackbar. Without a type the text is limited to one line; MULTI_LINE lifts
 * the limit.
 */
public enum SnackbarType {
    MULTI_LINE
}
