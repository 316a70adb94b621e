/*
 * STAND-IN for the meeting server, which is not part of this project: its auth API and a small
 * meeting page, on the JDK's com.sun.net.httpserver alone, listening on 127.0.0.1. Sessions live
 * in memory; tokens are random. Run it with
 *   java stubs/com/aldedex/stubs/AuthStubServer.java PORT NAME:PASSWORD... [--expires SECONDS]
 * The tests and the start example start it in-process through start().
 */
package com.aldedex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AuthStubServer {
    private static final String PAGE = "<!doctype html><html><head><meta charset=\"utf-8\"><title>会议</title></head><body>"
        + "<p id=\"who\"></p><button onclick=\"AldeDexNative.logout()\">退出登录</button><script>"
        + "var raw = localStorage.getItem('ddm.auth.session.v1'); var s = raw ? JSON.parse(raw) : null;"
        + "document.getElementById('who').textContent = s && s.user ? '已登录：' + s.user.username : '未登录';"
        + "</script></body></html>";

    private record Session(String userId, String username, String accessToken, String refreshToken, long expiresAtMs) {}

    private final Map<String, String> passwords = new LinkedHashMap<>();
    private final Map<String, Session> byAccess = new ConcurrentHashMap<>();
    private final Map<String, Session> byRefresh = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final long expiresInSeconds;
    private final HttpServer server;

    private AuthStubServer(int port, long expiresInSeconds, String... accounts) throws IOException {
        for (String account : accounts) {
            int colon = account.indexOf(':');
            passwords.put(account.substring(0, colon), account.substring(colon + 1));
        }
        this.expiresInSeconds = expiresInSeconds;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Port 0 takes a free port; port() tells which. */
    public static AuthStubServer start(int port, long expiresInSeconds, String... accounts) throws IOException {
        return new AuthStubServer(port, expiresInSeconds, accounts);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        long expires = 3600;
        java.util.List<String> accounts = new java.util.ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("--expires")) expires = Long.parseLong(args[++i]);
            else accounts.add(args[i]);
        }
        AuthStubServer stub = start(Integer.parseInt(args[0]), expires, accounts.toArray(new String[0]));
        System.out.println("auth stub listening on http://127.0.0.1:" + stub.port() + "/ accounts " + stub.passwords.keySet());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String auth = exchange.getRequestHeaders().getFirst("authorization");
        String bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
        int status;
        String reply;
        String type = "application/json";
        switch (method + " " + path) {
            case "GET /" -> { status = 200; reply = PAGE; type = "text/html; charset=utf-8"; }
            case "POST /api/v1/auth/login" -> {
                String account = field(body, "account");
                String password = field(body, "password");
                if (account == null || account.isEmpty() || password == null || password.isEmpty()) {
                    status = 400; reply = error("VALIDATION_ERROR");
                } else if (!password.equals(passwords.get(account))) {
                    status = 401; reply = error("INVALID_CREDENTIALS");
                } else {
                    status = 200; reply = issue(account);
                }
            }
            case "GET /api/v1/auth/me" -> {
                Session session = bearer == null ? null : byAccess.get(bearer);
                if (session == null || session.expiresAtMs() <= System.currentTimeMillis()) {
                    status = 401; reply = error("UNAUTHENTICATED");
                } else {
                    status = 200;
                    reply = "{\"user_id\":\"" + session.userId() + "\",\"username\":" + quote(session.username()) + "}";
                }
            }
            case "POST /api/v1/auth/refresh" -> {
                String token = field(body, "refresh_token");
                Session old = token == null ? null : byRefresh.remove(token);
                if (old == null) {
                    status = 401; reply = error("INVALID_TOKEN");
                } else {
                    byAccess.remove(old.accessToken());
                    status = 200; reply = issue(old.username());
                }
            }
            case "POST /api/v1/auth/logout" -> {
                Session session = bearer == null ? null : byAccess.remove(bearer);
                if (session == null) {
                    status = 401; reply = error("UNAUTHENTICATED");
                } else {
                    byRefresh.remove(session.refreshToken());
                    status = 200; reply = "{}";
                }
            }
            default -> { status = 404; reply = error("NOT_FOUND"); }
        }
        System.out.println(method + " " + path + " -> " + status);
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("content-type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String issue(String username) {
        int index = 1;
        for (String name : passwords.keySet()) {
            if (name.equals(username)) break;
            index++;
        }
        Session session = new Session("u" + index, username, token(), token(),
            System.currentTimeMillis() + expiresInSeconds * 1000);
        byAccess.put(session.accessToken(), session);
        byRefresh.put(session.refreshToken(), session);
        return "{\"access_token\":\"" + session.accessToken() + "\",\"refresh_token\":\"" + session.refreshToken()
            + "\",\"expires_in\":" + expiresInSeconds + "}";
    }

    private String token() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String error(String code) {
        return "{\"error\":{\"code\":\"" + code + "\"}}";
    }

    /** The string value of a top-level field of a flat JSON object, or null when absent. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) return null;
        StringBuilder out = new StringBuilder();
        String raw = m.group(1);
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c != '\\') { out.append(c); continue; }
            char e = raw.charAt(++i);
            switch (e) {
                case 'n' -> out.append('\n');
                case 't' -> out.append('\t');
                case 'r' -> out.append('\r');
                case 'u' -> { out.append((char) Integer.parseInt(raw.substring(i + 1, i + 5), 16)); i += 4; }
                default -> out.append(e);
            }
        }
        return out.toString();
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
