/*
 * Settings screen whose preference items all come from the serverpref XML resource.
 */
package jp.ellefen;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

public class ServerPrefActivity extends PreferenceActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.serverpref);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// No menu item is handled here; every selection goes to the base class.
		return super.onOptionsItemSelected(item);
	}
	
}
