/*
 * Provides a three-tab mortgage screen: a payment calculator that draws principal against interest
 * in a doughnut chart, an affordability page that is only shown or hidden here, and a refinance
 * page comparing a current and a new loan as bars of capped height. onCreateView wires the tabs,
 * then the payment page, then the refinance page. Each amount or rate pairs an EditText with a
 * SeekBar: the seek bar listener holds the numeric state, and focus changes switch the field
 * between plain digits for editing and formatted text for display. Every input change ends in
 * updateGraph, updateCurrentLoanGraph or updateNewLoanGraph, which recompute annuity payments
 * through getMonthlyPayment and rewrite the labels. The static nested DatePickerFragment shares
 * static year, month, term and label fields with the fragment to pick an origination month and
 * year.
 */
package com.caldelio.ibuildmart;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;

import com.caldelio.rudra.R;

import java.lang.reflect.Field;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.MultipleCategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

/**
 * This Fragment is used for calculate Mortgage information.
 */

public class MortgageCalculatorFragment extends Fragment {

		

	private String			TAG							= "MortgageCalculatorFragment.java";
	// Layout properties
	private RelativeLayout	rlRefinance, rlPayment, rlTotal, rlGraph;
	private ImageView		imgBtnRefinanceBg, imgBtnPaymentBg, imgBtnAffordabilityBg;
	private TextView		txtBtnRefinance, txtBtnPayment, txtBtnAffordability, txtPayment, txtInterestVal,
							txtPrincipalVal;
	private TextView		txtRefinanceText;
	private ScrollView		svRefinance, svPayment, svAffordability;
	/**
	 * Mirrors the roll-in check box; when true, updateNewLoanGraph adds refinancingCost to the new
	 * loan's total cost.
	 */
	private boolean			rollRefiCostsIntoLoan;

	// Payment properties
	private EditText		txtPropertPriceVal, txtInterestRateVal, txtDownPaymentVal;
	private SeekBar			sbPropertyPrice, sbInterestRate, sbDownPayment;

	// Graph properties
	private List<double[]>	values;
	private List<String[]>	titles;
	private DefaultRenderer	renderer;
	private GraphicalView	graphicalView;
	private MultipleCategorySeries series;

	// Refinance properties
	private EditText		txtCurrentLoanAmountVal, txtNewLoanAmountVal, txtCurrentInterestRateVal,
							txtNewInterestRateVal, txtCashOut, txtRefinacingCost;
	private SeekBar			sbCurrentLoan, sbNewLoan, sbCurrentInterestRate, sbNewInterestRate;
	private CompoundButton cbRollRefiCostsIntoLoan;

	// Input method manager
	private InputMethodManager inputMethodManager;

	/**
	 * This function is used for creating view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_mortgage_calculator, container, false);

		// Tabs are wired before the pages, but no tab is selected here, so which scroll view shows
		// at start comes from the layout.
		initializeTabs(view);
		initializePaymentLayout(view);
		initializeRefinanceLayout(view);

		// setup input method manager
		inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

		return view;
	}

	// ---------------------------------------------------------------------//
	
	/**
	 * This function is used for initializing tabs.
	 * 
	 * @param view
	 */
	private void initializeTabs(View view) {

		// Initializing sub tab pages : Scroll View
		svPayment = (ScrollView) view.findViewById(R.id.sv_payment);

		// Find payment tab button
		imgBtnPaymentBg = (ImageView) view.findViewById(R.id.img_payment_bg);
		txtBtnPayment = (TextView) view.findViewById(R.id.txt_payment);
		// Each tab label's click passes its PageType to setPageSelected, which owns all visibility
		// and highlight changes.
		txtBtnPayment.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setPageSelected(PageType.PAYMENT);
			}
		});

		svAffordability = (ScrollView) view.findViewById(R.id.sv_affordability);

		// Find affordability tab button
		imgBtnAffordabilityBg = (ImageView) view.findViewById(R.id.img_affordability_bg);
		txtBtnAffordability = (TextView) view.findViewById(R.id.txt_affordability);
		txtBtnAffordability.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setPageSelected(PageType.AFFORDABILITY);
			}
		});

		svRefinance = (ScrollView) view.findViewById(R.id.sv_refinance);

		// Find refinance tab button
		imgBtnRefinanceBg = (ImageView) view.findViewById(R.id.img_refinance_bg);
		txtBtnRefinance = (TextView) view.findViewById(R.id.txt_refinance);
		txtBtnRefinance.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setPageSelected(PageType.REFINANCE);
			}
		});
	}

	// ---------------------------------------------------------------------//

	/**
	 * This enum is used to define sub tab bar type.
	 */
	private enum PageType {
		PAYMENT, AFFORDABILITY, REFINANCE
	}

	// ---------------------------------------------------------------------//

	/**
	 * This function is used for setting selected tab.
	 * 
	 * @param pageType
	 */
	private void setPageSelected(PageType pageType) {
		// Resets all three pages and tab labels to the unselected look first, so the switch only
		// has to highlight one page; without the reset, a previously selected page would stay
		// visible and its label blue.
		svPayment.setVisibility(View.GONE);
		svAffordability.setVisibility(View.GONE);
		svRefinance.setVisibility(View.GONE);

		txtBtnPayment.setTextColor(Color.GRAY);
		txtBtnAffordability.setTextColor(Color.GRAY);
		txtBtnRefinance.setTextColor(Color.GRAY);

		imgBtnPaymentBg.setImageResource(R.drawable.about_normal);
		imgBtnAffordabilityBg.setImageResource(R.drawable.highlights_normal);
		// The refinance tab has no unselected drawable: its image is cleared here and set only in
		// the REFINANCE case.
		imgBtnRefinanceBg.setImageBitmap(null);

		switch (pageType) {
		case PAYMENT:
			svPayment.setVisibility(View.VISIBLE);
			imgBtnPaymentBg.setImageResource(R.drawable.about_selected);
			txtBtnPayment.setTextColor(getResources().getColor(R.color.blue_forget_password));
			break;
		case AFFORDABILITY:
			svAffordability.setVisibility(View.VISIBLE);
			imgBtnAffordabilityBg.setImageResource(R.drawable.highlights_selected);
			txtBtnAffordability.setTextColor(getResources().getColor(R.color.blue_forget_password));
			break;
		case REFINANCE:
			svRefinance.setVisibility(View.VISIBLE);
			imgBtnRefinanceBg.setImageResource(R.drawable.specifications_selected);
			txtBtnRefinance.setTextColor(getResources().getColor(R.color.blue_forget_password));
			break;
		}
	}

	// ---------------------------------------------------------------------//

	/**
	 * This function is used for initializing Payment layout.
	 * 
	 * @param view
	 */
	private void initializePaymentLayout(View view) {
		rlPayment = (RelativeLayout) view.findViewById(R.id.rl_payment);
		// Tapping the page background clears focus from the first focused payment field. Losing
		// focus is what commits a typed value through that field's OnFocusChangeListener.
		rlPayment.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (txtPropertPriceVal.hasFocus()) {

					txtPropertPriceVal.clearFocus();

				} else if (txtInterestRateVal.hasFocus()) {

					txtInterestRateVal.clearFocus();

				} else if (txtDownPaymentVal.hasFocus()) {

					txtDownPaymentVal.clearFocus();
				}
			}
		});

		final TextView txtBtnMonth = (TextView) view.findViewById(R.id.txt_month);
		final TextView txtBtnTotal = (TextView) view.findViewById(R.id.txt_total);

		final TextView txtLblPayment = (TextView) view.findViewById(R.id.lbl_payment);
		final TextView txtBreakdown = (TextView) view.findViewById(R.id.txt_breakdown);

		txtPropertPriceVal = (EditText) view.findViewById(R.id.lbl_propert_price_val);

		txtPropertPriceVal.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				// On focus loss the typed digits are committed. An empty field counts as 0, and at
				// most eight digits are parsed; longer input takes the seek bar's maximum, which
				// keeps Integer.parseInt within int range. For example, the nine digits 123456789
				// yield getMax().
				if (!hasFocus) {

					CharSequence propertyPriceVal = txtPropertPriceVal.getText();

					if (!("" + propertyPriceVal).equals("")) {

						if (propertyPriceVal.length() < 9) {
							propertyPrice = Integer.parseInt(propertyPriceVal.toString());
						} else {
							propertyPrice = sbPropertyPrice.getMax();
						}
					} else {
						propertyPrice = 0;
					}

					// setProgress clamps to the seek bar's range. When the value changes it fires
					// onProgressChanged, which reformats the now unfocused field, reassigns
					// propertyPrice and redraws the graph.
					sbPropertyPrice.setProgress(propertyPrice);
				} else {
					// On gaining focus the field shows the bare number, because the parse on focus
					// loss cannot read the formatted text that the seek bar listener writes.
					txtPropertPriceVal.setText("" + propertyPrice);
				}
			}
		});

		txtInterestRateVal = (EditText) view.findViewById(R.id.lbl_interest_rate_val);
		txtInterestRateVal.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					CharSequence interestRateVal = txtInterestRateVal.getText();

					if (!("" + interestRateVal).equals("")) {
						// A typed rate is a percentage such as 7.5. Float.parseFloat would fail on
						// the percent suffix, which is why the focus-gained branch writes the bare
						// value.
						interestRate = Float.parseFloat("" + interestRateVal);
					} else {
						interestRate = 0;
					}

					// The seek bar stores hundredths of a percent: 7.5 becomes progress 750. The
					// cast truncates, so 7.499 gives 749.
					int progress = (int) (interestRate * 100);
					sbInterestRate.setProgress(progress);
				} else {
					txtInterestRateVal.setText("" + interestRate);
				}
			}
		});

		txtDownPaymentVal = (EditText) view.findViewById(R.id.lbl_down_payment_val);

		txtDownPaymentVal.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					CharSequence DownPaymentVal = txtDownPaymentVal.getText();

					if (!("" + DownPaymentVal).equals("")) {
						// The parsed value is then clamped by setProgress to the down payment seek
						// bar's maximum, which the property price listener keeps equal to the
						// price.
						downPayment = Integer.parseInt("" + DownPaymentVal);
					} else {
						downPayment = 0;
					}

					sbDownPayment.setProgress(downPayment);
				} else {
					txtDownPaymentVal.setText("" + downPayment);
				}
			}
		});

		sbPropertyPrice = (SeekBar) view.findViewById(R.id.seekbar_property_price);
		sbInterestRate = (SeekBar) view.findViewById(R.id.seekbar_interest_rate);
		sbDownPayment = (SeekBar) view.findViewById(R.id.seekbar_down_payment);

		final Spinner spLoanTerm = (Spinner) view.findViewById(R.id.sp_loan_term_val);

		TextView txtBtnViewAmortizationDetails = (TextView) view.findViewById(R.id.txt_view_amortization_details);

		rlGraph = (RelativeLayout) view.findViewById(R.id.rl_graph);
		// getGraph must run before the first setProgress call further down, because each seek bar
		// listener calls updateGraph, which edits the lists and series created there.
		View graph = getGraph(getActivity());
		// Consuming every touch keeps the chart from reacting to taps or gestures, so it changes
		// only through updateGraph.
		graph.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		params.setMargins(0, 0, 0, 0);

		rlGraph.addView(graph, params);

		// rlTotal's visibility is the Month/Total mode flag read by updateGraph and the loan term
		// spinner, so it must be found before any listener can fire.
		rlTotal = (RelativeLayout) view.findViewById(R.id.rl_total);

		txtInterestVal = (TextView) view.findViewById(R.id.lbl_interest_val);
		txtPrincipalVal = (TextView) view.findViewById(R.id.lbl_principal_val);
		txtPayment = (TextView) view.findViewById(R.id.txt_payment_val);

		// Month mode hides the totals panel before calling updateGraph, so the redraw takes the
		// blank-ring branch and shows the monthly figure.
		txtBtnMonth.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				txtBreakdown.setText(R.string.text_monthly_payment_breakdown);
				txtLblPayment.setText(R.string.text_monthly_payment);

				rlTotal.setVisibility(View.GONE);

				txtBtnMonth.setTextColor(getResources().getColor(R.color.white));
				txtBtnMonth.setBackgroundResource(R.drawable.background_blue_left_rounded_selected);

				txtBtnTotal.setTextColor(getResources().getColor(R.color.blue_forget_password));
				txtBtnTotal.setBackgroundResource(R.drawable.background_blue_right_rounded_normal);

				updateGraph();
			}
		});

		// Total mode shows the totals panel first, so updateGraph takes the principal and interest
		// branch. The breakdown text quotes the spinner's current label.
		txtBtnTotal.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				txtLblPayment.setText(R.string.text_total_payment);
				txtBreakdown.setText("Your Total Payment Over " + spLoanTerm.getSelectedItem());

				rlTotal.setVisibility(View.VISIBLE);

				txtBtnTotal.setTextColor(getResources().getColor(R.color.white));
				txtBtnTotal.setBackgroundResource(R.drawable.background_blue_right_rounded_selected);

				txtBtnMonth.setTextColor(getResources().getColor(R.color.blue_forget_password));
				txtBtnMonth.setBackgroundResource(R.drawable.background_blue_left_rounded_normal);

				updateGraph();
			}
		});

		sbPropertyPrice.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onProgressChanged(SeekBar arg0, int progress, boolean arg2) {
				// A focused field keeps the plain number its focus-lost handler parses
				txtPropertPriceVal.setText(txtPropertPriceVal.hasFocus() ? "" + progress : iBuildMartSingleton.formatText(progress));

				propertyPrice = progress;
				// Capping the down payment at the property price keeps principal (price minus down
				// payment) from going negative. setMax also pulls a larger current down payment
				// down to the new price.
				sbDownPayment.setMax(progress);

				// Update graph
				updateGraph();
			}
		});
		// Set after the listener is attached, so this starting value also sets propertyPrice, the
		// down payment maximum and a first graph. The layout's maximum clamps it.
		sbPropertyPrice.setProgress(5000000);

		sbInterestRate.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onProgressChanged(SeekBar arg0, int progress, boolean arg2) {
				// Progress is in hundredths of a percent: the starting 1025 gives interestRate
				// 10.25, shown as 10.25 followed by the percent string.
				interestRate = (float) progress / 100;
				// As with the property price field, a focused field gets the bare rate so that its
				// focus-lost parse can read it.
				txtInterestRateVal.setText(txtInterestRateVal.hasFocus() ? "" + interestRate : interestRate + getString(R.string.percent));

				// Calculate monthly payment
				updateGraph();
			}
		});
		sbInterestRate.setProgress(1025);

		sbDownPayment.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onProgressChanged(SeekBar arg0, int progress, boolean arg2) {
				downPayment = progress;
				txtDownPaymentVal.setText(txtDownPaymentVal.hasFocus() ? "" + progress : getString(R.string.rs) + " " + iBuildMartSingleton.formatText(progress));

				// Update graph
				updateGraph();
			}
		});
		// This runs after setMax has already been set from the property price, so the starting
		// down payment is clamped to that price.
		sbDownPayment.setProgress(1000000);

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.year_array,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spLoanTerm.setAdapter(adapter);
		// Index 2 is selected before the listener is attached. numberofPayments keeps its field
		// default of 60 until the spinner reports a selection.
		spLoanTerm.setSelection(2);
		spLoanTerm.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {

				if (rlTotal.getVisibility() == View.VISIBLE) {
					txtBreakdown.setText("Your Total Payment Over " + spLoanTerm.getItemAtPosition(position));
				}
				// Maps spinner position p to 60 × (p + 1) monthly payments, so position 2 gives
				// 180. Any other position leaves the previous count in place.
				switch (position) {

				case 0:
					numberofPayments = 60;
					break;
				case 1:
					numberofPayments = 120;
					break;
				case 2:
					numberofPayments = 180;
					break;
				case 3:
					numberofPayments = 240;
					break;
				case 4:
					numberofPayments = 300;
					break;
				case 5:
					numberofPayments = 360;
					break;
				case 6:
					numberofPayments = 420;
					break;
				case 7:
					numberofPayments = 480;
					break;

				}
				// Update graph
				updateGraph();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		txtBtnViewAmortizationDetails.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sends the figures that the last getMonthlyPayment() call stored as side effects,
				// so the details screen sees the values last drawn.
				Intent intent = new Intent(getActivity(), AmortizationDetailsActivity.class);

				intent.putExtra("balance", principal);
				intent.putExtra("numberofPayments", numberofPayments);
				intent.putExtra("monthlyPayment", monthlyPayment);
				intent.putExtra("monthlyInterestRate", monthlyInterestRate);

				startActivity(intent);
			}
		});

		// Fills the label once with the unformatted double; later seek bar and spinner changes
		// overwrite it through updateGraph.
		txtPayment.setText(getString(R.string.rs) + " " + getMonthlyPayment());
	}

	// ---------------------------------------------------------------------//

	/**
	 * This function is used for getting Monthly Payment.
	 * 
	 * @return double
	 */
	private double getMonthlyPayment() {
		// Annuity formula M = P·r(1+r)^n / ((1+r)^n − 1), with r the monthly rate derived from an
		// annual percentage. Example: P = 100,000 at 12 % a year gives r = 0.01; with n = 60,
		// (1.01)^60 ≈ 1.8167, so M ≈ 100,000 × 0.018167 / 0.8167 ≈ 2,224.44. monthlyInterestRate,
		// principal and monthlyPayment are written to fields for the amortization intent.
		monthlyInterestRate = (interestRate / 100) / 12;
		double numerator = monthlyInterestRate * (Math.pow((monthlyInterestRate + 1), numberofPayments));
		double denaminator = Math.pow((monthlyInterestRate + 1), numberofPayments) - 1;

		// Principal is recomputed from the current price and down payment on every call.
		principal = propertyPrice - downPayment;
		monthlyPayment = principal * (numerator / denaminator);
		// At 0% the formula is 0/0: the principal is simply spread over the payments
		if (monthlyInterestRate == 0)
			monthlyPayment = principal / numberofPayments;

		return monthlyPayment;
	}

	// ---------------------------------------------------------------------//

	/**
	 * This function is used for updating graph.
	 */
	private void updateGraph() {
		if (rlTotal.getVisibility() == View.VISIBLE) {

			// The cast binds to the monthly payment only, so the fraction is dropped before
			// multiplying: 2,224.44 over 60 payments becomes 2,224 × 60 = 133,440. With a
			// principal of 100,000, the interest slice is 33,440.
			int totalPayment = (int) getMonthlyPayment() * numberofPayments;
			int principal = propertyPrice - downPayment;
			int interest = totalPayment - principal;

			// Remove old values
			values.remove(0);
			titles.remove(0);
			series.remove(0);

			// Add new values to series
			values.add(new double[] { principal, interest });
			titles.add(new String[] { "Principal", "Interest" });
			series.add(titles.get(0), values.get(0));

			renderer.setLabelsColor(Color.GRAY);
			graphicalView.repaint();

			// Set control values
			txtPayment.setText(getString(R.string.rs) + " " + iBuildMartSingleton.formatText(totalPayment));
			txtInterestVal.setText(getString(R.string.rs) + " " + iBuildMartSingleton.formatText(interest));
			txtPrincipalVal.setText(getString(R.string.rs) + " " + iBuildMartSingleton.formatText(principal));
		} else {

			// Remove old values
			values.remove(0);
			titles.remove(0);
			series.remove(0);

			// Add new values to series
			values.add(new double[] { 1, 0 });
			titles.add(new String[] { "", "" });
			series.add(titles.get(0), values.get(0));

			renderer.setLabelsColor(Color.TRANSPARENT);
			graphicalView.repaint();

			// Set control values
			txtPayment.setText(getString(R.string.rs) + " " + iBuildMartSingleton.formatText(getMonthlyPayment()));
		}
	}

	// ---------------------------------------------------------------------//

	/**
	 * This function is used for getting graph.
	 * 
	 * @param context
	 * @return View
	 */
	public View getGraph(Context context) {
		// Add value for single series
		this.values = new ArrayList<double[]>();
		// Starting data of two equal slices; the first updateGraph call replaces it.
		this.values.add(new double[] { 14, 14 });

		this.titles = new ArrayList<String[]>();
		this.titles.add(new String[] { "Principal", "Interest" });

		// Series renderers are matched to values by position, so the first value (principal) is
		// drawn blue and the second (interest) red.
		int[] colors = new int[] { Color.BLUE, Color.RED };

		// Graph Render code
		renderer = new DefaultRenderer();
		renderer.setLabelsTextSize(15);
		renderer.setDisplayValues(true);
		// new int[4] is all zeros, so the chart has no margin on any side.
		renderer.setMargins(new int[4]);

		for (int color : colors) {
			SimpleSeriesRenderer r = new SimpleSeriesRenderer();
			r.setColor(color);
			renderer.addSeriesRenderer(r);
		}

		renderer.setStartAngle(90);
		renderer.setLabelsColor(Color.GRAY);
		renderer.setAntialiasing(true);
		renderer.setScale(1.25f);
		renderer.setShowLegend(false);

		// Add new series
		series = new MultipleCategorySeries("Project budget");
		// Set one series
		series.add("", titles.get(0), values.get(0));

		// Create doughnut chart view
		graphicalView = ChartFactory.getDoughnutChartView(context, series, renderer);

		return graphicalView;
	}

	// ---------------------------------------------------------------------//
	// Refinance

	private void initializeRefinanceLayout(View view) {

		rlRefinance = (RelativeLayout) view.findViewById(R.id.rl_refinance);

		// As on the payment page, tapping the background clears focus from the first focused
		// refinance field, which commits its value through that field's focus handler.
		rlRefinance.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (txtCurrentLoanAmountVal.hasFocus()) {

					txtCurrentLoanAmountVal.clearFocus();

				} else if (txtCurrentInterestRateVal.hasFocus()) {

					txtCurrentInterestRateVal.clearFocus();

				} else if (txtNewLoanAmountVal.hasFocus()) {

					txtNewLoanAmountVal.clearFocus();

				} else if (txtNewInterestRateVal.hasFocus()) {

					txtNewInterestRateVal.clearFocus();

				} else if (txtRefinacingCost.hasFocus()) {

					txtRefinacingCost.clearFocus();

				} else if (txtCashOut.hasFocus()) {

					txtCashOut.clearFocus();
				}
			}
		});

		// Found before any seek bar is given its starting value, because both refinance update
		// methods end in setRefinancingDescription, which writes here.
		txtRefinanceText = (TextView) view.findViewById(R.id.txt_about_refinance);

		// For current and new loan graphs
		viewMPCurrentLoan = (View) view.findViewById(R.id.view_graph_mp_current_loan);
		// These bars get their heights from the refinance update methods; each TextView beside a
		// bar shows the matching amount.
		txtMPCurrentLoan = (TextView) view.findViewById(R.id.txt_mp_current_loan);
		viewMPNewLoan = (View) view.findViewById(R.id.view_graph_mp_new_loan);
		txtMPNewLoan = (TextView) view.findViewById(R.id.txt_mp_new_loan);

		viewTCCurrentLoan = (View) view.findViewById(R.id.view_graph_tc_current_loan);
		txtTCCurrentLoan = (TextView) view.findViewById(R.id.txt_tc_current_loan);
		viewTCNewLoan = (View) view.findViewById(R.id.view_graph_tc_new_loan);
		txtTCNewLoan = (TextView) view.findViewById(R.id.txt_tc_new_loan);

		txtCurrentLoanAmountVal = (EditText) view.findViewById(R.id.lbl_loan_amount_val);
		txtCurrentLoanAmountVal.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean hasfocus) {
				if (!hasfocus) {

					CharSequence loanAmountVal = txtCurrentLoanAmountVal.getText();

					if (!("" + loanAmountVal).equals("")) {

						currentLoanAmount = Integer.parseInt("" + loanAmountVal);
					} else {
						currentLoanAmount = 0;
					}

					// The seek bar clamps the value; its listener then stores currentLoanAmount,
					// reformats the field and redraws the current loan.
					sbCurrentLoan.setProgress(currentLoanAmount);
				} else {
					txtCurrentLoanAmountVal.setText("" + currentLoanAmount);
				}
			}
		});

		sbCurrentLoan = (SeekBar) view.findViewById(R.id.seekbar_loan_amount);
		sbCurrentLoan.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onProgressChanged(SeekBar arg0, int progress, boolean arg2) {
				txtCurrentLoanAmountVal.setText(txtCurrentLoanAmountVal.hasFocus() ? "" + progress : getString(R.string.rs) + " " + iBuildMartSingleton.formatText(progress));
				// Stored after the text is written, and updateCurrentLoanGraph reads it
				// immediately to recompute payment, bars and description.
				currentLoanAmount = progress;
				updateCurrentLoanGraph();
			}
		});
		sbCurrentLoan.setProgress(1000000);

		txtCurrentInterestRateVal = (EditText) view.findViewById(R.id.lbl_current_interest_rate_val);
		txtCurrentInterestRateVal.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					CharSequence interestRateVal = txtCurrentInterestRateVal.getText();

					if (!("" + interestRateVal).equals("")) {
						currentInterestRate = Float.parseFloat("" + interestRateVal);
					} else {
						currentInterestRate = 0;
					}

					// Same percent-to-hundredths conversion as the payment rate: 5.25 becomes
					// progress 525.
					int progress = (int) (currentInterestRate * 100);
					sbCurrentInterestRate.setProgress(progress);
				} else {
					txtCurrentInterestRateVal.setText("" + currentInterestRate);
				}
			}
		});

		sbCurrentInterestRate = (SeekBar) view.findViewById(R.id.seekbar_current_interest_rate);
		sbCurrentInterestRate.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onProgressChanged(SeekBar arg0, int progress, boolean arg2) {
				currentInterestRate = (float) progress / 100;
				txtCurrentInterestRateVal.setText(txtCurrentInterestRateVal.hasFocus() ? "" + currentInterestRate : currentInterestRate + getString(R.string.percent));
				updateCurrentLoanGraph();
			}
		});
		sbCurrentInterestRate.setProgress(500);

		Spinner spCurrentLoanTerm = (Spinner) view.findViewById(R.id.sp_current_loan_term_val);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.year_array,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spCurrentLoanTerm.setAdapter(adapter);
		spCurrentLoanTerm.setSelection(2);
		spCurrentLoanTerm.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
				// Same position-to-months table as the payment spinner. updateCurrentLoanGraph
				// also derives currentLoanTerm from the result for the date picker's range.
				switch (position) {

				case 0:
					currentNumberOfPayments = 60;
					break;
				case 1:
					currentNumberOfPayments = 120;
					break;
				case 2:
					currentNumberOfPayments = 180;
					break;
				case 3:
					currentNumberOfPayments = 240;
					break;
				case 4:
					currentNumberOfPayments = 300;
					break;
				case 5:
					currentNumberOfPayments = 360;
					break;
				case 6:
					currentNumberOfPayments = 420;
					break;
				case 7:
					currentNumberOfPayments = 480;
					break;
				}
				// Update graph
				updateCurrentLoanGraph();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		txtOriginationDateVal = (TextView) view.findViewById(R.id.datePicker);
		txtOriginationDateVal.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Shown through the child fragment manager. The dialog reads mYear, mMonth and
				// currentLoanTerm from the static fields, not from arguments.
				DialogFragment newFragment = new DatePickerFragment();
				newFragment.show(getChildFragmentManager(), "datePicker");
			}
		});

		final Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		// mMonth is kept 1-based (1–12) because getMonth subtracts one to index the month names;
		// Calendar.MONTH 0 is stored as 1 and shown with the year.
		mMonth = c.get(Calendar.MONTH) + 1;

		txtOriginationDateVal.setText(getMonth(mMonth) + ", " + mYear);

		txtNewLoanAmountVal = (EditText) view.findViewById(R.id.lbl_new_loan_amount_val);
		txtNewLoanAmountVal.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean hasfocus) {
				if (!hasfocus) {

					CharSequence loanAmountVal = txtNewLoanAmountVal.getText();

					if (!("" + loanAmountVal).equals("")) {

						newLoanAmount = Integer.parseInt("" + loanAmountVal);
					} else {
						newLoanAmount = 0;
					}

					// Clamped by the seek bar, whose listener stores newLoanAmount and redraws
					// only the new loan side.
					sbNewLoan.setProgress(newLoanAmount);
				} else {
					txtNewLoanAmountVal.setText("" + newLoanAmount);
				}
			}
		});

		sbNewLoan = (SeekBar) view.findViewById(R.id.seekbar_new_loan_amount);
		sbNewLoan.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onProgressChanged(SeekBar arg0, int progress, boolean arg2) {
				txtNewLoanAmountVal.setText(txtNewLoanAmountVal.hasFocus() ? "" + progress : getString(R.string.rs) + " " + iBuildMartSingleton.formatText(progress));
				newLoanAmount = progress;
				updateNewLoanGraph();
			}
		});
		sbNewLoan.setProgress(1000000);

		txtNewInterestRateVal = (EditText) view.findViewById(R.id.lbl_new_interest_rate_val);
		txtNewInterestRateVal.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					CharSequence interestRateVal = txtNewInterestRateVal.getText();

					if (!("" + interestRateVal).equals("")) {
						newInterestRate = Float.parseFloat("" + interestRateVal);
					} else {
						newInterestRate = 0;
					}

					// Same conversion as the current rate; 4.0 becomes progress 400.
					int progress = (int) (newInterestRate * 100);
					sbNewInterestRate.setProgress(progress);
				} else {
					txtNewInterestRateVal.setText("" + newInterestRate);
				}
			}
		});

		sbNewInterestRate = (SeekBar) view.findViewById(R.id.seekbar_new_interest_rate);
		sbNewInterestRate.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onProgressChanged(SeekBar arg0, int progress, boolean arg2) {
				newInterestRate = (float) progress / 100;
				txtNewInterestRateVal.setText(txtNewInterestRateVal.hasFocus() ? "" + newInterestRate : newInterestRate + getString(R.string.percent));

				updateNewLoanGraph();
			}
		});
		// Starting rate of 4.00, set once the listener is attached so the new loan side is drawn.
		sbNewInterestRate.setProgress(400);

		final Spinner spNewLoanTerm = (Spinner) view.findViewById(R.id.sp_new_loan_term_val);
		ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(getActivity(), R.array.year_array,
				android.R.layout.simple_spinner_item);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spNewLoanTerm.setAdapter(adapter2);
		spNewLoanTerm.setSelection(2);
		spNewLoanTerm.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
				// Same position-to-months table as the other two spinners; only the new loan side
				// is recomputed.
				switch (position) {

				case 0:
					newNumberOfPayments = 60;
					break;
				case 1:
					newNumberOfPayments = 120;
					break;
				case 2:
					newNumberOfPayments = 180;
					break;
				case 3:
					newNumberOfPayments = 240;
					break;
				case 4:
					newNumberOfPayments = 300;
					break;
				case 5:
					newNumberOfPayments = 360;
					break;
				case 6:
					newNumberOfPayments = 420;
					break;
				case 7:
					newNumberOfPayments = 480;
					break;
				}

				// Update graph
				updateNewLoanGraph();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		txtRefinacingCost = (EditText) view.findViewById(R.id.lbl_refinancing_cost_val);
		// This field has no seek bar. It starts with a formatted 0, and only its own focus handler
		// switches it between raw and formatted text.
		txtRefinacingCost.setText(getString(R.string.rs) + " " + 0);
		txtRefinacingCost.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {

					CharSequence strRefinancingCost = txtRefinacingCost.getText();

					if (!("" + strRefinancingCost).equals("")) {
						// Parsing needs the raw digits written when focus was gained. The
						// committed value is reformatted at once and the new loan redrawn.
						refinancingCost = Integer.parseInt("" + strRefinancingCost);
					} else {
						refinancingCost = 0;
					}

					txtRefinacingCost.setText(getString(R.string.rs) + " "
							+ iBuildMartSingleton.formatText(refinancingCost));
					updateNewLoanGraph();

				} else {
					txtRefinacingCost.setText("" + refinancingCost);
				}
			}
		});

		txtCashOut = (EditText) view.findViewById(R.id.lbl_cash_out_val);
		txtCashOut.setText(getString(R.string.rs) + " " + 0);
		txtCashOut.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					CharSequence strCashOut = txtCashOut.getText();

					if (!("" + strCashOut).equals("")) {
						// Cash out follows the same raw-to-formatted cycle as the refinancing cost
						// and is added to the new loan's total in updateNewLoanGraph.
						cashOut = Integer.parseInt("" + strCashOut);
					} else {
						cashOut = 0;
					}

					txtCashOut.setText(getString(R.string.rs) + " " + iBuildMartSingleton.formatText(cashOut));
					updateNewLoanGraph();
				} else {
					txtCashOut.setText("" + cashOut);
				}
			}
		});

		cbRollRefiCostsIntoLoan = (CompoundButton) view.findViewById(R.id.compound_button_push_notifications);
		cbRollRefiCostsIntoLoan.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				// Copies the check state into the field that updateNewLoanGraph reads.
				if (isChecked) {
					rollRefiCostsIntoLoan = true;
				} else {
					rollRefiCostsIntoLoan = false;
				}

				// A redraw is needed only when there is a cost to add or remove; with
				// refinancingCost 0 the total does not change.
				if (refinancingCost > 0) {
					updateNewLoanGraph();
				}
			}
		});
	}

	// ---------------------------------------------------------------------//

	private double getMonthlyPayment(int loanAmout, float interstRate, int numberOfPayments) {

		// Same annuity formula as the no-argument overload, but it works only from its arguments
		// and writes no fields. The rate is narrowed to float, and the zero-rate branch divides as
		// double, so 120,000 over 60 payments gives 2,000.0.
		float monthlyInterestRate = (interstRate / 100) / 12;
		double numerator = monthlyInterestRate * (Math.pow((monthlyInterestRate + 1), numberOfPayments));
		double denaminator = Math.pow((monthlyInterestRate + 1), numberOfPayments) - 1;
		double monthlyPayment = loanAmout * (numerator / denaminator);
		if (monthlyInterestRate == 0)
			monthlyPayment = (double) loanAmout / numberOfPayments;

		return monthlyPayment;
	}

	// ---------------------------------------------------------------------//

	private void updateCurrentLoanGraph() {

		// Stored in a field because setRefinancingDescription compares it with newMonthlyPayment.
		currentMonthlyPayment = getMonthlyPayment(currentLoanAmount, currentInterestRate, currentNumberOfPayments);
		double totalPayment = currentMonthlyPayment * currentNumberOfPayments;

		// Bar heights scale linearly with amount: 0.0002 per unit for the monthly bar and 0.000002
		// for the total bar. A 500,000 monthly payment gives 100, and a 50,000,000 total gives
		// 100; the cast truncates.
		int cMonthlyCostHeight = (int) (MONTHLY_PAYMENT_HEIGHT_PER_RUPEE * currentMonthlyPayment);
		int cTotalCostHeight = (int) (TOTAL_COST_HEIGHT_PER_RUPEE * totalPayment);

		// Vertical Height
		if (cMonthlyCostHeight <= 200.0f) {
			viewMPCurrentLoan.getLayoutParams().height = cMonthlyCostHeight;
		} else {
			viewMPCurrentLoan.getLayoutParams().height = 200;
		}

		if (cTotalCostHeight <= 200.0f) {
			viewTCCurrentLoan.getLayoutParams().height = cTotalCostHeight;
		} else {
			viewTCCurrentLoan.getLayoutParams().height = 200;
		}

		txtMPCurrentLoan.setText(getString(R.string.rs) + " " + iBuildMartSingleton.formatText(currentMonthlyPayment)
				+ "/mo");
		txtTCCurrentLoan
				.setText(getString(R.string.rs) + " " + iBuildMartSingleton.formatText(totalPayment) + " To Go");

		setRefinancingDescription();

		// currentLoanTerm is set last, in whole years (180 payments give 15), and is read only
		// when the date picker opens.
		currentLoanTerm = currentNumberOfPayments / 12;
	}

	// ---------------------------------------------------------------------//

	private void updateNewLoanGraph() {

		newMonthlyPayment = getMonthlyPayment(newLoanAmount, newInterestRate, newNumberOfPayments);
		// Total cost adds cash out and, when rolled in, the refinancing cost. Example: 10,000 a
		// month over 180 payments is 1,800,000; plus 50,000 cash out and 20,000 rolled cost gives
		// 1,870,000, a total bar height of 3 (1,870,000 × 0.000002 truncated).
		double totalPayment = (newMonthlyPayment * newNumberOfPayments) + cashOut;

		if (rollRefiCostsIntoLoan) {
			totalPayment += refinancingCost;
		}

		int cMonthlyCostHeight = (int) (MONTHLY_PAYMENT_HEIGHT_PER_RUPEE * newMonthlyPayment);
		int cTotalCostHeight = (int) (TOTAL_COST_HEIGHT_PER_RUPEE * totalPayment);

		if (cMonthlyCostHeight <= 200.0f) {
			viewMPNewLoan.getLayoutParams().height = cMonthlyCostHeight;
		} else {
			viewMPNewLoan.getLayoutParams().height = 200;
		}

		if (cTotalCostHeight <= 200.0f) {
			viewTCNewLoan.getLayoutParams().height = cTotalCostHeight;
		} else {
			viewTCNewLoan.getLayoutParams().height = 200;
		}

		txtMPNewLoan.setText(getString(R.string.rs) + " " + iBuildMartSingleton.formatText(newMonthlyPayment) + "/mo");
		// The upfront figure always shows refinancingCost, whether or not it was also added to the
		// total above.
		txtTCNewLoan.setText(getString(R.string.rs) + " " + iBuildMartSingleton.formatText(totalPayment) + " ("
				+ getString(R.string.rs) + " " + iBuildMartSingleton.formatText((int) refinancingCost) + " Upfront)");

		setRefinancingDescription();
	}

	// ---------------------------------------------------------------------//

	private void setRefinancingDescription() {

		// Savings are the current payment minus the new one, and a positive value selects the
		// first message. Example: current 12,000, new 10,000 and 180 new payments give 2,000/mo
		// and 360,000 in total over a 15-year loan. Equal payments fall through to the second
		// message.
		double monthlySavings = currentMonthlyPayment - newMonthlyPayment;

		if (newMonthlyPayment < currentMonthlyPayment) {
			txtRefinanceText.setText(Html
					.fromHtml("<font color='#00a651'>Refinancing</font> is a good option. You will save <b>"
							+ getString(R.string.rs) + iBuildMartSingleton.formatText(monthlySavings)
							+ "/mo</b> for a total of <b>" + getString(R.string.rs)
							+ iBuildMartSingleton.formatText(newNumberOfPayments * monthlySavings)
							+ "</b> saving over the " + newNumberOfPayments / 12 + "-year life of new loan"));
		} else {
			txtRefinanceText.setText(Html
					.fromHtml("<font color='#00a651'>Refinancing</font> is not a good option for you."));
		}

	}

	// ---------------------------------------------------------------------//

	public static class DatePickerFragment extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			DatePickerDialog datePickerDialog = customDatePicker();

			// The pickable range runs from currentLoanTerm years before today up to today; with a
			// 15-year current term, a date 16 years back cannot be chosen.
			Calendar minCal = new GregorianCalendar();
			minCal.add(Calendar.YEAR, -currentLoanTerm);

			Calendar maxCal = new GregorianCalendar();

			datePickerDialog.getDatePicker().setMinDate(minCal.getTimeInMillis());
			datePickerDialog.getDatePicker().setMaxDate(maxCal.getTimeInMillis());
			return datePickerDialog;
		}

		/**
		 * Stores the pick in the shared static fields, converting the 0-based monthOfYear to the
		 * 1-based mMonth that getMonth expects, then rewrites the origination label.
		 */
		DatePickerDialog.OnDateSetListener mDateSetListner = new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				mYear = year;
				mMonth = monthOfYear + 1;
				// display selected date
				txtOriginationDateVal.setText(getMonth(mMonth) + ", " + mYear);
			}
		};

		private DatePickerDialog customDatePicker() {
			// Builds the dialog from the shared mYear and mMonth, with the listener above.
			DatePickerDialog dpd = new DatePickerDialog(getActivity(), mDateSetListner, mYear, mMonth, 0);
			try {
				// Hide the day column of the date picker
				Field[] datePickerDialogFields = dpd.getClass().getDeclaredFields();
				// Reflection finds the dialog's field named mDatePicker, then the day field named
				// mDayPicker or mDaySpinner in that field's declared class, and hides it so that
				// only month and year remain. If no field matches, nothing is hidden; any
				// exception from the lookup is caught and ignored, and the dialog is returned
				// either way.
				for (Field datePickerDialogField : datePickerDialogFields) {
					if (datePickerDialogField.getName().equals("mDatePicker")) {
						datePickerDialogField.setAccessible(true);
						DatePicker datePicker = (DatePicker) datePickerDialogField.get(dpd);

						Field datePickerFields[] = datePickerDialogField.getType().getDeclaredFields();
						for (Field datePickerField : datePickerFields) {
							if ("mDayPicker".equals(datePickerField.getName())
									|| "mDaySpinner".equals(datePickerField.getName())) {
								datePickerField.setAccessible(true);
								Object dayPicker = new Object();
								dayPicker = datePickerField.get(datePicker);
								((View) dayPicker).setVisibility(View.GONE);
							}
						}
					}

				}
			} catch (Exception ex) {
			}
			return dpd;
		}
	}

	// ---------------------------------------------------------------------//

	private static int currentLoanTerm;
	/**
	 * Static so the static nested DatePickerFragment can read and write them. They hold the last
	 * picked month (1–12) and year and are shared by every instance of this fragment.
	 */
	static int mYear, mMonth;
	/**
	 * Also static, for the dialog's listener; it refers to the label of whichever fragment
	 * instance last built its refinance layout.
	 */
	static TextView txtOriginationDateVal;

	// Calculation variables
	private int propertyPrice;
	/**
	 * Starting value, used until the interest rate seek bar's listener overwrites it.
	 */
	private float interestRate = 5;

	/**
	 * Starting payment count, used until the loan term spinner reports a selection.
	 */
	private int numberofPayments = 60;
	/**
	 * Written by getMonthlyPayment() and sent with the amortization intent.
	 */
	private double principal, monthlyPayment;
	private float monthlyInterestRate;

	/**
	 * Scale factors from amount to bar height in pixels, used with the cap of 200 in both
	 * refinance update methods.
	 */
	private float MONTHLY_PAYMENT_HEIGHT_PER_RUPEE = 0.0002f;
	private float TOTAL_COST_HEIGHT_PER_RUPEE = 0.000002f;

	/**
	 * Kept between calls so each refinance update can compare against the other loan's latest
	 * payment.
	 */
	private double currentMonthlyPayment, newMonthlyPayment;

	private int downPayment;
	private int currentLoanAmount, newLoanAmount, currentNumberOfPayments, newNumberOfPayments;
	private float currentInterestRate, newInterestRate;
	/**
	 * Both start at 0 and change only through their own fields' focus handlers.
	 */
	private int refinancingCost = 0, cashOut = 0;

	private TextView txtMPCurrentLoan, txtMPNewLoan, txtTCCurrentLoan, txtTCNewLoan;
	private View viewMPCurrentLoan, viewMPNewLoan, viewTCCurrentLoan, viewTCNewLoan;

	// Get Month Name From MOnth Number
	public static String getMonth(int month) {
		// month is 1-based: 1 reads index 0, the first month name of the default locale.
		return new DateFormatSymbols().getMonths()[month - 1];
	}
}
