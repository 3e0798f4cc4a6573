package bradafen.android.appointmentmanager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import bradafen.android.appointmentmanager.adapters.AppointmentManagerDatabase;
import bradafen.android.appointmentmanager.models.AppConstants;
import bradafen.android.appointmentmanager.models.AppointmentService;
import bradafen.android.appointmentmanager.models.Utilities;

/**
 * This activity is used to add or modify a service.
 */
public class AddEditServiceActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Edit text objects for taking user inputs.
     */
    private EditText mServiceNameView, mDescriptionView, mCostView;
    /**
     * View object used for showing the selected color.
     */
    private View mServiceColorView;
    /**
     * Spinner for choosing the duration of the service.
     */
    private Spinner mDurationSpinner;
    /**
     * The id of the current appointment service.
     */
    private int mServiceId = 0;
    /**
     * The color code for the current service.
     */
    private String mServiceColor = "#D4FFD4";
    /**
     * ArrayList for storing the duration items for spinner.
     */
    private ArrayList<String> mDurationStringList;
    /**
     * ArrayList for storing the duration in minutes for spinner.
     */
    private ArrayList<Integer> mDurationMinutesList;
    /**
     * TextView for showing the selected duration, and for setting the error message.
     */
    private TextView mServiceDurationTextView;
    /**
     * The duration of the current service.
     */
    private int mServiceDuration;
    /**
     * The duration of the default slot.
     */
    private int mSlotDuration;
    /**
     * Instance of InputMethodManager
     */
    private InputMethodManager mInputMethodManager;
    /**
     * TextView for showing the favourite status of the service.
     */
    private TextView mFavUnFavTextView;
    /**
     * Integer for storing the favourite status of the service.
     */
    private int mIsFavourite;
    /**
     * The database adapter object.
     */
    private AppointmentManagerDatabase mDbAdapter;
    /**
     * ArrayList for storing the color values.
     */
    ArrayList<ActivityTypeIcon> mColorsList;
    /**
     * CustomColorGrid instance for setting up the grid with the values from color list.
     */
    private CustomColorGrid mColorGridAdapter;
    /**
     * BottomSheetDialog instance to show the colors.
     */
    private BottomSheetDialog mServiceColorBottomSheetDialog;
    /**
     * A variable used to handle the current service type is other service.
     */
    private boolean mIsThisOtherService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_edit_service);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mInputMethodManager = AppController.getInstance().getInputManager();
        mDbAdapter = AppController.getInstance().getDbAdapter();
        // This flag becomes true only in getAppointmentService, for the "Other" service.
        mIsThisOtherService = false;
        /**
         * Getting the references for views and initialize the views.
         */
        mDurationSpinner = (Spinner) findViewById(R.id.duration_spinner);
        mDurationSpinner.setOnItemSelectedListener(this);
        mServiceColorView = findViewById(R.id.service_color);
        mFavUnFavTextView = (TextView) findViewById(R.id.fav_un_fav);
        LinearLayout colorLayout = (LinearLayout) findViewById(R.id.color_layout);
        mServiceDurationTextView = (TextView) findViewById(R.id.service_duration);
        colorLayout.setOnClickListener(this);
        mServiceDurationTextView.setOnClickListener(this);
        mFavUnFavTextView.setOnClickListener(this);
        mServiceNameView = (EditText) findViewById(R.id.service_name);
        mCostView = (EditText) findViewById(R.id.service_cost);
        SharedPreferences sharedPrefs = AppController.getInstance().getPrefsManager();
        // The given symbol is used only when no currency preference has been stored.
        String currencySymbol = sharedPrefs.getString(AppConstants.CURRENCY_SYMBOL, "¥");
        mCostView.setHint(getString(R.string.label_cost_of_service) + " ( " + currencySymbol + " )");
        mDescriptionView = (EditText) findViewById(R.id.service_desc);
        /**
         * Setting the initial favourite status to 'false'.
         */
        mIsFavourite = 0;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // A missing SERVICE_ID extra gives 0, which means add mode.
            mServiceId = bundle.getInt(AppConstants.SERVICE_ID, 0);
            /**
             * If the id passed is greater than 0 then it is a edit operation else add operation.
             */
            if (mServiceId > 0) {
                setTitle(getString(R.string.title_edit_service));
                getAppointmentService();
            }
        }
        /**
         * Setting the color to the view.
         */
        GradientDrawable bgShape = (GradientDrawable) mServiceColorView.getBackground();
        // mServiceColor holds either the default or the stored color at this point, so
        // initiateBottomSheet must run after getAppointmentService to highlight the right palette
        // entry. Color.parseColor throws on a string it cannot parse, so the stored color must be
        // in "#RRGGBB" form.
        bgShape.setColor(Color.parseColor(mServiceColor));
        initiateBottomSheet();
        /**
         * Getting the default slot duration from shared preferences.
         */
        mSlotDuration = AppController.getInstance().getPrefsManager().getInt(AppConstants.SLOT_DURATION, AppConstants.DEFAULT_SLOT_DURATION);
        /**
         * Adding the durations in steps of the slot duration, up to a whole day, to the lists.
         */
        int totalAddedDurationInMinutes = mSlotDuration;
        mDurationStringList = new ArrayList<>();
        mDurationStringList.add(getString(R.string.label_select_duration));
        mDurationMinutesList = new ArrayList<>();
        mDurationMinutesList.add(0);
        int i = 0;
        int selectionPosition = 0;
        // Spinner position N always maps to index N of both lists. Index 0 holds the "select
        // duration" prompt with 0 minutes, and after it come the multiples of the slot duration up
        // to TOTAL_DAY_MINUTES inclusive. For example, a 30-minute slot gives positions 1, 2, 3 =
        // 30, 60, 90 minutes. The loop ends only when the slot duration is positive.
        while (totalAddedDurationInMinutes <= AppConstants.TOTAL_DAY_MINUTES) {
            String durationToDisplay = Utilities.getFormatterDuration(totalAddedDurationInMinutes, AddEditServiceActivity.this);
            mDurationStringList.add(durationToDisplay);
            mDurationMinutesList.add(totalAddedDurationInMinutes);
            i++;
            // In edit mode mServiceDuration was already loaded by getAppointmentService, which is
            // why that call must come before this loop. A stored duration that is not a multiple
            // of the current slot duration matches nothing, so selectionPosition stays 0.
            if (mServiceDuration == totalAddedDurationInMinutes) {
                selectionPosition = i;
            }
            totalAddedDurationInMinutes += mSlotDuration;
        }
        ArrayAdapter<String> durationAdapter = new ArrayAdapter<String>(AddEditServiceActivity.this, android.R.layout.simple_spinner_item, mDurationStringList);
        durationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mDurationSpinner.setAdapter(durationAdapter);
        if (mServiceId > 0) {
            // Selecting a position makes onItemSelected overwrite mServiceDuration with the list
            // value. If the stored duration was not found, the spinner selects position 0, the
            // duration becomes 0, and the prompt text is shown.
            mDurationSpinner.setSelection(selectionPosition, true);
        }
    }

    /**
     * Method for initializing the BottomSheetDialog and adding color to the list.
     */
    private void initiateBottomSheet() {
        mServiceColorBottomSheetDialog = new BottomSheetDialog(AddEditServiceActivity.this);
        View sheetView = AddEditServiceActivity.this.getLayoutInflater().inflate(R.layout.bottom_sheet_layout, null);
        final String colorArray[] = {"#D4FFD4", "#F8BBD0", "#E1BEE7", "#D1C4E9", "#C5CAE9", "#BBDEFB", "#B3E5FC", "#B2EBF2",
                "#B2DFDB", "#C8E6C9", "#DCEDC8", "#F0F4C3", "#FFF9C4", "#FFECB3", "#FFE0B2", "#FFCCBC", "#D7CCC8", "#CFD8DC"};
        mColorsList = new ArrayList<>();
        for (String iconName : colorArray) {
            ActivityTypeIcon icon = new ActivityTypeIcon();
            icon.setIconName(iconName);
            // The match is exact and case-sensitive. A stored color that is not in the palette
            // leaves every item unselected. The first palette entry equals the default
            // mServiceColor, so a new service starts with it highlighted.
            if (iconName.equals(mServiceColor))
                icon.setState(1);
            else
                icon.setState(0);
            mColorsList.add(icon);
        }
        /**
         * Setting up the grid view with the color items.
         */
        GridView mColorGridView = (GridView) sheetView.findViewById(R.id.icons_gridview);
        mColorGridAdapter = new CustomColorGrid(AddEditServiceActivity.this);
        mColorGridView.setAdapter(mColorGridAdapter);
        mColorGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            //The click listener for grid view items.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list is rebuilt so that only the tapped position has state 1. This works
                // because the adapter reads mColorsList in the same order as colorArray, so a grid
                // position is also an index into colorArray.
                mColorsList.clear();
                /**
                 * Looping through the list and assign value to the list. Then updating the values in the adapter.
                 */
                for (int i = 0; i < colorArray.length; i++) {
                    ActivityTypeIcon icon = new ActivityTypeIcon();
                    icon.setIconName(colorArray[i]);
                    if (position == i) {
                        icon.setState(1);
                    } else {
                        icon.setState(0);
                    }
                    mColorsList.add(icon);
                }
                mServiceColor = colorArray[position];
                mColorGridAdapter.notifyDataSetChanged();
                mServiceColorBottomSheetDialog.dismiss();
                /**
                 * Changing the selected color to the corresponding circle view.
                 */
                GradientDrawable bgShape = (GradientDrawable) mServiceColorView.getBackground();
                bgShape.setColor(Color.parseColor(mServiceColor));
            }
        });
        //Setting the view for the bottom sheet.
        mServiceColorBottomSheetDialog.setContentView(sheetView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.save_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_save) {
            validateAndSaveData();
        } else if (id == android.R.id.home) {
            finish();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * This method is used to validate the user inputs is valid or not. If it is valid the database will be updated with the user input.
     */
    private void validateAndSaveData() {
        // The keyboard is hidden before validation so that error messages and toasts are not
        // covered.
        View view = AddEditServiceActivity.this.getCurrentFocus();
        if (view != null) {
            mInputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        // Reset errors.
        mServiceNameView.setError(null);
        mServiceDurationTextView.setError(null);

        String serviceName = mServiceNameView.getText().toString().trim();

        boolean cancel = false;
        View focusView = null;

        /**
         * Check for a valid service name.
         */
        if (TextUtils.isEmpty(serviceName)) {
            mServiceNameView.setError(getString(R.string.alert_service_name));
            focusView = mServiceNameView;
            cancel = true;
        }
        /**
         * Check for a valid duration.
         */
        else if (mServiceDuration < 1 && !mIsThisOtherService) {
            mServiceDurationTextView.setError(getString(R.string.label_select_duration));
            Toast.makeText(AddEditServiceActivity.this, R.string.label_select_duration, Toast.LENGTH_SHORT).show();
            focusView = mServiceDurationTextView;
            cancel = true;
        }
        /**
         * Check if the duration of the service is less than default slot duration.
         */
        else if (mServiceDuration < mSlotDuration && !mIsThisOtherService) {
            mServiceDurationTextView.setError(getString(R.string.alert_valid_duration));
            Toast.makeText(AddEditServiceActivity.this, R.string.alert_valid_duration, Toast.LENGTH_LONG).show();
            focusView = mServiceDurationTextView;
            cancel = true;
        }

        // focusView is non-null whenever cancel is true, because every failing branch sets both.
        if (cancel) {
            focusView.requestFocus();
        } else {
            AppointmentService appointmentService = new AppointmentService();
            // The "Other" service is always saved under the literal name "Other" and not under the
            // localized label shown in the field. getAppointmentService recognizes it only by that
            // name, ignoring case.
            if (mIsThisOtherService) {
                appointmentService.setServiceName("Other");
            } else {
                appointmentService.setServiceName(mServiceNameView.getText().toString().trim());
            }
            appointmentService.setColor(mServiceColor);
            appointmentService.setDuration(mServiceDuration);
            // The cost text is not trimmed. Only a truly empty field becomes "0", so whitespace is
            // stored as typed.
            if (mCostView.getText().toString().length() > 0)
                appointmentService.setCost(mCostView.getText().toString());
            else
                appointmentService.setCost("0");
            appointmentService.setDescription(mDescriptionView.getText().toString().trim());
            appointmentService.setIsFavourite(mIsFavourite);
            appointmentService.setDate(AppController.getInstance().getCurrentDateTime());
            long id;
            /**
             * If the id is greater than 0 then update the value else add a new entry to database.
             */
            if (mServiceId > 0) {
                // This flag is set only on edits and before the write, so it is set even when
                // editService fails.
                MainActivity.mIsAddedNewAppointment = true;
                appointmentService.setServiceId(mServiceId);
                mDbAdapter.open();
                id = mDbAdapter.editService(appointmentService);
                mDbAdapter.close();
            } else {
                mDbAdapter.open();
                id = mDbAdapter.addService(appointmentService);
                mDbAdapter.close();
            }
            /**
             * If id is greater than 0 then return result else show an error message.
             */
            if (id > 0) {
                setResult(RESULT_OK);
                finish();
            } else if (id == -2) {
                /**
                 * Current service name already exists.
                 */
                Toast.makeText(AddEditServiceActivity.this, R.string.alert_service_name_exist, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(AddEditServiceActivity.this, R.string.alert_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.color_layout:
                mServiceColorBottomSheetDialog.show();
                break;
            case R.id.service_duration:
                // Tapping the duration text opens the spinner's list, and the choice comes back
                // through onItemSelected.
                mDurationSpinner.performClick();
                break;
            case R.id.fav_un_fav:
                /**
                 * Changing the favourite status of the service.
                 */
                if (mIsFavourite == 0) {
                    mIsFavourite = 1;
                    mFavUnFavTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fav, 0, 0, 0);
                    mFavUnFavTextView.setText(getString(R.string.label_fav));
                    // The toast appears only when the service is marked as a favourite, not when
                    // the mark is removed.
                    Toast.makeText(AddEditServiceActivity.this, R.string.alert_home_shortcut_appear, Toast.LENGTH_LONG).show();
                } else {
                    mIsFavourite = 0;
                    mFavUnFavTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_un_fav, 0, 0, 0);
                    mFavUnFavTextView.setText(getString(R.string.label_un_fav));
                }
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        /**
         * If the position is greater then not the '0' index. Setting up the selected duration to the corresponding TextView.
         */
        mServiceDuration = mDurationMinutesList.get(position);
        if (position > 0)
            mServiceDurationTextView.setText(mDurationStringList.get(position) + getString(R.string.label_timed_service));
        else
            mServiceDurationTextView.setText(getString(R.string.label_select_duration));
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * This method is used to show a already existing service information.
     */
    private void getAppointmentService() {
        mDbAdapter.open();
        Cursor cursor = mDbAdapter.getAppointmentService(mServiceId);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String serviceName = cursor.getString(cursor.getColumnIndex("serviceName"));
                // The match ignores case. The name field is disabled and the duration view hidden,
                // so this service cannot be renamed or given a duration here.
                if (serviceName.equalsIgnoreCase("Other")) {
                    mIsThisOtherService = true;
                    serviceName = getString(R.string.label_other);
                    mServiceNameView.setEnabled(false);
                    mServiceDurationTextView.setVisibility(View.GONE);
                }
                mServiceNameView.setText(serviceName);
                mServiceDuration = cursor.getInt(cursor.getColumnIndex("duration"));
                String formattedDuration = Utilities.getFormatterDuration(mServiceDuration, AddEditServiceActivity.this);
                mServiceDurationTextView.setText(formattedDuration + getString(R.string.label_timed_service));
                mCostView.setText(cursor.getString(cursor.getColumnIndex("cost")));
                /**
                 * Setting the color to the view.
                 */
                mServiceColor = cursor.getString(cursor.getColumnIndex("color"));
                mDescriptionView.setText(cursor.getString(cursor.getColumnIndex("description")));
                /**
                 * Getting the favourite status from database. If it is greater then 0 then initialize the message accordingly.
                 */
                mIsFavourite = cursor.getInt(cursor.getColumnIndex("isFavourite"));
                // Any positive stored value counts as a favourite. onClick toggles only between 0
                // and 1, so a value above 1 becomes 0 on the first tap.
                if (mIsFavourite > 0) {
                    mFavUnFavTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fav, 0, 0, 0);
                    mFavUnFavTextView.setText(getString(R.string.label_fav));
                } else {
                    mFavUnFavTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_un_fav, 0, 0, 0);
                    mFavUnFavTextView.setText(getString(R.string.label_un_fav));
                }
            }
            // The cursor is closed only when the query returned one, but the database is closed in
            // every case.
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        mDbAdapter.close();
    }

    /**
     * Pojo class of color items.
     */
    public class ActivityTypeIcon {
        private String mIconName;
        private int mState;

        public void setIconName(String name) {
            mIconName = name;
        }

        public void setState(int state) {
            mState = state;
        }

        public String getIconName() {
            return mIconName;
        }

        public int getState() {
            return mState;
        }
    }

    /**
     * Adapter class for setting and showing the color items in grid.
     */
    public class CustomColorGrid extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mInflater;

        public CustomColorGrid(Context c) {
            mContext = c;
            mInflater = LayoutInflater.from(c);
        }

        @Override
        public int getCount() {
            return mColorsList.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Recycled views keep their previous colors, so every call sets both the swatch color
            // and the background, whether the view is new or reused.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.pallete_grid_item, null);
                holder = new ViewHolder();
                holder.iconImageView = convertView.findViewById(R.id.icon_imageview);
                holder.gridItemLayout = (LinearLayout) convertView.findViewById(R.id.grid_item);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            ActivityTypeIcon iconModel = mColorsList.get(position);
            GradientDrawable bgShape = (GradientDrawable) holder.iconImageView.getBackground();
            bgShape.setColor(Color.parseColor(iconModel.getIconName()));
            if (iconModel.getState() == 1)
                holder.gridItemLayout.setBackgroundColor(Color.parseColor("#F1F5F8"));
            else
                holder.gridItemLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
            return convertView;
        }

        /**
         * ViewHolder class for setting the views.
         */
        private class ViewHolder {
            protected View iconImageView;
            protected LinearLayout gridItemLayout;
        }
    }
}
