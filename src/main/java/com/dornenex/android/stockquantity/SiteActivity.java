/*
 * Shows the sites from the text passed in EXTRA_SITE_DATA as a list and returns the tapped site's
 * id and name to the caller. The text uses "{RS}" between records and "{US}" between fields.
 * onCreate splits it into two arrays that line up with the list positions, and a tap hands that
 * position to getSiteData, which sets the result and closes the screen.
 */
package com.dornenex.android.stockquantity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

public class SiteActivity extends Activity {
	
	/**
	 * Intent keys: the caller sends the site text under the first key, and this screen returns the
	 * pick under the other two.
	 */
	public static final String EXTRA_SITE_DATA = "com.dornenex.android.stockquantity.site.sitedata";
	public static final String EXTRA_SELECTED_SITE_NAME = "com.dornenex.android.stockquantity.site.selectedsitename";
	public static final String EXTRA_SELECTED_SITE_ID = "com.dornenex.android.stockquantity.site.selectedsiteid";
	
	private ListView mListViewSite;
	private String mSiteData;
	private String[] mSiteNames;
	private String[] mSiteIds;
	private boolean mIsSiteDataExist;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_site);
		
		mIsSiteDataExist = false;
		// retrieve value of the intent :
		mSiteData = getIntent().getStringExtra(EXTRA_SITE_DATA);
		Log.d("SiteActivity - OnCreate", "mSiteData = " + mSiteData);
		// Markers become '#' and ';' so plain split calls can separate records and fields.
		// split("#") drops trailing empty strings, so a final "{RS}" adds no empty record.
		if (mSiteData.length()>0){
			// separate site data
			String[] Data = mSiteData.replace("{US}", ";").replace("{RS}", "#").split("#");
			
			// assign siteNames and siteIds from Data
			mSiteNames = new String[Data.length];
			mSiteIds = new String[Data.length];
			String[] temp;
			Log.d("SiteActivity - OnCreate", "mSiteNames = ");
			// Field 0 of each record is the site id and field 1 is the name; any later fields are
			// not used. For example, "A{US}Alpha{US}X{RS}B{US}Beta{US}Y" gives ids A and B with
			// names Alpha and Beta.
			for (int i=0; i<Data.length;i++){
				temp = Data[i].split(";");
				mSiteIds[i] = temp[0];
				mSiteNames[i] = temp[1];
				Log.d("SiteActivity - OnCreate" + i, mSiteNames[i]);
			}
			mIsSiteDataExist = true;
		} else {
			// Empty data shows one placeholder row; the flag below stops that row from being
			// returned as a site.
			mSiteNames = new String[1];
			mSiteIds = new String[1];
			mSiteNames[0] = "No Data Found.";
			mSiteIds[0] = "0";
			mIsSiteDataExist = false;
		}

		// Initializing objects
		mListViewSite = (ListView) findViewById(R.id.listViewSite);
		
		// on click listener for item of listview
		mListViewSite.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				// Both arrays follow the adapter's order, so position indexes the same site in
				// each.
				String itemValue = (String) mListViewSite.getItemAtPosition(position);
				Toast.makeText(getApplicationContext(),
					"Site " + itemValue + " is selected", Toast.LENGTH_SHORT)
					.show();
				if(mIsSiteDataExist) {
					getSiteData(position);
				} else {
					Toast.makeText(getApplicationContext(), "No site data are available.", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		// using array adapter to manage list view
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
			this,android.R.layout.simple_list_item_1, mSiteNames);
		
		//and use this adapter to mListViewSite;
		mListViewSite.setAdapter(adapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.site, menu);

		return true;
	}
	
	/**
	 * Returns the pick on the intent this screen received, with the two selected-site extras
	 * added.
	 */
	private void getSiteData(int itemPosition){
	    Intent intent = getIntent();
	    intent.putExtra(EXTRA_SELECTED_SITE_ID, mSiteIds[itemPosition]);
	    intent.putExtra(EXTRA_SELECTED_SITE_NAME, mSiteNames[itemPosition]);
	    setResult(RESULT_OK, intent);
	    finish();
	}

}
