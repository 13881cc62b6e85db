/*
 * Opens a pager over media items handed in by intent. It reads the serialized list under "media
 * center" and the starting index under "position" (default 0), and substitutes an empty list when
 * the extra is missing. It then binds the adapter and jumps to the starting page without
 * animation.
 */
package com.caldelio.ibuildmart;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.caldelio.rudra.R;

import java.util.ArrayList;

public class ShowVedioAndIamgeActivity extends FragmentActivity {

    private ViewPager mViewPager;
    private ShowImageAndVedioFragmentPageAdapter mFragmentPageAdapter;
    private ArrayList<MediaCenter> mMediaCenters;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_vedio_and_iamge_activity);
        mMediaCenters = (ArrayList<MediaCenter>) getIntent().getSerializableExtra("media center");
        int pos = getIntent().getIntExtra("position", 0);

        // The empty list keeps the adapter's getCount from calling size() on null.
        if (mMediaCenters == null) {
            mMediaCenters = new ArrayList<MediaCenter>();
        }
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mFragmentPageAdapter = new ShowImageAndVedioFragmentPageAdapter(getSupportFragmentManager(), mMediaCenters);
        mViewPager.setAdapter(mFragmentPageAdapter);
        mViewPager.setCurrentItem(pos, false);
    }

}
