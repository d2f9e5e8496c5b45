package androidx.cardview;

public final class R {

    private R() {
    }

    public static final class attr {

        public static final int cardBackgroundColor = 0x7F04005C;

        public static final int cardCornerRadius = 0x7F04005D;

        public static final int cardElevation = 0x7F04005E;

        public static final int cardMaxElevation = 0x7F04005F;

        public static final int cardPreventCornerOverlap = 0x7F040060;

        public static final int cardUseCompatPadding = 0x7F040061;

        public static final int cardViewStyle = 0x7F040062;

        public static final int contentPadding = 0x7F0400A0;

        public static final int contentPaddingBottom = 0x7F0400A1;

        public static final int contentPaddingLeft = 0x7F0400A2;

        public static final int contentPaddingRight = 0x7F0400A3;

        public static final int contentPaddingTop = 0x7F0400A4;

        private attr() {
        }
    }

    public static final class color {

        public static final int cardview_dark_background = 0x7F060033;

        public static final int cardview_light_background = 0x7F060034;

        public static final int cardview_shadow_end_color = 0x7F060035;

        public static final int cardview_shadow_start_color = 0x7F060036;

        private color() {
        }
    }

    public static final class dimen {

        public static final int cardview_compat_inset_shadow = 0x7F07005E;

        public static final int cardview_default_elevation = 0x7F07005F;

        public static final int cardview_default_radius = 0x7F070060;

        private dimen() {
        }
    }

    public static final class style {

        public static final int Base_CardView = 0x7F13000A;

        public static final int CardView = 0x7F1300A3;

        public static final int CardView_Dark = 0x7F1300A4;

        public static final int CardView_Light = 0x7F1300A5;

        private style() {
        }
    }

    public static final class styleable {

        public static final int[] CardView = {

                0x0101013F, // android:minWidth

                0x01010140, // android:minHeight

                0x7F04005C, // app:cardBackgroundColor

                0x7F04005D, // app:cardCornerRadius

                0x7F04005E, // app:cardElevation

                0x7F04005F, // app:cardMaxElevation

                0x7F040060, // app:cardPreventCornerOverlap

                0x7F040061, // app:cardUseCompatPadding

                0x7F0400A0, // app:contentPadding

                0x7F0400A1, // app:contentPaddingBottom

                0x7F0400A2, // app:contentPaddingLeft

                0x7F0400A3, // app:contentPaddingRight

                0x7F0400A4, // app:contentPaddingTop

        };

        public static final int CardView_android_minHeight = 1;

        public static final int CardView_android_minWidth = 0;

        public static final int CardView_cardBackgroundColor = 2;

        public static final int CardView_cardCornerRadius = 3;

        public static final int CardView_cardElevation = 4;

        public static final int CardView_cardMaxElevation = 5;

        public static final int CardView_cardPreventCornerOverlap = 6;

        public static final int CardView_cardUseCompatPadding = 7;

        public static final int CardView_contentPadding = 8;

        public static final int CardView_contentPaddingBottom = 9;

        public static final int CardView_contentPaddingLeft = 10;

        public static final int CardView_contentPaddingRight = 11;

        public static final int CardView_contentPaddingTop = 12;

        private styleable() {
        }
    }
}
