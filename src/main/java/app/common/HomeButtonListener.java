/*
 * Goes back to HomeActivity when the home button is clicked; on a HomeActivity itself the click
 * does nothing.
 */
package app.common;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import lt.meldevan.busai.HomeActivity;

public final class HomeButtonListener implements View.OnClickListener {
   public final ActionBarHelper owner;

   public HomeButtonListener(ActionBarHelper owner) {
      this.owner = owner;
   }

   @Override
   public final void onClick(View view) {
      Activity activity = this.owner.activity;
      // Starting HomeActivity from itself would be pointless, so that case is skipped.
      if(!(activity instanceof HomeActivity)) {
         Intent intent = new Intent(activity, HomeActivity.class);
         // clear the activities above the home screen
         intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         activity.startActivity(intent);
      }
   }
}
