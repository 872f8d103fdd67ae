/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts for the activity, which
 * registers this receiver in onStart and unregisters it in onStop. onReceive reads the action and
 * leaves the activity's state unchanged.
 */
package net.mivorio.dev220232.app214731;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio25051$SetRingtoneReceiver extends BroadcastReceiver {
    final Audio25051 activity;

    public Audio25051$SetRingtoneReceiver(Audio25051 activity) {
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
