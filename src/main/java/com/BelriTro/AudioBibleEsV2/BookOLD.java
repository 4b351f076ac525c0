/*
 * Activity that shows one chapter of verses from a Bible database table and drives a media service
 * through a MediaBrowserCompat connection, with search and jump-to dialogs. onCreate reads the
 * book and chapter from intent extras into bookIndex and chapterNumber, connects the browser,
 * registers the "next" and "prev" receivers and renders the chapter with showVerses. The forward
 * and back buttons change chapterNumber, re-render and broadcast an action, while the receivers
 * re-render from the book and chapter held in PreferenceStore. The jump dialog turns spinner
 * positions into book and chapter numbers, stores them in PreferenceStore and broadcasts a request
 * for new audio. The playbackState flag is written by togglePlayback and by the controller
 * callback.
 */
package com.BelriTro.AudioBibleEsV2;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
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
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.internal.MDButton;
import com.afollestad.materialdialogs.internal.MDTintHelper;
import com.afollestad.materialdialogs.internal.ThemeSingleton;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The switch in onClick routes clicks by view id; onCreate registers the play, forward and
 * backward buttons with this listener.
 */
public class BookOLD extends AppCompatActivity implements OnClickListener {
    /**
     * Reassigned on each showVerses call and closed at the end of that call, so it holds no open
     * cursor between renders.
     */
    Cursor verseCursor = null;
    /**
     * Only written to and read from the saved instance state Bundle.
     */
    boolean serviceState = false;
    private String searchScope;
    /**
     * 1-based book number, used as an index into bookNames and chapterCounts; stays 1 unless
     * intent extras or playNext replace it.
     */
    int bookIndex = 1;
    /**
     * 1-based chapter within bookIndex; playNext and playPrevious step it and re-render.
     */
    int chapterNumber = 1;
    private Toast toast;
    /**
     * 1 after play is requested or the session reports STATE_PLAYING, 0 after a pause;
     * togglePlayback reads it to choose between play and pause.
     */
    private int playbackState;
    private int checkedRadioId;
    private int radioId;
    private EditText searchInput;
    private int widgetColor;
    private ArrayList<String> searchResults;
    private RadioGroup radioGroup;
    private RadioButton selectedRadio;
    private int selectedRadioIndex;
    private BibleDatabaseHelper verseDatabase;
    private TextView chapterLabel, chapterTitleBar;
    private MediaControllerCompat mediaController;
    private MediaBrowserCompat mediaBrowser;
    /**
     * Indexed by book number like bookNames, so entry 0 is padding; playNext treats an entry as
     * the last chapter, and the jump dialog builds a chapter list of that length.
     */
    private int[] chapterCounts = {0, 50, 40, 27, 36, 34, 24, 21, 4, 31, 24, 22, 25, 29, 36, 10, 13, 10, 42, 150, 31, 12, 8, 66, 52, 5, 48, 14, 12, 3, 9, 1, 4, 7, 3, 3, 3, 2, 14, 4, 28, 16, 24, 21, 28, 16, 16, 13, 6, 6, 4, 4, 5, 3, 6, 4, 3, 1, 13, 5, 5, 3, 5, 1, 1, 1, 22};
    /**
     * Index 0 is empty so book numbers index directly; the jump dialog maps the first New
     * Testament entry to index 40 ("Matthew ").
     */
    String bookNames[] = {"", "Genesis", "Exodus", "Leviticus", "Numbers", "Deuteronomy", "Joshua", "Judges", "Ruth", "1 Samuel", "2 Samuel",
            "1 Kings", "2 Kings", "1 Chronicles", "2 Chronicles",
            "Ezra", "Nehemiah", "Esther", "Job", "Psalms", "Proverbs", "Ecclesiastes", "Song of Songs",
            "Isaiah", "Jeremiah", "Lamentations", "Ezekiel", "Hosea", "Daniel", "Joel", "Amos", "Obadiah", "Jonah", "Micah", "Nahum", "Habakkuk", "Zephaniah", "Haggai", "Zechariah", "Malachi",
            "Matthew ", "Mark ", "Luke ", "John ", "Acts", "Romans ", "1 Corinthians ", "2 Corinthians ", "Galatians ", "Ephesians ", "Philippians ", "Colossians ", "1 Thessalonians ", "2 Thessalonians ", "1 Timothy ", "2 Timothy ", "Titus", "Philemon", "Hebrews ",
            "James", "1 Peter", "2 Peter", "1 John ", "2 John ", "3 John ", "Jude", "Revelation",};

    private TextView bookNameTitle;
    private TextView verseView;
    private Spinner testamentSpinner;
    private Spinner bookSpinner;
    private Spinner chapterSpinner;
    private BroadcastReceiver NextReceiver;
    private BroadcastReceiver PrevReceiver;

    /**
     * Returns the strings "1" through "range", e.g. range 3 gives ["1","2","3"]; a range of 0 or
     * less gives an empty list.
     */
    private ArrayList<String> makeNumberList(int range) {
        ArrayList<String> numbers = new ArrayList<>();
        for (int i = 1; i <= range; i++) {
            numbers.add(String.valueOf(i));
        }
        return numbers;
    }

    /**
     * Cancels the previous toast first, so rapid calls replace the message on screen instead of
     * queuing behind it.
     */
    private void showToast(String text) {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * When true, playNext and playPrevious update the screen without sending their broadcast.
     */
    private boolean broadcastSuppressed = false;

    /**
     * Decides from the cached flag rather than asking the session first; the pause branch still
     * checks the live state so pause is only sent while the session is playing, and the flag drops
     * to 0 either way.
     */
    private void togglePlayback() {
        if (playbackState == 0) {
            getSupportMediaController().getTransportControls().play();
            playbackState = 1;
        } else {
            if (getSupportMediaController().getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING) {
                getSupportMediaController().getTransportControls().pause();
            }
            playbackState = 0;
        }
    }


    /**
     * Runs once the browser connects. Until then no controller is set on the activity, which
     * togglePlayback relies on; onDestroy checks for it.
     */
    private MediaBrowserCompat.ConnectionCallback mediaCallback = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void onConnected() {
            // The controller is built from the session token only available after connecting, and
            // registering controllerCallback keeps playbackState in step with the service.
            super.onConnected();
            try {
                mediaController = new MediaControllerCompat(BookOLD.this,
                        mediaBrowser.getSessionToken());
                mediaController.registerCallback(controllerCallback);

                // Finally, once the controller is set up, we can set it to the activity
                setSupportMediaController(mediaController);

                // Passes a raw resource id, as a string, as the media id, so playback starts as
                // soon as the browser connects.
                getSupportMediaController().getTransportControls().playFromMediaId(String.valueOf(R.raw.warner_tautz_off_broadway), null);
            } catch (RemoteException e) {
            }
        }
    };


    /**
     * Only STATE_PLAYING and STATE_PAUSED change playbackState; any other state, such as buffering
     * or stopped, leaves the flag as it was, and a null state is ignored.
     */
    private MediaControllerCompat.Callback controllerCallback =
            new MediaControllerCompat.Callback() {
                @Override
                public void onPlaybackStateChanged(PlaybackStateCompat state) {
                    super.onPlaybackStateChanged(state);
                    if (state == null) {
                        return;
                    }
                    switch (state.getState()) {
                        case PlaybackStateCompat.STATE_PLAYING: {
                            playbackState = 1;
                            break;
                        }
                        case PlaybackStateCompat.STATE_PAUSED: {
                            playbackState = 0;
                            break;
                        }
                    }

                }
            };

    private void initIndex(int position) {
    }


    /**
     * Appends the chapter to verseView instead of replacing it, so callers clear the view first.
     * Each verse becomes a styled number followed by its text, wrapped in one ClickableSpan and
     * followed by a space. Expects the "Bible" table to hold book in column 0, chapter in column
     * 1, verse number in column 2 and text in column 3.
     */
    private void showVerses(int bookNumber, int chapterNumber) {

        // Open database
        try {
            // An IOException from preparing the database is turned into an Error, which ends the
            // app instead of showing an empty chapter.
            verseDatabase.prepareDatabase();
        } catch (IOException mIOException) {
            throw new Error("Unable to create database");
        }
        try {
            verseDatabase.openDatabase();
        } catch (SQLException mSQLException) {
            throw mSQLException;
        } finally {
            // Query the whole table; rows are filtered by book and chapter below
            verseDatabase.databaseExists();
            // The result is only logged; rendering goes ahead whatever it returns.
            Boolean database = verseDatabase.databaseExists();
            Log.d("dbsql", String.valueOf(database));
            // No selection is passed, so every row of the table is read and the loop below does
            // the book and chapter filtering.
            verseCursor = verseDatabase.query("Bible", null, null, null, null, null, null);

            // Check if the cursor contains any data
            if (verseCursor.moveToFirst()) {
            /*
            * Check if the book number and chapter match, and if they do then
            *make a SpannableString using the information from the chapter
            */
                do {

                    // Rows for other books or chapters are skipped; a book and chapter with no
                    // rows leave verseView unchanged.
                    if (verseCursor.getInt(0) == bookNumber && verseCursor.getInt(1) == chapterNumber) {

                        // Two spaces separate the number from the text; the 0..2 spans below cover
                        // the first two characters, so for "12  " they cover "12" and for "7  "
                        // they cover "7 ".
                        String verseNumberText = verseCursor.getString(2) + "  ";
                        SpannableString verseNumber = new SpannableString(verseNumberText);
                        verseNumber.setSpan(new RelativeSizeSpan(0.8f), 0, 2, 0);
                        verseNumber.setSpan(new ForegroundColorSpan(Color.GRAY), 0, 2, 0);
                        // Bold and italic span the whole number including its trailing spaces.
                        verseNumber.setSpan(new StyleSpan(Typeface.BOLD), 0, verseNumber.length(), 0);
                        verseNumber.setSpan(new StyleSpan(Typeface.ITALIC), 0, verseNumber.length(), 0);
                        // TextUtils.concat keeps verseNumber's spans, so the verse shows its number
                        // once, styled, in front of its text.
                        CharSequence numberedVerse = TextUtils.concat(verseNumber, verseCursor.getString(3));
                        // Highlighted content
                        final SpannableString verseContent = new SpannableString(numberedVerse);


                        // Applied again for every matching verse; the settings are the same each
                        // time.
                        verseView.setClickable(true);
                        verseView.setLongClickable(true);
                        verseView.setFocusable(true);

                        verseView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        });

                        // Spans the whole numbered verse, so a tap anywhere on a verse resolves to
                        // that verse's own span.
                        verseContent.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                // The span looks up its own start and end in the TextView's
                                // current text, which is how one shared class finds the tapped
                                // verse.
                                Spanned spanned = (Spanned) ((TextView) widget).getText();
                                int start = spanned.getSpanStart(this);
                                int end = spanned.getSpanEnd(this);

                                // Copies just the tapped verse, greys the background of its first
                                // two characters and italicises it.
                                Spannable specialSpannable = new SpannableString(spanned.subSequence(start, end));
                                specialSpannable.setSpan(new BackgroundColorSpan(Color.GRAY), 0, 2, 0);
                                specialSpannable.setSpan(new StyleSpan(Typeface.ITALIC), 0, specialSpannable.length(), 0);


                                // Replaces the entire chapter text with the single tapped verse;
                                // the rest of the chapter reappears only on the next render.
                                BookOLD.this.verseView.setText(specialSpannable);

                                Toast.makeText(BookOLD.this.getApplicationContext(), "onClick [" + spanned.subSequence(start, end) + "]",
                                        Toast.LENGTH_LONG).show();
                            }


                            // Left empty so ClickableSpan's default link colour and underline are
                            // not applied and verses look like plain text.
                            @Override
                            public void updateDrawState(TextPaint ds) {
                            }

                        }, 0, verseContent.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

            /*
            * Append the data to the TextView
            */
                        verseView.append(verseContent);
                        // Separates this verse from the next one appended in the loop.
                        verseView.append(" ");
                        // LinkMovementMethod is what delivers taps to the ClickableSpans; without
                        // it, tapping a verse does nothing.
                        verseView.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                } while (verseCursor.moveToNext());
            }
            // Both are closed on every call; the next call opens the database again through
            // prepareDatabase and openDatabase.
            verseCursor.close();
            verseDatabase.close();
        }
    }


    /**
     * Reloads book and chapter from PreferenceStore, with getAudioIndex read as the chapter, and
     * advances only while the chapter is below chapterCounts[bookIndex]. Example: book 8 has an
     * entry of 4, so chapter 3 moves to 4 and chapter 4 does nothing; it never crosses into the
     * next book.
     */
    private void playNext() {

        PreferenceStore preferenceStore = new PreferenceStore(getApplicationContext());
        chapterNumber = preferenceStore.getAudioIndex();
        bookIndex = preferenceStore.getBookIndex();

        if (!(chapterNumber >= chapterCounts[bookIndex])) {


            chapterNumber++;
            Log.d(" indexw ", String.valueOf(bookIndex));
            Log.d(" pos ", String.valueOf(chapterNumber));

            // The Handler is created on the calling UI thread and the worker thread only posts to
            // it, so clearing and showVerses run on the main thread.
            final Handler handler = new Handler();
            Thread thread = new Thread() {

                public void run() {


                    handler.post(new Runnable() {

                        public void run() {

                            chapterTitleBar.setText("Chapter " + chapterNumber);
                            verseView.setText("");
                            showVerses(bookIndex, chapterNumber);
                        }

                    });

                }

            };

            thread.start();


            // The chapter change is announced by broadcast; chapterNumber is not written back to
            // PreferenceStore here.
            if (!broadcastSuppressed) {
                sendBroadcast(new Intent("com.BelriTro.AudioBibleEsV2.ACTION_NEXT"));
            }
        }


    }

    /**
     * Works from the in-memory chapterNumber rather than PreferenceStore and stops at chapter 1
     * without moving to an earlier book.
     */
    private void playPrevious() {
        if (!(chapterNumber == 1)) {

            chapterNumber--;
            Log.d(" indexw ", String.valueOf(bookIndex));
            Log.d(" pos ", String.valueOf(chapterNumber));

            final Handler handler = new Handler();
            Thread thread = new Thread() {

                public void run() {


                    handler.post(new Runnable() {

                        public void run() {

                            chapterTitleBar.setText("Chapter " + chapterNumber);
                            verseView.setText("");
                            showVerses(bookIndex, chapterNumber);
                        }

                    });

                }

            };

            thread.start();


            if (!broadcastSuppressed) {
                sendBroadcast(new Intent("com.BelriTro.AudioBibleEsV2.ACTION_PREVIOUS"));
            }
        }
    }

    /**
     * Adds a placeholder line when the search found nothing, so the dialog never shows an empty
     * list; that line stays in searchResults until the next searchVerses clears it. Choosing an
     * item only toasts its index and text, and the title uses searchScope set by the search
     * dialog.
     */
    public void showSearchResults(String title) {
        if (searchResults.isEmpty()) {
            searchResults.add("No Result Found");
        }

        new MaterialDialog.Builder(BookOLD.this)
                .title("Search Result for : \" " + title + " \"" + "\n\n In " + searchScope)
                .items(searchResults)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                        showToast(i + ": " + charSequence);
                    }
                })
                .positiveText("Dismiss")
                .show();
    }

    /**
     * type is the index of the chosen radio button, handed to the database helper. Each row
     * becomes "name (chapter : verse) text", e.g. book "43", chapter "3", verse "16" gives "John
     * (3 : 16) …", the double space coming from the padded name in bookNames.
     */
    public void searchVerses(String text, int type) {
        verseDatabase.openDatabase();
        Cursor mCursor = verseDatabase.searchVerses(text, type);
        // Cleared before filling so results from an earlier search are not mixed in.
        searchResults.clear();
        if (mCursor.moveToFirst()) {
            do {
                searchResults.add(bookNames[Integer.parseInt(mCursor.getString(0))] + " (" + mCursor.getString(1) + " : " + mCursor.getString(2) + ") " + mCursor.getString(3));
            } while (mCursor.moveToNext());
        }
        mCursor.close();
        showSearchResults(text);
        // The dialog holds only the strings already copied into searchResults, so the database can
        // be closed after it is shown.
        verseDatabase.close();
    }

    /**
     * Builds the dialog first because its custom view and action buttons exist only after build();
     * the radio group, text watcher and tint are wired up before show().
     */
    public void showSearchDialog() {

        MaterialDialog searchDialog = new MaterialDialog.Builder(this)
                .title("Search")
                .customView(R.layout.search_dialogue, true)
                .positiveText("search")
                .negativeText(android.R.string.cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction action) {
                        showToast("search word : " + searchInput.getText().toString());
                        // selectedRadio is kept current by the change listener below; its position
                        // in the group is the search type and its label is the scope shown in the
                        // results title.
                        checkedRadioId = radioGroup.getCheckedRadioButtonId();
                        selectedRadioIndex = radioGroup.indexOfChild(selectedRadio);
                        searchScope = (String) ((RadioButton) radioGroup.getChildAt(selectedRadioIndex)).getText();
                        if (checkedRadioId == 0) {
                            checkedRadioId = 99;
                        }
                        Log.d("radio text", String.valueOf(selectedRadioIndex));
                        searchVerses(searchInput.getText().toString(), selectedRadioIndex);
                    }
                })
                .build();

        // Records whichever button the layout checks initially, so a search with no change of
        // selection still has a button.
        radioGroup = (RadioGroup) searchDialog.getCustomView().findViewById(R.id.radiogroup);
        radioId = radioGroup.getCheckedRadioButtonId();
        selectedRadio = (RadioButton) radioGroup.findViewById(radioId);


        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                radioId = group.getCheckedRadioButtonId();

                selectedRadio = (RadioButton) group.findViewById(radioId);

            }
        });


        final MDButton positiveButton = searchDialog.getActionButton(DialogAction.POSITIVE);

        searchInput = (EditText) searchDialog.getCustomView().findViewById(R.id.edit);

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Enables search only for non-blank text after trimming, so "   " keeps the button
                // disabled.
                positiveButton.setEnabled(s.toString().trim().length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // A widgetColor of 0 falls back to colorPrimaryDark for the input tint.
        widgetColor = ThemeSingleton.get().widgetColor;
        MDTintHelper.setTint(searchInput, widgetColor == 0 ? ContextCompat.getColor(this, R.color.colorPrimaryDark) : widgetColor);
        searchDialog.show();
        // Set explicitly because the watcher only fires on edits; the button stays off until
        // non-blank text is typed.
        positiveButton.setEnabled(false); // disabled by default
    }


    /**
     * Three chained spinners: the testament picks the book list and the book picks the chapter
     * list. On "Go", Old Testament book positions map to book number position + 1 and New
     * Testament positions to position + 40, and the chapter is position + 1. Example: New
     * Testament, book position 3, chapter position 2 renders showVerses(43, 3).
     */
    public void showJumpDialog() {

        MaterialDialog navDialogue = new MaterialDialog.Builder(this)
                .title("Jump to")
                .customView(R.layout.nav_diag, true)
                .positiveText("Go")
                .negativeText(android.R.string.cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction action) {

                        if (testamentSpinner.getSelectedItemPosition() == 0) {


                            Log.d("s1 old", String.valueOf((bookSpinner.getSelectedItemPosition() + 1)));
                            Log.d("s2 old", String.valueOf(chapterSpinner.getSelectedItemPosition() + 1));
                            // The handler is created on the main thread inside the button
                            // callback, so the posted render runs on the main thread as well.
                            final Handler handler = new Handler();
                            Thread thread = new Thread() {

                                public void run() {


                                    handler.post(new Runnable() {

                                        public void run() {

                                            verseView.setText("");
                                            showVerses((bookSpinner.getSelectedItemPosition() + 1), (chapterSpinner.getSelectedItemPosition() + 1));
                                        }

                                    });

                                }

                            };

                            thread.start();
                            PreferenceStore preferenceStore = new PreferenceStore(getApplicationContext());
                            // The choice is saved as the last played book and chapter; the chapter
                            // title below reads it back through getAudioIndex.
                            preferenceStore.setLastPlayed((bookSpinner.getSelectedItemPosition() + 1), (chapterSpinner.getSelectedItemPosition() + 1));

                            bookNameTitle.setText(bookNames[(bookSpinner.getSelectedItemPosition() + 1)]);
                            chapterLabel.setText(bookNames[(bookSpinner.getSelectedItemPosition() + 1)]);
                            chapterTitleBar.setText("Chapter " + preferenceStore.getAudioIndex());

                            // Asks the audio side to load the newly stored book and chapter; the
                            // bookIndex and chapterNumber fields are not changed by the jump.
                            sendBroadcast(new Intent("com.BelriTro.AudioBibleEsV2.PlayNewAudio"));

                        } else if (testamentSpinner.getSelectedItemPosition() == 1) {
                            Log.d("s1 old", (bookSpinner.getSelectedItemPosition() + "40"));
                            Log.d("s2 old", String.valueOf(chapterSpinner.getSelectedItemPosition() + 1));
                            final Handler handler = new Handler();
                            Thread thread = new Thread() {

                                public void run() {


                                    handler.post(new Runnable() {

                                        public void run() {

                                            verseView.setText("");
                                            showVerses((bookSpinner.getSelectedItemPosition() + 40), (chapterSpinner.getSelectedItemPosition() + 1));
                                        }

                                    });

                                }

                            };

                            thread.start();
                            PreferenceStore preferenceStore = new PreferenceStore(getApplicationContext());
                            // Same steps as the Old Testament branch, with an offset of 40 so book
                            // position 0 becomes book 40.
                            preferenceStore.setLastPlayed((bookSpinner.getSelectedItemPosition() + 40), (chapterSpinner.getSelectedItemPosition() + 1));
                            bookNameTitle.setText(bookNames[(bookSpinner.getSelectedItemPosition() + 40)]);
                            chapterLabel.setText(bookNames[(bookSpinner.getSelectedItemPosition() + 40)]);
                            chapterTitleBar.setText("Chapter " + preferenceStore.getAudioIndex());
                            sendBroadcast(new Intent("com.BelriTro.AudioBibleEsV2.PlayNewAudio"));

                        }
                    }
                })
                .build();


        // The == checks below compare against these same literals; they match because Java interns
        // string literals and the spinner returns the array element itself.
        String[] testament = {"EL ANTIGUO TESTAMENTO", "EL NUEVO TESTAMENTO"};

        String[] oldBooks = {"Genesis", "Exodus", "Leviticus", "Numbers", "Deuteronomy", "Joshua", "Judges", "Ruth", "1 Samuel", "2 Samuel",
                "1 Kings", "2 Kings", "1 Chronicles", "2 Chronicles",
                "Ezra", "Nehemiah", "Esther", "Job", "Psalms", "Proverbs", "Ecclesiastes", "Song of Songs",
                "Isaiah", "Jeremiah", "Lamentations", "Ezekiel", "Hosea", "Daniel", "Joel", "Amos", "Obadiah", "Jonah", "Micah", "Nahum", "Habakkuk", "Zephaniah", "Haggai", "Zechariah", "Malachi",};
        String[] newBooks = {"Matthew ", "Mark ", "Luke ", "John ", "Acts", "Romans ", "1 Corinthians ", "2 Corinthians ", "Galatians ", "Ephesians ", "Philippians ", "Colossians ", "1 Thessalonians ", "2 Thessalonians ", "1 Timothy ", "2 Timothy ", "Titus", "Philemon", "Hebrews ",
                "James", "1 Peter", "2 Peter", "1 John ", "2 John ", "3 John ", "Jude", "Revelation",};
        // Spinner Drop down elements
        testamentSpinner = (Spinner) navDialogue.getCustomView().findViewById(R.id.spinner);
        ArrayAdapter<String> testamentadapter = new ArrayAdapter<String>(this, R.layout.spinner_item, testament);
        testamentSpinner.setAdapter(testamentadapter);


        bookSpinner = (Spinner) navDialogue.getCustomView().findViewById(R.id.spinner1);
        ArrayAdapter<String> bookadapter = null;

        // Fills the book list for whichever label is selected when the dialog is built; the
        // listener below refills it when the testament changes.
        if (testamentSpinner.getSelectedItem() == "EL ANTIGUO TESTAMENTO") {
            bookadapter = new ArrayAdapter<String>(this, R.layout.spinner_item, oldBooks);
            bookSpinner.setAdapter(bookadapter);

        } else if (testamentSpinner.getSelectedItem() == "EL NUEVO TESTAMENTO") {
            bookadapter = new ArrayAdapter<String>(this, R.layout.spinner_item, newBooks);
            bookSpinner.setAdapter(bookadapter);
        }
        // Swaps the book adapter between the two lists; any other selection leaves the current
        // adapter in place.
        testamentSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ArrayAdapter<String> bookadapter1 = null;
                if (testamentSpinner.getSelectedItem() == "EL ANTIGUO TESTAMENTO") {
                    bookadapter1 = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_item, oldBooks);

                } else if (testamentSpinner.getSelectedItem() == "EL NUEVO TESTAMENTO") {
                    bookadapter1 = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_item, newBooks);
                } else {
                    return;
                }
                bookSpinner.setAdapter(bookadapter1);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        chapterSpinner = (Spinner) navDialogue.getCustomView().findViewById(R.id.spinner2);
        bookSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ArrayAdapter<String> chapterAdapter = null;
                if (testamentSpinner.getSelectedItemPosition() == 0) {
                    // Old Testament position p is book p + 1, so Psalms at position 18 reads
                    // chapterCounts[19] = 150 and lists "1" to "150".
                    ArrayList<String> Listofchapter = makeNumberList(chapterCounts[position + 1]);
                    chapterAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_item, Listofchapter);
                } else if (testamentSpinner.getSelectedItemPosition() == 1) {

                    // New Testament position p is book p + 40, so position 0 reads
                    // chapterCounts[40] = 28 and lists "1" to "28".
                    ArrayList<String> Listofchapter = makeNumberList(chapterCounts[position + 40]);
                    chapterAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_item, Listofchapter);
                } else {
                    return;
                }
                chapterSpinner.setAdapter(chapterAdapter);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        navDialogue.show();
    }

    /**
     * The two bottom bar ids open the search and jump dialogs; the rest are transport controls.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_play:
                togglePlayback();
                break;
            case R.id.btn_forward:
                playNext();
                break;
            case R.id.btn_backward:
                playPrevious();
                break;
            case R.id.bottombar_moreicon:
                showSearchDialog();
                break;

            case R.id.bottombar_img_Favorite:
                showJumpDialog();

                break;

        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Must come before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        android.view.Window window = getWindow();
        window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // Status and navigation bar colours can only be set from API 21 on; earlier devices keep
        // the theme defaults.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
            window.setNavigationBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }
        setContentView(R.layout.content_main);


        View includeLayout = findViewById(R.id.slidepanelchildtwo_topviewone);
        bookNameTitle = (TextView) includeLayout.findViewById(R.id.Book_name_titlebar);
        chapterTitleBar = (TextView) includeLayout.findViewById(R.id.Chapter_titlebar);
        chapterLabel = (TextView) findViewById(R.id.Chapter);

        // The intent extras are also passed as root hints; onConnected in mediaCallback runs
        // later, once the service answers.
        mediaBrowser = new MediaBrowserCompat(
                this,
                new ComponentName(this, MediaPlayerService.class),
                mediaCallback,
                getIntent().getExtras()
        );

        mediaBrowser.connect();

        // Renders from the book and chapter in PreferenceStore rather than the fields, and updates
        // the title, label and chapter header to match. onReceive runs on the main thread, so the
        // handler posts back to it.
        NextReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                PreferenceStore preferenceStore = new PreferenceStore(getApplicationContext());
                final Handler handler = new Handler();
                Thread thread = new Thread() {
                    public void run() {

                        handler.post(new Runnable() {

                            public void run() {

                                verseView.setText("");
                                showVerses(preferenceStore.getBookIndex(), preferenceStore.getAudioIndex());
                                bookNameTitle.setText(bookNames[preferenceStore.getBookIndex()]);
                                chapterLabel.setText(bookNames[preferenceStore.getBookIndex()]);
                                chapterTitleBar.setText("Chapter " + preferenceStore.getAudioIndex());


                            }

                        });

                    }

                };

                thread.start();
            }
        };
        // Same steps as NextReceiver, reacting to the "prev" action.
        PrevReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                PreferenceStore preferenceStore = new PreferenceStore(getApplicationContext());
                final Handler handler = new Handler();
                Thread thread = new Thread() {
                    public void run() {

                        handler.post(new Runnable() {

                            public void run() {

                                verseView.setText("");
                                showVerses(preferenceStore.getBookIndex(), preferenceStore.getAudioIndex());
                                bookNameTitle.setText(bookNames[preferenceStore.getBookIndex()]);
                                chapterLabel.setText(bookNames[preferenceStore.getBookIndex()]);
                                chapterTitleBar.setText("Chapter " + preferenceStore.getAudioIndex());


                            }

                        });

                    }

                };

                thread.start();
            }
        };

        // Filters on the plain actions "next" and "prev", which differ from the actions playNext
        // and playPrevious send, so this activity's own broadcasts do not reach these receivers.
        registerReceiver(NextReceiver, new IntentFilter("next"));
        registerReceiver(PrevReceiver, new IntentFilter("prev"));


        // Created here so search results can be collected from the first search onward.
        searchResults = new ArrayList<>();
        ScrollView chapterScrollView = (ScrollView) findViewById(R.id.scroll);

        // Bundle.getInt returns 0 for a missing key, so an extras bundle without "index" selects
        // the empty name at bookNames[0].
        if (getIntent().getExtras() != null) {
            bookIndex = getIntent().getExtras().getInt("index");
            chapterNumber = getIntent().getExtras().getInt("position");
        }
        ImageView buttonPlay = (ImageView) findViewById(R.id.btn_play);
        ImageView buttonForward = (ImageView) findViewById(R.id.btn_forward);
        ImageView buttonBackward = (ImageView) findViewById(R.id.btn_backward);


        bookNameTitle.setText(bookNames[bookIndex]);
        chapterLabel.setText(bookNames[bookIndex]);
        chapterTitleBar.setText("Chapter " + chapterNumber);

        // Looked up before the title views are used by showVerses and the receivers.
        verseView = (TextView) findViewById(R.id.txt);
        buttonPlay.setOnClickListener(BookOLD.this);
        buttonForward.setOnClickListener(BookOLD.this);
        buttonBackward.setOnClickListener(BookOLD.this);


        // Seeded with a space; showVerses then appends the chapter after it.
        verseView.setText(" ");
        Log.d("index", "index= " + Integer.toString(bookIndex) + "Position= " + Integer.toString(chapterNumber));

        initIndex(0);

        // Must exist before the first showVerses call, which opens the database through it.
        verseDatabase = new BibleDatabaseHelper(this);
        // Load exisiting
        showVerses(bookIndex, chapterNumber);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Acts only when the browser has connected and the session reports STATE_PLAYING.
        if (mediaController != null) {
            // Unregistered first so no further state callbacks reach this activity while it is
            // torn down.
            mediaController.unregisterCallback(controllerCallback);
            if (getSupportMediaController().getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING) {
                getSupportMediaController().getTransportControls().pause();
            }
        }
        // Pairs with the registerReceiver calls in onCreate.
        unregisterReceiver(NextReceiver);
        unregisterReceiver(PrevReceiver);

        // Ends the browser connection opened in onCreate.
        mediaBrowser.disconnect();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Only serviceState is stored; the view hierarchy state is saved by the superclass call.
        savedInstanceState.putBoolean("ServiceState", serviceState);

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy state
        super.onRestoreInstanceState(savedInstanceState);

        // Falls back to false if the key is absent.
        serviceState = savedInstanceState.getBoolean("ServiceState");
    }
}
