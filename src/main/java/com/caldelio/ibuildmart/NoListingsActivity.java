/*
 * Lists the projects held in the singleton's no-listings list, each row showing a thumbnail, name,
 * type, city and area, and an optional distance and promo-video icon. onCreate enables Up
 * navigation, hides the progress bar and binds ListCellAdapter at once, since the data is already
 * in memory. For each thumbnail, the adapter uses the locally stored image if present and
 * otherwise starts ThumbnailsDownloadTask. Tapping the thumbnail opens ProjectActivity and tapping
 * the promo icon opens VideoActivity. onStart and onStop open and close a Flurry session.
 */
package com.caldelio.ibuildmart;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.caldelio.ibuildmart.models.ProjectBasicInfo;
import com.caldelio.ibuildmart.utilities.StorageOperations;
import com.caldelio.rudra.R;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

public class NoListingsActivity extends ActionBarActivity 
{
    private ListView listView;
    private ListCellAdapter listAdapter;
    private ProgressBar progressBar;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // The Up arrow is handled in onOptionsItemSelected by finishing this activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.title_no_listings);
        setContentView(R.layout.layout_list);
        
        // Records this class on the singleton's projectParents and videoParents stacks before any
        // row can open ProjectActivity or VideoActivity; this class never pops them.
        iBuildMartSingleton.projectParents.push(getClass());
        iBuildMartSingleton.videoParents.push(getClass());
               
        listView = (ListView) findViewById(R.id.listView);
        listView.setDivider(null);
        listView.setDividerHeight(20);
        
        progressBar = (ProgressBar) findViewById(R.id.list_pb);
        // The rows come from memory, so the list is shown at once instead of waiting for a load.
        progressBar.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        
        // The adapter holds the list returned by getNoListings by reference, both inside
        // ArrayAdapter and in its own tilesData field.
        listAdapter = new ListCellAdapter(this,R.layout.cell_list,iBuildMartSingleton.INSTANCE.getNoListings());
        listView.setAdapter(listAdapter);        
    }
    @Override
	protected void onStart() {
		super.onStart();
		// The session opened here is closed in onStop, so each visible period of this screen is
		// one session; the key comes from the singleton's app info.
		FlurryAgent.onStartSession(this, iBuildMartSingleton.INSTANCE.getAppInfo().getFlurryApiKey());
	}
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // Home closes this screen and consumes the event; every other item goes to the base class
        // and its answer is returned.
        switch (item.getItemId()) {
         // Respond to the action bar's Up/Home button
         case android.R.id.home:
             finish();
             break;
         default:
             result = super.onOptionsItemSelected(item);
        }

        return result; 
    }
    
    
    /**
     * Holds a row's child views, stored on the row with setTag, so recycled rows skip the lookups.
     */
    private static class ListViewHolder
    {
        ImageView imgProject;
        ImageView imgPromoAd;
        ImageView imgLocation;
        TextView txtProjectName;
        TextView txtProjectType;
        TextView txtProjectTypeWithoutLocation;
        TextView txtProjectArea;
        TextView txtLocation;
    }
    
    /**
     * Reads rows from tilesData, the same list object given to the superclass, and overrides clear
     * and getCount to use it.
     */
    private class ListCellAdapter extends ArrayAdapter<ProjectBasicInfo> 
    {
        private int resource;
        private ArrayList<ProjectBasicInfo> tilesData;
        private LayoutInflater inflator;
        
        public ListCellAdapter(Context ctx,int layoutResourceId,ArrayList<ProjectBasicInfo> objects)
        {
            super(ctx,layoutResourceId,objects);
            this.resource = layoutResourceId;
            this.tilesData = objects;
            this.inflator = getLayoutInflater();
        }

        /**
         * Empties tilesData directly without calling super, so ArrayAdapter's own change
         * notification does not run; the list refreshes only after notifyDataSetChanged.
         */
        @Override
        public void clear()
        {
            tilesData.clear();
        }

        @Override
        public int getCount()
        {
            return tilesData.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = convertView;
            ListViewHolder holder;
            // Read before the try, so an out-of-range position throws out of getView instead of
            // reaching the catch below.
            final ProjectBasicInfo info = tilesData.get(position);
            try
            {
                if(view==null)
                {
                    holder = new ListViewHolder();
                    view = inflator.inflate(resource, null);
                    holder.imgProject = (ImageView) view.findViewById(R.id.img_project);
                    holder.txtProjectName = (TextView) view.findViewById(R.id.txt_project_name);
                    holder.txtProjectType = (TextView) view.findViewById(R.id.txt_project_type);
                    holder.txtProjectTypeWithoutLocation = (TextView) view.findViewById(R.id.txt_project_type_without_location);
                    holder.txtProjectArea = (TextView) view.findViewById(R.id.txt_project_area);
                    holder.txtLocation = (TextView) view.findViewById(R.id.txt_location);
                    holder.imgPromoAd = (ImageView) view.findViewById(R.id.img_promo_ad);
                    holder.imgLocation = (ImageView) view.findViewById(R.id.img_locator_icon);
                    view.setTag(holder);
                }
                else
                    holder = (ListViewHolder) view.getTag();
                
                // The local file name is built from the last path segment of the thumb URL; it
                // must end in _v plus one character and have exactly one dot before that,
                // otherwise the name differs or an exception goes to the catch below.
                String arr[] = info.getThumbUrl().split("/");
                String imageName = arr[arr.length-1];
                
                //e.g wtf300m.jpg_v0
                String version = "_v"+imageName.charAt(imageName.length()-1); 
                
                arr = imageName.substring(0, imageName.length()-2).split("\\.");
                
                // Tracing the example: the version is _v0, dropping the last two characters leaves
                // wtf300m.jpg, the split gives wtf300m and jpg, and the result is wtf300m_v0.jpg.
                imageName = arr[0]+version+"."+arr[1];
                
                String projectId = info.getProjectId();
                String directoryName = "Thumb";
                // Looks for the file under the project's Thumb folder and decodes it against the
                // screen size; when absent, the download task gets the full thumb URL and the
                // ImageView to fill.
                if(StorageOperations.isProjectImageAvailable(iBuildMartSingleton.INSTANCE, projectId, directoryName, imageName))
                    holder.imgProject.setImageBitmap(StorageOperations.getBitmapFromProjectImages(iBuildMartSingleton.INSTANCE,projectId,directoryName
                            ,imageName, iBuildMartSingleton.SCREEN_WIDTH, iBuildMartSingleton.SCREEN_HEIGHT));
                else
                {
                    ThumbnailsDownloadTask task = new ThumbnailsDownloadTask(projectId,directoryName,imageName,holder.imgProject);
                    task.execute(info.getThumbUrl());
                }
                    
                
                
                // Set on every bind so a recycled row opens the project it now shows; the intent
                // carries name, id and coordinates.
                holder.imgProject.setOnClickListener(new View.OnClickListener()
                {
                     public void onClick(View v)
                     {
                         Intent intent = new Intent(NoListingsActivity.this, ProjectActivity.class);
                         intent.putExtra("title", info.getProjectName());
                         intent.putExtra("ProjectId", info.getProjectId());  
                         intent.putExtra("latitude", info.getLatitude());
                         intent.putExtra("longitude", info.getLongitude());
                         startActivity(intent);
                     }
                  });
                    
             // If this project has a promotional video
                if(info.getPromoYouTubeVideoId().equals("null"))
                {
                    // The id is compared with the text null, not a null reference; a null id
                    // throws here and lands in the catch.
                    holder.imgPromoAd.setVisibility(View.GONE);
                }
                else
                {
                    // Visibility is set in both branches because a recycled row may carry the
                    // previous project's promo state.
                    holder.imgPromoAd.setVisibility(View.VISIBLE);
                    holder.imgPromoAd.setOnClickListener(new View.OnClickListener() 
                    {
                            public void onClick(View v)
                            {
                                   Intent intent = new Intent(NoListingsActivity.this, VideoActivity.class);
                                   intent.putExtra("videoId", info.getPromoYouTubeVideoId());                                      
                                   startActivity(intent);   
                            }
                    });
                }
  
                holder.txtProjectName.setText(info.getProjectName());
                holder.txtProjectType.setText(info.getProjectType());
                holder.txtProjectArea.setText(info.getProjectCity()+", "+info.getProjectArea());
                
                // Both type views get the text; the distance check below decides which one is
                // visible.
                holder.txtProjectTypeWithoutLocation.setText(info.getProjectType());
               // this is for NoListings view where we do not have location info for now
                if(info.getDistance() == null)
                {
                    // With no distance the location icon, distance text and located type view are
                    // hidden and the plain type view shown; every one of these views is set in
                    // each branch for recycled rows.
                    holder.txtLocation.setVisibility(View.GONE);
                    holder.imgLocation.setVisibility(View.GONE);
                    holder.txtProjectType.setVisibility(View.GONE);
                    holder.txtProjectTypeWithoutLocation.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.txtProjectTypeWithoutLocation.setVisibility(View.GONE);
                    holder.txtProjectType.setVisibility(View.VISIBLE);
                    holder.imgLocation.setVisibility(View.VISIBLE);
                    holder.txtLocation.setVisibility(View.VISIBLE);
                    // Distance is shown with a Kms. suffix, so 4.2 becomes 4.2 Kms.
                    holder.txtLocation.setText(info.getDistance()+" Kms.");
                }
            }
            catch(Exception e)
            {
                // A binding failure is only printed; the row is still returned with whatever was
                // set before the error.
                e.printStackTrace();
            }
            return view;
        } 
    }
}
