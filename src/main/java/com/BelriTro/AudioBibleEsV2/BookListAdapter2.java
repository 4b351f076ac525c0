/*
 * Shows one card per book in a RecyclerView, where card position p stands for book number p + 40
 * and for chapterCounts index p + 1. Binding a card reads that book's chapter flags from the
 * database to show progress, and it wires two taps: the image opens the Book screen, and the more
 * button opens a download dialog. The dialog's views are kept in adapter fields. startDownload
 * queues one MP3 task per chapter, and the listener from createDownloadListener moves those views
 * as tasks finish. So a dialog must be opened, which fills the fields, before its action button
 * can call startDownload.
 */
package com.BelriTro.AudioBibleEsV2;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloadQueueSet;
import com.liulishuo.filedownloader.FileDownloader;

import java.util.ArrayList;
import java.util.List;

public class BookListAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Only its size is used, as the item count; the titles and icons come from bookNames and
     * bookIcons by position.
     */
    List<Object> items;
    /**
     * Chapters per book, indexed by card position + 1, with index 0 as a placeholder. For example,
     * position 0 gives chapterCounts[1] = 28 files, and position 26 gives chapterCounts[27] = 22.
     */
    int[] chapterCounts = {0, 28, 16, 24, 21, 28, 16, 16, 13, 6, 6, 4, 4, 5, 3, 6, 4, 3, 1, 13, 5, 5, 3, 5, 1, 1, 1, 22};
    /**
     * Read once when the adapter is built, and indexed directly by card position, so every bound
     * position must be below this array's length.
     */
    String[] bookNames = App.getAppContext().getResources().getStringArray(R.array.Books_Array_new_only);
    /**
     * Card images indexed by position, with 27 entries to match the 27 real counts in
     * chapterCounts.
     */
    Integer[] bookIcons = {R.drawable.gospels, R.drawable.gospels, R.drawable.gospels, R.drawable.gospels, R.drawable.duetro,
            R.drawable.paul, R.drawable.paul, R.drawable.paul, R.drawable.paul, R.drawable.paul, R.drawable.paul,
            R.drawable.paul, R.drawable.paul, R.drawable.paul, R.drawable.paul, R.drawable.paul, R.drawable.paul,
            R.drawable.paul, R.drawable.paul, R.drawable.james, R.drawable.peter, R.drawable.peter, R.drawable.john,
            R.drawable.john, R.drawable.john, R.drawable.duetro, R.drawable.john};
    /**
     * Position of the last bound card, which picks the entrance animation direction; starting at
     * -1 makes the first bind slide up from the bottom.
     */
    private int lastPosition = -1;
    /**
     * The listener given to the newest queue. Callbacks compare against it, and the pause button
     * passes it to FileDownloader.
     */
    private FileDownloadListener downloadListener;
    /**
     * The fields from here to totalText are set each time a download dialog opens and point into
     * that dialog only, so opening another dialog moves later callbacks to the new views.
     */
    private ProgressBar downloadProgress;
    private Button actionButton;
    private TextView progressText;
    private ProgressBar totalProgress;
    private TextView totalProgressText;
    private ImageView completedImage;
    private TextView totalText;
    /**
     * Set by startDownload and read by the completed callback to spot the last file.
     */
    private int totalChapters;
    /**
     * True when the dialog button should start a download; false while one runs and a tap should
     * pause it.
     */
    private boolean idle = true;
    private boolean batchMode;
    /**
     * Assigned in onCreateViewHolder, which always runs before any card can be tapped, so
     * logSelection finds it set.
     */
    private FirebaseAnalytics analytics;

    public BookListAdapter2(List<Object> itemList) {
        this.items = itemList;
    }

    /**
     * Builds a 4x5 color matrix that adds brightness to the red, green and blue channels and
     * leaves alpha unchanged. With 100, a channel of 50 becomes 150, and results past 255 clamp to
     * 255.
     */
    public static ColorMatrixColorFilter brightnessFilter(int brightness) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.set(new float[]{1, 0, 0, 0, brightness, 0, 1, 0, 0, brightness, 0, 0, 1, 0, brightness, 0, 0, 0, 1, 0});
        ColorMatrix newMatrix = new ColorMatrix();
        newMatrix.set(matrix);
        return new ColorMatrixColorFilter(newMatrix);
    }

    //download Logic...
    private FileDownloadListener createDownloadListener() {
        return new FileDownloadListener() {
            @Override
            protected void completed(BaseDownloadTask task) {
                // A fresh listener is made per start. Callbacks whose listener is not the current
                // downloadListener come from an earlier batch and are dropped, so they cannot move
                // the bars of the dialog now open.
                if (task.getListener() != downloadListener) {
                    return;
                }
                // The last file is found by progress rather than by counting. With 28 chapters,
                // the 28th completion sees 27 + 1 == 28 and takes the else branch, which swaps the
                // bars for the done text and image without raising the bar to 28.
                if (totalProgress.getProgress() + 1 != totalChapters) {
                    // A file already on disk counts toward the total the same way but gives no
                    // toast. The fresh branch toasts once per finished chapter.
                    if (task.isReusedOldFile()) {
                        actionButton.setText(App.getAppContext().getResources().getString(R.string.pause));
                        totalProgress.setProgress(totalProgress.getProgress() + 1);
                        progressText.setText(App.getAppContext().getResources().getString(R.string.downloaded) + " "
                                + totalProgress.getProgress() + "/" + totalChapters);
                        Log.d("ComREUSED Donwload", " bytes" + " | " + "So far Downloaded");
                    } else {
                        totalProgress.setProgress(totalProgress.getProgress() + 1);
                        actionButton.setText(App.getAppContext().getResources().getString(R.string.pause));
                        progressText.setText(App.getAppContext().getResources().getString(R.string.downloaded) + " "
                                + totalProgress.getProgress() + "/" + totalChapters);
                        Log.d("Completed Donwload", " bytes" + " | " + "So far Downloaded");
                        App.showToast(App.getAppContext().getResources().getString(R.string.downlaod_completed_toast));
                    }
                } else {
                    //After the last file is downloasded
                    downloadProgress.setVisibility(View.GONE);
                    totalProgress.setVisibility(View.GONE);
                    actionButton.setVisibility(View.GONE);
                    progressText.setVisibility(View.GONE);
                    progressText.setVisibility(View.GONE);
                    actionButton.setVisibility(View.GONE);
                    totalText.setVisibility(View.VISIBLE);
                    completedImage.setVisibility(View.VISIBLE);
                    totalProgressText.setVisibility(View.GONE);
                }
            }

            @Override
            protected void started(BaseDownloadTask task) {
                if (task.getListener() != downloadListener) {
                    return;
                }
            }

            @Override
            protected void warn(BaseDownloadTask task) {
                if (task.getListener() != downloadListener) {
                    return;
                }
            }

            @Override
            protected void error(BaseDownloadTask task, Throwable e) {
                if (task.getListener() != downloadListener) {
                    return;
                }
                // Only a toast is shown. The progress bars and button text stay as they were, so
                // the bar stops below the total for a failed chapter.
                App.showToast(App.getAppContext().getResources().getString(R.string.error_download_toast));
            }

            @Override
            protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                if (task.getListener() != downloadListener) {
                    return;
                }
                // The per-file bar spins with no known length while a task waits or connects.
                // paused turns this off again.
                downloadProgress.setIndeterminate(true);
                Log.d("Pending Donwload", task.getUrl() + " | ");
            }

            @Override
            protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
                // The super call comes before the listener check, so it runs even for callbacks
                // from a replaced listener.
                super.connected(task, etag, isContinue, soFarBytes, totalBytes);
                if (task.getListener() != downloadListener) {
                    return;
                }
                downloadProgress.setIndeterminate(true);
                Log.d("Connected Donwload", task.getUrl() + " | ");
            }

            @Override
            protected void retry(BaseDownloadTask task, Throwable ex, int retryingTimes, int soFarBytes) {
                super.retry(task, ex, retryingTimes, soFarBytes);
                if (task.getListener() != downloadListener) {
                    return;
                }
            }

            @Override
            protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                if (task.getListener() != downloadListener) {
                    return;
                }
                downloadProgress.setIndeterminate(false);
                progressText.setText(App.getAppContext().getResources().getString(R.string.downloaded) + " "
                        + totalProgress.getProgress() + "/" + totalChapters);
                // Puts the button back to start so its label agrees with idle, which the pause tap
                // has already set to true.
                actionButton.setText(App.getAppContext().getResources().getString(R.string.start));
            }

            @Override
            protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                if (task.getListener() != downloadListener) {
                    return;
                }
                // Resets the label on each progress callback, so it reads pause while bytes
                // arrive.
                actionButton.setText(App.getAppContext().getResources().getString(R.string.pause));
                Log.d("progress Donwload", Integer.toString(soFarBytes) + " bytes" + " | " + "So far Downloaded");
            }
        };
    }

    // Bible Downloader...
    private boolean startDownload(int bookId){
        // A new listener per call lets the callbacks ignore tasks queued by an earlier call.
        downloadListener = createDownloadListener();
        FileDownloadQueueSet queueSet = new FileDownloadQueueSet(downloadListener);
        final List<BaseDownloadTask> tasks = new ArrayList<>();
        totalChapters = chapterCounts[bookId];

        totalProgress.setMax(chapterCounts[bookId]);
        progressText.setText(App.getAppContext().getResources().getString(R.string.downloading) + " " + 0 + "/"
                + chapterCounts[bookId]);

        //generate list of downloads; bookId + 39 is the book number used in the media paths
        for (int i = 1; i <= chapterCounts[bookId]; ++i) {
            // For bookId 1 (book 40), chapter 3 is fetched from the decoded media base plus
            // "40/3.mp3" and saved as 40_3.mp3 under the app folder on external storage. The tag
            // adds bookId + 39 as an int before joining the chapter, giving "403".
            BaseDownloadTask task = FileDownloader.getImpl().create(App.transform(App.getAppContext().getResources().getString(R.string.media_uri))
                    + (bookId + 39) + "/" + i + ".mp3").setPath(Environment.getExternalStorageDirectory() + "/Android/Data/com.BelriTro.AudioBibleEsV2/" +
                    (bookId + 39) + "_" + i + ".mp3").setTag(bookId + 39 + Integer.toString(i));
            tasks.add(task);
        }

        //download the files
        queueSet.disableCallbackProgressTimes();
        // Each task is retried once on failure before error is reported.
        queueSet.setAutoRetryTimes(1);
        if (batchMode) {
            queueSet.downloadSequentially(tasks);
        } else {
            queueSet.downloadTogether(tasks);
        }
        queueSet.start();
        return true;
    }

    // Logs a select_content event to Firebase Analytics.
    public void logSelection(String id, String name) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Button");
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        Log.d("Firebase", "Sent id = " + id + " and name = " + name);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every card uses type 0, the only type onCreateViewHolder builds, so the default branch
        // of onBindViewHolder always runs.
        return 0;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        switch (holder.getItemViewType()) {

            default:
                BookViewHolder viewHolder = (BookViewHolder) holder;
                // Scrolling toward higher positions slides cards up from the bottom; going back
                // slides them down from the top.
                Animation animation = AnimationUtils.loadAnimation(viewHolder.itemView.getContext(), (position > lastPosition) ? R.anim.up_from_bottom : R.anim.down_from_top);
                viewHolder.itemView.startAnimation(animation);
                lastPosition = position;

                viewHolder.titleText.setText(bookNames[position]);
                viewHolder.bookImage.setImageResource(bookIcons[position]);
                // Resetting the filter on each bind replaces the greyscale filter that a recycled
                // view may still have from the dark theme.
                viewHolder.bookImage.setColorFilter(ContextCompat.getColor(viewHolder.itemView.getContext(), R.color.md_black_1000), PorterDuff.Mode.SCREEN);


                if (App.getReadingState().isInstalled()) {
                    BibleDatabaseHelper db = new BibleDatabaseHelper(App.getAppContext());
                    db.openDatabase();
                    // Asks for every row of book position + 40 whose verse is 1, which gives one
                    // row per chapter.
                    Cursor cursor = db.rawQuery("select * from Bible where book = "
                            + (position + 40) + " and verse = 1 ");
                    if (cursor.moveToFirst()) {
                        // cont counts rows whose sixth column is 1. The text and image are
                        // rewritten on each row, so the last pass leaves, for example, 5/28 with
                        // the image hidden, or 28/28 with it shown. An empty result leaves both as
                        // the recycled view had them.
                        int cont = 0;
                        do {
                            if (cursor.getInt(5) == 1) {
                                cont++;
                            }
                            viewHolder.progressText.setText(App.getAppContext().getString(R.string.progress_card_view)
                                    + " " + cont + "/" + cursor.getCount());
                            if (cont == cursor.getCount()) {
                                viewHolder.progressImage.setVisibility(View.VISIBLE);
                            } else {
                                viewHolder.progressImage.setVisibility(View.GONE);
                            }
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                    db.close();
                } else {
                    viewHolder.progressImage.setVisibility(View.GONE);
                }

                // theme mode 1 is the dark theme
                if (App.getReadingState().getTheme() == 1) {
                    ColorMatrix matrix = new ColorMatrix();
                    matrix.setSaturation(0);
                    ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                    viewHolder.bookImage.setColorFilter(filter);
                    viewHolder.moreButton.setColorFilter(brightnessFilter(100));
                }

                viewHolder.bookImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        App.maybeShowAd(MainActivity.interstitialAd);
                        if (App.getReadingState().isInstalled()) {
                            Intent intent = new Intent(view.getContext(), Book.class);
                            // index is the book number used by the database query; position 1
                            // opens the book at its first place.
                            intent.putExtra("index", position + 40);
                            intent.putExtra("position", 1);
                            logSelection("clicked new Book No.", String.valueOf(position + 40));
                            view.getContext().startActivity(intent);
                        } else {
                            App.showToast(App.getAppContext().getResources().getString(R.string.Loading_dialogue_context));
                        }
                    }
                });

                viewHolder.moreButton.setOnClickListener(new View.OnClickListener() {
                    private boolean hasStoragePermission() {
                        return android.support.v4.content.ContextCompat.checkSelfPermission(App.getAppContext(),
                                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                    }

                    @Override
                    public void onClick(View view) {
                        App.maybeShowAd(MainActivity.interstitialAd);

                        logSelection("Clicked Download button in book ", String.valueOf(position + 40));
                        // Runtime permission checks only apply above Lollipop MR1. The request
                        // does not wait for an answer, and the start tap checks the permission
                        // again before downloading.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {

                            if (!hasStoragePermission()) {
                                android.support.v4.app.ActivityCompat.requestPermissions((Activity) view.getContext(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                            }
                        }

                        // Only ever set to true, and always before the start button exists, so
                        // startDownload always takes the downloadSequentially branch.
                        batchMode = true;
                        // The new dialog's button reads start, and a tap starts this book.
                        idle = true;
                        // The dialog opens whether or not permission was granted. Its views are
                        // copied into the adapter fields that the listener and startDownload write
                        // to.
                        MaterialDialog dialog = new MaterialDialog.Builder(view.getContext())
                                .title(App.getAppContext().getResources().getString(R.string.download) + " " +
                                        ((BookViewHolder) holder).titleText.getText())
                                .customView(R.layout.downloader, true).show();
                        downloadProgress = (ProgressBar) dialog.getCustomView().findViewById(R.id.download_pb);
                        totalProgress = (ProgressBar) dialog.getCustomView().findViewById(R.id.all_pb);
                        actionButton = (Button) dialog.getCustomView().findViewById(R.id.action_btn);
                        progressText = (TextView) dialog.getCustomView().findViewById(R.id.downloadtext);
                        // holder.getLayoutPosition() + 1 is the same chapterCounts index
                        // startDownload later gets, so the count shown here matches the number of
                        // files queued.
                        progressText.setText(App.getAppContext().getResources().getString(R.string.start_Downloading)
                                + " " + chapterCounts[holder.getLayoutPosition() + 1] + " " + App.getAppContext().
                                getResources().getString(R.string.chapters_small));

                        totalText = (TextView) dialog.getCustomView().findViewById(R.id.Totaltext);
                        completedImage = (ImageView) dialog.getCustomView().findViewById(R.id.image);
                        totalProgressText = (TextView) dialog.getCustomView().findViewById(R.id.Totalprogress);

                        actionButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // idle is shared by all rows and set again when a dialog opens,
                                // so the first tap in a new dialog starts this book.
                                if (idle) {
                                    if (hasStoragePermission()) {
                                        // The bar is cleared before startDownload sets its max, so
                                        // a second book starts from zero.
                                        totalProgress.setProgress(0);
                                        actionButton.setText(App.getAppContext().getResources().getString(R.string.pause));
                                        idle = false;
                                        logSelection("Downloading new Book No.", String.valueOf(position + 40));
                                        startDownload(holder.getLayoutPosition() + 1);
                                    } else {
                                        Toast.makeText(App.getAppContext(), R.string.download_permission_denied_toast, Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    actionButton.setText(App.getAppContext().getResources().getString(R.string.start));
                                    idle = true;
                                    // Pauses every task tied to the current listener. The paused
                                    // callback then refreshes the count text.
                                    FileDownloader.getImpl().pause(downloadListener);
                                }
                            }
                        });

                    }

                });
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Runs for every new holder, but getInstance returns the same shared instance, so
        // reassigning the field each time is harmless.
        analytics = FirebaseAnalytics.getInstance(App.getAppContext());
        View view;
        RecyclerView.ViewHolder viewHolder = null;

        switch (viewType) {

            case 0:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_card_big, parent, false);
                viewHolder = new BookViewHolder(view);
                break;
        }
        // Any view type other than 0 would return null here.
        return viewHolder;
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Stops a running entrance animation on a card that scrolls off, so a recycled view does
        // not carry it into its next bind.
        holder.itemView.clearAnimation();
    }

    /**
     * Holds one card's views. The finished-book image is picked from the theme when the holder is
     * built, so changing the theme affects only holders created afterwards.
     */
    public static class BookViewHolder extends RecyclerView.ViewHolder {
        ImageView bookImage;
        TextView titleText;
        ImageButton moreButton;
        private final TextView progressText;
        private final ImageView progressImage;

        public BookViewHolder(View itemView) {
            super(itemView);
            bookImage = itemView.findViewById(R.id.img);
            moreButton = itemView.findViewById(R.id.btnMore);
            progressText = itemView.findViewById(R.id.progress_txt);
            progressImage = itemView.findViewById(R.id.progress_img);
            if (App.getReadingState().getTheme() == 1) {
                progressImage.setImageResource(R.drawable.progress_dark);
            } else {
                progressImage.setImageResource(R.drawable.completedprogress);
            }
            titleText = itemView.findViewById(R.id.title);
        }
    }

}
