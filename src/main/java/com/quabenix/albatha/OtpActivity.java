/*
 * Screen that collects a one-time code typed across four fields, asks the server to resend or
 * validate it, and on success stores the returned client identifiers and opens the dashboard. Each
 * click that contacts the server first shows a progress dialog kept in a shared field, then starts
 * one of two AsyncTasks. The background step of each task posts the stored email and client key to
 * the portal URL read in onCreate. Its onPostExecute then dismisses that dialog and reports the
 * outcome. If this screen was opened with the notification action, that action is forwarded to
 * whichever screen it launches next.
 */
package com.quabenix.albatha;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.quabenix.albatha.utility.BaseActivity;
import com.quabenix.albatha.utility.Constants;
import com.quabenix.albatha.utility.ServiceHandler;
import com.quabenix.albatha.utility.Utils;
import com.quabenix.albatha.utility.custom_views.CustomButtonHM;
import com.quabenix.albatha.utility.custom_views.CustomEditTextHL;
import com.quabenix.albatha.utility.custom_views.CustomTextViewHM;
import com.quabenix.albatha.utility.custom_views.CustomTextViewHR;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class OtpActivity extends BaseActivity {
	private ProgressDialog dialog;
	/**
	 * Starts as "1" and is replaced from preferences in onCreate. Verification may overwrite it
	 * with the server's languageId before writing it back to preferences.
	 */
	private String languageId = "1";
	private CustomTextViewHR otp_tv, otp_desc_tv, not_receive_tv, mEmailTv;
	private CustomTextViewHM mResendOtpTv;
	private CustomEditTextHL mOtpEt1, mOtpEt2, mOtpEt3, mOtpEt4;
	private CustomButtonHM mVerifyBtn;
	private TextView mEditEmailTv;
	/**
	 * Base URL for both server calls. Each task appends its endpoint path to it, so it must be
	 * read in onCreate before any click can start a task.
	 */
	private String mPortalUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_otp);
		languageId = Utils.getSharedPrefStringData(OtpActivity.this,
				Constants.languageId);

		mPortalUrl = Utils.getSharedPrefStringData(OtpActivity.this, Constants.KEY_PORTAL_URL);
		initViews();
	}

	/**
	 * Binds the views and wires the listeners. The four code fields are chained by text watchers
	 * so typing moves focus forward and clearing moves it back.
	 */
	private void initViews() {
		otp_tv = (CustomTextViewHR) findViewById(R.id.otp_tv);
		otp_desc_tv = (CustomTextViewHR) findViewById(R.id.otp_desc_tv);
		not_receive_tv = (CustomTextViewHR) findViewById(R.id.not_receive_tv);
		mOtpEt1 = (CustomEditTextHL) findViewById(R.id.otp_et_1);
		mOtpEt2 = (CustomEditTextHL) findViewById(R.id.otp_et_2);
		mOtpEt3 = (CustomEditTextHL) findViewById(R.id.otp_et_3);
		mOtpEt4 = (CustomEditTextHL) findViewById(R.id.otp_et_4);
		mVerifyBtn = (CustomButtonHM) findViewById(R.id.otp_verify_btn);
		mResendOtpTv = (CustomTextViewHM) findViewById(R.id.otp_resend_tv);
		mEditEmailTv = (TextView) findViewById(R.id.otp_edit_email_tv);
		mEmailTv = (CustomTextViewHR) findViewById(R.id.otp_email_tv);

		// Icon font: "g" renders as the edit glyph
		Typeface font = Typeface.createFromAsset(getAssets(),
				"fonts/custom_font.ttf");
		mEditEmailTv.setTypeface(font);
		mEditEmailTv.setText("g");
		mEmailTv.setText(Utils.getSharedPrefStringData(OtpActivity.this, Constants.KEY_EMAIL));

		/** ADD CLICK LISTENERS */
		mEditEmailTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(OtpActivity.this, WelcomeActivity.class);
				// The action is checked for null first because the launching intent may carry no
				// action.
				if(getIntent().getAction()!=null && getIntent().getAction().equalsIgnoreCase(Constants.ACTION_NOTIFICATION)) {
					i.setAction(Constants.ACTION_NOTIFICATION);
				}
				// This activity is not finished here, so it stays on the back stack beneath the
				// launched screen.
				i.putExtra(Constants.ACTION_IS_FROM_OTP_SCREEN, true);
				startActivity(i);
			}
		});

		mResendOtpTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each cleared field fires its watcher, which shifts focus backward. The explicit
				// requestFocus afterwards puts the cursor in the first field however those shifts
				// end.
				mOtpEt1.setText("");
				mOtpEt2.setText("");
				mOtpEt3.setText("");
				mOtpEt4.setText("");
				mOtpEt1.requestFocus();
				// Indeterminate and not cancelable, so the user waits for the task. It is stored
				// in the shared field that the task's onPostExecute dismisses.
				dialog = ProgressDialog
						.show(OtpActivity.this, "" , getResources().getString(R.string.loading), true,
								false);
				new Generate_Otp_Async().execute();
			}
		});

		mVerifyBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Fields are only checked for being non-empty after trimming. A field holding only
				// spaces counts as empty, and no length or digit check is made.
				if (Utils.isNetworkAvailable(OtpActivity.this)) {
					if (!mOtpEt1.getText().toString().trim().equals("")
							&& !mOtpEt2.getText().toString().trim().equals("")
							&& !mOtpEt3.getText().toString().trim().equals("")
							&& !mOtpEt4.getText().toString().trim()
									.equals("")) {
						dialog = ProgressDialog
								.show(OtpActivity.this, "" , getResources().getString(R.string.loading), true,
										false);
						new Verify_Otp_Async().execute();
					} else {
						Utils.showOkDialog(OtpActivity.this, "",
								getResources().getString(R.string.valid_otp));
					}
				} else {
					Utils.showToastShort(OtpActivity.this,
							getResources().getString(R.string.no_internet));
				}
			}
		});

		// Move focus forward when a digit is entered, back when it is cleared
		mOtpEt1.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The first field has nothing before it, so it only ever moves focus forward.
				if (mOtpEt1.getText().toString().trim().length() != 0)
					mOtpEt2.requestFocus();
			}
		});

		mOtpEt2.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The else branch runs when the field is emptied, for example by backspace, and
				// returns focus to the previous field.
				if (mOtpEt2.getText().toString().trim().length() != 0)
					mOtpEt3.requestFocus();
				else if (mOtpEt2.getText().toString().trim().length() == 0)
					mOtpEt1.requestFocus();
			}
		});

		mOtpEt3.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (mOtpEt3.getText().toString().trim().length() != 0)
					mOtpEt4.requestFocus();
				else if (mOtpEt3.getText().toString().trim().length() == 0)
					mOtpEt2.requestFocus();
			}
		});

		mOtpEt4.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The last field only moves focus back. Filling it leaves focus in place so the
				// user can press verify.
				if (mOtpEt4.getText().toString().trim().length() == 0)
					mOtpEt3.requestFocus();
			}
		});
	}

	/**
	 * Asks the server to send a new code. The status field keeps the response's "status" string
	 * for onPostExecute.
	 */
	class Generate_Otp_Async extends AsyncTask<Void, Void, Void> {
		private String status;
		private List<NameValuePair> params = new ArrayList<NameValuePair>();
		private String response;
		private JSONObject jsonObject;

		@Override
		protected Void doInBackground(Void... params) {
			ServiceHandler serviceHandler = new ServiceHandler();
			this.params = new ArrayList<NameValuePair>();

			this.params.add(new BasicNameValuePair("login", Utils
					.getSharedPrefStringData(OtpActivity.this, Constants.KEY_EMAIL)));
			this.params.add(new BasicNameValuePair("clientkey", Utils
					.getSharedPrefStringData(OtpActivity.this, Constants.KEY_CLIENT_KEY)));

			response = serviceHandler
					.makeServiceCall(OtpActivity.this, mPortalUrl + Constants.GENERATE_OTP,
							ServiceHandler.POST, this.params);

			// A null response is treated as a connection failure. If parsing fails, status stays
			// null and onPostExecute takes the error branch.
			if (response != null) {
				try {
					jsonObject = new JSONObject(response);
					status = jsonObject.getString("status");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			dialog.dismiss();
			Utils.showLogsError("TAG", "RESPONSE: " + response);

			if (response != null) {
				// org.json's getString turns a JSON boolean true into "true", so either a string
				// or a boolean value passes this check.
				if ("true".equals(status)) {
					Utils.showOkDialog(OtpActivity.this, getResources()
							.getString(R.string.success), getResources()
							.getString(R.string.otp_sent_successfully));
				} else {
					try {
						// The response is parsed again because jsonObject is still null if the
						// parse in doInBackground threw. A second failure falls through to the
						// generic incorrect-data message.
						jsonObject = new JSONObject(response);
						String errorMsg = jsonObject.getString("errorCode");
						Utils.showOkDialog(OtpActivity.this, "Error", errorMsg);
					} catch (JSONException e) {
						e.printStackTrace();
						Utils.showOkDialog(OtpActivity.this, "Error", getResources().getString(R.string.incorrect_data));
					}
				}
			} else {
				Utils.showOkDialog(OtpActivity.this, "Error",
						getResources().getString(R.string.error_connection));
			}
		}

	}

	class Verify_Otp_Async extends AsyncTask<Void, Void, Void> {
		private String status;
		private List<NameValuePair> params = new ArrayList<NameValuePair>();
		private String response;
		private JSONObject jsonObject;

		@Override
		protected Void doInBackground(Void... params) {
			// The code is the four trimmed fields joined in order, so "1", "2", "3", "4" gives
			// "1234".
			String otp = mOtpEt1.getText().toString().trim()
					+ mOtpEt2.getText().toString().trim()
					+ mOtpEt3.getText().toString().trim()
					+ mOtpEt4.getText().toString().trim();

			ServiceHandler serviceHandler = new ServiceHandler();
			this.params = new ArrayList<NameValuePair>();

			this.params.add(new BasicNameValuePair("login", Utils
					.getSharedPrefStringData(OtpActivity.this, Constants.KEY_EMAIL)));
			this.params.add(new BasicNameValuePair("clientkey", Utils
					.getSharedPrefStringData(OtpActivity.this, Constants.KEY_CLIENT_KEY)));
			this.params.add(new BasicNameValuePair("otpFromUser", otp));

			response = serviceHandler.makeServiceCall(OtpActivity.this,
					mPortalUrl + Constants.VALIDATE_OTP,
					ServiceHandler.POST, this.params);

			if (response != null) {
				try {
					jsonObject = new JSONObject(response);
					// Unlike the resend call, this endpoint reports success under the "OTPValid"
					// key.
					status = jsonObject.getString("OTPValid");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			dialog.dismiss();
			// The response carries the client key, so only its status is logged
			Utils.showLogsError("TAG", "RESPONSE OTPValid: " + status);

			if (response != null) {
				if ("true".equals(status)) {
					try {
						// All three values are read before anything is stored. A missing key
						// throws here, so a response without clientid, clientkey or learnerid
						// writes no preferences at all.
						String clientId = jsonObject.getString("clientid");
						String clientkey = jsonObject.getString("clientkey");
						String learnerId = jsonObject.getString("learnerid");

						// languageId is optional. When it is absent, the value loaded in onCreate
						// is written back unchanged.
						if (jsonObject.has("languageId"))
							languageId = jsonObject.getString("languageId");

						Utils.setSharedPrefStringData(OtpActivity.this,
								Constants.KEY_CLIENT_ID, clientId);
						Utils.setSharedPrefStringData(OtpActivity.this,
								Constants.KEY_CLIENT_KEY, clientkey);
						Utils.setSharedPrefStringData(OtpActivity.this,
								Constants.KEY_LEARNER_ID, learnerId);
						Utils.setSharedPrefStringData(OtpActivity.this,
								Constants.languageId, languageId);

					} catch (JSONException e) {
						e.printStackTrace();
						Utils.showOkDialog(OtpActivity.this, "Error", getResources().getString(R.string.incorrect_data));
						// Returning here skips setting the logged-in flag and leaves the user on
						// this screen.
						return;
					}

					// The logged-in flag is written only after every identifier has been stored
					// successfully.
					Utils.setSharedPrefStringData(OtpActivity.this,
							Constants.KEY_IS_LOGGED_IN, "Y");
					Intent i = new Intent(OtpActivity.this, DashboardActivity.class);
					if(getIntent().getAction()!=null && getIntent().getAction().equalsIgnoreCase(Constants.ACTION_NOTIFICATION)) {
						i.setAction(Constants.ACTION_NOTIFICATION);
					}
					startActivity(i);
					// Finishing removes this screen from the back stack, so pressing back from the
					// dashboard does not return here.
					finish();
				} else {
					try {
						// jsonObject is re-created for the same reason as in the resend task: the
						// parse in doInBackground may have failed and left it null.
						jsonObject = new JSONObject(response);
						String errorMsg = jsonObject.getString("errorCode");
						Utils.showOkDialog(OtpActivity.this, "Error", errorMsg);
					} catch (JSONException e) {
						e.printStackTrace();
						Utils.showOkDialog(OtpActivity.this, "Error", getResources().getString(R.string.incorrect_data));
					}
				}
			} else {
				Utils.showOkDialog(OtpActivity.this, "Error",
						getResources().getString(R.string.error_connection));
			}
		}

	}
}
