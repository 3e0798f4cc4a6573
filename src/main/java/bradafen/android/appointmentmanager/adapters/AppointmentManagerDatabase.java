/*
 * Stores all appointment-book data in one local SQLite database and offers insert, update, query
 * and delete helpers over it. The nested helper creates fourteen tables the first time the
 * database file is made, and seeds default services, week days and SMS templates. An instance must
 * call open() before any other method, because every helper reads or writes through the mDb handle
 * that open() sets. Add and edit methods that check for duplicates return -2 or -3 instead of a
 * row id, and methods that return a Cursor leave closing it to the caller. Appointments link to
 * clients through ClientAppointments; reminders, message history and calendar-sync rows are keyed
 * by appointment or client id, and no table declares foreign keys, so nothing cascades between
 * tables.
 */
package bradafen.android.appointmentmanager.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import bradafen.android.appointmentmanager.AppController;
import bradafen.android.appointmentmanager.R;
import bradafen.android.appointmentmanager.models.Appointment;
import bradafen.android.appointmentmanager.models.AppointmentService;
import bradafen.android.appointmentmanager.models.BreakTime;
import bradafen.android.appointmentmanager.models.Client;
import bradafen.android.appointmentmanager.models.GoogleAppointment;
import bradafen.android.appointmentmanager.models.Invoice;
import bradafen.android.appointmentmanager.models.MessageHistory;
import bradafen.android.appointmentmanager.models.ReminderAlarm;
import bradafen.android.appointmentmanager.models.SMSTemplate;
import bradafen.android.appointmentmanager.models.Slot;
import bradafen.android.appointmentmanager.models.Utilities;
import bradafen.android.appointmentmanager.models.WeekDay;

public class AppointmentManagerDatabase {
    /**
     * File name passed to SQLiteOpenHelper, which keeps the database in the app's private database
     * directory under this name.
     */
    private static final String DATABASE_NAME = "AppointmentDB";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade, which does nothing here, so the
     * CREATE statements still run only when the database file is new.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * Set by open() and getAppointmentManagerDatabase(), and a new helper is made on each of those
     * calls; close() goes through it, so close() must follow an open().
     */
    private DatabaseHelper mDbHelper;
    /**
     * Writable handle shared by every query, insert, update and delete method; it stays null until
     * open() or getAppointmentManagerDatabase() runs.
     */
    private SQLiteDatabase mDb;

    /**
     * Database creation statement - begins
     */
    private static final String CREATE_TABLE_SERVICES = "CREATE TABLE IF NOT EXISTS Services (serviceId INTEGER PRIMARY KEY AUTOINCREMENT, serviceName TEXT, " +
            "duration INTEGER, cost TEXT, color TEXT, description TEXT, appointmentsLimit INTEGER DEFAULT 1, isFavourite INTEGER, " +
            "createdOn TEXT, updatedOn TEXT DEFAULT '');";
    /**
     * One row per week day, seeded Monday to Sunday in onCreate, so on a fresh database their
     * dayId values are 1 to 7 and Sunday is 7, which getAllWeekDaysSettings relies on. startTime
     * and endTime hold text in the English 'hh:mm a' pattern, for example '08:00 AM'.
     */
    private static final String CREATE_TABLE_BUSINESS_HOURS = "CREATE TABLE IF NOT EXISTS BusinessDays" +
            "(dayId INTEGER PRIMARY KEY AUTOINCREMENT, weekDay TEXT, isWorking INTEGER, startTime TEXT, endTime TEXT);";
    /**
     * Each row is one break slot start time for the BusinessDays row named by dayId; dayId
     * defaults to 0, and deleteBreakTimeOfDay removes all of a day's rows at once.
     */
    private static final String CREATE_TABLE_BREAK_TIMES = "CREATE TABLE IF NOT EXISTS BreakTime" +
            "(breakId INTEGER PRIMARY KEY AUTOINCREMENT, breakSlot TEXT, dayId INTEGER DEFAULT 0);";
    /**
     * Per-day slot overrides keyed by the day string; each row carries the day-level working flag
     * together with one slot time and that slot's own flag, so the day flag repeats on every slot
     * row.
     */
    private static final String CREATE_TABLE_SPECIAL_DAYS = "CREATE TABLE IF NOT EXISTS SpecialBusinessDays" +
            "(specialDayId INTEGER PRIMARY KEY AUTOINCREMENT, day TEXT, isWorkingDay INTEGER, time TEXT, isWorkingSlot INTEGER);";
    /**
     * appointmentDate and appointmentTime are declared LONG, which gives them numeric affinity,
     * and hold millisecond values compared against long arguments. duration and otherServiceLabel
     * default to 0 and '' and are filled only for an 'other' service; readers then fall back to
     * the Services row. billAmount and receivedAmount are TEXT, so totals depend on SQLite turning
     * numeric-looking text into numbers.
     */
    private static final String CREATE_TABLE_APPOINTMENTS = "CREATE TABLE IF NOT EXISTS BookedAppointments(appointmentId INTEGER PRIMARY KEY AUTOINCREMENT," +
            " appointmentDate LONG, appointmentTime LONG, serviceId INTEGER, status INTEGER, note TEXT, payModeId INTEGER, " +
            "billAmount TEXT, receivedAmount TEXT, parentId INTEGER, completedNote TEXT DEFAULT '', duration INTEGER DEFAULT 0, " +
            "otherServiceLabel TEXT DEFAULT '', createdOn TEXT, updatedOn TEXT DEFAULT '');";
    /**
     * birthDate and anniversaryDate default to 0 when not given; the insert and update code uses
     * the keys BirthDate and AnniversaryDate, which SQLite matches to these columns because column
     * names ignore case.
     */
    private static final String CREATE_TABLE_CLIENTS = "CREATE TABLE IF NOT EXISTS Clients" +
            "(clientId INTEGER PRIMARY KEY AUTOINCREMENT, firstName TEXT, lastName TEXT, " +
            "mobileNumber TEXT, email TEXT, address TEXT, note TEXT, photoPath TEXT, birthDate LONG DEFAULT 0, " +
            "anniversaryDate LONG DEFAULT 0, createdOn TEXT, updatedOn TEXT DEFAULT '');";
    /**
     * Join table between Clients and BookedAppointments; an appointment can have several rows
     * here, one per linked client, and a client one row per appointment.
     */
    private static final String CREATE_TABLE_CLIENT_APPOINTMENTS = "CREATE TABLE IF NOT EXISTS ClientAppointments" +
            "(clientAppointmentId INTEGER PRIMARY KEY AUTOINCREMENT, clientId INTEGER, appointmentId INTEGER);";
    /**
     * One row per scheduled reminder of an appointment; alarmCode identifies the reminder so
     * deleteAlarmByCode and deleteMessageHistoryByCode can remove its rows across tables.
     */
    private static final String CREATE_TABLE_SMS_ALARM = "CREATE TABLE IF NOT EXISTS SMSAlarm" +
            "(smsAlarmId INTEGER PRIMARY KEY AUTOINCREMENT, appointmentId INTEGER, alarmTime LONG, alarmCode INTEGER);";
    /**
     * systemTemplate defaults to 1 and is read back into the model's isUsed field;
     * templateTypeName is the title that addTemplate and editTemplate keep unique ignoring case.
     */
    private static final String CREATE_TABLE_SMS_TEMPLATES = "CREATE TABLE IF NOT EXISTS SMSTemplates " +
            "(templateId INTEGER PRIMARY KEY AUTOINCREMENT, templateTypeName TEXT, templateBody TEXT, " +
            "templateType INTEGER DEFAULT 1, systemTemplate INTEGER DEFAULT 1, createdOn TEXT, updatedOn TEXT DEFAULT '');";
    /**
     * Log of messages; the appointmentTime column holds either the appointment time or the event
     * time, and rows with messageType 2 are the ones deleteScheduledMessageHistory removes.
     */
    private static final String CREATE_TABLE_MESSAGE_HISTORY = "CREATE TABLE IF NOT EXISTS MessageHistory" +
            "(historyId INTEGER PRIMARY KEY AUTOINCREMENT, appointmentTime LONG, alarmTime LONG, alarmCode INTEGER," +
            " appointmentId INTEGER, clientId INTEGER, messageType INTEGER, messageStatus INTEGER, statusCause TEXT, smsBody TEXT);";
    /**
     * Reminder alarms tied to a client and an eventId rather than to an appointment;
     * getFilteredClients counts the future ones per client for a given event.
     */
    private static final String CREATE_TABLE_EVENT_SMS_ALARM = "CREATE TABLE IF NOT EXISTS EventSMSAlarm" +
            "(eventSmsAlarmId INTEGER PRIMARY KEY AUTOINCREMENT, clientId INTEGER, alarmTime LONG, alarmCode INTEGER, eventId INTEGER);";
    /**
     * Sync state per appointment: isSynced is 0 while waiting to be pushed, 1 after
     * updateCalendarSyncDetails stores the remote event id, and -1 once marked for removal;
     * calendarEventId starts as the text '0'.
     */
    private static final String CREATE_TABLE_CALENDAR_SYNC = "CREATE TABLE IF NOT EXISTS CalendarSync " +
            "(syncId INTEGER PRIMARY KEY AUTOINCREMENT, appointmentId INTEGER, " +
            "calendarEventId TEXT DEFAULT '0', isSynced INTEGER DEFAULT 0);";
    /**
     * Money fields such as taxPercent, discount, subTotal and total are TEXT; invoiceNumber is an
     * INTEGER yet is still matched with LIKE in the invoice search.
     */
    private static final String CREATE_TABLE_INVOICES = "CREATE TABLE IF NOT EXISTS Invoices " +
            "(invoiceId INTEGER PRIMARY KEY AUTOINCREMENT, customerName TEXT, email TEXT, invoiceNumber INTEGER, " +
            "invoiceDate LONG, taxType TEXT, taxPercent TEXT, discountType INTEGER, discount TEXT, invoiceStatus INTEGER, " +
            "subTotal TEXT, total TEXT, createdOn TEXT, updatedOn TEXT DEFAULT '');";
    /**
     * Line items of an invoice linked only by invoiceId; deleteInvoice does not touch them, so
     * deleteInvoiceItems has to be called with the same id.
     */
    private static final String CREATE_TABLE_INVOICE_ITEMS = "CREATE TABLE IF NOT EXISTS InvoiceItems " +
            "(itemId INTEGER PRIMARY KEY AUTOINCREMENT, serialNumber INTEGER, itemName TEXT, " +
            "quantity INTEGER DEFAULT 1, amount TEXT, invoiceId INTEGER);";
    /**
     * Database creation statement - ends
     */

    /**
     * Context of the application using the database.
     */
    private final Context mCtx;

    public static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            // A null CursorFactory selects the default cursor type for every query made through
            // this helper.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Builds and seeds every table in one call on the handle SQLiteOpenHelper passes in;
            // the helper runs onCreate inside a transaction, so a failing statement leaves no
            // half-built schema behind.
            AppointmentManagerDatabase.createDatabaseTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
            if (!db.isReadOnly()) {
                db.execSQL("PRAGMA automatic_index = off;");
            }
        }

    }

    /**
     * Static because it runs from the helper's onCreate with the handle passed in, before open()
     * has stored any handle in mDb. Tables are created first, then the seed rows, so the inserts
     * always find their tables.
     */
    private static void createDatabaseTables(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_SERVICES);
        db.execSQL(CREATE_TABLE_BUSINESS_HOURS);
        db.execSQL(CREATE_TABLE_BREAK_TIMES);
        db.execSQL(CREATE_TABLE_SPECIAL_DAYS);
        db.execSQL(CREATE_TABLE_APPOINTMENTS);
        db.execSQL(CREATE_TABLE_CLIENTS);
        db.execSQL(CREATE_TABLE_CLIENT_APPOINTMENTS);
        db.execSQL(CREATE_TABLE_SMS_ALARM);
        db.execSQL(CREATE_TABLE_SMS_TEMPLATES);
        db.execSQL(CREATE_TABLE_MESSAGE_HISTORY);
        db.execSQL(CREATE_TABLE_EVENT_SMS_ALARM);
        db.execSQL(CREATE_TABLE_CALENDAR_SYNC);
        db.execSQL(CREATE_TABLE_INVOICES);
        db.execSQL(CREATE_TABLE_INVOICE_ITEMS);

        // Every seeded row shares this one creation timestamp, and the localized service names
        // come from the application context, so the AppController singleton must be ready before
        // the first open.
        String date = AppController.getInstance().getCurrentDateTime();
        Context context = AppController.getInstance().getApplicationContext();

        // Seeds two localized default services of 60 minutes and zero cost, both marked favourite,
        // so getTopFavouriteServices has entries on a fresh install.
        db.execSQL("INSERT INTO Services(serviceName, duration, cost, color, description, isFavourite, createdOn) " +
                "VALUES('" + context.getString(R.string.label_consultation) + "', 60, '0', '#FFCCBC', '', 1, '" + date + "');");
        db.execSQL("INSERT INTO Services(serviceName, duration, cost, color, description, isFavourite, createdOn) " +
                "VALUES('"+ context.getString(R.string.label_meeting)
                + "', 60, '0', '#D1C4E9', '', 1, '" + date + "');");
        // The 'Other' row with duration 0 is the placeholder that getAllServices moves to the end
        // of the list and isSlotDurationIsValid skips; appointments using it carry their own
        // duration and label.
        db.execSQL("INSERT INTO Services(serviceName, duration, cost, color, description, isFavourite, createdOn) " +
                "VALUES('Other', 0, '0', '#C8E6C9', '', 1, '" + date + "');");

        // Inserted in Monday-to-Sunday order so dayId runs 1 to 7; weekdays are working (1) and
        // the weekend is off (0), all from 08:00 AM to 05:00 PM in the pattern
        // getAllWeekDaysSettings parses.
        db.execSQL("INSERT INTO BusinessDays (weekDay, isWorking, startTime, endTime) VALUES ('Monday', 1, '08:00 AM', '05:00 PM')");
        db.execSQL("INSERT INTO BusinessDays (weekDay, isWorking, startTime, endTime) VALUES ('Tuesday', 1, '08:00 AM', '05:00 PM')");
        db.execSQL("INSERT INTO BusinessDays (weekDay, isWorking, startTime, endTime) VALUES ('Wednesday', 1, '08:00 AM', '05:00 PM')");
        db.execSQL("INSERT INTO BusinessDays (weekDay, isWorking, startTime, endTime) VALUES ('Thursday', 1, '08:00 AM', '05:00 PM')");
        db.execSQL("INSERT INTO BusinessDays (weekDay, isWorking, startTime, endTime) VALUES ('Friday', 1, '08:00 AM', '05:00 PM')");
        db.execSQL("INSERT INTO BusinessDays (weekDay, isWorking, startTime, endTime) VALUES ('Saturday', 0, '08:00 AM', '05:00 PM')");
        db.execSQL("INSERT INTO BusinessDays (weekDay, isWorking, startTime, endTime) VALUES ('Sunday', 0, '08:00 AM', '05:00 PM')");

        // Template bodies carry placeholder tokens wrapped in '#'; the next two inserts give the
        // first two templates this same body under different titles.
        String smsBody = "亲爱的#客户_名_字# #客户_姓_氏#，你的#预约_服务#已确认为 #预约_日期时间#。谢谢！";
        db.execSQL("INSERT INTO SMSTemplates(templateTypeName, templateBody, createdOn) " +
                "VALUES('确认短信模板', '"+smsBody+"','"+date+"');");
        db.execSQL("INSERT INTO SMSTemplates(templateTypeName, templateBody, createdOn) " +
                "VALUES('提醒短信模板', '"+smsBody+"','"+date+"');");

        // The remaining four templates each get their own body; templateType and systemTemplate
        // take their column default of 1 because neither is set.
        smsBody = "亲爱的#客户_名_字# #客户_姓_氏#，很高兴认识你。谢谢！";
        db.execSQL("INSERT INTO SMSTemplates(templateTypeName, templateBody, createdOn) " +
                "VALUES('已完成预约短信模板', '"+smsBody+"','"+date+"');");
        smsBody = "亲爱的#客户_名_字# #客户_姓_氏#，你在#预约_日期时间#上的预约已取消。";
        db.execSQL("INSERT INTO SMSTemplates(templateTypeName, templateBody, createdOn) " +
                "VALUES('已取消预约短信模板', '"+smsBody+"','"+date+"');");
        smsBody = "生日快乐！愿你度过一段愉快的时光，生日快乐！";
        db.execSQL("INSERT INTO SMSTemplates(templateTypeName, templateBody, createdOn) " +
                "VALUES('生日短信模板', '"+smsBody+"','"+date+"');");
        smsBody = "结婚纪念日快乐！愿你们恩爱你一生！";
        db.execSQL("INSERT INTO SMSTemplates(templateTypeName, templateBody, createdOn) " +
                "VALUES('纪念日短信模板', '"+smsBody+"','"+date+"');");
    }

    /**
     * Constructor - takes the context to allow the database to be opened/created
     */
    public AppointmentManagerDatabase(Context ctx) {
        // Only keeps the context; no database is opened or created until open() is called.
        this.mCtx = ctx;
    }

    /**
     * Open the database. If it cannot be opened, try to create a new
     * instance of the database. If it cannot be created, throw an exception to
     * signal the failure
     */
    public AppointmentManagerDatabase open() throws SQLException {
        // Makes a new helper on each call; getWritableDatabase creates the file and runs onCreate
        // on first use, and throws if the database cannot be opened for writing. Returning this
        // lets a caller chain open() onto the constructor.
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Same opening steps as open(), but returns the raw handle; it is also kept in mDb, so the
     * other methods of this instance work on the same connection.
     */
    public SQLiteDatabase getAppointmentManagerDatabase() {
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return mDb;
    }

    public void close() {
        // Closes the database opened through the helper, including mDb; the instance then needs
        // open() again before more queries, which the two calendar-sync queries do for themselves.
        mDbHelper.close();
    }

    /**
     * Returns -2 when a service with the same name already exists, ignoring case, otherwise the
     * row id from insert, or -1 if the insert fails. Example: an existing 'Massage' blocks a new
     * 'massage'.
     */
    public long addService(AppointmentService service) {
        String serviceCount = "SELECT COUNT(serviceId) as serviceCount FROM Services WHERE serviceName = ? COLLATE NOCASE";
        Cursor serviceCountCursor = null;
        int totalServices = 0;
        long result;

        try {
            // If the count query throws, the exception is dropped, the cursor stays null and
            // totalServices stays 0, so the code goes on to the insert.
            serviceCountCursor = mDb.rawQuery(serviceCount, new String[]{service.getServiceName()});
        } catch (Exception e) {
        }
        if (serviceCountCursor != null) {
            if (serviceCountCursor.moveToFirst()) {
                totalServices = serviceCountCursor.getInt(serviceCountCursor.getColumnIndex("serviceCount"));
            }
            if (!serviceCountCursor.isClosed()) {
                serviceCountCursor.close();
            }
        }
        if (totalServices > 0) {
            result = -2;
        } else {
            ContentValues serviceValues = new ContentValues();
            serviceValues.put("serviceName", service.getServiceName());
            serviceValues.put("duration", service.getDuration());
            serviceValues.put("cost", service.getCost());
            serviceValues.put("color", service.getColor());
            serviceValues.put("description", service.getDescription());
            serviceValues.put("isFavourite", service.getIsFavourite());
            // Only createdOn is filled from the model's date; updatedOn keeps its '' default until
            // editService sets it.
            serviceValues.put("createdOn", service.getDate());
            result = mDb.insert("Services", null, serviceValues);
        }
        return result;
    }

    /**
     * Stores one break start for a day without checking for an existing equal row; returns the new
     * breakId or -1.
     */
    public long addBreakTime(BreakTime dayBreakTime) {
        ContentValues breakValues = new ContentValues();
        breakValues.put("breakSlot", dayBreakTime.getBreakSlot());
        breakValues.put("dayId", dayBreakTime.getDayId());
        long result = mDb.insert("BreakTime", null, breakValues);
        return result;
    }

    /**
     * Each special-day slot is its own row, and the day-level working flag is written again on
     * every slot row of that day. Returns the new row id or -1.
     */
    public long addSpecialBusinessDay(Slot specialDay) {
        ContentValues slotValues = new ContentValues();
        slotValues.put("day", specialDay.getSlotDay());
        slotValues.put("isWorkingDay", specialDay.getDayWorkingStatus());
        slotValues.put("time", specialDay.getSlotTime());
        slotValues.put("isWorkingSlot", specialDay.getSlotStatus());
        long result = mDb.insert("SpecialBusinessDays", null, slotValues);
        return result;
    }

    /**
     * Returns the new appointmentId from insert, or -1; that id is what addClientAppointments,
     * addSMSAlarm and addCalendarSync key their rows on.
     */
    public long addAppointment(Appointment appointment) {
        ContentValues appointmentValues = new ContentValues();
        appointmentValues.put("appointmentDate", appointment.getAppointmentDate());
        appointmentValues.put("appointmentTime", appointment.getAppointmentTime());
        appointmentValues.put("serviceId", appointment.getServiceId());
        appointmentValues.put("status", appointment.getAppointmentStatus());
        appointmentValues.put("note", appointment.getNote());
        appointmentValues.put("payModeId", appointment.getPayModeId());
        appointmentValues.put("billAmount", appointment.getBillAmount());
        appointmentValues.put("receivedAmount", appointment.getReceivedAmount());
        appointmentValues.put("parentId", appointment.getParentId());

        // Only an 'other' service stores its own duration and label; for a regular service the
        // columns keep their 0 and '' defaults, which every reader treats as "use the Services
        // row".
        if (appointment.isOtherService()) {
            appointmentValues.put("duration", appointment.getServiceDuration());
            appointmentValues.put("otherServiceLabel", appointment.getServiceName());
        }
        // createdOn is set from the model; updatedOn keeps its '' default until editAppointment or
        // changeAppointmentStatus writes it.
        appointmentValues.put("createdOn", appointment.getCreatedUpdatedDate());

        long result = mDb.insert("BookedAppointments", null, appointmentValues);

        return result;
    }

    /**
     * The duplicate rule depends on what is filled in: with a mobile number, any client with that
     * exact number gives -2; otherwise a name match gives -3. On success the new clientId is
     * returned, or -1 if the insert fails. getMobileNumber and getLastName must not return null,
     * since their length is read.
     */
    public long addClient(Client client) {
        int totalClients = 0;
        long result;
        Cursor clientCursor = null;
        String clientCount = "";
        boolean isMobileAvail = false;

        if (client.getMobileNumber().length() > 0) {
            isMobileAvail = true;
            // Mobile numbers are compared exactly, without NOCASE, and a match here is what turns
            // the result into -2 below.
            clientCount = "SELECT COUNT(clientId) as clientCount FROM Clients " +
                    "WHERE mobileNumber = ?";
            try {
                clientCursor = mDb.rawQuery(clientCount, new String[]{client.getMobileNumber()});
            } catch (Exception e) {
            }
            if (clientCursor != null) {
                if (clientCursor.moveToFirst()) {
                    totalClients = clientCursor.getInt(clientCursor.getColumnIndex("clientCount"));
                }
                if (!clientCursor.isClosed()) {
                    clientCursor.close();
                }
            }
        } else if (client.getLastName().length() > 0) {
            // First and last names must both match, ignoring case. Example: an existing 'Ann Lee'
            // blocks a new 'ann LEE'.
            clientCount = "SELECT COUNT(clientId) as clientCount FROM Clients " +
                    "WHERE firstName = ? COLLATE NOCASE " +
                    "AND lastName = ? COLLATE NOCASE";
            try {
                clientCursor = mDb.rawQuery(clientCount, new String[]{client.getFirstName(), client.getLastName()});
            } catch (Exception e) {
            }
            if (clientCursor != null) {
                if (clientCursor.moveToFirst()) {
                    totalClients = clientCursor.getInt(clientCursor.getColumnIndex("clientCount"));
                }
                if (!clientCursor.isClosed()) {
                    clientCursor.close();
                }
            }
            // Second pass with the two names swapped, so an existing client stored as first 'Lee',
            // last 'Ann' also blocks 'Ann Lee'; it runs only when the first pass found nothing.
            if (totalClients == 0) {
                clientCount = "SELECT COUNT(clientId) as clientCount FROM Clients " +
                        "WHERE firstName = ? COLLATE NOCASE " +
                        "AND lastName = ? COLLATE NOCASE";
                try {
                    clientCursor = mDb.rawQuery(clientCount, new String[]{client.getLastName(), client.getFirstName()});
                } catch (Exception e) {
                }
                if (clientCursor != null) {
                    if (clientCursor.moveToFirst()) {
                        totalClients = clientCursor.getInt(clientCursor.getColumnIndex("clientCount"));
                    }
                    if (!clientCursor.isClosed()) {
                        clientCursor.close();
                    }
                }
            }
        } else {
            // With neither a mobile number nor a last name, any client sharing the first name,
            // whatever their last name, counts as a duplicate.
            clientCount = "SELECT COUNT(clientId) as clientCount FROM Clients WHERE firstName = ? COLLATE NOCASE";
            try {
                clientCursor = mDb.rawQuery(clientCount, new String[]{client.getFirstName()});
            } catch (Exception e) {
            }
            if (clientCursor != null) {
                if (clientCursor.moveToFirst()) {
                    totalClients = clientCursor.getInt(clientCursor.getColumnIndex("clientCount"));
                }
                if (!clientCursor.isClosed()) {
                    clientCursor.close();
                }
            }
        }

        if (totalClients > 0) {
            // -2 marks a mobile-number clash and -3 a name clash, so the caller can tell the two
            // apart.
            if (isMobileAvail)
                result = -2;
            else result = -3;
        } else {
            ContentValues clientValues = new ContentValues();
            clientValues.put("firstName", client.getFirstName());
            clientValues.put("lastName", client.getLastName());
            clientValues.put("mobileNumber", client.getMobileNumber());
            clientValues.put("email", client.getEmail());
            clientValues.put("address", client.getAddress());
            clientValues.put("note", client.getNote());
            clientValues.put("photoPath", client.getPhotoPath());
            // The capitalised keys still land in birthDate and anniversaryDate because SQLite
            // column names are case-insensitive.
            clientValues.put("BirthDate", client.getBirthDate());
            clientValues.put("AnniversaryDate", client.getAnniversaryDate());
            clientValues.put("createdOn", client.getCreatedUpdatedDate());
            result = mDb.insert("Clients", null, clientValues);
        }
        return result;
    }

    /**
     * Links one client to one appointment; a shared appointment needs one call per client. Nothing
     * checks whether the same pair is already linked.
     */
    public long addClientAppointments(int clientId, int appointmentId) {
        ContentValues clientAppointmentValues = new ContentValues();
        clientAppointmentValues.put("clientId", clientId);
        clientAppointmentValues.put("appointmentId", appointmentId);
        long result = mDb.insert("ClientAppointments", null, clientAppointmentValues);
        return result;
    }

    /**
     * alarmTime is a millisecond value; getFilteredAppointments counts an appointment's rows whose
     * alarmTime is later than Utilities.getNormalizedTime() as pending reminders.
     */
    public long addSMSAlarm(ReminderAlarm reminderAlarm) {
        ContentValues reminderValues = new ContentValues();
        reminderValues.put("appointmentId", reminderAlarm.getAppointmentId());
        reminderValues.put("alarmTime", reminderAlarm.getAlarmTime());
        reminderValues.put("alarmCode", reminderAlarm.getAlarmCode());
        long result = mDb.insert("SMSAlarm", null, reminderValues);
        return result;
    }

    /**
     * Event reminders hang off a client and an eventId; they are removed through
     * deleteClientEventAlarms or deleteEventAlarmByCode.
     */
    public long addEventSMSAlarm(ReminderAlarm reminderAlarm) {
        ContentValues reminderValues = new ContentValues();
        reminderValues.put("clientId", reminderAlarm.getClientId());
        reminderValues.put("alarmTime", reminderAlarm.getAlarmTime());
        reminderValues.put("alarmCode", reminderAlarm.getAlarmCode());
        reminderValues.put("eventId", reminderAlarm.getEventId());
        long result = mDb.insert("EventSMSAlarm", null, reminderValues);
        return result;
    }

    /**
     * Rejects with -2 a title already used by any template, ignoring case; otherwise returns the
     * new templateId or -1.
     */
    public long addTemplate(SMSTemplate smsTemplate) {
        int totalTemplate = 0;
        long result;
        String templateCount = "SELECT COUNT(templateId) as tempCount FROM SMSTemplates WHERE templateTypeName = ? COLLATE NOCASE";
        Cursor templateCountCursor = null;
        try {
            templateCountCursor = mDb.rawQuery(templateCount, new String[]{smsTemplate.getTemplateTitle()});
        } catch (Exception e) {
        }
        if (templateCountCursor != null) {
            if (templateCountCursor.moveToFirst()) {
                totalTemplate = templateCountCursor.getInt(templateCountCursor.getColumnIndex("tempCount"));
            }
            if (!templateCountCursor.isClosed()) {
                templateCountCursor.close();
            }
        }
        if (totalTemplate > 0) {
            result = -2;
        } else {
            ContentValues templateValues = new ContentValues();
            templateValues.put("templateTypeName", smsTemplate.getTemplateTitle());
            templateValues.put("templateBody", smsTemplate.getTemplateBody());
            // The model's isUsed flag is stored in the systemTemplate column, and
            // getAllSMSTemplates maps it back the same way.
            templateValues.put("systemTemplate", smsTemplate.getIsUsed());
            templateValues.put("createdOn", smsTemplate.getDateTime());
            result = mDb.insert("SMSTemplates", null, templateValues);
        }
        return result;
    }

    /**
     * Plain insert with no duplicate check; returns the new historyId or -1.
     */
    public long addMessageHistory(MessageHistory smsHistory) {
        ContentValues historyValues = new ContentValues();
        historyValues.put("appointmentTime", smsHistory.getAppointmentOrEventTime());
        historyValues.put("alarmTime", smsHistory.getAlarmTime());
        historyValues.put("alarmCode", smsHistory.getAlarmCode());
        historyValues.put("appointmentId", smsHistory.getAppointmentId());
        historyValues.put("clientId", smsHistory.getClientId());
        historyValues.put("messageType", smsHistory.getMessageType());
        historyValues.put("messageStatus", smsHistory.getMessageStatus());
        historyValues.put("statusCause", smsHistory.getStatusCause());
        historyValues.put("smsBody", smsHistory.getSmsBody());
        long result = mDb.insert("MessageHistory", null, historyValues);
        return result;
    }

    /**
     * Only the appointment id is set, so isSynced starts at 0 and calendarEventId at '0', which
     * queues the appointment for getAppointmentsToSyncWithGoogleCalendar.
     */
    public long addCalendarSync(int appointmentId) {
        ContentValues googleSyncValues = new ContentValues();
        googleSyncValues.put("appointmentId", appointmentId);
        long result = mDb.insert("CalendarSync", null, googleSyncValues);
        return result;
    }

    /**
     * Returns the new invoiceId narrowed to int, or -1 when the insert fails; that id is what
     * addInvoiceItem expects for each line.
     */
    public int addInvoice(Invoice invoice) {
        ContentValues invoiceValues = new ContentValues();
        invoiceValues.put("customerName", invoice.getCustomerName());
        invoiceValues.put("email", invoice.getEmailId());
        invoiceValues.put("invoiceNumber", invoice.getInvoiceNumber());
        invoiceValues.put("invoiceDate", invoice.getInvoiceDate());
        invoiceValues.put("taxType", invoice.getTaxType());
        invoiceValues.put("taxPercent", invoice.getTaxPercent());
        invoiceValues.put("discountType", invoice.getDiscountType());
        invoiceValues.put("discount", invoice.getDiscountAmount());
        invoiceValues.put("invoiceStatus", invoice.getInvoiceStatus());
        invoiceValues.put("subTotal", invoice.getSubTotal());
        invoiceValues.put("total", invoice.getInvoiceTotal());
        invoiceValues.put("createdOn", invoice.getCreatedUpdatedTime());
        return (int) mDb.insert("Invoices", null, invoiceValues);
    }

    /**
     * quantity keeps its default of 1 because it is not set; amount is stored as text. Returns the
     * new itemId or -1.
     */
    public long addInvoiceItem(int serialNumber, String itemName, String amount, int invoiceId) {
        ContentValues invoiceItemValues = new ContentValues();
        invoiceItemValues.put("serialNumber", serialNumber);
        invoiceItemValues.put("itemName", itemName);
        invoiceItemValues.put("amount", amount);
        invoiceItemValues.put("invoiceId", invoiceId);
        long result = mDb.insert("InvoiceItems", null, invoiceItemValues);
        return result;
    }

    /**
     * The duplicate check skips the service's own row, so saving a service under its unchanged
     * name passes. Returns -2 on a clash, the service id when a row was updated, and 0 when no row
     * has that id.
     */
    public long editService(AppointmentService service) {
        int count = 0;
        long result = 0;
        Cursor serviceCountCursor = null;
        String serviceCount = "SELECT COUNT(serviceId) as serviceCount FROM Services " +
                "WHERE serviceId <> " + service.getServiceId() + " AND serviceName = ? COLLATE NOCASE";
        try {
            serviceCountCursor = mDb.rawQuery(serviceCount, new String[]{service.getServiceName()});
        } catch (Exception e) {
        }
        if (serviceCountCursor != null) {
            if (serviceCountCursor.moveToFirst()) {
                count = serviceCountCursor.getInt(serviceCountCursor.getColumnIndex("serviceCount"));
            }
            if (!serviceCountCursor.isClosed()) {
                serviceCountCursor.close();
            }
        }
        if (count > 0) {
            result = -2;
        } else {
            ContentValues initialValues = new ContentValues();
            initialValues.put("serviceName", service.getServiceName());
            initialValues.put("duration", service.getDuration());
            initialValues.put("cost", service.getCost());
            initialValues.put("color", service.getColor());
            initialValues.put("description", service.getDescription());
            initialValues.put("isFavourite", service.getIsFavourite());
            // Only updatedOn is set from the model's date; createdOn keeps its value from the
            // insert.
            initialValues.put("updatedOn", service.getDate());
            int status = mDb.update("Services", initialValues, "serviceId = " + service.getServiceId(), null);
            if (status > 0) {
                result = service.getServiceId();
            }
        }

        return result;
    }

    /**
     * Changes only the favourite flag and updatedOn; returns the number of rows changed, so 1 for
     * an existing id and 0 otherwise.
     */
    public int editFavoriteStatus(AppointmentService service) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("updatedOn", service.getDate());
        initialValues.put("isFavourite", service.getIsFavourite());
        int updateStatus = mDb.update("Services", initialValues, "serviceId = " + service.getServiceId(), null);
        return updateStatus;
    }

    /**
     * Updates the hours and working flag of one BusinessDays row; returns dayId when a row
     * changed, else 0. Break times live in their own table and are not touched here.
     */
    public int editBusinessDay(WeekDay dayInfo) {
        int result = 0;
        ContentValues businessHourValues = new ContentValues();
        businessHourValues.put("isWorking", dayInfo.getIsWorking());
        businessHourValues.put("startTime", dayInfo.getStartTime());
        businessHourValues.put("endTime", dayInfo.getEndTime());
        int updateStatus = mDb.update("BusinessDays", businessHourValues, "dayId = " + dayInfo.getDayId(), null);
        if (updateStatus > 0) {
            result = dayInfo.getDayId();
        }
        return result;
    }

    /**
     * Rewrites every editable column of the appointment and sets updatedOn; returns its id when a
     * row changed, else 0.
     */
    public int editAppointment(Appointment appointment) {
        int result = 0;
        ContentValues appointmentValues = new ContentValues();
        appointmentValues.put("appointmentDate", appointment.getAppointmentDate());
        appointmentValues.put("appointmentTime", appointment.getAppointmentTime());
        appointmentValues.put("serviceId", appointment.getServiceId());
        appointmentValues.put("status", appointment.getAppointmentStatus());
        appointmentValues.put("note", appointment.getNote());
        appointmentValues.put("payModeId", appointment.getPayModeId());
        appointmentValues.put("billAmount", appointment.getBillAmount());
        appointmentValues.put("receivedAmount", appointment.getReceivedAmount());
        appointmentValues.put("parentId", appointment.getParentId());
        appointmentValues.put("completedNote", appointment.getCompletedNote());

        if (appointment.isOtherService()) {
            appointmentValues.put("duration", appointment.getServiceDuration());
            appointmentValues.put("otherServiceLabel", appointment.getServiceName());
        } else {
            appointmentValues.put("duration", 0);
            appointmentValues.put("otherServiceLabel", "");
        }
        appointmentValues.put("updatedOn", appointment.getCreatedUpdatedDate());
        int updateStatus = mDb.update("BookedAppointments", appointmentValues, "appointmentId = " + appointment.getAppointmentId(), null);
        if (updateStatus > 0) {
            result = appointment.getAppointmentId();
        }
        return result;
    }

    /**
     * Changes only status and updatedOn, and returns the count of rows updated rather than the id.
     */
    public int changeAppointmentStatus(Appointment appointment) {
        ContentValues appointmentValues = new ContentValues();
        appointmentValues.put("status", appointment.getAppointmentStatus());
        appointmentValues.put("updatedOn", appointment.getCreatedUpdatedDate());
        int updateStatus = mDb.update("BookedAppointments", appointmentValues, "appointmentId = " + appointment.getAppointmentId(), null);
        return updateStatus;
    }

    /**
     * Same duplicate rule as addTemplate but ignoring the template's own row; returns -2, the
     * template id on update, or 0 when nothing changed. systemTemplate is left as it was.
     */
    public int editTemplate(SMSTemplate smsTemplate) {
        int result = 0;
        String templateCount = "SELECT COUNT(templateId) as tempCount FROM SMSTemplates " +
                "WHERE templateId <> " + smsTemplate.getTemplateId() + " AND templateTypeName = ? COLLATE NOCASE";
        Cursor templateCountCursor = null;

        int totalTemplate = 0;
        try {
            templateCountCursor = mDb.rawQuery(templateCount, new String[]{smsTemplate.getTemplateTitle()});
        } catch (Exception e) {
        }

        if (templateCountCursor != null) {
            if (templateCountCursor.moveToFirst()) {
                totalTemplate = templateCountCursor.getInt(templateCountCursor.getColumnIndex("tempCount"));
            }
            if (!templateCountCursor.isClosed()) {
                templateCountCursor.close();
            }
        }
        if (totalTemplate > 0) {
            result = -2;
        } else {
            ContentValues templateValues = new ContentValues();
            templateValues.put("templateTypeName", smsTemplate.getTemplateTitle());
            templateValues.put("templateBody", smsTemplate.getTemplateBody());
            templateValues.put("updatedOn", smsTemplate.getDateTime());
            int updateStatus = mDb.update("SMSTemplates", templateValues, "templateId = " + smsTemplate.getTemplateId(), null);
            if (updateStatus > 0) {
                result = smsTemplate.getTemplateId();
            }
        }
        return result;
    }

    /**
     * Same duplicate rules and -2/-3 codes as addClient, with each query excluding the client's
     * own row, so an unchanged record can be saved again. Returns the clientId when a row changed,
     * else 0.
     */
    public int editClient(Client client) {
        int result = 0;
        Cursor clientCursor = null;
        String clientCount;
        int totalClients = 0;
        boolean isMobileAvail = false;

        if (client.getMobileNumber().length() > 0) {
            isMobileAvail = true;
            clientCount = "SELECT COUNT(clientId) as clientCount FROM Clients " +
                    "WHERE clientId <> " + client.getClientId() + " AND mobileNumber = ?";
            try {
                clientCursor = mDb.rawQuery(clientCount, new String[]{client.getMobileNumber()});
            } catch (Exception e) {
            }
            if (clientCursor != null) {
                if (clientCursor.moveToFirst()) {
                    totalClients = clientCursor.getInt(clientCursor.getColumnIndex("clientCount"));
                }
                if (!clientCursor.isClosed()) {
                    clientCursor.close();
                }
            }
        } else if (client.getLastName().length() > 0) {
            clientCount = "SELECT COUNT(clientId) as clientCount FROM Clients " +
                    "WHERE clientId <> " + client.getClientId() +
                    " AND firstName = ? COLLATE NOCASE " +
                    "AND lastName = ? COLLATE NOCASE";
            try {
                clientCursor = mDb.rawQuery(clientCount, new String[]{client.getFirstName(), client.getLastName()});
            } catch (Exception e) {
            }
            if (clientCursor != null) {
                if (clientCursor.moveToFirst()) {
                    totalClients = clientCursor.getInt(clientCursor.getColumnIndex("clientCount"));
                }
                if (!clientCursor.isClosed()) {
                    clientCursor.close();
                }
            }
            // Swapped-name pass, run only when the straight pass found no other client.
            if (totalClients == 0) {
                clientCount = "SELECT COUNT(clientId) as clientCount FROM Clients " +
                        "WHERE clientId <> " + client.getClientId() +
                        " AND firstName = ? COLLATE NOCASE " +
                        "AND lastName = ? COLLATE NOCASE";
                try {
                    clientCursor = mDb.rawQuery(clientCount, new String[]{client.getLastName(), client.getFirstName()});
                } catch (Exception e) {
                }
                if (clientCursor != null) {
                    if (clientCursor.moveToFirst()) {
                        totalClients = clientCursor.getInt(clientCursor.getColumnIndex("clientCount"));
                    }
                    if (!clientCursor.isClosed()) {
                        clientCursor.close();
                    }
                }
            }
        } else {
            clientCount = "SELECT COUNT(clientId) as clientCount FROM Clients " +
                    "WHERE clientId <> " + client.getClientId() + " AND firstName = ? COLLATE NOCASE";
            try {
                clientCursor = mDb.rawQuery(clientCount, new String[]{client.getFirstName()});
            } catch (Exception e) {
            }
            if (clientCursor != null) {
                if (clientCursor.moveToFirst()) {
                    totalClients = clientCursor.getInt(clientCursor.getColumnIndex("clientCount"));
                }
                if (!clientCursor.isClosed()) {
                    clientCursor.close();
                }
            }
        }
        if (totalClients > 0) {
            if (isMobileAvail)
                result = -2;
            else result = -3;
        } else {
            ContentValues initialValues = new ContentValues();
            initialValues.put("firstName", client.getFirstName());
            initialValues.put("lastName", client.getLastName());
            initialValues.put("mobileNumber", client.getMobileNumber());
            initialValues.put("email", client.getEmail());
            initialValues.put("address", client.getAddress());
            initialValues.put("note", client.getNote());
            initialValues.put("photoPath", client.getPhotoPath());
            initialValues.put("BirthDate", client.getBirthDate());
            initialValues.put("AnniversaryDate", client.getAnniversaryDate());
            // Only updatedOn is written from the model's date; createdOn stays as inserted.
            initialValues.put("updatedOn", client.getCreatedUpdatedDate());
            int updateStatus = mDb.update("Clients", initialValues, "clientId = " + client.getClientId(), null);
            if (updateStatus > 0) {
                result = client.getClientId();
            }
        }
        return result;
    }

    /**
     * Resets isSynced to 0 so the appointment appears again in the next pending-sync query; the
     * stored calendarEventId is kept.
     */
    public int updateCalendarSync(int appointmentId) {
        ContentValues googleSyncValues = new ContentValues();
        googleSyncValues.put("isSynced", 0);
        int result = mDb.update("CalendarSync", googleSyncValues, "appointmentId = " + appointmentId, null);
        return result;
    }

    /**
     * Records a successful push: stores the remote event id and sets isSynced to 1, which takes
     * the row out of the pending list.
     */
    public int updateCalendarSyncDetails(String calendarEventId, int appointmentId) {
        ContentValues googleSyncValues = new ContentValues();
        googleSyncValues.put("calendarEventId", calendarEventId);
        googleSyncValues.put("isSynced", 1);
        int result = mDb.update("CalendarSync", googleSyncValues, "appointmentId = " + appointmentId, null);
        return result;
    }

    /**
     * Flags the appointment's sync row for removal on the remote calendar; getDeletedSyncEntries
     * later returns every such row with its event id.
     */
    public int updateCalendarSyncForDelete(int appointmentId) {
        ContentValues googleSyncValues = new ContentValues();
        // isSynced = -1 for delete
        googleSyncValues.put("isSynced", -1);
        int result = mDb.update("CalendarSync", googleSyncValues, "appointmentId = " + appointmentId, null);
        return result;
    }

    /**
     * Rewrites every invoice header field and sets updatedOn; returns the invoiceId when a row
     * changed, else 0. Line items are not changed here.
     */
    public int updateInvoice(Invoice invoice) {
        int result = 0;
        ContentValues invoiceValues = new ContentValues();
        invoiceValues.put("customerName", invoice.getCustomerName());
        invoiceValues.put("email", invoice.getEmailId());
        invoiceValues.put("invoiceNumber", invoice.getInvoiceNumber());
        invoiceValues.put("invoiceDate", invoice.getInvoiceDate());
        invoiceValues.put("taxType", invoice.getTaxType());
        invoiceValues.put("taxPercent", invoice.getTaxPercent());
        invoiceValues.put("discountType", invoice.getDiscountType());
        invoiceValues.put("discount", invoice.getDiscountAmount());
        invoiceValues.put("invoiceStatus", invoice.getInvoiceStatus());
        invoiceValues.put("subTotal", invoice.getSubTotal());
        invoiceValues.put("total", invoice.getInvoiceTotal());
        invoiceValues.put("updatedOn", invoice.getCreatedUpdatedTime());
        int updateStatus = mDb.update("Invoices", invoiceValues, "invoiceId = " + invoice.getInvoiceId(), null);
        if (updateStatus > 0) {
            result = invoice.getInvoiceId();
        }
        return result;
    }

    /*****************************
     * Database Queries *
     *****************************/

    public ArrayList<AppointmentService> getAllServices() {
        // Lists every service newest first, except that a service named 'Other' in any case with
        // duration 0 is held back and appended last, so the placeholder always ends the list when
        // present.
        ArrayList<AppointmentService> servicesList = new ArrayList<>();
        AppointmentService service;
        // isUsed comes from a correlated subquery that yields 1 when at least one appointment
        // references the service and NULL when none does.
        String allServices = "SELECT serviceId, serviceName, duration, cost, color, description, isFavourite, " +
                "(SELECT 1 FROM BookedAppointments WHERE serviceId = Services.serviceId) as isUsed " +
                "FROM Services ORDER BY serviceId DESC";
        Cursor allServicesCursor = null;
        AppointmentService otherObject = null;

        try {
            allServicesCursor = mDb.rawQuery(allServices, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (allServicesCursor != null) {
            if (allServicesCursor.moveToFirst()) {
                do {
                    service = new AppointmentService();
                    service.setServiceId(allServicesCursor.getInt(allServicesCursor.getColumnIndex("serviceId")));
                    service.setServiceName(allServicesCursor.getString(allServicesCursor.getColumnIndex("serviceName")));
                    service.setDuration(allServicesCursor.getInt(allServicesCursor.getColumnIndex("duration")));
                    service.setCost(allServicesCursor.getString(allServicesCursor.getColumnIndex("cost")));
                    service.setColor(allServicesCursor.getString(allServicesCursor.getColumnIndex("color")));
                    service.setDescription(allServicesCursor.getString(allServicesCursor.getColumnIndex("description")));
                    service.setIsFavourite(allServicesCursor.getInt(allServicesCursor.getColumnIndex("isFavourite")));
                    service.setIsUsed(allServicesCursor.getInt(allServicesCursor.getColumnIndex("isUsed")));
                    // Example: services A (id 5), Other (id 3, duration 0) and B (id 2) come back
                    // as A, B, Other.
                    if (service.getServiceName().equalsIgnoreCase("Other") && service.getDuration() == 0) {
                        otherObject = service;
                    } else {
                        servicesList.add(service);
                    }
                } while (allServicesCursor.moveToNext());
            }
            if (!allServicesCursor.isClosed()) {
                allServicesCursor.close();
            }
        }
        if (otherObject != null) {
            servicesList.add(otherObject);
        }
        return servicesList;
    }

    public ArrayList<AppointmentService> getAllServicesToExport() {
        ArrayList<AppointmentService> servicesList = new ArrayList<>();
        AppointmentService service;
        // The real ids are not selected; each exported service gets a running number from 1
        // instead, in descending database-id order. Example: three services give ids 1, 2, 3,
        // newest first.
        String allServices = "SELECT serviceName, duration, cost, description, isFavourite, " +
                "createdOn FROM Services ORDER BY serviceId DESC";
        Cursor allServicesCursor = null;
        int serviceId = 1;

        try {
            allServicesCursor = mDb.rawQuery(allServices, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (allServicesCursor != null) {
            if (allServicesCursor.moveToFirst()) {
                do {
                    service = new AppointmentService();
                    service.setServiceId(serviceId);
                    service.setServiceName(allServicesCursor.getString(allServicesCursor.getColumnIndex("serviceName")));
                    service.setDuration(allServicesCursor.getInt(allServicesCursor.getColumnIndex("duration")));
                    service.setCost(allServicesCursor.getString(allServicesCursor.getColumnIndex("cost")));
                    service.setDescription(allServicesCursor.getString(allServicesCursor.getColumnIndex("description")));
                    service.setIsFavourite(allServicesCursor.getInt(allServicesCursor.getColumnIndex("isFavourite")));
                    service.setDate(allServicesCursor.getString(allServicesCursor.getColumnIndex("createdOn")));
                    servicesList.add(service);
                    serviceId++;
                } while (allServicesCursor.moveToNext());
            }
            if (!allServicesCursor.isClosed()) {
                allServicesCursor.close();
            }
        }
        return servicesList;
    }

    /**
     * Returns at most five favourite services, newest first, with their colour for display.
     */
    public ArrayList<AppointmentService> getTopFavouriteServices() {
        ArrayList<AppointmentService> servicesList = new ArrayList<>();
        AppointmentService service;
        String allServices = "SELECT serviceId, serviceName, color, duration, cost, description, " +
                "isFavourite FROM Services WHERE isFavourite = 1 ORDER BY serviceId DESC";
        Cursor allServicesCursor = null;
        int serviceCount = 0;

        try {
            allServicesCursor = mDb.rawQuery(allServices, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (allServicesCursor != null) {
            if (allServicesCursor.moveToFirst()) {
                do {
                    serviceCount++;
                    service = new AppointmentService();
                    service.setServiceId(allServicesCursor.getInt(allServicesCursor.getColumnIndex("serviceId")));
                    service.setServiceName(allServicesCursor.getString(allServicesCursor.getColumnIndex("serviceName")));
                    service.setDuration(allServicesCursor.getInt(allServicesCursor.getColumnIndex("duration")));
                    service.setCost(allServicesCursor.getString(allServicesCursor.getColumnIndex("cost")));
                    service.setColor(allServicesCursor.getString(allServicesCursor.getColumnIndex("color")));
                    service.setDescription(allServicesCursor.getString(allServicesCursor.getColumnIndex("description")));
                    service.setIsFavourite(allServicesCursor.getInt(allServicesCursor.getColumnIndex("isFavourite")));
                    servicesList.add(service);
                } while (serviceCount != 5 && allServicesCursor.moveToNext());
            }
            if (!allServicesCursor.isClosed()) {
                allServicesCursor.close();
            }
        }
        return servicesList;
    }

    /**
     * Loads one day by its stored English name together with its raw break start strings; a name
     * with no row returns a fresh WeekDay with none of these fields set.
     */
    public WeekDay getWeekDaySettings(String weekDayName) {
        WeekDay dayInfo = new WeekDay();
        // The day name is put into the SQL literal as given and compared case-sensitively, so it
        // must match a seeded name such as 'Monday' exactly.
        String businessHours = "SELECT dayId, weekDay, isWorking, startTime, endTime FROM BusinessDays WHERE weekDay = '" + weekDayName + "'";
        Cursor businessCursor = null;

        try {
            businessCursor = mDb.rawQuery(businessHours, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (businessCursor != null) {
            if (businessCursor.moveToFirst()) {
                do {
                    dayInfo.setWeekDay(businessCursor.getString(businessCursor.getColumnIndex("weekDay")));
                    dayInfo.setDayId(businessCursor.getInt(businessCursor.getColumnIndex("dayId")));
                    dayInfo.setIsWorking(businessCursor.getInt(businessCursor.getColumnIndex("isWorking")));
                    dayInfo.setStartTime(businessCursor.getString(businessCursor.getColumnIndex("startTime")));
                    dayInfo.setEndTime(businessCursor.getString(businessCursor.getColumnIndex("endTime")));
                    // Break times are read on the same handle while the day cursor is still open.
                    ArrayList<String> savedBreakTimes = getBreakTimesById(dayInfo.getDayId());
                    dayInfo.setBreakTimes(savedBreakTimes);
                } while (businessCursor.moveToNext());
            }
            if (!businessCursor.isClosed()) {
                businessCursor.close();
            }
        }
        return dayInfo;
    }

    /**
     * Same as the one-argument version, but the break times come back as 'start-end' ranges one
     * slot long.
     */
    public WeekDay getWeekDaySettings(String weekDayName, int slotDurationInMinutes) {
        WeekDay dayInfo = new WeekDay();
        String businessHours = "SELECT dayId, weekDay, isWorking, startTime, endTime FROM BusinessDays WHERE weekDay = '" + weekDayName + "'";
        Cursor businessCursor = null;

        try {
            businessCursor = mDb.rawQuery(businessHours, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (businessCursor != null) {
            if (businessCursor.moveToFirst()) {
                do {
                    dayInfo.setWeekDay(businessCursor.getString(businessCursor.getColumnIndex("weekDay")));
                    dayInfo.setDayId(businessCursor.getInt(businessCursor.getColumnIndex("dayId")));
                    dayInfo.setIsWorking(businessCursor.getInt(businessCursor.getColumnIndex("isWorking")));
                    dayInfo.setStartTime(businessCursor.getString(businessCursor.getColumnIndex("startTime")));
                    dayInfo.setEndTime(businessCursor.getString(businessCursor.getColumnIndex("endTime")));
                    ArrayList<String> savedBreakTimes = getBreakTimesById(dayInfo.getDayId(), slotDurationInMinutes);
                    dayInfo.setBreakTimes(savedBreakTimes);
                } while (businessCursor.moveToNext());
            }
            if (!businessCursor.isClosed()) {
                businessCursor.close();
            }
        }
        return dayInfo;
    }

    public ArrayList<WeekDay> getAllWeekDaysSettings(int slotDurationInMinutes, int weekStartDay) {
        // Builds every stored day for the business-hours screen: a localized day name,
        // user-formatted hours, and the list of slot starts between opening and closing, with
        // saved breaks marked as selected. With a Sunday week start, Sunday is moved to the front.
        ArrayList<WeekDay> allDyasList = new ArrayList<>();
        WeekDay dayInfo;
        String allSavedDays = "SELECT dayId, weekDay, isWorking, startTime, endTime FROM BusinessDays";
        Cursor allDaysCursor = null;
        String weekDayName;

        try {
            allDaysCursor = mDb.rawQuery(allSavedDays, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (allDaysCursor != null) {
            if (allDaysCursor.moveToFirst()) {
                // Stored times are parsed with this fixed English 'hh:mm a' pattern and shown
                // again in the user's time format; all three formatters are built once per call,
                // not per row.
                SimpleDateFormat displayTimeFormat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
                SimpleDateFormat userDisplayTimeFormat = AppController.getInstance().getUserTimeFormatter();
                SimpleDateFormat userDisplayWeekDayFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
                do {
                    weekDayName = allDaysCursor.getString(allDaysCursor.getColumnIndex("weekDay"));
                    dayInfo = new WeekDay();
                    // Localized display name of the stored week day
                    Calendar calendar = Calendar.getInstance();
                    // Setting DAY_OF_WEEK moves the calendar within its current week, and only the
                    // weekday name of the result is used; an unknown name leaves today's weekday.
                    switch (weekDayName) {
                        case "Monday":
                            calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                            break;
                        case "Tuesday":
                            calendar.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
                            break;
                        case "Wednesday":
                            calendar.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
                            break;
                        case "Thursday":
                            calendar.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
                            break;
                        case "Friday":
                            calendar.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
                            break;
                        case "Saturday":
                            calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                            break;
                        case "Sunday":
                            calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                            break;
                    }
                    dayInfo.setWeekDay(userDisplayWeekDayFormat.format(calendar.getTime()));

                    dayInfo.setDayId(allDaysCursor.getInt(allDaysCursor.getColumnIndex("dayId")));
                    dayInfo.setIsWorking(allDaysCursor.getInt(allDaysCursor.getColumnIndex("isWorking")));
                    dayInfo.setStartTime(allDaysCursor.getString(allDaysCursor.getColumnIndex("startTime")));
                    dayInfo.setEndTime(allDaysCursor.getString(allDaysCursor.getColumnIndex("endTime")));
                    // To get the break times for each day
                    ArrayList<String> savedBreakTimes = getBreakTimesById(dayInfo.getDayId());
                    ArrayList<BreakTime> breakTimeListForRecycler = new ArrayList<>();
                    // To get the user specific start and end times in the Break time list
                    Calendar startTime = Calendar.getInstance();
                    Calendar endTime = Calendar.getInstance();
                    try {
                        // If either stored time fails to parse, the user start and end times are
                        // not set and the exception is only printed.
                        startTime.setTime(displayTimeFormat.parse(dayInfo.getStartTime()));
                        endTime.setTime(displayTimeFormat.parse(dayInfo.getEndTime()));
                        dayInfo.setUserStartTime(userDisplayTimeFormat.format(startTime.getTime()));
                        dayInfo.setUserEndTime(userDisplayTimeFormat.format(endTime.getTime()));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // Step back one slot so the first loop iteration starts at the opening time
                    startTime.add(Calendar.MINUTE, -slotDurationInMinutes);
                    // The end moves back too, so the last start made is one slot before closing.
                    // Example: 08:00 AM to 05:00 PM with 60 minutes gives starts from 08:00 AM
                    // through 04:00 PM, nine slots.
                    endTime.add(Calendar.MINUTE, -slotDurationInMinutes);

                    // Each pass advances first and then records, so a recorded start is never
                    // later than the shifted end; both calendars carry today's date from
                    // getInstance, and parsing sets the time fields the loop compares.
                    while (startTime.getTimeInMillis() < endTime.getTimeInMillis()) {
                        startTime.add(Calendar.MINUTE, slotDurationInMinutes);
                        BreakTime breakTime = new BreakTime();
                        breakTime.setBreakSlot(displayTimeFormat.format(startTime.getTime()));
                        breakTime.setUserBreakSlot(userDisplayTimeFormat.format(startTime.getTime()));
                        // A slot is marked selected only when its 'hh:mm a' string equals a stored
                        // breakSlot exactly, so break times must be saved in that same pattern.
                        if (savedBreakTimes.contains(breakTime.getBreakSlot())) {
                            breakTime.setSelected(true);
                        }
                        breakTimeListForRecycler.add(breakTime);
                    }
                    dayInfo.setBreakTimesList(breakTimeListForRecycler);

                    // dayId 7 is the seeded Sunday row; with a Sunday week start it is inserted at
                    // index 0, and every other day keeps its cursor order.
                    if (dayInfo.getDayId() == 7 && weekStartDay == Calendar.SUNDAY) {
                        allDyasList.add(0, dayInfo);
                    } else {
                        allDyasList.add(dayInfo);
                    }
                }
                while (allDaysCursor.moveToNext());
            }
            if (!allDaysCursor.isClosed()) {
                allDaysCursor.close();
            }
        }
        return allDyasList;
    }

    /**
     * Returns the open cursor for one service, or null if the query throws; the caller must close
     * it.
     */
    public Cursor getAppointmentService(int serviceId) {
        Cursor cursor = null;
        String serviceDataQuery = "SELECT serviceId, serviceName, duration, cost, color, description, " +
                "isFavourite FROM Services WHERE serviceId = " + serviceId;
        try {
            cursor = mDb.rawQuery(serviceDataQuery, null);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Returns the service's name, or '' when no service has that id or the query fails.
     */
    public String getServiceName(int serviceId) {
        String serviceName = "";
        String serviceQuery = "SELECT serviceName FROM Services WHERE serviceId = " + serviceId;
        try {
            Cursor serviceCursor = mDb.rawQuery(serviceQuery, null);
            if (serviceCursor != null) {
                if (serviceCursor.moveToFirst()) {
                    serviceName = serviceCursor.getString(serviceCursor.getColumnIndex("serviceName"));
                }
                if (!serviceCursor.isClosed()) {
                    serviceCursor.close();
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return serviceName;
    }

    /* This method returns the particular service name of the appointment */
    public String getAppointmentWiseServiceName(int appointmentId) {
        // Prefers the appointment's own otherServiceLabel and falls back to the service name when
        // that is null or empty; returns '' when the appointment or its service row is missing,
        // because of the inner join.
        String serviceName = "";
        String serviceQuery = "SELECT Services.serviceName, BookedAppointments.otherServiceLabel FROM BookedAppointments " +
                "INNER JOIN Services ON Services.serviceId = BookedAppointments.serviceId " +
                "WHERE BookedAppointments.appointmentId = " + appointmentId;
        try {
            Cursor serviceCursor = mDb.rawQuery(serviceQuery, null);
            if (serviceCursor != null) {
                if (serviceCursor.moveToFirst()) {
                    serviceName = serviceCursor.getString(serviceCursor.getColumnIndex("otherServiceLabel"));
                    if (serviceName == null || serviceName.length() == 0) {
                        serviceName = serviceCursor.getString(serviceCursor.getColumnIndex("serviceName"));
                    }
                }
                if (!serviceCursor.isClosed()) {
                    serviceCursor.close();
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return serviceName;
    }

    public ArrayList<String> getBreakTimesById(int dayId) {
        // Returns the raw break start strings of one day in table order; the list is empty when
        // the day has none or the query fails.
        String businessHours = "SELECT breakSlot FROM BreakTime WHERE dayId = " + dayId;
        Cursor breakCursor = null;

        try {
            breakCursor = mDb.rawQuery(businessHours, null);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        ArrayList<String> breaktimesList = new ArrayList<>();
        if (breakCursor != null) {
            if (breakCursor.moveToFirst()) {
                do {
                    breaktimesList.add(breakCursor.getString(breakCursor.getColumnIndex("breakSlot")));
                } while (breakCursor.moveToNext());
            }
            if (!breakCursor.isClosed()) {
                breakCursor.close();
            }
        }
        return breaktimesList;
    }

    /**
     * Turns each stored start into 'start-end' by adding one slot length and formatting with the
     * app's time formatter. Example: a 01:00 PM start with 30 minutes becomes '01:00 PM-01:30 PM'
     * when that formatter uses the hh:mm a pattern.
     */
    public ArrayList<String> getBreakTimesById(int dayId, int slotDurationInMinutes) {
        String businessHours = "SELECT breakSlot FROM BreakTime WHERE dayId = " + dayId;
        Cursor breakCursor = null;

        try {
            breakCursor = mDb.rawQuery(businessHours, null);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        ArrayList<String> breaktimesList = new ArrayList<>();
        // The stored string is parsed with this same formatter, so it must match the pattern the
        // break slots were saved in.
        SimpleDateFormat displayTimeFormat = AppController.getInstance().getTimeFormatter();
        if (breakCursor != null) {
            if (breakCursor.moveToFirst()) {
                do {
                    String time = breakCursor.getString(breakCursor.getColumnIndex("breakSlot"));
                    Calendar slotEndTime = Calendar.getInstance();
                    try {
                        slotEndTime.setTime(displayTimeFormat.parse(time));
                        slotEndTime.add(Calendar.MINUTE, slotDurationInMinutes);
                    } catch (ParseException e) {
                    }
                    breaktimesList.add(time + "-" + displayTimeFormat.format(slotEndTime.getTime()));
                } while (breakCursor.moveToNext());
            }
            if (!breakCursor.isClosed()) {
                breakCursor.close();
            }
        }
        return breaktimesList;
    }

    /**
     * Returns the special slots saved for a day, each with the day flag, the raw slot time and the
     * slot flag; the list is empty when the day has no overrides.
     */
    public ArrayList<Slot> getSpecialSlotsByDay(String weekDay) {
        String businessHours = "SELECT isWorkingDay, time, isWorkingSlot FROM SpecialBusinessDays WHERE day = '" + weekDay + "'";
        Cursor breakCursor = null;
        Slot specialDaySettings;

        try {
            breakCursor = mDb.rawQuery(businessHours, null);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        ArrayList<Slot> specialDaysList = new ArrayList<>();
        if (breakCursor != null) {
            if (breakCursor.moveToFirst()) {
                do {
                    specialDaySettings = new Slot();
                    specialDaySettings.setDayWorkingStatus(breakCursor.getInt(breakCursor.getColumnIndex("isWorkingDay")));
                    specialDaySettings.setSlotTime(breakCursor.getString(breakCursor.getColumnIndex("time")));
                    specialDaySettings.setSlotStatus(breakCursor.getInt(breakCursor.getColumnIndex("isWorkingSlot")));
                    specialDaysList.add(specialDaySettings);
                } while (breakCursor.moveToNext());
            }
            if (!breakCursor.isClosed()) {
                breakCursor.close();
            }
        }
        return specialDaysList;
    }

    // Returns the special slots of the day with their times as "start-end" ranges.
    public ArrayList<Slot> getSpecialSlotsByDayForBook(String weekDay, int slotDurationInMinutes) {
        // The end of each range is the start plus slotDurationInMinutes, built the same way as the
        // two-argument getBreakTimesById.
        String businessHours = "SELECT isWorkingDay, time, isWorkingSlot FROM SpecialBusinessDays WHERE day = '" + weekDay + "'";
        Cursor breakCursor = null;
        Slot specialDaySettings;

        try {
            breakCursor = mDb.rawQuery(businessHours, null);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        ArrayList<Slot> specialDaysList = new ArrayList<>();
        if (breakCursor != null) {
            if (breakCursor.moveToFirst()) {
                SimpleDateFormat displayTimeFormat = AppController.getInstance().getTimeFormatter();
                do {
                    specialDaySettings = new Slot();

                    String time = breakCursor.getString(breakCursor.getColumnIndex("time"));
                    Calendar slotEndTime = Calendar.getInstance();
                    try {
                        slotEndTime.setTime(displayTimeFormat.parse(time));
                        slotEndTime.add(Calendar.MINUTE, slotDurationInMinutes);
                    } catch (ParseException e) {
                    }
                    specialDaySettings.setDayWorkingStatus(breakCursor.getInt(breakCursor.getColumnIndex("isWorkingDay")));
                    // The start keeps its stored text and only the end is produced by the
                    // formatter, so both halves read alike only when the stored pattern matches
                    // the formatter's.
                    specialDaySettings.setSlotTime(time + "-" + displayTimeFormat.format(slotEndTime.getTime()));
                    specialDaySettings.setSlotStatus(breakCursor.getInt(breakCursor.getColumnIndex("isWorkingSlot")));
                    specialDaysList.add(specialDaySettings);
                } while (breakCursor.moveToNext());
            }
            if (!breakCursor.isClosed()) {
                breakCursor.close();
            }
        }
        return specialDaysList;
    }

    public Cursor getSpecialSlotsByDayForCalendar(String weekDay) {
        // Only the working-day flag is selected; the cursor has one row per saved slot of that day
        // and must be closed by the caller.
        String businessHours = "SELECT isWorkingDay FROM SpecialBusinessDays WHERE day = '" + weekDay + "'";
        Cursor breakCursor = null;

        try {
            breakCursor = mDb.rawQuery(businessHours, null);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return breakCursor;
    }

    /**
     * Returns the isWorking flag of a day, or 0 when the name matches no row or the query fails.
     */
    public int getWeekDayStatus(String weekDay) {
        int weekDayStatus = 0;
        String daySettings = "SELECT isWorking FROM BusinessDays WHERE weekDay = '" + weekDay + "'";
        Cursor daysCursor = null;
        try {
            daysCursor = mDb.rawQuery(daySettings, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (daysCursor != null) {
            if (daysCursor.moveToFirst()) {
                weekDayStatus = daysCursor.getInt(daysCursor.getColumnIndex("isWorking"));
            }
            if (!daysCursor.isClosed()) {
                daysCursor.close();
            }
        }
        return weekDayStatus;
    }

    /**
     * A blank or whitespace-only search returns every client ordered by first and last name;
     * otherwise rows matching the text in the first or last name come back with no ordering. The
     * cursor is the caller's to close.
     */
    public Cursor getClientsBySearchCriteria(String searchCriteria) {
        String clientQuery = "SELECT clientId, firstName, lastName, mobileNumber FROM Clients " +
                "WHERE firstName LIKE ? " +
                "OR lastName LIKE ?";
        // Wrapping the text in % makes it a substring search, and SQLite LIKE ignores case for
        // ASCII letters. Example: 'an' matches both 'Ann' and 'Dean'.
        String likePattern = "%" + searchCriteria + "%";
        String[] selectionArgs = {likePattern, likePattern};
        Cursor clientCursor = null;
        if (searchCriteria.trim().length() == 0) {
            clientQuery = "SELECT clientId, firstName, lastName, mobileNumber FROM Clients " +
                    "ORDER BY firstName, lastName ASC";
            selectionArgs = null;
        }
        try {
            clientCursor = mDb.rawQuery(clientQuery, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return clientCursor;
    }

    public ArrayList<Client> getClientsToExport() {
        ArrayList<Client> clientsList = new ArrayList<>();
        Client client;
        String allClients = "SELECT firstName, lastName, mobileNumber, email, address, " +
                "note, birthDate, anniversaryDate, createdOn FROM Clients ORDER BY clientId DESC";
        Cursor allClientsCursor = null;
        // Export rows are numbered 1, 2, 3 in descending clientId order; the real ids are not
        // read.
        int clientId = 1;
        try {
            allClientsCursor = mDb.rawQuery(allClients, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (allClientsCursor != null) {
            if (allClientsCursor.moveToFirst()) {
                do {
                    client = new Client();
                    client.setClientId(clientId);
                    client.setFirstName(allClientsCursor.getString(allClientsCursor.getColumnIndex("firstName")));
                    client.setLastName(allClientsCursor.getString(allClientsCursor.getColumnIndex("lastName")));
                    client.setMobileNumber(allClientsCursor.getString(allClientsCursor.getColumnIndex("mobileNumber")));
                    client.setEmail(allClientsCursor.getString(allClientsCursor.getColumnIndex("email")));
                    client.setAddress(allClientsCursor.getString(allClientsCursor.getColumnIndex("address")));
                    client.setNote(allClientsCursor.getString(allClientsCursor.getColumnIndex("note")));
                    client.setBirthDate(allClientsCursor.getLong(allClientsCursor.getColumnIndex("birthDate")));
                    client.setAnniversaryDate(allClientsCursor.getLong(allClientsCursor.getColumnIndex("anniversaryDate")));
                    client.setCreatedUpdatedDate(allClientsCursor.getString(allClientsCursor.getColumnIndex("createdOn")));
                    clientsList.add(client);
                    clientId++;
                } while (allClientsCursor.moveToNext());
            }
            if (!allClientsCursor.isClosed()) {
                allClientsCursor.close();
            }
        }
        return clientsList;
    }

    /**
     * Returns a caller-owned cursor of clients with reminder counts and last-appointment data,
     * ordered by name. A filterDate above 0 keeps clients whose lastDate is at or before it;
     * search text is matched in name, mobile, email, address and note.
     */
    public Cursor getFilteredClients(long filterDate, String searchQuery, int eventId) {
        String filterCondition = "";
        String likePattern = "%" + searchQuery + "%";
        String[] selectionArgs = null;
        if (filterDate > 0) {
            // A client without appointments has a NULL lastDate, and NULL <= x is not true in SQL,
            // so such clients drop out whenever a date filter is set.
            filterCondition = "WHERE lastDate <= " + filterDate;
            if (searchQuery.trim().length() > 0) {
                // The parentheses keep the OR group together, so the date condition applies to
                // every search match rather than only the first column.
                filterCondition += " AND ( c1.firstName LIKE ? " +
                        "OR c1.lastName LIKE ? " +
                        "OR c1.mobileNumber LIKE ? " +
                        "OR c1.email LIKE ? " +
                        "OR c1.address LIKE ? " +
                        "OR c1.note LIKE ? )";
                selectionArgs = new String[]{likePattern, likePattern, likePattern, likePattern, likePattern, likePattern};
            }
        } else if (searchQuery.trim().length() > 0) {
            // Six placeholders, one per searched column, all bound to the same pattern.
            filterCondition = "WHERE c1.firstName LIKE ? " +
                    "OR c1.lastName LIKE ? " +
                    "OR c1.mobileNumber LIKE ? " +
                    "OR c1.email LIKE ? " +
                    "OR c1.address LIKE ? " +
                    "OR c1.note LIKE ?";
            selectionArgs = new String[]{likePattern, likePattern, likePattern, likePattern, likePattern, likePattern};
        }

        // The cutoff is taken once here and written into the SQL as a millisecond literal.
        Calendar presentCalendar = Utilities.getNormalizedTime();
        // smsEventReminderCount counts only reminders for this eventId whose alarmTime is later
        // than Utilities.getNormalizedTime(). lastDate is the client's most recent appointmentTime
        // over all statuses, cancelled ones included, and lastServiceId is the service of that
        // appointment.
        String clientQuery = "SELECT c1.clientId, c1.firstName, c1.lastName, c1.mobileNumber, " +
                "c1.email, c1.address, c1.note, c1.birthDate, c1.anniversaryDate, " +
                "(SELECT COUNT(eventSmsAlarmId) FROM EventSMSAlarm WHERE clientId = c1.clientId " +
                "AND eventId = " + eventId + " AND alarmTime > " + presentCalendar.getTimeInMillis() + ") as smsEventReminderCount, " +
                "(SELECT MAX(BookedAppointments.appointmentTime) FROM ClientAppointments " +
                "INNER JOIN BookedAppointments ON BookedAppointments.appointmentId = ClientAppointments.appointmentId " +
                "INNER JOIN Clients ON c1.clientId = ClientAppointments.clientId " +
                "GROUP BY ClientAppointments.clientId) as lastDate, " +
                "(SELECT BookedAppointments.serviceId FROM ClientAppointments " +
                "INNER JOIN BookedAppointments ON BookedAppointments.appointmentId = ClientAppointments.appointmentId " +
                "INNER JOIN Clients ON c1.clientId = ClientAppointments.clientId " +
                "ORDER BY BookedAppointments.appointmentTime DESC LIMIT 1) as lastServiceId " +
                "FROM Clients c1 " + filterCondition + " ORDER BY c1.firstName, c1.lastName ASC";

        Cursor clientCursor = null;
        try {
            clientCursor = mDb.rawQuery(clientQuery, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return clientCursor;
    }

    public Cursor getClientDetails(int clientId) {
        Cursor clientCursor = null;
        String clientQuery = "SELECT clientId, firstName, lastName, mobileNumber, email, " +
                "address, note, birthDate, anniversaryDate FROM Clients WHERE clientId = " + clientId;
        try {
            clientCursor = mDb.rawQuery(clientQuery, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return clientCursor;
    }

    /**
     * Caller-owned cursor of one day's appointments by start time, joined to their service for
     * duration, colour and name. bookedCount counts appointments at exactly the same
     * appointmentTime whose status is not 3, the value the export filter uses for cancelled, and
     * includes the row itself unless its status is 3.
     */
    public Cursor getDateWiseBookedAppointments(long appointmentDate) {
        Cursor allAppointmentsCursor = null;
        String allSavedAppointments = "SELECT outerAppointment.appointmentTime appointmentTime, outerAppointment.appointmentId appointmentId, " +
                "outerAppointment.status status, outerAppointment.duration otherServiceDuration, " +
                "outerAppointment.otherServiceLabel otherServiceLabel, " +
                "Services.duration duration, Services.color color, Services.serviceName serviceName, " +
                "(SELECT COUNT(appointmentId) FROM BookedAppointments WHERE appointmentTime = outerAppointment.appointmentTime AND status <> 3) as bookedCount " +
                "FROM BookedAppointments outerAppointment " +
                "INNER JOIN Services ON Services.serviceId = outerAppointment.serviceId " +
                "WHERE outerAppointment.appointmentDate = " + appointmentDate +
                " ORDER BY outerAppointment.appointmentTime ASC";
        try {
            allAppointmentsCursor = mDb.rawQuery(allSavedAppointments, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return allAppointmentsCursor;
    }

    /**
     * Returns the ids of every appointment linked to the client, in table order; the list is empty
     * with no links or a failing query.
     */
    public ArrayList<Integer> getAppointmentIdsOfCustomer(int clientId) {
        ArrayList<Integer> appointmentsList = new ArrayList<>();
        String clientAppointmentIds = "SELECT appointmentId FROM ClientAppointments WHERE clientId = " + clientId;
        try {
            Cursor clientAppointmentCursor = mDb.rawQuery(clientAppointmentIds, null);
            if (clientAppointmentCursor != null) {
                if (clientAppointmentCursor.moveToFirst()) {
                    do {
                        appointmentsList.add(clientAppointmentCursor.getInt(clientAppointmentCursor.getColumnIndex("appointmentId")));
                    } while (clientAppointmentCursor.moveToNext());
                }
                if (!clientAppointmentCursor.isClosed()) {
                    clientAppointmentCursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appointmentsList;
    }

    /**
     * Each row overwrites clientNames, so the result is 'first last' of the last linked client, or
     * '' when there is none.
     */
    public String getAppointmentWiseClients(int appointmentId) {
        String clientNames = "";
        String clientAppointmentIds = "SELECT Clients.firstName firstName, Clients.lastName lastName, Clients.clientId clientId " +
                "FROM ClientAppointments " +
                "INNER JOIN Clients ON Clients.clientId = ClientAppointments.clientId " +
                "WHERE ClientAppointments.appointmentId = " + appointmentId;
        Cursor namesCursor = null;
        try {
            namesCursor = mDb.rawQuery(clientAppointmentIds, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (namesCursor != null) {
            if (namesCursor.moveToFirst()) {
                do {
                    clientNames = namesCursor.getString(namesCursor.getColumnIndex("firstName")) + " " +
                            namesCursor.getString(namesCursor.getColumnIndex("lastName"));
                } while (namesCursor.moveToNext());
            }
            if (!namesCursor.isClosed()) {
                namesCursor.close();
            }
        }
        return clientNames;
    }

    /**
     * Caller-owned cursor of every client linked to the appointment, with the contact fields
     * needed for messaging.
     */
    public Cursor getClientsByAppointment(int appointmentId) {
        String clientNames = "SELECT Clients.firstName firstName, Clients.lastName lastName, " +
                "Clients.mobileNumber mobileNumber, Clients.email email, Clients.clientId clientId " +
                "FROM ClientAppointments " +
                "INNER JOIN Clients ON Clients.clientId = ClientAppointments.clientId " +
                "WHERE ClientAppointments.appointmentId = " + appointmentId;
        Cursor namesCursor = null;
        try {
            namesCursor = mDb.rawQuery(clientNames, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return namesCursor;
    }

    /**
     * Returns false when any service not named exactly 'Other' is shorter than the proposed slot
     * length; the name test here is case-sensitive. Example: with services of 30 and 60 minutes, a
     * 45-minute slot is rejected and a 30-minute one accepted.
     */
    public boolean isSlotDurationIsValid(int latestSlotDuration) {
        boolean isValid = true;
        String closerServices = "SELECT COUNT(serviceId) as serviceCount " +
                "FROM Services WHERE duration < " + latestSlotDuration
                + " AND serviceName <> 'Other'";
        Cursor servicesCountCursor = null;
        int totalServices = 0;
        try {
            servicesCountCursor = mDb.rawQuery(closerServices, null);
        } catch (Exception e) {
        }
        if (servicesCountCursor != null) {
            if (servicesCountCursor.moveToFirst()) {
                totalServices = servicesCountCursor.getInt(servicesCountCursor.getColumnIndex("serviceCount"));
            }
            if (!servicesCountCursor.isClosed()) {
                servicesCountCursor.close();
            }
        }
        if (totalServices > 0) {
            isValid = false;
        }
        return isValid;
    }

    /***** **************************** Advanced Queries  ********************************************/
    public Cursor getFilteredAppointments(long presentDate, long startDate, long endDate) {
        // A presentDate above 0 selects that single date and ignores the range; otherwise
        // startDate and endDate bound appointmentDate inclusively.
        String filterCondition;

        if (presentDate > 0) {
            filterCondition = "BookedAppointments.appointmentDate = " + presentDate;
        } else {
            filterCondition = "BookedAppointments.appointmentDate >= " + startDate +
                    " AND BookedAppointments.appointmentDate <= " + endDate;
        }
        // smsReminderCount counts the appointment's reminders whose alarmTime is later than this
        // normalized time.
        Calendar todayCal = Utilities.getNormalizedTime();
        String allSavedAppointments = "";
        Cursor allAppointmentsCursor = null;
        try {
            allSavedAppointments = "SELECT BookedAppointments.appointmentTime appointmentTime, BookedAppointments.appointmentId appointmentId, " +
                    "BookedAppointments.status status, BookedAppointments.duration otherServiceDuration, " +
                    "BookedAppointments.otherServiceLabel otherServiceLabel, BookedAppointments.note note, " +
                    "BookedAppointments.completedNote completedNote, BookedAppointments.billAmount billAmount, " +
                    "Services.duration duration, Services.color color, " +
                    "Services.serviceName serviceName, (SELECT COUNT(smsAlarmId) FROM SMSAlarm WHERE appointmentId = BookedAppointments.appointmentId " +
                    "AND alarmTime > " + todayCal.getTimeInMillis() + ") as smsReminderCount " +
                    "FROM BookedAppointments " +
                    "INNER JOIN Services ON Services.serviceId = BookedAppointments.serviceId " +
                    "WHERE " + filterCondition + " ORDER BY BookedAppointments.appointmentTime ASC";
            allAppointmentsCursor = mDb.rawQuery(allSavedAppointments, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return allAppointmentsCursor;
    }

    /**
     * Builds export rows for the chosen statuses and date range, each with a running number, a
     * user-formatted time, a display service name and one client name.
     */
    public ArrayList<Appointment> getAppointmentsToExport(long startDate, long endDate,
                                                          boolean isOptionPending, boolean isOptionCompleted,
                                                          boolean isOptionCancelled) {
        ArrayList<Appointment> appointmentList = new ArrayList<>();
        String conditionQuery = "";
        Appointment appointment;
        Cursor clientsCursor;

        // Status 1, 2 and 3 are tied to the pending, completed and cancelled options; all three or
        // none selected leaves the status unfiltered. Example: pending and cancelled give 'WHERE
        // BookedAppointments.status IN(1,3)'.
        if (isOptionPending && !isOptionCompleted && !isOptionCancelled) {
            conditionQuery = "WHERE BookedAppointments.status IN(1)";
        } else if (!isOptionPending && isOptionCompleted && !isOptionCancelled) {
            conditionQuery = "WHERE BookedAppointments.status IN(2)";
        } else if (!isOptionPending && !isOptionCompleted && isOptionCancelled) {
            conditionQuery = "WHERE BookedAppointments.status IN(3)";
        } else if (isOptionPending && isOptionCompleted && !isOptionCancelled) {
            conditionQuery = "WHERE BookedAppointments.status IN(1,2)";
        } else if (isOptionPending && !isOptionCompleted && isOptionCancelled) {
            conditionQuery = "WHERE BookedAppointments.status IN(1,3)";
        } else if (!isOptionPending && isOptionCompleted && isOptionCancelled) {
            conditionQuery = "WHERE BookedAppointments.status IN(2,3)";
        }
        // The date range is joined with AND when a status filter exists and starts its own WHERE
        // when it does not; a startDate of 0 exports every date.
        if (startDate > 0 && conditionQuery.length() > 0) {
            conditionQuery += " AND BookedAppointments.appointmentDate >= " + startDate +
                    " AND BookedAppointments.appointmentDate <= " + endDate;
        } else if (startDate > 0) {
            conditionQuery = "WHERE BookedAppointments.appointmentDate >= " + startDate +
                    " AND BookedAppointments.appointmentDate <= " + endDate;
        }

        String allAppointmentQuery = "";
        Cursor allAppointmentsCursor = null;
        try {
            allAppointmentQuery = "SELECT BookedAppointments.appointmentTime appointmentTime, BookedAppointments.appointmentId appointmentId, " +
                    "BookedAppointments.status status, BookedAppointments.otherServiceLabel otherServiceLabel, " +
                    "BookedAppointments.note note, BookedAppointments.completedNote completedNote, " +
                    "BookedAppointments.billAmount billAmount, BookedAppointments.createdOn createdOn, " +
                    "Services.serviceName serviceName " +
                    "FROM BookedAppointments " +
                    "INNER JOIN Services ON Services.serviceId = BookedAppointments.serviceId " + conditionQuery
                    + " ORDER BY BookedAppointments.appointmentTime ASC";
            allAppointmentsCursor = mDb.rawQuery(allAppointmentQuery, null);

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (allAppointmentsCursor != null) {
            if (allAppointmentsCursor.moveToFirst()) {
                SimpleDateFormat userDisplayFormatter = AppController.getInstance().getUserDateTimeFormatter();
                int num = 1;
                do {
                    appointment = new Appointment();
                    // parentId is reused here as the 1-based row number of the export, not the
                    // stored parentId.
                    appointment.setParentId(num);
                    appointment.setAppointmentId(allAppointmentsCursor.getInt(allAppointmentsCursor.getColumnIndex("appointmentId")));
                    long appointmentTime = allAppointmentsCursor.getLong(allAppointmentsCursor.getColumnIndex("appointmentTime"));
                    // appointmentTime is a millisecond value and is shown in the user's date-time
                    // pattern.
                    appointment.setTime(userDisplayFormatter.format(appointmentTime));
                    appointment.setAppointmentStatus(allAppointmentsCursor.getInt(allAppointmentsCursor.getColumnIndex("status")));
                    String serviceLabel = allAppointmentsCursor.getString(allAppointmentsCursor.getColumnIndex("otherServiceLabel"));
                    // Same fallback as elsewhere: an empty override label means the appointment
                    // uses a regular service, so its Services name is shown.
                    if (serviceLabel == null || serviceLabel.length() == 0) {
                        serviceLabel = allAppointmentsCursor.getString(allAppointmentsCursor.getColumnIndex("serviceName"));
                    }
                    appointment.setServiceName(serviceLabel);
                    appointment.setNote(allAppointmentsCursor.getString(allAppointmentsCursor.getColumnIndex("note")));
                    appointment.setCompletedNote(allAppointmentsCursor.getString(allAppointmentsCursor.getColumnIndex("completedNote")));
                    appointment.setBillAmount(allAppointmentsCursor.getString(allAppointmentsCursor.getColumnIndex("billAmount")));
                    appointment.setCreatedUpdatedDate(allAppointmentsCursor.getString(allAppointmentsCursor.getColumnIndex("createdOn")));

                    // Runs one extra query per appointment; each client row overwrites the name,
                    // so only the last linked client's name is kept.
                    clientsCursor = getClientsByAppointment(appointment.getAppointmentId());
                    if (clientsCursor != null) {
                        if (clientsCursor.moveToFirst()) {
                            do {
                                String customerName = clientsCursor.getString(clientsCursor.getColumnIndex("firstName")) + " " +
                                        clientsCursor.getString(clientsCursor.getColumnIndex("lastName"));
                                appointment.setCustomerFirstName(customerName);
                            } while (clientsCursor.moveToNext());
                        }
                        if (!clientsCursor.isClosed()) {
                            clientsCursor.close();
                        }
                    }
                    appointmentList.add(appointment);
                    num++;
                } while (allAppointmentsCursor.moveToNext());
            }
            if (!allAppointmentsCursor.isClosed()) {
                allAppointmentsCursor.close();
            }
        }
        return appointmentList;
    }

    /*  Returns the appointment history cursor of a customer  */
    public Cursor getCustomerAppointmentHistory(int clientId) {
        // Caller-owned cursor of every appointment linked to the client, oldest first, with the
        // service duration, colour and name for display.
        Cursor appointmentsListCursor = null;
        try {
            String allSavedAppointments = "SELECT BookedAppointments.appointmentTime appointmentTime, " +
                    "BookedAppointments.appointmentId appointmentId, BookedAppointments.status status, " +
                    "BookedAppointments.note note, BookedAppointments.completedNote completedNote, " +
                    "BookedAppointments.billAmount billAmount, BookedAppointments.duration otherServiceDuration, " +
                    "BookedAppointments.otherServiceLabel otherServiceLabel, Services.duration duration, " +
                    "Services.color color, Services.serviceName serviceName " +
                    "FROM ClientAppointments " +
                    "INNER JOIN BookedAppointments ON BookedAppointments.appointmentId = ClientAppointments.appointmentId " +
                    "INNER JOIN Services ON Services.serviceId = BookedAppointments.serviceId " +
                    "WHERE ClientAppointments.clientId = " + clientId + " ORDER BY BookedAppointments.appointmentTime ASC";
            appointmentsListCursor = mDb.rawQuery(allSavedAppointments, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return appointmentsListCursor;
    }

    public Cursor getAppointmentById(int appointmentId) {
        // Caller-owned cursor with at most one row, since appointmentId is the key; it is empty
        // when the appointment or its service row is missing, because of the inner join.
        Cursor appointmentCursor = null;
        try {
            String allSavedAppointments = "SELECT BookedAppointments.appointmentDate appointmentDate, BookedAppointments.appointmentTime appointmentTime, " +
                    "BookedAppointments.status status, BookedAppointments.duration otherServiceDuration, " +
                    "BookedAppointments.otherServiceLabel otherServiceLabel, BookedAppointments.note note, " +
                    "BookedAppointments.completedNote completedNote, BookedAppointments.billAmount billAmount, " +
                    "Services.serviceId serviceId, Services.duration duration, Services.color color, " +
                    "Services.cost cost, Services.serviceName serviceName " +
                    "FROM BookedAppointments " +
                    "INNER JOIN Services ON Services.serviceId = BookedAppointments.serviceId " +
                    "WHERE BookedAppointments.appointmentId = " + appointmentId;
            appointmentCursor = mDb.rawQuery(allSavedAppointments, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return appointmentCursor;
    }

    /**
     * Counts the appointments on the date whose status is not 3; returns 0 when the query fails.
     */
    public int getDayWiseAppointmentCounts(long appointmentDate) {
        int appointmentCount = 0;
        try {
            String query = "SELECT COUNT(BookedAppointments.appointmentId) AS dayWiseCount " +
                    "FROM BookedAppointments " +
                    "WHERE BookedAppointments.appointmentDate = " + appointmentDate +
                    " AND BookedAppointments.status NOT IN (3)";
            Cursor countCursor = mDb.rawQuery(query, null);

            if (countCursor != null && countCursor.moveToFirst()) {
                appointmentCount = countCursor.getInt(countCursor.getColumnIndex("dayWiseCount"));
                if (!countCursor.isClosed()) {
                    countCursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appointmentCount;
    }

    /**
     * Collects the alarm codes of an appointment's reminders, empty when none; each code can be
     * handed to deleteAlarmByCode or deleteMessageHistoryByCode.
     */
    public ArrayList<Integer> getSMSAlarmsCodesOfAppointment(int appointmentId) {
        ArrayList<Integer> alarmCodesList = new ArrayList<>();
        String alarmsData = "SELECT alarmCode FROM SMSAlarm WHERE appointmentId = " + appointmentId;
        Cursor alarmsDataCursor;
        try {
            alarmsDataCursor = mDb.rawQuery(alarmsData, null);
            if (alarmsDataCursor != null && alarmsDataCursor.moveToFirst()) {
                do {
                    alarmCodesList.add(alarmsDataCursor.getInt(alarmsDataCursor.getColumnIndex("alarmCode")));
                } while (alarmsDataCursor.moveToNext());
            }
            if (alarmsDataCursor != null && !alarmsDataCursor.isClosed()) {
                alarmsDataCursor.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return alarmCodesList;
    }

    /**
     * Collects the alarm codes of all event reminders of a client, empty when none.
     */
    public ArrayList<Integer> getEventSMSAlarmsCodesOfClient(int clientId) {
        ArrayList<Integer> alarmCodesList = new ArrayList<>();
        String alarmsData = "SELECT alarmCode FROM EventSMSAlarm WHERE clientId = " + clientId;
        Cursor alarmsDataCursor;
        try {
            alarmsDataCursor = mDb.rawQuery(alarmsData, null);

            if (alarmsDataCursor != null && alarmsDataCursor.moveToFirst()) {
                do {
                    alarmCodesList.add(alarmsDataCursor.getInt(alarmsDataCursor.getColumnIndex("alarmCode")));
                } while (alarmsDataCursor.moveToNext());
            }
            if (alarmsDataCursor != null && !alarmsDataCursor.isClosed()) {
                alarmsDataCursor.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return alarmCodesList;
    }

    /**
     * Caller-owned cursor of the alarm times of every event reminder of the client, past ones
     * included.
     */
    public Cursor getEventSMSAlarmOfClient(int clientId) {
        Cursor event = null;
        String alarmsData = "SELECT alarmTime FROM EventSMSAlarm WHERE clientId = " + clientId;
        try {
            event = mDb.rawQuery(alarmsData, null);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return event;
    }

    /**
     * Caller-owned cursor over every appointment reminder with no time filter, so past alarms are
     * included.
     */
    public Cursor getAllSavedSMSReminders() {
        Cursor alarmsDataCursor = null;
        String alarmsData = "SELECT appointmentId, alarmTime, alarmCode FROM SMSAlarm";
        try {
            alarmsDataCursor = mDb.rawQuery(alarmsData, null);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return alarmsDataCursor;
    }

    /**
     * Caller-owned cursor over every event reminder with its client and event ids, with no time
     * filter.
     */
    public Cursor getAllSavedEventSMSReminders() {
        Cursor alarmsDataCursor = null;
        String alarmsData = "SELECT clientId, alarmTime, alarmCode, eventId FROM EventSMSAlarm";
        try {
            alarmsDataCursor = mDb.rawQuery(alarmsData, null);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return alarmsDataCursor;
    }

    /**
     * Counts every appointment of any status; returns 0 when the query fails.
     */
    public int getAppointmentCount() {
        String query;
        Cursor appCountCursor;
        int totalCount = 0;
        try {
            query = "SELECT COUNT(appointmentId) as appCount " +
                    "FROM BookedAppointments";
            appCountCursor = mDb.rawQuery(query, null);
            if (appCountCursor != null) {
                if (appCountCursor.moveToFirst()) {
                    totalCount = appCountCursor.getInt(appCountCursor.getColumnIndex("appCount"));
                }
                if (!appCountCursor.isClosed()) {
                    appCountCursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return totalCount;
    }

    /**
     * Counts appointments whose appointmentDate lies between the two bounds inclusive and whose
     * status equals state; returns 0 if the query fails.
     */
    public int getAppointmentCountOfDateRange(long startTime, long endOfDay, int state) {
        String query;
        Cursor appCountCursor;
        int totalOfRange = 0;
        try {
            query = "SELECT COUNT(appointmentId) as appCount " +
                    "FROM BookedAppointments " +
                    "WHERE (appointmentDate >= " + startTime + " AND appointmentDate <= " + endOfDay + ")" +
                    " AND status = " + state;
            appCountCursor = mDb.rawQuery(query, null);
            if (appCountCursor != null && appCountCursor.moveToFirst()) {
                totalOfRange = appCountCursor.getInt(appCountCursor.getColumnIndex("appCount"));
                if (!appCountCursor.isClosed()) {
                    appCountCursor.close();
                }
            }
        } catch (Exception e) {
        }
        return totalOfRange;
    }

    /**
     * Sums billAmount over every status in the inclusive range. SUM turns the numeric-looking TEXT
     * amounts into numbers, and getInt keeps only the whole part. Example: '12.5' and '10' give
     * 22; an empty range gives NULL, read as 0.
     */
    public int getAmountTotalOfDateRange(long startDayTime, long endOfDayTime) {
        String amountQuery;
        Cursor amountCursor;
        int total = 0;
        try {
            amountQuery = "SELECT SUM(billAmount) as totalAmount " +
                    "FROM BookedAppointments " +
                    "WHERE appointmentDate >= " + startDayTime + " AND appointmentDate <= " +
                    endOfDayTime;
            amountCursor = mDb.rawQuery(amountQuery, null);
            if (amountCursor != null && amountCursor.moveToFirst()) {
                total = amountCursor.getInt(amountCursor.getColumnIndex("totalAmount"));
                if (!amountCursor.isClosed()) {
                    amountCursor.close();
                }
            }
        } catch (Exception e) {
        }
        return total;
    }

    public ArrayList<AppointmentService> getAllServicesWithAmount() {
        String query;
        Cursor statisticsCursor;
        ArrayList<AppointmentService> servicesList = new ArrayList<>();
        AppointmentService service;

        // Groups appointments by service; the appointment count is placed in the model's serviceId
        // and the summed bill in cost, so readers of this list must take those fields with that
        // meaning.
        query = "SELECT COUNT(BookedAppointments.appointmentId) as appointmentsCount, " +
                "SUM(BookedAppointments.billAmount) as totalAmount, " +
                "Services.serviceName, Services.color " +
                "FROM BookedAppointments " +
                "INNER JOIN Services ON Services.serviceId = BookedAppointments.serviceId " +
                "GROUP BY BookedAppointments.serviceId";
        try {
            statisticsCursor = mDb.rawQuery(query, null);
            if (statisticsCursor != null) {
                if (statisticsCursor.moveToFirst()) {
                    do {
                        service = new AppointmentService();
                        service.setServiceId(statisticsCursor.getInt(statisticsCursor.getColumnIndex("appointmentsCount")));
                        // The total is read as a whole number before being turned into the cost
                        // string, so a fractional part is dropped.
                        int totalAmount = statisticsCursor.getInt(statisticsCursor.getColumnIndex("totalAmount"));
                        service.setCost(String.valueOf(totalAmount));
                        service.setServiceName(statisticsCursor.getString(statisticsCursor.getColumnIndex("serviceName")));
                        service.setColor(statisticsCursor.getString(statisticsCursor.getColumnIndex("color")));
                        servicesList.add(service);
                    } while (statisticsCursor.moveToNext());
                }
                if (!statisticsCursor.isClosed()) {
                    statisticsCursor.close();
                }
            }
        } catch (Exception e) {
        }
        return servicesList;
    }

    /**
     * Caller-owned cursor with the title, body and systemTemplate flag of one template.
     */
    public Cursor getTemplate(int templateId) {
        String templateQuery = "SELECT templateTypeName, templateBody, systemTemplate " +
                "FROM SMSTemplates WHERE templateId = " + templateId;
        Cursor templateCursor = null;
        try {
            templateCursor = mDb.rawQuery(templateQuery, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return templateCursor;
    }

    /**
     * Looks a body up by title, ignoring case; returns '' when no template has that title.
     */
    public String getTemplateBody(String templateTitle) {
        String template = "";
        String templateQuery = "SELECT templateBody FROM SMSTemplates WHERE " +
                "templateTypeName = ? COLLATE NOCASE";
        Cursor templateCursor = null;
        try {
            templateCursor = mDb.rawQuery(templateQuery, new String[]{templateTitle});
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (templateCursor != null) {
            if (templateCursor.moveToFirst()) {
                template = templateCursor.getString(templateCursor.getColumnIndex("templateBody"));
            }
            if (!templateCursor.isClosed()) {
                templateCursor.close();
            }
        }
        return template;
    }

    /**
     * Lists every template in table order, with systemTemplate mapped into isUsed as addTemplate
     * stored it.
     */
    public ArrayList<SMSTemplate> getAllSMSTemplates() {
        ArrayList<SMSTemplate> templateList = new ArrayList<>();
        SMSTemplate templatesModel;
        String allTemplates = "SELECT templateId, templateTypeName, templateBody, systemTemplate " +
                "FROM SMSTemplates";
        Cursor allTemplatesCursor = null;
        try {
            allTemplatesCursor = mDb.rawQuery(allTemplates, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (allTemplatesCursor != null) {
            if (allTemplatesCursor.moveToFirst()) {
                do {
                    templatesModel = new SMSTemplate();
                    templatesModel.setTemplateId(allTemplatesCursor.getInt(allTemplatesCursor.getColumnIndex("templateId")));
                    templatesModel.setTemplateTitle(allTemplatesCursor.getString(allTemplatesCursor.getColumnIndex("templateTypeName")));
                    templatesModel.setTemplateBody(allTemplatesCursor.getString(allTemplatesCursor.getColumnIndex("templateBody")));
                    templatesModel.setIsUsed(allTemplatesCursor.getInt(allTemplatesCursor.getColumnIndex("systemTemplate")));
                    templateList.add(templatesModel);
                } while (allTemplatesCursor.moveToNext());
            }
            if (!allTemplatesCursor.isClosed()) {
                allTemplatesCursor.close();
            }
        }
        return templateList;
    }

    public ArrayList<SMSTemplate> getAllSMSTemplatesToExport() {
        ArrayList<SMSTemplate> templateList = new ArrayList<>();
        SMSTemplate templatesModel;
        String allTemplates = "SELECT templateTypeName, templateBody, createdOn FROM SMSTemplates";
        Cursor allTemplatesCursor = null;
        // Export rows are numbered 1, 2, 3 in table order; the real template ids are not read.
        int templateId = 1;

        try {
            allTemplatesCursor = mDb.rawQuery(allTemplates, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (allTemplatesCursor != null) {
            if (allTemplatesCursor.moveToFirst()) {
                do {
                    templatesModel = new SMSTemplate();
                    templatesModel.setTemplateId(templateId);
                    templatesModel.setTemplateTitle(allTemplatesCursor.getString(allTemplatesCursor.getColumnIndex("templateTypeName")));
                    templatesModel.setTemplateBody(allTemplatesCursor.getString(allTemplatesCursor.getColumnIndex("templateBody")));
                    templatesModel.setDateTime(allTemplatesCursor.getString(allTemplatesCursor.getColumnIndex("createdOn")));
                    templateList.add(templatesModel);
                    templateId++;
                } while (allTemplatesCursor.moveToNext());
            }
            if (!allTemplatesCursor.isClosed()) {
                allTemplatesCursor.close();
            }
        }
        return templateList;
    }

    /**
     * A filterStatus of 0 or less returns all history, and a positive value keeps only that
     * messageStatus. The inner join drops entries whose client row no longer exists, and rows come
     * earliest alarm first.
     */
    public Cursor getMessageHistory(int filterStatus) {
        String messageHistoryQuery = "";
        String typeCondition = "";
        if (filterStatus > 0) {
            typeCondition = " WHERE MessageHistory.messageStatus = " + filterStatus;
        }
        messageHistoryQuery = "SELECT MessageHistory.historyId, MessageHistory.appointmentTime, " +
                "MessageHistory.alarmTime, MessageHistory.alarmCode, " +
                "MessageHistory.appointmentId, MessageHistory.clientId, " +
                "MessageHistory.messageType, MessageHistory.messageStatus, " +
                "MessageHistory.statusCause, MessageHistory.smsBody, " +
                "Clients.firstName, Clients.lastName, Clients.mobileNumber " +
                "FROM MessageHistory " +
                "INNER JOIN Clients ON Clients.clientId = MessageHistory.clientId" +
                typeCondition + " ORDER BY MessageHistory.alarmTime ASC";
        Cursor historyCursor = null;
        try {
            historyCursor = mDb.rawQuery(messageHistoryQuery, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return historyCursor;
    }

    /**
     * Opens its own connection and closes it at the end, so after it returns this instance's mDb
     * is closed and other methods need open() again. Returns the appointments with isSynced 0
     * whose status is not 3.
     */
    public ArrayList<GoogleAppointment> getAppointmentsToSyncWithGoogleCalendar() {
        ArrayList<GoogleAppointment> appointmentList = new ArrayList<>();
        GoogleAppointment appointmentModel;
        open();
        String query = "SELECT BookedAppointments.appointmentTime appointmentTime, " +
                "BookedAppointments.appointmentId appointmentId, BookedAppointments.status status, " +
                "BookedAppointments.otherServiceLabel otherServiceLabel, " +
                "BookedAppointments.duration otherServiceDuration, " +
                "BookedAppointments.note note, BookedAppointments.completedNote completedNote, " +
                "CalendarSync.calendarEventId calendarEventId, CalendarSync.isSynced isSynced, " +
                "Services.serviceName serviceName, Services.duration duration " +
                "FROM CalendarSync " +
                "INNER JOIN BookedAppointments ON BookedAppointments.appointmentId = CalendarSync.appointmentId " +
                "INNER JOIN Services ON Services.serviceId = BookedAppointments.serviceId " +
                "WHERE CalendarSync.isSynced = 0 AND BookedAppointments.status <> 3";

        Cursor appointmentsCursor = null;
        try {
            appointmentsCursor = mDb.rawQuery(query, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (appointmentsCursor != null && appointmentsCursor.moveToFirst()) {
            Calendar tempCalendar = Calendar.getInstance();
            do {
                appointmentModel = new GoogleAppointment();
                appointmentModel.setAppointmentId(appointmentsCursor.getInt(appointmentsCursor.getColumnIndex("appointmentId")));
                appointmentModel.setAppointmentStatus(appointmentsCursor.getInt(appointmentsCursor.getColumnIndex("status")));
                appointmentModel.setAppointmentStartTime(appointmentsCursor.getLong(appointmentsCursor.getColumnIndex("appointmentTime")));
                tempCalendar.setTimeInMillis(appointmentModel.getAppointmentStartTime());

                // A non-zero stored duration marks an 'other' service and brings its own label; 0
                // falls back to the service's duration and name. Example: a 10:00 start with a
                // 45-minute service gives an end of 10:45.
                int duration = appointmentsCursor.getInt(appointmentsCursor.getColumnIndex("otherServiceDuration"));
                String serviceLabel = appointmentsCursor.getString(appointmentsCursor.getColumnIndex("otherServiceLabel"));
                if (duration == 0) {
                    duration = appointmentsCursor.getInt(appointmentsCursor.getColumnIndex("duration"));
                    serviceLabel = appointmentsCursor.getString(appointmentsCursor.getColumnIndex("serviceName"));
                }
                tempCalendar.add(Calendar.MINUTE, duration);
                appointmentModel.setAppointmentEndTime(tempCalendar.getTimeInMillis());

                // The completion note is preferred; the booking note is used only when
                // completedNote is empty, which its '' column default allows for.
                appointmentModel.setNote(appointmentsCursor.getString(appointmentsCursor.getColumnIndex("completedNote")));
                if (appointmentModel.getNote().length() == 0) {
                    appointmentModel.setNote(appointmentsCursor.getString(appointmentsCursor.getColumnIndex("note")));
                }
                appointmentModel.setServiceName(serviceLabel);

                appointmentModel.setCalendarEventId(appointmentsCursor.getString(appointmentsCursor.getColumnIndex("calendarEventId")));
                // Runs another query on the same handle; with several clients only the last one's
                // name ends up in the model.
                String customer = getAppointmentWiseClients(appointmentModel.getAppointmentId());
                appointmentModel.setCustomerName(customer);

                appointmentList.add(appointmentModel);
            } while (appointmentsCursor.moveToNext());
        }
        if (appointmentsCursor != null && !appointmentsCursor.isClosed()) {
            appointmentsCursor.close();
        }
        // Closing here is why callers cannot keep using this instance afterwards without calling
        // open() first.
        close();
        return appointmentList;

    }

    /**
     * Same open-and-close pattern as the pending-sync query; returns the appointment id and remote
     * event id of every row flagged -1.
     */
    public ArrayList<GoogleAppointment> getDeletedSyncEntries() {
        ArrayList<GoogleAppointment> appointmentList = new ArrayList<>();
        GoogleAppointment appointmentModel;
        open();
        String query = "SELECT appointmentId, calendarEventId FROM CalendarSync " +
                "WHERE CalendarSync.isSynced = -1";

        Cursor appointmentsCursor = null;
        try {
            appointmentsCursor = mDb.rawQuery(query, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (appointmentsCursor != null && appointmentsCursor.moveToFirst()) {
            do {
                appointmentModel = new GoogleAppointment();
                appointmentModel.setAppointmentId(appointmentsCursor.getInt(appointmentsCursor.getColumnIndex("appointmentId")));
                appointmentModel.setCalendarEventId(appointmentsCursor.getString(appointmentsCursor.getColumnIndex("calendarEventId")));

                appointmentList.add(appointmentModel);
            } while (appointmentsCursor.moveToNext());
        }
        if (appointmentsCursor != null && !appointmentsCursor.isClosed()) {
            appointmentsCursor.close();
        }
        close();
        return appointmentList;
    }

    /**
     * A blank search returns every invoice, newest invoiceDate first; otherwise the text is
     * matched anywhere in the customer name or the invoice number, which LIKE compares as text.
     */
    public Cursor getInvoicesBySearchCriteria(String searchCriteria) {
        String invoicesQuery = "SELECT invoiceId, customerName, invoiceNumber, invoiceDate, invoiceStatus, " +
                "total FROM Invoices WHERE customerName LIKE ? " +
                "OR invoiceNumber LIKE ?";
        String likePattern = "%" + searchCriteria + "%";
        String[] selectionArgs = {likePattern, likePattern};
        Cursor invoicesCursor = null;
        if (searchCriteria.trim().length() == 0) {
            invoicesQuery = "SELECT invoiceId, customerName, invoiceNumber, invoiceStatus, " +
                    "invoiceDate, total FROM Invoices ORDER BY invoiceDate DESC";
            selectionArgs = null;
        }
        try {
            invoicesCursor = mDb.rawQuery(invoicesQuery, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return invoicesCursor;
    }

    /**
     * Caller-owned cursor of one invoice's header fields.
     */
    public Cursor getInvoice(int invoiceId) {
        String invoiceQuery = "SELECT customerName, email, invoiceNumber, invoiceDate, " +
                "taxType, taxPercent, discountType, discount, invoiceStatus, subtotal, total " +
                "FROM Invoices WHERE invoiceId = " + invoiceId;
        Cursor invoiceCursor = null;
        try {
            invoiceCursor = mDb.rawQuery(invoiceQuery, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return invoiceCursor;
    }

    /**
     * Caller-owned cursor of one invoice's items in table order.
     */
    public Cursor getInvoiceItems(int invoiceId) {
        String invoiceItemsQuery = "SELECT serialNumber, itemName, quantity, amount " +
                "FROM InvoiceItems WHERE invoiceId = " + invoiceId;
        Cursor itemsCursor = null;
        try {
            itemsCursor = mDb.rawQuery(invoiceItemsQuery, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return itemsCursor;
    }

    /*****************************
     * Delete operations - starts *
     *****************************/

    public void deleteService(int serviceId) {
        // Removes only the Services row; appointments that still reference it stay and then drop
        // out of the queries that inner-join Services.
        mDb.delete("Services", "serviceId = " + serviceId, null);
    }

    public void deleteBreakTimeOfDay(int dayId) {
        // Removes every break slot of the day in one statement.
        mDb.delete("BreakTime", "dayId = " + dayId, null);
    }

    public void deleteAllSpecialSlotsOfDay(String dayName) {
        // Matches the day string exactly, as stored by addSpecialBusinessDay, and removes all of
        // that day's slot rows.
        mDb.delete("SpecialBusinessDays", "day = '" + dayName + "'", null);
    }

    public void deleteAllClientsByAppointment(int appointmentId) {
        // Unlinks all clients from an appointment; the client rows themselves remain.
        mDb.delete("ClientAppointments", "appointmentId = " + appointmentId, null);
    }

    public void deleteClientAppointments(int clientId) {
        // Unlinks a client from all of their appointments; the appointments themselves remain.
        mDb.delete("ClientAppointments", "clientId = " + clientId, null);
    }

    public void deleteAppointmentAlarms(int appointmentId) {
        // Deletes only the reminder rows of the appointment in this table.
        mDb.delete("SMSAlarm", "appointmentId = " + appointmentId, null);
    }

    public void deleteClientEventAlarms(int clientId) {
        // Deletes every event reminder row of the client, for all events.
        mDb.delete("EventSMSAlarm", "clientId = " + clientId, null);
    }

    public void deleteAppointmentMessageHistory(int appointmentId) {
        // Removes every history entry of the appointment, whatever its messageType.
        mDb.delete("MessageHistory", "appointmentId = " + appointmentId, null);
    }

    public void deleteScheduledMessageHistory(int appointmentId) {
        // Removes only the appointment's messageType 2 entries and keeps its other history rows.
        mDb.delete("MessageHistory", "appointmentId = " + appointmentId + " AND messageType = 2", null);
    }

    public void deleteMessageHistoryOfClient(int clientId) {
        // Removes every history entry recorded for the client.
        mDb.delete("MessageHistory", "clientId = " + clientId, null);
    }

    public void deleteAlarmByCode(int alarmCode) {
        // alarmCode is matched across all appointments, so each code must be unique for this to
        // remove a single reminder.
        mDb.delete("SMSAlarm", "alarmCode = " + alarmCode, null);
    }

    public void deleteEventAlarmByCode(int alarmCode) {
        // Same code-based removal for event reminders; codes must be unique across clients and
        // events.
        mDb.delete("EventSMSAlarm", "alarmCode = " + alarmCode, null);
    }

    public void deleteMessageHistory(int historyId) {
        // Removes a single history entry by its own id.
        mDb.delete("MessageHistory", "historyId = " + historyId, null);
    }

    public void deleteMessageHistoryByCode(int alarmCode) {
        // Removes the history rows written for one alarm code.
        mDb.delete("MessageHistory", "alarmCode = " + alarmCode, null);
    }

    public void deleteAppointment(int appointmentId) {
        // Deletes only the appointment row; its client links, reminders, history and sync row each
        // have their own delete method.
        mDb.delete("BookedAppointments", "appointmentId = " + appointmentId, null);
    }

    public void deleteClient(int clientId) {
        // Deletes only the client row; links, event reminders and history are removed by their own
        // methods.
        mDb.delete("Clients", "clientId = " + clientId, null);
    }

    public void deleteSMSTemplate(int templateId) {
        // Deletes the template row regardless of its systemTemplate flag.
        mDb.delete("SMSTemplates", "templateId = " + templateId, null);
    }

    public void deleteCalendarSyncEntry(int appointmentId) {
        // Drops the appointment's sync row entirely, unlike updateCalendarSyncForDelete, which
        // only flags it with -1.
        mDb.delete("CalendarSync", "appointmentId = " + appointmentId, null);
    }

    public void deleteInvoice(int invoiceId) {
        // Removes the invoice header only; deleteInvoiceItems with the same id removes its lines.
        mDb.delete("Invoices", "invoiceId = " + invoiceId, null);
    }

    public void deleteInvoiceItems(int invoiceId) {
        // Removes every line item of the invoice.
        mDb.delete("InvoiceItems", "invoiceId = " + invoiceId, null);
    }


    /*****************************
     * Delete operations - ends *
     *****************************/
}
