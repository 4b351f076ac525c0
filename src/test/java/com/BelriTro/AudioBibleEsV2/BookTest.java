/*
 * Drives the Bible reader end to end under Robolectric. Each test launches the installed app
 * through Host, taps a card on the Old Testament list and builds the Book activity from the intent
 * that tap started. Helpers then act as a user would: they open the jump and search dialogs, tap
 * verse numbers and press buttons in the options dialog, and drain the main looper with Host.idle
 * after each step so posted work is on screen before any assertion. Results are checked in three
 * places: the shown text, App's reading state, and the app's SQLite file read directly. Every
 * helper uses the book field, which only open sets, so open must run first in each test.
 */
package com.BelriTro.AudioBibleEsV2;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.CoreMatchers.startsWith;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.color.ColorChooserDialog;
import com.afollestad.materialdialogs.internal.MDButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** The reader as the app opens it: MainActivity, then a tap on a book card's image. */
@RunWith(RobolectricTestRunner.class)
public class BookTest {
    private Book book;

    /** Starts the app and taps the image of the Old Testament card at this position. */
    private void open(int position) {
        MainActivity main = Host.launchInstalled();
        // The card list is a static of OldTestamentFragment. findViewByPosition returns null for a
        // card that is not laid out, so only positions visible after launch can be tapped here.
        OldTestamentFragment.recyclerView.getLayoutManager().findViewByPosition(position).findViewById(R.id.img).performClick();
        // The tap only records an intent on MainActivity's shadow. Passing that intent to
        // buildActivity and calling setup runs the reader through create, start and resume.
        book = Robolectric.buildActivity(Book.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Host.idle();
    }

    /**
     * toString drops the spans, so highlights and clickable verse numbers never affect text
     * comparisons.
     */
    private String text(int id) {
        return ((TextView) book.findViewById(id)).getText().toString();
    }

    /** The reader loads a chapter from a thread that posts to the main looper: runs it until shown. */
    private void await(String shown) {
        // Polls at most 300 times with 10 ms sleeps, about three seconds in all. Each round drains
        // the looper so the loading thread's posted update gets applied. The assertion after the
        // loop gives the failure message if the text never appears.
        for (int i = 0; i < 300 && !text(R.id.txt).contains(shown); i++) {
            Host.sleep(10);
            Host.idle();
        }
        assertThat(text(R.id.txt), containsString(shown));
    }

    private void assertShown(String name, int chapter, int image) {
        // The three title fields are joined with "|" so one failure shows all of them. The book
        // name is expected both in the title bar and in the Chapter view, for example
        // "Rut|Capítulo 2|Rut".
        assertEquals(name + "|Capítulo " + chapter + "|" + name,
                text(R.id.Book_name_titlebar) + "|" + text(R.id.Chapter_titlebar) + "|" + text(R.id.Chapter));
        // The bottom image is identified by the drawable resource it was created from, read
        // through the drawable's shadow.
        assertEquals(image, shadowOf(((ImageView) book.findViewById(R.id.img_bottom_slidetwo)).getDrawable()).getCreatedFromResId());
    }

    private MaterialDialog click(int id) {
        book.findViewById(id).performClick();
        Host.idle();
        // Returns whatever dialog was shown last, so a click that opens no dialog leaves the
        // caller holding an older one.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The spinners are set in order, with the looper drained after each, so every selection's
     * listeners run before the next spinner is touched. The chapter argument is 1-based and the
     * spinner position is 0-based: jump(0, 7, 2, ...) selects positions 0, 7 and 1, and the test
     * expects that to show Rut 2.
     */
    private void jump(int testament, int bookPosition, int chapter, String shown) {
        MaterialDialog dialog = click(R.id.bottombar_img_Favorite);
        int[] spinners = {R.id.spinner, R.id.spinner1, R.id.spinner2};
        int[] choices = {testament, bookPosition, chapter - 1};
        for (int i = 0; i < 3; i++) {
            ((Spinner) dialog.findViewById(spinners[i])).setSelection(choices[i]);
            Host.idle();
        }
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // A single idle is not enough here because the chosen chapter loads off the main thread,
        // so this waits for one of its verses to appear.
        await(shown);
    }

    private void markRead() {
        book.findViewById(R.id.fab).performClick();
        Host.idle();
        // A hidden button is how the reader shows that the chapter counts as read.
        assertEquals(View.INVISIBLE, book.findViewById(R.id.fab).getVisibility());
    }

    /** Searches with the scope at this position of the radio group (-1: none chosen). */
    private MaterialDialog search(String word, int scope) {
        // The search dialog opens from the bottom bar's more icon, and the scope is picked by
        // clicking a radio button by index. After the positive button, the latest dialog is the
        // result list whenever a search ran.
        MaterialDialog dialog = click(R.id.bottombar_moreicon);
        ((EditText) dialog.findViewById(R.id.edit)).setText(word);
        if (scope >= 0) {
            ((RadioGroup) dialog.findViewById(R.id.radiogroup)).getChildAt(scope).performClick();
        }
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Host.idle();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private void tap(MaterialDialog results, int position) {
        RecyclerView list = results.getRecyclerView();
        // Scrolling first makes the adapter bind a holder at that position.
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, such as
        // item 7 of 20 results.
        list.scrollToPosition(position);
        Host.idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** Taps verse number `verse` of the shown chapter, then a button of the options dialog. */
    private void option(int verse, int id) {
        // Verse numbers are ClickableSpans in verse order, so the span at index verse - 1 belongs
        // to that verse. Calling onClick directly avoids working out a touch position.
        TextView txt = (TextView) book.findViewById(R.id.txt);
        ((Spanned) txt.getText()).getSpans(0, txt.length(), ClickableSpan.class)[verse - 1].onClick(txt);
        Host.idle();
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        Host.idle();
    }

    private void highlight(int verse, String hex) {
        option(verse, R.id.highlighter);
        // The colour chooser is found as the activity's visible dialog under its primary tag. Its
        // hex field takes six digits, and the app stores them with full alpha: "90CAF9" is read
        // back as 0xFF90CAF9.
        MaterialDialog chooser = (MaterialDialog) ColorChooserDialog.findVisible(book, ColorChooserDialog.TAG_PRIMARY).getDialog();
        ((EditText) chooser.findViewById(R.id.md_hexInput)).setText(hex);
        chooser.getActionButton(DialogAction.POSITIVE).performClick();
        Host.idle();
    }

    /** The first column of the first row, read from the app's database file. */
    private static int db(String sql) {
        // Reading the app's database file directly shows what was actually stored, not what the
        // app's own code reports.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(Host.DATA + "/databases/biblia.db", null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = db.rawQuery(sql, null);
        // The result of moveToFirst is not checked, so the query must return a row or getInt
        // throws.
        cursor.moveToFirst();
        int value = cursor.getInt(0);
        db.close();
        return value;
    }

    @Test
    public void theCardOpensChapterOneWithNumberedVersesTitlesAndImage() {
        open(0);
        String verses = text(R.id.txt);
        // Each verse line is a space, the number, three spaces and the text, and lines are
        // separated by newlines. Génesis 1 shows verses 1 to 31 and no verse of chapter 2.
        assertThat(verses, startsWith(" 1   EN el principio crió Dios los cielos y la tierra.\n 2   Y la tierra"));
        assertThat(verses, containsString("\n 31   Y vió Dios todo lo que había hecho"));
        assertThat(verses, not(containsString("Y FUERON acabados"))); // Génesis 2:1
        assertShown("Génesis", 1, R.drawable.gensis);
        // 26 px is the reader's starting size, and the zoom test steps it from there.
        assertEquals(26f, ((TextView) book.findViewById(R.id.txt)).getTextSize(), 0);
        assertEquals(View.VISIBLE, book.findViewById(R.id.fab).getVisibility());
        // The verses are laid out on screen: the first verse lies within the verses' ScrollView.
        View scroll = book.findViewById(R.id.scroll);
        TextView txt = (TextView) book.findViewById(R.id.txt);
        // A zero height would mean layout never ran. The next check requires the bottom of the
        // first text line to fall within the scroll view's height.
        assertTrue(scroll.getHeight() > 0);
        assertTrue(txt.getTop() + txt.getLayout().getLineBottom(0) <= scroll.getHeight());
    }

    @Test
    public void jumpShowsTheChosenChapterOfEitherTestament() {
        open(0);
        jump(0, 7, 2, "1   Y TENÍA Noemi un pariente");
        assertShown("Rut", 2, R.drawable.ruth);
        // Book positions count within each testament: position 3 of the second one opens Juan and
        // position 26 opens Apocalipsis.
        jump(1, 3, 19, "1   ASÍ que, entonces tomó Pilato á Jesús");
        assertShown("Juan", 19, R.drawable.gospels);
        jump(1, 26, 22, "1   DESPUÉS me mostró un río limpio");
        assertShown("Apocalipsis", 22, R.drawable.john);
    }

    @Test
    public void searchListsTheScopesMatchesAndATapOpensItsChapter() {
        open(0);
        MaterialDialog dialog = click(R.id.bottombar_moreicon);
        MDButton go = dialog.getActionButton(DialogAction.POSITIVE);
        EditText word = (EditText) dialog.findViewById(R.id.edit);
        // The positive button stays disabled for empty or whitespace-only input and enables once a
        // word is typed.
        assertFalse(go.isEnabled());
        word.setText("  ");
        assertFalse(go.isEnabled());
        word.setText("Elcana");
        assertTrue(go.isEnabled());
        go.performClick();
        Host.idle();
        // With no scope chosen, the search is refused with a toast and the same dialog stays open,
        // checked by identity.
        assertEquals("Elija primero dónde buscar", ShadowToast.getTextOfLatestToast());
        assertSame(dialog, ShadowDialog.getLatestDialog());

        // Scope 0 returns only the placeholder for a word that scope 2 finds 20 times.
        MaterialDialog none = search("Elcana", 0);
        assertEquals(Collections.singletonList("No se encontraron resultados"), none.getItems());
        tap(none, 0); // the placeholder opens nothing
        Host.idle();
        assertShown("Génesis", 1, R.drawable.gensis);
        MaterialDialog results = search("Elcana", 2);
        assertThat(results.getTitleView().getText().toString(), containsString("en Antiguo Testamento"));
        assertEquals(20, results.getItems().size());
        // A result reads book, then "(chapter : verse)", then the verse text. Tapping a result
        // opens the whole chapter.
        assertEquals("Éxodo (6 : 24) Y los hijos de Cora: Assir, y Elcana, y Abiasaph: estas son las familias de los Coritas.",
                results.getItems().get(0).toString());
        assertThat(results.getItems().get(7).toString(), startsWith("1 Samuel (2 : 11) Y Elcana se volvió"));
        tap(results, 7);
        await("1   Y ANNA oró y dijo");
        assertShown("1 Samuel", 2, R.drawable.sam1);
        // Scope 3 finds five Nicodemo verses, and item 4, the last, is in Juan 19.
        tap(search("Nicodemo", 3), 4); // Juan 19:39, the last of five
        await("1   ASÍ que, entonces tomó Pilato");
        assertShown("Juan", 19, R.drawable.gospels);
    }

    @Test
    public void verseOptionsHighlightEraseZoomAndShare() {
        open(0);
        highlight(2, "FFEB3B");
        highlight(3, "90CAF9");
        // After verse 2 is erased, its stored colour is 0 while verse 3 keeps its ARGB value. The
        // redrawn text then carries one BackgroundColorSpan, starting at verse 3's number.
        option(2, R.id.eraser);
        assertEquals(0, db("select color from Bible where Book = 1 and Chapter = 1 and Verse = 2"));
        assertEquals(0xFF90CAF9, db("select color from Bible where Book = 1 and Chapter = 1 and Verse = 3"));
        TextView txt = (TextView) book.findViewById(R.id.txt);
        Spanned shown = (Spanned) txt.getText();
        BackgroundColorSpan[] marks = shown.getSpans(0, shown.length(), BackgroundColorSpan.class);
        assertEquals(1, marks.length);
        assertEquals(0xFF90CAF9, marks[0].getBackgroundColor());
        assertThat(shown.subSequence(shown.getSpanStart(marks[0]), shown.length()).toString(), startsWith("3   Y dijo Dios"));

        option(4, R.id.zoomin);
        // Each zoom step changes the size by 2: 26 to 28, then two steps down to 24. The new size
        // is kept in App's reading state as well as on the view.
        assertEquals(28f, txt.getTextSize(), 0);
        option(4, R.id.zoomout);
        option(4, R.id.zoomout);
        assertEquals(24, App.getReadingState().getTextSize());
        assertEquals(24f, txt.getTextSize(), 0);

        option(3, R.id.share);
        // Share starts a chooser, and the real send intent is wrapped inside it under
        // EXTRA_INTENT. Its text is a newline, the reference with the verse, then a download line
        // with the store link.
        Intent share = shadowOf(book).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Biblia en Audio", share.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertThat(text, startsWith("\nGénesis 1:3   Y dijo Dios: Sea la luz: y fué la luz.\n"));
        assertThat(text, containsString("luz.\n\n\nDescargue la Biblia en Audio: https://play.google.com/store/apps/details?id=com.BelriTro.AudioBibleEsV2\n"));
    }

    @Test
    public void markReadCountsThePlanDayTheDaysAndTheCard() {
        open(0);
        markRead();
        // One mark sets done on the chapter's first verse row and on plan row 1. After Génesis 2
        // and 3 are also marked, that row counts 3.
        assertEquals(1, db("select done from Bible where Book = 1 and Chapter = 1 and Verse = 1"));
        assertEquals(1, db("select done from bible_plans where id = 1"));
        Host.idle();
        // The Old Testament card for Génesis shows the read count once the looper has run.
        View genesis = OldTestamentFragment.recyclerView.getLayoutManager().findViewByPosition(0);
        assertEquals("Leídos 1/50", ((TextView) genesis.findViewById(R.id.progress_txt)).getText().toString());
        assertThat(App.getReadingState().getDaysCompleted(), startsWith("4,4,"));

        jump(0, 0, 2, "1   Y FUERON acabados");
        markRead();
        jump(0, 0, 3, "1   EMPERO la serpiente");
        markRead();
        assertEquals(3, db("select done from bible_plans where id = 1"));
        String days = App.getReadingState().getDaysCompleted();
        assertThat(days, startsWith("0,4,4,"));
        // The completed-days value is a comma-separated list of 365 entries.
        assertEquals(365, days.split(",").length);
        jump(0, 0, 1, "1   EN el principio");
        // Returning to a chapter already marked keeps the button hidden, so the mark persists
        // across jumps.
        assertEquals(View.INVISIBLE, book.findViewById(R.id.fab).getVisibility());
    }

    @Test
    public void markReadCountsCombinedAndSplitPlanDays() {
        open(0);
        jump(0, 30, 1, "1   VISIÓN de Abdías");
        markRead();
        // Different plan rows take different numbers of chapters. Row 267 is done after the
        // chapter at Old Testament position 30. Row 359 reaches 2 only after both New Testament
        // books, at positions 23 and 25, are marked.
        assertEquals(1, db("select done from bible_plans where id = 267"));
        jump(1, 23, 1, "1   EL anciano á la señora elegida");
        markRead();
        jump(1, 25, 1, "1   JUDAS, siervo de Jesucristo");
        markRead();
        assertEquals(2, db("select done from bible_plans where id = 359"));

        jump(0, 18, 1, "1   BIENAVENTURADO el varón");
        markRead();
        // For the book at position 18, chapter 1 marks row 151. Chapter 119 adds one to each of
        // rows 188 and 189, so their sum goes from 0 to 2. Chapter 150 marks row 197.
        assertEquals(1, db("select done from bible_plans where id = 151"));
        assertEquals(0, db("select sum(done) from bible_plans where id in (188, 189)"));
        jump(0, 18, 119, "1   ALEPH.");
        markRead();
        assertEquals(2, db("select sum(done) from bible_plans where id in (188, 189)"));
        jump(0, 18, 150, "1   Aleluya. ALABAD á Dios en su santuario");
        markRead();
        assertEquals(1, db("select done from bible_plans where id = 197"));
    }
}
