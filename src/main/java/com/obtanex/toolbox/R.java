package com.obtanex.toolbox;

/**
 * 纯代码 UI，不依赖布局资源；这里只有少量资源 id。
 */
public final class R {
    public static final class style {
        public static final int AppTheme = 0x7f030000;
        public static final int FullScreenTheme = 0x7f030001;
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f010000;
    }
    public static final class string {
        public static final int app_name = 0x7f020000;
    }
}
