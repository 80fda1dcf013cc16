/*
 * Activity that, once the platform's own onCreate setup has run, asks NSCrossPromo to display its
 * promo.
 */
package com.obleria.dulp;

import android.app.Activity;
import android.os.Bundle;

import com.syvonor.libs.NSCrossPromo;

public class AppActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NSCrossPromo.display(this);
	}
}
