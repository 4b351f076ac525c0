/*
 * Drives chapter playback through the real screens. Each test registers stream durations with
 * ShadowMediaPlayer, opens a book card from MainActivity, starts Book from the recorded intent and
 * presses the player dialog's buttons. Meanwhile MediaPlayerService runs under a ServiceController
 * kept in a field. NativePlayer keeps playback parameters, SessionService records the session's
 * callback and handler, and Controls posts transport commands to that callback on that handler.
 * After each action, settle lets a second pass and waits for Book's worker threads and the main
 * looper to go quiet, so the asserts see finished work; the @After method destroys whatever
 * service a test left running.
 */
package com.BelriTro.AudioBibleEsV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;

/**
 * Chapter audio as a user plays it: MainActivity -> card -> Book -> play -> player dialog. The host's
 * part: native graphics (the service parcels album art), the native player's playback parameters,
 * the system's media session service, creating and binding the service, the streams' media info.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {AudioTest.NativePlayer.class, AudioTest.SessionService.class, AudioTest.Controls.class})
@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    // Base of every stream; a source is the book number, a slash and the chapter number plus .mp3
    // under it, so card 7's second chapter is MEDIA + "8/2.mp3".
    private static final String MEDIA = "http://127.0.0.1:8800/";
    private final Application app = RuntimeEnvironment.getApplication();
    // book and reader are set by open and service by play; service stays null in tests that never
    // play, which the @After check allows for.
    private Book book;
    private ActivityController<Book> reader;
    private ServiceController<MediaPlayerService> service;

    /** The device's native player keeps playback parameters; Robolectric's returns none. */
    @Implements(MediaPlayer.class)
    public static class NativePlayer extends ShadowMediaPlayer {
        /**
         * Starts with default parameters, so a read before any write never returns null.
         */
        private PlaybackParams params = new PlaybackParams();

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return params;
        }

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            this.params = params;
        }
    }

    /** The system's media session service: it hands a controller's commands to the session's callback. */
    @Implements(MediaSession.class)
    public static class SessionService extends ShadowMediaSession {
        /**
         * Static so that Controls, which has no reference to the session, can reach them. Each
         * setCallback overwrites both, so only the latest session receives commands. Releasing the
         * session sets the callback back to null through this method.
         */
        static MediaSession.Callback callback;
        static Handler handler;

        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            SessionService.callback = callback;
            SessionService.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
        }
    }

    // Each command is posted rather than called, so the callback runs only when the handler's
    // looper is idled, as settle does.
    @Implements(MediaController.TransportControls.class)
    public static class Controls {
        @Implementation
        protected void play() {
            dispatch("onPlay");
        }

        @Implementation
        protected void pause() {
            dispatch("onPause");
        }

        @Implementation
        protected void skipToNext() {
            dispatch("onSkipToNext");
        }

        @Implementation
        protected void skipToPrevious() {
            dispatch("onSkipToPrevious");
        }

        private static void dispatch(final String method) {
            SessionService.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The callback method is looked up by name and called without arguments.
                    ReflectionHelpers.callInstanceMethod(SessionService.callback, method);
                }
            });
        }
    }

    @Before
    public void freshProcess() {
        // userPaused is static, so it would carry over between tests in the same process; clearing
        // it gives each test a fresh start.
        MediaPlayerService.userPaused = false;
    }

    @After
    public void destroyService() {
        // Android destroys the stopped service; this also ends its progress threads.
        if (service != null) {
            service.destroy();
        }
    }

    // Registers every stream before launching MainActivity through Host.launchInstalled. It then
    // scrolls the card into view so it has a laid-out view to click, and starts Book with setup
    // from the intent that click recorded.
    private void open(int card, String... streams) {
        for (String stream : streams) {
            media(stream, 60000);
        }
        MainActivity main = Host.launchInstalled();
        OldTestamentFragment.recyclerView.scrollToPosition(card);
        // Idling lays out the list after the scroll; without it findViewByPosition can return
        // null.
        Host.idle();
        OldTestamentFragment.recyclerView.getLayoutManager().findViewByPosition(card).findViewById(R.id.img).performClick();
        reader = Robolectric.buildActivity(Book.class, shadowOf(main).getNextStartedActivity()).setup();
        book = reader.get();
    }

    /** Registers a chapter's audio with the shadow player: it prepares in half a second. */
    private static void media(String source, int duration) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(duration, 500));
    }

    /** The play button opens the player dialog; then one of its buttons is pressed. */
    private void press(int button) {
        book.findViewById(R.id.play).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView().findViewById(button).performClick();
    }

    /** The first press of play; the host creates and binds the service Book starts, then starts it. */
    private void play() {
        // The service is created before the press so its binder can be registered for bindService;
        // Book's bind then connects to this instance.
        service = Robolectric.buildService(MediaPlayerService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayerService.class), service.get().onBind(null));
        press(R.id.btn_play);
        assertEquals("Cargando el audio…", ShadowToast.getTextOfLatestToast());
        // Book must have asked to start the service; the intent it sent is delivered next, with
        // start id 1.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MediaPlayerService.class.getName(), started.getComponent().getClassName());
        service.withIntent(started).startCommand(0, 1);
        settle();
    }

    /**
     * A second passes, then the main looper runs until the threads Book's receivers start have
     * posted their work back and it has run.
     */
    private static void settle() {
        Host.idle();
        // The wait is bounded by one minute of wall time. Each round sleeps briefly through
        // Host.sleep and idles the main looper again, so work posted by finishing threads runs.
        long end = System.currentTimeMillis() + 60000;
        while (bookThreadRunning() || !shadowOf(Looper.getMainLooper()).isIdle()) {
            assertTrue("Book's threads did not finish", System.currentTimeMillis() < end);
            Host.sleep(2);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static boolean bookThreadRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Book's threads are its nested or anonymous classes, recognized by the Book$ prefix
            // of their class names among all live threads.
            if (thread.getClass().getName().startsWith(Book.class.getName() + "$")) {
                return true;
            }
        }
        return false;
    }

    /** The reader's updates of the player dialog's time and bar that wait on the main looper. */
    private static int progressUpdates() {
        int count = 0;
        // Walks the main queue's private message list through its mMessages and next fields,
        // counting posted runnables whose class is nested in Book.
        for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next")) {
            if (m.getCallback() != null && m.getCallback().getClass().getName().startsWith(Book.class.getName() + "$")) {
                count++;
            }
        }
        return count;
    }

    private MediaPlayer player() {
        // Read on every call from the service's private field, since the service replaces its
        // player after a skip or a focus loss.
        return ReflectionHelpers.getField(service.get(), "mediaPlayer");
    }

    private void assertPlaying(String source, ShadowMediaPlayer.State state) {
        assertEquals(DataSource.toDataSource(source), shadowOf(player()).getDataSource());
        assertEquals(state, shadowOf(player()).getState());
    }

    private String chapterTitle() {
        return ((TextView) book.findViewById(R.id.Chapter_titlebar)).getText().toString();
    }

    private void assertIcon(int drawable) {
        ImageView button = (ImageView) ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView().findViewById(R.id.btn_play);
        // Drawables are compared by constant state, which two loads of the same resource share
        // even though they are distinct objects.
        assertEquals(app.getResources().getDrawable(drawable).getConstantState(), button.getDrawable().getConstantState());
    }

    @Test
    public void playPausesAndResumesFromThePlayerDialog() {
        open(0, MEDIA + "1/1.mp3");
        play();
        // Card 0 opens book 1, and play starts at its chapter 1.
        assertEquals(1, App.getReadingState().getBookIndex());
        assertEquals(1, App.getReadingState().getAudioIndex());
        assertPlaying(MEDIA + "1/1.mp3", ShadowMediaPlayer.State.STARTED);
        settle();
        settle();

        press(R.id.btn_play);
        settle();
        assertPlaying(MEDIA + "1/1.mp3", ShadowMediaPlayer.State.PAUSED);
        assertIcon(R.drawable.ic_action_play);
        Host.idle(); // the dialog's update loop ends at its next tick
        assertEquals(0, progressUpdates());
        int paused = player().getCurrentPosition();
        // Pausing saves the player's position into the reading state, so the two must match
        // exactly.
        assertEquals(paused, App.getReadingState().getPosition());

        press(R.id.btn_play);
        settle();
        assertPlaying(MEDIA + "1/1.mp3", ShadowMediaPlayer.State.STARTED);
        assertIcon(R.drawable.ic_action_pause);
        // settle lets one second pass, so after resuming the position may have advanced by up to
        // 1000 but never gone back.
        assertTrue(player().getCurrentPosition() > paused && player().getCurrentPosition() <= paused + 1000);
        // Exactly one update is pending again, so pausing and resuming does not leave a second
        // loop running.
        assertEquals(1, progressUpdates());

        // Turned while playing: the new reader binds the service again, and back stops it.
        book = reader.recreate().get();
        settle();
        book.onBackPressed();
        settle();
        // The recreated reader bound again and back unbound it, so no service connection remains.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void nextAndPreviousMoveOneChapterWithinTheBook() {
        open(7, MEDIA + "8/1.mp3", MEDIA + "8/2.mp3", MEDIA + "8/3.mp3", MEDIA + "8/4.mp3");
        play();
        MediaPlayer first = player();
        // Presses pair with expected chapters by index. Backward on chapter 1 and the fourth
        // forward on chapter 4 leave the chapter as it was, and that chapter still plays.
        int[] buttons = {R.id.btn_backward, R.id.btn_forward, R.id.btn_forward, R.id.btn_forward, R.id.btn_forward, R.id.btn_backward};
        int[] chapters = {1, 2, 3, 4, 4, 3};
        for (int i = 0; i < buttons.length; i++) {
            press(buttons[i]);
            settle();
            assertEquals("Capítulo " + chapters[i], chapterTitle());
            assertPlaying(MEDIA + "8/" + chapters[i] + ".mp3", ShadowMediaPlayer.State.STARTED);
        }
        // Skipping creates new players, and the one from the first play has been released to END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
    }

    @Test
    public void theEndOfAChapterMarksItReadAndPlaysTheNext() {
        open(0, MEDIA + "1/2.mp3");
        // Chapter 1 gets a three-second duration so it ends within the settles that follow play;
        // chapter 2 keeps the sixty-second one.
        media(MEDIA + "1/1.mp3", 3000);
        play();
        settle();
        settle();
        settle();
        assertEquals("Capítulo 2", chapterTitle());
        assertPlaying(MEDIA + "1/2.mp3", ShadowMediaPlayer.State.STARTED);
        TextView genesis = (TextView) OldTestamentFragment.recyclerView.getLayoutManager().findViewByPosition(0).findViewById(R.id.progress_txt);
        // Reaching the end marks the chapter read, and the card's counter moves from 0 to 1 of the
        // book's 50 chapters.
        assertEquals("Leídos 1/50", genesis.getText().toString());
    }

    @Test
    public void offlineOnlyTheDownloadedFilePlays() throws Exception {
        open(0);
        // Clearing the active network is how a test goes offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        press(R.id.btn_play);
        assertEquals("Sin conexión: conéctese a internet o descargue el libro", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        // A downloaded chapter is the file book_chapter.mp3 in the app's folder on external
        // storage, here 1_1.mp3. Once it exists, play works offline and the file path becomes the
        // source.
        File file = new File(Environment.getExternalStorageDirectory(), "Android/Data/com.BelriTro.AudioBibleEsV2/1_1.mp3");
        assertTrue(file.getParentFile().mkdirs() && file.createNewFile());
        media(file.getPath(), 60000);
        play();
        assertPlaying(file.getPath(), ShadowMediaPlayer.State.STARTED);
    }

    @Test
    public void aChapterThatFailsToLoadStopsWithoutBeingMarkedRead() throws Exception {
        // Nothing chosen to play yet: the service stops itself.
        ServiceController<MediaPlayerService> idle = Robolectric.buildService(MediaPlayerService.class).create().startCommand(0, 1);
        assertTrue(shadowOf(idle.get()).isStoppedBySelf());
        idle.destroy();

        // Offline while the stream loads: it fails, and the chapter is neither marked read nor left.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MEDIA + "1/1.mp3"), new ShadowMediaPlayer.MediaInfo(60000, -1));
        open(0);
        play();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // -1004 is MediaPlayer.MEDIA_ERROR_IO, reported here after the network is gone.
        shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, -1004);
        settle();
        // The failed player is reset to IDLE rather than released.
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(player()).getState());
        assertEquals("Capítulo 1", chapterTitle());
        TextView genesis = (TextView) OldTestamentFragment.recyclerView.getLayoutManager().findViewByPosition(0).findViewById(R.id.progress_txt);
        assertEquals("Leídos 0/50", genesis.getText().toString());

        // The next chapter's source cannot be read: the service stops itself.
        ShadowMediaPlayer.addException(DataSource.toDataSource(MEDIA + "1/2.mp3"), new IOException("unreadable"));
        press(R.id.btn_forward);
        settle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    private Notification.Action[] notificationActions(String title, String text) {
        // The service posts its playback notification with id 101; its title and text carry the
        // book name and the chapter.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(101);
        assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, notification.extras.getString(Notification.EXTRA_TEXT));
        return notification.actions;
    }

    /** A tap on a notification action: Android delivers the action's service intent. */
    private void tap(Notification.Action action, String expected) {
        // getSavedIntent reads the intent held by the action's PendingIntent; delivering it with
        // start id 2 does what the tap would.
        Intent intent = shadowOf(action.actionIntent).getSavedIntent();
        assertEquals(expected, intent.getAction());
        service.withIntent(intent).startCommand(0, 2);
        settle();
    }

    @Test
    public void theServiceAnswersItsNotificationCallsFocusAndHeadphones() {
        open(0, MEDIA + "1/1.mp3", MEDIA + "1/2.mp3");
        play();
        Notification.Action[] actions = notificationActions("Génesis", "Capítulo 1");
        // There are three actions: previous, play or pause, and next; only the middle one changes
        // with the playback state.
        assertEquals(3, actions.length);
        tap(actions[1], MediaPlayerService.ACTION_PAUSE);
        assertPlaying(MEDIA + "1/1.mp3", ShadowMediaPlayer.State.PAUSED);
        tap(notificationActions("Génesis", "Capítulo 1")[1], MediaPlayerService.ACTION_PLAY);
        assertPlaying(MEDIA + "1/1.mp3", ShadowMediaPlayer.State.STARTED);
        // actions still holds the array read before the pause; index 2 still sends NEXT, since
        // only the middle action changes.
        tap(actions[2], MediaPlayerService.ACTION_NEXT);
        assertPlaying(MEDIA + "1/2.mp3", ShadowMediaPlayer.State.STARTED);
        assertEquals("Capítulo 2", chapterTitle());
        tap(notificationActions("Génesis", "Capítulo 2")[0], MediaPlayerService.ACTION_PREVIOUS);
        assertPlaying(MEDIA + "1/1.mp3", ShadowMediaPlayer.State.STARTED);
        assertEquals("Capítulo 1", chapterTitle());

        TelephonyManager phone = (TelephonyManager) service.get().getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call pauses playback, and the return to idle resumes it.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        settle();
        assertPlaying(MEDIA + "1/1.mp3", ShadowMediaPlayer.State.PAUSED);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        settle();
        assertPlaying(MEDIA + "1/1.mp3", ShadowMediaPlayer.State.STARTED);

        AudioManager audio = (AudioManager) service.get().getSystemService(Context.AUDIO_SERVICE);
        MediaPlayer lost = player();
        // Permanent focus loss releases the player, so the old instance reaches END.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(lost).getState());
        // The noisy broadcast arrives while the player is released; regaining focus afterwards
        // still plays chapter 1 on a new player.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        settle();
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        settle();
        assertPlaying(MEDIA + "1/1.mp3", ShadowMediaPlayer.State.STARTED);

        // With playback running, the noisy broadcast pauses it and the notification's middle
        // action switches to PLAY.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        settle();
        assertPlaying(MEDIA + "1/1.mp3", ShadowMediaPlayer.State.PAUSED);
        assertEquals(MediaPlayerService.ACTION_PLAY, shadowOf(notificationActions("Génesis", "Capítulo 1")[1].actionIntent).getSavedIntent().getAction());
        // A call resumes only what it paused.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        settle();
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        settle();
        assertPlaying(MEDIA + "1/1.mp3", ShadowMediaPlayer.State.PAUSED);

        service.destroy();
        service = null;
        assertNull(SessionService.callback); // the session is released
    }

    @Test
    public void notificationBuilderShowsTheSessionMetadata() {
        // sameAs compares pixels, so a small 4 by 4 bitmap is enough to check that the large icon
        // is carried through.
        Bitmap icon = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        MediaSessionCompat session = new MediaSessionCompat(app, "test");
        MediaMetadataCompat metadata = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, "Rut")
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, "Capítulo 2")
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, "Biblia en Audio")
                .putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, icon)
                .build();
        session.setMetadata(metadata);
        // The system's session service hands the session's metadata to its controllers.
        shadowOf((MediaController) session.getController().getMediaController()).setMetadata((android.media.MediaMetadata) metadata.getMediaMetadata());

        // The builder takes title, text, subtext and large icon from the metadata seen through the
        // session's controller.
        Notification notification = MediaNotificationBuilder.buildNotification(app, session).build();
        assertEquals("Rut", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Capítulo 2", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Biblia en Audio", notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        assertTrue(notification.getLargeIcon().getBitmap().sameAs(icon));
    }
}
