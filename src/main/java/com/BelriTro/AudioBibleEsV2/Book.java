/*
 * Shows one chapter of the Bible as tappable, highlightable verses read from a local SQLite
 * database, and controls a bound MediaPlayerService whose playback progress it displays. Books are
 * numbered 1 to 66, with Old Testament books at 1–39 and New Testament books from 40. The fields
 * currentBook and currentChapter hold the position shared by loadChapter, the navigation and
 * search dialogs, playback and reading-plan code. Playback runs on broadcasts in both directions:
 * the activity sends ACTION_* and PlayNewAudio intents, and the service answers with BTS.* intents
 * whose receivers update flags and reload text on the main thread. Tapping a verse opens options
 * to highlight, erase, resize and share it, and finishing a chapter advances reading-plan
 * progress.
 */
package com.BelriTro.AudioBibleEsV2;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.color.ColorChooserDialog;
import com.afollestad.materialdialogs.internal.MDButton;
import com.afollestad.materialdialogs.internal.ThemeSingleton;
import com.afollestad.materialdialogs.util.DialogUtils;
import com.athkalia.emphasis.EmphasisTextView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Implements OnClickListener so one onClick dispatches the bottom-bar and player-dialog buttons by
 * view id, and ColorCallback so the highlight picker returns its colour to onColorSelection.
 */
public class Book extends AppCompatActivity implements View.OnClickListener, ColorChooserDialog.ColorCallback {

    /**
     * Indexed directly by book number, as in bookNamesArray[currentBook], so slot 0 is never shown
     * for a real book. It is resolved while the activity object is constructed, through the
     * application context rather than this activity.
     */
    String[] bookNamesArray = App.getAppContext().getResources().getStringArray(R.array.Books_Array_2_zeroStarted);
    /**
     * Holds a cursor over the whole Bible table only while loadChapter walks it, and it is closed
     * before that method returns.
     */
    Cursor verseCursor = null;
    private ScrollView scrollView;
    private TextView bookNameTitle;
    private TextView chapterTitle;
    private TextView chapterLabel;
    /**
     * A new helper is created on every loadChapter call. Search, highlight and reading-plan code
     * reuse the latest one and reopen it with openDatabase, because loadChapter closes it when it
     * finishes.
     */
    private BibleDatabaseHelper bibleDb;
    private SeekBar progressBar;
    private TextView totalTimeText;
    private TextView progressTimeText;
    private MaterialDialog playerDialog;
    private ImageView playButton;
    private ImageView bottomImage;
    /**
     * Set only in onServiceConnected, so it stays null until the first bind completes; the
     * stopSelf calls that use it are guarded by serviceBound.
     */
    private MediaPlayerService mediaService;
    private ServiceConnection serviceConnection;
    /**
     * True only between onServiceConnected and either a disconnect or an unbind made by this
     * activity; it is not set when bindService is called.
     */
    boolean serviceBound = false;
    private FloatingActionButton fab;
    /**
     * Text of the chosen scope radio button, shown in the title of the search-results dialog.
     */
    private String searchScope;
    /**
     * Book names for the navigation spinner; a spinner position maps to a book number as position
     * + 1 here and position + 40 in newTestamentBooks.
     */
    private String[] oldTestamentBooks;
    private String[] newTestamentBooks;
    private EditText searchInput;
    private Spinner testamentSpinner;
    private Spinner bookSpinner;
    private Spinner chapterSpinner;
    /**
     * Result lines in the form "Name (chapter : verse) text". The list is cleared and refilled for
     * each search, and playVerseFromSearch parses that same format back.
     */
    private ArrayList<String> searchResults;
    private FirebaseAnalytics analytics;
    private RadioGroup scopeGroup;
    private RadioButton selectedScope;
    /**
     * Kept current by the radio group listener while the search dialog is open; searchCheckedId is
     * a copy taken when Search is pressed and is -1 when no button is checked.
     */
    private int scopeCheckedId;
    private int searchCheckedId;
    /**
     * Cover images indexed by book number, with slot 0 unused like bookNamesArray; several books
     * share one drawable.
     */
    Integer[] bookImages = {0, R.drawable.gensis, R.drawable.moses, R.drawable.levi, R.drawable.nums, R.drawable.duetro,
            R.drawable.joshua, R.drawable.judges, R.drawable.ruth, R.drawable.sam1, R.drawable.sam2, R.drawable.kings,
            R.drawable.kings, R.drawable.chron, R.drawable.chron, R.drawable.ezra, R.drawable.nehamia, R.drawable.ester,
            R.drawable.job, R.drawable.psalms, R.drawable.proverbs_ecclesiastes, R.drawable.proverbs_ecclesiastes, R.drawable.songs , R.drawable.ishia ,R.drawable.jermiah,
            R.drawable.lamenataion , R.drawable.ezkial , R.drawable.daniel , R.drawable.hosea , R.drawable.joel , R.drawable.duetro ,
            R.drawable.obadiah , R.drawable.jonah , R.drawable.micah , R.drawable.nahum , R.drawable.habkok , R.drawable.zephan , R.drawable.taorah , R.drawable.zecharia , R.drawable.duetro , R.drawable.gospels , R.drawable.gospels , R.drawable.gospels , R.drawable.gospels , R.drawable.duetro ,
            R.drawable.paul  , R.drawable.paul , R.drawable.paul , R.drawable.paul , R.drawable.paul , R.drawable.paul , R.drawable.paul , R.drawable.paul , R.drawable.paul , R.drawable.paul , R.drawable.paul , R.drawable.paul ,
            R.drawable.paul , R.drawable.paul , R.drawable.james , R.drawable.peter , R.drawable.peter , R.drawable.john , R.drawable.john , R.drawable.john , R.drawable.duetro , R.drawable.john };
    /**
     * The displayed book and chapter default to 1 and 1, and onCreate can replace them with intent
     * extras; currentVerse is set by tapping a verse and used by the highlight and erase actions.
     */
    int currentBook = 1;
    int currentChapter = 1;
    int currentVerse = 1;
    /**
     * Position of a search result's book in its testament list; it is a field because the Runnable
     * posted from playVerseFromSearch reads it later.
     */
    private int selectedBookIndex;
    /**
     * Chapter count per book number, 67 entries with 0 in slot 0; for example chapterCounts[1] is
     * 50 and chapterCounts[40] is 28. It caps next-chapter stepping and sizes the chapter spinner.
     */
    private int[] chapterCounts = new int[]{
            0, 50, 40, 27, 36, 34, 24, 21, 4, 31, 24, 22, 25,
            29, 36, 10, 13, 10, 42, 150, 31, 12, 8, 66, 52,
            5, 48, 12, 14, 3, 9, 1, 4, 7, 3, 3,
            3, 2, 14, 4, 28, 16, 24, 21, 28, 16, 16,
            13, 6, 6, 4, 4, 5, 3, 6, 4, 3, 1,
            13, 5, 5, 3, 5, 1, 1, 1, 22
    };
    /**
     * True until the first tap on play starts the service. While it is true, next and previous
     * only move the text locally instead of asking the service.
     */
    private boolean firstLoad;
    /**
     * False on the first showPlayerDialog call from onCreate, so that call builds the dialog
     * without showing it; every later call shows it.
     */
    private boolean panelShown;
    /**
     * Changed by the play and pause broadcasts from the service, and by startPlayback. User
     * seeking and the once-a-second progress loop run only while it is true.
     */
    private boolean isPlaying;
    /**
     * Set when the service broadcasts BTS.prepared and cleared before each chapter change. Until
     * it is set, the play button shows a buffering message instead of toggling.
     */
    private boolean isPrepared;
    private InterstitialAd mInterstitialAd;
    private EmphasisTextView bibleText;
    /**
     * One receiver per BTS.* action the service sends; all six are registered in onCreate and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver nextReceiver;
    private BroadcastReceiver prevReceiver;
    private BroadcastReceiver preparedReceiver;
    private BroadcastReceiver completedReceiver;
    private BroadcastReceiver playReceiver;
    private BroadcastReceiver pauseReceiver;
    /**
     * Accent colour preselected in the highlight colour picker.
     */
    private int highlightColor;
    private ClickableSpan verseSpan;
    /**
     * Text of the last tapped verse, including its leading number, which the share action places
     * after "chapter:".
     */
    private String verseText;
    private int widgetColor;
    private String[] newOnlyBooks;
    private boolean busy = false;
    private SpannableString pendingSpan = null;
    private boolean loaded = false;
    /**
     * The single handler that owns the once-a-second progress loop, so the whole loop can be
     * cancelled with removeCallbacksAndMessages.
     */
    private final Handler progressHandler = new Handler();
    /**
     * One slot per reading-plan row id from 1 to 365. onCreate fills every slot with 4, and
     * updateReadingPlan sets a slot to 0 when that row's columns 5 and 6 match, then stores the
     * list as text.
     */
    private int[] dayStatus = new int[365];

    /**
     * Appends every verse of the given chapter to bibleText, so callers clear the text first. A
     * reloading value of 0 scrolls to the top for a new chapter, and 1 keeps the scroll position
     * for in-place refreshes after a highlight or zoom. The method also shows the mark-as-read
     * button unless this chapter is already recorded as done.
     */
    private void loadChapter(int book, int chapter, int reloading) {
        fab.setVisibility(View.VISIBLE);
        // prepareDatabase must succeed before openDatabase. An IOException is turned into an Error
        // that stops the app, because no verse can be shown without the database.
        bibleDb = new BibleDatabaseHelper(this);
        try {
            bibleDb.prepareDatabase();
        } catch (IOException ioe) {
            throw new Error("Unable to create database");
        }

        try {
            bibleDb.openDatabase();
        } catch (SQLException sqle) {
            throw sqle;

        } finally {
            // The reading work sits in finally, so it runs after openDatabase even when that call
            // threw; in that case the rethrown SQLException still propagates once this block ends.
            bibleDb.databaseExists();
            // Rows with done = 1 carry book in column 0 and chapter in column 1. When the current
            // chapter's row also has 1 in column 5, the mark-as-read button is hidden.
            Cursor read = bibleDb.rawQuery("Select * from Bible where done = 1");
            if (read.moveToFirst()) {
                do {
                    int bk = read.getInt(0);
                    int chp = read.getInt(1);
                    if (bk == book && chp == chapter) {
                        int loaded = read.getInt(5);
                        if (loaded == 1) {
                            fab.setVisibility(View.INVISIBLE);
                        } else {
                            fab.setVisibility(View.VISIBLE);
                        }

                    }
                } while (read.moveToNext());
            }
            read.close();
            // Queries the whole table and filters by book and chapter in the loop below, so verses
            // appear in the cursor's row order.
            verseCursor = bibleDb.query("Bible", null, null, null, null, null,
                    null);
            if (verseCursor.moveToFirst()) {
                do {
                    if (verseCursor.getInt(0) == book && verseCursor.getInt(1) == chapter) {
                        //columns 0 and 1 hold book and chapter, column 2 the verse number, column 3 the verse text

                        SpannableString verseNoSpannableString = new SpannableString(verseCursor.getString(2) + "  ");
                        // The span covers only the first two characters. For verse 7 that is "7 ",
                        // and for verse 12 it is "12"; a three-digit verse number leaves its last
                        // digit at full size and colour.
                        verseNoSpannableString.setSpan(new RelativeSizeSpan(0.8f), 0, 2, 0);
                        verseNoSpannableString.setSpan(new ForegroundColorSpan(Color.GRAY), 0, 2, 0);

                        //setup how verse text is made
                        SpannableString versSpannableString = new SpannableString(TextUtils.concat(verseNoSpannableString, " " + verseCursor.getString(3) + "\n"));

                        //highlight the verse text
                        if (!verseCursor.isNull(4)) {
                            // Column 4 holds the highlight as the decimal text of a colour int,
                            // written by onColorSelection. The eraser writes "0", which the next
                            // check treats as no highlight.
                            Integer colour = Integer.parseInt(verseCursor.getString(4));
                            if (colour != 0) {//0 means no highlight
                                versSpannableString.setSpan(new BackgroundColorSpan(colour), 0, versSpannableString.length(), 0);
                            }

                        }


                        // Clickable and focusable so that LinkMovementMethod can deliver taps to
                        // the verse spans.
                        bibleText.setClickable(true);
                        bibleText.setLongClickable(true);
                        bibleText.setFocusable(true);
                        //set text size from the app preferences
                        bibleText.setTextSize(App.getReadingState().getTextSize());

                        //make our verses click-able
                        verseSpan = new ClickableSpan() {
                            public void onClick(View widget) {
                                Spanned s = (Spanned) ((TextView) widget).getText();
                                int start = s.getSpanStart(this);
                                int end = s.getSpanEnd(this);
                                SpannableString ss = new SpannableString(s.subSequence(start, end));
                                ss.setSpan(new BackgroundColorSpan(Color.GRAY), 0, ss.length(), 0);
                                // The verse number is the text before the first space; "12  In
                                // the..." gives currentVerse 12.
                                currentVerse = Integer.parseInt(ss.toString().split(" ")[0]);
                                verseText = ss.toString();
                                showTextOptions();

                            }


                            // The empty override keeps verses drawn as plain text instead of
                            // link-coloured and underlined.
                            public void updateDrawState(TextPaint ds) {
                            }
                        };

                        versSpannableString.setSpan(verseSpan, 0, versSpannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        if (pendingSpan != null) bibleText.append(pendingSpan);
                        // Text is appended, not replaced, which is why every caller clears
                        // bibleText before calling loadChapter.
                        bibleText.append(versSpannableString);
                        bibleText.append(" ");
                        // Without LinkMovementMethod, the ClickableSpans would receive no taps.
                        bibleText.setMovementMethod(LinkMovementMethod.getInstance());


                    }
                } while (verseCursor.moveToNext());

            }
            verseCursor.close();

            // Closed here, so search, highlight and plan code must reopen bibleDb before using it.
            bibleDb.close();
            if (reloading == 0) {
                scrollView.smoothScrollTo(0, 0);
            }

        }
    }


    /**
     * Builds a new player dialog on each call and rebinds playButton, progressBar and both time
     * labels to its views, so later updates reach the newest dialog. The color argument is a
     * colour resource id used as the dialog background.
     */
    private void showPlayerDialog(int color) {
        playerDialog = new MaterialDialog.Builder(this)
                .customView(R.layout.include_slidepanelchildtwo_bottomview, true)
                .backgroundColorRes(color)
                .negativeText(android.R.string.cancel)
                .build();

        progressBar = (SeekBar) playerDialog.getCustomView().findViewById(R.id.audio_progress_control);
        progressBar.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);


        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic setProgress calls from the progress loop also arrive here;
                // returning on non-user changes keeps the loop from issuing seeks.
                if (!fromUser) {
                    return;
                }
                if (isPlaying) {
                    // The target position travels through the reading state, since the ACTION_SEEK
                    // broadcast carries no extras.
                    App.getReadingState().setPosition(progress);
                    Intent broadIntent = new Intent("com.BelriTro.AudioBibleEsV2.ACTION_SEEK");
                    sendBroadcast(broadIntent);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {


            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        playButton = (ImageView) playerDialog.getCustomView().findViewById(R.id.btn_play);
        totalTimeText = (TextView) playerDialog.getCustomView().findViewById(R.id.slidepanel_time_total);
        progressTimeText = (TextView) playerDialog.getCustomView().findViewById(R.id.slidepanel_time_progress);

        // The icon follows isPlaying, because a freshly built dialog starts with the layout's
        // default image.
        if (!isPlaying) {
            playButton.setImageResource(R.drawable.ic_action_play);
        } else if (isPlaying) {
            playButton.setImageResource(R.drawable.ic_action_pause);

        }
        // The first call, from onCreate, only builds the dialog. From then on, each call shows it
        // and restarts the progress loop against the new views.
        if (panelShown) {
            startProgressUpdates();
            playerDialog.show();
        }
        panelShown = true;

        final ImageView nextButton = (ImageView) playerDialog.getCustomView().findViewById(R.id.btn_forward);
        final ImageView prevButton = (ImageView) playerDialog.getCustomView().findViewById(R.id.btn_backward);
        // All three buttons route to this activity's onClick, which tells them apart by view id.
        playButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);
    }

    /**
     * The first call starts the service and binds to it, passing book and chapter as the "index"
     * and "pos" extras. Once the service is bound, the new chapter is requested by broadcast
     * instead.
     */
    private void startPlayback(int bookCover) {
        if (!serviceBound) {
            Intent intent = new Intent(this, MediaPlayerService.class);
            intent.putExtra("index", currentBook);
            intent.putExtra("pos", currentChapter);
            (new PreferenceStore(getApplicationContext())).setLastPlayed(currentBook, currentChapter);
            startService(intent);
            // bindService returns before the connection exists, and serviceBound turns true only
            // in onServiceConnected; a second call before that moment also takes this branch.
            bindService(intent, serviceConnection, Context.BIND_NOT_FOREGROUND);


        } else {
            (new PreferenceStore(getApplicationContext())).setLastPlayed(currentBook, currentChapter);
            // The service is already running, so it is asked to load the position just stored. The
            // icon and flag are set without waiting for BTS.play.
            Intent broadcastIntent = new Intent("com.BelriTro.AudioBibleEsV2.PlayNewAudio");
            sendBroadcast(broadcastIntent);
            isPlaying = true;
            playButton.setImageResource(R.drawable.ic_action_pause);


        }

    }

    /**
     * Builds the labels "1" through maxCh; a maxCh of 4 gives ["1","2","3","4"], and 0 gives an
     * empty list.
     */
    private ArrayList<String> buildChapterList(int maxCh) {
        ArrayList<String> chapters = new ArrayList<>();
        for (int i = 1; i <= maxCh; i++) {
            chapters.add(String.valueOf(i));
        }
        return chapters;

    }

    /**
     * Reads the duration in milliseconds from the preference store, writes the total label, then
     * starts a loop. Every second the loop copies the stored position into the seek bar and
     * labels, and it stops once isPlaying is false.
     */
    private void startProgressUpdates() {

        PreferenceStore pref = new PreferenceStore(this.getApplicationContext());
        int totalTime = pref.getDuration();
        // Example: 754000 ms is 754 s, giving second 34 and minute 12 with hour 0, so the label
        // reads "12:34". Hours wrap at 24.
        int second = (totalTime / 1000) % 60;
        int minute = (totalTime / (1000 * 60)) % 60;
        int hour = (totalTime / (1000 * 60 * 60)) % 24;
        if (hour == 0) {
            totalTimeText.setText(minute + ":" + second);
        } else {
            totalTimeText.setText(hour + ":" + minute + ":" + second);


        }
        // one update loop at a time: a loop started earlier ends here
        progressHandler.removeCallbacksAndMessages(null);
        // runOnUiThread runs the first pass at once when called on the main thread; later passes
        // come from postDelayed on progressHandler.
        runOnUiThread(new Runnable() {
            public void run() {


                // Each tick reads the position from the preference store rather than querying the
                // service.
                int playerPos = pref.getPosition();
                progressBar.setProgress(playerPos);
                int seconds = (playerPos / 1000) % 60;
                int minutes = (playerPos / (1000 * 60)) % 60;
                int hours = (playerPos / (1000 * 60 * 60)) % 24;


                // Labels update only while playing. Otherwise the loop removes itself and returns,
                // and the next start comes from playReceiver or the play button.
                if (hours == 0 && isPlaying) {
                    progressTimeText.setText(minutes + ":" + seconds);
                } else if (hours > 0 && isPlaying) {
                    progressTimeText.setText(hours + ":" + minutes + ":" + seconds);

                } else {
                    progressHandler.removeCallbacks(this);
                    return;
                }
                // The duration is re-read every tick, so the total label follows a new chapter's
                // value without a restart.
                int playerDur = pref.getDuration();
                int second = (playerDur / 1000) % 60;
                int minute = (playerDur / (1000 * 60)) % 60;
                int hour = (playerDur / (1000 * 60 * 60)) % 24;
                if (hour == 0) {
                    totalTimeText.setText(minute + ":" + second);
                } else {
                    totalTimeText.setText(hour + ":" + minute + ":" + second);


                }


                // Reschedules this same Runnable, which is what makes the one-second loop.
                progressHandler.postDelayed(this, 1000);


            }

        });

        // The maximum is the duration in milliseconds, the same unit as the stored position
        // written by setProgress and seeks.
        progressBar.setMax(pref.getDuration());

    }

    /**
     * Sends ACTION_PLAY or ACTION_PAUSE and flips the icon at once. isPlaying changes only when
     * the service answers with BTS.play or BTS.pause.
     */
    private void togglePlayPause() {

        Intent toggleIntent;
        if (!isPlaying) {
            playButton.setImageResource(R.drawable.ic_action_pause);
            toggleIntent = new Intent("com.BelriTro.AudioBibleEsV2.ACTION_PLAY");

        } else if (isPlaying) {
            toggleIntent = new Intent("com.BelriTro.AudioBibleEsV2.ACTION_PAUSE");
            playButton.setImageResource(R.drawable.ic_action_play);
        } else {
            return;
        }
        sendBroadcast(toggleIntent);
    }

    /**
     * Before playback has started, moves the text to the next chapter locally. Afterwards, asks
     * the service to advance, and nextReceiver reloads the text when the service replies.
     */
    private void playNextChapter() {
        App.maybeShowAd(mInterstitialAd);
        if (firstLoad) {
            int book = currentBook;
            int nextChapter = currentChapter;
            // The step stays inside the book: chapter 50 of book 1 (chapterCounts[1] = 50) stays
            // at 50, and 3 becomes 4.
            if (nextChapter != -1 && nextChapter < chapterCounts[book]) {
                nextChapter = nextChapter + 1;
            }
            // The position is stored first and then read back from the reading state, so the text
            // and titles follow the stored values.
            App.getReadingState().setLastPlayed(book, nextChapter);
            bibleText.setText("");
            currentBook = App.getReadingState().getBookIndex();
            currentChapter = App.getReadingState().getAudioIndex();
            loadChapter(App.getReadingState().getBookIndex(), App.getReadingState().getAudioIndex(), 0);
            bookNameTitle.setText(bookNamesArray[App.getReadingState().getBookIndex()]);
            chapterLabel.setText(bookNamesArray[App.getReadingState().getBookIndex()]);
            chapterTitle.setText(getResources().
                    getString(R.string.Chapter) + " " + App.getReadingState().getAudioIndex());
        } else {
            // Cleared so the play button shows buffering until the service broadcasts BTS.prepared
            // for the new chapter.
            isPrepared = false;
            Intent nextintent = new Intent("com.BelriTro.AudioBibleEsV2.ACTION_NEXT");
            sendBroadcast(nextintent);

        }
    }

    /**
     * Mirror of playNextChapter. Locally it steps one chapter back; otherwise ACTION_PREVIOUS goes
     * to the service and prevReceiver reloads.
     */
    private void playPreviousChapter() {
        App.maybeShowAd(mInterstitialAd);
        if (firstLoad) {
            int book = currentBook;
            int previousChapter = currentChapter;
            // Chapter 5 becomes 4, while 1, 0 and -1 stay as they are, so the step never leaves
            // the book.
            if (previousChapter != -1 && (previousChapter != 0 && previousChapter != 1)) {
                previousChapter = previousChapter - 1;
            }
            App.getReadingState().setLastPlayed(book, previousChapter);
            bibleText.setText("");
            currentBook = App.getReadingState().getBookIndex();
            currentChapter = App.getReadingState().getAudioIndex();
            loadChapter(App.getReadingState().getBookIndex(), App.getReadingState().getAudioIndex(), 0);
            bookNameTitle.setText(bookNamesArray[App.getReadingState().getBookIndex()]);
            chapterLabel.setText(bookNamesArray[App.getReadingState().getBookIndex()]);
            chapterTitle.setText(getResources().
                    getString(R.string.Chapter) + " " + App.getReadingState().getAudioIndex());
        } else {
            isPrepared = false;
            Intent previousintent = new Intent("com.BelriTro.AudioBibleEsV2.ACTION_PREVIOUS");
            sendBroadcast(previousintent);
        }
    }

    /**
     * Must run before setContentView. Theme 0 falls through to the light theme like -1, 1 selects
     * the dark theme, and any other value returns early and keeps the theme from the manifest.
     */
    private void applyTheme() {
        int theme;

        switch (App.getReadingState().getTheme()) {
            case 0:

            case -1:
                theme = R.style.AppTheme;
                break;
            case 1:
                theme = R.style.AppThemeDark;

                break;
            default:
                return;
        }
        setTheme(theme);

    }

    /**
     * Opens the jump-to dialog with testament, book and chapter spinners; spinnerStyle is the item
     * layout chosen for the theme. Go turns spinner positions into a book number with + 1 for the
     * Old Testament and + 40 for the New, then loads that chapter and requests its audio.
     */
    public void showNavigationDialog(int spinnerStyle) {
        App.maybeShowAd(mInterstitialAd);
        MaterialDialog new_md_dialog = new MaterialDialog.Builder(this)
                .title(R.string.JumpToDialogTitle)
                .customView(R.layout.nav_diag, true)
                .positiveText(R.string.Goto)
                .negativeText(android.R.string.cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {

                        if (testamentSpinner.getSelectedItemPosition() == 0) {
                            // The new thread only posts back through a Handler made on the main
                            // thread, so loadChapter runs on the main thread after this callback
                            // returns. The title updates below therefore happen first.
                            final Handler handler = new Handler();
                            Thread thread = new Thread() {
                                @Override
                                public void run() {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            bibleText.setText("");
                                            currentBook = bookSpinner.getSelectedItemPosition() + 1;
                                            currentChapter = chapterSpinner.getSelectedItemPosition() + 1;
                                            loadChapter(bookSpinner.getSelectedItemPosition() + 1, chapterSpinner.getSelectedItemPosition() + 1, 0);

                                        }
                                    });
                                }
                            };
                            thread.start();

                            PreferenceStore preference = new PreferenceStore(getApplicationContext());

                            // Stored before the next lines run, because chapterTitle reads the
                            // chapter back from the same preference store.
                            preference.setLastPlayed(bookSpinner.getSelectedItemPosition() + 1, chapterSpinner.getSelectedItemPosition() + 1);
                            bookNameTitle.setText(bookNamesArray[bookSpinner.getSelectedItemPosition() + 1]);
                            chapterLabel.setText(bookNamesArray[bookSpinner.getSelectedItemPosition() + 1]);
                            chapterTitle.setText(getString(R.string.Chapter) + " " + preference.getAudioIndex());
                            bottomImage.setImageResource(bookImages[bookSpinner.getSelectedItemPosition() + 1]);


                            // Asks a running service to switch to the stored position; the
                            // broadcast is sent whether or not audio is playing.
                            Intent broadcastIntent = new Intent("com.BelriTro.AudioBibleEsV2.PlayNewAudio");
                            sendBroadcast(broadcastIntent);
                        } else if (testamentSpinner.getSelectedItemPosition() == 1) {
                            final Handler handler = new Handler();
                            Thread thread = new Thread() {
                                @Override
                                public void run() {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            bibleText.setText("");
                                            // A New Testament position maps to book + 40, so
                                            // position 0 becomes book 40.
                                            currentBook = bookSpinner.getSelectedItemPosition() + 40;
                                            currentChapter = chapterSpinner.getSelectedItemPosition() + 1;
                                            loadChapter(bookSpinner.getSelectedItemPosition() + 40, chapterSpinner.getSelectedItemPosition() + 1, 0);

                                        }
                                    });
                                }
                            };
                            thread.start();


                            PreferenceStore preference = new PreferenceStore(getApplicationContext());

                            preference.setLastPlayed(bookSpinner.getSelectedItemPosition() + 40, chapterSpinner.getSelectedItemPosition() + 1);
                            bookNameTitle.setText(bookNamesArray[bookSpinner.getSelectedItemPosition() + 40]);
                            chapterLabel.setText(bookNamesArray[bookSpinner.getSelectedItemPosition() + 40]);
                            chapterTitle.setText(getResources().
                                    getString(R.string.Chapter) + " " + preference.getAudioIndex());
                            bottomImage.setImageResource(bookImages[bookSpinner.getSelectedItemPosition() + 40]);


                            Intent broadcastIntent = new Intent("com.BelriTro.AudioBibleEsV2.PlayNewAudio");
                            sendBroadcast(broadcastIntent);
                        }

                    }
                }).build();
        final String[] testaments = new String[]{getResources().getString(R.string.old_Testament), getResources().getString(R.string.new_testament)};
        testamentSpinner = (Spinner) new_md_dialog.getCustomView().findViewById(R.id.spinner);
        ArrayAdapter<String> adapterOne = new ArrayAdapter<>(this, spinnerStyle, testaments);
        testamentSpinner.setAdapter(adapterOne);

        bookSpinner = (Spinner) new_md_dialog.getCustomView().findViewById(R.id.spinner1);
        // Picks the initial book list from the testament's selected item; the listener below
        // replaces the adapter on every later selection.
        if (testamentSpinner.getSelectedItem() == getResources().getString(R.string.old_Testament)) {
            ArrayAdapter<String> adapterTwo = new ArrayAdapter<>(this, spinnerStyle, oldTestamentBooks);
            bookSpinner.setAdapter(adapterTwo);
        } else if (testamentSpinner.getSelectedItem() == getResources().getString(R.string.new_testament)) {
            ArrayAdapter<String> adapterTwo = new ArrayAdapter<>(this, spinnerStyle, newTestamentBooks);
            bookSpinner.setAdapter(adapterTwo);
        }
        testamentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                ArrayAdapter<String> adapterTwo;

                if (testamentSpinner.getSelectedItem() == getResources().getString(R.string.old_Testament)) {

                    adapterTwo = new ArrayAdapter<>(getApplicationContext(), spinnerStyle, oldTestamentBooks);
                } else if (testamentSpinner.getSelectedItem() == getResources().getString(R.string.new_testament)) {

                    adapterTwo = new ArrayAdapter<>(getApplicationContext(), spinnerStyle, newTestamentBooks);

                } else {
                    return;
                }

                bookSpinner.setAdapter(adapterTwo);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // The chapter spinner is filled only by the book spinner's listener below, once a book is
        // selected.
        chapterSpinner = (Spinner) new_md_dialog.getCustomView().findViewById(R.id.spinner2);

        bookSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                ArrayAdapter<String> adapterThree;

                if (testamentSpinner.getSelectedItemPosition() == 0) {
                    // i is the book's position in the list. Old Testament position 0 reads
                    // chapterCounts[1] = 50 and lists 1..50, while New Testament position 0 reads
                    // chapterCounts[40].
                    ArrayList<String> chapterList = buildChapterList(chapterCounts[i + 1]);
                    adapterThree = new ArrayAdapter<>(getApplicationContext(), spinnerStyle, chapterList);
                } else if (testamentSpinner.getSelectedItemPosition() == 1) {
                    ArrayList<String> chapterList = buildChapterList(chapterCounts[i + 40]);
                    adapterThree = new ArrayAdapter<>(getApplicationContext(), spinnerStyle, chapterList);
                } else {
                    return;
                }
                chapterSpinner.setAdapter(adapterThree);


            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        new_md_dialog.show();

    }

    /**
     * Lists the lines gathered by searchVerses, titled with the keyword and scope. Tapping a line
     * opens its chapter through playVerseFromSearch.
     */
    public void showSearchResults(final String s) {
        App.maybeShowAd(mInterstitialAd);

        // A single placeholder line is added so the dialog is never empty; the tap handler below
        // ignores it.
        if (searchResults.isEmpty()) {
            searchResults.add(getString(R.string.noResultFound));
        }
        new MaterialDialog.Builder(this)
                .title(getString(R.string.search_result_for) + " \" " + s + " \"" + "\n\n " + getString(R.string.in) + " " + searchScope)
                .items(searchResults)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int position, final CharSequence text) {
                        // the placeholder of an empty search is no result to open
                        if (String.valueOf(text).equals(getString(R.string.noResultFound))) {
                            return;
                        }
                        playVerseFromSearch(String.valueOf(text));
                    }
                })
                .positiveText(R.string.Dismiss)
                .show();

    }

    /**
     * Reopens bibleDb, which loadChapter left closed, and turns each result row into a display
     * line. searchRange is passed to the helper exactly as showSearchDialog computed it.
     */
    public void searchVerses(String keyword, int searchRange) {
        bibleDb.openDatabase();
        {
            Cursor searchCursor = bibleDb.searchVerses(keyword, searchRange);
            searchResults.clear();
            if (searchCursor.moveToFirst()) {
                do {
                    // Column 0 holds the book number as text and is mapped to its name; columns 1,
                    // 2 and 3 give chapter, verse and text, as in "Name (3 : 16) text".
                    // playVerseFromSearch depends on this exact format.
                    searchResults.add(bookNamesArray[Integer.parseInt(searchCursor.getString(0))]
                            + " (" + searchCursor.getString(1) + " : " + searchCursor.getString(2) + ") "
                            + searchCursor.getString(3));
                } while (searchCursor.moveToNext());
            }
            searchCursor.close();
        }

        // The dialog opens before the database closes; the rows have already been copied into
        // searchResults and the cursor is closed.
        showSearchResults(keyword);
        bibleDb.close();


    }

    /**
     * Logs a select_content analytics event with the given id and name, tagged as content type
     * "Button".
     */
    public void logContentSelection(String itemId, String itemName) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Button");
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }


    /**
     * Parses a result line back into a book name and chapter, finds the book in the testament
     * lists, then performs the same load, title update and audio request as the navigation dialog.
     */
    public void playVerseFromSearch(final String result) {
        App.maybeShowAd(mInterstitialAd);
        int flag = 0;


        String book = result.split(" ")[0];

        // a result line reads "book (chapter : verse) text"
        String chapterText = result.split("(\\()|(:)")[1];
        // "Name (3 : 16) text" split on "(" or ":" gives ["Name ", "3 ", " 16) text"]; element 1
        // with spaces removed is "3", which parses to chapter 3.
        chapterText = chapterText.replace(" ", "");
        final int chapter = Integer.parseInt(chapterText);
        // When the first token is a single character, such as a leading numeral, the name is taken
        // to span the first two tokens.
        if (book.length() <= 1) {
            book = result.split(" ")[0] + " " + result.split(" ")[1];
        }
        selectedBookIndex = 0;


        // newOnlyBooks is checked first, and a match there keeps flag 0 (book = index + 40); a
        // match only in oldTestamentBooks sets flag 1 (book = index + 1). Because flag starts at
        // 0, the New Testament branch runs when neither list matches.
        if (Arrays.asList(newOnlyBooks).indexOf(book) != -1) {
            selectedBookIndex = Arrays.asList(newOnlyBooks).indexOf(book);

            flag = 0;
        } else if (Arrays.asList(oldTestamentBooks).indexOf(book) != -1) {
            selectedBookIndex = Arrays.asList(oldTestamentBooks).indexOf(book);

            flag = 1;
        }
        if (flag == 1) {
            // As in the navigation dialog, the thread only posts to the main thread, so the text
            // loads after the titles below are set.
            final Handler handler = new Handler();
            Thread thread = new Thread() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            bibleText.setText("");
                            currentBook = selectedBookIndex + 1;
                            currentChapter = chapter;
                            loadChapter(selectedBookIndex + 1, chapter, 0);

                        }
                    });
                }
            };
            thread.start();

            PreferenceStore preference = new PreferenceStore(getApplicationContext());

            preference.setLastPlayed(selectedBookIndex + 1, chapter);
            bookNameTitle.setText(bookNamesArray[selectedBookIndex + 1]);
            chapterLabel.setText(bookNamesArray[selectedBookIndex + 1]);
            // Reads the chapter back from the preference store that setLastPlayed has just
            // written.
            chapterTitle.setText(getString(R.string.Chapter) + " " + preference.getAudioIndex());
            bottomImage.setImageResource(bookImages[selectedBookIndex + 1]);


            Intent broadcastIntent = new Intent("com.BelriTro.AudioBibleEsV2.PlayNewAudio");
            sendBroadcast(broadcastIntent);
        } else if (flag == 0) {
            final Handler handler = new Handler();
            Thread thread = new Thread() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            bibleText.setText("");
                            currentBook = selectedBookIndex + 40;
                            currentChapter = chapter;
                            loadChapter(selectedBookIndex + 40, chapter, 0);

                        }
                    });
                }
            };
            thread.start();


            PreferenceStore preference = new PreferenceStore(getApplicationContext());

            preference.setLastPlayed(selectedBookIndex + 40, chapter);
            bookNameTitle.setText(bookNamesArray[selectedBookIndex + 40]);
            chapterLabel.setText(bookNamesArray[selectedBookIndex + 40]);
            chapterTitle.setText(getResources().
                    getString(R.string.Chapter) + " " + preference.getAudioIndex());
            bottomImage.setImageResource(bookImages[selectedBookIndex + 40]);

            Intent broadcastIntent = new Intent("com.BelriTro.AudioBibleEsV2.PlayNewAudio");
            sendBroadcast(broadcastIntent);
        }


    }

    /**
     * Records the current chapter as read. It marks the verse rows in Bible, updates the matching
     * bible_plans rows, rebuilds dayStatus from the first 365 plan rows, stores that as text and
     * broadcasts a restart action. book is the display name of currentBook.
     */
    public void updateReadingPlan(String book) {

        bibleDb.openDatabase();
        {
            // Marks the current book and chapter in the Bible table. loadChapter later reads done
            // = 1 with column 5 to keep the mark-as-read button hidden.
            bibleDb.updateDone(String.valueOf(currentBook), String.valueOf(currentChapter), "1", "1");

            // Some books share one plan entry stored under a combined name, so the lookup key is
            // swapped before querying bible_plans.
            if (book.equals(getString(R.string.Obadiah)) || book.equals(getString(R.string.Jonah))) {
                book = getString(R.string.obadia_jonah_db_string);
            }
            if (book.equals(getString(R.string.Habakkuk)) || book.equals(getString(R.string.Zephaniah))) {
                book = getString(R.string.habkuk_zephnia_db_string);
            }
            if (book.equals(getString(R.string.Titus)) || book.equals(getString(R.string.Philemon))) {
                book = getString(R.string.titus_phelom_db_string);
            }
            if (book.equals(getString(R.string.John_2)) || book.equals(getString(R.string.Jude)) || book.equals(getString(R.string.John_3))) {
                book = getString(R.string.john2_jude_db_string);
            }

            // Column 4 of each plan row is a chapter spec: a single number such as "4", a range
            // such as "3-5", or a form containing ":".
            Cursor search = bibleDb.rawQuery("Select * from bible_plans where book = \"" + book + "\"");

            int readingTime;
            if (search.moveToFirst()) {
                // only plain chapter entries move on to the next row; any other update ends the loop
                while (true) {

                    // A spec starting with "<chapter>:", for example "4:" when on chapter 4,
                    // updates two fixed rows; the loop then ends through the close and break at
                    // its bottom.
                    if (search.getString(4).startsWith(currentChapter + ":")) {
                        bibleDb.rawQuery("update bible_plans set done = 1 where id = 188");
                        bibleDb.rawQuery("update bible_plans set done = 1 where id = 189");

                    } else {
                        // For the combined-name books, one fixed row's column 5 goes up by one
                        // whatever the chapter, and the loop ends after that update.
                        if (book.equals(getString(R.string.obadia_jonah_db_string))) {
                            int BookNameId = 267;
                            Cursor itemCursor = bibleDb.rawQuery("select * from bible_plans where id = " + BookNameId);
                            int readCount = itemCursor.getInt(5) + 1;
                            itemCursor.close();


                            bibleDb.rawQuery("update bible_plans set done  = " + readCount + " where id = " + BookNameId);
                        } else if (book.equals(getString(R.string.habkuk_zephnia_db_string))) {
                            int BookNameId = 270;
                            Cursor itemCursor = bibleDb.rawQuery("select * from bible_plans where id = " + BookNameId);
                            int readCount = itemCursor.getInt(5) + 1;
                            itemCursor.close();

                            bibleDb.rawQuery("update bible_plans set done  = " + readCount + " where id = " + BookNameId);


                        } else if (book.equals(getString(R.string.titus_phelom_db_string))) {
                            int BookNameId = 351;
                            Cursor itemCursor = bibleDb.rawQuery("select * from bible_plans where id = " + BookNameId);
                            int readCount = itemCursor.getInt(5) + 1;
                            itemCursor.close();

                            bibleDb.rawQuery("update bible_plans set done  = " + readCount + " where id = " + BookNameId);


                        } else if (book.equals(getString(R.string.john2_jude_db_string))) {
                            int BookNameId = 359;
                            Cursor itemCursor = bibleDb.rawQuery("select * from bible_plans where id = " + BookNameId);
                            int readCount = itemCursor.getInt(5) + 1;
                            itemCursor.close();

                            bibleDb.rawQuery("update bible_plans set done = " + readCount + " where id = " + BookNameId);


                        } else {
                                // A range without ":" such as "3-5" counts chapter 4, since 3 ≤ 4
                                // ≤ 5, and adds one to that row's column 5.
                                if (search.getString(4).contains("-") && !search.getString(4).contains(":")) {

                                    String[] togo = search.getString(4).split("-");
                                    if (Integer.valueOf(togo[0]) <= currentChapter && Integer.valueOf(togo[1]) >= currentChapter) {
                                        Cursor itemCursor = bibleDb.rawQuery("select * from bible_plans where id = " + search.getInt(0));
                                        readingTime =  itemCursor.getInt(5)+1;
                                        itemCursor.close();
                                        bibleDb.rawQuery("update bible_plans set done  = " + readingTime + " where id = " + search.getInt(0));
                                    }

                                } else if (search.getString(4).equals(String.valueOf(currentChapter))) {
                                    bibleDb.rawQuery("update bible_plans set done = 1 where id = " + search.getInt(0));
                                    search.close();
                                    break;
                                }
                                // Running out of rows ends the loop when no exact match was found.
                                if (!search.moveToNext()) {
                                    break;
                                }
                                continue;
                        }
                    }
                    search.close();
                    break;
                }
            }
            search.close();
            // Row id n maps to dayStatus[n - 1]. A row whose columns 5 and 6 are equal gets 0, and
            // every other slot keeps its previous value: 4 from onCreate, or a 0 set by an earlier
            // call.
            Cursor GetData = bibleDb.rawQuery("select * from bible_plans limit 365");
            if (GetData.moveToFirst()) {
                do {
                    if (GetData.getInt(5) == GetData.getInt(6)) {
                        dayStatus[GetData.getInt(0) - 1] = 0;
                    }
                }
                while (GetData.moveToNext());
            }
            GetData.close();
        }

        // Serialises all 365 slots with a comma after each, for example "0,4,4,...,4,".
        StringBuilder dayStatusString = new StringBuilder();

        for (int index = 0; index < dayStatus.length; index++) {
            dayStatusString.append(dayStatus[index]);
            dayStatusString.append(",");
        }

        App.getReadingState().setDaysCompleted(dayStatusString.toString());


        // Sent after the plan data is stored, for whatever component listens on this action.
        Intent i = new Intent("COM_NEXT_LEVEL_BIBLE_AUDIO.Restart");
        sendBroadcast(i);
        bibleDb.close();
    }

    /**
     * Builds the search dialog: a keyword field, a radio group for the scope, and a Search button
     * that stays disabled until the field holds non-blank text.
     */
    public void showSearchDialog() {
        final MaterialDialog new_md_dialog = new MaterialDialog.Builder(this)
                .title(R.string.search)
                .customView(R.layout.search_dialogue, true)
                .positiveText(R.string.search_small)
                .negativeText(android.R.string.cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        //show search results
                        App.showToast(getString(R.string.search_word) + " " + searchInput.getText().toString());
                        searchCheckedId = scopeGroup.getCheckedRadioButtonId();
                        // Position of the chosen radio button among the group's children, taken
                        // from the button the listener last recorded.
                        int selectedId = scopeGroup.indexOfChild(selectedScope);
                        RadioButton selectedScopeRadioButton = (RadioButton) scopeGroup.getChildAt(selectedId);
                        // The first option is sent as currentBook + 100, so book 19 becomes range
                        // 119; other positions are passed unchanged as the search range.
                        if (selectedId == 0) {
                            selectedId = currentBook + 100;
                        }
                        // getCheckedRadioButtonId returns -1 when no button is checked, and then
                        // only a toast is shown.
                        if (searchCheckedId != -1) {
                            searchScope = (String) selectedScopeRadioButton.getText();

                            searchVerses(searchInput.getText().toString(), selectedId);
                        } else {

                            App.showToast(getString(R.string.search_scope_missing));

                        }


                    }

                }).build();
        scopeGroup = (RadioGroup) new_md_dialog.getCustomView().findViewById(R.id.radiogroup);
        // Starts from whatever button the layout checks, or -1 if none is checked, so the
        // listener's updates begin from a known state.
        scopeCheckedId = scopeGroup.getCheckedRadioButtonId();
        selectedScope = (RadioButton) scopeGroup.findViewById(scopeCheckedId);
        scopeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                scopeCheckedId = radioGroup.getCheckedRadioButtonId();
                selectedScope = (RadioButton) radioGroup.findViewById(scopeCheckedId);
            }
        });

        final MDButton positiveActionButton = new_md_dialog.getActionButton(DialogAction.POSITIVE);
        searchInput = (EditText) new_md_dialog.getCustomView().findViewById(R.id.edit);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // Whitespace-only input counts as empty, so it keeps the Search button disabled.
                boolean doSearch = charSequence.toString().trim().length() > 0;
                positiveActionButton.setEnabled(doSearch);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        widgetColor = ThemeSingleton.get().widgetColor;
        new_md_dialog.show();
        // The button starts disabled and is enabled only through the text watcher above.
        positiveActionButton.setEnabled(false);
    }

    /**
     * Options for the verse last tapped, using currentVerse and verseText: share, highlight, erase
     * highlight, and text size up or down. Erase and resize redraw the chapter in place.
     */
    public void showTextOptions() {
        App.maybeShowAd(mInterstitialAd);
        final MaterialDialog md_diag = new MaterialDialog.Builder(this).title(R.string.text_options_dialogbox_title)
                .customView(R.layout.textoptions, true)
                .positiveText(R.string.ok)
                .show();

        final TextView sample = (TextView) md_diag.getView().findViewById(R.id.SampleText);
        ImageView highLighter = (ImageView) md_diag.getView().findViewById(R.id.highlighter);
        ImageView eraser = (ImageView) md_diag.getView().findViewById(R.id.eraser);
        ImageView zoomIn = (ImageView) md_diag.getView().findViewById(R.id.zoomin);
        ImageView zoomOut = (ImageView) md_diag.getView().findViewById(R.id.zoomout);
        ImageView shareButton = (ImageView) md_diag.getView().findViewById(R.id.share);
        shareButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                String packageName = getPackageName();
                try {
                    logContentSelection("Share Verse", "Share Verse Clicked");
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name_share));
                    // verseText begins with the verse number, so the message reads like "\nName
                    // 3:16  text\n\n", followed by a download line and a store link built from
                    // this package name.
                    String shareMessage = "\n" + bookNamesArray[currentBook] + " " + currentChapter + ":" + verseText + "\n\n";

                    Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
                    shareMessage = shareMessage + getString(R.string.downloadnow_in_book_share_verse_msg) + uri + "\n\n";
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);

                    startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.Choose_one)));
                    md_diag.dismiss();
                } catch (Exception e) {
                }

            }
        });
        // The dark theme swaps in a different eraser icon.
        if (App.getReadingState().getTheme() == 1) {
            eraser.setImageResource(R.drawable.erase);
        }
        eraser.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                md_diag.dismiss();
                bibleDb.openDatabase();
                {
                    // Writes "0", the value loadChapter treats as no highlight, for the current
                    // verse.
                    bibleDb.updateColor(String.valueOf(currentBook), String.valueOf(currentChapter), String.valueOf(currentVerse), "0");
                }
                bibleDb.close();
                bibleText.setText("");
                // A reloading value of 1 redraws the chapter without scrolling back to the top.
                loadChapter(currentBook, currentChapter, 1);
            }
        });
        highLighter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                md_diag.dismiss();
                // The options dialog closes first, and the chosen colour comes back through
                // onColorSelection.
                showColorPicker();
            }
        });
        zoomIn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each tap changes the stored size by 2. The sample line shows it at once, and the
                // reload applies it to every verse.
                App.getReadingState().setTextSize(App.getReadingState().getTextSize() + 2);
                sample.setTextSize(App.getReadingState().getTextSize());
                bibleText.setText("");
                loadChapter(currentBook, currentChapter, 1);
            }
        });
        zoomOut.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                App.getReadingState().setTextSize(App.getReadingState().getTextSize() - 2);
                sample.setTextSize(App.getReadingState().getTextSize());
                bibleText.setText("");
                loadChapter(currentBook, currentChapter, 1);
            }
        });
    }

    /**
     * Opens the colour picker with the accent colour preselected and a custom-colour button. The
     * result returns through onColorSelection because this activity implements ColorCallback.
     */
    public void showColorPicker() {
        new ColorChooserDialog.Builder(this, R.string.color_palette)
                .titleSub(R.string.color_palette)
                .preselect(highlightColor)
                .customButton(R.string.md_custom_label)
                .show();
    }

    /**
     * After the activity finishes, playback is ended: the activity unbinds if bound, asks the
     * bound service to stop itself, and then stops the service by intent in either case.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            mediaService.stopSelf();

        }
        stopService(new Intent(this, MediaPlayerService.class));
    }

    /**
     * Bottom-bar buttons open the player, navigation and search dialogs; btn_play, btn_forward and
     * btn_backward come from the player dialog's views.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.play:
                int slidepanel_container_backgroundcolor;
                // The player dialog's background colour resource depends on the theme.
                if (App.getReadingState().getTheme() != 1) {
                    slidepanel_container_backgroundcolor = R.color.colorPrimary;
                } else {
                    slidepanel_container_backgroundcolor = R.color.md_grey_700;
                }
                showPlayerDialog(slidepanel_container_backgroundcolor);
                break;
            case R.id.bottombar_img_Favorite:
                int spinnerStyle;
                if (App.getReadingState().getTheme() != 1) {
                    spinnerStyle = R.layout.spinner_item_blacktxt;
                } else {
                    spinnerStyle = R.layout.spinner_item;
                }

                showNavigationDialog(spinnerStyle);
                break;
            case R.id.bottombar_moreicon:
                showSearchDialog();
                break;
            case R.id.btn_play:
                // On the very first tap nothing is prepared yet, so the buffering toast shows and
                // the dialog closes; playback still starts below because firstLoad is true.
                if (isPrepared) {
                    togglePlayPause();
                    App.maybeShowAd(mInterstitialAd);
                } else {
                    playButton.setImageResource(R.drawable.ic_action_pause);
                    App.showToast(getResources()
                            .getString(R.string.Still_buffering));
                    playerDialog.dismiss();
                }
                // A local file named book_chapter.mp3 (1_1.mp3 for Genesis 1) under external
                // storage lets playback start without a network connection.
                String fileName = Environment.getExternalStorageDirectory() + "/Android/Data/com.BelriTro.AudioBibleEsV2/" + currentBook + "_" + currentChapter + ".mp3";
                File file = new File(fileName);
                if (!App.isNetworkConnected() && !file.exists()) {
                    App.showToast(getString(R.string.mediaPlayerNetworkErrorMessage));
                } else {
                    // Only the first successful tap starts the service. Later taps depend on
                    // togglePlayPause once BTS.prepared has arrived.
                    if (firstLoad) {
                        int bookCover = 0;
                        startPlayback(bookCover);
                        isPlaying = true;
                        startProgressUpdates();
                        firstLoad = false;

                    }
                }
                break;
            case R.id.btn_forward:
                // Cleared before the chapter changes so play waits for the next BTS.prepared.
                isPrepared = false;
                playNextChapter();
                break;
            case R.id.btn_backward:
                isPrepared = false;
                playPreviousChapter();
                break;

        }
    }

    /**
     * Stores the chosen colour in preferences, writes it as decimal text into the current verse's
     * row, and redraws the chapter in place so the new highlight shows.
     */
    @Override
    public void onColorSelection(ColorChooserDialog dialog, int selectedColor) {
        final PreferenceStore pref = new PreferenceStore(this.getApplicationContext());
        pref.setColor(selectedColor);
        bibleDb.openDatabase();
        {
            bibleDb.updateColor(String.valueOf(currentBook), String.valueOf(currentChapter),
                    String.valueOf(currentVerse), String.valueOf(selectedColor));

        }
        bibleDb.close();
        bibleText.setText("");
        loadChapter(currentBook, currentChapter, 1);
    }

    @Override
    public void onColorChooserDismissed(ColorChooserDialog dialog) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //hide titlebar before everything
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Both the window feature request and the theme must come before setContentView to take
        // effect.
        applyTheme();

        analytics = FirebaseAnalytics.getInstance(this);
        // Playback has not started yet, so next and previous act locally until the first play.
        firstLoad = true;
        //Loading Array Resource in String AFTER applying decided theme
        oldTestamentBooks = App.getAppContext().getResources().getStringArray(R.array.Books_Array_old_only);
        newTestamentBooks = App.getAppContext().getResources().getStringArray(R.array.Books_Array_new_only);
        // Loads the same resource as newTestamentBooks; playVerseFromSearch uses this copy for its
        // lookups.
        newOnlyBooks = App.getAppContext().getResources().getStringArray(R.array.Books_Array_new_only);
        Window window = getWindow();
        window.clearFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Status and navigation bar colours can be set only from API 21 on; the dark theme uses
        // the same grey for both.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int statusBarColor;

            int navigationcolor;
            if (App.getReadingState().getTheme() != 1) {
                statusBarColor = ContextCompat.getColor(this, R.color.colorPrimaryDark);
                navigationcolor = ContextCompat.getColor(this, R.color.colorPrimary);
            } else {
                statusBarColor = ContextCompat.getColor(this, R.color.md_grey_900);
                navigationcolor = ContextCompat.getColor(this, R.color.md_grey_900);

            }
            window.setStatusBarColor(statusBarColor);
            window.setNavigationBarColor(navigationcolor);
        }

        setContentView(R.layout.content_main);
        //  load interstitials
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("YOUR_TEST_DEVICE_ID")
                .build();
        mInterstitialAd.loadAd(adRequest);

        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequestForMainActivityBanner = new AdRequest.Builder()
                .addTestDevice("")
                .addTestDevice("YOUR_TEST_DEVICE_ID")
                .build();
        mAdView.loadAd(adRequestForMainActivityBanner);

        // Every day starts at 4 before updateReadingPlan marks matching plan rows with 0.
        for (int i = 0; i < dayStatus.length; i++) {
            dayStatus[i] = 4;
        }


        View slideViewOne = findViewById(R.id.slidepanelchildtwo_topviewone);
        bookNameTitle = (TextView) slideViewOne.findViewById(R.id.Book_name_titlebar);
        chapterTitle = (TextView) slideViewOne.findViewById(R.id.Chapter_titlebar);
        chapterLabel = (TextView) findViewById(R.id.Chapter);
        bottomImage = (ImageView) findViewById(R.id.img_bottom_slidetwo);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        // A single empty state set {0} matches every state, so the blue tint applies whatever the
        // button's state.
        ColorStateList colorStateList = new ColorStateList(new int[][]{{0}}, new int[]{getResources().getColor(R.color.md_blue_A200)});
        fab.setBackgroundTintList(colorStateList);
        // Manual mark-as-read: the button hides at once and the reading plan advances for the
        // displayed book and chapter.
        fab.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                App.maybeShowAd(mInterstitialAd);

                fab.setVisibility(View.INVISIBLE);
                updateReadingPlan(bookNamesArray[currentBook]);
            }
        });
        int slidepanel_topviewone_bookname_background;
        if (App.getReadingState().getTheme() != 1) {
            slidepanel_topviewone_bookname_background = getResources().getColor(R.color.notprimary);
        } else {
            slidepanel_topviewone_bookname_background = getResources().getColor(R.color.md_grey_700);
        }
        slideViewOne.setBackgroundColor(slidepanel_topviewone_bookname_background);

        // Saturation 0 turns the book image grey in the dark theme.
        if (App.getReadingState().getTheme() == 1) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            ColorMatrixColorFilter theFilter = new ColorMatrixColorFilter(matrix);
            bottomImage.setColorFilter(theFilter);
        }
        int slidepanel_container_backgroundcolor;
        // With panelShown false, this call builds the player dialog and its views without showing
        // it; the two branches differ only in background colour.
        panelShown = false;
        if (App.getReadingState().getTheme() != 1) {
            slidepanel_container_backgroundcolor = R.color.colorPrimary;
            showPlayerDialog(slidepanel_container_backgroundcolor);
        } else {
            slidepanel_container_backgroundcolor = R.color.md_grey_700;
            showPlayerDialog(slidepanel_container_backgroundcolor);
        }

        isPlaying = false;
        isPrepared = false;
        highlightColor = DialogUtils.resolveColor(this, R.attr.colorAccent);
        // Sent by the service after it moves forward. The new book and chapter are read from the
        // preference store rather than from the intent, and the text and titles reload.
        nextReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                final PreferenceStore preference = new PreferenceStore(getApplicationContext());

                // onReceive runs on the main thread, so this Handler is bound to it; the thread
                // only posts back, and the reload runs on the main thread.
                final Handler handler = new Handler();
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                bibleText.setText("");
                                currentBook = preference.getBookIndex();
                                currentChapter = preference.getAudioIndex();
                                loadChapter(preference.getBookIndex(), preference.getAudioIndex(), 0);
                                bookNameTitle.setText(bookNamesArray[preference.getBookIndex()]);
                                chapterLabel.setText(bookNamesArray[preference.getBookIndex()]);
                                chapterTitle.setText(getResources().
                                        getString(R.string.Chapter) + " " + preference.getAudioIndex());

                            }
                        });
                    }
                };
                thread.start();

            }
        };
        // Same as nextReceiver, for the service's move to the previous chapter.
        prevReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                final PreferenceStore preference = new PreferenceStore(getApplicationContext());

                final Handler handler = new Handler();
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                bibleText.setText("");
                                currentBook = preference.getBookIndex();
                                currentChapter = preference.getAudioIndex();
                                loadChapter(preference.getBookIndex(), preference.getAudioIndex(), 0);
                                bookNameTitle.setText(bookNamesArray[preference.getBookIndex()]);
                                chapterLabel.setText(bookNamesArray[preference.getBookIndex()]);
                                chapterTitle.setText(getResources().
                                        getString(R.string.Chapter) + " " + preference.getAudioIndex());

                            }
                        });
                    }
                };
                thread.start();

            }
        };

        // Audio is ready, so the next tap on play toggles instead of showing the buffering
        // message.
        preparedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {


                final Handler handler = new Handler();
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                isPrepared = true;

                            }
                        });
                    }
                };
                thread.start();

            }
        };
        // The chapter's audio finished, so it is marked as read just as a tap on the mark-as-read
        // button would do.
        completedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {


                final Handler handler = new Handler();
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                App.maybeShowAd(mInterstitialAd);
                                fab.setVisibility(View.INVISIBLE);
                                updateReadingPlan(bookNamesArray[currentBook]);
                            }
                        });
                    }
                };
                thread.start();

            }
        };
        // Playback started, so the flag and icon are set and the progress loop restarts; an
        // earlier loop had stopped itself once isPlaying was false.
        playReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                final Handler handler = new Handler();
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                isPlaying = true;
                                playButton.setImageResource(R.drawable.ic_action_pause);
                                startProgressUpdates();
                            }
                        });
                    }
                };
                thread.start();

            }
        };
        // Playback paused. The progress loop notices isPlaying is false on its next tick and
        // stops.
        pauseReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final Handler handler = new Handler();
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                isPlaying = false;
                                playButton.setImageResource(R.drawable.ic_action_play);

                            }
                        });
                    }
                };
                thread.start();
            }
        };
        // All receivers are registered before any playback can start, so the first BTS.prepared is
        // not missed.
        registerReceiver(preparedReceiver, new IntentFilter("com.BelriTro.AudioBibleEsV2.BTS.prepared"));
        registerReceiver(completedReceiver, new IntentFilter("com.BelriTro.AudioBibleEsV2.BTS.completed"));
        registerReceiver(pauseReceiver, new IntentFilter("com.BelriTro.AudioBibleEsV2.BTS.pause"));
        registerReceiver(playReceiver, new IntentFilter("com.BelriTro.AudioBibleEsV2.BTS.play"));
        registerReceiver(nextReceiver, new IntentFilter("com.BelriTro.AudioBibleEsV2.BTS.next"));
        registerReceiver(prevReceiver, new IntentFilter("com.BelriTro.AudioBibleEsV2.BTS.prev"));
        searchResults = new ArrayList<>();
        scrollView = (ScrollView) findViewById(R.id.scroll);
        // The "index" and "position" extras choose the starting book and chapter; getInt returns 0
        // for a missing key.
        if (getIntent().getExtras() != null) {
            currentBook = getIntent().getExtras().getInt("index");
            currentChapter = getIntent().getExtras().getInt("position");

        }
        bookNameTitle.setText(bookNamesArray[currentBook]);
        chapterLabel.setText(bookNamesArray[currentBook]);
        chapterTitle.setText(getResources().
                getString(R.string.Chapter) + " " + currentChapter);
        bottomImage.setImageResource(bookImages[currentBook]);
        // bibleText is looked up only here, after showPlayerDialog, so loadChapter must not run
        // before this line.
        bibleText = (EmphasisTextView) findViewById(R.id.txt);

        int bibleTextColor;
        if (App.getReadingState().getTheme() != 1) {
            bibleTextColor = getResources().getColor(R.color.md_black_1000);
        } else {
            bibleTextColor = getResources().getColor(R.color.md_text_white);
        }
        bibleText.setTextColor(bibleTextColor);
        bibleText.setText(" ");


        // The first load of the starting chapter scrolls to the top.
        loadChapter(currentBook, currentChapter, 0);

    }


    /**
     * Unregisters all six receivers and cancels the progress loop; if the service is still bound,
     * it unbinds and asks the service to stop itself.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(preparedReceiver);
        unregisterReceiver(completedReceiver);
        unregisterReceiver(nextReceiver);
        unregisterReceiver(prevReceiver);
        unregisterReceiver(playReceiver);
        unregisterReceiver(pauseReceiver);
        progressHandler.removeCallbacksAndMessages(null);
        if (serviceBound) {
            unbindService(serviceConnection);
            mediaService.stopSelf();
        }


    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // the binding ended with the old instance: bind again, and the connection sets serviceBound
        if (savedInstanceState.getBoolean("ServiceState")) {
            bindService(new Intent(this, MediaPlayerService.class), serviceConnection, Context.BIND_NOT_FOREGROUND);
        }

    }

    /**
     * Saves only whether the service was bound, so onRestoreInstanceState can bind again.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putBoolean("ServiceState", serviceBound);
    }

    {

        // Created in an instance initializer, so the connection exists before onCreate and before
        // any bindService call in startPlayback or onRestoreInstanceState.
        serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // The local binder hands over the service object itself, which onBackPressed and
                // onDestroy use to call stopSelf.
                MediaPlayerService.LocalBinder binder = (MediaPlayerService.LocalBinder) service;
                mediaService = binder.getService();
                serviceBound = true;
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // Clears the flag when the connection drops, so the next startPlayback starts and
                // binds the service again.
                serviceBound = false;
            }
        };
    }
}
