/*
 * Stand-in for com.facebook.Request of the Facebook Android SDK 3.x (Graph API calls), with the
 * members the project calls. No Facebook host is reached: the stand-in answers the Graph paths
 * the project uses from its own memory, for the user signed in through StandInLogin, and only
 * on a session that is open with that user's token:
 *   me -> {id, name}; POST me/feed and me/photos -> a new post id (kept, counted per user);
 *   me/likes/<page> -> the pages this user liked here (none can be liked through the stand-in,
 *   so "data" is empty); /me/invitable_friends -> the user's invitable friends (none).
 * Any other path, or no open session, answers an error as the Graph API does.
 * executeAsync answers on the main thread; executeAndWait on the calling thread.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	/** Posts made through the stand-in, per user id. */
	private static final Map<String, List<String>> POSTS = new HashMap<String, List<String>>();

	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod httpMethod;
	private final Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		// Parameters are kept only for toString, and answer drops the query part of graphPath;
		// unlike the SDK, which sends both to the Graph API, no answer in this stub depends on
		// them.
		this.parameters = parameters != null ? parameters : new Bundle();
		this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
		this.callback = callback;
	}

	public static Request newGraphPathRequest(Session session, String graphPath, Callback callback) {
		return new Request(session, graphPath, null, HttpMethod.GET, callback);
	}

	public static Request newMeRequest(Session session, final GraphUserCallback callback) {
		return new Request(session, "me", null, HttpMethod.GET, new Callback() {
			@Override
			public void onCompleted(Response response) {
				if (callback != null) {
					GraphObject object = response.getGraphObject();
					callback.onCompleted(object instanceof GraphUser ? (GraphUser) object : null, response);
				}
			}
		});
	}

	public RequestAsyncTask executeAsync() {
		return executeBatchAsync(this);
	}

	public static Response executeAndWait(Request request) {
		return executeBatchAndWait(request).get(0);
	}

	public static List<Response> executeBatchAndWait(Request... requests) {
		List<Response> responses = new ArrayList<Response>();
		for (Request request : requests) {
			Response response = request.answer();
			responses.add(response);
			if (request.callback != null) {
				request.callback.onCompleted(response);
			}
		}
		return responses;
	}

	public static RequestAsyncTask executeBatchAsync(Request... requests) {
		return new RequestAsyncTask(requests).execute();
	}

	/** Answers on the main thread, after the caller has returned. */
	static void answerOnMainThread(final Request[] requests) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				executeBatchAndWait(requests);
			}
		});
	}

	Response answer() {
		String userId = StandInLogin.userId();
		String token = StandInLogin.accessToken();
		if (session == null || !session.isOpened() || token == null || !token.equals(session.getAccessToken())) {
			return error(190, "OAuthException", "An active access token must be used to query information about the current user.");
		}
		String path = graphPath == null ? "" : graphPath;
		int query = path.indexOf('?');
		if (query >= 0) {
			path = path.substring(0, query);
		}
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		try {
			JSONObject json = new JSONObject();
			if ("me".equals(path) && httpMethod == HttpMethod.GET) {
				json.put("id", userId);
				json.put("name", StandInLogin.name());
			} else if (("me/feed".equals(path) || "me/photos".equals(path)) && httpMethod == HttpMethod.POST) {
				String postId;
				synchronized (POSTS) {
					List<String> posts = POSTS.get(userId);
					if (posts == null) {
						posts = new ArrayList<String>();
						POSTS.put(userId, posts);
					}
					postId = userId + "_" + (posts.size() + 1);
					posts.add(postId);
				}
				json.put("id", postId);
			} else if ((path.startsWith("me/likes/") || "me/invitable_friends".equals(path)) && httpMethod == HttpMethod.GET) {
				json.put("data", new JSONArray());
			} else {
				return error(2500, "OAuthException", "Unknown path components: /" + path);
			}
			return new Response(new JsonGraphObject(json), null, json.toString());
		} catch (JSONException e) {
			return error(1, "FacebookApiException", e.getMessage());
		}
	}

	private static Response error(int code, String type, String message) {
		FacebookRequestError error = new FacebookRequestError(code, type, message);
		String raw = "{\"error\":{\"message\":" + JSONObject.quote(message) + ",\"type\":\"" + type + "\",\"code\":" + code + "}}";
		return new Response(null, error, raw);
	}

	@Override
	public String toString() {
		return "{Request: graphPath: " + graphPath + ", httpMethod: " + httpMethod + ", parameters: " + parameters + "}";
	}

	/** A Graph answer as the project reads it. */
	private static class JsonGraphObject implements GraphUser {
		private final JSONObject json;

		JsonGraphObject(JSONObject json) {
			this.json = json;
		}

		@Override
		public JSONObject getInnerJSONObject() {
			return json;
		}

		@Override
		public Object getProperty(String propertyName) {
			return json.opt(propertyName);
		}

		@Override
		public String getId() {
			return json.optString("id", null);
		}

		@Override
		public String getName() {
			return json.optString("name", null);
		}
	}
}
