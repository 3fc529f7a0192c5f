/*
 * Shows stock information for one item from the text passed in EXTRA_SITE_DATA. The text uses the
 * same "{RS}"/"{US}" markers as the site list. The first record supplies the barcode id and item
 * name for the header. Every record, the first included, becomes a row in StockArrayAdapter.
 */
package com.dornenex.android.stockquantity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

public class StockResultActivity extends Activity {
	
	public static final String EXTRA_SITE_DATA = "com.dornenex.android.stockquantity.stockinfo.sitedata";
	
	private TextView mTextViewStockInfoBarcodeId;
	private TextView mTextViewStockInfoItemName;
	private ListView mListViewSiteData;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stock_result);
		
		mTextViewStockInfoBarcodeId = (TextView)findViewById(R.id.TextViewStockInfoBarcodeId);
		mTextViewStockInfoItemName = (TextView)findViewById(R.id.TextViewStockInfoItemName);
		mListViewSiteData = (ListView)findViewById(R.id.ListViewSiteData);
		
		String data = getIntent().getStringExtra(EXTRA_SITE_DATA);
		// Empty data shows "No Data" in both header fields and attaches no adapter to the list.
		if (data.length() > 0){
			// separate site data
			String[] siteData = data.replace("{US}", ";").replace("{RS}", "#").split("#");
			// Fields 1 and 2 of the first record are the barcode id and item name; the adapter
			// reads fields 3 to 5 of each record.
			String[] singleRow = siteData[0].split(";");
			
			mTextViewStockInfoBarcodeId.setText(singleRow[1]);
			mTextViewStockInfoItemName.setText(singleRow[2]);
			
			// log each row
			for (int i =0; i < siteData.length ; i++){
				Log.d("StockResultActivity","Data["+ i + "] = " + siteData[i]) ;
			}
			// The adapter receives the already converted ';'-separated records, one row per
			// record.
			StockArrayAdapter adapter = new StockArrayAdapter(this, siteData);
			mListViewSiteData.setAdapter(adapter);
			
		} else {
			mTextViewStockInfoBarcodeId.setText("No Data");
			mTextViewStockInfoItemName.setText("No Data");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.stock_result, menu);
		return true;
	}

}
