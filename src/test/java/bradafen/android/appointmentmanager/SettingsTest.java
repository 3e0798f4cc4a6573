/*
 * Drives the settings screens under Robolectric and checks each choice by what another screen then
 * shows. Before every test the home filter date is set to the next Monday and the reload flag is
 * cleared. offeredSlots builds the booking picker for a day and returns the slots it draws as
 * open, so business-day and special-day edits are judged by their effect on booking. The other
 * tests follow settings rows to their screens, check the calendar's tap and colouring, refuse an
 * oversized slot duration and carry a chosen date format to the home screen.
 */
package bradafen.android.appointmentmanager;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import bradafen.android.appointmentmanager.calendar.DayView;
import bradafen.android.appointmentmanager.calendar.SpecialDaysCalendarView;
import bradafen.android.appointmentmanager.models.AppConstants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Midnight of the first Monday after today, a working day in the seeded hours; set again
     * before every test.
     */
    private Calendar mMonday;

    @Before
    public void setUp() {
        mMonday = TestData.nextMonday();
        // Points the home screen's filter at that Monday, so the format test can compare the date
        // it shows.
        MainActivity.setFilterDate(mMonday.getTimeInMillis());
        // Cleared so that a later true can only come from the save under test.
        MainActivity.sIsReloadContents = false;
    }

    /**
     * The slots the booking picker offers for a one-hour consultation on the day.
     */
    private List<String> offeredSlots(Calendar day) {
        // The intent carries service 1 with a 60-minute duration and the day in milliseconds;
        // setup runs the picker through resume so its grid is filled.
        PickAppointmentSlotActivity picker = Robolectric.buildActivity(PickAppointmentSlotActivity.class, new Intent()
                .putExtra(AppConstants.SERVICE_ID, 1).putExtra(AppConstants.SERVICE_NAME, "Consultation")
                .putExtra(AppConstants.SERVICE_DURATION, 60).putExtra(AppConstants.APPOINTMENT_DATE, day.getTimeInMillis()))
                .setup().get();
        AdapterView<?> grid = (AdapterView<?>) picker.findViewById(R.id.slot_grid_view);
        List<String> open = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Each row is built fresh with no recycled view, so every adapter position is read
            // even though the grid was never laid out.
            TextView time = (TextView) grid.getAdapter().getView(i, null, (ViewGroup) grid).findViewById(R.id.slot_time);
            // A slot counts as open only when its time is drawn in black; any other colour leaves
            // it out, and an empty list means the day offers nothing.
            if (time.getCurrentTextColor() == android.graphics.Color.BLACK) {
                open.add(time.getText().toString());
            }
        }
        return open;
    }

    @Test
    public void everySettingsRowOpensItsScreen() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The two arrays are parallel: the row at index i must start the screen at index i, so
        // reordering one without the other breaks the test.
        int[] rows = {R.id.item_services_settings, R.id.item_business_days, R.id.item_daywise_settings,
                R.id.item_invoice_settings, R.id.item_template_settings, R.id.item_sms_and_reminder_settings,
                R.id.item_date_time_settings, R.id.item_advanced_settings};
        Class<?>[] screens = {ServicesListActivity.class, BusinessDaysSettingActivity.class, SpecialDaysCalendarActivity.class,
                InvoiceSettingsActivity.class, TemplatesListActivity.class, SMSAndReminderSettingsActivity.class,
                DateTimeSettingsActivity.class, AdvancedSettingsActivity.class};
        for (int i = 0; i < rows.length; i++) {
            settings.findViewById(rows[i]).performClick();
            // getNextStartedActivity also removes the intent, so each pass sees only the start its
            // own click caused.
            Intent started = shadowOf(settings).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // Building the started screen with that same intent checks that it can be set up from
            // what the settings row passes.
            Robolectric.buildActivity(screens[i].asSubclass(android.app.Activity.class), started).setup();
        }
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The settings screen must also be reachable from the home screen's menu.
        shadowOf(home).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void businessDaysDecideTheSlotsOffered() {
        ActivityController<BusinessDaysSettingActivity> screen = Robolectric.buildActivity(BusinessDaysSettingActivity.class).setup();
        BusinessDaysSettingActivity days = screen.get();
        RecyclerView recycler = (RecyclerView) days.findViewById(R.id.weekdays_recyclerView);
        // 4000 pixels is tall enough for every weekday row to be bound, so child 0 is Monday and
        // child 1 is Tuesday.
        TestData.layOut(recycler, 4000);
        // The week starts on Monday: close it, and open Tuesday at 10:00.
        recycler.getChildAt(0).findViewById(R.id.on_off_switch).performClick();
        recycler.getChildAt(1).findViewById(R.id.start_time_button).performClick();
        // Idling lets the fragment transaction commit, so the time picker can be found by its tag.
        ShadowLooper.idleMainLooper();
        ((BusinessDaysSettingActivity.TimePickerFragment) days.getSupportFragmentManager()
                .findFragmentByTag("time_picker")).onTimeSet(null, 10, 0);
        // Scrolling hands Monday's row on to a later day, which must not reopen Monday.
        TestData.layOut(recycler, 200);
        recycler.scrollBy(0, 4000);
        // Turning the device keeps the edits not yet saved.
        days = screen.recreate().get();
        // Saving on the recreated screen shows that the closed Monday and Tuesday's 10:00 start
        // outlived the recreation.
        days.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        assertTrue(MainActivity.sIsReloadContents);
        // Reset so that the pickers below start with the flag cleared.
        MainActivity.sIsReloadContents = false;

        assertTrue(offeredSlots(mMonday).isEmpty());
        Calendar tuesday = (Calendar) mMonday.clone();
        tuesday.add(Calendar.DATE, 1);
        List<String> slots = offeredSlots(tuesday);
        // Tuesday then offers seven open one-hour slots, the first at the new 10:00 start.
        assertEquals(7, slots.size());
        assertEquals("10:00 AM", slots.get(0));
    }

    /**
     * Marks the test Monday as non-working on the special-day screen and saves; idling the looper
     * lets any dialog the save shows be attached before the caller looks for it.
     */
    private SpecialDaySlotActivity closeSpecialDay() {
        SpecialDaySlotActivity special = Robolectric.buildActivity(SpecialDaySlotActivity.class,
                new Intent().putExtra(AppConstants.APPOINTMENT_DATE, mMonday.getTimeInMillis())).setup().get();
        special.findViewById(R.id.radio_non_working).performClick();
        special.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        ShadowLooper.idleMainLooper();
        return special;
    }

    @Test
    public void aClosedSpecialDayOffersNoSlots() {
        SpecialDaySlotActivity special = closeSpecialDay();
        // Without a subscription the save shows the "sub_dialog" fragment instead of closing, and
        // Monday still offers its nine slots, so nothing was stored.
        assertNotNull(special.getSupportFragmentManager().findFragmentByTag("sub_dialog"));
        assertFalse(special.isFinishing());
        assertEquals(9, offeredSlots(mMonday).size());

        TestData.subscribe();
        special = closeSpecialDay();
        // Once subscribed, the same save finishes the screen and Monday offers no slots.
        assertTrue(special.isFinishing());
        assertTrue(offeredSlots(mMonday).isEmpty());
    }

    @Test
    public void theCalendarFiresTheTappedDateAndMarksClosedDays() {
        ActivityController<SpecialDaysCalendarActivity> controller = Robolectric.buildActivity(SpecialDaysCalendarActivity.class).setup();
        SpecialDaysCalendarView calendarView = (SpecialDaysCalendarView) controller.get().findViewById(R.id.calendar_view);
        Calendar tapped = (Calendar) mMonday.clone();
        // The calendar opens on the current month; when the next Monday falls in the following
        // month, one tap on next shows it.
        if (tapped.get(Calendar.MONTH) != Calendar.getInstance().get(Calendar.MONTH)) {
            calendarView.findViewById(R.id.action_next).performClick();
        }
        // Six days after the Monday is the Sunday of the same week.
        Calendar sunday = (Calendar) tapped.clone();
        sunday.add(Calendar.DATE, 6);
        DayView mondayView = null;
        DayView sundayView = null;
        List<View> cells = new ArrayList<>();
        collectDays(calendarView, cells);
        for (View cell : cells) {
            Date date = ((DayView) cell).getDate();
            // Cells are matched by exact milliseconds, so a cell's date must be midnight, as the
            // Monday's is.
            if (date.getTime() == tapped.getTimeInMillis()) {
                mondayView = (DayView) cell;
            } else if (date.getTime() == sunday.getTimeInMillis()) {
                sundayView = (DayView) cell;
            }
        }
        assertNotNull(mondayView);
        // The working Monday and the Sunday must be drawn in different colours.
        assertTrue(mondayView.getCurrentTextColor() != sundayView.getCurrentTextColor());

        mondayView.performClick();
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(SpecialDaySlotActivity.class.getName(), started.getComponent().getClassName());
        // The started screen must receive the tapped date, in milliseconds, as the appointment
        // date extra.
        assertEquals(tapped.getTimeInMillis(), started.getLongExtra(AppConstants.APPOINTMENT_DATE, 0));
    }

    /**
     * Walks the view tree depth first and gathers every DayView in layout order; it does not look
     * inside a DayView.
     */
    private void collectDays(View view, List<View> cells) {
        if (view instanceof DayView) {
            cells.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectDays(((ViewGroup) view).getChildAt(i), cells);
            }
        }
    }

    @Test
    public void aSlotDurationTheServicesDontFitIsRefused() {
        AdvancedSettingsActivity advanced = Robolectric.buildActivity(AdvancedSettingsActivity.class).setup().get();
        ((Spinner) advanced.findViewById(R.id.hours_spinner)).setSelection(1);
        ((Spinner) advanced.findViewById(R.id.minutes_spinner)).setSelection(6);
        // With hours index 1 and minutes index 6, the save shows the slot-duration alert and
        // leaves the screen open.
        advanced.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        assertEquals(advanced.getString(R.string.alert_greater_slot_duration), ShadowToast.getTextOfLatestToast());
        assertFalse(advanced.isFinishing());

        ((Spinner) advanced.findViewById(R.id.hours_spinner)).setSelection(0);
        // Dropping the hours to index 0 keeps minutes index 6, which is stored as a 30-minute slot
        // duration once the save succeeds.
        advanced.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        assertTrue(advanced.isFinishing());
        assertEquals(30, AppController.getInstance().getPrefsManager().getInt(AppConstants.SLOT_DURATION, 0));
    }

    @Test
    public void aChosenDateAndTimeFormatShowsOnTheHomeScreen() {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        // Opened while the home screen already exists, so the new format must reach that screen
        // when it resumes, not when it is created.
        DateTimeSettingsActivity formats = Robolectric.buildActivity(DateTimeSettingsActivity.class).setup().get();
        ((Spinner) formats.findViewById(R.id.date_format_spinner)).setSelection(3);
        ((Spinner) formats.findViewById(R.id.time_format_spinner)).setSelection(1);
        formats.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        // Time format index 1 is saved as the 24-hour pattern.
        assertEquals("HH:mm", AppController.getInstance().getPrefsManager().getString(AppConstants.TIME_FORMAT, ""));

        // Pausing and resuming makes the home screen redraw its filter date from the saved prefs;
        // date format index 3 gives day/month/year.
        home.pause().resume();
        assertEquals(new java.text.SimpleDateFormat("dd/MM/yyyy").format(mMonday.getTime()),
                ((TextView) home.get().findViewById(R.id.filter_date)).getText().toString());
    }
}
