/*
 * Records one link between a channel id and a packet id as two plain ints, with getters and
 * setters to read or replace either. Nothing here checks that the ids exist.
 */
package com.norbelor.intemo.mtis.model;

/**
 * Binds channels to packets
 */

public class ChannelsPacketsBinding {

    private int channelId;
    private int packetId;

    public ChannelsPacketsBinding(int channelId, int packetId) {
        this.channelId = channelId;
        this.packetId = packetId;
    }

    public int getChannelId() {
        return channelId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public int getPacketId() {
        return packetId;
    }

    public void setPacketId(int packetId) {
        this.packetId = packetId;
    }
}
