/*
 * Before any bean is created, rewrites the first Set constructor argument of chosen bean
 * definitions with Redis cluster nodes read from the platform environment. jedisClusterMap pairs
 * each bean name with a lookup key. For each pair, the key goes to
 * ConfigPaasUtils.getJedisClusterInfo, each returned entry is split into host and port, and the
 * resulting HostAndPort set replaces the argument value. Nothing changes when the environment
 * value is empty or the map is empty.
 */
package com.pelbetix.touda.common.preprocess;

import com.pelbetix.touda.common.Constants;
import com.pelbetix.touda.common.util.ConfigPaasUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.ConstructorArgumentValues;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;

import redis.clients.jedis.HostAndPort;

/**
 * 
 * <p>JedisCluster Bean后处理类</p>
 */
public class JedisClusterBeanProcess implements  BeanDefinitionRegistryPostProcessor{

	private static final Logger logger = LoggerFactory.getLogger(JedisClusterBeanProcess.class);
	
	/**
	 * Keys are bean definition names in the registry and values are the keys passed to
	 * getJedisClusterInfo; a name the registry lacks throws inside the loop.
	 */
	public Map<String,String> jedisClusterMap = new HashMap<String,String>();
	
	@Override
	public void postProcessBeanFactory(
			ConfigurableListableBeanFactory beanFactory) throws BeansException {
	}
	
	
	@Override
	public void postProcessBeanDefinitionRegistry(
			BeanDefinitionRegistry registry) throws BeansException {
		try {
			String vcap = ConfigPaasUtils.loadVCAPEnv();
			if (StringUtils.isEmpty(vcap)) {
				// Both early returns skip the closing log line, which is written only after the
				// loop finishes or fails.
				return;
			}
			if (this.jedisClusterMap.size() == 0) {
				return;
			}
			logger.info("JedisClusterBeanProcess Prcoess Begin...");
			for(String name:this.jedisClusterMap.keySet()){
				BeanDefinition definition = registry.getBeanDefinition(name);
				ConstructorArgumentValues values = definition.getConstructorArgumentValues();
				String passKey = this.jedisClusterMap.get(name);
				Set<String> set = ConfigPaasUtils.getJedisClusterInfo(passKey);
				logger.info("Get touda paas env vcap serivces cluster info set : "+ set);
				Set<HostAndPort> dists = new HashSet<HostAndPort>();
				Iterator<String> iter = set.iterator();
				while (iter.hasNext()) {
					String ipAndPort = iter.next();
					try {
						// split treats the separator as a regular expression. Only a bad port
						// number is skipped by the catch below; an entry with no second part
						// throws past it to the outer catch.
						String[] temp = ipAndPort.split(Constants.TOUDA_PAAS_ENV_VCAP_SERVICES_SPLIT_CHAR);
						String ip = temp[0];
						String port = temp[1];
						HostAndPort hostAndPort = new HostAndPort(ip, Integer.parseInt(port));
						dists.add(hostAndPort);
					} catch (NumberFormatException e) {
						logger.error("Parse Redis Info Error,Info is " + ipAndPort,e);
					}
				}
				// Index 0 must hold a Set argument, and the parsed set replaces it, even when no
				// entry parsed and the set is empty. Any exception ends the whole loop through the
				// outer catch.
				ConstructorArgumentValues.ValueHolder holder = values.getArgumentValue(0, Set.class);
				holder.setValue(dists);			
			}
		} catch (Exception e) {
			logger.error("JedisClusterBeanProcess Prcoess has error,Please check... ",e);
		}
		logger.info("JedisClusterBeanProcess Prcoess Over...");
	}

	public Map<String, String> getJedisClusterMap() {
		return jedisClusterMap;
	}

	public void setJedisClusterMap(Map<String, String> jedisClusterMap) {
		this.jedisClusterMap = jedisClusterMap;
	}

}
