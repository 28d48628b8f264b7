package com.zenvizo.xtreamproiptv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.iptv.core.database.AccountStore;

import com.GOLD.R;
import com.zenvizo.xtreamproiptv.activities.DashboardActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host, as the device would: the launcher with its side menu open. Prints the
 * texts on screen and writes target/screenshots/dashboard.png. Not a test: it asserts nothing, and
 * the test run leaves it out (README: "Start").
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

   @Test
   public void start() throws Exception {
      // the state that a login (outside this code) leaves
      RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
              .putString("login_type", "xtream code api").commit();
      AccountStore.INSTANCE.setName("Demo User");
      AccountStore.INSTANCE.setUsername("demo");
      AccountStore.INSTANCE.setExpiry(String.valueOf(System.currentTimeMillis() / 1000 + 365L * 24 * 3600));

      DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
      ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
      View root = activity.getWindow().getDecorView().getRootView();
      root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
              View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
      root.layout(0, 0, 720, 1280);
      printTexts(root);
      Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
      root.draw(new Canvas(bitmap));
      File out = new File("target/screenshots/dashboard.png");
      out.getParentFile().mkdirs();
      try (FileOutputStream stream = new FileOutputStream(out)) {
         bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
      }
      System.out.println("screenshot: " + out.getAbsolutePath());
   }

   private static void printTexts(View view) {
      if (view.getVisibility() != View.VISIBLE) {
         return;
      }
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
