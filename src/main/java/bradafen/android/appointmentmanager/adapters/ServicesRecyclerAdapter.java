/*
 * Lists appointment services in a RecyclerView, each row with a colour swatch, name, duration,
 * cost and description, and sends row, edit, delete and favourite taps to the hosting activity
 * through OnServiceActionListener. When built with the calendar flag set, rows hide the
 * edit/delete panel and the favourite star, so only the row tap remains. The favourite star is
 * handled here first: it flips the flag on the model, writes it through the database adapter,
 * redraws all rows, and only then tells the listener.
 */
package bradafen.android.appointmentmanager.adapters;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import bradafen.android.appointmentmanager.AppController;
import bradafen.android.appointmentmanager.R;
import bradafen.android.appointmentmanager.models.AppConstants;
import bradafen.android.appointmentmanager.models.AppointmentService;
import bradafen.android.appointmentmanager.models.Utilities;

/**
 * Adapter for appointment services. The list, activity, calendar flag, listener, mDbAdapter and
 * mSharedPrefs belong to each instance, and each DataObjectHolder reads them from the adapter that
 * made it.
 */
public class ServicesRecyclerAdapter extends RecyclerView.Adapter<ServicesRecyclerAdapter.DataObjectHolder> {
    private ArrayList<AppointmentService> mDataSet;
    private AppCompatActivity mContext;
    /**
     * Set from the constructor's starter argument; true hides the action controls on every row.
     */
    private boolean mStartedByCalendar;
    private OnServiceActionListener onServiceActionListener;
    /**
     * Used only by the favourite button, opened and closed around each write.
     */
    private AppointmentManagerDatabase mDbAdapter;
    private SharedPreferences mSharedPrefs;

    /**
     * Empties the caller's list itself and redraws every row.
     */
    public void clearData() {
        mDataSet.clear(); // clear list
        notifyDataSetChanged(); // let your adapter know about the changes and reload view.
    }

    public class DataObjectHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        protected TextView colorLabel;
        protected TextView nameLabel;
        protected TextView durationLabel;
        protected TextView costLabel;
        protected TextView descLabel;

        protected LinearLayout mActionLayout;

        protected Button editButton;
        protected Button deleteButton;

        protected ImageButton favButton;

        public DataObjectHolder(View itemView) {
            super(itemView);
            colorLabel = (TextView) itemView.findViewById(R.id.service_color);
            nameLabel = (TextView) itemView.findViewById(R.id.appointment_service);
            durationLabel = (TextView) itemView.findViewById(R.id.duration);
            costLabel = (TextView) itemView.findViewById(R.id.cost);
            descLabel = (TextView) itemView.findViewById(R.id.note);

            mActionLayout = (LinearLayout) itemView.findViewById(R.id.action_layout);

            editButton = (Button) itemView.findViewById(R.id.edit_button);
            deleteButton = (Button) itemView.findViewById(R.id.delete_button);

            favButton = (ImageButton) itemView.findViewById(R.id.fav_button);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // A row being removed has no position and no service.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            AppointmentService service = mDataSet.get(getAdapterPosition());
            onServiceActionListener.onServiceItemTapped(service);
        }
    }

    /**
     * starter becomes mStartedByCalendar, and db is used only for favourite writes. As with the
     * other adapters, a context that is not an OnServiceActionListener fails here with a
     * ClassCastException.
     */
    public ServicesRecyclerAdapter(ArrayList<AppointmentService> myDataset, AppCompatActivity context,
                                   boolean starter, AppointmentManagerDatabase db) {
        mDataSet = myDataset;
        mContext = context;
        mStartedByCalendar = starter;
        mDbAdapter = db;

        // Kept for reading the currency symbol on each bind.
        mSharedPrefs = AppController.getInstance().getPrefsManager();

        try {
            onServiceActionListener = (OnServiceActionListener) mContext;

        } catch (ClassCastException e) {
            throw new ClassCastException(mContext.toString()
                    + " must implement OnServiceActionListener");
        }
    }

    @Override
    public DataObjectHolder onCreateViewHolder(ViewGroup parent,
                                               int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.service_item, parent, false);

        DataObjectHolder dataObjectHolder = new DataObjectHolder(view);

        return dataObjectHolder;
    }

    @Override
    public void onBindViewHolder(final DataObjectHolder holder, int position) {
        final AppointmentService serviceModel = mDataSet.get(position);

        // getColor must be a string Color.parseColor accepts, such as a hash followed by hex
        // digits; anything else throws IllegalArgumentException during binding.
        holder.colorLabel.setBackgroundColor(Color.parseColor(serviceModel.getColor()));

        String service = serviceModel.getServiceName();
        // A service named Other, in any letter case, shows the localised label with a blank line
        // above and below. It also hides the duration here and the delete button further down.
        if(service.equalsIgnoreCase("Other")) {
            service = "\n" + mContext.getString(R.string.label_other) + "\n";
        }
        holder.nameLabel.setText(service);

        // To format the duration nicely
        if(serviceModel.getServiceName().equalsIgnoreCase("Other")) {
            holder.durationLabel.setVisibility(View.GONE);
        } else {
            // The formatted duration and the timed-service label are joined with no separator
            // added.
            String formattedDuration = Utilities.getFormatterDuration(serviceModel.getDuration(), mContext);
            holder.durationLabel.setText(formattedDuration + mContext.getString(R.string.label_timed_service));
            holder.durationLabel.setVisibility(View.VISIBLE);
        }

        // Only the exact string "0" hides the cost. Any other value, for example "25" with no
        // symbol stored, shows as the default symbol, a space, then 25.
        if(!serviceModel.getCost().equals("0")) {
            holder.costLabel.setText(mSharedPrefs.getString(AppConstants.CURRENCY_SYMBOL,"¥") + " " + serviceModel.getCost());
            holder.costLabel.setVisibility(View.VISIBLE);
        } else {
            holder.costLabel.setVisibility(View.GONE);
        }

        // A null or empty description hides the line, so no blank gap is left.
        if(serviceModel.getDescription()==null || serviceModel.getDescription().length()==0) {
            holder.descLabel.setVisibility(View.GONE);
        } else {
            holder.descLabel.setText(serviceModel.getDescription());
            holder.descLabel.setVisibility(View.VISIBLE);
        }

        // Hide action layout if the serviceModel is loaded by calendar activity
        if(mStartedByCalendar) {
            holder.mActionLayout.setVisibility(View.GONE);
            holder.favButton.setVisibility(View.GONE);
        } else {
            holder.mActionLayout.setVisibility(View.VISIBLE);
            holder.favButton.setVisibility(View.VISIBLE);
        }

        // The star icon is set on every bind from the stored flag, since a recycled holder may
        // show another service's icon.
        if(serviceModel.getIsFavourite() > 0) {
            holder.favButton.setImageResource(R.drawable.ic_action_fav);
        } else {
            holder.favButton.setImageResource(R.drawable.ic_action_un_fav);
        }

        // Used services and Other cannot be deleted; editing stays available for both.
        if ((serviceModel.getIsUsed() > 0) || (serviceModel.getServiceName().equalsIgnoreCase("Other"))) {
            holder.deleteButton.setVisibility(View.GONE);
        } else {
            holder.deleteButton.setVisibility(View.VISIBLE);
        }

        // For edit and delete, the position is read at tap time and the model is the one captured
        // at bind.
        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onServiceActionListener.onServiceEditButtonTapped(holder.getAdapterPosition(), view, serviceModel);
            }
        });

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onServiceActionListener.onServiceDeleteButtonTapped(holder.getAdapterPosition(), view, serviceModel);
            }
        });

        holder.favButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stamps the model's date with the current date-time before the model is handed to
                // editFavoriteStatus.
                serviceModel.setDate(AppController.getInstance().getCurrentDateTime());

                // Toggles between 0 and 1 and swaps the icon right away. The toast appears only
                // when a service becomes a favourite.
                if(serviceModel.getIsFavourite() > 0) {
                    serviceModel.setIsFavourite(0);
                    holder.favButton.setImageResource(R.drawable.ic_action_un_fav);
                } else {
                    serviceModel.setIsFavourite(1);
                    holder.favButton.setImageResource(R.drawable.ic_action_fav);
                    Toast.makeText(mContext, R.string.alert_home_shortcut_appear, Toast.LENGTH_SHORT).show();
                }

                // The database is opened and closed around this single write.
                mDbAdapter.open();
                mDbAdapter.editFavoriteStatus(serviceModel);
                mDbAdapter.close();

                // The position is read before the full rebind below, which leaves it unknown.
                int position = holder.getAdapterPosition();
                notifyDataSetChanged();

                // The listener gets the state after the toggle; for example, a service that was 0
                // is now 1, so isFavourite is true.
                onServiceActionListener.onServiceFavouriteButtonTapped(position, view, serviceModel, serviceModel.getIsFavourite() > 0);
            }
        });
    }

    /**
     * index must be from 0 to size inclusive; size appends.
     */
    public void addItem(AppointmentService dataObj, int index) {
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

    public void updateItem(int index, AppointmentService service) {
        mDataSet.set(index, service);
        // The payload is ignored by the two-argument onBindViewHolder, so the whole row is
        // rebound.
        notifyItemChanged(index, service);
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    /**
     * Implemented by the activity given to the constructor.
     */
    public interface OnServiceActionListener {
        void onServiceItemTapped(AppointmentService serviceModel);
        void onServiceEditButtonTapped(int position, View view, AppointmentService serviceModel);
        void onServiceDeleteButtonTapped(int position, View view, AppointmentService serviceModel);
        void onServiceFavouriteButtonTapped(int position, View view, AppointmentService serviceModel, boolean isFavourite);
    }
}
