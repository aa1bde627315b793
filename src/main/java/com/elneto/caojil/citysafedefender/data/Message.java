/*
 * Holds one abnormal-event record: its ids, owner and vehicle details, warning texts, a time given
 * both as a long and as a string, and coordinates. It also carries three boolean flags for
 * selection and display. There is no equals or hashCode override, so two Message objects with the
 * same abnormalId are different in lists and sets, and contains or remove only finds the same
 * instance.
 */
package com.elneto.caojil.citysafedefender.data;

public class Message {
    /**
     * abnormalId, locId, regiId and ownerId are string ids held as given; none of them is required
     * to be non-null.
     */
    private String abnormalId;
    private String locId;
    private String regiId;
    private String ownerId;
    private String account;
    private String name;
    private String areaCode;
    /**
     * abnormalTime and abnormalTimeStr are set separately and never derived from each other, so
     * whoever sets one must keep the other in step.
     */
    private long abnormalTime;
    /**
     * type, state and the three warning fields are strings with no codes defined in this class;
     * compare them with equals.
     */
    private String type;
    private String messageWarning;
    private String appWarning;
    private String webWarning;
    private String mobile;
    private String idCard;
    private String mainTag;
    private String transactAgent;
    private String description;
    private String sequenceNo;
    private String plateNo;
    private String state;
    /**
     * As primitives, latitude and longitude read 0.0 when never set, so an unset position cannot
     * be told apart from a real 0,0 point.
     */
    private double latitude;
    private double longitude;
    private String abnormalTimeStr;
    /**
     * thumbPath is a plain string with no existence or format check here.
     */
    private String thumbPath;
    /**
     * The three flags default to false and change only through their setters. Nothing links them,
     * so a message can be selected while its select box is hidden.
     */
    private boolean selected;
    private boolean showSelectBox;
    private boolean showThumbLocation;
    private String carColor;
    private String carType;

    public String getAbnormalId() {
        return abnormalId;
    }

    public long getAbnormalTime() {
        return abnormalTime;
    }

    public String getAbnormalTimeStr() {
        return abnormalTimeStr;
    }

    public String getAccount() {
        return account;
    }

    public String getAppWarning() {
        return appWarning;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public String getCarColor() {
        return carColor;
    }

    public String getCarType() {
        return carType;
    }

    public String getDescription() {
        return description;
    }

    public String getIdCard() {
        return idCard;
    }

    public double getLatitude() {
        return latitude;
    }

    public String getLocId() {
        return locId;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getMainTag() {
        return mainTag;
    }

    public String getMessageWarning() {
        return messageWarning;
    }

    public String getMobile() {
        return mobile;
    }

    public String getName() {
        return name;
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

    public String getSequenceNo() {
        return sequenceNo;
    }

    public String getState() {
        return state;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public String getTransactAgent() {
        return transactAgent;
    }

    public String getType() {
        return type;
    }

    public String getWebWarning() {
        return webWarning;
    }

    /**
     * Boolean getters use the is prefix, so bean and fastjson introspection map them to the
     * properties selected, showSelectBox and showThumbLocation.
     */
    public boolean isSelected() {
        return selected;
    }

    public boolean isShowSelectBox() {
        return showSelectBox;
    }

    public boolean isShowThumbLocation() {
        return showThumbLocation;
    }

    public void setAbnormalId(String abnormalId) {
        this.abnormalId = abnormalId;
    }

    public void setAbnormalTime(long abnormalTime) {
        this.abnormalTime = abnormalTime;
    }

    public void setAbnormalTimeStr(String abnormalTimeStr) {
        this.abnormalTimeStr = abnormalTimeStr;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setAppWarning(String appWarning) {
        this.appWarning = appWarning;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

    public void setCarColor(String carColor) {
        this.carColor = carColor;
    }

    public void setCarType(String carType) {
        this.carType = carType;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setIdCard(String idCard) {
        this.idCard = idCard;
    }

    /**
     * Accepts any double; nothing here keeps latitude within -90 to 90.
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLocId(String locId) {
        this.locId = locId;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setMainTag(String mainTag) {
        this.mainTag = mainTag;
    }

    public void setMessageWarning(String messageWarning) {
        this.messageWarning = messageWarning;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setName(String name) {
        this.name = name;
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

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setSequenceNo(String sequenceNo) {
        this.sequenceNo = sequenceNo;
    }

    public void setShowSelectBox(boolean showSelectBox) {
        this.showSelectBox = showSelectBox;
    }

    public void setShowThumbLocation(boolean showThumbLocation) {
        this.showThumbLocation = showThumbLocation;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public void setTransactAgent(String transactAgent) {
        this.transactAgent = transactAgent;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setWebWarning(String webWarning) {
        this.webWarning = webWarning;
    }
}
