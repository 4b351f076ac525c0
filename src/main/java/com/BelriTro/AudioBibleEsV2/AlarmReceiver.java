/*
 * Posts the daily reading notification when the alarm broadcast arrives, and makes tapping it open
 * the Book activity at the referenced book and chapter. onReceive takes today's notification text
 * from the reading state and passes the part before the first "-" to putReferenceExtras. That
 * method parses the reference into a book title and chapter, and writes them as "index" and
 * "position" extras into the shared intent field. onReceive therefore has to create that intent
 * before calling it.
 */
package com.BelriTro.AudioBibleEsV2;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

public class AlarmReceiver extends BroadcastReceiver {
	/**
	 * Incremented after each notify, so later calls on the same instance post separate
	 * notifications instead of replacing the earlier one.
	 */
	private int notificationId = 99;
	private Intent intent;

	/**
	 * Read when the receiver is constructed, so App.getAppContext must already be set; App assigns
	 * it in attachBaseContext.
	 */
	String[] books = App.getAppContext().getResources().getStringArray(R.array.Books_Array);

	/**
	 * Example: "2 Kings 5" starts with '2', so it splits into ["2","Kings","5"], giving Title "2
	 * Kings" and position "5". The index extra is then that title's position in Books_Array plus
	 * one.
	 */
	private void putReferenceExtras(String reference) {
		String Title;
		String position;
		int numOfBook = -1;

		// Correct misspelled references
		if (reference.equals("Galations 1")) {
			reference = "Galatians 1";
		}

		if (reference.equals("1 Chronicles  27")) {
			reference = "1 Chronicles 27";
		}

		// The preset 22 applies only if no Books_Array entry equals the title; a match in the loop
		// below overwrites it.
		if (reference.contains(App.getAppContext().getResources().getString(R.string.Song))) {
			Title = App.getAppContext().getResources().getString(R.string.Song);
			numOfBook = 22;
			position = reference.split(" ")[1];
		}
		else if (reference.contains("\"")) {
			position = "1";
			if (reference.charAt(0) == '2')
			{
				Title = "";
				numOfBook = 62;
			}else if (reference.charAt(0)  == App.getAppContext().getResources().getString(R.string.Obadiah).toString().charAt(0)){
				Title = App.getAppContext().getResources().getString(R.string.Obadiah);
			} else if (reference.charAt(0)  == App.getAppContext().getResources().getString(R.string.Habakkuk).toString().charAt(0)){
				Title = App.getAppContext().getResources().getString(R.string.Habakkuk);
			} else if (reference.charAt(0)  == App.getAppContext().getResources().getString(R.string.Titus).toString().charAt(0)){
				Title = App.getAppContext().getResources().getString(R.string.Titus);
			}
			else {
				Title = "";
			}
		}
		else if (reference.charAt(0) == '1' || reference.charAt(0) == '2') {
			String[] newParts = reference.split(" ");
			position = newParts[2];
			Title = newParts[0]+" "+newParts[1];
		} else {
			String[] newParts = reference.split(" ");
			position = newParts[1];
			Title = newParts[0];
		}

		// The last matching entry wins, and without a match numOfBook keeps -1 or its preset,
		// giving index 0, 23 or 63.
		for (int i = 0; i<books.length;i++) {
			if (books[i].equals(Title)) {
				numOfBook = i;
			}
		}
		intent.putExtra("index", numOfBook + 1);
		// Integer.valueOf throws NumberFormatException if the chapter word is not numeric.
		intent.putExtra("position", Integer.valueOf(position));

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		long when = System.currentTimeMillis();
		NotificationManager notificationManager;
		NotificationCompat.Builder mBuilder;

		String ns = Context.NOTIFICATION_SERVICE;
		notificationManager = (NotificationManager) context.getSystemService(ns);

		/// open chapter code
		this.intent = new Intent(context, Book.class);
		String notification =  App.getReadingState().getTodayNotif();
		// Only the text before the first "-" is parsed, while the content text below shows the
		// whole string.
		String notificationReference = notification.split("-")[0];
		putReferenceExtras(notificationReference);
		this.intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		this.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// addParentStack puts Book's declared parent beneath it, so Back from the opened chapter
		// goes to that parent.
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(App.getAppContext());
		stackBuilder.addParentStack(Book.class);
		stackBuilder.addNextIntent(this.intent);
		Intent mainActivityIntent = new Intent(context, MainActivity.class);
		mainActivityIntent
			.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// With request code 0 and FLAG_UPDATE_CURRENT, an existing matching PendingIntent keeps
		// its identity but takes these new extras.
		PendingIntent contentIntent = stackBuilder.getPendingIntent(0,
			PendingIntent.FLAG_UPDATE_CURRENT);

		// Build notification
		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Bitmap bm = BitmapFactory.decodeResource(App.getAppContext().getResources(), R.drawable.daniel);

		// The vibrate pattern alternates wait and vibrate durations of 500 ms each.
		mBuilder = new NotificationCompat.Builder(context)
			.setSmallIcon(R.drawable.notif)
			.setContentTitle( App.getAppContext().getString(R.string.Bible_Notification_Title))
			.setLargeIcon(bm)
			.setContentText( App.getAppContext().getString(R.string.Notification_line2) + " " +  App.getReadingState().getTodayNotif())
			.setSound(alarmSound)
			.setAutoCancel(true)
			.setWhen(when)
			.setContentIntent(contentIntent)
			.setVibrate(new long[] { 500, 500, 500, 500, 500	});
		notificationManager.notify(notificationId, mBuilder.build());
		notificationId++;
	}
}
