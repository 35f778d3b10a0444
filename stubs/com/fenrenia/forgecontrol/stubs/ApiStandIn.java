/*
 * Stand-in for the GitHub, Cloudflare and Supabase APIs, which these machines can't reach. A plain
 * proxy on a loopback port answers CONNECT for the three API hosts and passes the tunnel to an
 * HTTPS server with a self-signed certificate for their names (target/stub-api.p12, made by the
 * build). Accounts, tokens and data are read from stubs/seed.json and kept in memory; D1 databases
 * run on SQLite and Supabase projects on H2 in PostgreSQL mode, each seeded from a file in stubs/.
 * Every answer is computed from the request and that state.
 */
package com.fenrenia.forgecontrol.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A thread accepts each proxy client and hands it to tunnel, which lets through only CONNECT to
 * the three hosts and pipes bytes both ways into the loopback HTTPS server. Its handler, serve,
 * picks the provider from the Host header and calls route under a lock on this object, so the
 * shared seed JSON and the open database connections change for only one request at a time. In
 * route, the bearer token selects the seed account and the method and path choose the reply. Any
 * reply other than a plain 200 travels as a thrown Answer carrying its status and body, and
 * Cloudflare successes get its success/errors/messages/result envelope.
 */
public final class ApiStandIn {
  public static final String KEYSTORE = "target/stub-api.p12", PASSWORD = "stand-in";
  private static final Map<String, String> HOSTS = Map.of("api.github.com", "github", "api.cloudflare.com", "cloudflare", "api.supabase.com", "supabase");
  private final JSONObject seed;
  private final Map<String, Connection> databases = new HashMap<>();
  private final ServerSocket proxy;
  private final HttpsServer https;

  /** An answer other than a plain 200: its status and body. */
  private static final class Answer extends Exception {
    final int status; final Object body;
    Answer(int status, Object body) { super(String.valueOf(body)); this.status = status; this.body = body; }
  }

  public ApiStandIn() throws Exception {
    seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/seed.json")), StandardCharsets.UTF_8));
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(Paths.get(KEYSTORE))) { keys.load(in, PASSWORD.toCharArray()); }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, PASSWORD.toCharArray());
    SSLContext tls = SSLContext.getInstance("TLS"); tls.init(kmf.getKeyManagers(), null, null);
    https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(tls));
    https.setExecutor(Executors.newCachedThreadPool());
    https.createContext("/", ex -> { try { serve(ex); } catch (Exception e) { throw new java.io.IOException(e); } });
    https.start();
    proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    Thread accept = new Thread(() -> { try { while (true) { Socket s = proxy.accept(); new Thread(() -> tunnel(s)).start(); } } catch (Exception closed) {} });
    accept.setDaemon(true); accept.start();
  }

  /** The proxy's port, for https.proxyPort. */
  public int port() { return proxy.getLocalPort(); }

  private void tunnel(Socket client) {
    try (Socket c = client) {
      InputStream in = c.getInputStream(); StringBuilder head = new StringBuilder(); int b;
      while (!head.toString().endsWith("\r\n\r\n") && (b = in.read()) != -1) head.append((char)b);
      String[] line = head.toString().split(" ");
      OutputStream out = c.getOutputStream();
      if (line.length < 2 || !line[0].equals("CONNECT") || !HOSTS.containsKey(line[1].replaceAll(":443$", ""))) {
        out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII)); return;
      }
      out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII)); out.flush();
      try (Socket server = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort())) {
        Thread up = new Thread(() -> { try { in.transferTo(server.getOutputStream()); server.shutdownOutput(); } catch (Exception ignored) {} });
        up.start(); server.getInputStream().transferTo(out); up.join();
      }
    } catch (Exception ignored) {}
  }

  private void serve(HttpExchange ex) throws Exception {
    int status = 200; Object body;
    String provider = HOSTS.getOrDefault(ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", ""), "");
    try {
      String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      String auth = ex.getRequestHeaders().getFirst("Authorization");
      String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
      String query = ex.getRequestURI().getRawQuery();
      synchronized (this) { body = route(provider, ex.getRequestMethod(), ex.getRequestURI().getRawPath(), query == null ? "" : query, token, text.isEmpty() ? new JSONObject() : new JSONObject(text)); }
    } catch (Answer a) { status = a.status; body = a.body; }
    catch (Exception e) { status = 400; body = error(provider, 400, "Problems parsing JSON"); }
    if (provider.equals("cloudflare") && status == 200) body = new JSONObject().put("success", true).put("errors", new JSONArray()).put("messages", new JSONArray()).put("result", body);
    byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    ex.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
  }

  private static JSONObject error(String provider, int status, String message) throws Exception {
    JSONObject e = new JSONObject();
    // The error code here is ten times the HTTP status, whereas Cloudflare reports its own numeric
    // codes that do not follow the status.
    if (provider.equals("cloudflare")) return e.put("success", false).put("errors", new JSONArray().put(new JSONObject().put("code", status * 10).put("message", message))).put("messages", new JSONArray()).put("result", JSONObject.NULL);
    return e.put("message", message);
  }
  private static Answer answer(String provider, int status, String message) throws Exception { return new Answer(status, error(provider, status, message)); }

  private Object route(String provider, String method, String path, String query, String token, JSONObject body) throws Exception {
    JSONObject account = null;
    JSONArray accounts = seed.optJSONArray(provider);
    for (int i = 0; accounts != null && i < accounts.length(); i++) if (accounts.getJSONObject(i).getString("token").equals(token)) account = accounts.getJSONObject(i);
    if (accounts == null) throw answer(provider, 404, "Not Found");
    // A request without a seeded token is refused here, unlike GitHub, which also serves public
    // endpoints to callers with no token under a lower rate limit.
    if (account == null) throw answer(provider, 401, provider.equals("github") ? "Bad credentials" : provider.equals("cloudflare") ? "Invalid API Token" : "Unauthorized");
    String call = method + " " + path; Matcher m;
    if (provider.equals("github")) {
      if (call.equals("GET /user")) return new JSONObject().put("login", account.getString("login")).put("id", account.getInt("id")).put("name", account.getString("name"));
      if (call.equals("GET /user/repos")) {
        // All repos come back in one list and the query is ignored, whereas GitHub pages this list
        // 30 at a time and also includes repos the user reaches as collaborator or organization
        // member.
        JSONArray out = new JSONArray(), repos = account.getJSONArray("repos");
        for (int i = 0; i < repos.length(); i++) out.put(repo(account, repos.getJSONObject(i)));
        return out;
      }
      if ((m = Pattern.compile("(GET|POST|PATCH) /repos/([^/]+)/([^/]+)/issues(?:/(\\d+))?(/comments)?").matcher(call)).matches()) {
        JSONObject repo = null;
        // Only repos owned by the token's own login are found, while GitHub lets any account read
        // the issues of other public repos.
        for (int i = 0; m.group(2).equals(account.getString("login")) && i < account.getJSONArray("repos").length(); i++)
          if (account.getJSONArray("repos").getJSONObject(i).getString("name").equals(m.group(3))) repo = account.getJSONArray("repos").getJSONObject(i);
        if (repo == null) throw answer(provider, 404, "Not Found");
        if (!method.equals("GET") && account.optBoolean("read_only")) throw answer(provider, 403, "Resource not accessible by personal access token");
        JSONArray issues = repo.getJSONArray("issues");
        if (m.group(4) == null) {
          if (method.equals("GET")) {
            String state = query.matches("(?:.*&)?state=(open|closed|all)(?:&.*)?") ? query.replaceAll("(?:.*&)?state=(open|closed|all)(?:&.*)?", "$1") : "open";
            JSONArray out = new JSONArray();
            for (int i = 0; i < issues.length(); i++) if (state.equals("all") || issues.getJSONObject(i).getString("state").equals(state)) out.put(issue(account, repo, i));
            return out;
          }
          if (method.equals("POST") && !body.optString("title").isEmpty()) {
            issues.put(new JSONObject().put("title", body.getString("title")).put("body", body.optString("body")).put("state", "open").put("comments", new JSONArray()));
            throw new Answer(201, issue(account, repo, issues.length() - 1));
          }
          if (method.equals("POST")) throw answer(provider, 422, "Validation Failed");
        } else {
          int n = Integer.parseInt(m.group(4));
          if (n < 1 || n > issues.length()) throw answer(provider, 404, "Not Found");
          JSONObject found = issues.getJSONObject(n - 1);
          if (m.group(5) == null && method.equals("PATCH")) {
            for (String key : new String[]{"title", "body", "state"}) if (body.has(key)) found.put(key, body.getString(key));
            return issue(account, repo, n - 1);
          }
          if (m.group(5) == null && method.equals("GET")) return issue(account, repo, n - 1);
          JSONArray comments = found.getJSONArray("comments");
          if (m.group(5) != null && method.equals("GET")) return comments;
          if (m.group(5) != null && method.equals("POST") && !body.optString("body").isEmpty()) {
            // Comment ids count from 1 within each issue and the reply keeps status 200, whereas
            // GitHub comment ids are unique across the whole site and creating one answers 201.
            comments.put(new JSONObject().put("id", comments.length() + 1).put("body", body.getString("body")).put("user", new JSONObject().put("login", account.getString("login"))));
            return comments.getJSONObject(comments.length() - 1);
          }
          if (method.equals("POST")) throw answer(provider, 422, "Validation Failed");
        }
      }
    } else if (provider.equals("cloudflare")) {
      if (call.equals("GET /client/v4/user/tokens/verify")) return new JSONObject().put("id", account.getString("id") + "-token").put("status", "active");
      if (call.equals("GET /client/v4/accounts")) return new JSONArray().put(new JSONObject().put("id", account.getString("id")).put("name", account.getString("name")));
      // The zone list comes back whole, without the result_info paging block that Cloudflare adds
      // to its list answers.
      if (call.equals("GET /client/v4/zones")) return account.getJSONArray("zones");
      if ((m = Pattern.compile("(GET|POST|PATCH) /client/v4/zones/([^/]+)/dns_records(?:/([^/]+))?").matcher(call)).matches()) {
        JSONArray zones = account.getJSONArray("zones"), records = null;
        for (int i = 0; i < zones.length(); i++) if (zones.getJSONObject(i).getString("id").equals(m.group(2))) records = zones.getJSONObject(i).getJSONArray("dns_records");
        if (records == null) throw answer(provider, 404, "Could not route to this zone");
        if (m.group(3) == null && method.equals("GET")) return records;
        if (m.group(3) == null && method.equals("POST")) {
          if (body.optString("type").isEmpty() || body.optString("name").isEmpty() || body.optString("content").isEmpty()) throw answer(provider, 400, "DNS record type, name and content are required");
          body.put("id", "rec" + (records.length() + 1)); records.put(body); return body;
        }
        for (int i = 0; m.group(3) != null && method.equals("PATCH") && i < records.length(); i++)
          if (records.getJSONObject(i).getString("id").equals(m.group(3))) {
            for (java.util.Iterator<String> keys = body.keys(); keys.hasNext(); ) { String key = keys.next(); if (!key.equals("id")) records.getJSONObject(i).put(key, body.get(key)); }
            return records.getJSONObject(i);
          }
        if (method.equals("PATCH")) throw answer(provider, 404, "Record not found");
      }
      if ((m = Pattern.compile("POST /client/v4/accounts/([^/]+)/d1/database/([^/]+)/query").matcher(call)).matches()) {
        if (!m.group(1).equals(account.getString("id")) || !contains(account.getJSONArray("d1"), m.group(2))) throw answer(provider, 404, "The database could not be found");
        try (PreparedStatement st = database("jdbc:sqlite:file:d1-" + m.group(2) + "?mode=memory&cache=shared", "stubs/d1.sql").prepareStatement(body.getString("sql"))) {
          JSONArray params = body.optJSONArray("params");
          for (int i = 0; params != null && i < params.length(); i++) st.setObject(i + 1, params.get(i));
          JSONArray rows = st.execute() ? rows(st.getResultSet()) : new JSONArray();
          // Only results and success are returned, while D1's own query answer also carries a meta
          // object with figures such as duration and rows changed.
          return new JSONArray().put(new JSONObject().put("results", rows).put("success", true));
        } catch (SQLException e) { throw answer(provider, 400, e.getMessage()); }
      }
    } else {
      if (call.equals("GET /v1/projects")) return account.getJSONArray("projects");
      if (call.equals("GET /v1/organizations")) return account.getJSONArray("organizations");
      if ((m = Pattern.compile("POST /v1/projects/([^/]+)/database/query/read-only").matcher(call)).matches()) {
        JSONArray projects = account.getJSONArray("projects"); boolean known = false;
        for (int i = 0; i < projects.length(); i++) known |= projects.getJSONObject(i).getString("id").equals(m.group(1));
        if (!known) throw answer(provider, 404, "Project not found");
        // executeQuery refuses statements that return no rows, so the endpoint stays read-only.
        try (Statement st = database("jdbc:h2:mem:supabase-" + m.group(1) + ";MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1", "stubs/supabase.sql").createStatement()) {
          return rows(st.executeQuery(body.getString("query")));
        } catch (SQLException e) { throw answer(provider, 400, e.getMessage()); }
      }
    }
    throw answer(provider, 404, "Not Found");
  }

  private static boolean contains(JSONArray values, String value) { for (int i = 0; i < values.length(); i++) if (values.optString(i).equals(value)) return true; return false; }
  private static JSONObject repo(JSONObject account, JSONObject repo) throws Exception {
    String full = account.getString("login") + "/" + repo.getString("name");
    return new JSONObject().put("name", repo.getString("name")).put("full_name", full).put("html_url", "https://github.com/" + full).put("open_issues_count", repo.getJSONArray("issues").length());
  }
  private static JSONObject issue(JSONObject account, JSONObject repo, int index) throws Exception {
    JSONObject i = repo.getJSONArray("issues").getJSONObject(index);
    return new JSONObject().put("number", index + 1).put("title", i.getString("title")).put("body", i.optString("body")).put("state", i.getString("state"))
      .put("comments", i.getJSONArray("comments").length()).put("html_url", repo(account, repo).getString("html_url") + "/issues/" + (index + 1));
  }

  /** The database for that address, made from its seed file on first use and kept open. */
  private Connection database(String url, String seedFile) throws Exception {
    Connection c = databases.get(url);
    if (c != null) return c;
    c = DriverManager.getConnection(url);
    try (Statement st = c.createStatement()) {
      for (String sql : new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8).split(";\\s*\n")) if (!sql.isBlank()) st.execute(sql);
    }
    databases.put(url, c); return c;
  }
  private static JSONArray rows(ResultSet rs) throws Exception {
    JSONArray out = new JSONArray();
    while (rs.next()) {
      JSONObject row = new JSONObject();
      for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) { Object v = rs.getObject(i); row.put(rs.getMetaData().getColumnLabel(i), v == null ? JSONObject.NULL : v); }
      out.put(row);
    }
    return out;
  }

  public void stop() throws Exception { proxy.close(); https.stop(0); for (Connection c : databases.values()) c.close(); }
}
