package com.syvonor.libs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/** What the tests share: a fresh NSCrossPromo per test, the wait for its GAID task, and the overlay. */
public final class NSCrossPromoTestSupport {
	/**
	 * The expected URL up to the ID; each test appends the ID it expects.
	 */
	public static final String PROMO_URL = "https://api.crosspromo.example/cross/crosspromo.php?package=com.obleria.dulp&gaid=";

	/** Forgets the previous test's shared instance, which holds that test's Activity. */
	public static void forgetSharedInstance() throws Exception {
		Field field = NSCrossPromo.class.getDeclaredField("sharedInstance");
		field.setAccessible(true);
		field.set(null, null);
	}

	public static void display(Context context) throws Exception {
		NSCrossPromo.display(context);
		awaitAdvertisingId();
	}

	/** Waits for the GAID task queued before it on AsyncTask's serial executor, then runs its onPostExecute. */
	public static void awaitAdvertisingId() throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs tasks one at a time in order, so this runs only after the GAID task
		// queued earlier.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		if (!done.await(30, TimeUnit.SECONDS))
			throw new AssertionError("GAID task did not finish");
		// onPostExecute is posted to the main looper, which Robolectric holds until it is idled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The promo WebViews added to the activity's window. */
	public static List<WebView> overlay(Activity activity) {
		ShadowWindowManagerImpl wm = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
		// The activity's own views are in this list too, so keep only WebViews.
		return wm.getViews().stream().filter(v -> v instanceof WebView).map(v -> (WebView) v).collect(Collectors.toList());
	}
}
