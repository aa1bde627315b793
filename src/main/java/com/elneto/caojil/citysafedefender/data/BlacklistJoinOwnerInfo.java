/*
 * Holds one blacklist record joined with owner and vehicle details: ids, a string state, a
 * description, four timestamps, and finder, contact and vehicle fields. equals and hashCode both
 * rest on blackId. BlackList relies on that to replace an existing record when the same blackId
 * arrives again. The public constants are the string codes for state.
 */
package com.elneto.caojil.citysafedefender.data;

import java.util.Date;

public class BlacklistJoinOwnerInfo {
    /**
     * state is a String, so test it with equals, as in STATE_FOUND.equals(getState()); null or an
     * unknown code matches none of these.
     */
    public static final String STATE_NORMAL = "0";
    public static final String STATE_APOINTED = "1";
    public static final String STATE_FINDER_ACCEPT = "2";
    public static final String STATE_FOUND = "3";
    public static final String STATE_OVER_TIME = "4";
    public static final String STATE_FINISH = "5";
    public static final String STATE_CANCELED = "6";
    /**
     * The codes run from 0 to 6 and then jump to 99, so code that treats state as a numeric range
     * must handle STATE_DELETE on its own.
     */
    public static final String STATE_DELETE = "99";
    private String areaCode;
    private String ownerId;
    private String regiId;
    private String blackId;
    private String state;  //0正常，1待接单，2接单中，3找到车，4已超时，5已完成反馈，6已取消，99已删除
    private String description;
    /**
     * The four Date fields carry no JSONField format, unlike AppVersionEntity.publishTime, so
     * fastjson applies its default date handling to them.
     */
    private Date createTime;
    private Date retriveTime;
    private Date appointTime;
    private Date finderAcceptTime;
    private String finderId;
    private String account;
    private String idCard;
    private String mobile;
    private String plateNo;
    private String carType;
    private String carColor;
    private String mainTag;
    private String transactAgent;

    //根据黑名单id判断两条记录是否相等
    @Override
    public boolean equals(Object o) {
        // A record equals another only when the other's blackId is non-null and equal to this
        // one's. With a null blackId on either side only the same instance matches, which agrees
        // with the identity hash that hashCode uses in that case.
        if(this == o) return true;
        if(o instanceof BlacklistJoinOwnerInfo) {
            BlacklistJoinOwnerInfo bicycle = (BlacklistJoinOwnerInfo) o;
            if(bicycle.getBlackId() != null
                    && bicycle.getBlackId().equals(this.getBlackId())) {
                return true;
            }
        }
        return false;
    }

    // Equal records share a hash: that of blackId, or the identity hash when it is null.
    @Override
    public int hashCode() {
        // Because the hash follows blackId, changing blackId after a record is stored in a
        // hash-based set or map leaves it under the old hash, where lookups will miss it.
        return blackId != null ? blackId.hashCode() : super.hashCode();
    }

    public String getAccount() {
        return account;
    }

    public Date getAppointTime() {
        return appointTime;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public String getBlackId() {
        return blackId;
    }

    public String getCarColor() {
        return carColor;
    }

    public String getCarType() {
        return carType;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public String getDescription() {
        return description;
    }

    public Date getFinderAcceptTime() {
        return finderAcceptTime;
    }

    public String getFinderId() {
        return finderId;
    }

    public String getIdCard() {
        return idCard;
    }

    public String getMainTag() {
        return mainTag;
    }

    public String getMobile() {
        return mobile;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getPlateNo() {
        return plateNo;
    }

    public String getRegiId() {
        return regiId;
    }

    public Date getRetriveTime() {
        return retriveTime;
    }

    public String getState() {
        return state;
    }

    public String getTransactAgent() {
        return transactAgent;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setAppointTime(Date appointTime) {
        this.appointTime = appointTime;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

    public void setBlackId(String blackId) {
        this.blackId = blackId;
    }

    public void setCarColor(String carColor) {
        this.carColor = carColor;
    }

    public void setCarType(String carType) {
        this.carType = carType;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFinderAcceptTime(Date finderAcceptTime) {
        this.finderAcceptTime = finderAcceptTime;
    }

    public void setFinderId(String finderId) {
        this.finderId = finderId;
    }

    public void setIdCard(String idCard) {
        this.idCard = idCard;
    }

    public void setMainTag(String mainTag) {
        this.mainTag = mainTag;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public void setPlateNo(String plateNo) {
        this.plateNo = plateNo;
    }

    public void setRegiId(String regiId) {
        this.regiId = regiId;
    }

    public void setRetriveTime(Date retriveTime) {
        this.retriveTime = retriveTime;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setTransactAgent(String transactAgent) {
        this.transactAgent = transactAgent;
    }
}
