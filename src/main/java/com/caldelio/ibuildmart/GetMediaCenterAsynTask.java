package com.caldelio.ibuildmart;

import android.content.Context;
import android.os.AsyncTask;

import com.caldelio.ibuildmart.utilities.LogEvent;
import com.caldelio.rudra.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads one page of media centre items and hands it to the listener as a MediaCenterInfo. A
 * network or mapping failure is handed on as a "MsgHidden" page carrying the low connection
 * message, so the fragment shows it in its place holder.
 */
public class GetMediaCenterAsynTask extends AsyncTask<Void, Void, MediaCenterInfo> {
	private static final String TAG = GetMediaCenterAsynTask.class.getSimpleName();
	private Context mContext;
	private String mUrl;
	private OnAsynTaskFinishedListener mListener;

	public GetMediaCenterAsynTask(Context context, String url) {
		mContext = context;
		mUrl = url;
	}

	public void setOnAsynTaskFinishedListener(OnAsynTaskFinishedListener listener) {
		mListener = listener;
	}

	@Override
	protected MediaCenterInfo doInBackground(Void... params) {
		MediaCenterInfo info = null;
		try {
			info = (MediaCenterInfo) JsonUtil.toModel(readJson(mUrl), MediaCenterInfo.class);
		} catch (IOException e) {
			LogEvent.log(TAG, "Error: " + e);
		}
		if (info == null) {
			info = new MediaCenterInfo();
			info.setRes_type("MsgHidden");
			info.setMsg_desc(mContext.getString(R.string.low_connection_msg));
		}
		return info;
	}

	@Override
	protected void onPostExecute(MediaCenterInfo info) {
		super.onPostExecute(info);
		if (mListener != null) {
			mListener.onAsynTaskFinished(new AsynTaskData(TAG, info));
		}
	}

	/**
	 * GETs the url and returns the body; an HTTP error status throws IOException.
	 */
	static String readJson(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(30000);
		connection.setReadTimeout(30000);
		connection.setDoInput(true);
		BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
		try {
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			return sb.toString();
		} finally {
			reader.close();
		}
	}
}
