/*
 * Records one reported location for the device identified by imeiId, with latitude, longitude and
 * record time all held as strings that start null.
 */
package com.elneto.caojil.citysafedefender.data;

public class TagGpsLocationInfo {
    /**
     * Coordinates stay as text, so callers must parse lat and lng before any numeric use such as
     * distance or map placement.
     */
    private String lat;
    private String imeiId;
    private String lng;
    private String recTime;

    public String getImeiId() {
        return imeiId;
    }

    public String getLat() {
        return lat;
    }

    public String getLng() {
        return lng;
    }

    public String getRecTime() {
        return recTime;
    }

    public void setImeiId(String imeiid) {
        imeiId = imeiid;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }

    public void setRecTime(String rectime) {
        recTime = rectime;
    }

    public TagGpsLocationInfo() {

    }
}
