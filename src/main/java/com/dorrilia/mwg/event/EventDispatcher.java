package com.dorrilia.mwg.event;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * This is the common class for dispatching event and value.
 * <p>
 * The instance is created thread safe by the JVM when the static inner
 * holder class is loaded.
 * 
 */
public final class EventDispatcher {
    private List<EventListener> eventListeners;
    private List<ValueListener> valueListeners;

    private EventDispatcher() {
        super();
        valueListeners = new ArrayList<ValueListener>();
        eventListeners = new ArrayList<EventListener>();
    }

    private static class InstanceHolder {
        private static final EventDispatcher INSTANCE = new EventDispatcher();
    }

    public static EventDispatcher getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Adding the same listener twice has no effect, so each listener is notified once per
     * dispatch.
     */
    public synchronized void addEventListener(EventListener listener) {
        if (!eventListeners.contains(listener)) {
            eventListeners.add(listener);
        }
    }

    public synchronized void addValueListener(ValueListener listener) {
        if (!valueListeners.contains(listener)) {
            valueListeners.add(listener);
        }
    }

    public synchronized void removeEventListener(EventListener listener) {
        eventListeners.remove(listener);
    }

    public synchronized void removeValueListener(ValueListener listener) {
        valueListeners.remove(listener);
    }

    /**
     * Listeners run in registration order while the dispatcher lock is held. A listener must not
     * register another from inside its callback: the lock is reentrant, and changing the list
     * mid-loop makes the iterator throw ConcurrentModificationException.
     */
    public void dispatchValue(String name, Object value) {
        synchronized (this) {
            for (ValueListener listener : valueListeners) {
                listener.onValue(name, value);
            }
        }
    }

    /**
     * Same rules as dispatchValue, applied to the separate event listener list.
     */
    public void dispatchEvent(String name, Object value) {
        synchronized (this) {
            for (EventListener listener : eventListeners) {
                listener.onEvent(name, value);
            }
        }
    }

}
