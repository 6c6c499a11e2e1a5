/*
 * Carries one feature-operation event: an event code, the construction time as ZonedDateTime.now()
 * text, a description and an instance number. The constructor cuts the event code to 30 characters
 * and the description to 20. Setters store values uncut, but getDescription and getInstanceNumber
 * cut on read, to 20 and 50 characters; getEventCode does not.
 */
package kd.bos.government.featureopration;

import java.time.ZonedDateTime;

public class FeatureOperationData {
    private String eventCode;
    private String zonedDateTime = ZonedDateTime.now().toString();
    private String description = "";
    private String instanceNumber = "";

    public FeatureOperationData(String eventCode, String description) {
        this.eventCode = cutOut(30, eventCode);
        this.description = cutOut(20, description);
    }

    public String getEventCode() {
        return eventCode;
    }

    public void setEventCode(String eventCode) {
        this.eventCode = eventCode;
    }

    public String getZonedDateTime() {
        return zonedDateTime;
    }

    public void setZonedDateTime(String zonedDateTime) {
        this.zonedDateTime = zonedDateTime;
    }

    public String getDescription() {
        return cutOut(20, description);
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getInstanceNumber() {
        return cutOut(50, instanceNumber);
    }

    public void setInstanceNumber(String instanceNumber) {
        this.instanceNumber = instanceNumber;
    }

    /**
     * Turns null into an empty string; e.g. with limit 20, a 25-character value keeps its
     * characters 0 to 19.
     */
    private String cutOut(int limit, String value) {
        if (value == null) {
            return "";
        }
        return value.length() > limit ? value.substring(0, limit) : value;
    }
}
