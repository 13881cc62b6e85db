/*
 * Feeds a list view with MediaCenter rows, each showing a date, a short description and a picture.
 * Rows are reused through a ViewHolder kept in the view's tag. The picture comes through a shared
 * Volley ImageLoader, with a placeholder while loading, on failure, or when there is no link. The
 * adapter starts empty; setMediaCenterList installs the data to show.
 */
package com.caldelio.ibuildmart;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldelio.rudra.R;
import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;

public class MediaCenterAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Starts empty, so getCount is 0 before any list is set. setMediaCenterList stores the
     * caller's list object itself, so later changes to that list show up here.
     */
    private ArrayList<MediaCenter> mMediaCenter;
    /**
     * Taken from iBuildMartSingleton, so every adapter instance uses the same loader.
     */
    private ImageLoader mImageLoader;

    public MediaCenterAdapter(Context context) {
        mContext = context;
        mImageLoader = iBuildMartSingleton.INSTANCE.getImageLoader();
        mMediaCenter = new ArrayList<MediaCenter>();
    }

    @Override
    public int getCount() {
        return mMediaCenter.size();
    }

    @Override
    public Object getItem(int position) {
        return mMediaCenter.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes when items before it are added
        // or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mViewHolder;

        // A new row is inflated and its views are looked up once; a recycled row reuses the
        // ViewHolder stored in its tag.
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.media_center_list_item, parent, false);

            mViewHolder = new ViewHolder();
            mViewHolder.mMediaImage = (ImageView) convertView.findViewById(R.id.media_image);
            mViewHolder.mDateAndTime = (TextView) convertView.findViewById(R.id.date_and_time);
            mViewHolder.mDescription = (TextView) convertView.findViewById(R.id.description);
            mViewHolder.mYouTubeButton = (ImageView) convertView.findViewById(R.id.you_tube_button);
            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }

        mViewHolder.mDateAndTime.setText(mMediaCenter.get(position).getCreate_date_time());
        mViewHolder.mDescription.setText(mMediaCenter.get(position).getMedia_short_desc());

        // Image rows load media_url and hide the YouTube button; video rows load media_thumb and
        // show it. An empty link or a failed load shows the placeholder.
        if (mMediaCenter.get(position).getMedia_type().equals("Image")) {
            if (TextUtils.isEmpty(mMediaCenter.get(position).getMedia_url())) {
                mViewHolder.mMediaImage.setImageResource(R.drawable.placeholder_image_thumb);
            } else {
                mImageLoader.get(mMediaCenter.get(position).getMedia_url(), ImageLoader.getImageListener(
                        mViewHolder.mMediaImage, R.drawable.placeholder_image_thumb, R.drawable.placeholder_image_thumb));
            }
            mViewHolder.mYouTubeButton.setVisibility(View.GONE);
        } else if (mMediaCenter.get(position).getMedia_type().equals("Video")) {
            if (TextUtils.isEmpty(mMediaCenter.get(position).getMedia_thumb())) {
                mViewHolder.mMediaImage.setImageResource(R.drawable.placeholder_image_thumb);
            } else {
                mImageLoader.get(mMediaCenter.get(position).getMedia_thumb(), ImageLoader.getImageListener(
                        mViewHolder.mMediaImage, R.drawable.placeholder_image_thumb, R.drawable.placeholder_image_thumb));
            }
            mViewHolder.mYouTubeButton.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    private class ViewHolder {
        private ImageView mMediaImage, mYouTubeButton;
        private TextView mDateAndTime, mDescription;
    }

    public void setMediaCenterList(ArrayList<MediaCenter> mediaCenter) {
        // This does not call notifyDataSetChanged, so the list redraws with the new data only when
        // that is called.
        mMediaCenter = mediaCenter;
    }
}
