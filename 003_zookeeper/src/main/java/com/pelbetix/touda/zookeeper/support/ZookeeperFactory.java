/*
 * Keeps one ZookeeperClient per address in a process-wide singleton and registers ephemeral nodes
 * through those clients. initZkClient connects through the Curator transporter on the first
 * request for an address and returns the cached client afterwards, and the first client cached
 * becomes the default. The one-argument register needs that default, so initZkClient must run
 * before it.
 */
package com.pelbetix.touda.zookeeper.support;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.pelbetix.touda.common.URL;
import com.pelbetix.touda.common.exception.ToudaRuntimeException;
import com.pelbetix.touda.zookeeper.ZookeeperClient;
import com.pelbetix.touda.zookeeper.ZookeeperTransporter;
import com.pelbetix.touda.zookeeper.curator.CuratorZookeeperTransporter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class ZookeeperFactory {
    //所有的zkClien都统一由这里构造
	private static ZookeeperFactory INSTANCE = new ZookeeperFactory();
	/**
	 * Makes the lookup-then-connect sequence atomic, so two threads asking for the same new
	 * address cannot both connect.
	 */
	private static final ReentrantLock LOCK = new ReentrantLock();    
    private static Map<String, ZookeeperClient> ZOOKEEPER_CLIENTS = new ConcurrentHashMap<>();
    /**
     * Set only when the cache is empty at insert time, i.e. by the first successful initZkClient,
     * and not reassigned afterwards.
     */
    private static ZookeeperClient DEFAULT_ZOOKEEPER_CLIENT;

    private ZookeeperFactory() {
    }

    public static ZookeeperFactory getInstance() {
        return INSTANCE;
    }

    public ZookeeperClient initZkClient(String zookeeperAddress) {
        if (Strings.isNullOrEmpty(zookeeperAddress)) {
            throw new ToudaRuntimeException("zkAddress is null,you must input the zkAddress!");
        }
        LOCK.lock();
        try {
            ZookeeperClient zkClient = ZOOKEEPER_CLIENTS.get(zookeeperAddress);
            if (zkClient != null) {
                return zkClient;
            }
            ZookeeperTransporter zookeeperTransporter = new CuratorZookeeperTransporter();
            zkClient = zookeeperTransporter.connect(zookeeperAddress);
            // A null result throws before anything is cached, so a later call for the same address
            // tries to connect again.
            if (zkClient == null) {
                throw new IllegalStateException("Can not connect zookeeper, address:" + zookeeperAddress);
            }
            //若这是第一个创建的zkClient，则直接设为默认zkClient
            if (ZOOKEEPER_CLIENTS.isEmpty()) {
            	DEFAULT_ZOOKEEPER_CLIENT = zkClient;
            }
            ZOOKEEPER_CLIENTS.put(zookeeperAddress, zkClient);
            return zkClient;
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * 将节点注册到zk上
     * 此注册方法注册到默认zkClient上
     */

    public void register(URL url) {
        checkDefaultZookeeperClient();
        // 通过资源路径、注册的机器的ip/port注册到zk上，并设置为临时节点
    	//register仅仅是构造节点,节点名通过registPath指定,节点只是标识
        DEFAULT_ZOOKEEPER_CLIENT.create(url.getRegistPath(), true);
    }

    /**
     * 将节点注册到指定地址的zk上
     */
    public void register(URL url, String zookeeperAddress) {
        //通过资源路径、注册的机器的ip/port注册到zk上，并设置为临时节点
        ZookeeperClient zkClient = initZkClient(zookeeperAddress);
        // Unlike the one-argument overload, this needs no default client and sets the default
        // itself if this is the first address.
        zkClient.create(url.getRegistPath(), true);
    }

    private void checkDefaultZookeeperClient() {
        if (DEFAULT_ZOOKEEPER_CLIENT == null) {
            throw new ToudaRuntimeException("Please initialize zkClient!");
        }
    }

    public Map parseToMap(byte[] data) {
        Map map = Maps.newHashMap();
        // Decodes with the platform default charset. Bytes that decode to an empty string, and
        // text that is not valid JSON, both produce an empty map instead of an exception.
        String dataStr = new String(data);
        if (!Strings.isNullOrEmpty(dataStr)) {
            try {
                map = JSON.parseObject(dataStr, Map.class);
            } catch (JSONException e) {
                return map;
            }
        }
        return map;
    }
}
