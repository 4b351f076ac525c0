/*
 * Exercises a book card's download dialog: each test launches the app, opens the dialog through
 * the card's more button, taps the action button and checks labels, toasts and saved files.
 * grantAndBindDownloader must run before launch, so the storage permission is granted and
 * bindService reaches the downloader's service; without it the start button only shows the denied
 * toast. FileDownloader reports back on the main thread, so await drains the looper against real
 * time until a condition holds, with a 30 s limit. Saved files are compared byte for byte with the
 * ones under stubs/media, both named by book and chapter number.
 */
package com.BelriTro.AudioBibleEsV2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.liulishuo.filedownloader.services.FileDownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

/** The card's "more" button; the files come from the media server stand-in (README). */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * The downloader's service, made once a run as its own ":filedownloader" process would be: both
     * sides of FileDownloader keep their state in statics, which they share here (a second service
     * would take over MessageSnapshotFlow's receiver from the app's side).
     */
    private static IBinder downloadService;

    @Test
    public void bothListsDownloadAWholeBookIntoItsChapterFiles() throws Exception {
        grantAndBindDownloader();
        MainActivity activity = Host.launchInstalled();

        View ruth = openDownloadDialog(OldTestamentFragment.recyclerView, 7);
        // Ruth's card is at list position 7 and has 4 chapters.
        assertEquals("Descargar 4 capítulos", text(ruth, R.id.downloadtext));
        ruth.findViewById(R.id.action_btn).performClick();
        assertEquals("Pausa", text(ruth, R.id.action_btn));
        awaitFinishedView(ruth);
        assertEquals("Descargados 3/4", text(ruth, R.id.downloadtext));
        assertEquals(View.GONE, ruth.findViewById(R.id.action_btn).getVisibility());
        // Files land under external storage as book_chapter.mp3, with 1-based book numbers:
        // position 7 is book 8.
        for (int chapter = 1; chapter <= 4; chapter++) {
            assertArrayEquals(served("8/" + chapter), Files.readAllBytes(chapterFile(8, chapter).toPath()));
        }
        // Reopening after a finished download starts a new run with a single tap.
        startsWithTheFirstTap(openDownloadDialog(OldTestamentFragment.recyclerView, 7));

        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
        View jude = openDownloadDialog(NewTestamentFragment.recyclerView, 25);
        assertEquals("Descargar 1 capítulos", text(jude, R.id.downloadtext));
        jude.findViewById(R.id.action_btn).performClick();
        awaitFinishedView(jude);
        assertArrayEquals(served("65/1"), Files.readAllBytes(chapterFile(65, 1).toPath()));
        startsWithTheFirstTap(openDownloadDialog(NewTestamentFragment.recyclerView, 25));
    }

    /** A dialog opened after a finished download starts its book with the first tap. */
    private static void startsWithTheFirstTap(View dialog) throws Exception {
        dialog.findViewById(R.id.action_btn).performClick();
        assertEquals("Pausa", text(dialog, R.id.action_btn));
        awaitFinishedView(dialog);
    }

    @Test
    public void aMissingChapterEndsInTheErrorToastAndTheSecondTapPauses() throws Exception {
        grantAndBindDownloader();
        Host.launchInstalled();
        View genesis = openDownloadDialog(OldTestamentFragment.recyclerView, 0);
        genesis.findViewById(R.id.action_btn).performClick();
        // The failure arrives as a toast through main-thread callbacks, so it is polled for rather
        // than checked after one idle.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Error al descargar el capítulo".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The queue stops at the failed chapter: chapter 2 is saved, chapter 3 is not, and the
        // count stays at 2/50.
        assertEquals("Descargados 2/50", text(genesis, R.id.downloadtext));
        assertTrue(chapterFile(1, 2).exists());
        assertFalse(chapterFile(1, 3).exists());

        genesis.findViewById(R.id.action_btn).performClick();
        // A second tap pauses the queue, and the button goes back to "Iniciar".
        assertEquals("Iniciar", text(genesis, R.id.action_btn));
        Host.idle();
        // The paused chapters' callback: the rest of the queue does not run.
        assertEquals("2131689658 2/50", text(genesis, R.id.downloadtext));
    }

    @Test
    public void withoutStoragePermissionTheStartButtonOnlyShowsTheDeniedToast() {
        MainActivity activity = Host.launchInstalled();
        View ruth = openDownloadDialog(OldTestamentFragment.recyclerView, 7);
        // Launching alone is enough for MainActivity to request write access to external storage.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        ruth.findViewById(R.id.action_btn).performClick();
        // While the permission is denied, both labels keep their initial text.
        assertEquals("Sin permiso de almacenamiento: no se puede descargar", ShadowToast.getTextOfLatestToast());
        assertEquals("Descargar 4 capítulos", text(ruth, R.id.downloadtext));
        assertEquals("Iniciar", text(ruth, R.id.action_btn));
    }

    /** The host's part: the storage permission, and binding the downloader's service. */
    private static void grantAndBindDownloader() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent(app, FileDownloadService.SeparateProcessService.class);
        // Robolectric gives each test a fresh application, so the binding is registered on every
        // call. The binder itself is created only once and kept in the static field.
        if (downloadService == null) {
            downloadService = Robolectric.buildService(FileDownloadService.SeparateProcessService.class, intent)
                    .create().get().onBind(intent);
        }
        // Makes bindService for this intent connect to the kept binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), downloadService);
    }

    /** Taps the "more" button of the card at the position; returns the download dialog's view. */
    private static View openDownloadDialog(RecyclerView list, int position) {
        // Scrolling first ensures the card is laid out, because findViewByPosition returns null
        // otherwise.
        list.scrollToPosition(position);
        Host.idle();
        list.getLayoutManager().findViewByPosition(position).findViewById(R.id.btnMore).performClick();
        Host.idle();
        // getRootView climbs from the action button to the top of the dialog's window, so later
        // lookups by id search the whole dialog.
        return ShadowDialog.getLatestDialog().findViewById(R.id.action_btn).getRootView();
    }

    private static File chapterFile(int book, int chapter) {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/Data/com.BelriTro.AudioBibleEsV2/" + book + "_" + chapter + ".mp3");
    }

    private static byte[] served(String name) throws Exception {
        return Files.readAllBytes(new File("stubs/media/" + name + ".mp3").toPath());
    }

    private static String text(View dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void awaitFinishedView(final View dialog) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A download counts as finished once Totaltext is visible, and the image must then
                // be visible as well.
                return dialog.findViewById(R.id.Totaltext).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.image).getVisibility());
    }

    /**
     * Runs the main looper, its clock kept up with real time, while the download threads work:
     * FileDownloader hands its callbacks to the main thread in batches posted 10 ms ahead, which
     * the paused looper's idle() alone never reaches.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        // The limit is measured in real time. Each round sleeps 20 ms and moves the paused
        // looper's clock forward by the same 20 ms, so callbacks posted ahead of time become due.
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            assertTrue("timed out: is the media server stand-in running (README)?", System.currentTimeMillis() < end);
            Host.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
