package com.github.dalmerel.roundedletterview;

public final class R {

    public static final class attr {
        public static final int rlv_backgroundColorValue = 2130903769;
        public static final int rlv_titleColor = 2130903770;
        public static final int rlv_titleSize = 2130903771;
        public static final int rlv_titleText = 2130903772;
    }

    public static final class styleable {

        public static final int RoundedLetterView_rlv_backgroundColorValue = 0;
        public static final int RoundedLetterView_rlv_titleColor = 1;
        public static final int RoundedLetterView_rlv_titleSize = 2;
        public static final int RoundedLetterView_rlv_titleText = 3;
        public static final int[] RoundedLetterView =
                {attr.rlv_backgroundColorValue, attr.rlv_titleColor, attr.rlv_titleSize, attr.rlv_titleText};
    }
}
