/*
 * Holds one registered vehicle record: identifiers, plate and description fields, device and card
 * numbers, insurance details, a numeric state and the lock and protection flags. Identity in
 * collections comes only from regiId through equals. BicycleList.add and remove rely on that to
 * replace or drop an entry. The public constants give the string and int codes this class defines.
 */
package com.elneto.caojil.citysafedefender.data;

public class Bicycle {
    /**
     * Vehicle type codes are the strings "1" and "2"; compare them with equals, since == on
     * strings tests identity.
     */
    public static final String TYPE_ELEC = "1";
    public static final String TYPE_MOTO = "2";
    /**
     * The three string codes are "1", "0" and "2", and they share the String type of isActive; a
     * null value matches none of them.
     */
    public static final String STATE_ACTIVIE = "1";
    public static final String STATE_UNACTIVE = "0";
    public static final String STATE_DISABLED = "2";
    /**
     * The int codes reuse values across pairs: STATE_NORMAL and STATE_UNPROTECT are both 0, and
     * STATE_ALARM and STATE_PROTECT are both 1. An int compared with them cannot show which pair
     * was meant; the field it comes from decides.
     */
    public static final int STATE_NORMAL = 0;
    public static final int STATE_ALARM = 1;
    public static final int STATE_UNPROTECT = 0;
    public static final int STATE_PROTECT = 1;
    private String needIsurance;
    private String sequenceNo;
    private String ownerId;
    private String regiId;
    /**
     * state and isProtect are primitives, so a fresh or partly filled object reads 0 for both,
     * which is the value of STATE_NORMAL and STATE_UNPROTECT; lock likewise reads false.
     */
    private int state;
    /**
     * The time values applayTime, addtime and isuranceEndTime are plain strings with no format
     * enforced here, so sorting or comparing them compares text.
     */
    private String applayTime;
    private String plateNo;
    private String carType;
    private String carColor;
    private String bandNo;
    private String engineNo;
    private String vehicleIdNo;
    private String gprsImei;
    private String iotCard;
    private String transactPersonNo;
    private String transactPersonName;
    private String keyOneTag;
    private String keyTwoTag;
    private String mainTag;
    private String transactAgent;
    private String addtime;
    private String area;
    private String activeKey;
    private String isActive;
    private String packageLife;
    private String isuranceNo;
    private String hasReportIsur;
    private String isuranceEndTime;
    private boolean lock;
    private int isProtect;

    //根据获取车辆id判断两车辆是否相等
    @Override
    public boolean equals(Object o) {
        // Matching rests on regiId alone. Two objects with the same regiId but different plates
        // are equal. When the other object's regiId is null the result is false, so vehicles
        // without a regiId match only themselves.
        if(this == o) return true;
        if(o instanceof Bicycle) {
            Bicycle bicycle = (Bicycle) o;
            // The other object's regiId is checked for null and then compared with this one's, so
            // a null regiId on this side simply yields false through String.equals.
            if(bicycle.getRegiId() != null
                    && bicycle.getRegiId().equals(this.getRegiId())) {
                return true;
            }
        }
        return false;
    }

    public String getActiveKey() {
        return activeKey;
    }

    public String getAddtime() {
        return addtime;
    }

    public String getApplayTime() {
        return applayTime;
    }

    public String getArea() {
        return area;
    }

    public String getBandNo() {
        return bandNo;
    }

    public String getCarColor() {
        return carColor;
    }

    public String getCarType() {
        return carType;
    }

    public String getCarrierOperator() {
        return carrierOperator;
    }

    public String getEngineNo() {
        return engineNo;
    }

    public String getGprsImei() {
        return gprsImei;
    }

    public String getHasReportIsur() {
        return hasReportIsur;
    }

    public String getIotCard() {
        return iotCard;
    }

    public String getIsActive() {
        return isActive;
    }

    public int getIsProtect() {
        return isProtect;
    }

    public String getIsuranceEndTime() {
        return isuranceEndTime;
    }

    public String getIsuranceNo() {
        return isuranceNo;
    }

    public String getKeyOneTag() {
        return keyOneTag;
    }

    public String getKeyTwoTag() {
        return keyTwoTag;
    }

    public String getMainTag() {
        return mainTag;
    }

    public String getNeedIsurance() {
        return needIsurance;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getPackageLife() {
        return packageLife;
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

    public int getState() {
        return state;
    }

    public String getTransactAgent() {
        return transactAgent;
    }

    public String getTransactPersonName() {
        return transactPersonName;
    }

    public String getTransactPersonNo() {
        return transactPersonNo;
    }

    public String getVehicleIdNo() {
        return vehicleIdNo;
    }

    public boolean isLock() {
        return lock;
    }

    public void setActiveKey(String activeKey) {
        this.activeKey = activeKey;
    }

    public void setAddtime(String addtime) {
        this.addtime = addtime;
    }

    public void setApplayTime(String applayTime) {
        this.applayTime = applayTime;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public void setBandNo(String bandNo) {
        this.bandNo = bandNo;
    }

    public void setCarColor(String carColor) {
        this.carColor = carColor;
    }

    public void setCarType(String carType) {
        this.carType = carType;
    }

    public void setCarrierOperator(String carrierOperator) {
        this.carrierOperator = carrierOperator;
    }

    public void setEngineNo(String engineNo) {
        this.engineNo = engineNo;
    }

    public void setGprsImei(String gprsImei) {
        this.gprsImei = gprsImei;
    }

    public void setHasReportIsur(String hasReportIsur) {
        this.hasReportIsur = hasReportIsur;
    }

    public void setIotCard(String iotCard) {
        this.iotCard = iotCard;
    }

    public void setIsActive(String isActive) {
        this.isActive = isActive;
    }

    public void setIsProtect(int isProtect) {
        this.isProtect = isProtect;
    }

    public void setIsuranceEndTime(String isuranceEndTime) {
        this.isuranceEndTime = isuranceEndTime;
    }

    public void setIsuranceNo(String isuranceNo) {
        this.isuranceNo = isuranceNo;
    }

    public void setKeyOneTag(String keyOneTag) {
        this.keyOneTag = keyOneTag;
    }

    public void setKeyTwoTag(String keyTwoTag) {
        this.keyTwoTag = keyTwoTag;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }

    public void setMainTag(String mainTag) {
        this.mainTag = mainTag;
    }

    public void setNeedIsurance(String needIsurance) {
        this.needIsurance = needIsurance;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public void setPackageLife(String packageLife) {
        this.packageLife = packageLife;
    }

    public void setPlateNo(String plateNo) {
        this.plateNo = plateNo;
    }

    public void setRegiId(String regiId) {
        this.regiId = regiId;
    }

    public void setSequenceNo(String sequenceNo) {
        this.sequenceNo = sequenceNo;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setTransactAgent(String transactAgent) {
        this.transactAgent = transactAgent;
    }

    public void setTransactPersonName(String transactPersonName) {
        this.transactPersonName = transactPersonName;
    }

    public void setTransactPersonNo(String transactPersonNo) {
        this.transactPersonNo = transactPersonNo;
    }

    public void setVehicleIdNo(String vehicleIdNo) {
        this.vehicleIdNo = vehicleIdNo;
    }

    /**
     * Declared after the methods but set to null like the other reference fields; a field's
     * position in a Java class does not affect the getter and setter above.
     */
    private String carrierOperator;
}
