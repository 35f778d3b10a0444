/*
 * Checks the workspace operations: save and load, export and import through the document picker,
 * opening links, and back. WORKSPACE holds credential-like keys at the top level and nested.
 * assertScrubbed confirms that every route (save then load, export to a file, import from one)
 * drops those keys and keeps notes and projectId. Picker tests send the operation, answer the
 * picker that Host finds, then await the reply by id.
 */
package com.fenrenia.forgecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WorkspaceTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  /**
   * token, Api-Key and password are the keys expected to be dropped; notes and projectId must
   * stay.
   */
  private static final String WORKSPACE = "{\"notes\":\"ship friday\",\"token\":\"ghp_x\",\"ids\":{\"projectId\":\"proj1\",\"Api-Key\":\"k\",\"password\":\"p\"}}";

  /**
   * Writes the text as UTF-8 into a new file in the temporary folder; the rule removes the folder
   * after each test.
   */
  private File file(String text) throws Exception {
    File f = folder.newFile(); Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8)); return f;
  }
  private static void assertScrubbed(JSONObject workspace) throws Exception {
    assertEquals("ship friday", workspace.getString("notes")); assertFalse(workspace.has("token"));
    // Comparing the whole ids object as text checks that projectId is the only key left in it.
    assertEquals("{\"projectId\":\"proj1\"}", workspace.getJSONObject("ids").toString());
  }

  @Test public void savesAndLoadsTheScrubbedWorkspace() throws Exception {
    Host host = new Host();
    // A new Host has no saved workspace, so data is JSON null.
    assertTrue(host.request("{\"op\":\"loadState\"}").isNull("data"));
    assertTrue(host.request("{\"op\":\"saveState\",\"data\":" + WORKSPACE + "}").getJSONObject("data").getBoolean("saved"));
    assertScrubbed(host.request("{\"op\":\"loadState\"}").getJSONObject("data"));
    // Under 5 MB of characters but over 5 MB of UTF-8 bytes; the saved workspace stays.
    String big = new String(new char[3 * 1024 * 1024]).replace('\0', 'é');
    // The size check counts bytes: 3,145,728 characters of é make 6,291,456 UTF-8 bytes, over 5
    // MB, and the save is refused.
    assertEquals("Workspace exceeds 5 MB. Export an archive before reducing cached data.",
      host.request("{\"op\":\"saveState\",\"data\":{\"notes\":\"" + big + "\"}}").getString("error"));
    assertScrubbed(host.request("{\"op\":\"loadState\"}").getJSONObject("data"));
  }

  @Test public void exportsTheScrubbedWorkspaceToThePickedFile() throws Exception {
    Host host = new Host();
    String id = host.send("{\"op\":\"export\",\"filename\":\"plan.json\",\"data\":" + WORKSPACE + "}");
    Intent picker = host.picker();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction()); assertEquals("plan.json", picker.getStringExtra(Intent.EXTRA_TITLE));
    // A second export while the picker is still open is refused at once.
    assertEquals("Finish the open file picker first.", host.request("{\"op\":\"export\",\"data\":{}}").getString("error"));
    host.pick(picker, null);
    assertEquals("File selection cancelled.", host.await(id).getString("error"));
    // A filename with a ../ segment is replaced by the default title, not trimmed.
    id = host.send("{\"op\":\"export\",\"filename\":\"../plan.json\",\"data\":" + WORKSPACE + "}");
    picker = host.picker();
    assertEquals("Forge_Control_Backup.json", picker.getStringExtra(Intent.EXTRA_TITLE));
    // Starting from a longer file checks that the export truncates it; any leftover tail would
    // make the text fail to parse.
    File target = file("an older and much longer backup that the export replaces entirely");
    host.pick(picker, target);
    assertTrue(host.await(id).getJSONObject("data").getBoolean("exported"));
    assertScrubbed(new JSONObject(new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8)));
  }

  @Test public void importsOneJsonObjectOnly() throws Exception {
    Host host = new Host();
    String id = host.send("{\"op\":\"import\"}");
    Intent picker = host.picker();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
    host.pick(picker, file(WORKSPACE));
    assertScrubbed(host.await(id).getJSONObject("data"));
    // Both an array holding the object and an object followed by a second one are refused; only a
    // file that is exactly one JSON object loads.
    for (String text : new String[]{"[" + WORKSPACE + "]", WORKSPACE + " {}"}) {
      id = host.send("{\"op\":\"import\"}");
      host.pick(host.picker(), file(text));
      assertEquals("Choose a Forge Control JSON workspace backup.", host.await(id).getString("error"));
    }
  }

  @Test public void opensOnlyHttpsLinksInTheBrowser() throws Exception {
    Host host = new Host();
    String link = "https://github.com/forge-dev/forge-site/issues/1";
    assertTrue(host.request("{\"op\":\"openExternal\",\"url\":\"" + link + "\"}").getBoolean("ok"));
    Intent view = shadowOf(host.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction()); assertEquals(Uri.parse(link), view.getData());
    assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));
    assertEquals("Only HTTPS web links are supported.", host.request("{\"op\":\"openExternal\",\"url\":\"http://github.com/\"}").getString("error"));
    // The Java escape becomes a JSON escape, so the URL the app receives ends in a real CR LF and
    // is refused.
    assertEquals("Only HTTPS web links are supported.", host.request("{\"op\":\"openExternal\",\"url\":\"https://github.com/\\r\\n\"}").getString("error"));
  }

  /**
   * back("true") is the page saying it closed something, so the app stays; with false the activity
   * moves its task to the back.
   */
  @Test public void backLeavesOnlyWhenThePageHasNothingToClose() throws Exception {
    Host host = new Host();
    assertFalse(host.back("true"));
    assertTrue(host.back("false"));
  }
}
