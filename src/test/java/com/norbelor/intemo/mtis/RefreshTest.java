/*
 * Robolectric tests of downloading the guide data. They cover the home screen's refresh option,
 * the about screen, turning the screen during a refresh, failures while offline or with no answer,
 * and a reply that is not JSON. The provider runs once for the whole class, so every test reaches
 * the same data. The static home-list cache is cleared before each test, so screens build their
 * lists from the database.
 */
package com.norbelor.intemo.mtis;

import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.text.Html;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.view.Menu;

import com.norbelor.intemo.mtis.activities.AboutUsActivity;
import com.norbelor.intemo.mtis.activities.RootActivity;
import com.norbelor.intemo.mtis.model.ChannelAndCurrentProgramCombiner;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RefreshTest {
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
    public void emptyCache() {
        // The cached list is static in MTISApplication and would otherwise carry a list from an
        // earlier test into this one.
        MTISApplication.listContainer.currentAndNextThisMinute = null;
    }

    /**
     * Inflates the home options into a PopupMenu's Menu, fires the refresh item by id, and settles
     * so the download's results reach the screen.
     */
    private static void refresh(RootActivity home) {
        Menu menu = new PopupMenu(home, home.getListView()).getMenu();
        home.onCreateOptionsMenu(menu);
        menu.performIdentifierAction(R.id.refresh_option_menu_item, 0);
        TestSupport.settle();
    }

    @Test
    public void refreshDownloadsEverythingAndAboutUsShowsIt() {
        ActivityController<RootActivity> home = Robolectric.buildActivity(RootActivity.class).setup();
        TestSupport.settle();
        refresh(home.get());

        ListView list = home.get().getListView();
        List<String> rows = TestSupport.rows(list);
        // Five channels come back, ordered from First Channel to Kids, and none of them shows the
        // no-current-program text.
        assertEquals(5, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("First Channel | "));
        assertTrue(rows.get(4), rows.get(4).startsWith("Kids | "));
        for (String row : rows) {
            assertFalse(row, row.endsWith(app.getString(R.string.no_current_program_text)));
        }
        // Icons come from the stand-in, not the placeholder (48 x 48)
        Bitmap kidsIcon = ((ChannelAndCurrentProgramCombiner) list.getAdapter().getItem(5)).getChannel().getImage();
        assertEquals(40, kidsIcon.getWidth());
        Bitmap main = ((BitmapDrawable) ((ImageView) home.get().findViewById(R.id.main_image_image_view)).getDrawable()).getBitmap();
        assertEquals(320, main.getWidth());
        // A stored last_update_time shows the refresh finished and was recorded.
        assertNotNull(PreferenceManager.getDefaultSharedPreferences(app).getString("last_update_time", null));
        home.destroy();

        ActivityController<AboutUsActivity> about = Robolectric.buildActivity(AboutUsActivity.class).setup();
        TestSupport.settle();
        // The about text is rendered from HTML, so the expected string goes through Html.fromHtml
        // and toString, which drops the bold tags.
        assertEquals(Html.fromHtml("<b>MTIS TV guide</b>: channels, week schedules and news of your TV provider.").toString(),
                ((TextView) about.get().findViewById(R.id.about_text_view)).getText().toString());
        assertTrue(((TextView) about.get().findViewById(R.id.contacts_text_view)).getText().toString().startsWith("Phone:"));
        about.destroy();
    }

    @Test
    public void turningTheScreenDuringARefreshClosesItsDialogAndTheNewScreenShowsTheData() {
        ActivityController<RootActivity> home = Robolectric.buildActivity(RootActivity.class).setup();
        TestSupport.settle();
        // From here until release() the refresh's work is held back, so its progress dialog is
        // still showing when the activity is recreated.
        TestSupport.HeldTasks held = new TestSupport.HeldTasks();
        refresh(home.get());
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        // The old instance is kept to check that the late results go only to the new one.
        RootActivity turned = home.get();
        home.recreate();
        // Recreating closes the old instance's dialog, so no dialog outlives its screen.
        assertFalse(progress.isShowing());
        held.release();
        TestSupport.settle();
        assertEquals(5, TestSupport.rows(home.get().getListView()).size());
        // Five rows on the new screen and none on the old one show the results were delivered to
        // the recreated activity.
        assertEquals(0, TestSupport.rows(turned.getListView()).size());
        home.destroy();
    }

    @Test
    public void twoAboutScreensEachStopTheirConnectivityWatch() throws Exception {
        // The static thread is cleared so the value read after the first setup is that screen's
        // own watch thread.
        AboutUsActivity.networkMonitoringThread = null;
        ActivityController<AboutUsActivity> first = Robolectric.buildActivity(AboutUsActivity.class).setup();
        Thread watch = AboutUsActivity.networkMonitoringThread;
        ActivityController<AboutUsActivity> second = Robolectric.buildActivity(AboutUsActivity.class).setup();
        // The second screen is destroyed first; the first screen's thread must still stop once the
        // first screen is destroyed.
        second.destroy();
        first.destroy();
        // join waits at most 3000 ms, so a thread that never ends fails the assertion instead of
        // hanging the test.
        watch.join(3000);
        assertFalse(watch.isAlive());
    }

    @Test
    public void failedRefreshShowsTheToastAndKeepsTheStoredData() throws Exception {
        // Storing data first lets the test check that failed refreshes leave the five rows in
        // place.
        assertTrue(DatabaseInteractor.updateData(app));
        ActivityController<RootActivity> home = Robolectric.buildActivity(RootActivity.class).setup();
        TestSupport.settle();
        String toast = app.getString(R.string.connection_disabled_toast_string);

        // Offline
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // Setting no active network makes the app see itself as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        refresh(home.get());
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertEquals(5, TestSupport.rows(home.get().getListView()).size());

        // Online, but the provider does not answer
        shadowOf(cm).setActiveNetworkInfo(online);
        ShadowToast.reset();
        // A port taken from a ServerSocket on port 0 and closed at once has nothing listening on
        // it. Pointing http.proxyPort at it makes requests fail while the device still reports a
        // network.
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        System.setProperty("http.proxyPort", String.valueOf(closedPort));
        try {
            refresh(home.get());
        } finally {
            // The finally block restores the provider's port even if the refresh throws, so later
            // tests in the class still reach the provider.
            System.setProperty("http.proxyPort", String.valueOf(TestSupport.provider.getAddress().getPort()));
        }
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // Clearing the cache makes getCurrentProgramsList read the database, so five entries there
        // prove the stored data survived both failures.
        MTISApplication.listContainer.currentAndNextThisMinute = null;
        assertEquals(5, DatabaseInteractor.getCurrentProgramsList(app).size());
        home.destroy();
    }

    @Test
    public void anAnswerThatIsNotJsonThrowsInfoDownloadException() {
        // The /api/tv/none path answers with something that is not JSON, and parseToChannelsList
        // must turn that into InfoDownloadException.
        assertThrows(InfoDownloadException.class,
                () -> DatabaseInteractor.parseToChannelsList("http://www.tvprovider.example/api/tv/none"));
    }
}
