package cz.evdalio.eunicapp.customclasses;

/**
 * Implemented by observers of ObservableScrollView to learn when scrolling has stopped.
 */
public interface ScrollViewListener {
    /**
     * Method to detect when scrollview has stopped scrolling
     *
     * @param scrollView - instance of observable scrollview
     * @param x          - current x
     * @param y          - current y
     * @param oldx       - old x
     * @param oldy       - old y
     */
    void onScrollEnded(ObservableScrollView scrollView, int x, int y, int oldx, int oldy);
}
