/*
 * Callbacks from a map view: its initial and changed region and zoom, selections, marker clicks
 * and location updates.
 */
package cn.fensadex.common;

import android.graphics.RectF;

public interface IMapListener {

	public void onInitialized(RectF mapRegion, float zoomLevel);
	public void onStatusChanged(RectF mapRegion, float zoomLevel);
	public void onItemSelected(Object item);
	public void onMarkerClicked(MapMarker marker);
	public void onLocation(float latitude, float longitude);
	
}
