/*
 * Declares the client operations this module uses: creating persistent or ephemeral nodes
 * (optionally with a map of data), deleting and listing nodes, reading and writing node data as
 * maps, and adding or removing child, data and connection-state listeners.
 */
package com.pelbetix.touda.zookeeper;

import java.util.List;
import java.util.Map;

public interface ZookeeperClient {

    void create(String path, boolean ephemeral);

    void create(String path, boolean ephemeral, Map<String, Object> urlMap);

    void delete(String path);

    List<String> getChildren(String path);

    List<String> addChildListener(String path, ChildListener listener);

    void removeChildListener(String path, ChildListener listener);

    Map<String, String> addDataListener(String path, DataListener listener);

    void removeDataListener(String path, DataListener listener);

    void addStateListener(StateListener listener);

    void removeStateListener(StateListener listener);

    boolean isConnected();

    void close();

    Map<String, Object> getData(String path);

    <T> T getData(String nodePath, String key, Class<T> clazz);

    void setData(String path, Map<String, Object> obj);
}
