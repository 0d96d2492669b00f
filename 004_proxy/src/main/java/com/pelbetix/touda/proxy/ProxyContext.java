package com.pelbetix.touda.proxy;

import com.pelbetix.touda.common.Version;

import java.util.Map;

/**
 * One call: the service alias, its version, the attachments sent as headers and the body.
 */
public class ProxyContext {

	private final String msgId;
	private final String aliasName;
	private final Version version;
	private final Map<String, Object> attachments;
	private final Object body;

	public ProxyContext(String msgId, String aliasName, Version version, Map<String, Object> attachments, Object body) {
		this.msgId = msgId;
		this.aliasName = aliasName;
		this.version = version;
		this.attachments = attachments;
		this.body = body;
	}

	public String getMsgId() {
		return msgId;
	}

	public String getAliasName() {
		return aliasName;
	}

	public Version getVersion() {
		return version;
	}

	public Map<String, Object> getAttachments() {
		return attachments;
	}

	public Object getBody() {
		return body;
	}
}
