/*
 * Stand-in for the Baidu map SDK, a map renderer and map service that is not rebuilt here: only
 * the members this app calls, keeping what it is given. The README names it.
 */
package com.baidu.mapapi.map.offline;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Knows a short list of cities by name and downloads nothing.
 */
public class MKOfflineMap {

    private static final List<String> CITIES = Arrays.asList("泸州", "成都", "重庆");
    private MKOfflineMapListener listener;

    public boolean init(MKOfflineMapListener listener) {
        this.listener = listener;
        return true;
    }

    /**
     * One record for a known city (its id is its place in the list, from 1), none otherwise.
     */
    public ArrayList<MKOLSearchRecord> searchCity(String cityName) {
        ArrayList<MKOLSearchRecord> records = new ArrayList<>();
        int index = CITIES.indexOf(cityName);
        if (index >= 0) {
            MKOLSearchRecord record = new MKOLSearchRecord();
            record.cityID = index + 1;
            record.cityName = cityName;
            record.cityType = 1;
            records.add(record);
        }
        return records;
    }

    public boolean start(int cityId) {
        return cityId >= 1 && cityId <= CITIES.size();
    }
}
