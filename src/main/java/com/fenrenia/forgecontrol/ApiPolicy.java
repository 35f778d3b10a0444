/*
 * Checks a provider name, API path, HTTP method and optional JSON body against fixed per-provider
 * allow-lists before a request goes out, and throws IllegalArgumentException on anything outside
 * them. check first rejects malformed raw paths and parses the path as a relative URI. It then
 * filters query keys and matches the raw path against regexes chosen by provider and method. Reads
 * return early; writes must also have no query and a small enough body. validContentsPath is the
 * only way percent-encoded or dotted segments get through.
 */
package com.fenrenia.forgecontrol;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Allow-list checks for provider API requests. */
final class ApiPolicy {
  /**
   * One or more ASCII letters, digits, underscores or hyphens; with no dot or slash allowed, one
   * match stays inside a single path segment.
   */
  static final String IDENT = "[A-Za-z0-9_-]+";
  /**
   * The repository name also allows dots, so "/repos/a-b/c.d" matches while the owner segment
   * cannot contain one.
   */
  static final String REPO = "/repos/" + IDENT + "/[A-Za-z0-9_.-]+";

  /**
   * Exact, case-sensitive names only, so "GitHub" is rejected; a null argument fails in equals
   * with NullPointerException.
   */
  static String provider(String p) {
    if (!(p.equals("github") || p.equals("cloudflare") || p.equals("supabase")))
      throw new IllegalArgumentException("Unknown provider.");
    return p;
  }
  static String base(String p) {
    switch (provider(p)) {
      case "github": return "https://api.github.com";
      case "cloudflare": return "https://api.cloudflare.com/client/v4";
      case "supabase": return "https://api.supabase.com";
      // Unreachable, because provider has already thrown for any other name.
      default: throw new AssertionError();
    }
  }
  static void check(String provider, String path, String method, JSONObject body) throws Exception {
    provider(provider);
    if (method.equals("GET") && body != null) throw new IllegalArgumentException("Read requests cannot have a body.");
    // Screens the raw string before URI parsing: a leading "//" would parse as an authority, and
    // backslashes, fragments, CR, LF and NUL are refused outright.
    if (path.length() > 4096 || !path.startsWith("/") || path.startsWith("//") || path.contains("\\") || path.contains("#") || path.matches("(?s).*[\\r\\n\\x00].*")) throw new IllegalArgumentException("Invalid API path.");
    // Illegal characters such as spaces make this throw URISyntaxException, which propagates as
    // is.
    URI u = new URI(path);
    if (u.isAbsolute() || u.getRawAuthority() != null) throw new IllegalArgumentException("Absolute API URLs are not supported.");
    String p = u.getRawPath();
    // Computed before the next check so that contents reads, and only they, may keep encoded or
    // dotted segments.
    boolean contents = provider.equals("github") && method.equals("GET") && validContentsPath(p);
    if ((p.contains("%") || p.contains("..")) && !contents) throw new IllegalArgumentException("Encoded or relative API path segments are not supported here.");
    String q = u.getRawQuery();
    // Only keys are checked, lowercased first, so "Per_Page=5" passes; an empty key from "?" or
    // "a&&b" does not.
    if (q != null) for (String part : q.split("&")) {
      String k = part.split("=", 2)[0].toLowerCase(Locale.ROOT);
      if (!k.matches("page|per_page|sort|direction|affiliation|visibility|type|state|ref|environment|limit|cursor|order|name|account\\.id|account\\.name|match|status|offset|sha|path|branch|since|until|role|active"))
        throw new IllegalArgumentException("Unsupported API query option: " + k);
    }
    boolean ok;
    if (method.equals("GET")) {
      if (provider.equals("github")) ok = matches(p,"/user(?:/repos|/orgs)?","/orgs/"+IDENT+"/repos",REPO,REPO+"/(?:issues|pulls|branches|commits|actions/runs|actions/workflows)",REPO+"/(?:issues|pulls)/[0-9]+(?:/comments|/files)?",REPO+"/actions/runs/[0-9]+(?:/jobs)?",REPO+"/actions/workflows/"+IDENT) || contents;
      else if (provider.equals("cloudflare")) ok = matches(p,"/accounts","/zones","/zones/"+IDENT,"/zones/"+IDENT+"/(?:dns_records|workers/routes)(?:/"+IDENT+")?","/accounts/"+IDENT+"/pages/projects(?:/"+IDENT+"(?:/deployments(?:/"+IDENT+")?|/domains)?)?","/accounts/"+IDENT+"/workers/(?:scripts(?:/"+IDENT+"(?:/settings|/deployments|/versions)?)?|subdomain|domains)","/accounts/"+IDENT+"/d1/database(?:/"+IDENT+")?","/accounts/"+IDENT+"/storage/kv/namespaces","/accounts/"+IDENT+"/r2/buckets");
      else ok = matches(p,"/v1/projects(?:/"+IDENT+"(?:/functions)?)?","/v1/organizations");
      if (!ok) throw new IllegalArgumentException("This read operation is not enabled in Forge Control.");
      return;
    }
    // Every non-GET method lands here; anything other than POST or PATCH leaves ok false and is
    // rejected.
    if (q != null) throw new IllegalArgumentException("Write operations cannot include URL query options.");
    ok = false;
    if (provider.equals("github")) { if (method.equals("POST")) ok = matches(p,REPO+"/issues",REPO+"/issues/[0-9]+/comments",REPO+"/actions/runs/[0-9]+/rerun-failed-jobs",REPO+"/actions/workflows/[A-Za-z0-9_.-]+/dispatches"); if (method.equals("PATCH")) ok = matches(p,REPO+"/issues/[0-9]+"); }
    else if (provider.equals("cloudflare")) { if (method.equals("POST")) ok = matches(p,"/zones/"+IDENT+"/(?:dns_records|purge_cache)", "/accounts/"+IDENT+"/pages/projects/"+IDENT+"/deployments/"+IDENT+"/retry"); if (method.equals("PATCH")) ok = matches(p,"/zones/"+IDENT+"/dns_records/"+IDENT); }
    if (!ok) throw new IllegalArgumentException("This write operation is not enabled in Forge Control.");
    // Length counts characters of the compact JSON text and is checked only after the path is
    // allowed.
    if (body != null && body.toString().length() > 65536) throw new IllegalArgumentException("This change is too large.");
  }
  /**
   * Pattern.matches needs the whole value to match; the first hit wins, and no patterns gives
   * false.
   */
  static boolean matches(String value, String... patterns) { for (String pattern : patterns) if (Pattern.matches(pattern, value)) return true; return false; }

  private static boolean validContentsPath(String p) throws Exception {
    if (matches(p, REPO + "/contents")) return !p.contains("..");
    // Group 1 is the repository prefix and group 2 everything after "/contents/".
    Matcher m = Pattern.compile("^(/repos/" + IDENT + "/[A-Za-z0-9_.-]+)/contents/(.+)$").matcher(p);
    if (!m.matches() || m.group(1).contains("..")) return false;
    // The -1 limit keeps empty segments, so "a//b" or a trailing slash yields "" and is rejected
    // by the regex below.
    for (String seg : m.group(2).split("/", -1)) {
      if (!seg.matches("(?:[A-Za-z0-9_.!~*'()-]|%[0-9A-Fa-f]{2})+")) return false;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // The regex already ensures two hex digits after each '%', and other characters are ASCII,
      // so each char is written as its own byte.
      for (int i = 0; i < seg.length(); i++) if (seg.charAt(i) == '%') { bytes.write(Integer.parseInt(seg.substring(i + 1, i + 3), 16)); i += 2; } else bytes.write(seg.charAt(i));
      // Strict decoding throws CharacterCodingException on malformed UTF-8 such as "%FF", which
      // leaves check by exception rather than returning false.
      String decoded = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes.toByteArray())).toString();
      // Catches encoded tricks: "%2E%2E" decodes to "..", "%2F" to "/", and "%2541" to "%41", all
      // rejected.
      if (decoded.equals(".") || decoded.equals("..") || decoded.indexOf('/') >= 0 || decoded.indexOf('\\') >= 0 || decoded.indexOf('%') >= 0) return false;
      for (int i = 0; i < decoded.length(); i++) if (Character.isISOControl(decoded.charAt(i))) return false;
    }
    return true;
  }
  /**
   * Returns its input unchanged when it is a single IDENT segment.
   */
  static String identifier(String s) { if (!s.matches(IDENT)) throw new IllegalArgumentException("Invalid resource identifier."); return s; }
}
