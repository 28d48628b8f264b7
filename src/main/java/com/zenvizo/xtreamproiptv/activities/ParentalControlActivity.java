/*
 * Shows its layout and puts ParentalPasswordFragment in the fragment container on first creation
 * only. On recreation the restored fragment is kept, so no second copy is added.
 */
package com.zenvizo.xtreamproiptv.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.account.ParentalPasswordFragment;

import com.GOLD.R;

/** Hosts the form that changes the parental-control password. */
public final class ParentalControlActivity extends AppCompatActivity {
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_parental_control);
      if (savedInstanceState == null) {
         this.getSupportFragmentManager().beginTransaction()
                 .replace(R.id.fragment_container, ParentalPasswordFragment.Companion.createInstance())
                 .commit();
      }
   }
}
