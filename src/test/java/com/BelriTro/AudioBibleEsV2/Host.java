/*
 * Shared helpers that the tests call in a fixed order: launch() resets the data folder and builds
 * MainActivity, awaitInstalled() then pumps the main looper until the reading state reports the
 * database as stored, and idle() or drawFrames() advance queued work and frames before assertions
 * run. All of these run on the test thread against Robolectric's main looper.
 */
package com.BelriTro.AudioBibleEsV2;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;

/**
 * Does the host's part that Robolectric leaves out, and starts the app as Android does.
 */
final class Host {
    /** The app's data folder, which Android creates at install; BibleDatabaseHelper writes there. */
    static final File DATA = new File("/data/data/com.BelriTro.AudioBibleEsV2");

    private Host() {
    }

    /** A fresh install: the data folder exists and holds no database yet. */
    static void install() {
        DATA.mkdirs();
        // Deleting biblia.db makes every launch start the first-run copy again, so no test sees
        // another's database.
        new File(DATA, "databases/biblia.db").delete();
    }

    /** Launches MainActivity, as the launcher does. */
    static ActivityController<MainActivity> launch() {
        install();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Runs the main looper until the first-run copy of the database has been stored. */
    static void awaitInstalled() {
        // Polls every 20 ms and idles the main looper, so results posted to it are handled; after
        // 60 seconds it fails instead of hanging.
        long end = System.currentTimeMillis() + 60000;
        while (!App.getReadingState().isInstalled()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the database was not installed");
            }
            sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more idle lets the lists refresh after the install is reported.
        idle();
    }

    static MainActivity launchInstalled() {
        MainActivity activity = launch().get();
        awaitInstalled();
        return activity;
    }

    /** Runs what is due on the main thread, with the frames of the next second (layout, animations). */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Draws a second of frames, as the screen does: animations that advance in draw() settle. */
    static void drawFrames(View view) {
        // The view must already be laid out, because createBitmap throws for a width or height of
        // zero.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        // Sixty frames of 16 ms each make about 0.96 s of drawing.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            view.draw(canvas);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt is turned into a test failure rather than being ignored.
            throw new AssertionError(e);
        }
    }
}
