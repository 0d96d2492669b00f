package com.pelbetix.touda.common.loadbalance.manager;

import java.util.List;

/**
 * Notification for observers who observe the change in a potentially dynamic server list.
 *
 */
public interface ServerListChangeListener {

	/**
	 * Called with the server list from before and after the change.
	 */
	public void serverListChanged(List<Server> oldList, List<Server> newList);
}
