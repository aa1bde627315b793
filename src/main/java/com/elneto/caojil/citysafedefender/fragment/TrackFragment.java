/*
 * Shows the selected bicycle's trips for one month as an expandable list grouped by day, together
 * with the month's total distance. Tracks come from the local TrackTable and from paged server
 * requests, and both paths end in mergeAndShowTracks, which writes them back to the table, joins
 * them with the tracks already shown and rebuilds the day groups on uiHandler. groupItems and
 * trackGroups are handed to the adapter itself, so they must stay index-aligned and change only
 * before a notifyDataSetChanged call. Month buttons, pull-to-refresh, load-more and a selection
 * mode with server-side delete all read and reset this shared state, and uiHandler's message 409
 * ends any trip fetch.
 */
package com.elneto.caojil.citysafedefender.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.elneto.caojil.citysafedefender.R;
import com.elneto.caojil.citysafedefender.adapter.TrackExpandListAdapter;
import com.elneto.caojil.citysafedefender.constant.AuthorityState;
import com.elneto.caojil.citysafedefender.constant.ServerUrls;
import com.elneto.caojil.citysafedefender.data.Bicycle;
import com.elneto.caojil.citysafedefender.data.BicycleList;
import com.elneto.caojil.citysafedefender.data.OperationResult;
import com.elneto.caojil.citysafedefender.data.Track;
import com.elneto.caojil.citysafedefender.data.TrackPageInfo;
import com.elneto.caojil.citysafedefender.database.TrackTable;
import com.elneto.caojil.citysafedefender.utils.LogUtils;
import com.elneto.caojil.citysafedefender.utils.Utils;
import com.elneto.caojil.customwidget.RefreshLayout;
import com.elneto.caojil.tools.HttpRequestParam;
import com.elneto.caojil.tools.HttpUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TrackFragment extends Fragment implements View.OnClickListener, TrackExpandListAdapter.OnSelectedChangeListener{
    /**
     * Read from the "column-count" argument in onCreate.
     */
    private int columnCount = 1;
    private OnTrackFragmentInteractionListener interactionListener;
    /**
     * Day headers, one per entry of trackGroups at the same index; removeTracks and the regrouping
     * code keep both lists the same length.
     */
    private List<String> groupItems = new ArrayList<>();
    private List<List<Track>> trackGroups = new ArrayList<>();
    private TrackExpandListAdapter trackAdapter = null;
    private TextView currentMonthView;
    private TextView preMonthView;
    private TextView nextMonthView;
    private TextView totalDistanceView;
    private RefreshLayout refreshLayout = null;
    /**
     * Start of the month on screen. Helpers shift this Calendar by a month and shift it back, so
     * it must be restored before they return.
     */
    private Calendar currentMonth = null;
    private RelativeLayout noDistanceLayout = null;
    private TextView editMessageView = null;
    private View bottomMenuView = null;
    private CheckBox selectAllCheckBox = null;
    private TextView selectNumberView;
    private TextView deleteView;
    private ExpandableListView trackListView;
    private Context context;
    private int selectedCount;
    /**
     * True only while onResume runs loadTrackData, so an empty local month still reaches
     * mergeAndShowTracks instead of showing the "no more data" toast.
     */
    private boolean forceLoad = false;
    private boolean trackLoadedSuccess = false;
    private Handler uiHandler = null;
    /**
     * Indexed by DAY_OF_WEEK - 1, so Sunday comes first. onCreate replaces these with the weekdays
     * resource array.
     */
    private String[] weekdayNames = {"星期天", "星期一", "星期二", "星期三",
            "星期四", "星期五", "星期六"};

    /**
     * Message that ends the load-more indicator; 1 << 9 is 512, which differs from the 409 message
     * that ends a trip fetch.
     */
    private static final int WHAT_REFRESH_LOAD = 1 << 9;

    /**
     * A server fetch runs only when the table holds no track for the bicycle, or its newest track
     * began before this month. For example, a newest track on the 28th of last month triggers page
     * 1 from this month's start plus 1 ms. A newest track from this month skips the server.
     * updateMonthView then clears the list and loads the local month either way.
     */
    private void loadTrackData(){
        if (AuthorityState.getInstant(context).authorized()){
            Bicycle bicycle = BicycleList.getInstance().getSelectedBycle();
            if (bicycle != null){
                Track latest = TrackTable.getLatest(bicycle.getRegiId());
                if (latest != null){
                    if (latest.getBeginTime() < Utils.getCurrentMonthStart().getTimeInMillis()){
                        fetchTripPage(bicycle, Utils.getCurrentMonthStart(), Utils.getCurrentMonthStart().getTimeInMillis()+1, 1);
                    }
                }else {
                    fetchTripPage(bicycle, Utils.getCurrentMonthStart(), Utils.getCurrentMonthStart().getTimeInMillis()+1, 1);
                }
            }
            updateMonthView(currentMonth);
        }
    }

    /**
     * Direction 1 moves back a month and 2 forward. Any other value leaves the month unchanged.
     */
    private void changeMonth(int direction){
        switch (direction){
            case 1://前一个月
                currentMonth.add(Calendar.MONTH, -1);
                updateMonthView(currentMonth);
                break;
            case 2://后一个月
                currentMonth.add(Calendar.MONTH, 1);
                updateMonthView(currentMonth);
                break;
        }
    }

    /**
     * Reads up to num tracks of the selected bicycle between the two times. A null result, or an
     * empty one without forceLoad, only shows a toast, so the list keeps what it has.
     */
    private void loadLocalTracks(long beginTime, long endTime, int num){
       Bicycle bicycle = BicycleList.getInstance().getSelectedBycle();
        if (bicycle != null){
            List<Track> tracks = TrackTable.getTrack(bicycle.getRegiId(), beginTime, endTime, num);
            if (tracks != null && (tracks.size() != 0 || forceLoad)){
               mergeAndShowTracks(tracks);
            }else{
                Toast.makeText(context, R.string.no_more_data, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The request covers one month: if month is the 1st of March at 00:00, timeBegin is March 1
     * and timeEnd is April 1. The caller's Calendar is moved forward for timeEnd and then moved
     * back.
     */
    private void fetchDistanceStatistic(Bicycle bicycle, Calendar month){
        HttpRequestParam param = new HttpRequestParam();
        param.setParam("token", AuthorityState.getInstant(context).getToken());
        param.setParam("regiId", bicycle.getRegiId());
        param.setParam("timeBegin", DateFormat.format("yyyy-MM-dd kk:mm:ss", month));
        month.add(Calendar.MONTH, 1);
        param.setParam("timeEnd", DateFormat.format("yyyy-MM-dd kk:mm:ss", month));
        month.add(Calendar.MONTH, -1);
        LogUtils.debugPrint("getDistanceStatistic=======requestParam=="+ JSON.toJSONString(param));
        // Only a 401 failure is passed on, through onUnauthorized. Errors and other failures are
        // only logged, so the distance label keeps its old text.
        HttpUtils.post(ServerUrls.getInstance(context).getDistanceStatistic(), param, new HttpUtils.HttpCallback() {
            @Override
            public void onError(Exception e) {
                LogUtils.debugPrint("getDistanceStatistic=======onError==");
                e.printStackTrace();
            }
            @Override
            public void onFail(int errorCode, String err){
                LogUtils.debugPrint("getDistanceStatistic=======onFail=====errCode=="+errorCode+" errMsg "+err );
                if (errorCode == 401){
                    if (interactionListener != null){
                        interactionListener.onUnauthorized();
                    }
                }
            }

            @Override
            public void onSuccess(String str) {
                LogUtils.debugPrint("getDistanceStatistic=======onSuccess=="+str);
                final OperationResult result = JSON.parseObject(str, OperationResult.class);
                if (result != null && OperationResult.OPERATION_STATUS_OK.equals(result.getOpStatus())) {
                    // The label is set through uiHandler, which belongs to the thread that ran
                    // onCreate, rather than on the callback's thread.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            totalDistanceView.setText(JSON.parseObject(result.getData()).getDoubleValue("distance") + "km");
                        }
                    });
                }
            }
        });
    }

    /**
     * Set while a chain of trip page requests runs, so a second call returns without a request.
     * Each ending path clears it through message 409.
     */
    private boolean tripRequestInProgress = false;
    /**
     * Requests 200 trips per page for the month and bicycle, starting at beginTime. Each page is
     * merged on uiHandler, and the next page is requested from there until all fullListSize trips
     * are covered.
     */
    private void fetchTripPage(final Bicycle bicycle, final Calendar month, final long beginTime, final int page){
        if (tripRequestInProgress){
            return;
        }
        tripRequestInProgress = true;
        HttpRequestParam param = new HttpRequestParam();
        param.setParam("token", AuthorityState.getInstant(context).getToken());
        param.setParam("page", page);
        param.setParam("rows", 200);
        param.setParam("pageSize", 200);
        param.setParam("dateTime", DateFormat.format("yyyy-MM", month));
        param.setParam("regiId", bicycle.getRegiId());
        param.setParam("beginTime", beginTime);
        LogUtils.debugPrint("getTripList=======requestParam=="+JSON.toJSONString(param));
        HttpUtils.post(ServerUrls.getInstance(context).getTripList(), param, new HttpUtils.HttpCallback() {
            @Override
            public void onError(Exception e) {
                uiHandler.sendEmptyMessage(409);
                LogUtils.debugPrint("getTripList=======onError==");
                e.printStackTrace();
            }
            @Override
            public void onFail(int errorCode, String err){
                uiHandler.sendEmptyMessage(409);
                LogUtils.debugPrint("getTripList=======onFail=====errCode=="+errorCode+" errMsg "+err );
                if (errorCode == 401){
                    if (interactionListener != null){
                        interactionListener.onUnauthorized();
                    }
                }
            }
            @Override
            public void onSuccess(String s) {
                LogUtils.debugPrint("getTripList=======onSuccess=="+s);
                OperationResult result = JSON.parseObject(s, OperationResult.class);
                if (result != null) {
                    switch (result.getOpStatus()){
                        case OperationResult.OPERATION_STATUS_OK:
                            final TrackPageInfo pageInfo = JSON.parseObject(result.getData(), TrackPageInfo.class);
                            // merged on uiHandler's thread, so it cannot interleave with the
                            // shown groups' other changes
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (pageInfo != null && pageInfo.getList() != null){
                                        mergeTrackArray(pageInfo.getList());
                                        // With fullListSize 450, page 1 gives 200 < 450 and page 2
                                        // follows, then 400 < 450 and page 3 follows. Page 3 gives
                                        // 600, which is not below 450, so message 409 ends the
                                        // chain.
                                        if (page*200 < Integer.parseInt(pageInfo.getFullListSize())) {
                                            // let the next page request pass the in-progress guard
                                            tripRequestInProgress = false;
                                            fetchTripPage(bicycle, month, beginTime, page + 1);
                                        }else {
                                            uiHandler.sendEmptyMessage(409);
                                        }
                                    } else {
                                        uiHandler.sendEmptyMessage(409);
                                    }
                                }
                            });
                            break;
                        case OperationResult.OPERATION_STATUS_FAIL:
                        default:
                            // "1" or any other status ends the fetch.
                            uiHandler.sendEmptyMessage(409);
                            break;
                    }
                }else {
                    uiHandler.sendEmptyMessage(409);
                    LogUtils.debugPrint( "getBicycleList line  result===null== ");
                }
            }
        });
    }

    /**
     * Loads the first 10 local tracks in [start of month, start of next month). The Calendar is
     * moved forward and back so the caller's month is unchanged.
     */
    private void loadLocalMonth(Calendar month){

        long beginTime = month.getTimeInMillis();
        month.add(Calendar.MONTH, 1);
        long endTime = month.getTimeInMillis();
        month.add(Calendar.MONTH, -1);
        loadLocalTracks(beginTime, endTime, 10);
    }

    /**
     * Removes the first shown track whose id matches each selected track. An emptied day group is
     * removed together with its header at the same index, so the two lists stay aligned.
     */
    private void removeTracks(List<Track> selected){
        for (Track track:selected
             ){
            for (int i = 0; i < trackGroups.size(); i ++){
                boolean find = false;
                List<Track> subList = trackGroups.get(i);
                for (Track subTrack: trackGroups.get(i)){
                    if (track.getId().equals(subTrack.getId())){
                        find = true;
                        subList.remove(subTrack);
                        if (subList.size() == 0){
                            trackGroups.remove(subList);
                            groupItems.remove(i);
                        }
                    }
                    // Leaving the inner loop right after the removal keeps the loop from moving
                    // past the changed list.
                    if (find){
                        break;
                    }
                }
                if (find){
                    break;
                }
            }
        }
    }

    /**
     * Copies the array into an ArrayList because mergeAndShowTracks removes and adds entries in
     * the list it is given.
     */
    private void mergeTrackArray(Track[] trackArray){
        List<Track> tracks = new ArrayList<>();
        for (Track track:trackArray
             ) {
            tracks.add(track);
        }
        mergeAndShowTracks(tracks);
    }

    private void toggleSelectMode(){
        // Leaving selection mode also clears every track's selected flag and the count, so the next
        // time it is entered nothing is preselected.
        if (trackAdapter.getShowSelector()){
            trackAdapter.setShowSelector(false);
            editMessageView.setText("");
            editMessageView.setBackgroundResource(R.mipmap.message_edit);
            bottomMenuView.setVisibility(View.GONE);
            for (List<Track> subList:trackGroups
                 ) {
                for (Track track :subList
                     ) {
                    track.setSelected(false);
                }
            }
            // A step of minus the current count brings the counter to zero and updates the label.
            onSelectedNumberChange(-selectedCount);
        }else {
            trackAdapter.setShowSelector(true);
            editMessageView.setText(R.string.complete);
            editMessageView.setBackgroundDrawable(null);
            bottomMenuView.setVisibility(View.VISIBLE);
        }
        refreshExpandList();
    }

    /**
     * Empties every day group first while the adapter still reports the old count, then the outer
     * lists, and notifies the adapter before loading the new month. Calendar.MONTH counts from 0,
     * hence the +1: for January the labels read 1, 12 (previous) and 2 (next).
     */
    private void updateMonthView(Calendar month){

        for (int i=0;i< trackAdapter.getGroupCount();i++){
            trackGroups.get(i).clear();
            trackListView.collapseGroup(i);
            trackListView.expandGroup(i);
        }
        trackGroups.clear();
        groupItems.clear();
        trackAdapter.notifyDataSetChanged();
        currentMonthView.setText(String.valueOf(month.get(Calendar.MONTH)+1) + context.getResources().getString(R.string.month));
        month.add(Calendar.MONTH, -1);
        preMonthView.setText(String.valueOf(month.get(Calendar.MONTH)+1) + context.getResources().getString(R.string.month));
        month.add(Calendar.MONTH, 1);
        LogUtils.debugPrint("getTrackAndDistanceStatisticOfMonth==="+month.getTimeInMillis()+" getCurrentMonthStart "+Utils.getCurrentMonthStart().getTimeInMillis());
        // Hides the next-month button for the current month and any later one, so the user can't
        // step into months that haven't started.
        if (month.getTimeInMillis() >= Utils.getCurrentMonthStart().getTimeInMillis()){
            nextMonthView.setVisibility(View.INVISIBLE);
        }else {
            nextMonthView.setVisibility(View.VISIBLE);
        }
        month.add(Calendar.MONTH, 1);
        nextMonthView.setText(String.valueOf(month.get(Calendar.MONTH)+1) + context.getResources().getString(R.string.month));
        month.add(Calendar.MONTH, -1);
        // The Calendar is back at its own month here, after the next-month label moved it forward
        // and back.
        loadLocalMonth(month);
        Bicycle bicycle = BicycleList.getInstance().getSelectedBycle();
        if (bicycle != null){
            fetchDistanceStatistic(bicycle, month);
        }
    }

    /**
     * Stores the tracks and merges them with the shown ones, which are in descending begin time.
     * If the incoming batch ends at or after the newest shown track, it goes in front. If it
     * starts at or before the oldest shown track, it goes behind. A track at the exact joining
     * time is dropped from the incoming batch. If neither test holds, only the incoming tracks are
     * shown.
     */
    private void mergeAndShowTracks(List<Track> trackList){

        trackAdapter.clearReverseGeoCode();
        // With nothing new, only the no-data layout is set: hidden if groups exist, shown if the
        // list is empty.
        if (trackList == null || trackList.size() == 0){
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (trackGroups.size() > 0) {
                        noDistanceLayout.setVisibility(View.GONE);
                    } else {
                        noDistanceLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
            return;
        }else {
            TrackTable.update(trackList);
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    noDistanceLayout.setVisibility(View.GONE);
                }
            });
            final Calendar calendar = Calendar.getInstance();

            List<Track> allSub = new ArrayList<>();
            if (trackGroups.size() > 0){
                for (List<Track> subTracks : trackGroups
                        ) {
                    allSub.addAll(subTracks);
                }
                LogUtils.debugPrint( "allSub.size()=======" + allSub.size());
                LogUtils.debugPrint( "allSub.get(0).getBeginTime()=======" + allSub.get(0).getBeginTime() + "   tracklist.get(tracklist.size()-1).getBeginTime()===" + trackList.get(trackList.size() - 1).getBeginTime());
                LogUtils.debugPrint( "allSub.get(allSub.size()-1).getBeginTime()=======" + allSub.get(allSub.size() - 1).getBeginTime() + " tracklist.get(0).getBeginTime()== " + trackList.get(0).getBeginTime());
                // Shown [500, 400, 300] and incoming [700, 600, 500]: 500 <= 500, so the incoming
                // 500 is dropped, giving [700, 600, 500, 400, 300].
                if (allSub.get(0).getBeginTime() <= trackList.get(trackList.size() - 1).getBeginTime()) {
                    if (allSub.get(0).getBeginTime() == trackList.get(trackList.size() - 1).getBeginTime()) {//去除重复数据
                        trackList.remove(trackList.size() - 1);
                    }
                    LogUtils.debugPrint( "tracklist.size()====<<<<<<<===" + trackList.size());

                    trackList.addAll(allSub);
                } else if (allSub.get(allSub.size() - 1).getBeginTime() >= trackList.get(0).getBeginTime()) {
                    if (allSub.get(allSub.size() - 1).getBeginTime() == trackList.get(0).getBeginTime()) {//去除重复数据
                        trackList.remove(0);
                    }
                    LogUtils.debugPrint( "tracklist.size()====>>>>>>===" + trackList.size());
                    allSub.addAll(trackList);
                    trackList.clear();
                    trackList.addAll(allSub);
                }
                LogUtils.debugPrint("tracklist.size()=======" + trackList.size());
                LogUtils.debugPrint("tracks.size()==clearExpandTrackList==>>>>===" + trackGroups.size());
                // Posted before the regrouping below, so on uiHandler the old groups are emptied
                // first.
                clearTrackList();

                LogUtils.debugPrint("tracks.size()==clearExpandTrackList===<<<<==" + trackGroups.size());
            }

            final List<Track> tracklist = trackList;
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Rebuilt from the whole merged list, so a regrouping posted before this one
                    // leaves no second copy of the tracks.
                    trackGroups.clear();
                    groupItems.clear();
                    List<Track> subList = null;
                    for (int i = 0; i < tracklist.size(); i++) {
                        // A new day group starts at the first track and at each track not on the
                        // same day as the one before it, so only neighbouring tracks are compared.
                        // The list must already be in time order.
                        if (i == 0 || (i > 0 && !Utils.isInOneDay(tracklist.get(i - 1).getBeginTime(), tracklist.get(i).getBeginTime()))) {
                            subList = new ArrayList<>();
                            calendar.setTimeInMillis(tracklist.get(i).getBeginTime());
                            groupItems.add(DateFormat.format("yyyy.MM.dd", tracklist.get(i).getBeginTime()).toString() + weekdayNames[calendar.get(Calendar.DAY_OF_WEEK)-1]);
                            trackGroups.add(subList);
                        }
                        subList.add(tracklist.get(i));
                    }
                    LogUtils.debugPrint("tracks.size()====>>>>===" + trackGroups.size());
                    LogUtils.debugPrint("groupItems.size()=======" + groupItems.size());
                    LogUtils.debugPrint("trackAdapter.getGroupCount()=======" + trackAdapter.getGroupCount());
                    LogUtils.debugPrint("tracks.size()====<<<<===" + trackGroups.size());

                    refreshExpandList();
                }
            });
        }
    }

    /**
     * Collapsing and then expanding each group keeps every group open, since group clicks are
     * consumed and the user cannot expand one.
     */
    private  void refreshExpandList(){
        for (int i=0;i< trackAdapter.getGroupCount();i++){
            trackListView.collapseGroup(i);
            trackListView.expandGroup(i);
        }
        trackAdapter.notifyDataSetChanged();
    }

    /**
     * Posted rather than run at once, so it runs in order with the other list changes queued on
     * uiHandler.
     */
    private void clearTrackList(){
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i< trackAdapter.getGroupCount(); i++){
                    trackGroups.get(i).clear();
                    trackListView.collapseGroup(i);
                    trackListView.expandGroup(i);
                }
                trackGroups.clear();
                groupItems.clear();
                trackAdapter.notifyDataSetChanged();
            }
        });
    }

    @SuppressWarnings("unused")
    public static TrackFragment newInstance(int columnCount) {
        TrackFragment fragment = new TrackFragment();
        Bundle args = new Bundle();
        args.putInt("column-count", columnCount);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void deleteOnServer(final List<Track> selected){
        if(selected == null || selected.size() == 0){
            return;
        }

        Bicycle bicycle = BicycleList.getInstance().getSelectedBycle();
        if (bicycle != null) {
            HttpRequestParam param = new HttpRequestParam();
            param.setParam("token", AuthorityState.getInstant(context).getToken());
            StringBuilder selectId = new StringBuilder();
            boolean first = true;
            for (Track track : selected
                    ) {
                if (first) {
                    first = false;
                } else {
                    selectId.append(",");
                }
                selectId.append(track.getId());
            }
            param.setParam("ids", selectId.toString());
            LogUtils.debugPrint("deleteOnServer=======requestParam==" + JSON.toJSONString(param));

            HttpUtils.get(ServerUrls.getInstance(context).getDelelteTrip(), param, new HttpUtils.HttpCallback() {
                @Override
                public void onError(Exception e) {
                    LogUtils.debugPrint("deleteOnServer=======onError==" + e.getMessage());
                    e.printStackTrace();
                }

                @Override
                public void onFail(int errorCode, String err) {

                    LogUtils.debugPrint("deleteOnServer=======onFail=====errCode==" + errorCode + " errMsg " + err);
                    if (errorCode == 401) {
                        if (interactionListener != null) {
                            interactionListener.onUnauthorized();
                        }
                    }
                }

                @Override
                public void onSuccess(String s) {
                    LogUtils.debugPrint("deleteOnServer=======onSuccess==" + s);
                    OperationResult result = JSON.parseObject(s, OperationResult.class);

                    if (result != null) {
                        switch (result.getOpStatus()){
                            case OperationResult.OPERATION_STATUS_OK:
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The table and the shown list are changed on uiHandler,
                                        // after the server has confirmed the delete.
                                        TrackTable.delete(selected);
                                        removeTracks(selected);
                                        refreshExpandList();
                                        if (trackGroups.size() > 0) {
                                            noDistanceLayout.setVisibility(View.GONE);
                                        } else {
                                            noDistanceLayout.setVisibility(View.VISIBLE);
                                        }
                                        Toast.makeText(context, R.string.delete_success, Toast.LENGTH_SHORT).show();
                                    }
                                });
                                break;
                            case OperationResult.OPERATION_STATUS_FAIL:
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(context, R.string.delete_fail, Toast.LENGTH_SHORT).show();
                                    }
                                });
                                break;
                        }
                    }else {
                        LogUtils.debugPrint( "deleteOnServer line  result===null== ");
                    }
                }
            });
        }

        // Runs at once, before the server replies, and redraws the list after the caller's
        // selection change.
        refreshExpandList();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
        if (context instanceof OnTrackFragmentInteractionListener) {
            interactionListener = (OnTrackFragmentInteractionListener) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnTrackFragmentInteractionListener");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        if (context instanceof OnTrackFragmentInteractionListener) {
            interactionListener = (OnTrackFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.select_all:
                // The box has already changed its checked state when this runs. Checking it
                // recounts every track instead of adding to the count: groups of 3 and 2 give 5,
                // shown as "合计：5条".
                if (!selectAllCheckBox.isChecked()){
                    for (List<Track> group: trackGroups
                         ) {
                        for (Track track: group) {
                            track.setSelected(false);
                        }
                    }
                    refreshExpandList();
                    selectedCount = 0;
                }else {
                    selectedCount = 0;
                    for (List<Track> group: trackGroups) {
                        for (Track track: group) {
                            track.setSelected(true);
                            selectedCount ++;
                        }
                    }
                    refreshExpandList();
                }

                selectNumberView.setText("合计："+selectedCount+"条");
                break;
            case R.id.edit_message:

                toggleSelectMode();
                break;
            case R.id.pre_month:
                LogUtils.debugPrint( "onClick======R.id.pre_month========");
                changeMonth(1);
                break;
            case R.id.next_month:
                changeMonth(2);
                break;
            case R.id.delete:
                // Collects the selected Track objects before toggleSelectMode clears their flags.
                // removeTracks later matches them by id, so clearing the flags does not affect the
                // delete.
                List<Track> deletes = new ArrayList<>();
                for (List<Track> group:trackGroups
                     ) {
                    for (Track item:group
                         ) {
                        if (item.isSelected()){
                            deletes.add(item);
                        }
                    }
                }
                deleteOnServer(deletes);
                toggleSelectMode();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        if (getArguments() != null) {
            columnCount = getArguments().getInt("column-count");
        }
        // Created in onCreate, so it posts to that thread's looper. Message 409 is sent by every
        // path that ends a trip fetch and by the 7-second refresh timeout. It clears the
        // in-progress flag, stops the spinner and sets the no-data layout.
        uiHandler = new Handler(){

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case WHAT_REFRESH_LOAD:
                        refreshLayout.setLoading(false);
                        break;
                    case 409:
                        tripRequestInProgress = false;
                        refreshLayout.setRefreshing(false);
                        if (trackGroups.size() > 0) {
                            noDistanceLayout.setVisibility(View.GONE);
                        } else {
                            noDistanceLayout.setVisibility(View.VISIBLE);
                        }
                        break;
                }
            }
        };

        currentMonth = Utils.getCurrentMonthStart();
        // context was set in onAttach, which the lifecycle runs before onCreate. The array must
        // hold seven names in Sunday-first order.
        weekdayNames = context.getResources().getStringArray(R.array.weekdays);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_track, container, false);

            view.findViewById(R.id.list);

            currentMonthView = (TextView) view.findViewById(R.id.current_month);
            preMonthView = (TextView) view.findViewById(R.id.pre_month);
            nextMonthView = (TextView) view.findViewById(R.id.next_month);
            totalDistanceView = (TextView) view.findViewById(R.id.total_distance);
            refreshLayout = (RefreshLayout) view.findViewById(R.id.refresh_layout);
            noDistanceLayout = (RelativeLayout) view.findViewById(R.id.layout_no_distance);
            editMessageView = (TextView) view.findViewById(R.id.edit_message);
            bottomMenuView = view.findViewById(R.id.bottom_menu);
            selectAllCheckBox = (CheckBox) view.findViewById(R.id.select_all);
            selectNumberView = (TextView) view.findViewById(R.id.select_number);
            deleteView = (TextView) view.findViewById(R.id.delete);

            editMessageView.setOnClickListener(this);
            selectAllCheckBox.setOnClickListener(this);
            deleteView.setOnClickListener(this);

        preMonthView.setOnClickListener(this);
        nextMonthView.setOnClickListener(this);

        // Pull-to-refresh asks the server for trips starting 1 ms after the newest shown track
        // (the first track of the first group), or after the month start if the list is empty. It
        // also reloads the month's distance.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    LogUtils.debugPrint("====onRefresh=====");
                    if(!AuthorityState.getInstant(context).authorized()){
                        refreshLayout.setRefreshing(false);
                        return;
                    }
                    noDistanceLayout.setVisibility(View.GONE);
                    Bicycle bicycle = BicycleList.getInstance().getSelectedBycle();
                    if (bicycle != null) {
                        if (trackGroups.size() > 0){
                            Track track = trackGroups.get(0).get(0);
                            fetchTripPage(bicycle, currentMonth, track.getBeginTime() + 1, 1);
                        }else {
                            fetchTripPage(bicycle, currentMonth, currentMonth.getTimeInMillis()+1, 1);
                        }
                        fetchDistanceStatistic(bicycle, currentMonth);
                    }
                    // Ends the refresh after 7 seconds even if the server has not answered, and
                    // clears the in-progress flag so a later refresh can start.
                    uiHandler.sendEmptyMessageDelayed(409, 7000);
                }
            });
        // Load-more reads up to 10 older local tracks, from the month start up to the oldest shown
        // track (the last track of the last group).
        refreshLayout.setOnLoadListener(new RefreshLayout.OnLoadListener() {
            @Override
            public void onLoad(){
                LogUtils.debugPrint("====onLoad=====");
                if(!AuthorityState.getInstant(context).authorized()){
                    refreshLayout.setLoading(false);
                    return;
                }
                long start = System.currentTimeMillis();
                if (trackGroups.size() > 0){
                    Track track = trackGroups.get(trackGroups.size()-1).get(trackGroups.get(trackGroups.size()-1).size()-1);
                    loadLocalTracks(currentMonth.getTimeInMillis(), track.getBeginTime(), 10);
                }else {
                    loadLocalMonth(currentMonth);
                }
                // Keeps the load indicator up for about one second at least: a slow load hides it
                // at once, a fast one hides it after a 1000 ms delay.
                if (System.currentTimeMillis() - start > 1000){
                    uiHandler.sendEmptyMessage(WHAT_REFRESH_LOAD);
                }else {
                    uiHandler.sendEmptyMessageDelayed(WHAT_REFRESH_LOAD, 1000);
                }
            }
        });
            trackListView = (ExpandableListView)view.findViewById(R.id.track_list);
            trackListView.setGroupIndicator(null);
            trackListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                    // Consuming the click keeps groups from collapsing. refreshExpandList keeps
                    // them all expanded.
                    return true; // 休要展开
                }
            });

            // The adapter gets groupItems and trackGroups themselves, not copies, so every change
            // to them shows after notifyDataSetChanged.
            trackAdapter = new TrackExpandListAdapter(getActivity(), groupItems, trackGroups,trackListView);
            trackAdapter.setOnSelectedChangeListener(this);
            trackListView.setAdapter(trackAdapter);
            // Runs last because updateMonthView uses the adapter and the views set up above.
            loadTrackData();

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The server callbacks check for null, so a reply arriving after detach does not call the
        // old host.
        interactionListener = null;
    }

    /**
     * Set on the first authorized resume with a bicycle, so later resumes don't reload. It is
     * cleared when the shown tracks belong to another bicycle.
     */
    private boolean dataLoaded = false;
    @Override
    public void onResume(){
        super.onResume();
        if (AuthorityState.getInstant(context).authorized()){
            Bicycle selected = BicycleList.getInstance().getSelectedBycle();
            if (selected != null){
                if (trackGroups != null && trackGroups.size()>0){
                    // The first shown track's regiId tells which bicycle the list belongs to. If
                    // it differs from the selected one, the list is cleared and reloaded.
                    if (!trackGroups.get(0).get(0).getRegiId().equals(selected.getRegiId())){
                        dataLoaded = false;
                        clearTrackList();
                    }
                }
                if (!dataLoaded){
                    dataLoaded = true;
                    // Only for this call: an empty local month still runs the merge, which shows
                    // the no-data layout instead of a toast.
                    forceLoad = true;
                    loadTrackData();
                    forceLoad = false;
                }
            }
        }else if (trackGroups != null && trackGroups.size()>0){
            clearTrackList();
        }
    }


    @Override
    public void onSelectedNumberChange(int step) {
        selectedCount += step;
        selectNumberView.setText("合计："+selectedCount+"条");
    }
    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnTrackFragmentInteractionListener {
        void onTrackFragmentInteraction(Track item);
        /**
         * Called when any of the three server requests fails with 401.
         */
        void onUnauthorized();
    }
}
