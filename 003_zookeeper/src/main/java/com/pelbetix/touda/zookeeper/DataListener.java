/*
 * Callback interface that receives a node path and the node's raw data bytes.
 */
package com.pelbetix.touda.zookeeper;

/**
 * @Description: 创建一个监听器的接口,抽象出监听器
 */
public interface DataListener {
    void dataChanged(String path, byte[] data);
}
