/*
 * Lets a logged-in user look up stock for one barcode at one site. onCreate reads the credentials,
 * the server URL and encoded site data from the start intent, picks the default site and wires the
 * scan and query buttons. The barcode is typed, or comes back from an external scanner through
 * onActivityResult, and the settings screen can replace the credentials and site the same way.
 * StockInformationTask runs the query off the main thread by posting SQL to mUrl. Its reply opens
 * the result screen or an error dialog, and mStockInfoTask keeps more than one query from running
 * at a time.
 */
package com.dornenex.android.stockquantity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.dornenex.android.lib.HttpRequestManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Activity that looks up the stock quantity of a scanned or typed barcode
 * at the selected site and then shows the result.
 *
 */

public class GetStockActivity extends Activity {
	
	// UI references.
	private EditText mEditTextBarcodeID;
	private ImageButton mImageButtonScanBarcode, mImageButtonGetStockInfo;
	/**
	 * Loading indicator that showProgress cross-fades against the query button.
	 */
	private View mLinearLayoutLoading;
	private TextView mTextViewSelectedSite;
		
	// Members variables.
	private String mUrl, mPassword, mUserid, mSelectedSiteId, mSelectedSiteName, mBarcodeId, mUrlRoot, mSiteData, mResult;
	private Context mThisContext;
	/**
	 * Non-null while a query is running. doStockQuantityRequest starts a task only when this is
	 * null, and onPostExecute and onCancelled set it back to null.
	 */
	private StockInformationTask mStockInfoTask = null;
	
	/**
	 * Same object as mThisContext, held as an Activity so the error dialog builder gets an
	 * activity context.
	 */
	private Activity _currentActivity;

	/**
	 * Keys for the extras sent to the settings screen and read back from its result intent in
	 * onActivityResult.
	 */
	public static final String EXTRA_URL = "com.dornenex.android.stockquantity.getstockactivity.url";
	public static final String EXTRA_URL_ROOT = "com.dornenex.android.stockquantity.getstockactivity.url";
	public static final String EXTRA_USERID = "com.dornenex.android.stockquantity.getstockactivity.userid";
	public static final String EXTRA_PASSWORD = "com.dornenex.android.stockquantity.getstockactivity.password";
	public static final String EXTRA_SITE_DATA = "com.dornenex.android.stockquantity.getstockactivity.sitedata";
	public static final String EXTRA_SELECTED_SITE_ID = "com.dornenex.android.stockquantity.getstockactivity.selectedsiteid";
	public static final String EXTRA_SELECTED_SITE_NAME = "com.dornenex.android.stockquantity.getstockactivity.selectedsitename";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_get_stock);
		
		_currentActivity = this;
		mThisContext = this;
		mImageButtonScanBarcode =(ImageButton)findViewById(R.id.imageButtonSettingSelectSite);
		mEditTextBarcodeID = (EditText)findViewById(R.id.editTextBarcodeID);
		mImageButtonGetStockInfo = (ImageButton)findViewById(R.id.imageButtonGetStockInfo);
		mTextViewSelectedSite = (TextView)findViewById(R.id.textViewSettingRootUrl);
		mLinearLayoutLoading = findViewById(R.id.LinearLayoutLoading);
		
		Intent intent = getIntent();
		mUserid = intent.getStringExtra(LoginActivity.EXTRA_USERID);
		mPassword = intent.getStringExtra(LoginActivity.EXTRA_PASSWORD);
		mUrl = intent.getStringExtra(LoginActivity.EXTRA_URL);
		mUrlRoot = intent.getStringExtra(LoginActivity.EXTRA_URL_ROOT);
		mSiteData = intent.getStringExtra(LoginActivity.EXTRA_USER_SITE_DATA);
		
		
		// Site data holds records split by {RS}, with fields split by {US}: id, name, and a
		// marker. Each record must have at least three fields, or temp[2] throws.
		if (mSiteData.length() > 0)
		{
			// Example: "10{US}Main{US}DEFAULT SITE{RS}20{US}North{US}X" becomes "10;Main;DEFAULT
			// SITE#20;North;X", which gives two records and selects site 10, Main.
			String[] siteDatas = mSiteData.replace("{US}", ";").replace("{RS}", "#").split("#");
			String[][] splitSiteData = new String[siteDatas.length][3];
			for(int i = 0; i < siteDatas.length; i++) {
			    	Log.d("StockQuantity - OnCreate", "siteDatas[" + i + "] = " + siteDatas[i]);
			    	String []temp = siteDatas[i].split(";");
			    	splitSiteData[i][0] = temp[0];
			    	splitSiteData[i][1] = temp[1];
			    	splitSiteData[i][2] = temp[2];
			    	
			    	// If several records carry the marker, the last one wins. If none do,
			    	// mSelectedSiteId and mSelectedSiteName stay null.
			    	if (splitSiteData[i][2].compareTo("DEFAULT SITE") == 0)
			    	{
			    		mSelectedSiteId = splitSiteData[i][0];
			    		mSelectedSiteName = splitSiteData[i][1];
			    	}
			    }
			Log.d("StockQuantity - OnCreate", "splitData = " + splitSiteData.toString());
			Log.d("StockQuantity - OnCreate", "SiteNumber = " + mSelectedSiteId);
			Log.d("StockQuantity - OnCreate", "SiteName = " + mSelectedSiteName);
			mTextViewSelectedSite.setText(getString(R.string.text_selected_site) + " " + mSelectedSiteId + " - " + mSelectedSiteName);
		}
		else
		{
			// "-1" marks that no site is selected, and it is the value the query then sends as the
			// site.
			mSelectedSiteId = "-1";
			mTextViewSelectedSite.setText(getString(R.string.text_selected_site) + " Not Selected");
		}
		
		mImageButtonScanBarcode.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					doScan();
				}
			});
		
		mImageButtonGetStockInfo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doStockQuantityRequest();
			}
		});
	
	}
	
	
	//Scanning
	private void doScan()
	{
	    // Starts the external scanner through its public intent action. Request code 0 routes the
	    // scanned text back to onActivityResult.
	    Intent intent = new Intent("com.google.zxing.client.android.SCAN");
	    intent.putExtra("SCAN_FORMAT", BarcodeFormat.CODE_39);
	    startActivityForResult(intent, 0);
	}
	
	private void goToAboutActivity()
	{
		Intent aboutActivity = new Intent(mThisContext, AboutActivity.class);
		startActivity(aboutActivity);
	}
	
	private void goToCredentialActivity()
	{
		Log.d("GetStockActivity - goToCredentialActivity", "1");
		// Request code 1 sends the settings screen's returned credentials and site to case 1 of
		// onActivityResult.
		Intent credentialActivityIntent = new Intent(mThisContext, SettingActivity.class);
		credentialActivityIntent.putExtra(EXTRA_USERID, mUserid);
		credentialActivityIntent.putExtra(EXTRA_URL, mUrlRoot);
		credentialActivityIntent.putExtra(EXTRA_PASSWORD, mPassword);
		credentialActivityIntent.putExtra(EXTRA_SELECTED_SITE_ID, mSelectedSiteId);
		credentialActivityIntent.putExtra(EXTRA_SELECTED_SITE_NAME, mSelectedSiteName);
		Log.d("GetStockActivity - goToCredentialActivity", "::" + mUserid + "::" + mUrl + "::" + mSelectedSiteId + "::" + mSelectedSiteName);
		startActivityForResult(credentialActivityIntent, 1);
	}
	
	private void goToResultActivity(String dataResult)
	{
		// Only the reply body, with the ~OK{RS} prefix already removed, is passed to the result
		// screen.
		Intent resultActivityIntent = new Intent(getApplicationContext(), StockResultActivity.class);
		resultActivityIntent.putExtra(StockResultActivity.EXTRA_SITE_DATA, dataResult);
		startActivity(resultActivityIntent);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		Log.d("GetStockActivity - onActivityResult", "requestCode =" + requestCode + " resultCode = " + resultCode) ;
	    switch (requestCode)
	    {
	    	// Scanner result: the scanned text replaces the barcode field, and the user still has
	    	// to press the query button.
	    	case 0:
	    		if (resultCode == RESULT_OK)
	    		{
	    			String contents = intent.getStringExtra("SCAN_RESULT");
	    			mEditTextBarcodeID.setText(contents);
	    		}
	    		break;
	    	case 1:
	    		// Cancel is handled the same as OK, so any values the settings screen put in its
	    		// result intent are applied. mUrl is rebuilt from the returned root, so root R
	    		// gives R/ifsbridge/ifs_bridge2.php.
	    		if ((resultCode == RESULT_OK) || (resultCode == RESULT_CANCELED))
	    		{
	    			mUserid = intent.getStringExtra(EXTRA_USERID);
	    			mPassword = intent.getStringExtra(EXTRA_PASSWORD);
	    			mUrlRoot  = intent.getStringExtra(EXTRA_URL);
	    			mUrl = mUrlRoot + "/ifsbridge/ifs_bridge2.php";
	    			intent.putExtra(EXTRA_URL, mUrl);
	    			mSelectedSiteId = intent.getStringExtra(EXTRA_SELECTED_SITE_ID);
	    			mSelectedSiteName = intent.getStringExtra(EXTRA_SELECTED_SITE_NAME);
	    			mTextViewSelectedSite.setText(getString(R.string.text_selected_site) + " " + mSelectedSiteId + " - " + mSelectedSiteName);
	    			Log.d("GetStockActivity - onActivityResult", mUserid + ";" + mUrl + ";" + mSelectedSiteId + ";" + mSelectedSiteName);
	    			
	    			Toast.makeText(this, "Credential settings are saved", Toast.LENGTH_SHORT).show();
	    				
	    		}
	    		break;
	    }
    }
	
	// Method to show loading view and fading out button.
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show)
	{
		// On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow for very easy 
		// animations.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
		{	
			// Cross-fade: both views are made visible first so the fade can be seen. Each
			// onAnimationEnd then sets the final visibility so the hidden view leaves the layout
			// and takes no taps.
			int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
			mImageButtonGetStockInfo.setVisibility(View.VISIBLE);
			mImageButtonGetStockInfo.animate().setDuration(shortAnimTime);
			mImageButtonGetStockInfo.animate().alpha(show ? 0 : 1);
			mImageButtonGetStockInfo.animate().setListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd(Animator animation)
				{
					mImageButtonGetStockInfo.setVisibility(show ? View.GONE : View.VISIBLE);
				}
			});
		
			mLinearLayoutLoading.setVisibility(View.VISIBLE);
			mLinearLayoutLoading.animate().setDuration(shortAnimTime);
			mLinearLayoutLoading.animate().alpha(show ? 1	: 0);
			mLinearLayoutLoading.animate().setListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd(Animator animation)
				{
					mLinearLayoutLoading.setVisibility(show ? View.VISIBLE	: View.GONE);
				}
			});
		} else
		{
			// Devices without ViewPropertyAnimator switch the two views at once, with no fade.
			mLinearLayoutLoading.setVisibility(show ? View.VISIBLE	: View.GONE);
			mImageButtonGetStockInfo.setVisibility(show ? View.GONE : View.VISIBLE);
		}
		
		
	}
	
	// Method to request the stock quantity for the entered barcode.
	private void doStockQuantityRequest()
	{
		// Store values at the time of the request.
		mBarcodeId = mEditTextBarcodeID.getText().toString();

		// Check for a valid Barcode Id.
		if (TextUtils.isEmpty(mBarcodeId))
		{
			// An empty barcode shows an error on the field and sends no request.
			mEditTextBarcodeID.setError(getString(R.string.error_field_required));
		} else if (mStockInfoTask == null)
		{
			mStockInfoTask = new StockInformationTask();
			mStockInfoTask.execute(mBarcodeId);

			showProgress(true);
		}
		
		
	}
	
	private class StockInformationTask extends AsyncTask<String, Void, String> {
		
		@Override
		protected String doInBackground(String... params)
		{
			// Stays empty only when the server reply is empty, which onPostExecute reports as "not
			// found".
			String output = "";

			try
			{
				// This is the only call here that throws InterruptedException, and the catch below
				// turns that into a ~ERROR reply.
				Thread.sleep(1);

				HttpRequestManager hrm = new HttpRequestManager();
				if (hrm.isConnectionAvailable(mThisContext) == true)
				{
					Log.d("GetStockActivity:PartInfoTask:doInBackground", "1." + mUrl);
					// Posts four form fields: the user id, the password, the request type, and the
					// SQL text.
					List<NameValuePair> paramData = new ArrayList<NameValuePair>(4);
					paramData.add(new BasicNameValuePair("ID", mUserid));
					paramData.add(new BasicNameValuePair("KEY", mPassword));
					paramData.add(new BasicNameValuePair("TYPE", "QUERY"));
					// Single quotes in the site id and barcode are doubled so each value stays
					// inside its literal. For example, the barcode O'NEIL becomes 'O''NEIL'.
					// String.valueOf turns a null site id into "null". The subquery keeps only
					// rows whose site appears in the user's allowed sites.
					paramData.add(new BasicNameValuePair("SQL", "SELECT "
							+ "CONTRACT, "
							+ "PART_NO, "
							+ "{AO}.INVENTORY_PART_API.Get_Description(contract, part_no), "
							+ "LOCATION_NO, "
							+ "ENG_CHG_LEVEL, "
							+ "QTY_ONHAND " +
								"FROM {AO}.INVENTORY_PART_IN_STOCK " +
								"WHERE CONTRACT = " +
								"(SELECT site FROM {AO}.user_allowed_site_pub WHERE site = contract) " +
								"AND CONTRACT = '" +
								String.valueOf(mSelectedSiteId).replace("'", "''") + "' " +
								"AND PART_NO= '" + 
								mBarcodeId.replace("'", "''") + "'"));
					
					mResult = hrm.doPostData(mUrl, paramData);
					Log.d("GetStockActivity:PartInfoTask:doInBackground", "3." + mResult);					
					output = mResult;
				}
				else
				{
					// Uses the same "~ERROR{RS}" prefix as server errors, so onPostExecute handles
					// both the same way.
					output = "~ERROR{RS} " + "Cannot connect to server, internet connection unavailable. Please check your internet connection (WiFi / Mobile Data)";
				}
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
				output = "~ERROR{RS} " + e.getMessage();
			}
			
			return output;
		}

		@Override
		protected void onPostExecute(final String result)
		{
			Log.d("HomeActivity:SubmitTask:onPostExecute", "1");
			// Html.fromHtml turns HTML markup and entities in the reply into plain text before the
			// prefix checks.
			String newResult = Html.fromHtml(result).toString();
			
			// There are three outcomes: an empty reply means no stock, a reply containing "~ERROR"
			// anywhere is an error, and anything else is data.
			if(newResult.length() > 0) {
				if (!newResult.contains("~ERROR")) {
					showProgress(false);
					// For example, "~OK{RS}rows" passes "rows" on to the result screen.
					String dataResult = newResult.replace("~OK{RS}", "");
					goToResultActivity(dataResult);
					
				} else {
					showProgress(false);					
					// Both error prefix forms are stripped so the dialog shows only the message.
					errorDialogRaised("Error on Request", newResult.replace("~ERROR{RS}", "").replace("~ERROR{US}", ""));
				}
			
			} else
			{
				showProgress(false);	
				errorDialogRaised("Error on Request", "Stock data not found. Please input valid Barcode Id or select Site plan.");
			}
			// Cleared last so the next button press can start a new query.
			mStockInfoTask = null;
		}

		@Override
		protected void onCancelled()
		{
			// Runs instead of onPostExecute when the task is cancelled. It restores the button and
			// clears the task so querying can resume.
			Toast.makeText(getApplicationContext(), "Canceled", Toast.LENGTH_SHORT).show();

			showProgress(false);
			mStockInfoTask = null;
		}
	}
	
	protected void errorDialogRaised(String title, String message)
	{
		// Builds a modal dialog whose single button just dismisses it.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_currentActivity);

		alertDialogBuilder.setTitle(title);

		alertDialogBuilder
				.setMessage(message)
				.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						// if this button is clicked, just close
						// the dialog box and do nothing
						dialog.cancel();

					}
				});

		AlertDialog alert = alertDialogBuilder.create();
		alert.show();

	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.get_stock, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.menu_logout:
			// Blanks the login extras on this activity's own start intent and then closes the
			// activity.
			Intent data = getIntent();
			data.putExtra(LoginActivity.EXTRA_USERID, "");
			data.putExtra(LoginActivity.EXTRA_USERNAME, "");
			data.putExtra(LoginActivity.EXTRA_URL, "");
			data.putExtra(LoginActivity.EXTRA_URL_ROOT, "");
			data.putExtra(LoginActivity.EXTRA_PASSWORD, "");
			Toast.makeText(getApplicationContext(), "Logging out", Toast.LENGTH_SHORT).show();
			
			
			finish();
			break;

		case R.id.menu_credentials:
			// Opens the settings screen. Its result updates the credentials, URL and site.
			goToCredentialActivity();
			break;

		case R.id.menu_about:
			goToAboutActivity();
			break;
		default:
			// Unhandled items go to the framework, which returns false for them.
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

}
