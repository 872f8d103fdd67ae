/*
 * Matches the set-ringtone service's two result broadcasts for the Audio25050 screen and acts on
 * neither of them; the activity registers it in onStart and unregisters it in onStop.
 */
package net.mivorio.dev220232.app214731;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio25050$SetRingtoneReceiver extends BroadcastReceiver {

    final Audio25050 activity;

    public Audio25050$SetRingtoneReceiver(Audio25050 audio) {
        activity = audio;
    }

    // Results of setting a ringtone are not reported on this screen.
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if ("net.mivorio.dev220232.app214731.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if ("net.mivorio.dev220232.app214731.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}
