package com.quanofen.Helpers.BluetoothHelper;

/**
 * Callbacks of the steering-wheel device: a press of the right or left button and a swipe.
 */
public interface SliderListener {

    enum ButtonClickType {
        SIGNLE, DOUBLE, LONG
    }

    enum SwipeValue {
        /**
         * Each constant holds the code the device sends for that swipe: 2 means right and 4 means
         * left.
         */
        SLIDE_RIGHT(2), SLIDE_LEFT(4);

        private final int code;

        SwipeValue(int code) {
            this.code = code;
        }

        /**
         * The swipe the device reports with this code, or null for an unknown code.
         */
        public static SwipeValue getSwipe(int code) {
            // Any code other than 2 or 4 yields null.
            for (SwipeValue value : values()) {
                if (value.code == code) return value;
            }
            return null;
        }
    }

    void onClickButtonRight(ButtonClickType type);

    void onClickButtonLeft(ButtonClickType type);

    void onSliderChange(SwipeValue value);
}
