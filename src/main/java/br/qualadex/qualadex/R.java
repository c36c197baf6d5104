package br.qualadex.qualadex;

public final class R {
    private R() {}
public static final class drawable { private drawable() {} public static int ic_stat_qualadex = 2131165300; public static int launch_background = 2131165301; }
public static final class xml { private xml() {} public static int update_paths = 2131886082; }
public static final class color { private color() {} public static int ic_launcher_background = 2131034180; }
public static final class mipmap { private mipmap() {} public static int ic_launcher = 2131558400; public static int ic_launcher_foreground = 2131558401; }
public static final class style { private style() {} public static int LaunchTheme = 2131755172; public static int NormalTheme = 2131755173; }
}
