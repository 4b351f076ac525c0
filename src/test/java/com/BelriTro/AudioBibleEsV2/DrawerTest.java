/*
 * Tests the drawer items of MainActivity under Robolectric: the reading plan dialog, the daily
 * reminder, the grid toggle and the dark theme. Each test calls start() first, so the first-run
 * database copy is stored before any drawer item is tapped. tap() then runs the item's menu action
 * and idles the main looper, so the dialog or layout change exists before the asserts run. row()
 * always reads the newest dialog, so it must be called after the dialog under test is shown. State
 * is shared through App.getReadingState() and the fragments' static recyclerView fields.
 */
package com.BelriTro.AudioBibleEsV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /** Taps a drawer item, as NavigationView does for a touched row. */
    private static void tap(ActivityController<MainActivity> controller, int item) {
        ((NavigationView) controller.get().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // Without this idle, the dialog or relayout that the action queues on the main looper
        // would not yet exist when the caller asserts.
        Host.idle();
    }

    /**
     * Waiting for install matters here: before the copy is stored, a tap only shows a loading
     * toast, as MainActivityTest shows.
     */
    private static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Host.launch();
        Host.awaitInstalled();
        return controller;
    }

    /** The marker of row i in the latest dialog's list. */
    private static View row(int i) {
        // Only rows the list has bound have a view holder; for an index outside them,
        // findViewHolderForAdapterPosition gives null and the next line throws.
        RecyclerView list = ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView();
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    @Test
    public void planShowsAWeekDoneOnceItsSevenDaysAreMarkedRead() {
        ActivityController<MainActivity> controller = start();
        // Days 1-7 of the plan are Génesis 1-21; each chapter is marked read in the reader.
        for (int chapter = 1; chapter <= 21; chapter++) {
            // Index 1 is the first book, Génesis, and position is the chapter, so the loop opens
            // Génesis 1 to 21 in turn and taps each reader's fab.
            Intent intent = new Intent(controller.get(), Book.class).putExtra("index", 1).putExtra("position", chapter);
            Robolectric.buildActivity(Book.class, intent).setup().get().findViewById(R.id.fab).performClick();
        }
        // Lets the marks made by the 21 readers be handled before the plan dialog is read.
        Host.idle();

        tap(controller, R.id.nav_plan);
        assertEquals("Semana 1", ((TextView) row(0).findViewById(R.id.md_title)).getText().toString());
        // The marker is visible on week 1, whose seven days are all read, and invisible on week 2,
        // which has no day read, so it reflects completion rather than being always shown.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.md_button).getVisibility());
        assertEquals(View.INVISIBLE, row(1).findViewById(R.id.md_button).getVisibility());

        row(0).performClick();
        // The click opens a new dialog; after this idle, row() reads the week's seven days instead
        // of the weeks.
        Host.idle();
        assertEquals(7, ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView().getAdapter().getItemCount());
        assertEquals("Génesis 1-3", ((TextView) row(0).findViewById(R.id.md_title)).getText().toString());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.md_button).getVisibility());
    }

    @Test
    public void reminderPostsTodaysReadingThatOpensItsChapterAndTurnsOff() throws Exception {
        ActivityController<MainActivity> controller = start();
        tap(controller, R.id.nav_reminder);
        // Tapping the reminder item while no time is set opens a time picker as the newest dialog.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(7, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The stored time is zero-padded, so 7:30 becomes "07:30".
        assertEquals("07:30", App.getReadingState().getTime());
        String toast = ShadowToast.getTextOfLatestToast();
        // The toast shows a full date and time with seconds, hence the check for " 07:30:00 "
        // rather than for "07:30" alone.
        assertTrue(toast, toast.startsWith("Recordatorio diario a partir de: ") && toast.contains(" 07:30:00 "));

        Context app = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The scheduled PendingIntent is taken once and sent by hand for each case, which stands
        // in for the alarm firing without waiting for 07:30.
        PendingIntent alarm = shadowOf(alarms).peekNextScheduledAlarm().operation;
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // days since the plan's start, today's reading, the book (one-based) and chapter it opens
        Object[][] days = {{209, "Cantares 5-8", 22, 5}, {358, "2 Juan 1, 3 Juan 1 \"y\" Judas 1", 63, 1},
                {365 + 266, "Abdías 1 \"y\" Jonás 1-4", 31, 1}};
        for (Object[] day : days) {
            Calendar start = Calendar.getInstance();
            // Moves the start date day[0] days back, e.g. 209 days, so that today falls on that
            // day of the plan.
            start.add(Calendar.DATE, -(Integer) day[0]);
            // Locale.US keeps the digits of the yyyy-MM-dd date ASCII whatever the default locale
            // is.
            App.getReadingState().setPlanStartDate(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(start.getTime()));
            // The activity is built again after the start date is changed, before the alarm is
            // sent.
            controller.recreate();
            alarm.send();
            Host.idle();

            List<Notification> posted = shadowOf(notifications).getAllNotifications();
            // Each send posts a notification; the last one in the list belongs to this case.
            Notification notification = posted.get(posted.size() - 1);
            assertEquals("Plan de lectura: " + day[1], shadowOf(notification).getContentText().toString());
            notification.contentIntent.send();
            // The notification's intent starts the activity through the application, so the
            // started activity is read from the application's shadow rather than from the
            // activity's.
            Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Book.class.getName(), opened.getComponent().getClassName());
            assertEquals(day[2], opened.getIntExtra("index", 0));
            assertEquals(day[3], opened.getIntExtra("position", 0));
        }

        // A second tap, with a time already set, cancels the reminder: no alarm is left and the
        // stored time becomes "".
        tap(controller, R.id.nav_reminder);
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertEquals("", App.getReadingState().getTime());
    }

    @Test
    public void gridItemSwitchesTheListsBetweenTwoColumnsAndOne() {
        ActivityController<MainActivity> controller = start();
        // The first tap sets both lists to two columns; the second sets a layout manager that is
        // not a grid.
        tap(controller, R.id.nav_grid);
        assertEquals(2, ((GridLayoutManager) OldTestamentFragment.recyclerView.getLayoutManager()).getSpanCount());
        assertEquals(2, ((GridLayoutManager) NewTestamentFragment.recyclerView.getLayoutManager()).getSpanCount());

        tap(controller, R.id.nav_grid);
        assertFalse(OldTestamentFragment.recyclerView.getLayoutManager() instanceof GridLayoutManager);
        assertFalse(NewTestamentFragment.recyclerView.getLayoutManager() instanceof GridLayoutManager);
    }

    @Test
    public void darkThemeItemGreysTheCardsAndOpensBookDark() {
        ActivityController<MainActivity> controller = start();
        tap(controller, R.id.nav_theme);
        ImageView genesis = (ImageView) OldTestamentFragment.recyclerView.getLayoutManager().findViewByPosition(0).findViewById(R.id.img);
        // In the dark theme the card image carries a color filter, which greys it.
        assertNotNull(genesis.getColorFilter());
        genesis.performClick();
        // Tapping the image starts Book; the intent is built into a real Book, so the theme it
        // resolves can be checked.
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        Book book = Robolectric.buildActivity(Book.class, intent).setup().get();
        TypedValue primary = new TypedValue();
        book.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        // colorPrimary resolving to md_grey_900 shows that Book opened with the dark theme.
        assertEquals(ContextCompat.getColor(book, R.color.md_grey_900), primary.data);

        tap(controller, R.id.nav_theme);
        // The card is looked up again because the earlier reference may not be the view now shown
        // after the theme change.
        genesis = (ImageView) OldTestamentFragment.recyclerView.getLayoutManager().findViewByPosition(0).findViewById(R.id.img);
        assertNull(genesis.getColorFilter());
    }
}
