/*
 * Checks the image-upload path: a logged-in user taps upload on the reply form, which must start
 * UploadActivity2. That screen's WebView must have JavaScript on and load a page with a file
 * input. The test then calls the WebView's file-chooser hook directly and checks the picked image
 * reaches the page's callback. A cancelled pick must also reach it, as null.
 */
package adam.bhol;

import static adam.bhol.TestSupport.logIn;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import adam.bhol.util.BholUtil;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class UploadActivity2Test {

	@Test
	public void uploadPageAnswersItsFileChooserFromThePicker() {
		logIn("david", "david123");
		PostReply post = Robolectric.buildActivity(PostReply.class,
				new Intent().putExtra("method", "reply").putExtra("topic", 3101).putExtra("forum", 771)).setup().get();
		post.findViewById(R.id.uploadImage).performClick();
		Intent open = shadowOf(post).getNextStartedActivity();
		assertEquals(UploadActivity2.class.getName(), open.getComponent().getClassName());
		UploadActivity2 up = Robolectric.buildActivity(UploadActivity2.class, open).setup().get();
		ViewGroup box = (ViewGroup) up.findViewById(R.id.bhol_container);
		// The upload WebView is taken to be the container's last child.
		WebView web = (WebView) box.getChildAt(box.getChildCount() - 1);
		ShadowWebView page = shadowOf(web);
		assertTrue(web.getSettings().getJavaScriptEnabled());
		// The URL the WebView last loaded is fetched again with the app's cookie, to confirm it
		// serves a file input.
		assertTrue(BholUtil.getPage(page.getLastLoadedUrl(), BholUtil.getCookie()).contains("type=\"file\""));

		// A one-element array lets the lambda store the callback's value.
		final Uri[][] chosen = new Uri[1][];
		// A true return means the app keeps the callback and answers it later, after the chooser
		// started below returns.
		assertTrue(page.getWebChromeClient().onShowFileChooser(web, v -> chosen[0] = v, null));
		Intent chooser = shadowOf(up).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// receiveResult sends this result to the activity's onActivityResult for the chooser
		// request.
		shadowOf(up).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
		assertArrayEquals(new Uri[] { picked }, chosen[0]);

		// A cancelled chooser is answered too, with null, so the page can open it again.
		final boolean[] answered = { false };
		page.getWebChromeClient().onShowFileChooser(web, v -> answered[0] = v == null, null);
		// The cancelled result carries no data intent.
		shadowOf(up).receiveResult(shadowOf(up).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertTrue(answered[0]);
	}
}
