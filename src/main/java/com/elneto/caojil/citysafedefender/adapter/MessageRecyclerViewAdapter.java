/*
 * Shows alarm messages in a RecyclerView, each row with a time, a description, an optional
 * selection checkbox, a location icon, an expandable map thumbnail and a delete control that
 * appears when ItemSlideHelper slides the row sideways. Binding a row whose thumbnail file is
 * missing queues its message. The queue is drained one HTTP request at a time on background
 * threads: each saves a PNG under external storage, stores its path through MessageTable, and
 * posts 257 to a Handler that rebinds every row. Row clicks keep at most one row expanded via
 * selectedPosition, and checkbox, thumbnail and delete clicks go out through
 * OnSelectedChangeListener or open a detail page.
 */
package com.elneto.caojil.citysafedefender.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elneto.caojil.citysafedefender.R;
import com.elneto.caojil.citysafedefender.constant.ServerUrls;
import com.elneto.caojil.citysafedefender.data.Message;
import com.elneto.caojil.citysafedefender.database.MessageTable;
import com.elneto.caojil.citysafedefender.fragment.MessageFragment;
import com.elneto.caojil.citysafedefender.utils.LogUtils;
import com.elneto.caojil.citysafedefender.utils.Utils;
import com.elneto.caojil.citysafedefender.widget.ItemSlideHelper;
import com.elneto.caojil.tools.HttpRequestParam;
import com.elneto.caojil.tools.ImageUtils;
import com.elneto.caojil.tools.activity.WebActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Also acts as the ItemSlideHelper.Callback: the helper asks it which child lies under a touch,
 * which holder that child has, and how far the row may slide.
 */
public class MessageRecyclerViewAdapter extends RecyclerView.Adapter<MessageRecyclerViewAdapter.ViewHolder> implements ItemSlideHelper.Callback {

    /**
     * Index of the one row whose thumbnail may be expanded; -1 until the first row click.
     */
    private int selectedPosition = -1;
    private boolean showSelector = false;
    private final List<Message> messages;
    private final MessageFragment.OnListFragmentInteractionListener listener;
    private OnSelectedChangeListener selectedChangeListener = null;
    private RecyclerView recyclerView;
    private ItemSlideHelper slideHelper;

    /**
     * Messages still waiting for a thumbnail, each mapped to the row position it was bound at. The
     * head entry stays in the map while its request runs, and that is what keeps only one request
     * in flight. Guarded by the adapter's monitor.
     */
    private HashMap<Message, Integer> pendingThumbs = new HashMap<>();
    private Handler handler = null;
    private String thumbDirectory = null;
    /**
     * Taken from the parent in onCreateViewHolder and used to open the detail page; null until the
     * first holder is created.
     */
    private Context context;
    /**
     * Finds the first clock-like time in a description, with one or two digits on each side of the
     * colon, e.g. "9:05" in "alarm at 9:05 gate 2".
     */
    private Pattern timePattern = Pattern.compile("[0-9]{1,2}:[0-9]{1,2}");

    public MessageRecyclerViewAdapter(List<Message> messages, MessageFragment.OnListFragmentInteractionListener listener) {
        this.messages = messages;
        this.listener = listener;
        // Made with the no-argument constructor, so handleMessage runs on the looper of the thread
        // that builds the adapter. Worker threads post 257 here so the rebind happens on that
        // thread and not on their own.
        handler = new Handler() {
            @Override
            public void handleMessage(android.os.Message msg) {
                switch (msg.what) {
                    // a static location image has been saved
                    case 257:
                        notifyDataSetChanged();
                        break;
                    default:
                        break;
                }
            }
        };

        // Thumbnails live in CitySafeDefender/staticImg under the external storage root; the
        // directory is created up front so saveImg can write straight into it.
        thumbDirectory = Environment.getExternalStorageDirectory() + File.separator + "CitySafeDefender" + File.separator + "staticImg";
        File f = new File(thumbDirectory);
        if(!f.exists()) {
            f.mkdirs();
        }
    }

    /**
     * Takes one queued message, the map's first key in iteration order, and starts its download.
     * The worker's finally block removes it and calls back here, so the queue drains one message
     * after another until it is empty. Callers hold the adapter's lock: queueThumb is
     * synchronized, and the worker re-enters under synchronized on the adapter.
     */
    private void processPendingThumbs() {
        if(pendingThumbs.size() == 0) {
            return;
        }
        final Message message = pendingThumbs.keySet().iterator().next();
        // A message with either coordinate at 0 has no map to fetch, so it is dropped and the next
        // one is tried at once.
        if(message.getLatitude() == 0 || message.getLongitude() == 0) {
            pendingThumbs.remove(message);
            processPendingThumbs();
            return;
        }
        final HttpRequestParam params = new HttpRequestParam();
        params.setParam("ak", "YOUR_BAIDU_AK");
        params.setParam("mcode", "YOUR_BAIDU_MCODE");
        // Longitude comes first: longitude 116.4 and latitude 39.9 give center=116.4,39.9, and the
        // marker sits on the same point.
        params.setParam("center", message.getLongitude() + "," + message.getLatitude());
        params.setParam("width", 360);
        params.setParam("height", 120);
        params.setParam("zoom", 19);
        params.setParam("markers", message.getLongitude() + "," + message.getLatitude());
        params.setParam("markerStyles", "s,A,0xff0000");

        // Joins the parameters as ?key=value&key=value in the key set's iteration order; each
        // value goes in as its string form.
        final StringBuilder query = new StringBuilder();
        if(params != null && params.getParams().size() > 0) {
            Set<String> keys = params.getParams().keySet();
            boolean first = true;
            for (String key : keys) {
                if(first) {
                    query.append("?");
                    first = false;
                } else {
                    query.append("&");
                }
                query.append(key).append("=").append(params.getParams().get(key));
            }
        }

        // Network I/O runs off the calling thread. Connect and read each time out after 5 seconds,
        // and an IOException only prints its trace before the finally block moves on.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL("http://api.map.baidu.com/staticimage/v2" + query.toString());
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);

                    conn.setDoInput(true);
                    conn.setRequestProperty("Charset", "utf-8");      //设置字符编码
                    conn.connect();
                    int responseCode = conn.getResponseCode();
                    // A response other than 200, or a body BitmapFactory cannot decode, saves
                    // nothing. The message is still dequeued, and a later bind queues it again
                    // because its thumb path stays unset.
                    if(responseCode == HttpURLConnection.HTTP_OK) {
                        InputStream inputStream = conn.getInputStream();
                        Bitmap thumb = BitmapFactory.decodeStream(inputStream);
                        inputStream.close();
                        if(thumb != null) {
                            // The file name is getRegiId() + getAbnormalId() + ".png", so the same
                            // message always maps to the same file and a new download overwrites
                            // it.
                            String thumbFileName = message.getRegiId() + message.getAbnormalId() + ".png";
                            ImageUtils.saveImg(thumb, thumbDirectory + File.separator + thumbFileName);
                            message.setThumbPath(thumbDirectory + File.separator + thumbFileName);
                            // The path is set on the shared Message object and written to the
                            // table before 257 is posted. The rebind therefore finds an existing
                            // file and shows it instead of queueing again.
                            MessageTable.updateThumbPath(message);
                            handler.sendEmptyMessage(257);
                        }
                    }
                    conn.disconnect();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Runs after success, a non-200 response or an exception alike, so one failed
                    // request never stalls the rest of the queue. The queue is shared with the UI
                    // thread, so it is changed under the adapter's lock.
                    synchronized (MessageRecyclerViewAdapter.this) {
                        pendingThumbs.remove(message);
                        processPendingThumbs();
                    }
                }
            }
        }).start();
    }

    /**
     * Adds a message to the download queue and starts the chain only when the queue was empty;
     * otherwise the running chain will reach it. Queueing a message already present, by the map's
     * equals/hashCode, keeps one entry with the newer position.
     */
    private synchronized void queueThumb(Message message, int position) {
        if(pendingThumbs.size() > 0) {
            pendingThumbs.put(message, position);
        } else {
            pendingThumbs.put(message, position);
            processPendingThumbs();
        }
    }

    /**
     * slideHelper exists only after onAttachedToRecyclerView, so call this only once the adapter
     * is attached.
     */
    public void enableItemScroll(boolean scroll) {
        slideHelper.enableScroll(scroll);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
        // The slide helper gets the RecyclerView's context and this adapter as its callback, and
        // from here on it sees the list's touch events.
        slideHelper = new ItemSlideHelper(this.recyclerView.getContext(), this);
        this.recyclerView.addOnItemTouchListener(slideHelper);
    }

    @Override
    public View findTargetView(float x, float y) {
        return this.recyclerView.findChildViewUnder(x, y);
    }

    @Override
    public RecyclerView.ViewHolder getChildViewHolder(View childView) {
        return this.recyclerView.getChildViewHolder(childView);
    }

    /**
     * The slide distance is the sum of the declared layout widths of the row's direct children,
     * e.g. children of 0 and 200 px give 200. A row that is not a LinearLayout gets 0 and cannot
     * slide.
     */
    @Override
    public int getHorizontalRange(RecyclerView.ViewHolder holder) {
        int range = 0;
        if (holder.itemView instanceof LinearLayout) {
            ViewGroup group = (ViewGroup)holder.itemView;
            for(int i=0; i<group.getChildCount(); i++) {
                range += group.getChildAt(i).getLayoutParams().width;
            }
        }
        return range;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Remembered for the thumbnail click, which needs a Context to open the detail page.
        context = parent.getContext();
        View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_list_item, parent, false);

        return new ViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.mItem = messages.get(position);

        // A time written in the description wins over the stored abnormal time. On the same day a
        // row shows just "9:05"; on another day it shows "MM-dd 9:05", with the month and day
        // taken from getAbnormalTime(). Without a match, the formatted abnormal time is used.
        Matcher matcher = timePattern.matcher(holder.mItem.getDescription());

        if(Utils.isInOneDay(System.currentTimeMillis(), holder.mItem.getAbnormalTime())) {
            if (matcher.find()) {
                holder.mTimeView.setText(matcher.group());
            } else {
                holder.mTimeView.setText(DateFormat.format("kk:mm:ss", holder.mItem.getAbnormalTime()));
            }
        } else {
            if (matcher.find()) {
                holder.mTimeView.setText(DateFormat.format("MM-dd ", holder.mItem.getAbnormalTime()) + matcher.group());
            } else {
                holder.mTimeView.setText(DateFormat.format("MM-dd kk:mm:ss", holder.mItem.getAbnormalTime()));
            }
        }
        holder.mContentView.setText(holder.mItem.getDescription());

        holder.mSelectView.setVisibility(showSelector ? View.VISIBLE : View.GONE);
        holder.mSelectView.setChecked(holder.mItem.isSelected());
        // The location icon is shown whenever both coordinates are nonzero. Otherwise it follows
        // the expanded flag, and INVISIBLE rather than GONE keeps its space in the row.
        if(holder.mItem.getLatitude() != 0 && holder.mItem.getLongitude() != 0) {
            holder.mShowLocationThumbView.setVisibility(View.VISIBLE);
        } else {
            holder.mShowLocationThumbView.setVisibility(holder.mItem.isShowThumbLocation() ? View.VISIBLE : View.INVISIBLE);
        }
        holder.mLocationThumbView.setVisibility(holder.mItem.isShowThumbLocation() ? View.VISIBLE : View.GONE);
        // A missing path and a file gone from storage both send the message to the download queue,
        // so this repeats on every bind until a file exists. Rows without coordinates are dropped
        // again by processPendingThumbs.
        if(holder.mItem.getThumbPath() == null || !new File(holder.mItem.getThumbPath()).exists()) {
            LogUtils.debugPrint("onBindViewHolder====getThumbPath===getStaticImage=");
            queueThumb(holder.mItem, position);
        } else {
            LogUtils.debugPrint("onBindViewHolder====getThumbPath===exists=");
            holder.mLocationThumbView.setImageDrawable(BitmapDrawable.createFromPath(holder.mItem.getThumbPath()));
        }
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At most one row is expanded. The first click selects a row and expands it if it
                // has coordinates; clicking the selected row again toggles it; clicking another
                // row collapses the old one and expands the new one. E.g. clicks on rows 3, 3, 5
                // leave 3 expanded, then collapsed, then 5 expanded. position is the value
                // captured at bind time.
                if(selectedPosition == -1) {
                    selectedPosition = position;
                    if(messages.get(selectedPosition).getLatitude() != 0 && messages.get(selectedPosition).getLongitude() != 0) {
                        messages.get(selectedPosition).setShowThumbLocation(true);
                    }
                } else if(selectedPosition == position) {
                    if(messages.get(selectedPosition).getLatitude() != 0 && messages.get(selectedPosition).getLongitude() != 0) {
                        messages.get(selectedPosition).setShowThumbLocation(!messages.get(selectedPosition).isShowThumbLocation());
                    } else {
                        messages.get(selectedPosition).setShowThumbLocation(false);
                    }
                } else {
                    messages.get(selectedPosition).setShowThumbLocation(false);
                    selectedPosition = position;
                    if(messages.get(selectedPosition).getLatitude() != 0 && messages.get(selectedPosition).getLongitude() != 0) {
                        messages.get(selectedPosition).setShowThumbLocation(true);
                    }
                }

                // Every row rebinds, so both the old and the new row redraw their thumbnail
                // visibility.
                notifyDataSetChanged();
                if (null != listener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    listener.onListFragmentInteraction(holder.mItem);
                }
            }
        });
        final CheckBox mSelectView = holder.mSelectView;

        holder.mSelectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.mItem.setSelected(mSelectView.isChecked());
                if(selectedChangeListener != null) {
                    // The listener receives a change, +1 for a tick and -1 for an untick, not a
                    // total, so it must keep its own count.
                    selectedChangeListener.onSelectedNumberChange(mSelectView.isChecked() ? 1 : -1);
                }
            }
        });
        
        holder.mLocationThumbView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HttpRequestParam params = new HttpRequestParam();
                params.setParam("regiId", holder.mItem.getRegiId());
                // abnormalTime is sent less the GMT+8 raw offset of 28,800,000 ms, so a stored T
                // goes out as T - 28800000.
                params.setParam("abnormalTime", holder.mItem.getAbnormalTime() - TimeZone.getTimeZone("GMT+8").getRawOffset());
                params.setParam("description", holder.mItem.getDescription());
                params.setParam("latitude", holder.mItem.getLatitude());
                params.setParam("longitude", holder.mItem.getLongitude());
                WebActivity.openPage(context, ServerUrls.getInstance(context).getMessageDetailURL(), params);
            }
        });

        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The one row's message is wrapped in a one-element list for
                // deleteMessageOnServer; without a listener nothing happens.
                if(selectedChangeListener != null) {
                    List<Message> dels = new ArrayList<Message>();
                    dels.add(holder.mItem);
                    selectedChangeListener.deleteMessageOnServer(dels);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    public void setOnSelectedChangeListener(OnSelectedChangeListener listener) {
        this.selectedChangeListener = listener;
    }

    /**
     * Turning the checkbox column on or off rebinds every row so each one updates its checkbox
     * visibility.
     */
    public void setShowSelector(boolean showSelector) {
        this.showSelector = showSelector;
        notifyDataSetChanged();
    }

    public boolean getShowSelector() {
        return showSelector;
    }

    /**
     * Looks up each row view once, at creation. mItem is reassigned on every bind and is the
     * message the row's click handlers read when clicked.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mTimeView;
        public final TextView mContentView;
        public Message mItem;
        public final CheckBox mSelectView;
        public final ImageView mLocationThumbView;
        public final ImageView mShowLocationThumbView;

        public final TextView delete;

        public ViewHolder(View view) {
            super(view);
            mView = view;

            mTimeView = (TextView) view.findViewById(R.id.message_time);
            mContentView = (TextView) view.findViewById(R.id.message_content);
            mSelectView = (CheckBox) view.findViewById(R.id.message_selected);
            mLocationThumbView = (ImageView) view.findViewById(R.id.thumb_location);
            mShowLocationThumbView = (ImageView)view.findViewById(R.id.show_location_thumb);
            delete = (TextView)view.findViewById(R.id.delete);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mContentView.getText() + "'";
        }
    }

    /**
     * Implemented by the host: this adapter reports selection changes as +1/-1 deltas and delete
     * requests as a list of messages.
     */
    public interface OnSelectedChangeListener {
        void onSelectedNumberChange(int number);
        void deleteMessageOnServer(List<Message> messages);
    }
}
