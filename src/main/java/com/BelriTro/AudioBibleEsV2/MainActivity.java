package com.BelriTro.AudioBibleEsV2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The launcher: the drawer and two pages of book cards, Old Testament and New Testament.
 */
public class MainActivity extends DrawerActivity {

    public static InterstitialAd adView;
    private BroadcastReceiver restartReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (App.getReadingState().getTheme() == 1) {
            setTheme(R.style.AppThemeDark);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        adView = new InterstitialAd(this);
        adView.setAdUnitId("YOUR_AD_UNIT_ID");
        adView.loadAd(new AdRequest.Builder()
                .addTestDevice("YOUR_TEST_DEVICE_ID")
                .build());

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
                        throw new Error("Unable to create database");
                    }
                    database.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            App.getReadingState().setInstalled(true);
                            App.getReadingState().setPlanStartDate(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
                            refreshLists();
                        }
                    });
                }
            }.start();
        }
    }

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
        unregisterReceiver(restartReceiver);
        super.onDestroy();
    }
}
