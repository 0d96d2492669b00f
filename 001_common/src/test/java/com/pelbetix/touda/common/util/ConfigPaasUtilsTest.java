/*
 * Reads the VCAP_SERVICES JSON that the build puts into the test environment. A missing property
 * gives an empty string or the given default, and the cache service yields two distinct host:port
 * entries. The second test runs the Jedis cluster registry post-processor on a bean definition
 * whose node set is empty. It checks that the first constructor argument is replaced by the cache
 * nodes.
 */
package com.pelbetix.touda.common.util;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.pelbetix.touda.common.preprocess.JedisClusterBeanProcess;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.springframework.beans.factory.config.ConstructorArgumentValues;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisCluster;

/**
 * VCAP_SERVICES is set by surefire (001_common/pom.xml).
 */
public class ConfigPaasUtilsTest {

	@Test
	public void readsVcapServices() {
		assertEquals("", ConfigPaasUtils.getVCAPProperty("cache", "missing"));
		assertEquals("d", ConfigPaasUtils.getVCAPProperty("nothing", "redis.address", "d"));
		assertEquals(ImmutableSet.of("127.0.0.1:7001", "127.0.0.1:7002"),
				ConfigPaasUtils.getJedisClusterInfoForMultiStr("cache"));
		// The plain list holds three entries while the set form keeps two; the processor below
		// ends up with only the two host:port pairs that parse.
		assertEquals(3, ConfigPaasUtils.getJedisClusterInfo("cache").size());
	}

	@Test
	public void replacesJedisClusterNodesAndSkipsABadPort() {
		DefaultListableBeanFactory registry = new DefaultListableBeanFactory();
		RootBeanDefinition definition = new RootBeanDefinition(JedisCluster.class);
		definition.getConstructorArgumentValues().addIndexedArgumentValue(0, new HashSet<HostAndPort>());
		registry.registerBeanDefinition("jedisCluster", definition);
		JedisClusterBeanProcess process = new JedisClusterBeanProcess();
		process.setJedisClusterMap(ImmutableMap.of("jedisCluster", "cache"));

		process.postProcessBeanDefinitionRegistry(registry);
		ConstructorArgumentValues.ValueHolder holder = registry.getBeanDefinition("jedisCluster")
				.getConstructorArgumentValues().getArgumentValue(0, Set.class);
		assertEquals(ImmutableSet.of(new HostAndPort("127.0.0.1", 7001), new HostAndPort("127.0.0.1", 7002)),
				holder.getValue());
	}
}
