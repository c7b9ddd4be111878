package cz.evdalio.eunicapp.customclasses;

/**
 * Holds the screen and event grid measures computed by UtilityClass.calculateScreenSpecs.
 * All sizes are in pixels.
 */
public class ScreenSpecsClass {

    private int padding;
    private int margin;
    private int elementCount;
    private int elementWidth;
    private int elementHeight;
    private int screenWidth;
    private int screenHeight;

    /**
     * Padding around each row of event blocks.
     */
    public int getPadding() {
        return padding;
    }

    public void setPadding(int padding) {
        this.padding = padding;
    }

    /**
     * Gap between two neighbouring event blocks in a row.
     */
    public int getMargin() {
        return margin;
    }

    public void setMargin(int margin) {
        this.margin = margin;
    }

    /**
     * Number of event blocks that fit in one row.
     */
    public int getElementCount() {
        return elementCount;
    }

    public void setElementCount(int elementCount) {
        this.elementCount = elementCount;
    }

    public int getElementWidth() {
        return elementWidth;
    }

    public void setElementWidth(int elementWidth) {
        this.elementWidth = elementWidth;
    }

    public int getElementHeight() {
        return elementHeight;
    }

    public void setElementHeight(int elementHeight) {
        this.elementHeight = elementHeight;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }
}
