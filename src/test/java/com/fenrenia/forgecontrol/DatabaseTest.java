package com.fenrenia.forgecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
  /**
   * Both prefixes stop right after "op":, so each request appends its own operation name, adds any
   * table, limit or schema field, and closes the object itself.
   */
  private static final String SUPABASE = "{\"projectId\":\"proj1\",\"op\":", D1 = "{\"accountId\":\"acc1\",\"databaseId\":\"db1\",\"op\":";

  /**
   * Joins one field of every row with commas and no spaces, so a whole listing is checked in one
   * assertion; an empty array gives an empty string.
   */
  private static String names(JSONArray rows, String key) throws Exception {
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < rows.length(); i++) out.append(i == 0 ? "" : ",").append(rows.getJSONObject(i).getString(key));
    return out.toString();
  }
  /**
   * Rows of a D1 reply sit at data.result[0].results; only the first result set is read.
   */
  private static JSONArray d1Rows(JSONObject reply) throws Exception { return reply.getJSONObject("data").getJSONArray("result").getJSONObject(0).getJSONArray("results"); }

  @Test public void listsAndPreviewsSupabaseTables() throws Exception {
    Host host = new Host();
    ProvidersTest.connect(host, "supabase", "sbp_forge_seed_token");
    // One expected table name holds a double quote, so the listing must carry it as a literal name
    // that the preview below can match.
    assertEquals("audit\"log,profiles", names(host.request(SUPABASE + "\"supabaseTables\"}").getJSONArray("data"), "table_name"));
    JSONArray rows = host.request(SUPABASE + "\"supabasePreview\",\"table\":\"profiles\",\"limit\":2}").getJSONArray("data");
    assertEquals("ada,linus", names(rows, "username"));
    // The Java and JSON escapes reach the app as the table name audit"log, which checks that a
    // quoted identifier still matches the listing.
    assertEquals("login,export", names(host.request(SUPABASE + "\"supabasePreview\",\"table\":\"audit\\\"log\"}").getJSONArray("data"), "action"));
    // A table missing from the current listing is refused with this text rather than queried.
    assertEquals("This table is not present in the current public-schema listing. Refresh the database.",
      host.request(SUPABASE + "\"supabasePreview\",\"table\":\"keys\"}").getString("error"));
    assertEquals("This version previews public schema tables only.",
      host.request(SUPABASE + "\"supabasePreview\",\"schema\":\"internal\",\"table\":\"keys\"}").getString("error"));
    JSONObject unknown = host.request("{\"projectId\":\"proj9\",\"op\":\"supabaseTables\"}");
    assertFalse(unknown.getBoolean("ok")); assertEquals("Supabase returned 404 — Project not found", unknown.getString("error"));
  }

  @Test public void listsAndPreviewsD1Tables() throws Exception {
    Host host = new Host();
    ProvidersTest.connect(host, "cloudflare", "cf_forge_seed_token");
    assertEquals("deployments,release \"notes\"", names(d1Rows(host.request(D1 + "\"d1Tables\"}")), "name"));
    // A limit of 0 here and of 200 below are both accepted and still return rows.
    assertEquals("forge-site", names(d1Rows(host.request(D1 + "\"d1Preview\",\"table\":\"deployments\",\"limit\":0}")), "site"));
    assertEquals("0.1.0,0.1.1", names(d1Rows(host.request(D1 + "\"d1Preview\",\"table\":\"release \\\"notes\\\"\",\"limit\":200}")), "version"));
    // sqlite_schema is absent from the listing, so it is refused like any other unlisted table.
    assertEquals("This table is not present in the current database listing. Refresh the database.",
      host.request(D1 + "\"d1Preview\",\"table\":\"sqlite_schema\"}").getString("error"));
    // A databaseId holding a ../ segment is refused as an invalid identifier.
    assertEquals("Invalid resource identifier.", host.request("{\"accountId\":\"acc1\",\"databaseId\":\"../db1\",\"op\":\"d1Tables\"}").getString("error"));
  }
}
