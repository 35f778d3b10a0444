/*
 * Plays the host's part for the tests and the console start: registers the key store stand-in,
 * starts the API stand-in and points the JVM's proxy settings at it, trusts its certificate, and
 * lets HttpURLConnection send PATCH as Android's does. It builds MainActivity with Robolectric
 * and plays the page: it calls NativeBridge.request and reads the NativeCallbacks.resolve scripts
 * that the app evaluates.
 */
package com.fenrenia.forgecontrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.fenrenia.forgecontrol.stubs.AndroidKeyStoreStandIn;
import com.fenrenia.forgecontrol.stubs.ApiStandIn;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

final class Host {
  static final ApiStandIn API;
  static {
    try {
      Security.removeProvider("AndroidKeyStore"); Security.addProvider(new AndroidKeyStoreStandIn());
      API = new ApiStandIn();
      System.setProperty("https.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
      System.setProperty("https.proxyPort", String.valueOf(API.port()));
      KeyStore trusted = KeyStore.getInstance("PKCS12");
      try (InputStream in = Files.newInputStream(Paths.get(ApiStandIn.KEYSTORE))) { trusted.load(in, ApiStandIn.PASSWORD.toCharArray()); }
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()); tmf.init(trusted);
      SSLContext tls = SSLContext.getInstance("TLS"); tls.init(null, tmf.getTrustManagers(), null);
      HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
      // The JVM's HttpURLConnection refuses PATCH, which Android's accepts; TRACE gives it its place.
      Field methods = HttpURLConnection.class.getDeclaredField("methods"); methods.setAccessible(true);
      String[] allowed = (String[])methods.get(null);
      for (int i = 0; i < allowed.length; i++) if (allowed[i].equals("TRACE")) allowed[i] = "PATCH";
    } catch (Exception e) { throw new ExceptionInInitializerError(e); }
  }

  final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  final WebView web = (WebView)((ViewGroup)((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
  final ShadowWebView shadow = shadowOf(web);
  /** Every script the app evaluated that was not taken yet, oldest first. */
  final List<String> scripts = new ArrayList<>();
  private String last;
  private int next;

  /** Sends one payload as the page does, with the next id, and returns that id. */
  String send(String payload) throws Exception {
    Object bridge = shadow.getJavascriptInterface("NativeBridge");
    Method request = bridge.getClass().getMethod("request", String.class, String.class); request.setAccessible(true);
    String id = "call-" + ++next; request.invoke(bridge, id, payload); return id;
  }
  JSONObject request(String payload) throws Exception { return await(send(payload)); }

  /** Runs the UI thread's due tasks, keeping each script evaluated on the way. */
  void pump() {
    do {
      String js = shadow.getLastEvaluatedJavascript();
      if (js != null && js != last) { scripts.add(js); last = js; }
    } while (!shadowOf(Looper.getMainLooper()).isIdle() && runOne());
  }
  private static boolean runOne() { shadowOf(Looper.getMainLooper()).runOneTask(); return true; }

  /** The reply with that id, once it has come; null before. */
  JSONObject take(String id) throws Exception {
    pump();
    String prefix = "window.NativeCallbacks&&window.NativeCallbacks.resolve(" + JSONObject.quote(id) + ",";
    for (String js : scripts) if (js.startsWith(prefix)) { scripts.remove(js); return new JSONObject(js.substring(prefix.length(), js.length() - 2)); }
    return null;
  }
  JSONObject await(String id) throws Exception { return until(() -> take(id), "No reply to " + id); }
  /** The dialog the app shows, once it is showing. */
  AlertDialog dialog() throws Exception { return until(Host::showing, "No dialog"); }
  static AlertDialog showing() {
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog(); return d != null && d.isShowing() ? d : null;
  }
  /**
   * Types a token into the open "Connect ..." dialog and taps "Verify and save"; returns the hint
   * or error the dialog shows when it stays open, or null once it has closed.
   */
  String enterToken(AlertDialog d, String token) throws Exception {
    ViewGroup box = (ViewGroup)shadowOf(d).getView(); TextView state = (TextView)box.getChildAt(2);
    ((EditText)box.getChildAt(1)).setText(token); d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    String shown = until(() -> {
      String text = state.getText().toString();
      return !d.isShowing() ? "" : text.isEmpty() || text.startsWith("Verifying") ? null : text;
    }, "The dialog did not answer");
    return shown.isEmpty() ? null : shown;
  }
  /** The document picker the app started, once it has started. */
  Intent picker() throws Exception { return until(this::started, "No document picker"); }
  /** The next picker started for a result, passing over plain starts such as the browser's; null when none. */
  Intent started() {
    for (ShadowActivity.IntentForResult s; (s = shadowOf(activity).getNextStartedActivityForResult()) != null; ) if (s.requestCode >= 0) return s.intent;
    return null;
  }
  /** Runs the UI thread until check gives a value, for at most 30 seconds. */
  <T> T until(Callable<T> check, String failure) throws Exception {
    for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(5)) {
      pump(); T value = check.call(); if (value != null) return value;
    }
    throw new AssertionError(failure);
  }
  /** Answers the document picker the app started with that file, or cancels it when file is null. */
  void pick(Intent picker, File file) {
    if (file == null) shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
    else shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
  }
  /** Presses back and gives the page's answer to ForgeBack; true once the app has left. */
  boolean back(String answer) {
    activity.onBackPressed(); pump();
    shadow.getLastEvaluatedJavascriptCallback().onReceiveValue(answer); pump();
    return shadowOf(activity).isTaskMovedToBack();
  }
}
