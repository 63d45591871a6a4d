package com.dorrilia.mwg.event;

/**
 * Receives named values sent through EventDispatcher.dispatchValue, kept apart from events.
 */
public interface ValueListener {

    void onValue(String event, Object value);
}
