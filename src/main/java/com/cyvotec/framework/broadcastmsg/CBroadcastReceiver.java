/*
 * Broadcast receiver whose onReceive body is empty, so any intent delivered to it is accepted and
 * ignored.
 */
package com.cyvotec.framework.broadcastmsg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// 클래스 정의 ------------------------------------------------------------------------------------------
public class CBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
