/*
 * Fills the database with appointments and checks what the three report tabs show. The
 * appointments tab is a weekly bar chart per status, the revenue tab is a weekly line chart of
 * bill totals, and the services tab is a pie chart with legends. The helpers insert appointments
 * on chosen days and find each tab's view by fragment class. They read chart entries as whole
 * numbers and draw each chart once at 480 px. The month-stepping buttons are checked against the
 * current month, and against last year's December when stepping into it from either side.
 */
package bradafen.android.appointmentmanager;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.Entry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import bradafen.android.appointmentmanager.adapters.AppointmentManagerDatabase;
import bradafen.android.appointmentmanager.models.Appointment;
import bradafen.android.appointmentmanager.models.Utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    /**
     * Uses today's normalized date with only the day of the month changed, so the appointment
     * falls in the current month.
     */
    private void addAppointment(int dayOfMonth, int status, String bill) {
        Calendar day = Utilities.getNormalizedDate();
        day.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        addAppointment(day, status, bill);
    }

    private void addAppointment(Calendar day, int status, String bill) {
        Appointment appointment = new Appointment();
        appointment.setServiceId(1);
        appointment.setAppointmentStatus(status);
        appointment.setBillAmount(bill);
        appointment.setAppointmentDate(day.getTimeInMillis());
        // Books the time 36,000,000 ms (10 hours) after the date's timestamp.
        appointment.setAppointmentTime(day.getTimeInMillis() + 36000000L);
        AppointmentManagerDatabase db = AppController.getInstance().getDbAdapter().open();
        db.addAppointment(appointment);
        db.close();
    }

    /**
     * Throws an AssertionError when no fragment of the class is attached, so a missing tab fails
     * the test with its name.
     */
    private View tab(ReportsActivity reports, Class<?> fragmentClass) {
        for (Fragment fragment : reports.getSupportFragmentManager().getFragments()) {
            if (fragmentClass.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError("No tab " + fragmentClass);
    }

    /**
     * The y values of the entries, in order.
     */
    private List<Integer> values(List<? extends Entry> entries) {
        List<Integer> values = new ArrayList<>();
        for (Entry entry : entries) {
            // Each y value is truncated to an int; the charts here hold whole counts and amounts.
            values.add((int) entry.getY());
        }
        return values;
    }

    /**
     * Lays the chart out at 480 px, then draws it into a 480 × 480 bitmap so its drawing code
     * runs.
     */
    private void draw(View chart) {
        TestData.layOut(chart, 480);
        chart.draw(new Canvas(Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void aSubscribersReportsShowTheBookedFigures() {
        TestData.subscribe();
        // Status 1 on the 9th, then statuses 2 (billed 80) and 3 on the 16th. Seven days apart
        // always puts the 16th in the week right after the 9th's.
        addAppointment(9, 1, "0");
        addAppointment(16, 2, "80");
        addAppointment(16, 3, "0");
        ReportsActivity reports = Robolectric.buildActivity(ReportsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        View appointments = tab(reports, ReportsActivity.AppointmentsFragment.class);
        BarChart bars = (BarChart) appointments.findViewById(R.id.appointments_bar_chart);
        List<BarDataSet> sets = bars.getBarData().getDataSets();
        // Data sets 0, 1 and 2 are read as pending, completed and cancelled counts, in that order.
        List<Integer> pending = values(sets.get(0).getEntries());
        List<Integer> completed = values(sets.get(1).getEntries());
        List<Integer> cancelled = values(sets.get(2).getEntries());
        // The index of the entry holding a count of one is the week index; the later pair must sit
        // one week after the first.
        int firstWeek = pending.indexOf(1);
        int secondWeek = completed.indexOf(1);
        assertEquals(1, secondWeek - firstWeek);
        assertEquals(secondWeek, cancelled.indexOf(1));
        assertEquals(1, sum(pending));
        assertEquals(1, sum(completed));
        draw(bars);

        View revenue = tab(reports, ReportsActivity.RevenueFragment.class);
        LineChart line = (LineChart) revenue.findViewById(R.id.revenue_line_chart);
        List<Integer> totals = values(line.getData().getDataSets().get(0).getEntries());
        assertEquals(80, (int) totals.get(secondWeek));
        assertEquals(80, sum(totals));
        // Week labels are one-based, so week index i reads "Week i+1".
        assertEquals("Week " + (secondWeek + 1), line.getXAxis().getFormattedLabel(secondWeek));
        draw(line);

        View services = tab(reports, ReportsActivity.ServicesFragment.class);
        ViewGroup legends = (ViewGroup) services.findViewById(R.id.legends_container);
        assertEquals(1, legends.getChildCount());
        // The only legend is service 1, Consultation, shown with its 80.
        assertEquals("Consultation ( $ 80 )",
                ((TextView) legends.getChildAt(0).findViewById(R.id.user_legends_textview)).getText().toString());
        PieChart pie = (PieChart) services.findViewById(R.id.services_pie_chart);
        // The slice is the service's amount.
        assertEquals(Collections.singletonList(80), values(pie.getData().getDataSets().get(0).getEntries()));
        // The first slice uses the colour #FFCCBC.
        assertEquals(android.graphics.Color.parseColor("#FFCCBC"), pie.getData().getDataSets().get(0).getColor(0));
        draw(pie);

        Calendar previous = Calendar.getInstance();
        previous.add(Calendar.MONTH, -1);
        // Stepping back one month must label the range with the short month name and year. Every
        // appointment above is in the current month, so the pending counts there sum to zero.
        appointments.findViewById(R.id.action_prev).performClick();
        assertEquals(new SimpleDateFormat("MMM", Locale.getDefault()).format(previous.getTime()) + " " + previous.get(Calendar.YEAR),
                ((TextView) appointments.findViewById(R.id.range)).getText().toString());
        assertEquals(0, sum(values(bars.getBarData().getDataSets().get(0).getEntries())));
    }

    private int sum(List<Integer> values) {
        return values.stream().mapToInt(Integer::intValue).sum();
    }

    private void assertDecemberFigures(LineChart line, BarChart bars) {
        List<Integer> totals = values(line.getData().getDataSets().get(0).getEntries());
        // December's two completed bills are 150 and 40, which sum to 190 and fall in different
        // weeks; the completed bars therefore add up to 2.
        assertEquals(190, sum(totals));
        assertTrue(totals.contains(150) && totals.contains(40));
        assertEquals(2, sum(values(bars.getBarData().getDataSets().get(1).getEntries())));
    }

    @Test
    public void theMonthViewReadsTheWeeksOfItsOwnYear() {
        TestData.subscribe();
        Calendar december = Utilities.getNormalizedDate();
        // The number of back-steps to reach last December is the month index plus one; in March,
        // for example, MONTH is 2, so three steps go February, January, December.
        int months = december.get(Calendar.MONTH) + 1;
        december.add(Calendar.YEAR, -1);
        december.set(Calendar.MONTH, Calendar.DECEMBER);
        december.set(Calendar.DAY_OF_MONTH, 10);
        // A clone is passed because the same Calendar is changed to the 30th for the second
        // appointment.
        addAppointment((Calendar) december.clone(), 2, "150");
        december.set(Calendar.DAY_OF_MONTH, 30);
        addAppointment(december, 2, "40");

        ReportsActivity reports = Robolectric.buildActivity(ReportsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        View appointments = tab(reports, ReportsActivity.AppointmentsFragment.class);
        View revenue = tab(reports, ReportsActivity.RevenueFragment.class);
        BarChart bars = (BarChart) appointments.findViewById(R.id.appointments_bar_chart);
        LineChart line = (LineChart) revenue.findViewById(R.id.revenue_line_chart);
        // Back to last year's December, whose last week runs into January; then back to
        // November and forward to December again.
        for (int click = 0; click < months; click++) {
            appointments.findViewById(R.id.action_prev).performClick();
            revenue.findViewById(R.id.action_prev).performClick();
        }
        assertDecemberFigures(line, bars);
        // Going to November and back to December must give the same figures as arriving from
        // January.
        appointments.findViewById(R.id.action_prev).performClick();
        revenue.findViewById(R.id.action_prev).performClick();
        appointments.findViewById(R.id.action_next).performClick();
        revenue.findViewById(R.id.action_next).performClick();
        assertDecemberFigures(line, bars);
    }
}
