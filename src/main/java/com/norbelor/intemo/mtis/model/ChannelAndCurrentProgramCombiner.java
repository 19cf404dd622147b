/*
 * Holds a channel together with one program, so a list can carry both in a single element.
 * FoundProgramsFragment scans a cached list of these to find a channel by id. Either field can be
 * replaced through its setter.
 */
package com.norbelor.intemo.mtis.model;

/**
 * Used for quick access to current programs and channels in one object
 */
public class ChannelAndCurrentProgramCombiner {

    private Channel channel;
    private Program currentProgram;

    public ChannelAndCurrentProgramCombiner(Channel channel, Program currentProgram) {
        this.channel = channel;
        this.currentProgram = currentProgram;
    }

    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    public Program getCurrentProgram() {
        return currentProgram;
    }

    public void setCurrentProgram(Program currentProgram) {
        this.currentProgram = currentProgram;
    }
}
