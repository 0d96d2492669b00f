package com.pelbetix.touda.common;

/**
 * 公共常量
 */
public class Constants {

	/** touda.properties key: package prefixes exempt from forced subscription, comma separated */
	public static final String UN_FORCE_SUBSCRIBE_SERVICE = "unforce.subscribe.service";

	/** PAAS环境变量 */
	public static final String TOUDA_PAAS_ENV_VCAP_SERVICES = "VCAP_SERVICES";
	public static final String TOUDA_PAAS_ENV_VCAP_SERVICES_SUB_NAME = "name";
	public static final String TOUDA_PAAS_ENV_VCAP_SERVICES_SUB_CRE = "credentials";
	/** credentials key holding a JSON array of {host, port} */
	public static final String TOUDA_PAAS_ENV_VCAP_SERVICES_CLUSTER = "cluster";
	public static final String TOUDA_PAAS_ENV_VCAP_SERVICES_CLUSTER_HOST = "host";
	public static final String TOUDA_PAAS_ENV_VCAP_SERVICES_CLUSTER_PORT = "port";
	public static final String TOUDA_PAAS_ENV_VCAP_SERVICES_SPLIT_CHAR = ":";
	public static final String TOUDA_PAAS_ENV_VCAP_SERVICES_SPLIT_CHAR_COMMA = ",";

	private Constants() {
	}
}
