/*
 * Supplies the navigation drawer's list with one row per NavDrawerItem. Each row's icon and title
 * come from the list handed in at construction, looked up by position.
 */
package com.caldelio.ibuildmart;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldelio.rudra.R;

import java.util.ArrayList;

/**
 * The navigation drawer's rows: R.layout.drawer_list_item, icon then title (MainActivity reads the
 * title as the row's child 1).
 */
public class NavDrawerListAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Kept as the caller's list, so the rows follow what that list holds when the adapter is
	 * asked.
	 */
	private ArrayList<NavDrawerItem> navDrawerItems;

	public NavDrawerListAdapter(Context context, ArrayList<NavDrawerItem> navDrawerItems) {
		this.context = context;
		this.navDrawerItems = navDrawerItems;
	}

	@Override
	public int getCount() {
		return navDrawerItems.size();
	}

	@Override
	public Object getItem(int position) {
		return navDrawerItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an item's id changes if the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused and only its icon and title are rewritten, so every row must
		// come from drawer_list_item for both lookups to succeed.
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(R.layout.drawer_list_item, parent, false);
		((ImageView) convertView.findViewById(R.id.drawer_icon)).setImageResource(navDrawerItems.get(position).getIcon());
		((TextView) convertView.findViewById(R.id.drawer_title)).setText(navDrawerItems.get(position).getTitle());
		return convertView;
	}
}
