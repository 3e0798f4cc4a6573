/*
 * Holds one service row as plain fields, each with a getter and setter, and no checks or logic of
 * its own.
 */
package bradafen.android.appointmentmanager.models;

/**
 * A service the business offers, as stored in Services. isUsed is 1 when an appointment
 * books it.
 */
public class AppointmentService {

    private int serviceId;
    private String serviceName;
    private int duration;
    /**
     * Cost is kept as text, so any parsing or formatting of the amount happens outside this class.
     */
    private String cost;
    private String color;
    private String description;
    /**
     * The favourite and used flags are ints as stored rather than booleans; both are 0 in a new
     * object.
     */
    private int isFavourite;
    private int isUsed;
    /**
     * The date stays a string in whatever format the caller sets.
     */
    private String date;

    public int getServiceId() {
        return serviceId;
    }

    public void setServiceId(int serviceId) {
        this.serviceId = serviceId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getCost() {
        return cost;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getIsFavourite() {
        return isFavourite;
    }

    public void setIsFavourite(int isFavourite) {
        this.isFavourite = isFavourite;
    }

    public int getIsUsed() {
        return isUsed;
    }

    public void setIsUsed(int isUsed) {
        this.isUsed = isUsed;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
