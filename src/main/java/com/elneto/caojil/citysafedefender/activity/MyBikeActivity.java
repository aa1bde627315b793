/*
 * Lists the signed-in owner's bicycles and lets the user make one of them the active device.
 * onCreate binds an adapter to the `bicycles` list and, only for an authorized user, loadBicycles
 * posts the account, token and owner id and appends the returned bicycles on the UI thread. When
 * the adapter reports a pick through activeBicycle, switchToBicycle posts that bicycle's regiId.
 * On success it marks only that bicycle active, stores its id in preferences and moves the
 * app-wide BicycleList selection to the matching entry. A 401 from either request logs the user
 * out.
 */
package com.elneto.caojil.citysafedefender.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.elneto.caojil.citysafedefender.R;
import com.elneto.caojil.citysafedefender.adapter.BikeRecyclerViewAdapter;
import com.elneto.caojil.citysafedefender.constant.AuthorityState;
import com.elneto.caojil.citysafedefender.constant.ServerUrls;
import com.elneto.caojil.citysafedefender.data.Bicycle;
import com.elneto.caojil.citysafedefender.data.BicycleList;
import com.elneto.caojil.citysafedefender.data.OperationResult;
import com.elneto.caojil.citysafedefender.utils.BusinessUtils;
import com.elneto.caojil.citysafedefender.utils.LogUtils;
import com.elneto.caojil.citysafedefender.utils.PreferenceUtils;
import com.elneto.caojil.citysafedefender.utils.Utils;
import com.elneto.caojil.tools.HttpRequestParam;
import com.elneto.caojil.tools.HttpUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的自行车
 */

public class MyBikeActivity extends Activity implements View.OnClickListener, BikeRecyclerViewAdapter
        .OnSelectedChangeListener {
    /**
     * Created in onCreate before any request is sent; both network callbacks call
     * notifyDataSetChanged on it.
     */
    private BikeRecyclerViewAdapter adapter;
    /**
     * The adapter holds this same list object and the callbacks change it only inside
     * runOnUiThread, so the data and the view change on the UI thread together.
     */
    private List<Bicycle> bicycles = new ArrayList<>();

    /**
     * Users without full authorization see an empty list and no request is sent.
     */
    private void loadBicyclesIfAuthorized() {
        if (AuthorityState.getInstant(this).authorized()) {
            loadBicycles();
        }
    }

    /**
     * target is final because the anonymous callback and its Runnables capture it to update flags
     * and look up its regiId.
     */
    private void switchToBicycle(final Bicycle target) {
        HttpRequestParam param = new HttpRequestParam();
        param.setParam("regiId", target.getRegiId());
        param.setParam("token", AuthorityState.getInstant(this).getToken());
        HttpUtils.post(ServerUrls.getInstance(this).getActiveDevice(), param, new HttpUtils.HttpCallback() {
            @Override
            public void onError(Exception exception) {
                // Widgets are touched only through runOnUiThread, whichever thread delivers the
                // callback.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MyBikeActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                    }
                });
                exception.printStackTrace();
            }

            @Override
            public void onFail(int errorCode, String errorMessage) {
                LogUtils.debugPrint("getAllBicycle  errCode===== " + errorCode + "  errMsg "
                        + errorMessage);
                // Only a 401 ends the session; other failure codes are logged and the user sees no
                // message.
                if (401 == errorCode) {
                    BusinessUtils.logOut(MyBikeActivity.this);
                }
            }

            @Override
            public void onSuccess(String data) {
                OperationResult result = JSON.parseObject(data, OperationResult.class);
                // A body that parses to null is treated like a failed switch and shows the same
                // message as OPERATION_STATUS_FAIL.
                if (result == null) {
                    LogUtils.debugPrint("getAllBicycle  result===null== ");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MyBikeActivity.this, R.string.exchange_fail, Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }
                // Status values other than OK and FAIL reach default and show nothing.
                switch (result.getOpStatus()) {
                    case OperationResult.OPERATION_STATUS_OK:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Clearing every flag before setting the target leaves at most one
                                // bicycle in the list marked active, the one just switched to.
                                for (Bicycle bicycle : bicycles) {
                                    bicycle.setIsActive(Bicycle.STATE_UNACTIVE);
                                }
                                target.setIsActive(Bicycle.STATE_ACTIVIE);
                                PreferenceUtils.saveSelectedBicycle(MyBikeActivity.this, target.getRegiId());
                                adapter.notifyDataSetChanged();
                                // Matches the shared BicycleList by regiId and stops at the first
                                // hit; if no entry matches, the selected index keeps its old
                                // value.
                                for (int i = 0; i < BicycleList.getInstance().getList().size(); i++) {
                                    Bicycle bicycle = BicycleList.getInstance().getList().get(i);
                                    if (bicycle.getRegiId().equals(target.getRegiId())) {
                                        BicycleList.getInstance().setSelectedBicycleIndex(i);
                                        break;
                                    }
                                }
                                Toast.makeText(MyBikeActivity.this, R.string.exchange_success, Toast.LENGTH_SHORT)
                                        .show();
                            }
                        });
                        break;
                    case OperationResult.OPERATION_STATUS_FAIL:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MyBikeActivity.this, R.string.exchange_fail, Toast.LENGTH_SHORT).show();
                            }
                        });
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Asks for page 1 with a page size of 200, so a single call returns at most 200 bicycles.
     */
    private void loadBicycles() {
        HttpRequestParam requestParam = new HttpRequestParam();
        requestParam.setParam("ownAccount", AuthorityState.getInstant(this).getAccount());
        requestParam.setParam("token", AuthorityState.getInstant(this).getToken());
        requestParam.setParam("ownerId", AuthorityState.getInstant(this).getOwnerInfo().getOwnerId());
        requestParam.setParam("page", 1);
        requestParam.setParam("pageSize", 200);
        HttpUtils.post(ServerUrls.getInstance(this).getAllBicycle(), requestParam, new HttpUtils
                .HttpCallback() {
            @Override
            public void onSuccess(String data) {
                OperationResult result = JSON.parseObject(data, OperationResult.class);
                if (result != null) {
                    if (result.getData() != null) {
                        // result.getData() is parsed as a JSON array of Bicycle on the callback
                        // thread; only the list change is posted to the UI thread.
                        final List<Bicycle> parsed = JSON.parseArray(result.getData(), Bicycle.class);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Entries are appended rather than replaced, so each call adds to
                                // whatever the list already holds.
                                bicycles.addAll(parsed);
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                } else {
                    LogUtils.debugPrint("getAllBicycle  result===null== ");
                }
            }

            @Override
            public void onError(Exception exception) {
                // Network errors are only printed and the list keeps its current contents.
                exception.printStackTrace();
            }

            @Override
            public void onFail(int errorCode, String errorMessage) {
                LogUtils.debugPrint("getAllBicycle  errCode===== " + errorCode + "  errMsg "
                        + errorMessage);
                if (401 == errorCode) {
                    BusinessUtils.logOut(MyBikeActivity.this);
                }
            }
        });
    }

    /**
     * Adapter callback for a picked bicycle; the list does not change until the server confirms
     * the switch.
     */
    @Override
    public void activeBicycle(Bicycle bicycle) {
        switchToBicycle(bicycle);
    }

    @Override
    public void onClick(View v) {
        // Only the back button is registered with this listener.
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setWindowStatusBarColor(this, R.color.navigation_bar_background, R.color.navigation_bar_background);
        setContentView(R.layout.activity_my_bike);
        findViewById(R.id.back).setOnClickListener(this);
        ((TextView) findViewById(R.id.title)).setText(R.string.my_bike);
        RecyclerView recyclerView = ((RecyclerView) findViewById(R.id.bike_list));
        if (recyclerView instanceof RecyclerView) {
            Context context = recyclerView.getContext();
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            // The adapter gets the very list the load callback fills, so notifyDataSetChanged is
            // enough to refresh it.
            adapter = new BikeRecyclerViewAdapter(bicycles);
            adapter.setOnSelectedChangeListener(this);
            recyclerView.setAdapter(adapter);
        }
        // Runs last because the load callback uses adapter, which is assigned just above.
        loadBicyclesIfAuthorized();
    }

    /**
     * Selection count changes are ignored on this screen.
     */
    @Override
    public void onSelectedNumberChange(int num) {

    }
}
