package com.syvonor.libs;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/******************************************************************************
 * NSCrossPromo - Cross Promotional library for Android. Displays a promo page
 * in a webview overlay.
 *
 * Features:
 * 	- Sends the Google Advertising ID with the request.
 * 	- Without an Advertising ID, displays at most once every 8 hrs.
 * 	- Redirects users to Google Play.
 *  
 ******************************************************************************/

public class NSCrossPromo {
	private static final String TAG = "NSCrossPromo";
	private static NSCrossPromo sharedInstance = null;

	private static String BaseURLString = "https://api.crosspromo.example/cross/crosspromo.php";           // Represents the URL to load. URL is fixed.
	private static String NoAdIdentifier = "00000000-0000-0000-0000-000000000000";   // No Ad Identifier - used with URL parameter gaid when no advertising ID is available.
	private static String DateLastDisplayedKey = "NSCrossPromoTime";              // Date last displayed key to persist time ad was displayed.
	private static String GAIDKey = "GoogleAdvertisingID";                          // Google Advertising ID key to persist GAID



	private Context mContext;
	private WebView webView;                                      // Webview to load URL and display cross promo image.
	private Timer crossPromoCancellationTimer;                    // Timer used to cancel loading of webview after 7 seconds when trying to request ad and did not receive, which may happen from HTTP errors.
	private boolean isWebViewAdded = false;                               // Flag indicating if webview has been added, so it is only removed when it was added.
	private boolean isTaskRunning = false;                               // Flag indicating if the Advertising ID task is running.


	NSCrossPromo(Context context) {
		mContext=context;
		webView = new WebView(mContext);
		webView.setWebViewClient(webViewClient);
	}
	
	
	/**
	 * Call this on the main thread. The constructor creates a WebView, and AsyncTask.execute()
	 * must be started from the UI thread.
	 */
	public static void display(Context context) {
		// Instances are compared by Context reference, so a different Context object gets a fresh
		// instance with its own WebView and flags.
		if (sharedInstance == null || sharedInstance.mContext != context)
		    sharedInstance = new NSCrossPromo(context);
		
		sharedInstance.requestDisplay();
	}
	
	
	private void requestDisplay() {
        requestGoogleAdID();
	}

	
	

	// ====================================================================================================
	// Private / Member functions 
	// ====================================================================================================

	/**
	 * Cancels the loading of the request if taking to long. Irregardless whether page retrieved.
	 *
	 */
	private void cancelLoading() {
		close();
	}

	/**
	 * Calls the method to display ad inside a modal window over the whole page.
	 */
	private void display() {
		// Bail if the overlay is already shown
		if (isWebViewAdded)
			return;

		String adUrl = getAdUrl();

		// Bail if url is null
		if (adUrl == null) {
			Log.e(TAG, "Unable to create adURL");
			return;
		}
			
		Log.d(TAG, "CrossURL: " + adUrl);

		// Get the GAID. This has already been from the AsyncTask.
		String gaid = getGAID();
        // Without an advertising ID, the overlay is rate-limited. The first call with no stored
        // timestamp only saves the time and shows nothing. After that, a call shows the overlay
        // only once 8 hours have passed since the saved time. Example: saved at T, a call at T+7h
        // is skipped and T is kept; a call at T+8h saves T+8h and shows.
        if (gaid.equalsIgnoreCase(NoAdIdentifier)) {
            //
            // 1) Don't display logic - Google Advertising ID may have been revoked by user. In this case we only display once every 8 hours.
            //

            // Get the current timestamp - AS milliseconds.
            Date dateNow = new Date();

            // Get the date last displayed - AS milliseconds.
            long dateLastTimestamp = getLongFromSharedPreference(DateLastDisplayedKey, 0);

            // Get the difference between today and the date when the ad was last displayed.
            long timestampDifference = dateNow.getTime() - dateLastTimestamp;


            // If its 0 then it needs to be set
            if (dateLastTimestamp != 0) {
                // '8 hrs difference' = difference 8hrs = milliseconds * seconds * minutes * hours
                // milliseconds = 1; seconds = 1000; minutes = seconds*60; hours = minutes*60
                long eighthours = 1 * 1000 * 60 * 60 * 8;

                // If the difference between when the ad was displayed and when its displayed now 
                // is less than 8hrs then 8 hours have not gone by and NO AD should be displayed.
                if (timestampDifference < eighthours) {
                    // Returns before the timestamp is saved, so the 8-hour window keeps counting
                    // from the last saved time rather than from this attempt.
                    return;
                }
            }


            // Save the current date.
            putLongToSharedPreference(DateLastDisplayedKey, dateNow.getTime());

            // The first time only the date is saved; an ad is shown once 8 hours or more have gone by.
            if (dateLastTimestamp == 0) {
                return;
            }
        }

		// Log the URL
		Log.d(TAG, "Retrieved URL - " + adUrl);

		// Load the URL
		webView.loadUrl(adUrl);

		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		// TYPE_APPLICATION windows need a window token, so the Context passed to display() should
		// be an Activity. openAppstore() also starts activities without FLAG_ACTIVITY_NEW_TASK.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
		            WindowManager.LayoutParams.TYPE_APPLICATION,
		            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
		            PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.CENTER;
		wm.addView(webView, params);
		
		// The flag is set only after addView returns, so a failed add leaves it false and close()
		// skips removeView.
		isWebViewAdded = true;
	}


	private String getAdUrl() {
		// Get the package information
		String packageInfo = getPackageInfo();
        if (packageInfo == null) {
            Log.e(TAG, "Unable to get package name.");
            return null;
        }

        // Get the GAID
        String gaid = getGAID();
		// Values are not URL-encoded. Package names and the UUID-form identifier contain only
		// characters legal in a query string.
		return String.format("%s?package=%s&gaid=%s", BaseURLString, packageInfo, gaid);
	}


	/**
	 * Returns the package name of the application as specified in the Manifest.
	 *
	 * @return Package name of the application as reported by Android
	 */
	private String getPackageInfo() {
		return mContext.getPackageName();
	}


	/**
	 * Returns the stored Google Advertising ID.
	 *
	 * @return String - Google Advertising ID or the no ad identifier
	 */
	private String getGAID() {
        return getStringFromSharedPreference(GAIDKey, NoAdIdentifier);
	}


	/**
	 * Getting Google Advertising ID (GAID)
	 */
    private void requestGoogleAdID() {
        // Get Google Advertising ID in background thread.
        if (!isTaskRunning) {
            // The flag is set in onPreExecute and cleared in onPostExecute, so calls made while a
            // lookup is pending are dropped, not queued.
            new GetGAIDAysncTask().execute();
        }
    }
	
	private void close() {
        // removeView is called only for an attached view, because WindowManager rejects removing a
        // view it does not hold. close() can therefore be called repeatedly from every error
        // callback.
        if (isWebViewAdded) {
        	WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        	wm.removeView(webView);
		}
		isWebViewAdded = false;

		// Cancel the timer.
        if (crossPromoCancellationTimer != null)
            crossPromoCancellationTimer.cancel();
	}

    // ====================================================================================================
    // Web view client
    // ====================================================================================================

    WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // Start / Create the timer, if it exists then cancel and create a new one.
            if (crossPromoCancellationTimer != null)
                crossPromoCancellationTimer.cancel();

            crossPromoCancellationTimer = new Timer();
            // The timer restarts on every page start, including redirects. The overlay closes if
            // the page has not finished 7000 ms after the latest start. TimerTask runs on the
            // Timer's thread, so the close is posted to the main looper.
            crossPromoCancellationTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Close on the UI thread, which owns the view.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            cancelLoading();
                        }
                    });
                }
            }, 7 * 1000);
        }

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			boolean isOverriden = true;

			// Check for Appstore URL
			if (url.startsWith("nscrosspromo")) {

				// Get the App ID
				String appID = url.substring("nscrosspromo://".length());

				// Send user to Google Play
				openAppstore(appID);

				// Close the Window
				close();

			} else if (url.startsWith("close")) {

				Log.d(TAG, "Nothing to show.");
				// Close the Window
				close();

			// Everything else run it.
			} else {
				// Any other URL gets the default handling, so the WebView loads it in place.
				isOverriden = super.shouldOverrideUrlLoading(view, url);
            }

			return isOverriden;
		}

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            close();
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // This callback fires for any HTTP error status, including subresources, and each one
            // closes the overlay.
            super.onReceivedHttpError(view, request, errorResponse);
            close();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            close();
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The default implementation cancels the load, and the overlay is then removed.
            super.onReceivedSslError(view, handler, error);
            close();
        }

        @Override
        public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
            super.onTooManyRedirects(view, cancelMsg, continueMsg);
            close();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Once the page finishes, only a close link, a store link or an error removes the
            // overlay.
            crossPromoCancellationTimer.cancel();
        }
    };



    // ====================================================================================================
    // Async Task for Google Advertising Identifier
    // ====================================================================================================

    private class GetGAIDAysncTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isTaskRunning = true;
        }

        @Override
        protected String doInBackground(Void... params) {
            AdvertisingIdClient.Info adInfo = null;
            try {
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            String advertId = null;
            try {
                // If the lookup above threw, adInfo is still null. The call here throws and is
                // caught, so advertId stays null.
                if (adInfo.isLimitAdTrackingEnabled()){
                    // Ad tracking is limited
                    advertId = null;
                }else{
                    advertId = adInfo.getId();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return advertId;

        }

        @Override
        protected void onPostExecute(String result) {
            // Cleared before display() so that a later call can start a new lookup.
            isTaskRunning = false;
            // A null result means either limit-ad-tracking is on or the lookup failed. It is
            // stored as NoAdIdentifier, which puts display() on the throttled path.
            String gaid = result == null ? NoAdIdentifier : result;
            putStringToSharedPreference(GAIDKey, gaid);

            // After getting the AD Identifiier. We call display to do all the logic and potential to display an ad.
            display();
        }

    }

	
	private void openAppstore(String appPackageName) {
	    try {
	        // The market: scheme is tried first. If no app handles it, the browser store URL is
	        // used.
	        mContext.startActivity(new Intent(Intent.ACTION_VIEW, 
	        		Uri.parse("market://details?id=" + appPackageName)));
	    } catch (ActivityNotFoundException anfe) {
	        mContext.startActivity(new Intent(Intent.ACTION_VIEW, 
	        		Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
	    }
	}
	
	
	
	// ====================================================================================================
	// Convenience methods to store and retrieve objects from the Shared Preferences
	// ====================================================================================================

	private String getStringFromSharedPreference(String key, String defaultValue) {
		return  mContext.getSharedPreferences("NSCrossPromo", Context.MODE_PRIVATE).getString(key, defaultValue);
	}

	private void putStringToSharedPreference(String key, String value) {
        // commit() writes synchronously on the calling thread. All four helpers share the private
        // "NSCrossPromo" preferences file.
        mContext.getSharedPreferences("NSCrossPromo", Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	private long getLongFromSharedPreference(String key, long defaultValue) {
		return  mContext.getSharedPreferences("NSCrossPromo", Context.MODE_PRIVATE).getLong(key, defaultValue);
	}

	private void putLongToSharedPreference(String key, long value) {
        mContext.getSharedPreferences("NSCrossPromo", Context.MODE_PRIVATE).edit().putLong(key, value).commit();
	}

}
