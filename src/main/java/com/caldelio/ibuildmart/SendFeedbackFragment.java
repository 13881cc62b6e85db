/*
 * Collects free-text feedback and submits it to the server's feedback endpoint as a GET request on
 * a background task. A tap on the submit text runs checkBoxes, which rejects blank input with an
 * alert, or else sets isButtonClicked, builds the url field and starts ApiCall. ApiCall shows a
 * progress dialog that cannot be cancelled, reads the JSON reply and turns it into true (saved),
 * false (the server sent a message to show) or null (the request or its parsing failed, or the
 * reply type only gets logged). onPostExecute dismisses the dialog and clears the guard. On null
 * it offers a retry that resends the stored url, and on false it clears the text and shows the
 * server's message. The fields url, message, pd and isButtonClicked are shared between the
 * fragment and its task.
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
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.caldelio.ibuildmart.utilities.LogEvent;
import com.caldelio.rudra.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class SendFeedbackFragment extends Fragment {

    private TextView txtBtnSubmit;
    private ProgressBar progressBar;
    public EditText etFeedback;
    /**
     * Log tag passed to every LogEvent call in this fragment.
     */
    private String TAG = "SFFragment.java";
    /**
     * message starts each request as the low-connection text and is replaced only by a MsgShow
     * reply. url is kept after the request so the retry dialog can resend exactly the same query.
     */
    private String message, url;
    /**
     * Created in onPreExecute and dismissed in onPostExecute of the same task.
     */
    ProgressDialog pd;
    /**
     * Blocks double submission: it is set before a task starts and cleared in onPostExecute, so
     * taps while a request is running do nothing.
     */
    private boolean isButtonClicked = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_send_feedback, container, false);

        progressBar = (ProgressBar) view.findViewById(R.id.sf_pb);

        etFeedback = (EditText) view.findViewById(R.id.et_feedback);

        txtBtnSubmit = (TextView) view.findViewById(R.id.txt_submit_feed);
        txtBtnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBoxes();
            }
        });

        return view;
    }

    /**
     * Validates the trimmed feedback and, if it is non-empty and no request is running, builds the
     * request URL and starts ApiCall; whitespace-only input counts as empty.
     */
    private void checkBoxes() {
        if(!isButtonClicked) {
            String feedback = etFeedback.getText().toString().trim();
            if (feedback.isEmpty()) {
                // The alert is shown only while the activity in MainActivity.weakRef still exists
                // and is not finishing.
                if (MainActivity.weakRef.get() != null &&
                        !MainActivity.weakRef.get().isFinishing())
                    displayErrorAlert("Please enter your feedback.");
            } else {

                isButtonClicked = true;

                // The query is built by joining the parameter prefixes and values held in
                // iBuildMartSingleton. Of the values appended here, only the feedback passes
                // through urlEncode.
                url = iBuildMartSingleton.INSTANCE.getDomain()
                        + iBuildMartSingleton.ENDPOINT_SAVE_ADD_USER_FEEDBACK
                        + iBuildMartSingleton.PARAM_TOKEN
                        + iBuildMartSingleton.INSTANCE.getEncodedEncrptedUserToken()
                        + iBuildMartSingleton.PARAM_SEPARATOR
                        + iBuildMartSingleton.PARAM_APP_ID
                        + iBuildMartSingleton.PARAM_SEPARATOR
                        + iBuildMartSingleton.PARAM_USER_ID
                        + iBuildMartSingleton.INSTANCE.getSignedInUserId()
                        + iBuildMartSingleton.PARAM_SEPARATOR
                        + iBuildMartSingleton.PARAM_USER_FEEDBACK
                        + iBuildMartSingleton.urlEncode(feedback);

                new ApiCall().execute(url);
            }
        }
    }

    /**
     * Background request whose Boolean result drives onPostExecute: true means saved, false means
     * the server sent a message for the user, and null means failure or a reply type that is only
     * logged.
     */
    private class ApiCall extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is attached to MainActivity.INSTANCE. Because it cannot be cancelled, it
            // stays up until onPostExecute dismisses it.
            pd = new ProgressDialog(MainActivity.INSTANCE);
            pd.setMessage(getResources().getString(R.string.text_api_progress));
            pd.setCancelable(false);
            pd.show();

            // This default is what the user sees whenever the task ends with null.
            message = getString(R.string.low_connection_msg);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            InputStream in = null;
            URL url;
            try {
                String logUrl = params[0];
                // Only the part before the first '?' is logged. For example, ".../save?token=x" is
                // logged as ".../save".
                if (logUrl != null && logUrl.indexOf('?') >= 0) {
                    // the query carries the user token
                    logUrl = logUrl.substring(0, logUrl.indexOf('?'));
                }
                LogEvent.log(TAG, "URL: " + logUrl);
                // The request itself uses the full URL, query included.
                url = new URL(params[0]);

                //create the new connection
                URLConnection urlConnection = url.openConnection();
                // A timeout surfaces as an IOException, so the task ends with null and the retry
                // dialog appears.
                urlConnection.setConnectTimeout(30 * 1000);   // 30 sec
                urlConnection.setReadTimeout(30 * 1000);      // 30 sec
                urlConnection.setDoInput(true);

                in = new BufferedInputStream(urlConnection.getInputStream());

                // readLine strips line breaks, so the lines are joined with no separator before
                // the JSON is parsed.
                BufferedReader reader = new BufferedReader(new InputStreamReader(in), 8);
                StringBuilder sb = new StringBuilder();

                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }

                String json = sb.toString();
                JSONObject jObj = new JSONObject(json);

                // If "res_type" is missing, getString throws a JSONException and the task ends
                // with null.
                String resType = jObj.getString("res_type");

                if (resType != null) {
                    // An empty res_type matches no branch and falls through to return null.
                    if (!resType.isEmpty()) {

                        // Types are matched case-insensitively. MsgHidden, Warning and Error are
                        // only logged and then reach return null, so the user gets the
                        // low-connection text with a retry.
                        if (resType.equalsIgnoreCase("MsgHidden")) {

                            LogEvent.log(TAG, "MsgHidden:" + jObj.getString("msg"));

                        } else if (resType.equalsIgnoreCase("Warning")) {

                            LogEvent.log(TAG, "Warning:" + jObj.getString("msg"));

                        } else if (resType.equalsIgnoreCase("Error")) {

                            LogEvent.log(TAG, "Error:" + jObj.getString("msg"));

                        } else if (resType.equalsIgnoreCase("MsgShow")) {

                            // The server's text replaces the default, and returning false makes
                            // onPostExecute show it in an OK alert.
                            message = jObj.getString("msg");
                            LogEvent.log(TAG, "MsgShow:" + message);

                            return false;
                        } else {

                            // any other result type means the feedback was saved

                            return true;
                        }
                    }
                }
            } catch (JSONException e) {
                // an unreadable response is reported like a failed connection
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The stream is closed whatever the outcome; a failed close is only printed.
                if (in != null) {
                    try {
                        in.close();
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

            // The dismiss and the guard reset run for every result, so the user can submit again
            // after any outcome.
            pd.dismiss();
            isButtonClicked = false;

            // On a true result neither branch runs: no alert appears and the typed text stays in
            // the field.
            if (result == null) {

                if (MainActivity.weakRef.get() != null &&
                        !MainActivity.weakRef.get().isFinishing())
                    displayNetworkAlert(message);

            } else if (!result) {

                // The field is cleared only when the server returned a message to show.
                etFeedback.setText("");

                if (MainActivity.weakRef.get() != null &&
                        !MainActivity.weakRef.get().isFinishing())
                    displayErrorAlert(message);

            }
        }
    }

    /**
     * Dialog for failed requests. "Try Again" starts a new ApiCall with the stored url, so the
     * feedback already encoded in it is resent without going through checkBoxes. "Cancel" and a
     * back-press only close the dialog.
     */
    private void displayNetworkAlert(String msg) {

        android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(getActivity());
        dialog.setMessage(msg);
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
     * Single-button dialog; "OK" and cancelling only close it.
     */
    private void displayErrorAlert(String msg) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setMessage(msg);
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
}
