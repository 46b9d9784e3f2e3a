/*
 * Runs the QR login scan and turns a decoded payload into a logged-in session or an email sign-in
 * step. The scan view delivers a result through `decodeResult`'s callback, which pauses the camera
 * and hands the text to the main thread for checking. A payload with a learner ID is stored in
 * shared preferences and then confirmed by the branding request in `QRCodeResult`, which opens the
 * dashboard on success. A payload without one opens `WelcomeActivity` instead. Every rejected
 * payload or failed request resumes the camera and registers a fresh callback, so scanning
 * continues until one path finishes the activity.
 */
package com.quabenix.albatha;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CameraPreview;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.ViewfinderView;
import com.quabenix.albatha.utility.BaseActivity;
import com.quabenix.albatha.utility.Constants;
import com.quabenix.albatha.utility.ServiceHandler;
import com.quabenix.albatha.utility.Utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScannerActivity extends BaseActivity {

    /**
     * Shown just before `QRCodeResult` starts and dismissed in its `onPostExecute`, so it must
     * exist before the task completes.
     */
    private ProgressDialog dialog;
    private CaptureManager capture;
    private DecoratedBarcodeView barcodeScannerView;
    private boolean isFlashLightOn = false;
    /**
     * Set on the background thread by `QRCodeResult` from the stored portal URL; the scan callback
     * uses its own local variable of the same name instead.
     */
    private String mPortalUrl = "";
    private TextView helpButton;
    /**
     * Created on the main thread in `onCreate`, so runnables posted from the scan callback run on
     * the UI thread, where dialogs, toasts and activity starts are allowed.
     */
    private Handler handler;
    private ViewfinderView viewFinder;
    /**
     * Checked only by the `cameraClosed` listener; while false, the camera closing leaves the
     * activity open.
     */
    private boolean finishWhenClosed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scanner);
        barcodeScannerView = (DecoratedBarcodeView) findViewById(R.id.zxing_barcode_scanner);

        ViewfinderView fr = barcodeScannerView.getViewFinder();
        try {
            // replace the viewfinder's laser alpha table with a single zero entry
            Field scannerAlphaField = fr.getClass().getDeclaredField("SCANNER_ALPHA");
            // `getDeclaredField` looks only at the runtime class itself, and `setAccessible` lets
            // the non-public field be written. If the lookup or write throws, every later step in
            // this try block is skipped: the help button, capture manager, handler and first
            // decode.
            scannerAlphaField.setAccessible(true);
            int[] SCANNER_ALPHA = new int[1];
            scannerAlphaField.set(fr, SCANNER_ALPHA);

            helpButton = (TextView) findViewById(R.id.textviewButtonHelp);

            helpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showResultDialogue();
                }
            });

            // The capture manager reads the scan options from the launching intent, which
            // `SplashActivity` builds through `IntentIntegrator`. It also restores its saved state
            // when the activity is recreated.
            capture = new CaptureManager(this, barcodeScannerView);
            capture.initializeFromIntent(getIntent(), savedInstanceState);

            handler = new Handler();

            ViewfinderView viewfinderView = (ViewfinderView) findViewById(R.id.zxing_viewfinder_view);

            // Of the camera preview states, only a closed camera is acted on; the other callbacks
            // are left empty.
            barcodeScannerView.getBarcodeView().addStateListener(new CameraPreview.StateListener() {
                @Override
                public void previewSized() {

                }

                @Override
                public void previewStarted() {

                }

                @Override
                public void previewStopped() {

                }

                @Override
                public void cameraError(Exception error) {

                }

                @Override
                public void cameraClosed() {
                    if (finishWhenClosed) {
                        Log.d("test2", "Camera closed; finishing activity");
                        finish();
                    }
                }
            });

            // Starts the first scan; later scans are re-armed by each rejection path.
            decodeResult();
        } catch (Exception e) {
            Log.d("test3", "Exception in Barcode Page : " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Registers a continuous-decode callback on the scan view. The first result pauses the view,
     * so each accepted or rejected payload is handled once. Every path that does not leave the
     * screen calls `resume` and then this method again.
     */
    public void decodeResult() {
        barcodeScannerView.decodeContinuous(new WrappedCallback(new BarcodeCallback() {

            @Override
            public void barcodeResult(final BarcodeResult result) {
                // Pausing first stops further results from arriving while this one is checked or
                // while the network request runs.
                barcodeScannerView.pause();
                Log.d("test33", "Result is : " + result);
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        final JSONObject jo;
                        // All four failure branches below show the same error dialog, then resume
                        // the camera and re-register the callback.
                        if (result != null) {
                            // Arrays pass this check too. For example, "[1,2]" is accepted here,
                            // but then the `JSONObject` constructor throws and the catch at the
                            // bottom shows the error dialog.
                            if (isJSONValid(result.toString())) {
                                try {
                                    jo = new JSONObject(result.toString());

                                    // Both keys are required in every accepted payload.
                                    // `learnerID` then chooses between the two paths below.
                                    if (jo.has("contextPath") && jo.has("clientKey")) {
                                        if (result.toString() == null) {
                                            Toast.makeText(ScannerActivity.this, "Scan Cancelled", Toast.LENGTH_LONG).show();
                                        } else {
                                            Log.d("Test1", "Scanned Result Is : " + result.toString());
                                            try {
                                                if (result.toString().length() > 0) {
                                                    JSONObject jsonObject = new JSONObject(result.toString());

                                                    Log.d("test1", "000000000000000000 " + jsonObject.has("clientKey") + " : " + jsonObject.has("learnerID"));
                                                    // With a learner ID the login can finish without
                                                    // user input. The three values go to shared
                                                    // preferences, where `QRCodeResult` reads the client
                                                    // key, learner ID and portal URL back.
                                                    if (jsonObject.has("clientKey") && jsonObject.has("learnerID")) {
                                                        Log.d("test1", "010010110010101010100101011");
                                                        String clientKey = jsonObject.getString("clientKey");
                                                        String learnerID = jsonObject.getString("learnerID");
                                                        String mPortalUrl = jsonObject.getString("contextPath");
                                                        Utils.setSharedPrefStringData(ScannerActivity.this, Constants.KEY_CLIENT_KEY, clientKey);
                                                        Utils.setSharedPrefStringData(ScannerActivity.this, Constants.KEY_LEARNER_ID, learnerID);
                                                        Utils.setSharedPrefStringData(ScannerActivity.this, Constants.KEY_PORTAL_URL, mPortalUrl);

                                                        // The dialog is indeterminate and not cancelable, so
                                                        // the user waits until `onPostExecute` dismisses it.
                                                        dialog = ProgressDialog.show(ScannerActivity.this, "", getResources().getString(R.string.loading), true, false);
                                                        new QRCodeResult().execute();
                                                    } else if (jsonObject.has("clientKey") && !jsonObject.has("learnerID")) {
                                                        Log.d("test1", "02020200220202000222");
                                                        String clientKey = jsonObject.getString("clientKey");
                                                        String mPortalUrl = jsonObject.getString("contextPath");
                                                        Utils.setSharedPrefStringData(ScannerActivity.this, Constants.KEY_CLIENT_KEY, clientKey);
                                                        Utils.setSharedPrefStringData(ScannerActivity.this, Constants.KEY_PORTAL_URL, mPortalUrl);
                                                        Intent welcomeIntent = new Intent(ScannerActivity.this, WelcomeActivity.class);
                                                        // A false flag stops `WelcomeActivity` from
                                                        // pre-filling its fields with values stored for the
                                                        // OTP screen.
                                                        welcomeIntent.putExtra(Constants.ACTION_IS_FROM_OTP_SCREEN, false);
                                                        startActivity(welcomeIntent);
                                                        finish();
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    } else {
                                        // JSON that lacks `contextPath` or `clientKey` lands here.
                                        Utils.showOkDialog(ScannerActivity.this, getResources().getString(R.string.error),
                                                " Make sure you have the right QR code from your learning portal or try again later.");
                                        barcodeScannerView.resume();
                                        decodeResult();
                                    }
                                } catch (JSONException e) {
                                    Utils.showOkDialog(ScannerActivity.this, getResources().getString(R.string.error),
                                            " Make sure you have the right QR code from your learning portal or try again later.");
                                    barcodeScannerView.resume();
                                    decodeResult();
                                }
                            } else {
                                Utils.showOkDialog(ScannerActivity.this, getResources().getString(R.string.error),
                                        " Make sure you have the right QR code from your learning portal or try again later.");
                                barcodeScannerView.resume();
                                decodeResult();
                            }
                        } else {
                            Utils.showOkDialog(ScannerActivity.this, getResources().getString(R.string.error),
                                    " Make sure you have the right QR code from your learning portal or try again later.");
                            barcodeScannerView.resume();
                            decodeResult();
                        }
                    }
                });
            }

            // Candidate points found during decoding are ignored; only full results are handled.
            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {
            }
        }));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each lifecycle call is forwarded to the capture manager so the camera opens and closes
        // with the activity.
        capture.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        capture.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        capture.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        capture.onSaveInstanceState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scan view gets the key event first; the activity's default handling runs only when
        // the view does not consume it.
        return barcodeScannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    /**
     * Passes both callbacks straight to the wrapped callback without change.
     */
    private class WrappedCallback implements BarcodeCallback {
        private BarcodeCallback delegate;

        public WrappedCallback(BarcodeCallback delegate) {
            this.delegate = delegate;
        }

        @Override
        public void barcodeResult(BarcodeResult barcodeResult) {
            delegate.barcodeResult(barcodeResult);
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
            delegate.possibleResultPoints(resultPoints);
        }
    }

    /**
     * Sends the stored client key and learner ID to the portal's branding endpoint, then stores
     * the returned identity and marks the user as logged in. It must be started only after the
     * three preference values are saved and `dialog` is shown.
     */
    class QRCodeResult extends AsyncTask<Void, Void, Void> {
        private JSONObject jsonObject;
        private String status;
        private List<NameValuePair> params = new ArrayList<NameValuePair>();
        private String response;

        @Override
        protected Void doInBackground(Void... params) {

            ServiceHandler sh = new ServiceHandler();

            this.params = new ArrayList<NameValuePair>();

            // The URL read here is the `contextPath` saved from the scanned code. The endpoint
            // path from `Constants` is appended to it as-is, with no separator added.
            mPortalUrl = Utils.getSharedPrefStringData(ScannerActivity.this, Constants.KEY_PORTAL_URL);

            this.params.add(new BasicNameValuePair("clientkey", Utils.getSharedPrefStringData(ScannerActivity.this, Constants.KEY_CLIENT_KEY)));
            this.params.add(new BasicNameValuePair("learnerid", Utils.getSharedPrefStringData(ScannerActivity.this, Constants.KEY_LEARNER_ID)));
            response = sh.makeServiceCall(ScannerActivity.this, mPortalUrl + Constants.GET_BRANDING, ServiceHandler.POST, this.params);

            // A response that is not JSON is only logged here; `onPostExecute` parses the text
            // again and reports the failure.
            if (response != null) {
                try {
                    jsonObject = new JSONObject(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Dismissed first, so the dialog closes on every outcome below.
            dialog.dismiss();
            Utils.showLogsVerbose("test5", "RESPONSE: " + response);

            if (response != null) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // The status is compared as a string, so only the exact text "true" counts as
                    // success.
                    status = jsonObject.getString("status");
                    if (status.equals("true")) {
                        String clientid, clientkey, learnerid, languageId;
                        clientid = jsonObject.getString("clientid");
                        clientkey = jsonObject.getString("clientkey");
                        learnerid = jsonObject.getString("learnerid");
                        if (jsonObject.has("languageId")) {
                            languageId = jsonObject.getString("languageId");
                        } else {
                            // If the response has no `languageId`, "1" is stored.
                            languageId = "1";
                        }
                        Utils.setSharedPrefStringData(ScannerActivity.this, Constants.KEY_CLIENT_ID, clientid);
                        Utils.setSharedPrefStringData(ScannerActivity.this, Constants.KEY_CLIENT_KEY, clientkey);
                        Utils.setSharedPrefStringData(ScannerActivity.this, Constants.KEY_LEARNER_ID, learnerid);
                        Utils.setSharedPrefStringData(ScannerActivity.this, Constants.KEY_EMAIL, jsonObject.getString("login"));
                        Utils.setSharedPrefStringData(ScannerActivity.this, Constants.languageId, languageId);
                        // `SplashActivity` treats any non-empty value under this key as logged in,
                        // so the next launch goes straight to the dashboard.
                        Utils.setSharedPrefStringData(ScannerActivity.this, Constants.KEY_IS_LOGGED_IN, "Y");
                        Intent dashboardIntent = new Intent(ScannerActivity.this, DashboardActivity.class);
                        // A launch from a notification keeps that action on the dashboard intent.
                        if (getIntent().getAction() != null && getIntent().getAction().equalsIgnoreCase(Constants.ACTION_NOTIFICATION)) {
                            dashboardIntent.setAction(Constants.ACTION_NOTIFICATION);
                        }
                        startActivity(dashboardIntent);
                        finish();
                    } else {
                        // Any status other than "true" shows a connection error and scanning
                        // starts again.
                        Utils.showOkDialog(ScannerActivity.this, "Error 1", getResources().getString(R.string.error_connection));
                        barcodeScannerView.resume();
                        decodeResult();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Reached when the response is not JSON or any required field such as
                    // `clientid` or `login` is missing. Preference values written before the
                    // failing field stay stored.
                    Utils.showOkDialog(ScannerActivity.this, "Error", getResources().getString(R.string.incorrect_data));
                    barcodeScannerView.resume();
                    decodeResult();
                }
            } else {
                // A null response from the service call is reported as a connection error.
                Utils.showOkDialog(ScannerActivity.this, "Error", getResources().getString(R.string.error_connection));
                barcodeScannerView.resume();
                decodeResult();
            }
        }
    }

    /**
     * Builds the login-help dialog. On API 21 and later it uses the platform Material alert theme;
     * older versions get the default theme. Continue only dismisses the dialog.
     */
    public void showResultDialogue() {
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        AlertDialog.Builder builder;
        if (currentapiVersion >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle("Login options")
                .setMessage("To start learning from your mobile app, scan the QR Code - \n\nfrom your learning portal login page and enter your email ID.\nOR\nfrom your learning portal home page.")
                .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Returns true if the text parses as a JSON object or, failing that, as a JSON array. For
     * example, "{}" and "[]" both pass, and "abc" fails both parsers.
     */
    public boolean isJSONValid(String test) {
        try {
            new JSONObject(test);
        } catch (JSONException ex) {
            // a valid JSON array counts as well
            try {
                new JSONArray(test);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }
}
