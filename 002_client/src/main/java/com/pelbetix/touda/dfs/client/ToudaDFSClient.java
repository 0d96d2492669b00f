/*
 * A singleton client for a distributed file service. Constructing it reads touda.file.direct and
 * touda.file.server.ip, then registers a ServiceConfig for each of the four service codes that has
 * none yet. The upload methods check the metadata and pass the work to uploadFile. uploadFile
 * sends a multipart body through Invoker and parses the returned storeInfo JSON into FileStoreInfo
 * objects. Binding, deleting and getShowUrl send appId and comma-joined file ids to their own
 * service codes and compare returnCode with "000000". The two download methods fetch whatever URL
 * getShowUrl returns.
 */
package com.pelbetix.touda.dfs.client;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.pelbetix.touda.common.ServiceConfig;
import com.pelbetix.touda.common.Version;
import com.pelbetix.touda.common.util.ConfigUtils;
import com.pelbetix.touda.common.util.NetUtils;
import com.pelbetix.touda.common.util.ValueUtil;
import com.pelbetix.touda.proxy.Invoker;
import com.pelbetix.touda.proxy.ProxyContext;
import com.pelbetix.touda.proxy.api.Result;
import com.pelbetix.touda.proxy.util.ServiceHelper;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.csource.common.NameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * dfs文件客户端管理类
 * <pre>
 * 服务说明：
 * 		-J_UPLOAD_001_0001 上传文件
 * 		-J_FILE_003_0001 上报，绑定文件
 * 		-J_FILE_003_0002 删除文件
 * 		-J_FILE_003_0003 获取访问url
 * 
 * 文件上传接口说明：
 * 1. 根据touda.properties配置{touda.file.direct}设置接入方式：
 * 	  1.1 {touda.file.direct} =1代表非直连接入；
 * 	  1.2 {touda.file.direct} =2代表直连进行接入。
 * 2. 直连接入时需配置touda.properties的{touda.file.server.ip}。
 * </pre> 
 *
 */
public class ToudaDFSClient {

	
	
	private static Logger logger = LoggerFactory.getLogger(ToudaDFSClient.class);
	
	/**1 非直连，2 直连*/
	public static final String TOUDA_FILE_DIRECT = "touda.file.direct";
	
	/**touda.file.direct=2时，上传分布式文件服务器ip*/
	public static final String TOUDA_FILE_SERVER_IP = "touda.file.server.ip";
	
	/**文件名*/
	public static final String FILE_NAME = "fileName";
	/**文件id*/
	public static final String FILE_ID = "fileId";
	/**文件ids*/
	public static final String FILE_IDS = "fileIds";
	/**业务字段及数据*/
	public static final String META_DATA = "metaData";
	/**应用号**/
	public static final String APP_ID = "appId";
	/**交易码**/
	public static final String BUSI_CODE = "busiCode";
	
	/**
	 * Key under which uploadFile stores the local host into the caller's metadata before
	 * serializing it.
	 */
	public static final String SOURCE_IP = "sourceIP";
	
	/**
	 * Key read either from the top level of a Result or from its JSON "Head" object in
	 * getReturnInfo.
	 */
	public static final String RETURN_CODE = "returnCode";
	
	public static final String RETURN_MSG = "returnMsg";
	
	/**
	 * Only this exact returnCode counts as success; an empty or different code is treated as
	 * failure everywhere.
	 */
	public static final String SUCCESS_CODE = "000000";
	
	/**
	 * Optional metadata key; when present, uploadFile copies its value into the proxy map passed
	 * to initProxyContext.
	 */
	public static final String MAX_FILE_SIZE = "maxFileSize";
    
    /** 文件上传配置加载路径**/
    public static String PACKAGE_INFO = ",com.pelbetix.touda.toudafile.servicecustom.";
    /** 非直连方式 */
	public static String CONNECT_NON_DIRECT = "1";
	/** 直连方式 */
	public static String CONNECT_DIRECT = "2";
	
	//文件上传
    public static final String SERVICE_UPLOAD_FILE = "J_UPLOAD_001_0001";
    
    //上报
    public static final String SERVICE_UPLOAD_FILE_STATUS = "J_FILE_003_0001";
    //删除文件
    public static final String SERVICE_UPLOAD_FILE_DEL = "J_FILE_003_0002";
    //获取显示url
    public static final String SERVICE_UPLOAD_FILE_DOWNLOAD = "J_FILE_003_0003";
    
    
    /**
     * Eager and created during class initialization, so the configs below are registered before
     * any instance method can run. If the constructor throws because the properties are bad, class
     * initialization fails with ExceptionInInitializerError, and every later use of the class
     * fails too.
     */
    public static ToudaDFSClient instance = new ToudaDFSClient();
    
    
    /**
     * The only constructor is private; callers go through getInstance or the static field.
     */
    private ToudaDFSClient() {
		
    	String direct = ConfigUtils.getProperty(TOUDA_FILE_DIRECT);
    	// Only "1" (non-direct) or "2" (direct) is accepted. A missing value or any other value
    	// stops construction.
    	if(StringUtils.isEmpty(direct)||(!CONNECT_DIRECT.equals(direct)&&!CONNECT_NON_DIRECT.equals(direct))){
    		throw new RuntimeException("{" + TOUDA_FILE_DIRECT+"} is error,set touda.properties {"+TOUDA_FILE_DIRECT+"} value to 1 or 2 ....");
    	}
    	//文件服务器ip
    	String serverIp = ValueUtil.getString(ConfigUtils.getProperty(TOUDA_FILE_SERVER_IP), "");
    	// Both URLs stay empty in non-direct mode, so the registered config strings then end in a
    	// bare trailing comma.
    	String upUrl = ""; 
    	String manageUrl = "";
    	
    	/** 直连情况下 拼接上传及管理地址 **/
		if (CONNECT_DIRECT.equals(direct)) {
            
			// Direct mode cannot build any URL without a host, so an empty server ip is fatal.
			if(StringUtils.isEmpty(serverIp)){
	    		throw new RuntimeException("{" + TOUDA_FILE_DIRECT+"}="+CONNECT_DIRECT+" , {"+TOUDA_FILE_SERVER_IP+"} can not empty,please check touda.properties ");
	    	}
			
            // The upload endpoint uses port 8078 and carries the upload service code in its path.
            // Management services share the base on port 8079, which getServiceProvider extends
            // per service.
            upUrl = new StringBuilder("http://").append(serverIp).append(":8078/upload/").append(SERVICE_UPLOAD_FILE).append("?encoding=utf-8").toString();
            manageUrl = new StringBuilder("http://").append(serverIp).append(":8079/file/").toString(); 
            
		}
		
        // A config already registered for the upload code is kept as is, so it overrides whatever
        // the properties would produce.
        ServiceConfig config = ServiceHelper.getConfig(SERVICE_UPLOAD_FILE);
        if (config == null) {
        	//touda.file.direct=1: 1,com.pelbetix.touda.toudafile.servicecustom.J_UPLOAD_001_0001,
        	//touda.file.direct=2: 2,com.pelbetix.touda.toudafile.servicecustom.J_UPLOAD_001_0001,http://{ip}:8078/upload/J_UPLOAD_001_0001?encoding=utf-8
            
        	String url = new StringBuilder(direct).append(PACKAGE_INFO).append(SERVICE_UPLOAD_FILE).append(",").append(upUrl).toString();
            config = new ServiceConfig(SERVICE_UPLOAD_FILE, url);
            ServiceHelper.setConfig(config);
        }
        
        // The bind, show-URL and delete services are registered the same way, using the shared
        // management base.
        getServiceProvider(direct,manageUrl,SERVICE_UPLOAD_FILE_STATUS);
        getServiceProvider(direct,manageUrl,SERVICE_UPLOAD_FILE_DOWNLOAD);
        getServiceProvider(direct,manageUrl,SERVICE_UPLOAD_FILE_DEL);
        
    }
    
    /**
     * Returns the single eager instance; no lazy creation or locking is involved.
     */
    public static ToudaDFSClient getInstance() {
		return instance;
	}  
	/**
	 * 获取服务provider
	 * @param direct
	 * @param manageUrl
	 * @param serviceName
	 */
	private static void getServiceProvider(String direct,String manageUrl,String serviceName){
		// Despite its name, this returns nothing: it only builds and registers a config when none
		// exists for serviceName.
		ServiceConfig manageconfig = ServiceHelper.getConfig(serviceName);
        if (manageconfig == null) {
        	String urlTemp = new StringBuilder(direct).append(PACKAGE_INFO).append(serviceName).append(",").append(manageUrl).toString();
        	//直连时在管理地址后追加服务名
        	if(CONNECT_DIRECT.equals(direct)){
        		// The manageUrl built by the constructor already ends with "/", so this only adds
        		// a slash for a base that lacks one.
        		urlTemp= urlTemp.endsWith("/")? urlTemp:new StringBuilder(urlTemp).append("/").toString();
        		urlTemp = new StringBuilder(urlTemp).append(serviceName).append("?encoding=utf-8").toString();
        	}
            manageconfig = new ServiceConfig(serviceName, urlTemp);
            ServiceHelper.setConfig(manageconfig);
        }

	}
    /**
	 * 文件上传
	 * @param fileName 需要上传的本地文件路径
	 * @param metaData  上传文件的详细信息
	 * */
	public FileStoreInfo uploadLocalFile(String fileName,Map<String,String> metaData) throws Exception{
		// Missing input is logged and answered with null instead of an exception, matching upload.
		if(StringUtils.isEmpty(fileName)||metaData==null||metaData.size()==0){
			logger.error("Uploading the fileName or metaData is empty and return ");
			return null;
		}
		 byte[] fileBuff = null;
		 // The whole file is read into memory. A missing or unreadable path throws an IOException
		 // to the caller.
		 fileBuff = FileUtils.readFileToByteArray(new File(fileName));
		 // Only the base name, without directories, becomes the uploaded part name.
		 String simpleFileName = FilenameUtils.getName(fileName);
		 return upload(simpleFileName,fileBuff,metaData);
	}
	
	/**
	 * 文件上传
	 * @param fileName 文件名字
	 * @param fileBuff
	 * @param metaData 文件的详细信息
	 * @return
	 * @throws Exception
	 */
	public FileStoreInfo upload(String fileName,byte[] fileBuff,Map<String,String> metaData) throws Exception{
		
		// fileBuff is not checked and must be non-null, because its length is logged next.
		if(StringUtils.isEmpty(fileName)||metaData==null||metaData.size()==0){
			logger.error("Uploading the fileName or metaData is empty and return ");
			return null;
		}
		logger.info("Ready Upload File Name: " + fileName + " File Length:" + fileBuff.length);

		// The metadata must carry busiCode; without it nothing is sent and null is returned.
		String transCode = metaData.get(BUSI_CODE);
		if(StringUtils.isEmpty(transCode)){
			logger.error("uploading the metaData {} is empty and return,please set Transport code... ",metaData);
			return null;
		}
		List<NameValuePair> names = new ArrayList<NameValuePair>();
		NameValuePair fileNameValue =new NameValuePair(FILE_NAME,fileName);
		if(metaData!=null&&metaData.size()>0){
			Set<Entry<String,String>> sets=metaData.entrySet();    
		   Iterator<Entry<String,String>> ob=sets.iterator();
		   while(ob.hasNext()){    
		       Entry<String,String> entry=ob.next();    
		       String key=entry.getKey();    
		       String value=entry.getValue();  
		       NameValuePair temp = new NameValuePair(key,value);
		       names.add(temp);
		   }
		   names.add(fileNameValue);
		}
		 List<FileStoreInfo> result = null;
		try {
			long startTime = System.currentTimeMillis();
			// Wrapping the single file in a one-entry map lets it share the multi-file path in
			// uploadFile.
			Map<String,byte[]> details = new HashMap<String,byte[]>();
			details.put(fileName, fileBuff);
			result = uploadFile(details,metaData);
			logger.info("upload_file time used:" + (System.currentTimeMillis() - startTime) + " ms");
			// uploadFile returns null when storeInfo is empty; here that becomes an exception. The
			// catch below logs it and rethrows it.
			if (result == null || result.size()==0) {
				logger.error("upload_file fail,need to check!");
				throw new RuntimeException("upload_file fail, fileId is empty,need to check!");
			}
		} catch (Exception e) {
			logger.error("upload file fail,need to check!",e);
			throw e;
		}		 
		// Only the first stored entry is returned, even if the server reports more.
		return result.get(0);
	}
	
	/**
	 * 多文件上传
	 * @param details 文件名字及文件内容
	 * @param metaData 文件的详细信息
	 * @return
	 * @throws Exception
	 */
	public List<FileStoreInfo> uploadMutliFiles(Map<String,byte[]> details,Map<String,String> metaData) throws Exception{
		
		// Null or empty files or metadata are logged and answered with null, with no request sent.
		if(details==null||details.size()==0||metaData==null||metaData.size()==0){
			logger.error("Uploading the fileNames or metaData is empty and return ");
			return null;
		}
		logger.info("Redeay upload File Names: " + details.keySet() + " metaData:" + metaData);

		String transCode = metaData.get(BUSI_CODE);
		if(StringUtils.isEmpty(transCode)){
			logger.error("uploading the metaData {} is empty and return,please set Transport code... ",metaData);
			return null;
		}
		List<NameValuePair> names = new ArrayList<NameValuePair>();
		String fileNames = Joiner.on(",").join(details.keySet());
		NameValuePair fileNameValue =new NameValuePair(FILE_NAME,fileNames);
		if(metaData!=null&&metaData.size()>0){
			Set<Entry<String,String>> sets=metaData.entrySet();    
		   Iterator<Entry<String,String>> ob=sets.iterator();
		   while(ob.hasNext()){    
		       Entry<String,String> entry=ob.next();    
		       String key=entry.getKey();    
		       String value=entry.getValue();  
		       NameValuePair temp = new NameValuePair(key,value);
		       names.add(temp);
		   }
		   names.add(fileNameValue);
		}
		
		List<FileStoreInfo> result = null;
		try {
			long startTime = System.currentTimeMillis();
			
			// Each map key becomes a multipart part name, so every file in one call has a distinct
			// name.
			result = uploadFile(details,metaData);
			logger.info("upload_file time used:" + (System.currentTimeMillis() - startTime) + " ms");
			if (result == null || result.size()==0) {
				logger.error("upload_file fail,need to check!");
				throw new RuntimeException("upload_file fail, fileId is empty,need to check!");
			}
		} catch (Exception e) {
			logger.error("upload file fail,need to check!",e);
			throw e;
		}		 
		// The list keeps the order of the server's storeInfo array, which is not tied to the
		// iteration order of details.
		return result;
	}

	/**
	 * 绑定一个文件
	 * @param dfsFileId
	 * @return
	 * @throws Exception
	 */
	public boolean bindingFile(String dfsFileId) throws Exception {
		// An empty id returns false without calling the service.
		if(StringUtils.isEmpty(dfsFileId)){
			return false;
		}
		List<String> list = new ArrayList<String>();
		list.add(dfsFileId);
		return bindingFiles(list);
	}
	
	/**
	 * 绑定多个文件
	 * @param dfsFileIds
	 * @return
	 * @throws Exception
	 */
	public boolean bindingFiles(List<String> dfsFileIds) throws Exception {
		// Only null is rejected. An empty list is joined to "" and still sent.
		if(dfsFileIds==null){
			return false;
		}
		Result result = null;
		String appId = ConfigUtils.getProperty("touda.app.id");
		logger.info("ready update  fileId count={} !",dfsFileIds.size());
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(ToudaDFSClient.APP_ID, appId);
		// Ids are sent as one comma-joined string, e.g. ["a","b"] becomes "a,b".
		map.put(ToudaDFSClient.FILE_ID, Joiner.on(",").join(dfsFileIds));
		// The parameter map goes in the same argument position where uploadFile passes its
		// multipart entity.
		ProxyContext context = Invoker.initProxyContext(ToudaDFSClient.SERVICE_UPLOAD_FILE_STATUS, Version.DefaultVersion, null, null, map,false);
		try {
			result = Invoker.invoke(context);
			if(result ==null){
				return false;
			}
			String returnCode = (String) result.get("returnCode");
			// A missing result or a non-success code yields false. Only exceptions thrown by
			// invoke reach the caller.
			if(StringUtils.isEmpty(returnCode)||!SUCCESS_CODE.equals(returnCode)){
				return false;
			}
			// The service reports the ids it acted on under the fileId key. An empty value still
			// counts as success.
			String fileIdsStr = result.get(ToudaDFSClient.FILE_ID,String.class);
			if(StringUtils.isEmpty(fileIdsStr)){
				logger.info("do not binding one,but invoke success!");
				return true;
			}
			// Example: "a, b" splits to [a, b] because each piece is trimmed.
			List<String> returnedFileIds = Splitter.on(",").trimResults().splitToList(fileIdsStr);
			logger.info("update  fileId count={} success!",returnedFileIds.size());
			// A count mismatch is only logged; the method still returns true.
			if(returnedFileIds!=null&&dfsFileIds.size()!=returnedFileIds.size()){
				logger.info("update  fileIds detail:{}",returnedFileIds);
			}
		} catch (Exception e) {
			logger.error("report  fileId fail,need to check!",dfsFileIds,e);
			throw e;
		}
		return true;
		
	}
	
	/**
	 * 下载一个文件
	 * @param dfsFileId
	 * @return
	 * @throws Exception 
	 */
	public byte[] download(String dfsFileId) throws Exception {
		// getShowUrl throws on an empty id and returns null on a failed call; the null is turned
		// into an exception here.
		String url = getShowUrl(dfsFileId);
		if(StringUtils.isEmpty(url)){
			throw new RuntimeException("can not get fileId's full url.");
		}
		byte[] result = null;
		URL source = new URL(url);
		// The stream is opened outside the try, so a failure to connect propagates without needing
		// a close.
		InputStream input = source.openStream();
		try {
			// The whole response body is buffered in memory.
			result = IOUtils.toByteArray(input);
		} catch (Exception e) {
			logger.error("download  fileId={} fail,need to check!",dfsFileId,e);
			throw e;
		} finally{
			IOUtils.closeQuietly(input);
		}
		
		return result;
	}
	
	/**
	 * 下载一个文件并写到本地
	 * @param localFileName
	 * @param dfsFileId
	 * @throws Exception 
	 */
	public void downloadAndWriteLocal(String localFileName,String dfsFileId) throws Exception {
		String url = getShowUrl(dfsFileId);
		if(StringUtils.isEmpty(url)){
			throw new RuntimeException("can not get fileId's full url.");
		}
		
		// Commons IO creates missing parent directories and overwrites an existing file at
		// localFileName.
		FileUtils.copyURLToFile(new URL(url),new File(localFileName));
	}
	
	/**
	 * 获取展示层的url
	 * @param dfsFileId
	 * @return
	 * @throws Exception 
	 */
	public String getShowUrl(String dfsFileId) throws Exception{
		// Unlike the bind and delete methods, an empty id throws here instead of returning false.
		if(StringUtils.isEmpty(dfsFileId)){
			throw new RuntimeException("fileId cant not empty");
		}
		Result result = null;
		String appId = ConfigUtils.getProperty("touda.app.id");
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(ToudaDFSClient.APP_ID, appId);
		map.put(ToudaDFSClient.FILE_ID, dfsFileId);
		ProxyContext context = Invoker.initProxyContext(ToudaDFSClient.SERVICE_UPLOAD_FILE_DOWNLOAD, Version.DefaultVersion, null, null, map,false);
		try {
			result = Invoker.invoke(context);
			// A missing result or a non-success code gives null, and both download methods turn
			// that null into an exception.
			if(result ==null){
				return null;
			}
			String returnCode = (String) result.get("returnCode");
			if(StringUtils.isEmpty(returnCode)||!SUCCESS_CODE.equals(returnCode)){
				return null;
			}
			// The service returns the URL under the fileId key, not under a separate URL key.
			String resultUrl = result.get(ToudaDFSClient.FILE_ID,String.class);
			if(StringUtils.isEmpty(resultUrl)){
				logger.info("can not get showUrl,but invoke success!");
				// An empty URL despite success is an error. The catch below logs it and rethrows
				// it with everything else.
				throw new RuntimeException("fileId cant not empty");
			}
			return resultUrl;
		} catch (Exception e) {
			logger.error("delele  fileId={} fail,need to check!",dfsFileId,e);
			throw e;
		}
	}
	
	/**
	 * 删除一个文件
	 * @param dfsFileId
	 * @throws Exception
	 */
	public boolean deleteFile(String dfsFileId) throws Exception{
		// An empty id returns false without calling the service.
		if(StringUtils.isEmpty(dfsFileId)){
			return false;
		}
		List<String> list = new ArrayList<String>();
		list.add(dfsFileId);
		return deleteFiles(list);
	}
	
	/**
	 * 删除多个文件
	 * @param dfsFileIds
	 * @return
	 * @throws Exception 
	 */
	public boolean deleteFiles(List<String> dfsFileIds) throws Exception{
		// Same contract as bindingFiles: only null is rejected, and an empty list is still sent as
		// "".
		if(dfsFileIds==null){
			return false;
		}
		Result result = null;
		String appId = ConfigUtils.getProperty("touda.app.id");
		logger.info("ready update  fileId count={} !",dfsFileIds.size());
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(ToudaDFSClient.APP_ID, appId);
		// Ids are comma-joined exactly as in bindingFiles.
		map.put(ToudaDFSClient.FILE_ID, Joiner.on(",").join(dfsFileIds));
		ProxyContext context = Invoker.initProxyContext(ToudaDFSClient.SERVICE_UPLOAD_FILE_DEL, Version.DefaultVersion, null, null, map,false);
		try {
			result = Invoker.invoke(context);
			if(result ==null){
				return false;
			}
			String returnCode = (String) result.get("returnCode");
			if(StringUtils.isEmpty(returnCode)||!SUCCESS_CODE.equals(returnCode)){
				return false;
			}
			// The deleted ids are reported under fileId. An empty value still means the call
			// succeeded.
			String fileIdsStr = result.get(ToudaDFSClient.FILE_ID,String.class);
			if(StringUtils.isEmpty(fileIdsStr)){
				logger.info("do not delele one,but invoke success!");
				return true;
			}
			List<String> returnedFileIds = Splitter.on(",").trimResults().splitToList(fileIdsStr);
			logger.info("delele  fileId count={} success!",returnedFileIds.size());
			// A count mismatch is only logged and does not change the true result.
			if(returnedFileIds!=null&&dfsFileIds.size()!=returnedFileIds.size()){
				logger.info("delele  fileIds detail:{}",returnedFileIds);
			}
		} catch (Exception e) {
			logger.error("delele  fileIds={} fail,need to check!",dfsFileIds,e);
			throw e;
		}
		return true;
	}
	 
	/**
	  * 上传文件到DFS
	  * 
	  * @param details  文件名称及文件内容
	  * @param metaInfo  自定义元数据信息
	  * @return
	  * @throws UnsupportedEncodingException
	  */
	private List<FileStoreInfo> uploadFile(Map<String,byte[]> details,Map<String, String> metaInfo) throws UnsupportedEncodingException {
		// Builds one multipart request: a binary part for each file and a JSON text part for the
		// metadata.
		MultipartEntityBuilder multipartEntity = MultipartEntityBuilder.create();
		// UTF-8 makes non-ASCII file names in part headers encode consistently.
		multipartEntity.setCharset(Charset.forName("UTF-8"));
			// The map key is used both as the part name and as the file name of its binary part.
			for(String key:details.keySet()) {
				byte[] temp = details.get(key);
				/** 文件名称 **/
				multipartEntity.addBinaryBody(key, temp,
						ContentType.APPLICATION_OCTET_STREAM, new String(
								key.getBytes("UTF-8"), "UTF-8"));
			}


		multipartEntity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);	
		// This writes appId and sourceIP into the caller's own metadata map, so the caller sees
		// these keys afterwards. They must be added before the JSON serialization below so that
		// they are included in it.
		metaInfo.put(ToudaDFSClient.APP_ID, ConfigUtils.getProperty("touda.app.id"));
		metaInfo.put(ToudaDFSClient.SOURCE_IP, NetUtils.getLocalHost());
		multipartEntity.addTextBody(META_DATA, JSON.toJSONString(metaInfo), ContentType.APPLICATION_JSON);/** 元数据信息 **/
		
		HttpEntity httpEntity = multipartEntity.build();
		
		Map<String,Object> map = new HashMap<String, Object>();
		// maxFileSize travels in the proxy map alongside the entity, not only inside the metadata
		// JSON.
		String size = metaInfo.get(MAX_FILE_SIZE);
		if(!StringUtils.isEmpty(size)){
			map.put(ToudaDFSClient.MAX_FILE_SIZE, size);
		}
		ProxyContext context = Invoker.initProxyContext(ToudaDFSClient.SERVICE_UPLOAD_FILE, Version.DefaultVersion, map, null, httpEntity,false);
		// fileMsgId and metaData are added after the context is created, into the same map object
		// that was passed to it.
		String msgId = context.getMsgId();
		map.put("fileMsgId", msgId);
		
		map.put("metaData", metaInfo);
		
		Result result = null;
		String storeInfo = null;
		Map<String,String> returnInfo = new HashMap<String, String>();
		try {
			// If invoke returns null, result.get throws, and the catch reports a generic failure.
			result = Invoker.invoke(context);
			storeInfo = (String) result.get("storeInfo");
			returnInfo = getReturnInfo(result);
		} catch (Exception e) {
			StringBuffer sb = new StringBuffer("文件上传异常，上传文件信息：");
			sb.append(JSON.toJSONString(metaInfo));
			// When a result exists, the exception carries the server's returnMsg. Otherwise the
			// metadata JSON is logged and a generic exception is thrown.
			if(result!=null){
				sb.append(",").append(RETURN_CODE).append("=").append(returnInfo.get(RETURN_CODE));
				sb.append(",").append(RETURN_MSG).append("=").append(returnInfo.get(RETURN_MSG));
				throw new RuntimeException("upload file fail returnMsg="+returnInfo.get(RETURN_MSG)+",need to check!", e);
			}
			logger.error(sb.toString(), e);
			throw new RuntimeException("upload file fail ,need to check!");
		}

		String returnCode = returnInfo.get(RETURN_CODE);
		// Unlike the bind and delete methods, a non-success code here throws instead of returning
		// a flag.
		if(StringUtils.isEmpty(returnCode)||!SUCCESS_CODE.equals(returnCode)){
			logger.error("upload file fail returnMsg={},need to check!",returnInfo.get(RETURN_MSG));
			throw new RuntimeException("upload file fail returnMsg="+returnInfo.get(RETURN_MSG)+",need to check!");
		}
		
		// An empty storeInfo gives null, which both public upload methods treat as a failure.
		if(StringUtils.isEmpty(storeInfo)){
			return null;
		}
		// storeInfo is expected to be a JSON array, one element per stored file.
		return JSON.parseArray(storeInfo, FileStoreInfo.class);
	}

	/**
	 * 获取参数信息
	 * @param result
	 * @return
	 */
	public Map<String,String> getReturnInfo(Result result){
		// An empty response yields an empty map, and uploadFile then reads a null returnCode as
		// failure.
		Map<String, String> map = new HashMap<String, String>();
		Object returnMsg = result.get(RETURN_MSG);
		Object returnCode = result.get(RETURN_CODE);
		Object response = result.get();
		if(response==null||StringUtils.isEmpty(response.toString())){
			return map;
		}
		// Top-level returnMsg and returnCode are used only when both are present; otherwise the
		// raw response is parsed.
		if(returnMsg!=null&&returnCode!=null){
			map.put(RETURN_MSG, returnMsg.toString()); 
			map.put(RETURN_CODE, returnCode.toString()); 
			return map;
		}else{
			// Example: a response of {"Head":{"returnCode":"000000","returnMsg":"ok"}} yields a
			// map with those two entries. A response that is not JSON makes parseObject throw, and
			// uploadFile catches that.
			JSONObject json = JSON.parseObject(response.toString());
			Object head =  json.get("Head");
			if(head ==null ||StringUtils.isEmpty(head.toString())){
				return map;
			}
			return JSON.parseObject(head.toString(), Map.class);
		}
		
	}
}
