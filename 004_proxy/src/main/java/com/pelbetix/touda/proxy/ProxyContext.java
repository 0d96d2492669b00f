/*
 * Holds one call's message id, service alias, attachments and body. Invoker.initProxyContext
 * builds it, and invoke and post read it. The fields are final, but attachments is the caller's
 * own map, so later changes to it are still seen. The body is either an HttpEntity sent as is or
 * an object serialised to JSON.
 */
package com.pelbetix.touda.proxy;

import java.util.Map;

/**
 * One call: the service alias, the attachments sent as headers and the body.
 */
public class ProxyContext {

	private final String msgId;
	private final String aliasName;
	private final Map<String, Object> attachments;
	private final Object body;

	public ProxyContext(String msgId, String aliasName, Map<String, Object> attachments, Object body) {
		this.msgId = msgId;
		this.aliasName = aliasName;
		this.attachments = attachments;
		this.body = body;
	}

	public String getMsgId() {
		return msgId;
	}

	public String getAliasName() {
		return aliasName;
	}

	public Map<String, Object> getAttachments() {
		return attachments;
	}

	public Object getBody() {
		return body;
	}
}
