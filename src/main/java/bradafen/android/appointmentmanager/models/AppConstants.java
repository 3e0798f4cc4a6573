package bradafen.android.appointmentmanager.models;

/**
 * Shared keys and fixed values. Changing a key string loses access to anything already stored
 * under the old string, while renaming the constant is harmless. Fields without final can be
 * reassigned at runtime, which changes them for every later reader.
 */
public class AppConstants {

    public static final boolean PAYSSION_IS_LIVE = true;

    public static final String KEY_CURRENT_FILTER = "current_filter";

    //--service time out in milliseconds
    public static final int SERVICE_TIMEOUT = 1000*18;

    public static final String DEFAULT_SERVICE_URL = "https://offline.bradafen.com/Service.svc";

    /**
     * These two keys must stay distinct, or the two flags would overwrite each other.
     */
    public static final String KEY_GOT_NEW_UPDATE = "update_2";

    public static final int TRIAL_DAYS = 6;


    public static final String KEY_PREV_GOT_NEW_UPDATE  = "update_1";

    /**
     * Shown together with the yearly price in SubscribeNowDialog as "CNY 169.99".
     */
    public static final String PAYSSION_PAYMENT_CURRENCY = "CNY";
    /**
     * A double is printed through its string form, so a value such as 170 would read "170.0" in
     * the dialog.
     */
    public static final double PAYSSION_YEARLY_PACK_PRICE = 169.99;
    public static final String PAYSSION_API_KEY = "YOUR_PAYSSION_API_KEY";
    public static final String PAYSSION_SECRET_KEY = "YOUR_PAYSSION_SECRET_KEY";


    public static final String APP_STORE = "Baidu";

    public static final String DEVICE_TYPE = "Android";

    /**
     * The KEY_PAY_ keys each name one field of a payment record. Keep every string unique so no
     * two fields share a slot.
     */
    public static final String KEY_PAY_STATE = "pay_state";
    public static final String KEY_PAY_METHOD_ID = "pay_method_id";
    public static final String KEY_PAY_EXPIRY_DATE = "pay_expiry_date";
    public static final String KEY_PAY_LINK = "pay_link";
    public static final String KEY_PAY_CURRENCY = "pay_currency";
    public static final String KEY_PAY_AMOUNT = "pay_amount";
    public static final String KEY_PAY_DETAILS = "pay_details";
    public static final String KEY_PAY_PAID ="pay_paid" ;
    public static final String KEY_PAY_ORDER_ID ="pay_order_id" ;
    public static final String KEY_PAY_DURATION = "pay_duration";
    public static final String KEY_PAY_TRANSACTION_ID="pay_transaction_id" ;
    public static final String KEY_PAY_SUBSCRIPTION_DATE = "pay_subscription_date";

    /**
     * These defaults are not final. An assignment anywhere changes the default for all later
     * callers.
     */
    public static int DEFAULT_SLOT_DURATION = 60;
    public static int DEFAULT_BOOKING_LIMIT_PER_SLOT = 1;

    public static final String TERMS_AND_CONDITIONS = "terms_and_condition";

    public static final String TRIAL_EXPIRY_DATE = "trial_expiry_date";

    public static final String INVOICE_SERIES = "invoice_series";

    public static final String USER_NATURE_OF_BUSINESS = "user_nature_of_business";

    public static final String USER_BUSINESS_LOGO = "user_business_logo";

    // is invoice enabled boolean
    public static final String IS_INVOICE_ENABLED = "is_invoice_enabled";

    // preference key whether the user is subscribed to the SMS Notification or not
    public static final String IS_SMS_NOTIFICATION_ON = "is_sms_notification_on";
    // preference key whether the user is enabled sending confirmation SMS or not ?
    public static final String IS_CONFIRMATION_SMS_ON = "is_confirmation_sms_on";
    // preference key whether the user is enabled sending cancellation SMS or not ?
    public static final String IS_CANCELLED_SMS_ON = "is_cancelled_sms_on";

    // preference key whether the user is enabled sending completion SMS or not ?
    public static final String IS_COMPLETED_SMS_ON = "is_completed_sms_on";


    // apppointment count preference
    public static String APPOINTMENT_COUNT = "total_app_count";

    public static final String FILTER_DAILY = "filter_daily";

    public static final String FILTER_WEEKLY = "filter_weekly";

    public static final String FILTER_MONTHLY = "filter_monthly";

    public static String SHOW_FEEDBACK_REQUEST = "show_feedback_request";

    public static String CONDITION_1_RANGE = "condition_1_range";

    public static String CONDITION_2_RANGE = "condition_2_range";

    // preference key whether to enable SMS reminder service or not 1st reminder
    public static final String POSITION_SMS_REMINDER_1 = "position_sms_reminder_1";
    // preference key whether to enable SMS reminder service or not 2nd reminder
    public static final String POSITION_SMS_REMINDER_2 = "position_sms_reminder_2";
    // preference key whether to enable SMS reminder service or not 3rd reminder
    public static final String POSITION_SMS_REMINDER_3 = "position_sms_reminder_3";
    // preference key whether to enable or disable notifications using fixed time
    public static final String POSITION_FIXED_TIME = "position_fixed_time";

    public static final String FIXED_REMINDER_TIME = "fixed_reminder_time";


    // key - time format
    public static String TIME_FORMAT = "time_format";

    // key - date format
    public static String DATE_FORMAT = "date_format";

    // key - currency symbol
    public static String CURRENCY_SYMBOL = "currency_symbol";

    public static String CURRENCY_ID = "currency_id";

    public static String TEMPLATE_ID = "template_id";

    public static String TEMPLATE_BODY = "template_body";

    // key - discount amount type
    public static final String DISCOUNT_TYPE = "discount_type";

    // key - discount amount value
    public static final String DISCOUNT_VALUE = "discount_value";

    // key - tax type value
    public static final String TAX_TYPE = "tax_type";

    // key - tax percent value
    public static final String TAX_PERCENT_VALUE = "tax_percent_value";

    // service id
    public static String SERVICE_ID = "service_id";

    // COMPLETED APPT CLIENT DETAILS ID
    public static String CLIENT_ID = "client_id";

    public static String CLIENT_EVENT_ID = "client_event_id";

    // completed appt-customer details first name
    public static String CLIENT_FIRST_NAME = "client_first_name";

    // completed appt-customer details last name
    public static String CLIENT_LAST_NAME = "client_last_name";

    // completed appt-customer details mobile number
    public static String CLIENT_MOBILE_NUMBER = "client_mobile_number";


    public static String APPOINTMENT_STATUS = "appointment_status";

    // service name
    public static String SERVICE_NAME = "service_name";

    // service duration
    public static String SERVICE_DURATION = "service_duration";

    public static String SLOT_DURATION = "slot_duration";

    public static final String USER_QQ_NUMBER = "user_qq_number";

    public static final String USER_PHONE_NUMBER = "user_phone_number";

    public static final String USER_EMAIL_ID = "user_email_id";

    public static final String USER_FIRST_NAME = "user_first_name";

    public static final String USER_LAST_NAME = "user_last_name";

    public static final String USER_COMPANY_NAME = "user_company_name";

    /**
     * The stored key string differs from the constant's name. Code reading the data depends on the
     * string, not the name.
     */
    public static final String USER_IP_ADDRESS = "user_device_IP_address";

    // minutes in a day up to 23:30
    public static int TOTAL_DAY_MINUTES = 23*60+30;

    public static String FIRST_DAY_OF_WEEK = "first_day_of_week";

    public static String BOOKING_LIMIT_PER_SLOT = "booking_limit_per_slot";

    /**
     * The string "user_id_new_off" is the actual key. Changing it would stop existing values from
     * being found.
     */
    public static final String USER_ID = "user_id_new_off";

    public static final String USER_FCM_ID = "user_fcm_id";

    // appointment id
    public static String APPOINTMENT_ID = "appointment_id";

    // invoice id
    public static String INVOICE_ID = "invoice_id";

    // message type
    public static String MESSAGE_TYPE = "message_type";

    // started for complete

    public static String STARTED_FOR_COMPLETE = "started_for_complete";

    // screen from where the activity has been started

    public static String STARTER_SCREEN= "starter_screen";

    // alarm code

    public static String ALARM_CODE= "alarm_code";

    // APPOINTMENT DATE
    public static String APPOINTMENT_DATE = "appointment_date";

    // APPOINTMENT TIME
    public static String APPOINTMENT_TIME = "appointment_time";

    /**
     * As with USER_ID, the stored string "user_new_time_zone" differs from the constant's name.
     */
    public static final String USER_TIME_ZONE = "user_new_time_zone";
}
