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

/**
 * Each row shows an icon, a name and a description, all chosen by the numeric call type. The
 * typeface is loaded once and reused for every row.
 */
public class CallTypeAdapter extends ArrayAdapter<CallType> {
	private final Typeface typeface;

	public CallTypeAdapter(Context context, ArrayList<CallType> users) {
	   // Resource 0 is passed because getView inflates its own row layout.
	   super(context, 0, users);
	   typeface = AppHelper.loadInfoTypeface(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	     // Get the data item for this position
		CallType user = getItem(position);    
	     // Check if an existing view is being reused, otherwise inflate the view
	     if (convertView == null) {
	        convertView = LayoutInflater.from(getContext()).inflate(R.layout.calltype_list_row, parent, false);
	     }
	     // Lookup view for data population
	    ImageView callTypeLogo = (ImageView) convertView.findViewById(R.id.callTypeLogo);
	     TextView callTypeName = (TextView) convertView.findViewById(R.id.callTypeName);
	     TextView callTypeDes = (TextView) convertView.findViewById(R.id.callTypeDescription);
	     // Populate the data into the template view using the data object
	    callTypeName.setTypeface(typeface);
		callTypeDes.setTypeface(typeface);

		// Codes 0 to 4 map to normal, disability, priority, empty car and space allocation. Any
		// other code sets nothing, so a recycled row keeps the previous row's icon and texts.
		switch(user.getCallType()) {
		case 0:
			callTypeLogo.setImageResource(R.drawable.calltype_normal);
			callTypeName.setText(getContext().getString(R.string.calltype_normal_call));
			callTypeDes.setText(getContext().getString(R.string.calltype_normal_call_des));
			break;
		case 1:
			callTypeLogo.setImageResource(R.drawable.calltype_disability);
			callTypeName.setText(getContext().getString(R.string.calltype_handicap_call));
			callTypeDes.setText(getContext().getString(R.string.calltype_handicap_call_des));
			break;
		case 2:
			callTypeLogo.setImageResource(R.drawable.calltype_priority);
			callTypeName.setText(getContext().getString(R.string.calltype_priority_call));
			callTypeDes.setText(getContext().getString(R.string.calltype_priority_call_des));
			break;
		case 3:
			callTypeLogo.setImageResource(R.drawable.calltype_empty);
			callTypeName.setText(getContext().getString(R.string.calltype_emptycar_call));
			callTypeDes.setText(getContext().getString(R.string.calltype_emptycar_call_des));
			break;
		case 4:
			callTypeLogo.setImageResource(R.drawable.calltype_space);
			callTypeName.setText(getContext().getString(R.string.calltype_spaceallocation_call));
			callTypeDes.setText(getContext().getString(R.string.calltype_spaceallocation_call_des));
			break;
		}

	     return convertView;
	}
	
}
