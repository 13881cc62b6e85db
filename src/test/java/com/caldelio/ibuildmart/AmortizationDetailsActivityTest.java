package com.caldelio.ibuildmart;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.caldelio.rudra.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = iBuildMartSingleton.class)
public class AmortizationDetailsActivityTest {

	@Test
	public void eachPaymentSplitsIntoPrincipalAndInterestAndTheLastLeavesNothing() {
		// The calculator's defaults: 5,000,000 less 1,000,000 down at 10.25%
		FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MortgageCalculatorFragment()).commitNow();
		host.findViewById(R.id.txt_view_amortization_details).performClick();
		Intent intent = shadowOf(host).getNextStartedActivity();
		double balance = intent.getDoubleExtra("balance", 0);
		int numberofPayments = intent.getIntExtra("numberofPayments", 0);
		double monthlyPayment = intent.getDoubleExtra("monthlyPayment", 0);
		float monthlyInterestRate = intent.getFloatExtra("monthlyInterestRate", 0);

		AmortizationDetailsActivity activity = Robolectric.buildActivity(AmortizationDetailsActivity.class, intent).setup().get();
		ListAdapter schedule = ((ListView) activity.findViewById(R.id.lv_amortization)).getAdapter();

		assertEquals(4000000, balance, 0);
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
