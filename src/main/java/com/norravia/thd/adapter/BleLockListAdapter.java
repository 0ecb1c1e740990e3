/*
 * Lists lock devices in a RecyclerView with a fixed row layout, and CommonAdapter calls convert to
 * fill one row with a label and the MAC address of the element's bleDevice.
 */
package com.norravia.thd.adapter;

import android.content.Context;
import android.widget.TextView;

import com.norravia.thd.R;
import com.norravia.thd.bean.BleLockDevice;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;

public class BleLockListAdapter extends CommonAdapter<BleLockDevice> {

    public BleLockListAdapter(Context context, List<BleLockDevice> mDatas) {
        super(context, R.layout.item_ble_lock_device, mDatas);
    }

    @Override
    protected void convert(ViewHolder holder, BleLockDevice lockDevice, int position) {
        TextView nameTV = holder.getView(R.id.nameTV);
        TextView macTV = holder.getView(R.id.macTV);

        // The label uses devNum first. Only a null devNum falls back to the trimmed bleDevice
        // name, so an empty but non-null devNum shows as a blank label.
        String devNum = lockDevice.devNum;
        if (devNum == null) {
            devNum = lockDevice.bleDevice.getName().trim();
        }
        nameTV.setText(devNum);
        macTV.setText(lockDevice.bleDevice.getMac());
    }
}
