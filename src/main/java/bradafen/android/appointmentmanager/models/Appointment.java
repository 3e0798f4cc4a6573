/*
 * Holds one appointment's data as plain fields with getters and setters, plus a second set of
 * next-appointment fields: service id, name, duration, date, time and other-service flag. The
 * class does no validation or conversion, and each setter stores its argument as given. Nothing
 * links fields that describe the same thing in two forms, such as the string day, month, year and
 * time versus the long date and time. Numeric fields start at 0, booleans at false and strings at
 * null.
 */
package bradafen.android.appointmentmanager.models;

public class Appointment {

	// SMS reminder count.
	private int smsReminderCount;

	// next appointment serviceID.
	private int nextServiceId;

    /**
     * Durations are plain ints; their unit is whatever callers store, since no code here reads
     * them.
     */
    private int serviceDuration,nextServiceDuration;

    /**
     * Stays 0 until setClientId is called, so this class alone cannot tell 0 apart from an unset
     * client.
     */
    private int clientId;

    private String mobileNumber;

	private String customerFirstName;

	private String customerLastName;

	private String serviceName,nextServiceName;

	/**
	 * Date parts are kept as separate strings. setDay, setMonth and setYear never touch
	 * appointmentDate, so callers must set both forms to keep them consistent.
	 */
	private String day,month, year;

    /**
     * Text form of the time, held apart from the long appointmentTime.
     */
    private String time;

	/**
	 * completedNote is a second note field with its own setter; setting note leaves it unchanged.
	 */
	private String note,completedNote;

	private int parentId;

	/**
	 * The color is held as a string, so any parsing into a color value happens in callers.
	 */
	private String serviceColorCode;

	private String createdUpdatedDate;

	private int appointmentId;

	// appointment status.
	private int appointmentStatus;

    // payment mode id
    private int payModeId;

    private long appointmentDate,appointmentTime;
    /**
     * Money values are strings, so callers must parse them before any arithmetic; both are null
     * until set.
     */
    private String receivedAmount, billAmount;

	// week day
	private String weekDay;

	// appointment serviceID.
	private int serviceId;

	// next appointment date.
	private long nextAppointmentDate;

	// next appointment time.
	private long nextAppointmentTime;

	//--is for additional selection of a service
	private boolean otherService,nextOtherService;

	/**
	 * Selection flag with no link to the other fields; false on construction.
	 */
	private boolean isSelected;

	/**
	 * Explicit no-argument constructor that sets nothing, so every field starts at its Java
	 * default.
	 */
	public Appointment() {
		super();

	}


	public boolean isSelected() {
		return isSelected;
	}


	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}


	public String getMonth() {
		return month;
	}
	public void setMonth(String month) {
		this.month = month;
	}
	public String getDay() {
		return day;
	}
	public void setDay(String day) {
		this.day = day;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getYear() {
		return year;
	}
	public void setYear(String year) {
		this.year = year;
	}
	public String getServiceName() {
		return serviceName;
	}
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
	public String getNote() {
		return note;
	}
	public void setNote(String note) {
		this.note = note;
	}

	public String getServiceColorCode() {
		return serviceColorCode;
	}
	public void setServiceColorCode(String serviceColorCode) {
		this.serviceColorCode = serviceColorCode;
	}
	public int getAppointmentStatus() {
		return appointmentStatus;
	}
	/**
	 * Stores any int; the meaning of each status value is defined by callers.
	 */
	public void setAppointmentStatus(int appointmentStatus) {
		this.appointmentStatus = appointmentStatus;
	}

	public String getBillAmount() {
		return billAmount;
	}

	public void setBillAmount(String billAmount) {
		this.billAmount = billAmount;
	}

	public int getAppointmentId() {
		return appointmentId;
	}
	public void setAppointmentId(int appointmentId) {
		this.appointmentId = appointmentId;
	}

	public int getServiceId() {
		return serviceId;
	}
	public void setServiceId(int serviceId) {
		this.serviceId = serviceId;
	}
	public long getAppointmentDate() {
		return appointmentDate;
	}
	/**
	 * Takes a long with no unit check, and setDay, setMonth and setYear are not updated from it.
	 */
	public void setAppointmentDate(long appointmentDate) {
		this.appointmentDate = appointmentDate;
	}
	public long getAppointmentTime() {
		return appointmentTime;
	}
	public void setAppointmentTime(long appointmentTime) {
		this.appointmentTime = appointmentTime;
	}
	public String getReceivedAmount() {
		return receivedAmount;
	}
	public void setReceivedAmount(String receivedAmount) {
		this.receivedAmount = receivedAmount;
	}

	public int getParentId() {
		return parentId;
	}

	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	public String getCreatedUpdatedDate() {
		return createdUpdatedDate;
	}

	public void setCreatedUpdatedDate(String createdUpdatedDate) {
		this.createdUpdatedDate = createdUpdatedDate;
	}

	public int getPayModeId() {
		return payModeId;
	}

	public void setPayModeId(int payModeId) {
		this.payModeId = payModeId;
	}

	public String getWeekDay() {
		return weekDay;
	}

	public void setWeekDay(String weekDay) {
		this.weekDay = weekDay;
	}


    public int getClientId() {
        return clientId;
    }

    public void setClientId(int clientId) {
        this.clientId = clientId;
    }

    public int getServiceDuration() {
        return serviceDuration;
    }

    public void setServiceDuration(int serviceDuration) {
        this.serviceDuration = serviceDuration;
    }


    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }


    public String getCustomerFirstName() {
        return customerFirstName;
    }

    public void setCustomerFirstName(String customerFirstName) {
        this.customerFirstName = customerFirstName;
    }

    public String getCustomerLastName() {
        return customerLastName;
    }

    public void setCustomerLastName(String customerLastName) {
        this.customerLastName = customerLastName;
    }


    /**
     * The next-appointment date and time are independent of appointmentDate and appointmentTime
     * and start at 0.
     */
    public long getNextAppointmentDate() {
        return nextAppointmentDate;
    }

    public void setNextAppointmentDate(long nextAppointmentDate) {
        this.nextAppointmentDate = nextAppointmentDate;
    }

    public long getNextAppointmentTime() {
        return nextAppointmentTime;
    }

    public void setNextAppointmentTime(long nextAppointmentTime) {
        this.nextAppointmentTime = nextAppointmentTime;
    }

    public String getCompletedNote() {
        return completedNote;
    }

    public void setCompletedNote(String completedNote) {
        this.completedNote = completedNote;
    }

    public String getNextServiceName() {
        return nextServiceName;
    }

    public void setNextServiceName(String nextServiceName) {
        this.nextServiceName = nextServiceName;
    }

    public int getNextServiceId() {
        return nextServiceId;
    }

    public void setNextServiceId(int nextServiceId) {
        this.nextServiceId = nextServiceId;
    }

    public int getNextServiceDuration() {
        return nextServiceDuration;
    }

    public void setNextServiceDuration(int nextServiceDuration) {
        this.nextServiceDuration = nextServiceDuration;
    }


	public int getSmsReminderCount() {
		return smsReminderCount;
	}

	public void setSmsReminderCount(int smsReminderCount) {
		this.smsReminderCount = smsReminderCount;
	}

	/**
	 * otherService and nextOtherService are separate flags for the current and next service.
	 */
	public boolean isOtherService() {
		return otherService;
	}

	public void setOtherService(boolean otherService) {
		this.otherService = otherService;
	}

	public boolean isNextOtherService() {
		return nextOtherService;
	}

	public void setNextOtherService(boolean nextOtherService) {
		this.nextOtherService = nextOtherService;
	}
}
