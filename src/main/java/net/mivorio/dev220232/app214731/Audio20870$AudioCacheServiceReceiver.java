package net.mivorio.dev220232.app214731;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio20870$AudioCacheServiceReceiver extends BroadcastReceiver {
   Audio20870 activity;

   @Override
   public void onReceive(Context context, Intent intent) {
      Audio20870.updateCacheState();
   }
}
