/*
 * Callback interface that receives a node path and its child names.
 */
package com.pelbetix.touda.zookeeper;

import java.util.List;

public interface ChildListener {
    void childChanged(String path, List<String> children);
}
