/*
 * Re-centres the map view of the given CityMapActivity on one stop's position each time the view
 * it is set on is clicked. The activity and position are fixed at construction, so another stop
 * needs a new listener.
 */
package app.listeners;

import android.view.View;

import org.mapsforge.core.model.LatLong;

import lt.meldevan.busai.CityMapActivity;

/**
 * Clicking the stop icon in the info panel centres the map on that stop again.
 */
public final class StopIconClickListener implements View.OnClickListener {
   public final CityMapActivity activity;
   public final LatLong stopLatLong;

   public StopIconClickListener(CityMapActivity activity, LatLong stopLatLong) {
      this.activity = activity;
      this.stopLatLong = stopLatLong;
   }

   @Override
   public final void onClick(View view) {
      this.activity.mapView.setCenter(this.stopLatLong);
   }
}
