/*
 * Shows a Baidu map with the device's own position and the selected bike's last reported position,
 * and lets the owner lock, unlock, report stolen or confirm a found bike through HTTP requests.
 * Two loops run on one Handler: MSG_POLL_BIKE_LOCATION fetches the bike fix every 5 s, and
 * MSG_REFRESH_LOCATION_INFO reverse-geocodes the device location every 15 minutes to fill in the
 * district and its weather. Android location callbacks write the shared location field, the poll
 * writes bikeLocation, and refreshMarkers redraws both. The bike list, blacklist and login state
 * live in singletons (BicycleList, BlackList, AuthorityState), and selectedBike is re-read from
 * BicycleList in refreshBikeShow and onResume. Order matters: onAttach sets context, onCreate
 * builds the handler, onCreateView binds the views, onResume starts the loops and onPause stops
 * them.
 */
package com.elneto.caojil.citysafedefender.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.location.Criteria;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.offline.MKOLSearchRecord;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.map.offline.MKOfflineMapListener;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.elneto.caojil.citysafedefender.R;
import com.elneto.caojil.citysafedefender.activity.MyBikeActivity;
import com.elneto.caojil.citysafedefender.activity.NoNetworkActivity;
import com.elneto.caojil.citysafedefender.activity.UserAdviceActivity;
import com.elneto.caojil.citysafedefender.constant.AuthorityState;
import com.elneto.caojil.citysafedefender.constant.ServerUrls;
import com.elneto.caojil.citysafedefender.data.Bicycle;
import com.elneto.caojil.citysafedefender.data.BicycleList;
import com.elneto.caojil.citysafedefender.data.BlackList;
import com.elneto.caojil.citysafedefender.data.BlacklistJoinOwnerInfo;
import com.elneto.caojil.citysafedefender.data.OperationResult;
import com.elneto.caojil.citysafedefender.data.OwnerInfo;
import com.elneto.caojil.citysafedefender.data.PageInfo;
import com.elneto.caojil.citysafedefender.data.TagGpsLocationInfo;
import com.elneto.caojil.citysafedefender.database.BicycleTable;
import com.elneto.caojil.citysafedefender.utils.LogUtils;
import com.elneto.caojil.citysafedefender.utils.PreferenceUtils;
import com.elneto.caojil.citysafedefender.widget.CustomAlertDialog;
import com.elneto.caojil.tools.HttpRequestParam;
import com.elneto.caojil.tools.HttpUtils;
import com.elneto.caojil.tools.Utils;
import com.elneto.caojil.tools.activity.WebActivity;
import com.elneto.caojil.tools.rsa.RSAClientUtils;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The host must implement OnHomePageFragmentInteractionListener, or onAttach throws. HTTP
 * callbacks reach the views through handler posts. The same onClick serves the fragment's own
 * views and the rows of the alarm dialog.
 */
public class HomePageFragment extends Fragment implements View.OnClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Handler message codes. They hide the bike note, run one round of bike-location polling, and
     * reverse-geocode the device location, in that order.
     */
    private static final int MSG_CLEAR_BIKE_NOTE = 200;
    private static final int MSG_POLL_BIKE_LOCATION = 201;
    private static final int MSG_REFRESH_LOCATION_INFO = 203;

    private String mParam1;
    private String mParam2;

    /**
     * Set in onAttach and cleared in onDetach. Every HTTP callback checks it for null because a
     * request can finish after the fragment has detached. A 401 from any request is forwarded to
     * it as onUnauthorized.
     */
    private OnHomePageFragmentInteractionListener interactionListener;

    private MapView mapView = null;
    private BaiduMap baiduMap = null;
    private Handler handler = null;
    /**
     * Built in initRefreshTask. Each time it runs it centers on the bike and posts itself again
     * 5000 ms later, and onDetach removes it from the handler.
     */
    private Runnable refreshRunnable = null;
    /**
     * Markers from the last refreshMarkers pass. baiduMap.clear() removes every overlay, so both
     * markers are added again on each pass. centerToBike and centerToSelf read their positions
     * first.
     */
    private Marker bikeMarker = null;
    private Marker selfMarker = null;
    private AlertDialog alarmServiceDialog = null;
    private TextView alarmOperationText = null;
    /**
     * Collapsed width of the alarm note, in pixels. It stays -1 until the first pre-draw with
     * empty text captures the laid-out width, and it is the base that showAlarmMessage animates
     * from and hideAlarmMessage returns to.
     */
    private int alarmTextWidth = -1;
    /**
     * Latest device fix. The location listener and onProviderEnabled write it, and refreshMarkers,
     * centerToSelf and geocodeCurrentLocation read it. While it is null no self marker is drawn
     * and no geocoding happens.
     */
    private Location location = null;
    /**
     * Last bike fix from the IMEI location request. Its latitude and longitude are strings, parsed
     * to doubles wherever the bike is drawn or centered.
     */
    private TagGpsLocationInfo bikeLocation = null;
    private LocationManager locationManager = null;
    /**
     * True between onPause and onResume. handleMessage checks it so that a poll or geocode message
     * queued by a late callback does not restart the loops.
     */
    private boolean paused = false;
    /**
     * Lets refreshMarkers center the map on the bike the first time a bike marker is drawn. Later
     * redraws leave the view where the user put it.
     */
    private boolean firstLocate = true;
    private boolean mapLoaded = false;
    /**
     * The bike this screen acts on, copied from BicycleList.getInstance().getSelectedBycle() in
     * refreshBikeShow and onResume. Null means no bike is bound or selected, and most actions then
     * show please_bind_bike instead.
     */
    private Bicycle selectedBike = null;
    private TextView areaText;
    private TextView weatherText;
    private TextView bikeTypeText;
    private TextView plateNoText;
    private RelativeLayout unbindNoteLayout;
    private View noNetworkLayout;
    private TextView bindNowText;
    private TextView alarmMessageText;
    private ImageView locateSelfButton;
    private ImageView locateBikeButton;
    private ImageView policeButton;
    private ImageView helpButton;
    private TextView bikeOperateButton;
    private ImageView checkTrackButton;
    private Context context;
    /**
     * Built on the first onResume that finds GPS switched off, then shown again on later resumes
     * if it is not already visible.
     */
    private CustomAlertDialog gpsDialog;
    private static LocationManager getLocationManager(Context context){
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Registered in onResume and unregistered in onPause, along with locationListener. It decides
     * which provider feeds locationListener.
     */
    GnssStatus.Callback gnssStatusCallback = new GnssStatus.Callback() {
        //定位启动  
        @Override
        public void onStarted() {
            System.out.println("=======location===========定位GPS启动");
            if(Utils.checkPermission(context ,Manifest.permission.ACCESS_FINE_LOCATION)){
                // 1000 ms minimum interval and 1 m minimum distance between GPS updates. Fixes go
                // to the shared locationListener.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,  1000, 1, locationListener);
            }
        }

        //卫星状态改变  
        @Override
        public void onSatelliteStatusChanged(GnssStatus status) {
            System.out.println("=======location===========GPS卫星状态改变");
            // Counts the satellites the receiver actually uses in a fix, not just the visible
            // ones. For example, 9 visible and 0 used gives countFix 0, and network updates are
            // then requested as a fallback.
            int count = status.getSatelliteCount();
            int countFix=0;
            for (int i = 0; i < count; i++) {
                if(status.usedInFix(i)){
                    countFix++;
                }
            }
            System.out.println("=======location=====GPS_EVENT_SATELLITE_STATUS====count=="+count +"  countFix "+countFix);
            // Requests network updates with no fix, so GPS and network can both feed the same
            // listener. The listener keeps whichever fix arrived last.
            if(countFix == 0){
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,  1000, 1, locationListener);
                }
            }
        }

        //第一次定位  
        @Override
        public void onFirstFix(int ttffMillis) {
            System.out.println("=======location===========第一次GPS定位");
        }

        //定位结束  
        @Override
        public void onStopped() {
            System.out.println("=======location===========定位GPS结束");
        }
    };

    /**
     * Receives fixes from both the GPS and network providers. Each fix replaces the location field
     * and triggers a marker redraw.
     */
    private LocationListener locationListener = new LocationListener() {
        //位置发生改变后调用  
        public void onLocationChanged(Location location) {
            System.out.println("=====locationListener    onLocationChanged  ===");
            System.out.println("时间：" + location.getTime());
            System.out.println("经度：" + location.getLongitude());
            System.out.println("纬度：" + location.getLatitude());
            System.out.println("speed：" + location.getSpeed());
            System.out.println("海拔：" + location.getAltitude());
            // The parameter shadows the field, so the qualified name is needed to store the fix on
            // the fragment.
            HomePageFragment.this.location = location;
            // The redraw is posted to the handler rather than run inline in the callback.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    refreshMarkers();
                }
            });
        }

        //provider失效后调用
        public void onProviderDisabled(String provider) {
        }

        //provider启动后调用
        public void onProviderEnabled(String provider) {
            // Any provider becoming enabled requests GPS updates, at a 5000 ms interval. The
            // enabled provider's last known fix replaces the field only when one exists, and the
            // markers are not redrawn until the next fix arrives.
            if(Utils.checkPermission(context ,Manifest.permission.ACCESS_FINE_LOCATION)){
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,  5000, 1, locationListener);
                if (locationManager.getLastKnownLocation(provider) != null) {
                    location = locationManager.getLastKnownLocation(provider);
                }
            }
            System.out.println("GPS开启时");
        }

        //状态改变时调用
        public void onStatusChanged(String provider, int status, Bundle extras) {
            System.out.println("=========locationListener    onStatusChanged  ===status==" + status);
            // Only GPS status changes the registration: AVAILABLE requests GPS updates again, and
            // either unavailable state falls back to network updates at 1000 ms. Network provider
            // statuses are only logged.
            if (LocationManager.GPS_PROVIDER.equals(provider)) {
                switch (status) {
                    //GPS状态为可见时  
                    case LocationProvider.AVAILABLE:
                        if(Utils.checkPermission(context ,Manifest.permission.ACCESS_FINE_LOCATION)){
                            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,  5000, 1, locationListener);
                        }
                        System.out.println("当前GPS状态为可见状态");
                        break;
                    //GPS状态为服务区外时  
                    case LocationProvider.OUT_OF_SERVICE:
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED) {
                            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,  1000, 1, locationListener);
                        }
                        System.out.println("当前GPS状态为服务区外状态");
                        break;
                    //GPS状态为暂停服务时  
                    case LocationProvider.TEMPORARILY_UNAVAILABLE:
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED) {
                            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,  1000, 1, locationListener);
                        }
                        System.out.println("当前GPS状态为暂停服务状态");
                        break;
                }
            } else if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
                switch (status) {
                    //网络定位状态为可见时  
                    case LocationProvider.AVAILABLE:
                        System.out.println("当前newWork状态为可见状态");
                        break;
                    //网络定位状态为服务区外时  
                    case LocationProvider.OUT_OF_SERVICE:
                        System.out.println("当前newWork状态为服务区外状态");
                        break;
                    //网络定位状态为暂停服务时  
                    case LocationProvider.TEMPORARILY_UNAVAILABLE:
                        System.out.println("当前newWork状态为暂停服务状态");
                        break;
                }
            }
        }
    };

    /**
     * Registered in onCreate and unregistered in onDestroy. On every connectivity change it shows
     * or hides the no-network overlay. When the network is back, it also re-reads the selected
     * bike and redraws its details.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                if (Utils.isNetworkConnected(context)) {
                    noNetworkLayout.setVisibility(View.GONE);
                    refreshBikeShow();
                } else {
                    noNetworkLayout.setVisibility(View.VISIBLE);
                    onNetworkLost();
                }
            }
        }
    };

    /**
     * Puts placeholder texts up until data arrives. The area label starts with the configured area
     * from ServerUrls and is later replaced by the district from reverse geocoding.
     */
    private void initRefreshTask() {
        bikeTypeText.setText(R.string.loading_bike_info);
        plateNoText.setVisibility(View.GONE);
        areaText.setText(ServerUrls.getInstance(context).getArea());
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                centerToBike();
                handler.postDelayed(refreshRunnable, 5000);
            }
        };
    }

    private void onNetworkLost() {

    }

    /**
     * Resolves a device coordinate to a district name, shows it in areaText, and asks for that
     * district's weather. A new GeoCoder is made for each call.
     */
    private void reverseGeocodeLocation(double latitude, double longitude) {
        // 坐标转换为百度坐标
        CoordinateConverter converter = new CoordinateConverter();
        converter.coord(new LatLng(latitude, longitude));
        LatLng desLatLng = converter.convert();
        // The reverse-geocode callback destroys this instance whatever the outcome. The
        // forward-geocode callback is never requested here and does nothing.
        final GeoCoder geoCoder = GeoCoder.newInstance();
        OnGetGeoCoderResultListener listener = new OnGetGeoCoderResultListener() {
            @Override
            public void onGetGeoCodeResult(GeoCodeResult result) {
                if (result != null && result.error != SearchResult.ERRORNO.NO_ERROR) {
                }
            }

            @Override
            public void onGetReverseGeoCodeResult(final ReverseGeoCodeResult result) {
                LogUtils.debugPrint("onGetReverseGeoCodeResult ===result====" + result);
                LogUtils.debugPrint("onGetReverseGeoCodeResult ===result====" + JSON.toJSONString(result));
                if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The label update goes through the handler. fetchAreaWeather runs
                            // straight from the callback because it only starts another request.
                            areaText.setText(result.getAddressDetail().district);
                        }
                    });
                    fetchAreaWeather(result.getAddressDetail().district);
                }
                // Runs on success and on failure, so each call releases its own GeoCoder once its
                // single reverse lookup returns.
                geoCoder.destroy();
            }
        };
        geoCoder.setOnGetGeoCodeResultListener(listener);
        geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(desLatLng));
    }

    /**
     * Binds every view of the fragment layout. It sets the map to zoom 17, with zoom limited to
     * 4.6 through 19, and hides the zoom buttons.
     */
    private void initViews(View view) {
        mapView = (MapView) view.findViewById(R.id.map);
        baiduMap = mapView.getMap();
        mapView.showZoomControls(false);
        MapStatus mapStatus = (new MapStatus.Builder(baiduMap.getMapStatus())).zoom(17.0f).build();
        baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(mapStatus));
        baiduMap.setMaxAndMinZoomLevel(19, 4.6f);

        areaText = (TextView) view.findViewById(R.id.area);
        weatherText = (TextView) view.findViewById(R.id.weather);
        bikeTypeText = (TextView) view.findViewById(R.id.bike_type);
        plateNoText = (TextView) view.findViewById(R.id.platno);
        unbindNoteLayout = (RelativeLayout)view.findViewById(R.id.layout_unbind_note);
        noNetworkLayout = view.findViewById(R.id.layout_no_network);
        bindNowText = (TextView) view.findViewById(R.id.bind_now);
        alarmMessageText = (TextView) view.findViewById(R.id.alarm_message_note);
        locateSelfButton = (ImageView) view.findViewById(R.id.locate_self);
        locateBikeButton = (ImageView) view.findViewById(R.id.locate_bike);
        policeButton = (ImageView) view.findViewById(R.id.police);
        helpButton = (ImageView) view.findViewById(R.id.help);
        bikeOperateButton = (TextView) view.findViewById(R.id.bike_operate);
        checkTrackButton = (ImageView) view.findViewById(R.id.check_track);

        // Every clickable view shares this fragment's onClick, which dispatches on the view id.
        plateNoText.setOnClickListener(this);
        bikeTypeText.setOnClickListener(this);
        alarmMessageText.setOnClickListener(this);
        locateSelfButton.setOnClickListener(this);
        locateBikeButton.setOnClickListener(this);
        policeButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);
        bikeOperateButton.setOnClickListener(this);
        bindNowText.setOnClickListener(this);
        noNetworkLayout.setOnClickListener(this);
        checkTrackButton.setOnClickListener(this);

        // The alarm note's width is only known after layout. On the first pre-draw with empty
        // text, the width is stored as the collapsed width, for example 120 px, and a logged-in
        // user's local bike is loaded. Later pre-draws skip this because alarmTextWidth is then 0
        // or more. Returning true lets each draw go ahead.
        alarmMessageText.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (TextUtils.isEmpty(alarmMessageText.getText().toString()) && alarmTextWidth < 0) {
                    alarmTextWidth = alarmMessageText.getWidth();
                    if (AuthorityState.getInstant(context).authorized()) {
                        addAuthorizedBike();
                    }
                }
                return true;
            }
        });
    }

    /**
     * Re-centers on latLng and keeps the current zoom, so a user zoom survives locating the bike
     * or self.
     */
    private void moveMapTo(LatLng latLng) {
        MapStatus mapStatus = new MapStatus.Builder()
                .target(latLng)
                .zoom(baiduMap.getMapStatus().zoom)
                .build();
        baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(mapStatus));
    }

    /**
     * A protected bike is unlocked and any other protect state is locked. The request acts on
     * selectedBike, which is the bicycle that operateBike passes in.
     */
    private void toggleProtect(Bicycle bicycle) {
        if (bicycle.getIsProtect() == Bicycle.STATE_PROTECT) {
            unlockBike(selectedBike);
        } else {
            lockBike(selectedBike);
        }
    }

    /**
     * Fetches current weather for a district and shows it as "<condition> <temperature>℃". Only an
     * OK opStatus is used, and any other status leaves the weather label unchanged.
     */
    private void fetchAreaWeather(String area) {
        HttpRequestParam param = new HttpRequestParam();
        // The single-argument URLEncoder.encode uses the platform default charset.
        param.setParam("city", URLEncoder.encode(area));
        LogUtils.debugPrint("getAreaWeather===riiri360==" + JSON.toJSONString(param) + "=====risi 360g laji");
        HttpUtils.post(ServerUrls.getInstance(getActivity()).getAreaWeather(), param, new HttpUtils.HttpCallback() {
            @Override
            public void onError(Exception e) {
                LogUtils.debugPrint("getAreaWeather===onError==");
                e.printStackTrace();
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                LogUtils.debugPrint("getAreaWeather===onFail==errCode " + errCode + " errMsg " + errMsg);
                // 401 goes to the host as an unauthorized session. Other failures are only logged.
                if (errCode == 401) {
                    if (interactionListener != null) {
                        interactionListener.onUnauthorized();
                    }
                }
            }

            @Override
            public void onSuccess(String result_string) {
                LogUtils.debugPrint("getAreaWeather=====" + result_string);
                // One-element arrays, because the posted Runnable can only capture effectively
                // final locals.
                final String[] cond = new String[1];
                final String[] tmp = new String[1];
                final OperationResult result = JSON.parseObject(result_string, OperationResult.class);
                if (result == null) {
                    return;
                }
                switch (result.getOpStatus()) {
                    case OperationResult.OPERATION_STATUS_OK:
                        try {
                            // The data field is a JSON string. The first element of the
                            // "HeWeather5" array holds "now", with "cond.txt" as the condition and
                            // "tmp" as the temperature. For example, txt "Sunny" and tmp "25" show
                            // "Sunny 25℃".
                            JSONObject json_data = JSON.parseObject(result.getData());
                            LogUtils.debugPrint("getOwnerInfo== HeWeather5 " + json_data.getString("HeWeather5"));
                            JSONObject object = json_data.getJSONArray("HeWeather5").getJSONObject(0);
                            LogUtils.debugPrint("getOwnerInfo== now" + object.getString("now"));
                            cond[0] = object.getJSONObject("now").getJSONObject("cond").getString("txt");
                            tmp[0] = object.getJSONObject("now").getString("tmp");
                            LogUtils.debugPrint("getOwnerInfo== tmp" + object.getJSONObject("now").getString("tmp"));
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Removes the placeholder background and compound drawables so
                                    // that only the weather text remains.
                                    weatherText.setBackgroundDrawable(null);
                                    weatherText.setCompoundDrawables(null, null, null, null);
                                    weatherText.setText(cond[0] + " " + tmp[0] + "℃");
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                }
            }
        });
    }

    /**
     * Redraws the map from the two stored fixes. Clearing first drops every old overlay, so
     * markers never pile up. A bike fix whose coordinates do not parse as numbers is logged and
     * that marker is skipped.
     */
    private void refreshMarkers() {
        baiduMap.clear();
        if (location != null) {
            LatLng point = new LatLng(location.getLatitude(), location.getLongitude());
            //构建Marker图标
            BitmapDescriptor bitmap = BitmapDescriptorFactory
                    .fromResource(R.mipmap.location_me);
            //构建MarkerOption，用于在地图上添加Marker
            OverlayOptions option = new MarkerOptions()
                    .position(point)
                    .icon(bitmap)
                    .title(context.getResources().getString(R.string.self));
            //在地图上添加Marker，并显示
            selfMarker = (Marker) baiduMap.addOverlay(option);
        }
        if (bikeLocation != null) {
            try {
                double lat = Double.parseDouble(bikeLocation.getLat());
                double lng = Double.parseDouble(bikeLocation.getLng());
                LatLng point = new LatLng(lat, lng);
                //构建Marker图标
                BitmapDescriptor bitmap = BitmapDescriptorFactory
                        .fromResource(R.mipmap.location_bike);
                //构建MarkerOption，用于在地图上添加Marker
                OverlayOptions option = new MarkerOptions()
                        .position(point)
                        .icon(bitmap)
                        .title(context.getResources().getString(R.string.my_bike));
                //在地图上添加Marker，并显示
                bikeMarker = (Marker) baiduMap.addOverlay(option);
                // Flips to false before centering. centerToBike then finds the bikeMarker just set
                // and moves the map without calling refreshMarkers again.
                if (firstLocate) {
                    firstLocate = !firstLocate;
                    centerToBike();
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The bike button cannot be clicked while the request runs, which blocks repeat taps. Every
     * outcome makes it clickable again. The local flag changes only after opStatus "0", on the
     * handler.
     */
    private void lockBike(final Bicycle bicycle) {
        bikeOperateButton.setClickable(false);
        HttpRequestParam param = new HttpRequestParam();
        // The session token and the bike's regiId identify the bike to lock.
        param.setParam("token", AuthorityState.getInstant(context).getToken());
        param.setParam("regiId", bicycle.getRegiId());
        HttpUtils.post(ServerUrls.getInstance(context).getProtectUrl(), param, new HttpUtils.HttpCallback() {
            @Override
            public void onError(Exception e) {
                LogUtils.debugPrint("lockBike===onError==" + e.getMessage());
                enableBikeOperation();
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                LogUtils.debugPrint("lockBike===onFail==errCode " + errCode + " errMsg " + errMsg);
                enableBikeOperation();
            }

            @Override
            public void onSuccess(String result_string) {
                OperationResult result = JSON.parseObject(result_string, OperationResult.class);
                // Any status other than OK, or an unparsable answer, changes nothing locally and
                // shows no message. The button is still re-enabled below.
                if (result != null && OperationResult.OPERATION_STATUS_OK.equals(result.getOpStatus())) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Mutates the bicycle passed in. updateBikeState then redraws from
                            // selectedBike, the same bike when called through operateBike.
                            bicycle.setIsProtect(Bicycle.STATE_PROTECT);
                            updateBikeState();
                        }
                    });
                }
                enableBikeOperation();
            }
        });
    }

    /**
     * The request callbacks run on their own threads, so the button is enabled on the handler's.
     */
    private void enableBikeOperation() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                bikeOperateButton.setClickable(true);
            }
        });
    }

    /**
     * Runs once from the first pre-draw. It adds the bike stored locally for the logged-in account
     * to BicycleList, shows it, and loads the blacklist that confirmFoundBike searches.
     */
    private void addAuthorizedBike() {
        if (AuthorityState.getInstant(context).authorized()) {
            BicycleList.getInstance().add(BicycleTable.getBicycle(AuthorityState.getInstant(context).getAccount()));
        }
        refreshBikeShow();
        fetchBlackList();
    }

    /**
     * Mirrors lockBike against the unprotect URL. It also shows the server's msgDesc as a toast
     * when opStatus is FAIL.
     */
    private void unlockBike(final Bicycle bicycle) {
        bikeOperateButton.setClickable(false);
        HttpRequestParam param = new HttpRequestParam();
        param.setParam("token", AuthorityState.getInstant(context).getToken());
        param.setParam("regiId", bicycle.getRegiId());
        HttpUtils.post(ServerUrls.getInstance(context).getUnprotectUrl(), param, new HttpUtils.HttpCallback() {
            @Override
            public void onError(Exception e) {
                LogUtils.debugPrint("unlockBike===onError==" + e.getMessage());
                enableBikeOperation();
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                LogUtils.debugPrint("unlockBike===onFail==errCode " + errCode + " errMsg " + errMsg);
                enableBikeOperation();
            }

            @Override
            public void onSuccess(String result_string) {
                LogUtils.debugPrint("unlockBike===onSuccess==" + result_string);
                final OperationResult result = JSON.parseObject(result_string, OperationResult.class);
                if (result != null) {
                    switch (result.getOpStatus()) {
                        case OperationResult.OPERATION_STATUS_OK:
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    bicycle.setIsProtect(Bicycle.STATE_UNPROTECT);
                                    updateBikeState();
                                }
                            });
                            break;
                        case OperationResult.OPERATION_STATUS_FAIL:
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    Toast.makeText(context, result.getMsgDesc(), Toast.LENGTH_SHORT).show();
                                }
                            });
                            break;
                    }
                }
                enableBikeOperation();
            }
        });
    }

    /**
     * Sets BicycleList's selected index and does nothing on an empty list. Without a saved regiId
     * it picks the first active bike, or index 0 if none is active, and saves that bike's regiId.
     * For example, [A inactive, B active] selects index 1 and saves B's regiId. A saved regiId
     * selects the matching bike. If none matches, index 0 is used only when no bike is selected
     * yet.
     */
    private void selectBicycle() {
        if (BicycleList.getInstance().getList().size() > 0) {
            LogUtils.debugPrint("selectedBicycle=======context===" + context);
            String selectedBicycleID = PreferenceUtils.getSelectedBicycle(context);
            if (TextUtils.isEmpty(selectedBicycleID)) {
                int index = -1;
                for (int i = 0; i < BicycleList.getInstance().getList().size(); i++) {
                    if (Bicycle.STATE_ACTIVIE.equals(BicycleList.getInstance().getList().get(i).getIsActive())) {
                        index = i;
                        break;
                    }
                }
                if (index == -1) {
                    index = 0;
                }
                BicycleList.getInstance().setSelectedBicycleIndex(index);
                PreferenceUtils.saveSelectedBicycle(context, BicycleList.getInstance().getSelectedBycle().getRegiId());
            } else {
                for (int i = 0; i < BicycleList.getInstance().getList().size(); i++) {
                    if (selectedBicycleID.equals(BicycleList.getInstance().getList().get(i).getRegiId())) {
                        BicycleList.getInstance().setSelectedBicycleIndex(i);
                        break;
                    }
                }
                if (BicycleList.getInstance().getSelectedBycle() == null) {
                    BicycleList.getInstance().setSelectedBicycleIndex(0);
                }
            }
        }
    }

    /**
     * Clears a stolen report. The blacklist entry for the selected bike supplies the blacklistId
     * the server needs.
     */
    private void confirmFoundBike(final Bicycle bicycle) {
        bikeOperateButton.setClickable(false);
        String blackId = null;
        // Compares against selectedBike's regiId, not the parameter's. onClick passes
        // selectedBike, so the two are the same bike.
        for (BlacklistJoinOwnerInfo item : BlackList.getInstance().getList()) {
            if (item.getRegiId().equals(selectedBike.getRegiId())) {
                blackId = item.getBlackId();
                break;
            }
        }
        LogUtils.debugPrint("confirmFoundBike===blackId==" + blackId);
        // No matching blacklist entry means no request is sent. The button is re-enabled at once.
        if (blackId == null) {
            enableBikeOperation();
            return;
        }
        HttpRequestParam param = new HttpRequestParam();
        param.setParam("token", AuthorityState.getInstant(context).getToken());
        param.setParam("blacklistId", blackId);
        HttpUtils.post(ServerUrls.getInstance(context).getRetriveUrl(), param, new HttpUtils.HttpCallback() {
            @Override
            public void onError(Exception e) {
                LogUtils.debugPrint("confirmFoundBike===onError==" + e.getMessage());
                enableBikeOperation();
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                LogUtils.debugPrint("confirmFoundBike===onFail==errCode " + errCode + " errMsg " + errMsg);
                enableBikeOperation();
            }

            @Override
            public void onSuccess(String result_string) {
                final OperationResult result = JSON.parseObject(result_string, OperationResult.class);
                if (result != null) {
                    switch (result.getOpStatus()) {
                        case OperationResult.OPERATION_STATUS_OK:
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // After success the bike is back to normal and the blacklist
                                    // is fetched again, so the cleared entry drops out of
                                    // BlackList.
                                    bicycle.setState(Bicycle.STATE_NORMAL);
                                    updateBikeState();
                                    fetchBlackList();
                                }
                            });
                            break;
                        case OperationResult.OPERATION_STATUS_FAIL:
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, result.getMsgDesc(), Toast.LENGTH_SHORT).show();
                                }
                            });
                            break;
                    }
                }
                enableBikeOperation();
            }
        });
    }

    /**
     * Handles the main bike button. A bike in alarm state cannot be locked or unlocked, so the map
     * only centers on it and a wait message is shown.
     */
    private void operateBike() {
        if (selectedBike == null) {
            Toast.makeText(getActivity(), R.string.please_bind_bike, Toast.LENGTH_SHORT).show();
        } else {
            if (selectedBike.getState() == Bicycle.STATE_ALARM) {
                centerToBike();
                Toast.makeText(getActivity(), R.string.alarmed_please_wait, Toast.LENGTH_SHORT).show();
            } else {
                toggleProtect(selectedBike);
            }
        }
    }

    /**
     * Needs a non-null selectedBike. Its callers run after a bike was chosen. The police button
     * shows its selected state while the bike is in alarm.
     */
    private void updateBikeState() {
        policeButton.setSelected(selectedBike.getState() == Bicycle.STATE_ALARM);
        updateBikeButton();
    }

    /**
     * Alarm state takes priority over the protect flag in choosing the background. Every call also
     * replays the alarm note, so a state change is announced for 5 s.
     */
    private void updateBikeButton() {
        if (selectedBike != null) {
            if (selectedBike.getState() == Bicycle.STATE_ALARM) {
                bikeOperateButton.setBackgroundResource(R.drawable.selector_bike_alarmed);
            } else {
                if (selectedBike.getIsProtect() == Bicycle.STATE_PROTECT) {
                    bikeOperateButton.setBackgroundResource(R.drawable.selector_bike_locked);
                } else {
                    bikeOperateButton.setBackgroundResource(R.drawable.selector_bike_unlocked);
                }
            }
            showAlarmMessage();
        }
    }

    /**
     * Returns the last known fix from the best enabled provider for criteria, using a default
     * Criteria when null. With no such provider it falls back to the network provider's last fix.
     * It returns null when neither coarse nor fine location permission is granted or when the
     * provider has no fix.
     */
    public static Location getBestLocation(Context context, Criteria criteria) {
        LocationManager locationManager = getLocationManager(context);
        String provider = locationManager.getBestProvider(criteria == null ? new Criteria() : criteria, true);
        Location location = null;
        if (TextUtils.isEmpty(provider)) {
            location = getNetWorkLocation(context);
        } else {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
            location = locationManager.getLastKnownLocation(provider);
        }
        return location;
    }

    /**
     * Returns null without fine location permission or with GPS switched off. Otherwise it returns
     * the GPS provider's last known fix, which may also be null.
     */
    public static Location getGPSLocation(Context context) {
        LocationManager locationManager = getLocationManager(context);
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return null;
        }
        return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    /**
     * Returns null without coarse location permission or with network location switched off.
     * Otherwise it returns the network provider's last known fix, which may also be null.
     */
    public static Location getNetWorkLocation(Context context) {
        LocationManager locationManager = getLocationManager(context);
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return null;
        }
        return locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Tapping the note shows it when its text is empty and hides it otherwise.
     */
    private void toggleAlarmMessage() {
        if (alarmMessageText.getText().equals("")) {
            showAlarmMessage();
        } else {
            hideAlarmMessage();
        }
    }

    /**
     * Shows a note matching the bike's state and grows the note from its collapsed width. A
     * message queued with a 5000 ms delay clears it again.
     */
    private void showAlarmMessage() {
        if (selectedBike == null) {
            Toast.makeText(getActivity(), R.string.please_bind_bike, Toast.LENGTH_SHORT).show();
        } else {
            // The height is only logged and plays no part in the layout.
            final double height = com.elneto.caojil.citysafedefender.utils.Utils.getViewTextHeight(alarmMessageText);
            LogUtils.debugPrint("showAlarmMessage===front height==" + height + "  string width== " + (height * alarmMessageText.getText().toString().length()));
            // Drops a pending clear from an earlier note, so the new note gets its full 5 s.
            handler.removeMessages(MSG_CLEAR_BIKE_NOTE);
            String noteString = null;
            if (selectedBike.getState() == Bicycle.STATE_ALARM) {
                noteString = getString(R.string.alarmed_note_message);
                // The alarm note cannot be tapped away. The lock and unlock notes can, through
                // toggleAlarmMessage.
                alarmMessageText.setClickable(false);
                handler.sendEmptyMessageDelayed(MSG_CLEAR_BIKE_NOTE, 5000);
            } else {
                if (selectedBike.getIsProtect() == Bicycle.STATE_PROTECT) {
                    noteString = getString(R.string.bike_locked_note);
                    alarmMessageText.setClickable(true);
                    handler.sendEmptyMessageDelayed(MSG_CLEAR_BIKE_NOTE, 5000);
                } else {
                    noteString = getString(R.string.bike_not_lock_alarm);
                    alarmMessageText.setClickable(true);
                    handler.sendEmptyMessageDelayed(MSG_CLEAR_BIKE_NOTE, 5000);
                }
            }
            // Resets to the collapsed width first, so a replayed note grows from the same start.
            alarmMessageText.setWidth(alarmTextWidth);
            LogUtils.debugPrint("showAlarmMessage===  lengthAlarmNoText== " + alarmTextWidth);
            alarmMessageText.setText(noteString);
            // Measures the note's text width with a Paint at the view's text size. The animation
            // adds this width to the collapsed width.
            Paint paint = new Paint();
            paint.setTextSize(alarmMessageText.getTextSize());
            final int textWidth = com.elneto.caojil.citysafedefender.utils.Utils.getTextWidth(paint, alarmMessageText.getText().toString());
            LogUtils.debugPrint("showAlarmMessage===  lengthAlarmNoText== " + alarmTextWidth + "    textWidth  " + textWidth);

            Animation appearAnimation = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    super.applyTransformation(interpolatedTime, t);
                    // The width moves linearly from alarmTextWidth to alarmTextWidth + textWidth.
                    // For example, with 120 and 300 it is 270 px halfway through and 420 px at the
                    // end of the 500 ms.
                    alarmMessageText.setWidth((int) (alarmTextWidth + textWidth * interpolatedTime));
                }
            };

            appearAnimation.setDuration(500);

            alarmMessageText.startAnimation(appearAnimation);
        }
    }

    /**
     * Collapses the note and cancels any pending clear. A message left in the queue would only
     * repeat this work.
     */
    private void hideAlarmMessage() {
        alarmMessageText.setText("");
        alarmMessageText.setWidth(alarmTextWidth);
        handler.removeMessages(MSG_CLEAR_BIKE_NOTE);
    }

    /**
     * Does nothing without a device fix. The geocode loop and the delayed call in onResume both go
     * through here.
     */
    private void geocodeCurrentLocation() {
        if (location != null) {
            reverseGeocodeLocation(location.getLatitude(), location.getLongitude());
        }
    }

    private void openMyBikeActivity() {
        // openMyBikeActivity and openBindBike both open MyBikeActivity.
        com.elneto.caojil.citysafedefender.utils.Utils.toActivity(context, MyBikeActivity.class);
    }

    private void openBindBike() {
        com.elneto.caojil.citysafedefender.utils.Utils.toActivity(context, MyBikeActivity.class);
    }

    /**
     * Prefers the current bike marker's position. Without a marker it parses bikeLocation and
     * redraws the markers, which adds the bike marker. It does nothing when there is neither a
     * marker nor a fix.
     */
    private void centerToBike() {
        LogUtils.debugPrint("centerToBike==zoom level===" + baiduMap.getMapStatus().zoom);
        LatLng lastLocation = null;
        if (bikeMarker != null) {
            lastLocation = bikeMarker.getPosition();
        } else {
            if (bikeLocation != null) {
                try {
                    double lat = Double.parseDouble(bikeLocation.getLat());
                    double lng = Double.parseDouble(bikeLocation.getLng());
                    lastLocation = new LatLng(lat, lng);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                refreshMarkers();
            }
        }
        if (lastLocation != null) {
            moveMapTo(lastLocation);
        }
    }

    /**
     * The framework re-creates fragments through this no-argument constructor.
     */
    public HomePageFragment() {
        // Required empty public constructor
    }

    /**
     * 使用该工厂方法创建该Fragment的实例.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment HomePageFragment.
     */
    public static HomePageFragment newInstance(String param1, String param2) {
        HomePageFragment fragment = new HomePageFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Centers on the self marker, or on the raw fix while drawing the marker. With no fix at all
     * it shows no_location_data.
     */
    private void centerToSelf() {
        LatLng lastLocation = null;
        if (selfMarker != null) {
            lastLocation = selfMarker.getPosition();
        } else {
            if (location != null) {
                lastLocation = new LatLng(location.getLatitude(), location.getLongitude());
                refreshMarkers();
            } else {
                Toast.makeText(context, R.string.no_location_data, Toast.LENGTH_SHORT).show();
            }
        }
        if (lastLocation != null) {
            moveMapTo(lastLocation);
        }
    }

    /**
     * Builds the alarm dialog on the first call and reuses it afterwards. Its four rows route taps
     * to this fragment's onClick.
     */
    private void showAlarmDialog() {
        if (alarmServiceDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(R.string.defender_service);
            alarmServiceDialog = builder.create();
            View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_alarm_service, null);
            TextView callPoliceText = (TextView) dialogView.findViewById(R.id.operation_call_police);
            alarmOperationText = (TextView) dialogView.findViewById(R.id.operation_alarm);
            TextView helpText = (TextView) dialogView.findViewById(R.id.operation_help);
            TextView adviceText = (TextView) dialogView.findViewById(R.id.operation_advice);
            callPoliceText.setOnClickListener(this);
            alarmOperationText.setOnClickListener(this);
            helpText.setOnClickListener(this);
            adviceText.setOnClickListener(this);
            // setContentView runs after show(), so the custom layout replaces the content the
            // AlertDialog set up when first shown.
            alarmServiceDialog.show();
            alarmServiceDialog.setContentView(dialogView);
        } else {
            alarmServiceDialog.show();
        }
        // The alarm row names what a tap on it does, from the first showing on.
        if (selectedBike != null && selectedBike.getState() == Bicycle.STATE_ALARM) {
            alarmOperationText.setText(R.string.found_elimination_alarm);
        } else {
            alarmOperationText.setText(R.string.alarm_for_stolen);
        }
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in. The user places the call.
     */
    private void callPolice() {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:110"));
        // NEW_TASK lets the dial intent start from a context that may not be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        com.elneto.caojil.citysafedefender.utils.Utils.toActivity(getActivity(), intent);
    }

    /**
     * Reports the selected bike stolen. On success the bike enters alarm state and the blacklist
     * is fetched again, so the new entry's blacklistId is there when confirmFoundBike later looks
     * for it.
     */
    private void reportStolen() {
        if (selectedBike == null) {
            Toast.makeText(getActivity(), R.string.please_bind_bike, Toast.LENGTH_SHORT).show();
        } else {
            bikeOperateButton.setClickable(false);
            HttpRequestParam param = new HttpRequestParam();
            param.setParam("token", AuthorityState.getInstant(context).getToken());
            param.setParam("regiId", selectedBike.getRegiId());
            HttpUtils.post(ServerUrls.getInstance(context).getManualreportUrl(), param, new HttpUtils.HttpCallback() {
                @Override
                public void onError(Exception e) {
                    LogUtils.debugPrint("alarmStolen===onError==" + e.getMessage());
                    enableBikeOperation();
                }

                @Override
                public void onFail(int errCode, String errMsg) {
                    LogUtils.debugPrint("alarmStolen===onFail==errCode " + errCode + " errMsg " + errMsg);
                    enableBikeOperation();
                }

                @Override
                public void onSuccess(String result_string) {
                    final OperationResult result = JSON.parseObject(result_string, OperationResult.class);
                    if (result != null) {
                        switch (result.getOpStatus()) {
                            case OperationResult.OPERATION_STATUS_OK:
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Sets the state on selectedBike as it is when the answer
                                        // arrives, not on the bike that was reported.
                                        selectedBike.setState(Bicycle.STATE_ALARM);
                                        fetchBlackList();
                                        updateBikeState();
                                    }
                                });
                                break;
                            case OperationResult.OPERATION_STATUS_FAIL:
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(context, result.getMsgDesc(), Toast.LENGTH_SHORT).show();
                                    }
                                });
                                break;
                        }
                    }
                    enableBikeOperation();
                }
            });
        }
    }

    private void openHelp() {
        WebActivity.openPage(context, ServerUrls.getInstance(context).getHelp());
    }

    private void openAdvice() {
        com.elneto.caojil.citysafedefender.utils.Utils.toActivity(context, UserAdviceActivity.class);
    }

    /**
     * Does nothing if the dialog was never built or is already hidden.
     */
    private void dismissAlarmDialog() {
        if (alarmServiceDialog != null) {
            if (alarmServiceDialog.isShowing()) {
                alarmServiceDialog.dismiss();
            }
        }
    }

    /**
     * Starts an offline map download on each onCreate. It searches the city name in the string and
     * downloads the first matching record's cityID. Download progress is not handled.
     */
    private void initOfflineMap() {
        // 初始化离线地图
        MKOfflineMap mOffline = new MKOfflineMap();
        mOffline.init(new MKOfflineMapListener() {
            @Override
            public void onGetOfflineMapState(int type, int state) {
            }
        });
        // 搜索泸州的离线地图并开始下载
        ArrayList<MKOLSearchRecord> records = mOffline.searchCity("泸州");
        LogUtils.debugPrint("MKOLSearchRecord===records.size====" + records.size());
        LogUtils.debugPrint("MKOLSearchRecord===records.get(0).cityID====" + records.get(0).cityID);
        LogUtils.debugPrint("MKOLSearchRecord===records.cityType====" + records.get(0).cityType);
        boolean result = mOffline.start(records.get(0).cityID);
        LogUtils.debugPrint("MKOLSearchRecord===start====" + result);
    }

    /**
     * Replaces the bike list with the owner's bicycles from the server, page 1, up to 200 rows. It
     * reads the owner id from AuthorityState, so it runs after fetchOwnerInfo has stored the
     * owner.
     */
    private void fetchAllBicycles() {
        HttpRequestParam param = new HttpRequestParam();
        param.setParam("ownAccount", AuthorityState.getInstant(context).getAccount());
        param.setParam("token", AuthorityState.getInstant(context).getToken());
        param.setParam("ownerId", AuthorityState.getInstant(context).getOwnerInfo().getOwnerId());
        param.setParam("page", 1);
        param.setParam("pageSize", 200);
        HttpUtils.post(ServerUrls.getInstance(context).getAllBicycle(), param, new HttpUtils.HttpCallback() {
            @Override
            public void onError(Exception e) {
                e.printStackTrace();
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                LogUtils.debugPrint("getAllBicycle  errCode===== " + errCode + "  errMsg " + errMsg);
                if (errCode == 401) {
                    if (interactionListener != null) {
                        interactionListener.onUnauthorized();
                    }
                }
            }

            @Override
            public void onSuccess(String result_string) {
                final OperationResult result = JSON.parseObject(result_string, OperationResult.class);
                if (result != null) {
                    if (result.getData() != null) {
                        final List<Bicycle> bicycles = JSON.parseArray(result.getData(), Bicycle.class);
                        // Clearing, refilling and redrawing happen together on the handler's
                        // thread, so refreshBikeShow sees the whole new list.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                BicycleList.getInstance().clearList();
                                BicycleList.getInstance().add(bicycles);
                                refreshBikeShow();
                            }
                        });
                    }
                } else {
                    LogUtils.debugPrint("getAllBicycle  result===null== ");
                }
            }
        });
    }

    /**
     * Replaces BlackList with page 1 of the account's blacklist, up to 200 rows, excluding the
     * states listed in notInState. confirmFoundBike looks up blacklistId values here.
     */
    private void fetchBlackList() {
        HttpRequestParam param = new HttpRequestParam();
        param.setParam("ownAccount", AuthorityState.getInstant(context).getAccount());
        param.setParam("token", AuthorityState.getInstant(context).getToken());
        param.setParam("page", 1);
        param.setParam("rows", 200);
        param.setParam("notInState", "5,6");
        HttpUtils.post(ServerUrls.getInstance(getActivity()).getBlackList(), param, new HttpUtils.HttpCallback() {
            @Override
            public void onError(Exception e) {
                e.printStackTrace();
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                LogUtils.debugPrint("getBlackList  errCode===== " + errCode + "  errMsg " + errMsg);
                if (errCode == 401) {
                    if (interactionListener != null) {
                        interactionListener.onUnauthorized();
                    }
                }
            }

            @Override
            public void onSuccess(String result_string) {
                final PageInfo pageInfo = JSON.parseObject(result_string, PageInfo.class);
                if (pageInfo != null) {
                    if (pageInfo.getPageData() != null) {
                        // Unlike the bike list, the blacklist is replaced directly in the callback
                        // without a handler post.
                        BlackList.getInstance().clearList();
                        BlackList.getInstance().add(pageInfo.getPageData());
                    }
                } else {
                    LogUtils.debugPrint("getBlackList  result===null== ");
                }
            }
        });
    }

    /**
     * Starts the owner chain: owner info, then fetchAllBicycles, then refreshBikeShow.
     */
    private void fetchOwnerInfo() {
        HttpRequestParam param = new HttpRequestParam();
        param.setParam("token", AuthorityState.getInstant(context).getToken());
        HttpUtils.post(ServerUrls.getInstance(getActivity()).getOwnerInfo(), param, new HttpUtils.HttpCallback() {
            @Override
            public void onError(Exception e) {
                LogUtils.debugPrint("getOwnerInfo  onError===== " + e.getMessage());
                e.printStackTrace();
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                LogUtils.debugPrint("getOwnerInfo  errCode===== " + errCode + "  errMsg " + errMsg);
                if (errCode == 401) {
                    if (interactionListener != null) {
                        interactionListener.onUnauthorized();
                    }
                }
            }

            @Override
            public void onSuccess(String result_string) {
                LogUtils.debugPrint("getOwnerInfo==  " + result_string);
                OwnerInfo ownerInfo = null;
                // An answer that does not parse, or carries no data, leaves ownerInfo null.
                try {
                    OperationResult result = JSON.parseObject(result_string, OperationResult.class);
                    JSONObject data = result == null ? null : JSON.parseObject(result.getData());
                    if (data != null) {
                        ownerInfo = JSON.parseObject(data.getString("owner"), OwnerInfo.class);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Only an owner with a non-empty ownerId is stored and goes on to load the
                // bicycles. Without one the chain stops here.
                if (ownerInfo != null && !TextUtils.isEmpty(ownerInfo.getOwnerId())) {
                    AuthorityState.getInstant(context).setOwnerInfo(ownerInfo);
                    fetchAllBicycles();
                }
            }
        });
    }

    /**
     * Runs one polling round for the selected bike. With no bike yet it only retries in 5000 ms.
     */
    private void pollBikeLocation() {
        if (selectedBike == null) {
            handler.sendEmptyMessageDelayed(MSG_POLL_BIKE_LOCATION, 5000);
        } else {
            HttpRequestParam param = new HttpRequestParam();
            param.setParam("token", AuthorityState.getInstant(context).getToken());
            // The token authorizes the request, and mapType is sent as "baidu". The location id
            // goes in the URL path after a slash.
            param.setParam("mapType", "baidu");
            if (!TextUtils.isEmpty(selectedBike.getGprsImei())) {
                // The IMEI request is the only one whose answer is kept. It replaces bikeLocation,
                // redraws the markers and queues the next round.
                HttpUtils.post(ServerUrls.getInstance(getActivity()).getTagGPRSLocation() + "/" + selectedBike.getGprsImei(), param, new HttpUtils.HttpCallback() {
                    @Override
                    public void onError(Exception e) {
                        e.printStackTrace();
                        handler.sendEmptyMessageDelayed(MSG_POLL_BIKE_LOCATION, 5000);
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        LogUtils.debugPrint("getBikeLastLocation  errCode===== " + errCode + "  errMsg " + errMsg);
                        handler.sendEmptyMessageDelayed(MSG_POLL_BIKE_LOCATION, 5000);
                        if (errCode == 401) {
                            if (interactionListener != null) {
                                interactionListener.onUnauthorized();
                            }
                        }
                    }

                    @Override
                    public void onSuccess(String result_string) {
                        OperationResult result = JSON.parseObject(result_string, OperationResult.class);
                        bikeLocation = JSON.parseObject(result.getData(), TagGpsLocationInfo.class);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                refreshMarkers();
                                handler.sendEmptyMessageDelayed(MSG_POLL_BIKE_LOCATION, 5000);
                            }
                        });
                    }
                });
            }
            if (!TextUtils.isEmpty(selectedBike.getMainTag())) {
                // The main-tag request only keeps the polling going. Its answer body is not read.
                HttpUtils.post(ServerUrls.getInstance(getActivity()).getTagLocation() + "/" + selectedBike.getMainTag(), param, new HttpUtils.HttpCallback() {
                    @Override
                    public void onError(Exception e) {
                        e.printStackTrace();
                        handler.sendEmptyMessageDelayed(MSG_POLL_BIKE_LOCATION, 5000);
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        LogUtils.debugPrint("getBikeLastLocation  errCode===== " + errCode + "  errMsg " + errMsg);
                        handler.sendEmptyMessageDelayed(MSG_POLL_BIKE_LOCATION, 5000);
                        if (errCode == 401) {
                            if (interactionListener != null) {
                                interactionListener.onUnauthorized();
                            }
                        }
                    }

                    @Override
                    public void onSuccess(String result_string) {
                        handler.sendEmptyMessageDelayed(MSG_POLL_BIKE_LOCATION, 5000);
                    }
                });
            }
        }
    }

    /**
     * The Activity overload runs on older platforms. Both overloads set context and the listener
     * and throw if the host does not implement the interface.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
        if (activity instanceof OnHomePageFragmentInteractionListener) {
            interactionListener = (OnHomePageFragmentInteractionListener) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnHomePageFragmentInteractionListener");
        }
    }

    /**
     * 执行android M 的 onAttach(@NonNull Context context)
     */
    @Override
    public void onAttach(Context context) {
        // On the platform Fragment, super.onAttach(Context) hands on to onAttach(Activity) when
        // the host is an Activity, so both overloads can run for one attach.
        super.onAttach(context);
        this.context = context;
        LogUtils.debugPrint("onAttach=======context===" + context);
        if (context instanceof OnHomePageFragmentInteractionListener) {
            interactionListener = (OnHomePageFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnHomePageFragmentInteractionListener");
        }
    }

    /**
     * Forwards a Uri to the host when a listener is attached.
     */
    public void onButtonPressed(Uri uri) {
        if (interactionListener != null) {
            interactionListener.onHomePageFragmentInteraction(uri);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bike_type:
            case R.id.platno:
                openMyBikeActivity();
                break;
            case R.id.layout_no_network:
                com.elneto.caojil.citysafedefender.utils.Utils.toActivity(context, NoNetworkActivity.class);
                break;
            case R.id.alarm_message_note:
                toggleAlarmMessage();
                break;
            case R.id.bike_operate:
                operateBike();
                break;
            case R.id.bind_now:
                openBindBike();
                break;
            case R.id.locate_self:
                centerToSelf();
                break;
            case R.id.locate_bike:
                if (bikeLocation == null) {
                    Toast.makeText(context, R.string.no_location_data, Toast.LENGTH_SHORT).show();
                } else {
                    centerToBike();
                }
                break;
            case R.id.police:
                showAlarmDialog();
                break;
            case R.id.help:
                openHelp();
                break;
            case R.id.operation_call_police:
                dismissAlarmDialog();
                callPolice();
                break;
            // One dialog row toggles its meaning: for a bike in alarm it confirms the bike as
            // found, otherwise it reports the bike stolen.
            case R.id.operation_alarm:
                dismissAlarmDialog();
                if (selectedBike != null) {
                    if (selectedBike.getState() == Bicycle.STATE_ALARM) {
                        confirmFoundBike(selectedBike);
                    } else {
                        reportStolen();
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.please_bind_bike, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.operation_help:
                dismissAlarmDialog();
                openHelp();
                break;
            case R.id.operation_advice:
                dismissAlarmDialog();
                openAdvice();
                break;
            case R.id.check_track:
                // Opens the track page with the selected bike's IMEI and main tag, or empty
                // strings when no bike is selected.
                HttpRequestParam param = new HttpRequestParam();
                Bicycle bicycle = BicycleList.getInstance().getSelectedBycle();
                if(bicycle!=null){
                    param.setParam("imeiId", bicycle.getGprsImei());
                    param.setParam("mainTag", bicycle.getMainTag());
                }else{
                    param.setParam("imeiId", "");
                    param.setParam("mainTag", "");
                }
                WebActivity.openPage(context, ServerUrls.getInstance(context).getCheckTrackPage(),param);
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // Created here, before any code posts to it. Network callbacks, location fixes and the
        // polling loops all depend on it existing.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_CLEAR_BIKE_NOTE:
                        if (alarmMessageText != null) {
                            hideAlarmMessage();
                        }
                        break;
                    case MSG_POLL_BIKE_LOCATION:
                        // Both requests of a round queue the next one; only the last queued runs,
                        // so the rounds do not double.
                        if (!paused && !handler.hasMessages(MSG_POLL_BIKE_LOCATION)) {
                            pollBikeLocation();
                        }
                        break;
                    case MSG_REFRESH_LOCATION_INFO:
                        if (!paused) {
                            geocodeCurrentLocation();
                            // The geocode loop repeats every 15 * 60 * 1000 = 900000 ms while not
                            // paused. onResume starts it again after a pause.
                            handler.sendEmptyMessageDelayed(MSG_REFRESH_LOCATION_INFO, 15 * 60 * 1000);
                        }
                        break;
                }
                super.handleMessage(msg);
            }
        };
        // context was set in onAttach, which runs before onCreate.
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        initOfflineMap();
        // The first poll runs 3000 ms after creation. onResume may also send one at once, and the
        // hasMessages check in handleMessage keeps a single loop.
        handler.sendEmptyMessageDelayed(MSG_POLL_BIKE_LOCATION, 3000);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered on the host context, so onDestroy must unregister it on that same context.
        context.registerReceiver(networkReceiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Makes sure the app folder exists on external storage. The map style file is copied there
        // from assets if missing.
        String appFileFolderPath = Environment.getExternalStorageDirectory() + File.separator + "CitySafeDefender";
        File appFileFolder = new File(appFileFolderPath);
        if(!appFileFolder.exists()){
            appFileFolder.mkdir();
        }

        String customeStyleFilePath = appFileFolderPath + File.separator + "baiduMapStyle";
        File customeStyle = new File(customeStyleFilePath);
        LogUtils.debugPrint("customeStyle.getAbsolutePath  "+customeStyle.getAbsolutePath());
        LogUtils.debugPrint("customeStyle.   ====  customeStyle.exists() "+customeStyle.exists());
        if(!customeStyle.exists()){
            com.elneto.caojil.citysafedefender.utils.Utils.copyAssetToFile(context, "baiduMapStyle",customeStyleFilePath);
        }
        // The style path is set only if the copy produced the file. It is set before the layout
        // with the MapView is inflated.
        if(customeStyle.exists()){
            LogUtils.debugPrint("customeStyle.   ====  setCustomMapStylePath ");
            MapView.setCustomMapStylePath(customeStyleFilePath);
            LogUtils.debugPrint("customeStyle.     setCustomMapStylePath ");
        }
        View rootView = inflater.inflate(R.layout.fragment_home_page, container, false);
        initViews(rootView);
        // Turns the custom style on after inflation. initRefreshTask must follow initViews because
        // it writes to the views just bound.
        MapView.setMapCustomEnable(true);
        initRefreshTask();
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registerReceiver in onCreate and the MapView created in onCreateView.
        context.unregisterReceiver(networkReceiver);
        mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // Cleared so that late HTTP callbacks skip onUnauthorized. The self-reposting refresh
        // runnable is removed from the handler.
        interactionListener = null;
        handler.removeCallbacks(refreshRunnable);
        super.onDetach();
    }

    @Override
    public void onPause() {
        // Set before the queued messages are removed. A request already in flight may still queue
        // a poll, and handleMessage drops it while paused is true.
        paused = true;
        handler.removeMessages(MSG_POLL_BIKE_LOCATION);
        handler.removeMessages(MSG_REFRESH_LOCATION_INFO);
        // Stops all location delivery while the fragment is not visible. onResume registers both
        // again.
        locationManager.unregisterGnssStatusCallback(gnssStatusCallback);
        locationManager.removeUpdates(locationListener);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        String encrypt = RSAClientUtils.encryptByPublicKey("134446022600325179023839509373292932639318109389980052372085427048213516382218208031710665622676954711332264490230278165963481064784977040341445379106168922182860972310642995641816080711081200001301418614149766605316063621061354153828202278058964059950093761580977966314172964132861860011120364100816388473217","65537","13900000000");
        LogUtils.debugPrint("========test rsa===" + encrypt);
        // Clears the pause before sending the loop messages, or handleMessage would ignore them.
        paused = false;
        // Starts each loop immediately unless a message for it is already queued, so repeated
        // resumes do not stack loops.
        if (!handler.hasMessages(MSG_POLL_BIKE_LOCATION)) {
            handler.sendEmptyMessage(MSG_POLL_BIKE_LOCATION);
        }
        if (!handler.hasMessages(MSG_REFRESH_LOCATION_INFO)) {
            handler.sendEmptyMessage(MSG_REFRESH_LOCATION_INFO);
        }
        if (Utils.isNetworkConnected(context)) {
            noNetworkLayout.setVisibility(View.GONE);
            refreshBikeShow();
        } else {
            noNetworkLayout.setVisibility(View.VISIBLE);
            onNetworkLost();
        }
        // For a logged-in user, the blacklist loads when no bikes are known yet. The geocode runs
        // 3 s later, giving the location updates requested below time to deliver a fix; with no
        // fix it does nothing.
        if (AuthorityState.getInstant(context).authorized()) {
            if (BicycleList.getInstance().getList().size() == 0) {
                fetchBlackList();
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    geocodeCurrentLocation();
                }
            }, 3000);
        }else{
            refreshBikeShow();
        }

        // With fine permission granted but GPS switched off, the user is asked to open location
        // settings. The dialog is built once and shown again on later resumes.
        if (Utils.checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            if(gpsDialog== null){
                gpsDialog= new CustomAlertDialog(context)
                        .setTitle(getString(R.string.please_confirm))
                        .setMessage(R.string.open_gps_or_not)
                        .setButton(R.string.confirm)
                        .setOnConfirmListener(new CustomAlertDialog.OnConfirmListener() {
                            @Override
                            public void onCancel() {

                            }

                            @Override
                            public void onConfirm() {
                                getActivity().startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
                            }
                        })
                ;
                gpsDialog.show();
                gpsDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                // A blank ColorDrawable replaces the dialog window's background.
                gpsDialog.getWindow().setBackgroundDrawable(new ColorDrawable());
            }else{
                if(!gpsDialog.isShowing()){
                    gpsDialog.show();
                }
            }
        }
        // Location delivery starts only with fine permission. Without it, the permission request
        // is made only when the system reports that a rationale should be shown.
        if (Utils.checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            locationManager.registerGnssStatusCallback(gnssStatusCallback);
            System.out.println("addGpsStatusListener====");
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,  1000, 1, locationListener);
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1523);
            }
        }
        if (AuthorityState.getInstant(context).authorized()) {
            fetchOwnerInfo();
        }
        // Takes the current selection from BicycleList before centering, since the list may have
        // changed while the fragment was paused.
        selectedBike = BicycleList.getInstance().getSelectedBycle();
        centerToBike();
    }

    /**
     * A public hook that re-centers the map on the bike when the host calls it.
     */
    public void onSelected() {

        centerToBike();
    }

    /**
     * Chooses the selected bike and redraws its panel. The unbind note shows only for a logged-in
     * user with no bike. Type, plate and button state need a bike with a non-empty plate number;
     * otherwise the app name shows and the plate is hidden.
     */
    public void refreshBikeShow() {
        selectBicycle();
        selectedBike = BicycleList.getInstance().getSelectedBycle();
        LogUtils.debugPrint("refreshBikeShow  ====simulBicycle===" + selectedBike);
        LogUtils.debugPrint("refreshBikeShow  ====simulBicycle.toJSONString===" + JSON.toJSONString(selectedBike));
        if(selectedBike == null&&AuthorityState.getInstant(context).authorized()){
            unbindNoteLayout.setVisibility(View.VISIBLE);
        }else{
            unbindNoteLayout.setVisibility(View.GONE);
        }
        if (selectedBike != null && !TextUtils.isEmpty(selectedBike.getPlateNo())) {
            LogUtils.debugPrint("refreshBikeShow  ====simulBicycle.getCarType===" + selectedBike.getCarType());
            // A null car type leaves the previous label in place, such as the loading text from
            // initRefreshTask.
            if (selectedBike.getCarType() != null) {
                switch (selectedBike.getCarType()) {
                    case Bicycle.TYPE_ELEC:
                        bikeTypeText.setText(R.string.electromobile);
                        break;
                    case Bicycle.TYPE_MOTO:
                        bikeTypeText.setText(R.string.motorcycle);
                        break;
                    default:
                        bikeTypeText.setText(R.string.unknown);
                }
            }
            plateNoText.setVisibility(View.VISIBLE);
            plateNoText.setText(selectedBike.getPlateNo());
            policeButton.setSelected(selectedBike.getState() == Bicycle.STATE_ALARM);
            // Also replays the alarm note, so each refresh with a plated bike shows the note for 5
            // s.
            updateBikeButton();
        } else {
            bikeTypeText.setText(R.string.app_name);
            plateNoText.setVisibility(View.GONE);
        }
    }

    /**
     * 由宿主Activity实现，用于处理该Fragment的事件
     */
    public interface OnHomePageFragmentInteractionListener {
        /**
         * onHomePageFragmentInteraction receives the Uri from onButtonPressed. onUnauthorized is
         * called whenever a request here fails with 401.
         */
        void onHomePageFragmentInteraction(Uri uri);

        void onUnauthorized();
    }
}
