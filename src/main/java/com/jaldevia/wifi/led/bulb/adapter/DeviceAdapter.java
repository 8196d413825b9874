/*
 * Shows each stored bulb as a one-line list row whose text is the bulb's name.
 */
package com.jaldevia.wifi.led.bulb.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldevia.wifi.led.bulb.BulbDevice;

import java.util.List;

// Lists the stored bulbs by name.
public class DeviceAdapter extends ArrayAdapter<BulbDevice> {

    public DeviceAdapter(Context context, List<BulbDevice> devices, ListView listView, DeviceAdapter previousAdapter) {
        super(context, android.R.layout.simple_list_item_1, devices);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // simple_list_item_1 is a single TextView. The superclass fills it with the item's
        // toString, which the name then replaces.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).getName());
        return view;
    }
}
