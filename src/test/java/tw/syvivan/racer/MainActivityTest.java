/*
 * Launches MainActivity and checks that its WebView loads the bundled page from a local https
 * address and that the client serves only the five bundled files, byte for byte from
 * src/main/assets with their MIME types. Any other file, host or scheme gets an empty text/plain
 * reply, and link navigation is blocked.
 */
package tw.syvivan.racer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * Launches the app and checks its page; the README's start command runs this test.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startServesTheBundledPageAndBlocksNavigation() throws IOException {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView web = (WebView) shadowOf(activity).getContentView();
        ShadowWebView page = shadowOf(web);
        // The page is loaded from a local-app.example https address that the client below serves
        // itself.
        assertEquals("https://local-app.example/index.html", page.getLastLoadedUrl());
        WebViewClient client = page.getWebViewClient();
        String[][] assets = {
            {"index.html", "text/html"}, {"style.css", "text/css"}, {"app.js", "text/javascript"},
            {"bluetooth.js", "text/javascript"}, {"protocol.mjs", "text/javascript"}
        };
        for (String[] asset : assets) {
            WebResourceResponse reply =
                client.shouldInterceptRequest(web, request("https://local-app.example/" + asset[0]));
            assertEquals(asset[1], reply.getMimeType());
            assertEquals("UTF-8", reply.getEncoding());
            // Read relative to the working directory, so the test must run from the module root.
            assertArrayEquals(
                Files.readAllBytes(Paths.get("src/main/assets", asset[0])), reply.getData().readAllBytes()
            );
        }
        // An unknown file, another host, and plain http on the same host are all refused.
        for (String url : new String[] {
            "https://local-app.example/other.js", "https://other.example/index.html",
            "http://local-app.example/index.html"
        }) {
            WebResourceResponse reply = client.shouldInterceptRequest(web, request(url));
            assertEquals("text/plain", reply.getMimeType());
            assertEquals(0, reply.getData().readAllBytes().length);
        }
        // Returning true cancels the navigation, even for a page on the app's own host.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://local-app.example/x.html")));
    }

    /**
     * A request whose getUrl gives url, the only member the activity's client reads.
     */
    private static WebResourceRequest request(String url) {
        // The handler ignores which method was called and returns the Uri for every call, so
        // calling any member with another return type would throw a ClassCastException.
        return (WebResourceRequest) Proxy.newProxyInstance(
            WebResourceRequest.class.getClassLoader(), new Class<?>[] {WebResourceRequest.class},
            (proxy, method, args) -> Uri.parse(url)
        );
    }
}
