/*
 * Backs the bulb spinner. The closed spinner always shows row 0's title. Each later drop-down row
 * is a check box whose changes go both into its SpinnerItem and into the shared selection array.
 */
package com.jaldevia.wifi.led.bulb.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.jaldevia.wifi.led.bulb.SpinnerItem;

import java.util.ArrayList;

// The bulbs spinner: row 0 is the heading, each further row a bulb with a check box.
// Checking row i selects bulb i - 1 in the selection array that MainActivity holds.
public class SpinnerAdapter extends ArrayAdapter<SpinnerItem> {
    /**
     * Kept by reference, so each tick writes straight into the caller's array, which needs one
     * slot per bulb row.
     */
    private int[] selection;

    public SpinnerAdapter(Context context, int resource, ArrayList<SpinnerItem> items, int[] selection) {
        super(context, resource, items);
        this.selection = selection;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView heading = new TextView(getContext());
        heading.setText(getItem(0).getTitle());
        return heading;
    }

    @Override
    public View getDropDownView(final int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            return getView(position, convertView, parent);
        }
        CheckBox checkBox = new CheckBox(getContext());
        checkBox.setText(getItem(position).getTitle());
        // The state is set before the listener is attached, so showing a saved tick causes no
        // write.
        checkBox.setChecked(getItem(position).isChecked());
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getItem(position).setChecked(isChecked);
                // Row 1 is the first bulb, so it writes selection[0].
                selection[position - 1] = isChecked ? 1 : 0;
            }
        });
        return checkBox;
    }
}
