/*
 * Plays the host's part from the console, since Robolectric's WebView runs no page: Host starts the
 * stand-ins and MainActivity, and each line of standard input is what the page or the user does.
 * A JSON object is sent through NativeBridge and the reply printed; a dialog, a document picker or
 * back is answered by the next line. The end of input ends the run.
 */
package com.fenrenia.forgecontrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConsoleHost {
  public static void main(String[] args) { System.exit(JUnitCore.runClasses(ConsoleHost.class).wasSuccessful() ? 0 : 1); }

  private final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
  private String next() throws Exception { String line = in.readLine(); return line == null ? "cancel" : line.trim(); }

  @Test public void run() throws Exception {
    Host host = new Host();
    System.out.println("Forge Control is running. Type a JSON request, or back.");
    for (String line; (line = in.readLine()) != null; ) {
      line = line.trim();
      if (line.isEmpty()) continue;
      if (line.equals("back")) {
        System.out.println("ForgeBack? (true or false)");
        if (host.back(next())) System.out.println("The app left: its task moved to the back.");
        continue;
      }
      String id = host.send(line);
      JSONObject reply;
      while ((reply = host.take(id)) == null) {
        AlertDialog dialog = Host.showing(); Intent picker;
        if (dialog != null) answer(host, dialog);
        else if ((picker = host.started()) != null) {
          System.out.println("Document picker (" + picker.getAction() + "): a file's path, or cancel");
          String path = next(); host.pick(picker, path.equals("cancel") ? null : new File(path).getAbsoluteFile());
        } else Thread.sleep(5);
      }
      Intent view = shadowOf(host.activity).getNextStartedActivity();
      if (view != null && Intent.ACTION_VIEW.equals(view.getAction())) System.out.println("Opened in the browser: " + view.getDataString());
      System.out.println(reply);
    }
  }

  private void answer(Host host, AlertDialog dialog) throws Exception {
    ViewGroup box = (ViewGroup)shadowOf(dialog).getView();
    if (box == null) {
      System.out.println(shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage() + "\napply or cancel");
      dialog.getButton(next().equals("apply") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
      return;
    }
    System.out.println(shadowOf(dialog).getTitle() + ": " + ((TextView)box.getChildAt(0)).getText() + "\nA token, or cancel");
    for (String token = next(), shown; ; token = next()) {
      if (token.equals("cancel")) { dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); return; }
      if ((shown = host.enterToken(dialog, token)) == null) return;
      System.out.println(shown);
    }
  }
}
