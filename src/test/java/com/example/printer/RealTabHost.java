package com.example.printer;

import android.app.Activity;
import android.view.View;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Empty shadows that let the framework's own TabHost run, with real tab indicators; and an
 * activity whose current focus is its window's, as on a phone.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	/**
	 * Empty, so the framework's own TabSpec code runs and builds real tab indicators.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(Activity.class)
	public static class RealFocus extends ShadowActivity {
		@RealObject
		private Activity activity;

		@Implementation
		protected View getCurrentFocus() {
			// Taken from the window, so a focused view counts as focus, as it would on a phone.
			return activity.getWindow().getCurrentFocus();
		}
	}
}
