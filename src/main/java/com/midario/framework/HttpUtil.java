/*
 * Sends HTTP POST requests with the Apache client and reports the outcome in a Hashtable instead
 * of throwing. Each call builds its own DefaultHttpClient with the given timeout and shuts its
 * connection manager down at the end, so nothing is kept between calls. The table always holds
 * respCode, which is the status or -1; respHeaders and respData are added only for status 200 or
 * 206, and respErrMsg only when an exception was caught. BaseActivity.handleResponseWithListener
 * branches on these keys.
 */
package com.midario.framework;

import android.text.TextUtils;

import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpUtil {
	// Hashtable -- http responseCode, header, payload
	public static Hashtable<String, Object> postPlainBody(String host, Hashtable<String, String> httpHeaders, String payload, int timeout) {
		Hashtable<String, Object> responseTable = new Hashtable<String, Object>();
		// Stays -1 if an exception comes before a status line is read, for example on a connection
		// timeout.
		int responseCode = -1;
		HttpClient httpClient = null;
		try {

			HttpParams httpParams = new BasicHttpParams();

			// timeout is in milliseconds and limits both the connect and each wait for socket
			// data.
			HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
			HttpConnectionParams.setSoTimeout(httpParams, timeout);
			httpClient = new DefaultHttpClient(httpParams);

			HttpPost httpPost = new HttpPost(host);

			if (httpHeaders != null && !httpHeaders.isEmpty()) {
				// Headers are added in Hashtable iteration order; the keys are unique, so no
				// header name is added twice here.
				Iterator<java.util.Map.Entry<String, String>> it = httpHeaders.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<String, String> entry = it.next();
					httpPost.addHeader(entry.getKey(), entry.getValue());
				}
			}

			if (!TextUtils.isEmpty(payload)) {
				LogUtil.info("post", "host: " + host);
				LogUtil.info("post", "params: " + payload);

				// set payload as post body
				byte[] bytes = payload.getBytes("UTF-8");
				httpPost.setEntity(new ByteArrayEntity(bytes));
			}

			// execute request and store response
			HttpResponse httpResponse = httpClient.execute(httpPost);

			// read response status code
			responseCode = httpResponse.getStatusLine().getStatusCode();
			LogUtil.info("postResp", "StatusCode: " + responseCode);
			responseTable.put("respCode", responseCode);

			// 206 is accepted as success like 200; any other status returns only respCode, with no
			// headers and no body.
			if (responseCode == HttpStatus.SC_OK || responseCode == HttpStatus.SC_PARTIAL_CONTENT) {
				responseTable.put("respHeaders", httpResponse.getAllHeaders());

				HttpEntity httpEntity = httpResponse.getEntity();
				// Reads the whole body into memory at once.
				byte[] respData = EntityUtils.toByteArray(httpEntity);
				responseTable.put("respData", respData);
			}
		} catch (Exception e) {
			// handle HTTP failure
			responseTable.put("respCode", responseCode);
			// e.toString() includes the exception class name, so respErrMsg is never empty; when
			// the status was already read, respCode keeps that status rather than -1.
			responseTable.put("respErrMsg", e.toString());
		} finally {
			// closes the connection, also when an error status left the body unread
			if (httpClient != null)
				httpClient.getConnectionManager().shutdown();
		}
		return responseTable;
	}
	
	// Hashtable-- http responseCode, header, payload
	public static Hashtable<String, Object> postFormBody(String host, Hashtable<String, String> httpHeaders, Hashtable<String, String> payload, int timeout) {
		Hashtable<String, Object> responseTable = new Hashtable<String, Object>();
		int responseCode = -1;
		HttpClient httpClient = null;
		try {

			HttpParams httpParams = new BasicHttpParams();

			HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
			HttpConnectionParams.setSoTimeout(httpParams, timeout);
			httpClient = new DefaultHttpClient(httpParams);

			HttpPost httpPost = new HttpPost(host);

			if (httpHeaders != null && !httpHeaders.isEmpty()) {
				Iterator<java.util.Map.Entry<String, String>> it = httpHeaders.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<String, String> entry = it.next();
					httpPost.addHeader(entry.getKey(), entry.getValue());
				}
			}

			if (payload != null && !payload.isEmpty()) {
				Iterator<java.util.Map.Entry<String, String>> it = payload.entrySet().iterator();
				// Pairs are joined with '&' in Hashtable iteration order, which need not match
				// insertion order; only values are URL-encoded and keys go in as they are.
				// Example: {"name":"a b&c"} becomes name=a+b%26c.
				StringBuffer params = new StringBuffer();

				while (it.hasNext()) {
					Map.Entry<String, String> entry = it.next();
					String key = entry.getKey();
					String value = entry.getValue();
					if (params.length() > 0) {
						params.append("&");
					}
					params.append(key + '=' + URLEncoder.encode(value, "UTF-8"));
				}

				// With logging on, the full form data, values included, is written to the log.
				LogUtil.info("post", "host: " + host);
				LogUtil.info("post", "params: " + params.toString());

				// set form data to post body
				byte[] bytes = params.toString().getBytes("UTF-8");
				httpPost.setEntity(new ByteArrayEntity(bytes));
			}

			// execute request and store response
			HttpResponse httpResponse = httpClient.execute(httpPost);

			// read response status code
			responseCode = httpResponse.getStatusLine().getStatusCode();
			LogUtil.info("postResp", "StatusCode: " + responseCode);
			responseTable.put("respCode", responseCode);

			if (responseCode == HttpStatus.SC_OK || responseCode == HttpStatus.SC_PARTIAL_CONTENT) {
				responseTable.put("respHeaders", httpResponse.getAllHeaders());

				HttpEntity httpEntity = httpResponse.getEntity();
				byte[] respData = EntityUtils.toByteArray(httpEntity);
				responseTable.put("respData", respData);
			}
		} catch (Exception e) {
			// handle HTTP failure
			responseTable.put("respCode", responseCode);
			responseTable.put("respErrMsg", e.toString());
		} finally {
			// closes the connection, also when an error status left the body unread
			if (httpClient != null)
				httpClient.getConnectionManager().shutdown();
		}
		return responseTable;
	}
}
