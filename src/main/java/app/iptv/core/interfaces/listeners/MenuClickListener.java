package app.iptv.core.interfaces.listeners;

/** Told the id of the menu entry that was tapped. */
public interface MenuClickListener {
   void onItemClick(int id);
}
