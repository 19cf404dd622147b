package com.norbelor.intemo.mtis.model;

/**
 * Model of channel packets
 */
public class Packet {

    private int packetId; // id of the packet
    private String packetName; // name of the packet, shown as a tab title

    public Packet(int packetId, String packetName) {
        this.packetId = packetId;
        this.packetName = packetName;
    }

    public int getPacketId() {
        return packetId;
    }

    public String getPacketName() {
        return packetName;
    }
}
