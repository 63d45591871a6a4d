/*
 * A Runnable that carries an action name and the timing values it needs. For UpdateBrowsingTime it
 * first reports elapsedTime through ServerClient and then passes recordTime to the app lock
 * manager, in that order. The action string is compared exactly, and SendPopupPostReq or any other
 * value does nothing.
 */
package com.dorrilia.mwg.util;

import android.content.Context;

import com.dorrilia.mwg.pc.applicationlocker.AppLockManager;
import com.dorrilia.mwg.pc.server.ServerClient;

public class BrowsingTimeTask implements Runnable {

    private long recordTime;
    private long elapsedTime;
    private Context context;
    private String action;

    public BrowsingTimeTask(Context ctx, long record, long elapsed,
            String action) {
        this.recordTime = record;
        this.elapsedTime = elapsed;
        this.action = action;
        this.context = ctx;
    }

    static public String lastMessage = "";

    @Override
    public void run() {
        if (action.equals("UpdateBrowsingTime")) {
            new ServerClient(context).updateBrowsingTime(elapsedTime, context);
            AppLockManager.init(context).updateAppTime(recordTime);
        }
        else if (action.equals("SendPopupPostReq")) {
        }
    }
}
