/*
 * Abstraction that turns an address string into a connected ZookeeperClient.
 */
package com.pelbetix.touda.zookeeper;

public interface ZookeeperTransporter {

    ZookeeperClient connect(String address);
}
