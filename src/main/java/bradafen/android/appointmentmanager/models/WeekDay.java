/*
 * Holds one week day's hours and breaks as plain fields with getters and setters, and implements
 * Serializable so a whole object can be written as one value. Getters return the live lists, so
 * changes a caller makes to them show in this object.
 */
package bradafen.android.appointmentmanager.models;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Business hours of one week day as stored in BusinessDays, with its break times. Both
 * break lists start empty.
 */
public class WeekDay implements Serializable {

    private int dayId;
    private String weekDay;
    /**
     * Working status is an int flag as stored, not a boolean.
     */
    private int isWorking;
    private String startTime;
    private String endTime;
    /**
     * A second pair of start and end times held as strings beside startTime and endTime; the class
     * does not relate the two pairs.
     */
    private String userStartTime;
    private String userEndTime;
    /**
     * Breaks are kept twice, as strings and as BreakTime objects; nothing here keeps the two lists
     * in step.
     */
    private ArrayList<String> breakTimes = new ArrayList<>();
    /**
     * Serializing a WeekDay also writes this list, so Java serialization needs each BreakTime in
     * it to be serializable.
     */
    private ArrayList<BreakTime> breakTimesList = new ArrayList<>();

    public int getDayId() {
        return dayId;
    }

    public void setDayId(int dayId) {
        this.dayId = dayId;
    }

    public String getWeekDay() {
        return weekDay;
    }

    public void setWeekDay(String weekDay) {
        this.weekDay = weekDay;
    }

    public int getIsWorking() {
        return isWorking;
    }

    public void setIsWorking(int isWorking) {
        this.isWorking = isWorking;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getUserStartTime() {
        return userStartTime;
    }

    public void setUserStartTime(String userStartTime) {
        this.userStartTime = userStartTime;
    }

    public String getUserEndTime() {
        return userEndTime;
    }

    public void setUserEndTime(String userEndTime) {
        this.userEndTime = userEndTime;
    }

    public ArrayList<String> getBreakTimes() {
        return breakTimes;
    }

    /**
     * The setter replaces the list reference, so passing null makes the getter return null.
     */
    public void setBreakTimes(ArrayList<String> breakTimes) {
        this.breakTimes = breakTimes;
    }

    public ArrayList<BreakTime> getBreakTimesList() {
        return breakTimesList;
    }

    public void setBreakTimesList(ArrayList<BreakTime> breakTimesList) {
        this.breakTimesList = breakTimesList;
    }
}
