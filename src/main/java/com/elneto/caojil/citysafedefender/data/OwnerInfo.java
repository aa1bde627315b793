/*
 * Plain bean for one owner account: identity and contact fields, login history, an int sex and
 * state, and an applyCode. It defines no equality override, so owners are matched by instance
 * unless callers compare ownerId or account themselves.
 */
package com.elneto.caojil.citysafedefender.data;

public class OwnerInfo {
    /**
     * sex is an int, so an object whose sex was never set reads 0, which is SEX_FEMALE: new
     * OwnerInfo().getSex() == SEX_FEMALE is true.
     */
    public static final int SEX_MALE = 1;
    public static final int SEX_FEMALE = 0;
    /**
     * areaCode is held as text, and nothing here enforces a link to AreaInfo.areaCode.
     */
    private String areaCode;
    private String ownerId;
    private String account;
    private String password;
    private String nickname;
    private String name;
    private int sex;
    private String idCard;
    private String mobile;
    private String emergencyCall;
    private String address;
    private String email;
    private String wechat;
    /**
     * The time fields createTime, modifyTime and lastLoginTime are strings with no format enforced
     * here. Comparing them compares text, which orders correctly only when every value shares one
     * fixed-width format.
     */
    private String createTime;
    private String modifyTime;
    private String lastLoginTime;
    /**
     * lastLoginIp and lastLoginMac are stored as given, without format checks.
     */
    private String lastLoginIp;
    private String lastLoginMac;
    /**
     * state has no constants in this class and starts at 0 like any int field.
     */
    private int state;
    /**
     * applyCode is an unconstrained string; nothing here ties it to areaCode or ownerId.
     */
    private String applyCode;

    public String getAccount() {
        return account;
    }

    public String getAddress() {
        return address;
    }

    public String getApplyCode() {
        return applyCode;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getEmail() {
        return email;
    }

    public String getEmergencyCall() {
        return emergencyCall;
    }

    public String getIdCard() {
        return idCard;
    }

    public String getLastLoginIp() {
        return lastLoginIp;
    }

    public String getLastLoginMac() {
        return lastLoginMac;
    }

    public String getLastLoginTime() {
        return lastLoginTime;
    }

    public String getMobile() {
        return mobile;
    }

    public String getModifyTime() {
        return modifyTime;
    }

    public String getName() {
        return name;
    }

    public String getNickname() {
        return nickname;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getPassword() {
        return password;
    }

    public int getSex() {
        return sex;
    }

    public int getState() {
        return state;
    }

    public String getWechat() {
        return wechat;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setApplyCode(String applyCode) {
        this.applyCode = applyCode;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setEmergencyCall(String emergencyCall) {
        this.emergencyCall = emergencyCall;
    }

    public void setIdCard(String idCard) {
        this.idCard = idCard;
    }

    public void setLastLoginIp(String lastLoginIp) {
        this.lastLoginIp = lastLoginIp;
    }

    public void setLastLoginMac(String lastLoginMac) {
        this.lastLoginMac = lastLoginMac;
    }

    public void setLastLoginTime(String lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setModifyTime(String modifyTime) {
        this.modifyTime = modifyTime;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setWechat(String wechat) {
        this.wechat = wechat;
    }
}
