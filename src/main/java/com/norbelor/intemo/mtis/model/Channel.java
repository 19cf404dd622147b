package com.norbelor.intemo.mtis.model;

import android.graphics.Bitmap;

/**
 * Model of TV channels
 */
public class Channel {

    private int channelId; // id of the channel
    private String channelName; // name of the channel
    private String imageName; // file name of the channel's icon, on the server and in the cache
    private int order; // position of the channel in the lists
    private Bitmap image; // icon loaded from the cache

    public Channel(int channelId, String channelName, String imageName, int order) {
        this.channelId = channelId;
        this.channelName = channelName;
        this.imageName = imageName;
        this.order = order;
    }

    public Channel(int channelId, String channelName, String imageName) {
        this.channelId = channelId;
        this.channelName = channelName;
        this.imageName = imageName;
    }

    public int getChannelId() {
        return channelId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public int getOrder() {
        return order;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }
}
