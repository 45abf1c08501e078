/*
 * Vibrates the device for two seconds on every broadcast it receives, then, only for the
 * "openBrushSession" action, opens BrushSessionFragment through HolderActivity.
 */
package com.priteza.unlimited.tools.brushsession;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import com.priteza.unlimited.main.HolderActivity;
import com.priteza.unlimited.main.MainActivity;

public class BrushSessionBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(2000);

        // Any other action only vibrates; a null action throws here, since a switch on a String
        // dereferences it.
        switch(intent.getAction()){
            case "openBrushSession":
                openBrushSession();
                break;
        }
    }

    public void openBrushSession(){
        HolderActivity.startActivity(MainActivity.context, BrushSessionFragment.class, null);
    }
}
