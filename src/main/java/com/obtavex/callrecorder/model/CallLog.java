package com.obtavex.callrecorder.model;

/**
 * Plain holder for one recording entry. Fields a constructor does not set keep Java defaults:
 * null, 0 or false.
 */
public class CallLog {

    String contactName;
    String phoneNumber;
    int seconds;
    long fileSize;
    long currentTimestamp;
    boolean incomingCall, favorite;
    String notes;
    String sessionTitle;

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    /**
     * Title-only entry; number, timestamp, duration and flags all stay at defaults.
     */
    public CallLog(String sessionTitle) {
        this.sessionTitle = sessionTitle;
    }

    /**
     * Takes notes but not sessionTitle, so the title stays null until setSessionTitle is called.
     */
    public CallLog(String contactName, String phoneNumber, int seconds, long fileSize, long currentTimestamp,
                   boolean incomingCall, boolean favorite, String notes) {
        this.contactName = contactName;
        this.phoneNumber = phoneNumber;
        this.seconds = seconds;
        this.fileSize = fileSize;
        this.currentTimestamp = currentTimestamp;
        this.incomingCall = incomingCall;
        this.favorite = favorite;
        this.notes = notes;
    }

    /**
     * Number and time only; seconds and fileSize stay 0, and both flags stay false.
     */
    public CallLog(String phoneNumber, long currentTimestamp) {
        this.phoneNumber = phoneNumber;
        this.currentTimestamp = currentTimestamp;
    }

    public String getSessionTitle() {
        return sessionTitle;
    }

    public void setSessionTitle(String sessionTitle) {
        this.sessionTitle = sessionTitle;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public int getSeconds() {
        return seconds;
    }

    public void setSeconds(int seconds) {
        this.seconds = seconds;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * Reads currentTimestamp; the matching setter is setCurrentTimestamp.
     */
    public long getTimestamp() {
        return currentTimestamp;
    }

    public void setCurrentTimestamp(long currentTimestamp) {
        this.currentTimestamp = currentTimestamp;
    }

    public boolean isIncomingCall() {
        return incomingCall;
    }

    public void setIncomingCall(boolean incomingCall) {
        this.incomingCall = incomingCall;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }
}
