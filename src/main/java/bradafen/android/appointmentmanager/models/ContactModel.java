/*
 * Collects one contact's details: lists of email ids, numbers and addresses that the setters
 * append to, and a single chosen "final" number, email and address. It also holds an id, name,
 * photo, note, selection flag and customer id. The three lists are created in the constructor, so
 * their getters never return null on a constructed object.
 */
package bradafen.android.appointmentmanager.models;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class ContactModel {

    private String mId;

    private ArrayList<String> mEmailIdsList;

    private ArrayList<String> mContactNumberList;

    private ArrayList<String> mAddressList;

    private String mContactName;

    private Bitmap mContactImageBitmap;

    private boolean mIsSelected;

    private String mNote;

    // final contact number
    private String mFinalContactNumber;

    // final email id
    private String mFinalEmailId;

    // final address
    private String mFinalAddress;

    // customer ID
    private int mCustomerId;

    public ContactModel (){

        mEmailIdsList = new ArrayList<>();

        mContactNumberList = new ArrayList<>();

        mAddressList = new ArrayList<>();
    }

    public void setContactImage(Bitmap bitMap){

        mContactImageBitmap = bitMap;
    }

    /**
     * Appends rather than replaces: calling it twice adds two entries, and duplicates and null are
     * added too.
     */
    public void setEmailId(String email){

        mEmailIdsList.add(email);
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller alter this contact's data.
     */
    public ArrayList<String> getEmailIdsList(){

        return mEmailIdsList;
    }

    public void setContactNumber(String number){

        mContactNumberList.add(number);
    }

    public ArrayList<String> getContactNumberList(){

        return mContactNumberList;
    }

    public void setAddress(String address){

        mAddressList.add(address);
    }

    public ArrayList<String> getAddressList(){

        return mAddressList;
    }

    /**
     * The contact id is a String, separate from the int customer id set by setCustomerId.
     */
    public void setContactId(String id){
        mId = id;
    }

    public String getContactId(){

        return mId;
    }

    public void setContactName(String name){

        mContactName = name;
    }

    public String getContactName(){

        return mContactName;
    }

    public void setIsSelected(boolean checked){

        mIsSelected = checked;
    }

    public boolean getIsSelected(){

        return mIsSelected;
    }

    public void setNote(String note){

        mNote = note;
    }

    public String getNote(){
        return mNote;
    }

    public Bitmap getContactImage(){

        return mContactImageBitmap;
    }

    /**
     * The final values are independent of the lists. Setting one does not add it to its list or
     * check that it is already there.
     */
    public void setFinalContactNumber(String number){
        mFinalContactNumber = number;
    }

    public String getFinalContactNumber(){

        return mFinalContactNumber;
    }

    public void setFinalEmailId(String email){
        mFinalEmailId = email;
    }

    public String getFinalEmailId(){

        return mFinalEmailId;
    }

    public void setFinalAddress(String address){
        mFinalAddress = address;
    }

    public String getFinalAddress(){

        return mFinalAddress;
    }


    public void setCustomerId(int id){
        mCustomerId = id;
    }

    public int getCustomerId(){

        return mCustomerId;
    }
}
