package com.quavelio.souqy;

/**
 * Attribute sets of the app's custom views, as declared in res/values/attrs.xml.
 */
public final class ViewAttrs {
    private ViewAttrs() {
    }

    public static final class Styleable {
        private Styleable() {
        }

        /** adjust (0), heightRatio (1), referenceView (2), widthRatio (3). */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
