/*
 * Pages through a list of MediaCenter items, creating one ShowImageAndVideoFragment per position
 * that receives its item as a Serializable argument under "media center". The list is kept by
 * reference, so setMediaCenter appends to the very list the caller passed in, and getCount reads
 * its current size.
 */
package com.caldelio.ibuildmart;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;

import java.util.ArrayList;

public class ShowImageAndVedioFragmentPageAdapter extends FragmentPagerAdapter {

    private ArrayList<MediaCenter> mMediaCenters;

    public ShowImageAndVedioFragmentPageAdapter(FragmentManager fm, ArrayList<MediaCenter> media) {
        super(fm);
        mMediaCenters = media;
    }

    @Override
    public Fragment getItem(int position) {
        Log.i("getItem", "" + position);
        Fragment fragement = new ShowImageAndVideoFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("media center", mMediaCenters.get(position));
        fragement.setArguments(bundle);
        return fragement;
    }

    @Override
    public int getCount() {
        Log.i("position", mMediaCenters.size() + "");
        return mMediaCenters.size();
    }

    public void setMediaCenter(ArrayList<MediaCenter> mediaCenters) {
        mMediaCenters.addAll(mediaCenters);
    }

}
