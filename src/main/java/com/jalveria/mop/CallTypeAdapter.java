/*
 * Binds CallType items to calltype_list_row rows in a list. Each row gets the shared info
 * typeface, then a logo, name and description taken from resources by the item's call type code.
 * Rows are recycled through convertView, so every field a row shows must be set again on each
 * bind.
 */
package com.jalveria.mop;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class CallTypeAdapter extends ArrayAdapter<CallType> {
	/**
	 * Loaded once in the constructor and reused for every row, so binding never reloads the font.
	 */
	private final Typeface typeface;

	public CallTypeAdapter(Context context, ArrayList<CallType> callTypes) {
	   // Resource id 0 is passed because getView inflates its own layout and never uses the
	   // ArrayAdapter default.
	   super(context, 0, callTypes);
	   typeface = AppHelper.loadInfoTypeface(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	     // Get the data item for this position
		CallType callType = getItem(position);    
	     // Check if an existing view is being reused, otherwise inflate the view
	     if (convertView == null) {
	        // Inflated with attachToRoot false because the ListView adds the returned row itself.
	        convertView = LayoutInflater.from(getContext()).inflate(R.layout.calltype_list_row, parent, false);
	     }
	     // Lookup view for data population
	    ImageView callTypeLogo = (ImageView) convertView.findViewById(R.id.callTypeLogo);
	     TextView callTypeName = (TextView) convertView.findViewById(R.id.callTypeName);
	     TextView callTypeDescription = (TextView) convertView.findViewById(R.id.callTypeDescription);
	     // Populate the data into the template view using the data object
	    callTypeName.setTypeface(typeface);
		callTypeDescription.setTypeface(typeface);

		// Each case sets all three views. A code that matches none of the five cases leaves what
		// the recycled row showed before, or the layout's defaults on a fresh row.
		switch(callType.getCallType()) {
		case CallType.NORMAL_CALL:
			callTypeLogo.setImageResource(R.drawable.calltype_normal);
			callTypeName.setText(getContext().getString(R.string.calltype_normal_call));
			callTypeDescription.setText(getContext().getString(R.string.calltype_normal_call_des));
			break;
		case CallType.HANDICAP_CALL:
			callTypeLogo.setImageResource(R.drawable.calltype_disability);
			callTypeName.setText(getContext().getString(R.string.calltype_handicap_call));
			callTypeDescription.setText(getContext().getString(R.string.calltype_handicap_call_des));
			break;
		case CallType.PRIORITY_CALL:
			callTypeLogo.setImageResource(R.drawable.calltype_priority);
			callTypeName.setText(getContext().getString(R.string.calltype_priority_call));
			callTypeDescription.setText(getContext().getString(R.string.calltype_priority_call_des));
			break;
		case CallType.EMPTY_CAR_CALL:
			callTypeLogo.setImageResource(R.drawable.calltype_empty);
			callTypeName.setText(getContext().getString(R.string.calltype_emptycar_call));
			callTypeDescription.setText(getContext().getString(R.string.calltype_emptycar_call_des));
			break;
		case CallType.SPACE_ALLOCATION_CALL:
			callTypeLogo.setImageResource(R.drawable.calltype_space);
			callTypeName.setText(getContext().getString(R.string.calltype_spaceallocation_call));
			callTypeDescription.setText(getContext().getString(R.string.calltype_spaceallocation_call_des));
			break;
		}

	     return convertView;
	}
	
}
