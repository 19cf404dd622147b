/*
 * Robolectric tests that drive the channel screens over a database seeded before each test with
 * two packets, three channels and their bindings. They cover opening the packet tabs and a channel
 * from them, toggling a favourite and seeing the selected tab follow after a resume, and tapping a
 * selected row while a reload's result arrives late. They also cover opening a channel's week from
 * the home list with the current program in bold, and destroying the week screen while work is
 * pending without losing a reminder. TestSupport.settle is called after each step that starts
 * loading and before assertions on what loaded, and HeldTasks brackets steps whose background
 * results must arrive late.
 */
package com.norbelor.intemo.mtis;

import android.app.ActionBar;
import android.app.Application;
import android.content.Intent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norbelor.intemo.mtis.activities.ChannelTabbedActivity;
import com.norbelor.intemo.mtis.activities.ChannelsListTabbedActivity;
import com.norbelor.intemo.mtis.activities.RootActivity;
import com.norbelor.intemo.mtis.model.Channel;
import com.norbelor.intemo.mtis.model.ChannelsPacketsBinding;
import com.norbelor.intemo.mtis.model.Packet;
import com.norbelor.intemo.mtis.model.Program;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static com.norbelor.intemo.mtis.TestSupport.inMinutes;
import static com.norbelor.intemo.mtis.TestSupport.names;
import static com.norbelor.intemo.mtis.TestSupport.tabList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {
    /**
     * The Robolectric application, used as the Context for every DatabaseInteractor call.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void saveChannelsAndPackets() {
        // Cleared before each test so each test starts with it unset.
        MTISApplication.listContainer.currentAndNextThisMinute = null;
        DatabaseInteractor.savePacketsToDB(app, new ArrayList<>(Arrays.asList(new Packet(1, "Basic"), new Packet(2, "Sport"))));
        DatabaseInteractor.saveChannelsToDB(app, new ArrayList<>(Arrays.asList(new Channel(1, "First Channel", "first.png", 1),
                new Channel(2, "News 24", "news24.png", 2), new Channel(3, "Sport One", "sport1.png", 3))));
        // Each binding is (channel id, packet id), as the Sport tab assertion shows: packet 1,
        // Basic, holds channels 1 and 2, and packet 2, Sport, holds channels 1 and 3.
        DatabaseInteractor.saveChannelsPacketsToDB(app, new ArrayList<>(Arrays.asList(new ChannelsPacketsBinding(1, 1),
                new ChannelsPacketsBinding(2, 1), new ChannelsPacketsBinding(1, 2), new ChannelsPacketsBinding(3, 2))));
    }

    @Test
    public void channelsButtonOpensATabPerPacketAndARowOpensTheChannel() {
        // setup drives the activity through create, start and resume.
        ActivityController<RootActivity> home = Robolectric.buildActivity(RootActivity.class).setup();
        TestSupport.settle();
        home.get().findViewById(R.id.channels_button).performClick();
        // Robolectric only records the started intent, so the next screen is built from that
        // intent.
        Intent started = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(ChannelsListTabbedActivity.class.getName(), started.getComponent().getClassName());

        ActivityController<ChannelsListTabbedActivity> channels =
                Robolectric.buildActivity(ChannelsListTabbedActivity.class, started).setup();
        TestSupport.settle();
        ActionBar bar = channels.get().getActionBar();
        // Four tabs: all channels at 0, selected at 1, Basic at 2 and Sport at 3.
        assertEquals(4, bar.getTabCount());
        assertEquals("All channels", bar.getTabAt(0).getText());
        assertEquals("Sport", bar.getTabAt(3).getText());
        assertEquals(Arrays.asList("First Channel", "News 24", "Sport One"), names(tabList(channels.get(), 0)));

        ListView sport = tabList(channels.get(), 3);
        assertEquals(Arrays.asList("First Channel", "Sport One"), names(sport));
        // Row 1 of Sport is Sport One, channel 3, so the started intent carries CHANNEL_ID 3.
        sport.performItemClick(sport.getAdapter().getView(1, null, sport), 1, 1);
        Intent channel = shadowOf(channels.get()).getNextStartedActivity();
        assertEquals(ChannelTabbedActivity.class.getName(), channel.getComponent().getClassName());
        assertEquals(3, channel.getIntExtra("CHANNEL_ID", 0));
        channels.destroy();
        home.destroy();
    }

    @Test
    public void favouritesButtonAddsAndRemovesTheChannelFromSelected() {
        // DATE is today in yyyy-MM-dd form.
        Intent intent = new Intent(app, ChannelTabbedActivity.class).putExtra("CHANNEL_ID", 2)
                .putExtra("CHANNEL_NAME", "News 24").putExtra("CHANNEL_ICON", "news24.png")
                .putExtra("DATE", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        ActivityController<ChannelTabbedActivity> channel = Robolectric.buildActivity(ChannelTabbedActivity.class, intent).setup();
        TestSupport.settle();
        Button favourite = (Button) channel.get().findViewById(R.id.favorite_state_button);
        assertEquals(app.getString(R.string.add_to_favorites_button_text), favourite.getText().toString());

        favourite.performClick();
        TestSupport.settle();
        assertEquals(app.getString(R.string.remove_from_favorites_button_text), favourite.getText().toString());
        // After one click, the stored favourite state of channel 2 is 1.
        assertEquals(1, DatabaseInteractor.getFavoriteState(app, 2));
        // A new instance created after the change, so its selected tab at index 1 loads only News
        // 24.
        ActivityController<ChannelsListTabbedActivity> channels = Robolectric.buildActivity(ChannelsListTabbedActivity.class).setup();
        TestSupport.settle();
        assertEquals(Arrays.asList("News 24"), names(tabList(channels.get(), 1)));

        // Stopped, not destroyed, so the later resume is what has to reload the selected tab.
        channels.pause().stop();
        favourite.performClick();
        TestSupport.settle();
        assertEquals(app.getString(R.string.add_to_favorites_button_text), favourite.getText().toString());
        assertEquals(0, DatabaseInteractor.getFavoriteState(app, 2));
        // The resume reloads the list, and the selected tab then has no rows.
        channels.restart().resume();
        TestSupport.settle();
        assertEquals(0, tabList(channels.get(), 1).getAdapter().getCount());
        channels.destroy();
        channel.destroy();
    }

    @Test
    public void aRowTappedWhileSelectedReloadsOpensTheChannelItShows() {
        // The last argument acts as the state being left: 0 here makes channels 1 and 2
        // favourites, and 1 below removes channel 1, as the list assertions show.
        DatabaseInteractor.changeFavoriteState(app, new Channel(1, "First Channel", "first.png"), 0);
        DatabaseInteractor.changeFavoriteState(app, new Channel(2, "News 24", "news24.png"), 0);
        ActivityController<ChannelsListTabbedActivity> channels = Robolectric.buildActivity(ChannelsListTabbedActivity.class).setup();
        TestSupport.settle();
        ListView selected = tabList(channels.get(), 1);
        assertEquals(Arrays.asList("First Channel", "News 24"), names(selected));

        channels.pause().stop();
        DatabaseInteractor.changeFavoriteState(app, new Channel(1, "First Channel", "first.png"), 1);
        // Created before the resume, so the reload's result is held back until release.
        TestSupport.HeldTasks held = new TestSupport.HeldTasks();
        channels.restart().resume();
        // The reload has read the new favourites, but the list still shows the old rows
        held.release();
        // Row 0 still shows First Channel, so the click must open channel 1 even though the
        // reloaded favourites no longer contain it.
        selected.performItemClick(selected.getAdapter().getView(0, null, selected), 0, 0);
        assertEquals(1, shadowOf(channels.get()).getNextStartedActivity().getIntExtra("CHANNEL_ID", 0));
        TestSupport.settle();
        // After settling, the list shows only the remaining favourite.
        assertEquals(Arrays.asList("News 24"), names(selected));
        channels.destroy();
    }

    @Test
    public void aHomeRowOpensTheWeekOnTheDatesWeekdayWithTheProgramOnNowInBold() {
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // Boundaries 90 and 30 minutes before and after now give three back-to-back programs, and
        // only Matinee, from -30 to +30, is on now.
        String[] times = {inMinutes(-90), inMinutes(-30), inMinutes(30), inMinutes(90)};
        List<Program> programs = new ArrayList<>();
        String[] names = {"Morning Film", "Matinee", "Premiere"};
        for (int i = 0; i < 3; i++) {
            // All three are on channel 3, Sport One, with ids 100 to 102; substring(11) keeps the
            // time after the date and its separator.
            programs.add(new Program(100 + i, 3, today, times[i].substring(11), names[i], "", times[i + 1].substring(11),
                    times[i], times[i + 1], -1));
        }
        DatabaseInteractor.saveProgramsToDB(app, new ArrayList<>(programs));

        ActivityController<RootActivity> home = Robolectric.buildActivity(RootActivity.class).setup();
        TestSupport.settle();
        ListView homeList = home.get().getListView();
        // Position 0 is the header in portrait; Sport One is the third channel
        homeList.performItemClick(homeList.getAdapter().getView(3, null, homeList), 3, 3);
        // The row carries the date of the home list, which is today.
        Intent started = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(today, started.getStringExtra("DATE"));

        ActivityController<ChannelTabbedActivity> week = Robolectric.buildActivity(ChannelTabbedActivity.class, started).setup();
        TestSupport.settle();
        assertEquals(app.getString(R.string.channel_and_date_title_text_view_part1) + "Sport One",
                ((TextView) week.get().findViewById(R.id.channel_and_date_title_text_view)).getText().toString());
        assertNotNull(((ImageView) week.get().findViewById(R.id.channel_tabbed_activity_channel_icon_image_view)).getDrawable());
        ActionBar bar = week.get().getActionBar();
        // Seven day tabs, with Monday first and Sunday last.
        assertEquals(7, bar.getTabCount());
        assertTrue(bar.getTabAt(0).getText().toString().startsWith("Monday"));
        assertTrue(bar.getTabAt(6).getText().toString().startsWith("Sunday"));
        // Maps Calendar.DAY_OF_WEEK, Sunday 1 to Saturday 7, to a Monday-first index: Monday gives
        // (2+5)%7 = 0, and Sunday gives (1+5)%7 = 6.
        int weekday = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
        assertEquals(weekday, bar.getSelectedNavigationIndex());

        ListView day = TestSupport.pageList(week.get(), weekday);
        for (int i = 0; i < 3; i++) {
            TextView name = (TextView) day.getAdapter().getView(i, null, day).findViewById(R.id.program_name_text_view);
            assertEquals(names[i], name.getText().toString());
            // Only index 1, Matinee, is bold.
            assertEquals(i == 1, TestSupport.isBold(name));
        }
        // substring(11, 16) takes HH:mm, so the row reads start-end, a bar and the name.
        assertEquals(times[1].substring(11, 16) + "-" + times[2].substring(11, 16) + " | Matinee", TestSupport.rows(day).get(1));
        week.destroy();
        home.destroy();
    }

    @Test
    public void leavingTheWeekWhileADayLoadsOrAReminderIsStoredLosesNothing() {
        // One program from 30 to 90 minutes ahead; start.substring(0, 10) is its date, which also
        // becomes the intent's DATE.
        String start = inMinutes(30), end = inMinutes(90);
        DatabaseInteractor.saveProgramsToDB(app, new ArrayList<>(Arrays.asList(new Program(200, 3, start.substring(0, 10),
                start.substring(11), "Premiere", "", end.substring(11), start, end, -1))));
        Intent intent = new Intent(app, ChannelTabbedActivity.class).putExtra("CHANNEL_ID", 3)
                .putExtra("CHANNEL_NAME", "Sport One").putExtra("CHANNEL_ICON", "sport1.png").putExtra("DATE", start.substring(0, 10));
        ActivityController<ChannelTabbedActivity> week = Robolectric.buildActivity(ChannelTabbedActivity.class, intent).setup();
        TestSupport.settle();
        // The tab selected for that date, whose page holds the program.
        int weekday = week.get().getActionBar().getSelectedNavigationIndex();

        TestSupport.HeldTasks held = new TestSupport.HeldTasks();
        // Picks option 1 for row 0, which starts storing a reminder while tasks are held.
        TestSupport.choose(TestSupport.pageList(week.get(), weekday), 0, 1);
        // Moves three days on, modulo seven, so another day's page starts loading.
        week.get().getActionBar().selectTab(week.get().getActionBar().getTabAt((weekday + 3) % 7));
        // The activity is destroyed before the held work is released.
        week.pause().stop().destroy();
        held.release();
        TestSupport.settle();
        // The reminder picked before destruction is still stored for the program.
        assertEquals(5, DatabaseInteractor.getProgramsWithNotifications(app).get(0).getNotification());
    }
}
