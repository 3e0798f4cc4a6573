/*
 * Fills a GridView with the time slots of one day, each cell showing the slot's display time and a
 * status dot. Cells are reused through convertView, and a ViewHolder kept in the view's tag means
 * findViewById runs only when a cell is first inflated. updateSlot replaces one entry in the
 * caller's list and redraws the grid.
 */
package bradafen.android.appointmentmanager.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import bradafen.android.appointmentmanager.R;
import bradafen.android.appointmentmanager.models.Slot;

public class SpecialDaySlotsGridViewAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<Slot> mSlotsList;

    private class ViewHolder {
        protected TextView textViewTitle;
        protected TextView textViewSlotStatus;
    }

    public SpecialDaySlotsGridViewAdapter(Context c, ArrayList<Slot> list) {
        mContext = c;
        mSlotsList = list;
    }

    /**
     * position must be from 0 to size minus one. BaseAdapter offers no single-item refresh, so the
     * whole grid is redrawn.
     */
    public void updateSlot(Slot slot, int position) {
        mSlotsList.set(position, slot);
        notifyDataSetChanged();
    }

    public int getCount() {
        return mSlotsList.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    @SuppressLint("InflateParams")
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder holder;

        // A null convertView means a brand new cell, so its holder is created and stored in the
        // tag. A reused cell already carries the holder it got when first inflated.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.slot_item, parent, false);

            holder = new ViewHolder();
            holder.textViewTitle = (TextView) convertView.findViewById(R.id.slot_time);
            holder.textViewSlotStatus = (TextView) convertView.findViewById(R.id.status_dot);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Slot slot = mSlotsList.get(position);

        // Only status 1 shows the green dot and black text; any other value gets grey for both.
        // Both branches set both views so a reused cell drops its old look.
        if (slot.getSlotStatus() == 1) {
            holder.textViewSlotStatus.setBackgroundResource(R.drawable.circle_light_green);
            holder.textViewTitle.setTextColor(Color.BLACK);
        } else {
            holder.textViewSlotStatus.setBackgroundResource(R.drawable.circle_grey);
            holder.textViewTitle.setTextColor(Color.GRAY);
        }

        holder.textViewTitle.setText(slot.getUserSlotTime());

        return convertView;

    }
}
