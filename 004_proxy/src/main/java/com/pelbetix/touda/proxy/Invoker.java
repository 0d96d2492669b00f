package com.pelbetix.touda.proxy;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Strings;
import com.pelbetix.touda.common.ServiceConfig;
import com.pelbetix.touda.common.Version;
import com.pelbetix.touda.common.exception.ToudaRuntimeException;
import com.pelbetix.touda.proxy.api.Result;
import com.pelbetix.touda.proxy.util.ServiceHelper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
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
 * 服务调用：按别名找到服务配置，以HTTP POST调用服务
 */
public class Invoker {
	private static final Logger logger = LoggerFactory.getLogger(Invoker.class);

	private static final CloseableHttpClient HTTP_CLIENT = HttpClients.custom()
			.setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(5000).setSocketTimeout(60000).build())
			.build();

	private Invoker() {
	}

	/**
	 * The attachments map is kept by reference: entries added after this call are sent too.
	 */
	public static ProxyContext initProxyContext(String aliasName, Version version, Map<String, Object> attachments,
			Object callback, Object body, boolean async) {
		return new ProxyContext(UUID.randomUUID().toString().replace("-", ""), aliasName, version, attachments, body);
	}

	public static Result invoke(ProxyContext context) throws IOException {
		ServiceConfig config = ServiceHelper.getConfig(context.getAliasName());
		if (config == null) {
			throw new ToudaRuntimeException("service " + context.getAliasName() + " is not configured");
		}
		if (Strings.isNullOrEmpty(config.getTargetUrl())) {
			throw new ToudaRuntimeException("service " + context.getAliasName() + " (" + config.getFullName()
					+ ") has no target url");
		}
		return post(config.getTargetUrl(), context);
	}

	/**
	 * Throws when the address can't be reached or the reply's status is not 2xx.
	 */
	private static Result post(String url, ProxyContext context) throws IOException {
		HttpPost post = new HttpPost(url);
		if (context.getAttachments() != null) {
			for (Map.Entry<String, Object> entry : context.getAttachments().entrySet()) {
				post.addHeader(entry.getKey(), String.valueOf(entry.getValue()));
			}
		}
		Object body = context.getBody();
		post.setEntity(body instanceof HttpEntity ? (HttpEntity) body
				: new StringEntity(JSON.toJSONString(body), ContentType.APPLICATION_JSON));
		logger.debug("invoke {} msgId={} url={}", context.getAliasName(), context.getMsgId(), url);
		CloseableHttpResponse response = HTTP_CLIENT.execute(post);
		try {
			int status = response.getStatusLine().getStatusCode();
			String text = response.getEntity() == null ? ""
					: EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			if (status < 200 || status >= 300) {
				throw new ToudaRuntimeException("service " + context.getAliasName() + " at " + url
						+ " replied HTTP " + status + ": " + text);
			}
			return new Result(text);
		} finally {
			response.close();
		}
	}
}
