/*
 * Builds a custom action bar at run time by adding views to the layout that carries the id
 * actionbar_compat in the wrapped activity. The static of factory binds the activity, and each add
 * method looks the bar up again and returns without change when the layout lacks it. addTitle
 * creates the text block and title view with the ids that addSubtitle later looks up, so
 * addSubtitle needs an earlier addTitle call with a non-empty title. addFavoriteButton reads
 * tbl_favorites through a DatabaseHelper to pick the first star icon, then hands that state to a
 * FavoriteToggleListener, which keeps it from then on.
 */
package app.common;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import lt.meldevan.busai.util.ScrollingTextView;
import lt.meldevan.busaikaunas.R;

public final class ActionBarHelper {
   /**
    * Public because HomeButtonListener and FocusKeyboardListener read it to reach the activity.
    */
   public Activity activity;

   public static ActionBarHelper of(Activity activity) {
      ActionBarHelper helper = new ActionBarHelper();
      helper.activity = activity;
      return helper;
   }

   /**
    * Appends one square button to the end of the bar, so buttons appear in call order after the
    * views already there.
    */
   public final void addIconButton(int iconRes, int descriptionRes, View.OnClickListener listener) {
      ViewGroup actionBar = this.findActionBar();
      if(actionBar == null) {
         return;
      }
      Context context = this.activity;
      new ImageView(context, null, R.attr.actionbarCompatSeparatorStyle)
            .setLayoutParams(new ViewGroup.LayoutParams(R.dimen.actionbar_separator_width,
                  ViewGroup.LayoutParams.MATCH_PARENT));
      ImageButton button = new ImageButton(context, null, R.attr.actionbarCompatButtonStyle);
      // The width comes from the bar height dimension, converted to pixels and truncated to an
      // int, so the button is as wide as the bar is tall.
      button.setLayoutParams(new ViewGroup.LayoutParams((int)context.getResources().getDimension(R.dimen.actionbar_height),
            ViewGroup.LayoutParams.MATCH_PARENT));
      button.setImageDrawable(context.getResources().getDrawable(iconRes));
      button.setScaleType(ImageView.ScaleType.CENTER);
      // The description comes from a string resource and gives the icon-only button a spoken
      // label.
      button.setContentDescription(context.getString(descriptionRes));
      button.setOnClickListener(listener);
      actionBar.addView(button);
   }

   /**
    * Counts rows with this exact uri, whatever their category, to choose a filled or empty star.
    * The listener tracks the state after that, so this query runs once per button.
    */
   public final void addFavoriteButton(DatabaseHelper helper, int category, String uri) {
      // helper.database is set only by DatabaseHelper.open, so that call must already have run.
      Cursor cursor = helper.database.query("tbl_favorites", new String[]{"_id"}, "uri=?", new String[]{uri}, null, null, null);
      int count = cursor.getCount();
      cursor.close();
      boolean isFavorite = count > 0;

      this.addIconButton(isFavorite ? R.drawable.ic_title_star_sel : R.drawable.ic_title_star, R.string.home_favorites,
            new FavoriteToggleListener(isFavorite, helper, category, uri));
   }

   /**
    * Returns null when the activity's layout has no view with this id, and callers check for that;
    * the cast needs the view to be a ViewGroup.
    */
   public final ViewGroup findActionBar() {
      return (ViewGroup)this.activity.findViewById(R.id.actionbar_compat);
   }

   /**
    * The home button is added before the title block, so it sits to the left of the title. A null
    * title throws at the equals test, and an empty title adds no text block.
    */
   public final void addTitle(String title, boolean showHome) {
      ViewGroup actionBar = this.findActionBar();
      if(actionBar == null) {
         return;
      }
      // Zero width with weight 1 makes the title block take all the space left by the buttons when
      // the bar is a LinearLayout.
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
      params.weight = 1.0F;
      HomeButtonListener homeListener = new HomeButtonListener(this);
      Context context = this.activity;
      if(showHome) {
         ViewGroup homeBar = this.findActionBar();
         if(homeBar != null) {
            new ImageView(context, null, R.attr.actionbarCompatSeparatorStyle)
                  .setLayoutParams(new ViewGroup.LayoutParams(R.dimen.actionbar_separator_width,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            ImageButton button = new ImageButton(context, null, R.attr.actionbarCompatButtonStyle);
            button.setLayoutParams(new ViewGroup.LayoutParams((int)context.getResources()
                  .getDimension(R.dimen.actionbar_height), ViewGroup.LayoutParams.MATCH_PARENT));
            button.setImageResource(R.drawable.ic_title_home);
            button.setScaleType(ImageView.ScaleType.CENTER);
            button.setContentDescription(context.getResources().getString(R.string.description_home));
            button.setOnClickListener(homeListener);
            homeBar.addView(button);
         }
      }

      if(!title.equals("")) {
         RelativeLayout textBlock = new RelativeLayout(context);
         textBlock.setGravity(Gravity.CENTER_VERTICAL);
         // addSubtitle finds the block by this id.
         textBlock.setId(R.id.actionbar_textblock);
         textBlock.setLayoutParams(params);
         ScrollingTextView titleView = new ScrollingTextView(context, null, R.attr.actionbarCompatTextStyle);
         // addSubtitle uses this id as the anchor of its BELOW rule.
         titleView.setId(R.id.actionbar_title);
         titleView.setText(title);
         textBlock.addView(titleView);
         actionBar.addView(textBlock);
      }
   }

   public final void addSubtitle(String subtitle) {
      View actionBar = this.findActionBar();
      if(actionBar == null) {
         return;
      }
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT);
      // place the subtitle below the title
      params.addRule(RelativeLayout.BELOW, R.id.actionbar_title);
      // Searched inside the bar, so it finds only the block that addTitle added.
      ViewGroup textBlock = (ViewGroup)actionBar.findViewById(R.id.actionbar_textblock);
      ScrollingTextView subtitleView = new ScrollingTextView(this.activity, null, R.attr.actionbarCompatSubTextStyle);
      subtitleView.setLayoutParams(params);
      subtitleView.setText(subtitle);
      textBlock.addView(subtitleView);
   }
}
