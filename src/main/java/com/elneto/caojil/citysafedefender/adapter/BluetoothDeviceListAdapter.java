/*
 * BaseAdapter that lists Bluetooth devices, showing each one's name and address next to a
 * checkbox. The selection is stored in the ListView's checked-item state, not in the rows, so it
 * survives view recycling. Inflated child views are cached in a holder kept in the row's tag.
 */
package com.elneto.caojil.citysafedefender.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.elneto.caojil.citysafedefender.R;

import java.util.List;

public class BluetoothDeviceListAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater = null;
	private List<BluetoothDevice> devices = null;

	public BluetoothDeviceListAdapter(Context context,
			List<BluetoothDevice> devices) {
		this.context = context;
		this.devices = devices;
		inflater = LayoutInflater.from(this.context);
	}

	@Override
	public int getCount() {
		return devices.size();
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
		DeviceViewHolder viewHolder;
		// A new row is inflated only when there is no recycled view; otherwise the cached holder
		// is read back from the tag.
		if (convertView == null) {
			viewHolder = new DeviceViewHolder();
			convertView = inflater.inflate(R.layout.list_item_bluetoothdevice,
					null);
			viewHolder.nameView = (TextView) convertView.findViewById(R.id.name);
			viewHolder.addressView = (TextView) convertView
					.findViewById(R.id.address);
			viewHolder.checkBox = (CheckBox) convertView
					.findViewById(R.id.choosed);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (DeviceViewHolder) convertView.getTag();
		}

		// The parent must be a ListView; the cast fails for any other container.
		final ListView listView = (ListView) parent;
		BluetoothDevice device = devices.get(position);
		viewHolder.nameView.setText(device.getName());
		viewHolder.addressView.setText(device.getAddress());
		// The listener is replaced on every bind so it writes to the position the row now shows.
		// It is set before setChecked, so that call writes the same value straight back.
		viewHolder.checkBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(
							CompoundButton buttonView, boolean isChecked) {
						listView.setItemChecked(position, isChecked);
					}
				});
		// A recycled checkbox shows the checked state of the position it now holds.
		viewHolder.checkBox.setChecked(listView.isItemChecked(position));
		return convertView;
	}

	class DeviceViewHolder {
		TextView nameView;
		TextView addressView;
		CheckBox checkBox;
	}
}
