package com.peldevo.shield.asynctask;

import java.util.LinkedHashMap;
import java.util.Map;

import android.content.Context;
import android.os.AsyncTask;

import com.peldevo.shield.http.RestClient;

/**
 * Sends a request off the main thread and hands the reply body to the listener on the main
 * thread, with the request id. execute(url, LinkedHashMap of params, "POST"). A failed request
 * hands over "".
 */
public class CommonAsyncTask extends AsyncTask<Object, Void, String> {

	public interface onAsynctaskCompletedListener<T> {
		void onTaskCompleted(T result, int requestId);
	}

	private onAsynctaskCompletedListener<String> mListener;
	private int mRequestId;

	public CommonAsyncTask(Context context, onAsynctaskCompletedListener<String> listener, String key, int requestId) {
		mListener = listener;
		mRequestId = requestId;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected String doInBackground(Object... params) {
		try {
			RestClient client = new RestClient((String) params[0]);
			for (Map.Entry<String, String> entry : ((LinkedHashMap<String, String>) params[1]).entrySet()) {
				client.addParam(entry.getKey(), entry.getValue());
			}
			return client.execute(RestClient.RequestMethod.valueOf((String) params[2]));
		} catch (Exception e) {
			return "";
		}
	}

	@Override
	protected void onPostExecute(String result) {
		mListener.onTaskCompleted(result, mRequestId);
	}
}
