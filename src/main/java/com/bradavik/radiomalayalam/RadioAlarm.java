package com.bradavik.radiomalayalam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Fired by the sleep timer's alarm: stops the radio the same way the exit does.
 */
public class RadioAlarm extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Stop flag 1 is the same one stopPlay sends.
        new UtilHelp().stopPlayerService(context, 1);
    }
}
