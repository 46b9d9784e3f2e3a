/*
 * Collects the user's email for sign-in and asks the portal to generate a one-time password. The
 * portal URL and client key come from shared preferences, written earlier by the QR scan or a
 * previous visit, not from the text fields. The next button checks the network and the email,
 * normalises and stores the portal URL, then starts `Generate_Otp_Async`. That task posts the
 * email and client key, stores the returned identity and OTP, and opens `OtpActivity`. On failure
 * it shows a dialog and leaves the user here to retry.
 */
package com.quabenix.albatha;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import com.quabenix.albatha.utility.BaseActivity;
import com.quabenix.albatha.utility.Constants;
import com.quabenix.albatha.utility.ServiceHandler;
import com.quabenix.albatha.utility.Utils;
import com.quabenix.albatha.utility.custom_views.CustomButtonHM;
import com.quabenix.albatha.utility.custom_views.CustomEditTextHR;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends BaseActivity {

    private CustomEditTextHR mPortalUrlEt, mClientKeyEt, mEmailEt;
    private CustomButtonHM mNextBtn;
    private TextView mArrowTv;
    private String mClientKey, mPortalUrl;
    private ProgressDialog dialog;
    private boolean isFromNotification = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        initViews();
    }

    private void initViews() {
        mPortalUrlEt = (CustomEditTextHR) findViewById(R.id.portal_et);

        mClientKeyEt = (CustomEditTextHR) findViewById(R.id.client_key_et);

        mEmailEt = (CustomEditTextHR) findViewById(R.id.email_et);

        mNextBtn = (CustomButtonHM) findViewById(R.id.next_btn);

        mArrowTv = (TextView) findViewById(R.id.arrow_tv);

        // Fields are pre-filled only when the launching intent carries the OTP-screen flag set to
        // true. The portal field shows the unnormalised URL saved under the temporary key, and the
        // cursor is placed after its trimmed text.
        if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean(Constants.ACTION_IS_FROM_OTP_SCREEN)) {
            mPortalUrlEt.setText(Utils.getSharedPrefStringData(this, Constants.KEY_PORTAL_URL_TEMP));
            mClientKeyEt.setText(Utils.getSharedPrefStringData(this, Constants.KEY_CLIENT_KEY));
            mEmailEt.setText(Utils.getSharedPrefStringData(this, Constants.KEY_EMAIL));
            mPortalUrlEt.setSelection(mPortalUrlEt.getText().toString().trim().length());
        }

        Typeface arrowTypeface = Typeface.createFromAsset(getAssets(), "fonts/custom_font.ttf");
        mArrowTv.setTypeface(arrowTypeface);
        mArrowTv.setText("a");  //Right arrow char

        mNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These values are read from shared preferences on every click, so text typed into
                // the portal and client key fields has no effect here.
                mPortalUrl = Utils.getSharedPrefStringData(WelcomeActivity.this, Constants.KEY_PORTAL_URL);
                mClientKey = Utils.getSharedPrefStringData(WelcomeActivity.this, Constants.KEY_CLIENT_KEY);
                String email = mEmailEt.getText().toString().trim();
                if (email.contains("@") && email.contains("'")) {
                    String[] splitEmail = email.split("@", -1);
                    email = splitEmail[0].replaceAll("'", "") + "@" + splitEmail[1];
                }
                if (Utils.isNetworkAvailable(WelcomeActivity.this)) {
                    // An empty stored portal URL is reported with a toast before the email is
                    // checked.
                    if (mPortalUrl.equals("")) {
                        Utils.showToastShort(WelcomeActivity.this, getResources().getString(R.string.enter_portal_url));
                    } else if (mEmailEt.getText().toString().trim().equals("")) {
                        Utils.showOkDialog(WelcomeActivity.this, getResources().getString(R.string.error),
                                getResources().getString(R.string.enter_email));
                    } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                        Utils.showOkDialog(WelcomeActivity.this, getResources().getString(R.string.error),
                                getResources().getString(R.string.enter_email));
                    } else {
                        // The URL is saved before the trailing slash is added, and this copy is
                        // what the OTP-screen pre-fill shows. The normalised copy below is what
                        // requests use.
                        Utils.setSharedPrefStringData(WelcomeActivity.this, Constants.KEY_PORTAL_URL_TEMP, mPortalUrl);
                        // The slash keeps the endpoint path separate from the host. For example,
                        // "portal" becomes "portal/" before `GENERATE_OTP` is appended.
                        if (!mPortalUrl.endsWith("/")) {
                            mPortalUrl = mPortalUrl + "/";
                        }
                        Utils.setSharedPrefStringData(WelcomeActivity.this, Constants.KEY_PORTAL_URL, mPortalUrl);
                        // Not cancelable; `onPostExecute` dismisses it on every outcome.
                        dialog = ProgressDialog.show(WelcomeActivity.this, "", getResources().getString(R.string.loading), true, false);
                        new Generate_Otp_Async().execute();
                    }
                } else {
                    Utils.showToastShort(WelcomeActivity.this, getResources().getString(R.string.no_internet));
                }
            }
        });
    }

    /**
     * Posts the login and client key to the OTP endpoint and reports the outcome. `response` and
     * `incorrectUrl` carry the result from the background thread to `onPostExecute`. A non-null
     * `response` means `status` was read.
     */
    class Generate_Otp_Async extends AsyncTask<Void, Void, Void> {
        private JSONObject jsonObject;
        private String status;
        private List<NameValuePair> params = new ArrayList<NameValuePair>();
        private String response;
        private boolean incorrectUrl = false;

        @Override
        protected Void doInBackground(Void... params) {

            ServiceHandler sh = new ServiceHandler();
            this.params = new ArrayList<NameValuePair>();
            this.params.add(new BasicNameValuePair("login", mEmailEt.getText().toString().trim()));
            this.params.add(new BasicNameValuePair("clientkey", mClientKey));
            try {
                response = sh.makeServiceCall(WelcomeActivity.this, mPortalUrl + Constants.GENERATE_OTP, ServiceHandler.POST, this.params);
            } catch (Exception ex) {
                incorrectUrl = true;
                return null;
            }
            if (response != null) {
                try {
                    jsonObject = new JSONObject(response);
                    status = jsonObject.getString("status");
                } catch (JSONException e) {
                    response = null;
                    incorrectUrl = true;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            dialog.dismiss();

            if (response != null) {
                // Only the exact string "true" counts as success.
                if (status.equals("true")) {
                    try {
                        String clientid, clientkey, email, firstname, otp, languageId;
                        clientid = jsonObject.getString("clientid");
                        clientkey = jsonObject.getString("clientkey");
                        email = jsonObject.getString("email");
                        firstname = jsonObject.getString("firstName");
                        otp = jsonObject.getString("OTPGenerated");
                        languageId = jsonObject.getString("languageId");
                        Utils.setSharedPrefStringData(WelcomeActivity.this, Constants.KEY_CLIENT_ID, clientid);
                        Utils.setSharedPrefStringData(WelcomeActivity.this, Constants.KEY_CLIENT_KEY, clientkey);
                        Utils.setSharedPrefStringData(WelcomeActivity.this, Constants.KEY_EMAIL, email);
                        Utils.setSharedPrefStringData(WelcomeActivity.this, Constants.KEY_FIRST_NAME, firstname);
                        Utils.setSharedPrefStringData(WelcomeActivity.this, Constants.KEY_OTP, otp);
                        Utils.setSharedPrefStringData(WelcomeActivity.this, Constants.languageId, languageId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Utils.showOkDialog(WelcomeActivity.this, getResources().getString(R.string.error), getResources().getString(R.string.incorrect_data));
                        return;
                    }
                    Intent intent = new Intent(WelcomeActivity.this, OtpActivity.class);
                    // A notification launch action is passed on to `OtpActivity`.
                    if (getIntent().getAction() != null && getIntent().getAction().equalsIgnoreCase(Constants.ACTION_NOTIFICATION)) {
                        intent.setAction(Constants.ACTION_NOTIFICATION);
                    }
                    startActivity(intent);
                    finish();
                } else {
                    try {
                        jsonObject = new JSONObject(response);
                        // The server's `errorCode` text is shown to the user as-is. If it is
                        // absent, a generic incorrect-data message is shown instead.
                        String errorCode = jsonObject.getString("errorCode");
                        Utils.showOkDialog(WelcomeActivity.this, getResources().getString(R.string.error), errorCode);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Utils.showOkDialog(WelcomeActivity.this, getResources().getString(R.string.error), getResources().getString(R.string.incorrect_data));
                    }
                }
            } else {
                // A null response with `incorrectUrl` set means the request threw or the reply was
                // not usable JSON. Otherwise the service call itself returned null, which is shown
                // as a connection error.
                if (incorrectUrl) {
                    Utils.showOkDialog(WelcomeActivity.this, getResources().getString(R.string.error), getResources().getString(R.string.incorrect_data));
                } else {
                    Utils.showOkDialog(WelcomeActivity.this, getResources().getString(R.string.error), getResources().getString(R.string.error_connection));
                }
            }
        }
    }
}
