/*
 * Runs the home screen: it applies the stored theme, loads an interstitial ad into a static field
 * and shows the two testament fragments in a tabbed ViewPager. It also wires the drawer menu to
 * the reading plan, the daily reminder and the layout and theme switches. Shared settings go
 * through App.getReadingState(). A first run copies the database on a worker thread and, back on
 * the main thread, records the plan start date and refreshes the cards. A receiver registered in
 * onCreate and unregistered in onDestroy refreshes the cards, and storeTodayReading keeps today's
 * plan reference for the reminder.
 */
package com.BelriTro.AudioBibleEsV2;

import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TimePicker;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The launcher: the drawer and two pages of book cards, Old Testament and New Testament.
 */
public class MainActivity extends DrawerActivity {

    /**
     * Public and static, so it is reachable without this activity's instance; onCreate replaces it
     * on every creation, including each recreate().
     */
    public static InterstitialAd interstitialAd;
    /** How the plan's start date is stored (setPlanStartDate) and read back. */
    private static final String PLAN_DATE_PATTERN = "yyyy-MM-dd";
    /**
     * Kept so that onDestroy unregisters the same instance onCreate registered.
     */
    private BroadcastReceiver restartReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView, or the views would be
        // inflated with the default theme; a stored value of 1 selects the dark one.
        if (App.getReadingState().getTheme() == 1) {
            setTheme(R.style.AppThemeDark);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
        interstitialAd.loadAd(new AdRequest.Builder()
                .addTestDevice("YOUR_TEST_DEVICE_ID")
                .build());

        // The adapter hands out these prebuilt fragments by position, in the same order as titles,
        // so index 0 is the Old Testament tab.
        final Fragment[] pages = {OldTestamentFragment.newInstance(), NewTestamentFragment.newInstance()};
        final String[] titles = {getString(R.string.old_Testament), getString(R.string.new_testament)};
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return pages[position];
            }

            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);

        // Book sends this after a chapter is marked read, so the cards show the new counts.
        restartReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshLists();
            }
        };
        registerReceiver(restartReceiver, new IntentFilter("COM_NEXT_LEVEL_BIBLE_AUDIO.Restart"));

        // First run: the Bible database is copied from the assets off the main thread; until
        // then the cards show no progress and a tap on a book only shows the loading toast.
        if (!App.getReadingState().isInstalled()) {
            new Thread() {
                @Override
                public void run() {
                    BibleDatabaseHelper database = new BibleDatabaseHelper(getApplicationContext());
                    try {
                        database.prepareDatabase();
                    } catch (IOException e) {
                        // A failed copy throws before the runOnUiThread step, so installed stays
                        // false and the next onCreate starts the copy again.
                        throw new Error("Unable to create database");
                    }
                    database.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            App.getReadingState().setInstalled(true);
                            // The start date must be stored before storeTodayReading runs, since
                            // that method returns at once while the date is empty.
                            App.getReadingState().setPlanStartDate(new SimpleDateFormat(PLAN_DATE_PATTERN, Locale.US).format(new Date()));
                            refreshLists();
                            storeTodayReading();
                        }
                    });
                }
            }.start();
        }
        // On a first run the start date is still empty here, so this call returns immediately and
        // the call in the worker's callback does the work instead.
        storeTodayReading();

        ((NavigationView) findViewById(R.id.nav_view)).setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
                switch (item.getItemId()) {
                    case R.id.nav_plan:
                        showReadingPlan();
                        break;
                    case R.id.nav_reminder:
                        toggleReminder();
                        break;
                    case R.id.nav_grid:
                        // Layout and theme toggle between 0 and 1 and take effect only through
                        // recreate(), which runs onCreate again with the new values.
                        App.getReadingState().setLayout(App.getReadingState().getLayout() == 1 ? 0 : 1);
                        recreate();
                        break;
                    case R.id.nav_theme:
                        App.getReadingState().setTheme(App.getReadingState().getTheme() == 1 ? 0 : 1);
                        recreate();
                        break;
                }
                // Returning false leaves the tapped item unmarked as selected in the drawer.
                return false;
            }
        });
    }

    /** The plan's references, one per day in day order (BibleDatabaseHelper.query reads the whole table). */
    private String[] readPlan() {
        BibleDatabaseHelper database = new BibleDatabaseHelper(this);
        database.openDatabase();
        Cursor plan = database.query("bible_plans", null, null, null, null, null, null);
        String[] references = new String[plan.getCount()];
        while (plan.moveToNext()) {
            // The reference is taken from column index 2 and stored at the cursor's position, so
            // the array keeps the table's row order.
            references[plan.getPosition()] = plan.getString(2);
        }
        plan.close();
        // The cursor and the database are closed before returning; callers keep only the copied
        // strings.
        database.close();
        return references;
    }

    /** Stores today's reading for AlarmReceiver: day = days since the plan's start, wrapping after 365. */
    private void storeTodayReading() {
        String start = App.getReadingState().getPlanStartDate();
        // The date stays empty until the first-run callback stores it; until then there is nothing
        // to look up.
        if ("".equals(start)) {
            return;
        }
        SimpleDateFormat format = new SimpleDateFormat(PLAN_DATE_PATTERN, Locale.US);
        long days;
        try {
            // Today is formatted and parsed back to drop the time of day, so both values are
            // midnights. Dividing by a day in milliseconds and rounding absorbs a daylight-saving
            // hour. A start date of yesterday gives 1.
            days = Math.round((format.parse(format.format(new Date())).getTime() - format.parse(start).getTime()) / 86400000.0);
        } catch (ParseException e) {
            return;
        }
        String[] references = readPlan();
        // The double modulo keeps the index in 0 to 364 even for a start date in the future: days
        // = -1 gives ((-1 % 365) + 365) % 365 = 364, and days = 400 gives 35.
        App.getReadingState().setTodayNotif(references[(int) ((days % 365 + 365) % 365)]);
    }

    /** The 53 weeks with their completed marks; a tapped week shows its days. */
    private void showReadingPlan() {
        final String[] references = readPlan();
        // Fifty-three weeks of seven days span 371 slots, so with a 365-entry plan the last week
        // holds only its final day.
        String[] weeks = new String[53];
        for (int w = 0; w < weeks.length; w++) {
            weeks[w] = getString(R.string.plan_week, w + 1);
        }
        ChapterAdapter adapter = new ChapterAdapter(this, weeks, 1);
        adapter.setItemListener(new ChapterAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int week) {
                // Week w covers plan indices 7w to 7w + 6, so week 2 shows days 14 to 20. The end
                // is capped at the plan's length, so a short last week takes only the days that
                // exist.
                String[] days = Arrays.copyOfRange(references, 7 * week, Math.min(7 * week + 7, references.length));
                new MaterialDialog.Builder(MainActivity.this)
                        .title(getString(R.string.plan_week, week + 1))
                        .adapter(new ChapterAdapter(MainActivity.this, days, week + 2), new LinearLayoutManager(MainActivity.this))
                        .positiveText(R.string.Dismiss)
                        .show();
            }
        });
        new MaterialDialog.Builder(this)
                .title(R.string.nav_plan)
                .adapter(adapter, new LinearLayoutManager(this))
                .positiveText(R.string.Dismiss)
                .show();
    }

    /** Asks for the daily reminder's time, or turns a set reminder off. */
    private void toggleReminder() {
        // An empty time string means no reminder is set; any other value is the stored time, and
        // here it switches the reminder off.
        if (!"".equals(App.getReadingState().getTime())) {
            App.cancelAlarm();
            App.getReadingState().setTime("");
            App.showToast(getString(R.string.reminder_off));
            return;
        }
        Calendar now = Calendar.getInstance();
        // The picker opens at the current time on a 24-hour clock.
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Hours and minutes are stored with two digits in US locale, so 7:05 becomes
                // 07:05; the next toggle reads this non-empty value as on.
                App.getReadingState().setTime(String.format(Locale.US, "%02d:%02d", hourOfDay, minute));
                App.scheduleDailyAlarm(hourOfDay, minute, 0);
            }
        }, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true).show();
    }

    /**
     * Rebinds the cards of every testament page the fragment manager holds. Fragments of other
     * types, or without an adapter yet, are skipped, and a null fragment list leaves nothing to
     * do.
     */
    private void refreshLists() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments == null) {
            return;
        }
        for (Fragment fragment : fragments) {
            RecyclerView.Adapter adapter = null;
            if (fragment instanceof OldTestamentFragment) {
                adapter = ((OldTestamentFragment) fragment).getAdapter();
            } else if (fragment instanceof NewTestamentFragment) {
                adapter = ((NewTestamentFragment) fragment).getAdapter();
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering pairs with the registration in onCreate, so each recreate() leaves exactly
        // one live receiver.
        unregisterReceiver(restartReceiver);
        super.onDestroy();
    }
}
