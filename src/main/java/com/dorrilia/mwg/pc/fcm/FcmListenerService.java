/*
 * Reacts to Firebase Cloud Messaging events: each incoming message makes the app pull app status
 * from the server, and each new registration token is stored through AppLockManager together with
 * the app's version code.
 */
package com.dorrilia.mwg.pc.fcm;

import com.dorrilia.mwg.pc.applicationlocker.AppLockManager;
import com.dorrilia.mwg.pc.server.ServerClient;
import com.dorrilia.mwg.util.PCUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FcmListenerService extends FirebaseMessagingService {

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    // The message payload is never read; the arrival of a message alone is the signal to refresh.
    ServerClient serverClient = new ServerClient(getApplicationContext());
    serverClient.updateAppsStatusFromServer();
  }

  @Override
  public void onNewToken(String s) {
    super.onNewToken(s);
    AppLockManager appLock = AppLockManager.init(getApplicationContext());
    appLock.saveFcmToken(s, PCUtils.getVersionCode());
  }
}
