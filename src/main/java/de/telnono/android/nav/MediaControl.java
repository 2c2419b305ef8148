package de.telnono.android.nav;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

public class MediaControl extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()))
			return;
		KeyEvent ke = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		// As in MediaPlaybackService, only the key-up half of a press is passed on; MainActivity's
		// tick reads the key code and clears it.
		if (ke != null && ke.getAction() == KeyEvent.ACTION_UP)
			Settings.HandsFreeEvent = ke.getKeyCode();
	}
}
