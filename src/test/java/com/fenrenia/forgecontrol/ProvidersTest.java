package com.fenrenia.forgecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {
  /**
   * Runs the whole configure flow: the dialog must close on the first token (enterToken gives
   * null), and the reply must report the provider as connected. DatabaseTest reuses it.
   */
  static void connect(Host host, String provider, String token) throws Exception {
    String id = host.send("{\"op\":\"configure\",\"provider\":\"" + provider + "\"}");
    assertNull(host.enterToken(host.dialog(), token));
    assertTrue(host.await(id).getJSONObject("data").getBoolean(provider));
  }
  /**
   * Builds the payload by concatenation, so path goes in unescaped and body must already be JSON
   * text, such as "null" for a read.
   */
  private static JSONObject http(Host host, String provider, String method, String path, String body) throws Exception {
    return host.request("{\"op\":\"http\",\"provider\":\"" + provider + "\",\"method\":\"" + method + "\",\"path\":\"" + path + "\",\"body\":" + body + "}");
  }
  /**
   * Uses state=all so closed issues count too; the total shows whether a write took effect.
   */
  private static int issues(Host host) throws Exception {
    return http(host, "github", "GET", "/repos/forge-dev/forge-site/issues?state=all", "null").getJSONArray("data").length();
  }

  @Test public void connectsWithAVerifiedTokenAndDisconnects() throws Exception {
    Host host = new Host();
    String id = host.send("{\"op\":\"configure\",\"provider\":\"github\"}");
    AlertDialog dialog = host.dialog();
    assertEquals("Connect GitHub", shadowOf(dialog).getTitle().toString());
    // A too-short token and one split by CR LF both get the same hint, and the dialog stays open
    // for the next try.
    assertEquals("Enter a token without spaces.", host.enterToken(dialog, "ghp_short"));
    assertEquals("Enter a token without spaces.", host.enterToken(dialog, "ghp_forge\r\nseed_token"));
    assertEquals("GitHub returned 401 — Bad credentials. Reconnect with a valid token.", host.enterToken(dialog, "ghp_unknown_token"));
    assertNull(host.enterToken(dialog, "ghp_forge_seed_token"));
    // The configure call resolves only after the verified token has closed the dialog.
    JSONObject connected = host.await(id).getJSONObject("data");
    assertTrue(connected.getBoolean("validated")); assertEquals("github", connected.getString("provider"));
    assertTrue(host.request("{\"op\":\"status\"}").getJSONObject("data").getBoolean("github"));
    assertFalse(host.request("{\"op\":\"disconnect\",\"provider\":\"github\"}").getJSONObject("data").getBoolean("github"));
    // After a disconnect, any call to that provider is refused until it is connected again.
    assertEquals("Connect GitHub in Settings first.", http(host, "github", "GET", "/user", "null").getString("error"));
  }

  @Test public void cancellingTheTokenDialogFailsTheCall() throws Exception {
    Host host = new Host();
    String id = host.send("{\"op\":\"configure\",\"provider\":\"cloudflare\"}");
    AlertDialog dialog = host.dialog();
    // While one dialog is open, a second configure is refused at once rather than queued.
    assertEquals("Finish the open connection or confirmation dialog first.", host.request("{\"op\":\"configure\",\"provider\":\"supabase\"}").getString("error"));
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    assertEquals("Connection cancelled.", host.await(id).getString("error"));
    assertFalse(host.request("{\"op\":\"status\"}").getJSONObject("data").getBoolean("cloudflare"));
  }

  @Test public void readsWithinTheAllowListAndShowsProviderErrors() throws Exception {
    Host host = new Host();
    connect(host, "supabase", "sbp_forge_seed_token"); connect(host, "github", "ghp_forge_seed_token");
    JSONObject projects = http(host, "supabase", "GET", "/v1/projects", "null");
    assertTrue(projects.getBoolean("ok")); assertEquals("proj1", projects.getJSONArray("data").getJSONObject(0).getString("id"));
    // The path is well formed but not on the read allow-list, so it is refused before any request.
    assertEquals("This read operation is not enabled in Forge Control.", http(host, "github", "GET", "/gists", "null").getString("error"));
    JSONObject missing = http(host, "github", "GET", "/repos/forge-dev/elsewhere/issues", "null");
    // A provider error keeps ok false and carries the HTTP status, and the error text joins status
    // and message.
    assertFalse(missing.getBoolean("ok")); assertEquals(404, missing.getInt("status"));
    assertEquals("GitHub returned 404 — Not Found", missing.getString("error"));
  }

  @Test public void aLiveChangeIsSentOnlyWhenApplied() throws Exception {
    Host host = new Host();
    connect(host, "github", "ghp_forge_seed_token");
    int before = issues(host);
    // A POST opens the review dialog and sends nothing until Apply is pressed.
    String id = host.send("{\"op\":\"http\",\"provider\":\"github\",\"method\":\"POST\",\"path\":\"/repos/forge-dev/forge-site/issues\",\"body\":{\"title\":\"Ship it\"}}");
    AlertDialog review = host.dialog();
    assertEquals("Review live change", shadowOf(review).getTitle().toString());
    review.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    JSONObject created = host.await(id);
    // The test expects the new issue to be numbered before + 1 and to appear last in the full
    // listing.
    assertEquals(201, created.getInt("status")); assertEquals(before + 1, created.getJSONObject("data").getInt("number"));
    JSONArray listed = http(host, "github", "GET", "/repos/forge-dev/forge-site/issues?state=all", "null").getJSONArray("data");
    assertEquals(before + 1, listed.length()); assertEquals("Ship it", listed.getJSONObject(before).getString("title"));
    id = host.send("{\"op\":\"http\",\"provider\":\"github\",\"method\":\"PATCH\",\"path\":\"/repos/forge-dev/forge-site/issues/1\",\"body\":{\"state\":\"closed\"}}");
    // Cancelling the PATCH review sends nothing: the count is unchanged and issue 1 stays open.
    host.dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    assertEquals("Change cancelled. No request was sent.", host.await(id).getString("error"));
    assertEquals(before + 1, issues(host));
    assertEquals("open", http(host, "github", "GET", "/repos/forge-dev/forge-site/issues/1", "null").getJSONObject("data").getString("state"));
  }

  @Test public void aChangeBegunBeforeATokenChangeFails() throws Exception {
    Host host = new Host();
    connect(host, "github", "ghp_forge_seed_token");
    String id = host.send("{\"op\":\"http\",\"provider\":\"github\",\"method\":\"POST\",\"path\":\"/repos/forge-dev/forge-site/issues/1/comments\",\"body\":{\"body\":\"Late\"}}");
    AlertDialog review = host.dialog();
    // Disconnecting while the review dialog is open makes a later Apply fail with a
    // connection-changed error.
    host.request("{\"op\":\"disconnect\",\"provider\":\"github\"}");
    review.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertEquals("The connection changed. Refresh using the current account.", host.await(id).getString("error"));
  }

  @Test public void credentialKeysAreScrubbedFromReplies() throws Exception {
    Host host = new Host();
    connect(host, "cloudflare", "cf_forge_seed_token");
    // The body carries credential-like keys in mixed case, one of them nested under meta. The
    // reply must keep every other field but none of those keys at any depth.
    String id = host.send("{\"op\":\"http\",\"provider\":\"cloudflare\",\"method\":\"POST\",\"path\":\"/zones/zone1/dns_records\",\"body\":"
      + "{\"type\":\"TXT\",\"name\":\"keys.forge.example\",\"content\":\"v=1\",\"api_key\":\"k1\",\"Password\":\"p1\",\"meta\":{\"access-token\":\"t1\",\"note\":\"kept\"}}}");
    host.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    JSONObject record = host.await(id).getJSONObject("data").getJSONObject("result");
    assertEquals("v=1", record.getString("content")); assertEquals("kept", record.getJSONObject("meta").getString("note"));
    assertFalse(record.has("api_key") || record.has("Password") || record.getJSONObject("meta").has("access-token"));
  }

  @Test public void apiPolicyKeepsRequestsWithinTheAllowLists() throws Exception {
    // These pass: an encoded space in a file path, a query option whose name differs in case, and
    // a PATCH with an empty body.
    ApiPolicy.check("github", "/repos/forge-dev/forge-site/contents/docs/read%20me.md", "GET", null);
    ApiPolicy.check("github", "/repos/forge-dev/forge-site/issues?per_page=5&State=open", "GET", null);
    ApiPolicy.check("cloudflare", "/zones/zone1/dns_records/rec1", "PATCH", new JSONObject());
    // Each row gives provider, path, method and expected message. Encoded dot, slash and digit
    // segments are all refused alike. So are a path starting with //, a trailing CR LF, an
    // access_token query, a query on a write, an unlisted method, and a provider name in other
    // case.
    String[][] refused = {
      {"github", "/repos/forge-dev/forge-site/contents/%2E%2E/secrets", "GET", "Encoded or relative API path segments are not supported here."},
      {"github", "/repos/forge-dev/forge-site/contents/a%2Fb", "GET", "Encoded or relative API path segments are not supported here."},
      {"github", "/repos/forge-dev/forge-site/issues/%31", "GET", "Encoded or relative API path segments are not supported here."},
      {"github", "/repos/forge-dev/forge-site/contents/x", "POST", "This write operation is not enabled in Forge Control."},
      {"github", "//evil.example/user", "GET", "Invalid API path."},
      {"github", "/user\r\n", "GET", "Invalid API path."},
      {"github", "/user?access_token=x", "GET", "Unsupported API query option: access_token"},
      {"github", "/repos/forge-dev/forge-site/issues?state=open", "POST", "Write operations cannot include URL query options."},
      {"github", "/repos/forge-dev/forge-site/issues/1", "DELETE", "This write operation is not enabled in Forge Control."},
      {"supabase", "/v1/projects/proj1/database/query", "GET", "This read operation is not enabled in Forge Control."},
      {"GitHub", "/user", "GET", "Unknown provider."}};
    for (String[] r : refused) {
      // Both fail and assertEquals are labelled with the path, so a broken row names itself.
      try { ApiPolicy.check(r[0], r[1], r[2], null); fail(r[1]); }
      catch (IllegalArgumentException e) { assertEquals(r[1], r[3], e.getMessage()); }
    }
    // Checked on its own because every row above passes a null body.
    try { ApiPolicy.check("github", "/user", "GET", new JSONObject()); fail(); }
    catch (IllegalArgumentException e) { assertEquals("Read requests cannot have a body.", e.getMessage()); }
  }
}
