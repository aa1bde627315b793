/*
 * Describes one recorded trip: where it began and ended as latitude and longitude strings plus
 * position text, begin and end times as longs, a distance, a finished marker, an owning regiId and
 * a selection flag. The class only stores values; it never derives distance or times from the
 * coordinates, so each field holds exactly what was last set. Numeric fields start at 0, strings
 * at null and selected at false.
 */
package com.elneto.caojil.citysafedefender.data;

public class Track {
    /**
     * Set independently of the coordinates; nothing here keeps it consistent with the begin and
     * end points.
     */
    private double distance;
    private String beginLat;
    private String beginLng;
    private String beginPosition;
    private String endLat;
    private String endLng;
    private String endPosition;
    /**
     * Selection state only, with no link to the stored trip data.
     */
    private boolean selected;
    private long beginTime;
    private long endTime;
    private String id;
    /**
     * An int rather than a boolean, so it can hold any value a setter passes; it starts at 0.
     */
    private int isFinish;
    /**
     * Links the trip to its registration record; the field is only stored and returned.
     */
    private String regiId;

    public String getBeginLat() {
        return beginLat;
    }

    public String getBeginLng() {
        return beginLng;
    }

    public String getBeginPosition() {
        return beginPosition;
    }

    public long getBeginTime() {
        return beginTime;
    }

    public double getDistance() {
        return distance;
    }

    public String getEndLat() {
        return endLat;
    }

    public String getEndLng() {
        return endLng;
    }

    public String getEndPosition() {
        return endPosition;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getId() {
        return id;
    }

    public int getIsFinish() {
        return isFinish;
    }

    public String getRegiId() {
        return regiId;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setBeginLat(String lat) {
        beginLat = lat;
    }

    public void setBeginLng(String lng) {
        beginLng = lng;
    }

    public void setBeginPosition(String position) {
        beginPosition = position;
    }

    public void setBeginTime(long time) {
        beginTime = time;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setEndLat(String endlat) {
        endLat = endlat;
    }

    public void setEndLng(String endlng) {
        endLng = endlng;
    }

    public void setEndPosition(String endposition) {
        endPosition = endposition;
    }

    public void setEndTime(long endtime) {
        endTime = endtime;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIsFinish(int isfinish) {
        isFinish = isfinish;
    }

    public void setRegiId(String regiid) {
        regiId = regiid;
    }

    public void setSelected(boolean isselected) {
        selected = isselected;
    }

    public Track() {

    }
}
