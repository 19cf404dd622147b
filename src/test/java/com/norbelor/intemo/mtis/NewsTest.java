/*
 * Robolectric tests of the news feature. Each test appends tab-separated items to the news.tsv
 * file under TestSupport.providerData. It loads them through DatabaseInteractor or
 * NewsGetterService, then checks what the list, the detail screen, search and the notification
 * manager show. The provider is started before every test and stopped after it. publish only
 * appends, so items pile up within a test. poll restarts the service's loop and waits for one full
 * pass, so the assertions after it see that pass's stored news and notifications.
 */
package com.norbelor.intemo.mtis;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.norbelor.intemo.mtis.activities.NewsActivity;
import com.norbelor.intemo.mtis.activities.NewsListActivity;
import com.norbelor.intemo.mtis.activities.RootActivity;
import com.norbelor.intemo.mtis.services.NewsGetterService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;

import static com.norbelor.intemo.mtis.TestSupport.inMinutes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startProvider() throws Exception {
        TestSupport.startProvider();
    }

    @After
    public void stopProvider() {
        TestSupport.stopProvider();
    }

    /**
     * Appends one line per argument to news.tsv, creating the file if it is missing. Each line
     * holds id, publication time, title and text separated by tabs, so items published earlier in
     * the same test stay in the file.
     */
    private static void publish(String... lines) throws Exception {
        Files.write(new File(TestSupport.providerData, "news.tsv").toPath(), Arrays.asList(lines),
                StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    @Test
    public void theListShowsRecentNewsBoldUntilRead() throws Exception {
        // Deleting the file first leaves only the two items published next, so nothing else can
        // appear in the list.
        new File(TestSupport.providerData, "news.tsv").delete();
        // One item is an hour old and one is 20 days old (-20 * 24 * 60 = -28800 minutes); the
        // default list must show only the recent one.
        publish("7\t" + inMinutes(-60) + "\tToday's news\tWhat happened today.",
                "6\t" + inMinutes(-20 * 24 * 60) + "\tOld news\tWhat happened long ago.");
        DatabaseInteractor.saveNewsToDB(app, DatabaseInteractor.parseToNewsList("http://www.tvprovider.example/api/news/get"));

        // The news list is reached the way a user gets there: home screen, news button, then the
        // activity that click started.
        ActivityController<RootActivity> home = Robolectric.buildActivity(RootActivity.class).setup();
        TestSupport.settle();
        home.get().findViewById(R.id.news_button).performClick();
        ActivityController<NewsListActivity> news =
                Robolectric.buildActivity(NewsListActivity.class, shadowOf(home.get()).getNextStartedActivity()).setup();
        TestSupport.settle();
        ListView list = news.get().getListView();
        // Only the hour-old item passes the default filter, and it is bold because it has not been
        // opened yet.
        assertEquals(Arrays.asList("Today's news"), titles(list));
        assertTrue(TestSupport.isBold(title(list, 0)));

        // A PopupMenu supplies a Menu for the activity to inflate its options into, so the
        // all-news item can be fired by its id.
        Menu menu = new PopupMenu(news.get(), list).getMenu();
        news.get().onCreateOptionsMenu(menu);
        menu.performIdentifierAction(R.id.all_news_option_menu_item, 0);
        TestSupport.settle();
        // With all news shown both items appear, the newer first.
        assertEquals(Arrays.asList("Today's news", "Old news"), titles(list));

        // Clicking row 0 opens the detail screen through the intent that the list activity
        // started.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ActivityController<NewsActivity> item =
                Robolectric.buildActivity(NewsActivity.class, shadowOf(news.get()).getNextStartedActivity()).setup();
        TestSupport.settle();
        assertEquals("What happened today.", ((TextView) item.get().findViewById(R.id.news_text_view)).getText().toString());
        assertEquals("Today's news", ((TextView) item.get().findViewById(R.id.news_title_text_view)).getText().toString());

        // Pausing and resuming makes the list read the read state again: row 0, just opened, loses
        // its bold, while row 1, never opened, keeps it.
        news.pause().resume();
        TestSupport.settle();
        assertFalse(TestSupport.isBold(title(list, 0)));
        assertTrue(TestSupport.isBold(title(list, 1)));
        item.destroy();
        news.destroy();
        home.destroy();
    }

    @Test
    public void theOlderNewsThatTheFirstRunStoresAreFoundBySearch() throws Exception {
        // The three items published minutes ago are all newer than the item the search must find.
        publish("4\t" + inMinutes(-3) + "\tA\ta", "5\t" + inMinutes(-2) + "\tB\tb", "6\t" + inMinutes(-1) + "\tC\tc");
        // Only /api/news/getall still gives the oldest item
        DatabaseInteractor.saveNewsToDB(app, DatabaseInteractor.parseToNewsList("http://www.tvprovider.example/api/news/get"));
        // The query is upper case while the stored title is mixed case, so this match must ignore
        // case.
        assertEquals("New channel: Kids", DatabaseInteractor.getNewsForQuery(app, "KIDS").get(0).getItem());
    }

    /**
     * Builds a fresh view for the row with no view to recycle, so its style reflects the adapter's
     * current data.
     */
    private static TextView title(ListView list, int row) {
        return (TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.news_item_text_view);
    }

    /**
     * Rows are fields joined by " | " and the title is field 1 of each row; replaceAll needs the
     * list returned by rows to be mutable.
     */
    private static List<String> titles(ListView list) {
        List<String> titles = TestSupport.rows(list);
        titles.replaceAll(row -> row.split(" \\| ")[1]);
        return titles;
    }

    @Test
    public void pollingNotifiesEachNewItemOnceAndNotWhenSwitchedOff() throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        // The first pass stores the three items the provider starts with, but posts no
        // notification for them.
        poll();
        assertEquals(3, DatabaseInteractor.getNews(app, 1).size());
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        // The new item, id 4, is the only one that should be announced.
        publish("4\t" + inMinutes(0) + "\tNew channel: Music\tMusic joins the Basic packet.");
        poll();
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("New channel: Music", shadowOf(posted.get(0)).getContentText().toString());
        // After posting, no stored item is left waiting to be notified.
        assertTrue(DatabaseInteractor.getNotNotifiedNews(app).isEmpty());

        // Clearing the shade and polling again checks that the same item is not announced a second
        // time.
        manager.cancelAll();
        poll();
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        // With the notification preference off, new items are still stored and marked as handled,
        // but nothing is posted.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_news_notifications", false).commit();
        publish("5\t" + inMinutes(0) + "\tNew channel: Weather\tWeather joins the Basic packet.");
        poll();
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        assertEquals(5, DatabaseInteractor.getNews(app, 1).size());
        assertTrue(DatabaseInteractor.getNotNotifiedNews(app).isEmpty());

        // A service started again after its destroy polls again
        poll().destroy();
        // Travel is published after the destroy, so only a loop started afterwards can store it; a
        // count of six shows that a new pass ran.
        publish("6\t" + inMinutes(0) + "\tNew channel: Travel\tTravel joins the Basic packet.");
        poll();
        assertEquals(6, DatabaseInteractor.getNews(app, 1).size());
    }

    /** Starts the service's loop anew and waits until its pass is over and it sleeps. */
    private static ServiceController<NewsGetterService> poll() throws Exception {
        // Clearing the static thread first means the value read after startCommand is the thread
        // this start created, not one left over from an earlier poll.
        NewsGetterService.newsGettingThread = null;
        ServiceController<NewsGetterService> service = Robolectric.buildService(NewsGetterService.class).create().startCommand(0, 1);
        Thread loop = NewsGetterService.newsGettingThread;
        // A pass is over once the loop thread is in a timed wait inside a sleep method;
        // TIMED_WAITING alone would also match other timed waits.
        TestSupport.await("a pass of the news loop", () -> loop.getState() == Thread.State.TIMED_WAITING
                && Arrays.stream(loop.getStackTrace()).anyMatch(f -> f.getMethodName().startsWith("sleep")));
        TestSupport.settle();
        return service;
    }
}
