package com.zenvizo.xtreamproiptv.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import app.iptv.core.database.AccountStore;
import app.iptv.core.database.DatabaseHelper;
import app.ui.account.AccountMenuFragment;

import com.zenvizo.xtreamproiptv.activities.DashboardActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.ProviderServer;

@RunWith(RobolectricTestRunner.class)
public class UserSessionTest {
   @Rule
   public TemporaryFolder media = new TemporaryFolder();
   private final Context context = RuntimeEnvironment.getApplication();
   private ProviderServer provider;
   private DashboardActivity dashboard;

   @Before
   public void startProviderAndDashboard() throws Exception {
      Files.write(new File(this.media.newFolder("Action"), "Fast Cars.mp4").toPath(), new byte[]{1, 2, 3});
      File drama = this.media.newFolder("Drama");
      Files.write(new File(drama, "Rain.mkv").toPath(), new byte[]{4});
      Files.write(new File(drama, "Snow.mp4").toPath(), new byte[]{5});
      this.provider = new ProviderServer(0, this.media.getRoot(), "jane", "secret");
      AccountStore.INSTANCE.setName("Jane");
      AccountStore.INSTANCE.setUsername("jane");
      AccountStore.INSTANCE.setPassword("secret");
      AccountStore.INSTANCE.setServerUrl(this.provider.url());
      this.dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
   }

   @After
   public void stopProvider() {
      this.provider.stop();
   }

   private String refreshFromMenu() throws InterruptedException {
      AccountMenuFragment.getInstance().onMenuItemSelected(3);
      long start = System.currentTimeMillis();
      while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() - start < 10000) {
         shadowOf(Looper.getMainLooper()).idle();
         Thread.sleep(10);
      }
      return ShadowToast.getTextOfLatestToast();
   }

   private List<String> movies() {
      List<String> rows = new ArrayList<>();
      try (Cursor c = new DatabaseHelper(this.context).getReadableDatabase().rawQuery(
              "SELECT s.name, s.url, c.category_name FROM streams s LEFT JOIN categories c ON c.category_id = s.category_id"
                      + " WHERE s.content_type = 'movie' AND s.stream_type = 'movie' ORDER BY s.name", null)) {
         while (c.moveToNext()) {
            rows.add(c.getString(0) + " | " + c.getString(1).replaceAll("/\\d+\\.(\\w+)$", "/ID.$1") + " | " + c.getString(2));
         }
      }
      return rows;
   }

   @Test
   public void refreshStoresTheProvidersMovies() throws Exception {
      assertEquals("Movie data refreshed", refreshFromMenu());
      String base = this.provider.url() + "/movie/jane/secret/ID.";
      assertEquals(List.of("Fast Cars | " + base + "mp4 | Action", "Rain | " + base + "mkv | Drama",
              "Snow | " + base + "mp4 | Drama"), movies());
      try (Cursor c = new DatabaseHelper(this.context).getReadableDatabase().rawQuery("SELECT url FROM streams WHERE name = 'Fast Cars'", null);
           InputStream in = new URL(c.moveToFirst() ? c.getString(0) : "").openStream()) {
         assertArrayEquals(new byte[]{1, 2, 3}, in.readAllBytes()); // the stored url plays the provider's file
      }
   }

   @Test
   public void failedRefreshLeavesTheDatabaseAsItWas() throws Exception {
      new DatabaseHelper(this.context).getWritableDatabase().execSQL("INSERT INTO streams (stream_id, name, content_type,"
              + " stream_type, category_id, url) VALUES ('1', 'Old', 'movie', 'movie', '9', 'http://old/1.mp4')");
      List<String> before = movies();

      AccountStore.INSTANCE.setPassword("wrong");
      assertEquals("Could not refresh movie data", refreshFromMenu());
      assertEquals(before, movies());

      ShadowToast.reset();
      AccountStore.INSTANCE.setPassword("secret");
      this.provider.stop();
      assertEquals("Could not refresh movie data", refreshFromMenu());
      assertEquals(before, movies());

      ShadowToast.reset();
      AccountStore.INSTANCE.clear(); // after logout the menu still offers a refresh
      assertEquals("Could not refresh movie data", refreshFromMenu());
      assertEquals(before, movies());
   }

   @Test
   public void logoutClearsTheAccountAndReturnsToTheStart() throws Exception {
      assertEquals("Movie data refreshed", refreshFromMenu());
      AccountMenuFragment.getInstance().onMenuItemSelected(7);
      assertNull(AccountStore.INSTANCE.getName());
      assertNull(AccountStore.INSTANCE.getServerUrl());
      assertEquals(List.of(), movies());
      Intent start = shadowOf(this.dashboard).getNextStartedActivity();
      assertEquals(DashboardActivity.class.getName(), start.getComponent().getClassName());
      assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, start.getFlags());
   }
}
