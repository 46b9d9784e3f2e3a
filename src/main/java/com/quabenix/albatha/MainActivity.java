/*
 * Hosts a web learning portal in a WebView, with a bottom bar of four buttons whose icons are
 * glyphs from a bundled font. onCreate reads the saved portal base URL, opens the section named by
 * the launching Intent through LoadActionUrl, and installs a chrome client for alerts, pop-up
 * windows and image uploads. NormalWindowWebViewClient then steers every navigation: it highlights
 * the matching bar button, hands documents to outside apps, posts the login form again when the
 * portal reports a lost session, and logs out. Shared preferences carry flags across launches:
 * whether the login form was posted, whether the first URL was loaded, and which catalog page was
 * last seen. Pop-up windows use NewWindowWebViewClient, and images picked for upload come back
 * through onActivityResult to the waiting file callback.
 */
package com.quabenix.albatha;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quabenix.albatha.utility.BaseActivity;
import com.quabenix.albatha.utility.Constants;
import com.quabenix.albatha.utility.Utils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.util.EncodingUtils;

public class MainActivity extends BaseActivity {
	/**
	 * Bottom bar buttons. initViews gives each one a single font glyph as its icon, and
	 * changeBottomButtonColor highlights at most one of them.
	 */
	private TextView mHomeTv, mPlanTv, mCatelogTv, mDashboardTv;
	private ProgressBar progressBar;
	private WebView mWebview;
	/**
	 * Current section. It is set from the launching Intent and changed by bar taps, and
	 * LoadActionUrl builds the page to load from it.
	 */
	private String mAction;
	private static final String TAG= MainActivity.class.getSimpleName();
	private ValueCallback<Uri> mUploadMessage;
	private ValueCallback<Uri[]> mFilePathCallback;
	/**
	 * Portal root with no trailing slash, so paths such as "/lr/lr_home.jsp" can be appended to it
	 * and matched against navigated URLs.
	 */
	private String BASE_URL;
	/**
	 * True once a pop-up WebView has been added over the page. While it is set, bar taps restart
	 * the activity instead of loading in place, and each such tap resets it.
	 */
	private boolean isNewWindowCalled;
	/**
	 * Set true on create and on resume, and set false by sendToAndroid just before it opens an
	 * outside viewer. While it is false, shouldOverrideUrlLoading sends every navigation to an
	 * outside app.
	 */
	private boolean loadIt;
	public static boolean initialized ;
	/**
	 * Holds either a full portal page URL or, before login, a form body carrying the stored
	 * e-mail, client key and action. A 404 reloads whatever it holds.
	 */
	private String lmsUrl;
	private Uri mCapturedImageURI = null;
	/**
	 * Both request codes are 1, so the two branches of onActivityResult test the same value.
	 */
	private final static int FILECHOOSER_RESULTCODE = 1;
	private final static int INPUT_FILE_REQUEST_CODE = 1;
	private boolean isCatalog;
	/**
	 * "file:" URI of the file the camera writes to. It is returned to the page when the camera
	 * result comes back with no data Intent.
	 */
	private String mCameraPhotoPath;
	/**
	 * Guards logOut so that preferences and data are cleared and the scanner screen is started
	 * only once, even if several logout URLs arrive.
	 */
	private boolean isLogout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		loadIt = true;
		isCatalog = true;
		// Drops one trailing slash, so "portal/" becomes "portal" and BASE_URL + "/lr/..." has a
		// single slash between the parts.
		BASE_URL = Utils.getSharedPrefStringData(this, Constants.KEY_PORTAL_URL);
		if (BASE_URL.endsWith("/"))
			BASE_URL = BASE_URL.substring(0, BASE_URL.length() - 1);
		Log.d("test2", "Base URL is : " +BASE_URL);
		isLogout = false;
		isNewWindowCalled = false;

		initViews();

		// The launching Intent must carry extras with the action key; getExtras returns null when
		// there are none, and the next line would then throw.
		Bundle bundle = getIntent().getExtras();
		mAction = bundle.getString(Constants.ACTION_MAIN_ACTIVITY);
		Utils.showLogsError(TAG, "Action: " +mAction);

		// Highlights the bar button for the starting action. Actions other than the four bar
		// actions leave every colour unchanged.
		changeBottomButtonColor(mAction);

		LoadActionUrl();

		mWebview.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				new AlertDialog.Builder(MainActivity.this)
						.setMessage(message)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								result.cancel();
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								result.cancel();
							}
						})
						.show();
				return true;
			}
			@JavascriptInterface
			@SuppressLint("SetJavaScriptEnabled")
			@Override
			public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
				// Runs for window.open or target=_blank links. It builds a child WebView with
				// settings close to the main ones, adds it on top of the calling view, and returns
				// it through the WebViewTransport in resultMsg; sending the message makes WebView
				// load the new window into it.
				Utils.showLogsError("TAG", "New Window");
				WebView newWebView = new WebView(MainActivity.this);
				newWebView.getSettings().setJavaScriptEnabled(true);
				newWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
				newWebView.getSettings().setDomStorageEnabled(true);
				newWebView.getSettings().setSupportMultipleWindows(true);
				newWebView.getSettings().setUseWideViewPort(true);
				newWebView.getSettings().setLoadWithOverviewMode(true);
				newWebView.getSettings().setBuiltInZoomControls(true);
				newWebView.getSettings().setSupportZoom(false);
				newWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
				newWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

				if(Utils.isTablet(MainActivity.this))
					newWebView.getSettings().setTextSize(WebSettings.TextSize.LARGER);
				
				view.addView(newWebView);
				WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
				transport.setWebView(newWebView);
				resultMsg.sendToTarget();
				// Marks that a pop-up is showing, so the bar buttons relaunch the activity to get
				// back to a single WebView.
				isNewWindowCalled = true;
				newWebView.setWebViewClient(new NewWindowWebViewClient());
				return true;
			}
			@Override
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

				// Double check that we don't have any existing callbacks
				if (mFilePathCallback != null) {
					// Only one file request may be pending. Any earlier callback is answered with
					// null before it is replaced, because WebView opens no new chooser until the
					// last one gets an answer.
					mFilePathCallback.onReceiveValue(null);
				}
				mFilePathCallback = filePathCallback;

				// The camera option is offered only if some app can take a picture. Its output
				// goes to a fresh file from createImageFile, and the path is kept for
				// onActivityResult.
				Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
					// Create the File where the photo should go
					File photoFile = null;
					try {
						photoFile = createImageFile();
						takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
					} catch (IOException ex) {
						// Error occurred while creating the File
						if (Utils.IS_LOGGING_ENABLED)
							Log.e(TAG, "Unable to create Image File", ex);
					}

					// Continue only if the File was successfully created
					if (photoFile != null) {
						mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
						takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
								Uri.fromFile(photoFile));
					} else {
						// If no output file could be made, the camera option is dropped and only
						// the image picker remains.
						takePictureIntent = null;
					}
				}

				// Picking an existing image is the chooser's main intent. The camera intent, if
				// any, is listed as an extra initial option beside it.
				Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
				contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
				contentSelectionIntent.setType("image/*");

				Intent[] intentArray;
				if(takePictureIntent != null) {
					intentArray = new Intent[]{takePictureIntent};
				} else {
					intentArray = new Intent[0];
				}

				Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
				chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
				chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

				// The result returns to onActivityResult under INPUT_FILE_REQUEST_CODE, which
				// answers mFilePathCallback.
				startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);

				return true;
			}
		});
		setWebViewSettings();
		mWebview.setWebViewClient(new NormalWindowWebViewClient());
	}

	/**
	 * Builds lmsUrl for mAction and loads it. If the login flag is set, lmsUrl is the section's
	 * page under BASE_URL, for example ACTION_DASHBOARD gives BASE_URL + "/lr/lr_home.jsp".
	 * Otherwise it is a form body holding the e-mail, client key and action, and the flag is set
	 * so later calls go straight to pages. An action outside the chain leaves lmsUrl as it was.
	 * With no network, only an error dialog is shown.
	 */
	private void LoadActionUrl() {
		if (Utils.isNetworkAvailable(this)) {
			String mEmail = Utils.getSharedPrefStringData(this, Constants.KEY_EMAIL);
			String mClientKey = Utils.getSharedPrefStringData(this, Constants.KEY_CLIENT_KEY);

			if (mAction.equals(Constants.ACTION_CATALOG)){
				if(Utils.getSharedPrefBooleanData(this, Constants.ACTION_IS_LMS_LOGGED_IN)){
					// The catalog section opens whichever of the catalog or categories page
					// shouldOverrideUrlLoading last recorded in ACTION_IS_CATALOG.
					if(Utils.getSharedPrefBooleanData(this, Constants.ACTION_IS_CATALOG)) {
						lmsUrl = BASE_URL + "/lr/lrn_catalog.jsp";
					} else {
						lmsUrl = BASE_URL + "/lr/lrn_categories.jsp";
					}
				} else {
					lmsUrl = "uniqueIdentifier3="+mEmail+"&clientKey="+mClientKey+"&uniqueIdentifier4="+Constants.ACTION_CATALOG;
					Utils.setSharedPrefBooleanData(this, Constants.ACTION_IS_LMS_LOGGED_IN, true);
				}
			} else if(mAction.equals(Constants.ACTION_MY_LEARNING)){
				if(Utils.getSharedPrefBooleanData(this, Constants.ACTION_IS_LMS_LOGGED_IN)){
					lmsUrl = BASE_URL +"/lr/blendedtrainingplan.jsp?from=sso";
				} else {
					lmsUrl = "uniqueIdentifier3="+mEmail+"&clientKey="+mClientKey+"&uniqueIdentifier4="+Constants.ACTION_MY_LEARNING;
					Utils.setSharedPrefBooleanData(this, Constants.ACTION_IS_LMS_LOGGED_IN, true);
				}
			} else if(mAction.equals(Constants.ACTION_TRANSCRIPT)){
				if(Utils.getSharedPrefBooleanData(this, Constants.ACTION_IS_LMS_LOGGED_IN)){
					lmsUrl = BASE_URL + "/lr/lr_transcript_report.jsp";
				} else {
					lmsUrl = "uniqueIdentifier3="+mEmail+"&clientKey="+mClientKey+"&uniqueIdentifier4="+Constants.ACTION_TRANSCRIPT;
					Utils.setSharedPrefBooleanData(this, Constants.ACTION_IS_LMS_LOGGED_IN, true);
				}
			} else if(mAction.equals(Constants.ACTION_DASHBOARD)){
				if(Utils.getSharedPrefBooleanData(this, Constants.ACTION_IS_LMS_LOGGED_IN)){
					lmsUrl = BASE_URL + "/lr/lr_home.jsp";
				} else {
					lmsUrl = "uniqueIdentifier3="+mEmail+"&clientKey="+mClientKey+"&uniqueIdentifier4="+Constants.ACTION_DASHBOARD;Utils.setSharedPrefBooleanData(this, Constants.ACTION_IS_LMS_LOGGED_IN, true);
				}
			} else if(mAction.equals(Constants.ACTION_WHATS_NEW)){
				if(Utils.getSharedPrefBooleanData(this, Constants.ACTION_IS_LMS_LOGGED_IN)){
					lmsUrl = BASE_URL + "/lr/m_announcement.jsp?from=line_manager_announcements";
				} else {
					lmsUrl = "uniqueIdentifier3="+mEmail+"&clientKey="+mClientKey+"&uniqueIdentifier4="+Constants.ACTION_WHATS_NEW;
					Utils.setSharedPrefBooleanData(this, Constants.ACTION_IS_LMS_LOGGED_IN, true);
				}
			} else if(mAction.equals(Constants.ACTION_EVENTS)){
				if(Utils.getSharedPrefBooleanData(this, Constants.ACTION_IS_LMS_LOGGED_IN)){
					lmsUrl = BASE_URL + "/lr/my_Calender.jsp";
				} else {
					lmsUrl = "uniqueIdentifier3="+mEmail+"&clientKey="+mClientKey+"&uniqueIdentifier4="+Constants.ACTION_EVENTS;
					Utils.setSharedPrefBooleanData(this, Constants.ACTION_IS_LMS_LOGGED_IN, true);
				}
			} else if(mAction.equals(Constants.ACTION_PROFILE)){
				if(Utils.getSharedPrefBooleanData(this, Constants.ACTION_IS_LMS_LOGGED_IN)){
					lmsUrl = BASE_URL + "/lr/e_learner.jsp";
				} else {
					lmsUrl = "uniqueIdentifier3="+mEmail+"&clientKey="+mClientKey+"&uniqueIdentifier4="+Constants.ACTION_PROFILE;
					Utils.setSharedPrefBooleanData(this, Constants.ACTION_IS_LMS_LOGGED_IN, true);
				}
			}
			// The login body carries the e-mail and client key, so it is not logged
			Log.d("test6", "URL in main activity is : " + BASE_URL + " : "+ Utils.getSharedPrefBooleanData(this, Constants.KEY_IS_URL_LOADED));

			// KEY_IS_URL_LOADED picks the request type. The first time, lmsUrl is sent as the POST
			// body to /navigationcontroller and the flag is set; after that, lmsUrl is loaded as a
			// plain URL. Both login flags are cleared together when the session is lost, so the
			// form is posted again.
			if(Utils.getSharedPrefBooleanData(this, Constants.KEY_IS_URL_LOADED)){
				mWebview.loadUrl(lmsUrl);
			} else {
				mWebview.postUrl(BASE_URL + "/navigationcontroller", EncodingUtils.getBytes(lmsUrl,"BASE64"));
				Utils.setSharedPrefBooleanData(this, Constants.KEY_IS_URL_LOADED, true);
			}
			Utils.showLogsError(TAG, "LMS URL loaded");
		} else {
			Utils.showOkDialog(this, getResources().getString(R.string.error), getResources().getString(R.string.no_internet));
		}
	}

	/**
	 * Finds the views, gives each bar button its font glyph, and wires the taps. Home closes this
	 * screen; the other three either load their page in place or restart the activity.
	 */
	private void initViews(){
		mWebview = (WebView) findViewById(R.id.webView);
		progressBar = (ProgressBar) findViewById(R.id.progressBar2);
		mHomeTv = (TextView) findViewById(R.id.home_tv);
		mPlanTv = (TextView) findViewById(R.id.plan_tv);
		mCatelogTv = (TextView) findViewById(R.id.catelog_tv);
		mDashboardTv = (TextView) findViewById(R.id.dashboard_tv);

		Typeface custom_font = Typeface.createFromAsset(getAssets(),"fonts/custom_font.ttf");
		mHomeTv.setTypeface(custom_font);
		mHomeTv.setText("d");
		mPlanTv.setTypeface(custom_font);
		mPlanTv.setText("f");
		mCatelogTv.setTypeface(custom_font);
		mCatelogTv.setText("b");
		mDashboardTv.setTypeface(custom_font);
		mDashboardTv.setText("c");

		mHomeTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changeBottomButtonColor(Constants.ACTION_HOME);
				// Finishing returns to the activity that launched this one.
				finish();
			}
		});

		mPlanTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With a pop-up on top, a fresh MainActivity is started for the chosen section and
				// this one finishes. overridePendingTransition(0, 0) hides the swap.
				if(isNewWindowCalled){
					isNewWindowCalled = false;
					Intent i = new Intent(MainActivity.this, MainActivity.class);
					i.putExtra(Constants.ACTION_MAIN_ACTIVITY, Constants.ACTION_MY_LEARNING);
					startActivity(i);
					finish();
					overridePendingTransition(0, 0);
				} else {
					changeBottomButtonColor(Constants.ACTION_MY_LEARNING);
					// Loads the page directly, with no login post, and records the new section so
					// later reloads use it.
					mWebview.loadUrl(BASE_URL +"/lr/blendedtrainingplan.jsp?from=sso");
					mAction = Constants.ACTION_MY_LEARNING;
				}
			}
		});

		mCatelogTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(isNewWindowCalled){
					isNewWindowCalled = false;
					Intent i = new Intent(MainActivity.this, MainActivity.class);
					i.putExtra(Constants.ACTION_MAIN_ACTIVITY, Constants.ACTION_CATALOG);
					startActivity(i);
					finish();
					overridePendingTransition(0, 0);
				} else {
					changeBottomButtonColor(Constants.ACTION_CATALOG);
					// Uses the same catalog or categories choice as LoadActionUrl, so the user
					// goes back to the one last viewed.
					if(Utils.getSharedPrefBooleanData(MainActivity.this, Constants.ACTION_IS_CATALOG)) {
						lmsUrl = BASE_URL + "/lr/lrn_catalog.jsp";
					} else {
						lmsUrl = BASE_URL + "/lr/lrn_categories.jsp";
					}
					mWebview.loadUrl(lmsUrl);
					mAction = Constants.ACTION_CATALOG;
				}
			}
		});

		mDashboardTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(isNewWindowCalled){
					isNewWindowCalled = false;
					Intent i = new Intent(MainActivity.this, MainActivity.class);
					i.putExtra(Constants.ACTION_MAIN_ACTIVITY, Constants.ACTION_DASHBOARD);
					startActivity(i);
					finish();
					overridePendingTransition(0, 0);
				} else {
					changeBottomButtonColor(Constants.ACTION_DASHBOARD);
					mWebview.loadUrl(BASE_URL +"/lr/lr_home.jsp");
					mAction = Constants.ACTION_DASHBOARD;
				}
			}
		});
	}

	/**
	 * Gives the button for action the btn_color and the other three font_color. For example,
	 * ACTION_DASHBOARD highlights only mDashboardTv, and an action not listed changes nothing.
	 */
	private void changeBottomButtonColor(String action) {
		if(action.equals(Constants.ACTION_HOME)){
			mHomeTv.setTextColor(getResources().getColor(R.color.btn_color));
			mPlanTv.setTextColor(getResources().getColor(R.color.font_color));
			mCatelogTv.setTextColor(getResources().getColor(R.color.font_color));
			mDashboardTv.setTextColor(getResources().getColor(R.color.font_color));

		} else if(action.equals(Constants.ACTION_MY_LEARNING)){
			mHomeTv.setTextColor(getResources().getColor(R.color.font_color));
			mPlanTv.setTextColor(getResources().getColor(R.color.btn_color));
			mCatelogTv.setTextColor(getResources().getColor(R.color.font_color));
			mDashboardTv.setTextColor(getResources().getColor(R.color.font_color));

		} else if(action.equals(Constants.ACTION_CATALOG)){
			mHomeTv.setTextColor(getResources().getColor(R.color.font_color));
			mPlanTv.setTextColor(getResources().getColor(R.color.font_color));
			mCatelogTv.setTextColor(getResources().getColor(R.color.btn_color));
			mDashboardTv.setTextColor(getResources().getColor(R.color.font_color));

		} else if(action.equals(Constants.ACTION_DASHBOARD)){
			mHomeTv.setTextColor(getResources().getColor(R.color.font_color));
			mPlanTv.setTextColor(getResources().getColor(R.color.font_color));
			mCatelogTv.setTextColor(getResources().getColor(R.color.font_color));
			mDashboardTv.setTextColor(getResources().getColor(R.color.btn_color));
		}
	}

	/**
	 * Handles navigations in the main WebView, shows the progress bar while pages load, and reacts
	 * to load errors.
	 */
	private class NormalWindowWebViewClient extends WebViewClient{
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			progressBar.setVisibility(View.VISIBLE);
		}
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if(Utils.isNetworkAvailable(MainActivity.this)){
				// Registers the same "ff" bridge that setWebViewSettings adds, once for each
				// navigation.
				view.addJavascriptInterface(new IJavascriptHandler(), "ff");
				Utils.showLogsError( "QuabeNixShellApp", "URL: " +url);

				// Matching uses contains on BASE_URL-prefixed paths, so query strings make no
				// difference; ".../lr/lr_home.jsp?x=1" still highlights the dashboard.
				if(url.contains(BASE_URL +"/lr/blendedtrainingplan.jsp")) {
					changeBottomButtonColor(Constants.ACTION_MY_LEARNING);
				} else if(url.contains(BASE_URL +"/lr/lrn_catalog.jsp") || url.contains(BASE_URL +"/lr/lrn_categories.jsp")) {
					// Records which catalog page was visited, so the catalog button and
					// LoadActionUrl reopen that same page.
					if(url.contains(BASE_URL + "/lr/lrn_categories.jsp")){
						Utils.setSharedPrefBooleanData(MainActivity.this, Constants.ACTION_IS_CATALOG, false);
					} else {
						Utils.setSharedPrefBooleanData(MainActivity.this, Constants.ACTION_IS_CATALOG, true);
					}
					changeBottomButtonColor(Constants.ACTION_CATALOG);

				} else if(url.contains(BASE_URL +"/lr/lr_home.jsp")) {
					changeBottomButtonColor(Constants.ACTION_DASHBOARD);
				} else {
					// Any other page clears the three section highlights, and mHomeTv keeps its
					// current colour.
					mPlanTv.setTextColor(getResources().getColor(R.color.font_color));
					mCatelogTv.setTextColor(getResources().getColor(R.color.font_color));
					mDashboardTv.setTextColor(getResources().getColor(R.color.font_color));
				}

				String fileName = "";
				// Takes the text after the last dot in the whole URL. ".../courses/a/notes.pdf"
				// gives "pdf", but "notes.pdf?x=1" gives "pdf?x=1", which does not match below.
				int dot = url.lastIndexOf('.');
				if (dot > 0) {
					fileName = url.substring(dot + 1);
				}

				// Office and PDF files under /courses/, and any URL marked open=browser, are
				// stopped here and opened through ACTION_VIEW by whatever app handles them.
				if (url.contains("open=browser") || (url.contains("/courses/") && (fileName.equals("doc") || fileName.equals("docx") || fileName.equals("ppt") || fileName.equals("pptx") || fileName.equals("xls") || fileName.equals("xlsx") || fileName.equals("pdf")))){
					view.stopLoading();
					progressBar.setVisibility(View.GONE);
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} else {
					if(loadIt){
						// A URL containing "null" is treated as broken, and the WebView steps
						// back.
						if(url.contains("null")){
							view.goBack();
						} else if(url.contains("errorCode=SessionTimeOut") || url.equals(BASE_URL +"/index.jsp") || url.contains("overridden=overridden") || url.contains(BASE_URL + "/login/")) {
							Utils.setSharedPrefBooleanData(MainActivity.this, Constants.ACTION_IS_LMS_LOGGED_IN, false);
							Utils.setSharedPrefBooleanData(MainActivity.this, Constants.KEY_IS_URL_LOADED, false);
							LoadActionUrl();
						} else if(url.contains("errorCode=SSOlogout") || url.contains("lr_logout")){
							logOut();
						} else {
							progressBar.setVisibility(View.VISIBLE);
							view.loadUrl(url);
						}
					} else {
						// Leaves loadIt false, so navigations keep going to an outside app until
						// onResume sets it true again.
						loadIt = false;
						view.stopLoading();
						progressBar.setVisibility(View.GONE);
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}
				}
				return true;
			} else {
				progressBar.setVisibility(View.GONE);
				Utils.showOkDialog(MainActivity.this, getResources().getString(R.string.error), getResources().getString(R.string.no_internet));
			}
			// Reached only when there is no network.
			return super.shouldOverrideUrlLoading(view, url);
		}
		@SuppressWarnings("deprecation")
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			super.onReceivedError(view, request, error);
			Utils.showLogsError( "Error", error.toString());
		}
		@Override
		public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
			// A 404 reloads lmsUrl with the progress bar shown. Every other error code stops
			// loading and shows the no-internet dialog, whatever the real cause.
			if(errorCode == 404){
				Utils.showLogsError( "404 error", "");
				view.loadUrl(lmsUrl);
				progressBar.setVisibility(View.VISIBLE);
			} else {
				Utils.showLogsError("Error", description + " " + failingUrl + " " + errorCode);
				progressBar.setVisibility(View.GONE);
				view.stopLoading();
				Utils.showOkDialog(MainActivity.this, getResources().getString(R.string.error), getResources().getString(R.string.no_internet));
			}
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Client for pop-up WebViews made in onCreateWindow. It shares the activity's progress bar and
	 * passes their navigations on to the main WebView.
	 */
	private class NewWindowWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			progressBar.setVisibility(View.VISIBLE);
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			progressBar.setVisibility(View.GONE);
		}
		@JavascriptInterface
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Utils.showLogsError( "TAG", "New Window URL: " +url);
			view.addJavascriptInterface(new IJavascriptHandler(), "ff");
			// open=browser links stop both WebViews and open in an outside app. Any other URL is
			// loaded into the main mWebview, and the default handling then applies to the pop-up.
			if(url.contains("open=browser")){
				view.stopLoading();
				mWebview.stopLoading();
				progressBar.setVisibility(View.GONE);
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return true;
			} else {
				mWebview.loadUrl(url);
			}
			return super.shouldOverrideUrlLoading(view, url);
		}
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			super.onReceivedError(view, request, error);
			Utils.showLogsError( "Error", error.toString());
		}
	}

	/**
	 * Bridge exposed to page script as "ff". Its method is called from JavaScript on a background
	 * thread, so the work is posted to the UI thread, which is where mWebview.getUrl must be
	 * called.
	 */
	public class IJavascriptHandler {
		IJavascriptHandler() {}

		@JavascriptInterface
		public void sendToAndroid(final String Data) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Only the portal's own pages may open URLs outside the app
					String page = mWebview.getUrl();
					if (page == null || !page.startsWith(BASE_URL + "/")) {
						return;
					}
					// The string equal to R.string.logout is only logged. Any other value is
					// parsed as a URI and opened with ACTION_VIEW, and loadIt is cleared first so
					// the next navigation also goes outside.
					if(Data.equals(getResources().getString(R.string.logout))){
						Utils.showLogsError("Logout", "");
					} else {
						Utils.showLogsError("Launch Outside webview", ": " +Data);
						loadIt = false;
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Data)));
					}
				}
			});
		}
	}

	/**
	 * Creates an empty .jpg in the public Pictures directory, named "JPEG_" + yyyyMMdd_HHmmss +
	 * "_" plus a unique part that createTempFile adds. It throws IOException if the file cannot be
	 * made.
	 */
	private File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		return File.createTempFile(imageFileName,  /* prefix */
				".jpg",         /* suffix */
				storageDir      /* directory */
		);
	}

	/**
	 * Answers the pending upload callback. On Lollipop and later, a camera result with no data
	 * Intent returns mCameraPhotoPath, while a pick returns the chosen content URI. A cancel or
	 * missing data returns null, which tells WebView nothing was chosen. The older branch does the
	 * same for mUploadMessage, using mCapturedImageURI.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (requestCode != INPUT_FILE_REQUEST_CODE || mFilePathCallback == null) {
				super.onActivityResult(requestCode, resultCode, intent);
				return;
			}

			Uri[] results = null;

			// Check that the response is a good one
			if (resultCode == RESULT_OK) {
				if (intent == null) {
					// If there is not data, then we may have taken a photo
					if (mCameraPhotoPath != null) {
						results = new Uri[]{Uri.parse(mCameraPhotoPath)};
					}
				} else {
					String dataString = intent.getDataString();
					if (dataString != null) {
						results = new Uri[]{Uri.parse(dataString)};
					}
				}
			}

			// The callback must always be answered, even with null, and then cleared, or WebView
			// opens no further choosers.
			mFilePathCallback.onReceiveValue(results);
			mFilePathCallback = null;
		} else if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT){
			if (requestCode != FILECHOOSER_RESULTCODE || mUploadMessage == null) {
				super.onActivityResult(requestCode, resultCode, intent);
				return;
			}

			if (requestCode == FILECHOOSER_RESULTCODE) {
				if (null == this.mUploadMessage) {
					return;
				}

				Uri result = null;

				try {
					if (resultCode == RESULT_OK) {
						result = intent == null ? mCapturedImageURI : intent.getData();
					}
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), "activity :" + e,
							Toast.LENGTH_LONG).show();
				}

				mUploadMessage.onReceiveValue(result);
				mUploadMessage = null;
			}
		}
	}

	/**
	 * Sets up the main WebView: JavaScript, DOM storage and pop-up windows, with no cache, so each
	 * page is fetched from the network. It also registers the "ff" bridge and picks the layer type
	 * by API level.
	 */
	@JavascriptInterface
	@SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
	private void setWebViewSettings(){
		mWebview.getSettings().setJavaScriptEnabled(true);
		mWebview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		// With multiple windows supported, target=_blank links reach onCreateWindow instead of
		// loading in place.
		mWebview.getSettings().setSupportMultipleWindows(true);
		mWebview.getSettings().setEnableSmoothTransition(true);
		mWebview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		mWebview.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		mWebview.getSettings().setUseWideViewPort(true);
		mWebview.getSettings().setLoadWithOverviewMode(true);
		mWebview.getSettings().setAllowFileAccess(true);
		mWebview.setHorizontalScrollBarEnabled(false);
		mWebview.getSettings().setAllowUniversalAccessFromFileURLs(false);
		mWebview.getSettings().setAllowContentAccess(true);
		mWebview.getSettings().setDatabaseEnabled(true);
		mWebview.getSettings().setLoadsImagesAutomatically(true);
		mWebview.getSettings().setBuiltInZoomControls(true);
		mWebview.getSettings().setSupportZoom(false);
		mWebview.getSettings().setPluginState(WebSettings.PluginState.ON);
		// Clears the stored cache, then turns the app cache off and stops cache use for new loads.
		mWebview.clearCache(true);
		mWebview.getSettings().setAppCacheEnabled(false);
		mWebview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		mWebview.getSettings().setLoadsImagesAutomatically(true);
		
		if(Utils.isTablet(MainActivity.this))
			mWebview.getSettings().setTextSize(WebSettings.TextSize.LARGER);
		
		mWebview.getSettings().setDomStorageEnabled(true);
		mWebview.addJavascriptInterface(new IJavascriptHandler(), "ff");
		// Hardware layers on KitKat and later. From Honeycomb up to just before KitKat, software
		// layers replace the hardware layer set earlier.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			mWebview.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
			mWebview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	/**
	 * Clears every preference, including the login flags and portal URL, and deletes app data. It
	 * then starts ScannerActivity as the root of a new task; CLEAR_TASK with NEW_TASK removes all
	 * current activities.
	 */
	private void logOut() {
		if(!isLogout) {
			isLogout = true;
			Utils.clearAllPreferences(MainActivity.this);
			clearApplicationData();
			Intent intent = new Intent(MainActivity.this, ScannerActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
		}
	}

	private void clearApplicationData() {
		File cacheDirectory = getCacheDir();
		// The cache directory's parent is the app's data directory, and every entry in it except
		// "lib" is deleted.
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
	 * Recurses into directories and deletes plain files. It returns true only if every file
	 * deletion succeeded, and true for null.
	 */
	private boolean deleteFile(File file) {
		boolean deletedAll = true;
		if (file != null) {
			if (file.isDirectory()) {
				String[] children = file.list();
				for (int i = 0; i < children.length; i++) {
					// The recursive call comes before && deletedAll, so every child is still tried
					// after an earlier failure.
					deletedAll = deleteFile(new File(file, children[i])) && deletedAll;
				}
			} else {
				deletedAll = file.delete();
			}
		}
		return deletedAll;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Turns in-app loading back on after returning from an outside viewer started by
		// sendToAndroid.
		loadIt = true;
	}
}
