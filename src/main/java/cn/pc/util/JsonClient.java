/*
 * Calls HTTP endpoints through the injected SimpleHttpTemplate and wraps each non-empty response
 * body in a JsonResult: a body that starts with {"code": is parsed into a JsonResult, and any
 * other body is stored as raw text in its result. The higher-level methods build BIP requests for
 * newsfeeds, system notices and weibo. They either call BIP's .jsp endpoints directly with query
 * parameters or serialize a message envelope into a single "data" parameter sent to an httpsqs
 * URL, and the directToBIP flag chooses between the two. simpleHttpTemplate must be set, by
 * autowiring or by the setter, before any request method runs. The shared cacheParser does all
 * JSON serializing and parsing.
 */
package cn.pc.util;

import cn.pc.cache.CacheParser3;
import cn.melneria.r.client.EntityBuilder;
import cn.melneria.r.client.ResponseExtractor;
import cn.melneria.r.client.SimpleHttpTemplate;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.type.TypeReference;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 调用http接口,并把返回封装成JsonResult
 *
 */
public class JsonClient {
	/**
	 * Performs every GET and POST in this class; it is null until injected or set, so any request
	 * before that fails.
	 */
	@Autowired
	SimpleHttpTemplate simpleHttpTemplate;
	
	/**
	 * Shared JSON codec used to serialize outgoing content maps and to parse JSON responses and
	 * settings.
	 */
	CacheParser3 cacheParser = new CacheParser3();
	
	/**
	 * Defaults to false, so newsfeed and sysnotice go through httpsqs unless this is switched on.
	 */
	boolean directToBIP = false;
	
	/**
	 * 
	 * @param directToBIP 直接调用BIP true  否则通过httpsqs队列
	 */
	public void setDirectToBIP(boolean directToBIP) {
		this.directToBIP = directToBIP;
	}

	public void setSimpleHttpTemplate(SimpleHttpTemplate simpleHttpTemplate) {
		this.simpleHttpTemplate = simpleHttpTemplate;
	}
	
	/**
	 * 
	 * @param url
	 * @return 注意: 如果是数据{..}的call返回可能不是标准的{code:0,message:""}含义,但也会封装成一个.
	 */
	public JsonResult getHttpJsonResult(String url) {
		String result = "";
		// Any failure, including a non-200 status turned into an IOException below, becomes a
		// JsonResult with code -1 instead of being thrown.
		try {
			result = simpleHttpTemplate.get(url, null, new ResponseExtractor<String>() {

				@Override
				public String extractData(HttpResponse response) throws IOException {
					StatusLine statusLine = response.getStatusLine();
		        	// Only status 200 yields a body; any other status throws with the status line
		        	// as the message, so error pages never reach the parsing step.
		        	if(statusLine.getStatusCode() == HttpStatus.SC_OK) {
		        		return EntityUtils.toString(response.getEntity());
		        	} else {
		            	throw new IOException(statusLine.toString());
		            }
                }
			});
		}catch(Exception e) {
			JsonResult json = new JsonResult();
			json.setMessage(-1, "接口调用出错");
			return json;
		}

		result = result.trim();
		// The prefix test needs "code" to be the first key with no space after the brace;
		// {"message":"","code":0} is therefore treated as plain data and wrapped raw.
		if(result.indexOf("{\"code\":")==0) {
			return cacheParser.parse(result, new TypeReference<JsonResult>() {});
		}else {
			JsonResult json = new JsonResult();
			json.setResult(result);
			return json;
		}
	}
	
	/**
	 * Unlike getHttpJsonResult, exceptions propagate to the caller; params are sent as the request
	 * entity built by EntityBuilder.
	 */
	public JsonResult post(String url, Map<String, Object> params) throws Exception {
		String result = simpleHttpTemplate.post(url, null, new ResponseExtractor<String>() {

			@Override
			public String extractData(HttpResponse response) throws IOException {
				StatusLine statusLine = response.getStatusLine();
	        	if(statusLine.getStatusCode() == HttpStatus.SC_OK) {
	        		return EntityUtils.toString(response.getEntity());
	        	} else {
	            	throw new IOException(statusLine.toString());
	            }
            }
		}, EntityBuilder.entity().params(params).build());

		// A null, empty or all-whitespace body is reported as an exception rather than as an empty
		// result.
		if (result!= null && result.trim().length()!=0) {
			result = result.trim();
			if(result.indexOf("{\"code\":")==0) {
				return cacheParser.parse(result, new TypeReference<JsonResult>() {});
			}else {
				JsonResult json = new JsonResult();
				json.setResult(result);
				return json;
			}
		} else {
			throw new Exception("返回空结果集,提交有误!");
		}
	}

	/**
	 * 用get方式请求,参数以GBK编码拼接到url上
	 * @param url
	 * @param params
	 * @return
	 * @throws Exception
	 */
	public JsonResult get(String url, Map<String, Object> params) throws Exception {
		// An empty map leaves the URL untouched; a null map throws NullPointerException here.
		if (!params.isEmpty()){
			StringBuilder sd = new StringBuilder(url);
			if(url.lastIndexOf("?")==-1) {
				sd.append("?");
			}
			for (String name : params.keySet()) {
				// Values are stringified with String.valueOf and encoded as GBK, and names are
				// appended unencoded. HashMap iteration means parameter order is not fixed.
				sd.append("&").append(name).append("=").append(URLEncoder.encode(String.valueOf(params.get(name)),"GBK"));
			}
			url = sd.toString();
		}
		String result = simpleHttpTemplate.get(url, null, new ResponseExtractor<String>() {

			@Override
			public String extractData(HttpResponse response) throws IOException {
				StatusLine statusLine = response.getStatusLine();
	        	if(statusLine.getStatusCode() == HttpStatus.SC_OK) {
	        		return EntityUtils.toString(response.getEntity());
	        	} else {
	            	throw new IOException(statusLine.toString());
	            }
            }
		});
		
		if (result!= null && result.trim().length()!=0) {
			result = result.trim();
			if(result.indexOf("{\"code\":")==0) {
				return cacheParser.parse(result, new TypeReference<JsonResult>() {});
			}else {
				JsonResult json = new JsonResult();
				json.setResult(result);
				return json;
			}
		} else {
			throw new Exception("返回空结果集,提交有误!");
		}
	}
	/**
	 * 调用BIP接口,创建个人Newsfeed
	 * @param intfaceUrl
	 * @param accountId
	 * @param typeId
	 * @param contents
	 * @return 结果集..code非0表示失败
	 */
	public JsonResult newsfeed(String intfaceUrl,long accountId,long typeId,Map<String, Object> contents) {
		// Routes on the directToBIP field, so the same intfaceUrl argument must be the BIP base
		// URL in one mode and the httpsqs URL in the other.
		if (directToBIP) return newsfeedByDirect(intfaceUrl, accountId, typeId, contents);
		else return newsfeedByHttpsqs(intfaceUrl, accountId, typeId, contents);
	}
	/**
	 * 直接连接BIP调用
	 * @param bipUrl
	 * @param accountId
	 * @param typeId
	 * @param contents
	 * @return
	 */
	public JsonResult newsfeedByDirect(String bipUrl,long accountId,long typeId,Map<String, Object> contents) {
		// The content map is sent as one JSON string parameter, not as separate fields.
		String jsonContent = cacheParser.unparse(contents);
		Map<String, Object> params = new HashMap<>(3);
		params.put("accountId", accountId);
		params.put("typeId", typeId);
		params.put("content", jsonContent);
		try {
			params.put("act", "create");
			// Appends the fixed path to bipUrl, so bipUrl must not end with the path or carry a
			// query string.
			return get(bipUrl + "/intf/newsfeed.jsp", params);
		} catch (Exception e) {
			JsonResult json = new JsonResult();
			json.setMessage(-1, e.getMessage());
			return json;
		}
	}
	/**
	 * 通过httpsqs调用
	 * @param httpsqsUrl
	 * @param accountId
	 * @param typeId
	 * @param contents
	 * @return
	 */
	public JsonResult newsfeedByHttpsqs(String httpsqsUrl,long accountId,long typeId,Map<String, Object> contents) {
		String jsonContent = cacheParser.unparse(contents);
		// The message carries the same fields as the direct call. It is nested under "msg" with
		// appName and actionType so that the queue side can dispatch it.
		Map<String, Object> msg = new HashMap<>(3);
		msg.put("act", "create");
		msg.put("accountId", accountId);
		msg.put("typeId", typeId);
		msg.put("content", jsonContent);
		Map<String, Object> dataMap = new HashMap<>(2);
		dataMap.put("appName", "bip");
		dataMap.put("actionType", "createNewsfeed");
		dataMap.put("msg", msg);
		// The whole envelope is serialized to JSON and sent as the single "data" query parameter,
		// GBK-encoded by get.
		String data = cacheParser.unparse(dataMap);

		Map<String, Object> params = new HashMap<>(3);
		params.put("data", data);
		try {
			return get(httpsqsUrl, params);
		} catch (Exception e) {
			JsonResult json = new JsonResult();
			json.setMessage(-1, e.getMessage());
			return json;
		}
	}
	
	/**
	 * 调用BIP接口,发送通知
	 * @param intfaceUrl
	 * @param senderId
	 * @param accountId
	 * @param typeId
	 * @param contents
	 * @return 结果集..code非0表示失败
	 */
	public JsonResult sysnotice(String intfaceUrl, long senderId, long accountId, long typeId, Map<String, Object> contents) {
		// Same routing as newsfeed: directToBIP selects between the direct .jsp call and the
		// httpsqs envelope.
		if (directToBIP) return sysnoticeByDirect(intfaceUrl, senderId, accountId, typeId, contents);
		else return sysnoticeByHttpsqs(intfaceUrl, senderId, accountId, typeId, contents);
	}
	/**
	 * 直接连接BIP调用
	 * @param intfaceUrl
	 * @param senderId
	 * @param accountId
	 * @param typeId
	 * @param contents
	 * @return
	 */
	public JsonResult sysnoticeByDirect(String intfaceUrl, long senderId, long accountId, long typeId, Map<String, Object> contents) {
		// Mirrors newsfeedByDirect but adds senderId and targets /intf/sysnotice.jsp.
		String jsonContent = cacheParser.unparse(contents);
		Map<String, Object> params = new HashMap<>(3);
		params.put("accountId", accountId);
		params.put("senderId", senderId);
		params.put("typeId", typeId);
		params.put("content", jsonContent);
		
		try {
			params.put("act", "create");
			return get(intfaceUrl + "/intf/sysnotice.jsp", params);
		} catch (Exception e) {
			JsonResult json = new JsonResult();
			json.setMessage(-1, e.getMessage());
			return json;
		}
	}
	/**
	 * 通过httpsqs调用
	 * @param httpsqsUrl
	 * @param senderId
	 * @param accountId
	 * @param typeId
	 * @param contents
	 * @return
	 */
	public JsonResult sysnoticeByHttpsqs(String httpsqsUrl, long senderId, long accountId, long typeId, Map<String, Object> contents) {
		// Same envelope as newsfeedByHttpsqs with senderId added to msg and actionType
		// createSysnotice.
		String jsonContent = cacheParser.unparse(contents);
		Map<String, Object> msg = new HashMap<>(3);
		msg.put("act", "create");
		msg.put("accountId", accountId);
		msg.put("typeId", typeId);
		msg.put("content", jsonContent);
		msg.put("senderId", senderId);
		
		Map<String, Object> dataMap = new HashMap<>(2);
		dataMap.put("appName", "bip");
		dataMap.put("actionType", "createSysnotice");
		dataMap.put("msg", msg);
		String data = cacheParser.unparse(dataMap);

		Map<String, Object> params = new HashMap<>(3);
		params.put("data", data);
		try {
			return get(httpsqsUrl, params);
		} catch (Exception e) {
			JsonResult json = new JsonResult();
			json.setMessage(-1, e.getMessage());
			return json;
		}
	}
	
	/**
	 * 把json字符串转成Map,为空或转换失败时返回空Map
	 * @param json
	 * @return
	 */
	public Map<String, Object> json2Map(String json){
		// Null, empty and whitespace-only input short-circuits to an immutable empty map without
		// calling the parser.
		if (json==null || json.trim().length()==0) {
			return Collections.emptyMap();
		}
		try {
			// Any parse failure is swallowed and yields the same immutable empty map, so callers
			// cannot tell bad JSON from empty input.
			return cacheParser.parse(json, new TypeReference<Map<String, Object>>() {});
		} catch (Exception e) {
			return Collections.emptyMap();
		}
	}
	
	/**
	 * 通过httpsqs调用 weibo
	 */
	public JsonResult weiboByHttpsqs(String httpsqsUrl,long accountId,long typeId,Map<String, Object> contents) {
		return bipByHttpsqs(httpsqsUrl, accountId, typeId, "createWeibo", contents);
	}
	/**
	 * 通过httpsqs调用 bip 由actionType区分
	 */
	public JsonResult bipByHttpsqs(String httpsqsUrl,long accountId,long typeId,String actionType,Map<String, Object> contents) {
		// Builds the same envelope as the other httpsqs methods, but it is sent with post, not
		// get, so "data" travels in the request entity.
		String jsonContent = cacheParser.unparse(contents);
		Map<String, Object> msg = new HashMap<>(4);
		msg.put("act", "create");
		msg.put("accountId", accountId);
		msg.put("typeId", typeId);
		msg.put("content", jsonContent);
		Map<String, Object> dataMap = new HashMap<>(3);
		dataMap.put("appName", "bip");
		dataMap.put("actionType", actionType);
		dataMap.put("msg", msg);
		String data = cacheParser.unparse(dataMap);

		Map<String, Object> params = new HashMap<>(1);
		params.put("data", data);
		try {
			return post(httpsqsUrl, params);
		} catch (Exception e) {
			JsonResult json = new JsonResult();
			json.setMessage(-1, e.getMessage());
			return json;
		}
	}
	/**
	 * 这里是消息投递
	 * 发送微博
	 * @param settingUrl
	 * @param intfaceUrl
	 * @param accountId
	 * @param groupName
	 * @param typeId
	 * @param contents
	 * @return
	 */
	public JsonResult sendWeibo(String settingUrl,String intfaceUrl,long accountId,String groupName,long typeId,Map<String, Object> contents ){
		JsonResult jr=new JsonResult();
		// A null contents map is rejected up front because the loop below writes the "setting" key
		// into it.
		if(contents == null) {
			jr.setMessage(-1, "内容不能为空");
    		return jr;
		}
		Map<String, Object> settingParam = new HashMap<String, Object>();
		settingParam.put("accountId", accountId);
		settingParam.put("genName", groupName);
		settingParam.put("bolLogin", 0);
		// getSetting returns null on any error, and the branch below treats null the same as an
		// empty settings map.
		Map<String,Object> userSetting = getSetting(settingUrl,settingParam);
    	if(userSetting==null || userSetting.isEmpty()) {
    		jr.setMessage(-1, "没有用户配置");
    		return jr;
    	}
    	// Expects the settings response's "result" entry to be a list of maps. The whole list, not
    	// just the enabled entry, is attached as "setting".
    	List<Map<String, Object>> typeList = (List<Map<String, Object>>)userSetting.get("result");
    	if(typeList!=null) {
	    	for (Map<String, Object> map : typeList) {
	    		// The first entry whose settingStatus is true triggers a single send. If no entry
	    		// is enabled, or the list is null, the freshly built JsonResult is returned
	    		// unchanged.
	    		if((boolean)map.get("settingStatus")) {//判断配置开关.
	    			contents.put("setting", typeList);
	    			jr=weiboByHttpsqs(intfaceUrl, accountId, typeId, contents);
	    			break;
	    		}
			}
    	}
    	return jr;
	}
	/**
	 * 得到用户配置，通过post
	 * @param settingUrl
	 * @param settingParam
	 * @return 配置Map,出错时为null
	 */
	public Map<String, Object> getSetting(String settingUrl,Map<String, Object> settingParam){
		// A null URL returns null without any request, which sendWeibo reports as missing user
		// settings.
		if(settingUrl==null){
			return null;
		}
		JsonResult jsonResult = null;
		Map<String, Object> resultMap=null;
		try {
			jsonResult=post(settingUrl,settingParam);
			if(jsonResult == null || jsonResult.getResult() == null){
				// A missing result is forced into the catch block, so it ends as a null return
				// like every other failure.
				throw new Exception(jsonResult.toString());
			}
			// The result text of the JsonResult is parsed again as a JSON object to produce the
			// settings map.
			resultMap=cacheParser.parse(jsonResult.getResult(),  new TypeReference<Map<String, Object>>() {});
		} catch (Exception e) {
		}
		// Null whenever the post, the result check or the parse failed, because the catch block is
		// empty.
		return resultMap;
	}

}
