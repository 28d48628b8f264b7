/*
 * Sets up a drawer screen whose action-bar home button opens and closes the drawer through an
 * ActionBarDrawerToggle. On first creation it places the account menu fragment in the drawer's
 * container. closeMenu shuts the drawer from its start edge.
 */
package com.zenvizo.xtreamproiptv.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.ui.account.AccountMenuFragment;

import com.GOLD.R;

/** The launcher: the account menu lives in its side drawer; the home content is outside this code. */
public final class DashboardActivity extends AppCompatActivity {
   private DrawerLayout drawer;
   private ActionBarDrawerToggle toggle;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_dashboard);
      this.drawer = this.findViewById(R.id.drawer_layout);
      this.toggle = new ActionBarDrawerToggle(this, this.drawer, R.string.open_menu, R.string.close_menu);
      this.drawer.addDrawerListener(this.toggle);
      this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      // syncState runs after the listener and the up button are set, so the toggle icon matches
      // whether the drawer is open or closed now.
      this.toggle.syncState();
      // After a recreation the fragment manager restores the fragment itself. Replacing it again
      // here would build a second instance.
      if (savedInstanceState == null) {
         this.getSupportFragmentManager().beginTransaction()
                 .replace(R.id.menu_container, AccountMenuFragment.Companion.createInstance())
                 .commit();
      }
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // The toggle handles the home button tap first, and any other item falls through to the
      // default handling.
      return this.toggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
   }

   public void closeMenu() {
      this.drawer.closeDrawer(GravityCompat.START);
   }
}
