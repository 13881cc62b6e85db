/*
 * Binds news items to list rows showing title, date text and short description, plus a read-more
 * link that opens CustomerCenterDetails with the item's title and URL. The adapter owns its own
 * list, and setNewsAndUpdateList appends to it, so each page handed in is added after the rows
 * already shown; the caller still calls notifyDataSetChanged to refresh.
 */
package com.caldelio.ibuildmart;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.caldelio.rudra.R;

import java.util.ArrayList;

public class NewsAndUpdateAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<NewsAndUpdate> mNewsAndUpdates;

	public NewsAndUpdateAdapter(Context mContext) {
		super();
		this.mContext = mContext;
		// The adapter's list is created here and never replaced, so the rows accumulate across
		// calls to setNewsAndUpdateList.
		mNewsAndUpdates=new ArrayList<NewsAndUpdate>();
	}

	@Override
	public int getCount() {
		return mNewsAndUpdates.size();
	}

	@Override
	public Object getItem(int position) {
		return mNewsAndUpdates.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder mViewHolder;
		// A new row is inflated only when none is offered for reuse; the ViewHolder stored as its
		// tag lets recycled rows skip the findViewById lookups.
		if (convertView == null) {
			LayoutInflater inflater = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
			convertView = inflater.inflate(R.layout.news_and_update_list_item,parent, false);
			mViewHolder=new ViewHolder();
			mViewHolder.mNewsAndUpdateTitle=(TextView)convertView.findViewById(R.id.news_and_update_header);
			mViewHolder.mNewsAndUpdateDateAndTime=(TextView)convertView.findViewById(R.id.date_and_time);
			mViewHolder.mNewsAndUpdateDescription=(TextView)convertView.findViewById(R.id.description);
			mViewHolder.mNewsAndUpdateReadMore=(TextView)convertView.findViewById(R.id.read_more);
			convertView.setTag(mViewHolder);
		}else{
			mViewHolder=(ViewHolder)convertView.getTag();
		}
		mViewHolder.mNewsAndUpdateTitle.setText(mNewsAndUpdates.get(position).getNews_title());
		mViewHolder.mNewsAndUpdateDateAndTime.setText(mNewsAndUpdates.get(position).getCreate_date_time());
		mViewHolder.mNewsAndUpdateDescription.setText(mNewsAndUpdates.get(position).getMedia_short_desc());
		// The listener is set again on every bind so a recycled row opens the item at its current
		// position, not the one it first showed.
		mViewHolder.mNewsAndUpdateReadMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openNewsLink(mNewsAndUpdates.get(position).getNews_title(), mNewsAndUpdates.get(position).getMedia_url());
			}
		});
		// TextUtils.isEmpty is true for null or empty text, so items without a URL get no
		// read-more link; both branches set visibility because recycled rows keep their last
		// state.
		if (TextUtils.isEmpty(mNewsAndUpdates.get(position).getMedia_url())) {
			mViewHolder.mNewsAndUpdateReadMore.setVisibility(View.GONE);
		}
		else{
			mViewHolder.mNewsAndUpdateReadMore.setVisibility(View.VISIBLE);
		}
		return convertView;
	}
	public void setNewsAndUpdateList(ArrayList<NewsAndUpdate> newsAndUpdates){
		// Appends rather than replaces: passing the same page twice shows its rows twice.
		mNewsAndUpdates.addAll(newsAndUpdates);
	}
	private class ViewHolder{
		private TextView mNewsAndUpdateTitle,mNewsAndUpdateDateAndTime,mNewsAndUpdateDescription,mNewsAndUpdateReadMore;
		
	}
	
	private void openNewsLink(String title, String url){
		
		// mContext is the Activity given by NewsAndUpdateFragment, so the details screen starts as
		// a normal child activity.
		Intent in = new Intent(mContext, CustomerCenterDetails.class);
		in.putExtra("URL", url);
		in.putExtra("title", title);
		mContext.startActivity(in);
	}
}
