/*
 * Carries a server reply's status code, description and payload, with the payload kept as a raw
 * string for callers to parse.
 */
package com.elneto.caojil.citysafedefender.data;

public class OperationResult {
    /**
     * opStatus is compared as a string, so null or any code other than "0" and "1" matches neither
     * constant.
     */
    public static final String OPERATION_STATUS_OK = "0";
    public static final String OPERATION_STATUS_FAIL = "1";
    private String opStatus; // 操作状态：0-处理成功，1-处理失败
    private String msgDesc; // 成功或失败描述
    private String data;  // 返回数据

    public String getData() {
        return data;
    }

    public String getMsgDesc() {
        return msgDesc;
    }

    public String getOpStatus() {
        return opStatus;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setMsgDesc(String msgDesc) {
        this.msgDesc = msgDesc;
    }

    public void setOpStatus(String opStatus) {
        this.opStatus = opStatus;
    }
}
