package com.pelbetix.touda.common.loadbalance;

import com.pelbetix.touda.common.loadbalance.manager.Server;

/**
 * 描述：向服务端进行简单的RPC调用来进行存活状态的检查
 */
public interface IPing {
    /**
     * 描述:改接口类用于作为RPC调用方式来向Server发送心跳查看是否存活
     */
    public boolean isAlive(Server server);
    

}
