/*
 * Stand-in for the page's side of the WebView. Robolectric's WebView runs no script and keeps only
 * the last one evaluated; this shadow keeps every script in order, so tests read each
 * window.androidBle* call the activity makes.
 */
package tw.syvivan.racer;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    public final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
    }
}
