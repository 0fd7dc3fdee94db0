// Stand-in for the servers the app talks to: central bind server, school servers, SSO, school relays, update JSON, portal pages.
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves canned HTTP replies on the loopback address, plain HTTP on ports 80, 8030 and 8080 and
 * HTTPS on 443, using data read from data.json and a key store under the folder named by the
 * stub.dir property. handle merges the query string and a JSON or form body into one parameter
 * object. route then picks a reply from the Host header (without its port) and the path: central
 * school binding, school API calls, single sign-on, update JSON, portal pages or relay gate
 * passes. Bindings, tokens, runs, passes and sign-ins are kept only in the static collections, so
 * they start empty on each JVM start. Every route call runs under the class lock.
 */
public final class StubServer {
    static final Path DIR = Path.of(System.getProperty("stub.dir", "stubs/server"));
    static final List<HttpServer> servers = new ArrayList<>();
    static JSONObject data;
    /**
     * Keyed by school number and the fourth quoted argument. bind refuses a key that is already
     * held by a different account.
     */
    static final Map<String, JSONObject> bindings = new HashMap<>();
    static final Map<String, JSONObject> tokens = new HashMap<>();
    static final Map<String, JSONObject> ssoLogins = new HashMap<>();
    static final List<JSONObject> runs = new ArrayList<>();
    static final List<JSONObject> passes = new ArrayList<>();
    static final Map<String, Integer> relayStarts = new HashMap<>();
    static final List<String> signIns = new ArrayList<>();
    /** The photos received: file name and size. */
    public static final Map<String, Integer> photos = new java.util.concurrent.ConcurrentHashMap<>();

    record Reply(int code, String text) {}

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stub server on 127.0.0.1 ports 80, 443, 8030, 8080");
    }

    public static synchronized void start() {
        // start runs only once. A second call returns while the servers from the first call are
        // still running.
        if (!servers.isEmpty()) return;
        try {
            data = JSON.parseObject(Files.readString(DIR.resolve("data.json")));
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(DIR.resolve("stub.p12").toFile())) {
                ks.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "changeit".toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
            ssl.init(kmf.getKeyManagers(), null, null);
            InetAddress lo = InetAddress.getLoopbackAddress();
            for (int port : new int[] {80, 8030, 8080, 443}) {
                HttpServer s = port == 443 ? HttpsServer.create(new InetSocketAddress(lo, port), 0) : HttpServer.create(new InetSocketAddress(lo, port), 0);
                if (s instanceof HttpsServer hs) hs.setHttpsConfigurator(new HttpsConfigurator(ssl));
                s.createContext("/", StubServer::handle);
                s.setExecutor(Executors.newCachedThreadPool());
                s.start();
                servers.add(s);
            }
        } catch (BindException e) {
            // If a port is already in use, the servers opened so far are stopped and start returns
            // without an error. The stub is then left with no servers.
            stop();
        } catch (Exception e) {
            stop();
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void stop() {
        servers.forEach(s -> s.stop(0));
        servers.clear();
    }

    static void handle(HttpExchange ex) {
        try (ex) {
            String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            byte[] body = ex.getRequestBody().readAllBytes();
            JSONObject p = new JSONObject();
            // a token endpoint takes the account from the body only
            if (!path.endsWith("/accessToken")) form(ex.getRequestURI().getRawQuery(), p);
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.startsWith("{")) p.putAll(JSON.parseObject(text));
            else if (!type.startsWith("multipart/") && !type.startsWith("image/") && !type.contains("octet")) form(text, p);
            Reply r;
            // Each server has its own cached thread pool, so requests can arrive at the same time.
            // Holding the class lock lets only one request at a time read or change the shared
            // maps and lists.
            synchronized (StubServer.class) {
                r = route(host, path, p, body, text);
            }
            byte[] out = r.text.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", (r.text.startsWith("<") ? "text/html" : r.text.startsWith("{") || r.text.startsWith("[") ? "application/json" : "text/plain") + ";charset=utf-8");
            ex.sendResponseHeaders(r.code, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void form(String s, JSONObject p) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i < 0) continue;
            String v = URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8);
            if (v.startsWith("{")) p.putAll(JSON.parseObject(v));
            else p.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), v);
        }
    }

    static Reply route(String host, String path, JSONObject p, byte[] body, String text) {
        switch (host) {
            case "api.example": return ok(central(args(p.getString("name"))));
            case "school.example": return school(path, p, body, text);
            case "sso.school.example": return sso(path, p);
            case "updates.example", "update-server.example":
                return path.endsWith("app_latest_version.json") ? ok(data.getString("update")) : notFound();
            case "portal.example":
                String page = data.getJSONObject("pages").getString(path.replaceFirst("^/app/", ""));
                return page == null ? notFound() : ok(page);
            default:
                JSONObject relay = data.getJSONObject("relays").getJSONObject(host);
                return relay == null ? notFound() : ok(relay(relay, p));
        }
    }

    static Reply ok(String text) { return new Reply(200, text); }

    static Reply notFound() { return new Reply(404, "{\"r\":\"0\",\"m\":\"unknown\"}"); }

    /**
     * Collects each single-quoted value from the name parameter. For example,
     * "bangdingschool('S1','u2','d')" gives [bangdingschool, S1, u2, d, ""]. The empty string
     * added at the end means a.get(0) exists even when nothing matches, and bind drops that last
     * element when it joins the device parts.
     */
    static List<String> args(String name) {
        List<String> a = new ArrayList<>();
        Matcher m = Pattern.compile("'([^']*)'").matcher(String.valueOf(name));
        while (m.find()) a.add(m.group(1));
        a.add("");
        return a;
    }

    static JSONObject school(String no) {
        for (Object o : data.getJSONArray("schools")) if (((JSONObject) o).getString("schoolno").equals(no)) return (JSONObject) o;
        return null;
    }

    static JSONObject user(String schoolno, String userno) {
        for (Object o : data.getJSONArray("users")) {
            JSONObject u = (JSONObject) o;
            if (u.getString("schoolno").equals(schoolno) && u.getString("userno").equals(userno)) return u;
        }
        return null;
    }

    static String central(List<String> a) {
        switch (a.get(0)) {
            case "getschoolno":
                JSONArray list = new JSONArray();
                for (Object o : data.getJSONArray("schools")) {
                    JSONObject s = (JSONObject) o, e = new JSONObject(new LinkedHashMap<>());
                    for (String k : new String[] {"schoolno", "schoolname", "address", "h5url", "androidkey"}) e.put(k, s.getString(k));
                    e.put("parameter", s.getJSONObject("parameter").toJSONString());
                    list.add(e);
                }
                return list.isEmpty() ? "failed" : list.toJSONString();
            case "bangdingschool":
                JSONObject s = school(a.get(1));
                if (s == null || bind(s, a.get(2), a) != null) return "failed";
                return "success," + s.getString("address") + "," + s.getString("apilevel") + "," + s.getString("vip");
            default:
                return "failed";
        }
    }

    static String bind(JSONObject s, String who, List<String> a) {
        if (!s.getString("bindmsg").isEmpty()) return s.getString("bindmsg");
        String key = s.getString("schoolno") + "/" + a.get(3);
        JSONObject old = bindings.get(key);
        if (old != null && !old.getString("who").equals(who)) return "该设备已绑定其他账号";
        JSONObject b = new JSONObject();
        b.put("who", who);
        b.put("device", String.join(",", a.subList(3, a.size() - 1)));
        bindings.put(key, b);
        return null;
    }

    static Reply school(String path, JSONObject p, byte[] body, String text) {
        JSONObject s = null;
        for (Object o : data.getJSONArray("schools")) {
            String seg = URI.create(((JSONObject) o).getString("address")).getPath().split("/")[1];
            if (path.startsWith("/" + seg + "/")) s = (JSONObject) o;
        }
        if (s == null) s = school(p.getString("schoolno"));
        if (s == null) return notFound();
        String no = s.getString("schoolno");
        if (path.endsWith("/appsso.php")) {
            JSONObject u = ssoLogins.get(no);
            if (u == null) return ok("{\"success\":0,\"message\":\"尚未完成单点登录，请先去单点登录\"}");
            return ok(new JSONObject(true).fluentPut("success", 1).fluentPut("studentno", u.getString("userno")).fluentPut("name", u.getString("name"))
                    .fluentPut("sex", u.getString("sex")).fluentPut("classname", u.getString("classname")).toJSONString());
        }
        if (path.contains("/h5/")) {
            long n = runs.stream().filter(r -> r.getString("schoolno").equals(no) && r.getString("studentno").equals(p.getString("userno"))).count();
            return ok("<html><head><meta charset=\"utf-8\"><title>" + s.getString("schoolname") + "</title></head><body><h1>" + s.getString("schoolname")
                    + "</h1><p>schoolno=" + p.getString("schoolno") + " userno=" + p.getString("userno") + " role=" + p.getString("role") + "</p><p>runs=" + n + "</p></body></html>");
        }
        int i = path.indexOf("/Api/webserver/");
        if (i >= 0) return api(s, path.substring(i + 15), p, body, text);
        List<String> a = args(p.getString("name"));
        if (a.get(0).equals("bangding")) {
            JSONObject u = user(no, a.get(3));
            if (u == null || !md5(u.getString("password")).equals(a.get(4))) return ok("{\"r\":\"0\",\"m\":\"用户名或密码错误\"}");
            String token = UUID.randomUUID().toString();
            tokens.put(token, u);
            JSONObject r = new JSONObject(new LinkedHashMap<>());
            r.put("r", "1");
            r.put("id", String.valueOf(data.getJSONArray("users").indexOf(u) + 1));
            r.put("token", token);
            r.putAll(u);
            r.remove("password");
            r.put("lng", s.getString("lng"));
            r.put("lat", s.getString("lat"));
            r.put("schoolname", s.getString("schoolname"));
            return ok(r.toJSONString());
        }
        if (a.get(0).equals("bangdingschool_local")) {
            if (!no.equals(a.get(1))) return ok("failed");
            String refusal = bind(s, a.get(2), a);
            if (refusal != null) return ok(refusal);
            boolean sso = ssoLogins.containsKey(no) && ssoLogins.get(no).getString("userno").equals(a.get(2));
            return ok(sso ? "success," + s.getString("address") + "," + s.getString("apilevel") + "," + s.getString("vip") : "success," + s.getString("apilevel"));
        }
        return ok("failed");
    }

    static Reply api(JSONObject s, String name, JSONObject p, byte[] body, String text) {
        String no = s.getString("schoolno"), sno = p.getString("studentno");
        JSONObject u = user(no, sno), r = new JSONObject(new LinkedHashMap<>());
        r.put("r", "1");
        switch (name) {
            case "servertime":
                r.put("m", String.valueOf(System.currentTimeMillis() / 1000));
                r.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                return ok(r.toJSONString());
            case "downloadArea":
                JSONArray areas = new JSONArray();
                for (Object o : data.getJSONArray("areas")) if (p.getString("areaid") == null || p.getString("areaid").equals(((JSONObject) o).getString("areaid"))) areas.add(o);
                r.put("m", areas);
                return ok(r.toJSONString());
            case "uploadPhoto":
                Matcher m = Pattern.compile("filename=\"([^\"]+)\"").matcher(text);
                String file = m.find() ? m.group(1) : p.getString("filename");
                if (body.length == 0 || file == null) return ok("{\"r\":\"0\",\"m\":\"空文件\"}");
                photos.put(file, body.length);
                r.put("m", file);
                r.put("size", String.valueOf(body.length));
                return ok(r.toJSONString());
            case "sportdata":
                return ok(sportdata(s, r));
        }
        if (u == null) return ok(name.equals("phb") ? "{\"r\":\"1\",\"m\":\"-1\"}" : "{\"r\":\"0\",\"m\":\"" + (name.equals("downloadRunParam") ? "未找到该学生的跑步计划" : "未找到该学生") + "\"}");
        List<JSONObject> mine = runs.stream().filter(x -> x.getString("schoolno").equals(no) && x.getString("studentno").equals(sno)).toList();
        switch (name) {
            case "downloadRunParam":
                r.put("m", data.getJSONArray("plans"));
                return ok(r.toJSONString());
            case "studentinfo":
                JSONObject info = new JSONObject(new LinkedHashMap<>(u));
                info.remove("password");
                info.put("studentno", sno);
                r.put("m", info);
                return ok(r.toJSONString());
            case "uploadRunData":
                // A run with the same begintime as a stored run for this student is not stored
                // again. The reply is m "-2" instead.
                if (mine.stream().anyMatch(x -> x.getString("begintime").equals(p.getString("begintime")))) return ok("{\"r\":\"1\",\"m\":\"-2\"}");
                JSONObject run = new JSONObject(new LinkedHashMap<>(p));
                run.put("schoolno", no);
                run.put("at", System.currentTimeMillis());
                run.put("valid", valid(u, p));
                runs.add(run);
                List<JSONObject> now = new ArrayList<>(mine);
                now.add(run);
                JSONObject t = totals(now);
                r.put("m", "本学期有效跑步" + t.getString("valid") + "次，累计" + t.getString("distance") + "公里");
                return ok(r.toJSONString());
            case "query":
                JSONObject q = totals(mine);
                r.put("m", "跑步" + q.getString("times") + "次，有效" + q.getString("valid") + "次，累计" + q.getString("distance") + "公里");
                r.putAll(q);
                return ok(r.toJSONString());
            case "qiandao":
                String key = no + "/" + sno + "/" + p.getString("id");
                if (signIns.contains(key)) return ok("{\"r\":\"0\",\"m\":\"已签到\"}");
                signIns.add(key);
                r.put("m", "签到成功");
                return ok(r.toJSONString());
            case "phb":
                // sjfanwei 1, 2 and 3 count runs from the last 1, 7 and 30 days. Any other value
                // uses 100000 days, which in effect counts every run.
                long days = switch (String.valueOf(p.getString("sjfanwei"))) { case "1" -> 1; case "2" -> 7; case "3" -> 30; default -> 100000; };
                long since = System.currentTimeMillis() - days * 86400000L;
                Map<String, List<JSONObject>> by = new LinkedHashMap<>();
                for (Object o : data.getJSONArray("users")) {
                    JSONObject x = (JSONObject) o;
                    if (x.getString("schoolno").equals(no) && "student".equals(x.getString("type")) && (!"2".equals(p.getString("phfanwei")) || x.getString("classname").equals(u.getString("classname"))))
                        by.put(x.getString("userno"), runs.stream().filter(y -> y.getString("schoolno").equals(no) && y.getString("studentno").equals(x.getString("userno")) && y.getLongValue("at") >= since).toList());
                }
                JSONArray result = new JSONArray();
                by.entrySet().stream().filter(e -> !e.getValue().isEmpty()).sorted((e1, e2) -> Double.compare(km(e2.getValue()), km(e1.getValue()))).forEach(e -> {
                    JSONObject row = new JSONObject(new LinkedHashMap<>());
                    row.put("rank", result.size() + 1);
                    row.put("studentno", e.getKey());
                    row.put("name", user(no, e.getKey()).getString("name"));
                    row.put("distance", String.format("%.2f", km(e.getValue())));
                    row.put("times", e.getValue().size());
                    result.add(row);
                });
                JSONObject me = result.stream().map(o -> (JSONObject) o).filter(o -> o.getString("studentno").equals(sno)).findFirst()
                        .orElse(JSON.parseObject("{\"rank\":0,\"studentno\":\"" + sno + "\",\"name\":\"" + u.getString("name") + "\",\"distance\":\"0.00\",\"times\":0}"));
                r.put("m", "1");
                r.put("result", result.toJSONString());
                r.put("myresult", me.toJSONString());
                return ok(r.toJSONString());
            default:
                return notFound();
        }
    }

    static String sportdata(JSONObject s, JSONObject r) {
        String no = s.getString("schoolno");
        List<JSONObject> all = runs.stream().filter(x -> x.getString("schoolno").equals(no)).toList();
        JSONObject school = new JSONObject(new LinkedHashMap<>());
        school.put("schoolno", no);
        school.put("schoolname", s.getString("schoolname"));
        school.put("runs", all.size());
        school.put("distance", String.format("%.2f", km(all)));
        Map<String, JSONObject> majors = new LinkedHashMap<>();
        for (Object o : data.getJSONArray("users")) {
            JSONObject x = (JSONObject) o;
            if (!x.getString("schoolno").equals(no) || x.getString("majorno") == null) continue;
            List<JSONObject> mr = all.stream().filter(y -> y.getString("studentno").equals(x.getString("userno"))).toList();
            JSONObject mj = majors.computeIfAbsent(x.getString("majorno"), k -> JSON.parseObject("{\"majorno\":\"" + k + "\",\"majorname\":\"" + x.getString("majorname") + "\",\"runs\":0,\"distance\":0}"));
            mj.put("runs", mj.getIntValue("runs") + mr.size());
            mj.put("distance", mj.getDoubleValue("distance") + km(mr));
        }
        majors.values().forEach(mj -> mj.put("distance", String.format("%.2f", mj.getDoubleValue("distance"))));
        r.put("m", "1");
        r.put("school", school.toJSONString());
        r.put("majornolist", String.join(",", majors.keySet()));
        r.put("majorlist", JSON.toJSONString(majors.values()));
        return r.toJSONString();
    }

    static boolean valid(JSONObject u, JSONObject run) {
        for (Object o : data.getJSONArray("plans")) {
            JSONObject plan = (JSONObject) o;
            if (!plan.getString("eventno").equals(run.getString("eventno")) && !plan.getString("ruleid").equals(run.getString("ruleid"))) continue;
            String sex = "女".equals(u.getString("sex")) ? "female" : "male";
            String[] speed = plan.getString(sex + "speed").split("-");
            double v = run.getDoubleValue("speed");
            return run.getDoubleValue("distance") >= plan.getDoubleValue(sex + "miles") && v >= Double.parseDouble(speed[0]) && v <= Double.parseDouble(speed[1]);
        }
        return false;
    }

    static double km(List<JSONObject> list) {
        return list.stream().mapToDouble(x -> x.getDoubleValue("distance")).sum() / 1000.0;
    }

    static JSONObject totals(List<JSONObject> list) {
        JSONObject t = new JSONObject(new LinkedHashMap<>());
        t.put("times", String.valueOf(list.size()));
        t.put("valid", String.valueOf(list.stream().filter(x -> x.getBooleanValue("valid")).count()));
        t.put("distance", String.format("%.2f", km(list)));
        return t;
    }

    static Reply sso(String path, JSONObject p) {
        if (path.endsWith("/accessToken")) {
            for (Object o : data.getJSONArray("users")) {
                JSONObject u = (JSONObject) o;
                if (u.getString("userno").equals(p.getString("username")) && u.getString("password").equals(p.getString("password"))
                        && school(u.getString("schoolno")).getJSONObject("parameter").getBooleanValue("ssoYes")) {
                    String token = UUID.randomUUID().toString();
                    tokens.put(token, u);
                    ssoLogins.put(u.getString("schoolno"), u);
                    return ok("{\"access_token\":\"" + token + "\",\"token_type\":\"bearer\",\"expires_in\":7200}");
                }
            }
            return new Reply(401, "401");
        }
        if (path.endsWith("/profile")) {
            JSONObject u = tokens.get(p.getString("access_token"));
            if (u == null) return ok("{\"result\":\"access_token无效\"}");
            return ok(new JSONObject(true).fluentPut("id", u.getString("userno")).fluentPut("attributes", new JSONObject(true).fluentPut("XM", u.getString("name"))
                    .fluentPut("XB", u.getString("sex")).fluentPut("XH", u.getString("userno")).fluentPut("BJ", u.getString("classname"))).toJSONString());
        }
        return notFound();
    }

    static String relay(JSONObject relay, JSONObject p) {
        if (!relay.getString("sno").equals(p.getString("sno"))) return "{\"r\":\"0\",\"list\":[]}";
        String key = relay.getString("sno") + "/" + p.getString("stuno");
        String op = String.valueOf(p.getString("op"));
        if (op.equals("start") || op.equals("stop")) {
            JSONObject machines = relay.getJSONObject("machines");
            String sn = machines.getString(String.valueOf(p.getString("location")));
            JSONObject pass = new JSONObject(new LinkedHashMap<>());
            pass.put("key", key);
            pass.put("machinesn", sn != null ? sn : machines.getString("A"));
            pass.put("id", String.valueOf(passes.size() + 1));
            pass.put("ts", System.currentTimeMillis() / 1000);
            // Passes are numbered from 1 in the order they are added. A "start" records the id of
            // its own pass, and the list below keeps only passes with that id or a later one for
            // the same key. A key with no start falls back to Integer.MAX_VALUE, so its list stays
            // empty.
            if (op.equals("start")) relayStarts.put(key, passes.size() + 1);
            passes.add(pass);
        }
        long after = p.getLongValue("id");
        JSONArray list = new JSONArray();
        for (JSONObject x : passes)
            if (x.getString("key").equals(key) && x.getIntValue("id") >= relayStarts.getOrDefault(key, Integer.MAX_VALUE) && x.getLongValue("id") > after) {
                JSONObject e = new JSONObject(new LinkedHashMap<>(x));
                e.remove("key");
                list.add(e);
            }
        return "{\"r\":\"1\",\"list\":" + list.toJSONString() + "}";
    }

    static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
