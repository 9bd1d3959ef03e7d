package com.rensalia.sidhumoosewaladollar;

/**
 * Styleable arrays that the views read their XML attributes through.
 */
final class ViewStyles {

    private ViewStyles() {
    }

    static final class Styleable {

        /** Indices: 0 flags, 1 height ratio, 2 ancestor id, 3 width ratio (see attrs.xml). */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
