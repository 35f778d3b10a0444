/*
 * Checks MainActivity's start and its outer edges: the page it loads and the NativeBridge
 * interface it registers. It also checks the status reply on a new Host with nothing connected,
 * and the errors for an unknown operation, JSON nested too deeply and an oversized payload.
 * Finally it checks which requests its WebViewClient serves from the local assets.
 */
package com.fenrenia.forgecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test public void startsThePageAndAnswersStatus() throws Exception {
    Host host = new Host();
    assertEquals("https://appassets.androidplatform.net/index.html", host.shadow.getLastLoadedUrl());
    assertNotNull(host.shadow.getJavascriptInterface("NativeBridge"));
    JSONObject status = host.request("{\"op\":\"status\"}");
    assertTrue(status.getBoolean("ok"));
    JSONObject data = status.getJSONObject("data");
    assertFalse(data.getBoolean("github")); assertFalse(data.getBoolean("cloudflare")); assertFalse(data.getBoolean("supabase"));
    // native is true, and the version string is pinned to the app's current release.
    assertTrue(data.getBoolean("native")); assertEquals("0.1.1", data.getString("version"));
  }

  @Test public void unknownOperationsAndBadPayloadsFail() throws Exception {
    Host host = new Host();
    assertEquals("Unknown native operation.", host.request("{\"op\":\"format\"}").getString("error"));
    // Forty-one nested arrays inside the outer object are refused as too deep; the test fixes that
    // depth as over the limit.
    assertEquals("JSON data is nested too deeply.", host.request("{\"op\":\"status\",\"x\":" + "[".repeat(41) + "]".repeat(41) + "}").getString("error"));
    // Swapping "status" for over 5 MB of x makes a payload larger than the app accepts. send is
    // used here because the reply is awaited by id: it is this Host's third send, and ids are
    // "call-" plus ++next, hence call-3.
    host.send("{\"op\":\"status\"}".replace("status", "x".repeat(5 * 1024 * 1024 + 1024)));
    assertEquals("Request is too large.", host.await("call-3").getString("error"));
  }

  /**
   * Builds a bare WebResourceRequest with the given method and URL and no headers. It hands the
   * request straight to the activity's WebViewClient, as the WebView would for a main-frame load.
   */
  private static WebResourceResponse serve(Host host, String method, String url) {
    return host.shadow.getWebViewClient().shouldInterceptRequest(host.web, new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return method; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    });
  }

  @Test public void servesOnlyLocalAssets() throws Exception {
    Host host = new Host();
    // Both the root and /index.html give the HTML page, with a Content-Security-Policy that allows
    // scripts only from the page's own origin.
    for (String path : new String[]{"/", "/index.html"}) {
      WebResourceResponse page = serve(host, "GET", "https://appassets.androidplatform.net" + path);
      assertEquals(200, page.getStatusCode()); assertEquals("text/html", page.getMimeType());
      assertTrue(page.getResponseHeaders().get("Content-Security-Policy").contains("script-src 'self'"));
      assertTrue(new String(page.getData().readAllBytes()).contains("<script src=\"app.js\""));
    }
    assertEquals("application/javascript", serve(host, "GET", "https://appassets.androidplatform.net/app.js").getMimeType());
    // Each of these is refused with 403: another host, a POST, a file that is not an asset, and a
    // path with a .. segment, even though that path resolves to index.html.
    for (String[] refused : new String[][]{{"GET", "https://example.com/index.html"}, {"POST", "https://appassets.androidplatform.net/index.html"},
        {"GET", "https://appassets.androidplatform.net/missing.js"}, {"GET", "https://appassets.androidplatform.net/a/../index.html"}})
      assertEquals(403, serve(host, refused[0], refused[1]).getStatusCode());
  }
}
