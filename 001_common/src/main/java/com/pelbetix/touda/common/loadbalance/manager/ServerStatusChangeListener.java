package com.pelbetix.touda.common.loadbalance.manager;

import java.util.Collection;

/**
 * change Listener for  status change
 * 
 */
public interface ServerStatusChangeListener {

    /**
     * Called with every server whose status changed, possibly several at once.
     */
    public void serverStatusChanged(Collection<Server> servers);
}
