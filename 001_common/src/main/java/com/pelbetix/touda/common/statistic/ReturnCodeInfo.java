package com.pelbetix.touda.common.statistic;

/**
 * One reply's return code, passed to ReturnCodeStatisticManager.
 */
public class ReturnCodeInfo {
	private String returnCode;

	public String getReturnCode() {
		return returnCode;
	}

	public void setReturnCode(String returnCode) {
		this.returnCode = returnCode;
	}
}
