/*
 * Robolectric tests of program reminders on one channel, Sport One. Before each test its day is
 * saved with one program on air and two still to come. The tests check which reminder intervals
 * the week screen offers, and how the reminders screen lists and removes a reminder. They also
 * check that a due reminder is posted once, both through the alarm receiver and
 * NotificationIntentService and through NotificationService's own loop. Reminders are set directly
 * with DatabaseInteractor.setNotificationForProgram, and work running on other threads is awaited
 * with TestSupport.await.
 */
package com.norbelor.intemo.mtis;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.norbelor.intemo.mtis.activities.ChannelTabbedActivity;
import com.norbelor.intemo.mtis.activities.NotificationsActivity;
import com.norbelor.intemo.mtis.activities.RootActivity;
import com.norbelor.intemo.mtis.model.Channel;
import com.norbelor.intemo.mtis.model.Program;
import com.norbelor.intemo.mtis.receivers.AlarmWakefulReceiver;
import com.norbelor.intemo.mtis.services.NotificationIntentService;
import com.norbelor.intemo.mtis.services.NotificationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static com.norbelor.intemo.mtis.TestSupport.inMinutes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The yyyy-MM-dd date passed as the DATE extra and stored with each program.
     */
    private final String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    /**
     * Four boundaries in minutes from now (-30, 20, 120 and 180): program i runs from times[i] to
     * times[i + 1], so the three programs follow one another with no gap.
     */
    private final String[] times = {inMinutes(-30), inMinutes(20), inMinutes(120), inMinutes(180)};

    /** Sport One: "Match Replay" on now, "Tennis Open" in 20 minutes, "Football Live" in two hours. */
    @Before
    public void saveTheDay() {
        MTISApplication.listContainer.currentAndNextThisMinute = null;
        DatabaseInteractor.saveChannelsToDB(app, new ArrayList<>(Arrays.asList(new Channel(3, "Sport One", "sport1.png", 1))));
        String[] names = {"Match Replay", "Tennis Open", "Football Live"};
        List<Program> programs = new ArrayList<>();
        // substring(11) keeps the time of day from each timestamp, whose first ten characters are
        // the date; ids run from 300 to 302.
        for (int i = 0; i < 3; i++) {
            programs.add(new Program(300 + i, 3, today, times[i].substring(11), names[i], "", times[i + 1].substring(11),
                    times[i], times[i + 1], -1));
        }
        DatabaseInteractor.saveProgramsToDB(app, new ArrayList<>(programs));
    }

    /**
     * Collects the dialog's items as text in list order, for example no, 5 min, 15 min.
     */
    private static List<String> items(AlertDialog dialog) {
        List<String> items = new ArrayList<>();
        ListAdapter adapter = dialog.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i).toString());
        }
        return items;
    }

    @Test
    public void aReminderIsOfferedOnlyWithIntervalsShorterThanTheTimeLeft() {
        // The extras name the channel, its icon and today's date, so the week screen shows Sport
        // One's programs for today.
        Intent intent = new Intent(app, ChannelTabbedActivity.class).putExtra("CHANNEL_ID", 3)
                .putExtra("CHANNEL_NAME", "Sport One").putExtra("CHANNEL_ICON", "sport1.png").putExtra("DATE", today);
        ActivityController<ChannelTabbedActivity> week = Robolectric.buildActivity(ChannelTabbedActivity.class, intent).setup();
        TestSupport.settle();
        ListView day = TestSupport.pageList(week.get(), week.get().getActionBar().getSelectedNavigationIndex());

        // Row 0 is already on air, so clicking it opens no dialog.
        day.performItemClick(day.getAdapter().getView(0, null, day), 0, 0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        day.performItemClick(day.getAdapter().getView(1, null, day), 1, 1);
        // Tennis Open starts in 20 minutes, so only intervals shorter than that are offered: 5 and
        // 15, but not 30.
        assertEquals(Arrays.asList("no", "5 min", "15 min"), items(ShadowAlertDialog.getLatestAlertDialog()));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // Football Live starts in two hours; item 3 of its dialog is 30 min, which the next line
        // reads back from the database.
        TestSupport.choose(day, 2, 3);
        assertEquals(30, DatabaseInteractor.getProgramsWithNotifications(app).get(0).getNotification());
        // The bell shows only on the row that has a reminder.
        assertEquals(View.VISIBLE, day.getAdapter().getView(2, null, day).findViewById(R.id.program_image_view_for_bell).getVisibility());
        assertEquals(View.GONE, day.getAdapter().getView(1, null, day).findViewById(R.id.program_image_view_for_bell).getVisibility());
        assertEquals("You will be reminded 30 min before the start", ShadowToast.getTextOfLatestToast());
        week.destroy();
    }

    @Test
    public void theRemindersScreenListsAReminderAndRemovesIt() {
        // Football Live, id 302, gets a 30-minute reminder before the screens open.
        DatabaseInteractor.setNotificationForProgram(app, 302, 30);
        ActivityController<RootActivity> home = Robolectric.buildActivity(RootActivity.class).setup();
        TestSupport.settle();
        home.get().findViewById(R.id.notifications_button).performClick();
        Intent started = shadowOf(home.get()).getNextStartedActivity();
        ActivityController<NotificationsActivity> reminders = Robolectric.buildActivity(NotificationsActivity.class, started).setup();
        TestSupport.settle();

        ListView list = reminders.get().getListView();
        // The expected date is the day two hours from now in d MMMM form, when Football Live
        // starts; times[2].substring(11, 16) is the first five characters of its time of day.
        String date = new SimpleDateFormat("d MMMM").format(new Date(System.currentTimeMillis() + 120 * 60000));
        assertEquals(Arrays.asList("Football Live | Sport One | " + date + " | " + times[2].substring(11, 16) + " | 30 min"),
                TestSupport.rows(list));

        // Choosing item 0 for row 0 removes the reminder, leaving an empty list and the
        // no-reminders text.
        TestSupport.choose(list, 0, 0);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, reminders.get().findViewById(R.id.no_notifications_text_view).getVisibility());
        assertTrue(DatabaseInteractor.getProgramsWithNotifications(app).isEmpty());
        reminders.destroy();
        home.destroy();
    }

    @Test
    public void aDueReminderIsNotifiedOnceAndOpensTheChannel() throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        // Tennis Open starts in 20 minutes, so its 45-minute reminder is already due; Football
        // Live starts in 120, so its 30-minute reminder is not.
        DatabaseInteractor.setNotificationForProgram(app, 301, 45);
        DatabaseInteractor.setNotificationForProgram(app, 302, 30);

        // The alarm broadcast starts the service whose intent tick then runs.
        app.sendBroadcast(new Intent(app, AlarmWakefulReceiver.class));
        TestSupport.settle();
        tick(shadowOf(app).getNextStartedService());
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertTrue(shadowOf(posted.get(0)).getContentText().toString().contains("Tennis Open"));
        // The last saved intent of the pending intent is the one that opens the channel screen,
        // and it must carry channel 3 and today's date.
        Intent[] opens = shadowOf(posted.get(0).contentIntent).getSavedIntents();
        Intent opened = opens[opens.length - 1];
        assertEquals(ChannelTabbedActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(3, opened.getIntExtra("CHANNEL_ID", 0));
        assertEquals(today, opened.getStringExtra("DATE"));
        // The reminder just posted is cleared, so only 302's remains.
        assertEquals(Arrays.asList(302), ids(DatabaseInteractor.getProgramsWithNotifications(app)));

        // Another tick after clearing the shade posts nothing, so a reminder is notified only
        // once.
        manager.cancelAll();
        tick(new Intent(app, NotificationIntentService.class));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        // NotificationService's own loop clears and notifies in the same way
        DatabaseInteractor.setNotificationForProgram(app, 302, 200);
        // A start 120 minutes away with a 200-minute reminder is due at once; clearing the static
        // thread lets this start create a fresh loop.
        NotificationService.notificationThread = null;
        ServiceController<NotificationService> loop = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        TestSupport.await("the loop's notification", () -> shadowOf(manager).getAllNotifications().size() == 1);
        assertTrue(shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentText().toString().contains("Football Live"));
        loop.destroy();

        // Started again, it loads the home list that is not cached yet, and its loop goes on
        manager.cancelAll();
        DatabaseInteractor.setNotificationForProgram(app, 302, 200);
        // With the cache cleared, a non-null cache right after startCommand shows the start itself
        // loads the home list.
        MTISApplication.listContainer.currentAndNextThisMinute = null;
        loop = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        assertNotNull(MTISApplication.listContainer.currentAndNextThisMinute);
        // The loop keeps running after that load and posts the due reminder again.
        TestSupport.await("the notification after a restart", () -> shadowOf(manager).getAllNotifications().size() == 1);
        loop.destroy();
    }

    /**
     * Runs NotificationIntentService with the given intent, then waits until the service has
     * stopped itself, which marks the end of its handling.
     */
    private static void tick(Intent intent) throws Exception {
        IntentServiceController<NotificationIntentService> tick = Robolectric.buildIntentService(NotificationIntentService.class, intent);
        tick.create().startCommand(0, 1);
        TestSupport.await("the tick", () -> shadowOf(tick.get()).isStoppedBySelf());
    }

    /**
     * Collects program ids in list order, so the assertion also checks which reminders remain.
     */
    private static List<Integer> ids(List<Program> programs) {
        List<Integer> ids = new ArrayList<>();
        for (Program p : programs) {
            ids.add(p.getId());
        }
        return ids;
    }
}
