/*
 * Fills a RecyclerView with one inflated row per MenuItem, in list order, showing the item's icon
 * and title. Tapping a row passes that item's id to the MenuClickListener given at construction.
 * The adapter holds the caller's list itself, so later changes to it appear only after the caller
 * notifies the adapter.
 */
package app.iptv.core.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.iptv.core.interfaces.listeners.MenuClickListener;

import com.GOLD.R;
import com.zenvizo.xtreamproiptv.models.MenuItem;

import java.util.ArrayList;

/** One row (icon, title) per menu entry; a tap tells the listener the entry's id. */
public final class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.Holder> {
   private final Context context;
   private final ArrayList<MenuItem> items;
   private final MenuClickListener listener;

   public MenuAdapter(Context context, ArrayList<MenuItem> items, MenuClickListener listener) {
      this.context = context;
      this.items = items;
      this.listener = listener;
   }

   @Override
   public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
      // Passing false leaves attaching the row to the RecyclerView, which adds rows itself. The
      // parent is passed only so that the row's layout params are built for it.
      return new Holder(LayoutInflater.from(this.context).inflate(R.layout.item_menu, parent, false));
   }

   @Override
   public void onBindViewHolder(Holder holder, int position) {
      final MenuItem item = this.items.get(position);
      holder.icon.setImageDrawable(item.getIcon());
      holder.title.setText(item.getTitle());
      // Holders are reused for other positions, so the click listener is replaced on every bind.
      // The captured item makes a recycled row report the entry it shows now, not one it showed
      // before.
      holder.itemView.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            MenuAdapter.this.listener.onItemClick(item.getId());
         }
      });
   }

   @Override
   public int getItemCount() {
      return this.items.size();
   }

   static final class Holder extends RecyclerView.ViewHolder {
      final ImageView icon;
      final TextView title;

      Holder(View view) {
         super(view);
         this.icon = view.findViewById(R.id.iv_icon);
         this.title = view.findViewById(R.id.tv_title);
      }
   }
}
