/*
 * Runs the app's start end to end under Robolectric with native graphics and writes what it shows.
 * When a stubs/data folder exists, a TvProviderStub server runs on a free port and the JVM's HTTP
 * proxy is set to it before the activity is built, so the app's requests reach that server. The
 * steps then run in order: build the launcher activity, settle, fire Refresh, settle again, then
 * print the screen and draw it.
 */
package com.norbelor.intemo.mtis;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import com.norbelor.intemo.mtis.activities.RootActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import tvprovider.TvProviderStub;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, its host here (README: the start command): the TV provider
 * stand-in serves stubs/data, the launcher activity starts, Refresh downloads everything, and the
 * home screen is printed and drawn into target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void home() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // When the folder is missing, no server is started and no proxy is set, so Refresh uses
        // the JVM's own network settings.
        if (new File("stubs/data").isDirectory()) {
            // Port 0 lets the server take any free port; the port it got is read back from its
            // bound address.
            int port = TvProviderStub.start(0, new File("stubs/data")).getAddress().getPort();
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(port));
        }
        // The activity is built from the intent the package manager resolves for launching the
        // app, so the manifest's launcher entry is what starts.
        RootActivity home = Robolectric.buildActivity(RootActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        // Lets the AsyncTasks started during creation finish and their results run on the main
        // looper before the menu is used.
        TestSupport.settle();
        // The PopupMenu only supplies a Menu for onCreateOptionsMenu to fill; the popup is never
        // shown.
        Menu menu = new PopupMenu(home, home.getListView()).getMenu();
        home.onCreateOptionsMenu(menu);
        menu.performIdentifierAction(R.id.refresh_option_menu_item, 0);
        TestSupport.settle();
        // Moves the main looper's clock 100 ms ahead so work posted with a delay also runs before
        // the screen is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        System.out.println("== " + home.getTitle() + " ==");
        // TestSupport.rows skips positions whose item is null, so position 0 is rendered and
        // printed on its own here.
        System.out.println(String.join(" | ", TestSupport.texts(home.getListView().getAdapter().getView(0, null, home.getListView()))));
        for (String row : TestSupport.rows(home.getListView())) {
            System.out.println(row);
        }
        View screen = home.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target folder must already exist; otherwise FileOutputStream throws
        // FileNotFoundException.
        File png = new File("target/home.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }
}
