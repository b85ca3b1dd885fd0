/*
 * Static HTTP helpers for the photo share code. Both calls go through execute, which uses a new
 * client per request, reads the whole body as UTF-8 and turns an error status into an IOException.
 * buildMultipartEntity prepares the text parts that callHttpPOST sends.
 */
package com.zenvevia.amp.lib.photoshare;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.SortedMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Plain HTTP calls that return the response body as text: a GET, and a multipart POST
 * for uploads.
 */
public class HttpClientHelper {

	private static final String TAG = "HttpClientHelper";
	private static final String UTF8_ENCODING = "UTF-8";

	/**
	 * Protected, so the class is used through its static methods but can still be extended.
	 */
	protected HttpClientHelper() {
	}

	/**
	 * Sends a GET to the url and returns the response body.
	 * 
	 * @throws IOException when the request fails or the server answers with an error status
	 */
	public static String callHttpGET(String url) throws IOException {
		Log.d(TAG, "GET " + url);
		return execute(new HttpGet(url));
	}

	/**
	 * Posts the multipart entity to the url and returns the response body.
	 * 
	 * @throws IOException when the request fails or the server answers with an error status
	 */
	public static String callHttpPOST(String url, MultipartEntity entity) throws IOException {
		Log.d(TAG, "POST " + url);
		HttpPost post = new HttpPost(url);
		post.setEntity(entity);
		return execute(post);
	}

	/**
	 * Builds a multipart entity with one text part for each parameter.
	 */
	public static MultipartEntity buildMultipartEntity(SortedMap<String, String> params) {
		// The parts follow the sorted key order of params.
		MultipartEntity entity = new MultipartEntity();
		for (Map.Entry<String, String> param : params.entrySet()) {
			// A part that cannot be built is logged and left out, and the others are still sent.
			try {
				entity.addPart(param.getKey(), new StringBody(param.getValue()));
			} catch (UnsupportedEncodingException e) {
				// the platform default charset is always supported
				Log.e(TAG, "could not add part " + param.getKey(), e);
			}
		}
		return entity;
	}

	private static String execute(HttpUriRequest request) throws IOException {
		// A fresh client per request; the finally block shuts its connection manager down even
		// when the request or the status check throws.
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(request);
			int status = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			// The body is read before the status check; a response without an entity counts as "".
			String body = entity == null ? "" : EntityUtils.toString(entity, UTF8_ENCODING);
			// Any status of 400 or above throws, and its body is dropped.
			if (status >= 400) {
				throw new IOException("HTTP " + status + " from " + request.getURI());
			}
			return body;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
