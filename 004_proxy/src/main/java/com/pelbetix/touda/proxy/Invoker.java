/*
 * Calls configured services by HTTP POST. invoke resolves the alias to a ServiceConfig and, if the
 * config has a targetUrl, posts to it directly. Otherwise it takes the providers from
 * ServiceProvidersManager. On first use subscribe fills them by invoking ServiceSubscribe and
 * loading its reply into the config, the provider registry and the balancer. The balancer then
 * picks an address. call wraps the post with balancer counters plus invocation and return-code
 * statistics. Every request uses one shared HTTP client.
 */
package com.pelbetix.touda.proxy;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Strings;
import com.pelbetix.touda.common.ServiceConfig;
import com.pelbetix.touda.common.ServiceProvidersManager;
import com.pelbetix.touda.common.URL;
import com.pelbetix.touda.common.Version;
import com.pelbetix.touda.common.exception.ToudaRuntimeException;
import com.pelbetix.touda.common.loadbalance.BalanceManager;
import com.pelbetix.touda.common.statistic.ReturnCodeInfo;
import com.pelbetix.touda.common.statistic.ReturnCodeStatisticManager;
import com.pelbetix.touda.common.statistic.ServiceInvokeInfo;
import com.pelbetix.touda.common.statistic.ServicesStatisticManager;
import com.pelbetix.touda.common.util.ConfigUtils;
import com.pelbetix.touda.common.vo.ServiceProvidersList;
import com.pelbetix.touda.proxy.api.Result;
import com.pelbetix.touda.proxy.util.ServiceHelper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 服务调用：按别名找到服务配置，以HTTP POST调用服务。配置有直连地址时调用该地址；否则经ServiceSubscribe订阅
 * 服务提供方，由负载均衡选出一个调用。
 */
public class Invoker {
	private static final Logger logger = LoggerFactory.getLogger(Invoker.class);

	/**
	 * Shared by all calls, with a 5000 ms connect timeout and a 60000 ms socket timeout.
	 */
	private static final CloseableHttpClient HTTP_CLIENT = HttpClients.custom()
			.setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(5000).setSocketTimeout(60000).build())
			.build();

	public static final String SERVICE_SUBSCRIBE = "ServiceSubscribe";

	private static final String RETURN_CODE = "returnCode";

	private static final String SUCCESS_CODE = "000000";

	private Invoker() {
	}

	/**
	 * The attachments map is kept by reference: entries added after this call are sent too.
	 */
	public static ProxyContext initProxyContext(String aliasName, Version version, Map<String, Object> attachments,
			Object callback, Object body, boolean async) {
		// msgId is a random UUID with its dashes stripped, which leaves 32 hex characters.
		return new ProxyContext(UUID.randomUUID().toString().replace("-", ""), aliasName, attachments, body);
	}

	public static Result invoke(ProxyContext context) throws IOException {
		ServiceConfig config = ServiceHelper.getConfig(context.getAliasName());
		if (config == null) {
			throw new ToudaRuntimeException("service " + context.getAliasName() + " is not configured");
		}
		// A direct address bypasses providers and balancer, so balanced is false and no balancer
		// stats are kept.
		if (!Strings.isNullOrEmpty(config.getTargetUrl())) {
			return call(config, config.getTargetUrl(), context, false);
		}
		// Without a targetUrl, ServiceSubscribe would reach subscribe and invoke itself again
		// endlessly, so it is rejected here with a hint.
		if (SERVICE_SUBSCRIBE.equals(context.getAliasName())) {
			throw new ToudaRuntimeException("service " + SERVICE_SUBSCRIBE + " has no address: give it one in the map of"
					+ " spring-proxy.xml's serviceConfigManager (" + SERVICE_SUBSCRIBE + " -> 2," + config.getFullName()
					+ ",http://...)");
		}
		String serviceKey = config.getFullName();
		List<URL> providers = ServiceProvidersManager.INSTATNCE.getProviders(serviceKey);
		// Null means never subscribed. An empty list from a subscribe is stored and not fetched
		// again, and it ends in the no-provider error below.
		if (providers == null) {
			providers = subscribe(config);
		}
		URL url = BalanceManager.INSTATNCE.getBalance(serviceKey).select(providers, config);
		if (url == null) {
			throw new ToudaRuntimeException("service " + context.getAliasName() + " (" + serviceKey + ") has no provider");
		}
		return call(config, url.toString(), context, true);
	}

	/**
	 * Asks ServiceSubscribe, once per service, for the providers and applies them to the config, the
	 * providers and the balancer.
	 */
	private static synchronized List<URL> subscribe(ServiceConfig config) throws IOException {
		String serviceKey = config.getFullName();
		// Checked again under the lock, because another thread may have subscribed while this one
		// waited. Only the first caller queries.
		List<URL> providers = ServiceProvidersManager.INSTATNCE.getProviders(serviceKey);
		if (providers != null) {
			return providers;
		}
		Map<String, Object> body = new HashMap<String, Object>();
		body.put("appId", ConfigUtils.getProperty("touda.app.id"));
		body.put("serviceName", serviceKey);
		// Goes through the direct targetUrl path of invoke, since ServiceSubscribe must have an
		// address.
		Result result = invoke(initProxyContext(SERVICE_SUBSCRIBE, Version.DefaultVersion, null, null, body, false));
		Object returnCode = result.get(RETURN_CODE);
		// A reply without returnCode counts as success. Only a present code other than "000000"
		// fails.
		if (returnCode != null && !SUCCESS_CODE.equals(returnCode)) {
			throw new ToudaRuntimeException("subscribe " + serviceKey + " failed: " + returnCode + " " + result.get("returnMsg"));
		}
		// The whole reply text is parsed as ServiceProvidersList, not just one field.
		ServiceProvidersList list = JSON.parseObject(String.valueOf(result.get()), ServiceProvidersList.class);
		config.setUrlList(list.getServiceURLList());
		config.setRouteFlag(list.getRouteFlag());
		config.setRouteInfo(list.getRouteInfo());
		config.setParameters(list.getServiceParamterMap());
		config.setCustmorParameters(list.getCustomerMap());
		// Must run after setParameters, which supplies T_balancePolicy.
		BalanceManager.INSTATNCE.setBalancerType(serviceKey, config.getParameter("T_balancePolicy"));
		providers = config.getUrlList();
		// Once stored, getProviders is non-null, so later invokes skip subscribe.
		ServiceProvidersManager.INSTATNCE.setServiceProviders(serviceKey, providers);
		BalanceManager.INSTATNCE.addServerList(serviceKey, providers);
		return providers;
	}

	/**
	 * Calls the address and records the call in the statistics and, for a balanced call, in the
	 * balancer's stats, where it counts as active until it is answered or fails.
	 */
	private static Result call(ServiceConfig config, String address, ProxyContext context, boolean balanced)
			throws IOException {
		String serviceKey = config.getFullName();
		URL url = new URL(address);
		long begin = System.currentTimeMillis();
		Result result = null;
		boolean unreachable = false;
		// Counted as active before the post. The finally block then records either a connection
		// failure or a response time.
		if (balanced) {
			BalanceManager.INSTATNCE.incrementActiveRequestsCount(serviceKey, url);
		}
		try {
			result = post(address, context);
			return result;
		} catch (IOException e) {
			// Only IOException counts as a connection failure. A non-2xx reply throws
			// ToudaRuntimeException, skips this catch and is recorded as a response time with
			// success false.
			unreachable = true;
			throw e;
		} finally {
			long elapsed = System.currentTimeMillis() - begin;
			if (balanced && unreachable) {
				BalanceManager.INSTATNCE.incrementSuccessiveConnectionFailureCount(serviceKey, url);
			} else if (balanced) {
				BalanceManager.INSTATNCE.noteResponseTime(serviceKey, url, elapsed);
			}
			ServiceInvokeInfo info = new ServiceInvokeInfo();
			info.setServiceKey(serviceKey);
			info.setRemotingIp(url.getIp() + ":" + url.getPort());
			// Success means post returned a reply with a 2xx status. Any exception leaves result
			// null.
			info.setSuccess(result != null);
			info.setElapsed(elapsed);
			info.setRole("consumer");
			ServicesStatisticManager.INSTANCE.addServiceInvokeInfo(info);
			// Return-code statistics are kept only when the reply JSON has a top-level returnCode.
			if (result != null && result.get(RETURN_CODE) != null) {
				ReturnCodeInfo returnCode = new ReturnCodeInfo();
				returnCode.setReturnCode(String.valueOf(result.get(RETURN_CODE)));
				ReturnCodeStatisticManager.INSTANCE.addReturnCodeInfo(returnCode);
			}
		}
	}

	/**
	 * Throws when the address can't be reached or the reply's status is not 2xx.
	 */
	private static Result post(String url, ProxyContext context) throws IOException {
		HttpPost post = new HttpPost(url);
		// Each attachment becomes a header via String.valueOf. Because the map is read here,
		// entries added after initProxyContext are sent too.
		if (context.getAttachments() != null) {
			for (Map.Entry<String, Object> entry : context.getAttachments().entrySet()) {
				post.addHeader(entry.getKey(), String.valueOf(entry.getValue()));
			}
		}
		Object body = context.getBody();
		// An HttpEntity body is sent unchanged. Anything else is serialised to JSON, e.g. the
		// subscribe map becomes {"appId":…,"serviceName":…}.
		post.setEntity(body instanceof HttpEntity ? (HttpEntity) body
				: new StringEntity(JSON.toJSONString(body), ContentType.APPLICATION_JSON));
		logger.debug("invoke {} msgId={} url={}", context.getAliasName(), context.getMsgId(), url);
		CloseableHttpResponse response = HTTP_CLIENT.execute(post);
		try {
			int status = response.getStatusLine().getStatusCode();
			// The body is read before the status check so an error message can include it. A reply
			// without an entity gives "".
			String text = response.getEntity() == null ? ""
					: EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			if (status < 200 || status >= 300) {
				throw new ToudaRuntimeException("service " + context.getAliasName() + " at " + url
						+ " replied HTTP " + status + ": " + text);
			}
			return new Result(text);
		} finally {
			// Closing in finally releases the connection back to the shared client even when the
			// status check throws.
			response.close();
		}
	}
}
