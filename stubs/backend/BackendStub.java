/*
 * Stand-in for the game's server (login.php, start.php and /uploads/), which is not part of this project.
 * It answers the app's requests under all four host names, over http (port 80) and https (port 443),
 * computing every answer from what it was sent: one set of players, sessions and hacks, in memory.
 * stubs/hosts points the names at 127.0.0.1; stubs/backend.p12 holds its self-signed certificate.
 */
package backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.MultipartConfigElement;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.json.JSONArray;
import org.json.JSONObject;

public class BackendStub extends AbstractHandler {
    static final String SESSION = "tmnsnictbiwtsma";
    static final String DEFAULT_PICTURE = "pimagedefault.png";
    private static Server server;

    static class User {
        int id;
        String name, email, password, actext = "", imageone = DEFAULT_PICTURE;
    }

    static class Hack {
        User hacker, target;
        String message;
        long time;
    }

    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> sessions = new HashMap<>();
    private final Map<String, Integer> loginTokens = new HashMap<>();
    private final List<Hack> hacks = new ArrayList<>();
    private final Map<String, byte[]> pictures = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextId = 1;

    /** Starts the stand-in once per JVM on 127.0.0.1:80 and :443. */
    public static synchronized void startOnce() throws Exception {
        if (server != null) {
            return;
        }
        Server s = new Server();
        ServerConnector http = new ServerConnector(s);
        http.setHost("127.0.0.1");
        http.setPort(80);
        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStorePath("stubs/backend.p12");
        ssl.setKeyStorePassword("stubpass");
        ssl.setKeyStoreType("PKCS12");
        ServerConnector https = new ServerConnector(s, ssl);
        https.setHost("127.0.0.1");
        https.setPort(443);
        s.addConnector(http);
        s.addConnector(https);
        s.setHandler(new BackendStub());
        s.start();
        server = s;
    }

    @Override
    public synchronized void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException {
        baseRequest.setHandled(true);
        if (target.startsWith("/uploads/")) {
            byte[] picture = pictures.get(target.substring("/uploads/".length()));
            if (picture == null) {
                response.sendError(404);
                return;
            }
            response.setContentType("image/jpeg");
            response.getOutputStream().write(picture);
            return;
        }
        String sid = cookie(request, SESSION);
        if (sid == null || !sessions.containsKey(sid)) {
            sid = token();
            sessions.put(sid, null);
            response.addHeader("Set-Cookie", SESSION + "=" + sid + "; path=/");
        }
        User me = user(sessions.get(sid));
        if (me == null) {
            me = user(loginTokens.get(cookie(request, "slc")));
            if (me != null) {
                sessions.put(sid, me.id);
            }
        }
        String answer;
        try {
            answer = answer(target, baseRequest, response, sid, me);
        } catch (Exception e) {
            throw new IOException(e);
        }
        response.setContentType("text/html; charset=UTF-8");
        response.getOutputStream().write(answer.getBytes(StandardCharsets.UTF_8));
    }

    private String answer(String target, Request request, HttpServletResponse response, String sid, User me) throws Exception {
        String contentType = request.getContentType();
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            return upload(request, me);
        }
        Map<String, String> form = form(request.getInputStream());
        if (target.endsWith("/login.php")) {
            return login(form, sid, response);
        }
        return start(form, me).toString();
    }

    private String login(Map<String, String> form, String sid, HttpServletResponse response) {
        if (form.containsKey("loginbutton")) {
            String email = value(form, "email"), password = value(form, "password");
            if (email.isEmpty() || password.isEmpty()) return "1211";
            if (!validEmail(email)) return "1212";
            User user = byEmail(email);
            if (user == null || !user.password.equals(password)) return "1213";
            sessions.put(sid, user.id);
            String slc = token();
            loginTokens.put(slc, user.id);
            response.addHeader("Set-Cookie", "slc=" + slc + "; path=/");
            return "1111";
        }
        if (form.containsKey("signupbutton")) {
            String name = value(form, "uname"), email = value(form, "email"), password = value(form, "password");
            if (name.isEmpty() || email.isEmpty() || password.isEmpty()) return "1232";
            if (!name.matches("\\w+")) return "1233";
            if (name.length() < 2 || name.length() > 20) return "1234";
            if (byName(name) != null) return "12341";
            if (!validEmail(email)) return "1235";
            if (byEmail(email) != null) return "1237";
            if (password.length() < 6) return "1238";
            User user = new User();
            user.id = nextId++;
            user.name = name;
            user.email = email;
            user.password = password;
            users.put(user.id, user);
            return "1131";
        }
        if (form.containsKey("fpb")) {
            String email = value(form, "npemail"), password = value(form, "nppassword");
            if (email.isEmpty() || password.isEmpty()) return "1221";
            if (!validEmail(email)) return "1222";
            User user = byEmail(email);
            if (user == null) return "1223";
            if (password.length() < 6) return "1224";
            user.password = password;
            return "1121";
        }
        return "1214";
    }

    private JSONObject start(Map<String, String> form, User me) throws Exception {
        JSONObject answer = new JSONObject();
        answer.put("state", "true");
        answer.put("loggedin", String.valueOf(me != null));
        String fid = value(form, "fid");
        if (me == null || fid.equals("1")) {
            return answer;
        }
        String opt = value(form, "opt");
        Object result = new JSONObject();
        if (fid.equals("2") || fid.equals("3")) {
            JSONArray rows = new JSONArray();
            if (fid.equals("2")) {
                rows = search(me, opt, value(form, "search"));
            } else if (opt.equals("3")) {
                rows = bestHackers();
            } else {
                List<Hack> newestFirst = new ArrayList<>(hacks);
                Collections.reverse(newestFirst);
                for (Hack hack : newestFirst) {
                    User other = opt.equals("1") ? hack.hacker : hack.target;
                    if ((opt.equals("1") ? hack.target : hack.hacker) == me && users.containsValue(other)) {
                        rows.put(row(other, hack.message).put("actext", other.actext).put("hacktime", hack.time));
                    }
                }
            }
            result = new JSONArray().put(new JSONObject().put("resultuser", rows));
        } else if (fid.equals("4")) {
            result = new JSONObject().put("textsaved", message(me, user(number(value(form, "uid"))), value(form, "message")));
        } else if (fid.equals("12")) {
            result = new JSONObject().put("userid", me.id).put("imageone", me.imageone).put("username", me.name).put("actext", me.actext);
        } else if (fid.equals("13")) {
            result = new JSONObject().put("textsaved", saveText(me, opt, value(form, "texts").trim()));
        } else if (fid.equals("18")) {
            me.imageone = DEFAULT_PICTURE;
            result = new JSONObject().put("successcode", 1);
        } else if (fid.equals("99")) {
            boolean deleted = me.password.equals(value(form, "pwfordelete"));
            if (deleted) {
                users.remove(me.id);
            }
            result = new JSONObject().put("adeleted", String.valueOf(deleted));
        }
        return answer.put("response", new JSONObject().put("class", result));
    }

    private JSONArray search(User me, String opt, String text) throws Exception {
        List<User> found = new ArrayList<>();
        for (User user : users.values()) {
            if (user != me && (opt.equals("2") || user.name.toLowerCase().contains(text.toLowerCase()))) {
                found.add(user);
            }
        }
        if (opt.equals("2")) {
            Collections.shuffle(found, random);
            found = found.subList(0, Math.min(20, found.size()));
        }
        JSONArray rows = new JSONArray();
        for (User user : found) {
            rows.put(row(user, user.actext));
        }
        return rows;
    }

    private JSONArray bestHackers() throws Exception {
        final Map<User, Integer> counts = new HashMap<>();
        for (Hack hack : hacks) {
            if (users.containsValue(hack.hacker)) {
                counts.merge(hack.hacker, 1, Integer::sum);
            }
        }
        List<User> ranked = new ArrayList<>(counts.keySet());
        ranked.sort(Comparator.comparing((User user) -> counts.get(user)).reversed());
        JSONArray rows = new JSONArray();
        for (User user : ranked.subList(0, Math.min(20, ranked.size()))) {
            rows.put(new JSONObject().put("uid", String.valueOf(user.id)).put("foto", user.imageone).put("uname", user.name).put("actext", user.actext));
        }
        return rows;
    }

    private String message(User me, User target, String text) {
        if (target == null || target == me) return "2";
        long today = LocalDate.now(ZoneOffset.UTC).atStartOfDay(ZoneOffset.UTC).toEpochSecond();
        int sentToday = 0;
        for (Hack hack : hacks) {
            if (hack.hacker == me && hack.time >= today) sentToday++;
        }
        if (sentToday >= 40) return "3";
        Hack hack = new Hack();
        hack.hacker = me;
        hack.target = target;
        hack.message = text;
        hack.time = System.currentTimeMillis() / 1000;
        hacks.add(hack);
        return "1";
    }

    private String saveText(User me, String opt, String text) {
        if (opt.equals("2")) {
            me.actext = text;
            return "2";
        }
        if (!opt.equals("1")) return "14";
        if (text.isEmpty()) return "10";
        if (!text.matches("\\w+")) return "11";
        if (text.length() < 2 || text.length() > 20) return "12";
        User other = byName(text);
        if (other != null && other != me) return "13";
        me.name = text;
        return "1";
    }

    private String upload(Request request, User me) throws Exception {
        if (me == null) {
            return new JSONObject().put("state", "true").put("loggedin", "false").toString();
        }
        request.setAttribute(Request.MULTIPART_CONFIG_ELEMENT, new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
        try {
            Part part = request.getPart("image");
            if (part == null) return "no image";
            String name = "u" + me.id + "_" + token() + ".jpg";
            pictures.put(name, read(part.getInputStream()));
            me.imageone = name;
            return "success";
        } catch (javax.servlet.ServletException e) {
            return "no image";
        }
    }

    private JSONObject row(User user, String text) throws Exception {
        return new JSONObject().put("uid", String.valueOf(user.id)).put("foto", user.imageone).put("uname", user.name).put("text", text);
    }

    private User user(Integer id) {
        return id == null ? null : users.get(id);
    }

    private User byEmail(String email) {
        for (User user : users.values()) {
            if (user.email.equalsIgnoreCase(email)) return user;
        }
        return null;
    }

    private User byName(String name) {
        for (User user : users.values()) {
            if (user.name.equalsIgnoreCase(name)) return user;
        }
        return null;
    }

    private static boolean validEmail(String email) {
        return email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private static Integer number(String text) {
        try {
            return Integer.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String value(Map<String, String> form, String key) {
        String value = form.get(key);
        return value == null ? "" : value;
    }

    private static String cookie(HttpServletRequest request, String name) {
        if (request.getCookies() != null) {
            for (Cookie cookie : request.getCookies()) {
                if (cookie.getName().equals(name)) return cookie.getValue();
            }
        }
        return null;
    }

    private static Map<String, String> form(InputStream body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(read(body), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private String token() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
