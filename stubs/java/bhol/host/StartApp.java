/*
 * The README's start: runs the app's launcher screen BHOLActivity under Robolectric (the app's
 * host here, in place of a device), logged in as a user of the stand-in site, and prints what the
 * screen shows. Not part of the app; run with `mvn -q test -Dtest=StartApp`.
 */
package bhol.host;

import static org.robolectric.Shadows.shadowOf;

import adam.bhol.BHOLActivity;
import adam.bhol.R;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// The settings a user types in: the stand-in's seeded user, from -Dbhol.user / -Dbhol.password.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("USER_NAME", System.getProperty("bhol.user", "יוסי כהן"))
				.putString("PASSWORD", System.getProperty("bhol.password", "yossi123")).commit();

		BHOLActivity activity = Robolectric.buildActivity(BHOLActivity.class).setup().get();
		TextView count = (TextView) activity.findViewById(R.id.new_messages);
		// The login runs on its own thread; its result reaches the screen through the main looper.
		for (int i = 0; i < 300 && !PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("logged", false); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();

		StringBuilder screen = new StringBuilder("\n==== BHOLActivity ====\n");
		screen.append("title:     ").append(((TextView) activity.findViewById(R.id.title)).getText()).append('\n');
		screen.append("user line: ").append(((TextView) activity.findViewById(R.id.nickID)).getText()).append('\n');
		screen.append("new mail:  ").append(count.getVisibility() == View.VISIBLE ? count.getText() : "none").append('\n');
		screen.append("forums:\n");
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			screen.append("  - ").append(list.getAdapter().getItem(i)).append('\n');
		System.out.println(screen);
	}
}
