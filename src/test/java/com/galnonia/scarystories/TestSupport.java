package com.galnonia.scarystories;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;

import com.galnonia.scarystories.activities.MainActivity;
import com.galnonia.scarystories.activities.ShowDetailListActivity;
import com.galnonia.scarystories.database.DbThread;
import com.galnonia.scarystories.helpers.AdManager;
import com.galnonia.scarystories.helpers.PrefsHelper;
import com.galnonia.scarystories.helpers.Utils;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** What the tests and the start share: starting the app as Android does, and waiting for it. */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Lets the database thread finish what is queued on it, then runs the main looper; a few
     * rounds, since each hands work to the other (a query, its result, a download, its caching).
     */
    public static void settle() {
        for (int i = 0; i < 4; i++) {
            CountDownLatch done = new CountDownLatch(1);
            DbThread.runOnDbThread(done::countDown);
            try {
                done.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Builds the activity an intent names, taken from the application's started activities. */
    public static Activity startNext() {
        Intent next = next();
        if (next == null) throw new AssertionError("no activity was started");
        return open(next);
    }

    /** Builds and shows the activity that the intent names, then waits for its loads. */
    public static Activity open(Intent intent) {
        try {
            Class<? extends Activity> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            settle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Starts the launcher activity that the manifest declares, lets the splash delay pass and
     * returns the screen it hands over to.
     */
    public static Activity launch() {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        open(launcher);
        idle(1500);
        return startNext();
    }

    /** The texts of every TextView under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        if (view instanceof TextView) found.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(texts(group.getChildAt(i)));
        }
        return found;
    }

    /** The texts that a list's row shows for one position, bound as the list binds it. */
    @SuppressWarnings("unchecked")
    public static List<String> rowTexts(RecyclerView list, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return texts(holder.itemView);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static PrefsHelper prefs() {
        return PrefsHelper.getInstance(app());
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The next activity the app asked to start, or null. */
    static Intent next() {
        return shadowOf(app()).getNextStartedActivity();
    }

    static void back(Activity activity) {
        activity.onBackPressed();
        idle(0);
    }

    /** Idles the main looper while background threads (Glide's) work, until the condition holds. */
    static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle(20);
        }
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle(0);
    }

    static int shownResId(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    static void offline() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setDefaultNetworkActive(false);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** Runs AsyncTasks (the store apps' load) on an executor the test drains with runAll(). */
    static PausedExecutorService asyncTasks() {
        PausedExecutorService executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        return executor;
    }

    /** Picks a drawer item on the main screen and waits for what it does. */
    public static void selectDrawerItem(Activity main, int itemId) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        ((MainActivity) main).onNavigationItemSelected(nav.getMenu().findItem(itemId));
        settle();
    }

    static List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /**
     * Puts back the process-wide state that outlives a test: the preferences singleton (which
     * would keep an earlier test's file), the ad tallies, the shared lists and flags.
     */
    public static void reset() {
        setStatic(PrefsHelper.class, "instance", null);
        setStatic(AdManager.class, "interstitialAd", null);
        setStatic(AdManager.class, "adFailCount", 0);
        AdManager.bannerEnabled = true;
        AdManager.interstitialEnabled = true;
        AdManager.exitAdLoaded = false;
        AdManager.exitBannerAd = null;
        AdManager.consentGiven = false;
        AdManager.adPlacement = "";
        AdManager.publisherName = "Example Publisher";
        AdManager.minUserClicks = 12;
        AdManager.userClickCount = 0;
        MainActivity.showRatePrompt = false;
        MainActivity.trendingApps = null;
        MainActivity.quotesList = null;
        MainActivity.previewBitmap = null;
        Utils.reviewManager = null;
        ShowDetailListActivity.storyList = null;
        FirebaseMessaging.SUBSCRIBED_TOPICS.clear();
        // AppCompat would recreate an earlier test's activities on a night mode change
        try {
            Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
            delegates.setAccessible(true);
            ((Collection<?>) delegates.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
