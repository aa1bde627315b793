/*
 * Exposes plain public fields with no accessors; the ints default to 0 and the strings to null
 * until assigned.
 */
package com.elneto.caojil.citysafedefender.data;

/**
 * 保存一个服务器对应的配置数据
 *
 */
public class ServerConfig {
    public String contextPath;
    public int groupId;
    public int socketPort;
    public int tcpPort;
    public String areaCode, mqttHostIp, serverId, serverName;
}
