/*
 * A screen with three tabs: a site visit request form, a service request form and an embedded
 * customer portal page. Tapping a tab label recolours the labels, swaps the highlight images and
 * shows only that tab's frame, while the portal page starts loading in onCreate whichever tab is
 * visible. Each form's submit button checks its fields, builds a GET URL from the shared
 * singleton's domain, endpoint and parameter constants plus URL-encoded values, and runs ApiCall
 * with it. ApiCall reads a JSON reply, and its Boolean outcome selects a retry dialog, a message
 * dialog, or clearing the form that sent the request. The fields url, message and
 * svrApiCallInProgress carry state between the click handlers, the background task and the
 * dialogs.
 */
package com.caldelio.ibuildmart;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.caldelio.ibuildmart.utilities.LogEvent;
import com.caldelio.rudra.R;
import com.flurry.android.FlurryAgent;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class SiteVisitRequestActivity extends ActionBarActivity {

	private FrameLayout flSiteVisitRequest, flServiceRequset, flCustomerPortal;
	private TextView txtSiteVisitRequest, txtServiceRequest,txt_customer_portal;
	private ImageView imgSiteVisitRequest, imgServiceRequest, imgCustomerPortal;
	private WebView wbView;
	/**
	 * Loaded into the portal WebView once, in onCreate; switching to the portal tab only makes its
	 * frame visible and does not reload it.
	 */
	private String customerPortallink = "http://customer-portal.example/";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The up arrow this enables is handled in onOptionsItemSelected, which finishes the
		// activity.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle("Service Request");
		setContentView(R.layout.activity_site_visit_request);
		flSiteVisitRequest = (FrameLayout) findViewById(R.id.fl_site_visit_request);
		flServiceRequset = (FrameLayout) findViewById(R.id.fl_service_request);
		flCustomerPortal = (FrameLayout) findViewById(R.id.fl_customer_portal);
		txtSiteVisitRequest = (TextView) findViewById(R.id.txt_site_visit_request);
		txtServiceRequest = (TextView) findViewById(R.id.txt_service_request);
		txt_customer_portal = (TextView) findViewById(R.id.txt_customer_portal_request);
		imgSiteVisitRequest = (ImageView) findViewById(R.id.img_site_visit_request_bg);
		imgServiceRequest = (ImageView) findViewById(R.id.img_service_request_bg);
		imgCustomerPortal = (ImageView) findViewById(R.id.img_customer_portal_bg);
		

        // JavaScript and DOM storage are enabled so the portal page's scripts can run; wide
        // viewport with overview mode fits the page width to the screen, and zoom lets the user
        // enlarge it.
        wbView = (WebView) findViewById(R.id.webView_portal);;
		wbView.getSettings().setJavaScriptEnabled(true);

		wbView.getSettings().setLoadWithOverviewMode(true);
		wbView.getSettings().setBuiltInZoomControls(true);
		wbView.getSettings().setSupportZoom(true);
		wbView.getSettings().setDomStorageEnabled(true);
		wbView.getSettings().setUseWideViewPort(true);
		
		
	   // Shown before loading starts; the client's onPageFinished is the only place that hides it.
	   final ProgressBar progressBar = (ProgressBar) findViewById(R.id.pbar);
    	progressBar.setVisibility(View.VISIBLE);
		wbView.loadUrl(customerPortallink);
		// A WebViewClient is set so links the user follows open inside this view rather than in an
		// external browser.
		wbView.setWebViewClient(new WebViewClient() {
		    
		  public void onPageFinished(WebView view, String url) {
		
		    	progressBar.setVisibility(View.GONE);
		    }
		    public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
				
			}
		});
		
	
		
		
		   
		// Site Visit Request tab
		txtSiteVisitRequest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each of the three tab handlers follows one pattern: the chosen label takes the
				// blue colour resource and the other two turn gray, the chosen highlight image is
				// set to selected and the others to normal, and exactly one of the three frames is
				// left visible.
				txtSiteVisitRequest.setTextColor(getResources().getColor(
						R.color.blue_forget_password));
				txtServiceRequest.setTextColor(Color.GRAY);
				txt_customer_portal.setTextColor(Color.GRAY);
				imgSiteVisitRequest
						.setImageResource(R.drawable.highlights_selected);
				imgServiceRequest.setImageResource(R.drawable.highlights_normal);
				imgCustomerPortal.setImageResource(R.drawable.highlights_normal);
				flSiteVisitRequest.setVisibility(View.VISIBLE);
				flServiceRequset.setVisibility(View.GONE);
				flCustomerPortal.setVisibility(View.GONE);
			}
		});
		txtServiceRequest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				txtSiteVisitRequest.setTextColor(Color.GRAY);
				txt_customer_portal.setTextColor(Color.GRAY);
				txtServiceRequest.setTextColor(getResources().getColor(
						R.color.blue_forget_password));
				imgSiteVisitRequest.setImageResource(R.drawable.highlights_normal);
				imgServiceRequest.setImageResource(R.drawable.highlights_selected);
				imgCustomerPortal.setImageResource(R.drawable.highlights_normal);
				flSiteVisitRequest.setVisibility(View.GONE);
				flServiceRequset.setVisibility(View.VISIBLE);
				flCustomerPortal.setVisibility(View.GONE);
			}
		});
		
		
		txt_customer_portal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				txtSiteVisitRequest.setTextColor(Color.GRAY);
				txtServiceRequest.setTextColor(Color.GRAY);
				txt_customer_portal.setTextColor(getResources().getColor(
						R.color.blue_forget_password));
				imgCustomerPortal.setImageResource(R.drawable.highlights_selected);
				imgServiceRequest.setImageResource(R.drawable.highlights_normal);
				imgSiteVisitRequest.setImageResource(R.drawable.highlights_normal);
				flCustomerPortal.setVisibility(View.VISIBLE);
				flSiteVisitRequest.setVisibility(View.GONE);
				flServiceRequset.setVisibility(View.GONE);
			}
		});

		// Site Visit Request Submission
		etSVRFullName = (EditText) findViewById(R.id.svr_full_name);
		etContactNumber = (EditText) findViewById(R.id.svr_contact_number);
		etMessage = (EditText) findViewById(R.id.svr_message);
		TextView txtBtnSubmit = (TextView) findViewById(R.id.svr_btn_submit);
		txtBtnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Set on every tap, even one that then fails validation, so it records which form
				// was submitted last; onPostExecute reads it after a successful reply to decide
				// which form to clear, and the service button sets it back to false.
				svrApiCallInProgress = true;
				String svrFullName = etSVRFullName.getText().toString().trim();
				String svrContactNumber = etContactNumber.getText().toString()
						.trim();
				String svrMessage = etMessage.getText().toString().trim();
				// Values are trimmed first, so a field holding only spaces counts as empty; each
				// empty field shows the same alert and nothing is sent.
				if (svrFullName == null || svrFullName.isEmpty()) {
					displayErrorAlert(getString(R.string.please_fill_all_details));
				} else if (svrContactNumber == null
						|| svrContactNumber.isEmpty()) {
					displayErrorAlert(getString(R.string.please_fill_all_details));
				} else if (svrMessage == null || svrMessage.isEmpty()) {
					displayErrorAlert(getString(R.string.please_fill_all_details));
				} else {
					// Every user value goes through urlEncode so spaces or '&' in a name or
					// message cannot split the query. The result is kept in the url field so the
					// network alert's Try Again button can resend the same request.
					url = iBuildMartSingleton.INSTANCE.getDomain()
							+ iBuildMartSingleton.ENDPOINT_SUBMIT_SITE_VISIT_REQUEST
							+ iBuildMartSingleton.PARAM_APP_ID
							+ iBuildMartSingleton.PARAM_SEPARATOR
							+ iBuildMartSingleton.PARAM_TOKEN
							+ iBuildMartSingleton.INSTANCE
									.getEncodedEncrptedUserToken()
							+ iBuildMartSingleton.PARAM_SEPARATOR
							+ iBuildMartSingleton.PARAM_FULL_NAME
							+ iBuildMartSingleton.urlEncode(svrFullName)
							+ iBuildMartSingleton.PARAM_SEPARATOR
							+ iBuildMartSingleton.PARAM_PHONE_NUMBER
							+ iBuildMartSingleton.urlEncode(svrContactNumber)
							+ iBuildMartSingleton.PARAM_SEPARATOR
							+ iBuildMartSingleton.PARAM_MESSAGE
							+ iBuildMartSingleton.urlEncode(svrMessage);
					// The request runs on AsyncTask's background thread, so the UI thread is not
					// blocked while it waits for the server.
					new ApiCall().execute(url);
				}
			}
		});

		// Service Request Submission
		etSRFullName = (EditText) findViewById(R.id.sr_full_name);
		etRegistrationNumber = (EditText) findViewById(R.id.sr_registration_number);
		etUnitNumber = (EditText) findViewById(R.id.sr_unit_number);
		etEmailAddress = (EditText) findViewById(R.id.sr_email_address);
		etOtherMessage = (EditText) findViewById(R.id.sr_other_message);
		cbWelcomeLetter = (CheckBox) findViewById(R.id.cb_welcome_letter);
		cbPaymentReceipt = (CheckBox) findViewById(R.id.cb_payment_receipt);
		cbDemandLetter = (CheckBox) findViewById(R.id.cb_demand_letter);
		cbERP = (CheckBox) findViewById(R.id.cb_erp);
		cbOther = (CheckBox) findViewById(R.id.cb_other);
		// The flags are the strings "1" and "0" rather than booleans because they are URL-encoded
		// and appended to the query as they are.
		cbWelcomeLetter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					flagWL = "1";
				} else {
					flagWL = "0";
				}
			}
		});
		cbPaymentReceipt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					flagPR = "1";
				} else {
					flagPR = "0";
				}
			}
		});
		cbDemandLetter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					flagDL = "1";
				} else {
					flagDL = "0";
				}
			}
		});
		cbERP.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					flagERP = "1";
				} else {
					flagERP = "0";
				}
			}
		});
		cbOther.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Checking Other reveals the extra message box; unchecking hides it and empties it
				// so stale text is not sent later.
				if (isChecked) {
					flagOther = "1";
					etOtherMessage.setVisibility(View.VISIBLE);
				} else {
					flagOther = "0";
					etOtherMessage.setVisibility(View.GONE);
					etOtherMessage.setText("");
				}
			}
		});
		TextView txtSRBtnSubmit = (TextView) findViewById(R.id.sr_btn_submit);
		txtSRBtnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Marks the service form as the sender, so a successful reply clears this form's
				// fields and checkboxes.
				svrApiCallInProgress = false;
				String srFullName = etSRFullName.getText().toString().trim();
				String srRegistrationNumber = etRegistrationNumber.getText()
						.toString().trim();
				String srUnitNumber = etUnitNumber.getText().toString().trim();
				String srEmailAddress = etEmailAddress.getText().toString()
						.trim();
				String srOtherMessage = etOtherMessage.getText().toString()
						.trim();
				if (srFullName == null || srFullName.isEmpty()) {
					displayErrorAlert(getString(R.string.please_fill_all_details));
				} else if (srRegistrationNumber == null
						|| srRegistrationNumber.isEmpty()) {
					displayErrorAlert(getString(R.string.please_fill_all_details));
				} else if (srUnitNumber == null || srUnitNumber.isEmpty()) {
					displayErrorAlert(getString(R.string.please_fill_all_details));
				} else if (srEmailAddress == null || srEmailAddress.isEmpty()) {
					displayErrorAlert(getString(R.string.please_fill_all_details));
				} else if (!isValidEmailAddress(srEmailAddress)) {
					displayErrorAlert(getString(R.string.please_enter_valid_email));
				} else {
					url = iBuildMartSingleton.INSTANCE.getDomain()
							+ iBuildMartSingleton.ENDPOINT_SUBMIT_SERVICE_REQUEST
							+ iBuildMartSingleton.PARAM_APP_ID
							+ iBuildMartSingleton.PARAM_SEPARATOR
							+ iBuildMartSingleton.PARAM_TOKEN
							+ iBuildMartSingleton.INSTANCE
									.getEncodedEncrptedUserToken()
							+ iBuildMartSingleton.PARAM_SEPARATOR
							+ iBuildMartSingleton.PARAM_FULL_NAME
							+ iBuildMartSingleton.urlEncode(srFullName)
							+ iBuildMartSingleton.PARAM_SEPARATOR
							+ iBuildMartSingleton.PARAM_REGISTRATION_NUMBER
							+ iBuildMartSingleton
									.urlEncode(srRegistrationNumber)
							+ iBuildMartSingleton.PARAM_SEPARATOR
							+ iBuildMartSingleton.PARAM_UNIT_NUMBER
							+ iBuildMartSingleton.urlEncode(srUnitNumber)
							+ iBuildMartSingleton.PARAM_SEPARATOR
							+ iBuildMartSingleton.PARAM_EMAIL_ADDRESS
							+ iBuildMartSingleton.urlEncode(srEmailAddress)
							+ iBuildMartSingleton.PARAM_SEPARATOR
							+ iBuildMartSingleton.PARAM_FLAG_WL
							+ iBuildMartSingleton.urlEncode(flagWL)
							+ iBuildMartSingleton.PARAM_SEPARATOR
							+ iBuildMartSingleton.PARAM_FLAG_PR
							+ iBuildMartSingleton.urlEncode(flagPR)
							+ iBuildMartSingleton.PARAM_SEPARATOR
							+ iBuildMartSingleton.PARAM_FLAG_DL
							+ iBuildMartSingleton.urlEncode(flagDL)
							+ iBuildMartSingleton.PARAM_SEPARATOR
							+ iBuildMartSingleton.PARAM_FLAG_ERP
							+ iBuildMartSingleton.urlEncode(flagERP)
							+ iBuildMartSingleton.PARAM_SEPARATOR
							+ iBuildMartSingleton.PARAM_FLAG_OTHER
							+ iBuildMartSingleton.urlEncode(flagOther);
					// The other message is required only when Other is checked. It is checked
					// after the base URL is built, so on failure the url field already holds this
					// partial request, but nothing is sent.
					if (flagOther.equals("1")) {
						if (srOtherMessage == null || srOtherMessage.isEmpty()) {
							displayErrorAlert(getString(R.string.please_fill_all_details));
						} else {
							url += iBuildMartSingleton.PARAM_SEPARATOR
									+ iBuildMartSingleton.PARAM_OTHER_MESSAGE
									+ iBuildMartSingleton
											.urlEncode(srOtherMessage);
							new ApiCall().execute(url);
						}
					} else {
						new ApiCall().execute(url);
					}
				}
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Starts the analytics session with the key taken from the singleton's app info; onStop
		// ends it, so each session covers the time the screen is visible.
		FlurryAgent.onStartSession(this, iBuildMartSingleton.INSTANCE
				.getAppInfo().getFlurryApiKey());
		FlurryAgent.setLogEnabled(true);
		FlurryAgent.setLogEvents(true);
		FlurryAgent.setLogLevel(Log.VERBOSE);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home case closes this screen; every other item goes to the superclass.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * url holds the last request URL built by either submit button and is reused by the retry
	 * dialog; message holds the text shown by whichever dialog onPostExecute picks.
	 */
	private String url, message;
	private ProgressDialog pd;
	private boolean svrApiCallInProgress;
	private String TAG = "SiteVisitRequestActivity.java";
	private EditText etSVRFullName, etContactNumber, etMessage, etSRFullName,
			etRegistrationNumber, etUnitNumber, etEmailAddress, etOtherMessage;
	private CheckBox cbWelcomeLetter, cbPaymentReceipt, cbDemandLetter, cbERP,
			cbOther;
	/**
	 * All flags start as "0" to match unchecked boxes, and they are reset to "0" after a
	 * successful service request.
	 */
	private String flagWL = "0", flagPR = "0", flagDL = "0", flagERP = "0",
			flagOther = "0";

	/**
	 * Result contract: true means success with the server's msg, false means a MsgShow reply whose
	 * msg is shown as an error, and null means a network or parse failure or a reply type that is
	 * only logged.
	 */
	private class ApiCall extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog cannot be cancelled by the user. It is shown only if
			// CustomerCareActivity.weakRef refers to an activity that is not finishing; the same
			// check guards every dialog in onPostExecute.
			pd = new ProgressDialog(SiteVisitRequestActivity.this);
			pd.setMessage(getResources().getString(R.string.text_api_progress));
			pd.setCancelable(false);
			if (CustomerCareActivity.weakRef.get() != null
					&& !CustomerCareActivity.weakRef.get().isFinishing())
				pd.show();
			// Preset so that every path ending in null shows the low-connection text unless a
			// later step replaces it.
			message = getString(R.string.low_connection_msg);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			InputStream is = null;
			try {
				// Only the first argument is used; each execute call passes one URL.
				URL urlObj = new URL(params[0]);
				// The query carries the user token and personal details, so only the path is logged
				LogEvent.log(TAG, "URL: " + urlObj.getPath());
				java.net.URLConnection connection = urlObj.openConnection();
				// Connect and read each time out after 30000 ms, which is 30 seconds; a timeout
				// raises IOException, which is caught below and ends in null.
				connection.setConnectTimeout(30000);
				connection.setReadTimeout(30000);
				connection.setDoInput(true);
				is = new BufferedInputStream(connection.getInputStream());
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				// Lines are joined with no separator, which JSON tolerates because line breaks
				// between tokens are only whitespace.
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				String json = sb.toString();
				JSONObject jObj = new JSONObject(json);
				// org.json's getString throws JSONException when res_type is missing, which is
				// caught below and also leads to null.
				String resType = jObj.getString("res_type");
				if (resType == null || resType.isEmpty())
					return null;
				// MsgHidden, Warning and Error replies are only logged and then fall out of the
				// try to the final return null. For example, {"res_type":"Error","msg":"x"} shows
				// the low-connection text with a Try Again button, not "x".
				if (resType.equalsIgnoreCase("MsgHidden")) {
					LogEvent.log(TAG,
							"MsgHidden:" + jObj.getString("msg").toString());
				} else if (resType.equalsIgnoreCase("Warning")) {
					LogEvent.log(TAG,
							"Warning:" + jObj.getString("msg").toString());
				} else if (resType.equalsIgnoreCase("Error")) {
					LogEvent.log(TAG,
							"Error:" + jObj.getString("msg").toString());
				} else if (resType.equalsIgnoreCase("MsgShow")) {
					message = jObj.getString("msg").toString();
					LogEvent.log(TAG, "MsgShow:" + message);
					return false;
				} else {
					message = jObj.getString("msg").toString();
					LogEvent.log(TAG, "Data");
					return true;
				}
			} catch (JSONException e) {
				Log.e("JSON Parser", "Error parsing data " + e.toString());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				Log.e("JSON Parser", "Error parsing data " + e.toString());
			} catch (IOException e) {
				Log.e("JSON Parser", "Error parsing data " + e.toString());
				e.printStackTrace();
			} finally {
				// Runs on every path, including returns from inside the try, so the stream is
				// closed whenever it was opened.
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// pd was created in onPreExecute even when it was not shown, so dismissing it here is
			// always possible.
			pd.dismiss();
			// null offers a retry with the connection message, false shows the server's message,
			// and true clears the sending form and then shows the server's message.
			if (result == null) {
				if (CustomerCareActivity.weakRef.get() != null
						&& !CustomerCareActivity.weakRef.get().isFinishing())
					displayNetworkAlert(message);
			} else if (!result) {
				if (CustomerCareActivity.weakRef.get() != null
						&& !CustomerCareActivity.weakRef.get().isFinishing())
					displayErrorAlert(message);
			} else {
				if (CustomerCareActivity.weakRef.get() != null
						&& !CustomerCareActivity.weakRef.get().isFinishing()) {
					// Only the form that sent the request is cleared; the flag is also reset,
					// though the next submit tap sets it again anyway.
					if (svrApiCallInProgress) {
						svrApiCallInProgress = false;
						etSVRFullName.setText("");
						etContactNumber.setText("");
						etMessage.setText("");
					} else {
						etSRFullName.setText("");
						etRegistrationNumber.setText("");
						etUnitNumber.setText("");
						etEmailAddress.setText("");
						etOtherMessage.setText("");
						cbWelcomeLetter.setChecked(false);
						cbPaymentReceipt.setChecked(false);
						cbDemandLetter.setChecked(false);
						cbERP.setChecked(false);
						cbOther.setChecked(false);
						// The flags are reset directly as well; the checkbox listeners write "0"
						// only for boxes whose checked state actually changes.
						flagWL = "0";
						flagPR = "0";
						flagDL = "0";
						flagERP = "0";
						flagOther = "0";
						// Hidden to match the unchecked Other box.
						etOtherMessage.setVisibility(View.GONE);
					}
					// The success text reuses the single OK dialog from displayErrorAlert.
					displayErrorAlert(message);
				}
			}
		}
	}

	/**
	 * A negative button labelled Try Again sends ApiCall again with the url field, which is the
	 * last URL built, so the same form's request is repeated; the positive button labelled Cancel
	 * only closes the dialog.
	 */
	private void displayNetworkAlert(String alert) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(alert);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {

			}
		});
		dialog.setNegativeButton("Try Again", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				new ApiCall().execute(url);
			}
		});
		dialog.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		dialog.create().show();
	}

	/**
	 * A single OK dialog used for validation errors, MsgShow replies and success messages alike.
	 */
	private void displayErrorAlert(String alert) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(alert);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {

			}
		});
		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		dialog.create().show();
	}

	public static boolean isValidEmailAddress(String email) {
		java.util.regex.Pattern p = java.util.regex.Pattern
				.compile("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$");
		java.util.regex.Matcher m = p.matcher(email);
		return m.matches();
	}
}
