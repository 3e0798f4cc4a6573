/*
 * Builds a three-tab reports screen that charts appointment counts, revenue totals and per-service
 * amounts read from the app's database. onCreate first fills static state that all three fragments
 * read: the month names of each quarter, the preferences, the currency symbol and the database
 * adapter. The fragments read this state when they build their charts, so they depend on the
 * activity having been created first. The pager adapter gives out the appointments, revenue and
 * services fragments for tabs 0, 1 and 2. The appointments and revenue fragments rebuild their
 * series whenever the spinner picks month, quarter or year, or the previous/next buttons step the
 * period. Each rebuild opens the adapter, runs one query per bucket, closes the adapter and then
 * redraws.
 */
package bradafen.android.appointmentmanager;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.LargeValueFormatter;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import bradafen.android.appointmentmanager.adapters.AppointmentManagerDatabase;
import bradafen.android.appointmentmanager.dialogs.SubscribeNowDialog;
import bradafen.android.appointmentmanager.models.AppConstants;
import bradafen.android.appointmentmanager.models.AppointmentService;
import bradafen.android.appointmentmanager.models.Utilities;

/**
 * Hosts the tab pager and, for users without a subscription, a subscribe dialog that cannot be
 * dismissed. Implementing SubscribeNowDialog.SubscribeListener is what lets that dialog call back
 * into onTapSubscribeNow when the user chooses to subscribe.
 */
public class ReportsActivity extends AppCompatActivity
        implements SubscribeNowDialog.SubscribeListener {


    /**
     * Filter kinds are compared directly with the spinner position, so their values must follow
     * the order of the entries in R.array.report_filter_array. Position 0 shows one bucket per
     * week of a month, 1 one bucket per month of a quarter, and 2 one bucket per quarter of a
     * year. The same values also choose the x-axis label formatter in both chart builders.
     */
    private static final int CURRENT_MONTH = 0;
    private static final int CURRENT_QUARTER = 1;
    private static final int CURRENT_YEAR = 2;

    /**
     * Short month names of each calendar quarter, filled by onCreate with the default locale.
     * Quarter lookups format a date with the same "MMM" pattern and search these lists. Quarter
     * and year ranges parse entries 0 and 2 back into months. All of these uses therefore depend
     * on one pattern and one locale staying in agreement.
     */
    private static ArrayList<String> mFirstQuarterMonthList;
    private static ArrayList<String> mSecondQuarterMonthList;
    private static ArrayList<String> mThirdQuarterMonthList;
    private static ArrayList<String> mFourthQuarterMonthList;


    /**
     * Static and shared with the static fragment classes. Every read in this file is bracketed by
     * open() before a batch of range queries and close() right after it, so no query runs outside
     * such a bracket.
     */
    private static AppointmentManagerDatabase mDbAdapter;
    /**
     * Turns a date into its short month name. onCreate uses it to fill the quarter lists.
     * AppointmentsFragment declares no formatter of its own, so its quarter lookups, month parsing
     * and range labels all go through this static field.
     */
    private static SimpleDateFormat mMonthFormatter;
    /**
     * Read once in onCreate from preferences, defaulting to "$" when the key is absent. It appears
     * inside the service legend rows and in the revenue dataset's legend label.
     */
    private static String mCurrencySymbol;

    /**
     * Kept static so the fragments can read the first-day-of-week preference each time they bound
     * a weekly bucket.
     */
    private static SharedPreferences mSharedPrefs;

    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager mViewPager;


    /**
     * Order matters here. The static lists, preferences, currency symbol and adapter are assigned
     * before the pager adapter is attached, because the fragments the pager creates read them in
     * onCreateView and when the spinner first reports a selection.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabs);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // New lists on every creation, so a recreated activity starts from empty lists rather than
        // adding a second run of names to the old ones.
        mFirstQuarterMonthList = new ArrayList<>();
        mSecondQuarterMonthList = new ArrayList<>();
        mThirdQuarterMonthList = new ArrayList<>();
        mFourthQuarterMonthList = new ArrayList<>();

        mMonthFormatter = new SimpleDateFormat("MMM", Locale.getDefault());
        // One calendar is reused and only its MONTH field is changed inside the loop. Month
        // indexes 0 to 2 go to the first list, 3 to 5 to the second, 6 to 8 to the third and 9 to
        // 11 to the fourth. These match Calendar.JANUARY through Calendar.DECEMBER.
        Calendar monthCalendar = Calendar.getInstance();
        for (int i = 0; i < 12; i++) {
            monthCalendar.set(Calendar.MONTH, i);

            if (i <= 2) {
                mFirstQuarterMonthList.add(mMonthFormatter.format(monthCalendar.getTime()));
            } else if (i >= 3 && i <= 5) {
                mSecondQuarterMonthList.add(mMonthFormatter.format(monthCalendar.getTime()));
            } else if (i >= 6 && i <= 8) {
                mThirdQuarterMonthList.add(mMonthFormatter.format(monthCalendar.getTime()));
            } else {
                mFourthQuarterMonthList.add(mMonthFormatter.format(monthCalendar.getTime()));
            }
        }
        // The preferences and the adapter come from the AppController singleton. They are cached
        // in static fields, so later reads in the fragments do not go back through the controller.
        mSharedPrefs = AppController.getInstance().getPrefsManager();
        mCurrencySymbol = mSharedPrefs.getString(AppConstants.CURRENCY_SYMBOL, "$");
        mDbAdapter = AppController.getInstance().getDbAdapter();

        // Create the adapter that will return a fragment for each of the three
        // primary sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.container);
        // Attaching the adapter is what makes the pager create the fragments. By this point every
        // static field they use has been assigned.
        mViewPager.setAdapter(mSectionsPagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Tab titles come from SectionsPagerAdapter.getPageTitle, so tab order and fragment order
        // cannot drift apart.
        tabLayout.setupWithViewPager(mViewPager);

        // A limit of 3 covers both other pages from any tab, so all three fragments stay alive
        // while the user swipes. Their spinner state, calendars and drawn charts are kept instead
        // of being rebuilt.
        mViewPager.setOffscreenPageLimit(3);

        // Shown on every creation while the user is outside a subscription. setCancelable(false)
        // means a back press or a tap outside the dialog does not dismiss it.
        if (!Utilities.isUserInSubscription()) {
            SubscribeNowDialog subscribeNowDialog = new SubscribeNowDialog();
            subscribeNowDialog.setCancelable(false);
            subscribeNowDialog.show(getSupportFragmentManager(), "subscribe_dialog");
        }
    }

    /**
     * The up arrow enabled in onCreate finishes this activity rather than navigating to a parent.
     * Every other menu item goes to the default handling and returns its result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        if (item.getItemId() == android.R.id.home) {
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Called by SubscribeNowDialog through SubscribeListener when the user taps subscribe. It
     * starts PremiumDetailsActivity on top of this screen, so this screen remains underneath in
     * the back stack.
     */
    @Override
    public void onTapSubscribeNow() {
        startActivity(new Intent(ReportsActivity.this, PremiumDetailsActivity.class));
    }


    /**
     * Shows a pie chart of the services together with a legend of their amounts.
     */
    public static class ServicesFragment extends Fragment {


        /**
         * The pie whose slices are the services' amounts, and the container that receives one
         * legend row per service. The container is needed because the chart's own legend is
         * disabled in setServicesPieChartData.
         */
        private PieChart mServicePieChartView;
        private ViewGroup mServiceContainer;

        /**
         * Configures the pie's look, then reads every service with its amount inside one
         * open/close bracket. It passes that list to setServicesPieChartData, which fills both the
         * pie and the legend container in a single pass. The data is read only here, so it
         * reflects the database at the moment the view is created.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


            View rootView = inflater.inflate(R.layout.fragment_report_services, container, false);

            mServicePieChartView = (PieChart) rootView.findViewById(R.id.services_pie_chart);
            mServiceContainer = (ViewGroup) rootView.findViewById(R.id.legends_container);


            // With percent values on, the chart turns each slice into its share of the total, and
            // the PercentFormatter set on the data adds the percent sign. For example, amounts 30,
            // 50 and 20 show as 30 %, 50 % and 20 %.
            mServicePieChartView.setUsePercentValues(true);
            mServicePieChartView.getDescription().setEnabled(false);
            mServicePieChartView.setExtraOffsets(5.f, 10.f, 5.f, 5.f);

            mServicePieChartView.setDragDecelerationFrictionCoef(0.95f);


            mServicePieChartView.setDrawHoleEnabled(false);

            mServicePieChartView.setTransparentCircleColor(Color.WHITE);
            mServicePieChartView.setTransparentCircleAlpha(110);

            mServicePieChartView.setHoleRadius(58f);
            mServicePieChartView.setTransparentCircleRadius(61f);

            mServicePieChartView.setDrawCenterText(false);

            mServicePieChartView.setRotationAngle(0);
            // enable rotation of the chart by touch
            mServicePieChartView.setRotationEnabled(true);
            // A tap highlights a slice, which is then pushed outward by the selection shift set on
            // the dataset.
            mServicePieChartView.setHighlightPerTapEnabled(true);

            // The adapter is static and shared, so this fragment opens it only for this one query
            // and closes it before any chart work starts.
            mDbAdapter.open();
            ArrayList<AppointmentService> servicesList = mDbAdapter.getAllServicesWithAmount();

            mDbAdapter.close();
            setServicesPieChartData(servicesList);

            return rootView;
        }

        /**
         * Builds one pie entry, one colour and one legend row per service, in list order, so entry
         * i, colour i and service i always belong together. An empty list gives an empty dataset
         * and an empty legend container.
         */
        private void setServicesPieChartData(ArrayList<AppointmentService> servicesList) {

            List<PieEntry> yVals1 = new ArrayList<PieEntry>();
            ArrayList<String> xVals = new ArrayList<String>();
            ArrayList<Integer> colors = new ArrayList<>();
            for (int i = 0; i < servicesList.size(); i++) {
                AppointmentService service = servicesList.get(i);
                // Each slice is the amount the service brought in, as its legend row shows.
                float actualValue = Float.parseFloat(service.getCost());
                // The index is passed as the entry's data object; the entry gets no label text, so
                // only the percentage is drawn on each slice. A null cost throws
                // NullPointerException and a non-numeric cost throws NumberFormatException, which
                // stops the whole view from being built.
                yVals1.add(new PieEntry(actualValue, i));
                xVals.add("");
                // The legend row is added in the same pass as the slice, so the rows and slices
                // always cover the same services.
                addServiceLegendToContainer(service);
                // Color.parseColor throws IllegalArgumentException for a colour string it does not
                // recognise. This is the same string the legend row parses for its colour swatch.
                colors.add(Color.parseColor(service.getColor()));
            }


            // The empty dataset label keeps the legend text blank; the real legend is the row
            // container.
            PieDataSet dataSet = new PieDataSet(yVals1, "");
            dataSet.setSliceSpace(2f);
            dataSet.setSelectionShift(5f);

            dataSet.setColors(colors);

            PieData data = new PieData(dataSet);
            // PercentFormatter expects the percentage values produced by setUsePercentValues(true)
            // and prints them with one decimal place.
            data.setValueFormatter(new PercentFormatter());
            data.setValueTextSize(12f);
            data.setValueTextColor(Color.BLACK);
            mServicePieChartView.setData(data);

            // undo all highlights
            mServicePieChartView.highlightValues(null);

            mServicePieChartView.invalidate();
            // The slices are replayed growing over 1400 ms with an ease-in-out curve, each time
            // the view is built.
            mServicePieChartView.animateY(1400, Easing.EasingOption.EaseInOutQuad);

            Legend l = mServicePieChartView.getLegend();
            l.setXEntrySpace(7f);
            l.setYEntrySpace(0f);
            l.setYOffset(0f);
            // The built-in legend is switched off, and the rows added by
            // addServiceLegendToContainer replace it. The spacing values just above only take
            // effect if it is switched back on.
            l.setEnabled(false);
        }

        /**
         * Inflates one legend row holding a colour swatch and the text "name ( symbol cost )". A
         * service named "Other", in any letter case, shows the localised label_other text instead
         * of its stored name. Each row is inserted at index 0, so the container shows the list in
         * reverse order: services A, B, C appear as C, B, A.
         */
        private void addServiceLegendToContainer(AppointmentService service) {
            // Inflated against the container so the row gets its layout params, but with
            // attachToRoot false. The addView call at the end is what actually attaches it.
            ViewGroup newView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.service_item_for_pie_chart, mServiceContainer, false);
            TextView colorLabel = (TextView) newView.findViewById(R.id.color_id);
            TextView stageNameLabel = (TextView) newView.findViewById(R.id.user_legends_textview);

            colorLabel.setBackgroundColor(Color.parseColor(service.getColor()));
            if (service.getServiceName().equalsIgnoreCase("Other")) {
                stageNameLabel.setText(getString(R.string.label_other) + " ( " + mCurrencySymbol + " " + service.getCost() + " )");
            } else {
                stageNameLabel.setText(service.getServiceName() + " ( " + mCurrencySymbol + " " + service.getCost() + " )");
            }
            mServiceContainer.addView(newView, 0);
        }
    }


    /**
     * A line chart of revenue totals for one period at a time: the weeks of a month, the months of
     * a quarter or the quarters of a year. Picking a spinner entry resets the period to the one
     * containing today, and previous/next step it by a month, a quarter or a year. Every path
     * fills mTotalRevenueList with one total per bucket, in order, then hands it to
     * setRevenueChartData. For quarters it also passes the month names used as x-axis labels.
     */
    public static class RevenueFragment extends Fragment implements AdapterView.OnItemSelectedListener, View.OnClickListener {

        private LineChart mRevenueLineChartView;

        private Spinner mFilterSpinner;


        /**
         * This fragment's own short-month formatter, separate from the activity's static one. It
         * is built with the same pattern and locale, so its output still matches the entries in
         * the quarter lists.
         */
        private SimpleDateFormat mMonthFormatter;

        private TextView mRangeTextView;
        private ImageButton mPreviousButton;
        private ImageButton mNextButton;

        /**
         * The anchor for both the month and the year filters. The month buttons shift it by one
         * month and the year buttons by one year. Each spinner change rebuilds it, so switching
         * filters never carries a shift from the other mode.
         */
        private Calendar mMonthFilterCalendar;
        /**
         * The quarter filter's bounds. Start is the first day of the quarter's first month, and
         * end is the last day of its third month. Previous moves start back three months. Next
         * moves end forward one month into the following quarter and copies that date into start.
         */
        private Calendar mQuarterStartCalendar;
        private Calendar mQuarterEndCalendar;

        /**
         * One total per bucket. The same list object is cleared and refilled by every path and
         * passed to the chart builder, which reads it straight away.
         */
        private ArrayList<Integer> mTotalRevenueList;


        /**
         * Wires the buttons, the spinner and the chart styling, then registers the spinner
         * listener last. Android spinners report their initial selection to onItemSelected. That
         * first report is what fills the chart and sets up the calendars the buttons shift, so the
         * buttons rely on it having happened.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View rootView = inflater.inflate(R.layout.fragment_report_revenue, container, false);
            mFilterSpinner = (Spinner) rootView.findViewById(R.id.filter_spinner);
            mRevenueLineChartView = (LineChart) rootView.findViewById(R.id.revenue_line_chart);
            mPreviousButton = (ImageButton) rootView.findViewById(R.id.action_prev);
            mNextButton = (ImageButton) rootView.findViewById(R.id.action_next);

            mPreviousButton.setOnClickListener(this);
            mNextButton.setOnClickListener(this);


            mRangeTextView = (TextView) rootView.findViewById(R.id.range);

            mMonthFormatter = new SimpleDateFormat("MMM", Locale.getDefault());

            mTotalRevenueList = new ArrayList<>();

            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                    R.array.report_filter_array, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mFilterSpinner.setAdapter(adapter);


            // no description text
            mRevenueLineChartView.getDescription().setEnabled(false);

            // enable touch gestures
            mRevenueLineChartView.setTouchEnabled(true);

            // enable scaling and dragging
            mRevenueLineChartView.setDragEnabled(true);
            // Dragging and scaling let the user pan along a zoomed line; the pinch zoom set below
            // scales both axes together.
            mRevenueLineChartView.setScaleEnabled(true);

            // no grid background
            mRevenueLineChartView.setDrawGridBackground(false);

            // enable highlighting
            mRevenueLineChartView.setHighlightPerDragEnabled(true);

            // force pinch zoom along both axis
            mRevenueLineChartView.setPinchZoom(true);

            Legend l = mRevenueLineChartView.getLegend();
            l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
            l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
            l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
            l.setDrawInside(false);
            l.setYOffset(10f);
            l.setXOffset(0f);
            l.setYEntrySpace(0f);
            // The legend shows the single revenue dataset's label above the chart, outside the
            // plotting area.
            l.setTextSize(14f);


            // Y-Axis Style
            YAxis leftAxis = mRevenueLineChartView.getAxisLeft();

            leftAxis.setTextSize(10f);
            leftAxis.setTextColor(Color.BLACK);
            // Revenue is plotted from zero upward. With granularity 1 the labels step by whole
            // units, so a range of 0 to 3 is labelled 0, 1, 2, 3 rather than in halves.
            leftAxis.setAxisMinimum(0f);
            leftAxis.setDrawGridLines(true);
            leftAxis.setDrawZeroLine(false);
            leftAxis.setGranularity(1f);
            leftAxis.setGranularityEnabled(true);

            YAxis rightAxis = mRevenueLineChartView.getAxisRight();
            // Only the left axis is drawn. The dataset is bound to it in setRevenueChartData.
            rightAxis.setEnabled(false);

            mFilterSpinner.setOnItemSelectedListener(this);

            return rootView;
        }


        /**
         * Replaces the chart's data with a single line of points (i, revenueList[i]) and chooses
         * the x-axis formatter for filterType. With that formatter, x index 0 reads as the first
         * week, the first name in monthArray, or the first quarter. monthArray is read only in the
         * quarter case and is null in the others.
         */
        private void setRevenueChartData(final ArrayList<Integer> revenueList, int filterType, final ArrayList<String> monthArray) {


            final XAxis xAxis = mRevenueLineChartView.getXAxis();
            xAxis.setGranularity(1f);
            xAxis.setCenterAxisLabels(false);
            xAxis.setDrawAxisLine(false);


            // value is the x index as a float, so adding 1 makes the label one-based: index 0
            // reads "Week 1" and index 3 reads "Week 4".
            if (filterType == CURRENT_MONTH) {
                xAxis.setValueFormatter(new IAxisValueFormatter() {
                    @Override
                    public String getFormattedValue(float value, AxisBase axis) {
                        return getString(R.string.label_week) + " " + String.valueOf((int) (value + 1));
                    }
                });
            } else if (filterType == CURRENT_QUARTER) {
                xAxis.setValueFormatter(new IAxisValueFormatter() {
                    @Override
                    public String getFormattedValue(float value, AxisBase axis) {
                        String text = "";
                        // Any x outside the list gives an empty label. Negative values skip the
                        // lookup, and indexes past the end throw into the empty catch. A
                        // fractional x is truncated, so 1.6 reads the second month name.
                        if (value >= 0) {
                            try {
                                text = monthArray.get((int) value);
                            } catch (Exception e) {

                            }
                        }
                        return text;
                    }
                });
            } else {
                xAxis.setValueFormatter(new IAxisValueFormatter() {
                    @Override
                    public String getFormattedValue(float value, AxisBase axis) {
                        // Year view labels x indexes 0 to 3 as quarters 1 to 4.
                        return getString(R.string.label_quarter) + " " + String.valueOf((int) (value + 1));
                    }
                });
            }


            ArrayList<Entry> yVals1 = new ArrayList<Entry>();

            // Point i is bucket i, so list order (weeks, months or quarters) becomes left-to-right
            // order. An empty list gives a line with no points.
            for (int i = 0; i < revenueList.size(); i++) {

                yVals1.add(new Entry(i, revenueList.get(i)));
            }


            LineDataSet set1;


            // create a dataset and give it a type
            set1 = new LineDataSet(yVals1, getString(R.string.label_revenue_small) + " ( " + mCurrencySymbol + " )");


            // Bound to the left axis because the right one is disabled in onCreateView. The legend
            // label appends the currency symbol in parentheses after the localised revenue text.
            set1.setAxisDependency(YAxis.AxisDependency.LEFT);
            set1.setColor(Color.parseColor("#33691E"));
            set1.setCircleColor(Color.parseColor("#3F51B5"));
            set1.setLineWidth(1f);
            set1.setCircleRadius(4f);
            set1.setFillAlpha(65);
            set1.setFillColor(Color.parseColor("#33691E"));
            set1.setHighLightColor(Color.rgb(244, 117, 117));
            set1.setDrawCircleHole(false);


            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1); // add the datasets


            // create a data object with the datasets
            LineData data = new LineData(dataSets);

            // The value text over each point uses the same blue as the circles, so the numbers
            // read as belonging to the points.
            data.setValueTextColor(Color.parseColor("#3F51B5"));
            data.setValueTextSize(8f);

            mRevenueLineChartView.invalidate();

            // The line is animated over 2500 ms on every refresh, including each previous/next
            // tap.
            mRevenueLineChartView.animateX(2500);



            // set data
            mRevenueLineChartView.setData(data);
        }


        /**
         * Resets the view to the period that contains today for the chosen filter and recomputes
         * every bucket. It also sets up the calendars that onClick later shifts: the month and
         * year cases create mMonthFilterCalendar, and the quarter case creates both quarter
         * bounds.
         */
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
            ArrayList<String> currentQuarter = new ArrayList<>();
            Calendar monthCal;
            Calendar weekCalendar;

            String monthRangeToShow;
            Calendar startCal;
            Calendar currentCalendar;

            switch (position) {
                case CURRENT_MONTH:
                    mTotalRevenueList.clear();
                    // Today, kept so the buttons can move whole months from here.
                    mMonthFilterCalendar = Calendar.getInstance();

                    startCal = Calendar.getInstance();

                    // Bucketing starts on day 1, so the first week counted is the one that
                    // contains the first of the month.
                    startCal.set(Calendar.DAY_OF_MONTH, 1);

                    String monthToShow = mMonthFormatter.format(startCal.getTime()) + " " + startCal.get(Calendar.YEAR);
                    mRangeTextView.setText(monthToShow);

                    // getActualMaximum(WEEK_OF_MONTH) counts the calendar weeks the month touches.
                    // A count above 5 is cut by one, so at most five buckets are drawn: a month
                    // touching six week rows shows weeks 1 to 5 only.
                    int maxWeekNumber = startCal.getActualMaximum(Calendar.WEEK_OF_MONTH);

                    if (maxWeekNumber > 5) {
                        maxWeekNumber--;
                    }
                    mDbAdapter.open();
                    // Each pass reads startCal's week of the year, builds that week's first day
                    // from the first-day-of-week preference, and uses that day through six days
                    // later as the range. It adds the range's revenue total to the list, then
                    // moves startCal on to the next week number.
                    for (int i = 0; i < maxWeekNumber; i++) {

                        int weekNumber = startCal.get(Calendar.WEEK_OF_YEAR);

                        weekCalendar = Utilities.getNormalizedDate();
                        // The week is read in the year it belongs to, which for the last days of December
                        // can be the next one.
                        weekCalendar.set(Calendar.YEAR, startCal.getWeekYear());

                        // The preference default 2 is Calendar.MONDAY. With DAY_OF_WEEK and
                        // WEEK_OF_YEAR both set, the calendar resolves to that weekday inside the
                        // chosen week, and this becomes the range start.
                        weekCalendar.set(Calendar.DAY_OF_WEEK, mSharedPrefs.getInt(AppConstants.FIRST_DAY_OF_WEEK, 2));

                        weekCalendar.set(Calendar.WEEK_OF_YEAR, weekNumber);

                        long weekStartMillis = weekCalendar.getTimeInMillis();

                        // Six days after the start is the last day of the week, so a Monday start
                        // ends on the Sunday. The end keeps the start's time of day.
                        weekCalendar.add(Calendar.DAY_OF_WEEK, 6);

                        long weekEndMillis = weekCalendar.getTimeInMillis();


                        int totalAmount = mDbAdapter.getAmountTotalOfDateRange(weekStartMillis, weekEndMillis);

                        mTotalRevenueList.add(totalAmount);

                        weekNumber++;

                        // Setting WEEK_OF_YEAR one past the current week moves startCal to the
                        // same weekday in the next week. A lenient calendar rolls past the last
                        // week into the following year.
                        startCal.set(Calendar.WEEK_OF_YEAR, weekNumber);
                    }
                    mDbAdapter.close();

                    // Month view passes no month names; the week formatter labels the x axis.
                    setRevenueChartData(mTotalRevenueList, position, null);
                    break;
                case CURRENT_QUARTER:


                    mTotalRevenueList.clear();
                    currentQuarter = new ArrayList<>();
                    // Overwritten with the start of the quarter's first month during the loop's
                    // first pass.
                    mQuarterStartCalendar = Calendar.getInstance();

                    currentCalendar = Calendar.getInstance();

                    // Finds today's quarter by formatting today as a short month name and
                    // searching the four lists. A date in August formats as "Aug", which sits in
                    // the third list, so the quarter is Jul, Aug and Sep. If no list matches, the
                    // fourth quarter is used.
                    if (mFirstQuarterMonthList.contains(mMonthFormatter.format(currentCalendar.getTime()))) {
                        currentQuarter.addAll(mFirstQuarterMonthList);
                    } else if (mSecondQuarterMonthList.contains(mMonthFormatter.format(currentCalendar.getTime()))) {
                        currentQuarter.addAll(mSecondQuarterMonthList);
                    } else if (mThirdQuarterMonthList.contains(mMonthFormatter.format(currentCalendar.getTime()))) {
                        currentQuarter.addAll(mThirdQuarterMonthList);
                    } else {
                        currentQuarter.addAll(mFourthQuarterMonthList);
                    }

                    monthCal = Calendar.getInstance();


                    mDbAdapter.open();

                    for (int i = 0; i < currentQuarter.size(); i++) {

                        try {
                            // Parsing a bare month name gives a date in that month with default
                            // year and day. That is why YEAR and DAY_OF_MONTH are set right after
                            // the parse.
                            monthCal.setTime(mMonthFormatter.parse(currentQuarter.get(i)));
                        } catch (ParseException e) {
                        }
                        monthCal.set(Calendar.YEAR, currentCalendar.get(Calendar.YEAR));
                        monthCal.set(Calendar.DAY_OF_MONTH, 1);

                        monthCal = Utilities.getNormalizedDate(monthCal);

                        long startDate = monthCal.getTimeInMillis();

                        // The same calendar then moves to the month's last day (30 for April, 28
                        // or 29 for February), so each query covers the first through the last day
                        // of its month.
                        monthCal.set(Calendar.DAY_OF_MONTH, monthCal.getActualMaximum(Calendar.DATE));
                        long endDate = monthCal.getTimeInMillis();

                        int totalAmount = mDbAdapter.getAmountTotalOfDateRange(startDate, endDate);


                        mTotalRevenueList.add(totalAmount);


                        // The first month's start becomes the quarter's lower bound, used by the
                        // label and by the previous button.
                        if (i == 0) {
                            mQuarterStartCalendar.setTimeInMillis(startDate);
                        }
                    }
                    // monthCal has ended on the last day of the third month, which becomes the
                    // upper bound. The next button relies on this when it steps one month past it
                    // into the following quarter.
                    mQuarterEndCalendar = Calendar.getInstance();
                    mQuarterEndCalendar.setTime(monthCal.getTime());


                    // The label takes the form "first-month year - third-month year". Both years
                    // are equal, because all three months were given currentCalendar's year.
                    monthRangeToShow = mMonthFormatter.format(mQuarterStartCalendar.getTime()) + " " + mQuarterStartCalendar.get(Calendar.YEAR)
                            + " - " + mMonthFormatter.format(mQuarterEndCalendar.getTime()) + " " + mQuarterEndCalendar.get(Calendar.YEAR);

                    mRangeTextView.setText(monthRangeToShow);
                    mDbAdapter.close();
                    // The quarter's month names go to the chart builder so each x index is
                    // labelled with its month.
                    setRevenueChartData(mTotalRevenueList, position, currentQuarter);

                    break;
                case CURRENT_YEAR:


                    mTotalRevenueList.clear();
                    mMonthFilterCalendar = Calendar.getInstance();

                    // Year view starts in today's year. mMonthFilterCalendar doubles as the year
                    // anchor, so the buttons add or subtract a year from it.
                    mRangeTextView.setText(String.valueOf(mMonthFilterCalendar.get(Calendar.YEAR)));

                    currentQuarter = new ArrayList<>();
                    currentCalendar = Calendar.getInstance();
                    mDbAdapter.open();
                    // Four buckets, one per quarter. Each runs from the first day of the quarter's
                    // first month (entry 0) to the last day of its third month (entry 2), all in
                    // the anchor year.
                    for (int i = 0; i < 4; i++) {
                        currentQuarter.clear();

                        if (i == 0) {
                            currentQuarter.addAll(mFirstQuarterMonthList);
                        } else if (i == 1) {
                            currentQuarter.addAll(mSecondQuarterMonthList);
                        } else if (i == 2) {
                            currentQuarter.addAll(mThirdQuarterMonthList);
                        } else {
                            currentQuarter.addAll(mFourthQuarterMonthList);
                        }
                        monthCal = Calendar.getInstance();
                        try {
                            // A parse gives only the month, so YEAR and DAY_OF_MONTH are filled in
                            // straight after.
                            monthCal.setTime(mMonthFormatter.parse(currentQuarter.get(0)));
                        } catch (ParseException e) {
                        }
                        monthCal.set(Calendar.YEAR, currentCalendar.get(Calendar.YEAR));
                        monthCal.set(Calendar.DAY_OF_MONTH, 1);
                        monthCal = Utilities.getNormalizedDate(monthCal);

                        long startDate = monthCal.getTimeInMillis();
                        try {
                            monthCal.setTime(mMonthFormatter.parse(currentQuarter.get(2)));
                        } catch (ParseException e) {
                        }
                        monthCal.set(Calendar.YEAR, currentCalendar.get(Calendar.YEAR));
                        monthCal.set(Calendar.DAY_OF_MONTH, monthCal.getActualMaximum(Calendar.DATE));

                        // Unlike the quarter filter's monthly loop, the quarter's end date is
                        // passed through getNormalizedDate again after moving to the last day.
                        long endDate = Utilities.getNormalizedDate(monthCal).getTimeInMillis();

                        int totalAmount = mDbAdapter.getAmountTotalOfDateRange(startDate, endDate);
                        mTotalRevenueList.add(totalAmount);
                    }
                    mDbAdapter.close();
                    // No names are passed, since year view labels its four points as quarters.
                    setRevenueChartData(mTotalRevenueList, position, null);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }

        /**
         * Steps the current period back or forward for whichever filter the spinner shows. It
         * reuses the calendars that onItemSelected set up, so they must already exist. Each branch
         * repeats the bucket calculation of the matching onItemSelected case, but starts from the
         * shifted anchor instead of today.
         */
        @Override
        public void onClick(View view) {
            ArrayList<String> currentQuarter = new ArrayList<>();

            switch (view.getId()) {
                case R.id.action_prev:
                    if (mFilterSpinner.getSelectedItemPosition() == CURRENT_MONTH) {
                        mTotalRevenueList.clear();

                        // Moves the month anchor back; Calendar.add carries the year, so January
                        // steps to December of the previous year.
                        mMonthFilterCalendar.add(Calendar.MONTH, -1);

                        java.util.Calendar startCal;
                        Calendar weekCalendar;

                        startCal = Calendar.getInstance();
                        // A copy of the anchor, so walking through the weeks below never moves
                        // mMonthFilterCalendar itself.
                        startCal.setTime(mMonthFilterCalendar.getTime());
                        String monthToShow = mMonthFormatter.format(startCal.getTime()) + " " + startCal.get(Calendar.YEAR);
                        mRangeTextView.setText(monthToShow);
                        // Day 1 is set after the label is formatted. The label reads only the
                        // month and year, so this order does not change it.
                        startCal.set(Calendar.DAY_OF_MONTH, 1);

                        int maxWeekNumber = startCal.getActualMaximum(Calendar.WEEK_OF_MONTH);

                        if (maxWeekNumber > 5) {
                            maxWeekNumber--;
                        }
                        mDbAdapter.open();

                        for (int i = 0; i < maxWeekNumber; i++) {

                            int weekNumber = startCal.get(Calendar.WEEK_OF_YEAR);

                            weekCalendar = Utilities.getNormalizedDate();
                            weekCalendar.set(Calendar.YEAR, startCal.getWeekYear());

                            weekCalendar.set(Calendar.DAY_OF_WEEK, mSharedPrefs.getInt(AppConstants.FIRST_DAY_OF_WEEK, 2));

                            weekCalendar.set(Calendar.WEEK_OF_YEAR, weekNumber);

                            long weekStartMillis = weekCalendar.getTimeInMillis();

                            weekCalendar.add(Calendar.DAY_OF_WEEK, 6);

                            long weekEndMillis = weekCalendar.getTimeInMillis();


                            int totalAmount = mDbAdapter.getAmountTotalOfDateRange(weekStartMillis, weekEndMillis);

                            mTotalRevenueList.add(totalAmount);

                            weekNumber++;

                            startCal.set(Calendar.WEEK_OF_YEAR, weekNumber);
                        }

                        mDbAdapter.close();

                        // getSelectedItemPosition is CURRENT_MONTH here, so the week formatter is
                        // chosen.
                        setRevenueChartData(mTotalRevenueList, mFilterSpinner.getSelectedItemPosition(), null);
                    } else if (mFilterSpinner.getSelectedItemPosition() == CURRENT_QUARTER) {
                        mTotalRevenueList.clear();
                        currentQuarter = new ArrayList<>();
                        // Three months back from the quarter's first day is the first day of the
                        // previous quarter. For example, the start of January becomes the start of
                        // October in the previous year.
                        mQuarterStartCalendar.add(Calendar.MONTH, -3);


                        Calendar currentCalendar = Calendar.getInstance();
                        // The months and year are all taken from the moved start, so a step across
                        // a year boundary puts all three months in the earlier year.
                        currentCalendar.setTime(mQuarterStartCalendar.getTime());
                        String monthRangeToShow = mMonthFormatter.format(currentCalendar.getTime()) + " " + currentCalendar.get(Calendar.YEAR);

                        if (mFirstQuarterMonthList.contains(mMonthFormatter.format(currentCalendar.getTime()))) {
                            currentQuarter.addAll(mFirstQuarterMonthList);
                        } else if (mSecondQuarterMonthList.contains(mMonthFormatter.format(currentCalendar.getTime()))) {
                            currentQuarter.addAll(mSecondQuarterMonthList);
                        } else if (mThirdQuarterMonthList.contains(mMonthFormatter.format(currentCalendar.getTime()))) {
                            currentQuarter.addAll(mThirdQuarterMonthList);
                        } else {
                            currentQuarter.addAll(mFourthQuarterMonthList);
                        }

                        Calendar monthCal = Calendar.getInstance();

                        mDbAdapter.open();

                        for (int i = 0; i < currentQuarter.size(); i++) {

                            try {
                                monthCal.setTime(mMonthFormatter.parse(currentQuarter.get(i)));
                            } catch (ParseException e) {
                            }
                            monthCal.set(Calendar.YEAR, currentCalendar.get(Calendar.YEAR));
                            monthCal.set(Calendar.DAY_OF_MONTH, 1);
                            monthCal = Utilities.getNormalizedDate(monthCal);
                            long startDate = monthCal.getTimeInMillis();

                            monthCal.set(Calendar.DAY_OF_MONTH, monthCal.getActualMaximum(Calendar.DATE));
                            long endDate = monthCal.getTimeInMillis();
                            int totalAmount = mDbAdapter.getAmountTotalOfDateRange(startDate, endDate);
                            mTotalRevenueList.add(totalAmount);

                        }

                        // The end bound follows the new third month's last day, so a later next
                        // tap steps from this quarter. The start bound already holds the new
                        // quarter's start.
                        mQuarterEndCalendar.setTime(monthCal.getTime());

                        monthRangeToShow += " - " + mMonthFormatter.format(monthCal.getTime()) + " " + monthCal.get(Calendar.YEAR);

                        mRangeTextView.setText(monthRangeToShow);

                        mDbAdapter.close();
                        setRevenueChartData(mTotalRevenueList, mFilterSpinner.getSelectedItemPosition(), currentQuarter);
                    } else {

                        mTotalRevenueList.clear();
                        currentQuarter = new ArrayList<>();
                        Calendar currentCal = Calendar.getInstance();
                        // The year anchor steps back one, and the four quarter ranges are rebuilt
                        // in that year.
                        mMonthFilterCalendar.add(Calendar.YEAR, -1);
                        currentCal.setTime(mMonthFilterCalendar.getTime());

                        mRangeTextView.setText(
                                String.valueOf(currentCal.get(Calendar.YEAR)));

                        mDbAdapter.open();

                        for (int i = 0; i < 4; i++) {
                            currentQuarter.clear();

                            if (i == 0) {
                                currentQuarter.addAll(mFirstQuarterMonthList);
                            } else if (i == 1) {
                                currentQuarter.addAll(mSecondQuarterMonthList);
                            } else if (i == 2) {
                                currentQuarter.addAll(mThirdQuarterMonthList);
                            } else {
                                currentQuarter.addAll(mFourthQuarterMonthList);
                            }

                            Calendar monthCal = Calendar.getInstance();
                            try {
                                monthCal.setTime(mMonthFormatter.parse(currentQuarter.get(0)));
                            } catch (ParseException e) {
                            }
                            monthCal.set(Calendar.YEAR, currentCal.get(Calendar.YEAR));
                            monthCal.set(Calendar.DAY_OF_MONTH, 1);
                            monthCal = Utilities.getNormalizedDate(monthCal);

                            long startDate = monthCal.getTimeInMillis();
                            try {
                                monthCal.setTime(mMonthFormatter.parse(currentQuarter.get(2)));
                            } catch (ParseException e) {
                            }
                            monthCal.set(Calendar.YEAR, currentCal.get(Calendar.YEAR));
                            monthCal.set(Calendar.DAY_OF_MONTH, monthCal.getActualMaximum(Calendar.DATE));

                            long endDate = Utilities.getNormalizedDate(monthCal).getTimeInMillis();

                            int totalAmount = mDbAdapter.getAmountTotalOfDateRange(startDate, endDate);


                            mTotalRevenueList.add(totalAmount);
                        }
                        mDbAdapter.close();
                        setRevenueChartData(mTotalRevenueList, mFilterSpinner.getSelectedItemPosition(), null);
                    }
                    break;
                case R.id.action_next:
                    if (mFilterSpinner.getSelectedItemPosition() == CURRENT_MONTH) {
                        mTotalRevenueList.clear();

                        // Next month. The rest mirrors the previous-month branch.
                        mMonthFilterCalendar.add(Calendar.MONTH, 1);

                        Calendar startCal;
                        Calendar weekCalendar;

                        startCal = Calendar.getInstance();
                        startCal.setTime(mMonthFilterCalendar.getTime());
                        String monthToShow = mMonthFormatter.format(startCal.getTime()) + " " + startCal.get(Calendar.YEAR);
                        mRangeTextView.setText(monthToShow);
                        startCal.set(Calendar.DAY_OF_MONTH, 1);

                        int maxWeekNumber = startCal.getActualMaximum(Calendar.WEEK_OF_MONTH);

                        if (maxWeekNumber > 5) {
                            maxWeekNumber--;
                        }

                        mDbAdapter.open();
                        for (int i = 0; i < maxWeekNumber; i++) {

                            int weekNumber = startCal.get(Calendar.WEEK_OF_YEAR);

                            weekCalendar = Utilities.getNormalizedDate();
                            weekCalendar.set(Calendar.YEAR, startCal.getWeekYear());

                            weekCalendar.set(Calendar.DAY_OF_WEEK, mSharedPrefs.getInt(AppConstants.FIRST_DAY_OF_WEEK, 2));

                            weekCalendar.set(Calendar.WEEK_OF_YEAR, weekNumber);

                            long weekStartMillis = weekCalendar.getTimeInMillis();

                            weekCalendar.add(Calendar.DAY_OF_WEEK, 6);

                            long weekEndMillis = weekCalendar.getTimeInMillis();


                            int totalAmount = mDbAdapter.getAmountTotalOfDateRange(weekStartMillis, weekEndMillis);

                            mTotalRevenueList.add(totalAmount);

                            weekNumber++;

                            startCal.set(Calendar.WEEK_OF_YEAR, weekNumber);
                        }

                        mDbAdapter.close();
                        setRevenueChartData(mTotalRevenueList, mFilterSpinner.getSelectedItemPosition(), null);
                    } else if (mFilterSpinner.getSelectedItemPosition() == CURRENT_QUARTER) {
                        mTotalRevenueList.clear();
                        currentQuarter = new ArrayList<>();
                        // End is the last day of a quarter's third month, so one month later lands
                        // inside the next quarter's first month. For example, late September moves
                        // to late October, and late December moves to January of the next year.
                        mQuarterEndCalendar.add(Calendar.MONTH, 1);

                        // Start is copied from that date without moving it to day 1. Only its
                        // month name and year are read below, so the day does not matter. A later
                        // previous tap that subtracts three months still lands in the correct
                        // earlier quarter.
                        mQuarterStartCalendar.setTime(mQuarterEndCalendar.getTime());


                        Calendar currentCalendar = Calendar.getInstance();
                        currentCalendar.setTime(mQuarterStartCalendar.getTime());
                        String monthRangeToShow = mMonthFormatter.format(currentCalendar.getTime()) + " " + currentCalendar.get(Calendar.YEAR);

                        if (mFirstQuarterMonthList.contains(mMonthFormatter.format(currentCalendar.getTime()))) {
                            currentQuarter.addAll(mFirstQuarterMonthList);
                        } else if (mSecondQuarterMonthList.contains(mMonthFormatter.format(currentCalendar.getTime()))) {
                            currentQuarter.addAll(mSecondQuarterMonthList);
                        } else if (mThirdQuarterMonthList.contains(mMonthFormatter.format(currentCalendar.getTime()))) {
                            currentQuarter.addAll(mThirdQuarterMonthList);
                        } else {
                            currentQuarter.addAll(mFourthQuarterMonthList);
                        }

                        Calendar monthCal = Calendar.getInstance();

                        mDbAdapter.open();
                        for (int i = 0; i < currentQuarter.size(); i++) {

                            try {
                                monthCal.setTime(mMonthFormatter.parse(currentQuarter.get(i)));
                            } catch (ParseException e) {
                            }
                            monthCal.set(Calendar.YEAR, currentCalendar.get(Calendar.YEAR));
                            monthCal.set(Calendar.DAY_OF_MONTH, 1);
                            monthCal = Utilities.getNormalizedDate(monthCal);
                            long startDate = monthCal.getTimeInMillis();

                            monthCal.set(Calendar.DAY_OF_MONTH, monthCal.getActualMaximum(Calendar.DATE));
                            long endDate = monthCal.getTimeInMillis();

                            int totalAmount = mDbAdapter.getAmountTotalOfDateRange(startDate, endDate);
                            mTotalRevenueList.add(totalAmount);
                        }

                        // Records the new quarter's last day, so repeated next taps keep moving
                        // forward one quarter at a time.
                        mQuarterEndCalendar.setTime(monthCal.getTime());

                        monthRangeToShow += " - " + mMonthFormatter.format(monthCal.getTime()) + " " + monthCal.get(Calendar.YEAR);

                        mRangeTextView.setText(monthRangeToShow);

                        mDbAdapter.close();

                        setRevenueChartData(mTotalRevenueList, mFilterSpinner.getSelectedItemPosition(), currentQuarter);
                    } else {

                        mTotalRevenueList.clear();
                        currentQuarter = new ArrayList<>();
                        Calendar currentCal = Calendar.getInstance();
                        // The year anchor steps forward one.
                        mMonthFilterCalendar.add(Calendar.YEAR, 1);
                        currentCal.setTime(mMonthFilterCalendar.getTime());

                        mRangeTextView.setText(
                                String.valueOf(currentCal.get(Calendar.YEAR)));

                        mDbAdapter.open();

                        for (int i = 0; i < 4; i++) {
                            currentQuarter.clear();

                            if (i == 0) {
                                currentQuarter.addAll(mFirstQuarterMonthList);
                            } else if (i == 1) {
                                currentQuarter.addAll(mSecondQuarterMonthList);
                            } else if (i == 2) {
                                currentQuarter.addAll(mThirdQuarterMonthList);
                            } else {
                                currentQuarter.addAll(mFourthQuarterMonthList);
                            }

                            Calendar monthCal = Calendar.getInstance();
                            try {
                                monthCal.setTime(mMonthFormatter.parse(currentQuarter.get(0)));
                            } catch (ParseException e) {
                            }
                            monthCal.set(Calendar.YEAR, currentCal.get(Calendar.YEAR));
                            monthCal.set(Calendar.DAY_OF_MONTH, 1);
                            monthCal = Utilities.getNormalizedDate(monthCal);

                            long startDate = monthCal.getTimeInMillis();
                            try {
                                monthCal.setTime(mMonthFormatter.parse(currentQuarter.get(2)));
                            } catch (ParseException e) {
                            }
                            monthCal.set(Calendar.YEAR, currentCal.get(Calendar.YEAR));
                            monthCal.set(Calendar.DAY_OF_MONTH, monthCal.getActualMaximum(Calendar.DATE));

                            long endDate = Utilities.getNormalizedDate(monthCal).getTimeInMillis();

                            int totalAmount = mDbAdapter.getAmountTotalOfDateRange(startDate, endDate);


                            mTotalRevenueList.add(totalAmount);
                        }
                        mDbAdapter.close();
                        setRevenueChartData(mTotalRevenueList, mFilterSpinner.getSelectedItemPosition(), null);
                    }


                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A grouped bar chart of appointment counts per period, with three series side by side in each
     * group. Its filter and previous/next flow matches RevenueFragment, but each bucket needs
     * three count queries instead of one total. The three lists must stay the same length, because
     * setAppointmentChartData reads them together by index. Month names come from the activity's
     * static formatter, since this class declares none.
     */
    public static class AppointmentsFragment extends Fragment implements AdapterView.OnItemSelectedListener, View.OnClickListener {

        private BarChart mAppointmentsBarChartView;
        private Spinner mFilterSpinner;

        private ImageButton mPreviousButton;
        private ImageButton mNextButton;

        private TextView mRangeTextView;

        private Calendar mMonthFilterCalendar;
        private Calendar mQuarterStartCalendar;
        private Calendar mQuarterEndCalendar;

        /**
         * Parallel series in which index i is the same bucket in all three lists. They are created
         * in onCreateView, and every refresh clears all three before refilling them.
         */
        ArrayList<Integer> yValuesPendingArray = null;
        ArrayList<Integer> yValuesCompletedArray = null;
        ArrayList<Integer> yValuesCancelledArray = null;


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View rootView = inflater.inflate(R.layout.fragment_report_appointments, container, false);
            mFilterSpinner = (Spinner) rootView.findViewById(R.id.filter_spinner);
            mPreviousButton = (ImageButton) rootView.findViewById(R.id.action_prev);
            mNextButton = (ImageButton) rootView.findViewById(R.id.action_next);

            mPreviousButton.setOnClickListener(this);
            mNextButton.setOnClickListener(this);

            mRangeTextView = (TextView) rootView.findViewById(R.id.range);

            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                    R.array.report_filter_array, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mFilterSpinner.setAdapter(adapter);

            yValuesPendingArray = new ArrayList<Integer>();
            yValuesCompletedArray = new ArrayList<Integer>();
            yValuesCancelledArray = new ArrayList<Integer>();

            mAppointmentsBarChartView = (BarChart) rootView.findViewById(R.id.appointments_bar_chart);
            mAppointmentsBarChartView.getDescription().setEnabled(false);

            mAppointmentsBarChartView.setPinchZoom(false);

            mAppointmentsBarChartView.setDrawBarShadow(false);
            mAppointmentsBarChartView.setDrawGridBackground(false);

            Legend l = mAppointmentsBarChartView.getLegend();
            l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
            l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
            l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
            l.setDrawInside(false);
            l.setYOffset(10f);
            l.setXOffset(0f);
            l.setYEntrySpace(0f);
            l.setTextSize(14f);


            YAxis leftAxis = mAppointmentsBarChartView.getAxisLeft();
            leftAxis.setDrawGridLines(false);
            // Leaves 35 percent of headroom above the tallest bar for its value label. The axis
            // minimum keeps counts anchored at zero.
            leftAxis.setSpaceTop(35f);
            leftAxis.setAxisMinimum(0f);
            // Counts are whole numbers, so axis values are truncated to ints: 2.5 shows as 2.
            leftAxis.setValueFormatter(new IAxisValueFormatter() {
                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    return String.valueOf((int) (value));
                }
            });

            mAppointmentsBarChartView.getAxisRight().setEnabled(false);

            mFilterSpinner.setOnItemSelectedListener(this);

            return rootView;
        }


        /**
         * Builds three bar datasets, one per status list, and groups them so each x position holds
         * one bar from each dataset. The pending list's size sets the number of groups. The
         * completed and cancelled lists must be at least that long, or get() throws
         * IndexOutOfBoundsException.
         */
        private void setAppointmentChartData(final ArrayList<Integer> yValuesPendingArray,
                                             final ArrayList<Integer> yValuesCompletedArray,
                                             final ArrayList<Integer> yValuesCancelledArray, final int filterType, final ArrayList<String> monthArray) {

            final XAxis xAxis = mAppointmentsBarChartView.getXAxis();
            xAxis.setGranularity(1f);
            // Centred labels sit under the middle of each group of three bars instead of at the
            // group's left edge.
            xAxis.setCenterAxisLabels(true);

            if (filterType == CURRENT_MONTH) {
                xAxis.setValueFormatter(new IAxisValueFormatter() {
                    @Override
                    public String getFormattedValue(float value, AxisBase axis) {
                        return getString(R.string.label_week) + " " + String.valueOf((int) (value + 1));
                    }
                });
            } else if (filterType == CURRENT_QUARTER) {
                xAxis.setValueFormatter(new IAxisValueFormatter() {
                    @Override
                    public String getFormattedValue(float value, AxisBase axis) {
                        String text = "";
                        if (value >= 0) {
                            try {
                                text = monthArray.get((int) value);
                            } catch (Exception e) {

                            }
                        }
                        return text;
                    }
                });
            } else {
                xAxis.setValueFormatter(new IAxisValueFormatter() {
                    @Override
                    public String getFormattedValue(float value, AxisBase axis) {
                        return getString(R.string.label_quarter) + " " + String.valueOf((int) (value + 1));
                    }
                });
            }


            // Each group is 3 × (barWidth + barSpace) + groupSpace = 3 × 0.33 + 0.02 = 1.01 x
            // units wide. Groups therefore start about one unit apart, so the formatters' integer
            // indexes line up with groups.
            float groupSpace = 0.02f;
            float barSpace = 0.03f;
            float barWidth = 0.3f;

            ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();
            ArrayList<BarEntry> yVals2 = new ArrayList<BarEntry>();
            ArrayList<BarEntry> yVals3 = new ArrayList<BarEntry>();


            // The group count is 4 for quarters, 3 for the months of a quarter, and at most 5 for
            // weeks.
            int quarterToShows = yValuesPendingArray.size();


            for (int i = 0; i < quarterToShows; i++) {

                // The x value i here is provisional, because groupBars below moves every entry
                // into its group's slot.
                yVals1.add(new BarEntry(i, yValuesPendingArray.get(i)));
                yVals2.add(new BarEntry(i, yValuesCompletedArray.get(i)));
                yVals3.add(new BarEntry(i, yValuesCancelledArray.get(i)));
            }

            BarDataSet set1 = new BarDataSet(yVals1, getString(R.string.label_pending));
            set1.setColor(Color.parseColor("#3F51B5"));

            BarDataSet set2 = new BarDataSet(yVals2, getString(R.string.label_complete));
            set2.setColor(Color.parseColor("#14a895"));

            BarDataSet set3 = new BarDataSet(yVals3, getString(R.string.label_cancelled));
            set3.setColor(Color.parseColor("#d1395c"));

            // Dataset order sets the order of bars in each group: pending, then complete, then
            // cancelled, from left to right.
            BarData data = new BarData(set1, set2, set3);
            // LargeValueFormatter shortens large counts with suffixes such as k, and prints small
            // counts as they are.
            data.setValueFormatter(new LargeValueFormatter());

            mAppointmentsBarChartView.setData(data);


            // The bar width must be on the data before getGroupWidth and groupBars run, because
            // both use it.
            mAppointmentsBarChartView.getBarData().setBarWidth(barWidth);


            mAppointmentsBarChartView.getXAxis().setAxisMinimum(0);
            // The x axis spans exactly the groups: 4 quarters give 0 to 4.04, and 5 weeks give 0
            // to 5.05.
            mAppointmentsBarChartView.getXAxis().setAxisMaximum(0 + mAppointmentsBarChartView.getBarData().getGroupWidth(groupSpace, barSpace) * quarterToShows);
            // Groups are laid out from x = 0 with the same spacing passed to getGroupWidth, which
            // keeps the axis range and the bars in step.
            mAppointmentsBarChartView.groupBars(0 + 0f, groupSpace, barSpace);

            mAppointmentsBarChartView.invalidate();
        }

        /**
         * Handles periods like the revenue fragment's spinner path, but queries the adapter three
         * times per bucket with status arguments 1, 2 and 3. Their results go into the pending,
         * completed and cancelled lists in that order, so the argument order decides which bar
         * each count becomes.
         */
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {

            ArrayList<String> currentQuarter = new ArrayList<>();
            Calendar currentCal;

            Calendar monthCal;
            String monthRangeToShow;
            Calendar startCalendar;
            Calendar currentCalendar;


            switch (position) {
                case CURRENT_MONTH:
                    yValuesPendingArray.clear();

                    yValuesCompletedArray.clear();
                    yValuesCancelledArray.clear();


                    // month filter
                    mMonthFilterCalendar = Calendar.getInstance();

                    // Today. The label is formatted before the move to day 1, and only its month
                    // and year are read.
                    startCalendar = Calendar.getInstance();

                    monthRangeToShow = mMonthFormatter.format(startCalendar.getTime()) + " " + startCalendar.get(Calendar.YEAR);

                    mRangeTextView.setText(monthRangeToShow);

                    startCalendar.set(Calendar.DAY_OF_MONTH, 1);

                    // A sixth calendar week is dropped, so at most five groups are drawn.
                    int maxWeekNumber = startCalendar.getActualMaximum(Calendar.WEEK_OF_MONTH);

                    if (maxWeekNumber > 5) {
                        maxWeekNumber--;
                    }

                    mDbAdapter.open();
                    for (int i = 0; i < maxWeekNumber; i++) {

                        int weekNumber = startCalendar.get(Calendar.WEEK_OF_YEAR);

                        Calendar weekCalendar = Utilities.getNormalizedDate();
                        // The week is read in the year it belongs to, which for the last days of December
                        // can be the next one.
                        weekCalendar.set(Calendar.YEAR, startCalendar.getWeekYear());

                        // Preference default 2 is Calendar.MONDAY; the chosen weekday inside the
                        // week becomes the range start.
                        weekCalendar.set(Calendar.DAY_OF_WEEK, mSharedPrefs.getInt(AppConstants.FIRST_DAY_OF_WEEK, 2));

                        weekCalendar.set(Calendar.WEEK_OF_YEAR, weekNumber);

                        long weekStartMillis = weekCalendar.getTimeInMillis();

                        weekCalendar.add(Calendar.DAY_OF_WEEK, 6);

                        long weekEndMillis = weekCalendar.getTimeInMillis();


                        // All three queries use the same week range, so one group compares the
                        // three statuses over an identical span.
                        int pendingCount = mDbAdapter.getAppointmentCountOfDateRange(weekStartMillis, weekEndMillis, 1);

                        int completedCount = mDbAdapter.getAppointmentCountOfDateRange(weekStartMillis, weekEndMillis, 2);

                        int cancelledCount = mDbAdapter.getAppointmentCountOfDateRange(weekStartMillis, weekEndMillis, 3);


                        yValuesPendingArray.add(pendingCount);
                        yValuesCompletedArray.add(completedCount);
                        yValuesCancelledArray.add(cancelledCount);

                        weekNumber++;

                        // Moves to the next week of the year; a lenient calendar rolls into the
                        // next year after the last week.
                        startCalendar.set(Calendar.WEEK_OF_YEAR, weekNumber);
                    }
                    mDbAdapter.close();

                    setAppointmentChartData(yValuesPendingArray, yValuesCompletedArray, yValuesCancelledArray, position, null);

                    break;
                case CURRENT_QUARTER:


                    yValuesPendingArray.clear();

                    yValuesCompletedArray.clear();
                    yValuesCancelledArray.clear();

                    currentQuarter = new ArrayList<>();
                    mQuarterStartCalendar = Calendar.getInstance();

                    currentCalendar = Calendar.getInstance();


                    // Today's quarter, found by its short month name in the activity's static
                    // lists.
                    if (mFirstQuarterMonthList.contains(mMonthFormatter.format(currentCalendar.getTime()))) {
                        currentQuarter.addAll(mFirstQuarterMonthList);
                    } else if (mSecondQuarterMonthList.contains(mMonthFormatter.format(currentCalendar.getTime()))) {
                        currentQuarter.addAll(mSecondQuarterMonthList);
                    } else if (mThirdQuarterMonthList.contains(mMonthFormatter.format(currentCalendar.getTime()))) {
                        currentQuarter.addAll(mThirdQuarterMonthList);
                    } else {
                        currentQuarter.addAll(mFourthQuarterMonthList);
                    }


                    monthCal = Calendar.getInstance();

                    mDbAdapter.open();
                    for (int i = 0; i < currentQuarter.size(); i++) {

                        try {
                            // Parsing gives only a month, so the year and day are set straight
                            // after.
                            monthCal.setTime(mMonthFormatter.parse(currentQuarter.get(i)));
                        } catch (ParseException e) {
                        }
                        monthCal.set(Calendar.YEAR, currentCalendar.get(Calendar.YEAR));
                        monthCal.set(Calendar.DAY_OF_MONTH, 1);

                        monthCal = Utilities.getNormalizedDate(monthCal);

                        long startDate = monthCal.getTimeInMillis();

                        // Moves to the month's last day, so each group covers its whole month.
                        monthCal.set(Calendar.DAY_OF_MONTH, monthCal.getActualMaximum(Calendar.DATE));
                        long endDate = monthCal.getTimeInMillis();


                        int pendingCount = mDbAdapter.getAppointmentCountOfDateRange(startDate, endDate, 1);

                        int completedCount = mDbAdapter.getAppointmentCountOfDateRange(startDate, endDate, 2);

                        int cancelledCount = mDbAdapter.getAppointmentCountOfDateRange(startDate, endDate, 3);


                        yValuesPendingArray.add(pendingCount);
                        yValuesCompletedArray.add(completedCount);
                        yValuesCancelledArray.add(cancelledCount);

                        // The start of the first month is the quarter's lower bound, used for the
                        // label and the previous button.
                        if (i == 0) {
                            mQuarterStartCalendar.setTimeInMillis(startDate);
                        }
                    }
                    // monthCal ends on the third month's last day, which becomes the upper bound
                    // that the next button steps from.
                    mQuarterEndCalendar = Calendar.getInstance();
                    mQuarterEndCalendar.setTime(monthCal.getTime());


                    monthRangeToShow = mMonthFormatter.format(mQuarterStartCalendar.getTime()) + " " + mQuarterStartCalendar.get(Calendar.YEAR)
                            + " - " + mMonthFormatter.format(mQuarterEndCalendar.getTime()) + " " + mQuarterEndCalendar.get(Calendar.YEAR);

                    mRangeTextView.setText(monthRangeToShow);

                    mDbAdapter.close();


                    setAppointmentChartData(yValuesPendingArray, yValuesCompletedArray, yValuesCancelledArray, position, currentQuarter);

                    break;
                case CURRENT_YEAR:


                    yValuesPendingArray.clear();

                    yValuesCompletedArray.clear();
                    yValuesCancelledArray.clear();

                    currentQuarter = new ArrayList<>();
                    currentCal = Calendar.getInstance();
                    mMonthFilterCalendar = Calendar.getInstance();
                    // Year view is anchored at today; the buttons add or subtract a year from
                    // mMonthFilterCalendar.
                    mRangeTextView.setText(String.valueOf(mMonthFilterCalendar.get(Calendar.YEAR)));


                    mDbAdapter.open();


                    // Four groups, one per quarter, each running from the first day of its first
                    // month to the last day of its third month in today's year.
                    for (int i = 0; i < 4; i++) {
                        currentQuarter.clear();

                        if (i == 0) {
                            currentQuarter.addAll(mFirstQuarterMonthList);
                        } else if (i == 1) {
                            currentQuarter.addAll(mSecondQuarterMonthList);
                        } else if (i == 2) {
                            currentQuarter.addAll(mThirdQuarterMonthList);
                        } else {
                            currentQuarter.addAll(mFourthQuarterMonthList);
                        }

                        monthCal = Calendar.getInstance();
                        try {
                            monthCal.setTime(mMonthFormatter.parse(currentQuarter.get(0)));
                        } catch (ParseException e) {
                        }
                        monthCal.set(Calendar.YEAR, currentCal.get(Calendar.YEAR));
                        monthCal.set(Calendar.DAY_OF_MONTH, 1);
                        monthCal = Utilities.getNormalizedDate(monthCal);

                        long startDate = monthCal.getTimeInMillis();
                        try {
                            monthCal.setTime(mMonthFormatter.parse(currentQuarter.get(2)));
                        } catch (ParseException e) {
                        }
                        monthCal.set(Calendar.YEAR, currentCal.get(Calendar.YEAR));
                        monthCal.set(Calendar.DAY_OF_MONTH, monthCal.getActualMaximum(Calendar.DATE));

                        // The quarter end is passed through getNormalizedDate again after moving
                        // to the last day.
                        long endDate = Utilities.getNormalizedDate(monthCal).getTimeInMillis();


                        int pendingCount = mDbAdapter.getAppointmentCountOfDateRange(startDate, endDate, 1);

                        int completedCount = mDbAdapter.getAppointmentCountOfDateRange(startDate, endDate, 2);

                        int cancelledCount = mDbAdapter.getAppointmentCountOfDateRange(startDate, endDate, 3);


                        yValuesPendingArray.add(pendingCount);
                        yValuesCompletedArray.add(completedCount);
                        yValuesCancelledArray.add(cancelledCount);
                    }
                    mDbAdapter.close();
                    setAppointmentChartData(yValuesPendingArray, yValuesCompletedArray, yValuesCancelledArray, position, null);

                    break;
                default:
                    break;
            }


        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }

        /**
         * Shifts the period for the current spinner filter and refills all three series.
         * onItemSelected must already have run for that filter, because only it creates
         * mMonthFilterCalendar and the quarter calendars.
         */
        @Override
        public void onClick(View view) {

            ArrayList<String> currentQuarter = new ArrayList<>();
            Calendar monthCal;

            switch (view.getId()) {
                case R.id.action_prev:
                    if (mFilterSpinner.getSelectedItemPosition() == CURRENT_MONTH) {
                        yValuesPendingArray.clear();

                        yValuesCompletedArray.clear();
                        yValuesCancelledArray.clear();


                        // One month back from the anchor; the year rolls back across January.
                        mMonthFilterCalendar.add(Calendar.MONTH, -1);

                        Calendar startCalendar;

                        startCalendar = Calendar.getInstance();
                        // A copy of the anchor, so walking the weeks leaves mMonthFilterCalendar
                        // where it is.
                        startCalendar.setTime(mMonthFilterCalendar.getTime());
                        String monthToShow = mMonthFormatter.format(startCalendar.getTime()) + " " + startCalendar.get(Calendar.YEAR);
                        mRangeTextView.setText(monthToShow);
                        startCalendar.set(Calendar.DAY_OF_MONTH, 1);


                        int maxWeekNumber = startCalendar.getActualMaximum(Calendar.WEEK_OF_MONTH);

                        if (maxWeekNumber > 5) {
                            maxWeekNumber--;
                        }
                        mDbAdapter.open();
                        for (int i = 0; i < maxWeekNumber; i++) {

                            int weekNumber = startCalendar.get(Calendar.WEEK_OF_YEAR);

                            Calendar weekCalendar = Utilities.getNormalizedDate();
                            weekCalendar.set(Calendar.YEAR, startCalendar.getWeekYear());

                            weekCalendar.set(Calendar.DAY_OF_WEEK, mSharedPrefs.getInt(AppConstants.FIRST_DAY_OF_WEEK, 2));

                            weekCalendar.set(Calendar.WEEK_OF_YEAR, weekNumber);

                            long weekStartMillis = weekCalendar.getTimeInMillis();

                            weekCalendar.add(Calendar.DAY_OF_WEEK, 6);

                            long weekEndMillis = weekCalendar.getTimeInMillis();


                            int pendingCount = mDbAdapter.getAppointmentCountOfDateRange(weekStartMillis, weekEndMillis, 1);

                            int completedCount = mDbAdapter.getAppointmentCountOfDateRange(weekStartMillis, weekEndMillis, 2);

                            int cancelledCount = mDbAdapter.getAppointmentCountOfDateRange(weekStartMillis, weekEndMillis, 3);


                            yValuesPendingArray.add(pendingCount);
                            yValuesCompletedArray.add(completedCount);
                            yValuesCancelledArray.add(cancelledCount);

                            weekNumber++;

                            startCalendar.set(Calendar.WEEK_OF_YEAR, weekNumber);
                        }

                        mDbAdapter.close();
                        // The position is CURRENT_MONTH, so the week labels apply.
                        setAppointmentChartData(yValuesPendingArray, yValuesCompletedArray, yValuesCancelledArray, mFilterSpinner.getSelectedItemPosition(), null);


                    } else if (mFilterSpinner.getSelectedItemPosition() == CURRENT_QUARTER) {


                        yValuesPendingArray.clear();

                        yValuesCompletedArray.clear();
                        yValuesCancelledArray.clear();

                        currentQuarter = new ArrayList<>();
                        // Three months back from the quarter's first day is the previous quarter's
                        // start.
                        mQuarterStartCalendar.add(Calendar.MONTH, -3);


                        Calendar currentCalendar = Calendar.getInstance();
                        currentCalendar.setTime(mQuarterStartCalendar.getTime());
                        // The range label starts from the moved start; the end month is appended
                        // once the loop has reached the third month.
                        String monthRangeToShow = mMonthFormatter.format(currentCalendar.getTime()) + " " + currentCalendar.get(Calendar.YEAR);

                        if (mFirstQuarterMonthList.contains(mMonthFormatter.format(currentCalendar.getTime()))) {
                            currentQuarter.addAll(mFirstQuarterMonthList);
                        } else if (mSecondQuarterMonthList.contains(mMonthFormatter.format(currentCalendar.getTime()))) {
                            currentQuarter.addAll(mSecondQuarterMonthList);
                        } else if (mThirdQuarterMonthList.contains(mMonthFormatter.format(currentCalendar.getTime()))) {
                            currentQuarter.addAll(mThirdQuarterMonthList);
                        } else {
                            currentQuarter.addAll(mFourthQuarterMonthList);
                        }

                        monthCal = Calendar.getInstance();

                        mDbAdapter.open();
                        for (int i = 0; i < currentQuarter.size(); i++) {

                            try {
                                monthCal.setTime(mMonthFormatter.parse(currentQuarter.get(i)));
                            } catch (ParseException e) {
                            }
                            monthCal.set(Calendar.YEAR, currentCalendar.get(Calendar.YEAR));
                            monthCal.set(Calendar.DAY_OF_MONTH, 1);
                            monthCal = Utilities.getNormalizedDate(monthCal);
                            long startDate = monthCal.getTimeInMillis();

                            monthCal.set(Calendar.DAY_OF_MONTH, monthCal.getActualMaximum(Calendar.DATE));
                            long endDate = monthCal.getTimeInMillis();

                            int pendingCount = mDbAdapter.getAppointmentCountOfDateRange(startDate, endDate, 1);
                            int completedCount = mDbAdapter.getAppointmentCountOfDateRange(startDate, endDate, 2);
                            int cancelledCount = mDbAdapter.getAppointmentCountOfDateRange(startDate, endDate, 3);

                            yValuesPendingArray.add(pendingCount);
                            yValuesCompletedArray.add(completedCount);
                            yValuesCancelledArray.add(cancelledCount);


                        }

                        // Keeps the end bound in step, so the next-button path steps from this
                        // quarter.
                        mQuarterEndCalendar.setTime(monthCal.getTime());

                        monthRangeToShow += " - " + mMonthFormatter.format(monthCal.getTime()) + " " + monthCal.get(Calendar.YEAR);

                        mRangeTextView.setText(monthRangeToShow);
                        mDbAdapter.close();
                        setAppointmentChartData(yValuesPendingArray, yValuesCompletedArray, yValuesCancelledArray, mFilterSpinner.getSelectedItemPosition(), currentQuarter);
                    } else {

                        yValuesPendingArray.clear();

                        yValuesCompletedArray.clear();
                        yValuesCancelledArray.clear();

                        currentQuarter = new ArrayList<>();
                        // The year steps back one.
                        mMonthFilterCalendar.add(Calendar.YEAR, -1);
                        Calendar currentCal = Calendar.getInstance();
                        currentCal.setTime(mMonthFilterCalendar.getTime());

                        mRangeTextView.setText(
                                String.valueOf(currentCal.get(Calendar.YEAR)));

                        mDbAdapter.open();

                        for (int i = 0; i < 4; i++) {
                            currentQuarter.clear();

                            if (i == 0) {
                                currentQuarter.addAll(mFirstQuarterMonthList);
                            } else if (i == 1) {
                                currentQuarter.addAll(mSecondQuarterMonthList);
                            } else if (i == 2) {
                                currentQuarter.addAll(mThirdQuarterMonthList);
                            } else {
                                currentQuarter.addAll(mFourthQuarterMonthList);
                            }

                            // A new calendar for each quarter: the start is entry 0's first day
                            // and the end is entry 2's last day.
                            Calendar quarterCal = Calendar.getInstance();
                            try {
                                quarterCal.setTime(mMonthFormatter.parse(currentQuarter.get(0)));
                            } catch (ParseException e) {
                            }
                            quarterCal.set(Calendar.YEAR, currentCal.get(Calendar.YEAR));
                            quarterCal.set(Calendar.DAY_OF_MONTH, 1);
                            quarterCal = Utilities.getNormalizedDate(quarterCal);

                            long startDate = quarterCal.getTimeInMillis();
                            try {
                                quarterCal.setTime(mMonthFormatter.parse(currentQuarter.get(2)));
                            } catch (ParseException e) {
                            }
                            quarterCal.set(Calendar.YEAR, currentCal.get(Calendar.YEAR));
                            quarterCal.set(Calendar.DAY_OF_MONTH, quarterCal.getActualMaximum(Calendar.DATE));

                            long endDate = Utilities.getNormalizedDate(quarterCal).getTimeInMillis();


                            int pendingCount = mDbAdapter.getAppointmentCountOfDateRange(startDate, endDate, 1);
                            int completedCount = mDbAdapter.getAppointmentCountOfDateRange(startDate, endDate, 2);
                            int cancelledCount = mDbAdapter.getAppointmentCountOfDateRange(startDate, endDate, 3);

                            yValuesPendingArray.add(pendingCount);
                            yValuesCompletedArray.add(completedCount);
                            yValuesCancelledArray.add(cancelledCount);

                        }
                        mDbAdapter.close();
                        setAppointmentChartData(yValuesPendingArray, yValuesCompletedArray, yValuesCancelledArray, mFilterSpinner.getSelectedItemPosition(), null);
                    }


                    break;
                case R.id.action_next:
                    if (mFilterSpinner.getSelectedItemPosition() == CURRENT_MONTH) {


                        yValuesPendingArray.clear();

                        yValuesCompletedArray.clear();
                        yValuesCancelledArray.clear();

                        // One month forward.
                        mMonthFilterCalendar.add(Calendar.MONTH, 1);

                        Calendar startCalendar;

                        startCalendar = Calendar.getInstance();
                        startCalendar.setTime(mMonthFilterCalendar.getTime());
                        String monthToShow = mMonthFormatter.format(startCalendar.getTime()) + " " + startCalendar.get(Calendar.YEAR);
                        mRangeTextView.setText(monthToShow);
                        startCalendar.set(Calendar.DAY_OF_MONTH, 1);


                        int maxWeekNumber = startCalendar.getActualMaximum(Calendar.WEEK_OF_MONTH);

                        if (maxWeekNumber > 5) {
                            maxWeekNumber--;
                        }

                        mDbAdapter.open();
                        for (int i = 0; i < maxWeekNumber; i++) {

                            int weekNumber = startCalendar.get(Calendar.WEEK_OF_YEAR);

                            Calendar weekCalendar = Utilities.getNormalizedDate();
                            weekCalendar.set(Calendar.YEAR, startCalendar.getWeekYear());

                            weekCalendar.set(Calendar.DAY_OF_WEEK, mSharedPrefs.getInt(AppConstants.FIRST_DAY_OF_WEEK, 2));

                            weekCalendar.set(Calendar.WEEK_OF_YEAR, weekNumber);

                            long weekStartMillis = weekCalendar.getTimeInMillis();

                            weekCalendar.add(Calendar.DAY_OF_WEEK, 6);

                            long weekEndMillis = weekCalendar.getTimeInMillis();


                            int pendingCount = mDbAdapter.getAppointmentCountOfDateRange(weekStartMillis, weekEndMillis, 1);

                            int completedCount = mDbAdapter.getAppointmentCountOfDateRange(weekStartMillis, weekEndMillis, 2);

                            int cancelledCount = mDbAdapter.getAppointmentCountOfDateRange(weekStartMillis, weekEndMillis, 3);


                            yValuesPendingArray.add(pendingCount);
                            yValuesCompletedArray.add(completedCount);
                            yValuesCancelledArray.add(cancelledCount);

                            weekNumber++;

                            startCalendar.set(Calendar.WEEK_OF_YEAR, weekNumber);
                        }

                        mDbAdapter.close();

                        setAppointmentChartData(yValuesPendingArray, yValuesCompletedArray, yValuesCancelledArray, mFilterSpinner.getSelectedItemPosition(), null);


                    } else if (mFilterSpinner.getSelectedItemPosition() == CURRENT_QUARTER) {

                        yValuesPendingArray.clear();

                        yValuesCompletedArray.clear();
                        yValuesCancelledArray.clear();

                        currentQuarter = new ArrayList<>();
                        // One month past the quarter's end is inside the first month of the
                        // following quarter.
                        mQuarterEndCalendar.add(Calendar.MONTH, 1);

                        // Start takes that date; only its month name and year are read, so the day
                        // inside the month does not matter.
                        mQuarterStartCalendar.setTime(mQuarterEndCalendar.getTime());


                        Calendar currentCalendar = Calendar.getInstance();
                        currentCalendar.setTime(mQuarterStartCalendar.getTime());
                        String monthRangeToShow = mMonthFormatter.format(currentCalendar.getTime()) + " " + currentCalendar.get(Calendar.YEAR);

                        if (mFirstQuarterMonthList.contains(mMonthFormatter.format(currentCalendar.getTime()))) {
                            currentQuarter.addAll(mFirstQuarterMonthList);
                        } else if (mSecondQuarterMonthList.contains(mMonthFormatter.format(currentCalendar.getTime()))) {
                            currentQuarter.addAll(mSecondQuarterMonthList);
                        } else if (mThirdQuarterMonthList.contains(mMonthFormatter.format(currentCalendar.getTime()))) {
                            currentQuarter.addAll(mThirdQuarterMonthList);
                        } else {
                            currentQuarter.addAll(mFourthQuarterMonthList);
                        }

                        monthCal = Calendar.getInstance();

                        mDbAdapter.open();
                        for (int i = 0; i < currentQuarter.size(); i++) {

                            try {
                                monthCal.setTime(mMonthFormatter.parse(currentQuarter.get(i)));
                            } catch (ParseException e) {
                            }
                            monthCal.set(Calendar.YEAR, currentCalendar.get(Calendar.YEAR));
                            monthCal.set(Calendar.DAY_OF_MONTH, 1);
                            monthCal = Utilities.getNormalizedDate(monthCal);
                            long startDate = monthCal.getTimeInMillis();

                            monthCal.set(Calendar.DAY_OF_MONTH, monthCal.getActualMaximum(Calendar.DATE));
                            long endDate = monthCal.getTimeInMillis();
                            int pendingCount = mDbAdapter.getAppointmentCountOfDateRange(startDate, endDate, 1);
                            int completedCount = mDbAdapter.getAppointmentCountOfDateRange(startDate, endDate, 2);
                            int cancelledCount = mDbAdapter.getAppointmentCountOfDateRange(startDate, endDate, 3);

                            yValuesPendingArray.add(pendingCount);
                            yValuesCompletedArray.add(completedCount);
                            yValuesCancelledArray.add(cancelledCount);

                        }

                        // Records the new end, so each next tap moves one more quarter forward.
                        mQuarterEndCalendar.setTime(monthCal.getTime());

                        monthRangeToShow += " - " + mMonthFormatter.format(monthCal.getTime()) + " " + monthCal.get(Calendar.YEAR);

                        mRangeTextView.setText(monthRangeToShow);

                        mDbAdapter.close();

                        setAppointmentChartData(yValuesPendingArray, yValuesCompletedArray, yValuesCancelledArray, mFilterSpinner.getSelectedItemPosition(), currentQuarter);
                    } else {


                        yValuesPendingArray.clear();

                        yValuesCompletedArray.clear();
                        yValuesCancelledArray.clear();

                        currentQuarter = new ArrayList<>();
                        // The year steps forward one.
                        mMonthFilterCalendar.add(Calendar.YEAR, 1);
                        Calendar currentCal = Calendar.getInstance();
                        currentCal.setTime(mMonthFilterCalendar.getTime());

                        mRangeTextView.setText(
                                String.valueOf(currentCal.get(Calendar.YEAR)));

                        mDbAdapter.open();

                        for (int i = 0; i < 4; i++) {
                            currentQuarter.clear();

                            if (i == 0) {
                                currentQuarter.addAll(mFirstQuarterMonthList);
                            } else if (i == 1) {
                                currentQuarter.addAll(mSecondQuarterMonthList);
                            } else if (i == 2) {
                                currentQuarter.addAll(mThirdQuarterMonthList);
                            } else {
                                currentQuarter.addAll(mFourthQuarterMonthList);
                            }

                            // Each quarter gets its own calendar, bounded by entry 0's first day
                            // and entry 2's last day.
                            Calendar quarterCal = Calendar.getInstance();
                            try {
                                quarterCal.setTime(mMonthFormatter.parse(currentQuarter.get(0)));
                            } catch (ParseException e) {
                            }
                            quarterCal.set(Calendar.YEAR, currentCal.get(Calendar.YEAR));
                            quarterCal.set(Calendar.DAY_OF_MONTH, 1);
                            quarterCal = Utilities.getNormalizedDate(quarterCal);

                            long startDate = quarterCal.getTimeInMillis();
                            try {
                                quarterCal.setTime(mMonthFormatter.parse(currentQuarter.get(2)));
                            } catch (ParseException e) {
                            }
                            quarterCal.set(Calendar.YEAR, currentCal.get(Calendar.YEAR));
                            quarterCal.set(Calendar.DAY_OF_MONTH, quarterCal.getActualMaximum(Calendar.DATE));

                            long endDate = Utilities.getNormalizedDate(quarterCal).getTimeInMillis();


                            int pendingCount = mDbAdapter.getAppointmentCountOfDateRange(startDate, endDate, 1);
                            int completedCount = mDbAdapter.getAppointmentCountOfDateRange(startDate, endDate, 2);
                            int cancelledCount = mDbAdapter.getAppointmentCountOfDateRange(startDate, endDate, 3);

                            yValuesPendingArray.add(pendingCount);
                            yValuesCompletedArray.add(completedCount);
                            yValuesCancelledArray.add(cancelledCount);

                        }
                        mDbAdapter.close();
                        setAppointmentChartData(yValuesPendingArray, yValuesCompletedArray, yValuesCancelledArray, mFilterSpinner.getSelectedItemPosition(), null);
                    }


                    break;
                default:
                    break;
            }
        }
    }


    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * The pager's fragments are managed by the activity's support fragment manager.
         */
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Position order fixes the tab order: appointments, revenue, services. Positions outside 0
         * to 2 return null, and getCount keeps the pager within that range.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            if (position == 0) {
                fragment = new AppointmentsFragment();
            } else if (position == 1) {
                fragment = new RevenueFragment();
            } else if (position == 2) {
                fragment = new ServicesFragment();
            }

            return fragment;
        }

        @Override
        public int getCount() {
            // Show 3 total pages.
            return 3;
        }

        /**
         * Titles follow the same position order as getItem; any other position returns null.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            String string = null;
            switch (position) {
                case 0:
                    string = getString(R.string.label_appointments);
                    break;

                case 1:
                    string = getString(R.string.label_revenue);
                    break;

                case 2:
                    string = getString(R.string.label_services);
                    break;
            }

            return string;
        }
    }
}
