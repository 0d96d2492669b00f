/*
 * A plain mutable holder with no validation; both fields stay null until set, and toString prints
 * both for logging.
 */
package com.pelbetix.touda.dfs.client;

/**
 * 文件存储信息：上传后文件服务返回的文件id与文件名
 */
public class FileStoreInfo {

	private String fileId;

	private String fileName;

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	@Override
	public String toString() {
		return "FileStoreInfo [fileId=" + fileId + ", fileName=" + fileName + "]";
	}
}
