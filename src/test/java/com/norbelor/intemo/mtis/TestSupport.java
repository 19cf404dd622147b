package com.norbelor.intemo.mtis;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.stream.Stream;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import tvprovider.TvProviderStub;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the TV provider stand-in on a copy of its sample data, and waiting. */
public final class TestSupport {
    public static final SimpleDateFormat DATE_TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static HttpServer provider;
    public static File providerData;

    /** Starts the stand-in on a copy of stubs/data and points the JVM's HTTP proxy at it. */
    public static void startProvider() throws IOException {
        Path copy = Files.createTempDirectory("tvprovider");
        Path sample = new File("stubs/data").toPath();
        try (Stream<Path> files = Files.walk(sample)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Files.copy(p, copy.resolve(sample.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        providerData = copy.toFile();
        provider = TvProviderStub.start(0, providerData);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(provider.getAddress().getPort()));
    }

    public static void stopProvider() {
        if (provider != null) {
            provider.stop(0);
            provider = null;
        }
    }

    /** Runs the queued AsyncTasks and what the main looper holds, until both are quiet. */
    public static void settle() {
        for (int i = 0; i < 5; i++) {
            FutureTask<Void> marker = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(marker);
            try {
                marker.get();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Holds the background work of the AsyncTasks started from now on, as a busy device may. */
    public static final class HeldTasks implements Executor {
        private final List<Runnable> held = new ArrayList<>();

        public HeldTasks() {
            ShadowPausedAsyncTask.overrideExecutor(this);
        }

        @Override
        public void execute(Runnable work) {
            held.add(work);
        }

        /** Runs the held work now, on this thread; their results wait on the main looper. */
        public void release() {
            ShadowPausedAsyncTask.overrideExecutor(null);
            while (!held.isEmpty()) {
                held.remove(0).run();
            }
        }
    }

    /** Waits up to 20 s for a condition that a background thread makes true. */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** "yyyy-MM-dd HH:mm:ss" of now plus the minutes. */
    public static String inMinutes(long minutes) {
        return DATE_TIME.format(new Date(System.currentTimeMillis() + minutes * 60000));
    }

    /** The list of the fragment on a page of the activity's ViewPager (R.id.pager). */
    public static ListView pageList(FragmentActivity activity, int page) {
        return ((ListFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + page)).getListView();
    }

    /** Selects an action bar tab, then gives the list of its page. */
    public static ListView tabList(FragmentActivity activity, int tab) {
        activity.getActionBar().selectTab(activity.getActionBar().getTabAt(tab));
        settle();
        return pageList(activity, tab);
    }

    /** The first text of each row. */
    public static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (String row : rows(list)) {
            names.add(row.split(" \\| ")[0]);
        }
        return names;
    }

    /** Taps a row, then picks an option of the dialog that opens and presses OK. */
    public static void choose(ListView list, int row, int option) {
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getListView().performItemClick(null, option, option);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** The texts of a list's rows, each row's texts joined with " | ". */
    public static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) != null) {
                rows.add(String.join(" | ", texts(list.getAdapter().getView(i, null, list))));
            }
        }
        return rows;
    }

    /** Whether the text is set bold (a normal typeface can stay null here). */
    public static boolean isBold(TextView text) {
        return text.getTypeface() != null && (text.getTypeface().getStyle() & Typeface.BOLD) != 0;
    }

    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private TestSupport() {
    }
}
