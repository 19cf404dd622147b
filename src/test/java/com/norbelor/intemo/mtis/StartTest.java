/*
 * Checks what the app's start produces under Robolectric: the rows the launcher activity builds
 * from channels and programmes written straight into the database, the landscape layout, the
 * tables and the alarm and services the application start sets up, and what a boot broadcast sets
 * up. Database and alarm state comes from the application Robolectric creates for each test. The
 * launcher's cache of current and next programmes is a static field that is not reset with the
 * application, so it is cleared before each test. That way the rows are built from the data
 * written here. assertAlarmAndServices reads the recorded alarm and drains the started-service
 * queue, so it can be called only once per test.
 */
package com.norbelor.intemo.mtis;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ImageView;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import com.norbelor.intemo.mtis.activities.ChannelsListTabbedActivity;
import com.norbelor.intemo.mtis.activities.RootActivity;
import com.norbelor.intemo.mtis.model.Channel;
import com.norbelor.intemo.mtis.model.Program;
import com.norbelor.intemo.mtis.receivers.AlarmWakefulReceiver;
import com.norbelor.intemo.mtis.receivers.BootCompletedReceiver;
import com.norbelor.intemo.mtis.services.DataUpdaterService;
import com.norbelor.intemo.mtis.services.NewsGetterService;
import com.norbelor.intemo.mtis.services.NotificationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static com.norbelor.intemo.mtis.TestSupport.inMinutes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void emptyCache() {
        MTISApplication.listContainer.currentAndNextThisMinute = null;
    }

    @Test
    public void launcherShowsChannelsWithTheProgramOnNow() {
        // News 24 is saved second but is expected as the first row.
        DatabaseInteractor.saveChannelsToDB(app, new ArrayList<>(Arrays.asList(
                new Channel(1, "First Channel", "first.png", 2), new Channel(2, "News 24", "news24.png", 1))));
        // Start and end lie 30 minutes either side of now as "yyyy-MM-dd HH:mm:ss": substring(0,
        // 10) is the date, substring(11) the time and substring(11, 16) the HH:mm. For example, a
        // start at 13:30:00 gives the row text "13:30-14:30 Family Quiz".
        String start = inMinutes(-30), end = inMinutes(30);
        // The second programme ended an hour ago, so News 24 has nothing on now and its row reads
        // "no current program".
        DatabaseInteractor.saveProgramsToDB(app, new ArrayList<>(Arrays.asList(
                new Program(10, 1, start.substring(0, 10), start.substring(11), "Family Quiz", "", end.substring(11), start, end, -1),
                new Program(11, 2, start.substring(0, 10), "00:00:00", "Ended Show", "", "00:10:00",
                        inMinutes(-90), inMinutes(-60), -1))));

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails if the manifest's launcher entry points anywhere but RootActivity.
        assertEquals(RootActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<RootActivity> home = Robolectric.buildActivity(RootActivity.class, launch).setup();
        TestSupport.settle();

        ListView list = home.get().getListView();
        assertEquals(Arrays.asList(
                "News 24 | no current program",
                "First Channel | " + start.substring(11, 16) + "-" + end.substring(11, 16) + " Family Quiz"),
                TestSupport.rows(list));
        home.destroy();
    }

    @Test
    @Config(qualifiers = "land")
    public void inLandscapeTheImageAndButtonsStandBesideTheList() {
        // The "land" qualifier selects the landscape resources. With them, the image and buttons
        // sit in the layout itself, and the list gets no header views.
        ActivityController<RootActivity> home = Robolectric.buildActivity(RootActivity.class).setup();
        TestSupport.settle();
        assertEquals(0, home.get().getListView().getHeaderViewsCount());
        assertNotNull(((ImageView) home.get().findViewById(R.id.main_image_image_view)).getDrawable());
        home.get().findViewById(R.id.channels_button).performClick();
        // Robolectric records the intent instead of starting the activity, so the next started
        // activity shows where the click led.
        assertEquals(ChannelsListTabbedActivity.class.getName(),
                shadowOf(home.get()).getNextStartedActivity().getComponent().getClassName());
        home.destroy();
    }

    @Test
    public void appStartCreatesTablesAndSchedulesTheAlarmAndServices() {
        // Opens the same database file by name, with mode 0 (private). The application's start has
        // already created it, so the tables can be listed from sqlite_master.
        SQLiteDatabase db = app.openOrCreateDatabase("mtis_database", 0, null);
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        Set<String> tables = new HashSet<>();
        while (c.moveToNext()) {
            tables.add(c.getString(0));
        }
        c.close();
        db.close();
        // containsAll lets extra entries, such as android_metadata, pass.
        assertTrue(tables.containsAll(Arrays.asList("notifications_table", "favorites_table", "news_table",
                "news_notified_table", "news_viewed_table", "packets_table", "channels_table",
                "channels_packets_table", "programs_table", "info_table")));

        // The application's start also starts NotificationService, which the boot receiver does
        // not.
        assertAlarmAndServices(NewsGetterService.class, DataUpdaterService.class, NotificationService.class);
    }

    @Test
    public void bootCompletedSchedulesTheRepeatingAlarmAndStartsBothServices() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE));
        // Clears the alarms and drains the services the application's start queued, so only what
        // the boot broadcast causes is checked.
        alarms.getScheduledAlarms().clear();
        while (shadowOf(app).getNextStartedService() != null) {
            // drops what the app's start asked for
        }
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // Checks that the manifest routes ACTION_BOOT_COMPLETED to BootCompletedReceiver before
        // the broadcast is sent.
        assertEquals(BootCompletedReceiver.class.getName(),
                app.getPackageManager().queryBroadcastReceivers(boot, 0).get(0).activityInfo.name);

        // setClass makes the broadcast explicit, so it goes straight to that receiver.
        app.sendBroadcast(boot.setClass(app, BootCompletedReceiver.class));
        TestSupport.settle();

        assertAlarmAndServices(NewsGetterService.class, DataUpdaterService.class);
    }

    private void assertAlarmAndServices(Class<?>... services) {
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE))
                .getNextScheduledAlarm();
        // 60 * 1000 ms means the alarm repeats every minute.
        assertEquals(60 * 1000, alarm.getIntervalMs());
        assertEquals(AlarmWakefulReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // Each getNextStartedService call removes one intent, and the set ignores order and
        // duplicates. Any service started beyond the expected ones still makes the equality fail.
        Set<String> started = new HashSet<>();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(i.getComponent().getClassName());
        }
        Set<String> expected = new HashSet<>();
        for (Class<?> s : services) {
            expected.add(s.getName());
        }
        assertEquals(expected, started);
    }
}
