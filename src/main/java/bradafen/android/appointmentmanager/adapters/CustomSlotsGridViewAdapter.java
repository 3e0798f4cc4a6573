/*
 * Feeds a grid with one cell per Slot, showing the slot's time and a status dot whose colour
 * depends on whether the status equals 1. getView reuses recycled cells through a ViewHolder kept
 * in the view's tag, and updateSlots swaps the list contents and asks the grid to redraw.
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

public class CustomSlotsGridViewAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<Slot> mSlotsList;

    public CustomSlotsGridViewAdapter(Context c, ArrayList<Slot> slots) {
        mContext = c;
        mSlotsList = slots;
    }

    /**
     * Clears and refills the list instance given to the constructor instead of replacing it, so
     * the caller's list changes too. notifyDataSetChanged makes the grid call getCount and getView
     * again.
     */
    public void updateSlots(ArrayList<Slot> slots) {
        mSlotsList.clear();
        mSlotsList.addAll(slots);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mSlotsList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Caches the two child views so a recycled cell needs no second findViewById.
     */
    private class ViewHolder {
        protected TextView textViewTitle;
        protected TextView textViewSlotStatus;

    }


    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewHolder viewHolder;

        if (convertView == null) {
            // set up the ViewHolder
            convertView = inflater.inflate(R.layout.slot_item, parent, false);

            viewHolder = new ViewHolder();

            viewHolder.textViewTitle = (TextView) convertView.findViewById(R.id.slot_time);
            viewHolder.textViewSlotStatus = (TextView) convertView.findViewById(R.id.status_dot);

            // store the holder with the view.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }


        Slot slot = mSlotsList.get(position);

        // Both branches set the background and the text colour because a recycled cell keeps the
        // look of the slot it last showed. Status 1 gives a green dot and black text; any other
        // value gives a grey dot and grey text.
        if (slot.getSlotStatus() == 1) {
            viewHolder.textViewSlotStatus.setBackgroundResource(R.drawable.circle_light_green);
            viewHolder.textViewTitle.setTextColor(Color.BLACK);
        } else {
            viewHolder.textViewSlotStatus.setBackgroundResource(R.drawable.circle_grey);
            viewHolder.textViewTitle.setTextColor(Color.GRAY);
        }

        viewHolder.textViewTitle.setText(slot.getUserSlotTime());

        return convertView;
    }

}
