/*
 * Keeps map markers in a list and hands them to osmdroid's ItemizedOverlay by index. Callers add
 * or clear items, and each change calls populate so the base class rebuilds its items from size
 * and createItem.
 */
package de.telnono.android.nav;

import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IMapView;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.OverlayItem;

//***********************************************************************
//Map markers, each drawn with the marker given to the constructor
//***********************************************************************
public class MyItemizedOverlay extends ItemizedOverlay<OverlayItem> {
	/**
	 * The order of this list is the index that createItem serves.
	 */
	private ArrayList<OverlayItem> overlayItemList = new ArrayList<OverlayItem>();

	public MyItemizedOverlay(Drawable pDefaultMarker, ResourceProxy pResourceProxy) {
		super(pDefaultMarker, pResourceProxy);
	}

	public void addItem(GeoPoint p, String title, String snippet) {
		overlayItemList.add(new OverlayItem(title, snippet, p));
		populate();
	}

	public void clear() {
		overlayItemList.clear();
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return overlayItemList.get(i);
	}

	@Override
	public int size() {
		return overlayItemList.size();
	}

	@Override
	public boolean onSnapToItem(int x, int y, Point snapPoint, IMapView mapView) {
		// Returning false means no tap ever snaps to a marker.
		return false;
	}
}
