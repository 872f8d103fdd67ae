package net.mivorio.dev220232.app214731;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio25050$AudioCacheServiceReceiver extends BroadcastReceiver {

    Audio25050 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Cache broadcasts need no handling on this screen.
    }

}
