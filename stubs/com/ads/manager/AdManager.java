/*
 * Stand-in for the outside ad SDK's AdManager, which no registry serves. It shows no real ads:
 * the splash layout for a moment, a plain dialog in place of an ad, and Back closes the game.
 */
package com.ads.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

public class AdManager {

	private static final long SPLASH_MILLIS = 1500;

	private final Activity activity;
	private final int splashLayoutId;

	public AdManager(Activity activity, String appId, Bundle savedInstanceState, int splashLayoutId) {
		this.activity = activity;
		this.splashLayoutId = splashLayoutId;
	}

	public void showSplash() {
		final View splash = activity.getLayoutInflater().inflate(splashLayoutId, null);
		activity.addContentView(splash, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		splash.postDelayed(new Runnable() {
			@Override
			public void run() {
				((ViewGroup) splash.getParent()).removeView(splash);
			}
		}, SPLASH_MILLIS);
	}

	public void showAd() {
		new AlertDialog.Builder(activity)
				.setMessage("Ad")
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	public void onBackPressed() {
		activity.finish();
	}
}
