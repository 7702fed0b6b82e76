package adam.bhol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	@Test
	public void freshInstallShowsDefaultForumAndNotConnected() {
		BHOLActivity activity = Robolectric.buildActivity(BHOLActivity.class).setup().get();

		ListView list = (ListView) activity.findViewById(android.R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("בחדרי חרדים", list.getAdapter().getItem(0).toString());
		assertTrue(((TextView) activity.findViewById(R.id.nickID)).getText().toString().contains("לא מחובר"));
	}
}
