/*
 * Reads a service-description JSON from an environment variable once, when the class is
 * initialized, and flattens it into VCAP_ENV, a map from service name to that service's credential
 * key/value strings. loadVCapProperties walks three levels: top-level entries whose values are
 * arrays, the service objects in each array, and each service's credentials object. The lookup
 * methods only read this shared map, returning a default or an empty result when a name or key is
 * missing. The two cluster helpers turn one stored credential into a set of node strings.
 */
package com.pelbetix.touda.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.pelbetix.touda.common.Constants;

import java.util.HashSet;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 加载Paas环境属性，供应用获取PAAS环境属性使用
 *
 */
public class ConfigPaasUtils {
	
	    private final static  Logger logger = LoggerFactory.getLogger(ConfigPaasUtils.class);
	    
		/**
		 * Service name mapped to a map of credential key to string value; filled by
		 * loadVCapProperties during class initialization and read by every lookup method.
		 */
		public static Map<String, ConcurrentHashMap<String, String>> VCAP_ENV = new ConcurrentHashMap<String, ConcurrentHashMap<String, String>>();

		/**
		 * Becomes true once a load has finished or the variable was found empty; stays false if
		 * parsing throws part way through.
		 */
		private volatile static AtomicBoolean LOAD_FLAG = new AtomicBoolean(false);
		
		static {
	        // Runs at class initialization; a JSON parse error here leaves the static initializer,
	        // so the class fails with ExceptionInInitializerError.
	        getProperties();
	    }
		
		
	    /**
	     * Loads under the class lock when the flag is still false, then returns the shared map.
	     */
	    private static Map<String, ConcurrentHashMap<String, String>> getProperties() {
	        if (!LOAD_FLAG.get()) {
	            synchronized (ConfigPaasUtils.class) {
	            	logger.info("Begin Load PAAS Env {VCAP_SERVICES} ...");
	                loadVCapProperties();  
	                logger.info("End Load PAAS Env {VCAP_SERVICES} Success,Detail:{}",VCAP_ENV.keySet());
	            }
	        } 	        
	        return VCAP_ENV;
	    }
	    
	    
	    @SuppressWarnings("unchecked")
		private static void loadVCapProperties() {
	    	   
	        // Same variable whose raw text loadVCAPEnv returns.
	        String vcapServices = System.getenv(Constants.TOUDA_PAAS_ENV_VCAP_SERVICES);
	        
	        if(StringUtils.isEmpty(vcapServices)) {
	        	
	        	// A missing or empty variable counts as loaded and leaves VCAP_ENV empty, so
	        	// lookups fall back to their defaults.
	        	LOAD_FLAG.set(true);	        	
               
	            return;
	        }

	        JSONObject jsonObject = JSON.parseObject(vcapServices);
	        
	        Set<Map.Entry<String, Object>> sets = jsonObject.entrySet();

	        Iterator<Map.Entry<String, Object>> entryIterator = sets.iterator();

	        while (entryIterator.hasNext()) {
	        	
	            Map.Entry<String, Object> entry = entryIterator.next();

	            logger.info("PAAS ENV VCAP_SERVICES Name:{}",entry.getKey());            
	            
	            // Each top-level value is turned back into text and parsed again as a JSON array;
	            // empty text skips that entry.
	            String temp = entry.getValue().toString();
	            
	            if(StringUtils.isEmpty(temp)){ continue; }
	            
	            JSONArray array = JSON.parseArray(temp);

	    		ListIterator<Object> subServices=array.listIterator();
	    		
	    		while(subServices.hasNext()){ 
	    			
	    			 Object subService =subServices.next();
	    			 
	                // Each array element is parsed again from its string form, and an element that
	                // yields null is skipped.
	                JSONObject subJsonObject = JSON.parseObject(subService.toString());
	              
	                if(null == subJsonObject){ continue; }
	                
	                logger.info("PAAS ENV VCAP_SERVICES Sub Key:{}",subJsonObject.get(Constants.TOUDA_PAAS_ENV_VCAP_SERVICES_SUB_NAME));
	                
	                
	                // The name field becomes the outer key, and the credentials field's text is
	                // parsed as an object of key/value pairs.
	                String name = subJsonObject.get(Constants.TOUDA_PAAS_ENV_VCAP_SERVICES_SUB_NAME).toString();

	                String subTemp = subJsonObject.get(Constants.TOUDA_PAAS_ENV_VCAP_SERVICES_SUB_CRE).toString();

	                if(StringUtils.isEmpty(subTemp)){ continue; }

	                JSONObject detail = JSON.parseObject(subTemp);

	                Set<Map.Entry<String, Object>> subSets = detail.entrySet();

	                Iterator<Map.Entry<String, Object>> subDetail = subSets.iterator();
	                  
	                while (subDetail.hasNext()) {

	                	Map.Entry<String, Object> finalDetail = subDetail.next();

	                	String finalKey = finalDetail.getKey();
	                	
	                	// Every credential value is stored as its toString form, so a nested array
	                	// stays as JSON text that getJedisClusterInfoForMultiStr parses later.
	                	String finalValue = finalDetail.getValue().toString();

	                	// Services with the same name share one inner map: entries named "c" with
	                	// credentials {a:1} and then {a:2,b:3} end as c → {a:2,b:3}, because later
	                	// puts overwrite.
	                	if(VCAP_ENV.containsKey(name)) {

	                        Map<String, String> subMap = VCAP_ENV.get(name);

	                        subMap.put(finalKey,finalValue);

	                        continue;
	                    }
	                	

	                    ConcurrentHashMap<String, String> subMap = new ConcurrentHashMap<String, String>();

	                    subMap.put(finalKey,finalValue);

	                    VCAP_ENV.put(name, subMap);  
	               }	                
	    		}
	    	}        
	        
	        // Set only after every entry has been processed.
	        LOAD_FLAG.set(true);
	    }
	    
	    
	    /**
	     * 直接加载VCAP_SERVICES 系统环境变量，但只支持一层解析，即返回值仅为一层JSON，
	     * 推荐使用
	     * #getVCAPProperty(String, String, String)
	     * @return 直接返回一层，由用户实现后面的解析
	     */
	    public static String loadVCAPEnv() {
	    	
	    	// Raw variable text with no parsing; null when the variable is not set.
	    	return System.getenv(Constants.TOUDA_PAAS_ENV_VCAP_SERVICES);
	    }
	    
		/**
		 * 参考PAAS平台动态环境变量，加载PAAS方式运行时，返回 name=[credentials：value=key]
		 * @param name 只取第一个，name栏位值，资源的名称，本方法支持对name和credentials加载到内存Map，直接获取credentials里面的key
		 * @param key credentials JSON里的key
		 * @return 默认返回空字符串 , 当无法获取时，返回 ""
		 */
		public static String getVCAPProperty(String name,String key) {
			
			// Same lookup as the three-argument form, with an empty string as the default.
			return getVCAPProperty(name, key,"");
		}
	    
		/**
		 * 加载PAAS方式运行时，返回 name=[credentials：value=key]，直接获取key的值；若取不到，返回默认值夫
		 * @param name 只取第一个，name栏位值，资源的名称，本方法支持对name和credentials加载到内存Map，直接获取credentials里面的key
		 * @param key credentials JSON里的key
		 * @param defaultValue 当无法获取的默认值
		 * @return 默认返回空字符串 , 当无法获取时，返回 defaultValue
		 */
		public static String getVCAPProperty(String name,String key,String defaultValue) {
			
			// The default is returned for an empty name or key, an unknown name, a missing key, or
			// an empty stored value.
			if(StringUtils.isEmpty(name) || StringUtils.isEmpty(key)){ return defaultValue; }
			
			if(!VCAP_ENV.containsKey(name)){ return defaultValue; }
			
			ConcurrentHashMap<String, String> map = VCAP_ENV.get(name);
			
			if(!map.containsKey(key)){ return defaultValue; }
			
			String value = map.get(key);
			
			if(StringUtils.isEmpty(value)){ return defaultValue; }
			
			return value;
		}
		
		/**
		 * 参考PAAS平台动态环境变量，如果通过只取第一个子name往往无法满足要求(public_ip,private_ip,manage_ip)
		 * @param name name栏位值，资源的名称，本方法支持对name和credentials加载到内存Map，直接获取credentials里面的key
		 * @return  当无法获取时，返回 null
		 */
		public static Map<String, String> getVCAPPropertyMap(String name) {
			
			if(StringUtils.isEmpty(name)){ return null; }
			
			if(!VCAP_ENV.containsKey(name)){ return null; }
			
			// Returns the stored inner map itself, not a copy, so puts on it change what later
			// getVCAPProperty calls see.
			return VCAP_ENV.get(name);
		}
		
		/**
		 * 参考REDIS、Cacahe 集群 的节点信息
		 * @param name  name栏位值，资源的名称，本方法支持对name和credentials加载到内存Map，直接获取credentials里面的key
		 * @return  当无法获取时，返回空集合
		 */
		public static Set<String> getJedisClusterInfoForMultiStr(String name) {
             
			// Stored in a HashSet, so duplicate nodes collapse into one and their order is not
			// kept.
			Set<String> result = new HashSet<String>();
			
             // The credential text here must be a JSON array of objects, each with a host field
             // and a port field.
             String text = getVCAPProperty(name,Constants.TOUDA_PAAS_ENV_VCAP_SERVICES_CLUSTER);
             
             if(StringUtils.isEmpty(text)){ return result; }
             
             JSONArray array = JSON.parseArray(text);

     		 ListIterator<Object> list =array.listIterator();

     		while(list.hasNext()){ 
     			Object ov = list.next();
     			
                JSONObject subJsonObject = JSON.parseObject(ov.toString());
                
                if(null == subJsonObject){  continue; }
                
                String host=subJsonObject.get(Constants.TOUDA_PAAS_ENV_VCAP_SERVICES_CLUSTER_HOST).toString();
                String port=subJsonObject.get(Constants.TOUDA_PAAS_ENV_VCAP_SERVICES_CLUSTER_PORT).toString();
                 
                // Each node becomes host, separator constant, port; an array of two nodes gives
                // two such strings.
                result.add(host+Constants.TOUDA_PAAS_ENV_VCAP_SERVICES_SPLIT_CHAR+port);
                
     		}
     		return result;
         }
		/**
		 * 读取 redis.address 并按逗号拆分为集群节点集合
		 * @param name name栏位值，资源的名称
		 * @return 当无法获取时，返回空集合
		 */
		public static Set<String> getJedisClusterInfo(String name) {
             
			Set<String> result = new HashSet<String>();
			
             // Reads the literal credential key "redis.address" of the named service.
             String text = getVCAPProperty(name,"redis.address");
             
             logger.info("Get touda paas env vcap serivces cluster info " + text);
             
             
             if(StringUtils.isEmpty(text)){ return result; }
             
           
             
             // Pieces are added exactly as split, with no trimming of spaces.
             String[] splits=text.split(Constants.TOUDA_PAAS_ENV_VCAP_SERVICES_SPLIT_CHAR_COMMA);
             for(String str :splits){
            	 
            	 result.add(str); 
             }
            
              
     		            

     		return result;
         }
		
		/**
		 * Private so the class is used only through its static methods.
		 */
		private ConfigPaasUtils(){ 
			
			
		}	
     
}
