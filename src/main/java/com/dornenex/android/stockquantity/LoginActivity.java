/*
 * Collects a server address, user id and password, checks them, and runs a background login that
 * posts two requests to a bridge script on that server before opening GetStockActivity.
 * attemptLogin builds the endpoint URL and starts LoginTask only when mLoginTask is null. That
 * field is the only "login in progress" flag, and it is cleared by onPostExecute, onCancelled and
 * the back button. The task reads the activity's credential fields directly, attaches the first
 * reply as site data, and splits the second reply into user extras. showProgress swaps the
 * credential form for the loading panel while the task runs.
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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dornenex.android.lib.HttpRequestManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LoginActivity extends Activity {
	
	/**
	 * Intent extra keys. onCreate reads the username and URL keys from the launching intent, and
	 * LoginTask writes all of them into the intent that starts GetStockActivity, where
	 * EXTRA_USERNAME holds the first field of the server reply rather than the typed id.
	 */
	public static final String EXTRA_USER_INFO = "com.dornenex.android.stockquantity.userinfo";
	public static final String EXTRA_USERNAME = "com.dornenex.android.stockquantity.username";
	public static final String EXTRA_USER_DIVISION = "com.dornenex.android.stockquantity.userdivision";
	public static final String EXTRA_USERID = "com.dornenex.android.stockquantity.userid";
	public static final String EXTRA_URL = "com.dornenex.android.stockquantity.url";
	public static final String EXTRA_URL_ROOT = "com.dornenex.android.stockquantity.urlroot";
	public static final String EXTRA_PASSWORD = "com.dornenex.android.stockquantity.password";
	public static final String EXTRA_USER_SITE_DATA = "com.dornenex.android.stockquantity.usersitedata";
	private Activity _currentActivity;
	
	/**
	 * Non-null exactly while a login is running, so attemptLogin ignores further taps until it is
	 * cleared again.
	 */
	private LoginTask mLoginTask = null;
	/**
	 * Holds the typed address until validation passes, then the full endpoint URL built from
	 * mUrlRoot.
	 */
	private String mUrl = "";
	private String mUrlRoot = "";
	private String mUsername = "";
	private String mPassword = "";
	private EditText mUrlView;
	private EditText mUsernameView;
	private EditText mPasswordView;
	private View mLoginFormView;
	private View mLoginProgressFormView;
	private ImageButton mSubmitButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);	
		_currentActivity = this;
		
		// These values are not put into the edit fields, and attemptLogin overwrites both from the
		// views before any request uses them.
		mUsername = getIntent().getStringExtra(EXTRA_USERNAME);
		mUrl = getIntent().getStringExtra(EXTRA_URL);
		
		mUrlView = (EditText) findViewById(R.id.editTextSettingUrl);
		mUsernameView = (EditText) findViewById(R.id.editTextUsername);
		mPasswordView = (EditText) findViewById(R.id.editTextPassword);
		mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				// Either the layout's custom action id or IME_NULL (as sent for a hardware Enter
				// key) starts the login; returning true consumes the event.
				if(id == R.id.loginKey || id == EditorInfo.IME_NULL) {
					attemptLogin();
					return true;
				}
				return false;
			}
		});
		
		mLoginFormView = findViewById(R.id.LinearLayoutCredential);
		mLoginProgressFormView = findViewById(R.id.LinearLayoutLoading);
		mSubmitButton = (ImageButton) findViewById(R.id.imageButtonSubmit);
		mSubmitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				attemptLogin();
				
			}
		});
		
	}
	
	private void attemptLogin() {
		
		// Ignores submit and Enter while a task is running, so at most one LoginTask exists at a
		// time.
		if(mLoginTask == null) {
			
			mUrlView.setError(null);
			mUsernameView.setError(null);
			mPasswordView.setError(null);
			
			mUrl = mUrlView.getText().toString();
			mUsername = mUsernameView.getText().toString();
			mPassword = mPasswordView.getText().toString();
			
			boolean cancel = false;
			View focusView = null;
			
			// All three checks run, so every empty field shows its error, but the last failing
			// check wins the focus: with all fields empty, the username field is focused.
			if (TextUtils.isEmpty(mUrl)) {
				mUrlView.setError(getString(R.string.error_field_required));
				focusView = mUrlView;
				cancel = true;
			}
			
			if(TextUtils.isEmpty(mPassword)) {
				mPasswordView.setError(getString(R.string.error_field_required));
				focusView = mPasswordView;
				cancel = true;
			} else if (mPassword.length() < 1) {
				mPasswordView.setError(getString(R.string.error_invalid_password));
				focusView = mPasswordView;
				cancel = true;
			}
			
			if(TextUtils.isEmpty(mUsername)) {
				mUsernameView.setError(getString(R.string.error_field_required));
				focusView = mUsernameView;
				cancel = true;
			}
			
			if(cancel) {
				focusView.requestFocus();
			} else {
				mUrlRoot = mUrl.matches("(?i)https?://.*") ? mUrl : "https://" + mUrl;
				mUrl = mUrlRoot + "/ifsbridge/ifs_bridge2.php";
				
				Log.d("stock quantity - Login Process:url", mUrl);
				// The form is hidden before the task starts so the user cannot edit fields that
				// doInBackground is reading.
				showProgress(true);
				mLoginTask = new LoginTask();
				mLoginTask.execute(mUrl);
			}
		}
		
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {
		// On API 13 and later both panels fade in opposite directions, and visibility changes only
		// when each fade ends so the outgoing panel stays laid out until then. Older versions swap
		// visibility at once.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
			mLoginProgressFormView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					mLoginProgressFormView.setVisibility(show ? View.VISIBLE : View.GONE);
				}
			});
			
			mLoginFormView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter(){
				@Override
				public void onAnimationEnd(Animator animation) {
					mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
				}
			});
		} else {
			mLoginProgressFormView.setVisibility(show ? View.VISIBLE : View.GONE);
			mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}
	
	/**
	 * Shows a modal message whose only button dismisses it, and leaves the form as it is.
	 */
	private void errorDialogRaised(String errorTitle, String errorMessage) {
		//1.Instantiate an AlertDialog.Builder with its constructor
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_currentActivity);
		//2.Chain together various setter methods to set the dialog characteristics
		alertDialogBuilder.setTitle(errorTitle);
		alertDialogBuilder.setMessage(errorMessage);
		alertDialogBuilder.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		//3.Get dialog created from AlertDialog.Builder.create()
		AlertDialog alert = alertDialogBuilder.create();
		//4.Show the dialog
		alert.show();
		
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.login, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed() {
		Log.d("SettingActivity:onBackPressed", "1");
		// While a login runs, back cancels it and restores the form instead of offering to quit.
		// cancel(true) interrupts the worker, so a pending sleep ends in InterruptedException.
		// Because mLoginTask is already null when onCancelled runs, that callback skips its own
		// reset, and the form is restored here instead.
		if(mLoginTask != null) {
			Log.d("SettingActivity:onBackPressed", "2. Back Button pressed");
			if(mLoginTask.isCancelled() == false){
				mLoginTask.cancel(true);
			}
			mLoginTask = null;
			showProgress(false);
		} else {
			
			// With no login running, back asks for confirmation, and only Yes finishes the
			// activity.
			Log.d("SettingActivity:onBackPressed", "3. Cancelling?");
			//1. Instantiate an AlertDialog.Builder with its constructor
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_currentActivity);
			//2. Chain together various setter methods to set the dialog characteristics
			alertDialogBuilder.setTitle(R.string.alert_quit_application_title);
			alertDialogBuilder.setMessage(R.string.alert_quit_application_string);
			alertDialogBuilder.setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			alertDialogBuilder.setNegativeButton(R.string.alert_no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			
			//3. Get the AlertDialog created from AlertDialog.Builder.create()
			AlertDialog alert = alertDialogBuilder.create();
			//4. Show the dialog
			alert.show();
		}
	}
	
	/**
	 * Runs both POST requests off the UI thread. _result carries either the server reply or a
	 * readable error message to onPostExecute, and the Boolean is false only for the error levels
	 * mapped in the switch.
	 */
	private class LoginTask extends AsyncTask<String, Void, Boolean> {

		/**
		 * Level values the switch in doInBackground maps to messages. ERROR_NORMAL falls to the
		 * default branch and reports success.
		 */
		private final int ERROR_NORMAL = 0;
		private final int ERROR_NO_NETWORK_CONNECTION = 2;
		private final int ERROR_CANCELLED = 4;
		private final int ERROR_IO = 5;
		private int _error_level = 0;
		private String _url = "";
		private String _result = "";
		private Intent _intent;
		
		@Override
		protected Boolean doInBackground(String... strings) {
			
			_url = strings[0];
			_result = "";
			// The target intent is built here so the first reply can be attached to it before the
			// second request replaces _result.
			_intent = new Intent(_currentActivity,GetStockActivity.class);
			HttpRequestManager hrm = new HttpRequestManager();
			try {
				Thread.sleep(10);
				Log.d("stock quantity - Login Process:info", "Checking connection availability");
				// Without a connection no request is sent and the task reports the connectivity
				// error.
				if(hrm.isConnectionAvailable(getApplicationContext())) {
					Log.d("stock quantity - Login Process:info", "Connection available.");
					List<NameValuePair> postData = new ArrayList<NameValuePair>(4);
					postData.add(new BasicNameValuePair("ID",mUsername));
					postData.add(new BasicNameValuePair("KEY",mPassword));
					postData.add(new BasicNameValuePair("TYPE","QUERY"));
					// quotes in the user id are doubled so they stay inside the SQL string literal
					postData.add(new BasicNameValuePair("SQL","SELECT CONTRACT, {AO}.SITE_API.Get_Description(CONTRACT), USER_SITE_TYPE_DB FROM {AO}.USER_ALLOWED_SITE WHERE USERID = '" + mUsername.toUpperCase(Locale.ROOT).replace("'", "''") + "'"));
					Log.d("stock quantity - Login Process","Process request, credentials");
					_result = hrm.doPostData(_url, postData);
					Log.d("stock quantity - Login Process", _result);
					
					// If the first reply carries the ~ERROR marker, the second request is skipped
					// and that reply stays in _result for onPostExecute to classify. Otherwise the
					// reply is stored as site data and the second request's reply replaces it.
					if(_result.contains("~ERROR")) {}
					else {
						_intent.putExtra(EXTRA_USER_SITE_DATA, _result);
						postData = new ArrayList<NameValuePair>(5);
						postData.add(new BasicNameValuePair("ID",mUsername));
						postData.add(new BasicNameValuePair("KEY",mPassword));
						postData.add(new BasicNameValuePair("TYPE","EXECUTE_QUERY"));
						postData.add(new BasicNameValuePair("METHOD","{AO}.nt_kanban_query_util_api.execute_query({INFO},'USER_INFO',{ATTR})"));
						postData.add(new BasicNameValuePair("ATTR",""));
						Log.d("stock quantity - Login Process","Process request, Get Site");
						_result = hrm.doPostData(_url, postData);
						Log.d("stock quantity - Login Process:info", _result);
					}
					// Reached even when a reply holds an error marker. Such replies are sorted out
					// in onPostExecute by their text, not by this level.
					_error_level = ERROR_NORMAL;
					
				} else {
					Log.d("stock quantity - Login Process - ","Error - Internet Connection unavailable.");
					_error_level = ERROR_NO_NETWORK_CONNECTION;
				}
				
			} catch (InterruptedException e){
				_error_level = ERROR_CANCELLED;
				Log.d("stock quantity - Login Process -","Process interrupted.");
			}
			
			// Example: with no connection the level is 2, so this returns false and onPostExecute
			// shows the connectivity sentence in a dialog.
			boolean result = true;
			switch (_error_level){
				case ERROR_CANCELLED:
					result = false;
					_result = "Login Process interrupted or cancelled.";
					break;
				case ERROR_NO_NETWORK_CONNECTION:
					result = false;
					_result = "Cannot connect to server, internet connection unavailable. Please check your internet connection (WiFi / Mobile Data).";
					break;
				case ERROR_IO:
					result = false;
					_result = "Error on I/O Process.";
					break;
				default:
					result = true;
					break;
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// Cleared first so a new attempt is possible once the form is shown again.
			mLoginTask = null;
			showProgress(false);
			if (success) {
				
				// Html.fromHtml drops tags and decodes entities, for example "&amp;" becomes "&",
				// before the reply is parsed.
				_result = Html.fromHtml(_result).toString();
				Log.d("SettingActivity : onPostExecute",_result);
				// A reply longer than five characters with no ~ERROR marker counts as user info.
				// For example, "NAME{US}INFO{US}DIV{RS}" becomes "NAME;INFO;DIV" and splits into
				// three fields. The -1 limit keeps trailing empty fields, and absent positions
				// default to an empty string.
				if (_result.length() > 5 && !_result.contains("~ERROR")){
					
					// {US} separates the user info fields, {RS} ends the record
					String userInfo = _result.replace("{US}", ";");
					Log.d("SettingActivity : onPostExecute:replace1", userInfo);
					userInfo = userInfo.replace("{RS}", "");
					Log.d("SettingActivity : onPostExecute:replace2", userInfo);
					String[] infos = userInfo.split(";", -1);
					for(int i=0;i<infos.length;i++) {
						Log.d("SettingActivity : onPostExecute:split"+i, infos[i]);
					}
					_intent.putExtra(EXTRA_USERID, mUsername);
					_intent.putExtra(EXTRA_URL, mUrl);
					_intent.putExtra(EXTRA_URL_ROOT, mUrlRoot);
					_intent.putExtra(EXTRA_PASSWORD, mPassword);
					_intent.putExtra(EXTRA_USERNAME, infos[0]);
					_intent.putExtra(EXTRA_USER_INFO, infos.length > 1 ? infos[1] : "");
					_intent.putExtra(EXTRA_USER_DIVISION, infos.length > 2 ? infos[2] : "");
					
					LoginActivity.this.startActivity(_intent);
				} else if (_result.contains("{404}")) {
					mUrlView.setError(getString(R.string.error_server_not_found));
					mUrlView.requestFocus();
				} else if (_result.contains("{403}")) {
					mPasswordView.setError(getString(R.string.error_incorrect_password));
					mPasswordView.requestFocus();
				}  else if (_result.contains("{408}")) {
					mUrlView.setError(getString(R.string.error_time_out));
				} else if (_result.contains("{999}")) {
					mUrlView.setError(getString(R.string.error_IO_Exception));
				} else {
					String errTitle = getString(R.string.alert_title_error);
					errorDialogRaised(errTitle, _result);
				}
				
				showProgress(false);
			} else {
				Log.d("SettingActivity : OnPostExecute!",_result);
				String errTitle = getString(R.string.alert_title_error);
				errorDialogRaised(errTitle, _result);
				showProgress(false);
			}
		}
		
		@Override
		protected void onCancelled() {
			// Resets the UI only if this task is still the current one, so a cancel that the back
			// button already handled does not reset it a second time.
			if(mLoginTask == this) {
				mLoginTask = null;
				showProgress(false);
			}
		}
	}
}
