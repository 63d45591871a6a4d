// Stand-in for Firebase Cloud Messaging's RemoteMessage (com.google.firebase.messaging), written
// for this project from its callers: an incoming message built from its data entries, which no
// caller reads, so they are not kept.
package com.google.firebase.messaging;

import java.util.Map;

/**
 * Has no getData, unlike Firebase's RemoteMessage.
 */
public class RemoteMessage {
    public RemoteMessage(Map<String, String> data) {
    }
}
