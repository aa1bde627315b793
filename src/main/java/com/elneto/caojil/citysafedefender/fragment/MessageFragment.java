/*
 * Shows the selected bicycle's alarm messages in a list kept newest first, backed by the local
 * MessageTable cache and a paged server history query. loadLatestMessages first shows cached
 * messages, then requestHistoryPage asks the server for anything newer. addMessages writes each
 * batch to the cache and merges it into the list by comparing the timestamps at both ends.
 * Pull-to-refresh, the new-message broadcast and onResume all start server fetches, while pull-up
 * loading reads older messages from the cache only. A Handler created in onCreate runs posted list
 * updates, ends refresh states and clears the requestingHistory flag that lets one history request
 * chain run at a time. Select mode lets the user mark messages and delete them on the server,
 * after which they are removed from the list and the cache.
 */
package com.elneto.caojil.citysafedefender.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elneto.caojil.citysafedefender.R;
import com.elneto.caojil.citysafedefender.adapter.MessageRecyclerViewAdapter;
import com.elneto.caojil.citysafedefender.constant.AuthorityState;
import com.elneto.caojil.citysafedefender.constant.Constants;
import com.elneto.caojil.citysafedefender.constant.ServerUrls;
import com.elneto.caojil.citysafedefender.data.Bicycle;
import com.elneto.caojil.citysafedefender.data.BicycleList;
import com.elneto.caojil.citysafedefender.data.Message;
import com.elneto.caojil.citysafedefender.data.OperationResult;
import com.elneto.caojil.citysafedefender.database.MessageTable;
import com.elneto.caojil.citysafedefender.utils.LogUtils;
import com.elneto.caojil.citysafedefender.utils.Utils;
import com.elneto.caojil.customwidget.RefreshLayout;
import com.elneto.caojil.tools.HttpRequestParam;
import com.elneto.caojil.tools.HttpUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the
 * {@link OnListFragmentInteractionListener} interface.
 */
public class MessageFragment extends Fragment implements View.OnClickListener,
        MessageRecyclerViewAdapter.OnSelectedChangeListener {

    /**
     * Bundle key that newInstance writes and onCreate reads to choose between a linear and a grid
     * layout manager.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * Handler message codes: MSG_STOP_REFRESH ends a history fetch and the refresh spinner, and
     * MSG_STOP_LOAD ends the pull-up loading indicator.
     */
    private static final int MSG_STOP_REFRESH = 409, MSG_STOP_LOAD = 512;
    private int columnCount = 1;
    private OnListFragmentInteractionListener listener;
    /**
     * Index 0 holds the latest abnormal time and the last index the oldest, and every merge in
     * addMessages relies on that order. The adapter is built on this same instance, so it is
     * changed in place and never reassigned.
     */
    private List<Message> messages = new ArrayList<Message>();
    private MessageRecyclerViewAdapter adapter = null;
    private RefreshLayout refreshLayout = null;
    private TextView editButton = null, selectNumberText, deleteText;
    private View noMessageLayout = null, bottomMenu = null;
    private CheckBox selectAllBox = null;
    /**
     * Running total of selected messages. Adapter deltas move it, select-all sets it directly, and
     * leaving select mode brings it back to 0.
     */
    private int selectedCount;
    private Handler handler = null;
    private Context context;
    /**
     * initialLoad is true only while onResume runs its first load, so that an empty cache shows no
     * toast. loaded records that the current bicycle's list has been loaded. requestingHistory
     * blocks overlapping history requests until MSG_STOP_REFRESH clears it.
     */
    private boolean initialLoad = false, loaded = false, requestingHistory = false;
    /**
     * Registered in onCreate and unregistered in onDestroy, so broadcasts reach it for the
     * fragment's whole lifetime.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Fetches everything after the newest message in the list, using 1 ms past its time so
            // that message is not returned again. With an empty list it looks back ten minutes
            // from now.
            if (Constants.ACTION_NEW_MESSAGE.equals(intent.getAction()) && AuthorityState.getInstant(context).authorized()) {
                if (messages.size() > 0) {
                    requestHistoryPage(messages.get(0).getAbnormalTime() + 1, 1);
                } else {
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.MINUTE, -10);
                    requestHistoryPage(calendar.getTimeInMillis(), 1);
                }
                // Fallback that ends the spinner and clears the request guard after seven seconds,
                // even if the request has not reported back.
                handler.sendEmptyMessageDelayed(MSG_STOP_REFRESH, 7000);
            }
        }
    };

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public MessageFragment() {
    }

    @SuppressWarnings("unused")
    public static MessageFragment newInstance(int columnCount) {
        // Keeps the column count in the arguments so it survives when the fragment manager
        // recreates the fragment.
        MessageFragment fragment = new MessageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    private void loadLatestMessages() {
        // Shows cached messages first, then asks the server only for newer ones. Nothing happens
        // if the user is not authorized or no bicycle is selected.
        if (AuthorityState.getInstant(context).authorized()) {
            Bicycle bycleInfo = BicycleList.getInstance().getSelectedBycle();
            if (bycleInfo != null) {
                Message latest = MessageTable.getLatest(bycleInfo.getRegiId());
                if (latest != null) {
                    // If the cached latest message is at time T, the bound T + 1 lets the cache
                    // read include T itself, returning at most 10 messages.
                    loadMessagesBefore(latest.getAbnormalTime() + 1);
                    // Uses the list head that the cache read has just filled, so the server only
                    // returns messages newer than the newest cached one.
                    requestHistoryPage(messages.get(0).getAbnormalTime() + 1, 1);
                } else {
                    // With an empty cache, the server history starts one month before the calendar
                    // that Utils.getCurrentMonthStart returns.
                    Calendar calendar = Utils.getCurrentMonthStart();
                    calendar.add(Calendar.MONTH, -1);
                    requestHistoryPage(calendar.getTimeInMillis(), 1);
                }
            }
        }
    }

    private void loadMessagesBefore(long beforeTimeStamp) {
        Bicycle bycleInfo = BicycleList.getInstance().getSelectedBycle();
        if (bycleInfo != null) {
            // Reads at most 10 cached messages for the selected bicycle, bounded by the given
            // timestamp.
            List<Message> list = MessageTable.getMessage(bycleInfo.getRegiId(), beforeTimeStamp, 10);
            // && binds tighter than ||, so the toast shows when the list is null, or when it is
            // empty outside the initial load. An empty list during the initial load goes on to
            // addMessages, which shows the no-message layout.
            if (list == null || list.size() == 0 && !initialLoad) {
                Toast.makeText(context, R.string.no_more_data, Toast.LENGTH_SHORT).show();
                return;
            }
            addMessages(list);
        }
    }

    /***
     * 分页请求历史报警数据 pageSize对应为rows
     *
     * @param startTime 起始时间戳
     * @param page      页码
     */
    private void requestHistoryPage(long startTime, int page) {
        // A call made while a chain is running is dropped, not queued, so callers rely on the
        // running chain to pick up new data.
        if (requestingHistory) {
            return;
        }
        Bicycle bicycle = BicycleList.getInstance().getSelectedBycle();
        if (bicycle == null) {
            return;
        }
        // Set before sending. Every way the chain can end sends MSG_STOP_REFRESH, which clears it
        // again.
        requestingHistory = true;
        HttpRequestParam requestParam = new HttpRequestParam();
        requestParam.setParam("token", AuthorityState.getInstant(context).getToken());
        requestParam.setParam("page", page);
        // Both rows and pageSize carry 200, the same page size the paging test below multiplies
        // by.
        requestParam.setParam("rows", 200);
        requestParam.setParam("pageSize", 200);
        requestParam.setParam("regiId", bicycle.getRegiId());
        requestParam.setParam("beginTimestamp", startTime);
        LogUtils.debugPrint("getHistoryAlarmMessage=======startTime==" + DateFormat.format("yyyy-MM-dd kk:mm:ss", startTime) + "   ===  "
                + startTime);
        // Logging only: shows the time shifted by the raw GMT+8 offset, while the request itself
        // sends the unshifted startTime.
        LogUtils.debugPrint("getHistoryAlarmMessage=======startTime==GMT+==" + DateFormat.format("yyyy-MM-dd kk:mm:ss", startTime + TimeZone.getTimeZone("GMT+8").getRawOffset()));
        HttpUtils.post(ServerUrls.getInstance(context).getHistoryAlarmMessage(),
                requestParam, new HttpUtils.HttpCallback() {
                    @Override
                    public void onError(final Exception e) {
                        handler.sendEmptyMessage(MSG_STOP_REFRESH);
                        LogUtils.debugPrint("getHistoryAlarmMessage=======onError==" + e.getMessage());
                        e.printStackTrace();
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        handler.sendEmptyMessage(MSG_STOP_REFRESH);
                        LogUtils.debugPrint("getHistoryAlarmMessage=======onFail=====errCode==" + errCode + " errMsg "
                                + errMsg);
                        // Only 401 is acted on, by telling the host that the session is no longer
                        // authorized. Any other code just ends the refresh.
                        switch (errCode) {
                            case 401:
                                if (listener != null) {
                                    listener.onUnauthorized();
                                }
                                break;
                        }
                    }

                    @Override
                    public void onSuccess(String results) {
                        LogUtils.debugPrint("getHistoryAlarmMessage=======onSuccess==" + results);
                        // A body that parses to null takes the else branch below and ends the
                        // refresh without touching the list.
                        final OperationResult result = JSON.parseObject(results, OperationResult.class);
                        if (result != null) {
                            // Only "0" carries data with "total" and "rows", and it asks for the
                            // next page while page * 200 < total; "1" or any other status just
                            // ends the refresh.
                            switch (result.getOpStatus()) {
                                case OperationResult.OPERATION_STATUS_OK:
                                    JSONObject jsonObject = JSON.parseObject(result.getData());
                                    LogUtils.debugPrint("getOwnerInfo== string owner " + jsonObject.getString("total"));
                                    final int total = jsonObject.getInteger("total");
                                    final List<Message> messageList = JSON.parseArray(jsonObject.getString("rows"), Message.class);
                                    // merged on the handler's thread, so it cannot interleave with
                                    // the list's other changes
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (messageList != null && messageList.size() > 0) {
                                                addMessages(messageList);
                                            }
                                            // Example with total 450: page 1 gives 200 < 450, so
                                            // page 2 is requested; page 2 gives 400 < 450, so page
                                            // 3 is requested; page 3 gives 600, so the chain
                                            // stops. An empty page also stops the chain, even when
                                            // total is larger.
                                            if (messageList != null && messageList.size() > 0 && page * 200 < total) {
                                                // the next page of the same request passes the guard
                                                requestingHistory = false;
                                                requestHistoryPage(startTime, page + 1);
                                            } else {
                                                handler.sendEmptyMessage(MSG_STOP_REFRESH);
                                            }
                                        }
                                    });
                                    break;
                                case OperationResult.OPERATION_STATUS_FAIL:
                                default:
                                    handler.sendEmptyMessage(MSG_STOP_REFRESH);
                                    break;
                            }
                        } else {
                            handler.sendEmptyMessage(MSG_STOP_REFRESH);
                            LogUtils.debugPrint("getBicycleList line  result===null== ");
                        }
                    }
                });
    }

    /**
     * Merges a newest-first batch into the list, assuming the batch's first entry is its newest
     * and its last entry its oldest. A batch entirely newer than the list goes in front, and one
     * entirely older goes at the back. When the batch's oldest time equals the list's newest time,
     * the batch is cut at the matching id. A batch that fits no case leaves the list unchanged,
     * although it is still written to the cache.
     */
    private void addMessages(List<Message> messagelist) {
        // An empty batch writes nothing to the cache and only sets the empty view from the current
        // list size.
        if (messagelist == null || messagelist.size() == 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (messages.size() > 0) {
                        noMessageLayout.setVisibility(View.GONE);
                    } else {
                        noMessageLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
            return;
        }
        // The cache is updated before merging, so it gets the whole batch, including any entries
        // that the trims below leave out of the list.
        MessageTable.update(messagelist);
        handler.post(new Runnable() {
            @Override
            public void run() {
                noMessageLayout.setVisibility(View.GONE);
            }
        });
        if (messages.size() > 0) {
            LogUtils.debugPrint("addMessageAndshow=======messages==" + messages.get(0).getAbnormalTime() + "  messagelist==" + messagelist.get(messagelist.size() - 1).getAbnormalTime());
            // Example: the list's newest is at 1000 and the batch spans 1500 down to 1200. Since
            // 1000 < 1200, the whole batch is prepended.
            if (messages.get(0).getAbnormalTime() < messagelist.get(messagelist.size() - 1).getAbnormalTime()) {
                //新数据比当前最新数据还新
                LogUtils.debugPrint("addMessageAndshow=======messages.size()==" + messages.size());
                messages.addAll(0, messagelist);
                LogUtils.debugPrint("addMessageAndshow=======onError====messages.size()==" + messages.size());
            } else if (messages.get(messages.size() - 1).getAbnormalTime() > messagelist.get(0).getAbnormalTime()) {
                //新数据比当前最早数据还早
                messages.addAll(messagelist);
            } else if (messages.get(0).getAbnormalTime() == messagelist.get(messagelist.size() - 1).getAbnormalTime()) {
                //数据存在重叠
                if (messages.get(0).getAbnormalTime() < messagelist.get(0).getAbnormalTime()) {
                    //新数据中有更新的数据
                    for (int i = 0; i < messagelist.size(); i++) {
                        // Keeps only the batch entries ahead of the list head's id. For example,
                        // batch [A 1300, B 1200, H 1000] with head H keeps [A, B]. If no id
                        // matches, the whole batch is kept.
                        if (messagelist.get(i).getAbnormalId().equals(messages.get(0).getAbnormalId())) {
                            messagelist = messagelist.subList(0, i);
                            break;
                        }
                    }
                    LogUtils.debugPrint("addMessageAndshow=======messages.size()==" + messages.size());
                    messages.addAll(0, messagelist);
                    LogUtils.debugPrint("addMessageAndshow=======onError====messages.size()==" + messages.size());
                } else if (messages.get(messages.size() - 1).getAbnormalTime() > messagelist.get(messagelist.size() - 1).getAbnormalTime()) {
                    //新数据中有更早的数据
                    for (int i = 0; i < messagelist.size(); i++) {
                        // Matches the batch against the list's oldest message by id and keeps the
                        // batch from that position to its end before appending.
                        if (messagelist.get(i).getAbnormalId().equals(messages.get(messages.size() - 1).getAbnormalId())) {
                            messagelist = messagelist.subList(i, messagelist.size());
                            break;
                        }
                    }
                    messages.addAll(messagelist);
                }
            }
        } else {
            // An empty list takes the batch as it is and sets the order that later merges compare
            // against.
            messages.addAll(messagelist);
        }
        // Posted so the adapter refresh runs on the handler's thread, whichever thread merged the
        // batch.
        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Leaving select mode clears every message's selected flag and the count, so callers must collect selections
     * before toggling, as the delete case in onClick does. Item scrolling is off while selecting.
     */
    private void toggleSelectMode() {
        if (adapter.getShowSelector()) {
            adapter.setShowSelector(false);
            editButton.setText("");
            editButton.setBackgroundResource(R.mipmap.message_edit);
            bottomMenu.setVisibility(View.GONE);
            adapter.enableItemScroll(true);
            for (Message message : messages) {
                message.setSelected(false);
            }
            // Passing the negated count brings the total to 0 through onSelectedNumberChange,
            // which also updates the label.
            onSelectedNumberChange(-selectedCount);
        } else {
            adapter.setShowSelector(true);
            editButton.setText(R.string.complete);
            // Removes the edit icon while the button shows its text, and the other branch puts the
            // icon back.
            editButton.setBackgroundDrawable(null);
            bottomMenu.setVisibility(View.VISIBLE);
            adapter.enableItemScroll(false);
        }
    }

    @Override
    public void deleteMessageOnServer(final List<Message> deleteMessages) {
        if (deleteMessages == null || deleteMessages.size() == 0) {
            return;
        }
        Bicycle bicycle = BicycleList.getInstance().getSelectedBycle();
        if (bicycle != null) {
            HttpRequestParam requestParam = new HttpRequestParam();
            requestParam.setParam("token", AuthorityState.getInstant(context).getToken());
            StringBuilder ids = new StringBuilder();
            // Puts a comma before every id except the first, so the string has no leading or
            // trailing comma.
            boolean first = true;
            for (Message message : deleteMessages) {
                if (first) {
                    first = false;
                } else {
                    ids.append(",");
                }
                ids.append(message.getAbnormalId());
            }
            requestParam.setParam("abnomalIds", ids.toString());
            LogUtils.debugPrint("deleteMessageOnServer=======abnomalIds==" + ids.toString());
            HttpUtils.post(ServerUrls.getInstance(context).getDelelteMessage(), requestParam, new HttpUtils.HttpCallback() {
                @Override
                public void onError(Exception e) {
                    LogUtils.debugPrint("deleteMessageOnServer=======onError==" + e.getMessage());
                    e.printStackTrace();
                }

                @Override
                public void onFail(int errCode, String errMsg) {
                    LogUtils.debugPrint("deleteMessageOnServer=======onFail=====errCode==" + errCode + " errMsg "
                            + errMsg);
                    switch (errCode) {
                        case 401:
                            if (listener != null) {
                                listener.onUnauthorized();
                            }
                            break;
                    }
                }

                @Override
                public void onSuccess(String results) {
                    LogUtils.debugPrint("deleteMessageOnServer=======onSuccess==" + results);
                    OperationResult result = JSON.parseObject(results, OperationResult.class);
                    if (result != null) {
                        switch (result.getOpStatus()) {
                            case OperationResult.OPERATION_STATUS_OK:
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The messages passed in from onClick are the instances
                                        // taken from this list, so removeAll finds them. List,
                                        // cache and empty view all change together on the
                                        // handler's thread.
                                        messages.removeAll(deleteMessages);
                                        MessageTable.delete(deleteMessages);
                                        adapter.notifyDataSetChanged();
                                        if (messages.size() > 0) {
                                            noMessageLayout.setVisibility(View.GONE);
                                        } else {
                                            noMessageLayout.setVisibility(View.VISIBLE);
                                        }
                                        Toast.makeText(context, R.string.delete_success, Toast
                                                .LENGTH_SHORT).show();
                                    }
                                });

                                break;
                            case OperationResult.OPERATION_STATUS_FAIL:
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(context, R.string.delete_fail, Toast
                                                .LENGTH_SHORT).show();
                                    }
                                });
                                break;
                        }
                    } else {
                        LogUtils.debugPrint("deleteMessageOnServer line  result===null== ");
                    }
                }
            });
        }
        // Runs at once, before any reply, so the list redraws with its current content. The actual
        // removal comes later from the posted runnable.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Every later use of context depends on this assignment, including registering the
        // receiver in onCreate.
        context = activity;
        if (activity instanceof OnListFragmentInteractionListener) {
            listener = (OnListFragmentInteractionListener) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        if (context instanceof OnListFragmentInteractionListener) {
            listener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.edit_message:
                toggleSelectMode();
                break;
            case R.id.select_all:
                // A CheckBox toggles before its click listener runs, so isChecked already gives
                // the new state. The count is set directly rather than adjusted by a delta.
                if (!selectAllBox.isChecked()) {
                    for (Message message : messages) {
                        message.setSelected(false);
                    }
                    adapter.notifyDataSetChanged();
                    selectedCount = 0;
                } else {
                    for (Message message : messages) {
                        message.setSelected(true);
                    }
                    adapter.notifyDataSetChanged();
                    selectedCount = messages.size();
                }
                selectNumberText.setText("合计：" + selectedCount + "条");
                break;
            case R.id.delete:
                // Collects the selected messages before toggleSelectMode clears their flags.
                // Select mode closes at once, without waiting for the server's reply.
                List<Message> list = new ArrayList<Message>();
                for (Message message : messages) {
                    if (message.isSelected()) {
                        list.add(message);
                    }
                }
                deleteMessageOnServer(list);
                toggleSelectMode();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing arguments Bundle leaves the default of one column.
            columnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
        // Created without a Looper argument, so it binds to the looper of the thread running
        // onCreate, the main thread.
        handler = new Handler() {
            @Override
            public void handleMessage(android.os.Message msg) {
                switch (msg.what) {
                    case MSG_STOP_REFRESH:
                        // Clearing the guard here is what lets a new history chain start, whether
                        // the chain finished, failed or hit the seven-second fallback.
                        requestingHistory = false;
                        refreshLayout.setRefreshing(false);
                        if (messages.size() > 0) {
                            noMessageLayout.setVisibility(View.GONE);
                        } else {
                            noMessageLayout.setVisibility(View.VISIBLE);
                        }
                        break;
                    case MSG_STOP_LOAD:
                        refreshLayout.setLoading(false);
                        break;
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.ACTION_NEW_MESSAGE);
        // Uses the context stored by onAttach, and onDestroy unregisters the receiver from that
        // same context.
        context.registerReceiver(receiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Binds the views, picks the layout manager from the column count, wires refresh and load,
        // starts the loading animation and then starts the first load.
        View view = inflater.inflate(R.layout.fragment_message, container, false);
        editButton = (TextView) view.findViewById(R.id.edit_message);
        noMessageLayout = view.findViewById(R.id.layout_no_message);
        bottomMenu = view.findViewById(R.id.bottom_menu);
        selectAllBox = (CheckBox) view.findViewById(R.id.select_all);
        selectNumberText = (TextView) view.findViewById(R.id.select_number);
        deleteText = (TextView) view.findViewById(R.id.delete);
        refreshLayout = (RefreshLayout) view.findViewById(R.id.refresh_layout);
        ImageView loadingView = (ImageView) view.findViewById(R.id.loading_anim);
        editButton.setOnClickListener(this);
        selectAllBox.setOnClickListener(this);
        deleteText.setOnClickListener(this);

        // Set the adapter
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.message_list);
        if (recyclerView instanceof RecyclerView) {
            Context context = recyclerView.getContext();
            if (columnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
            }
            // The adapter shares the fragment's messages list, so the merges and deletions in this
            // fragment show up after each notifyDataSetChanged.
            adapter = new MessageRecyclerViewAdapter(messages, listener);
            adapter.setOnSelectedChangeListener(this);
            recyclerView.setAdapter(adapter);
        }

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                LogUtils.debugPrint("====onRefresh=====");
                // Refused while unauthorized or while a chain is running, and the spinner stops at
                // once.
                if (!AuthorityState.getInstant(context).authorized() || requestingHistory) {
                    refreshLayout.setRefreshing(false);
                    return;
                }
                noMessageLayout.setVisibility(View.GONE);
                if (messages.size() > 0) {
                    // Uses the same start rule as loadLatestMessages: 1 ms past the newest
                    // message, or one month before the month start when the list is empty.
                    requestHistoryPage(messages.get(0).getAbnormalTime() + 1, 1);
                } else {
                    Calendar calendar = Utils.getCurrentMonthStart();
                    calendar.add(Calendar.MONTH, -1);
                    requestHistoryPage(calendar.getTimeInMillis(), 1);
                }
                handler.sendEmptyMessageDelayed(MSG_STOP_REFRESH, 7000);
            }
        });
        refreshLayout.setOnLoadListener(new RefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
                LogUtils.debugPrint("====onLoad=====");
                // Loads older messages from the cache only, with the list's oldest time as the
                // bound. With an empty list nothing loads and the indicator just stops.
                if (!AuthorityState.getInstant(context).authorized() || requestingHistory) {
                    refreshLayout.setLoading(false);
                    return;
                }
                if (messages.size() > 0) {
                    Message message = messages.get(messages.size() - 1);
                    loadMessagesBefore(message.getAbnormalTime());
                }
                handler.sendEmptyMessage(MSG_STOP_LOAD);
            }
        });
        // Stopping before starting restarts the frame animation from its first frame, and
        // setOneShot(false) makes it loop.
        AnimationDrawable drawable = (AnimationDrawable) loadingView.getDrawable();
        drawable.setOneShot(false);
        drawable.stop();
        drawable.start();
        loadLatestMessages();
        return view;
    }

    @Override
    public void onDestroy() {
        // Matches the registration in onCreate against the same stored context.
        context.unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Both server callbacks check for null, so a reply arriving after detach does not call the
        // host.
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the list head belongs to a different regiId than the selected bicycle, the list is
        // cleared and loaded is reset, so the new bicycle's messages load from scratch.
        if (AuthorityState.getInstant(context).authorized()) {
            Bicycle bycle = BicycleList.getInstance().getSelectedBycle();
            if (bycle != null) {
                if (messages != null && messages.size() > 0 && !messages.get(0).getRegiId().equals(bycle.getRegiId())) {
                    loaded = false;
                    messages.clear();
                    adapter.notifyDataSetChanged();
                }
                if (!loaded) {
                    loaded = true;
                    // initialLoad can be reset right after the call because the cache read inside
                    // loadLatestMessages is synchronous. Only the server request finishes later.
                    initialLoad = true;
                    loadLatestMessages();
                    initialLoad = false;
                }
            }
        } else if (messages != null) {
            // Losing authorization empties the list, but loaded keeps its value.
            messages.clear();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSelectedNumberChange(int delta) {
        // The adapter sends signed deltas. For example, with 3 selected, unchecking one sends -1
        // and the label shows 2.
        selectedCount += delta;
        selectNumberText.setText("合计：" + selectedCount + "条");
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnListFragmentInteractionListener {
        public void onListFragmentInteraction(Message item);

        /**
         * Called by both server requests when they fail with code 401.
         */
        public void onUnauthorized();
    }
}
