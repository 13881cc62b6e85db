/*
 * Shows one of two search panels from a shared layout, chosen by the index stored through
 * newInstance and read back in onCreate. The nearby panel turns a seek bar into a distance in
 * kilometres and hands it to the host activity through OnSearchTappedListener. The custom panel
 * builds two range bars in code, wires three seek bars and a residential/commercial toggle, and
 * packs every choice into a "filters" extra for SearchResultActivity. onResume refreshes the
 * city/area label from iBuildMartSingleton, so a city chosen in the picker activity shows up when
 * this fragment comes back to the front.
 */
package com.caldelio.ibuildmart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.caldelio.ibuildmart.utilities.LogEvent;
import com.caldelio.ibuildmart.utilities.RangeSeekBar;
import com.caldelio.rudra.R;

public class SearchFragment extends Fragment  {
	
	/**
	 * Log tag passed to LogEvent.log by both range bar listeners.
	 */
	private String TAG = "SearchFragment.java";
	
	/**
	 * Converts 40 units to pixels with iBuildMartSingleton.scale; adding 0.5f before the int cast
	 * rounds to nearest, e.g. scale 1.5 gives 60.5, truncated to 60. The scale is read once, when
	 * the fragment object is constructed.
	 */
	private int MARGIN = (int) ((40 * iBuildMartSingleton.scale) + 0.5f);
	
	/**
	 * Nearby distance in kilometres, written only by the distance seek bar listener and read when
	 * the nearby search button is tapped.
	 */
	private int distance;
	/**
	 * Assigned only in the custom branch of onCreateView; onResume writes the chosen city and area
	 * into it.
	 */
	private TextView txtSearchForCityOrArea;
	private ImageView imgResidentialProjects, imgCommercialProjects;
	/**
	 * Residential is selected by default; setResidentialProject and setCommercialProject flip it,
	 * and the custom search sends it as 1 or 0.
	 */
	private boolean residentialProjects = true;
	
	// Container Activity must implement this interface
    public interface OnSearchTappedListener {
        /**
         * Receives the distance as a decimal string of kilometres, e.g. "25".
         */
        public void onSearchTapped(String distance);
    }
	    
	    
	// Which search screen to show: 1 is nearby search, anything else is custom search
	int screenIndex;

	// Instantiate this fragment
	static SearchFragment newInstance(int index) {
		// Keeping the index in the arguments Bundle rather than a field lets it survive the
		// fragment being recreated by the framework.
		SearchFragment fragment = new SearchFragment();

		// Supply ScreenIndex as an argument.
		Bundle args = new Bundle();
		args.putInt("ScreenIndex", index);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    // Expects the fragment to come from newInstance; without arguments getArguments() returns
	    // null.
	    super.onCreate(savedInstanceState);

	    // get the index of the screen to show
	    screenIndex = getArguments().getInt("ScreenIndex");
	}
	
	/**
	 * Set in onAttach, which runs before onCreateView, so the nearby button's click handler can
	 * use it.
	 */
	OnSearchTappedListener mCallback;
	
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    
	    // This makes sure that the container activity has implemented
	    // the callback interface. If not, it throws an exception
	    try {
	        // Fails fast at attach time if the host cannot receive search taps, instead of failing
	        // later on a click.
	        mCallback = (OnSearchTappedListener) activity;
	    } catch (ClassCastException e) {
	        throw new ClassCastException(activity.toString()
	                + " must implement OnSearchTappedListener");
	    }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// The layout holds both panels; one is hidden with GONE so it takes no space.
		View rootView = inflater.inflate(R.layout.fragment_search, container, false);
		
		final RelativeLayout rlNearBySearch = (RelativeLayout) rootView.findViewById(R.id.container_nearby_search);
		final ScrollView svCustomSearch = (ScrollView) rootView.findViewById(R.id.container_custom_search);
		
		
		if(screenIndex == 1) {
			
			rlNearBySearch.setVisibility(View.VISIBLE);
			svCustomSearch.setVisibility(View.GONE);
			
			final TextView txtDistanceVal  = (TextView) rootView.findViewById(R.id.label_distance_val);
	    	SeekBar sbDistance = (SeekBar) rootView.findViewById(R.id.seekbar_distance);
	    	sbDistance.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// Offsets the bar so its lowest position means 5 km: progress 0 gives 5,
					// progress 20 gives 25.
					distance = progress + 5;
					txtDistanceVal.setText(String.valueOf(distance) + " Kms.");
				}
			});
	    	// Setting progress after the listener is attached lets the listener fill in distance
	    	// and the label (25 Kms.) before the user touches the bar.
	    	sbDistance.setProgress(20);
	    	
	    	final TextView txtBtnSearch = (TextView) rootView.findViewById(R.id.txt_search_nearby);
			txtBtnSearch.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mCallback.onSearchTapped(String.valueOf(distance));
				}
			});
	    	
		}else {
			
			rlNearBySearch.setVisibility(View.GONE);
			svCustomSearch.setVisibility(View.VISIBLE);
			
			final RelativeLayout rlCustomSearch = (RelativeLayout) rootView.findViewById(R.id.rl_custom_search);
			
			// Square feet rate
			final TextView txtSquareFeetRateVal = (TextView) rootView.findViewById(R.id.square_feet_rate_val);
			// Range in thousands per square foot; the ends 0 and 16 stand for no lower and no
			// upper limit.
			RangeSeekBar<Integer> seekBarSqFtRate = new RangeSeekBar<Integer>(0, 16, getActivity());
	        //Setting Listener
	        seekBarSqFtRate.setNotifyWhileDragging(true);
	        seekBarSqFtRate.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
			@Override
			public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {

				LogEvent.log(TAG, "User selected new range values: MIN=" + minValue + ", MAX=" + maxValue);

				// Picks text from which ends are at a limit, e.g. min 4, max 16 shows "4K - No
				// Max." and min 0, max 12 shows "No Min. - 12K".
				if(minValue == 0 && maxValue == 16) {
					txtSquareFeetRateVal.setText("No Min. - No Max.");
				}else if(minValue == 0 && maxValue <= 15) {
					txtSquareFeetRateVal.setText("No Min. - " + maxValue + "K");
				}else if(minValue >= 1 && maxValue <= 15) {
					txtSquareFeetRateVal.setText(minValue + "K - " + maxValue + "K");
				}else if(minValue >= 1 && maxValue == 16) {
					txtSquareFeetRateVal.setText(minValue + "K - No Max.");
				}
			}
	        });
	        // Initial range is 4 to 10; the label is set to match directly.
	        seekBarSqFtRate.setSelectedMinValue(4);
			seekBarSqFtRate.setSelectedMaxValue(10);
			txtSquareFeetRateVal.setText("4K - 10K");
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// Side margins keep the bar's thumbs clear of the screen edges.
			params.setMargins(MARGIN, 0, MARGIN, 0);
			// Positions the bar, which is added in code, under its label inside the custom panel.
			params.addRule(RelativeLayout.BELOW, R.id.label_square_feet_rate_colon);
			rlCustomSearch.addView(seekBarSqFtRate, params);
			
			// Super Area
			final TextView txtSuperAreaVal = (TextView) rootView.findViewById(R.id.super_area_val);
			// Super area range in square feet; values below 500 are shown as no lower limit.
			RangeSeekBar<Integer> seekBarSuperArea = new RangeSeekBar<Integer>(495, 2500, getActivity());
	        //Setting Listener
	        seekBarSuperArea.setNotifyWhileDragging(true);
	        seekBarSuperArea.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
			@Override
			public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {

				LogEvent.log(TAG, "User selected new range values: MIN=" + minValue + ", MAX=" + maxValue);

				// E.g. min 495, max 1500 shows "Any to 1500+ Sq.Ft.", while min 1000 shows "1000+
				// to 1500+ Sq.Ft.".
				if(minValue < 500) {
					txtSuperAreaVal.setText("Any to " + maxValue + "+ Sq.Ft.");
				}else {
					txtSuperAreaVal.setText(minValue + "+ to " + maxValue + "+ Sq.Ft.");
				}
				
			}
	        });
	        seekBarSuperArea.setSelectedMinValue(1000);
			seekBarSuperArea.setSelectedMaxValue(1500);
			txtSuperAreaVal.setText("1000+ to 1500+ Sq. Ft.");
			
			RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params2.setMargins(MARGIN, 0, MARGIN, 0);
			params2.addRule(RelativeLayout.BELOW, R.id.label_super_area_colon);
			rlCustomSearch.addView(seekBarSuperArea, params2);
			
			// Number of bedrooms
			final TextView txtNumberOfBedroomsVal  = (TextView) rootView.findViewById(R.id.number_of_bedrooms_val);
	    	SeekBar sbBedrooms = (SeekBar) rootView.findViewById(R.id.seekbar_number_of_bedrooms);
	    	sbBedrooms.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					
					// Progress 0 is "Studio", 1 to 4 become "1BHK" to "4BHK", and anything above 4
					// is "4+BHK"; the setProgress(4) below gives "4BHK".
					if(progress < 1) {
						txtNumberOfBedroomsVal.setText("Studio");
					}else if(progress > 4) {
						txtNumberOfBedroomsVal.setText("4+BHK");
					}else {
						txtNumberOfBedroomsVal.setText(String.valueOf(progress) + "BHK");
					}
				}
			});
	    	sbBedrooms.setProgress(4);
	    	
	    	// Possession Status
			final TextView txtPossessionStatusVal  = (TextView) rootView.findViewById(R.id.possession_status_val);
	    	SeekBar sbPossessionStatus = (SeekBar) rootView.findViewById(R.id.seekbar_possession_status);
	    	sbPossessionStatus.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					
					// Progress counts tenths of a year: below 5 is "Ready", above 55 is "Any", and
					// 30 shows "Next 3.0 years" because the cast applies to progress before the
					// division by 10.
					if(progress < 5) {
						txtPossessionStatusVal.setText("Ready");
					}else if(progress > 55) {
						txtPossessionStatusVal.setText("Any");
					}else {
						txtPossessionStatusVal.setText("Next " + (float) progress/10 + " years");
					}
				}
			});
	    	sbPossessionStatus.setProgress(30);
	    	
	    	
	    	final TextView txtLabelSearchForCityOrArea = (TextView) rootView.findViewById(R.id.label_search_for_city_or_area);
			// Opens the city picker with selectCity set; this fragment does not read a result
			// back, and onResume shows what the singleton holds on return.
			txtLabelSearchForCityOrArea.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), SelectCityOrAreaActivity.class);
					intent.putExtra("selectCity", true);
					startActivity(intent);
				}
			});
			
			txtSearchForCityOrArea = (TextView) rootView.findViewById(R.id.txt_search_for_city_or_area);
			
			imgResidentialProjects = (ImageView) rootView.findViewById(R.id.img_residentials_project);
			imgCommercialProjects = (ImageView) rootView.findViewById(R.id.img_commercial_project);
			final TextView txtResidentialProjects = (TextView) rootView.findViewById(R.id.label_residentials_project);
			final TextView txtCommercialProjects = (TextView) rootView.findViewById(R.id.label_commercial_project);
			
			// The icon and its label both toggle the same choice, so the pair acts like one radio
			// button.
			imgResidentialProjects.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setResidentialProject();
				}
			});
			
			txtResidentialProjects.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setResidentialProject();
				}
			});
			
			imgCommercialProjects.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setCommercialProject();
				}
			});
			
			txtCommercialProjects.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setCommercialProject();
				}
			});
	    	
	    	final TextView txtBtnSearch = (TextView) rootView.findViewById(R.id.txt_search_custom);
			txtBtnSearch.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Builds the filter string with the separator before every pair, the first one
					// included. Bedrooms and possession are sent as raw progress, not the label
					// text, e.g. possession 30 rather than 3.0 years. City and area are
					// URL-encoded.
					Intent intent = new Intent(getActivity(), SearchResultActivity.class);
					// The chosen values, city and area go with the custom search
					intent.putExtra("filters", iBuildMartSingleton.PARAM_SEPARATOR + iBuildMartSingleton.PARAM_MIN_RATE + seekBarSqFtRate.getSelectedMinValue()
							+ iBuildMartSingleton.PARAM_SEPARATOR + iBuildMartSingleton.PARAM_MAX_RATE + seekBarSqFtRate.getSelectedMaxValue()
							+ iBuildMartSingleton.PARAM_SEPARATOR + iBuildMartSingleton.PARAM_MIN_AREA + seekBarSuperArea.getSelectedMinValue()
							+ iBuildMartSingleton.PARAM_SEPARATOR + iBuildMartSingleton.PARAM_MAX_AREA + seekBarSuperArea.getSelectedMaxValue()
							+ iBuildMartSingleton.PARAM_SEPARATOR + iBuildMartSingleton.PARAM_BEDROOMS + sbBedrooms.getProgress()
							+ iBuildMartSingleton.PARAM_SEPARATOR + iBuildMartSingleton.PARAM_POSSESSION + sbPossessionStatus.getProgress()
							+ iBuildMartSingleton.PARAM_SEPARATOR + iBuildMartSingleton.PARAM_RESIDENTIAL + (residentialProjects ? 1 : 0)
							+ iBuildMartSingleton.PARAM_SEPARATOR + iBuildMartSingleton.PARAM_CITY_NAME + iBuildMartSingleton.urlEncode(iBuildMartSingleton.INSTANCE.getCity())
							+ iBuildMartSingleton.PARAM_SEPARATOR + iBuildMartSingleton.PARAM_AREA_NAME + iBuildMartSingleton.urlEncode(iBuildMartSingleton.INSTANCE.getArea()));
					startActivity(intent);
				}
			});
		}
		
		
		
		
		
		
		return rootView;
	}
	

	
	@Override
	public void onResume() {
	    super.onResume();
	    
	    // Index 0 is the custom screen, the only one whose label was assigned. If both area and
	    // city are empty, the label keeps its previous text.
	    if(screenIndex == 0) {
	    	String area, city;
	    	area = iBuildMartSingleton.INSTANCE.getArea();
	    	city = iBuildMartSingleton.INSTANCE.getCity();
	    	
	    	if(!area.equals("") && !city.equals("")) {
	    		txtSearchForCityOrArea.setText(city + ", " + area);
	    	}else if(!area.equals("")) {
	    		txtSearchForCityOrArea.setText(area);
	    	}else if(!city.equals("")) {
	    		txtSearchForCityOrArea.setText(city);
	    	}
	    }
	}
	
	/**
	 * Does nothing if residential is already selected; otherwise updates the flag and swaps both
	 * radio images.
	 */
	private void setResidentialProject() {
		if(!residentialProjects) {
			residentialProjects = true;
			imgResidentialProjects.setImageResource(R.drawable.radio_btn_selected);
			imgCommercialProjects.setImageResource(R.drawable.radio_btn_unselected);
		}
	}
	
	/**
	 * Mirror of setResidentialProject, selecting commercial instead.
	 */
	private void setCommercialProject() {
		if(residentialProjects) {
			residentialProjects = false;
			imgResidentialProjects.setImageResource(R.drawable.radio_btn_unselected);
			imgCommercialProjects.setImageResource(R.drawable.radio_btn_selected);
		}
	}
	
	
}
