/*
 * A broadcast receiver whose onReceive takes no action on the context or intent.
 */
package com.mivorio.dev230101.app214421;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
