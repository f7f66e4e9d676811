package com.peldevo.shield;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The application. Holds the one Volley queue that every screen and service adds its requests to.
 */
public class AppController extends Application {

	private static AppController mInstance;

	private RequestQueue mRequestQueue;

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
	}

	public static AppController getInstance() {
		return mInstance;
	}

	/**
	 * Tags the request and adds it to the queue, which is created on first use.
	 */
	public <T> void addToRequestQueue(Request<T> req, String tag) {
		req.setTag(tag);
		if (mRequestQueue == null) {
			mRequestQueue = Volley.newRequestQueue(getApplicationContext());
		}
		mRequestQueue.add(req);
	}
}
