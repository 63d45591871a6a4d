package com.dorrilia.mwg.pc.applicationlocker;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AppLockerLauncher {

    public void launch(Context context) {
        try {
            context.startService(new Intent(context, AppBlockService.class));
        } catch (Exception e) {
            Log.e("AppLockerLauncher", "Exception while starting AppBlockService", e);
        }
    }
}
