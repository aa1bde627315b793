/*
 * Feeds a ListView with one row per TaskTag, showing its id, a search-state text and a checkbox
 * that mirrors the ListView's own checked state. Rows are recycled through a TagItemHolder stored
 * as the view's tag. Each bind rewires the checkbox so that its changes go back to setItemChecked
 * for the row now shown.
 */
package com.elneto.caojil.citysafedefender.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.elneto.caojil.citysafedefender.R;
import com.elneto.caojil.citysafedefender.data.BlacklistJoinOwnerInfo;
import com.elneto.caojil.citysafedefender.data.TaskTag;

import java.util.List;

public class TaskTagListAdapter extends BaseAdapter  {  
    private Context context;
    /**
     * The list whose choice mode and checked positions drive the checkboxes.
     */
    private ListView listView;

    private LayoutInflater inflater=null;
    private List<TaskTag> tags = null;

    public  TaskTagListAdapter(Context context, ListView listView, List<TaskTag> tags) {
        this.context=context;
        this.listView = listView;
        this.tags = tags;
        inflater=LayoutInflater.from(this.context);
    }

    @Override  
    public int getCount() {
        return this.tags.size();
    }

    @Override  
    public Object getItem(int position) {
        return null;  
    }

    @Override  
    public long getItemId(int position) {
        return 0;  
    }

    @Override  
    public View getView(final int position, View convertView, ViewGroup parent) {
        TagItemHolder holder = null;
        // Only a fresh view does the findViewById lookups; recycled views reuse the holder kept in
        // their tag.
        if(convertView == null) {
            holder = new TagItemHolder();
            convertView=inflater.inflate(R.layout.list_item_tag_task, null);
            holder.tagIdView = (TextView)convertView.findViewById(R.id.tag_id);
            holder.userNameView = (TextView)convertView.findViewById(R.id.user_name);
            holder.searchStateView = (TextView)convertView.findViewById(R.id.search_state);
            holder.operationStateView = (TextView)convertView.findViewById(R.id.operation_state);
            holder.choiceCheckBox = (CheckBox)convertView.findViewById(R.id.choice_state);
            convertView.setTag(holder);
        } else {
            holder = (TagItemHolder)convertView.getTag();
        }

        // The listener is replaced on every bind, before setChecked below. A recycled checkbox
        // therefore reports to its new position and not to the one it showed before.
        holder.choiceCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                listView.setItemChecked(position, isChecked);
            }
        });
        TaskTag tag = this.tags.get(position);
		holder.tagIdView.setText(String.valueOf(tag.id));
        // Flag 0 reads "finded" and anything else "none". A non-null blackInfo then overwrites
        // this text with its state, and a state outside the listed cases leaves the flag text in
        // place.
        holder.searchStateView.setText(tag.flag == 0 ? "finded" : "none");

        if (tag.blackInfo != null) {
            switch (tag.blackInfo.getState()) {
                case BlacklistJoinOwnerInfo.STATE_NORMAL:
                    holder.searchStateView.setText(R.string.normal);
                    break;
                case BlacklistJoinOwnerInfo.STATE_APOINTED:
                    holder.searchStateView.setText(R.string.apointed);
                    break;
                case BlacklistJoinOwnerInfo.STATE_FINDER_ACCEPT:
                    holder.searchStateView.setText(R.string.accept);
                    break;
                case BlacklistJoinOwnerInfo.STATE_FOUND:
                    holder.searchStateView.setText(R.string.found);
                    break;
                case BlacklistJoinOwnerInfo.STATE_FINISH:
                    holder.searchStateView.setText(R.string.finish);
                    break;
                case BlacklistJoinOwnerInfo.STATE_OVER_TIME:
                    holder.searchStateView.setText(R.string.over_time);
                    break;
            }
        }

        // Checkboxes are shown only in CHOICE_MODE_MULTIPLE_MODAL, and then take their checked
        // state from the ListView.
        if(listView.getChoiceMode() == AbsListView.CHOICE_MODE_MULTIPLE_MODAL) {
            holder.choiceCheckBox.setVisibility(View.VISIBLE);
            holder.choiceCheckBox.setChecked(listView.isItemChecked(position));
        }
        
        return convertView;  
    }  
 
    /**
     * Caches the row's child views so getView skips repeated lookups on recycled rows.
     */
    class TagItemHolder {
        TextView tagIdView;
        TextView userNameView;
        TextView searchStateView;
        TextView operationStateView;
        CheckBox choiceCheckBox;
    }  
}
