/*
 * Rebuilds scheduled SMS reminders from the database and updates the message history when the
 * broadcast arrives. It walks the saved appointment reminders and then the saved event reminders.
 * Through Utilities, it re-registers each one whose alarmTime is later than the normalized current
 * time, closing each cursor afterwards. Finally it runs one SQL update that marks history rows
 * still at status 2 with a past alarmTime as failed (3).
 */
package bradafen.android.appointmentmanager.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import bradafen.android.appointmentmanager.AppController;
import bradafen.android.appointmentmanager.adapters.AppointmentManagerDatabase;
import bradafen.android.appointmentmanager.models.ReminderAlarm;
import bradafen.android.appointmentmanager.models.Utilities;

public class DeviceRebootReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// Nothing runs without a context, because alarm registration needs one.
		if(context != null) {
			
			AppointmentManagerDatabase dbAdapter = AppController.getInstance().getDbAdapter();
			
			dbAdapter.open();
			
			// re-register pending appointment SMS reminders
			Cursor cSMSAlarm = dbAdapter.getAllSavedSMSReminders();
			if (cSMSAlarm != null) {
				if(cSMSAlarm.moveToFirst()) {			
	
					// Only reminders with alarmTime strictly later than now are re-registered. Past
					// reminders, and reminders equal to now, are skipped.
					long now = Utilities.getNormalizedTime().getTimeInMillis();
					long alarmTime;
					
					do {
						
						// Columns are looked up by name on each row, so the query must return the
						// alarmTime, appointmentId and alarmCode columns.
						alarmTime = cSMSAlarm.getLong(cSMSAlarm.getColumnIndex("alarmTime"));
						
						if (alarmTime > now) {
							
							ReminderAlarm alarm = new ReminderAlarm();
							
							alarm.setAlarmTime(alarmTime);
							alarm.setAppointmentId(cSMSAlarm.getInt(cSMSAlarm.getColumnIndex("appointmentId")));
							alarm.setAlarmCode(cSMSAlarm.getInt(cSMSAlarm.getColumnIndex("alarmCode")));
							Utilities.setCustomerSMSReminder(context, alarm);
						
						}
						
					} while (cSMSAlarm.moveToNext());	
					
				}
				// The cursor is closed whether or not it had any rows.
				if(!cSMSAlarm.isClosed())	cSMSAlarm.close();
			}
			
			
			// re-register pending event SMS reminders
			cSMSAlarm = dbAdapter.getAllSavedEventSMSReminders();
			// Event reminders use the same strictly-later test, but they carry clientId and
			// eventId instead of an appointment id. They are scheduled through the event reminder
			// method.
			if (cSMSAlarm != null) {
				if(cSMSAlarm.moveToFirst()) {			
	
					long now = Utilities.getNormalizedTime().getTimeInMillis();
					long alarmTime;
					
					do {
						
						alarmTime = cSMSAlarm.getLong(cSMSAlarm.getColumnIndex("alarmTime"));
						
						if (alarmTime > now) {
							
							ReminderAlarm alarm = new ReminderAlarm();
							
							alarm.setAlarmTime(alarmTime);
							alarm.setClientId(cSMSAlarm.getInt(cSMSAlarm.getColumnIndex("clientId")));
							alarm.setAlarmCode(cSMSAlarm.getInt(cSMSAlarm.getColumnIndex("alarmCode")));
							alarm.setEventId(cSMSAlarm.getInt(cSMSAlarm.getColumnIndex("eventId")));
							Utilities.setCustomerEventSMSReminder(context, alarm);
						
						}
						
					} while (cSMSAlarm.moveToNext());	
					
				}
				if(!cSMSAlarm.isClosed())	cSMSAlarm.close();
			}
			
			
			dbAdapter.close();
			
			// The time is taken again after the reminder loops, so the cutoff for failing old
			// messages is the moment this line runs.
			long now = Utilities.getNormalizedTime().getTimeInMillis();
			SQLiteDatabase amDatabase = dbAdapter.getAppointmentManagerDatabase();
			
			// messages still in status 2 whose alarm time has passed are marked failed (3)
			amDatabase.execSQL("UPDATE MessageHistory SET messageStatus = 3 WHERE alarmTime < " + now +
					" AND messageStatus = 2");
			
			amDatabase.close();

			dbAdapter.close();
			
		}
		
	}
	
}
