package com.veldarix;

public final class R {

    public static final class drawable {
        public static final int icon = 2131231413;
    }

    public static final class attr {
    }

    public static final class styleable {
        public static final int[] adAttrs = {2130970192};
    }
}
