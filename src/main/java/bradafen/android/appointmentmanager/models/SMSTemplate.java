/*
 * Holds one SMS template's id, title, body, flag and time stamp as plain fields.
 */
package bradafen.android.appointmentmanager.models;

/**
 * An SMS template as stored in SMSTemplates; isUsed carries the systemTemplate flag.
 */
public class SMSTemplate {

    private int templateId;
    private String templateTitle;
    private String templateBody;
    /**
     * Held as an int flag, not a boolean; it is 0 until set.
     */
    private int isUsed;
    /**
     * The time stamp stays a string in the format the caller gives.
     */
    private String dateTime;

    public int getTemplateId() {
        return templateId;
    }

    public void setTemplateId(int templateId) {
        this.templateId = templateId;
    }

    public String getTemplateTitle() {
        return templateTitle;
    }

    public void setTemplateTitle(String templateTitle) {
        this.templateTitle = templateTitle;
    }

    public String getTemplateBody() {
        return templateBody;
    }

    public void setTemplateBody(String templateBody) {
        this.templateBody = templateBody;
    }

    public int getIsUsed() {
        return isUsed;
    }

    public void setIsUsed(int isUsed) {
        this.isUsed = isUsed;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }
}
