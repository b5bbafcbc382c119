/*
 * Checks what the remote settings, fetched when the main screen starts online, leave in
 * AdManager's statics and the trending apps, and that the push topic subscription happens only
 * online. fetchedValues writes a JSON file and points the system property at it for the fetch to
 * read. setUp saves that property and tearDown restores it, so later tests read their usual file
 * again.
 */
package com.galnonia.scarystories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galnonia.scarystories.activities.MainActivity;
import com.google.firebase.messaging.FirebaseMessaging;
import com.galnonia.scarystories.helpers.AdManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;

/** Remote settings and the push token: fetched when the main screen starts online. */
@RunWith(RobolectricTestRunner.class)
public class MainRemoteTest {

    private static final String KEY = "stubs.remoteconfig.file";
    private String configFile;

    @Before
    public void setUp() {
        TestSupport.reset();
        configFile = System.getProperty(KEY);
        // values no fetch gives, to see which ones a fetch replaces
        AdManager.minUserClicks = 99;
        AdManager.publisherName = "Before";
    }

    @After
    public void tearDown() {
        System.setProperty(KEY, configFile);
    }

    private static void fetchedValues(String json) throws Exception {
        File file = File.createTempFile("remote_config", ".json");
        // The temp file lives until the JVM exits, so the property stays valid until tearDown
        // replaces it.
        file.deleteOnExit();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        System.setProperty(KEY, file.getPath());
    }

    /** Launches, lets the 7 s store apps delay pass and its task run. */
    private static MainActivity launchPastStoreAppsDelay() {
        PausedExecutorService tasks = TestSupport.asyncTasks();
        MainActivity main = (MainActivity) TestSupport.launch();
        TestSupport.idle(7000);
        tasks.runAll();
        TestSupport.idle(0);
        return main;
    }

    @Test
    public void fetchedValuesOverTheXmlDefaultsReachAdsMoreAppsAndTheExitBanner() throws Exception {
        // EXIT_BANNER_INFO is a JSON string nested in the JSON, hence the doubled escaping of its
        // quotes.
        fetchedValues("{\"ADMOB_ENABLED\": false, \"INTERSTITIAL_ADS_ENABLED\": false,"
                + " \"PUBLISHER_NAME\": \"Night Owl Apps\", \"MORE_APPS_ALERT_ENABLED\": false,"
                + " \"IS_SHOW_EXIT_BANNER\": true, \"EXIT_BANNER_INFO\":"
                + " \"{\\\"package\\\":\\\"com.example.moondiary\\\",\\\"bannerUrl\\\":\\\"banners/exit_banner.png\\\"}\"}");
        launchPastStoreAppsDelay();
        assertFalse(AdManager.bannerEnabled);
        assertFalse(AdManager.interstitialEnabled);
        assertEquals(12, AdManager.minUserClicks); // INTERSTITIAL_ADS_COUNT from the XML defaults
        assertEquals("Night Owl Apps", AdManager.publisherName);
        // The exit banner's package from EXIT_BANNER_INFO ends up in adPlacement.
        assertTrue(AdManager.adPlacement.contains("com.example.moondiary"));
        assertTrue(AdManager.consentGiven);
        assertNull(MainActivity.trendingApps); // more apps alert off: no store apps fetched
    }

    @Test
    public void withoutTheFileTheFetchFailsAndNothingChanges() throws Exception {
        // A path to no file makes the fetch fail, so every value set in setUp stays.
        System.setProperty(KEY, new File("target/no-such-remote-config.json").getPath());
        // Set false so that any write turning the banner on would show up.
        AdManager.bannerEnabled = false;
        launchPastStoreAppsDelay();
        assertFalse(AdManager.bannerEnabled);
        assertEquals(99, AdManager.minUserClicks);
        assertEquals("Before", AdManager.publisherName);
        assertEquals("", AdManager.adPlacement);
        assertNull(MainActivity.trendingApps); // moreAppsAlertEnabled stays false
    }

    @Test
    public void onlineTheAppSubscribesToAllOfflineItFetchesNothing() {
        TestSupport.launch();
        // Online, the launch subscribes to the "all" topic and no other.
        assertEquals(Set.of("all"), FirebaseMessaging.SUBSCRIBED_TOPICS);

        // The reset between halves lets the offline launch's empty set prove it subscribed to
        // nothing; publisherName is set again so an offline fetch would show.
        TestSupport.reset();
        AdManager.publisherName = "Before";
        TestSupport.offline();
        TestSupport.launch();
        assertEquals(Set.of(), FirebaseMessaging.SUBSCRIBED_TOPICS);
        assertEquals("Before", AdManager.publisherName);
    }
}
