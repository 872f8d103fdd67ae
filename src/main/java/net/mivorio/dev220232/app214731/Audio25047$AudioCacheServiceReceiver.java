package net.mivorio.dev220232.app214731;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * onReceive ignores every broadcast this receiver gets.
 */
public class Audio25047$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio25047 activity;
    
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
