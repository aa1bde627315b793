/*
 * Feeds an ExpandableListView with tracks grouped under titles, and fills in missing start and end
 * place names by reverse geocoding. getChildView shows raw longitude,latitude for a track with no
 * stored place and queues it in one of two pending maps. Each map is drained one lookup at a time:
 * the geocoder callback stores the name, saves it through TrackTable, posts the group index to the
 * handler and starts the next lookup. The handler refreshes the list so the new text appears.
 * Tapping a row opens a detail page, and the checkbox, shown when showSelector is set, marks a
 * track and reports the count change to the listener.
 */
package com.elneto.caojil.citysafedefender.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.elneto.caojil.citysafedefender.R;
import com.elneto.caojil.citysafedefender.constant.ServerUrls;
import com.elneto.caojil.citysafedefender.data.Bicycle;
import com.elneto.caojil.citysafedefender.data.BicycleList;
import com.elneto.caojil.citysafedefender.data.Track;
import com.elneto.caojil.citysafedefender.database.TrackTable;
import com.elneto.caojil.citysafedefender.utils.Utils;
import com.elneto.caojil.tools.HttpRequestParam;
import com.elneto.caojil.tools.activity.WebActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TrackExpandListAdapter extends BaseExpandableListAdapter {

    private ExpandableListView listView;
    /**
     * Group positions index groupTitles and trackGroups in step, so trackGroups needs an entry for
     * every title.
     */
    private List<String> groupTitles = null;
    private List<List<Track>> trackGroups = null;
    private Context context;
    /**
     * Tracks waiting for a start-place lookup, mapped to the group they were drawn in. Rows hand
     * in the same Track instances held in trackGroups, so a row redrawn while its track is queued
     * overwrites that entry instead of adding another.
     */
    private HashMap<Track, Integer> pendingBeginPositions = new HashMap<Track, Integer>();
    private HashMap<Track, Integer> pendingEndPositions = new HashMap<Track, Integer>();
    /**
     * Track whose start lookup is in flight; the single shared listener reads it when the answer
     * arrives, so it must not move on until then.
     */
    private Track beginTrack;
    private Track endTrack;
    private int beginGroupPosition;
    private int endGroupPosition;
    /**
     * Created on the first lookup and kept, so its one listener serves every later request.
     */
    private GeoCoder endGeoCoder;
    private GeoCoder beginGeoCoder;
    private boolean showSelector = false;
    private OnSelectedChangeListener selectedChangeListener = null;
    /**
     * Set to read GPS coordinates in the constructor; each resolve step feeds its converter the
     * track's point and geocodes the converted result.
     */
    private CoordinateConverter beginConverter;
    private CoordinateConverter endConverter;

    private Handler handler;

    public TrackExpandListAdapter(Context context, List<String> groupTitles, List<List<Track>> trackGroups, ExpandableListView listView) {
        this.context = context;
        this.groupTitles = groupTitles;
        this.trackGroups = trackGroups;
        this.listView = listView;
        // The hosting context becomes the listener when it implements the interface;
        // setOnSelectedChangeListener can replace it later.
        if (context instanceof OnSelectedChangeListener) {
            this.selectedChangeListener = (OnSelectedChangeListener) context;
        }
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                notifyDataSetChanged();
                // Collapsing and re-expanding the group whose index arrives in msg.what makes the
                // list rebuild its rows. The no-argument Handler runs this on the looper of the
                // thread that built the adapter.
                listView.collapseGroup(msg.what);
                listView.expandGroup(msg.what);
            }
        };

        beginConverter=new CoordinateConverter();
        beginConverter.from(CoordinateConverter.CoordType.GPS);
        endConverter=new CoordinateConverter();
        endConverter.from(CoordinateConverter.CoordType.GPS);
    }

    /**
     * Takes one entry from the pending map (HashMap order is unspecified) and either drops it and
     * recurses, or starts one reverse-geocode request. The entry stays in the map until the answer
     * arrives, which keeps the map non-empty so queueBeginPosition does not start a second lookup
     * at the same time. Each skipped track adds one level of recursion.
     */
    private void resolveBeginPosition() {
        if (pendingBeginPositions.size() != 0) {
            beginTrack = pendingBeginPositions.keySet().iterator().next();
            // A field, like beginTrack, so the listener made on the first lookup refreshes the
            // group of the track it answers.
            beginGroupPosition = pendingBeginPositions.get(beginTrack);
            // Blank coordinates cannot be geocoded, so the track leaves the queue and the next one
            // is tried.
            if (TextUtils.isEmpty(beginTrack.getBeginLat()) || TextUtils.isEmpty(beginTrack.getBeginLng())) {
                pendingBeginPositions.remove(beginTrack);
                resolveBeginPosition();
                return;
            } else {
                Double beginLat;
                Double beginLng;
                try {
                    beginLat = Double.parseDouble(beginTrack.getBeginLat());
                    beginLng = Double.parseDouble(beginTrack.getBeginLng());
                    // A zero in either coordinate is treated as unusable too; for example a stored
                    // latitude "0" parses to 0.0 and the track is dropped without a request.
                    if (beginLat == 0 || beginLng == 0) {
                        pendingBeginPositions.remove(beginTrack);
                        resolveBeginPosition();
                        return;
                    }
                } catch (NumberFormatException e) {
                    pendingBeginPositions.remove(beginTrack);
                    resolveBeginPosition();
                    return;
                }

            }
            // The same strings are parsed again here; they passed the checks above, so this parse
            // does not throw.
            beginConverter.coord(new LatLng(Double.parseDouble(beginTrack.getBeginLat()), Double.parseDouble(beginTrack.getBeginLng())));
            LatLng resultLatLng=beginConverter.convert();
            if (beginGeoCoder == null) {
                beginGeoCoder = GeoCoder.newInstance();
                OnGetGeoCoderResultListener geoListener = new OnGetGeoCoderResultListener() {
                    @Override
                    public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {
                        // 地理编码查询结果回调函数
                        if (geoCodeResult != null && geoCodeResult.error != SearchResult.ERRORNO.NO_ERROR) {

                        }
                    }

                    @Override
                    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
                        // Removed before the result is checked, so a failed or empty answer is not
                        // retried in this chain; the track is queued again only if a later redraw
                        // still finds its start position empty.
                        pendingBeginPositions.remove(beginTrack);
                        if (reverseGeoCodeResult != null && reverseGeoCodeResult.error == SearchResult.ERRORNO.NO_ERROR) {
                            if (reverseGeoCodeResult.getPoiList() != null && reverseGeoCodeResult.getPoiList().size() != 0) {
                                // The first POI's address and name are joined with no separator,
                                // e.g. "X Road" and "Y Park" give "X RoadY Park"; with no POIs the
                                // plain address is used.
                                beginTrack.setBeginPosition(reverseGeoCodeResult.getPoiList().get(0).address + reverseGeoCodeResult.getPoiList().get(0).name);
                            } else {
                                beginTrack.setBeginPosition(reverseGeoCodeResult.getAddress());
                            }
                            // The group index travels as the message's what value, so the handler
                            // rebuilds only that group's rows.
                            handler.sendEmptyMessage(beginGroupPosition);
                            // Saved only when a non-empty name came back; an empty address leaves
                            // the track to be queued again the next time its row is drawn.
                            if (!TextUtils.isEmpty(beginTrack.getBeginPosition())) {
                                TrackTable.updatePosition(beginTrack);
                            }
                        }
                        // Chaining from the callback keeps at most one start lookup in flight per
                        // adapter.
                        resolveBeginPosition();
                    }
                };
                beginGeoCoder.setOnGetGeoCodeResultListener(geoListener);
            }
            ReverseGeoCodeOption reverseGeoCodeOption = new ReverseGeoCodeOption().location(resultLatLng);
            beginGeoCoder.reverseGeoCode(reverseGeoCodeOption);
        }


    }

    /**
     * Starts the chain only when the map was empty; otherwise a lookup is already running and its
     * callback will reach this entry.
     */
    private void queueBeginPosition(Track track, int groupPosition) {
        if (pendingBeginPositions.size() > 0) {
            pendingBeginPositions.put(track, groupPosition);
        } else {
            pendingBeginPositions.put(track, groupPosition);
            resolveBeginPosition();
        }
    }

    /**
     * Same one-at-a-time chain as the start side, driven by pendingEndPositions, endTrack and
     * endGroupPosition. Blank or unparsable end coordinates are dropped, while zero values are not
     * filtered here and go to the geocoder.
     */
    private void resolveEndPosition() {
        if (pendingEndPositions.size() != 0) {
            endTrack = pendingEndPositions.keySet().iterator().next();
            endGroupPosition = pendingEndPositions.get(endTrack);
            if (TextUtils.isEmpty(endTrack.getEndLat()) || TextUtils.isEmpty(endTrack.getEndLng())) {
                pendingEndPositions.remove(endTrack);
                resolveEndPosition();
                return;
            }
            try {
                endConverter.coord(new LatLng(Double.parseDouble(endTrack.getEndLat()), Double.parseDouble(endTrack.getEndLng())));
            } catch (NumberFormatException e) {
                pendingEndPositions.remove(endTrack);
                resolveEndPosition();
                return;
            }
            // Reached only after both end coordinates parsed, since the catch above returns.
            LatLng resultLatLng=endConverter.convert();
            if (endGeoCoder == null) {
                endGeoCoder = GeoCoder.newInstance();
                OnGetGeoCoderResultListener geoListener = new OnGetGeoCoderResultListener() {
                    @Override
                    public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {
                        // 地理编码查询结果回调函数
                        if (geoCodeResult != null && geoCodeResult.error != SearchResult.ERRORNO.NO_ERROR) {

                        }
                    }

                    @Override
                    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
                        pendingEndPositions.remove(endTrack);
                        if (reverseGeoCodeResult != null && reverseGeoCodeResult.error == SearchResult.ERRORNO.NO_ERROR) {
                            if (reverseGeoCodeResult.getPoiList() != null && reverseGeoCodeResult.getPoiList().size() != 0) {
                                endTrack.setEndPosition(reverseGeoCodeResult.getPoiList().get(0).address + reverseGeoCodeResult.getPoiList().get(0).name);
                            } else {
                                endTrack.setEndPosition(reverseGeoCodeResult.getAddress());
                            }
                            handler.sendEmptyMessage(endGroupPosition);
                            if (!TextUtils.isEmpty(endTrack.getEndPosition())) {
                                TrackTable.updatePosition(endTrack);
                            }
                        }
                        // The next lookup starts only after this result is stored, since it moves
                        // endTrack on.
                        resolveEndPosition();
                    }
                };
                endGeoCoder.setOnGetGeoCodeResultListener(geoListener);
            }
            ReverseGeoCodeOption reverseGeoCodeOption = new ReverseGeoCodeOption().location(resultLatLng);
            endGeoCoder.reverseGeoCode(reverseGeoCodeOption);
        }
    }

    /**
     * Same rule as queueBeginPosition: only an empty map triggers a new lookup chain.
     */
    private void queueEndPosition(Track track, int groupPosition) {
        if (pendingEndPositions.size() > 0) {
            pendingEndPositions.put(track, groupPosition);
        } else {
            pendingEndPositions.put(track, groupPosition);
            resolveEndPosition();
        }
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
    }

    @Override
    public int getGroupCount() {
        // The group count comes from the titles; getChildrenCount then reads trackGroups at the
        // same index.
        return groupTitles.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return trackGroups.get(groupPosition).size();
    }

    /**
     * Rows are built straight from groupTitles and trackGroups, so the item accessors return null.
     */
    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
        // The recycled view is cast straight to TextView, so the group layout's root must be a
        // TextView.
        if (view != null) {
            ((TextView) view).setText(groupTitles.get(groupPosition));
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.layout_track_group_textview, null);
            ((TextView) view).setText(groupTitles.get(groupPosition));
        }
        return view;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {
        // A recycled row keeps its looked-up views in the tag, so findViewById runs only when a
        // row is first inflated.
        ViewHolder viewHolder = null;
        if (view != null) {
            viewHolder = (ViewHolder) view.getTag();
        } else {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.track_list_item, null);
            viewHolder.startPosition = (TextView) view.findViewById(R.id.start_position);
            viewHolder.endPosition = (TextView) view.findViewById(R.id.end_position);
            viewHolder.time = (TextView) view.findViewById(R.id.time);
            viewHolder.duration = (TextView) view.findViewById(R.id.duration);
            viewHolder.distance = (TextView) view.findViewById(R.id.distance);
            viewHolder.selectedBox = (CheckBox) view.findViewById(R.id.item_selected);
            view.setTag(viewHolder);
        }
        final Track track = trackGroups.get(groupPosition).get(childPosition);
        // Until a name is known, the row shows longitude,latitude and queues the lookup; once the
        // result refreshes the group, this row takes the else branch and stops queueing.
        if (TextUtils.isEmpty(track.getBeginPosition())) {
            viewHolder.startPosition.setText(track.getBeginLng() + "," + track.getBeginLat());
            queueBeginPosition(track, groupPosition);
        } else {
            viewHolder.startPosition.setText(track.getBeginPosition());
        }
        if (TextUtils.isEmpty(track.getEndPosition())) {
            viewHolder.endPosition.setText(track.getEndLng() + "," + track.getEndLat());
            queueEndPosition(track, groupPosition);
        } else {
            viewHolder.endPosition.setText(track.getEndPosition());
        }
        // Tracks that began on the current day show only the time, older ones prefix month and
        // day.
        if (Utils.isInOneDay(System.currentTimeMillis(),track.getBeginTime())){
            viewHolder.time.setText(DateFormat.format("kk:mm:ss", track.getBeginTime()));
        }else {
            viewHolder.time.setText(DateFormat.format("MM-dd kk:mm:ss", track.getBeginTime()));
        }
        // Whole minutes, truncated: begin 0 and end 150000 ms give 150000 / 60000 = 2.
        viewHolder.duration.setText(String.valueOf((track.getEndTime() - track.getBeginTime()) / (1000L * 60)) + context.getResources().getString(R.string.minute));
        viewHolder.distance.setText(track.getDistance() + "km");
        // The checkbox shows only in selection mode, and its state is read back from the track so
        // recycled rows do not carry another track's tick.
        viewHolder.selectedBox.setVisibility(showSelector ? View.VISIBLE : View.GONE);
        viewHolder.selectedBox.setChecked(track.isSelected());
        // A new listener is set on every bind and captures this row's track, so a recycled view
        // opens the track it now shows.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HttpRequestParam param = new HttpRequestParam();
                param.setParam("regiId", track.getRegiId());
                param.setParam("id", track.getId());
                param.setParam("beginTime", track.getBeginTime());
                param.setParam("endTime", track.getEndTime());
                param.setParam("distance", track.getDistance());
                param.setParam("beginPosition", track.getBeginPosition());
                param.setParam("endPosition", track.getEndPosition());
                // The selected bicycle's GPRS IMEI goes with the request, or an empty string when
                // none is selected.
                Bicycle selectedBycle = BicycleList.getInstance().getSelectedBycle();
                if (selectedBycle != null) {
                    param.setParam("imeiId", selectedBycle.getGprsImei());
                } else {
                    param.setParam("imeiId", "");
                }
                WebActivity.openPage(context, ServerUrls.getInstance(context).getDistanceDetailURL(), param);
            }
        });
        // Final copy so the click listener can read the box after the click has toggled it:
        // checking reports +1, unchecking -1.
        final CheckBox checkBox = viewHolder.selectedBox;
        viewHolder.selectedBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                track.setSelected(checkBox.isChecked());
                if (selectedChangeListener != null) {
                    selectedChangeListener.onSelectedNumberChange(checkBox.isChecked() ? 1 : -1);
                    selectedChangeListener.deleteOnServer(new ArrayList<Track>());
                }
            }
        });
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Rows are not selectable through the list; taps reach the click listener set on each row
        // view in getChildView.
        return false;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public void onGroupExpanded(int groupPosition) {

    }

    @Override
    public void onGroupCollapsed(int groupPosition) {

    }

    @Override
    public long getCombinedChildId(long groupId, long childId) {
        return 0;
    }

    @Override
    public long getCombinedGroupId(long groupId) {
        return 0;
    }

    static class ViewHolder {
        TextView startPosition;
        TextView endPosition;
        TextView time;
        TextView duration;
        TextView distance;
        CheckBox selectedBox;
    }

    public interface OnSelectedChangeListener {
        public void onSelectedNumberChange(int inOrDecrease);

        public void deleteOnServer(List<Track> tracks);
    }

    /**
     * Empties both queues; a request already in flight still completes, and its callback then
     * finds its map empty and ends the chain.
     */
    public void clearReverseGeoCode() {
        pendingEndPositions.clear();
        pendingBeginPositions.clear();
    }

    public boolean getShowSelector() {
        return showSelector;
    }

    /**
     * Redraws the rows so every visible checkbox is shown or hidden at once.
     */
    public void setShowSelector(boolean showSelector) {
        this.showSelector = showSelector;
        notifyDataSetChanged();
    }

    public void setOnSelectedChangeListener(OnSelectedChangeListener listener) {
        selectedChangeListener = listener;
    }
}
