/*
 * Shows one card per book in a RecyclerView, with a name and picture taken by position from
 * parallel arrays and, when the reading state reports installed, a progress count read from the
 * Bible table. Tapping the picture opens the Book activity for that book, and tapping the more
 * button opens a download dialog whose views are stored in adapter fields. The dialog's action
 * button toggles canStart: start builds one download task per chapter, using chapterCounts and a
 * fresh static listener, and pause pauses the tasks of that listener. The listener writes only to
 * the stored views, so only the most recently opened dialog is updated.
 */
package com.BelriTro.AudioBibleEsV2;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Build;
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

/**
 * Every card uses view type 0, so onCreateViewHolder always builds a BookViewHolder and
 * onBindViewHolder can cast to it.
 */
public class BookListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        /**
         * getItemCount returns the size of this list, but binding reads bookNames and bookImages
         * by position, so the list must not be longer than those arrays. The no-argument
         * constructor leaves it null, and getItemCount then has no list to measure.
         */
        List<Object> items = null;
        /**
         * Starts at -1, so the first bind of position 0 counts as moving down the list and uses
         * the up_from_bottom animation.
         */
        private int lastPosition = -1;
        /**
         * Looks up the card's views once, when the holder is created, instead of on every bind.
         */
        public static class BookViewHolder extends RecyclerView.ViewHolder{
            TextView titleText;
            ImageView image;
            ImageButton moreButton;
            private final TextView progressText;
            private final ImageView progressImage;

            public BookViewHolder(View v){
                super(v);
                image = v.findViewById(R.id.img);
                moreButton = v.findViewById(R.id.btnMore);
                progressText = (TextView)v.findViewById(R.id.progress_txt);
                progressImage = (ImageView)v.findViewById(R.id.progress_img);
                // The theme is read only here, so a holder keeps the progress drawable of the
                // theme that was active when it was created.
                if (App.getReadingState().getTheme() ==1)
                    progressImage.setImageResource(R.drawable.progress_dark);
                else
                    progressImage.setImageResource(R.drawable.completedprogress);

                titleText = (TextView)v.findViewById(R.id.title);
            }

        }
        private FirebaseAnalytics firebaseAnalytics;
    /**
     * Position p holds book number p + 1, the same numbering used by chapterCounts and by the
     * database query.
     */
    String[] bookNames = App.getAppContext().getResources().getStringArray(R.array.Books_Array_old_only);
    /**
     * One drawable per position, 39 entries in all, matching books 1 to 39 in chapterCounts.
     * Several books share a drawable.
     */
    Integer[] bookImages ={
            R.drawable.gensis,R.drawable.moses,R.drawable.levi,
            R.drawable.nums,R.drawable.duetro,R.drawable.joshua,
            R.drawable.judges,R.drawable.ruth,R.drawable.sam1,
            R.drawable.sam2,R.drawable.kings,R.drawable.kings,
            R.drawable.chron,R.drawable.chron,R.drawable.ezra,
            R.drawable.nehamia,R.drawable.ester,R.drawable.job,
            R.drawable.psalms,R.drawable.proverbs_ecclesiastes,R.drawable.proverbs_ecclesiastes,
            R.drawable.songs ,R.drawable.ishia,R.drawable.jermiah,
            R.drawable.lamenataion,R.drawable.ezkial,R.drawable.daniel,
            R.drawable.hosea,R.drawable.joel,R.drawable.duetro,
            R.drawable.obadiah,R.drawable.jonah,R.drawable.micah,
            R.drawable.nahum,R.drawable.habkok,R.drawable.zephan,
            R.drawable.taorah,R.drawable.zecharia,R.drawable.duetro};
    /**
     * The dialog view fields are overwritten each time a dialog opens, and the listener and the
     * action button read them from here.
     */
    private ImageView downloadImage;
    private TextView totalText;
    private Button actionButton;
    private  ProgressBar totalProgressBar;
    private  ProgressBar downloadProgressBar;
    private  TextView downloadStatusText;
    /**
     * Static, so it is shared by every adapter. Only events from tasks whose listener is this exact
     * listener reach the views.
     */
    public static  FileDownloadListener   downloadListener;
    /**
     * Set by startDownload to the book's chapter count. completed compares the finished count
     * against it to detect the last chapter.
     */
    private int totalDownloads ;
    private TextView totalProgressText;
    /**
     * Toggles the action button between start and pause. Each dialog opens with it on start.
     */
    private boolean canStart=true;



    /**
     * Checked each time the action button starts a download. The request made when the dialog
     * opens does not wait for an answer, so this second check is what blocks a start without
     * permission.
     */
    private boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(App.getAppContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED;
    }

    // Chapters per book; index 0 is unused because book numbers start at 1
    int[] chapterCounts={0,50,40,27,36,34,24,21,4,31,24,22,25,29,36,10,13,10,42,150,31,12,8,66,52,5,48,12,14,3,9,1,4,7,3,3,3,
            2,14,4
    };

    private int currentIndex =0;
    /**
     * Set to true each time a dialog opens, which makes startDownload run the chapters one after
     * another.
     */
    private boolean queued;
        /**
         * Leaves items null, so this adapter has no list for getItemCount.
         */
        public BookListAdapter(){}

       public BookListAdapter(List<Object> items){
            this.items = items;
        }

    /**
     * Adds degrees to each of red, green and blue and leaves alpha unchanged. With 100, a pixel of
     * (50, 50, 50) becomes (150, 150, 150), and ColorMatrix clamps the channels at 255.
     */
    public static ColorMatrixColorFilter createBrightnessFilter(int degrees) {
        ColorMatrix cmB = new ColorMatrix();
        cmB.set(new float[]{
                1, 0, 0, 0, degrees,
                0, 1, 0, 0, degrees,
                0, 0, 1, 0, degrees,
                0, 0, 0, 1, 0
        });
        // The second matrix is a copy of cmB, so the filter applies the same offsets.
        ColorMatrix cm = new ColorMatrix();
        cm.set(cmB);
        return new ColorMatrixColorFilter(cm);
    }

    /**
     * Each handler first compares task.getListener() with the static listener. Events from an older
     * listener are then dropped. The view fields always point at the most recently opened dialog.
     */
    private FileDownloadListener createDownloadListener() {
            return new FileDownloadListener() {

                @Override
                protected void completed(BaseDownloadTask task) {
                    if (task.getListener() != downloadListener)
                        return;
                    // The bar counts the chapters finished before this one. For a 4-chapter book,
                    // the fourth completion finds 3 + 1 == 4 and switches to the finished layout
                    // without advancing the bar. A chapter that ends in error is never counted, so
                    // this layout does not appear in that case.
                    if (totalProgressBar.getProgress()+1 == totalDownloads) {
                        downloadProgressBar.setVisibility(View.GONE);
                        totalProgressBar.setVisibility(View.GONE);
                        actionButton.setVisibility(View.GONE);
                        downloadStatusText.setVisibility(View.GONE);
                        downloadStatusText.setVisibility(View.GONE);
                        actionButton.setVisibility(View.GONE);
                        totalText.setVisibility(View.VISIBLE);
                        downloadImage.setVisibility(View.VISIBLE);
                        totalProgressText.setVisibility(View.GONE);
                    }else {
                        // A reused file is a chapter already on disk. It advances the count like a
                        // new download but shows no toast.
                        if (task.isReusedOldFile()) {
                            actionButton.setText(App.getAppContext().getResources().getString(R.string.pause));
                            totalProgressBar.setProgress(totalProgressBar.getProgress() + 1);
                            downloadStatusText.setText(App.getAppContext().getResources().getString(R.string.downloaded) + " " + totalProgressBar.getProgress() + "/" + totalDownloads);
                            Log.d("ComREUSED Donwload", " bytes | So far Downloaded");
                        } else {
                            totalProgressBar.setProgress(totalProgressBar.getProgress() + 1);
                            actionButton.setText(App.getAppContext().getResources().getString(R.string.pause));
                            downloadStatusText.setText(App.getAppContext().getResources().getString(R.string.downloaded) + " " + totalProgressBar.getProgress() + "/" + totalDownloads);
                            Log.d("Completed Donwload", " bytes | So far Downloaded");
                            // A toast is shown for every chapter that is actually downloaded, not
                            // once per book.
                            App.showToast(App.getAppContext().getResources().getString(R.string.downlaod_completed_toast));
                        }
                    }

                }

                @Override
                protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    if (task.getListener() != downloadListener)
                        return;
                    // Each progress event puts the button back to pause.
                    actionButton.setText(App.getAppContext().getResources().getString(R.string.pause));
                    Log.d("progress Donwload", Integer.toString(soFarBytes) + " bytes | So far Downloaded");
                }

                @Override
                protected void error(BaseDownloadTask task, Throwable e) {
                    if (task.getListener() != downloadListener)
                        return;
                    // Only a toast is shown. The bar and the counts stay as they are.
                    App.showToast(App.getAppContext().getResources().getString(R.string.error_download_toast));

                }

                @Override
                protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    if (task.getListener() != downloadListener)
                        return;
                    // Stops the spinner that pending and connected started, and switches the
                    // button label back to start. canStart was already set to true by the action
                    // button.
                    downloadProgressBar.setIndeterminate(false);
                    downloadStatusText.setText("2131689658 " + totalProgressBar.getProgress() + "/" + totalDownloads);
                    actionButton.setText(App.getAppContext().getResources().getString(R.string.start));

                }

                @Override
                protected void started(BaseDownloadTask task) {
                    if (task.getListener() != downloadListener)
                        return;
                }

                @Override
                protected void warn(BaseDownloadTask task) {
                    if (task.getListener() != downloadListener)
                        return;
                }
                @Override
                protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    if (task.getListener() != downloadListener)
                        return;
                    // The chapter bar stays indeterminate from pending until a pause, and no byte
                    // counts are drawn on it.
                    downloadProgressBar.setIndeterminate(true);
                    Log.d("Pending Donwload", task.getUrl() + " | " );

                }

                @Override
                protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
                    // The super call runs before the listener check, so it applies to any task.
                    super.connected(task, etag, isContinue, soFarBytes, totalBytes);
                    if (task.getListener() != downloadListener)
                        return;
                    downloadProgressBar.setIndeterminate(true);
                    Log.d("Connected Donwload", task.getUrl() + " | " );

                }


                @Override
                protected void retry(BaseDownloadTask task, Throwable e, int soFarBytes, int totalBytes) {
                    // As in connected, the super call runs before the check.
                    super.retry(task, e, soFarBytes, totalBytes);
                    if (task.getListener() != downloadListener)
                        return;
                }


            };
        }

    /**
     * currentBookIndex is a book number from 1 to 39, that is the card position plus 1. It indexes
     * chapterCounts and forms each chapter's URL and file name.
     */
    private boolean startDownload(int currentBookIndex){
        // Replacing the static listener makes callbacks from tasks of any earlier queue fail the
        // identity check, so only this queue updates the dialog.
        downloadListener = createDownloadListener();

        FileDownloadQueueSet queueSet = new FileDownloadQueueSet(downloadListener);
        final List<BaseDownloadTask> tasks = new ArrayList<>();



        // The maximum, the total and the status text all come from the same count, so the status
        // text reads "0/N" with N equal to the bar's maximum.
        totalDownloads = chapterCounts[currentBookIndex];
        totalProgressBar.setMax(chapterCounts[currentBookIndex]);
        downloadStatusText.setText(App.getAppContext().getResources().getString(R.string.downloading) + " "+ "0/" + chapterCounts[currentBookIndex]);
        // Book 2, chapter 3, for example, is fetched from the transformed media_uri plus "2/3.mp3"
        // and saved as "2_3.mp3" under the app folder on external storage.
        for (int i = 1; i <= chapterCounts[currentBookIndex]; i++) {
            // The task is tagged with the book index followed by the chapter number
            final BaseDownloadTask task = FileDownloader.getImpl()
                    .create(App.transform(App.getAppContext().getResources().getString(R.string.media_uri)) + currentBookIndex + "/" + i  + ".mp3")
                    .setPath(Environment.getExternalStorageDirectory() + "/Android/Data/com.BelriTro.AudioBibleEsV2/" + currentBookIndex +"_"+ i+".mp3")
                    .setTag(currentBookIndex + Integer.toString(i));
            tasks.add(task);
        }

        queueSet.disableCallbackProgressTimes();
        // Each task is retried once before error is reported.
        queueSet.setAutoRetryTimes(1);

        // The more button always sets queued to true before this runs, so the chapters are
        // downloaded one after another.
        if (queued)
            queueSet.downloadSequentially(tasks);
        else
            queueSet.downloadTogether(tasks);

        queueSet.start();
        // Returns true on every path; the caller ignores the result.
        return true;
    }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
                return 0;
        }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Stops any entry animation still running on a card that leaves the screen, so a recycled
        // card does not carry it into its next bind.
        holder.itemView.clearAnimation();
    }

    @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                BookViewHolder viewHolder = (BookViewHolder)holder;
                Animation animation = AnimationUtils.loadAnimation(viewHolder.itemView.getContext(),
                        (position > lastPosition) ? R.anim.up_from_bottom : R.anim.down_from_top);
                viewHolder.itemView.startAnimation(animation);
                lastPosition = position;
                viewHolder.titleText.setText(bookNames[position]);
                viewHolder.image.setImageResource(bookImages[position]);

                // Counts the rows of book position + 1 with verse 1 whose column 5 is 1. With 50
                // such rows and 10 flagged, the card shows "10/50" and hides the image. With all
                // 50 flagged, the image shows. If the query returns no rows, the text and image
                // keep what the recycled card last showed.
                if (App.getReadingState().isInstalled()){
                    // The database is opened and closed on every bind.
                    BibleDatabaseHelper db = new BibleDatabaseHelper(App.getAppContext());
                    db.openDatabase();
                    String query = "select * from Bible where book = "+(position+1) +" and verse = " + 1 + " ";
                    Cursor cursor = db.rawQuery(query);
                    int c =0;
                    if (cursor.moveToFirst()) {
                        do {
                            if (cursor.getInt(5) == 1)
                                c++;
                            // The text is rewritten for each row, so the count from the last row
                            // is the one that stays.
                            viewHolder.progressText.setText(
                                    App.getAppContext().getString(R.string.progress_card_view) + " "+ c + "/" + cursor.getCount());

                            if (c==cursor.getCount())
                                viewHolder.progressImage.setVisibility(View.VISIBLE);
                            else
                                viewHolder.progressImage.setVisibility(View.GONE);
                        }while (cursor.moveToNext());
                    }
                    cursor.close();
                    db.close();
                }
                else {
                    viewHolder.progressImage.setVisibility(View.GONE);
                }
                // Theme 1 turns the book picture grey and brightens the more button by 100 on each
                // colour channel. No filter is set for the other themes.
                if (App.getReadingState().getTheme() ==1){
                    final ColorMatrix matrix = new ColorMatrix();
                    matrix.setSaturation(0);
                    final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                    viewHolder.image.setColorFilter(filter);
                    viewHolder.moreButton.setColorFilter(
                            createBrightnessFilter(100));
                }
                 // Starts the Book activity with the book number as "index" and 1 as "position",
                 // but only once the reading state reports installed. Otherwise it shows the
                 // loading message.
                 viewHolder.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        App.maybeShowAd(MainActivity.interstitialAd);
                        if (App.getReadingState().isInstalled()){
                        Intent intent = new Intent(v.getContext(),Book.class);
                        intent.putExtra("index", position + 1);
                        intent.putExtra("position", 1);
                        v.getContext().startActivity(intent);
                        }
                        else
                            App.showToast(App.getAppContext().getResources().getString(R.string.Loading_dialogue_context));
                    }
                });
                viewHolder.moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MaterialDialog dd;
                        App.maybeShowAd(MainActivity.interstitialAd);

                        {
                            // Permission is requested only above API 22, where it must be granted
                            // at runtime. The dialog opens whether or not it is granted.
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && !hasStoragePermission()) {
                                android.support.v4.app.ActivityCompat.requestPermissions((Activity) v.getContext(),
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                            }

                            queued = true;
                            // The new dialog's button reads start, and a tap starts this book.
                            canStart = true;

                            // The title comes from the card's current title text.
                            dd = new MaterialDialog.Builder(v.getContext())
                                    .title(App.getAppContext().getResources().getString(R.string.download) + " " + ((BookViewHolder) holder).titleText.getText())
                                    .customView(R.layout.downloader, true)
                                    .show();
                            // These assignments point the listener's views at this dialog. A
                            // download still running for an earlier dialog now updates this one
                            // only if its listener is still the current static one.
                            downloadProgressBar = (ProgressBar) dd.getCustomView().findViewById(R.id.download_pb);
                            totalProgressBar = dd.getCustomView().findViewById(R.id.all_pb);
                            actionButton = (Button) dd.getCustomView().findViewById(R.id.action_btn);
                            downloadStatusText =  dd.getCustomView().findViewById(R.id.downloadtext);
                            // Reads the chapter count by layout position plus 1. For position 18
                            // the text offers 150 chapters.
                            downloadStatusText.setText(App.getAppContext().getResources().getString(R.string.start_Downloading) + " " + chapterCounts[holder.getLayoutPosition()+1] + " " +
                                    App.getAppContext().getResources().getString(R.string.chapters_small));
                            totalText = (TextView) dd.getCustomView().findViewById(R.id.Totaltext);
                            downloadImage = (ImageView)dd.getCustomView().findViewById(R.id.image);
                            totalProgressText = dd.getCustomView().findViewById(R.id.Totalprogress);
                        }
                        // Start resets the bar to 0, switches the label to pause and downloads the
                        // book at the card's current layout position. Without permission it shows
                        // a toast and keeps canStart true.
                        actionButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (canStart){
                                    if (hasStoragePermission()) {
                                        totalProgressBar.setProgress(0);
                                        actionButton.setText(App.getAppContext().getResources().getString(R.string.pause));
                                        canStart=false;
                                        startDownload(holder.getLayoutPosition() + 1);
                                    }
                                    else
                                        Toast.makeText(App.getAppContext(), R.string.download_permission_denied_toast, Toast.LENGTH_SHORT).show();

                                }
                                else{
                                    actionButton.setText(App.getAppContext().getResources().getString(R.string.start));
                                    canStart=true;
                                    // Pauses every task attached to the current static listener,
                                    // which is the queue of the most recent startDownload, even if
                                    // another dialog started it.
                                    FileDownloader.getImpl().pause(downloadListener);

                                }
                            }
                        });
                    }
                });

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // The analytics instance is fetched each time a card is created.
            firebaseAnalytics = FirebaseAnalytics.getInstance(App.getAppContext());

            RecyclerView.ViewHolder viewHolder;
            View itemView;
            switch (viewType) {
                case 0:
                    itemView = LayoutInflater.from(viewGroup.getContext())
                            .inflate(R.layout.list_item_card_big, viewGroup,
                                    false);
                    viewHolder = new BookViewHolder(itemView);
                    break;
                // Any view type other than 0 returns a null holder.
                default:
                    viewHolder = null;
                    break;
            }
            return viewHolder;
        }

}
