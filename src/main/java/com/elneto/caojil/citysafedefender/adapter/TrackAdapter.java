/*
 * Lists recorded tracks in a RecyclerView. Each row shows the start and end places, the start
 * time, the duration in minutes and the distance in km, and a click hands the track to the
 * fragment's listener. When a track has no start place name, the row shows its raw coordinates and
 * starts a reverse geocode of the start point, whose result is only logged.
 */
package com.elneto.caojil.citysafedefender.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.elneto.caojil.citysafedefender.R;
import com.elneto.caojil.citysafedefender.data.Track;
import com.elneto.caojil.citysafedefender.fragment.TrackFragment;
import com.elneto.caojil.citysafedefender.utils.LogUtils;
import com.elneto.caojil.citysafedefender.utils.Utils;

import java.util.List;

public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.ViewHolder> {

    /**
     * Supplied by the caller; the adapter only reads it, by position and size.
     */
    private final List<Track> tracks;
    private final TrackFragment.OnTrackFragmentInteractionListener listener;

    public TrackAdapter(List<Track> tracks, TrackFragment.OnTrackFragmentInteractionListener listener) {
        this.tracks = tracks;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.track_list_item, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Builds a GeoCoder, registers a listener, asks for the address of the track's start point and
     * then calls destroy(). The start coordinates are strings parsed with Double.parseDouble, so a
     * non-numeric value throws NumberFormatException here while binding.
     */
    private void reverseGeocodeStart(final Track track) {
        GeoCoder geoCoder = GeoCoder.newInstance();
        geoCoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
            @Override
            public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {
                if (geoCodeResult == null || geoCodeResult.error != SearchResult.ERRORNO.NO_ERROR) {
                } else {

                }
            }

            @Override
            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
                // Only a non-null result with NO_ERROR is logged; the row's text is not touched
                // from here.
                if (reverseGeoCodeResult == null || reverseGeoCodeResult.error != SearchResult.ERRORNO.NO_ERROR) {
                } else {

                    LogUtils.debugPrint("onGetReverseGeoCodeResult ===getAddress===="+reverseGeoCodeResult.getAddress());
                }
            }
        });

        geoCoder.reverseGeoCode(new ReverseGeoCodeOption()
                .location(new LatLng(Double.parseDouble(track.getBeginLat()), Double.parseDouble(track.getBeginLng()))));
        
        geoCoder.destroy();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = tracks.get(position);
        // Without a place name the row falls back to "lng,lat" with longitude first, e.g.
        // 116.40,39.91. This bind then starts a reverse geocode, and that repeats on each bind
        // while the name stays empty.
        if(TextUtils.isEmpty(holder.mItem.getBeginPosition())) {
            holder.startPosition.setText(holder.mItem.getBeginLng() + "," + holder.mItem.getBeginLat());
            reverseGeocodeStart(holder.mItem);
        } else {
            holder.startPosition.setText(holder.mItem.getBeginPosition());
        }
        // The end point uses the same fallback but starts no geocode.
        if(TextUtils.isEmpty(holder.mItem.getEndPosition())) {
            holder.endPosition.setText(holder.mItem.getEndLng() + "," + holder.mItem.getEndLat());
        } else {
            holder.endPosition.setText(holder.mItem.getEndPosition());
        }
        // Same-day tracks show only the clock time; older ones also show the month and day.
        if(Utils.isInOneDay(System.currentTimeMillis(), holder.mItem.getBeginTime())) {
            holder.time.setText(DateFormat.format("kk:mm:ss", holder.mItem.getBeginTime()));
        } else {
            holder.time.setText(DateFormat.format("MM-dd kk:mm:ss", holder.mItem.getBeginTime()));
        }
        // Converts milliseconds to whole minutes by integer division: 150000 ms gives 2, and
        // anything under 60000 ms shows 0.
        holder.duration.setText(String.valueOf((holder.mItem.getEndTime() - holder.mItem.getBeginTime()) / 60 / 1000));
        // Distance is shown as stored, with "km" appended and no rounding.
        holder.distance.setText(holder.mItem.getDistance() + "km");

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored when no listener was given.
                if (null != listener) {
                    listener.onTrackFragmentInteraction(holder.mItem);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return tracks.size();
    }

    /**
     * Holds the row's text views, found once. mItem is the track bound last, and the click handler
     * reads it.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView startPosition;
        public final TextView endPosition;
        public final TextView time;
        public final TextView duration;
        public final TextView distance;
        public Track mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            startPosition = (TextView) view.findViewById(R.id.start_position);
            endPosition = (TextView) view.findViewById(R.id.end_position);
            time = (TextView) view.findViewById(R.id.time);
            duration = (TextView) view.findViewById(R.id.duration);
            distance = (TextView) view.findViewById(R.id.distance);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + startPosition.getText() + "'";
        }
    }
}
