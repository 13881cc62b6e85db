package com.caldelio.ibuildmart;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.caldelio.rudra.R;

import java.util.ArrayList;

/**
 * The month-by-month schedule of the loan set in the mortgage calculator: per month the payment,
 * its principal and interest parts and the balance left.
 */
public class AmortizationDetailsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_amortization_details);

		double balance = getIntent().getDoubleExtra("balance", 0);
		int numberofPayments = getIntent().getIntExtra("numberofPayments", 0);
		double monthlyPayment = getIntent().getDoubleExtra("monthlyPayment", 0);
		float monthlyInterestRate = getIntent().getFloatExtra("monthlyInterestRate", 0);

		// Each row: month, payment, principal, interest, balance after the payment
		ArrayList<double[]> rows = new ArrayList<double[]>();
		for (int month = 1; month <= numberofPayments; month++) {
			double interest = balance * monthlyInterestRate;
			// The last payment clears what the rounding of the rate has left
			double principal = month < numberofPayments ? monthlyPayment - interest : balance;
			balance -= principal;
			rows.add(new double[] {month, principal + interest, principal, interest, balance});
		}

		((ListView) findViewById(R.id.lv_amortization)).setAdapter(
				new ArrayAdapter<double[]>(this, R.layout.cell_amortization, rows) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = convertView != null ? convertView
						: getLayoutInflater().inflate(R.layout.cell_amortization, parent, false);
				double[] row = getItem(position);
				((TextView) view.findViewById(R.id.txt_month)).setText(String.valueOf((int) row[0]));
				((TextView) view.findViewById(R.id.txt_payment)).setText(iBuildMartSingleton.formatText(row[1]));
				((TextView) view.findViewById(R.id.txt_principal)).setText(iBuildMartSingleton.formatText(row[2]));
				((TextView) view.findViewById(R.id.txt_interest)).setText(iBuildMartSingleton.formatText(row[3]));
				((TextView) view.findViewById(R.id.txt_balance)).setText(iBuildMartSingleton.formatText(row[4]));
				return view;
			}
		});
	}
}
