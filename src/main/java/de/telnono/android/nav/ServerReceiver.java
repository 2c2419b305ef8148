/*
 * Stores the "message" extra of a received broadcast in Common and sets Common.ClientRequest to 1
 * as a flag.
 */
package de.telnono.android.nav;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ServerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		//extract message from Intent
	 	String Mess = intent.getStringExtra("message");
	 	//Set Command byte
	 	Common.ClientRequestMessage = Mess;
	 	Common.ClientRequest = 1;
	}
}
