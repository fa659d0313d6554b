/*
 * Finishes as soon as it is created, so opening it leaves no screen behind.
 */
package com.android.dxtop.theme.carbon.glow;

import android.app.Activity;
import android.os.Bundle;

public class ThemeActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.drawable.theme);
		finish();
	}
}
