/*
 * Toggles one favorite on each click. It deletes or inserts the tbl_favorites row through the
 * shared database, swaps the star icon, shows a toast chosen by category, and sets
 * FavoritesActivity.favoritesChanged. isFavorite carries the state from one click to the next,
 * starting from the value ActionBarHelper read.
 */
package app.common;

import android.content.ContentValues;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import lt.meldevan.busai.FavoritesActivity;
import lt.meldevan.busaikaunas.R;

public final class FavoriteToggleListener implements View.OnClickListener {
   public final DatabaseHelper helper;
   public boolean isFavorite;
   public final int category;
   public final String uri;

   public FavoriteToggleListener(boolean isFavorite, DatabaseHelper helper, int category, String uri) {
      this.helper = helper;
      this.category = category;
      this.uri = uri;
      this.isFavorite = isFavorite;
   }

   @Override
   public final void onClick(View view) {
      // The clicked view must be an ImageButton, or the cast throws.
      ImageView button = (ImageButton)view;
      if(this.isFavorite) {
         // The category is matched as its decimal text.
         this.helper.database.delete("tbl_favorites", "cat=? AND uri=?", new String[]{"" + this.category, this.uri});
         this.isFavorite = false;
         button.setImageDrawable(view.getResources().getDrawable(R.drawable.ic_title_star));
         // Category 0 uses the route message, 1 the timetable message, and any other value the
         // general one.
         int message = this.category != 0 ? this.category != 1 ? R.string.removed_from_favorites
               : R.string.timetable_removed_from_favorites : R.string.route_removed_from_favorites;
         Toast.makeText(view.getContext(), message, Toast.LENGTH_SHORT).show();
      } else {
         ContentValues values = new ContentValues();
         values.put("cat", this.category);
         values.put("uri", this.uri);
         this.helper.database.insert("tbl_favorites", null, values);
         this.isFavorite = true;
         button.setImageDrawable(view.getResources().getDrawable(R.drawable.ic_title_star_sel));
         int message = this.category != 0 ? this.category != 1 ? R.string.added_to_favorites
               : R.string.timetable_added_to_favorites : R.string.route_added_to_favorites;
         Toast.makeText(view.getContext(), message, Toast.LENGTH_SHORT).show();
      }

      // Set after both adding and removing.
      FavoritesActivity.favoritesChanged = true;
   }
}
