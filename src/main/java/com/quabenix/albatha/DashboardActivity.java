/*
 * Shows a learner's dashboard. On each resume it refreshes the learning counters from the portal
 * when online, stores them in shared preferences, and then draws them from those preferences, so
 * an offline resume shows the last synced values. Get_User_Progress_Async posts the stored learner
 * and client credentials and writes the returned counts, photo path, progress and sync date back
 * to preferences. It then calls showProgressBasedOnResult, which reads everything back from
 * preferences rather than from the response. Menu tiles open MainActivity with an action extra.
 * Logout loads the portal's logout page, then wipes preferences and app files and restarts at
 * ScannerActivity.
 */
package com.quabenix.albatha;

import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.squareup.picasso.Picasso;
import com.quabenix.albatha.utility.BaseActivity;
import com.quabenix.albatha.utility.Constants;
import com.quabenix.albatha.utility.CircleProgressBar;
import com.quabenix.albatha.utility.ServiceHandler;
import com.quabenix.albatha.utility.Utils;
import com.quabenix.albatha.utility.custom_views.CustomButtonHM;
import com.quabenix.albatha.utility.custom_views.CustomTextViewHR;
import com.quabenix.albatha.utility.custom_views.CustomTextViewHT;
import com.quabenix.albatha.utility.custom_views.MLRoundedImageView;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dashboard screen. The fields below are filled once by initViews and then updated by the resume
 * and sync flow.
 */
public class DashboardActivity extends BaseActivity {

    private MLRoundedImageView mProfileIv;
    private TextView mOnlineTv, mCatelogTv, mPlanTv, mTranscriptTv, mDashboardTv, mWhatsNewTv, mEventsTv, mProfileTv, mLogoutTv;
    private CustomTextViewHR mStartedTv, mNotStartedTv, mCompletedTv, mDateTv, mWhenTv;
    private CustomTextViewHT mProgressTv;
    private CircleProgressBar mCircleProgressBar;
    private LinearLayout mStartedNotStartedCompletedLayout;
    private RelativeLayout mProgressLayout, mRocketLayout, mBrowseBtnLayout, mLogoutLayout, mTranscriptLayout, mProfileLayout, mEventsLayout, mWhatsNewLayout, mDashboardLayout, mCatelogLayout, mPlanLayout;
    /**
     * Filled only by showProgressBasedOnResult from preferences. mCompletedProgress is the
     * percentage shown on the ring and is also the animator's end value; the other three are the
     * started, not started and completed counts.
     */
    private int mCompletedProgress, mStarted, mNonStarted, mCompleted;
    private CustomButtonHM mBrowseCatalogBtn;
    /**
     * Raw portal URL from preferences. The sync task appends a slash if one is missing, and that
     * change persists for the push request and for the photo URL built in
     * showProgressBasedOnResult.
     */
    private String mPortalUrl;
    private CustomTextViewHR tvlProfile, tvlEvents, tvlLogout, tvlWhatsNew, tvlTranscript, tvlDashboard, tvlCatalog, tvlComplete, tvlNotStarted, tvlStarted, tvlPlan;
    private CustomTextViewHT tvlRocket;

    /**
     * Static, so it is shared by every instance for as long as the class stays loaded. It is set
     * before the push task starts, so later syncs skip registration, and nothing here resets it.
     */
    public static boolean isPushNotificationCalled;
    private ProgressBar progressBar;
    private WebView mWebview;
    /**
     * Armed by the first back press and cleared by a delayed runnable, so only a second press
     * inside that window leaves the screen.
     */
    private boolean doubleBackPressed = false;
    /**
     * Same preference value as mPortalUrl but with one trailing slash removed, so "portal/"
     * becomes "portal" before "/lr_logout.jsp" is appended.
     */
    private String BASE_URL;
    /**
     * Created anew on every onResume and dismissed by whichever path ends that resume's refresh.
     */
    private ProgressDialog dialog;
    /**
     * Overwritten in onCreate from preferences. It is compared against the server's languageId and
     * against Constants.BHASHA_LANGUAGE when the date is formatted.
     */
    private String languageId = "1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        // The stored language is read before any view work, so a language change saved by the sync
        // task takes effect when the activity is restarted.
        languageId = Utils.getSharedPrefStringData(DashboardActivity.this, Constants.languageId);

        mPortalUrl = Utils.getSharedPrefStringData(this, Constants.KEY_PORTAL_URL);

        BASE_URL = Utils.getSharedPrefStringData(this, Constants.KEY_PORTAL_URL);
        // Only a single trailing slash is stripped; "portal//" would become "portal/".
        if (BASE_URL.endsWith("/"))
            BASE_URL = BASE_URL.substring(0, BASE_URL.length() - 1);

        // Views and listeners must exist before the notification branch runs, because that branch
        // reaches callMainActivity, which shows a toast when offline.
        initViews();
        // An intent with the notification action goes straight to the learning plan. The dashboard
        // is not finished, so it stays underneath MainActivity.
        if (getIntent().getAction() != null && getIntent().getAction().equalsIgnoreCase(Constants.ACTION_NOTIFICATION)) {
            callMainActivity(Constants.ACTION_MY_LEARNING);
        }
    }

    /**
     * Binds every view, sets the icon glyphs and attaches one click listener per tile.
     */
    private void initViews() {

        mWebview = (WebView) findViewById(R.id.dashboard_temp_webview);
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);

        mDateTv = (CustomTextViewHR) findViewById(R.id.date_tv);
        mWhenTv = (CustomTextViewHR) findViewById(R.id.when_tv);
        mProfileIv = (MLRoundedImageView) findViewById(R.id.profile_iv);
        mCircleProgressBar = (CircleProgressBar) findViewById(R.id.progress_bar);
        mProgressTv = (CustomTextViewHT) findViewById(R.id.progress_tv);
        mProgressLayout = (RelativeLayout) findViewById(R.id.progress_layout);
        mRocketLayout = (RelativeLayout) findViewById(R.id.progress_layout_new);
        mBrowseCatalogBtn = (CustomButtonHM) findViewById(R.id.dashboard_browse_catalog_btn);
        mBrowseBtnLayout = (RelativeLayout) findViewById(R.id.dashboard_browse_catalog_btn_layout);
        mStartedNotStartedCompletedLayout = (LinearLayout) findViewById(R.id.start_notstart_completed_layout);
        mStartedTv = (CustomTextViewHR) findViewById(R.id.started_tv);
        mNotStartedTv = (CustomTextViewHR) findViewById(R.id.not_started_tv);
        mCompletedTv = (CustomTextViewHR) findViewById(R.id.completed_tv);

        tvlComplete = (CustomTextViewHR) findViewById(R.id.tvlComplete);
        tvlStarted = (CustomTextViewHR) findViewById(R.id.tvlStarted);
        tvlNotStarted = (CustomTextViewHR) findViewById(R.id.tvlNotStarted);
        tvlRocket = (CustomTextViewHT) findViewById(R.id.tvlRocket);
        tvlCatalog = (CustomTextViewHR) findViewById(R.id.tvlCatalog);
        tvlPlan = (CustomTextViewHR) findViewById(R.id.tvlPlan);
        tvlTranscript = (CustomTextViewHR) findViewById(R.id.tvlTranscript);
        tvlDashboard = (CustomTextViewHR) findViewById(R.id.tvlDashboard);
        tvlWhatsNew = (CustomTextViewHR) findViewById(R.id.tvlWhatsNew);
        tvlEvents = (CustomTextViewHR) findViewById(R.id.tvlEvents);
        tvlProfile = (CustomTextViewHR) findViewById(R.id.tvlProfile);
        tvlLogout = (CustomTextViewHR) findViewById(R.id.tvlLogout);

        mCatelogTv = (TextView) findViewById(R.id.d_catelog_tv);
        mPlanTv = (TextView) findViewById(R.id.d_plan_tv);
        mTranscriptTv = (TextView) findViewById(R.id.d_transcript_tv);
        mDashboardTv = (TextView) findViewById(R.id.d_dashboard_tv);
        mWhatsNewTv = (TextView) findViewById(R.id.d_whatsnew_tv);
        mEventsTv = (TextView) findViewById(R.id.d_events_tv);
        mProfileTv = (TextView) findViewById(R.id.d_profile_tv);
        mLogoutTv = (TextView) findViewById(R.id.d_logout_tv);

        mOnlineTv = (TextView) findViewById(R.id.dashboard_online_tv);
        mCatelogLayout = (RelativeLayout) findViewById(R.id.catalog_layout);
        mPlanLayout = (RelativeLayout) findViewById(R.id.plan_layout);
        mTranscriptLayout = (RelativeLayout) findViewById(R.id.transcript_layout);
        mDashboardLayout = (RelativeLayout) findViewById(R.id.dashboard_layout);
        mWhatsNewLayout = (RelativeLayout) findViewById(R.id.whatsnew_layout);
        mEventsLayout = (RelativeLayout) findViewById(R.id.events_layout);
        mProfileLayout = (RelativeLayout) findViewById(R.id.profile_layout);
        mLogoutLayout = (RelativeLayout) findViewById(R.id.logout_layout);

        // Both stay hidden until showProgressBasedOnResult picks which layout to show, so stale or
        // empty values are never flashed.
        mProgressLayout.setVisibility(View.INVISIBLE);
        mStartedNotStartedCompletedLayout.setVisibility(View.INVISIBLE);

        mWebview.getSettings().setJavaScriptEnabled(true);

        mDateTv.setAllCaps(true);

        // Each menu icon is a single character drawn in this asset font. Changing a letter below
        // changes the glyph on that tile.
        Typeface typeface = Typeface.createFromAsset(this.getAssets(), "fonts/custom_font.ttf");

        mCatelogTv.setTypeface(typeface);
        mCatelogTv.setText("b");
        mPlanTv.setTypeface(typeface);
        mPlanTv.setText("f");
        mTranscriptTv.setTypeface(typeface);
        mTranscriptTv.setText("i");
        mDashboardTv.setTypeface(typeface);
        mDashboardTv.setText("c");
        mWhatsNewTv.setTypeface(typeface);
        mWhatsNewTv.setText("j");
        mEventsTv.setTypeface(typeface);
        mEventsTv.setText("k");
        mProfileTv.setTypeface(typeface);
        mProfileTv.setText("h");
        mLogoutTv.setTypeface(typeface);
        mLogoutTv.setText("e");

        // Every tile, including the dashboard tile, routes through callMainActivity with its own
        // action constant. The browse button and the catalog tile share the catalog action.
        mBrowseCatalogBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callMainActivity(Constants.ACTION_CATALOG);
            }
        });
        mCatelogLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callMainActivity(Constants.ACTION_CATALOG);
            }
        });
        mPlanLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callMainActivity(Constants.ACTION_MY_LEARNING);
            }
        });
        mTranscriptLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callMainActivity(Constants.ACTION_TRANSCRIPT);
            }
        });
        mDashboardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callMainActivity(Constants.ACTION_DASHBOARD);
            }
        });
        mWhatsNewLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callMainActivity(Constants.ACTION_WHATS_NEW);
            }
        });
        mEventsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callMainActivity(Constants.ACTION_EVENTS);
            }
        });
        mProfileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callMainActivity(Constants.ACTION_PROFILE);
            }
        });
        // When online, logout waits for the portal's logout page before wiping local data. When
        // offline, it wipes immediately.
        mLogoutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isNetworkAvailable(DashboardActivity.this)) {
                    mWebview.loadUrl(BASE_URL + "/lr_logout.jsp");
                    mWebview.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageStarted(WebView view, String url, Bitmap favicon) {
                            super.onPageStarted(view, url, favicon);
                            progressBar.setVisibility(View.VISIBLE);
                        }

                        // Runs once a page load finishes, whatever its result, so local logout
                        // proceeds even if the server page fails. The progress bar is hidden first
                        // because callWelcomeScreen finishes this activity.
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            progressBar.setVisibility(View.GONE);
                            callWelcomeScreen();
                        }

                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            // Returning true cancels any further navigation in this WebView
                            return true;
                        }
                    });
                } else {
                    callWelcomeScreen();
                }
            }
        });
    }

    /**
     * Clears preferences before deleting files, then starts ScannerActivity with CLEAR_TASK and
     * NEW_TASK so it becomes the only activity in a fresh task, and finishes this one.
     */
    private void callWelcomeScreen() {
        Utils.clearAllPreferences(this);
        clearApplicationData();

        Intent intent = new Intent(DashboardActivity.this, ScannerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * The parent of the cache directory is the app's data directory. Every entry in it except
     * "lib" is handed to deleteFile.
     */
    private void clearApplicationData() {
        File cacheDirectory = getCacheDir();
        File applicationDirectory = new File(cacheDirectory.getParent());

        if (applicationDirectory.exists()) {
            String[] fileNames = applicationDirectory.list();
            for (String fileName : fileNames) {
                if (!fileName.equals("lib")) {
                    deleteFile(new File(applicationDirectory, fileName));

                }
            }
        }
    }

    /**
     * Recursively deletes files. Directories are emptied but not themselves removed, so the folder
     * tree remains. A null argument returns true, and the result is true only when every file
     * beneath was deleted.
     */
    private boolean deleteFile(File file) {
        boolean deletedAll = true;

        if (file != null) {
            if (file.isDirectory()) {
                String[] children = file.list();
                for (int i = 0; i < children.length; i++) {
                    // The recursive call is placed before && so it runs for every child even after
                    // an earlier failure. With the operands swapped, one failed delete would skip
                    // the rest.
                    deletedAll = deleteFile(new File(file, children[i])) && deletedAll;
                }
            } else {
                deletedAll = file.delete();
            }
        }
        return deletedAll;
    }

    /**
     * Every return to this screen re-syncs when online, or redraws from cached preferences when
     * offline.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Shown on every resume. It is dismissed by showProgressBasedOnResult or a failed sync, and
        // the last argument lets the user cancel it.
        dialog = ProgressDialog.show(this, "", getResources().getString(R.string.loading), true, true);

        // mOnlineTv only shows connectivity as a green or red background; it has no click handling
        // here.
        if (Utils.isNetworkAvailable(this)) {
            //show online
            mOnlineTv.setBackground(getResources().getDrawable(R.drawable.home_image_green));
            // Drawing happens in the task's onPostExecute, which calls showProgressBasedOnResult
            // on success and dismisses the dialog on failure.
            new Get_User_Progress_Async().execute();
        } else {
            //show offline
            mOnlineTv.setBackground(getResources().getDrawable(R.drawable.home_image_red));
            showProgressBasedOnResult();
        }
    }

    /**
     * Does nothing but show a toast when offline. For the seven recognised actions, the extra is
     * the action itself; any other value starts MainActivity with no extra.
     */
    private void callMainActivity(String action) {
        if (Utils.isNetworkAvailable(this)) {
            Intent intent = new Intent(this, MainActivity.class);
            if (action.equals(Constants.ACTION_CATALOG)) {
                intent.putExtra(Constants.ACTION_MAIN_ACTIVITY, Constants.ACTION_CATALOG);
            } else if (action.equals(Constants.ACTION_MY_LEARNING)) {
                intent.putExtra(Constants.ACTION_MAIN_ACTIVITY, Constants.ACTION_MY_LEARNING);
            } else if (action.equals(Constants.ACTION_TRANSCRIPT)) {
                intent.putExtra(Constants.ACTION_MAIN_ACTIVITY, Constants.ACTION_TRANSCRIPT);
            } else if (action.equals(Constants.ACTION_DASHBOARD)) {
                intent.putExtra(Constants.ACTION_MAIN_ACTIVITY, Constants.ACTION_DASHBOARD);
            } else if (action.equals(Constants.ACTION_WHATS_NEW)) {
                intent.putExtra(Constants.ACTION_MAIN_ACTIVITY, Constants.ACTION_WHATS_NEW);
            } else if (action.equals(Constants.ACTION_EVENTS)) {
                intent.putExtra(Constants.ACTION_MAIN_ACTIVITY, Constants.ACTION_EVENTS);
            } else if (action.equals(Constants.ACTION_PROFILE)) {
                intent.putExtra(Constants.ACTION_MAIN_ACTIVITY, Constants.ACTION_PROFILE);
            }
            startActivity(intent);
        } else {
            Utils.showToastShort(this, getResources().getString(R.string.no_internet));
        }
    }

    /**
     * Renders purely from preferences, so it is used both after a successful sync and when
     * offline. With nothing ever stored, every counter falls back to 0 and the browse button is
     * shown.
     */
    private void showProgressBasedOnResult() {
        String progress = Utils.getSharedPrefStringData(this, Constants.KEY_PROGRESS);
        // The four counters are parsed in this order, and any failure resets all four to 0. An
        // empty progress (the default when the server omits learningProgress) reads as 0.
        try {
            mCompletedProgress = progress.equals("") ? 0 : Integer.parseInt(progress);
            mStarted = Integer.parseInt(Utils.getSharedPrefStringData(this, Constants.KEY_C_STARTED));
            mNonStarted = Integer.parseInt(Utils.getSharedPrefStringData(this, Constants.KEY_C_NOT_STARTED));
            mCompleted = Integer.parseInt(Utils.getSharedPrefStringData(this, Constants.KEY_C_COMPLETED));
        } catch (NumberFormatException e) {
            mCompletedProgress = 0;
            mStarted = 0;
            mNonStarted = 0;
            mCompleted = 0;
        }

        /* Load Profile Image */
        String photoBaseUrl = mPortalUrl.substring(0, mPortalUrl.length() - 1);

        // The photo URL is mPortalUrl minus its last character plus the stored photo path. For
        // example, "portal/" with "/p.jpg" gives "portal/p.jpg".
        Log.d("photoUrl ", photoBaseUrl + Utils.getSharedPrefStringData(this, Constants.KEY_PHOTO_URL));
        // Picasso falls back to the default photo if the load fails; offline skips the request and
        // sets that photo directly.
        if (Utils.isNetworkAvailable(this)) {
            Picasso.with(this)
                    .load(photoBaseUrl + Utils.getSharedPrefStringData(this, Constants.KEY_PHOTO_URL))
                    .error(R.drawable.default_user_photo)
                    .into(mProfileIv);
        } else {
            mProfileIv.setImageResource(R.drawable.default_user_photo);
        }

        //check for days difference between today and the last sync date
        if (Utils.getDateDifference(Utils.getCurrentDate(), Utils.getSharedPrefStringData(this, Constants.KEY_SYNC_DATE)) == 0) {
            mWhenTv.setText(getResources().getString(R.string.today));
        } else if (Utils.getDateDifference(Utils.getCurrentDate(), Utils.getSharedPrefStringData(this, Constants.KEY_SYNC_DATE)) == 1) {
            mWhenTv.setText(getResources().getString(R.string.yesterday));
        } else {
            // Reached for every difference other than 0 and 1, so a negative difference also shows
            // this text.
            mWhenTv.setText(getResources().getString(R.string.while_ago));
        }

        // The stored sync date is parsed as dd-MM-yyyy. On a ParseException, mDateTv keeps
        // whatever text it had.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");
        String english, indonesian;
        try {
            Date date = simpleDateFormat.parse(Utils.getSharedPrefStringData(DashboardActivity.this, Constants.KEY_SYNC_DATE));
            // Weekday and month names are English by default and switch to Indonesian locale names
            // only when the stored language equals BHASHA_LANGUAGE. For example, a stored
            // "05-03-2020" becomes a string of the form "Thursday, March 05".
            english = new SimpleDateFormat("EEEE, MMMM dd", Locale.US).format(date.getTime());
            indonesian = english;
            if (languageId.equalsIgnoreCase(Constants.BHASHA_LANGUAGE)) {
                indonesian = new SimpleDateFormat("EEEE, MMMM dd", new Locale("id")).format(date.getTime());
            }
            mDateTv.setText(indonesian);
        } catch (ParseException e) {
            e.printStackTrace();
        }


        // A progress of 0 shows the rocket layout. Inside it, all-zero counters show the browse
        // button instead of the counter row. Any non-zero progress shows the animated ring
        // together with the counters.
        if (mCompletedProgress == 0) {
            mProgressLayout.setVisibility(View.GONE);
            mRocketLayout.setVisibility(View.VISIBLE);


            if (mNonStarted == 0 && mStarted == 0 && mCompleted == 0) {
                mBrowseBtnLayout.setVisibility(View.VISIBLE);
                mStartedNotStartedCompletedLayout.setVisibility(View.GONE);
            } else {
                mBrowseBtnLayout.setVisibility(View.GONE);
                mStartedNotStartedCompletedLayout.setVisibility(View.VISIBLE);
                mStartedTv.setText("" + mStarted);
                mNotStartedTv.setText("" + mNonStarted);
                mCompletedTv.setText("" + mCompleted);
            }
            // Both branches dismiss the loading dialog, so a successful or offline refresh always
            // ends it here.
            dialog.dismiss();
        } else {
            dialog.dismiss();
            mProgressLayout.setVisibility(View.VISIBLE);
            mRocketLayout.setVisibility(View.GONE);
            mBrowseBtnLayout.setVisibility(View.GONE);
            mStartedNotStartedCompletedLayout.setVisibility(View.VISIBLE);
            mStartedTv.setText("" + mStarted);
            mNotStartedTv.setText("" + mNonStarted);
            mCompletedTv.setText("" + mCompleted);
            simulateProgress();
        }
    }

    /**
     * Animates the ring and label from 0 up to mCompletedProgress over four seconds. A value of 60
     * steps the label through intermediate values to "60%".
     */
    private void simulateProgress() {
        ValueAnimator animator = ValueAnimator.ofInt(0, mCompletedProgress);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int progress = (int) animation.getAnimatedValue();
                mCircleProgressBar.setProgress(progress);
                mProgressTv.setText(progress + "%");
            }
        });
        animator.setDuration(4000);
        animator.start();
    }

    /**
     * No message is shown on the first press; it only arms the flag for three seconds.
     */
    @Override
    public void onBackPressed() {
        if (doubleBackPressed) {
            super.onBackPressed();
            finish();
        } else {
            doubleBackPressed = true;

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackPressed = false;
                }
            }, 3000);
        }
    }

    /**
     * Fields are written in doInBackground and read in onPostExecute. AsyncTask runs the second
     * after the first, so no locking is used.
     */
    class Get_User_Progress_Async extends AsyncTask<Void, Void, Void> {
        private String response, clientId;
        private List<NameValuePair> params = new ArrayList<>();
        private JSONObject jsonObject;

        @SuppressWarnings("deprecation")
        @Override
        protected Void doInBackground(Void... voids) {
            ServiceHandler serviceHandler = new ServiceHandler();
            params = new ArrayList<>();
            // Credentials come from the previous sync or login, and the reply overwrites them
            // below.
            params.add(new BasicNameValuePair("learnerid", Utils.getSharedPrefStringData(DashboardActivity.this, Constants.KEY_LEARNER_ID)));
            params.add(new BasicNameValuePair("clientid", Utils.getSharedPrefStringData(DashboardActivity.this, Constants.KEY_CLIENT_ID)));
            params.add(new BasicNameValuePair("clientkey", Utils.getSharedPrefStringData(DashboardActivity.this, Constants.KEY_CLIENT_KEY)));

            // A slash is appended when missing so the endpoint path can be concatenated directly.
            // The change is written to the activity field and is kept afterwards.
            if (mPortalUrl.endsWith("/")) {
                Log.d("test11", "2000000000000000000000000000000000000");
            } else {
                Log.d("test11", "1000000000000000000000000000000000000");
                mPortalUrl = mPortalUrl + "/";
            }
            response = serviceHandler.makeServiceCall(DashboardActivity.this, mPortalUrl + Constants.GET_LEARNING_PROGRESS, ServiceHandler.POST, params);

            // clientId is set only when the body parses and has "clientid". A parse failure leaves
            // it null, which onPostExecute treats as a connection error.
            if (response != null) {
                // The response carries the client key, so its body is not logged
                Log.d("Test2", "response received");
                try {
                    jsonObject = new JSONObject(response);
                    clientId = jsonObject.getString("clientid");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Utils.showLogsError("TAG", "RESPONSE: " + (response != null ? "received" : "null"));

            // Success requires both a non-null response and a non-empty clientid; either failure
            // dismisses the dialog and shows the same error dialog.
            if (response != null) {
                if (clientId != null && !clientId.equals("")) {
                    try {
                        // Each getString throws if its key is missing, which skips every
                        // preference write below. The flow still continues to the push request and
                        // draws from the older cached values.
                        String clientIdValue = jsonObject.getString("clientid");
                        String clientKey = jsonObject.getString("clientkey");
                        String currCompleted = jsonObject.getString("currCompleted");
                        String currNotStarted = jsonObject.getString("currNotStarted");
                        String currStarted = jsonObject.getString("currStarted");
                        String learnerId = jsonObject.getString("learnerid");
                        String photoPath = jsonObject.getString("photoPath");
                        // Stays "" when the key is absent, which later reads as 0% progress.
                        String learningProgress = "";
                        if (jsonObject.has("learningProgress")) {
                            learningProgress = jsonObject.getString("learningProgress");
                        }

                        // A different server language is saved and the activity is relaunched with
                        // its own intent. This instance still runs the writes and draws below
                        // before it is destroyed.
                        if (jsonObject.has("languageId")) {
                            if (!languageId.equalsIgnoreCase(jsonObject.getString("languageId"))) {
                                languageId = jsonObject.getString("languageId");
                                Utils.setSharedPrefStringData(DashboardActivity.this, Constants.languageId, languageId);
                                startActivity(getIntent());
                                finish();
                            }
                        }

                        Utils.setSharedPrefStringData(DashboardActivity.this, Constants.KEY_CLIENT_ID, clientIdValue);
                        Utils.setSharedPrefStringData(DashboardActivity.this, Constants.KEY_CLIENT_KEY, clientKey);
                        Utils.setSharedPrefStringData(DashboardActivity.this, Constants.KEY_C_COMPLETED, currCompleted);
                        Utils.setSharedPrefStringData(DashboardActivity.this, Constants.KEY_C_NOT_STARTED, currNotStarted);
                        Utils.setSharedPrefStringData(DashboardActivity.this, Constants.KEY_C_STARTED, currStarted);
                        Utils.setSharedPrefStringData(DashboardActivity.this, Constants.KEY_LEARNER_ID, learnerId);
                        Utils.setSharedPrefStringData(DashboardActivity.this, Constants.KEY_PHOTO_URL, photoPath);
                        Utils.setSharedPrefStringData(DashboardActivity.this, Constants.KEY_PROGRESS, learningProgress);
                        // Stamping today's date makes the date line read "today" right after a
                        // successful sync.
                        Utils.setSharedPrefStringData(DashboardActivity.this, Constants.KEY_SYNC_DATE, Utils.getCurrentDate());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Checked and set on the UI thread, so only the first successful sync in the
                    // process starts registration.
                    if (!isPushNotificationCalled) {
                        isPushNotificationCalled = true;
                        new Push_Notifications_Async().execute();
                    }
                    showProgressBasedOnResult();
                } else {
                    dialog.dismiss();
                    Utils.showOkDialog(DashboardActivity.this, getResources().getString(R.string.error), getString(R.string.error_connection));
                }
            } else {
                dialog.dismiss();
                Utils.showOkDialog(DashboardActivity.this, getResources().getString(R.string.error), getString(R.string.error_connection));
            }
        }
    }

    /**
     * Registers this device for push notifications. The reply is only logged and never parsed.
     */
    class Push_Notifications_Async extends AsyncTask<Void, Void, Void> {
        private String response;
        private List<NameValuePair> params = new ArrayList<>();

        @Override
        protected Void doInBackground(Void... voids) {
            ServiceHandler serviceHandler = new ServiceHandler();
            params = new ArrayList<>();
            // The token comes from Firebase Instance ID and is sent with the stored learner and
            // client ids.
            String registrationId = FirebaseInstanceId.getInstance().getToken();
            params.add(new BasicNameValuePair("learnerid", Utils.getSharedPrefStringData(DashboardActivity.this, Constants.KEY_LEARNER_ID)));
            params.add(new BasicNameValuePair("clientid", Utils.getSharedPrefStringData(DashboardActivity.this, Constants.KEY_CLIENT_ID)));
            params.add(new BasicNameValuePair("devicetoken", registrationId));
            params.add(new BasicNameValuePair("notification", "yes"));
            params.add(new BasicNameValuePair("name", "android"));
            // mPortalUrl already ends with a slash here, because this task is only started after
            // the progress task has appended one.
            response = serviceHandler.makeServiceCall(DashboardActivity.this, mPortalUrl + Constants.PUSH_NOTIFICATION, ServiceHandler.GET, params);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Utils.showLogsError("TAG", "RESPONSE: " + response);
        }
    }
}
