/*
 * Lets a signed-in user set a new password. The two entered passwords are checked locally, then
 * sent with the user's email in a background request, and the server's JSON reply decides which
 * dialog follows. onCreate encrypts the email once and wires the submit text to checkBoxes, which
 * builds the request URL, stores it in the url field and starts ApiCall. ApiCall reports back
 * through a three-way result plus the shared message field, and onPostExecute picks the network,
 * error or confirmation dialog from them. The isButtonClicked flag spans the request, so a second
 * tap does nothing until a reply arrives.
 */
package com.caldelio.ibuildmart;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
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
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordActivity extends Activity {

    private EditText etNewPassword, etConfirmPassword;
    private TextView txtBtnSubmit;
    private ProgressBar progressBar;
    /**
     * message is written by ApiCall on both threads and read in onPostExecute; encryptedUserEmail
     * is computed once in onCreate and reused for every request.
     */
    private String message, encryptedUserEmail;
    private AESCrypt aesCrypt;
    /**
     * Checked before every dialog so that none is shown on an activity that has been destroyed or
     * is finishing.
     */
    private WeakReference<ResetPasswordActivity> weakRef;


    private String TAG = "ResetPasswordActivity.java";
    /**
     * Holds the last full request URL, password included, so the Try Again button can resend it
     * without rebuilding it.
     */
    private String url;
    /**
     * Set only after validation passes and cleared in onPostExecute, so taps during a request are
     * ignored.
     */
    private boolean isButtonClicked = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        weakRef = new WeakReference<ResetPasswordActivity>(ResetPasswordActivity.this);

        //Get reference to objects
        progressBar = (ProgressBar) findViewById(R.id.pb_reset_password);
        // The same instance encrypts the email here and the new password later in checkBoxes.
        aesCrypt = new AESCrypt(iBuildMartSingleton.KEY);

        //Get user email
        String userEmail = iBuildMartSingleton.INSTANCE.getEmail();
        encryptedUserEmail = aesCrypt.encrypt(userEmail);

        //Get reference to objects
        etNewPassword = (EditText) findViewById(R.id.et_new_password);
        etConfirmPassword = (EditText) findViewById(R.id.et_confirm_new_password);
        txtBtnSubmit = (TextView) findViewById(R.id.txt_btn_reset_password);

        txtBtnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkBoxes();
            }
        });
    }

    /**
     * Validates the fields in a fixed order (new password empty, confirmation empty, mismatch) and
     * stops at the first failure with a dialog. The comparison is exact and case-sensitive, so
     * "Abc" and "abc" count as a mismatch. Only when all checks pass does it start the request.
     */
    private void checkBoxes() {

        // A request is already in flight.
        if(isButtonClicked)
            return;

        String new_password = etNewPassword.getText().toString();
        String confirm_password = etConfirmPassword.getText().toString();

        //Check Password and Confirm Password
        if(new_password.isEmpty()) {
            if(weakRef.get() != null && !weakRef.get().isFinishing()) {
                displayErrorAlert("Please enter your new password");
            }
            return;
        }

        if(confirm_password.isEmpty()) {
            if(weakRef.get() != null && !weakRef.get().isFinishing()) {
                displayErrorAlert("Please enter your password again to confirm");
            }
            return;
        }

        if(!new_password.equals(confirm_password)) {
            if(weakRef.get() != null && !weakRef.get().isFinishing()) {
                displayErrorAlert("Your password did not match.");
            }
            return;
        }

        // Raised before the task starts so that a quick second tap cannot launch a parallel
        // request.
        isButtonClicked = true;

        // Both the email and the password are encrypted and then URL-encoded, so whatever
        // characters the encrypted text holds survive inside the query string.
        url = iBuildMartSingleton.INSTANCE.getDomain() + iBuildMartSingleton.ENDPOINT_RESET_USER_PASSWORD
                + iBuildMartSingleton.PARAM_USER_EMAIL +iBuildMartSingleton.urlEncode(encryptedUserEmail)
                + iBuildMartSingleton.PARAM_SEPARATOR
                + iBuildMartSingleton.PARAM_AUTHENTICATION_KEY + iBuildMartSingleton.urlEncode(aesCrypt.encrypt(new_password));

        ApiCall resetPassword = new ApiCall();
        resetPassword.execute(url);
    }

    /**
     * Runs the request off the main thread. The result is true when the server replied MsgShow,
     * and false for an unrecognised res_type whose msg is then shown as an error. It is null for
     * every failure (I/O, malformed or incomplete JSON) and for the MsgHidden, Warning and Error
     * replies, which are only logged.
     */
    private class ApiCall extends AsyncTask<String, Void, Boolean> {
        @Override
        protected void onPreExecute(){
            super.onPreExecute();

            progressBar.setVisibility(View.VISIBLE);
            // Default text for the null outcome; the true and false branches overwrite it with the
            // server's msg.
            message = getString(R.string.low_connection_msg);
        }

        @Override
        protected Boolean doInBackground (String... args){
            InputStream inputStream = null;

            //Hide the password parameter in the log
            String logUrl = args[0];
            // Everything after the key marker is cut off, not just its value. For instance, with a
            // marker of k= the URL a?u=X&k=Y is logged as a?u=X&k=***.
            int keyIndex = logUrl.indexOf(iBuildMartSingleton.PARAM_AUTHENTICATION_KEY);
            if(keyIndex >= 0)
                logUrl = logUrl.substring(0, keyIndex + iBuildMartSingleton.PARAM_AUTHENTICATION_KEY.length()) + "***";
            LogEvent.log(TAG, "URL: " + logUrl);
            try {
                // The parameters, the password among them, go in a POST body, out of the URL that
                // servers and proxies log
                String[] endpointAndParameters = args[0].split("\\?", 2);
                URL url = new URL(endpointAndParameters[0]);
                URLConnection urlConnection = url.openConnection();
                // 30000 ms each for connecting and for reading, so a stalled server yields an
                // IOException, and so the null outcome, after about 30 seconds per phase.
                urlConnection.setConnectTimeout(30000);
                urlConnection.setReadTimeout(30000);
                urlConnection.setDoInput(true);
                // setDoOutput must be set before getOutputStream; on an HTTP connection it also
                // turns the request into a POST.
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream body = urlConnection.getOutputStream();
                body.write(endpointAndParameters[1].getBytes("UTF-8"));
                // The body is written in full before getInputStream reads the reply.
                body.close();

                // take JSON response from the server
                inputStream = new BufferedInputStream(urlConnection.getInputStream());

                //read response stream into string
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream),8);
                StringBuilder sb = new StringBuilder();

                String line;
                // Lines are joined without separators, which leaves a JSON document intact, since
                // line breaks there can only be whitespace.
                while((line = bufferedReader.readLine())!=null)
                    sb.append(line);

                String json = sb.toString();

                //convert result to JSON
                JSONObject jObj = new JSONObject(json);

                // getString throws JSONException when res_type or msg is missing, which ends in
                // the null outcome.
                String res_type = jObj.getString("res_type");

                //Valid response-type
                if(res_type != null && !res_type.isEmpty()) {
                    // res_type is matched ignoring case, so "msgshow" and "MSGSHOW" both reach the
                    // success branch.
                    if (res_type.equalsIgnoreCase("MsgHidden")){
                        LogEvent.log(TAG, "MsgHidden:" + jObj.getString("msg"));
                    }

                    else if (res_type.equalsIgnoreCase("Warning")) {
                        LogEvent.log(TAG, "Warning:" + jObj.getString("msg"));
                    }

                    else if (res_type.equalsIgnoreCase("Error")) {
                        LogEvent.log(TAG, "Error:" + jObj.getString("msg"));
                    }

                    else if (res_type.equalsIgnoreCase("MsgShow")) {
                        message = jObj.getString("msg");
                        LogEvent.log(TAG, "MsgShow:" + message);
                        return true;
                    }

                    else {
                        message = jObj.getString("msg");
                        return false;
                    }
                }
            }
            catch (JSONException e) {
                return null;
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            }
            catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally{
                if(inputStream != null){
                    try {
                        inputStream.close();
                    } catch (IOException iOException) {
                        iOException.printStackTrace();
                    }
                }
            }
            // Reached after a MsgHidden, Warning or Error reply or an empty res_type, which the UI
            // then treats like a connection failure.
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result){
            super.onPostExecute(result);

            // Cleared for every outcome so the user can submit again, including after an error.
            isButtonClicked = false;

            progressBar.setVisibility(View.GONE);

            // For null, message still holds the low-connection text from onPreExecute and is shown
            // with a Try Again option.
            if(result == null) {
                if(weakRef.get() != null && !weakRef.get().isFinishing()) {
                    displayNetworkAlert(message);
                }
            }
            else if(!result) { //Display message from the server
                // Both fields are emptied so the user re-enters the password from scratch after
                // the server refuses it.
                etNewPassword.setText("");
                etConfirmPassword.setText("");
                if(weakRef.get() != null && !weakRef.get().isFinishing()) {
                    displayErrorAlert(message);
                }
            }
            else { //Move back to Login Page with message from the server
                if(weakRef.get() != null && !weakRef.get().isFinishing()) {
                    displayConfirmationAlert(message);
                }
            }
        }
    }

    /**
     * Try Again runs a fresh ApiCall with the stored url, since an AsyncTask instance can execute
     * only once; Cancel and dismissing the dialog do nothing.
     */
    private void displayNetworkAlert(String alert) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(ResetPasswordActivity.this);
        dialog.setMessage(alert);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        dialog.setNegativeButton("Try Again", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ApiCall resetPassword = new ApiCall();
                resetPassword.execute(url);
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
     * Shows a message with a single OK button; both OK and cancelling just close it and leave the
     * form as it is.
     */
    private void displayErrorAlert(String alert) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(ResetPasswordActivity.this);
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

    /**
     * OK and cancelling the dialog, for instance with the back button, lead to the same place: the
     * login screen, after which this activity finishes.
     */
    private void displayConfirmationAlert(String alert){
        AlertDialog.Builder dialog = new AlertDialog.Builder(ResetPasswordActivity.this);
        dialog.setMessage(alert);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Move to Login page and clear activities above it
                Intent loginIntent = new Intent(ResetPasswordActivity.this, LoginActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing LoginActivity
                // in the task, so back does not return to this form.
                loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(loginIntent);

                finish();
            }
        });
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Move to Login page and clear activities above it
                Intent loginIntent = new Intent(ResetPasswordActivity.this, LoginActivity.class);
                loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(loginIntent);

                finish();
            }
        });

        dialog.create().show();
    }
}
