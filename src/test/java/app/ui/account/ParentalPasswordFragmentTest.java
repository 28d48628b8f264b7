/*
 * Robolectric tests of the parental password form inside ParentalControlActivity. Each test starts
 * with '1234' stored. submit fills the three fields, clears earlier errors, clicks the positive
 * button and runs the main looper, and error reads back a field's error text. One test checks that
 * a correct change is stored and confirmed by a toast; the other checks that each bad entry marks
 * its own field and leaves the stored password alone.
 */
package app.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.iptv.core.database.DatabaseHelper;
import app.iptv.core.database.PasswordStore;

import com.GOLD.R;
import com.zenvizo.xtreamproiptv.activities.ParentalControlActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ParentalPasswordFragmentTest {
   private final Context context = RuntimeEnvironment.getApplication();
   private ParentalControlActivity activity;

   @Before
   public void storePasswordAndOpenTheScreen() {
      // The password is stored before the activity exists, so the form has one to compare the old
      // password with.
      new DatabaseHelper(this.context).getWritableDatabase().execSQL("INSERT INTO parental_password (password) VALUES ('1234')");
      this.activity = Robolectric.buildActivity(ParentalControlActivity.class).setup().get();
   }

   private void submit(String oldPassword, String newPassword, String confirm) {
      ((EditText) this.activity.findViewById(R.id.etOldPassword)).setText(oldPassword);
      ((EditText) this.activity.findViewById(R.id.etNewPassword)).setText(newPassword);
      ((EditText) this.activity.findViewById(R.id.etConfirmPassword)).setText(confirm);
      // Errors from the previous case are cleared first, so any error read afterwards was set by
      // this submit.
      for (int id : new int[]{R.id.etOldPassword, R.id.etNewPassword, R.id.etConfirmPassword}) {
         ((EditText) this.activity.findViewById(id)).setError(null);
      }
      this.activity.findViewById(R.id.btn_positive).performClick();
      // Whatever the click posts to the main looper runs only when the looper is idled.
      shadowOf(Looper.getMainLooper()).idle();
   }

   private String error(int id) {
      CharSequence error = ((EditText) this.activity.findViewById(id)).getError();
      return error == null ? null : error.toString();
   }

   @Test
   public void rightOldPasswordAndMatchingNewOnesStoreTheNewOne() {
      Button update = this.activity.findViewById(R.id.btn_positive);
      assertEquals("Update", update.getText().toString());
      // The form shows only its Update button; the negative one is hidden.
      assertEquals(View.GONE, this.activity.findViewById(R.id.btn_negative).getVisibility());

      submit("1234", "9876", "9876");
      assertEquals("Password updated", ShadowToast.getTextOfLatestToast());
      assertEquals("9876", new PasswordStore(this.context).getPassword(""));
   }

   @Test
   public void eachWrongEntryShowsItsMessageOnItsField() {
      String[][] cases = {
            // old, new, confirm, field that shows the error, message
            {"", "9876", "9876", "old", "Required"},
            {"1234", "", "9876", "new", "Required"},
            {"1234", "9876", "", "confirm", "Required"},
            {"1234", "9876", "9870", "confirm", "Passwords do not match"},
            {"0000", "9876", "9876", "old", "Invalid password"}};
      for (String[] c : cases) {
         submit(c[0], c[1], c[2]);
         int field = c[3].equals("old") ? R.id.etOldPassword : c[3].equals("new") ? R.id.etNewPassword : R.id.etConfirmPassword;
         // The joined case is the failure message, so a failure names the row that broke.
         assertEquals(String.join(",", c), c[4], error(field));
         // The field with the error must also take the focus.
         assertTrue(this.activity.findViewById(field).isFocused());
         assertEquals("1234", new PasswordStore(this.context).getPassword(""));
      }
      // No case may show a toast, so none of them counted as an update.
      assertNull(ShadowToast.getTextOfLatestToast());
   }
}
