/*
 * Shows one row per week day with an open/closed switch, start and end time buttons and a summary
 * of selected break times, and passes switch changes and button taps to the hosting activity
 * through OnWeekDayActionListener. The switch writes the working flag directly onto the WeekDay
 * model before the listener is called, so the caller's list already holds the new state. Tapping
 * the switch's header toggles the panel of time buttons, but only while the day is open, and does
 * not touch the model. The holder only finds views; every listener is attached in
 * onBindViewHolder.
 */
package bradafen.android.appointmentmanager.adapters;

import android.graphics.Color;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;

import bradafen.android.appointmentmanager.R;
import bradafen.android.appointmentmanager.models.BreakTime;
import bradafen.android.appointmentmanager.models.WeekDay;

/**
 * Adapter for weekly working hours. The list, activity and listener belong to each instance.
 */
public class WeekDaysRecyclerAdapter extends RecyclerView.Adapter<WeekDaysRecyclerAdapter.DataObjectHolder> {
    private ArrayList<WeekDay> mDataSet;
    private AppCompatActivity mContext;
    private OnWeekDayActionListener onWeekDayActionListener;

    public void clearData() {
        mDataSet.clear(); // clear list
        notifyDataSetChanged(); // let your adapter know about the changes and reload view.
    }

    /**
     * Static because it holds only views. The listeners set in onBindViewHolder capture the holder
     * and the model they need.
     */
    public static class DataObjectHolder extends RecyclerView.ViewHolder {
        protected RelativeLayout switchLayout;
        protected TextView dayLabel;
        protected TextView dayStatus;
        protected Switch daySwitch;

        protected LinearLayout mActionLayout;

        protected Button startTimeButton;
        protected Button endTimeButton;
        protected Button breakTimeButton;

        public DataObjectHolder(View itemView) {
            super(itemView);

            switchLayout = (RelativeLayout) itemView.findViewById(R.id.switch_layout);
            dayLabel = (TextView) itemView.findViewById(R.id.weekday);
            dayStatus = (TextView) itemView.findViewById(R.id.day_status);
            daySwitch = (Switch) itemView.findViewById(R.id.on_off_switch);

            mActionLayout = (LinearLayout) itemView.findViewById(R.id.action_layout);

            startTimeButton = (Button) itemView.findViewById(R.id.start_time_button);
            endTimeButton = (Button) itemView.findViewById(R.id.end_time_button);
            breakTimeButton = (Button) itemView.findViewById(R.id.break_time_button);
        }
    }

    /**
     * A context that is not an OnWeekDayActionListener fails here with a ClassCastException naming
     * it.
     */
    public WeekDaysRecyclerAdapter(ArrayList<WeekDay> myDataset, AppCompatActivity context) {
        mDataSet = myDataset;
        mContext = context;

        try {
            onWeekDayActionListener = (OnWeekDayActionListener) mContext;

        } catch (ClassCastException e) {
            throw new ClassCastException(mContext.toString()
                    + " must implement OnWeekDayActionListener");
        }
    }

    @Override
    public DataObjectHolder onCreateViewHolder(ViewGroup parent,
                                               int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.weekday_item, parent, false);

        DataObjectHolder dataObjectHolder = new DataObjectHolder(view);

        return dataObjectHolder;
    }

    @Override
    public void onBindViewHolder(final DataObjectHolder holder, int position) {
        final WeekDay dayModel = mDataSet.get(position);

        holder.dayLabel.setText(dayModel.getWeekDay());

        // A recycled row still holds the listener of the day it showed before, which must not
        // hear the switch being set for this day.
        holder.daySwitch.setOnCheckedChangeListener(null);
        // Only the value 1 counts as working; any other value shows the closed text and colour
        // with the switch off.
        if(dayModel.getIsWorking() == 1) {
            holder.daySwitch.setChecked(true);
            holder.dayStatus.setText(mContext.getString(R.string.label_open));
            holder.dayStatus.setTextColor(Color.parseColor("#03A7E9"));
        } else {
            holder.dayStatus.setText(mContext.getString(R.string.label_closed));
            holder.dayStatus.setTextColor(Color.parseColor("#DEDEDE"));
            holder.daySwitch.setChecked(false);
        }

        // The user-formatted start and end times are shown as given by the model.
        holder.startTimeButton.setText(dayModel.getUserStartTime());
        holder.endTimeButton.setText(dayModel.getUserEndTime());

        // For example, with selected breaks A and B the loop builds the label, " - ", then "A, B,
        // ". Breaks that are not selected are skipped.
        String breakTimes = mContext.getString(R.string.label_break_times) + " - ";
        boolean breakTimeAvail = false;
        for (int i = 0; i < dayModel.getBreakTimesList().size(); i++) {
            BreakTime breakTime = (BreakTime) dayModel.getBreakTimesList().get(i);
            if (breakTime.isSelected()) {
                breakTimeAvail = true;
                breakTimes += breakTime.getUserBreakSlot() + ", ";
            }
        }

        // Drops the trailing comma and space, giving the label, " - A, B". With no selected break,
        // the button shows the add-break prompt instead.
        if (breakTimeAvail) {
            breakTimes = breakTimes.substring(0, breakTimes.length() - 2);
        } else {
            breakTimes = mContext.getString(R.string.label_add_break_times);
        }

        holder.breakTimeButton.setText(breakTimes);

        // Set after setChecked, so binding never triggers it. It runs on later changes: it updates
        // the model's flag, shows or hides the panel, then reports the position at that moment.
        // Binding itself sets only the switch and status text; the panel's visibility is changed
        // only here and by the header tap.
        holder.daySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    dayModel.setIsWorking(1);
                    holder.mActionLayout.setVisibility(View.VISIBLE);
                } else {
                    dayModel.setIsWorking(0);
                    holder.mActionLayout.setVisibility(View.GONE);
                }
                onWeekDayActionListener.onDayOpenCloseButtonTapped(holder.getAdapterPosition(), dayModel);
            }
        });

        // On a closed day this tap does nothing, so the panel cannot be opened until the switch is
        // turned on.
        holder.switchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(holder.daySwitch.isChecked()) {
                    if(holder.mActionLayout.getVisibility() == View.VISIBLE) {
                        holder.mActionLayout.setVisibility(View.GONE);
                    } else {
                        holder.mActionLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // For the start, end and break buttons, the position is read at tap time and the model is
        // the one captured at bind.
        holder.startTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onWeekDayActionListener.onStartTimeButtonTapped(holder.getAdapterPosition(), view, dayModel);
            }
        });

        holder.endTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onWeekDayActionListener.onEndTimeButtonTapped(holder.getAdapterPosition(), view, dayModel);
            }
        });

        holder.breakTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onWeekDayActionListener.onBreakTimeButtonTapped(holder.getAdapterPosition(), view, dayModel);
            }
        });
    }

    /**
     * index must be from 0 to size inclusive; size appends.
     */
    public void addItem(WeekDay dataObj, int index) {
        mDataSet.add(index, dataObj);
        notifyItemInserted(index);
    }

    /**
     * index must be from 0 to size minus one.
     */
    public void deleteItem(int index) {
        mDataSet.remove(index);
        notifyItemRemoved(index);
    }

    public void updateItem(int index, WeekDay weekDay) {
        mDataSet.set(index, weekDay);
        // The payload is ignored by the two-argument onBindViewHolder, so the whole row is
        // rebound.
        notifyItemChanged(index, weekDay);
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    /**
     * Implemented by the activity given to the constructor. The open/close callback comes after
     * the model's flag has already changed.
     */
    public interface OnWeekDayActionListener {
        void onDayOpenCloseButtonTapped(int position, WeekDay dayModel);
        void onStartTimeButtonTapped(int position, View view, WeekDay dayModel);
        void onEndTimeButtonTapped(int position, View view, WeekDay dayModel);
        void onBreakTimeButtonTapped(int position, View view, WeekDay dayModel);
    }
}
