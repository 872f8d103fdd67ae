package net.mivorio.dev220232.app214731;

/** The styleable attribute sets of the app's own views. */
final class StyleableIds {
    private StyleableIds() {
    }

    /** SlidingPanel's attributes; index 0 is its animation duration. */
    static final int[] SlidingPanel = R.styleable.SlidingPanel;
}
