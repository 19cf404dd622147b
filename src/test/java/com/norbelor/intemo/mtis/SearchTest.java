/*
 * Robolectric tests of search. Each test saves three channels, three programs and the provider's
 * news. It then opens SearchResultActivity with an ACTION_SEARCH intent and reads its three tabs
 * (channels, programs, news) through TestSupport.tabList. The tests cover case-insensitive
 * matching, a program whose channel is not stored, leaving the screen while its loading or a
 * reminder's storing is held back, and each tab's no-results text.
 */
package com.norbelor.intemo.mtis;

import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.norbelor.intemo.mtis.activities.SearchResultActivity;
import com.norbelor.intemo.mtis.model.Channel;
import com.norbelor.intemo.mtis.model.Program;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import static com.norbelor.intemo.mtis.TestSupport.inMinutes;
import static com.norbelor.intemo.mtis.TestSupport.names;
import static com.norbelor.intemo.mtis.TestSupport.tabList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startProvider() throws Exception {
        TestSupport.startProvider();
    }

    @AfterClass
    public static void stopProvider() {
        TestSupport.stopProvider();
    }

    @Before
    public void saveChannelsProgramsAndNews() throws Exception {
        // Clears the static cache so a home list left by an earlier test is not used.
        MTISApplication.listContainer.currentAndNextThisMinute = null;
        DatabaseInteractor.saveChannelsToDB(app, new ArrayList<>(Arrays.asList(new Channel(2, "News 24", "news24.png", 1),
                new Channel(3, "Sport One", "sport1.png", 2), new Channel(5, "Kids", "kids.png", 3))));
        // Each entry is a title with its start and end in minutes from now: Sport Replay ended an
        // hour ago, Sport Night starts in an hour, and Evening News in two.
        String[][] programs = {{"Sport Replay", "-120", "-60"}, {"Sport Night", "60", "120"}, {"Evening News", "120", "180"}};
        ArrayList<Program> list = new ArrayList<>();
        for (int i = 0; i < programs.length; i++) {
            String start = inMinutes(Long.parseLong(programs[i][1])), end = inMinutes(Long.parseLong(programs[i][2]));
            // The channel id 3 - i / 2 gives 3, 3 and 2, which puts both sport programs on Sport
            // One and Evening News on News 24; the date is the start's first ten characters, and
            // its time of day begins at index 11.
            list.add(new Program(400 + i, 3 - i / 2, start.substring(0, 10), start.substring(11), programs[i][0], "",
                    end.substring(11), start, end, -1));
        }
        DatabaseInteractor.saveProgramsToDB(app, list);
        // Stores the news from /api/news/get so the news tab has items to search.
        DatabaseInteractor.saveNewsToDB(app, DatabaseInteractor.parseToNewsList("http://www.tvprovider.example/api/news/get"));
    }

    /**
     * Builds the result screen for the query and settles, so all three tabs have finished loading
     * before the caller reads them.
     */
    private ActivityController<SearchResultActivity> search(String query) {
        ActivityController<SearchResultActivity> results = Robolectric.buildActivity(SearchResultActivity.class, searchFor(query)).setup();
        TestSupport.settle();
        return results;
    }

    private Intent searchFor(String query) {
        return new Intent(Intent.ACTION_SEARCH).setClass(app, SearchResultActivity.class).putExtra(SearchManager.QUERY, query);
    }

    @Test
    public void aMixedCaseQueryFindsChannelsComingProgramsAndNews() {
        // The manifest must route an ACTION_SEARCH inside this package to SearchResultActivity.
        assertEquals(SearchResultActivity.class.getName(), app.getPackageManager()
                .queryIntentActivities(new Intent(Intent.ACTION_SEARCH).setPackage(app.getPackageName()), 0)
                .get(0).activityInfo.name);

        // Mixed case still matches Sport One; the program tab holds only Sport Night, because
        // Sport Replay has already ended.
        ActivityController<SearchResultActivity> results = search("SpOrT");
        assertEquals(Arrays.asList("Sport One"), names(tabList(results.get(), 0)));
        assertEquals(Arrays.asList("Sport Night"), names(tabList(results.get(), 1)));
        // Field 1 of a program row is its channel's name.
        assertEquals(Arrays.asList("Sport One"), TestSupport.rows(tabList(results.get(), 1)).stream()
                .map(row -> row.split(" \\| ")[1]).collect(java.util.stream.Collectors.toList()));
        // A found program that has not started offers a reminder
        TestSupport.choose(tabList(results.get(), 1), 0, 3);
        // Sport Night starts in 60 minutes, so item 3, 30 min, is offered and then stored.
        assertEquals(30, DatabaseInteractor.getProgramsWithNotifications(app).get(0).getNotification());
        // Exactly one news item matches, and field 1 of its row is its title.
        assertEquals(1, tabList(results.get(), 2).getAdapter().getCount());
        assertEquals("Football Live every evening", TestSupport.rows(tabList(results.get(), 2)).get(0).split(" \\| ")[1]);
        results.destroy();
    }

    @Test
    public void aProgramOfAChannelNotYetInTheHomeListIsFound() {
        // The home list was cached before an update brought channel 6 and its program
        MTISApplication.listContainer.currentAndNextThisMinute = DatabaseInteractor.getCurrentProgramsList(app);
        // Program 500 is saved on channel 6, which is not among the stored channels, after the
        // home list was cached.
        String start = inMinutes(60), end = inMinutes(120);
        DatabaseInteractor.saveProgramsToDB(app, new ArrayList<>(Arrays.asList(new Program(500, 6, start.substring(0, 10),
                start.substring(11), "Kids Movie Night", "", end.substring(11), start, end, -1))));

        ActivityController<SearchResultActivity> results = search("KIDS");
        assertEquals(Arrays.asList("Kids"), names(tabList(results.get(), 0)));
        // Field 0 of the program row is its title; field 1, the channel name, is empty because no
        // channel 6 is stored.
        String[] found = TestSupport.rows(tabList(results.get(), 1)).get(0).split(" \\| ");
        assertEquals("Kids Movie Night", found[0]);
        assertEquals("", found[1]);
        results.destroy();
    }

    @Test
    public void leavingTheResultsWhileTheyLoadOrStoreAReminderLosesNothing() {
        // Work started while held stays pending until release(), so this first screen is destroyed
        // with its loading unfinished.
        TestSupport.HeldTasks held = new TestSupport.HeldTasks();
        Robolectric.buildActivity(SearchResultActivity.class, searchFor("sport")).setup().pause().stop().destroy();
        held.release();
        TestSupport.settle();

        ActivityController<SearchResultActivity> results = search("sport");
        // Reading the news tab first makes it exist before the screen stops, so restarting the
        // screen reloads it.
        tabList(results.get(), 2);
        ListView programs = tabList(results.get(), 1);
        results.pause().stop();
        held = new TestSupport.HeldTasks();
        // The news tab reloads, and a reminder of five minutes is being stored, as the user leaves
        results.restart().resume();
        // Item 1 of the reminder dialog is 5 min, and the screen is destroyed while that store is
        // still held back.
        TestSupport.choose(programs, 0, 1);
        results.pause().stop().destroy();
        held.release();
        TestSupport.settle();
        // After release the five-minute reminder is stored and its toast shown, even though its
        // screen is gone.
        assertEquals(5, DatabaseInteractor.getProgramsWithNotifications(app).get(0).getNotification());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.notify_dialog_toast_part1)));
    }

    @Test
    public void aQueryMatchingNothingShowsEachTabsNoResultsText() {
        ActivityController<SearchResultActivity> results = search("zzz");
        // The no-results view of each tab, in tab order: channels, programs, news.
        int[] noResults = {R.id.no_channels_text_view, R.id.found_no_programs_text_view, R.id.found_no_news_text_view};
        for (int tab = 0; tab < 3; tab++) {
            ListView list = tabList(results.get(), tab);
            assertEquals(Collections.emptyList(), TestSupport.rows(list));
            // Each empty tab must show its own no-results text through the list's empty view.
            assertEquals(View.VISIBLE, list.getEmptyView().findViewById(noResults[tab]).getVisibility());
        }
        results.destroy();
    }
}
