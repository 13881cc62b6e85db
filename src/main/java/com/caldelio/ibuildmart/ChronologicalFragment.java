/*
 * Shows a list of projects in rows that alternate between a left-curved and a right-curved cell
 * layout. The host supplies the data through loadData, which needs onCreateView to have set up the
 * list view first; the adapter then fills each row with the project's text, a thumbnail and a star
 * rating. Thumbnails are read from local project storage when already saved and otherwise fetched
 * by ThumbnailsDownloadTask. Rows cannot be selected; a tap on the thumbnail opens ProjectActivity
 * and a tap on the promo icon opens VideoActivity.
 */
package com.caldelio.ibuildmart;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.caldelio.ibuildmart.models.ProjectBasicInfo;
import com.caldelio.ibuildmart.utilities.StorageOperations;
import com.caldelio.rudra.R;

import java.util.ArrayList;

public class ChronologicalFragment extends Fragment {

	private ListView listView;
	private ProjectListAdapter adapter;

	private ProgressBar progressBar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.activity_list, container,
				false);

		progressBar = (ProgressBar) rootView.findViewById(R.id.builder_pb);
		// The progress bar is hidden here and nothing in this class shows it again.
		progressBar.setVisibility(View.GONE);

		listView = (ListView) rootView.findViewById(R.id.builder_listView);
		
		// No divider line or gap is drawn between rows.
		listView.setDivider(null);
		listView.setDividerHeight(0);

		return rootView;
	}

	/**
	 * Each call replaces the adapter with a new one over the given list, so the list view always
	 * shows the latest list passed in.
	 */
	public void loadData(ArrayList<ProjectBasicInfo> projectBasicInfoList) {

		listView.setVisibility(View.VISIBLE);
				
			adapter = new ProjectListAdapter(getActivity(),
					R.layout.cell_left_curve, projectBasicInfoList);
			if (adapter != null)
				listView.setAdapter(adapter);


	}

	/**
	 * Caches a row's views so a recycled row skips the findViewById lookups; imgRate holds the
	 * five stars in display order, llRating is the star row and ll_rating_area the whole rating
	 * block.
	 */
	private static class ItemViewHolder {
		ImageView imgProject;
		ImageView imgRate[];
		TextView txtProjectName;
		TextView txtProjectType;
		TextView txtProjectArea;
		TextView txtWatchPromoAd;
		ImageView imgWatchPromoAd;
		LinearLayout llRating, ll_rating_area;
		TextView txtTotalRatings;
	}

	private class ProjectListAdapter extends ArrayAdapter<ProjectBasicInfo> {
		private ArrayList<ProjectBasicInfo> list;
		private LayoutInflater inflator;
		private int LEFT_CURVE = 0, RIGHT_CURVE = 1;

		public ProjectListAdapter(Context context, int textViewResourceId,
				ArrayList<ProjectBasicInfo> list) {
			super(context, textViewResourceId, list);

			this.list = list;
			inflator = getActivity().getLayoutInflater();
		}

		@Override
		public int getItemViewType(int position) {
			// Even positions use the left-curve cell and odd positions the right-curve cell; for
			// example, position 3 gets RIGHT_CURVE.
			return position % 2 == 0 ? LEFT_CURVE : RIGHT_CURVE;
		}

		@Override
		public int getViewTypeCount() {
			// Two view types make the ListView recycle a row only into a row of the same layout,
			// so the holder cast in getView matches the views it refers to.
			return 2;
		}

		@Override
		public boolean isEnabled(int position) {
			// Rows do not react to taps as a whole; only the thumbnail and the promo icon get
			// click listeners.
			return false;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			int viewType = getItemViewType(position);
			final ProjectBasicInfo info = list.get(position);

			try {
				ItemViewHolder holder;
				if (convertView == null) {

					holder = new ItemViewHolder();

					if (viewType == LEFT_CURVE) {
						convertView = inflator.inflate(
								R.layout.cell_left_curve, null);

						holder.imgProject = (ImageView) convertView
								.findViewById(R.id.img_project);
						holder.txtProjectName = (TextView) convertView
								.findViewById(R.id.txt_project_name);
						holder.txtProjectType = (TextView) convertView
								.findViewById(R.id.txt_project_type);
						holder.txtProjectArea = (TextView) convertView
								.findViewById(R.id.txt_project_area);
						holder.txtWatchPromoAd = (TextView) convertView
								.findViewById(R.id.txt_watch_promo_ad);
						holder.imgWatchPromoAd = (ImageView) convertView
								.findViewById(R.id.img_watch_promo_ad);

						holder.ll_rating_area = (LinearLayout) convertView
								.findViewById(R.id.ll_rating_bar);

						holder.imgRate = new ImageView[5];

						holder.imgRate[0] = (ImageView) convertView
								.findViewById(R.id.img_lc_rate01);
						holder.imgRate[1] = (ImageView) convertView
								.findViewById(R.id.img_lc_rate02);
						holder.imgRate[2] = (ImageView) convertView
								.findViewById(R.id.img_lc_rate03);
						holder.imgRate[3] = (ImageView) convertView
								.findViewById(R.id.img_lc_rate04);
						holder.imgRate[4] = (ImageView) convertView
								.findViewById(R.id.img_lc_rate05);

						holder.llRating = (LinearLayout) convertView
								.findViewById(R.id.rating);

						holder.txtTotalRatings = (TextView) convertView
								.findViewById(R.id.left_tv_ratings);

					} else {
						convertView = inflator.inflate(
								R.layout.cell_right_curve, null);

						holder.imgProject = (ImageView) convertView
								.findViewById(R.id.img_project2);
						holder.txtProjectName = (TextView) convertView
								.findViewById(R.id.txt_project_name2);
						holder.txtProjectType = (TextView) convertView
								.findViewById(R.id.txt_project_type2);
						holder.txtProjectArea = (TextView) convertView
								.findViewById(R.id.txt_project_area2);
						holder.txtWatchPromoAd = (TextView) convertView
								.findViewById(R.id.txt_watch_promo_ad2);
						holder.imgWatchPromoAd = (ImageView) convertView
								.findViewById(R.id.img_watch_promo_ad2);

						holder.ll_rating_area = (LinearLayout) convertView
								.findViewById(R.id.ll_rating_bar2);

						holder.imgRate = new ImageView[5];

						holder.imgRate[0] = (ImageView) convertView
								.findViewById(R.id.img_rc_rate01);
						holder.imgRate[1] = (ImageView) convertView
								.findViewById(R.id.img_rc_rate02);
						holder.imgRate[2] = (ImageView) convertView
								.findViewById(R.id.img_rc_rate03);
						holder.imgRate[3] = (ImageView) convertView
								.findViewById(R.id.img_rc_rate04);
						holder.imgRate[4] = (ImageView) convertView
								.findViewById(R.id.img_rc_rate05);

						holder.llRating = (LinearLayout) convertView
								.findViewById(R.id.rating2);
						
						holder.txtTotalRatings = (TextView) convertView
								.findViewById(R.id.right_tv_ratings);
					}

					convertView.setTag(holder);
				} else {
					holder = (ItemViewHolder) convertView.getTag();
				}

				// The placeholder is set first so that a recycled row does not keep the previous
				// project's image while the right one loads.
				holder.imgProject.setImageResource(R.drawable.placeholder_image_thumb);
				
				// Builds the local file name from the URL's parent folder, base name, the query as
				// version, and the extension: ".../77/pic.jpg?5" gives version "_v5" and the name
				// "77_pic_v5.jpg".
				final String[] arr = info.getThumbUrl().split("/");
				final String imageNameWithVersion = arr[arr.length - 1];
				int index = imageNameWithVersion.lastIndexOf("?");
				final String version = "_v" + imageNameWithVersion.substring(index + 1, imageNameWithVersion.length());
				final String[] nameParts = imageNameWithVersion.substring(0, index).split("\\.");
				final String imageName = arr[arr.length - 2] + "_" + nameParts[0] + version + "." + nameParts[1];
				
				// Thumbnails are kept per project id under a Thumb subfolder; a saved file is
				// decoded with the screen width and height passed in, and otherwise the download
				// task gets the same folder, name and image view.
				final String dir = info.getProjectId();
				final String subDir = "Thumb";
				
				if (StorageOperations.isProjectImageAvailable(
						iBuildMartSingleton.INSTANCE, dir, subDir, imageName)) {
					holder.imgProject.setImageBitmap(StorageOperations.getBitmapFromProjectImages(iBuildMartSingleton.INSTANCE,
									dir, subDir, 
									imageName, 
									iBuildMartSingleton.SCREEN_WIDTH,
									iBuildMartSingleton.SCREEN_HEIGHT));
				} else {
					new ThumbnailsDownloadTask(
							dir, subDir, imageName,
							holder.imgProject).execute(info
									.getThumbUrl());
				}
				

				holder.imgProject.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Opens the project screen with the project's name as the title and its
						// id.
						Intent intent = new Intent(getActivity(),
								ProjectActivity.class);
						intent.putExtra("title", info.getProjectName());
						intent.putExtra("ProjectId", info.getProjectId());
						
						startActivity(intent);
					}
				});

				holder.txtProjectName.setText(info.getProjectName());
				holder.txtProjectType.setText(info.getProjectType());
				holder.txtProjectArea.setText(info.getProjectCity() + ", "
						+ info.getProjectArea());
				
				// With no ratings the count text is cleared, since a recycled row would otherwise
				// keep the count of its earlier project.
				if (info.getTotalRatings() != 0) {
					holder.txtTotalRatings.setText(info.getTotalRatings() + " Ratings");
				}else {
					holder.txtTotalRatings.setText("");
				}

				// The promo views are hidden when the video id is the literal text "null";
				// otherwise both are shown and the icon opens VideoActivity with that id.
				if (info.getPromoYouTubeVideoId().equals("null")) {
					holder.txtWatchPromoAd.setVisibility(View.GONE);
					holder.imgWatchPromoAd.setVisibility(View.GONE);
				} else {
					holder.txtWatchPromoAd.setVisibility(View.VISIBLE);
					holder.imgWatchPromoAd.setVisibility(View.VISIBLE);
					holder.imgWatchPromoAd
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									Intent intent = new Intent(getActivity(),
											VideoActivity.class);
									intent.putExtra("videoId",
											info.getPromoYouTubeVideoId());

									startActivity(intent);

								}
							});
				}

				float ratings = info.getAvgRatings();
				// A recycled row still shows the stars, or the hidden ratings, of its earlier project
				for (ImageView star : holder.imgRate)
					star.setImageResource(R.drawable.rating_star_empty);
				holder.llRating.setVisibility(View.VISIBLE);
				holder.ll_rating_area.setVisibility(View.VISIBLE);
				// Fills a star for each whole unit and a half star for any remainder: 3.5 fills
				// stars 0 to 2, leaves i at 3 and gives star 3 a half; 5.0 fills all five and adds
				// no half.
				if (ratings != 0.0f) {

					int i = 0;
					for (; i <= ratings - 1; i++) {
						holder.imgRate[i]
								.setImageResource(R.drawable.filled_star_icon);
					}
					if (ratings > i)
						holder.imgRate[i]
								.setImageResource(R.drawable.half_star_icon);
				} else {
					// With a zero average the star row is hidden.
					holder.llRating.setVisibility(View.GONE);
				}

				// The whole rating area is hidden only when there is neither an average nor any
				// count; a zero average with ratings still shows the count text.
				if (ratings == 0.0f && info.getTotalRatings() == 0) {
					holder.ll_rating_area.setVisibility(View.GONE);
				}

			} catch (Exception e) {
				// An error while filling the row, such as a thumbnail URL without a '?' or an
				// extension, is printed, and the row is returned as filled up to that point.
				e.printStackTrace();
			}
			return convertView;
		}
	}

}
