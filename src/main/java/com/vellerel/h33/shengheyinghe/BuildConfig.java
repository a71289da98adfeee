package com.vellerel.h33.shengheyinghe;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.vellerel.h33.shengheyinghe";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "xlyx_xingjia";
    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "3";
    public static final String GAME_URL = "https://login.game.example/game/login/login";
    public static final boolean LOAD_ASSET_RESOURCES = true;
    public static final String URL_HEADERS_REFERER = "https://cdn.game.example/";
    public static final int WEBVIEW_CACHE_SIZE_MB = 1000;
}
