/*
 * Runs the DFS client against a local file server, started once per class over a fresh folder
 * under target. The main test walks one life cycle: single, multi-file and local-file uploads,
 * binding, the show URL, and download to memory and to disk. It ends with delete, after which the
 * show URL is null. The error test checks that uploads with no business code or no files return
 * null, that a size limit in the metadata throws, that unknown ids fail, and how a result's Head
 * is read.
 */
package com.pelbetix.touda.dfs.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelbetix.touda.proxy.api.Result;
import com.pelbetix.touda.stubs.DfsFileServerStub;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The client against the DFS file server stand-in, in the mode its touda.properties sets.
 */
public class ToudaDFSClientTest {

	/**
	 * nanoTime in the name gives each run its own folder, so files from earlier runs cannot
	 * interfere.
	 */
	private static final File FOLDER = new File("target/dfs-" + System.nanoTime());
	private static DfsFileServerStub server;
	private final ToudaDFSClient client = ToudaDFSClient.getInstance();

	@BeforeClass
	public static void startServer() throws Exception {
		server = new DfsFileServerStub(FOLDER);
		server.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/**
	 * Metadata with the business code that uploads require; without it, upload returns null, as
	 * errorPaths shows.
	 */
	static Map<String, String> meta() {
		Map<String, String> meta = new HashMap<String, String>();
		meta.put(ToudaDFSClient.BUSI_CODE, "B001");
		return meta;
	}

	@Test
	public void uploadBindShowDownloadDelete() throws Exception {
		byte[] bytes = "hello dfs".getBytes(StandardCharsets.UTF_8);
		// A non-ASCII file name checks that the name survives the upload unchanged.
		FileStoreInfo one = client.upload("\u6587\u4ef6.txt", bytes, meta());
		assertEquals("\u6587\u4ef6.txt", one.getFileName());

		Map<String, byte[]> details = new LinkedHashMap<String, byte[]>();
		details.put("a.bin", new byte[] { 1, 2, 3 });
		details.put("b.bin", new byte[] { 4 });
		List<FileStoreInfo> many = client.uploadMutliFiles(details, meta());
		assertEquals(2, many.size());

		File local = new File(FOLDER, "local.txt");
		Files.write(local.toPath(), "from disk".getBytes(StandardCharsets.UTF_8));
		// The stored name is the file's base name, not the path that was passed.
		FileStoreInfo fromDisk = client.uploadLocalFile(local.getPath(), meta());
		assertEquals("local.txt", fromDisk.getFileName());

		List<String> ids = Arrays.asList(one.getFileId(), many.get(0).getFileId(), many.get(1).getFileId());
		assertTrue(client.bindingFiles(ids));
		assertTrue(client.bindingFile(fromDisk.getFileId()));

		assertTrue(client.getShowUrl(one.getFileId()).startsWith("http://127.0.0.1:"));
		assertArrayEquals(bytes, client.download(one.getFileId()));
		File copy = new File(FOLDER, "copy.txt");
		client.downloadAndWriteLocal(copy.getPath(), fromDisk.getFileId());
		assertEquals("from disk", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));

		assertTrue(client.deleteFiles(ids));
		assertTrue(client.deleteFile(fromDisk.getFileId()));
		// After deletion the show URL is null rather than an error; only an empty id throws.
		assertNull(client.getShowUrl(one.getFileId()));
	}

	@Test
	public void errorPaths() throws Exception {
		assertNull(client.upload("x.txt", new byte[1], new HashMap<String, String>()));
		Map<String, String> noBusiCode = new HashMap<String, String>();
		noBusiCode.put("other", "1");
		assertNull(client.upload("x.txt", new byte[1], noBusiCode));
		assertNull(client.uploadMutliFiles(new HashMap<String, byte[]>(), meta()));

		Map<String, String> limited = meta();
		// A maxFileSize of 2 makes a 3-byte upload throw, with a message naming the limit, instead
		// of returning null.
		limited.put(ToudaDFSClient.MAX_FILE_SIZE, "2");
		try {
			client.upload("big.txt", new byte[3], limited);
			fail();
		} catch (RuntimeException expected) {
			assertTrue(expected.getMessage().contains("maxFileSize"));
		}
		try {
			client.getShowUrl("");
			fail();
		} catch (RuntimeException expected) {
		}
		try {
			client.download("unknown");
			fail();
		} catch (RuntimeException expected) {
		}
		// Binding or deleting an unknown id returns false, while downloading one throws.
		assertFalse(client.bindingFile("unknown"));
		assertFalse(client.deleteFiles(Arrays.asList("unknown")));

		// returnCode and returnMsg are taken from the Head object; an empty result body gives an
		// empty map.
		Map<String, String> head = client.getReturnInfo(new Result("{\"Head\":{\"returnCode\":\"900001\",\"returnMsg\":\"busy\"}}"));
		assertEquals("900001", head.get(ToudaDFSClient.RETURN_CODE));
		assertEquals("busy", head.get(ToudaDFSClient.RETURN_MSG));
		assertTrue(client.getReturnInfo(new Result("")).isEmpty());
	}
}
