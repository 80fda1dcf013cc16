/*
 * Robolectric tests of NSCrossPromo on a device whose advertising ID comes from
 * ShadowAdvertisingIdClient. Each test displays the promo through the support helper, which waits
 * for the ID task and idles the main looper. It then inspects the WebViews in the activity's
 * window and calls the WebView's client by hand. The static shared instance and the shadow's
 * limitAdTracking flag outlive a test, so setUp resets both.
 */
package com.syvonor.libs;

import static com.syvonor.libs.NSCrossPromoTestSupport.PROMO_URL;
import static com.syvonor.libs.NSCrossPromoTestSupport.display;
import static com.syvonor.libs.NSCrossPromoTestSupport.overlay;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;

/** The promo on a device with Play services: its ID comes from ShadowAdvertisingIdClient. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAdvertisingIdClient.class, instrumentedPackages = "com.google.android.gms.ads.identifier")
public class NSCrossPromoTest {
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		NSCrossPromoTestSupport.forgetSharedInstance();
		ShadowAdvertisingIdClient.limitAdTracking = false;
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Shows the promo and requires exactly one overlay WebView for later steps to inspect or
	 * close.
	 */
	private WebView shownPromo() throws Exception {
		display(activity);
		List<WebView> overlay = overlay(activity);
		assertEquals(1, overlay.size());
		return overlay.get(0);
	}

	/**
	 * Robolectric's shadow records the client the promo installed, so tests can call its callbacks
	 * as if WebView fired them.
	 */
	private static WebViewClient client(WebView webView) {
		return shadowOf(webView).getWebViewClient();
	}

	@Test
	public void promoWithAdvertisingIdShowsOnEveryCall() throws Exception {
		WebView webView = shownPromo();
		assertEquals(PROMO_URL + ShadowAdvertisingIdClient.ID, shadowOf(webView).getLastLoadedUrl());
		// A second display while the promo is up must not stack another WebView.
		display(activity);
		assertEquals(1, overlay(activity).size());
		// The fetched ID is also kept in the library's preferences under this key.
		assertEquals(ShadowAdvertisingIdClient.ID, activity.getSharedPreferences("NSCrossPromo", Context.MODE_PRIVATE).getString("GoogleAdvertisingID", null));

		// True means the client consumed the close link; the overlay is removed at once and a
		// later display can show again.
		assertTrue(client(webView).shouldOverrideUrlLoading(webView, "close://"));
		assertTrue(overlay(activity).isEmpty());
		shownPromo();
	}

	@Test
	public void limitAdTrackingSendsNoAdIdentifier() throws Exception {
		ShadowAdvertisingIdClient.limitAdTracking = true;
		long nineHoursAgo = System.currentTimeMillis() - 9 * 60 * 60 * 1000L;
		// Backdating the last-shown time by nine hours puts this display past the eight-hour gap,
		// so the promo loads and its URL can be checked.
		activity.getSharedPreferences("NSCrossPromo", Context.MODE_PRIVATE).edit().putLong("NSCrossPromoTime", nineHoursAgo).commit();

		assertEquals(PROMO_URL + "00000000-0000-0000-0000-000000000000", shadowOf(shownPromo()).getLastLoadedUrl());
	}

	@Test
	public void promoLinkOpensTheStoreAndClosesOtherLinksLoadInPlace() throws Exception {
		WebView webView = shownPromo();
		// False hands ordinary links back to the WebView to load inside the overlay, which stays
		// open.
		assertFalse(client(webView).shouldOverrideUrlLoading(webView, "http://api.crosspromo.example/next"));
		assertEquals(1, overlay(activity).size());

		assertTrue(client(webView).shouldOverrideUrlLoading(webView, "nscrosspromo://com.example.game"));
		assertEquals(Uri.parse("market://details?id=com.example.game"), shadowOf(activity).getNextStartedActivity().getData());
		assertTrue(overlay(activity).isEmpty());
	}

	@Test
	public void promoLinkFallsBackToTheWebStoreWithoutAStoreApp() throws Exception {
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.game"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "com.example.browser";
		browser.activityInfo.name = "Browser";
		// Only the https store page resolves, and checkActivities makes startActivity fail for
		// intents with no match, so the market link is refused and the client must retry with the
		// web page.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
		shadowOf(activity.getApplication()).checkActivities(true);

		WebView webView = shownPromo();
		client(webView).shouldOverrideUrlLoading(webView, "nscrosspromo://com.example.game");
		assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void loadErrorsCloseThePromo() throws Exception {
		// The HTTP and SSL cases pass null or an empty handler, so closing must not depend on
		// their contents.
		List<BiConsumer<WebViewClient, WebView>> errors = Arrays.asList(
				(client, view) -> client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "host lookup", "http://api.crosspromo.example/"),
				(client, view) -> client.onReceivedHttpError(view, null, null),
				(client, view) -> client.onReceivedSslError(view, new SslErrorHandler() {}, null),
				(client, view) -> client.onTooManyRedirects(view, Message.obtain(new Handler(Looper.getMainLooper())), null));
		for (BiConsumer<WebViewClient, WebView> error : errors) {
			// Each pass needs a fresh promo because the previous error closed it.
			WebView webView = shownPromo();
			error.accept(client(webView), webView);
			assertTrue(overlay(activity).isEmpty());
		}
	}

	@Test
	public void finishedPageStaysAndAPageStillLoadingAfterSevenSecondsCloses() throws Exception {
		WebView webView = shownPromo();
		client(webView).onPageStarted(webView, shadowOf(webView).getLastLoadedUrl(), null);
		client(webView).onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
		Thread.sleep(7500);
		assertEquals(1, overlay(activity).size());

		client(webView).onPageStarted(webView, shadowOf(webView).getLastLoadedUrl(), null);
		// A load still pending past the seven-second limit has its close queued on the main
		// looper; idling the looper runs it.
		Thread.sleep(7500);
		assertEquals(1, overlay(activity).size());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(overlay(activity).isEmpty());
	}

	@Test
	public void aLaterActivityShowsThePromoInItsOwnWindow() throws Exception {
		ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
		activity = first.get();
		WebView firstPromo = shownPromo();
		client(firstPromo).shouldOverrideUrlLoading(firstPromo, "close://");
		// Unlike setUp, the shared instance is kept, so the next display reuses it after its
		// activity was destroyed.
		first.destroy();

		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The new WebView must be built on the new activity, not the destroyed one.
		assertSame(activity, shownPromo().getContext());
	}
}
