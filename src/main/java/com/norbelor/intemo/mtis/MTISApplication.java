package com.norbelor.intemo.mtis;

import android.app.Application;

// contains ArrayList of current and next information
// and a flag,which shows,if List is already calculating in
// background thread
public class MTISApplication extends Application {
      /**
       * Volatile so a change made on one thread is seen by the others.
       */
      public static volatile boolean nowUpdating = false;
      public static CurrentAndNextListContainer listContainer = new CurrentAndNextListContainer();
      
}
