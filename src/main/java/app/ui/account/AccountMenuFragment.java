/*
 * Builds and shows the account screen: user details at the top and a list of menu entries below,
 * each entry carrying a numeric id. onViewCreated first fills menuItems, with the entries chosen
 * by device type, the recording setting, the login type, the archive categories in the database
 * and the purchase state. It then writes the user details, wires the arrow to the account info
 * screen and hands the same list to a MenuAdapter. A tap on an entry comes back through
 * onMenuItemSelected, which switches on the id to start the matching screen, a refresh or a
 * logout. One fragment reference can be kept in a static field through the nested Companion.
 */
package app.ui.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.iptv.core.adapters.MenuAdapter;
import app.iptv.core.database.AccountStore;
import app.iptv.core.database.AppPrefs;
import app.iptv.core.database.DatabaseHelper;
import app.iptv.core.interfaces.listeners.MenuClickListener;

import com.GOLD.R;
import com.zenvizo.xtreamproiptv.activities.AboutActivity;
import com.zenvizo.xtreamproiptv.activities.AccountInfoActivity;
import com.zenvizo.xtreamproiptv.activities.AddedExternalPlayerActivity;
import com.zenvizo.xtreamproiptv.activities.AppLanguageActivity;
import com.zenvizo.xtreamproiptv.activities.BackUpActivity;
import com.zenvizo.xtreamproiptv.activities.DashboardActivity;
import com.zenvizo.xtreamproiptv.activities.EPGActivity;
import com.zenvizo.xtreamproiptv.activities.ParentalControlActivity;
import com.zenvizo.xtreamproiptv.activities.PlayerSelectionActivity;
import com.zenvizo.xtreamproiptv.activities.RecordingActivity;
import com.zenvizo.xtreamproiptv.activities.SettingActivity;
import com.zenvizo.xtreamproiptv.activities.SpeedTestActivity;
import com.zenvizo.xtreamproiptv.activities.StreamWithCatActivity;
import com.zenvizo.xtreamproiptv.activities.ThemeActivity;
import com.zenvizo.xtreamproiptv.models.CategoryModel;
import com.zenvizo.xtreamproiptv.models.MenuItem;
import com.zenvizo.xtreamproiptv.ndplayer.activities.MainActivity;
import com.zenvizo.xtreamproiptv.utils.BillingConfig;
import com.zenvizo.xtreamproiptv.utils.DeviceUtils;
import com.zenvizo.xtreamproiptv.utils.UserSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AccountMenuFragment extends Fragment {
   /**
    * Forwards to the static instance accessors below; its constructor is private, so this field is
    * the only Companion object.
    */
   public static final AccountMenuFragment.Companion Companion = new AccountMenuFragment.Companion();
   @Nullable
   private static AccountMenuFragment instance;
   /**
    * Maps a view id to the view found under the current root; onDestroyView empties it so a
    * recreated layout never gets views from the old one.
    */
   private HashMap viewCache;
   /**
    * Emptied and refilled by loadMenuItems; the adapter gets this same list object, so the order
    * of the addItem calls is the display order.
    */
   private ArrayList<MenuItem> menuItems = new ArrayList<>();

   // Looks up views by id once and keeps them until the view is destroyed.
   public View findCachedView(int id) {
      if (this.viewCache == null) {
         this.viewCache = new HashMap<>();
      }

      // The int id is boxed as the key; a stored null counts as a miss, so an id absent from the
      // layout is searched again on every call.
      View view = (View)this.viewCache.get(id);
      if (view == null) {
         View root = this.getView();
         // No root exists before onCreateView returns or after the view is destroyed, so null is
         // returned and nothing is cached.
         if (root == null) {
            return null;
         }

         view = root.findViewById(id);
         this.viewCache.put(id, view);
      }

      return view;
   }

   /**
    * The id given here is the value onMenuItemSelected switches on; title and icon are only
    * displayed.
    */
   private final void addItem(int id, String title, Drawable icon) {
      MenuItem item = new MenuItem();
      item.setId(id);
      item.setTitle(title);
      item.setIcon(icon);
      this.menuItems.add(item);
   }

   /**
    * Does nothing on TV devices, or when the host is not a DashboardActivity; most menu actions
    * call it before they open the next screen.
    */
   private final void closeDashboard() {
      FragmentActivity activity = this.getActivity();
      if (activity != null) {
         if (!DeviceUtils.isTv(activity) && activity instanceof DashboardActivity) {
            ((DashboardActivity)activity).closeMenu();
         }
      }

   }

   /**
    * The ids are not in display order. Example: on a TV, with recording disabled, the m3u login
    * type and a completed purchase, the list becomes 10, 3, 4, 11, 12, 13, 5, 8, 15, 7, which is
    * ten entries.
    */
   private final void loadMenuItems() {
      Context ctx = this.getContext();
      // Without a context the previous list is left untouched, not cleared.
      if (ctx != null) {
         // Clearing first keeps entries from doubling when the view is recreated and onViewCreated
         // runs again.
         this.menuItems.clear();
         if (!DeviceUtils.isTv(ctx)) {
            String title = this.getString(R.string.android_local_media);
            this.addItem(1, title, ContextCompat.getDrawable(ctx, R.drawable.ic_folder_nav));
         }

         if (!AppPrefs.settings.isRecordingDisabled()) {
            String title = this.getString(R.string.recording);
            this.addItem(9, title, ContextCompat.getDrawable(ctx, R.drawable.ic_record));
         }

         // The && short-circuits, so the database is opened and queried only for the API login
         // type; catch-up then needs a stored category with id "-1" of the tv_archive kind.
         if (Objects.equals(AppPrefs.settings.getLoginType(), "xtream code api") && (new DatabaseHelper(this.getContext())).hasCategory("-1", "tv_archive", "tv_archive")) {
            String title = this.getString(R.string.catch_up);
            this.addItem(2, title, ContextCompat.getDrawable(ctx, R.drawable.ic_catch_up));
         }

         String title = this.getString(R.string.playlist);
         this.addItem(10, title, ContextCompat.getDrawable(ctx, R.drawable.ic_play_playlist_nav));
         title = this.getString(R.string.refresh_movie_data);
         this.addItem(3, title, ContextCompat.getDrawable(ctx, R.drawable.ic_refresh));
         title = this.getString(R.string.settings);
         this.addItem(4, title, ContextCompat.getDrawable(ctx, R.drawable.ic_data_flow));
         title = this.getString(R.string.parental_control);
         this.addItem(11, title, ContextCompat.getDrawable(ctx, R.drawable.ic_password));
         title = this.getString(R.string.external_player);
         this.addItem(12, title, ContextCompat.getDrawable(ctx, R.drawable.ic_play_accent));
         title = this.getString(R.string.player_selection);
         this.addItem(13, title, ContextCompat.getDrawable(ctx, R.drawable.ic_player_setting));
         title = this.getString(R.string.app_themes);
         this.addItem(5, title, ContextCompat.getDrawable(ctx, R.drawable.ic_theme));
         title = this.getString(R.string.app_language);
         this.addItem(8, title, ContextCompat.getDrawable(ctx, R.drawable.ic_language));
         title = this.getString(R.string.speed_test);
         this.addItem(15, title, ContextCompat.getDrawable(ctx, R.drawable.ic_motor));
         // The purchase entry (18) and the about entry (6) below share this same not-purchased
         // condition, so both appear or both are left out.
         if (!BillingConfig.INSTANCE.isPurchased()) {
            String purchaseTitle = this.getString(R.string.in_app_purchase);
            this.addItem(18, purchaseTitle, ContextCompat.getDrawable(ctx, R.drawable.ic_shopping_cart));
         }

         if (!BillingConfig.INSTANCE.isPurchased()) {
            title = this.getString(R.string.about);
            this.addItem(6, title, ContextCompat.getDrawable(ctx, R.drawable.ic_information_white));
         }

         title = this.getString(R.string.logout);
         this.addItem(7, title, ContextCompat.getDrawable(ctx, R.drawable.ic_logout_gray));
      }

   }

   private final void refreshMovieData() {
      Context it = this.getContext();
      if (it != null) {
         // Refreshes every movie category ("all"), and the callback is given the same context;
         // when the fragment is detached nothing happens.
         UserSession.refreshMovies(it, "all", new RefreshMovieDataCallback(it));
      }

   }

   private final void setupRecyclerView() {
      Context it = this.getContext();
      if (it != null) {
         RecyclerView listView = (RecyclerView)this.findCachedView(R.id.recyclerView);
         if (listView != null) {
            // Phones get a single vertical list, and a TV or a tablet gets a two-column grid.
            listView.setLayoutManager(!DeviceUtils.isTv(it) && !DeviceUtils.isTablet(it)
                    ? new LinearLayoutManager(it, LinearLayoutManager.VERTICAL, false)
                    : new GridLayoutManager(it, 2));
         }

         // This second lookup of the same id is served from viewCache.
         RecyclerView adapterView = (RecyclerView)this.findCachedView(R.id.recyclerView);
         if (adapterView != null) {
            ArrayList<MenuItem> items = this.menuItems;
            // Sends the id of the tapped entry back to onMenuItemSelected, so the adapter only
            // needs the ids stored by addItem.
            MenuClickListener listener = new MenuClickListener() {
               @Override
               public void onItemClick(int id) {
                  AccountMenuFragment.this.onMenuItemSelected(id);
               }
            };
            adapterView.setAdapter(new MenuAdapter(it, items, listener));
         }
      }

   }

   /**
    * Fills the name, username and expiry views; any view absent from the layout is skipped.
    */
   private final void showUserInfo() {
      TextView nameView = (TextView)this.findCachedView(R.id.tvName);
      if (nameView != null) {
         nameView.setText(AccountStore.INSTANCE.getName());
      }

      CharSequence it = AccountStore.INSTANCE.getName();
      // A null or empty display name falls back to the username; for example, a name of "" and a
      // username of "user1" shows "user1".
      String userName = it != null && it.length() != 0 ? AccountStore.INSTANCE.getName() : AccountStore.INSTANCE.getUsername();
      TextView userNameView = (TextView)this.findCachedView(R.id.tvUsername);
      if (userNameView != null) {
         // The label is bold and white through HTML; a null value shows as an empty string after
         // the label.
         userNameView.setText(DeviceUtils.fromHtml("<font color='#ffffff'><b>" + this.getString(R.string.name) + ":</b></font> " + (userName != null ? userName : "")));
      }

      // With the m3u login type the tvURL view is hidden, but the block below still writes the
      // expiry text into that same view.
      if (Objects.equals(AppPrefs.settings.getLoginType(), "xtream code m3u")) {
         TextView urlView = (TextView)this.findCachedView(R.id.tvURL);
         if (urlView != null) {
            urlView.setVisibility(View.GONE);
         }
      }

      TextView expiryView = (TextView)this.findCachedView(R.id.tvURL);
      if (expiryView != null) {
         String expiryDate = DeviceUtils.getExpiryDate(this.getContext());
         expiryView.setText(DeviceUtils.fromHtml("<font color='#ffffff'><b>" + this.getString(R.string.account_expiry_date) + "</b></font> " + (expiryDate != null ? expiryDate : "")));
      }

   }

   @Override
   public void onViewCreated(@NotNull View view, @Nullable Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      // Items must be loaded before setupRecyclerView, because the adapter is given the list as it
      // stands at that call.
      this.loadMenuItems();
      this.showUserInfo();
      this.setupAccountNavigation();
      // With the m3u login type the arrow goes INVISIBLE, which keeps its layout space; the
      // listener set in setupAccountNavigation stays attached.
      if (Objects.equals(AppPrefs.settings.getLoginType(), "xtream code m3u")) {
         ImageView nextView = (ImageView)this.findCachedView(R.id.iv_next);
         if (nextView != null) {
            nextView.setVisibility(View.INVISIBLE);
         }
      }

      this.setupRecyclerView();
   }

   /**
    * Each case matches an id from addItem; an id with no matching case does nothing. Cases 1–4 and
    * 7 close the dashboard before they check the context, and the others close it only once a
    * context or activity is present.
    */
   public final void onMenuItemSelected(int id) {
      Context ctx;
      FragmentActivity activity;
      Intent intent;
      switch(id) {
      case 1:
         this.closeDashboard();
         this.startActivity(new Intent(this.getContext(), MainActivity.class));
         break;
      // Opens the category stream list for all archive streams, using id "-1" and type tv_archive,
      // the same pair that loadMenuItems checks before it shows this entry.
      case 2: {
         this.closeDashboard();
         CategoryModel model = new CategoryModel();
         model.setName(this.getString(R.string.all));
         model.setCategoryId("-1");
         model.setType("tv_archive");
         intent = new Intent(this.getContext(), StreamWithCatActivity.class);
         intent.putExtra("model", model);
         this.startActivity(intent);
         break;
      }
      case 3:
         this.closeDashboard();
         this.refreshMovieData();
         break;
      case 4:
         this.closeDashboard();
         activity = this.getActivity();
         if (activity != null) {
            intent = new Intent(activity, SettingActivity.class);
            activity.startActivity(intent);
         }
         break;
      case 5:
         activity = this.getActivity();
         if (activity != null) {
            this.closeDashboard();
            intent = new Intent(activity, ThemeActivity.class);
            activity.startActivity(intent);
         }
         break;
      case 6:
         activity = this.getActivity();
         if (activity != null) {
            this.closeDashboard();
            this.startActivity(new Intent(activity, AboutActivity.class));
         }
         break;
      case 7:
         // The dashboard is closed even when the fragment has no context and so no logout takes
         // place.
         this.closeDashboard();
         ctx = this.getContext();
         if (ctx != null) {
            UserSession.logout(ctx);
         }
         break;
      case 8:
         ctx = this.getContext();
         if (ctx != null) {
            this.closeDashboard();
            intent = new Intent(ctx, AppLanguageActivity.class);
            ctx.startActivity(intent);
         }
         break;
      case 9:
         ctx = this.getContext();
         if (ctx != null) {
            this.closeDashboard();
            intent = new Intent(ctx, RecordingActivity.class);
            ctx.startActivity(intent);
         }
         break;
      case 10:
         ctx = this.getContext();
         if (ctx != null) {
            this.closeDashboard();
            // Same launch as catch-up, but with the playlist type in place of tv_archive.
            CategoryModel model = new CategoryModel();
            model.setName(this.getString(R.string.all));
            model.setCategoryId("-1");
            model.setType("playlist");
            intent = new Intent(this.getContext(), StreamWithCatActivity.class);
            intent.putExtra("model", model);
            ctx.startActivity(intent);
         }
         break;
      case 11:
         ctx = this.getContext();
         if (ctx != null) {
            this.closeDashboard();
            intent = new Intent(ctx, ParentalControlActivity.class);
            ctx.startActivity(intent);
         }
         break;
      case 12:
         ctx = this.getContext();
         if (ctx != null) {
            this.closeDashboard();
            intent = new Intent(ctx, AddedExternalPlayerActivity.class);
            ctx.startActivity(intent);
         }
         break;
      case 13:
         ctx = this.getContext();
         if (ctx != null) {
            this.closeDashboard();
            intent = new Intent(ctx, PlayerSelectionActivity.class);
            ctx.startActivity(intent);
         }
         break;
      case 14:
         ctx = this.getContext();
         if (ctx != null) {
            this.closeDashboard();
            intent = new Intent(ctx, EPGActivity.class);
            ctx.startActivity(intent);
         }
         break;
      case 15:
         ctx = this.getContext();
         if (ctx != null) {
            this.closeDashboard();
            intent = new Intent(ctx, SpeedTestActivity.class);
            ctx.startActivity(intent);
         }
         break;
      case 17:
         ctx = this.getContext();
         if (ctx != null) {
            this.closeDashboard();
            // The intent carries the "BackUp" action as well as the target class.
            intent = (new Intent(ctx, BackUpActivity.class)).setAction("BackUp");
            ctx.startActivity(intent);
         }
      }

   }

   /**
    * Hides the manage-profile text and makes the arrow close the dashboard and then open the
    * account info screen. The arrow view is cast and used with no null check, so this must run
    * while the view exists and the layout holds iv_next.
    */
   public final void setupAccountNavigation() {
      TextView manageProfileView = (TextView)this.findCachedView(R.id.tvManageProfile);
      if (manageProfileView != null) {
         manageProfileView.setVisibility(View.GONE);
      }

      ((ImageView)this.findCachedView(R.id.iv_next)).setOnClickListener(new View.OnClickListener() {
         @Override
         public final void onClick(View it) {
            AccountMenuFragment.onAccountClicked(AccountMenuFragment.this);
            AccountMenuFragment.this.startActivity(new Intent(AccountMenuFragment.this.getContext(), AccountInfoActivity.class));
         }
      });
   }

   @Override
   @Nullable
   public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
      // attachToRoot is false because the fragment manager adds the returned view to the container
      // itself.
      return inflater.inflate(R.layout.fragment_profile, container, false);
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      this.clearViewCache();
   }

   /**
    * Keeps the map object and only removes its entries, so findCachedView can reuse it after the
    * view is created again.
    */
   public void clearViewCache() {
      HashMap cache = this.viewCache;
      if (cache != null) {
         cache.clear();
      }

   }

   /**
    * Static entry point used by the arrow's click listener to reach the private closeDashboard.
    */
   public static final void onAccountClicked(AccountMenuFragment fragment) {
      fragment.closeDashboard();
   }

   /**
    * Returns null until createInstance or setInstance stores a fragment, or after null is stored.
    */
   @Nullable
   public static final AccountMenuFragment getInstance() {
      return instance;
   }

   public static final void setInstance(@Nullable AccountMenuFragment fragment) {
      instance = fragment;
   }

   public static final class Companion {
      @Nullable
      public final AccountMenuFragment getInstance() {
         return AccountMenuFragment.getInstance();
      }

      @Nullable
      public final AccountMenuFragment createInstance() {
         AccountMenuFragment fragment = new AccountMenuFragment();
         this.setInstance(fragment);
         return this.getInstance();
      }

      public final void setInstance(@Nullable AccountMenuFragment fragment) {
         AccountMenuFragment.setInstance(fragment);
      }

      private Companion() {
      }
   }
}
