package net.mivorio.dev220232.app214731;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio25051$AudioCacheServiceReceiver extends BroadcastReceiver {
    Audio25051 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        Audio25051.shouldUpdateCacheViews();
    }
}
