/*
 * Lets the user edit the server root url and credentials, then fetch the list of sites that user
 * may use and pick one. The site button validates the form, copies it into the setting fields and
 * starts SiteTask, which posts a query to the bridge script off the UI thread while showProgress
 * swaps the form for a loading panel. On a usable reply, the site data goes to SiteActivity, and
 * its pick comes back through onActivityResult. Every call to finish() returns the current
 * settings to the caller with RESULT_OK.
 */
package com.dornenex.android.stockquantity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dornenex.android.lib.HttpRequestManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * A setting screen for the server url, the user credentials and the selected site.
 */
public class SettingActivity extends Activity {
		/* UI Related */
		private EditText mEditTextSettingUrl;
		private EditText mEditTextSettingUsername;
		private EditText mEditTextSettingPassword;
		private TextView mTextViewSettingSelectSite;
		private ImageButton mImageButtonSettingSelectSite;
		private RelativeLayout mRelativeLayoutSettingSelectSite;
		private LinearLayout mLinearLayoutSettingUrl;
		private LinearLayout mLinearLayoutSettingCredentials;
		/**
		 * Loading panel that showProgress fades in while SiteTask runs and the three form sections
		 * above it are faded out.
		 */
		private LinearLayout mLinearLayoutLoading;
		
		/* Setting Variables */
		private String mUrl;
		/**
		 * These start from the launching intent and take the form contents only after doSiteAction
		 * passes validation; they are what SiteTask posts and what finish() returns.
		 */
		private String mUsername;
		private String mPassword;
		/**
		 * The selected site changes only in onActivityResult, after SiteActivity returns a pick.
		 */
		private String mSelectedSiteName;
		private String mSelectedSiteId;
		
		/* Task Variables */
		private SiteTask mSiteTask = null;
		/**
		 * Outer activity kept for SiteTask, which uses it as the context for the connectivity
		 * check and the error dialog.
		 */
		private Activity _currentActivity;
		
		/**
		 * Passed to startActivityForResult for SiteActivity and checked in onActivityResult to
		 * recognise that reply.
		 */
		private static final int REQUEST_CODE = 0; // The request code
					
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_setting);			
			
			_currentActivity = this;
			Intent i = getIntent();
			mUsername = i.getStringExtra(GetStockActivity.EXTRA_USERID);
			mPassword = i.getStringExtra(GetStockActivity.EXTRA_PASSWORD);
			mUrl = i.getStringExtra(GetStockActivity.EXTRA_URL);
			mSelectedSiteId = i.getStringExtra(GetStockActivity.EXTRA_SELECTED_SITE_ID);
			mSelectedSiteName = i.getStringExtra(GetStockActivity.EXTRA_SELECTED_SITE_NAME);
			Log.d("GetStockActivity - CredentialActivity","::" + 
				mUsername + "::" + mUrl + "::" + mSelectedSiteId + "::" + mSelectedSiteName);
			
			mEditTextSettingUrl = (EditText)findViewById(R.id.editTextSettingUrl);
			mEditTextSettingUsername = (EditText)findViewById(R.id.editTextSettingUsername);
			mEditTextSettingPassword = (EditText)findViewById(R.id.editTextSettingPassword);

			mTextViewSettingSelectSite = (TextView)findViewById(R.id.textViewSettingSelectSite);
						
			mImageButtonSettingSelectSite = (ImageButton)findViewById(R.id.imageButtonSettingSelectSite);
			
			mRelativeLayoutSettingSelectSite = (RelativeLayout)findViewById(R.id.RelativeLayoutSettingSelectSite);
			mLinearLayoutSettingUrl = (LinearLayout)findViewById(R.id.LinearLayoutSettingRootUrl);
			mLinearLayoutSettingCredentials = (LinearLayout)findViewById(R.id.LinearLayoutSettingCredentials);
			
			mLinearLayoutLoading = (LinearLayout)findViewById(R.id.LinearLayoutLoading);
			
			// The site button is the only trigger for validation and the server round trip.
			mImageButtonSettingSelectSite.setOnClickListener(new View.OnClickListener() {
				  @Override
				  public void onClick(View arg0) {
					  doSiteAction();
				  }
			 });
			
			mEditTextSettingUrl.setText(mUrl);
			mEditTextSettingUsername.setText(mUsername);
			mEditTextSettingPassword.setText(mPassword);
			// Shown as three spaces, the id, a space and the name, so id "S1" with name "Main"
			// reads "   S1 Main".
			mTextViewSettingSelectSite.setText("   " + mSelectedSiteId + " " + mSelectedSiteName);
			
		}
			
		/**
		 * Click Button Site Action
		 */
		private void doSiteAction() {
			
			// Ignores clicks while a task is running; onPostExecute and onCancelled set this back
			// to null.
			if (mSiteTask != null) {
				return;
			}
			
			// Reset errors.
			mEditTextSettingUrl.setError(null);
			mEditTextSettingUsername.setError(null);
			mEditTextSettingPassword.setError(null);
			
			// Checks run in the order url, password, username, and each failing check overwrites
			// focusView, so with several empty fields the username field gets focus.
			boolean cancel = false;
			View focusView = null;
			
			// Check for a valid url address.
			if (TextUtils.isEmpty(mEditTextSettingUrl.getText())) {
				mEditTextSettingUrl.setError(getString(R.string.error_field_required));
				focusView = mEditTextSettingUrl;
				cancel = true;
			}
					
			// Check for a valid password, if the user entered one.
			if (TextUtils.isEmpty(mEditTextSettingPassword.getText())) {
				mEditTextSettingPassword.setError(getString(R.string.error_field_required));
				focusView = mEditTextSettingPassword;
				cancel = true;
			} else if (mEditTextSettingPassword.length() < 1) {
				mEditTextSettingPassword.setError(getString(R.string.error_invalid_password));
				focusView = mEditTextSettingPassword;
				cancel = true;
			}

			// Check for a valid username.
			if (TextUtils.isEmpty(mEditTextSettingUsername.getText())) {
				mEditTextSettingUsername.setError(getString(R.string.error_field_required));
				focusView = mEditTextSettingUsername;
				cancel = true;
			}
	
			if (cancel) {
				// There was an error; don't attempt site.
				// and focus the first form field with an error.
				focusView.requestFocus();
			} else {
				// Keep the entered root url; the bridge url is built from it
				String postReceiverUrl = mEditTextSettingUrl.getText().toString();
				
				// Only from this point does the form become the settings used by the task and by
				// finish().
				if(postReceiverUrl.compareTo(mUrl) != 0){
					 mUrl = postReceiverUrl;
				}
				
				if(mEditTextSettingUsername.getText().toString().compareTo(mUsername) != 0){
					mUsername = mEditTextSettingUsername.getText().toString();
				}
				
				if(mEditTextSettingPassword.getText().toString().compareTo(mPassword) != 0){
					mPassword = mEditTextSettingPassword.getText().toString();
				}
				
				mSiteTask = new SiteTask();
				// The bridge script path is appended to the root url, so a root of "base" posts to
				// "base/ifsbridge/ifs_bridge2.php".
				mSiteTask.execute(mUrl + "/ifsbridge/ifs_bridge2.php");
				// Both this call and onPostExecute run on the UI thread, so the progress UI is
				// always shown before the task's result is handled.
				showProgress(true);
			}
		}
				
		/**
		 * Shows the progress UI and hides the setting form.
		 */
		@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
		private void showProgress(final boolean show) {

			// On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
			// for very easy animations. If available, use these APIs to fade-in
			// the progress spinner.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				// The platform short animation time is used as the fade duration for all four
				// views.
				int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
								
				// The view is made visible before fading so the fade-out can be seen; its final
				// visibility is set when the animation ends.
				mRelativeLayoutSettingSelectSite.setVisibility(View.VISIBLE);
				mRelativeLayoutSettingSelectSite.animate().setDuration(shortAnimTime);
				mRelativeLayoutSettingSelectSite.animate().alpha(show ? 0 : 1);
				// animate() returns the same animator for this view, so these calls set up one
				// fade, and setListener replaces any earlier listener. The end callback sets GONE
				// when hiding, so the faded view no longer takes space.
				mRelativeLayoutSettingSelectSite.animate()
						.setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								mRelativeLayoutSettingSelectSite.setVisibility(show ? View.GONE : View.VISIBLE);
							}
						});
				
				mLinearLayoutSettingUrl.setVisibility(View.VISIBLE);
				mLinearLayoutSettingUrl.animate().setDuration(shortAnimTime);
				mLinearLayoutSettingUrl.animate().alpha(show ? 0 : 1);
				mLinearLayoutSettingUrl.animate()
						.setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								mLinearLayoutSettingUrl.setVisibility(show ? View.GONE : View.VISIBLE);
							}
						});
				
				mLinearLayoutSettingCredentials.setVisibility(View.VISIBLE);
				mLinearLayoutSettingCredentials.animate().setDuration(shortAnimTime);
				mLinearLayoutSettingCredentials.animate().alpha(show ? 0 : 1);
				mLinearLayoutSettingCredentials.animate()
						.setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								mLinearLayoutSettingCredentials.setVisibility(show ? View.GONE : View.VISIBLE);
							}
						});
				
				// The loading panel moves opposite to the form sections, fading in when show is
				// true and out when it is false.
				mLinearLayoutLoading.setVisibility(View.VISIBLE);
				mLinearLayoutLoading.animate().setDuration(shortAnimTime);
				mLinearLayoutLoading.animate().alpha(show ? 1 : 0);
				mLinearLayoutLoading.animate()
						.setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								mLinearLayoutLoading.setVisibility(show ? View.VISIBLE : View.GONE);
							}
						});
			} else {
				// The ViewPropertyAnimator APIs are not available, so simply show
				// and hide the relevant UI components.
				mLinearLayoutLoading.setVisibility(show ? View.VISIBLE : View.GONE);
				// Older devices get the same end state as the animated path, just without the
				// fade.
				mLinearLayoutSettingUrl.setVisibility(show ? View.GONE : View.VISIBLE);
				mLinearLayoutSettingCredentials.setVisibility(show ? View.GONE : View.VISIBLE);
				mRelativeLayoutSettingSelectSite.setVisibility(show ? View.GONE : View.VISIBLE);
			
			}
		}

		/**
		 * Shows a modal alert with the given title and text; its OK button only closes it.
		 */
		protected void errorDialogRaised(String pErrorTitle, String pErrorMessage) {
			
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_currentActivity);
			
			// set title
			alertDialogBuilder.setTitle(pErrorTitle);

			// set dialog message
			alertDialogBuilder
				.setMessage(pErrorMessage)
				.setPositiveButton(R.string.alert_ok,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						// if this button is clicked, just close
						// the dialog box and do nothing
						dialog.cancel();
					}
				});
			
			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();
			
			// show it
			alertDialog.show();
		}
		
		/**
		 * Back navigation also goes through finish(), so every exit hands back RESULT_OK with the
		 * last applied values. Text typed without pressing the site button afterwards is not
		 * included.
		 */
		@Override
		public void finish() {
			
			// Prepare data intent 
		    Intent data = new Intent();
		    data.putExtra(GetStockActivity.EXTRA_USERID,mUsername);
		    data.putExtra(GetStockActivity.EXTRA_URL,mUrl);
		    data.putExtra(GetStockActivity.EXTRA_PASSWORD,mPassword);
		    data.putExtra(GetStockActivity.EXTRA_SELECTED_SITE_ID,mSelectedSiteId);
		    data.putExtra(GetStockActivity.EXTRA_SELECTED_SITE_NAME,mSelectedSiteName);
		    
		    // Activity finished ok, return the data
		    setResult(RESULT_OK, data);
		    Log.d("SettingActivity - onFinish",mUsername + ";" + mUrl + ";" + mSelectedSiteId + ";" + mSelectedSiteName);
			super.finish();
		}
		
		/**
		 * public method to retrieving data when an activity exits and returns a result at the StartActivityForResult() 
		 */
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
		  // Only the SiteActivity request is handled; any other result code leaves the current
		  // site unchanged.
		  if (requestCode == REQUEST_CODE) {
		    if (resultCode == RESULT_OK) {
		      // The user picked a site.
		      mSelectedSiteId = data.getStringExtra(SiteActivity.EXTRA_SELECTED_SITE_ID);
		      mSelectedSiteName = data.getStringExtra(SiteActivity.EXTRA_SELECTED_SITE_NAME);
		      mTextViewSettingSelectSite.setText("   " + mSelectedSiteId + " " + mSelectedSiteName);
		    }
		  }
		}
		
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			// Inflate the menu; this adds items to the action bar if it is present.
			getMenuInflater().inflate(R.menu.setting, menu);
			return true;
		}

		/**
		 * Represents an asynchronous site process, the user sign in with 2 variable:
		 * - username variable
		 * - password variable
		 */
		private class SiteTask extends AsyncTask<String, Void, Boolean> {
			
			// Error type
	    	private final int ERROR_NORMAL = 0;
	    	/**
	    	 * _error_level holds one of these codes; doInBackground maps it to a user message and
	    	 * a success flag.
	    	 */
	    	private final int ERROR_NO_NETWORK_CONNECTION = 2;
	    	private final int ERROR_CANCELLED = 4;
	    	private final int ERROR_IO = 5;
	    	
	    	// Internal variables;
	    	private int _error_level = 0;
	    	private String _url = "";
	    	private String _result = "";
	    	private Intent _intent;
					
			@Override
			protected Boolean doInBackground(String... params) {
				
				// params[0] is the bridge url built in doSiteAction.
				_url = params[0];
				_result = "";
				
				HttpRequestManager oReq = new HttpRequestManager();

				try {
					// Simulate network access.
					Thread.sleep(10);
					
					// Check active connection to internet.
					if (oReq.isConnectionAvailable(_currentActivity)) {
						
						// Four form fields are posted: the user id, the password, the request
						// type, and the SQL text to run.
						List<NameValuePair> paramData = new ArrayList<NameValuePair>(4);
						paramData.add(new BasicNameValuePair("ID", mUsername));
						paramData.add(new BasicNameValuePair("KEY", mPassword));
						paramData.add(new BasicNameValuePair("TYPE","QUERY"));
						// Selects each allowed site with its description and type for the user.
						// The username is upper-cased with Locale.ROOT so the case mapping does
						// not depend on the device locale, and its single quotes are doubled so it
						// stays one SQL string literal.
						paramData.add(new BasicNameValuePair("SQL", "SELECT" 
							+ " CONTRACT, {AO}.SITE_API.Get_Description(CONTRACT), USER_SITE_TYPE_DB"
                            + " FROM {AO}.USER_ALLOWED_SITE"
                            + " WHERE USERID = '" + mUsername.toUpperCase(Locale.ROOT).replace("'", "''") + "'"));
						// The reply text is kept in _result for onPostExecute, which decides
						// whether it is site data or an error.
						_result = oReq.doPostData(_url, paramData);
						Log.d("stock quantity - Site Process", _result);

						_error_level = ERROR_NORMAL;
					} else {
						Log.d("stock quantity - Site Process - ", "Error - Internet Connection unavailable.");
						_error_level = ERROR_NO_NETWORK_CONNECTION;					
					}
					
					
				} catch (InterruptedException e) {
					// An interrupt during the sleep skips the request and reports a cancelled
					// process.
					_error_level = ERROR_CANCELLED;
					Log.d("stock quantity - Site Process -", "Process interrupted.");
				}
					
				boolean loginSuccess = false;
				// For the failure codes the server text is replaced by a readable message, which
				// onPostExecute shows in a dialog when the flag is false.
				switch (_error_level) {
				
				case ERROR_NORMAL:
					
					loginSuccess = true;
					break;
					
				case ERROR_NO_NETWORK_CONNECTION:
					_result = "Cannot connect to server, internet connection unavailable. Please check your internet connection (WiFi / Mobile Data).";
	    			loginSuccess = false;
	    			break;
	    			
				case ERROR_CANCELLED:
					_result = "Login Process interrupted or cancelled.";
					loginSuccess = false;
					break;
					
				case ERROR_IO:
	    			_result = "Error on I/O Process.";
	    			loginSuccess = false;
	    			break;
	    			
	    		// Any unlisted code is treated as success.
	    		default:
	    			loginSuccess = true;
					break;
	    		}
				
				return loginSuccess;
			}

			@Override
			protected void onPostExecute(final Boolean success) {
				// Clears the running task first so the site button works again, whatever the
				// outcome.
				mSiteTask = null;
				showProgress(false);

				// check error first
				if (success) {
				
	    			// Turns HTML markup and entities in the reply into plain text before the
	    			// content tests below.
	    			_result = Html.fromHtml(_result).toString();
	    			Log.d("SettingActivity : onPostExecute", _result);
	    			// A reply longer than five characters without the "~ERROR" marker counts as
	    			// site data. For example, an empty reply goes to the error branch and falls
	    			// through to the dialog.
	    			if (_result.length() > 5 && !_result.contains("~ERROR") ) {
	    				
	    				// activity call
	    				Log.d("SettingActivity : onPostExecute:", _result);
	    				_intent = new Intent(getApplicationContext(), SiteActivity.class);
	                    _intent.putExtra(SiteActivity.EXTRA_SITE_DATA, _result);
	                    // The pick returns through onActivityResult under REQUEST_CODE.
	                    startActivityForResult(_intent,REQUEST_CODE);

	                } else {
	                	// Markers in the reply are matched in this order and mapped to an error on
	                	// the url or password field; the first match wins.
	                	if (_result.contains("{404}")) {
	                		mEditTextSettingUrl.setError(getString(R.string.error_server_not_found));
	                		mEditTextSettingUrl.requestFocus();
	                	} else if (_result.contains("{403}")) {
	                		mEditTextSettingPassword.setError(getString(R.string.error_incorrect_password));
	                		mEditTextSettingPassword.requestFocus();
	                	}  else if (_result.contains("{408}")) {
	                		mEditTextSettingUrl.setError(getString(R.string.error_time_out));
	                	} else if (_result.contains("{999}")) {
	                		mEditTextSettingUrl.setError(getString(R.string.error_IO_Exception));
	                	} else {
	                		// A reply with none of the markers is shown unchanged in an error
	                		// dialog.
	                		errorDialogRaised(getString(R.string.alert_title_error),_result);
	                		
	                	}
	                	showProgress(false);
	                }
				} else {
					Log.d("SettingActivity : OnPostExecute!", _result);
					// Here _result holds the message set for the failure code in doInBackground.
					errorDialogRaised(getString(R.string.alert_title_error), _result);
					showProgress(false);
				}
			}

			@Override
			protected void onCancelled() {
				// Cancellation resets the same state as a finished task, so the form becomes
				// usable again.
				mSiteTask = null;
				showProgress(false);
			}
		}
	
}
