/*
 * Checks MainActivity from a fresh install: what the two tabs show once the database is stored,
 * that a book tap before the first-run copy only warns, and how the toolbar button, the drawer and
 * Back work together. Every test launches through Host, which deletes the database first, so no
 * test depends on another's data. Tests that do not need the install still call awaitInstalled, so
 * the copy started at launch has finished before the test ends.
 */
package com.BelriTro.AudioBibleEsV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsBothTestamentsWithProgress() {
        MainActivity activity = Host.launchInstalled();

        assertNotNull(((Toolbar) activity.findViewById(R.id.toolbar)).getNavigationIcon());
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Antiguo Testamento", tabs.getTabAt(0).getText().toString());
        assertEquals("Nuevo Testamento", tabs.getTabAt(1).getText().toString());

        RecyclerView oldList = OldTestamentFragment.recyclerView;
        RecyclerView newList = NewTestamentFragment.recyclerView;
        // The Old Testament list has 39 books and the New Testament list has 27.
        assertEquals(39, oldList.getAdapter().getItemCount());
        assertEquals(27, newList.getAdapter().getItemCount());
        View genesis = oldList.getLayoutManager().findViewByPosition(0);
        assertEquals("Génesis", ((TextView) genesis.findViewById(R.id.title)).getText().toString());
        // Progress reads as "Leídos read/total": Génesis has 50 chapters and none is read after
        // install.
        assertEquals("Leídos 0/50", ((TextView) genesis.findViewById(R.id.progress_txt)).getText().toString());
        View matthew = newList.getLayoutManager().findViewByPosition(0);
        assertEquals("Mateo", ((TextView) matthew.findViewById(R.id.title)).getText().toString());
        assertEquals("Leídos 0/28", ((TextView) matthew.findViewById(R.id.progress_txt)).getText().toString());
    }

    @Test
    public void beforeTheFirstRunCopyABookTapOnlyShowsTheLoadingToast() {
        ActivityController<MainActivity> controller;
        // Holding the assets keeps the first-run copy from finishing before the tap, as on a
        // phone where it takes a while.
        synchronized (RuntimeEnvironment.getApplication().getAssets()) {
            controller = Host.launch();
            // isInstalled being false here shows that the copy is still held back at the time of
            // the tap.
            assertFalse(App.getReadingState().isInstalled());
            View genesis = OldTestamentFragment.recyclerView.getLayoutManager().findViewByPosition(0);
            // The tap goes to the card's image, which is the view that opens the book.
            genesis.findViewById(R.id.img).performClick();
        }
        assertEquals("Cargando la Biblia, espere un momento…", ShadowToast.getTextOfLatestToast());
        // No activity was started, so the tap did nothing beyond the toast.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        // Leaving the synchronized block lets the copy go on; after that, the same tap has to open
        // Book.
        Host.awaitInstalled();
        // The install also stores the plan's start date as yyyy-MM-dd.
        assertTrue(App.getReadingState().getPlanStartDate().matches("\\d{4}-\\d{2}-\\d{2}"));
        View genesis = OldTestamentFragment.recyclerView.getLayoutManager().findViewByPosition(0);
        assertEquals("Leídos 0/50", ((TextView) genesis.findViewById(R.id.progress_txt)).getText().toString());
        genesis.findViewById(R.id.img).performClick();
        assertEquals(Book.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theToolbarButtonOpensTheDrawerAndBackClosesItFirst() {
        ActivityController<MainActivity> controller = Host.launch();
        MainActivity activity = controller.get();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        ArrayList<View> buttons = new ArrayList<>();
        // The navigation button is found by its content description, and exactly one view must
        // match.
        toolbar.findViewsWithText(buttons, toolbar.getNavigationContentDescription(), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(1, buttons.size());
        buttons.get(0).performClick();
        // The drawer animates as it is drawn, so frames are drawn until it settles before its
        // state is checked.
        Host.drawFrames(activity.getWindow().getDecorView());
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        // While the drawer is open, the first Back only closes it and leaves the activity running.
        activity.onBackPressed();
        Host.drawFrames(activity.getWindow().getDecorView());
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());

        // With the drawer closed, Back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        Host.awaitInstalled();
    }
}
