package com.caldelio.ibuildmart;

import android.content.Context;
import android.os.AsyncTask;

import com.caldelio.ibuildmart.utilities.LogEvent;
import com.caldelio.rudra.R;

import java.io.IOException;

/**
 * Loads one page of news and updates and hands it to the listener as a NewsAndUpdateInfo. A
 * network or mapping failure is handed on as a "MsgHidden" page carrying the low connection
 * message, so the fragment shows it in its place holder.
 */
public class NewsAndUpdateAsynTask extends AsyncTask<Void, Void, NewsAndUpdateInfo> {
	private static final String TAG = NewsAndUpdateAsynTask.class.getSimpleName();
	private Context mContext;
	private String mUrl;
	private OnAsynTaskFinishedListener mListener;

	public NewsAndUpdateAsynTask(Context context, String url) {
		mContext = context;
		mUrl = url;
	}

	public void setOnAsynTaskFinishedListener(OnAsynTaskFinishedListener listener) {
		mListener = listener;
	}

	@Override
	protected NewsAndUpdateInfo doInBackground(Void... params) {
		NewsAndUpdateInfo info = null;
		try {
			info = (NewsAndUpdateInfo) JsonUtil.toModel(GetMediaCenterAsynTask.readJson(mUrl), NewsAndUpdateInfo.class);
		} catch (IOException e) {
			LogEvent.log(TAG, "Error: " + e);
		}
		if (info == null) {
			info = new NewsAndUpdateInfo();
			info.setRes_type("MsgHidden");
			info.setMsg_desc(mContext.getString(R.string.low_connection_msg));
		}
		return info;
	}

	@Override
	protected void onPostExecute(NewsAndUpdateInfo info) {
		super.onPostExecute(info);
		if (mListener != null) {
			mListener.onAsynTaskFinished(new AsynTaskData(TAG, info));
		}
	}
}
