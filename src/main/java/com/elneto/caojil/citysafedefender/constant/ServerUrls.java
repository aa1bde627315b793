/*
 * Builds and holds the app's server endpoint URLs in one lazily created instance, from two sources
 * that fill separate sets of fields. A stored ServerConfig is read from the "local_server_config"
 * preferences or serverConfig.txt. Its server address, port and service path are joined by
 * applyConfig into the owner, registration, tag, file and area request URLs. A list of public
 * hosts is read from the same preferences or host.txt, and applyPublicHost joins the current
 * host's base URL and back path into the web page, update, weather and host-list URLs.
 * exchangeNextHost steps through that list, removeDisabledHost drops hosts already passed, and
 * saveStandbyPublicHost and exchangeConfig add data and persist it.
 */
package com.elneto.caojil.citysafedefender.constant;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.elneto.caojil.citysafedefender.data.PublicHost;
import com.elneto.caojil.citysafedefender.data.ServerConfig;
import com.elneto.caojil.citysafedefender.utils.BusinessUtils;
import com.elneto.caojil.citysafedefender.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServerUrls {
    private static ServerUrls instance = null;

    private Context context;

    /**
     * Text of the config's contextPath up to the end of its first four-number address match. Any
     * text before the address, such as a scheme, is kept.
     */
    private String server;

    private String area;

    /**
     * Copied as-is from the applied ServerConfig, together with area taken from serverName.
     */
    private String areaCode;

    private String loginUrl;

    private String registerUrl;

    private String idValidUrl;  //身份验证

    private String bindUrl; //绑定

    private String areaWeather; //天气

    private String traceUrl;    //查询路径
    private String tagLocation; //标签位置查询

    private String tagGprsLocation; //标签Gprs位置查询
    private String tagGprsTrack;    //标签Gprs历史轨迹查询
    private String listTagsUrl; //查询标签
    private String unbindUrl;   //解绑
    private String protectUrl;  //布防
    private String unprotectUrl;    //撤防
    private String reportUrl;   //异常上报
    private String manualReportUrl; //手动异常上报
    private String retriveUrl;  //拾回
    private String blackList;  //黑名单
    private String historyAlarmMessage; //历史报警的数据
    private String checkUpdate; //检查更新
    private String publicKeys;
    private String modifyPassword;  //修改密码
    private String distanceStatistic;   //里程统计
    private String allBicycle;
    private String tripList; //里程统计->每天里程
    private String ownerInfoUrl;
    private String activeDevice;
    private String uploadFile;
    private String downloadFile;
    private String relateFile;
    private String listFile;
    private String rootArea;
    private String childArea;
    private String saveOwner;

    private String serverListUrl;   //获取服务器列表
    private String baseUrl;
    /**
     * First non-empty path segment after address:port in contextPath. It keeps its old value when
     * contextPath has no port or no path.
     */
    private String servicePath;
    private String userAdvice;  //用户意见反馈
    private String productIntroduce;    //产品介绍
    private String agreement;   //使用协议与声明
    private String help;

    private String registUrl;
    private String forgetPasswordUrl;
    private String visitorLoginUrl;
    private String myDeviceUrl;
    private String bikeUnbindUrl;
    private String myInsureUrl;
    private String messageDetailUrl;
    private String distanceDetailUrl;
    private String planInfo;
    private String alterMobile;

    private String deleteMessage;
    private String deleteTrip;

    /**
     * First non-empty path segment of the current public host, or "" when the host text has no
     * path after the address.
     */
    private String backPath;

    private String updatePublicHostUrl;

    private String checkTrackPage;

    private String removeRelation;

    //备用主机
    private List<PublicHost> publicHostList = new ArrayList<>();
    /**
     * Position in publicHostList of the host whose URLs are applied. -1 means none: that is the
     * value before the first exchangeNextHost and after running past the end.
     */
    private int currentPublicHostIndex = -1;

    /**
     * 0 until an applied config has a ":digits" part.
     */
    private int port;

    /**
     * Only the address part of mqttHostIp, without any prefix before it.
     */
    private String mqttServer;

    private int mqttPort;

    private ServerUrls(Context context) {
        this.context = context;
    }

    private void applyPublicHost(PublicHost publicHost) {
        // An address with an optional port; the port may not start with 0.
        Pattern ipAndPortPattern = Pattern.compile("[0-9]{1,3}.[0-9]{1,3}.[0-9]{1,3}.[0-9]{1,3}(:[1-9][0-9]{0,10})?");

        Matcher ipAndPortMatcher = ipAndPortPattern.matcher(publicHost.getBackHost());

            if (ipAndPortMatcher.find()) {//地址，端口可有可无
                // Every host sets both parts, so none keeps the previous host's address or path.
                baseUrl = "http://" + publicHost.getBackHost().substring(0, ipAndPortMatcher.end());
                backPath = "";
                // A path is only taken when at least two characters follow the address, so a lone
                // trailing slash leaves backPath as "".
                if (publicHost.getBackHost().length() - 1 > ipAndPortMatcher.end()) {//有路径

                    backPath = publicHost.getBackHost().substring(ipAndPortMatcher.end());
                    // Only the first non-empty segment is kept: "/scps/x" splits into "", "scps"
                    // and "x", and backPath becomes "scps".
                    String[] paths = backPath.split("/");
                    if (paths != null && paths.length > 0) {
                        for (String path : paths) {
                            if (!TextUtils.isEmpty(path)) {
                                backPath = path;
                                break;
                            }
                        }
                    }
                }
            }

        serverListUrl = baseUrl + "/" + backPath + "/s/bike/owner/mapper";

        // All URLs below share the baseUrl/backPath prefix, so applying another host changes each
        // of them at once.
        registUrl = baseUrl + "/" + backPath + "/templates/Login/register.html";
        forgetPasswordUrl = baseUrl + "/" + backPath + "/templates/Login/forgetTwo.html";
        visitorLoginUrl = baseUrl + "/" + backPath + "/templates/Login/tourLogin.html";
        myDeviceUrl = baseUrl + "/" + backPath + "/templates/person/equipment.html";
        bikeUnbindUrl = baseUrl + "/" + backPath + "/templates/person/relieveCars.html";
        myInsureUrl = baseUrl + "/" + backPath + "/templates/person/policyMenu.html";
        messageDetailUrl = baseUrl + "/" + backPath + "/templates/message/mesDetail.html";
        distanceDetailUrl = baseUrl + "/" + backPath + "/templates/message/tourLineDes.html";
        planInfo = baseUrl + "/" + backPath + "/templates/person/equipment.html";
        alterMobile = baseUrl + "/" + backPath + "/templates/person/alterMobileNext.html";
        checkUpdate = baseUrl + "/" + backPath + "/s/appversion/checkupdate/1";
        areaWeather = baseUrl + "/" + backPath + "/s/weather/simple";
        userAdvice = baseUrl + "/" + backPath + "/s/sys/feedback/save";
        productIntroduce = baseUrl + "/" + backPath + "/templates/product/product.html";
        agreement = baseUrl + "/" + backPath + "/templates/product/agreement.html";
        help = baseUrl + "/" + backPath + "/templates/help/help.html";

        updatePublicHostUrl = baseUrl + "/" + backPath + "/s/sys/config/main";
        checkTrackPage = baseUrl + "/" + backPath + "/templates/track/track.html";
    }

    private void applyConfig(ServerConfig serverConfig) {
        // A null config leaves every config-based URL and field as it was.
        if (null == serverConfig) {
            return;
        }

        this.areaCode = serverConfig.areaCode;
        this.area = serverConfig.serverName;

        Pattern ipPattern = Pattern.compile("[0-9]{1,3}.[0-9]{1,3}.[0-9]{1,3}.[0-9]{1,3}");
        Pattern portPattern = Pattern.compile(":[1-9][0-9]{0,10}");
        // Unlike ipPattern, this requires a port, so servicePath is only parsed from a contextPath
        // that has both an address and a port.
        Pattern ipAndPortStrictPattern = Pattern.compile("[0-9]{1,3}.[0-9]{1,3}.[0-9]{1,3}.[0-9]{1,3}:[1-9][0-9]{0,10}");

        Matcher ipAndPortMatcher = ipAndPortStrictPattern.matcher(serverConfig.contextPath);

        if (ipAndPortMatcher.find()) {//有端口
            // Same rule as for hosts: at least two characters must follow address:port before a
            // path is taken.
            if (serverConfig.contextPath.length() - 1 > ipAndPortMatcher.end()) {//有端口和路径
                servicePath = serverConfig.contextPath.substring(ipAndPortMatcher.end());
                String[] paths = servicePath.split("/");
                if (paths != null && paths.length > 0) {
                    for (String path : paths) {
                        if (!TextUtils.isEmpty(path)) {
                            servicePath = path;
                            break;
                        }
                    }
                }
            }
        }


        // The address and the port are found separately from the strict match. A contextPath
        // without a port therefore still sets server, and port keeps its previous value.
        ipAndPortMatcher = ipPattern.matcher(serverConfig.contextPath);
        if (ipAndPortMatcher.find()) {
            server = serverConfig.contextPath.substring(0, ipAndPortMatcher.end());
        }
        ipAndPortMatcher = portPattern.matcher(serverConfig.contextPath);
        if (ipAndPortMatcher.find()) {
            // Drops the leading colon. The pattern allows up to eleven digits, which can exceed
            // int range; parseInt then throws NumberFormatException.
            port = Integer.parseInt(ipAndPortMatcher.group().substring(1));
        }
        // MQTT address and port are only updated when mqttHostIp is present; otherwise the earlier
        // values remain.
        if (serverConfig.mqttHostIp != null) {
            ipAndPortMatcher = ipPattern.matcher(serverConfig.mqttHostIp);
            if (ipAndPortMatcher.find()) {
                mqttServer = ipAndPortMatcher.group();
            }
            ipAndPortMatcher = portPattern.matcher(serverConfig.mqttHostIp);
            if (ipAndPortMatcher.find()) {
                mqttPort = Integer.parseInt(ipAndPortMatcher.group().substring(1));
            }
        }


        loginUrl = server + ":" + port + "/" + servicePath + "/s/owner/login";
        registerUrl = server + ":" + port + "/" + servicePath + "/s/owner/regist";
        // A fixed value that does not depend on the config.
        idValidUrl = "http://idValid";
        bindUrl = server + ":" + port + "/" + servicePath + "/s/registation/bind";
        traceUrl = server + ":" + port + "/" + servicePath + "/s/mobiletag/path/10/";
        listTagsUrl = server + ":" + port + "/" + servicePath + "/s/registation/listtags";
        unbindUrl = server + ":" + port + "/" + servicePath + "/s/registation/unbind";
        protectUrl = server + ":" + port + "/" + servicePath + "/s/registation/protect";
        unprotectUrl = server + ":" + port + "/" + servicePath + "/s/registation/unprotect";
        reportUrl = server + ":" + port + "/" + servicePath + "/s/abnormal/report";
        manualReportUrl = server + ":" + port + "/" + servicePath + "/s/blacklist/ownerreport";
        retriveUrl = server + ":" + port + "/" + servicePath + "/s/blacklist/retrive";
        blackList = server + ":" + port + "/" + servicePath + "/s/blacklist/list";
        tagLocation = server + ":" + port + "/" + servicePath + "/s/mobiletag/marker";
        historyAlarmMessage = server + ":" + port + "/" + servicePath + "/s/abnormal/list";
        tagGprsLocation = server + ":" + port + "/" + servicePath + "/s/gprs/marker";
        tagGprsTrack = server + ":" + port + "/" + servicePath + "/s/gprs/path";
        publicKeys = server + ":" + port + "/" + servicePath + "/s/not/loginaction";
        modifyPassword = server + ":" + port + "/" + servicePath + "/s/owner/updatepsw";
        distanceStatistic = server + ":" + port + "/" + servicePath + "/s/registation/dissummary";
        allBicycle = server + ":" + port + "/" + servicePath + "/s/registation/registationlist";
        tripList = server + ":" + port + "/" + servicePath + "/s/registation/triplist";
        ownerInfoUrl = server + ":" + port + "/" + servicePath + "/s/owner/ownerinfo";
        activeDevice = server + ":" + port + "/" + servicePath + "/s/registation/active";
        uploadFile = server + ":" + port + "/" + servicePath + "/s/sys/file/upload";
        downloadFile = server + ":" + port + "/" + servicePath + "/s/sys/file/download";
        relateFile = server + ":" + port + "/" + servicePath + "/s/sys/file/relation";
        removeRelation = server + ":" + port + "/" + servicePath + "/s/sys/file/remove";
        listFile = server + ":" + port + "/" + servicePath + "/s/sys/file/list";
        rootArea = server + ":" + port + "/" + servicePath + "/s/sys/area/root";
        childArea = server + ":" + port + "/" + servicePath + "/s/sys/area/child";
        saveOwner = server + ":" + port + "/" + servicePath + "/s/owner/saveowner";
        deleteMessage = server + ":" + port + "/" + servicePath + "/s/abnormal/delete";
        deleteTrip = server + ":" + port + "/" + servicePath + "/s/registation/tripdel";
    }

    private void loadPublicHosts() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("local_server_config", Context.MODE_PRIVATE);
        // The preference wins; host.txt is only read when the preference is missing or empty.
        String publicHostListjsonStr = sharedPreferences.getString("server_config_public_host", null);
        LogUtils.debugPrint("====getPublicHost===publicHostListjsonStr====sp===" + publicHostListjsonStr);
        if (TextUtils.isEmpty(publicHostListjsonStr)) {
            publicHostListjsonStr = BusinessUtils.readFileAsString(context.getFilesDir() + File.separator + "host.txt");

        }
        LogUtils.debugPrint("====getPublicHost===publicHostListjsonStr===file===" + publicHostListjsonStr);
        // With no stored list at all, the list holds just the built-in host.
        if (TextUtils.isEmpty(publicHostListjsonStr)) {
            PublicHost host = new PublicHost();
            host.setBackHost("203.0.113.10:8095/scps");
            publicHostList.add(host);
        } else {
            // When BusinessUtils.isNewVersion reports true, the built-in host goes first, ahead of
            // the stored hosts, which keep their saved order. The merged list is then saved back.
            if (BusinessUtils.isNewVersion(this.context)) {
                PublicHost host = new PublicHost();
                host.setBackHost("203.0.113.10:8095/scps");
                publicHostList.add(host);
            }

            List<PublicHost> publicHosts = JSON.parseArray(publicHostListjsonStr, PublicHost.class);
            LogUtils.debugPrint("====getPublicHost===publicHosts======" + publicHosts.size());
            if (publicHosts.size() > 0) {
                this.publicHostList.addAll(publicHosts);
            }
            if (BusinessUtils.isNewVersion(this.context)) {
                savePublicHosts();
            }
        }
    }

    private void saveConfig(ServerConfig config) {
        // Only the preference is written. serverConfig.txt is read by loadConfig as a fallback but
        // is not updated here.
        String jsonStr = JSON.toJSONString(config);
        SharedPreferences sharedPreferences = context.getSharedPreferences("local_server_config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("server_config_jsonstr", jsonStr);
        editor.apply();
    }

    private void savePublicHosts() {
        LogUtils.debugPrint("====savePublicHost==========");
        // Writes the same JSON to both places loadPublicHosts reads from: the preference and
        // host.txt.
        SharedPreferences sharedPreferences = context.getSharedPreferences("local_server_config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("server_config_public_host", JSON.toJSONString(this.publicHostList));
        editor.apply();

        // Kept in the app's own files, where no other app can change the hosts.
        String cacheConfigPath = context.getFilesDir() + File.separator + "host.txt";
        LogUtils.debugPrint("====savePublicHost=========JSON.toJSONString(publicHostList)=" + JSON.toJSONString(publicHostList));
        BusinessUtils.saveStringToFile(cacheConfigPath, JSON.toJSONString(this.publicHostList));
    }

    private ServerConfig loadConfig() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("local_server_config", Context.MODE_PRIVATE);
        String jsonStr = sharedPreferences.getString("server_config_jsonstr", null);
        if (TextUtils.isEmpty(jsonStr)) {
            jsonStr = BusinessUtils.readFileAsString(context.getFilesDir() + File.separator + "serverConfig.txt");

        }
        // Returns null when neither source has text, and getInstance then skips applyConfig.
        return TextUtils.isEmpty(jsonStr) ? null : JSON.parseObject(jsonStr, ServerConfig.class);
    }

    public static ServerUrls getInstance(Context context) {
        // A context is required to read the preferences and files, so null is rejected at once.
        if (context == null) {
            throw new NullPointerException("context is null");
        }
        // Order matters on the first call. Config URLs are applied first, then the host list is
        // loaded, so exchangeNextHost can move the index from -1 to 0 and apply the first host.
        // With an empty list it returns false and the host-based URLs stay null.
        if (instance == null) {
            instance = new ServerUrls(context.getApplicationContext());
            ServerConfig serverConfig = instance.loadConfig();
            if (serverConfig != null) {
                instance.applyConfig(serverConfig);
            }

            instance.loadPublicHosts();
            instance.exchangeNextHost();
        } else instance.context = context.getApplicationContext();
        return instance;
    }

    public void removeDisabledHost() {
        // An index of 0 or -1 means no host comes before the current one. Example: at index 2, two
        // removals from the front move the current host to index 0, and the shorter list is
        // persisted.
        if (currentPublicHostIndex > 0) {
            // hosts before the current one are disabled; drop them so the current host becomes the first
            for (int i = 0; i < currentPublicHostIndex; i++) {
                publicHostList.remove(0);
            }
            currentPublicHostIndex = 0;
            savePublicHosts();
        }
    }

    public void saveStandbyPublicHost(PublicHost publicHost) {
        // Skips null hosts, hosts without a backHost and hosts the list already contains by
        // PublicHost's equals. A new host goes last, so it is tried after all existing ones, and
        // it is not applied here.
        if (publicHost != null && !TextUtils.isEmpty(publicHost.getBackHost()) && !publicHostList.contains(publicHost)) {
            publicHostList.add(publicHost);
            savePublicHosts();
        }
    }

    public void exchangeConfig(ServerConfig newConfig) {
        // URLs are rebuilt before the config is saved. The saved copy is what loadConfig returns
        // the next time getInstance creates the instance.
        applyConfig(newConfig);
        saveConfig(newConfig);
    }

    public boolean exchangeNextHost() {
        LogUtils.debugPrint("====exchangeNextHost=======currentPublicHostIndex===" + currentPublicHostIndex);
        // Example with three hosts: index 2 becomes 3, which is out of range, so the index resets
        // to -1 and false is returned; the next call starts again at 0. On false no host is
        // applied and the previous host's URLs remain.
        currentPublicHostIndex++;
        if (currentPublicHostIndex >= 0 && currentPublicHostIndex < publicHostList.size()) {
            applyPublicHost(publicHostList.get(currentPublicHostIndex));
            return true;
        } else {
            currentPublicHostIndex = -1;
            return false;
        }
    }

    public String getActiveDevice() {
        return activeDevice;
    }

    public String getAgreement() {
        return agreement;
    }

    public String getAllBicycle() {
        return allBicycle;
    }

    public String getAlterMobile() {
        return alterMobile;
    }

    public String getArea() {
        return area;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public String getAreaWeather() {
        return areaWeather;
    }

    public String getBikeUnbindURL() {
        return bikeUnbindUrl;
    }

    public String getBindUrl() {
        return bindUrl;
    }

    public String getBlackList() {
        return blackList;
    }

    public String getCheckTrackPage() {
        return checkTrackPage;
    }

    public String getCheckUpdate() {
        return checkUpdate;
    }

    public String getChildArea() {
        return childArea;
    }

    public String getDelelteMessage() {
        return deleteMessage;
    }

    public String getDelelteTrip() {
        return deleteTrip;
    }

    public String getDistanceDetailURL() {
        return distanceDetailUrl;
    }

    public String getDistanceStatistic() {
        return distanceStatistic;
    }

    public String getDownloadFile() {
        return downloadFile;
    }

    public String getForgetPWURL() {
        return forgetPasswordUrl;
    }

    /**
     * Built from the current public host, not from the config.
     */
    public String getGetServerList() {
        return serverListUrl;
    }

    public String getHelp() {
        return help;
    }

    public String getHistoryAlarmMessage() {
        return historyAlarmMessage;
    }

    /**
     * Null until a config is applied, then the fixed value set in applyConfig.
     */
    public String getIDValidUrl() {
        return idValidUrl;
    }

    public String getListFile() {
        return listFile;
    }

    public String getListtags() {
        return listTagsUrl;
    }

    public String getLoginUrl() {
        return loginUrl;
    }

    public String getManualreportUrl() {
        return manualReportUrl;
    }

    public String getMessageDetailURL() {
        return messageDetailUrl;
    }

    public String getModifyPassword() {
        return modifyPassword;
    }

    /**
     * 0 until a config with an mqttHostIp containing a port is applied.
     */
    public int getMqttPort() {
        return mqttPort;
    }

    public String getMqttServer() {
        return mqttServer;
    }


    public String getMyDeviceURL() {
        return myDeviceUrl;
    }

    public String getMyInsureURL() {
        return myInsureUrl;
    }

    /**
     * Returns the owner-info request URL, not owner data.
     */
    public String getOwnerInfo() {
        return ownerInfoUrl;
    }

    public String getPlanInfo() {
        return planInfo;
    }

    /**
     * 0 until an applied config contains a port.
     */
    public int getPort() {
        return port;
    }

    public String getProductIntroduce() {
        return productIntroduce;
    }

    public String getProtectUrl() {
        return protectUrl;
    }

    public String getPublicKeys() {
        return publicKeys;
    }

    public String getRegistURL() {
        return registUrl;
    }

    public String getRegisterUrl() {
        return registerUrl;
    }

    public String getRelateFile() {
        return relateFile;
    }

    public String getRemoveRelation() {
        return removeRelation;
    }

    public String getReportUrl() {
        return reportUrl;
    }
    public String getRetriveUrl() {
        return retriveUrl;
    }

    public String getRootArea() {
        return rootArea;
    }

    public String getSaveOwner() {
        return saveOwner;
    }

    /**
     * May include whatever text came before the address in contextPath.
     */
    public String getServer() {
        return server;
    }

    public String getTagGPRSLocation() {
        return tagGprsLocation;
    }

    public String getTagGPRSTrack() {
        return tagGprsTrack;
    }

    public String getTagLocation() {
        return tagLocation;
    }

    public String getTraceUrl() {
        return traceUrl;
    }

    public String getTripList() {
        return tripList;
    }

    public String getUnbindUrl() {
        return unbindUrl;
    }

    public String getUnprotectUrl() {
        return unprotectUrl;
    }

    /**
     * Host-based like the page URLs, so it changes with exchangeNextHost.
     */
    public String getUpdatePublicHost() {
        return updatePublicHostUrl;
    }
    public String getUploadFile() {
        return uploadFile;
    }

    public String getUserAdvice() {
        return userAdvice;
    }

    /**
     * Rebuilt from baseUrl and backPath each time a public host is applied.
     */
    public String getVisitorLoginURL() {
        return visitorLoginUrl;
    }

}
