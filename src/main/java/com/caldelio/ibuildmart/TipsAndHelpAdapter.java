/*
 * Pages through the tips-and-help images. The page count is the size of the singleton's URL list
 * taken at construction, and each page is a PhotosFragment given its position and the
 * TIPS_AND_HELP mode.
 */
package com.caldelio.ibuildmart;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class TipsAndHelpAdapter extends FragmentPagerAdapter {

    private ArrayList<String> imageList;

    private FragmentManager manager;

    public TipsAndHelpAdapter(FragmentManager fm) {
        super(fm);
        imageList = iBuildMartSingleton.INSTANCE.getTipsAndHelpImageUrls();
        manager = fm;
    }

    @Override
    public Fragment getItem(int position) {
        return PhotosFragment.newInstance(position, ProjectActivity.Photos.TIPS_AND_HELP);
    }

    @Override
    public int getCount() {
        return imageList.size();
    }

}
