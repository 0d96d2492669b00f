/*
 * Wraps a Curator LeaderLatch so a caller can ask whether this client currently holds leadership
 * on a given latch path. The constructor starts the latch at once, so isLeader can be polled right
 * after construction, and close releases the latch.
 */
package com.pelbetix.touda.zookeeper;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.leader.LeaderLatch;

/**
 * 所以的节点都会到zk上去注册锁，但只有一个节点能注册成功，成功的就是主节点，其他的都是从节点
 * 若主节点挂了，则从节点中其中一个就会成为主节点
 */
public class LeaderSelector {
    private LeaderLatch latch;   //客户端session在zk注册临时节点作为任务调度点，即只有到主节点执行的业务处理动作才由客户端代码来完成
    //若主节点挂了，则由其他节点自由竞争主节点，若有一个成功当选，则由成功当选的节点客户端代码来完成之前节点要干的事情

    public void close() throws Exception {
        latch.close();
    }

    public LeaderSelector(CuratorFramework client, String path) throws Exception {
        latch = new LeaderLatch(client, path);
        latch.start();
    }


    public boolean isLeader() {
        return latch.hasLeadership();
    }
}
