/*
 * Static access to service configs by alias through the serviceConfigManager bean. The bean is
 * fetched from the SpringContainer context on every call, so the context must be started first.
 * setConfig stores a config under its own alias, and Invoker uses getConfig to resolve aliases.
 */
package com.pelbetix.touda.proxy.util;

import com.pelbetix.touda.common.ServiceConfig;
import com.pelbetix.touda.common.ServiceConfigManager;
import com.pelbetix.touda.common.SpringContainer;

/**
 * 服务配置的存取，经由spring-proxy.xml中的serviceConfigManager
 */
public class ServiceHelper {

	private ServiceHelper() {
	}

	public static ServiceConfig getConfig(String aliasName) {
		return getServiceConfigManager().getConfig(aliasName);
	}

	public static void setConfig(ServiceConfig config) {
		getServiceConfigManager().addServiceConfig(config.getAliasName(), config);
	}

	private static ServiceConfigManager getServiceConfigManager() {
		return (ServiceConfigManager) SpringContainer.INSTANCE.getSpringContext().getBean("serviceConfigManager");
	}
}
