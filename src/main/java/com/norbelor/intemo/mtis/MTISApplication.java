package com.norbelor.intemo.mtis;

import android.app.Application;
import android.content.Intent;

import com.norbelor.intemo.mtis.receivers.BootCompletedReceiver;
import com.norbelor.intemo.mtis.services.NotificationService;

// contains ArrayList of current and next information
// and a flag,which shows,if List is already calculating in
// background thread
public class MTISApplication extends Application {
      /**
       * Volatile so a change made on one thread is seen by the others.
       */
      public static volatile boolean nowUpdating = false;
      public static CurrentAndNextListContainer listContainer = new CurrentAndNextListContainer();

      @Override
      public void onCreate() {
            super.onCreate();
            DatabaseInteractor.createTablesInDB(this);
            // The reminder alarm and the polling services start with the app, as after a reboot
            new BootCompletedReceiver().onReceive(this, null);
            startService(new Intent(this, NotificationService.class));
      }
}
