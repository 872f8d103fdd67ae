/*
 * Broadcast receiver that the activity registers in onStart for the ringtone service's
 * RINGTONE_SET and ERROR actions and unregisters in onStop; it holds the activity it was built
 * with and compares each incoming action against those two names.
 */
package net.mivorio.dev220232.app214731;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives intents from SetRingtoneService.
 */
public class Audio25047$SetRingtoneReceiver extends BroadcastReceiver {
    final Audio25047 activity;
    
    public Audio25047$SetRingtoneReceiver(Audio25047 activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        
        if (!"net.mivorio.dev220232.app214731.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "net.mivorio.dev220232.app214731.SetRingtoneService.ERROR".equals(action);
        }
    }
}
