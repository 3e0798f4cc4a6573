/*
 * Shows the details of one message-history record in a dialog and, for a message that was not
 * sent, hands the record back to the host activity so it can be resent. onAttach binds the host as
 * the ResendFailedMessageListener. onCreateDialog then reads the MessageHistory from the "history"
 * argument and fills the labels from its message type and status. For a scheduled message, or an
 * unsent one with no stored body, it builds the text from a database template with its tags filled
 * in. That text is written back into the same MessageHistory object, so the record passed to
 * onTapedResendButton carries the body the user saw.
 */
package bradafen.android.appointmentmanager.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import bradafen.android.appointmentmanager.AppController;
import bradafen.android.appointmentmanager.R;
import bradafen.android.appointmentmanager.adapters.AppointmentManagerDatabase;
import bradafen.android.appointmentmanager.models.MessageHistory;

public class MessageHistoryDetailsDialog extends DialogFragment {

    /**
     * Set from the "history" argument in onCreateDialog, so callers must supply that argument
     * before the dialog is shown. The send handler later passes this same instance, possibly with
     * a rebuilt body, to the listener.
     */
    private MessageHistory mMessageHistory = null;
    /**
     * Implemented by the host activity to receive the record when the user taps the send button,
     * which is shown only for unsent messages.
     */
    public interface ResendFailedMessageListener{
        void onTapedResendButton(MessageHistory messageHistory);
    }

    private ResendFailedMessageListener resendFailedMessageListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the listener. If it does not, the cast fails here
            // at attach time with a message naming the activity, instead of failing at the first
            // tap.
            resendFailedMessageListener = (ResendFailedMessageListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ResendFailedMessageListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View rootView = inflater.inflate(R.layout.message_history_details_layout, null);
        Bundle bundle = getArguments();
        if(bundle!=null){
            // The key "history" must match the key the caller used when it built the arguments
            // bundle.
            mMessageHistory = (MessageHistory) bundle.getSerializable("history");
        }
        TextView titleView = rootView.findViewById(R.id.title);
        TextView customerView = rootView.findViewById(R.id.customer_name);
        TextView mobileView = rootView.findViewById(R.id.mobile_number);
        TextView typeView = rootView.findViewById(R.id.message_type);
        TextView eventDateView = rootView.findViewById(R.id.event_date_time);
        TextView statusDateView = rootView.findViewById(R.id.status_date);
        TextView failedCauseView = rootView.findViewById(R.id.failed_cause);
        TextView messageBodyView = rootView.findViewById(R.id.message_body);
        Button sendNowButton = rootView.findViewById(R.id.send_button);
        Button backButton = rootView.findViewById(R.id.back_button);

        customerView.setText(getString(R.string.label_recipient)+" : "+
                mMessageHistory.getCustomerFirstName()+" "+mMessageHistory.getCustomerLastName());
        // The mobile line is made visible only when the number is non-empty; otherwise it keeps
        // the visibility the layout gives it.
        if(mMessageHistory.getMobileNumber().length()>0){
            mobileView.setText(getString(R.string.label_mob)+mMessageHistory.getMobileNumber());
            mobileView.setVisibility(View.VISIBLE);
        }
        // The type branches below set this title, and it stays empty for an unrecognised type. It
        // later selects which stored template the scheduled and unsent branches fill in.
        String smsTemplateTitle = "";
        // message types: 1 confirmation, 2 reminder, 3 completed, 4 cancelled, 5 birthday, 6 anniversary
        if(mMessageHistory.getMessageType()==1){
            typeView.setText(getString(R.string.label_type_appointment_confirmation));
            eventDateView.setText(getString(R.string.label_booked)+
                    " : "+mMessageHistory.getAppointmentOrEventFormattedTime());
            smsTemplateTitle = getString(R.string.title_confirmation_sms);
        }else if(mMessageHistory.getMessageType()==2){
            typeView.setText(getString(R.string.label_type_appointment_reminder));
            eventDateView.setText(getString(R.string.label_booked)+
                    " : "+mMessageHistory.getAppointmentOrEventFormattedTime());
            smsTemplateTitle = getString(R.string.title_reminder_sms);
        }else if(mMessageHistory.getMessageType()==3){
            typeView.setText(getString(R.string.label_type_appointment_completed));
            eventDateView.setText(getString(R.string.label_booked)+
                    " : "+mMessageHistory.getAppointmentOrEventFormattedTime());
            smsTemplateTitle = getString(R.string.title_completed_sms);
        }else if(mMessageHistory.getMessageType()==4){
            typeView.setText(getString(R.string.label_type_appointment_cancelled));
            eventDateView.setText(getString(R.string.label_booked)+
                    " : "+mMessageHistory.getAppointmentOrEventFormattedTime());
            smsTemplateTitle = getString(R.string.title_cancelled_sms);
        }else if(mMessageHistory.getMessageType()==5){
            typeView.setText(getString(R.string.label_type_birthday_wishes));
            // Birthday and anniversary put the date straight after their label, without the " : "
            // separator that the appointment types use.
            eventDateView.setText(getString(R.string.label_birthday)+
                    mMessageHistory.getAppointmentOrEventFormattedTime());
            smsTemplateTitle = getString(R.string.title_birthday_sms);
        }else if(mMessageHistory.getMessageType()==6){
            typeView.setText(getString(R.string.label_type_anniversary_wishes));
            eventDateView.setText(getString(R.string.label_anniversary)+
                    mMessageHistory.getAppointmentOrEventFormattedTime());
            smsTemplateTitle = getString(R.string.title_anniversary_sms);
        }else{
            // Any other type hides both the type line and the event-date line.
            typeView.setVisibility(View.GONE);
            eventDateView.setVisibility(View.GONE);
        }

        // message status: 1 sent, 2 scheduled, anything else not sent
        if(mMessageHistory.getMessageStatus()==1){
            // A sent message only displays its stored body. Unlike the other two status branches,
            // it never rebuilds the body from a template.
            titleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sent, 0, 0, 0);
            titleView.setText("[ "+getString(R.string.label_message_sent)+" ]");
            titleView.setTextColor(Color.parseColor("#ff669900"));
            statusDateView.setText(getString(R.string.label_sent)+
                    " : "+mMessageHistory.getAlarmTimeFormatted());
            if(mMessageHistory.getSmsBody().length()>0){
                messageBodyView.setText(mMessageHistory.getSmsBody());
            }
        }else if(mMessageHistory.getMessageStatus()==2){
            titleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_scheduled, 0, 0, 0);
            titleView.setText("[ "+getString(R.string.label_message_scheduled)+" ]");
            titleView.setTextColor(Color.parseColor("#ff0099cc"));
            statusDateView.setText(getString(R.string.label_scheduled)+
                    " : "+mMessageHistory.getAlarmTimeFormatted());
            // The adapter is opened for the template lookup and the service-name lookup below, and
            // closed after both. Any new query in this branch must stay between open and close.
            AppointmentManagerDatabase dbAdapter = AppController.getInstance().getDbAdapter();
            dbAdapter.open();
            String smsBodyToSend = dbAdapter.getTemplateBody(smsTemplateTitle);
            // An empty template leaves the body view untouched and the record's stored body
            // unchanged.
            if(smsBodyToSend.length()>0){
                // Tags are taken by position from the tag_items array. Entries 1 to 6 are filled,
                // in order, with the customer first name, customer last name, appointment or event
                // time, service name, business name and owner name; entry 0 is not used here.
                List<String> tagsList = Arrays.asList(getResources().getStringArray(R.array.tag_items));
                SharedPreferences sharedPrefs = AppController.getInstance().getPrefsManager();
                String businessName = sharedPrefs.getString("user_company_name","");
                // The owner name joins the first and last name with a space, so when neither
                // preference is set it becomes a single space.
                String businessOwnerName = sharedPrefs.getString("user_first_name","")
                        +" "+sharedPrefs.getString("user_last_name","");
                String service = dbAdapter.getAppointmentWiseServiceName(mMessageHistory.getAppointmentId());
                // String.replace substitutes every occurrence, so a tag repeated in the template
                // is filled each time. For example, a body "Hi X, bye X" with X at index 1 and a
                // first name of Ann becomes "Hi Ann, bye Ann".
                if(smsBodyToSend.contains(tagsList.get(1))){
                    smsBodyToSend = smsBodyToSend.replace(tagsList.get(1),mMessageHistory.getCustomerFirstName());
                }else{
                    smsBodyToSend = smsBodyToSend.replace(tagsList.get(1),"");
                }
                if(smsBodyToSend.contains(tagsList.get(2))){
                    smsBodyToSend = smsBodyToSend.replace(tagsList.get(2),mMessageHistory.getCustomerLastName());
                }else{
                    smsBodyToSend = smsBodyToSend.replace(tagsList.get(2),"");
                }
                if(smsBodyToSend.contains(tagsList.get(3))){
                    smsBodyToSend = smsBodyToSend.replace(tagsList.get(3),mMessageHistory.getAppointmentOrEventFormattedTime());
                }else{
                    smsBodyToSend = smsBodyToSend.replace(tagsList.get(3),"");
                }
                if(smsBodyToSend.contains(tagsList.get(4))){
                    smsBodyToSend = smsBodyToSend.replace(tagsList.get(4),service);
                }else{
                    smsBodyToSend = smsBodyToSend.replace(tagsList.get(4),"");
                }
                if(smsBodyToSend.contains(tagsList.get(5))){
                    smsBodyToSend = smsBodyToSend.replace(tagsList.get(5),businessName);
                }else{
                    smsBodyToSend = smsBodyToSend.replace(tagsList.get(5),"");
                }
                if(smsBodyToSend.contains(tagsList.get(6))){
                    smsBodyToSend = smsBodyToSend.replace(tagsList.get(6),businessOwnerName);
                }else{
                    smsBodyToSend = smsBodyToSend.replace(tagsList.get(6),"");
                }
                messageBodyView.setText(smsBodyToSend);
                // Storing the built text on the record keeps the displayed body and the body later
                // handed to the resend listener the same.
                mMessageHistory.setSmsBody(smsBodyToSend);
            }
            dbAdapter.close();
        }else{
            titleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_not_sent, 0, 0, 0);
            titleView.setText("[ "+getString(R.string.label_message_not_sent)+" ]");
            titleView.setTextColor(Color.parseColor("#ffcc0000"));
            // Only this branch reveals the failure-cause line and the send button. So the resend
            // path is reachable only for a status other than 1 or 2.
            failedCauseView.setText(getString(R.string.label_cause)+" "+mMessageHistory.getStatusCause());
            failedCauseView.setVisibility(View.VISIBLE);
            statusDateView.setText(getString(R.string.label_not_sent)+
                    " : "+mMessageHistory.getAlarmTimeFormatted());
            // A body stored from an earlier attempt is shown as it is. A body is rebuilt from the
            // template only when none exists, using the same tag substitution as the scheduled
            // branch.
            if(mMessageHistory.getSmsBody().length()>0){
                messageBodyView.setText(mMessageHistory.getSmsBody());
            }else {
                AppointmentManagerDatabase dbAdapter = AppController.getInstance().getDbAdapter();
                dbAdapter.open();
                String smsBodyToSend = dbAdapter.getTemplateBody(smsTemplateTitle);
                if (smsBodyToSend.length() > 0) {
                    List<String> tagsList = Arrays.asList(getResources().getStringArray(R.array.tag_items));
                    SharedPreferences sharedPrefs = AppController.getInstance().getPrefsManager();
                    String businessName = sharedPrefs.getString("user_company_name", "");
                    String businessOwnerName = sharedPrefs.getString("user_first_name", "")
                            + " " + sharedPrefs.getString("user_last_name", "");
                    String service = dbAdapter.getAppointmentWiseServiceName(mMessageHistory.getAppointmentId());
                    if (smsBodyToSend.contains(tagsList.get(1))) {
                        smsBodyToSend = smsBodyToSend.replace(tagsList.get(1), mMessageHistory.getCustomerFirstName());
                    } else {
                        smsBodyToSend = smsBodyToSend.replace(tagsList.get(1), "");
                    }
                    if (smsBodyToSend.contains(tagsList.get(2))) {
                        smsBodyToSend = smsBodyToSend.replace(tagsList.get(2), mMessageHistory.getCustomerLastName());
                    } else {
                        smsBodyToSend = smsBodyToSend.replace(tagsList.get(2), "");
                    }
                    if (smsBodyToSend.contains(tagsList.get(3))) {
                        smsBodyToSend = smsBodyToSend.replace(tagsList.get(3), mMessageHistory.getAppointmentOrEventFormattedTime());
                    } else {
                        smsBodyToSend = smsBodyToSend.replace(tagsList.get(3), "");
                    }
                    if (smsBodyToSend.contains(tagsList.get(4))) {
                        smsBodyToSend = smsBodyToSend.replace(tagsList.get(4), service);
                    } else {
                        smsBodyToSend = smsBodyToSend.replace(tagsList.get(4), "");
                    }
                    if (smsBodyToSend.contains(tagsList.get(5))) {
                        smsBodyToSend = smsBodyToSend.replace(tagsList.get(5), businessName);
                    } else {
                        smsBodyToSend = smsBodyToSend.replace(tagsList.get(5), "");
                    }
                    if (smsBodyToSend.contains(tagsList.get(6))) {
                        smsBodyToSend = smsBodyToSend.replace(tagsList.get(6), businessOwnerName);
                    } else {
                        smsBodyToSend = smsBodyToSend.replace(tagsList.get(6), "");
                    }
                    messageBodyView.setText(smsBodyToSend);
                    mMessageHistory.setSmsBody(smsBodyToSend);
                }
                dbAdapter.close();
            }
            sendNowButton.setVisibility(View.VISIBLE);
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MessageHistoryDetailsDialog.this.dismiss();
            }
        });

        sendNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog dismisses first, then hands the record, including any body rebuilt
                // above, to the host activity, which carries out the resend.
                MessageHistoryDetailsDialog.this.dismiss();
                resendFailedMessageListener.onTapedResendButton(mMessageHistory);
            }
        });

        builder.setView(rootView);

        return builder.create();
    }
}
