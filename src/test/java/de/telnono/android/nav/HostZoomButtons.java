package de.telnono.android.nav;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

/**
 * The map's built-in zoom buttons: Robolectric's shadow skips the controller's constructor, so the
 * calls that show or enable the buttons (which a device draws over the map) are left to the host.
 */
@Implements(ZoomButtonsController.class)
public class HostZoomButtons extends ShadowZoomButtonsController {
	static HostZoomButtons shown;

	@Implementation
	protected void setOnZoomListener(ZoomButtonsController.OnZoomListener listener) {
		super.setOnZoomListener(listener);
		shown = this;
	}

	/** The user presses the zoom-in button of the map shown last. */
	public static void zoomIn() {
		shown.simulateZoomInButtonClick();
	}

	@Implementation
	protected void setZoomInEnabled(boolean enabled) {
	}

	@Implementation
	protected void setZoomOutEnabled(boolean enabled) {
	}

	@Implementation
	protected void setVisible(boolean visible) {
	}
}
