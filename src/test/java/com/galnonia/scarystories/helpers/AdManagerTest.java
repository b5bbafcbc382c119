/*
 * Drives the app through TestSupport to check that each screen's banner container hides when no ad
 * fills. It also checks how drawer clicks count toward an interstitial request and how failed
 * requests are tallied, then calls shouldShowInterstitial directly with set counts.
 */
package com.galnonia.scarystories.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.galnonia.scarystories.R;
import com.galnonia.scarystories.TestSupport;
import com.galnonia.scarystories.activities.MainActivity;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    /**
     * The container still holds its AdView as its first child; only the container turns INVISIBLE,
     * not GONE.
     */
    private static void assertBannerHidden(Activity screen, int container) {
        ViewGroup box = screen.findViewById(container);
        assertTrue(box.getChildAt(0) instanceof AdView);
        assertEquals(View.INVISIBLE, box.getVisibility());
    }

    @Test
    public void eachScreensBannerContainerHidesWhenNoAdFills() {
        MainActivity main = (MainActivity) TestSupport.launch();
        assertBannerHidden(main, R.id.adView_main);
        TestSupport.selectDrawerItem(main, R.id.nav_top_story);
        assertBannerHidden(TestSupport.startNext(), R.id.adView_show_detail_list);
        TestSupport.selectDrawerItem(main, R.id.nav_story_of_day);
        assertBannerHidden(TestSupport.startNext(), R.id.adView_detail);
    }

    @Test
    public void interstitialIsAskedForPastTheClickTallyAndNoMoreAfterFiveFailures() {
        MainActivity main = (MainActivity) TestSupport.launch();
        // The remote settings loaded at launch replace reset's value of 12 with 10.
        assertEquals(10, AdManager.minUserClicks); // INTERSTITIAL_ADS_COUNT of the remote settings
        // Ten clicks only reach the tally, so no interstitial has been requested and none has
        // failed.
        for (int click = 1; click <= 10; click++) TestSupport.selectDrawerItem(main, R.id.nav_drawer_home);
        assertEquals(0, AdManager.adFailCount);
        // The eleventh click passes the tally and makes one request, which fails.
        TestSupport.selectDrawerItem(main, R.id.nav_drawer_home);
        assertEquals(1, AdManager.adFailCount);
        // Nine more clicks raise the failure count only to 5, not 10.
        for (int click = 12; click <= 20; click++) TestSupport.selectDrawerItem(main, R.id.nav_drawer_home);
        assertEquals(5, AdManager.adFailCount);
    }

    @Test
    public void interstitialIsDueOnlyPastMinUserClicksWhileEnabled() {
        // With the count equal to the minimum, an interstitial is not yet due; one
        // updateUserClicks call makes it due, and disabling interstitials overrides that.
        AdManager.minUserClicks = 12;
        AdManager.userClickCount = 12;
        assertFalse(AdManager.shouldShowInterstitial());
        AdManager.updateUserClicks();
        assertTrue(AdManager.shouldShowInterstitial());
        AdManager.interstitialEnabled = false;
        assertFalse(AdManager.shouldShowInterstitial());
    }
}
