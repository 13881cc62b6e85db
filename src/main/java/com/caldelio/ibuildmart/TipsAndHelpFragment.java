package com.caldelio.ibuildmart;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.caldelio.rudra.R;

/**
 * Drawer item "Tips and Help": the tips images fetched at start, one page each.
 */
public class TipsAndHelpFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_tips_and_help, container, false);
		((ViewPager) rootView.findViewById(R.id.tips_and_help_pager)).setAdapter(new TipsAndHelpAdapter(getChildFragmentManager()));
		return rootView;
	}
}
