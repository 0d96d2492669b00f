/*
 * Filters a service's provider URL list before it is called. It does this either through a pair of
 * configured JavaScript functions or by matching each provider's env parameter to the local
 * environment. The static block loads the route switch and the two scripts into appRouteInfo, and
 * ENVFLAG, APPID and IP supply the script inputs; the single instance holds one script engine.
 * getAppTargetUrl runs the prefix script through processBooleanFun, passes its boolean and a
 * string of provider addresses to the suffix script through processStrFun, and keeps the providers
 * at the positions that script returns. Any exception in that method returns the unfiltered list.
 */
package com.pelbetix.touda.common;

import com.google.common.collect.Maps;
import com.pelbetix.touda.common.util.ConfigUtils;
import com.pelbetix.touda.common.util.JSONUtil;
import com.pelbetix.touda.common.util.NetUtils;
import com.pelbetix.touda.common.util.ValueUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * APP维级别路由功能拆分的管理类 黑匣子实现路由
 */
public class AppRouteManager {
	private static final Logger logger = LoggerFactory.getLogger(AppRouteManager.class);
	// 环境参数
	private static String ENVFLAG = ConfigUtils.getProperty("touda.app.env");
	// APPID参数
	private static String APPID = ConfigUtils.getProperty("touda.app.id");
	// IP参数
	private static String IP = NetUtils.getLocalAddress().getHostAddress();
	
	private ScriptEngineManager manager = null;
	private ScriptEngine engine = null;
	// app路由的开关、前置后置脚本信息
	public static Map<String,String> appRouteInfo =  Maps.newConcurrentMap();
	// 单实例
	public static AppRouteManager INSTANCE = new AppRouteManager();
	
	static{
		// A value of "-1", the default, turns the script route off; a blank prefix or suffix
		// script also sends getAppTargetUrl to the env-matching branch.
		appRouteInfo.put("touda.app.route.index",ConfigUtils.getProperty("touda.app.route.index","-1"));
		appRouteInfo.put("T_preScript",ConfigUtils.getProperty("T_preScript",""));
		appRouteInfo.put("T_sufScript",ConfigUtils.getProperty("T_sufScript",""));
	}
	
	/**
	 * If no engine can be obtained, engine stays null (or the exception is logged), and
	 * checkEngine then makes every script call return false or an empty string.
	 */
	private AppRouteManager(){
		long beginTime = System.currentTimeMillis();
		logger.info("Begin get javascript engine ");
		try{
			this.manager = new ScriptEngineManager();
			this.engine = manager.getEngineByName("javascript");
		}catch(Exception e){
			logger.error("AppRouteManager init error:",e);
		}
		logger.info("End get javascript engine , all time is :" + (System.currentTimeMillis() - beginTime));
	}
	/**
	 * 获取路由规则过滤后的目标节点列表
	 * @param serRouteFlag 服务路由开关
	 * @param serviceName 服务名
	 * @param urlList 目标服务列表
	 * @return
	 */
	public List<URL> getAppTargetUrl(String serRouteFlag,String serviceName,List<URL> urlList){
		List<URL> resList = new ArrayList<URL>();
		// 服务路由开关不为"0"时不做过滤
		if(!"0".equals(serRouteFlag)){
			// Any flag other than "0", null included, returns the input list itself, unfiltered.
			return urlList;
		}
		try{
			// APP路由总开关
			String index = appRouteInfo.get("touda.app.route.index");
			// APP路由总开关开启 先取脚本的返回结果
			if(!"-1".equals(index) && StringUtils.isNotBlank(appRouteInfo.get("T_preScript"))
					&& StringUtils.isNotBlank(appRouteInfo.get("T_sufScript"))){
				
				// 前置脚本的格式化
				String preScript = JSONUtil.simpleReplaceInnerChar(appRouteInfo.get("T_preScript")).trim();
				// For a prefix script such as "function check_AE(a, e) {...}", preFunName is
				// "check_AE", scriptParams is "a,e", and conStr is "AE", the text after the first
				// underscore.
				String preFunName = preScript.substring(0,preScript.indexOf("(")).replace("function", "").trim();
				String scriptParams = preScript.substring(preScript.indexOf("(")+1,preScript.indexOf(")")).replaceAll(" ", "");
				String conStr = preFunName.substring(preFunName.indexOf("_")+1);
				
				// Each letter of conStr names one parameter, so the script must declare exactly as
				// many comma-separated parameters as conStr has letters; otherwise routing is
				// skipped and the full list is returned.
				if(scriptParams==null||scriptParams.split(",").length!=conStr.length()){
					logger.error("AppRouteManager preScript formatter is wrong! ");
					return urlList;
				}
			
				String[] preParaArray = new String[conStr.length()];
				if(conStr.indexOf("E")>=0) preParaArray[conStr.indexOf("E")]=ENVFLAG;
				if(conStr.indexOf("A")>=0) preParaArray[conStr.indexOf("A")]=APPID;
				if(conStr.indexOf("I")>=0) preParaArray[conStr.indexOf("I")]=IP;
				if(conStr.indexOf("S")>=0) preParaArray[conStr.indexOf("S")]=serviceName;
				if(logger.isInfoEnabled()){
					String params = "";
					for(int i=0;i<preParaArray.length;i++){
						params = params +preParaArray[i]+",";
					}
					logger.info("AppRouteManager "+  APPID + ",  params: " + params);
				}
				// The prefix result is not used on its own; it reaches the suffix script as text,
				// "true" or "false", in its first argument.
				boolean preFlag = INSTANCE.processBooleanFun(preFunName, preScript, preParaArray);
				// 后置脚本的格式化
				String sufScript = JSONUtil.simpleReplaceInnerChar(appRouteInfo.get("T_sufScript")).trim();
				// Only the function name is taken from the suffix script; the function always
				// receives two arguments, the prefix flag and ips.
				String sufFunName = sufScript.substring(0,sufScript.indexOf("(")).replace("function", "").trim();
				// 组装目标服务列表
				String[] sufParaArray = new String[2];
				// ips 例:192.168.78.132_11111_1_0.1.0,192.168.78.132_22222_1_0.1.0
				String ips = "";
				// Entries that are null or have no IP or a positive port are left out of ips and of
				// ipsList; missing env or appVersion is sent as "0".
				List<URL> ipsList = new ArrayList<URL>();
				for(int i=0;i<urlList.size();i++){
					URL temp = urlList.get(i);
					if(temp!=null && temp.getIp()!=null && temp.getPort()>0){
						ipsList.add(temp);
						String proEnv = temp.getParameter("env")==null ? "0" : temp.getParameter("env");
						String proAppVer = temp.getParameter("appVersion")==null ? "0" : temp.getParameter("appVersion");
						ips = ips+temp.getIp()+"_"+temp.getPort()+"_"+proEnv+"_"+proAppVer+",";
					}
				}
				if("".equals(ips)){
					logger.error("AppRouteManager ips is null!");
					return urlList;
				}
				// Drops the trailing comma left by the loop.
				ips = ips.substring(0, ips.length()-1);
				sufParaArray[0]=preFlag+"";
				sufParaArray[1]=ips;
				String res = INSTANCE.processStrFun(sufFunName, sufScript, sufParaArray);
				
				// The suffix script returns positions in ips (ipsList), e.g. "0,2" keeps items 0 and 2;
				// an empty result keeps the whole list.
				if(!"".equals(res)){
					String[] resArray = res.split(",");
					if(resArray.length>0){
						for(int i=0;i<resArray.length;i++){
							if(resArray[i]!=null&&!"".equals(resArray[i])){
								// A position that is not a number or lies outside ipsList throws,
								// and the catch below then returns the unfiltered list.
								resList.add(ipsList.get(Integer.parseInt(resArray[i])));
							}
						}
					}
				}else{
					resList=urlList;
				}
			}else{
				// Without a configured environment there is nothing to match against, so all
				// providers are returned.
				if(StringUtils.isBlank(ENVFLAG)){
					return urlList;
				}
				// APP路由开关关闭 路由到本环境的服务上
				for(int i=0;i<urlList.size();i++){
					URL temp = urlList.get(i);
					if(temp!=null&&temp.getParameter("env")!=null){
						// touda.app.subscribe.env, when set, picks the env to subscribe to in
						// place of the local one; providers without an env parameter are only
						// logged and left out.
						if(ConfigUtils.getProperty("touda.app.subscribe.env",ENVFLAG).equals(temp.getParameter("env"))){
							resList.add(temp);
						}
					}else{
						if(logger.isInfoEnabled()){
							//没有环境变量的情况打info日志，方便排查
							logger.info("AppRouteManager "+ serviceName + " url has no env! url:"+temp);
						}
					}
				}
				// If no provider matched, the full list is used again, unless
				// force.request.with.env is true, in which case the empty list is returned.
				if(resList.size() == 0 && !ValueUtil.getBoolean(ConfigUtils.getProperty("force.request.with.env"), false)){
					resList = urlList;
				}
			}
		}catch(Exception e){
			resList = urlList;
			logger.error("AppRouteManager "+ serviceName + " getAppTargetUrl", e);
		}
		
		// Logs the outcome only; resList is returned either way and can be empty here, or null
		// when urlList was null.
		if(null != resList && !resList.isEmpty()){
			logger.info("ServiceName:" + serviceName + ", ValidUrlList is " + resList.toString());
		}else{
			//打ERROR日志，方便排查
			logger.error("AppRouteManager "+ serviceName + " getAppTargetUrlList is null!");
		}
		
		return resList;
	}
	
	/**
	 * 处理返回值为boolean型的路由脚本函数
	 * Synchronized, as is processStrFun: the shared engine is not thread-safe.
	 * @param funName 函数名
	 * @param script 脚本具体内容
	 * @param paraArray 参数列表
	 * @return
	 */
	public synchronized boolean processBooleanFun(String funName,String script,String[] paraArray) {
		//boolean同时也作为是否校验通过的开关信息
		Boolean result = false;
		if(!checkEngine()){
			return result;
		}
		try {
			// The script is evaluated again on each call, so the function defined by the latest
			// text replaces any earlier definition before it is invoked.
			engine.eval(script);
			Invocable in = (Invocable) engine;
			//invokeFunction是Invocable的方法，第一个参数为脚本函数名，其后为脚本函数参数
			result = (Boolean) in.invokeFunction(funName, (Object[]) paraArray);
		} catch (Exception e) {
			logger.error("AppRouteManager..processBooleanFun error:",e);
		}
		// A script that returns nothing counts as false.
		return Boolean.TRUE.equals(result);
	}
	
	/**
	 * Runs the suffix script in the same way as processBooleanFun, returning "" when the engine is
	 * missing or the call throws.
	 */
	public synchronized String processStrFun(String funName,String script,String[] paraArray) {
		String result = "";
		if(!checkEngine()){
			return result;
		}
		try {
            engine.eval(script);
            Invocable in = (Invocable) engine;
            result = (String) in.invokeFunction(funName, (Object[]) paraArray);
        } catch (Exception e) {
        	logger.error("AppRouteManager..processStrFun error:",e);
        }
		return result;
	}
	
	/**
	 * 校验ScriptEngine是否正常
	 * @return
	 */
	public boolean checkEngine(){
		if(manager == null || engine == null){
			logger.error("AppRouteManager..checkEngine error: manager or engine is null");
			return false;
		}
		return true;
	}
}
