/*
 * Adapter that draws each stock record as one row. Each string holds ';'-separated fields, and
 * fields 3, 4 and 5 fill the site, level and quantity views of the stock_list layout.
 */
package com.dornenex.android.stockquantity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class StockArrayAdapter extends ArrayAdapter<String> {

	  final Context mContext;
	  final String[] mData;

	  public StockArrayAdapter(Context context, String[] value) {
	    super(context, R.layout.stock_list, value);
	    this.mContext = context;
	    this.mData = value;
	  }

	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
	    LayoutInflater inflater = (LayoutInflater) mContext
	        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // A new row view is inflated on every call, and convertView is not used.
	    View rowView = inflater.inflate(R.layout.stock_list, parent, false);
	    
	    // For example, "x;123;Bolt;S1;A;10" shows S1, A and 10.
	    String[] rowData = mData[position].split(";");
	    
	    TextView textViewSite     = (TextView) rowView.findViewById(R.id.TextViewStockInfoSite);
	    TextView textViewLevel    = (TextView) rowView.findViewById(R.id.TextViewStockInfoLevel);
	    TextView textViewQuantity = (TextView) rowView.findViewById(R.id.TextViewStockInfoQuantity);
	    
	    textViewSite.setText(rowData[3]);
	    textViewLevel.setText(rowData[4]);
	    textViewQuantity.setText(rowData[5]);
	    
	    return rowView;
	  }

}
