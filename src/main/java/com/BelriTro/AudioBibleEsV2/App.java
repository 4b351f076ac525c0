/*
 * Application subclass that holds process-wide static state: the app context, the PreferenceStore,
 * the current toast and an ad call counter. It also provides helpers for the daily alarm,
 * connectivity checks, toasts, ad pacing, a Facebook view intent and Base64 decoding.
 * scheduleDailyAlarm and cancelAlarm build equal broadcast PendingIntents (AlarmReceiver, request
 * code 1), so cancelling matches the scheduled alarm. The static getters return null until
 * attachBaseContext and onCreate have run.
 */
package com.BelriTro.AudioBibleEsV2;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.Toast;

import java.util.Calendar;

public class App extends Application {
	/**
	 * Kept so showToast can cancel the previous toast before showing a new one.
	 */
	private static Toast toast;

	private static Context appContext;

	/**
	 * Assigned in onCreate, so it is null for code that runs before that.
	 */
	public static PreferenceStore readingState;

	private static int adCounter = 0;

	public static Context getAppContext() {
		return appContext;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Available as soon as the application is attached: a host that creates the manifest's
		// receivers before onCreate (Robolectric does) still finds the context.
		appContext = base;
	}

	@Override
	public void onCreate(){
		super.onCreate();

		// Replaces the base context stored in attachBaseContext with the application context.
		appContext = this.getApplicationContext();

		// The downloader must be initialized before the preference store is created
		com.liulishuo.filedownloader.FileDownloader.setup(this.getApplicationContext());

		// Create preference store handler
		readingState = new PreferenceStore(this.getApplicationContext());
	}

	/**
	 * If the Facebook app is installed and enabled, this returns a facewebmodal URI, or a page URI
	 * when versionCode is at least 3002850. If the app is disabled or not installed, it falls back
	 * to the plain web URL.
	 */
	public static Intent createFacebookIntent(PackageManager pm, String fbUrl) {
		Uri uri = Uri.parse("fb://facewebmodal/f?href=" + fbUrl);
		try {
			ApplicationInfo applicationInfo = pm.getApplicationInfo("com.facebook.katana", 0);
			PackageInfo packageInfo = pm.getPackageInfo("com.facebook.katana", 0);
			int versionCode = packageInfo.versionCode;
			if (applicationInfo.enabled) {
				uri = Uri.parse("fb://facewebmodal/f?href=" + fbUrl);
				if (versionCode >= 3002850) {
					uri = Uri.parse("fb://page/100000000000000");
				}

			} else {
				uri = Uri.parse(fbUrl);
			}
		} catch (PackageManager.NameNotFoundException ignored) {
			uri = Uri.parse(fbUrl);
		}

		return new Intent(Intent.ACTION_VIEW, uri);
	}

	/**
	 * Decodes Base64 bytes and builds the String with the platform default charset.
	 */
	public static String transform(String in) {
		byte[] decodedString = Base64Codec.decode(in.getBytes());
		return new String(decodedString);
	}

	/**
	 * Example: called at 21:00 with (8, 0, 0), today's 08:00 is already past, so the first alarm
	 * fires tomorrow at 08:00.
	 */
	public static void scheduleDailyAlarm(int hour, int min, int second)
	{
		Calendar startTime = Calendar.getInstance();
		startTime.set(Calendar.HOUR_OF_DAY, hour);
		startTime.set(Calendar.MINUTE, min);
		startTime.set(Calendar.SECOND, second);

		Calendar currentDate = Calendar.getInstance();
		if(startTime.before(currentDate)) {
			startTime.add(Calendar.DATE, 1);
		}
		showToast(appContext.getString(R.string.Alarm_settoDate_Toast) + startTime.getTime().toString());
		Intent receiverIntent = new Intent(appContext, AlarmReceiver.class);
		// Rescheduling with an equal PendingIntent makes AlarmManager replace the earlier alarm
		// instead of adding a second one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, 1, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager)appContext.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP wakes the device at wall-clock time, and the alarm then repeats every
		// INTERVAL_DAY.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, startTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);

	}


	/**
	 * Tries to show the ad on every fifth call. Calls 1 to 4 return early, and the fifth resets
	 * the counter even if the ad is not loaded, so that turn is skipped.
	 */
	public static void maybeShowAd(com.google.android.gms.ads.InterstitialAd interstitialAd){
		adCounter++;
		if (adCounter < 5){
			return;
		}
		adCounter = 0;
		showAdIfLoaded(interstitialAd);
	}

	private static void showAdIfLoaded(com.google.android.gms.ads.InterstitialAd interstitialAd) {
		if(interstitialAd.isLoaded()) {
			interstitialAd.show();
		}
	}

	/**
	 * Must build the same component and request code as scheduleDailyAlarm for cancel to match the
	 * alarm.
	 */
	public static void cancelAlarm() {
		AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(appContext, AlarmReceiver.class);
		PendingIntent alarmPendIntent = PendingIntent.getBroadcast(appContext, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.cancel(alarmPendIntent);
	}

	public static boolean isNetworkConnected () {
		ConnectivityManager connManager = (ConnectivityManager) getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

		// getActiveNetworkInfo returns null when there is no active network, so that case reports
		// false.
		return (networkInfo != null && networkInfo.isConnected());
	}

	public static void showToast(String text) {
		if(toast != null) {
			toast.cancel();
			toast = null;
		}
		toast = Toast.makeText(getAppContext(), text, Toast.LENGTH_LONG);
		toast.show();
	}

	public static PreferenceStore getReadingState() {
		return readingState;
	}
}
