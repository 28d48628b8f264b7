/*
 * Shows a form for changing the parental-control password: the old password, a new one and a
 * confirmation. The update button runs validatePasswordChange, which reads the three fields and
 * checks them in a fixed order. It either stores the new password through PasswordStore and shows
 * a toast, or marks one field with a message, an error animation and focus. The cancel button is
 * hidden, so update is the only action.
 */
package app.ui.account;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import app.iptv.core.database.PasswordStore;

import com.GOLD.R;
import com.zenvizo.xtreamproiptv.utils.AnimationUtils;
import com.zenvizo.xtreamproiptv.utils.ButtonFocusListener;
import com.zenvizo.xtreamproiptv.utils.ToastUtils;

import java.util.HashMap;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ParentalPasswordFragment extends Fragment {
   public static final ParentalPasswordFragment.Companion Companion = new ParentalPasswordFragment.Companion();
   /**
    * Maps a view id to the view found under the current root, and onDestroyView empties it for the
    * same reason as in the account menu.
    */
   private HashMap viewCache;

   // Looks up views by id once and keeps them until the view is destroyed.
   public View findCachedView(int id) {
      if (this.viewCache == null) {
         this.viewCache = new HashMap<>();
      }

      View view = (View)this.viewCache.get(id);
      if (view == null) {
         View root = this.getView();
         if (root == null) {
            return null;
         }

         view = root.findViewById(id);
         this.viewCache.put(id, view);
      }

      return view;
   }

   /**
    * Nothing is shown when the fragment is detached or the field is null. Otherwise the field gets
    * its error text and animation, then takes focus, and requestFocusFromTouch also moves focus
    * while the device is in touch mode.
    */
   private final void showFieldError(EditText field, String message) {
      Context it = this.getContext();
      if (it != null) {
         if (field != null) {
            field.setError(message);
         }

         if (field != null) {
            AnimationUtils animations = AnimationUtils.INSTANCE;
            field.startAnimation(animations.getErrorAnimation(it));
         }

         if (field != null) {
            field.requestFocus();
         }

         if (field != null) {
            field.requestFocusFromTouch();
         }
      }

   }

   private final void validatePasswordChange() {
      EditText oldPassField = (EditText)this.findCachedView(R.id.etOldPassword);
      // String.valueOf on a null Editable gives the text "null", so a field absent from the layout
      // reads as non-empty.
      String oldPass = String.valueOf(oldPassField != null ? oldPassField.getText() : null);
      EditText newPassField = (EditText)this.findCachedView(R.id.etNewPassword);
      String newPass = String.valueOf(newPassField != null ? newPassField.getText() : null);
      EditText confirmPassField = (EditText)this.findCachedView(R.id.etConfirmPassword);
      String confirmPass = String.valueOf(confirmPassField != null ? confirmPassField.getText() : null);
      EditText errorField;
      String errorMessage;
      // Both the old and new values must be non-empty before the confirmation is looked at; when
      // both are empty, only the old field is marked.
      if (TextUtils.isEmpty(oldPass) || TextUtils.isEmpty(newPass)) {
         // The first empty one of the two is marked.
         errorField = (EditText)this.findCachedView(TextUtils.isEmpty(oldPass) ? R.id.etOldPassword : R.id.etNewPassword);
         errorMessage = this.getString(R.string.required);
      } else if (!TextUtils.isEmpty(confirmPass)) {
         // A confirmation that differs is reported before the old password is checked against the
         // store.
         if (!Objects.equals(newPass, confirmPass)) {
            errorField = (EditText)this.findCachedView(R.id.etConfirmPassword);
            errorMessage = this.getString(R.string.mismatch);
         } else {
            // Example: old "1234", new and confirm both "abcd", and a stored "1234" lead to
            // updatePassword("abcd"); a stored "9999" would mark the old field as invalid.
            PasswordStore db = new PasswordStore(this.getContext());
            if (Objects.equals(oldPass, db.getPassword(""))) {
               // A positive result counts as success; zero or less shows the generic retry toast,
               // and no field is marked in either case.
               if (db.updatePassword(newPass) > 0) {
                  ToastUtils.INSTANCE.show(this.getString(R.string.password_update_success_message));
                  return;
               }

               ToastUtils.INSTANCE.show("Something went wrong, Please try again");
               return;
            }

            errorField = (EditText)this.findCachedView(R.id.etOldPassword);
            errorMessage = this.getString(R.string.invalid_password);
         }
      } else {
         errorField = (EditText)this.findCachedView(R.id.etConfirmPassword);
         errorMessage = this.getString(R.string.required);
      }

      // Reached only on the error paths; every success or failure toast above returns first.
      this.showFieldError(errorField, errorMessage);
   }

   @Override
   public void onViewCreated(@NotNull View view, @Nullable Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      // The shared dialog-style layout gets an update label on its positive button, while the
      // negative button is hidden further down.
      Button updateButton = (Button)this.findCachedView(R.id.btn_positive);
      if (updateButton != null) {
         updateButton.setText(this.getString(R.string.update));
      }

      Context it = this.getContext();
      if (it != null) {
         // The same button is both the focus source and the target passed to ButtonFocusListener;
         // unlike the other lookups it is used without a null check.
         Button focusButton = (Button)this.findCachedView(R.id.btn_positive);
         Button focusTarget = (Button)this.findCachedView(R.id.btn_positive);
         focusButton.setOnFocusChangeListener(new ButtonFocusListener(focusTarget, it));
      }

      Button clickButton = (Button)this.findCachedView(R.id.btn_positive);
      if (clickButton != null) {
         clickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
               ParentalPasswordFragment.onUpdateClicked(ParentalPasswordFragment.this);
            }
         });
      }

      Button cancelButton = (Button)this.findCachedView(R.id.btn_negative);
      if (cancelButton != null) {
         cancelButton.setVisibility(View.GONE);
      }

   }

   @Override
   @Nullable
   public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
      return inflater.inflate(R.layout.fragment_update_parental_password_fragment, container, false);
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      this.clearViewCache();
   }

   public void clearViewCache() {
      HashMap cache = this.viewCache;
      if (cache != null) {
         cache.clear();
      }

   }

   /**
    * Static entry point used by the click listener to reach the private validation method.
    */
   public static final void onUpdateClicked(ParentalPasswordFragment fragment) {
      fragment.validatePasswordChange();
   }

   /**
    * Makes a new fragment on each call and, unlike the account menu, stores no shared instance.
    */
   public static final class Companion {
      @NotNull
      public final ParentalPasswordFragment createInstance() {
         return new ParentalPasswordFragment();
      }

      private Companion() {
      }
   }
}
