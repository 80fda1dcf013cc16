package com.syvonor.libs;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Test shadow of Google Play services' AdvertisingIdClient: plays a device that has Play services. */
@Implements(AdvertisingIdClient.class)
public class ShadowAdvertisingIdClient {
	public static final String ID = "38400000-8cf0-11bd-b23e-10b96e40000d";
	/**
	 * Static and package-private so tests here can set it; each test must reset it.
	 */
	static boolean limitAdTracking;

	/**
	 * Answers every lookup at once with ID and the current limitAdTracking flag.
	 */
	@Implementation
	protected static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
		return new AdvertisingIdClient.Info(ID, limitAdTracking);
	}
}
