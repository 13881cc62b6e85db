/*
 * Shows news and updates as a paged list that loads the next page when the user scrolls to the
 * end. onCreateView sets up the list and requests page 1; callAsynTask builds the URL from mCount
 * and runs NewsAndUpdateAsynTask, whose result arrives in onAsynTaskFinished. A Data result is
 * handed to the adapter, which appends it, and reopens paging; a message result shows the server's
 * title and description in a placeholder instead. mIsMore and mIsAsynTaskCalling together keep to
 * one request at a time.
 */
package com.caldelio.ibuildmart;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.caldelio.rudra.R;

import java.util.ArrayList;

public class NewsAndUpdateFragment extends Fragment implements AbsListView.OnScrollListener , OnAsynTaskFinishedListener {
	private ArrayList<NewsAndUpdate> mNewsAndUpdates;
	private View mView;
	private NewsAndUpdateAdapter mNewsAndUpdateAdapter;
	/**
	 * mIsMore mirrors the last result's next-page flag; mIsAsynTaskCalling blocks a new page
	 * request until a Data result arrives.
	 */
	private boolean mIsMore,mIsAsynTaskCalling;
	private int mCount;
	private NewsAndUpdateInfo newsAndUpdateInfo;
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Reuses the media center layout, so the list, placeholders and progress bar below are
        // found by the media center ids.
        mView = inflater.inflate(R.layout.fragment_media_center, container, false);
        ListView list=(ListView)mView.findViewById(R.id.media_center_list);
        mNewsAndUpdates=new ArrayList<NewsAndUpdate>();
        mNewsAndUpdateAdapter=new NewsAndUpdateAdapter(getActivity());
        // The adapter copies items into its own list, so this call adds nothing; the shown rows
        // live in the adapter, not in mNewsAndUpdates.
        mNewsAndUpdateAdapter.setNewsAndUpdateList(mNewsAndUpdates);
        list.setAdapter(mNewsAndUpdateAdapter);
        list.setDivider(null);
        // Marks the first request as pending so scrolling during the initial load cannot start
        // another.
        mIsAsynTaskCalling=true;
        mCount=1;
        list.setOnScrollListener(this);
        callAsynTask(true);
        return mView;
    }
	/**
	 * this method builds the url for the current page and calls the async task.
	 * @param isFirstTime shows the loading place holder when true
	 */
	private void callAsynTask(boolean isFirstTime){
		// Same query shape as the media center request but against the news endpoint; mCount
		// supplies the page number, 1 on the first call.
		String url=new StringBuilder(String.valueOf(iBuildMartSingleton.INSTANCE.getDomain())).append("get_media_news_and_updates?").
					append(iBuildMartSingleton.PARAM_APP_ID).append(iBuildMartSingleton.PARAM_SEPARATOR)
         		.append(iBuildMartSingleton.PARAM_PAGE_NO).append(mCount).append(iBuildMartSingleton.PARAM_SEPARATOR).append(iBuildMartSingleton.PARAM_TOKEN)
         		.append(iBuildMartSingleton.INSTANCE.getEncodedEncrptedUserToken()).toString();
		// Only the first load hides the list behind the loading placeholder; later pages use the
		// progress bar shown by onScroll.
		if (isFirstTime) {
			mView.findViewById(R.id.media_center_list).setVisibility(View.GONE);
			mView.findViewById(R.id.place_holder).setVisibility(View.VISIBLE);
		}
		if (ConnectivityController.isNetworkAvailable(getActivity())) {
			NewsAndUpdateAsynTask asynTask = new NewsAndUpdateAsynTask(getActivity(),url);
			asynTask.setOnAsynTaskFinishedListener(this);
			asynTask.execute();
		}else{
			
			AndroidUtils.showToast(getActivity(), "Internet connection appears to be offline, or low internet connectivity.");
		}
	}
	/**
	 * this method is  for infinit scolling
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
	/**
	 * this method is  for infinit scolling
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
		// Fires once the last row is visible, e.g. 10 + 4 >= 14; mIsMore stays false until the
		// first result, so nothing more is requested during the first load.
		if ((firstVisibleItem + visibleItemCount >=totalItemCount)) {
				if (mIsMore) {
					if (!mIsAsynTaskCalling) {
						// The page number is raised before the network check; an offline scroll puts
						// both back, so a later scroll asks for that page again.
						mCount++;
						mIsAsynTaskCalling = true;
						Log.i("count",""+mCount);
						if (ConnectivityController.isNetworkAvailable(getActivity())) {
							mView.findViewById(R.id.progress_bar_layout_mediaCenter).setVisibility(View.VISIBLE);
							callAsynTask(false);
						} else {
							mCount--;
							mIsAsynTaskCalling = false;
						}
					}
				}
			}
		}
	/**
	 * this method is called after getting result from asynctask
	 */
	@Override
	public void onAsynTaskFinished(AsynTaskData asynTaskData) {
		// Both loading indicators are hidden whatever the result type.
		if(mView.findViewById(R.id.place_holder).isShown()){
			mView.findViewById(R.id.place_holder).setVisibility(View.GONE);
		}
		if(mView.findViewById(R.id.progress_bar_layout_mediaCenter).isShown()){
			mView.findViewById(R.id.progress_bar_layout_mediaCenter).setVisibility(View.GONE);
		}
		newsAndUpdateInfo=(NewsAndUpdateInfo)asynTaskData.getData();
		mIsMore=newsAndUpdateInfo.isNext_page();
		// Checks run MsgHidden, then Data, then MsgStickyNote; any other type only hides the
		// loaders and updates mIsMore. MsgHidden shows its message only while the fragment is
		// attached.
		if (newsAndUpdateInfo.getRes_type().equals("MsgHidden")) {
			if(isAdded()){
				showPlaceHolder();
			}	
		}
		else if (newsAndUpdateInfo.getRes_type().equals("Data")) {
			mView.findViewById(R.id.media_center_list).setVisibility(View.VISIBLE);
			// mNewsAndUpdates now holds just this page; the adapter appends it to the rows it
			// already has, so the list grows page by page.
			mNewsAndUpdates=newsAndUpdateInfo.getNews_and_updates();
			mNewsAndUpdateAdapter.setNewsAndUpdateList(mNewsAndUpdates);
			mNewsAndUpdateAdapter.notifyDataSetChanged();
			// Only a Data result reopens paging; after a message result, scrolling requests
			// nothing more.
			mIsAsynTaskCalling=false;
		}
		else if (newsAndUpdateInfo.getRes_type().equals("MsgStickyNote")) {
				showPlaceHolder();
		}
	}
	/**
	 *  this method shows the place holder with the message title and description from the result
	 */
	private void showPlaceHolder(){
		// The progress bar is not touched here because onAsynTaskFinished has already hidden it.
		mView.findViewById(R.id.place_holder_layout).setVisibility(View.VISIBLE);
		mView.findViewById(R.id.place_holder).setVisibility(View.GONE);
		((TextView)mView.findViewById(R.id.place_holder_header)).setText(newsAndUpdateInfo.getMsg_title());
		((TextView)mView.findViewById(R.id.place_holder_description)).setText(newsAndUpdateInfo.getMsg_desc());
		
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	

}
