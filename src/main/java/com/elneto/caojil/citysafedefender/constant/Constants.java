/*
 * Holds app-wide values: fixed strings for the new-message broadcast action, the official site, a
 * public account name and the server-list address. It also has mutable static fields for service
 * URLs and the MQTT server that this class never assigns. getInstance lazily creates one instance,
 * although every member is static.
 */
package com.elneto.caojil.citysafedefender.constant;

public class Constants {

    private static Constants instance = null;
    /**
     * 登录接口
     */
    public static String LOGIN_URL;
    public static String BLACKLIST_URL;
    public static String FOUND_URL;
    public static String ACCEPT_TASK_URL;
    public static String GET_PUBLIC_KEYS;
    public static String SERVER_IP; //服务器IP
    // 引用收到消息的广播监听
    public final static String ACTION_NEW_MESSAGE = "com.elneto.caojil.citysafedefender."
            + "ACTION_NEW_MESSAGE";
    public static String MQTT_SERVER;
    /**
     * Stays 0 until something assigns it, because no initializer is given.
     */
    public static int MQTT_PORT;

    // 官网信息
    public static final String DEFULT_OFFICIAL_WEBSITE = "http://www.official-site.example";
    // 微信信息
    public static final String DEFULT_WECHAT_PUBLIC_ACCOUNT = "www.wechat-account.example";
    public static final String URL_GET_SERVER_LIST = "http://proxy-server.example:8095/proxy/s/area/server";

    private Constants() {

    }

    public static Constants getInstance() {
        if (instance == null) {
            instance = new Constants();
        }

        return instance;
    }
}
