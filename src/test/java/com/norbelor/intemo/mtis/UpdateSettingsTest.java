/*
 * Tests the update-interval preference and how DataUpdaterService acts on it. The interval is
 * chosen on the settings screen opened from the home menu; otherwise state is written straight
 * into the default SharedPreferences. The updater tests serve the sample data through
 * TestSupport.startProvider, and the service's work runs off the main thread. They therefore poll
 * last_update_time with TestSupport.await or plain sleeps, and then check the channel table. The
 * server is stopped after every test, so the next one can start its own.
 */
package com.norbelor.intemo.mtis;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.PopupMenu;

import com.norbelor.intemo.mtis.activities.RootActivity;
import com.norbelor.intemo.mtis.activities.SettingsActivity;
import com.norbelor.intemo.mtis.services.DataUpdaterService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static com.norbelor.intemo.mtis.TestSupport.inMinutes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @After
    public void stopProvider() {
        // stopProvider does nothing when no server was started, as in the settings test.
        TestSupport.stopProvider();
    }

    @Test
    public void settingsShowBothPreferencesAndStoreTheChosenInterval() {
        ActivityController<RootActivity> home = Robolectric.buildActivity(RootActivity.class).setup();
        TestSupport.settle();
        Menu menu = new PopupMenu(home.get(), home.get().getListView()).getMenu();
        home.get().onCreateOptionsMenu(menu);
        menu.performIdentifierAction(R.id.settings_option_menu_item, 0);
        ActivityController<SettingsActivity> settings =
                Robolectric.buildActivity(SettingsActivity.class, shadowOf(home.get()).getNextStartedActivity()).setup();
        TestSupport.settle();

        PreferenceFragment fragment = (PreferenceFragment) settings.get().getFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(((CheckBoxPreference) fragment.findPreference("pref_news_notifications")).isChecked());
        ListPreference interval = (ListPreference) fragment.findPreference("pref_update_interval");
        // The preference screen's list treats the preference's order as its row position, so this
        // click opens the interval's choice dialog.
        fragment.getPreferenceScreen().onItemClick(null, null, interval.getOrder(), 0);
        // The dialog's window attaches on the next frame; only then can its list be clicked
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Picks the second entry; the "-2" default below tells "never stored" apart from the
        // stored "60".
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        TestSupport.settle();
        assertEquals("60", prefs.getString("pref_update_interval", "-2"));
        settings.destroy();
        home.destroy();
    }

    @Test
    public void theUpdaterDownloadsOnceTheIntervalHasPassed() throws Exception {
        TestSupport.startProvider();
        // 61 minutes ago is just past a 60-minute interval, so an update is due at once.
        String lastUpdate = inMinutes(-61);
        prefs.edit().putString("pref_update_interval", "60").putString("last_update_time", lastUpdate).commit();
        ServiceController<DataUpdaterService> updater = startUpdater();
        // await polls every 50 ms and fails after 20 s if last_update_time never changes.
        TestSupport.await("the update", () -> !lastUpdate.equals(prefs.getString("last_update_time", null)));
        // Expects the 5 channels that the copied sample data provides.
        assertEquals(5, DatabaseInteractor.getChannelsFromDB(app).size());

        // Destroyed and started again, the service still updates when due
        updater.destroy();
        // Writes the old time back, so the restarted service finds an update due again.
        prefs.edit().putString("last_update_time", lastUpdate).commit();
        startUpdater();
        TestSupport.await("the update after a restart", () -> !lastUpdate.equals(prefs.getString("last_update_time", null)));
    }

    @Test
    public void theUpdaterDownloadsNothingWhenSwitchedOffOrNotDue() throws Exception {
        TestSupport.startProvider();
        // Interval "-1" switches updates off: after 2.5 s, last_update_time is still unset.
        prefs.edit().putString("pref_update_interval", "-1").commit();
        startUpdater();
        Thread.sleep(2500);
        assertNull(prefs.getString("last_update_time", null));

        String lastUpdate = inMinutes(-30);
        // The same service keeps running with a new due time. The last update was 30 minutes ago,
        // which is within the 60-minute interval, so after another 2.5 s nothing has been
        // downloaded.
        prefs.edit().putString("pref_update_interval", "60").putString("last_update_time", lastUpdate).commit();
        Thread.sleep(2500);
        assertEquals(lastUpdate, prefs.getString("last_update_time", null));
        assertEquals(0, DatabaseInteractor.getChannelsFromDB(app).size());
    }

    private static ServiceController<DataUpdaterService> startUpdater() {
        // The thread field is static and survives between tests, so it is cleared before each new
        // service is created.
        DataUpdaterService.dataUpdatingThread = null;
        // Runs onCreate, then onStartCommand with flags 0 and start id 1.
        return Robolectric.buildService(DataUpdaterService.class).create().startCommand(0, 1);
    }
}
