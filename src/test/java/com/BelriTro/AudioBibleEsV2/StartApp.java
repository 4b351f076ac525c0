/*
 * Goes through each tab of a freshly installed MainActivity, printing the card titles and progress
 * at the top and again after scrolling to the last book, then returns to the first tab at its top
 * and saves a PNG of the whole window. The lists array is matched to tab indexes by position, so
 * tab 0 must be the Old Testament list. Native graphics mode and the fixed 400x800 dp screen make
 * the saved drawing real and give it a fixed size.
 */
package com.BelriTro.AudioBibleEsV2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start command (README): launches the app under Robolectric as Android does, prints what
 * each tab shows and writes target/start.png. Not part of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class StartApp {

    @Test
    public void start() throws IOException {
        MainActivity activity = Host.launchInstalled();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        System.out.println("Drawer toggle: " + (toolbar.getNavigationIcon() != null ? "shown" : "missing"));
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        // Index 0 is the Old Testament list and index 1 the New Testament list, matching the tab
        // order.
        RecyclerView[] lists = {OldTestamentFragment.recyclerView, NewTestamentFragment.recyclerView};
        for (int tab = 0; tab < tabs.getTabCount(); tab++) {
            System.out.println("== Tab: " + tabs.getTabAt(tab).getText() + " (" + lists[tab].getAdapter().getItemCount() + " books)");
            // Switching without animation and then idling lays the page out at once.
            pager.setCurrentItem(tab, false);
            Host.idle();
            printCards(lists[tab]);
            // The last position is count - 1, for example 38 for the 39 Old Testament books.
            lists[tab].scrollToPosition(lists[tab].getAdapter().getItemCount() - 1);
            Host.idle();
            System.out.println("   … scrolled to the end:");
            printCards(lists[tab]);
        }
        pager.setCurrentItem(0, false);
        lists[0].scrollToPosition(0);
        Host.idle();

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target folder must exist, or FileOutputStream throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so Android ignores the quality value of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/start.png");
    }

    private static void printCards(RecyclerView list) {
        // Only children the list has attached are visited, so this prints the cards on screen, not
        // every book.
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i);
            System.out.println("   " + ((TextView) card.findViewById(R.id.title)).getText()
                    + "  " + ((TextView) card.findViewById(R.id.progress_txt)).getText());
        }
    }
}
