/*
 * Runs the dashboard with a signed-in account against a local provider server and records what it
 * shows. start writes the state a login leaves, launches DashboardActivity, starts the movie
 * refresh through the menu and waits for its toast. It then opens the side menu, lays the window
 * out at a fixed pixel size, prints the visible texts through printTexts and draws the window to a
 * PNG.
 */
package com.zenvizo.xtreamproiptv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.iptv.core.database.AccountStore;
import app.ui.account.AccountMenuFragment;

import com.GOLD.R;
import com.zenvizo.xtreamproiptv.activities.DashboardActivity;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stubs.ProviderServer;

/**
 * Starts the app in its host, as the device would, with an account on the provider stand-in (serving
 * the folder in -Dmedia, default target/media): refreshes the movies from the menu, then shows the
 * launcher with its side menu open. Prints the texts on screen and writes target/screenshots/dashboard.png. Not a test: it asserts nothing, and
 * the test run leaves it out (README: "Start").
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

   @Test
   public void start() throws Exception {
      // The media folder comes from the media system property and is created if it is absent.
      File media = new File(System.getProperty("media", "target/media"));
      media.mkdirs();
      ProviderServer provider = new ProviderServer(0, media, "demo", "demo-password");
      System.out.println("provider stand-in on " + provider.url() + " serving " + media.getAbsolutePath());
      // the state that a login (outside this code) leaves
      RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
              .putString("login_type", "xtream code api").commit();
      AccountStore.INSTANCE.setName("Demo User");
      AccountStore.INSTANCE.setUsername("demo");
      AccountStore.INSTANCE.setPassword("demo-password");
      AccountStore.INSTANCE.setServerUrl(provider.url());
      // The expiry is stored in seconds, one 365-day year ahead: now/1000 + 31,536,000.
      AccountStore.INSTANCE.setExpiry(String.valueOf(System.currentTimeMillis() / 1000 + 365L * 24 * 3600));

      DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
      AccountMenuFragment.getInstance().onMenuItemSelected(3); // Refresh movie data
      // Each round idles the main looper so that work posted back to it can run, and sleeps so
      // other threads make progress. The loop stops at the first toast or after 10 s.
      for (long t0 = System.currentTimeMillis(); ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() - t0 < 10000; ) {
         shadowOf(Looper.getMainLooper()).idle();
         Thread.sleep(10);
      }
      System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
      ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
      View root = activity.getWindow().getDecorView().getRootView();
      // 720 × 1280 px is the configured 360 × 640 dp at xhdpi's factor of 2, so the drawing
      // matches the qualifier.
      root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
              View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
      root.layout(0, 0, 720, 1280);
      printTexts(root);
      Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
      // With the native graphics mode, drawing fills the bitmap with real pixels.
      root.draw(new Canvas(bitmap));
      File out = new File("target/screenshots/dashboard.png");
      out.getParentFile().mkdirs();
      try (FileOutputStream stream = new FileOutputStream(out)) {
         // PNG is lossless, so the quality of 100 has no effect.
         bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
      }
      System.out.println("screenshot: " + out.getAbsolutePath());
      provider.stop();
   }

   private static void printTexts(View view) {
      // A view that is not VISIBLE is skipped together with its whole subtree, since nothing
      // inside it is on screen.
      if (view.getVisibility() != View.VISIBLE) {
         return;
      }
      // Buttons and other TextView subclasses are printed as well; empty texts are left out.
      if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
         System.out.println("screen: " + ((TextView) view).getText());
      }
      if (view instanceof ViewGroup) {
         for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            printTexts(((ViewGroup) view).getChildAt(i));
         }
      }
   }
}
