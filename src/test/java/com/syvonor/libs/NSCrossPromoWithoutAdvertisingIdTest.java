/*
 * Checks the eight-hour limit when no advertising ID can be read. The first display only records
 * the time, and a repeat within the window neither shows nor rewrites it. Once the stored time is
 * eight hours old, the promo loads with the zero ID and the time is refreshed.
 */
package com.syvonor.libs;

import static com.syvonor.libs.NSCrossPromoTestSupport.PROMO_URL;
import static com.syvonor.libs.NSCrossPromoTestSupport.display;
import static com.syvonor.libs.NSCrossPromoTestSupport.overlay;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The promo where Play services is unavailable, as on Robolectric's device: the real AdvertisingIdClient runs. */
@RunWith(RobolectricTestRunner.class)
public class NSCrossPromoWithoutAdvertisingIdTest {
	@Test
	public void showsAtMostOnceEveryEightHours() throws Exception {
		NSCrossPromoTestSupport.forgetSharedInstance();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SharedPreferences prefs = activity.getSharedPreferences("NSCrossPromo", Context.MODE_PRIVATE);

		// Taken before display so the recorded time is shown to come from this run.
		long before = System.currentTimeMillis();
		display(activity);
		assertTrue(overlay(activity).isEmpty());
		long recorded = prefs.getLong("NSCrossPromoTime", 0);
		assertTrue(recorded >= before);

		display(activity);
		assertTrue(overlay(activity).isEmpty());
		assertEquals(recorded, prefs.getLong("NSCrossPromoTime", 0));

		// A time exactly eight hours old already counts as due.
		long eightHoursAgo = System.currentTimeMillis() - 8 * 60 * 60 * 1000L;
		prefs.edit().putLong("NSCrossPromoTime", eightHoursAgo).commit();
		display(activity);
		assertEquals(1, overlay(activity).size());
		assertEquals(PROMO_URL + "00000000-0000-0000-0000-000000000000", shadowOf(overlay(activity).get(0)).getLastLoadedUrl());
		// Showing the promo stores a new time, restarting the eight-hour window.
		assertTrue(prefs.getLong("NSCrossPromoTime", 0) > eightHoursAgo);
	}
}
