package com.norbelor.intemo.mtis.model;

/**
 * Model of TV programs
 */
public class Program {

    /**
     * The id is the key passed to DatabaseInteractor.setNotificationForProgram, and channelId is
     * matched against the cached channels to find the program's channel.
     */
    private int id;
    private int channelId; // id of the channel the program is shown on
    private String date; // date of the program's start - relevant for all-day programs
    private String time; // time of the program's start
    private String name; // name of the program
    private String previousProgramTime; // helps to determine the interval of program being shown
    private String nextProgramTime; // helps to determine the interval of program being shown
    private String realDateTimeStart; // full (real) time of the program being shown (start)
    private String realDateTimeEnd; // ...(end)
    private int notification; // interval of the notification set for this program

    /**
     * All fields are stored as given; the date and time strings are not parsed or checked here.
     */
    public Program(int id, int channelId, String date, String time, String name, String previousProgramTime,
                   String nextProgramTime, String realDateTimeStart, String realDateTimeEnd, int notification) {
        this.id = id;
        this.channelId = channelId;
        this.date = date;
        this.time = time;
        this.name = name;
        this.previousProgramTime = previousProgramTime;
        this.nextProgramTime = nextProgramTime;
        this.realDateTimeStart = realDateTimeStart;
        this.realDateTimeEnd = realDateTimeEnd;
        this.notification = notification;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getChannelId() {
        return channelId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPreviousProgramTime() {
        return previousProgramTime;
    }

    public void setPreviousProgramTime(String previousProgramTime) {
        this.previousProgramTime = previousProgramTime;
    }

    public String getNextProgramTime() {
        return nextProgramTime;
    }

    public void setNextProgramTime(String nextProgramTime) {
        this.nextProgramTime = nextProgramTime;
    }

    public String getRealDateTimeStart() {
        return realDateTimeStart;
    }

    /**
     * Must keep the form yyyy-MM-dd HH:mm:ss. The found-programs list compares its first 16
     * characters with the current minute as text and parses its first 10 as the date.
     */
    public void setRealDateTimeStart(String realDateTimeStart) {
        this.realDateTimeStart = realDateTimeStart;
    }

    public String getRealDateTimeEnd() {
        return realDateTimeEnd;
    }

    public void setRealDateTimeEnd(String realDateTimeEnd) {
        this.realDateTimeEnd = realDateTimeEnd;
    }

    public int getNotification() {
        return notification;
    }

    /**
     * Set in memory alongside the database when a reminder is chosen in the found-programs list,
     * so both hold the same interval.
     */
    public void setNotification(int notification) {
        this.notification = notification;
    }
}
