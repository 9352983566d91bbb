package com.jalveria.mop;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Activity for seeing UI of copyright notices 
 *
 */
public class CopyrightActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_copyright);
		 
		TextView copyrightText = (TextView) findViewById(R.id.copyright);
		
		
		AssetManager assetmanager = getAssets();
		// Both streams close automatically. If opening or reading fails, no text is set and the
		// view keeps whatever its layout gives it.
		try (InputStream input = assetmanager.open("copyright.txt");
			BufferedReader reader = new BufferedReader(new InputStreamReader(input))) {
			String line = null;
			StringBuilder sb = new StringBuilder();
			while((line = reader.readLine()) != null) {
			  // readLine strips line endings, so each one is restored here.
			  sb.append(line).append('\n');
			}

			copyrightText.setText(sb);
			
			
		} catch (IOException e) {
		}
		  
		

		
	}

	@Override
	protected void onPause() {
		super.onPause();
		((MOPApplication)getApplication()).scheduleStartupTimer();
	}

	@Override
	protected void onResume() {
		super.onResume();
		((MOPApplication)getApplication()).cancelStartupTimer();
	}
}
