package com.dorrilia.mwg.event;

/**
 * Receives named events sent through EventDispatcher.dispatchEvent. The value may be any object.
 */
public interface EventListener {

    void onEvent(String event, Object value);
}
