/*
 * Contract for choosing one service URL, either from a given invoker list with its service
 * configuration or by service key alone.
 */
package com.pelbetix.touda.common.loadbalance;

import com.pelbetix.touda.common.ServiceConfig;
import com.pelbetix.touda.common.URL;

import java.util.List;

/**
 * 负载均衡
 */
public interface LoadBalance {

    /**
     * 根据规则选取一个可用的服务
     */
    URL select(List<URL> invokers, ServiceConfig serviceConfig);

    URL select(String serviceKey);
}
