/*
 * Serves as a base activity that ties a navigation drawer to the action bar's home button. onStart
 * finds drawer_layout in the content view, attaches an ActionBarDrawerToggle as the drawer
 * listener and turns on the home-as-up button. onPostCreate then syncs the toggle's icon with the
 * drawer state. A back press closes an open drawer before any normal back handling.
 */
package com.BelriTro.AudioBibleEsV2;

import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

public class DrawerActivity extends AppCompatActivity {

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("");
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after onStart in the activity lifecycle, so drawerToggle has been
        // created by the time syncState is called.
        drawerToggle.syncState();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The content view set by a subclass must already contain drawer_layout, or the
        // drawerLayout calls below fail on null.
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The two zeros are passed where the toggle's open and close description string resource
        // ids go.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, 0, 0);
        drawerLayout.setDrawerListener(drawerToggle);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setDisplayShowHomeEnabled(true);
            supportActionBar.setDisplayShowTitleEnabled(true);
            supportActionBar.setDisplayUseLogoEnabled(false);
            supportActionBar.setHomeButtonEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's home item is the drawer button: the toggle opens or closes the drawer.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // A back press that finds the start drawer open only closes it and does not go on to leave
        // the screen.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
}
