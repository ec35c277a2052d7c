/*
 * Holds a Filter, a volatile Boolean verdict that starts as null, and a set of observers; of
 * these, only observer registration is reachable from outside.
 */
package com.branetro.fc.core.session.tcp;

import com.branetro.fc.filter.Filter;
import com.branetro.fc.util.Observers;

public class TcpFilter {

    interface Observer {
    }

    private final Observers<Observer> observers = new Observers<>();

    private final Filter filter;

    private volatile Boolean verdict = null;

    public TcpFilter(Filter filter) {
        this.filter = filter;

    }

    public void addObserver(Observer observer) {
        observers.addObserver(observer);
    }
}
