package com.caldelio.ibuildmart;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.caldelio.rudra.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AmortizationDetailsActivityTest {

	@Test
	public void eachPaymentSplitsIntoPrincipalAndInterestAndTheLastLeavesNothing() {
		// The extras as MortgageCalculatorFragment puts them: 4,000,000 at 10.25% over 180 months
		double balance = 4000000;
		int numberofPayments = 180;
		float monthlyInterestRate = (10.25f / 100) / 12;
		double growth = Math.pow(monthlyInterestRate + 1, numberofPayments);
		double monthlyPayment = balance * monthlyInterestRate * growth / (growth - 1);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AmortizationDetailsActivity.class)
				.putExtra("balance", balance)
				.putExtra("numberofPayments", numberofPayments)
				.putExtra("monthlyPayment", monthlyPayment)
				.putExtra("monthlyInterestRate", monthlyInterestRate);

		AmortizationDetailsActivity activity = Robolectric.buildActivity(AmortizationDetailsActivity.class, intent).setup().get();
		ListAdapter schedule = ((ListView) activity.findViewById(R.id.lv_amortization)).getAdapter();

		assertEquals(numberofPayments, schedule.getCount());
		assertEquals(balance * monthlyInterestRate, ((double[]) schedule.getItem(0))[3], 1e-6);
		for (int i = 0; i < numberofPayments; i++) {
			double[] row = (double[]) schedule.getItem(i);
			assertEquals(i + 1, (int) row[0]);
			assertEquals(row[1], row[2] + row[3], 1e-6);
			// Only the last payment takes up the rounding of the float rate
			assertEquals(monthlyPayment, row[1], i < numberofPayments - 1 ? 1e-6 : monthlyPayment / 1000);
		}
		assertEquals(0, ((double[]) schedule.getItem(numberofPayments - 1))[4], 1e-6);
	}
}
