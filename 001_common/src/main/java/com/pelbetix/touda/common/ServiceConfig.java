/*
 * Holds one client-side service entry parsed from a comma-separated config string. The string
 * gives the load type with an optional balance type, the full service name with its version, and
 * an optional direct URL whose query becomes parameters. The static block decides once per class
 * load whether subscription is forced, and the constructor then sets loadType to 1 for any service
 * whose name does not start with an exempt prefix. The class also carries the rate limiter,
 * breaker, route flag and provider list used at call time; getUrlList passes the stored providers
 * through AppRouteManager on every call instead of returning them as stored.
 */
package com.pelbetix.touda.common;

import com.google.common.base.Strings;
import com.google.common.util.concurrent.RateLimiter;
import com.pelbetix.touda.common.util.ConfigUtils;
import com.pelbetix.touda.common.util.ValueUtil;
import com.pelbetix.touda.common.vo.BreakerInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceConfig {

	private static boolean isForceSubscribe = false;
	  
	private static String unForceSubscribeService = "com.pelbetix.touda.monitor,com.pelbetix.bia,com.pelbetix.lanxin,com.pelbetix.piis,com.pelbetix.piip";
	 
	private static String[] unForceSubscribeServiceArray = null;
	  
	static {
	    // The system property takes precedence; the environment variable is read only when the
	    // property is null or empty.
	    String path = System.getProperty("touda.properties.file");
	    if (Strings.isNullOrEmpty(path)) {
	    	path = System.getenv("touda.properties.file");
	    }
	      // The file name "touda-uat.properties" forces it, anything else reads force.subscribe.service.
	      if (Strings.isNullOrEmpty(path) || !path.equals("touda-uat.properties")) {
	    	  isForceSubscribe = ValueUtil.getBoolean(ConfigUtils.getProperty("force.subscribe.service"), false);
	      } else {
	        isForceSubscribe = true;
	      }
	    // A non-empty Constants.UN_FORCE_SUBSCRIBE_SERVICE property replaces the default exempt
	    // prefixes entirely rather than adding to them.
	    if(!Strings.isNullOrEmpty(ConfigUtils.getProperty(Constants.UN_FORCE_SUBSCRIBE_SERVICE))){
	    	unForceSubscribeService = ConfigUtils.getProperty(Constants.UN_FORCE_SUBSCRIBE_SERVICE);
	    }
	    unForceSubscribeServiceArray = unForceSubscribeService.split(",");
	}

	/**
	 * 服务别名
	 */
	private String aliasName;

	/**
	 * 服务全路径
	 */
	private String fullName;

	/**
	 * 服务订阅类型： 1,订阅 2,调用
	 */
	private int loadType = 1;

	/**
	 * 服务直连地址
	 */
	private String targetUrl;

	/**
	 * 服务地址配置带入的参数
	 */
	private Map<String, String> parameters = new HashMap<String, String>();

	private Map<String, String> custmorParameters = new HashMap<String, String>();

	/**
	 * 服务流量控制器
	 */
	private RateLimiter limiter;

	/**
	 * 负载均衡类型
	 */
	private String balanceType;

	/**
	 * 熔断控制配置信息
	 */
	private BreakerInfo breakerInfo;

	/***
	 * 服务提供方路由开关
	 */
	private String routeFlag;
	/**
	 * 服务提供方路由条件信息
	 */
	private Map<String, String> routeInfo;

	/**
	 * 服务提供方提供的列表
	 */
	private List<URL> urlList;

	public ServiceConfig(String aliasName, String configStr) {
		this.aliasName = aliasName;
		if (Strings.isNullOrEmpty(configStr)) {
			throw new IllegalArgumentException("serice " + aliasName + " config is error");
		}
		String[] arr = configStr.split(",");
		if(arr.length > 0) {
			// A '&' at position 0 does not count, so such a first field is parsed whole as the
			// load type, with 2 passed as the fallback value.
			if(arr[0].indexOf('&') > 0) {
				String []tempArr = arr[0].split("&");
				loadType = ValueUtil.getInt(tempArr[0], 2);
				balanceType = tempArr[1];
			}else {
				loadType = ValueUtil.getInt(arr[0], 2);
			}
		}
		if (arr.length > 1) {
			fullName = arr[1];
			if (Strings.isNullOrEmpty(fullName)) {
				throw new IllegalArgumentException(
						"serice " + aliasName + " config is error , the fullName is null!");
			}
			// A name without '&' gets version 1.0.0 appended, so names from this constructor are
			// in name&version form.
			if(fullName.indexOf('&') < 0) {
				fullName += "&1.0.0";
			}
		}
		// Runs after loadType is parsed, so forced subscription overrides a configured call type;
		// it needs fullName, so a one-field config keeps its parsed type.
		if(isForceSubscribe && fullName != null && isForceSubscribeService(fullName)) { //强制订阅时，未豁免的服务一律走订阅
			loadType = 1;
		}
		if (arr.length > 2) {
			// Text before the first "http" in the third field is dropped.
			targetUrl = arr[2].substring(arr[2].indexOf("http"));
			
			// "?a=1&b=2" adds a=1 and b=2 to parameters; "?a" adds a with "".
			if (targetUrl.indexOf("?") > 0) {
				String param = targetUrl.substring(targetUrl.indexOf("?") + 1);
				String[] params = param.split("&");
				for (String s : params) {
					String[] paramMap = s.split("=");
					parameters.put(paramMap[0], paramMap.length > 1 ? paramMap[1] : "");
				}
			}
		}
	}

	private boolean isForceSubscribeService(String fullName) {
		for(String prefix : unForceSubscribeServiceArray) {
			// Prefix match, so "com.pelbetix.bia" also exempts every name that starts with it.
			if(fullName.startsWith(prefix)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Sets only fullName, in name&version form from the Version value; loadType keeps its default
	 * of 1 and the force-subscribe check is not applied.
	 */
	public ServiceConfig(String serviceName, Version version) {
		this.fullName = serviceName + "&" + version;
	}

	public String getAliasName() {
		return aliasName;
	}

	public void setAliasName(String aliasName) {
		this.aliasName = aliasName;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public int getLoadType() {
		return loadType;
	}

	public void setLoadType(int loadType) {
		this.loadType = loadType;
	}

	/**
	 * @return the targetUrl
	 */
	public String getTargetUrl() {
		return targetUrl;
	}

	/**
	 * @param targetUrl
	 *            the targetUrl to set
	 */
	public void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}

	public String getParameter(String key) {
		return parameters.get(key);
	}

	public Map<String, String> getParameters() {
		return parameters;
	}

	/**
	 * Existing entries overwrite the same keys in the given map, and that map then becomes the
	 * store itself; a null or empty map leaves the store as it is.
	 */
	public void setParameters(Map<String, String> parameters) {
		if (parameters != null && parameters.size() > 0) {
			parameters.putAll(this.parameters);
			this.parameters = parameters;
		}
	}

	public void addParameter(String key, String value) {
		parameters.put(key, value);
	}

	public String getCustomerParameter(String key) {
		return custmorParameters.get(key);
	}

	public Map<String, String> getCustmorParameters() {
		return custmorParameters;
	}

	public void setCustmorParameters(Map<String, String> custmorParameters) {
		this.custmorParameters = custmorParameters;
	}

	public RateLimiter getLimiter() {
		return limiter;
	}

	/**
	 * 设置流量控制器
	 * 
	 * @param limit
	 *            负荷数
	 */
	public void setRateLimit(int limit) {
		// A positive limit creates the limiter or changes the rate of the existing one, in permits
		// per second; zero or below removes it, so getLimiter then returns null.
		if (limit > 0) {
			if (limiter == null) {
				limiter = RateLimiter.create(limit);
			} else {
				limiter.setRate(limit);
			}
		} else {
			limiter = null;
		}
	}

	public String getBalanceType() {
		return balanceType;
	}

	public void setBalanceType(String balanceType) {
		this.balanceType = balanceType;
	}

	public BreakerInfo getBreakerInfo() {
		return breakerInfo;
	}

	public void setBreakerInfo(BreakerInfo breakerInfo) {
		this.breakerInfo = breakerInfo;
	}

	public String getRouteFlag() {
		return routeFlag;
	}

	public void setRouteFlag(String routeFlag) {
		this.routeFlag = routeFlag;
	}

	public Map<String, String> getRouteInfo() {
		return routeInfo;
	}

	public void setRouteInfo(Map<String, String> routeInfo) {
		this.routeInfo = routeInfo;
	}

	public List<URL> getUrlList() {
		// routeFlag and fullName become the route switch and the service name seen by the scripts;
		// with a flag other than "0", the stored list comes back as it is.
		return AppRouteManager.INSTANCE.getAppTargetUrl(this.routeFlag, this.fullName, this.urlList);
	}

	public void setUrlList(List<URL> urlList) {
		this.urlList = urlList;
	}

}
