/*
 * Broadcast receiver whose onReceive does nothing with the broadcasts it receives.
 */
package com.symbol.mxmf.csp.certmgr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StartCertManagerService extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
	
}
}
