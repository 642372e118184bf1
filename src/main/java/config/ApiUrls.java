/*
 * Holds the endpoint strings: two full web URLs and one relative config path.
 */
package config;

/**
 * web url配置管理
 */
public final class ApiUrls {
    // 接口路由
    public static String messageUrl = "https://billing.example" + "/message";
    public static String couponPopUrl = "https://billing.example" + "/iappop/couponpop";
    public static String loadConfigPath = "sdk/v1/loadConfig";
}
