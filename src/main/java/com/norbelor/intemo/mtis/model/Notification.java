package com.norbelor.intemo.mtis.model;

/**
 * Model for notifications
 */

public class Notification {

    private int programId; // program id
    private int time; // minutes before the program for the notification

    /**
     * The time is stored as passed; nothing checks that it is positive or that it matches one of
     * the offered intervals.
     */
    public Notification(int programId, int time) {
        this.programId = programId;
        this.time = time;
    }

    public int getProgramId() {
        return programId;
    }

    public void setProgramId(int programId) {
        this.programId = programId;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

}
