// Stand-in for the Facebook SDK 3 class com.facebook.Request: nothing is sent. A request made on an
// open session is kept in a local list (getSentRequests); "me" is answered with the local user.
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Request {
	private static final List<Request> sentRequests = new ArrayList<Request>();
	private static String localUserName = "Local User";

	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod httpMethod;
	private final Callback callback;
	private GraphUserCallback userCallback;

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.httpMethod = httpMethod;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		Request request = new Request(session, "me", new Bundle(), HttpMethod.GET, null);
		request.userCallback = callback;
		return request;
	}

	public RequestAsyncTask executeAsync() {
		RequestAsyncTask task = new RequestAsyncTask(this);
		task.execute();
		return task;
	}

	/**
	 * Runs the request locally and returns its answer; called from the task.
	 */
	Response executeAndWait() {
		boolean opened = session != null && session.isOpened();
		if (opened && userCallback == null) {
			synchronized (sentRequests) {
				sentRequests.add(this);
			}
		}
		return new Response(this);
	}

	void complete(Response response) {
		if (userCallback != null) {
			GraphUser user = null;
			if (session != null && session.isOpened()) {
				final Map<String, Object> map = new HashMap<String, Object>();
				// The local user has only a name and no id, unlike the Graph API answer for "me".
				map.put("name", localUserName);
				user = new GraphUser() {
					public Map<String, Object> asMap() {
						return map;
					}

					public String getName() {
						return (String) map.get("name");
					}
				};
			}
			userCallback.onCompleted(user, response);
		} else if (callback != null) {
			callback.onCompleted(response);
		}
	}

	public String getGraphPath() {
		return graphPath;
	}

	public Bundle getParameters() {
		return parameters;
	}

	public HttpMethod getHttpMethod() {
		return httpMethod;
	}

	public static List<Request> getSentRequests() {
		synchronized (sentRequests) {
			return new ArrayList<Request>(sentRequests);
		}
	}

	public static void setLocalUserName(String name) {
		localUserName = name;
	}
}
