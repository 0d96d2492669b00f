/*
 * Builds the key that identifies an RPC service from its name and interface version.
 */
package com.pelbetix.touda.common.util;

import com.google.common.base.Strings;
import com.pelbetix.touda.common.Version;

/**
 * RPC服务静态方法集合
 */
public class ServiceUtil{
	
	/**
	 * 根据服务名称和接口版本号，得到服务的唯一标识key
	 */
	public static String getServiceKey(String serviceName,Version version){
		
		// A null or empty name or a null version is rejected with IllegalArgumentException.
		if(Strings.isNullOrEmpty(serviceName) || version == null){
			throw new IllegalArgumentException("serviceName or version is null");
		}
		// Name "order" gives "order&" followed by version.toString().
		return serviceName + "&" + version.toString();
	}

}
