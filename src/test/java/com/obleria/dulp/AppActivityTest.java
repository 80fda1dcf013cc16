/*
 * Checks end to end that launching AppActivity puts exactly one promo WebView in its window,
 * loading the promo URL with the shadow's advertising ID. The shadow config makes
 * AdvertisingIdClient return a fixed ID, and the shared NSCrossPromo instance is cleared first so
 * no earlier test's activity is reused.
 */
package com.obleria.dulp;

import static com.syvonor.libs.NSCrossPromoTestSupport.PROMO_URL;
import static com.syvonor.libs.NSCrossPromoTestSupport.awaitAdvertisingId;
import static com.syvonor.libs.NSCrossPromoTestSupport.forgetSharedInstance;
import static com.syvonor.libs.NSCrossPromoTestSupport.overlay;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.syvonor.libs.ShadowAdvertisingIdClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAdvertisingIdClient.class, instrumentedPackages = "com.google.android.gms.ads.identifier")
public class AppActivityTest {
	@Test
	public void startingTheAppShowsTheCrossPromo() throws Exception {
		ShadowLog.stream = System.out;
		forgetSharedInstance();

		AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		// setup() runs onCreate, which queues the ID lookup; the overlay is only present after
		// that task ends and the main looper runs its result.
		awaitAdvertisingId();

		List<WebView> overlay = overlay(activity);
		assertEquals(1, overlay.size());
		assertEquals(PROMO_URL + ShadowAdvertisingIdClient.ID, shadowOf(overlay.get(0)).getLastLoadedUrl());
	}
}
