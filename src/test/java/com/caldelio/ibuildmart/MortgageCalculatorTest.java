/*
 * Tests the mortgage calculator entered as a guest, reading values back from formatted text with
 * amount and comparing them with the annuity formula in payment to within one rupee. type and drag
 * copy a user's editing: a field is focused, changed, then left by tapping the background, which
 * is when the value takes effect. The schedule test reads the extras passed to
 * AmortizationDetailsActivity and checks each row of its list against them.
 */
package com.caldelio.ibuildmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.caldelio.rudra.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J28: the mortgage calculator from the drawer (no sign-in needed): payment, total, schedule, refinance. */
@RunWith(RobolectricTestRunner.class)
public class MortgageCalculatorTest extends TestBackend {

	/** The app started as a guest, on the calculator. */
	private static MainActivity calculator() throws Exception {
		LoginActivity login = App.launch();
		login.findViewById(R.id.txt_btn_guest).performClick();
		MainActivity main = App.follow(login);
		App.drawer(main, "Mortgage Calculator");
		App.waitFor(() -> main.findViewById(R.id.txt_payment_val) != null);
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** The monthly payment of a loan: P·r(1+r)^n / ((1+r)^n − 1) at the monthly rate r. */
	private static double payment(double principal, double annualPercent, int payments) {
		// For the defaults, r = 10.25/100/12 ≈ 0.0085417 and (1+r)^180 ≈ 4.6227, so 4,000,000
		// gives about 43,598 a month.
		double r = annualPercent / 100 / 12, growth = Math.pow(1 + r, payments);
		return principal * r * growth / (growth - 1);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The first amount in a field, such as 43598 from "Rs 43,598". */
	private static long amount(Activity activity, int id) {
		// Keeps the first run of digits and commas after any leading non-digits and drops the
		// rest, so "Rs 4,000,000 (Rs 20,000 Upfront)" gives 4000000; text with no digits throws
		// NumberFormatException.
		return Long.parseLong(text(activity, id).replaceAll("^\\D*(-?[\\d,]+).*$", "$1").replace(",", ""));
	}

	/** Types into a field as a user does: it shows the plain number once tapped, takes effect once left. */
	private static void type(Activity activity, int field, int background, String value) {
		EditText editText = (EditText) activity.findViewById(field);
		// Focus first so the field shows the plain number; the click on the background takes focus
		// away and applies the value.
		editText.requestFocus();
		editText.setText(value);
		activity.findViewById(background).performClick();
	}

	@Test
	public void theCalculatorGivesThePaymentItsTotalAndTheAmortizationSchedule() throws Exception {
		MainActivity main = calculator();
		// The defaults: 5,000,000 with 1,000,000 down at 10.25% over 15 years
		assertEquals("10.25%", text(main, R.id.lbl_interest_rate_val));
		assertEquals("Rs 1,000,000", text(main, R.id.lbl_down_payment_val));
		// 5,000,000 less 1,000,000 down leaves 4,000,000, which at these terms gives 43,598.
		assertEquals("Rs 43,598", text(main, R.id.txt_payment_val));

		main.findViewById(R.id.txt_total).performClick();
		assertEquals("Your Total Payment Over 15 Years", text(main, R.id.txt_breakdown));
		assertEquals("Rs 4,000,000", text(main, R.id.lbl_principal_val));
		assertEquals(amount(main, R.id.txt_payment_val), 4000000 + amount(main, R.id.lbl_interest_val));
		// A delta of 180 allows up to one rupee of rounding per payment over the 180 payments.
		assertEquals(43598 * 180, amount(main, R.id.txt_payment_val), 180);

		main.findViewById(R.id.txt_view_amortization_details).performClick();
		AmortizationDetailsActivity details = App.follow(main);
		Intent intent = details.getIntent();
		double balance = intent.getDoubleExtra("balance", 0);
		int numberofPayments = intent.getIntExtra("numberofPayments", 0);
		double monthlyPayment = intent.getDoubleExtra("monthlyPayment", 0);
		float monthlyInterestRate = intent.getFloatExtra("monthlyInterestRate", 0);
		ListAdapter schedule = ((ListView) details.findViewById(R.id.lv_amortization)).getAdapter();

		assertEquals(4000000, balance, 0);
		assertEquals(180, schedule.getCount());
		// Column 3 holds the interest part, so the first row's interest is the opening balance
		// times the monthly rate.
		assertEquals(balance * monthlyInterestRate, ((double[]) schedule.getItem(0))[3], 1e-6);
		for (int i = 0; i < numberofPayments; i++) {
			double[] row = (double[]) schedule.getItem(i);
			assertEquals(i + 1, (int) row[0]);
			// Each payment splits into its principal part and its interest part.
			assertEquals(row[1], row[2] + row[3], 1e-6);
			// Only the last payment takes up the rounding of the float rate
			assertEquals(monthlyPayment, row[1], i < numberofPayments - 1 ? 1e-6 : monthlyPayment / 1000);
		}
		// Column 4 of the last row, the remaining balance, reaches zero.
		assertEquals(0, ((double[]) schedule.getItem(numberofPayments - 1))[4], 1e-6);
	}

	@Test
	public void typedAmountsAndTheTermSetThePaymentAndNoInterestSpreadsThePrincipal() throws Exception {
		MainActivity main = calculator();
		type(main, R.id.lbl_propert_price_val, R.id.rl_payment, "6000000");
		// The price shows grouped once the field is left; less the 1,000,000 down, the loan is
		// 5,000,000.
		assertEquals("6,000,000", text(main, R.id.lbl_propert_price_val));
		assertEquals(payment(5000000, 10.25, 180), amount(main, R.id.txt_payment_val), 1);

		((Spinner) main.findViewById(R.id.sp_loan_term_val)).setSelection(3);
		// Spinner position 3 is the 20-year term, 240 payments.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(payment(5000000, 10.25, 240), amount(main, R.id.txt_payment_val), 1);

		type(main, R.id.lbl_interest_rate_val, R.id.rl_payment, "9.5");
		assertEquals("9.5%", text(main, R.id.lbl_interest_rate_val));
		assertEquals(payment(5000000, 9.5, 240), amount(main, R.id.txt_payment_val), 1);

		// An emptied rate is 0%: 5,000,000 over 240 months
		type(main, R.id.lbl_interest_rate_val, R.id.rl_payment, "");
		assertEquals("0.0%", text(main, R.id.lbl_interest_rate_val));
		// 5,000,000 / 240 = 20,833.33, shown in whole rupees.
		assertEquals("Rs 20,833", text(main, R.id.txt_payment_val));
		main.findViewById(R.id.txt_view_amortization_details).performClick();
		Intent details = shadowOf(main).getNextStartedActivity();
		// The unrounded quotient is what goes to the schedule.
		assertEquals(5000000.0 / 240, details.getDoubleExtra("monthlyPayment", 0), 1e-6);
	}

	/** Drags a slider while its field is being edited, then taps the background, as a user may. */
	private static void drag(Activity activity, int field, int slider, int background, int progress) {
		// The field holds focus while the slider moves, so the slider's value must survive the
		// field losing focus afterwards.
		activity.findViewById(field).requestFocus();
		((SeekBar) activity.findViewById(slider)).setProgress(progress);
		activity.findViewById(background).performClick();
	}

	@Test
	public void aSliderMovedWhileItsFieldIsEditedSetsTheValue() throws Exception {
		MainActivity main = calculator();
		drag(main, R.id.lbl_propert_price_val, R.id.seekbar_property_price, R.id.rl_payment, 6000000);
		drag(main, R.id.lbl_interest_rate_val, R.id.seekbar_interest_rate, R.id.rl_payment, 950);
		drag(main, R.id.lbl_down_payment_val, R.id.seekbar_down_payment, R.id.rl_payment, 1500000);
		// 6,000,000 less 1,500,000 down is 4,500,000; a progress of 950 on the rate slider gives
		// 9.5%.
		assertEquals(payment(4500000, 9.5, 180), amount(main, R.id.txt_payment_val), 1);

		main.findViewById(R.id.txt_refinance).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		drag(main, R.id.lbl_loan_amount_val, R.id.seekbar_loan_amount, R.id.rl_refinance, 2000000);
		// The loan amount slider sets 2,000,000, at the current rate of 5%.
		assertEquals(payment(2000000, 5, 180), amount(main, R.id.txt_mp_current_loan), 1);
	}

	@Test
	public void refinancingIsAGoodOptionOnlyWhileTheNewPaymentIsLower() throws Exception {
		MainActivity main = calculator();
		main.findViewById(R.id.txt_refinance).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// 1,000,000 over 15 years, now at 5%, refinanced at 4%
		assertEquals(payment(1000000, 5, 180), amount(main, R.id.txt_mp_current_loan), 1);
		assertEquals(payment(1000000, 4, 180), amount(main, R.id.txt_mp_new_loan), 1);
		// The saving in the message is the difference of the two shown, rounded payments.
		long saving = amount(main, R.id.txt_mp_current_loan) - amount(main, R.id.txt_mp_new_loan);
		assertTrue(text(main, R.id.txt_about_refinance).startsWith("Refinancing is a good option. You will save Rs" + saving + "/mo"));
		assertTrue(text(main, R.id.txt_about_refinance).endsWith("saving over the 15-year life of new loan"));

		// Costs rolled into the loan count in its total
		long total = amount(main, R.id.txt_tc_new_loan);
		type(main, R.id.lbl_refinancing_cost_val, R.id.rl_refinance, "20000");
		assertEquals("Rs 20,000", text(main, R.id.lbl_refinancing_cost_val));
		((android.widget.CompoundButton) main.findViewById(R.id.compound_button_push_notifications)).setChecked(true);
		// Checking the switch rolls the 20,000 cost into the new loan's total.
		assertEquals(total + 20000, amount(main, R.id.txt_tc_new_loan));
		assertTrue(text(main, R.id.txt_tc_new_loan).endsWith("(Rs 20,000 Upfront)"));

		type(main, R.id.lbl_new_interest_rate_val, R.id.rl_refinance, "6");
		// A new rate of 6%, above the current 5%, raises the new payment, so refinancing is no
		// longer advised.
		assertEquals("Refinancing is not a good option for you.", text(main, R.id.txt_about_refinance));
	}
}
