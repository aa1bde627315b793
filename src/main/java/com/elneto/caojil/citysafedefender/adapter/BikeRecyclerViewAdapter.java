/*
 * RecyclerView adapter that lists vehicles, each row with a type icon, plate number, add time and
 * state label. Rows can be slid sideways through ItemSlideHelper, which calls back here to find
 * rows and how far they may slide. Tapping the state label of a selectable row asks the listener
 * to activate that vehicle. The delete label opens a web page carrying the vehicle's regiId and
 * plateNo. The Context is taken from the first onCreateViewHolder, and the RecyclerView from
 * onAttachedToRecyclerView; binding and slide callbacks depend on both having happened.
 */
package com.elneto.caojil.citysafedefender.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elneto.caojil.citysafedefender.R;
import com.elneto.caojil.citysafedefender.constant.ServerUrls;
import com.elneto.caojil.citysafedefender.data.Bicycle;
import com.elneto.caojil.citysafedefender.widget.ItemSlideHelper;
import com.elneto.caojil.tools.HttpRequestParam;
import com.elneto.caojil.tools.activity.WebActivity;

import java.util.List;

public class BikeRecyclerViewAdapter
        extends RecyclerView.Adapter<BikeRecyclerViewAdapter.ViewHolder> implements ItemSlideHelper.Callback {

    /**
     * Kept as the list passed to the constructor, so changes the caller makes show up after a
     * notify call.
     */
    private final List<Bicycle> bicycles;
    private RecyclerView recyclerView;

    private int selectedIndex = -1;
    private boolean showSelector = false;

    private OnSelectedChangeListener selectedChangeListener = null;
    /**
     * Filled lazily in onCreateViewHolder; onBindViewHolder and unbindBicycle read it, which works
     * because a holder is always created before it is bound.
     */
    private Context context;

    public BikeRecyclerViewAdapter(List<Bicycle> items) {
        bicycles = items;
    }

    /**
     * Makes no network call itself; it opens a WebActivity page with the vehicle's identifiers as
     * parameters.
     */
    private void unbindBicycle(Bicycle bicycle) {
        HttpRequestParam requestParam = new HttpRequestParam();
        requestParam.setParam("regiId", bicycle.getRegiId());
        requestParam.setParam("plateNo", bicycle.getPlateNo());
        WebActivity.openPage(context, ServerUrls.getInstance(context).getBikeUnbindURL(), requestParam);
    }

    /**
     * Slide-helper callback; it relies on recyclerView, which is only set once the adapter is
     * attached.
     */
    @Override
    public View findTargetView(float x, float y) {
        return recyclerView.findChildViewUnder(x, y);
    }

    @Override
    public RecyclerView.ViewHolder getChildViewHolder(View childView) {
        return recyclerView.getChildViewHolder(childView);
    }

    @Override
    public int getHorizontalRange(RecyclerView.ViewHolder holder) {
        // The slide distance is the layout width of the row's second child; a root that is not a
        // LinearLayout returns 0, so that row cannot slide.
        if (holder.itemView instanceof LinearLayout) {
            LinearLayout linearLayout = (LinearLayout) holder.itemView;
            return linearLayout.getChildAt(1).getLayoutParams().width;
        }
        return 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        if (context == null) {
            context = parent.getContext();
        }
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.bike_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The item is kept on the holder so the click listeners read whichever item the recycled
        // row shows at click time.
        holder.mItem = bicycles.get(position);

        // Any car type other than electric or motorcycle falls to the generic icon and the unknown
        // label.
        switch (holder.mItem.getCarType()) {
            case Bicycle.TYPE_ELEC:   //电动车
                holder.imgBike.setImageResource(R.mipmap.electromobile);
                holder.bikeType.setText(R.string.electromobile);
                break;
            case Bicycle.TYPE_MOTO:   //摩托车
                holder.imgBike.setImageResource(R.mipmap.motorcycle);
                holder.bikeType.setText(R.string.motorcycle);
                break;
            default:    //其他
                holder.imgBike.setImageResource(R.mipmap.tool_my_bike);
                holder.bikeType.setText(R.string.unknown);
                break;
        }

        holder.addTime.setText(context.getString(R.string.add_time) + ":" + holder.mItem.getApplayTime());
        holder.platNo.setText(holder.mItem.getPlateNo());

        // isActive "1" means current, "0" selectable and "2" disabled. Rows are recycled, so any
        // other value keeps the previous row's label, colors and delete. Only the "0" branch shows
        // delete.
        if (Bicycle.STATE_ACTIVIE.equals(holder.mItem.getIsActive())) {
            holder.useState.setText(R.string.current);
            holder.delete.setVisibility(View.GONE);
            holder.useState.setTextColor(context.getResources().getColor(R.color.important_button_background));
            holder.useState.setBackgroundDrawable(null);
        } else if (Bicycle.STATE_UNACTIVE.equals(holder.mItem.getIsActive())) {
            holder.useState.setText(R.string.unchoose);
            holder.delete.setVisibility(View.VISIBLE);
            holder.useState.setTextColor(Color.WHITE);
            // The background_skip shape is filled black to sit behind the white label text.
            GradientDrawable gradientDrawable = (GradientDrawable) context.getResources().getDrawable(R.drawable.background_skip);
            gradientDrawable.setColor(Color.BLACK);
            holder.useState.setBackgroundDrawable(gradientDrawable);
        } else if (Bicycle.STATE_DISABLED.equals(holder.mItem.getIsActive())) {
            holder.useState.setText(R.string.disabled);
            holder.delete.setVisibility(View.GONE);
            holder.useState.setTextColor(context.getResources().getColor(R.color.alarm_text));
            holder.useState.setBackgroundDrawable(null);
        }

        holder.useState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state is checked again at click time, so only rows in the "0" state call the
                // listener, and a null listener is ignored.
                if (Bicycle.STATE_UNACTIVE.equals(holder.mItem.getIsActive())) {
                    if (selectedChangeListener != null) {
                        selectedChangeListener.activeBicycle(holder.mItem);
                    }
                }
            }
        });

        // The listener is always attached, but the button is only visible on rows in the "0"
        // state.
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unbindBicycle(holder.mItem);
            }
        });

    }

    @Override
    public int getItemCount() {
        return bicycles.size();
    }

    public boolean getShowSelector() {
        return showSelector;
    }

    /**
     * Rebinds every row through notifyDataSetChanged after storing the flag.
     */
    public void setShowSeletor(boolean show) {
        showSelector = show;
        notifyDataSetChanged();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
        // The helper gets this adapter as its callback, which is what routes touches to
        // findTargetView and getHorizontalRange.
        this.recyclerView.addOnItemTouchListener(new ItemSlideHelper(this.recyclerView.getContext(), this));
    }

    public void setOnSelectedChangeListener(OnSelectedChangeListener listener) {
        selectedChangeListener = listener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView platNo;
        public final TextView addTime;
        public final ImageView imgBike;
        public final TextView bikeType;
        public final TextView useState;
        public final TextView delete;
        public Bicycle mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            bikeType = (TextView) view.findViewById(R.id.bike_type);
            platNo = (TextView) view.findViewById(R.id.platno);
            addTime = (TextView) view.findViewById(R.id.add_time);
            imgBike = (ImageView) view.findViewById(R.id.img_bike);
            useState = (TextView) view.findViewById(R.id.use_state);
            delete = (TextView) view.findViewById(R.id.delete);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + platNo.getText() + "'";
        }
    }

    /**
     * activeBicycle receives the row's current item when a selectable state label is tapped.
     */
    public interface OnSelectedChangeListener {
        void onSelectedNumberChange(int size);

        void activeBicycle(Bicycle bicycle);
    }
}
