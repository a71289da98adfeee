package com.pritario.h5game.config;

/**
 * 应用配置常量类
 * 集中管理配置值，便于维护和修改
 */
public class AppConfig {

    // ==================== 调试配置 ====================
    /** 日志标签前缀 */
    public static final String TAG = "JSDK";

    // ==================== WebView 配置 ====================
    /** JavaScript 桥接对象名称 */
    public static final String JS_BRIDGE_NAME = "Native";
    // 游戏加载延迟时间（毫秒）
    public static final long GAME_LOAD_DELAY_MS = 0;

    // ==================== 应用信息 ====================
    /** SharedPreferences 配置文件名 */
    public static final String PREF_NAME = "conf";
    /** 防沉迷开关配置 key */
    public static final String KEY_PROTECTION_AGREEMENT = "ProtectionAgreement";
    /** 防沉迷关闭值 */
    public static final String VALUE_PROTECTION_DISABLED = "0";

    // ==================== 其他配置 ====================
    /** 启用混合内容（HTTP和HTTPS） */
    public static final boolean ENABLE_MIXED_CONTENT = true;
    /** 接受第三方 Cookie */
    public static final boolean ACCEPT_THIRD_PARTY_COOKIES = true;
    /** 返回键的 KeyCode */
    public static final int KEY_CODE_BACK = 4;
    /** 本地资源默认路径 */
    public static final String ASSETS_RESOURCE_PATH = "/h33/";
    /** H33 Shell WebView UA 后缀 */
    public static final String USER_AGENT_SUFFIX = "H33Shell";
    /** 限制本地文件访问，防止本地资源被跨源滥用 */
    public static final boolean ENABLE_FILE_ACCESS = false;
    /** 限制 content:// 访问，避免未授权读取其他 App 数据 */
    public static final boolean ENABLE_CONTENT_ACCESS = false;
    /** 进一步收紧 file:// 协议的跨源访问 */
    public static final boolean ENABLE_FILE_ACCESS_FROM_FILE_URLS = false;
    /** 禁止 file:// 跨源读取任意资源 */
    public static final boolean ENABLE_UNIVERSAL_ACCESS_FROM_FILE_URLS = false;

    // ==================== 防沉迷退出类型 ====================
    /** 退出应用类型：默认 */
    public static final int EXIT_TYPE_DEFAULT = 0;
    /** 退出应用类型：直接退出 */
    public static final int EXIT_TYPE_DIRECT = 1;
}
