/*
 * Hosts a WebView page served from bundled assets and gives it a JavaScript bridge for native
 * work: calling provider APIs with stored tokens, saving and loading a workspace file, and
 * exporting or importing backups. Bridge.request checks each call and queues it on an executor,
 * and dispatch routes it by its "op" field; each outcome goes back to the page through reply,
 * which calls window.NativeCallbacks.resolve on the UI thread. Tokens live in SecretStore, and a
 * per-provider generation counter guarded by connectionLock lets work begun with one token notice
 * that the token was replaced or removed. Token entry and non-GET calls pass through one modal
 * dialog at a time, and file transfers go through the system document picker.
 */
package com.fenrenia.forgecontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.AtomicFile;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class MainActivity extends Activity {
  /**
   * The page is loaded from this origin, and shouldInterceptRequest serves assets only for the
   * same host literal that isLocal checks.
   */
  private static final String ORIGIN = "https://appassets.androidplatform.net";
  /**
   * generations gets a key only for these names, so every generations.get(provider) that is
   * unboxed depends on provider being one of them.
   */
  private static final String[] PROVIDERS = {"github", "cloudflare", "supabase"};
  /**
   * Request codes that onActivityResult uses to tell an export picker result from an import picker
   * result.
   */
  private static final int EXPORT_REQUEST = 201, IMPORT_REQUEST = 202;
  /**
   * MAX_RESPONSE caps the bytes read from one service reply. MAX_STATE caps saved workspaces,
   * exports and imports; a bridge payload may be 1024 characters longer than that to leave room
   * for the request envelope.
   */
  private static final int MAX_RESPONSE = 8 * 1024 * 1024;
  private static final int MAX_STATE = 5 * 1024 * 1024;
  /**
   * Four workers handle network, verification and file transfers. saveState and loadState go to
   * the single-thread executor so they run one at a time, in the order the page sent them.
   */
  private final ExecutorService work = Executors.newFixedThreadPool(4);
  private final ExecutorService stateWork = Executors.newSingleThreadExecutor();
  /**
   * Held whenever secrets and generations are read or changed, so a token and its generation
   * number always change together.
   */
  private final Object connectionLock = new Object();
  // Bumped whenever a provider's token changes so in-flight connections can detect it.
  private final Map<String, Integer> generations = new HashMap<>();
  private WebView web;
  private SecretStore secrets;
  private AtomicFile stateFile;
  /**
   * fileRequestId is the bridge id waiting on an open document picker; while it is non-null a
   * second picker is refused. pendingExport holds the bytes to write once the export picker
   * returns.
   */
  private String fileRequestId;
  private byte[] pendingExport;
  /**
   * Set and cleared only on the UI thread (configure, confirmChange and their dismiss listeners),
   * so only one token or change dialog is open at a time.
   */
  private boolean dialogOpen;

  @Override public void onCreate(Bundle b) {
    super.onCreate(b);
    secrets = new SecretStore(this);
    stateFile = new AtomicFile(new File(getFilesDir(), "public-workspace.json"));
    // Every provider starts at generation 0 before the page can issue a bridge call.
    for (String p : PROVIDERS) generations.put(p, 0);
    android.widget.FrameLayout root = new android.widget.FrameLayout(this);
    root.setBackgroundColor(Color.rgb(11, 18, 32));
    // Pads the root by the system bars and cutout so the WebView is not drawn under them. On API
    // 30+ the keyboard inset is included too, so the page shrinks above the keyboard; older
    // versions use the system-window insets instead.
    root.setOnApplyWindowInsetsListener((v, i) -> {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Insets s = i.getInsets(
          WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
        v.setPadding(s.left, s.top, s.right, s.bottom);
        return i;
      }
      v.setPadding(i.getSystemWindowInsetLeft(), i.getSystemWindowInsetTop(),
        i.getSystemWindowInsetRight(), i.getSystemWindowInsetBottom());
      return i;
    });
    web = new WebView(this);
    web.setBackgroundColor(Color.rgb(11, 18, 32));
    WebView.setWebContentsDebuggingEnabled(false);
    // Only JavaScript and DOM storage are enabled. File and content access, mixed content, pop-up
    // windows, geolocation, caching and cookies are all turned off.
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(false);
    s.setAllowFileAccessFromFileURLs(false);
    s.setAllowUniversalAccessFromFileURLs(false);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    s.setJavaScriptCanOpenWindowsAutomatically(false);
    s.setSupportMultipleWindows(false);
    s.setMediaPlaybackRequiresUserGesture(true);
    s.setGeolocationEnabled(false);
    s.setSafeBrowsingEnabled(true);
    s.setCacheMode(WebSettings.LOAD_NO_CACHE);
    CookieManager.getInstance().setAcceptCookie(false);
    CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
    web.setWebChromeClient(new WebChromeClient());
    web.setWebViewClient(new WebViewClient() {
      // Every request the page makes passes through here, and anything that is not a GET to the
      // local origin gets a 403, including remote fetches. For example, "/" becomes "/index.html",
      // and "/js/app.js" is read from the asset "js/app.js". Paths with other characters, or
      // containing "..", are refused.
      @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
        Uri u = r.getUrl();
        if (!"GET".equals(r.getMethod()) || !isLocal(u)) return blocked();
        String path = u.getPath();
        if (path == null || path.equals("/")) path = "/index.html";
        if (!path.matches("/[A-Za-z0-9_./-]+") || path.contains("..")) return blocked();
        try {
          // The MIME type is chosen by file extension; an unlisted extension such as ".txt" is
          // sent as application/octet-stream.
          String type = path.endsWith(".html") ? "text/html" : path.endsWith(".js") ? "application/javascript"
            : path.endsWith(".css") ? "text/css" : path.endsWith(".json") ? "application/json"
            : path.endsWith(".svg") ? "image/svg+xml" : path.endsWith(".png") ? "image/png"
            : path.endsWith(".woff2") ? "font/woff2" : "application/octet-stream";
          Map<String, String> headers = new HashMap<>();
          // The policy allows scripts, styles, fonts and connections from the local origin only,
          // which matches the interception above that serves nothing else.
          headers.put("Content-Security-Policy",
            "default-src 'none'; script-src 'self'; style-src 'self' 'unsafe-inline'; img-src 'self' data:; font-src 'self'; connect-src 'self'; frame-src 'none'; object-src 'none'; base-uri 'none'; form-action 'none'");
          headers.put("X-Content-Type-Options", "nosniff");
          headers.put("Cache-Control", "no-store");
          // The asset name is the path without its leading slash; a missing asset throws, and the
          // catch turns that into a 403.
          return new WebResourceResponse(type, "UTF-8", 200, "OK", headers, getAssets().open(path.substring(1)));
        } catch (Exception e) { return blocked(); }
      }
      // Local URLs stay in the WebView. All other navigation is cancelled, and only a main-frame
      // link the user actually tapped is passed to an external browser.
      @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
        if (isLocal(r.getUrl())) return false;
        if (r.isForMainFrame() && r.hasGesture()) openSafeExternal(r.getUrl().toString());
        return true;
      }
    });
    web.addJavascriptInterface(new Bridge(), "NativeBridge");
    root.addView(web, new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    setContentView(root);
    // On API 33+ back gestures reach handleBack through this callback; older versions reach it
    // through onBackPressed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
      OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
    web.loadUrl(ORIGIN + "/index.html");
  }

  private static boolean isLocal(Uri u) {
    return "https".equals(u.getScheme()) && "appassets.androidplatform.net".equals(u.getHost())
      && u.getPort() == -1 && u.getUserInfo() == null;
  }
  /**
   * An empty 403 reply, used for every request that is refused or fails.
   */
  private static WebResourceResponse blocked() {
    return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked", new HashMap<>(),
      new ByteArrayInputStream(new byte[0]));
  }

  /**
   * Object exposed to the page as NativeBridge. Its method runs on a WebView background thread, so
   * it only checks and parses the call and then passes the work to an executor.
   */
  private final class Bridge {
    @JavascriptInterface public void request(String id, String payload) {
      // An id that fails this check gets no reply at all, because the page's callback is keyed by
      // that id; the length limit applies to characters, not bytes.
      if (id == null || id.length() > 160 || !id.matches("[A-Za-z0-9_.:-]+")) return;
      if (payload == null || payload.length() > MAX_STATE + 1024) { fail(id, "Request is too large.", 0); return; }
      try {
        // Depth is checked on the raw text before JSONObject parses it, so deeply nested input
        // never reaches the parser.
        checkNesting(payload);
        JSONObject req = new JSONObject(payload);
        String operation = req.optString("op");
        ExecutorService target = operation.equals("saveState") || operation.equals("loadState") ? stateWork : work;
        target.execute(() -> {
          try { dispatch(id, req); } catch (Exception e) { fail(id, safeError(e), 0); }
        });
      } catch (Exception e) { fail(id, safeError(e), 0); }
    }
  }

  /**
   * Runs on an executor thread. Each branch either replies itself or hands off to the UI thread,
   * which replies later; any exception thrown here becomes a fail reply through the wrapper in
   * Bridge.request.
   */
  private void dispatch(String id, JSONObject req) throws Exception {
    switch (req.getString("op")) {
      case "status": succeed(id, status(), 200); return;
      case "configure":
        String configProvider = ApiPolicy.provider(req.getString("provider"));
        runOnUiThread(() -> configure(id, configProvider)); return;
      case "disconnect":
        String disconnectProvider = ApiPolicy.provider(req.getString("provider"));
        // Removing the token and bumping its generation inside one lock makes checkCurrent reject
        // any request still in flight under the old token.
        synchronized (connectionLock) { secrets.remove(disconnectProvider); generations.put(disconnectProvider, generations.get(disconnectProvider) + 1); }
        succeed(id, status(), 200); return;
      case "http":
        String httpProvider = ApiPolicy.provider(req.getString("provider"));
        // The method is upper-cased, so "post" is treated as "POST" both in the policy check and
        // in the choice between running directly or asking for confirmation.
        String path = req.getString("path"); String method = req.optString("method", "GET").toUpperCase(Locale.ROOT);
        JSONObject body = req.optJSONObject("body");
        ApiPolicy.check(httpProvider, path, method, body);
        Connection connection = connection(httpProvider);
        // Reads run at once. Other methods need the user to confirm in a dialog, and the
        // Connection is captured now so that a token change made before the user taps Apply is
        // caught by checkCurrent.
        if (method.equals("GET")) deliverHttp(id, connection, path, method, body);
        else runOnUiThread(() -> confirmChange(id, connection, path, method, body));
        return;
      case "saveState":
        // The workspace is scrubbed before it is saved, and the 5 MB limit applies to the UTF-8
        // bytes of the result, not to the request text.
        byte[] stateBytes = scrub(req.getJSONObject("data")).toString().getBytes(StandardCharsets.UTF_8);
        if (stateBytes.length > MAX_STATE) throw new Exception("Workspace exceeds 5 MB. Export an archive before reducing cached data.");
        synchronized (stateFile) {
          FileOutputStream out = null;
          // AtomicFile replaces the stored file only when finishWrite completes; failWrite keeps
          // the earlier file, so an interrupted save leaves the last good workspace.
          try { out = stateFile.startWrite(); out.write(stateBytes); stateFile.finishWrite(out); }
          catch (Exception e) { if (out != null) stateFile.failWrite(out); throw e; }
        }
        succeed(id, new JSONObject().put("saved", true), 200); return;
      case "loadState":
        synchronized (stateFile) {
          // With no saved file, the page receives null data rather than an error.
          if (!stateFile.getBaseFile().exists()) { succeed(id, JSONObject.NULL, 200); return; }
          try (InputStream in = stateFile.openRead()) {
            // Stored content that is not a JSON object makes the constructor throw JSONException,
            // which reaches the page as a generic message.
            succeed(id, new JSONObject(new String(readLimited(in, MAX_STATE), StandardCharsets.UTF_8)), 200);
          }
        }
        return;
      case "supabaseTables":
      case "supabasePreview": {
        // Both ops fetch the live list of public base tables first, so a preview can only target a
        // name that appears in that list.
        Connection sb = connection("supabase");
        String projectId = ApiPolicy.identifier(req.getString("projectId"));
        String endpoint = "/v1/projects/" + projectId + "/database/query/read-only";
        HttpResult tables = http(sb, endpoint, "POST", new JSONObject().put("query",
          "SELECT table_name, table_type FROM information_schema.tables "
          + "WHERE table_schema = 'public' AND table_type = 'BASE TABLE' "
          + "ORDER BY table_name LIMIT 500"));
        checkCurrent(sb);
        // The listing itself is the answer for supabaseTables, and it is also returned as-is when
        // it failed, so the page sees the provider's error.
        if (!tables.ok || req.getString("op").equals("supabaseTables")) {
          deliver(id, tables); return;
        }
        String schema = req.optString("schema", "public");
        if (!schema.equals("public")) throw new Exception("This version previews public schema tables only.");
        String table = checkedTable(req.getString("table"));
        // The read-only query endpoint's rows may come back as a bare array or under a "result"
        // array.
        JSONArray listed = tables.data instanceof JSONArray
          ? (JSONArray)tables.data : ((JSONObject)tables.data).optJSONArray("result");
        if (!containsTable(listed, "table_name", table)) {
          throw new Exception("This table is not present in the current public-schema listing. Refresh the database.");
        }
        // Clamped to 1 through 50: a limit of 0 becomes 1, 200 becomes 50, and a missing value
        // becomes 50.
        int limit = Math.max(1, Math.min(50, req.optInt("limit", 50)));
        // Embedded double quotes are doubled, so the table a"b gives SELECT * FROM "public"."a""b"
        // LIMIT 50.
        checkCurrent(sb);
        HttpResult preview = http(sb, endpoint, "POST", new JSONObject().put("query",
          "SELECT * FROM \"public\".\"" + table.replace("\"", "\"\"") + "\" LIMIT " + limit));
        checkCurrent(sb); deliver(id, preview); return;
      }
      case "d1Tables":
      case "d1Preview": {
        Connection cf = connection("cloudflare");
        String account = ApiPolicy.identifier(req.getString("accountId"));
        String database = ApiPolicy.identifier(req.getString("databaseId"));
        // D1 queries are sent with an empty params array, so the SQL text carries everything.
        String endpoint = "/accounts/" + account + "/d1/database/" + database + "/query";
        HttpResult tables = http(cf, endpoint, "POST", new JSONObject()
          .put("sql", "SELECT name, type FROM sqlite_schema WHERE type = 'table' AND name NOT LIKE 'sqlite_%' AND name NOT LIKE '_cf_%' ORDER BY name LIMIT 500")
          .put("params", new JSONArray()));
        checkCurrent(cf);
        if (!tables.ok || req.getString("op").equals("d1Tables")) {
          deliver(id, tables); return;
        }
        String table = checkedTable(req.getString("table"));
        // D1 returns its rows at result[0].results. A missing or empty result gives null, which
        // containsTable treats as not found.
        JSONArray result = ((JSONObject)tables.data).optJSONArray("result");
        JSONArray rows = result == null || result.length() == 0 ? null : result.getJSONObject(0).optJSONArray("results");
        if (!containsTable(rows, "name", table)) {
          throw new Exception("This table is not present in the current database listing. Refresh the database.");
        }
        int limit = Math.max(1, Math.min(50, req.optInt("limit", 50)));
        checkCurrent(cf);
        HttpResult preview = http(cf, endpoint, "POST", new JSONObject()
          .put("sql", "SELECT * FROM \"" + table.replace("\"", "\"\"") + "\" LIMIT " + limit)
          .put("params", new JSONArray()));
        checkCurrent(cf); deliver(id, preview); return;
      }
      case "openExternal":
        String raw = req.getString("url");
        // The link is checked on the worker thread first, so a refused URL fails without touching
        // the UI thread.
        if (!safeExternal(raw)) throw new Exception("Only HTTPS web links are supported.");
        runOnUiThread(() -> { if (openSafeExternal(raw)) succeed(id, new JSONObject(), 200); else fail(id, "No browser could open this link.", 0); });
        return;
      case "export":
        // Any JSON value is accepted as export data. It is scrubbed first, and the 5 MB limit
        // applies to its UTF-8 bytes.
        byte[] bytes = scrub(req.get("data")).toString().getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_STATE) throw new Exception("Export exceeds 5 MB.");
        String name = req.optString("filename", "Forge_Control_Backup.json");
        // A name such as "plan.json" is kept, while "plan.txt" or one longer than 100 characters
        // before ".json" falls back to the default.
        if (!name.matches("[A-Za-z0-9_.-]{1,100}\\.json")) name = "Forge_Control_Backup.json";
        final String finalName = name;
        runOnUiThread(() -> exportFile(id, finalName, bytes));
        return;
      case "import": runOnUiThread(() -> importFile(id)); return;
      default: throw new Exception("Unknown native operation."); }
  }

  /**
   * Accepts names of 1 to 255 characters; the listing check in dispatch then decides whether the
   * name exists.
   */
  private static String checkedTable(String table) throws Exception {
    if (table.length() == 0 || table.length() > 255 || table.matches("(?s).*[\\x00-\\x1f].*"))
      throw new Exception("Invalid table name.");
    return table;
  }
  /**
   * Matching is exact and case-sensitive against the given key. Entries that are not objects are
   * skipped, and a null list never matches.
   */
  private static boolean containsTable(JSONArray rows, String key, String expected) {
    if (rows == null) return false;
    for (int i = 0; i < rows.length(); i++)
      if (rows.optJSONObject(i) != null && expected.equals(rows.optJSONObject(i).optString(key))) return true;
    return false;
  }

  /**
   * Reports only whether each provider has a stored token, never the token itself.
   */
  private JSONObject status() throws Exception {
    JSONObject out = new JSONObject();
    for (String p : PROVIDERS) out.put(p, secrets.has(p));
    return out.put("native", true).put("version", "0.1.1");
  }

  /**
   * Runs on the UI thread. The request stays pending while the dialog is open and is resolved by
   * success, cancel, or the Cancel button.
   */
  private void configure(String id, String provider) {
    if (dialogOpen) { fail(id, "Finish the open connection or confirmation dialog first.", 0); return; }
    dialogOpen = true;
    LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
    int p = (int)(24 * getResources().getDisplayMetrics().density); box.setPadding(p, p, p, 0);
    TextView info = new TextView(this); info.setText("Paste a scoped " + label(provider) + " API token. " +
      "Forge Control verifies it and stores it encrypted on this device. Tokens are excluded from workspace backups.");
    info.setTextSize(16); box.addView(info);
    EditText input = new EditText(this); input.setHint("API token"); input.setSingleLine(true);
    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS); box.addView(input);
    TextView feedback = new TextView(this); feedback.setTextSize(14); feedback.setPadding(0, 12, 0, 0); box.addView(feedback);
    AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Connect " + label(provider)).setView(box)
      .setPositiveButton("Verify and save", null).setNegativeButton("Cancel", (d, w) -> fail(id, "Connection cancelled.", 0)).create();
    dialog.setOnCancelListener(d -> fail(id, "Connection cancelled.", 0));
    // Dismissing, for any reason, clears the entered token and frees the dialog slot.
    dialog.setOnDismissListener(d -> { input.setText(""); dialogOpen = false; });
    dialog.setOnShowListener(d -> {
      // FLAG_SECURE keeps the token field out of screenshots and screen recordings.
      dialog.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
        String token = input.getText().toString().trim();
        // After trimming, a token must have 10 to 8192 characters and no internal whitespace, or
        // the dialog shows a hint and stays open.
        if (token.length() < 10 || token.length() > 8192 || token.matches("(?s).*\\s.*")) { feedback.setText("Enter a token without spaces."); return; }
        // Both buttons and back-cancel are disabled while verifying, so the request cannot be
        // resolved twice; the error path turns them back on.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
        dialog.setCancelable(false);
        feedback.setText("Verifying with " + label(provider) + "…");
        work.execute(() -> {
          try {
            // The candidate's generation of -1 is never passed to checkCurrent; it exists only to
            // make the verification calls before anything is stored.
            Connection candidate = new Connection(provider, token, -1);
            // Each provider is probed with a read. For Cloudflare, a failed token verify falls
            // back to listing accounts, so a token that can read accounts is accepted.
            String path = provider.equals("github") ? "/user"
              : provider.equals("cloudflare") ? "/user/tokens/verify" : "/v1/projects";
            HttpResult result = http(candidate, path, "GET", null);
            if (provider.equals("cloudflare") && !result.ok)
              result = http(candidate, "/accounts?per_page=5", "GET", null);
            if (!result.ok) throw new Exception(result.error);
            // A Cloudflare result whose status is present but not "active" is refused even when
            // the HTTP call succeeded.
            if (provider.equals("cloudflare") && result.data instanceof JSONObject) {
              JSONObject verified = ((JSONObject)result.data).optJSONObject("result");
              if (verified != null && verified.has("status") && !"active".equals(verified.optString("status")))
                throw new Exception("This Cloudflare token is not active.");
            }
            // The token is stored and its generation bumped together, so work started under a
            // previous token fails its next checkCurrent.
            synchronized (connectionLock) {
              secrets.put(provider, token); generations.put(provider, generations.get(provider) + 1);
            }
            JSONObject response = status().put("validated", true).put("provider", provider);
            runOnUiThread(() -> { dialog.dismiss(); succeed(id, response, 200); });
          } catch (Exception e) { String safe = safeError(e).replace(token, "[redacted]");
            runOnUiThread(() -> { feedback.setText(safe); dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true); dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true); dialog.setCancelable(true); });
          }
        });
      });
    });
    dialog.show();
  }

  /**
   * Runs on the UI thread. The change is sent only from the Apply button; every other way of
   * closing the dialog resolves the request as cancelled.
   */
  private void confirmChange(String id, Connection connection, String path, String method, JSONObject body) {
    if (dialogOpen) { fail(id, "Finish the current native dialog before submitting another change.", 0); return; }
    dialogOpen = true;
    String pretty = body == null ? "No request body" : body.toString();
    // Bodies over 6000 characters are refused before any dialog opens, so the slot is released
    // here directly.
    if (pretty.length() > 6000) { dialogOpen = false; fail(id, "Change is too long to review on this device. Reduce its size before submitting.", 0); return; }
    String message = label(connection.provider) + "\n" + method + " " + path + "\n\n" + pretty +
      "\n\nThis will update the live service. It may trigger a deployment or workflow.";
    AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Review live change").setMessage(message)
      .setPositiveButton("Apply change", (d, w) -> work.execute(() -> {
        // The token is checked again at Apply time, because the user may have reconnected or
        // disconnected while the dialog was open.
        try { checkCurrent(connection); deliverHttp(id, connection, path, method, body); } catch (Exception e) { fail(id, safeError(e), 0); }
      })).setNegativeButton("Cancel", (d, w) -> fail(id, "Change cancelled. No request was sent.", 0)).create();
    dialog.setOnCancelListener(d -> fail(id, "Change cancelled. No request was sent.", 0));
    dialog.setOnDismissListener(d -> dialogOpen = false);
    dialog.show();
  }

  /**
   * Any name other than "github" or "cloudflare" is labelled Supabase.
   */
  private static String label(String provider) {
    return provider.equals("github") ? "GitHub" : provider.equals("cloudflare") ? "Cloudflare" : "Supabase";
  }

  /**
   * Takes the token and its current generation in one locked step; a missing or empty token fails
   * with a prompt to connect first.
   */
  private Connection connection(String provider) throws Exception {
    synchronized (connectionLock) {
      String token = secrets.get(provider);
      if (token == null || token.isEmpty()) throw new Exception("Connect " + label(provider) + " in Settings first.");
      return new Connection(provider, token, generations.get(provider));
    }
  }

  /**
   * Fails when the token was removed or its generation has moved since the Connection was made,
   * for example after a disconnect followed by a reconnect.
   */
  private void checkCurrent(Connection connection) throws Exception {
    synchronized (connectionLock) {
      if (!secrets.has(connection.provider) || generations.get(connection.provider) != connection.generation)
        throw new Exception("The connection changed. Refresh using the current account.");
    }
  }

  /**
   * A non-GET that fails for any reason, even after the request was sent, is reported as possibly
   * applied so the page does not suggest a blind retry. GET errors are rethrown unchanged.
   */
  private void deliverHttp(String id, Connection connection, String path, String method, JSONObject body) throws Exception {
    try {
      HttpResult result = http(connection, path, method, body);
      checkCurrent(connection); deliver(id, result);
    } catch (Exception e) {
      if (!method.equals("GET")) throw new Exception("Could not confirm the live change. It may have been applied. Check " + label(connection.provider) + " before retrying. " + safeError(e));
      throw e;
    }
  }
  private HttpResult http(Connection connection, String path, String method, JSONObject body) throws Exception {
    if (method.equals("GET") && body != null) throw new Exception("Read requests cannot have a body.");
    URL url = new URL(ApiPolicy.base(connection.provider) + path);
    HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
    try {
      // Redirects are not followed, so the bearer token is never forwarded to another host; a 3xx
      // reply becomes an error result below.
      conn.setInstanceFollowRedirects(false);
      conn.setConnectTimeout(15000); conn.setReadTimeout(25000); conn.setUseCaches(false);
      conn.setRequestMethod(method);
      conn.setRequestProperty("Authorization", "Bearer " + connection.token);
      conn.setRequestProperty("Accept", "application/json");
      conn.setRequestProperty("User-Agent", "Examplesoft-Forge-Control-Public/0.1.1");
      if (connection.provider.equals("github")) {
        // For GitHub the Accept header is replaced by GitHub's own media type.
        conn.setRequestProperty("Accept", "application/vnd.github+json");
        conn.setRequestProperty("X-GitHub-Api-Version", "2026-03-10");
      }
      if (body != null) {
        byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        conn.setFixedLengthStreamingMode(payload.length); conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) { out.write(payload); }
      } else if (method.equals("POST")) {
        conn.setFixedLengthStreamingMode(0); conn.setDoOutput(true);
      }
      HttpResult out = new HttpResult(); out.status = conn.getResponseCode();
      // Replies of 400 and above are read from the error stream; getErrorStream may give null,
      // which leaves the text empty.
      InputStream stream = out.status >= 400 ? conn.getErrorStream() : conn.getInputStream();
      String text = "";
      if (stream != null) try (InputStream in = stream) {
        // The token is removed from the reply text before it is parsed or passed on.
        text = new String(readLimited(in, MAX_RESPONSE), StandardCharsets.UTF_8).replace(connection.token, "[redacted]");
      }
      checkNesting(text);
      // An empty body becomes an empty object; otherwise the first JSON value is parsed, so the
      // data may be an object, an array or a plain value.
      out.data = text.trim().isEmpty() ? new JSONObject() : new JSONTokener(text).nextValue();
      out.data = scrub(out.data);
      out.ok = out.status >= 200 && out.status < 300;
      // A 2xx reply carrying "success": false is still treated as a failure.
      if (out.data instanceof JSONObject && ((JSONObject)out.data).has("success")
          && !((JSONObject)out.data).optBoolean("success", true)) out.ok = false;
      String[] headers = {"Link", "X-RateLimit-Remaining", "X-RateLimit-Reset", "Retry-After"};
      // Only these four headers are passed to the page, under lower-case keys, for example
      // "Retry-After" becomes "retry-after".
      for (String h : headers) { String v = conn.getHeaderField(h); if (v != null) out.headers.put(h.toLowerCase(Locale.ROOT), v); }
      if (!out.ok) {
        String apiMessage = "";
        if (out.data instanceof JSONObject) {
          JSONObject errorBody = (JSONObject)out.data;
          // The message comes from "message", or from the first errors[] entry if it has one, cut
          // to 500 characters. A GitHub 403 with message "Forbidden" gives "GitHub returned 403 —
          // Forbidden. Check this token's resource permissions."
          apiMessage = errorBody.optString("message", "");
          JSONArray apiErrors = errorBody.optJSONArray("errors");
          if (apiErrors != null && apiErrors.length() > 0 && apiErrors.optJSONObject(0) != null)
            apiMessage = apiErrors.optJSONObject(0).optString("message", apiMessage);
        }
        if (apiMessage.length() > 500) apiMessage = apiMessage.substring(0, 500);
        out.error = label(connection.provider) + " returned " + out.status +
          (!apiMessage.isEmpty() ? " — " + apiMessage : "");
        if (out.status == 401) out.error += ". Reconnect with a valid token.";
        else if (out.status == 403) out.error += ". Check this token's resource permissions.";
        else if (out.status == 429) out.error += ". Rate limited; wait before refreshing.";
        else if (out.status >= 300 && out.status < 400) out.error += ". Redirects are blocked to protect credentials.";
      }
      return out;
    } finally { conn.disconnect(); }
  }

  /**
   * Turns an HttpResult into the reply the page expects, sending a missing error as JSON null.
   */
  private void deliver(String id, HttpResult result) {
    try { reply(id, new JSONObject().put("ok", result.ok).put("data", result.data).put("status", result.status)
      .put("headers", result.headers).put("error", result.error == null ? JSONObject.NULL : result.error)); }
    catch (Exception e) { fail(id, "The service response could not be read.", 0); }
  }

  /**
   * Throws as soon as the running total would pass the limit, so an oversized reply is never fully
   * held in memory.
   */
  private static byte[] readLimited(InputStream in, int limit) throws Exception {
    ByteArrayOutputStream collected = new ByteArrayOutputStream(); byte[] buffer = new byte[16384]; int read;
    while ((read = in.read(buffer)) != -1) {
      if (collected.size() + read > limit) throw new Exception("Response is too large. Narrow the selection and try again.");
      collected.write(buffer, 0, read);
    }
    return collected.toByteArray();
  }

  // Drops credential-like keys and secret binding values from nested JSON.
  private static Object scrub(Object value) throws Exception {
    if (value instanceof JSONObject) {
      JSONObject in = (JSONObject)value, out = new JSONObject(); Iterator<String> keys = in.keys();
      while (keys.hasNext()) { String k = keys.next(); String n = k.toLowerCase(Locale.ROOT).replace("_", "").replace("-", "");
        if (n.matches("token|accesstoken|refreshtoken|authorization|secret|secrets|secretaccesskey|password|apikey|credentials|encryptedcredentials|envvars|deploymentconfigs")) continue;
        if (in.has("type") && (in.optString("type").equals("plain_text") || in.optString("type").equals("secret_text") || in.optString("type").equals("json")) && (k.equals("text") || k.equals("json") || k.equals("value"))) continue;
        out.put(k, scrub(in.get(k))); }
      return out;
    }
    if (value instanceof JSONArray) {
      JSONArray in = (JSONArray)value, out = new JSONArray();
      for (int i = 0; i < in.length(); i++) out.put(scrub(in.get(i))); return out;
    }
    return value;
  }
  // Rejects JSON nested more than 40 levels deep before it is parsed.
  private static void checkNesting(String text) throws Exception {
    int depth = 0; boolean string = false, escape = false;
    for (int i = 0; i < text.length(); i++) { char c = text.charAt(i);
      if (string) { if (escape) escape = false; else if (c == '\\') escape = true; else if (c == '"') string = false; }
      else if (c == '"') string = true; else if (c == '{' || c == '[') { if (++depth > 40) throw new Exception("JSON data is nested too deeply."); }
      else if (c == '}' || c == ']') depth--; }
  }

  /**
   * Maps network and parse failures to fixed messages. Any other message passes through unless it
   * is null or longer than 500 characters.
   */
  private static String safeError(Exception e) {
    if (e instanceof SocketTimeoutException) return "Connection timed out. Check connectivity and retry when ready.";
    if (e instanceof UnknownHostException) return "Service is unreachable. Your local planner is still available.";
    if (e instanceof SSLException) return "Secure connection failed. Check device time and network.";
    if (e instanceof JSONException) return "The service returned an unexpected response.";
    String raw = e.getMessage(); return raw == null || raw.length() > 500 ? "The operation could not complete. Check the connection and try again." : raw;
  }
  /**
   * If the data cannot be put into the reply, the request fails instead of staying unresolved.
   */
  private void succeed(String id, Object data, int status) {
    try { reply(id, new JSONObject().put("ok", true).put("data", data).put("status", status)); }
    catch (Exception e) { fail(id, "Could not format the response.", 0); }
  }
  /**
   * Swallows its own errors so it can be called from catch blocks without throwing again.
   */
  private void fail(String id, String error, int status) {
    try { reply(id, new JSONObject().put("ok", false).put("error", error).put("status", status)); } catch (Exception ignored) {}
  }
  private void reply(String id, JSONObject response) {
    // JSONObject.quote escapes the id as a JS string literal, and the guard skips the call if the
    // page has not defined NativeCallbacks.
    String script = "window.NativeCallbacks&&window.NativeCallbacks.resolve(" + JSONObject.quote(id) + "," + response.toString() + ");";
    // Runs on the UI thread, as the WebView requires, and is dropped once the activity is
    // finishing or destroyed.
    runOnUiThread(() -> { if (web != null && !isFinishing() && !isDestroyed()) web.evaluateJavascript(script, null); });
  }

  /**
   * Accepts only https URLs that have a host and no user info, and that stay within 4096
   * characters.
   */
  private static boolean safeExternal(String value) {
    if (value == null || value.length() > 4096 || value.matches("(?s).*[\\r\\n\\x00].*")) return false;
    Uri uri = Uri.parse(value);
    return "https".equals(uri.getScheme()) && uri.getHost() != null && uri.getUserInfo() == null;
  }
  private boolean openSafeExternal(String value) {
    if (!safeExternal(value)) return false;
    // CATEGORY_BROWSABLE limits handling to apps that accept browsable links; a failed start
    // returns false, so the caller can report it.
    try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(value)).addCategory(Intent.CATEGORY_BROWSABLE)); return true; }
    catch (Exception e) { return false; }
  }

  private void exportFile(String id, String name, byte[] bytes) {
    // Only one picker may be open; its id and bytes are held until onActivityResult.
    if (fileRequestId != null) { fail(id, "Finish the open file picker first.", 0); return; }
    fileRequestId = id; pendingExport = bytes;
    try { startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
      .setType("application/json").putExtra(Intent.EXTRA_TITLE, name), EXPORT_REQUEST); }
    catch (Exception e) { fileRequestId = null; pendingExport = null; fail(id, "No document picker is available.", 0); }
  }
  private void importFile(String id) {
    if (fileRequestId != null) { fail(id, "Finish the open file picker first.", 0); return; }
    fileRequestId = id;
    // The picker allows any type, so backups saved with a plain-text or generic type can still be
    // chosen; content is checked after reading.
    try { startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
      .setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/json", "text/plain", "application/octet-stream"}), IMPORT_REQUEST); }
    catch (Exception e) { fileRequestId = null; fail(id, "No document picker is available.", 0); }
  }
  @Override protected void onActivityResult(int req, int result, Intent data) {
    super.onActivityResult(req, result, data);
    if (req != EXPORT_REQUEST && req != IMPORT_REQUEST) return;
    // Pending state is cleared before the result is checked, so a cancelled or failed pick never
    // blocks the next picker.
    String id = fileRequestId; byte[] payload = pendingExport; fileRequestId = null; pendingExport = null;
    if (id == null) return;
    if (result != RESULT_OK || data == null || data.getData() == null) { fail(id, "File selection cancelled.", 0); return; }
    Uri target = data.getData();
    work.execute(() -> {
      try {
        if (req == EXPORT_REQUEST) {
          if (payload == null) throw new Exception("Export was interrupted. Try exporting again.");
          // Mode "wt" truncates the chosen file, so a shorter backup does not leave old bytes at
          // its end.
          try (OutputStream out = getContentResolver().openOutputStream(target, "wt")) {
            if (out == null) throw new Exception("Could not open the selected file.");
            out.write(payload);
          }
          succeed(id, new JSONObject().put("exported", true), 200); return;
        }
        try (InputStream in = getContentResolver().openInputStream(target)) {
          if (in == null) throw new Exception("Could not open the selected file.");
          String text = new String(readLimited(in, MAX_STATE), StandardCharsets.UTF_8);
          checkNesting(text); JSONTokener tokener = new JSONTokener(text);
          Object parsed = tokener.nextValue();
          // The file must hold exactly one JSON object; nextClean returning 0 means nothing but
          // whitespace follows it.
          if (!(parsed instanceof JSONObject) || tokener.nextClean() != 0)
            throw new Exception("Choose a Forge Control JSON workspace backup.");
          succeed(id, scrub(parsed), 200);
        }
      } catch (Exception e) { fail(id, safeError(e), 0); }
    });
  }

  @Override public void onBackPressed() { handleBack(); }
  private void handleBack() {
    if (web == null) { leaveWorkspace(); return; }
    // The page decides whether it used the back press; any result other than the string "true",
    // including null when ForgeBack is missing, leaves the workspace.
    web.evaluateJavascript("window.ForgeBack?window.ForgeBack():false", value -> {
      if (!"true".equals(value)) leaveWorkspace();
    });
  }
  private void leaveWorkspace() {
    // On API 31+ the task is sent to the background rather than finishing the activity.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) moveTaskToBack(true); else finish();
  }
  @Override protected void onDestroy() {
    // Clearing web makes later replies from executor tasks do nothing; shutdown lets queued tasks
    // finish but accepts no new ones.
    if (web != null) { web.removeJavascriptInterface("NativeBridge"); web.destroy(); web = null; }
    work.shutdown(); stateWork.shutdown();
    super.onDestroy();
  }

  private static final class HttpResult {
    /**
     * headers starts as an empty object, so a reply with none of the passed-through headers still
     * sends {}.
     */
    int status; boolean ok; Object data; String error; JSONObject headers = new JSONObject();
  }
  /**
   * Keeps the token together with the generation it was read at, for checkCurrent to compare
   * later.
   */
  private static final class Connection {
    final String provider, token; final int generation;
    Connection(String provider, String token, int generation) { this.provider = provider; this.token = token; this.generation = generation; }
  }
}
