/*
 * Creates a notification builder filled from a media session's current metadata description:
 * title, subtitle, description and large icon. Tapping the notification opens the session's
 * activity, and dismissing it sends a stop media-button intent. The builder is returned unbuilt so
 * more settings can be added to it.
 */
package com.BelriTro.AudioBibleEsV2;

import android.content.Context;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.NotificationCompat;

/**
 * Builds a notification from the media session's current metadata.
 */
public class MediaNotificationBuilder {

    public static NotificationCompat.Builder buildNotification(
            Context context,
            MediaSessionCompat mediaController) {

        MediaControllerCompat mediaControllerCompat = mediaController.getController();

        // The session must already have metadata set, because the description is read straight off
        // getMetadata.
        MediaDescriptionCompat mediaMetadataCompat = mediaControllerCompat.getMetadata().getDescription();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        // Dismissing the notification sends a media button intent for the stop action. Public
        // visibility shows the content
        // on the lock screen.
        builder.setContentTitle(mediaMetadataCompat.getTitle())
                .setContentText(mediaMetadataCompat.getSubtitle())
                .setSubText(mediaMetadataCompat.getDescription())
                .setLargeIcon(mediaMetadataCompat.getIconBitmap())
                .setContentIntent(mediaControllerCompat.getSessionActivity())
                .setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // Only content, intents and visibility are set here; the small icon, actions and style are
        // not.
        return builder;
    }
}
