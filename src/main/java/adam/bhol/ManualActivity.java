/*
 * Displays the bundled manual: reads the raw HTML resource line by line into a buffer and loads it
 * into a full-screen WebView that becomes the content view.
 */
package adam.bhol;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ManualActivity extends Activity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        InputStream in = getResources().openRawResource(R.raw.manual);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        // The capacity is set up front at 200K characters to limit buffer growth while reading.
        StringBuilder html = new StringBuilder(200 * 1024);
        try {
            // readLine drops line endings, so each line gets its newline back.
            for (String line; (line = reader.readLine()) != null; ) html.append(line).append('\n');
        } catch (IOException e) {
            // On a read error, whatever was read so far is still displayed.
            e.printStackTrace();
        } finally {
            try {
                reader.close();
                in.close();
            } catch (IOException ignored) {
            }
        }
        // The base URL makes relative links in the manual resolve against the site; the text is
        // declared as UTF-8.
        webView.loadDataWithBaseURL("https://www.bhol.co.il/", html.toString(), "text/html", "UTF-8", null);
        setContentView(webView);
    }
}
