/*
 * Shows SMS templates in a RecyclerView, one row per template with its title and a delete button,
 * and passes row taps and delete taps to the hosting activity, which must implement
 * OnTemplateActionListener. The adapter keeps the caller's ArrayList by reference, so addItem,
 * deleteItem and updateItem change that same list and then tell the RecyclerView which positions
 * changed.
 */
package bradafen.android.appointmentmanager.adapters;

import android.graphics.Color;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

import bradafen.android.appointmentmanager.R;
import bradafen.android.appointmentmanager.models.SMSTemplate;

/**
 * Adapter for SMS templates. The list, activity and listener belong to the adapter, and each
 * DataObjectHolder reads them from the adapter that made it.
 */
public class SMSTemplatesRecyclerAdapter extends RecyclerView.Adapter<SMSTemplatesRecyclerAdapter.DataObjectHolder> {
    private ArrayList<SMSTemplate> mDataSet;
    private AppCompatActivity mContext;
    private OnTemplateActionListener onTemplateActionListener;

    /**
     * Empties the caller's list itself, not a copy, then redraws every row.
     */
    public void clearData() {
        mDataSet.clear(); // clear list
        notifyDataSetChanged(); // let your adapter know about the changes and reload view.
    }

    /**
     * Not static, so onClick can reach the enclosing adapter's list and listener.
     */
    public class DataObjectHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        protected TextView titleLabel;
        protected ImageButton deleteButton;

        public DataObjectHolder(View itemView) {
            super(itemView);
            titleLabel = (TextView) itemView.findViewById(R.id.template_title);
            deleteButton = (ImageButton) itemView.findViewById(R.id.delete_button);
            // The whole row is the tap target for the template; the delete button gets its own
            // listener in onBindViewHolder.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The template is looked up by the holder's current adapter position, so taps follow
            // inserts and removals made after binding. A row being removed has no position and
            // no template.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            SMSTemplate template = mDataSet.get(getAdapterPosition());
            onTemplateActionListener.onTemplateItemTapped(template);
        }
    }

    /**
     * The activity is also the listener. One that does not implement OnTemplateActionListener
     * fails here with a ClassCastException naming it, rather than at the first tap.
     */
    public SMSTemplatesRecyclerAdapter(ArrayList<SMSTemplate> myDataSet, AppCompatActivity context) {
        mDataSet = myDataSet;
        mContext = context;
        try {
            onTemplateActionListener = (OnTemplateActionListener) mContext;

        } catch (ClassCastException e) {
            throw new ClassCastException(mContext.toString()
                    + " must implement OnTemplateActionListener");
        }
    }

    @Override
    public DataObjectHolder onCreateViewHolder(ViewGroup parent,
                                               int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.sms_template_item, parent, false);

        DataObjectHolder dataObjectHolder = new DataObjectHolder(view);

        return dataObjectHolder;
    }

    @Override
    public void onBindViewHolder(final DataObjectHolder holder, int position) {
        final SMSTemplate template = mDataSet.get(position);

        holder.titleLabel.setText(template.getTemplateTitle());

        // Templates with getIsUsed above zero lose the delete button and get a fixed highlight
        // colour; others show black text and the button. Both branches set both properties because
        // a recycled holder keeps the previous row's state.
        if(template.getIsUsed() > 0) {
            holder.deleteButton.setVisibility(View.GONE);
            holder.titleLabel.setTextColor(Color.parseColor("#303F9F"));
        } else {
            holder.titleLabel.setTextColor(Color.BLACK);
            holder.deleteButton.setVisibility(View.VISIBLE);
        }

        // A new listener is set on every bind. The position is read when the button is tapped, but
        // the template is the one captured at bind time.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTemplateActionListener.onTemplateDeleteButtonTapped(holder.getAdapterPosition(), view, template);
            }
        });
    }

    /**
     * index must be from 0 to size inclusive or ArrayList throws IndexOutOfBoundsException; index
     * equal to size appends.
     */
    public void addItem(SMSTemplate dataObj, int index) {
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

    public void updateItem(int index, SMSTemplate template) {
        mDataSet.set(index, template);
        // The template goes as a payload, but only the two-argument onBindViewHolder is
        // overridden, so the default payload version rebinds the whole row.
        notifyItemChanged(index, template);
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    /**
     * Implemented by the activity given to the constructor.
     */
    public interface OnTemplateActionListener {
        void onTemplateItemTapped(SMSTemplate template);
        void onTemplateDeleteButtonTapped(int position, View view, SMSTemplate template);
    }
}
