/*
 * Transporter that builds a new CuratorZookeeperClient on each connect call and does no caching
 * itself.
 */
package com.pelbetix.touda.zookeeper.curator;

import com.pelbetix.touda.zookeeper.ZookeeperClient;
import com.pelbetix.touda.zookeeper.ZookeeperTransporter;

public class CuratorZookeeperTransporter implements ZookeeperTransporter {

    @Override
    public ZookeeperClient connect(String zookeeperAddress) {
        return new CuratorZookeeperClient(zookeeperAddress);
    }
}
