package com.caldelio.ibuildmart;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.caldelio.rudra.R;

/**
 * The "More..." tab of Customer Care (logged-in users): the customer centre links the Customer
 * Care grid does not show, the customer portal and the e-Magazine, each opened in
 * CustomerCenterDetails. The links are the ones FragmentCustomerCare loaded.
 */
public class FragmentMore extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_more, container, false);
		view.findViewById(R.id.txt_customer_portal).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openLink(getString(R.string.customer_portal), getCustomerCare().getPortalLink());
			}
		});
		view.findViewById(R.id.txt_e_magazine).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openLink(getString(R.string.e_Magazine), getCustomerCare().getMagazineLink());
			}
		});
		return view;
	}

	private FragmentCustomerCare getCustomerCare() {
		return (FragmentCustomerCare) getFragmentManager().findFragmentById(R.id.fl_customer_care);
	}

	/**
	 * Does nothing while the link has not been loaded, as the NRI FAQs tile does.
	 */
	private void openLink(String title, String url) {
		if (url != null) {
			Intent intent = new Intent(getActivity(), CustomerCenterDetails.class);
			intent.putExtra("title", title);
			intent.putExtra("URL", url);
			startActivity(intent);
		}
	}
}
