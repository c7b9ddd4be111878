package cz.evdalio.eunicapp.customclasses;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * A ScrollView that tells its ScrollViewListener when scrolling has reached the end of its
 * content. The main screen uses it to load the next page of events.
 */
public class ObservableScrollView extends ScrollView {

    private ScrollViewListener scrollViewListener = null;

    /**
     * Screen height in pixels. Stands in for the view's own height while it has not been laid
     * out yet.
     */
    private int screenHeight = 0;

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the observer told about the end of scrolling; null removes it.
     */
    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    /**
     * Sets the screen height in pixels.
     */
    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    /**
     * Calls the listener when the bottom of the first child is visible, i.e. the content has
     * been scrolled to its end. The listener is read once, so it may remove itself while called.
     */
    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        ScrollViewListener listener = scrollViewListener;
        if (listener == null) {
            return;
        }
        View child = getChildAt(0);
        int visibleHeight = getHeight() > 0 ? getHeight() : screenHeight;
        int diff = child.getBottom() - (visibleHeight + getScrollY());
        if (diff <= 0) {
            listener.onScrollEnded(this, x, y, oldx, oldy);
        }
    }
}
