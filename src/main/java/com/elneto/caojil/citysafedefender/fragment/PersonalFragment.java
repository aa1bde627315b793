/*
 * Shows the owner's profile panel: a round avatar over a blurred copy of the same image, the name,
 * whether the user is authenticated, day counts for the selected bike's service, plan and
 * insurance, and links to other screens. onCreateView binds the views and click handling and, when
 * the user is authorized, starts fetchHeadImage. onResume rebuilds every displayed value from
 * AuthorityState, UserHeadImageTable and BicycleList, and on later resumes repeats that server
 * check. fetchHeadImage compares the first server photo record with the local UserHeadInfo and
 * either uploads it through BusinessUtils or calls downloadHeadImage, which writes the file and
 * redraws the avatar on the handler's thread. The field userHeadInfo is shared by all three, and
 * the host must implement OnFragmentInteractionListener.
 */
package com.elneto.caojil.citysafedefender.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.elneto.caojil.citysafedefender.R;
import com.elneto.caojil.citysafedefender.activity.AboutUsActivity;
import com.elneto.caojil.citysafedefender.activity.MyBikeActivity;
import com.elneto.caojil.citysafedefender.activity.PersonalInfoActivity;
import com.elneto.caojil.citysafedefender.activity.SettingActivity;
import com.elneto.caojil.citysafedefender.constant.AuthorityState;
import com.elneto.caojil.citysafedefender.constant.ServerUrls;
import com.elneto.caojil.citysafedefender.data.Bicycle;
import com.elneto.caojil.citysafedefender.data.BicycleList;
import com.elneto.caojil.citysafedefender.data.OperationResult;
import com.elneto.caojil.citysafedefender.data.OwnerInfo;
import com.elneto.caojil.citysafedefender.data.RelatedFileInfo;
import com.elneto.caojil.citysafedefender.data.UserHeadInfo;
import com.elneto.caojil.citysafedefender.database.UserHeadImageTable;
import com.elneto.caojil.citysafedefender.utils.BusinessUtils;
import com.elneto.caojil.citysafedefender.utils.GraphicUtils;
import com.elneto.caojil.citysafedefender.utils.LogUtils;
import com.elneto.caojil.citysafedefender.utils.Timespan;
import com.elneto.caojil.citysafedefender.utils.Utils;
import com.elneto.caojil.tools.HttpRequestParam;
import com.elneto.caojil.tools.HttpUtils;
import com.elneto.caojil.tools.ImageUtils;
import com.elneto.caojil.tools.activity.WebActivity;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link PersonalFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link PersonalFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PersonalFragment extends Fragment implements View.OnClickListener {
    /**
     * Bundle keys written by newInstance and read back in onCreate into mParam1 and mParam2.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;

    /**
     * Host set in onAttach and cleared in onDetach; onButtonPressed checks it for null, so it does
     * nothing once detached.
     */
    private OnFragmentInteractionListener listener;
    private ImageView editPersonalInfoButton;
    private TextView userNameText;
    private TextView authStateText;
    private TextView serviceWorkingText;
    private TextView safeServiceLifeText;
    private TextView planLifeText;
    private TextView insuranceLifeText;
    private TextView myBikeText;
    private TextView planInfoText;
    private TextView insuranceInfoText;
    private TextView aboutUsText;
    private TextView productIntroduceText;
    private TextView settingText;
    private ImageView userHeadView;
    /**
     * Backdrop view behind the avatar; setBlurBackground gives it the sharp bitmap first and the
     * blurred one later.
     */
    private ImageView testHeadView;
    private Context context;
    private View rootView;
    /**
     * Head-image record of the current owner. onResume reloads it from UserHeadImageTable on each
     * authorized resume, onHeadImageList reads it to choose between upload and download, and
     * downloadHeadImage creates it when absent and updates its state.
     */
    private UserHeadInfo userHeadInfo;
    /**
     * Created in onCreate on the lifecycle thread, so work posted to it from the blur thread, the
     * download thread and the HTTP callback touches views on that thread.
     */
    private Handler handler;
    /**
     * Keeps the first onResume from starting a second fetch while the one begun in onCreateView is
     * still running; after the first resume it stays false.
     */
    private boolean isFirstResume=true;

    public PersonalFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment PersonalFragment.
     */
    public static PersonalFragment newInstance(String param1, String param2) {
        // Arguments travel in a Bundle so they come back when the system recreates the fragment
        // through the empty constructor.
        PersonalFragment fragment = new PersonalFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mirrors onAttach(Context) below so context and listener are set whichever overload the
     * platform calls; a host that is not an OnFragmentInteractionListener fails here with a
     * RuntimeException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
        if (activity instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Forwards a URI to the host; a no-op after onDetach has set listener to null.
     */
    public void onButtonPressed(Uri uri) {
        if (listener != null) {
            listener.onPersonalFragmentInteraction(uri);
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the ids of the eight views wired in onCreateView. The service-status line
        // opens MyBikeActivity only when no bike is selected; with a bike selected, tapping it
        // does nothing. Plan and insurance links go through openWebPage, while product
        // introduction calls WebActivity.openPage directly.
        switch (v.getId()) {
            case R.id.edit_personal_info:
                Utils.toActivity(getActivity(), PersonalInfoActivity.class);
                break;
            case R.id.service_working:
                if (BicycleList.getInstance().getSelectedBycle() == null) {
                    Utils.toActivity(getActivity(), MyBikeActivity.class);
                }
                break;
            case R.id.tool_my_bike:
                Utils.toActivity(getActivity(), MyBikeActivity.class);
                break;

            case R.id.tool_plan_info:
                openWebPage(ServerUrls.getInstance(context).getPlanInfo());

                break;

            case R.id.tool_insurance_info:
                openWebPage(ServerUrls.getInstance(context).getMyInsureURL());

                break;

            case R.id.tool_about_us:
                Utils.toActivity(getActivity(), AboutUsActivity.class);
                break;

            case R.id.tool_product_introduce:
                WebActivity.openPage(context, ServerUrls.getInstance(context).getProductIntroduce());
                break;

            case R.id.tool_setting:
                Utils.toActivity(getActivity(), SettingActivity.class);
                break;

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
        // Bound to the looper of the thread running onCreate; it must exist before onCreateView,
        // whose fetchHeadImage callbacks post to it.
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_personal, container, false);
        editPersonalInfoButton = (ImageView) rootView.findViewById(R.id.edit_personal_info);
        userHeadView = (ImageView) rootView.findViewById(R.id.user_head);
        userNameText = (TextView) rootView.findViewById(R.id.user_name);
        authStateText = (TextView) rootView.findViewById(R.id.auth_state);
        serviceWorkingText = (TextView) rootView.findViewById(R.id.service_working);
        safeServiceLifeText = (TextView) rootView.findViewById(R.id.safe_service_life);
        planLifeText = (TextView) rootView.findViewById(R.id.plan_life);
        insuranceLifeText = (TextView) rootView.findViewById(R.id.insurance_life);
        myBikeText = (TextView) rootView.findViewById(R.id.tool_my_bike);
        planInfoText = (TextView) rootView.findViewById(R.id.tool_plan_info);
        insuranceInfoText = (TextView) rootView.findViewById(R.id.tool_insurance_info);
        aboutUsText = (TextView) rootView.findViewById(R.id.tool_about_us);
        productIntroduceText = (TextView) rootView.findViewById(R.id.tool_product_introduce);
        settingText = (TextView) rootView.findViewById(R.id.tool_setting);
        testHeadView = (ImageView) rootView.findViewById(R.id.test_head);

        // All click targets share this fragment's onClick, which tells them apart by view id.
        editPersonalInfoButton.setOnClickListener(this);
        myBikeText.setOnClickListener(this);
        planInfoText.setOnClickListener(this);
        insuranceInfoText.setOnClickListener(this);
        aboutUsText.setOnClickListener(this);
        productIntroduceText.setOnClickListener(this);
        settingText.setOnClickListener(this);
        serviceWorkingText.setOnClickListener(this);
        // Only an authorized user has the owner info fetchHeadImage needs; userHeadInfo is still
        // null at this point, so onHeadImageList treats the first answer as having no local record
        // unless onResume has run first.
        if (AuthorityState.getInstant(context).authorized()) {
            fetchHeadImage();
        }
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.debugPrint("PersonalFragment=====onResume=====");
        // The whole panel is rebuilt on every resume, so changes to the owner, head image or
        // selected bike made while the user was away show up on return.
        if (AuthorityState.getInstant(getActivity()).authorized()) {
            authStateText.setSelected(true);
            authStateText.setText(R.string.authenticated);
            Bitmap bitmap = null;
            // Reset before the lookup so a record loaded on an earlier resume does not linger when
            // ownerInfo is null or the table has no image for this owner.
            userHeadInfo=null;
            OwnerInfo ownerInfo = AuthorityState.getInstant(context).getOwnerInfo();
            if (ownerInfo != null)
                userHeadInfo =
                        UserHeadImageTable.getHeadImage(ownerInfo.getOwnerId());
            if (userHeadInfo != null) {
                // A record whose file is missing leaves the avatar as it was; fetchHeadImage later
                // sees the missing file and downloads it again.
                File file = new File(userHeadInfo.getLocalPath());
                if (file.exists()) {
                    // Decoded with sampling bounded by 800x800 to limit memory; if decoding fails,
                    // the bundled avatar is used instead, and the file is deleted only when even
                    // that yields null.
                    bitmap = GraphicUtils.
                            decodeSampledBitmapFromFile(
                                    userHeadInfo.getLocalPath(),
                                    800, 800);
                    if (bitmap == null) {
                        bitmap = BitmapFactory.
                                decodeResource(
                                        context.
                                                getResources(),
                                        R.mipmap.avatar
                                );
                    }
                    if (bitmap != null) {
                        setBlurBackground(testHeadView, bitmap, 0);
                        final Bitmap headBitmap = ImageUtils.toRoundBitmap(bitmap, 6);
                        userHeadView.setImageBitmap(headBitmap);
                    } else
                        file.delete();
                }
            } else {
                bitmap = BitmapFactory.
                        decodeResource(
                                context.
                                        getResources(),
                                R.mipmap.avatar
                        );
                if (bitmap != null) {
                    setBlurBackground(testHeadView, bitmap, 0);
                    final Bitmap headBitmap = ImageUtils.toRoundBitmap(bitmap, 6);
                    userHeadView.setImageBitmap(headBitmap);
                }
            }

            // Name priority: nickname, then the owner's account, then the account held by
            // AuthorityState when no owner info is loaded.
            if (ownerInfo != null) {
                if (!TextUtils.isEmpty(ownerInfo.getNickname()))
                    userNameText.setText(ownerInfo.getNickname());
                else
                    userNameText.setText(ownerInfo.getAccount());
            } else
                userNameText.setText(AuthorityState.getInstant(getActivity()).getAccount());
            Bicycle selectedBycle = BicycleList.getInstance().getSelectedBycle();
            if (selectedBycle != null) {
                Calendar calendar = Calendar.getInstance();
                // All three bike timestamps are parsed with this millisecond pattern; a string in
                // any other form throws ParseException and leaves the affected field at its
                // fallback or previous text.
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                Date date;
                try {
                    // Service counts as working only when the bike needs insurance ("1"), has an
                    // insurance end time, and the current time is before it. A ParseException
                    // skips both branches, so the status keeps its text and selection from the
                    // previous resume.
                    if ("1".equals(selectedBycle.getNeedIsurance())
                            && !TextUtils.isEmpty(selectedBycle.getIsuranceEndTime())
                            && calendar.getTime().before(
                            dateFormat.parse(selectedBycle.getIsuranceEndTime()))) {
                        serviceWorkingText.setSelected(true);
                        serviceWorkingText.setText(R.string.safe_service_working);
                    } else {
                        serviceWorkingText.setSelected(false);
                        serviceWorkingText.setText(R.string.safe_service_not_working);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                Timespan serviceLife = null;
                Timespan planLife = null;
                // Service life is the span from the apply time to now; plan life is the span from
                // now to the apply time moved forward by getPackageLife() whole years. For
                // example, with a life of 2 and an apply time 400 days ago, planLife spans about
                // 730 − 400 = 330 days.
                if (!TextUtils.isEmpty(selectedBycle.getApplayTime())) {
                    try {
                        date = dateFormat.parse(selectedBycle.getApplayTime());

                        serviceLife = Timespan.sub(System.currentTimeMillis(), date.getTime());

                        int year = Integer.parseInt(selectedBycle.getPackageLife());
                        calendar.setTime(date);
                        calendar.add(Calendar.YEAR, year);
                        planLife = Timespan.sub(calendar.getTimeInMillis(), System.currentTimeMillis());
                    } catch (ParseException | NumberFormatException e) {
                        // A package life that is not a whole number of years leaves the plan
                        // at "-.-".
                        e.printStackTrace();
                    }
                    // This stays inside the apply-time check: with an empty apply time the
                    // service-life text keeps whatever it showed before, while plan life below
                    // falls to "-.-".
                    if (serviceLife != null)
                        safeServiceLifeText.setText(serviceLife.day + context.getString(R.string.day));
                    else
                        safeServiceLifeText.setText("-.-");
                }

                // A negative day count, meaning the plan has run out, is shown as 0 rather than
                // below zero.
                if (planLife != null)
                    planLifeText.setText((planLife.day < 0 ? 0 : planLife.day) + context.getString(R.string.day));
                else
                    planLifeText.setText("-.-");

                // Insurance life is the span from now to the insurance end time, clamped at 0 like
                // plan life; an empty or unparseable end time shows "-.-".
                Timespan insuranceLife = null;
                if (!TextUtils.isEmpty(selectedBycle.getIsuranceEndTime())) {
                    try {
                        date = dateFormat.parse(selectedBycle.getIsuranceEndTime());
                        insuranceLife = Timespan.sub(date.getTime(), System.currentTimeMillis());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                if (insuranceLife != null)
                    insuranceLifeText.setText((insuranceLife.day < 0 ? 0 : insuranceLife.day) + context.getString(R.string.day));
                else
                    insuranceLifeText.setText("-.-");

            } else {
                // Without a selected bike, only the status line changes; the three life fields
                // keep their previous text.
                serviceWorkingText.setSelected(false);
                serviceWorkingText.setText(R.string.please_bind_bike);
            }
        } else {
            // Unauthorized: the bundled avatar, the visitor account and the unauthenticated label
            // are shown.
            Bitmap bitmap = BitmapFactory.
                    decodeResource(
                            context.
                                    getResources(),
                            R.mipmap.avatar
                    );
            if (bitmap != null) {
                setBlurBackground(testHeadView, bitmap, 0);
                final Bitmap headBitmap = ImageUtils.toRoundBitmap(bitmap, 6);
                userHeadView.setImageBitmap(headBitmap);
            }
            userNameText.setText(AuthorityState.getInstant(context).getVisitorAccount());
            authStateText.setSelected(false);
            authStateText.setText(R.string.unauthenticated);
        }
        // On later resumes this re-checks the server's photo list against the userHeadInfo just
        // reloaded above.
        if (AuthorityState.getInstant(context).authorized()&&!isFirstResume) {
            fetchHeadImage();
        }
        isFirstResume=false;

    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onPersonalFragmentInteraction(Uri uri);

        void onUnauthorized();
    }

    /**
     * Lets only one blur thread run at a time. It is set on the lifecycle thread and cleared on
     * the worker, and a call made while a blur runs shows only the sharp bitmap.
     */
    private boolean isBlurring=false;
    /**
     * Shows the bitmap at once, then runs GraphicUtils.fastblur on a new thread and posts the
     * blurred drawable back through handler, because views may only be changed on the thread that
     * owns them.
     */
    private void setBlurBackground(final View view, final Bitmap bitmap, final int gravity) {
        if (bitmap != null) {
            applyBackgroundDrawable(view, new BitmapDrawable(getResources(), bitmap), gravity);
            final long startTime = System.currentTimeMillis();
            if(!isBlurring) {
                isBlurring=true;
                // Read here, while attached: the fragment may be detached when the blur ends.
                final Resources resources = getResources();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final Bitmap finalBitmap = GraphicUtils.fastblur(bitmap, 10);
                        final long time = System.currentTimeMillis();
                        LogUtils.debugPrint("======fastblur==end==" + (time - startTime));
                        final BitmapDrawable bitmapDrawable = new BitmapDrawable(resources, finalBitmap);
                        isBlurring=false;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                LogUtils.debugPrint("======setBlurBackground======bitmapDrawable==");
                                applyBackgroundDrawable(view, bitmapDrawable, gravity);
                            }
                        });
                    }
                }).start();
            }
        }
    }

    /**
     * ImageViews take the drawable as their image; other views take it as their background. The
     * gravity is set on the drawable first, and every caller in this class passes 0.
     */
    private void applyBackgroundDrawable(View view, BitmapDrawable bitmapDrawable, int gravity) {
        if (bitmapDrawable != null) {
            bitmapDrawable.setGravity(gravity);
            if (view instanceof ImageView) {
                ((ImageView) view).setImageDrawable(bitmapDrawable);
            } else {
                view.setBackgroundDrawable(bitmapDrawable);
            }
        }
    }

    /**
     * Passes the URL to WebActivity under the "url" extra and starts it through Utils.toActivity.
     */
    private void openWebPage(String url) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), WebActivity.class);
        intent.putExtra("url", url);
        Utils.toActivity(getActivity(), intent);
    }

    /**
     * 查询服务器上的头像文件，按同步状态决定下载或上传
     */
    private void fetchHeadImage() {
        // Asks the server for files tied to the owner id under the module code "ownerPhoto";
        // without owner info no request is made and nothing changes.
        OwnerInfo ownerInfo = AuthorityState.getInstant(context).getOwnerInfo();
        if (ownerInfo != null) {
            HttpRequestParam params = new HttpRequestParam();
            params.setParam("token", AuthorityState.getInstant(context).getToken());
            params.setParam("relationId", ownerInfo.getOwnerId());
            params.setParam("moduleCode", "ownerPhoto");

            HttpUtils.post(ServerUrls.getInstance(context).getListFile(), params, new HttpUtils.HttpCallback() {
                @Override
                public void onSuccess(final String data) {
                    // decided on the handler's thread, where onResume sets userHeadInfo
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onHeadImageList(data);
                        }
                    });
                }

                // Only the first server record is considered. If there is no local record or the
                // local file is missing, it downloads. For an uploading or uploaded record, it
                // uploads when the local syncTime is larger than the server's upload time or that
                // time is null, and downloads otherwise. A downloaded record is fetched again only
                // when its stored file id is non-empty and differs from the server id. Any other
                // state downloads.
                private void onHeadImageList(String data) {
                    LogUtils.debugPrint("getHeadImage======onSuccess=====" + data);
                    LogUtils.debugPrint("getHeadImage======onSuccess===userHeadInfo==" + JSON.toJSONString(userHeadInfo));
                    OperationResult operationResult = JSON.parseObject(data, OperationResult.class);
                    List<RelatedFileInfo> relatedFileInfoList = JSON.parseArray(operationResult.getData(), RelatedFileInfo.class);
                    if (relatedFileInfoList != null && relatedFileInfoList.size() > 0) {
                        if (userHeadInfo != null) {
                            if (!new File(userHeadInfo.getLocalPath()).exists()) {
                                LogUtils.debugPrint("getHeadImage======onSuccess====getLocalPath  not exist=");
                                downloadHeadImage(relatedFileInfoList.get(0).getId());
                            } else if (userHeadInfo.getSyncState() == UserHeadInfo.STATE_UPLOADING
                                    ||userHeadInfo.getSyncState() == UserHeadInfo.STATE_UPLOADED) {
                                if (relatedFileInfoList.get(0).getUploadTime() != null) {
                                    // The server's upload time is parsed as a long and compared
                                    // directly with the local syncTime, which downloadHeadImage
                                    // sets from System.currentTimeMillis(). For example, 2000
                                    // against 1500 uploads, while equal values download.
                                    long uploadTimeSer = Long.parseLong(relatedFileInfoList.get(0).getUploadTime());
                                    if (userHeadInfo.getSyncTime() > uploadTimeSer) {
                                        BusinessUtils.uploadImageFile(context, userHeadInfo);
                                    }else{
                                        LogUtils.debugPrint("getHeadImage======onSuccess====getLocalPath  getSyncTime()<uploadTimeSer=");
                                        downloadHeadImage(relatedFileInfoList.get(0).getId());
                                    }
                                } else {
                                    BusinessUtils.uploadImageFile(context, userHeadInfo);
                                }
                            } else if (userHeadInfo.getSyncState() == UserHeadInfo.STATE_DOWNLOADED){
                                // A downloaded record with an empty file id is never downloaded
                                // again by this branch.
                                if(!TextUtils.isEmpty(userHeadInfo.getFileId())
                                        &&!userHeadInfo.getFileId().equals(relatedFileInfoList.get(0).getId())){
                                    LogUtils.debugPrint("getHeadImage======onSuccess====getLocalPath  FileId!equalsId");
                                    downloadHeadImage(relatedFileInfoList.get(0).getId());
                                }
                            }else{
                                LogUtils.debugPrint("getHeadImage======onSuccess====getLocalPath  else");
                                downloadHeadImage(relatedFileInfoList.get(0).getId());
                            }
                        } else {
                            LogUtils.debugPrint("getHeadImage======onSuccess====userHeadInfo ==null");
                            downloadHeadImage(relatedFileInfoList.get(0).getId());
                        }
                    }else{
                        // With an empty server list, only an upload that is still pending is
                        // retried; records in any other state are left as they are.
                        if(userHeadInfo!=null&&userHeadInfo.getSyncState() == UserHeadInfo.STATE_UPLOADING){
                            BusinessUtils.uploadImageFile(context, userHeadInfo);
                        }
                    }
                }

                // Failures are only logged; the avatar stays as onResume drew it until the next
                // fetch.
                @Override
                public void onFail(int errCode, String errMsg) {
                    LogUtils.debugPrint("getHeadImage======onFail====errCode=" + errCode + " errMsg " + errMsg);
                }

                @Override
                public void onError(Exception e) {
                    LogUtils.debugPrint("getHeadImage======onError=====" + e.getMessage());
                }
            });
        }

    }

    /**
     * 下载文件
     */
    private void downloadHeadImage(String fileId) {
        // Builds a record when none exists, with the local path CitySafeDefender/<ownerId>.png
        // under external storage. This needs owner info, which fetchHeadImage has already checked
        // is present.
        if (userHeadInfo == null) {
            userHeadInfo = new UserHeadInfo();
            userHeadInfo.setOnwerId(AuthorityState.getInstant(context).getOwnerInfo().getOwnerId());
            String localFileDir = Environment.getExternalStorageDirectory() + File.separator + "CitySafeDefender";
            userHeadInfo.setLocalPath(localFileDir + File.separator + AuthorityState.getInstant(context).getOwnerInfo().getOwnerId() + ".png");
        }
        // The state is saved as downloading before the request starts. If the transfer never
        // finishes, the record stays in that state, and the next onHeadImageList reaches its
        // catch-all branch and downloads again.
        userHeadInfo.setFileId(fileId);
        userHeadInfo.setSyncState(UserHeadInfo.STATE_DOWNLOADING);
        UserHeadImageTable.updateSyncState(userHeadInfo);
        LogUtils.debugPrint("downloadFile======filepath=====" + fileId);
        final HttpRequestParam params = new HttpRequestParam();
        params.setParam("token", AuthorityState.getInstant(context).getToken());
        params.setParam("fileId", fileId);
        // downFile is run on its own thread, and its callbacks touch views only through handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpUtils.downFile(userHeadInfo.getLocalPath(), ServerUrls.getInstance(context).getDownloadFile(), params, new HttpUtils.HttpDownLoadCallback() {
                    @Override
                    public void onFail(int errCode, String errMsg) {
                        LogUtils.debugPrint("downloadFile======onFail====errCode=" + errCode + " errMsg " + errMsg);
                    }

                    @Override
                    public void onError(Exception e) {
                        LogUtils.debugPrint("downloadFile======onError=====" + e.getMessage());
                    }

                    @Override
                    public void onprogress(long fileSize, long downLoadSize) {

                    }

                    @Override
                    public void onFinished() {
                        // Recording the download time as syncTime lets a later upload-or-download
                        // decision compare it with the server's upload time.
                        userHeadInfo.setSyncState(UserHeadInfo.STATE_DOWNLOADED);
                        userHeadInfo.setSyncTime(System.currentTimeMillis());
                        UserHeadImageTable.updateSyncState(userHeadInfo);
                        LogUtils.debugPrint("downloadFile======onFinished=====");
                        if (userHeadInfo != null) {
                            // Redraws on the handler's thread, decoding at the backdrop view's
                            // current size with the same fallback-and-delete rule as onResume.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    File file = new File(userHeadInfo.getLocalPath());
                                    if (file.exists()) {
                                        Bitmap bitmap = GraphicUtils.
                                                decodeSampledBitmapFromFile(
                                                        userHeadInfo.getLocalPath(),
                                                        testHeadView.getWidth(), testHeadView.getHeight());
                                        if (bitmap == null) {
                                            bitmap = BitmapFactory.
                                                    decodeResource(
                                                            context.
                                                                    getResources(),
                                                            R.mipmap.avatar
                                                    );
                                        }
                                        if (bitmap != null) {
                                            setBlurBackground(testHeadView, bitmap, 0);
                                            final Bitmap headBitmap = ImageUtils.toRoundBitmap(bitmap, 6);
                                            userHeadView.setImageBitmap(headBitmap);
                                        } else
                                            file.delete();
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }).start();
    }
}
