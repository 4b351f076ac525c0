/*
 * Plays one chapter at a time as an Android service, either streaming each chapter's mp3 from a
 * server or playing a stored copy, and keeps a media notification, a media session and several
 * broadcast receivers in step with it. The current book and chapter live in PreferenceStore:
 * onStartCommand and the receivers read them, nextTrack and previousTrack write them, and
 * initPlayer builds a new MediaPlayer from them and calls prepareAsync. After that, onPrepared
 * sets prepared and startPlayback begins play. Notification buttons are PendingIntents back to
 * this service, so they arrive in onStartCommand and handleIntent, which forward them through the
 * session's transport controls to the session callback; broadcasts with the same action names
 * reach the receivers registered in onCreate. While audio plays, a background thread writes
 * duration and position to the store once a second until stopRequested is set, and audio focus,
 * phone calls and headphone unplugging pause or resume playback.
 */
package com.BelriTro.AudioBibleEsV2;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.media.session.MediaSessionManager;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v7.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class MediaPlayerService extends Service implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener {
    /**
     * Book titles indexed by the same book index as bookImageIds and chaptersPerBook;
     * updateNotification and updateMetadata index it directly, so a book index outside the array
     * throws.
     */
    String[] bookNames = App.getAppContext().getResources().getStringArray(R.array.Books_Array_2_zeroStarted);
    /**
     * Large-icon and album-art drawable for each book index, with 67 entries for indices 0 to 66;
     * index 0 holds 0 and several books share one drawable.
     */
    Integer[] bookImageIds = {0, R.drawable.gensis, R.drawable.moses, R.drawable.levi, R.drawable.nums, R.drawable.duetro,

            R.drawable.joshua, R.drawable.judges, R.drawable.ruth, R.drawable.sam1, R.drawable.sam2, R.drawable.kings, R.drawable.kings,
            R.drawable.chron, R.drawable.chron, R.drawable.ezra, R.drawable.nehamia,

            R.drawable.ester, R.drawable.job,
            R.drawable.psalms, R.drawable.proverbs_ecclesiastes, R.drawable.proverbs_ecclesiastes, R.drawable.songs, R.drawable.ishia, R.drawable.jermiah, R.drawable.lamenataion, R.drawable.ezkial, R.drawable.daniel,
            R.drawable.hosea, R.drawable.joel, R.drawable.duetro, R.drawable.obadiah, R.drawable.jonah, R.drawable.micah, R.drawable.nahum, R.drawable.habkok,
            R.drawable.zephan, R.drawable.taorah, R.drawable.zecharia, R.drawable.duetro,


            R.drawable.gospels, R.drawable.gospels, R.drawable.gospels, R.drawable.gospels,
            R.drawable.duetro,


            R.drawable.paul, R.drawable.paul, R.drawable.paul, R.drawable.paul, R.drawable.paul, R.drawable.paul, R.drawable.paul,
            R.drawable.paul, R.drawable.paul, R.drawable.paul, R.drawable.paul, R.drawable.paul, R.drawable.paul, R.drawable.paul,
            R.drawable.james, R.drawable.peter, R.drawable.peter, R.drawable.john, R.drawable.john, R.drawable.john, R.drawable.duetro, R.drawable.john};
    /**
     * Ends the one-second progress thread when set; pausePlayer, nextTrack, previousTrack and
     * onDestroy set it, and startPlayback and resumePlayback clear it just before starting a new
     * thread.
     */
    boolean stopRequested = false;
    private MediaPlayer mediaPlayer;
    private AudioManager audioManager;
    /**
     * Last paused position in milliseconds, as returned by getCurrentPosition; resumePlayback
     * seeks to the copy kept in PreferenceStore, not to this field.
     */
    private int savedPosition;
    /**
     * bookIndex is refreshed from PreferenceStore by initPlayer, onStartCommand and
     * playNewAudioReceiver, and updateMetadata reads it; chapterIndex is written only by
     * playNewAudioReceiver.
     */
    private int bookIndex, chapterIndex;
    private PreferenceStore prefs;
    /**
     * True only while playback is paused by a ringing or active call, so the return to idle
     * resumes just that kind of pause.
     */
    private boolean pausedByCall = false;
    private PhoneStateListener phoneStateListener;
    private File mediaFile;
    private TelephonyManager telephonyManager;
    private Runnable progressRunnable;
    /**
     * Static, so it is shared by every instance. handleIntent and pauseReceiver set it on a user
     * pause, resumePlayback clears it, and focus gain and the end of a call check it before
     * restarting audio.
     */
    public  static boolean userPaused;
    /**
     * Latest buffering percentage, 0 to 100, from onBufferingUpdate.
     */
    private int bufferPercent = 0;
    /**
     * Set by onPrepared and cleared by track changes and permanent focus loss. Play and pause
     * requests act only while it is true; otherwise they show a buffering or network message.
     */
    private boolean prepared = false;
    /**
     * Used only on Lollipop and later, where a non-null value marks that setupMediaSession has
     * already run.
     */
    private MediaSessionManager sessionManager;
    private MediaSessionCompat mediaSession;
    private MediaControllerCompat.TransportControls transportControls;


    public MediaPlayerService() {
    }

    public static final String ACTION_PLAY = "com.BelriTro.AudioBibleEsV2.ACTION_PLAY";
    public static final String ACTION_PAUSE = "com.BelriTro.AudioBibleEsV2.ACTION_PAUSE";
    public static final String ACTION_PREVIOUS = "com.BelriTro.AudioBibleEsV2.ACTION_PREVIOUS";
    public static final String ACTION_NEXT = "com.BelriTro.AudioBibleEsV2.ACTION_NEXT";
    public static final String ACTION_STOP = "com.BelriTro.AudioBibleEsV2.ACTION_STOP";
    public static final String ACTION_SEEK = "com.BelriTro.AudioBibleEsV2.ACTION_SEEK";

    public static final String NEXT_ACTION = "com.BelriTro.AudioBibleEsV2.BTS.next";
    public static final String PLAY_ACTION = "com.BelriTro.AudioBibleEsV2.BTS.play";
    public static final String PAUSE_ACTION = "com.BelriTro.AudioBibleEsV2.BTS.pause";
    public static final String PREPARED_ACTION = "com.BelriTro.AudioBibleEsV2.BTS.prepared";
    public static final String COMPLETED_ACTION = "com.BelriTro.AudioBibleEsV2.BTS.completed";

    /**
     * Chapter count for each book index, with 67 entries and 0 at index 0; nextTrack uses it as
     * the highest chapter number of each book.
     */
    private int[] chaptersPerBook = new int[]{0, 50, 40, 27, 36, 34,

            24, 21, 4, 31, 24, 22, 25, 29, 36, 10, 13, 10, 42,

            150, 31, 12, 8, 66, 52, 5, 48,

            12, 14, 3, 9, 1, 4, 7, 3, 3, 3, 2, 14, 4,

            28, 16, 24, 21, 28, 16, 16, 13,

            6, 6, 4, 4, 5, 3, 6, 4, 3,

            1, 13, 5, 5, 3, 5, 1, 1, 1,

            22};
    /**
     * Returned by onBind; LocalBinder.getService hands bound clients this service instance.
     */
    private final IBinder binder = new LocalBinder();

    /**
     * Maps code 0 to play, 1 to pause, 2 to next and 3 to previous, each as a PendingIntent that
     * restarts this service with that action, so a notification button ends up in onStartCommand
     * and handleIntent; any other code gives null.
     */
    private PendingIntent buildActionIntent(int action) {
        String rc = "";
        Intent intent = new Intent(this, MediaPlayerService.class);

        switch (action) {
            case 0:
                rc = "com.BelriTro.AudioBibleEsV2.ACTION_PLAY";
                break;
            case 1:
                rc = "com.BelriTro.AudioBibleEsV2.ACTION_PAUSE";
                break;
            case 2:
                rc = "com.BelriTro.AudioBibleEsV2.ACTION_NEXT";
                break;
            case 3:
                rc = "com.BelriTro.AudioBibleEsV2.ACTION_PREVIOUS";
                break;
            default:
                return null;
        }
        intent.setAction(rc);
        // The action code is also used as the request code, so each button has its own
        // PendingIntent.
        return PendingIntent.getService(this, action, intent, 0);

    }

    /**
     * Routes an action received through onStartCommand to the session's transport controls, whose
     * calls land in the callback built in setupMediaSession. Play and pause act only on a prepared
     * player; otherwise the user sees either a network error, when there is no network and no
     * stored file, or a still-buffering message.
     */
    private void handleIntent(Intent intent) {

        if (intent == null || intent.getAction() == null) return;
        String action = intent.getAction();

        if (action.equalsIgnoreCase(ACTION_PLAY)) {
            if (prepared) {
                transportControls.play();

            } else {
                // The empty branch means a network or a stored file is available, so the request
                // falls through to the buffering message; with neither, the network error is shown
                // and the method returns.
                if(App.isNetworkConnected()||mediaFile.exists()){

                }else{
                    App.showToast(getString(R.string.mediaPlayerNetworkErrorMessage));
                    return;
                }

                Toast.makeText(App.getAppContext(),R.string.Still_buffering,Toast.LENGTH_SHORT).show();
            }
        } else if (action.equalsIgnoreCase(ACTION_PAUSE)) {
            if (prepared) {
                transportControls.pause();
                // Recorded as a user pause so that focus gain and the end of a call do not restart
                // playback.
                userPaused = true;
            } else {
                if(App.isNetworkConnected()||mediaFile.exists()){

                }else{
                    App.showToast(getString(R.string.mediaPlayerNetworkErrorMessage));
                    return;
                }

                Toast.makeText(App.getAppContext(),R.string.Still_buffering,Toast.LENGTH_SHORT).show();
            }
        } else if (action.equalsIgnoreCase(ACTION_NEXT)) {
            // Cleared before skipping so that play and pause requests wait for the next chapter's
            // onPrepared.
            prepared = false;
            transportControls.skipToNext();
        } else if (action.equalsIgnoreCase(ACTION_PREVIOUS)) {
            prepared = false;
            transportControls.skipToPrevious();
        } else if (action.equalsIgnoreCase(ACTION_STOP)) {
            transportControls.stop();
        }
    }

    /**
     * Posts notification 101 with previous, play-or-pause and next buttons. PLAYING shows a pause
     * button wired to code 1, PAUSED shows a play button wired to code 0, and any other state,
     * including null, shows a pause icon with no PendingIntent.
     */
    private void updateNotification(PlaybackState state) {
        // The book index comes from PreferenceStore here, not from the bookIndex field, and it
        // picks both the title and the large icon.
        int icon, index = new PreferenceStore(getApplicationContext()).getBookIndex();

        PendingIntent playIntent = null;
        if (state == PlaybackState.PLAYING) {
            icon = android.R.drawable.ic_media_pause;
            playIntent = buildActionIntent(1);
        } else if (state == PlaybackState.PAUSED) {
            icon = android.R.drawable.ic_media_play;
            playIntent = buildActionIntent(0);
        } else {
            icon = android.R.drawable.ic_media_pause;
        }

        Bitmap albumArt = BitmapFactory.decodeResource(getResources(), bookImageIds[index]);

        // Compact-view indices 0, 1 and 2 refer to the three addAction calls below, in order:
        // previous, play or pause, and next. setOngoing keeps the notification up until
        // cancelNotification removes id 101.
        NotificationCompat.Builder builder = (NotificationCompat.Builder) new NotificationCompat.Builder(this)
                .setShowWhen(false)
                .setStyle(new NotificationCompat.MediaStyle()
                        .setMediaSession(mediaSession.getSessionToken())
                        .setShowActionsInCompactView(0, 1, 2)).setLargeIcon(albumArt)

                .setSmallIcon(R.drawable.notif)
                .setContentText(getString(R.string.Chapter)+" " + new PreferenceStore(getApplicationContext()).getAudioIndex())
                .setContentTitle(bookNames[index])
                .setContentInfo("")
                .setOngoing(true)
                .addAction(android.R.drawable.ic_media_previous, "com.BelriTro.AudioBibleEsV2.BTS.prev", buildActionIntent(3))
                .addAction(icon, "com.BelriTro.AudioBibleEsV2.BTS.pause", playIntent)
                .addAction(android.R.drawable.ic_media_next, "com.BelriTro.AudioBibleEsV2.BTS.next", buildActionIntent(2));

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Posting again with the same id replaces the notification in place.
        notificationManager.notify(101, builder.build());

    }

    /**
     * Publishes album art, book title and chapter to the media session. It reads the bookIndex
     * field, so callers refresh it first, as initPlayer does inside nextTrack and previousTrack,
     * and mediaSession must already exist.
     */
    private void updateMetadata() {
        Bitmap albumArt = BitmapFactory.decodeResource(getResources(), bookImageIds[bookIndex]);
        // ThumbnailUtils crops the art to a centred square of this size.
        int thumbnailSize = computeThumbnailSize(albumArt);
        Bitmap thumb = ThumbnailUtils.extractThumbnail(albumArt, thumbnailSize, thumbnailSize);
        // Set the info for the views that show in the notification panel.
        mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, thumb)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "2131689478" + (" " + new PreferenceStore(getApplicationContext()).getAudioIndex()))
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, bookNames[bookIndex])
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, "")
                .build());
    }

    /**
     * Also stores the AudioManager that abandonAudioFocus and onDestroy use. Focus is requested as
     * lasting focus on the music stream, and only GRANTED counts as success.
     */
    private boolean requestAudioFocus() {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Needs audioManager from requestAudioFocus; onDestroy checks it for null before calling this.
     */
    private boolean abandonAudioFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this);
    }

    /**
     * Builds a fresh MediaPlayer for the chapter stored in PreferenceStore and starts asynchronous
     * preparation; playback begins later, in onPrepared through startPlayback.
     */
    private void initPlayer() {

        // the player of the previous chapter is replaced: release it first
        if (mediaPlayer != null) mediaPlayer.release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnInfoListener(this);
        // reset leaves the new player idle, which is the state setDataSource requires; the
        // listeners set above stay attached.
        mediaPlayer.reset();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        PreferenceStore prefs = new PreferenceStore(getApplicationContext());
        // The stored chapter index is part of both the local file name and the server path, so the
        // store must be current before this method runs.
        int index = prefs.getAudioIndex();
        bookIndex = prefs.getBookIndex();
        try {

            // A stored chapter is looked up as <book>_<chapter>.mp3 in the app folder on external
            // storage, for example 1_3.mp3 for book 1, chapter 3; if that file exists it is played
            // instead of streaming.
            String path = Environment.getExternalStorageDirectory() + "/Android/Data/com.BelriTro.AudioBibleEsV2/" + bookIndex + "_" + index + ".mp3";
            mediaFile = new File(path);
            if (mediaFile.exists()) {
                mediaPlayer.setDataSource(path);
            } else {
                // Streamed chapters use the server base from resources, except book index 19,
                // which has its own base. Either base goes through App.transform and then gets
                // <book>/<chapter>.mp3 appended.
                String ServerPath = getString(R.string.media_uri);
                if (bookIndex == 19) {
                    ServerPath = "aHR0cHM6Ly9hcmNoaXZlLm9yZy9kb3dubG9hZC9zcGFpbg==";
                }
                ServerPath = App.transform(ServerPath);
                String pathData = ServerPath + bookIndex + "/" + index + ".mp3";
                mediaPlayer.setDataSource(pathData);
            }
        } catch (IOException e) {
            // If the data source cannot be set, the service stops and preparation never starts, so
            // prepared stays false.
            e.printStackTrace();
            stopSelf();
            return;
        }
        // The result arrives later, in onPrepared on success or in onError on failure.
        mediaPlayer.prepareAsync();
    }

    /**
     * Has only two states; updateNotification treats anything else, such as null, as its fallback
     * case.
     */
    public enum PlaybackState {PLAYING, PAUSED}

    /**
     * Starts a prepared player that is not yet playing, at the stored reading speed, and launches
     * the progress thread. onPrepared calls it, so it does nothing before preparation ends.
     */
    private void startPlayback() {

        if (!mediaPlayer.isPlaying() && prepared) {
            Log.d("Starting", "Starting");
            // setPlaybackParams exists only from Marshmallow (API 23), so older devices always
            // play at normal speed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(App.getReadingState().getPlaybackSpeed()));
            }
            mediaPlayer.start();
            stopRequested = false;
            prefs = new PreferenceStore(getApplicationContext());
            // Polls once a second and saves duration and position to PreferenceStore only while
            // audio plays, so a paused player leaves the stored position as it was. It ends when
            // stopRequested is set or mediaPlayer becomes null.
            progressRunnable = new Runnable() {
                @Override
                public void run() {

                    while (mediaPlayer != null) {

                        try {
                            if (stopRequested) {
                                return;
                            }
                            if (mediaPlayer != null) {
                                if (mediaPlayer.isPlaying()) {
                                    prefs.setDuration(mediaPlayer.getDuration());
                                    prefs.setPosition(mediaPlayer.getCurrentPosition());
                                }
                            }
                            Thread.sleep(1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                            System.out.println("interrupt exeption" + e);
                        }
                    }
                }
            };

            new Thread(progressRunnable).start();
        }
    }

    //stop completely
    private void stopPlayer() {
        // Stops only a playing player and does not release it; callers reset or release it
        // themselves.
        if (mediaPlayer == null) return;
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
    }

    //pauses and remembers the position
    private void pausePlayer() {
        // Does nothing unless audio is playing. Otherwise it pauses, ends the progress thread,
        // saves the position for resumePlayback and sends PAUSE_ACTION to listeners.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            stopRequested = true;
            savedPosition = mediaPlayer.getCurrentPosition();
            new PreferenceStore(getApplicationContext()).setPosition(savedPosition);
            Intent intent = new Intent(PAUSE_ACTION);
            sendBroadcast(intent);
        }
    }

    /**
     * Called by seekReceiver. It seeks to the stored position only while a prepared player is
     * playing, and only when that position is larger than bufferPercent, so a stored position of 0
     * never seeks.
     */
    private void seekToSavedPosition() {
        if (mediaPlayer != null && mediaPlayer.isPlaying() && this.prepared) {
            if (this.prefs.getPosition() > this.bufferPercent) {
                this.mediaPlayer.seekTo(this.prefs.getPosition());
            }
        }
    }

    /**
     * Continues a paused chapter from the stored position and broadcasts PLAY_ACTION; it does
     * nothing if audio is already playing. mediaPlayer must not be null when this is called.
     */
    private void resumePlayback() {
        userPaused = false;
        if (!mediaPlayer.isPlaying()) {

            final PreferenceStore prefs = new PreferenceStore(getApplicationContext());
            // Seeking before start makes playback continue from the position saved by pausePlayer
            // or by the progress thread.
            mediaPlayer.seekTo(prefs.getPosition());
            mediaPlayer.start();
            stopRequested = false;
            // Unlike startPlayback's thread, this one writes position without checking isPlaying;
            // pausePlayer ends it.
            progressRunnable = new Runnable() {
                @Override
                public void run() {
                    Log.d("run stopped ? = ", String.valueOf(stopRequested));
                    while (mediaPlayer != null) {

                        try {
                            Log.d("try stopped ? = ", String.valueOf(stopRequested));
                            if (stopRequested) {
                                Log.d(" if stopped ? = ", String.valueOf(stopRequested));
                                return;
                            }

                            prefs.setDuration(mediaPlayer.getDuration());
                            prefs.setPosition(mediaPlayer.getCurrentPosition());
                            Thread.sleep(1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                            System.out.println("interrupt exeption" + e);
                        }
                    }
                }
            };

            new Thread(progressRunnable).start();

            Intent intent = new Intent(PLAY_ACTION);
            sendBroadcast(intent);

        }

    }

    /**
     * Gain rebuilds a released player, or restarts a stopped one unless the user paused it, and
     * restores full volume after ducking. Transient loss pauses without pausePlayer, so userPaused
     * stays false and a later gain restarts play. Ducking drops the volume to a tenth.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // After a permanent loss the player is null; initPlayer creates a new one, and
                // onPrepared later starts it.
                if (mediaPlayer == null) initPlayer();
                else if (!mediaPlayer.isPlaying()) {
                    if (!userPaused) mediaPlayer.start();
                }
                mediaPlayer.setVolume(1.0f, 1.0f);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // On permanent loss the player is released and nulled, so it is no longer
                // prepared. Only a later focus gain or a new chapter rebuilds it.
                if (mediaPlayer.isPlaying()) mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
                prepared = false;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // A plain pause that neither saves the position nor broadcasts, so a later gain
                // can simply start again.
                if (mediaPlayer.isPlaying()) mediaPlayer.pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (mediaPlayer.isPlaying() && !userPaused) mediaPlayer.setVolume(0.1f, 0.1f);
                break;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        // Stored for seekToSavedPosition, which compares it with the stored position.
        bufferPercent = percent;
    }

    /**
     * At the end of a chapter, listeners receive COMPLETED_ACTION and nextTrack loads the
     * following chapter. updateMetadata runs afterwards because initPlayer inside nextTrack
     * refreshes bookIndex.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {

        Intent intent = new Intent(COMPLETED_ACTION);
        sendBroadcast(intent);

        nextTrack();
        updateMetadata();
    }

    /**
     * Registered for ACTION_AUDIO_BECOMING_NOISY, which is sent when output falls back to the
     * speaker, for example when headphones are unplugged; it pauses playback and shows the paused
     * notification.
     */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            pausePlayer();
            updateNotification(PlaybackState.PAUSED);
        }
    };

    /**
     * Registers the phone listener and eight receivers. onDestroy unregisters the same eight, and
     * the two lists must stay matched because unregistering a receiver that was never registered
     * throws.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        registerPhoneListener();
        registerNoisyReceiver();
        registerPlayNewAudioReceiver();
        registerNextReceiver();
        registerPauseReceiver();
        registerPreviousReceiver();
        registerStopReceiver();
        registerPlayReceiver();
        registerSeekReceiver();

    }

    /**
     * Ends the progress thread, stops and releases the player, gives up focus if it was requested,
     * releases the session, stops phone listening, removes notification 101 and unregisters every
     * receiver from onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopRequested = true;
        if (mediaPlayer != null) {
            stopPlayer();
            mediaPlayer.release();
        }
        if (audioManager != null) abandonAudioFocus();
        if (mediaSession != null) mediaSession.release();
        if (phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        cancelNotification();
        unregisterReceiver(noisyReceiver);
        unregisterReceiver(playNewAudioReceiver);
        unregisterReceiver(pauseReceiver);
        unregisterReceiver(nextReceiver);
        unregisterReceiver(previousReceiver);
        unregisterReceiver(stopReceiver);
        unregisterReceiver(playReceiver);
        unregisterReceiver(seekReceiver);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // The player is reset (stop is invalid in the error state) when the device is offline or
        // the chapter is not stored locally.
        boolean reset = !App.isNetworkConnected() || !mediaFile.exists();
        if (reset) {
            mediaPlayer.reset();
        }
        // Only these three error codes are logged, each together with its extra value; other codes
        // are not logged.
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                Log.d("MediaPlayer Error", "MEDIA ERROR NOT VALID FOR PROGRESSIVE PLAYBACK " + extra);
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                Log.d("MediaPlayer Error", "MEDIA ERROR SERVER DIED " + extra);
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                Log.d("MediaPlayer Error", "MEDIA ERROR UNKNOWN " + extra);
                break;
        }
        // After a reset the error is handled: onCompletion would mark the chapter read and advance.
        // Otherwise false tells MediaPlayer the error was not handled, so onCompletion is then
        // called, which broadcasts COMPLETED_ACTION and advances to the next chapter.
        return reset;
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int i, int i1) {
        // Returning false means no info event is handled here.
        return false;
    }

    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {
        // prepared is set before startPlayback because startPlayback starts only a prepared
        // player; PREPARED_ACTION then tells listeners the chapter is ready.
        Log.d("Ready", "Prepared");
        this.prepared = true;
        startPlayback();

        Intent intent = new Intent(PREPARED_ACTION);
        sendBroadcast(intent);
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
    }

    /**
     * Runs on every startService call, including those from notification buttons. The first start
     * on Lollipop and later, and every start on older versions, sets up the media session, builds
     * the player and posts the playing notification; each start then passes its action to
     * handleIntent.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        try {

            PreferenceStore prefs = new PreferenceStore(getApplicationContext());
            int index = prefs.getAudioIndex();
            bookIndex = prefs.getBookIndex();
            // -1 for either index means nothing has been chosen to play. stopSelf only requests
            // the stop, so the method returns here.
            if (bookIndex != -1 && index != -1) {
                Log.d("startcommadn book index", String.valueOf(bookIndex));
                Log.d("startcommnd audio index", String.valueOf(index));
            } else {
                stopSelf();
                return super.onStartCommand(intent, flags, startId);
            }
        } catch (NullPointerException nullPointerException) {
            stopSelf();
        }

        // If focus is not granted, the service is asked to stop.
        if (!requestAudioFocus()) {
            stopSelf();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // A non-null sessionManager means the session and player already exist, so a repeated
            // start only forwards its action.
            if (sessionManager != null) {
                handleIntent(intent);
                return super.onStartCommand(intent, flags, startId);
            }

            try {
                setupMediaSession();
                initPlayer();
            } catch (RemoteException e) {
                e.printStackTrace();
                stopSelf();
            }
            updateNotification(PlaybackState.PLAYING);
        } else {
            // Below Lollipop sessionManager is never set, so each start rebuilds the session and
            // creates a new player, and initPlayer releases the old one first.
            try {
                setupMediaSession();
                initPlayer();
            } catch (RemoteException e) {
                e.printStackTrace();
                stopSelf();
            }
            updateNotification(PlaybackState.PLAYING);
        }
        handleIntent(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Creates the media session whose callback holds the play, pause, skip and stop handling that
     * handleIntent reaches through transportControls. On Lollipop and later it returns early once
     * sessionManager is set, so the session is built only once.
     */
    private void setupMediaSession() throws RemoteException {


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (sessionManager != null) return;
            sessionManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
        }
        // Create a new MediaSession
        mediaSession = new MediaSessionCompat(getApplicationContext(), "AudioPlayer");
        //Get MediaSessions transport controls
        transportControls = mediaSession.getController().getTransportControls();
        //set MediaSession -> ready to receive media commands
        mediaSession.setActive(true);

        // Declares that the session takes transport commands such as play, pause and skip.
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        // Requires the mediaSession created just above and uses the bookIndex that onStartCommand
        // read.
        updateMetadata();

        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            //Changes to mediaSession through UI
            @Override
            public void onPlay() {
                super.onPlay();
                // Resumes only a prepared player; before preparation it shows the same network or
                // buffering message as handleIntent.
                if (prepared) {
                    resumePlayback();
                    updateNotification(PlaybackState.PLAYING);
                } else {
                    if (App.isNetworkConnected()||mediaFile.exists()) {


                    }else {
                        App.showToast(getString(R.string.mediaPlayerNetworkErrorMessage));
                        return;
                    }
                    Toast.makeText(App.getAppContext(), R.string.Still_buffering, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onSeekTo(long position) {
                // A session seek does nothing beyond the base call.
                super.onSeekTo(position);

            }

            @Override
            public void onPause() {
                super.onPause();

                // Unlike the pause in handleIntent, pausing through the session does not set
                // userPaused.
                if (prepared) {
                    pausePlayer();
                    updateNotification(PlaybackState.PAUSED);
                } else {
                    if (App.isNetworkConnected()||mediaFile.exists()) {

                    } else {
                        App.showToast(getString(R.string.mediaPlayerNetworkErrorMessage));
                        return;
                    }
                    Toast.makeText(App.getAppContext(), R.string.Still_buffering, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onSkipToNext() {
                super.onSkipToNext();
                // prepared is cleared first so that play and pause wait for the new chapter's
                // onPrepared; updateMetadata follows nextTrack because nextTrack's initPlayer
                // refreshes bookIndex.
                prepared = false;
                nextTrack();
                updateMetadata();
                updateNotification(PlaybackState.PLAYING);
            }

            @Override
            public void onSkipToPrevious() {
                // Follows the same order as onSkipToNext: clear prepared, change the chapter, then
                // refresh metadata and the notification.
                prepared = false;
                super.onSkipToPrevious();
                previousTrack();
                updateMetadata();
                updateNotification(PlaybackState.PLAYING);

            }

            @Override
            public void onStop() {
                super.onStop();
                // Removes the notification and asks the service to stop; the cleanup itself
                // happens in onDestroy.
                cancelNotification();
                stopSelf();


            }
        });

    }

    /**
     * Lets clients bound in the same process call the service directly.
     */
    public class LocalBinder extends Binder {
        public MediaPlayerService getService() {
            return MediaPlayerService.this;
        }
    }

    private void registerNoisyReceiver() {
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(noisyReceiver, filter);
    }

    /**
     * Pauses on a ringing or active call and resumes when the line goes idle, but only if the
     * pause came from a call and the user has not paused since.
     */
    private void registerPhoneListener() {
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                switch (state) {
                    case TelephonyManager.CALL_STATE_OFFHOOK:  //a call is dialing, active or on hold
                    case TelephonyManager.CALL_STATE_RINGING:
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            pausePlayer();
                            pausedByCall = true;
                        }
                        break;
                    case TelephonyManager.CALL_STATE_IDLE:  //no call activity
                        if (mediaPlayer != null) {
                            if (pausedByCall && !userPaused) {
                                pausedByCall = false;
                                resumePlayback();
                            }
                        }
                        break;
                }
            }
        };
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }


    /**
     * Advances to the next chapter of the same book and starts loading it. The chapter goes up by
     * one unless it is -1 or already the book's last, so book 1 chapter 49 becomes 50 while
     * chapter 50 stays 50; the book itself never changes.
     */
    private void nextTrack() {
        stopRequested = true;
        prepared = false;

        int book = new PreferenceStore(getApplicationContext()).getBookIndex();
        int chapter = new PreferenceStore(getApplicationContext()).getAudioIndex();


        if ((chapter != -1) && (chapter < chaptersPerBook[book])) {
            ++chapter;
        }

        // The new indices are saved before initPlayer, which reads the book and chapter back from
        // PreferenceStore.
        new PreferenceStore(getApplicationContext()).setLastPlayed(book, chapter);


        // Stops and resets the old player; initPlayer then releases it and builds a new one.
        stopPlayer();
        if (mediaPlayer != null) mediaPlayer.reset();
        // NEXT_ACTION and then PLAY_ACTION are broadcast before the new chapter starts loading.
        Intent nextIntent = new Intent(NEXT_ACTION);
        sendBroadcast(nextIntent);

        Intent intent = new Intent(PLAY_ACTION);
        sendBroadcast(intent);

        initPlayer();

    }

    /**
     * Moves back one chapter in the same book: chapter 3 becomes 2, while -1, 0 and 1 stay as they
     * are. The rest mirrors nextTrack, except that a prev broadcast replaces NEXT_ACTION.
     */
    private void previousTrack() {
        stopRequested = true;
        prepared = false;
        int book = new PreferenceStore(getApplicationContext()).getBookIndex();
        int chapter = new PreferenceStore(getApplicationContext()).getAudioIndex();


        if ((chapter != -1) && (chapter != 0) && (chapter != 1)) {
            --chapter;
        }
        new PreferenceStore(getApplicationContext()).setLastPlayed(book, chapter);


        stopPlayer();
        if (mediaPlayer != null) mediaPlayer.reset();
        Intent previousIntent = new Intent("com.BelriTro.AudioBibleEsV2.BTS.prev");
        sendBroadcast(previousIntent);

        Intent intent = new Intent(PLAY_ACTION);
        sendBroadcast(intent);

        initPlayer();


    }

    /**
     * Handles the PlayNewAudio broadcast by reloading from the stored book and chapter. A book
     * index up to 66 stays within the 67-entry book arrays, while -1 or an index above 66 stops
     * the service instead.
     */
    private BroadcastReceiver playNewAudioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            chapterIndex = new PreferenceStore(getApplicationContext()).getAudioIndex();

            bookIndex = new PreferenceStore(getApplicationContext()).getBookIndex();

            if (bookIndex != -1 && chapterIndex != -1 && bookIndex <= 66) {
                stopPlayer();
                if (mediaPlayer != null) mediaPlayer.reset();
                initPlayer();
                updateNotification(PlaybackState.PLAYING);
            } else {
                stopSelf();
            }
        }
    };

    private BroadcastReceiver nextReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // nextTrack clears prepared itself; unlike onSkipToNext, no updateMetadata call
            // follows.
            nextTrack();
            updateNotification(PlaybackState.PLAYING);

        }
    };
    private BroadcastReceiver seekReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Triggered by ACTION_SEEK; jumps to the stored position when seekToSavedPosition
            // allows it, then shows the playing notification.
            seekToSavedPosition();
            updateNotification(PlaybackState.PLAYING);
        }
    };


    private void registerSeekReceiver() {
        IntentFilter filter = new IntentFilter(ACTION_SEEK);
        registerReceiver(seekReceiver, filter);
    }

    private BroadcastReceiver previousReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            previousTrack();
            updateNotification(PlaybackState.PLAYING);
        }
    };
    private BroadcastReceiver pauseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignored until the player is prepared; after that the pause is recorded as a user
            // pause in userPaused.
            if (prepared) {
                pausePlayer();
                userPaused = true;
                updateNotification(PlaybackState.PAUSED);
            }
        }
    };
    private BroadcastReceiver playReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignored until the player is prepared; resumePlayback clears userPaused.
            if (prepared) {
                resumePlayback();
                updateNotification(PlaybackState.PLAYING);
            }
        }
    };
    private BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Stops the player and resets it to idle without releasing it, then reposts the
            // notification in its paused form.
            stopPlayer();
            if (mediaPlayer != null) mediaPlayer.reset();
            updateNotification(PlaybackState.PAUSED);
        }
    };


    private void registerPlayNewAudioReceiver() {
        // The action that a PlayNewAudio broadcast must carry to reach playNewAudioReceiver.
        IntentFilter filter = new IntentFilter("com.BelriTro.AudioBibleEsV2.PlayNewAudio");
        registerReceiver(playNewAudioReceiver, filter);
    }

    private void registerNextReceiver() {
        // The ACTION_* names serve two roles: broadcast filters here, and startService actions
        // handled by handleIntent.
        IntentFilter filter = new IntentFilter(ACTION_NEXT);
        registerReceiver(nextReceiver, filter);
    }

    private void registerPauseReceiver() {
        IntentFilter filter = new IntentFilter(ACTION_PAUSE);
        registerReceiver(pauseReceiver, filter);
    }

    private void registerPlayReceiver() {
        IntentFilter filter = new IntentFilter(ACTION_PLAY);
        registerReceiver(playReceiver, filter);
    }

    private void registerStopReceiver() {
        IntentFilter filter = new IntentFilter(ACTION_STOP);
        registerReceiver(stopReceiver, filter);
    }

    private void registerPreviousReceiver() {
        IntentFilter filter = new IntentFilter(ACTION_PREVIOUS);
        registerReceiver(previousReceiver, filter);
    }

    private void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Removes notification 101, the id updateNotification posts.
        notificationManager.cancel(101);
    }

    /**
     * Returns half the shorter side of the bitmap, used as the square thumbnail size: a 400 by 300
     * bitmap gives min(200, 150) = 150.
     */
    public int computeThumbnailSize(Bitmap albumArt) {
        int sizeWidth = albumArt.getWidth() / 2;
        int sizeHeight = albumArt.getHeight() / 2;
        return Math.min(sizeWidth, sizeHeight);


    }


}
