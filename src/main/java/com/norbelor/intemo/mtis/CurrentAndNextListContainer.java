/*
 * Plain holder for two public lists of channel-and-program entries, with no logic of its own; both
 * lists start null until outside code assigns them.
 */
package com.norbelor.intemo.mtis;

import com.norbelor.intemo.mtis.model.ChannelAndCurrentProgramCombiner;

import java.util.ArrayList;

// **************************************************************
// *****************class to store 2 lists***********************
// **************************************************************
public class CurrentAndNextListContainer {
    public ArrayList<ChannelAndCurrentProgramCombiner> currentAndNextThisMinute;
    public ArrayList<ChannelAndCurrentProgramCombiner> currentAndNextNextMinute;
}
