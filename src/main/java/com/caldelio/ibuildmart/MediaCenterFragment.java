/*
 * Shows a paged list of media items fetched from the server and loads the next page when the user
 * scrolls to the end of the list. onCreateView sets up the list and adapter and requests page 1.
 * callAsynTask builds the request URL from mCount and starts GetMediaCenterAsynTask, which reports
 * back through onAsynTaskFinished. That callback either appends a Data page to mMediaCenters or
 * shows the server's message in a placeholder, and copies the next-page flag into mIsMore.
 * onScroll checks mIsMore and mIsAsynTaskCalling so that only one page request runs at a time.
 */
package com.caldelio.ibuildmart;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.caldelio.rudra.R;

import java.util.ArrayList;

public class MediaCenterFragment extends Fragment implements OnAsynTaskFinishedListener,AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
	private MediaCenterAdapter  mMediaCenterAdapter;
	private View mView;
	private ArrayList<MediaCenter> mMediaCenters;
	private MediaCenterInfo mediaCenterInfo;
	/**
	 * Set from each result's next-page flag; it is false until the first result arrives, so
	 * onScroll requests nothing before then.
	 */
	private boolean mIsMore;
	/**
	 * Blocks overlapping page requests: it is set true before each request and cleared only by a
	 * Data result, so after an offline first load or a message result, scrolling starts no further
	 * request.
	 */
	private boolean mIsAsynTaskCalling;
	/**
	 * Page number sent with the next request; it starts at 1 and onScroll raises it.
	 */
	int mCount;
	

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mView = inflater.inflate(R.layout.fragment_media_center, container, false);
        ListView list=(ListView)mView.findViewById(R.id.media_center_list);
        // The fragment keeps the accumulated items here; each Data page is appended, and the same
        // list goes to the adapter and to the item-click intent.
        mMediaCenters=new ArrayList<MediaCenter>();
        mMediaCenterAdapter=new MediaCenterAdapter(getActivity());
        mMediaCenterAdapter.setMediaCenterList(mMediaCenters);
        list.setAdapter(mMediaCenterAdapter);
        // Marks the first request as pending so a scroll event during the initial load cannot
        // start a second one.
        mIsAsynTaskCalling=true;
        mCount=1;
        list.setOnScrollListener(this);
        list.setOnItemClickListener(this);
        callAsynTask(true);
        return mView;
    }
	/**
	 * this method builds the url for the current page and starts the asyntask that loads it.
	 */
	private void callAsynTask(boolean isFirstTime){
		// The query carries the app id, the page number taken from mCount and the user token,
		// joined by the separator constant.
		String url=new StringBuilder(String.valueOf(iBuildMartSingleton.INSTANCE.getDomain())).append(iBuildMartSingleton.GET_MEDIA_IMAGE_AND_VIDEO).append(iBuildMartSingleton.PARAM_APP_ID).append(iBuildMartSingleton.PARAM_SEPARATOR)
         		.append(iBuildMartSingleton.PARAM_PAGE_NO).append(mCount).append(iBuildMartSingleton.PARAM_SEPARATOR).append(iBuildMartSingleton.PARAM_TOKEN)
         		.append(iBuildMartSingleton.INSTANCE.getEncodedEncrptedUserToken()).toString();
		// Only the first load hides the list and shows the loading placeholder; later pages keep
		// the list visible and use the progress bar that onScroll shows.
		if (isFirstTime) {
			mView.findViewById(R.id.media_center_list).setVisibility(View.GONE);
			mView.findViewById(R.id.place_holder).setVisibility(View.VISIBLE);
		}
		 if (ConnectivityController.isNetworkAvailable(getActivity())){
			 GetMediaCenterAsynTask asynTask = new GetMediaCenterAsynTask(getActivity(),url);
			 asynTask.setOnAsynTaskFinishedListener(this);
			 asynTask.execute();
		 }else{
			 AndroidUtils.showToast(getActivity(), "Internet connection appears to be offline, or low internet connectivity.");
		 }
	}
	/**
	 * this method is called after the asyn task finished and handles its result
	 */
	@Override
	public void onAsynTaskFinished(AsynTaskData asynTaskData) {
		// Both loading indicators are hidden whatever the result type, which covers the first load
		// and later pages.
		if(mView.findViewById(R.id.place_holder).isShown()){
			mView.findViewById(R.id.place_holder).setVisibility(View.GONE);
		}
		if(mView.findViewById(R.id.progress_bar_layout_mediaCenter).isShown()){
			mView.findViewById(R.id.progress_bar_layout_mediaCenter).setVisibility(View.GONE);
		}
		mediaCenterInfo = (MediaCenterInfo) asynTaskData.getData();
		mIsMore=mediaCenterInfo.isNext_page();
		// MsgStickyNote and MsgHidden both replace the content with the server's message title and
		// description.
		if (mediaCenterInfo.getRes_type().equals("MsgStickyNote")) {
			showPlaceHolder();
		}
		if (mediaCenterInfo.getRes_type().equals("MsgHidden")) {
			showPlaceHolder();
		}
		else if (mediaCenterInfo.getRes_type().equals("Data")) {
			mView.findViewById(R.id.media_center_list).setVisibility(View.VISIBLE);
			ArrayList<MediaCenter> mediaCenters= mediaCenterInfo.getMedia_image_video();
			// New items go on the end, so page 2 follows page 1 in the list.
			mMediaCenters.addAll(mediaCenters);
			mMediaCenterAdapter.setMediaCenterList(mMediaCenters);
			mMediaCenterAdapter.notifyDataSetChanged();
			mIsAsynTaskCalling=false;
		 }
	}
	
	/**
	 * this method is for infinit scolling
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Fires when the last row is on screen, e.g. firstVisibleItem 8 + visibleItemCount 5 >=
		// totalItemCount 13; an empty list also passes with 0 + 0 >= 0, so the request depends on
		// the two flags below.
		if ((firstVisibleItem + visibleItemCount >=totalItemCount)) {
			if (mIsMore) {
				if (!mIsAsynTaskCalling) {
					// The page number is raised before the network check; if offline both are put
					// back, so a later scroll asks for that page again.
					mCount++;
					mIsAsynTaskCalling = true;
					Log.i("count",""+mCount);
					if (ConnectivityController.isNetworkAvailable(getActivity())) {
						// onAsynTaskFinished hides this bottom progress bar again.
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
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		Intent intent=new Intent(getActivity(),ShowVedioAndIamgeActivity.class);
		intent.putExtra("position", position);
		// ArrayList goes through the Serializable overload of putExtra, so MediaCenter items must
		// be serializable for the intent to be delivered.
		intent.putExtra("media center", mMediaCenters);
		startActivity(intent);

  }
   /**
    * Relies on mediaCenterInfo having been set by onAsynTaskFinished; it hides both loading
    * indicators before showing the message.
    */
   public void showPlaceHolder(){
   mView.findViewById(R.id.progress_bar_layout_mediaCenter).setVisibility(View.GONE);
   mView.findViewById(R.id.place_holder).setVisibility(View.GONE);
   mView.findViewById(R.id.place_holder_layout).setVisibility(View.VISIBLE);
   ((TextView)mView.findViewById(R.id.place_holder_header)).setText(mediaCenterInfo.getMsg_title());
   ((TextView)mView.findViewById(R.id.place_holder_description)).setText(mediaCenterInfo.getMsg_desc());
   }


}
