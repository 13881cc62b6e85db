/*
 * Lets a signed-in user change their password from a form that fades in when it is created. A tap
 * on submit runs checkBoxes, which checks the three fields, encrypts both passwords with AESCrypt
 * and builds the request URL into the shared url field before it starts ApiCall. ApiCall posts the
 * query part of that URL, reads a JSON reply and hands onPostExecute a three-way Boolean: null for
 * a network or parse failure or a reply type that is only logged, false for a server message to
 * show, and true otherwise. The isButtonClicked flag blocks a second request until onPostExecute
 * clears it, and the network alert's retry reuses the stored url.
 */
package com.caldelio.ibuildmart;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caldelio.ibuildmart.utilities.AESCrypt;
import com.caldelio.ibuildmart.utilities.LogEvent;
import com.caldelio.rudra.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordFragment extends Fragment {

	private String TAG = "ChangePasswordFragment.java";
	
	/**
	 * Last request URL built by checkBoxes; it is kept so that Try Again in the network alert can
	 * resend the same request without reading the fields again.
	 */
	private String url;
	
	private AESCrypt aesCrypt;
	
	/**
	 * Set when a request starts and cleared in onPostExecute, so taps on submit while a request is
	 * pending do nothing.
	 */
	private boolean isButtonClicked = false;
	
	private ProgressBar progressBar;
	private EditText etCurrentPassword, etNewPassword, etConfirmPassword;
	private TextView txtBtnSubmit;
	private RelativeLayout rlChangePassword;
	
	/**
	 * Text for the alert after a request: onPreExecute sets it to the low-connection message, and
	 * only a MsgShow reply replaces it with the server's msg.
	 */
	private String message;
	ProgressDialog pd;
	
	//animation
	private Animation fadeInAnim;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View rootView = inflater.inflate(R.layout.fragment_change_password,
				container, false);
		
		aesCrypt = new AESCrypt(iBuildMartSingleton.KEY);
		
		rlChangePassword = (RelativeLayout)rootView.findViewById(R.id.dialog_change_password);
		fadeInAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
		// The panel stays invisible until the fade-in starts, so it is not drawn at full opacity
		// before the animation begins.
		rlChangePassword.setVisibility(View.INVISIBLE);
		
		fadeInAnim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				rlChangePassword.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				
			}
		});
		rlChangePassword.startAnimation(fadeInAnim);
		
		progressBar = (ProgressBar) rootView.findViewById(R.id.change_password_pb);
		
		etCurrentPassword = (EditText) rootView.findViewById(R.id.et_current_password);
		etNewPassword = (EditText) rootView.findViewById(R.id.et_new_password);
		etConfirmPassword = (EditText) rootView.findViewById(R.id.et_confirm_password);
		
		txtBtnSubmit = (TextView) rootView.findViewById(R.id.txt_submit_pwd);
		txtBtnSubmit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				checkBoxes();
			}
		});

		return rootView;
	}
	
	/**
	 * Checks the fields in order (current, new, confirmation, then whether new and confirmation
	 * match) and shows only the first failing check's alert, with toHome false so the user stays
	 * on the form. Values are trimmed first, so input made only of spaces counts as empty and
	 * surrounding spaces never reach the server.
	 */
	private void checkBoxes(){
		if(!isButtonClicked){
			String old_password = etCurrentPassword.getText().toString().trim();
			String new_password = etNewPassword.getText().toString().trim();
			String confirm_password = etConfirmPassword.getText().toString().trim();
			
			if(old_password.isEmpty()){
				// No alert is shown when the main activity is gone or finishing, since a dialog
				// cannot be shown on it then.
				if(MainActivity.weakRef.get() == null || MainActivity.weakRef.get().isFinishing())
					return;
				
				displayErrorAlert("Please enter your current password.", false);
			}
			else if(new_password.isEmpty()){
				if(MainActivity.weakRef.get() == null || MainActivity.weakRef.get().isFinishing())
					return;
				
				displayErrorAlert("Please enter your new password.", false);
			}
			else if(confirm_password.isEmpty()){
				if(MainActivity.weakRef.get() == null || MainActivity.weakRef.get().isFinishing())
					return;
				
				displayErrorAlert("Please enter your new password.", false);
			}
			else if (!new_password.equals(confirm_password)){
				if(MainActivity.weakRef.get() == null || MainActivity.weakRef.get().isFinishing())
					return;
				
				displayErrorAlert("Your password did not match.", false);
			}
			else{
				
				isButtonClicked = true;
				// Each password is encrypted and then URL-encoded so the cipher text stays one
				// valid parameter value; the token and user id come from the singleton's signed-in
				// state.
				url = iBuildMartSingleton.INSTANCE.getDomain()
		    			+ iBuildMartSingleton.ENDPOINT_CHANGE_PASSWORD
				    	+ iBuildMartSingleton.PARAM_TOKEN
				    	+ iBuildMartSingleton.INSTANCE.getEncodedEncrptedUserToken()
				    	+ iBuildMartSingleton.PARAM_SEPARATOR
				    	+ iBuildMartSingleton.PARAM_USER_ID
				    	+ iBuildMartSingleton.INSTANCE.getSignedInUserId()
				    	+ iBuildMartSingleton.PARAM_SEPARATOR
				    	+ iBuildMartSingleton.PARAM_OLD_AUTHENTICATION_KEY
				    	+ iBuildMartSingleton.urlEncode(aesCrypt.encrypt(old_password))
				    	+ iBuildMartSingleton.PARAM_SEPARATOR
				    	+ iBuildMartSingleton.PARAM_NEW_AUTHENTICATION_KEY
				    	+ iBuildMartSingleton.urlEncode(aesCrypt.encrypt(new_password));
				      
				  new ApiCall().execute(url);
			
			}
		}
	}
	
	//class ApiCall
	private class ApiCall extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is built on MainActivity.INSTANCE and cannot be cancelled, so the user
			// waits until onPostExecute dismisses it.
			pd = new ProgressDialog(MainActivity.INSTANCE);
			pd.setMessage(getResources().getString(R.string.text_api_progress));
			pd.setCancelable(false);
			pd.show();
			
			message = getString(R.string.low_connection_msg);
		}

		@Override
		protected Boolean doInBackground(String... strings) {

			// The full URL carries the user token and the passwords, so only the endpoint is logged
			LogEvent.log(TAG, "URL: " + iBuildMartSingleton.ENDPOINT_CHANGE_PASSWORD);

			InputStream inputstream = null;
			try {

				// The parameters, the passwords among them, go in a POST body, out of the URL that
				// servers and proxies log
				String[] endpointAndParameters = strings[0].split("\\?", 2);
				// Splits at the first '?' only: the part before it is the endpoint, and everything
				// after it becomes the form body, sent as UTF-8.
				URL url = new URL(endpointAndParameters[0]);
				final URLConnection urlConnection = url.openConnection();
				// Connect and read each time out after 30000 ms (30 s); a timeout arrives as an
				// IOException and so ends in the network alert.
				urlConnection.setConnectTimeout(30000);
				urlConnection.setReadTimeout(30000);
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);
				urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream body = urlConnection.getOutputStream();
				body.write(endpointAndParameters[1].getBytes("UTF-8"));
				body.close();

				inputstream = new BufferedInputStream(urlConnection.getInputStream());

				BufferedReader bufferedReader = new BufferedReader(
						new InputStreamReader(inputstream), 8);

				StringBuilder stringBuilder = new StringBuilder();
				String line = "";
				// Lines are joined without separators, which leaves the JSON intact because line
				// breaks between JSON tokens carry no meaning.
				while ((line = bufferedReader.readLine()) != null) {
					stringBuilder.append(line);
				}

				String json = stringBuilder.toString();
				JSONObject jObj = new JSONObject(json);

				// getString throws JSONException when res_type is absent, which ends in a null
				// result.
				String res_type = jObj.getString("res_type");
				//Response types
				if (res_type != null && !res_type.isEmpty()) {
					// MsgHidden, Warning and Error are only logged; control then leaves the try
					// block and reaches the final return null, so the user sees the network alert
					// with the default message.
					if (res_type.equalsIgnoreCase("MsgHidden")) {
						LogEvent.log(TAG, "MsgHidden" + ":" + jObj.getString("msg"));
					}
					else if (res_type.equalsIgnoreCase("Warning")) {
						LogEvent.log(TAG, "Warning" + ":" + jObj.getString("msg"));
					}
					else if (res_type.equalsIgnoreCase("Error")) {
						LogEvent.log(TAG, "Error" + ":" + jObj.getString("msg"));
					}
					else if (res_type.equalsIgnoreCase("MsgShow")) {
						message = jObj.getString("msg");
						LogEvent.log(TAG, "MsgShow" + ":" + message);
						return false;
					}
					
					else {
						// Any other non-empty type counts as success and yields true, for which
						// onPostExecute shows nothing.
						return true;
					}					

				}


			} catch (JSONException e1) {
				// A reply that is not valid JSON or lacks a read field is handled like a network
				// failure.
				return null;
			} catch (UnsupportedEncodingException e2) {
				e2.printStackTrace();
				return null;
			} catch (IOException e3) {
				e3.printStackTrace();
				return null;
			}

			finally {
				try {
					if (inputstream != null) {
						inputstream.close();  
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Reached for an empty res_type and for the three types that are only logged.
			return null;

		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			// The dialog is dismissed and the flag cleared before any early return, so the user
			// can submit again even when no alert can be shown.
			pd.dismiss();
			
			isButtonClicked = false;

			if (result == null) {
				if(MainActivity.weakRef.get() == null || MainActivity.weakRef.get().isFinishing())
					return;
				
				displayNetworkAlert(message);
			}
			else{
				// false means the server sent a message to show: the fields are cleared, and OK on
				// the alert leads to the Home view.
				if(!result){
					etCurrentPassword.setText("");
					etNewPassword.setText("");
					etConfirmPassword.setText("");
					if(MainActivity.weakRef.get() == null || MainActivity.weakRef.get().isFinishing())
						return;
					
					displayErrorAlert(message, true);
				}
			}
		}
	}
	
	/**
	 * Offers a retry of the stored url, or Cancel, which only closes the dialog.
	 */
	private void displayNetworkAlert(String alert){

		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setMessage(alert);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {		
			}
		});

		dialog.setNegativeButton("Try Again", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Reruns the request with the same URL, so the passwords encrypted for the first
				// attempt are sent again.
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
	
	// Home follows the server's answer; after a check of the fields the user stays to correct them
	private void displayErrorAlert(String alert, final boolean toHome){

		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setMessage(alert);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {		
			}
		});
		
		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (toHome)
					MainActivity.INSTANCE.displayView(0, "Home");
			}
		});

		dialog.create().show();

	}
}
