package com.dalsanex.rate;

public final class R {
    public static final class drawable {
        public static final int icon = 2130837654;
    }
    public static final class string {
        public static final int app_name = 2131165184;
        public static final int marketRatingMessage = 2131165185;
    }
}
