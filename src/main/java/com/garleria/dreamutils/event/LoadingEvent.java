/*
 * An event carrying one loading flag, set when it is made.
 */
package com.garleria.dreamutils.event;

public class LoadingEvent {
    public boolean loading;

    public LoadingEvent(boolean loading) {
        this.loading = loading;
    }
}
