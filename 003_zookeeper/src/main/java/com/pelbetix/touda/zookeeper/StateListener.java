/*
 * Callback for connection state changes, with the state passed as one of the int codes declared
 * here.
 */
package com.pelbetix.touda.zookeeper;

public interface StateListener {
    int DISCONNECTED = 0;
    int CONNECTED = 1;
    int RECONNECTED = 2;

    void stateChanged(int state);
}
