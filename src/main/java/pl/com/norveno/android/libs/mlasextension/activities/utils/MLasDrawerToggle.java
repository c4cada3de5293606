/*
 * Wires a drawer toggle whose end-side drawer the user cannot swipe open. The toggle starts with a
 * transparent indicator image and with the drawer indicator disabled. It locks the end drawer
 * closed each time the drawer closes and unlocks it once it opens, so opening is left to code
 * while the user can still swipe it shut.
 */
package pl.com.norveno.android.libs.mlasextension.activities.utils;

import android.app.Activity;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.ActionBarDrawerToggle;

import pl.com.norveno.android.libs.mlasextension.R;

public class MLasDrawerToggle extends ActionBarDrawerToggle {

    private final DrawerLayout drawerLayout;

    public MLasDrawerToggle(Activity activity, DrawerLayout drawerLayout) {
        super(activity, drawerLayout, R.drawable.ic_transparent_navigation_drawer, R.string.open_measurement_drawer, R.string.close_measurement_drawer);
        // Disabling the indicator keeps the toggle from showing its drawer icon in the action bar.
        setDrawerIndicatorEnabled(false);
        this.drawerLayout = drawerLayout;
    }

    @Override
    public void onDrawerClosed(View view) {
        super.onDrawerClosed(view);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.END);
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.END);
    }
}
