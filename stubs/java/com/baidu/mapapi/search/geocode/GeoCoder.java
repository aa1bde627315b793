/*
 * Stand-in for the Baidu map SDK, a map renderer and map service that is not rebuilt here: only
 * the members this app calls, keeping what it is given. The README names it.
 */
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;

import java.util.Collections;

/**
 * Answers a reverse geocode with the nearest of the few places it holds, on the main thread, as
 * the service does. A destroyed coder answers no more.
 */
public class GeoCoder {

    private static final Object[][] PLACES = {
            {"泸州市人民政府", "四川省", "泸州市", "江阳区", 28.8717, 105.4424},
            {"龙马潭区政府", "四川省", "泸州市", "龙马潭区", 28.9133, 105.4380},
            {"纳溪区政府", "四川省", "泸州市", "纳溪区", 28.7731, 105.3714},
            {"天府广场", "四川省", "成都市", "青羊区", 30.6598, 104.0657},
    };
    private OnGetGeoCoderResultListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        if (option == null || option.location == null) {
            return false;
        }
        final ReverseGeoCodeResult result = new ReverseGeoCodeResult();
        Object[] nearest = PLACES[0];
        double best = Double.MAX_VALUE;
        for (Object[] place : PLACES) {
            double dLat = (Double) place[4] - option.location.latitude;
            double dLng = (Double) place[5] - option.location.longitude;
            if (dLat * dLat + dLng * dLng < best) {
                best = dLat * dLat + dLng * dLng;
                nearest = place;
            }
        }
        PoiInfo poi = new PoiInfo();
        poi.name = (String) nearest[0];
        poi.address = "" + nearest[1] + nearest[2] + nearest[3];
        poi.location = new LatLng((Double) nearest[4], (Double) nearest[5]);
        result.address = poi.address;
        result.addressDetail = new ReverseGeoCodeResult.AddressComponent();
        result.addressDetail.province = (String) nearest[1];
        result.addressDetail.city = (String) nearest[2];
        result.addressDetail.district = (String) nearest[3];
        result.poiList = Collections.singletonList(poi);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGetReverseGeoCodeResult(result);
                }
            }
        });
        return true;
    }

    public void destroy() {
        listener = null;
    }
}
