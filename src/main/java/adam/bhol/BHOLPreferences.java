/*
 * Shows the preference screen from R.xml.preferences and switches to the light AppCompat theme
 * when switchColor2 is on or unset. The theme is set before super.onCreate so it takes effect.
 */
package adam.bhol;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class BHOLPreferences extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("switchColor2", true))
			setTheme(R.style.Theme_AppCompat_Light);

		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.preferences);
	}
}
