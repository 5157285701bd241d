/*
 * Sends HTTP POST requests on worker threads and keeps the state that links them in static fields.
 * requestUrl and requestPost start a thread, which calls connectUrl or connectPost. Those set
 * connectUrl, possibly rewritten for a proxy, build headers with the session id, version and any
 * pending key exchange, post through HttpUtil, then parse the response headers. Parsing stores the
 * session id, compression flag, content type and key exchange token for later requests, and the
 * body is decompressed when flagged. The worker thread then reads contentType to tell the activity
 * whether the body is binary.
 */
package com.midario.framework;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Set;

import org.apache.http.Header;

import codec.io.compress.inflate.Decompressor;

public class HttpSession {
	/**
	 * Set while parsing response headers: 3 by default, 2 for "data/binary", 4 for "file"; left
	 * unchanged when no headers came back.
	 */
	static byte contentType = 0;
	private static String connectUrl = null;
	private static String onlineHost = null;
	private static String sessionId;	
	private static String keyExchangeValue = null;
	/**
	 * Set once a key exchange header is sent; nothing in this class sets it back to false, so
	 * every later response passes its token to CryptoSession.
	 */
	private static boolean encryptionEnabled = false;
	private static boolean responseCompressed = false;
	private static byte defaultMode = 1;
	/**
	 * Mode 2 makes setConnectUrl route requests through a fixed address; other values connect
	 * directly.
	 */
	protected static byte proxyMode = defaultMode;

	public static boolean debugEnabled = true;

    public static void requestUrl(BaseActivity baseActivity, String url, String xml, boolean isVerify) {

        AppState.getInstance().startThread(new UrlRequestThread(url, xml, baseActivity, isVerify));
    }

    public static void requestPost(BaseActivity baseActivity, String url, Hashtable<String, String> paramHashtable, boolean isVerify) {

        AppState.getInstance().startThread(new PostRequestThread(url, paramHashtable, baseActivity, isVerify));
    }

    //初始化访问URL
	private static void applyBaseUrl(String url) {
	
		// Relative paths are joined to AppState.BASE_URL, while connectUrl(String, String) uses
		// its URL unchanged.
		setConnectUrl(AppState.BASE_URL + url);
	}

	private static void setConnectUrl(String url) {
		if (proxyMode == 2) {
			
			String scheme = "http://";
			if (!url.startsWith(scheme))
				scheme = "https://";
			
			int schemeLength = scheme.length();
			int slashPos = url.indexOf("/", schemeLength);
			if (slashPos < 0)
				slashPos = url.length();
			
			// route through the gateway proxy, the original host goes into X-Online-Host
			onlineHost = url.substring(schemeLength, slashPos);
			connectUrl = scheme + "10.0.0.172:80" + url.substring(slashPos);
		}
		else {
			onlineHost = null;
			connectUrl = url;
		}
	}
	
	/**
	 * Posts xml as the plain body; the returned table holds "respHeaders", "respData" and, if
	 * decompression failed, "respErrMsg".
	 */
	static Hashtable<String, Object> connectUrl(String url, String xml) {

		LogUtil.error("connectDoUrl", "connectDoUrl");
		setConnectUrl(url);
		return sendRequest(xml);
	}
	
	static Hashtable<String, Object> connectPost(String url, Hashtable<String,String> paramHashtable) {
		LogUtil.error("connectDo", "connectDo");
		applyBaseUrl( url );
		return sendPostRequest(paramHashtable);
	}

	private static Hashtable<String, Object> sendRequest(String xml) {

		// compose the request header data
		Hashtable<String, String> headers = buildRequestHeaders();

		Set<String> keys = headers.keySet();
		for (String key : keys) {
			LogUtil.info("reqHeader", key + ":" + headers.get(key));
		}

		// establish connection (HTTP POST) to the server side
		//timeout 60s
		Hashtable<String, Object> resp = HttpUtil.postPlainBody(connectUrl, headers, xml,
				60000);
		
		// The raw Header array is replaced below by the parsed name-to-value table, so callers see
		// only the table.
		Header[] resHeaders = (Header[]) resp.get("respHeaders");
		Hashtable<String, String> respHeaders = parseResponseHeaders(resHeaders);
		
		keys = respHeaders.keySet();
		for (String key : keys) {
			LogUtil.info("respHeader", key + ":" + respHeaders.get(key));
		}
		
		resp.put("respHeaders", respHeaders);
		
		byte[] body = (byte[]) resp.get("respData");
		// responseCompressed was just updated from this response's headers, or kept from an
		// earlier response if the header was absent; on failure the compressed body stays and the
		// error text is added.
		if (responseCompressed) {
			try {
				body = Decompressor.decompress(body);
				resp.put("respData", body);
			}
			catch (IOException e) {
				resp.put("respErrMsg", e.toString());
			}
		}
		
		LogUtil.info("postResp", "connectUrl: " + connectUrl);
		
		try {
			LogUtil.info("post", "data: " + new String(body, "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resp;
			
	}
	
	/**
	 * Same steps as sendRequest, except the parameters are sent as a form body.
	 */
	private static Hashtable<String, Object> sendPostRequest(Hashtable<String,String> paramHashtable) {

		// compose the request header data
		Hashtable<String, String> headers = buildRequestHeaders();

		Set<String> keys = headers.keySet();
		for (String key : keys) {
			LogUtil.info("reqHeader", key + ":" + headers.get(key));
		}

		// establish connection (HTTP POST) to the server side
		//timeout 60s
		Hashtable<String, Object> resp = HttpUtil.postFormBody(connectUrl, headers, paramHashtable,
				60000);
		
		Header[] resHeaders = (Header[]) resp.get("respHeaders");
		Hashtable<String, String> respHeaders = parseResponseHeaders(resHeaders);
		
		keys = respHeaders.keySet();
		for (String key : keys) {
			LogUtil.info("respHeader", key + ":" + respHeaders.get(key));
		}
		
		resp.put("respHeaders", respHeaders);
		
		byte[] body = (byte[]) resp.get("respData");
		if (responseCompressed) {
			try {
				body = Decompressor.decompress(body);
				resp.put("respData", body);
			}
			catch (IOException e) {
				resp.put("respErrMsg", e.toString());
			}
		}
		
		LogUtil.info("postResp", "connectUrl: " + connectUrl);
		
		try {
			LogUtil.info("post", "data: " + new String(body, "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resp;
			
	}

	private static Hashtable<String, String> buildRequestHeaders() {

		Hashtable<String, String> headers = new Hashtable<String, String>();
		if (onlineHost != null) {
			headers.put("X-Online-Host", onlineHost);
		}
		if (sessionId != null) {
			headers.put("X-HPSessionID", sessionId);
		}
		headers.put("X-HPVersion", AppState.SERVER_VERSION);
		headers.put("Content-Type", "application/x-www-form-urlencoded");
		headers.put("Connection", "Keep-Alive");
		

		// A non-null value means a seed exists that the server has not yet acknowledged, so every
		// request repeats it until a token arrives.
		String keyExchange = CryptoSession.getInstance().buildKeyExchangeValue();
		if (keyExchange != null)
		{
			String userId = (String) AppState.getInstance().get("X-HPTerminalUserID");
			if (userId != null) {
				headers.put("X-HPTerminalUserID", userId);
			}

			// Set here so that parseResponseHeaders hands the server's reply to CryptoSession.
			encryptionEnabled = true;

			byte[] bts;
			try {
				bts = keyExchange.getBytes("UTF-8");
			} catch (Exception e) {
				bts = keyExchange.getBytes();
			}
			// The seed and timestamp travel RSA-encrypted as hex after a fixed label and "|"; a
			// failed encryption sends the label with an empty value.
			String hex = CryptoSession.getInstance().rsaEncrypt(bts);
			headers.put("X-HPKeyExchange", "testrsaid" + "|" + hex);
		}
		
		return headers;
	}
	
    /**
     * Header names match exactly and are case-sensitive; every header, known or not, goes into the
     * returned table, and a repeated name keeps its last value.
     */
    private static Hashtable<String, String> parseResponseHeaders(Header[] resHeaders) {
    	
    	Hashtable<String, String> respHeaders = new Hashtable<String, String>();
    	
    	if (resHeaders != null) {
    		contentType = 3;
    		for (int i = 0; i < resHeaders.length; i++) {
    			String key = resHeaders[i].getName();
    			String value = resHeaders[i].getValue();
    			
    			if (key.compareTo("X-HPSessionID") == 0) {
        			sessionId = value;
        		}
    			
    			if (key.compareTo("X-HPCompressed") == 0) {
    				if (value.compareTo("true") == 0) {
    					responseCompressed = true;
    				}
    				else {
    					responseCompressed = false;
    				}
    			}
        		else if (key.compareTo("X-HPContentType") == 0) {
    				if (value.compareTo("data/binary") == 0) {
    					contentType = 2;
    				}
    				else if (value.compareTo("file") == 0) {
    					contentType = 4;
    				}
    				else {
    					contentType = 3;
    				}
    			}
        		else if (key.compareTo("X-HPDataLength") == 0) {
        		}
        		else if (key.compareTo("X-HPCache") == 0) {
        			if (value.compareTo("persistent") == 0) {
        			}
        		}
        		else if (key.compareTo("X-HPTerminalUserID") == 0) {
        			AppState.getInstance().put("X-HPTerminalUserID", value);
        		}
        		else if (key.compareTo("X-HPSignature") == 0) {
        		}
        		else if (key.compareTo("X-HPKeyExchange") == 0) {
        			// keyExchangeValue is static, so a later response without this header passes
        			// the last token seen once more.
        			keyExchangeValue = value;
        		}
        		respHeaders.put(key, value);
    		}
    	}
    	
    	// A null token here, meaning no response has carried the header yet, makes CryptoSession
    	// build new keys.
    	if (encryptionEnabled) {
	    	CryptoSession.getInstance().setExchangeToken(keyExchangeValue);
    	}
    	
    	return respHeaders;
    }
}
