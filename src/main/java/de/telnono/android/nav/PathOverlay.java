package de.telnono.android.nav;

import android.content.Context;
import android.graphics.DashPathEffect;

//***********************************************************************
//osmdroid's path line with a dashed stroke
//***********************************************************************
public class PathOverlay extends org.osmdroid.views.overlay.PathOverlay {

	public PathOverlay(int color, Context ctx) {
		super(color, ctx);
	}

	/**
	 * Dashes and gaps of Effect pixels each, scaled to the screen density.
	 */
	public void setEffects(int Effect) {
		getPaint().setPathEffect(new DashPathEffect(new float[] {Effect * mScale, Effect * mScale}, 0));
	}
}
