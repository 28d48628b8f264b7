/*
 * Robolectric tests of the dashboard's account menu. launch writes the login type into the
 * settings preferences and then builds DashboardActivity, and menu reads the title of each row the
 * list has laid out. The tests compare those titles, the header texts and the screens started
 * across login types, stored archive streams, the recording and purchase flags, and a TV
 * configuration. onMenuItemSelected is driven with item ids rather than list positions, and each
 * started intent is read from the activity's shadow.
 */
package app.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.iptv.core.database.AccountStore;
import app.iptv.core.database.DatabaseHelper;

import com.GOLD.R;
import com.zenvizo.xtreamproiptv.activities.*;
import com.zenvizo.xtreamproiptv.models.CategoryModel;
import com.zenvizo.xtreamproiptv.ndplayer.activities.MainActivity;
import com.zenvizo.xtreamproiptv.utils.BillingConfig;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class AccountMenuFragmentTest {
   private final Context context = RuntimeEnvironment.getApplication();

   /**
    * BillingConfig is a process-wide object, so a purchase set by one test is undone here before
    * the next test runs.
    */
   @After
   public void unpay() {
      BillingConfig.INSTANCE.setPurchased(false);
   }

   private DashboardActivity launch(String loginType) {
      // commit writes at once, so the login type is in place before setup builds the activity.
      this.context.getSharedPreferences("settings", 0).edit().putString("login_type", loginType).commit();
      return Robolectric.buildActivity(DashboardActivity.class).setup().get();
   }

   private List<String> menu(DashboardActivity activity) {
      RecyclerView list = activity.findViewById(R.id.recyclerView);
      List<String> titles = new ArrayList<>();
      for (int i = 0; i < list.getChildCount(); i++) {
         titles.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_title)).getText().toString());
      }
      return titles;
   }

   private static String text(DashboardActivity activity, int id) {
      return ((TextView) activity.findViewById(id)).getText().toString();
   }

   @Test
   public void dashboardMenuShowsTheStoredAccountAndItsEntries() {
      AccountStore.INSTANCE.setName("Jane Doe");
      AccountStore.INSTANCE.setUsername("jane");
      AccountStore.INSTANCE.setExpiry("1925035200"); // 1 Jan 2031, noon UTC
      DashboardActivity activity = launch("xtream code api");

      assertEquals("Jane Doe", text(activity, R.id.tvName));
      assertEquals("Name: Jane Doe", text(activity, R.id.tvUsername));
      // tvUsername carries the labelled name line and tvURL carries the expiry line, with the
      // stored seconds shown as a date.
      assertEquals("Expiry date: 1/1/31", text(activity, R.id.tvURL));
      assertEquals(Arrays.asList("Local media", "Recording", "Playlist", "Refresh movie data", "Settings",
              "Parental control", "External player", "Player selection", "App themes", "App language",
              "Speed test", "In-app purchase", "About", "Logout"), menu(activity));

      DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
      drawer.openDrawer(GravityCompat.START, false);
      RecyclerView list = activity.findViewById(R.id.recyclerView);
      // Position 4 of the laid-out rows is Settings in the list asserted above.
      list.getChildAt(4).performClick(); // Settings
      assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
      // 60 steps of 16 ms move the fake clock about 960 ms, and computeScroll advances the
      // drawer's settling at each step as drawing would.
      for (int frame = 0; frame < 60; frame++) { // the drawer slides shut as frames are drawn
         shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
         drawer.computeScroll();
      }
      assertFalse(drawer.isDrawerOpen(GravityCompat.START));
   }

   @Test
   public void eachEntryOpensItsScreen() {
      DashboardActivity activity = launch("xtream code api");
      AccountMenuFragment fragment = AccountMenuFragment.getInstance();
      // Each pair is an item id and the activity it must start. The ids are not row positions: id
      // 1 opens MainActivity, while Recording is id 9.
      Object[][] plain = {{1, MainActivity.class}, {4, SettingActivity.class}, {5, ThemeActivity.class},
              {6, AboutActivity.class}, {8, AppLanguageActivity.class}, {9, RecordingActivity.class},
              {11, ParentalControlActivity.class}, {12, AddedExternalPlayerActivity.class},
              {13, PlayerSelectionActivity.class}, {14, EPGActivity.class}, {15, SpeedTestActivity.class}};
      for (Object[] entry : plain) {
         fragment.onMenuItemSelected((Integer) entry[0]);
         // getNextStartedActivity removes the intent it returns, so each check sees only the start
         // just made.
         assertEquals(((Class<?>) entry[1]).getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
      }

      fragment.onMenuItemSelected(17);
      Intent backup = shadowOf(activity).getNextStartedActivity();
      assertEquals(BackUpActivity.class.getName(), backup.getComponent().getClassName());
      // Besides the class, the backup entry must set the intent action to BackUp.
      assertEquals("BackUp", backup.getAction());

      // Both entries open the same list screen and differ only in the type of the category model
      // they pass, whose id is -1 and name All.
      for (Object[] entry : new Object[][]{{2, "tv_archive"}, {10, "playlist"}}) {
         fragment.onMenuItemSelected((Integer) entry[0]);
         Intent intent = shadowOf(activity).getNextStartedActivity();
         assertEquals(StreamWithCatActivity.class.getName(), intent.getComponent().getClassName());
         CategoryModel model = (CategoryModel) intent.getSerializableExtra("model");
         assertEquals("-1", model.getCategoryId());
         assertEquals(entry[1], model.getType());
         assertEquals("All", model.getName());
      }

      fragment.onMenuItemSelected(18);
      // Item 18 starts nothing; null means no intent is queued.
      assertNull(shadowOf(activity).getNextStartedActivity());
      activity.findViewById(R.id.iv_next).performClick();
      assertEquals(AccountInfoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
   }

   @Test
   public void catchUpShowsForTheApiLoginWhenArchiveStreamsExist() {
      // One tv_archive row in streams is what makes the api login add Catch up as the third entry.
      new DatabaseHelper(this.context).getWritableDatabase().execSQL(
              "INSERT INTO streams (stream_id, name, content_type, stream_type, category_id) VALUES ('7', 'News', 'tv_archive', 'tv_archive', '3')");
      assertEquals("Catch up", menu(launch("xtream code api")).get(2));

      // The row stays for the m3u launch, so the missing Catch up comes from the login type. That
      // login also hides the expiry line and the next arrow.
      DashboardActivity m3u = launch("xtream code m3u");
      assertFalse(menu(m3u).contains("Catch up"));
      assertEquals(View.GONE, m3u.findViewById(R.id.tvURL).getVisibility());
      assertEquals(View.INVISIBLE, m3u.findViewById(R.id.iv_next).getVisibility());
   }

   @Test
   public void apiLoginWithoutArchiveStreamsHasNoCatchUp() {
      assertFalse(menu(launch("xtream code api")).contains("Catch up"));
   }

   @Test
   public void recordingDisabledAndPurchaseHideTheirEntries() {
      this.context.getSharedPreferences("settings", 0).edit().putBoolean("recording_disabled", true).commit();
      BillingConfig.INSTANCE.setPurchased(true);
      List<String> titles = menu(launch("xtream code api"));
      assertFalse(titles.contains("Recording"));
      assertFalse(titles.contains("In-app purchase"));
      // About is gone as well under these two settings, and Logout still closes the list.
      assertFalse(titles.contains("About"));
      assertEquals("Logout", titles.get(titles.size() - 1));
   }

   @Test
   @Config(qualifiers = "television")
   public void tvHasNoLocalMediaAndAGrid() {
      DashboardActivity activity = launch("xtream code api");
      assertEquals("Recording", menu(activity).get(0));
      assertTrue(((RecyclerView) activity.findViewById(R.id.recyclerView)).getLayoutManager() instanceof GridLayoutManager);
   }
}
