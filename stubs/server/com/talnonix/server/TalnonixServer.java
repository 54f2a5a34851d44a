/*
 * Runs one loopback HTTP server per process: start() creates it on a free port once and puts its
 * address in the talnonix.server property, and handle(), which is synchronized, serves every
 * request against the shared accounts and events maps, logging it first. Parameters come from the
 * query and then the form body, which wins on a repeated key. A new deviceId gets the next
 * account, 1001 then 1002, and a sign-in address only at its first login; later logins answer
 * LoginUrl none. /check copies the newest event's fields before setting its StateId to 1, so the
 * first check sees 0 and later ones 1, while CountUnread is the whole list's size.
 */
package com.talnonix.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * A small working replacement for the Talnonix server, on a free port of this machine (loopback):
 * GET /ping; POST /login gives a device its account (the same device keeps it), the tabs' titles,
 * addresses and icons, and its sign-in page the first time it is seen; POST /event adds an event to
 * an account (the server's own input); POST /check answers an account's unread count and newest
 * event, announcing each one once; GET /fblogin, a plain stand-in for Facebook's sign-in page, takes
 * the account's sign-in and sends the browser on to /fbdone. Every request is answered and logged.
 */
public class TalnonixServer {
    private static final String[] TITLES = {"Начало", "Събития", "Съобщения", "Профил"};
    private static final Color[] COLORS = {Color.RED, Color.GREEN, Color.BLUE, Color.ORANGE};
    private static TalnonixServer running;

    public final String url;
    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    private final HttpServer http;
    private final Map<String, String> accounts = new HashMap<>();
    private final Map<String, List<Map<String, Object>>> events = new HashMap<>();

    private TalnonixServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
        url = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** The one server of this run, started on first use; the app's settings (C) point at it. */
    public static synchronized TalnonixServer start() throws IOException {
        if (running == null) {
            running = new TalnonixServer();
            System.setProperty("talnonix.server", running.url);
        }
        return running;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
        log.add(exchange.getRequestMethod() + " " + path + " " + params);
        String account = params.get("idAccount");
        switch (path) {
            case "/ping":
                answer(exchange, 200, "ok");
                break;
            case "/login":
                answer(exchange, 200, login(params.get("deviceId")));
                break;
            case "/event":
                Map<String, Object> event = new LinkedHashMap<>();
                event.put("Id", String.valueOf(events(account).size() + 1));
                event.put("Title", params.get("title"));
                event.put("TypeName", params.get("typeName"));
                event.put("StateId", 0);
                events(account).add(event);
                answer(exchange, 200, json(event));
                break;
            case "/check":
                answer(exchange, 200, check(account));
                break;
            case "/fblogin":
                exchange.getResponseHeaders().set("Location", url + "/fbdone?idAccount=" + account);
                answer(exchange, 302, "");
                break;
            default:
                answer(exchange, 200, "<html><body>" + path + "</body></html>");
        }
    }

    private String login(String deviceId) throws IOException {
        Map<String, Object> answer = new LinkedHashMap<>();
        if (deviceId == null || deviceId.isEmpty()) {
            return json(answer);
        }
        boolean seen = accounts.containsKey(deviceId);
        if (!seen) {
            accounts.put(deviceId, String.valueOf(1000 + accounts.size() + 1));
        }
        String account = accounts.get(deviceId);
        answer.put("IdAccount", account);
        for (int i = 0; i < TITLES.length; i++) {
            answer.put("Tab" + (i + 1) + "Text", base64(TITLES[i].getBytes(StandardCharsets.UTF_8)));
            answer.put("Tab" + (i + 1) + "Url", url + "/tab" + (i + 1) + "?idAccount=" + account);
            answer.put("Tab" + (i + 1) + "Image", base64(icon(COLORS[i])));
        }
        answer.put("LoginUrl", seen ? "none" : url + "/signin?idAccount=" + account);
        return json(answer);
    }

    private String check(String account) {
        Map<String, Object> answer = new LinkedHashMap<>();
        List<Map<String, Object>> list = events(account);
        answer.put("StateId", 1);
        if (!list.isEmpty()) {
            Map<String, Object> newest = list.get(list.size() - 1);
            answer.putAll(newest);
            newest.put("StateId", 1);
        }
        answer.put("CountUnread", list.size());
        return json(answer);
    }

    private List<Map<String, Object>> events(String account) {
        if (!events.containsKey(account)) {
            events.put(account, new ArrayList<Map<String, Object>>());
        }
        return events.get(account);
    }

    private static byte[] icon(Color color) throws IOException {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 48; x++) {
            for (int y = 0; y < 48; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static String base64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    private static String json(Map<String, Object> map) {
        StringBuilder out = new StringBuilder("{");
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            out.append(out.length() > 1 ? "," : "").append('"').append(entry.getKey()).append("\":");
            Object value = entry.getValue();
            if (value instanceof Integer) {
                out.append(value);
            } else {
                out.append('"').append(String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            }
        }
        return out.append('}').toString();
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
