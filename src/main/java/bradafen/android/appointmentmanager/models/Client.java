/*
 * Holds one client row as plain fields, each with a getter and setter, and no logic of its own.
 * Strings without a starting value are null until set, and the two date fields are 0.
 */
package bradafen.android.appointmentmanager.models;

/**
 * A client as stored in Clients. Last name and mobile number start empty, never null.
 */
public class Client {

    private int clientId;
    private String firstName;
    /**
     * Thanks to the empty defaults, code can concatenate or compare these two before any setter
     * runs; a setter can still put null back.
     */
    private String lastName = "";
    private String mobileNumber = "";
    private String email;
    private String address;
    private String note;
    private String photoPath;
    /**
     * Birth and anniversary dates are long values; the class does not check or convert them.
     */
    private long birthDate;
    private long anniversaryDate;
    /**
     * Kept as a string exactly as given; changing other fields does not update it.
     */
    private String createdUpdatedDate;

    public int getClientId() {
        return clientId;
    }

    public void setClientId(int clientId) {
        this.clientId = clientId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getPhotoPath() {
        return photoPath;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    public long getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(long birthDate) {
        this.birthDate = birthDate;
    }

    public long getAnniversaryDate() {
        return anniversaryDate;
    }

    public void setAnniversaryDate(long anniversaryDate) {
        this.anniversaryDate = anniversaryDate;
    }

    public String getCreatedUpdatedDate() {
        return createdUpdatedDate;
    }

    public void setCreatedUpdatedDate(String createdUpdatedDate) {
        this.createdUpdatedDate = createdUpdatedDate;
    }
}
