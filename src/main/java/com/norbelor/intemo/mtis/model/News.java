package com.norbelor.intemo.mtis.model;

/**
 * Model for news (whether program information or app system messages)
 */
public class News {

    private int newsId; // id of news
    private String item; // what this news refers to - string of program's id or system item name
    private String date; // date and time of this news
    private String newsText; // the text of the news itself
    private int notified; // whether it has been already delivered with a notification. 1- yes, 0 - no
    private int viewed; // 1- yes, 0 - no

    /**
     * Notified and viewed are tracked separately, so an item can be delivered by notification and
     * still be unviewed.
     */
    public int getNotified() {
        return notified;
    }

    public void setNotified(int notified) {
        this.notified = notified;
    }

    /**
     * Values are stored as given: notified and viewed are expected to be 1 or 0 but are not
     * checked, and item and date stay unparsed strings.
     */
    public News(int newsId, String item, String date, String newsText, int notified, int viewed) {
        this.newsId = newsId;
        this.item = item;
        this.date = date;
        this.newsText = newsText;
        this.notified = notified;
        this.viewed = viewed;
    }

    public int getNewsId() {
        return newsId;
    }

    public void setNewsId(int newsId) {
        this.newsId = newsId;
    }

    public String getItem() {
        return item;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getNewsText() {
        return newsText;
    }

    public void setNewsText(String newsText) {
        this.newsText = newsText;
    }

    public int getViewed() {
        return viewed;
    }

    public void setViewed(int viewed) {
        this.viewed = viewed;
    }
}
