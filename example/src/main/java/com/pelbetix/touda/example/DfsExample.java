/*
 * Runs each ToudaDFSClient operation once under busi code EXAMPLE01. It uploads the local file
 * args[0] and two in-memory arrays, then binds all three ids and asks for a show URL of the first
 * array upload. It downloads the second into memory, writes the local upload's content to args[1],
 * and finally deletes all three. Both arguments are required, since args[0] and args[1] are read
 * without checks.
 */
package com.pelbetix.touda.example;

import com.pelbetix.touda.dfs.client.FileStoreInfo;
import com.pelbetix.touda.dfs.client.ToudaDFSClient;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Uploads a local file and two byte arrays, binds them, gets a show URL, downloads to a local file
 * and deletes them. Arguments: the local file to upload, the file to download to.
 */
public class DfsExample {

	public static void main(String[] args) throws Exception {
		ToudaDFSClient client = ToudaDFSClient.getInstance();
		Map<String, String> meta = new HashMap<String, String>();
		meta.put(ToudaDFSClient.BUSI_CODE, "EXAMPLE01");

		FileStoreInfo local = client.uploadLocalFile(args[0], meta);
		System.out.println("uploadLocalFile: " + local);
		// A LinkedHashMap keeps first.txt ahead of second.txt when iterated.
		Map<String, byte[]> arrays = new LinkedHashMap<String, byte[]>();
		arrays.put("first.txt", "first array".getBytes(StandardCharsets.UTF_8));
		arrays.put("second.txt", "second array".getBytes(StandardCharsets.UTF_8));
		List<FileStoreInfo> uploaded = client.uploadMutliFiles(arrays, meta);
		System.out.println("uploadMutliFiles: " + uploaded);

		// Collects the local file's id followed by each array upload's id, so bind and delete
		// cover all three.
		List<String> ids = new ArrayList<String>();
		ids.add(local.getFileId());
		for (FileStoreInfo info : uploaded) {
			ids.add(info.getFileId());
		}
		System.out.println("bindingFiles: " + client.bindingFiles(ids));
		System.out.println("getShowUrl: " + client.getShowUrl(uploaded.get(0).getFileId()));
		// Fetches the second array upload's bytes into memory and prints them decoded as UTF-8.
		System.out.println("download: " + new String(client.download(uploaded.get(1).getFileId()), StandardCharsets.UTF_8));
		// Writes the first, locally uploaded file's content to the path in args[1].
		client.downloadAndWriteLocal(args[1], local.getFileId());
		System.out.println("downloadAndWriteLocal: " + args[1]);
		System.out.println("deleteFiles: " + client.deleteFiles(ids));
	}
}
