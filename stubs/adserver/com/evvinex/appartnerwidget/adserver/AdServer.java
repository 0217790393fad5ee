// Replacement for the ad server (ads-reporting.example) and the api / user-details / pixel hosts,
// which can't be reached here. Plain JDK HTTP server on 127.0.0.1, port 80 by default; the host
// names are mapped to 127.0.0.1 by stubs/hosts (-Djdk.net.hosts.file). Answers from the ads in
// stubs/adserver/ads.json (one ad object per line; -Dadserver.data=<file> overrides).
// Images are sent as application/octet-stream: the app reads them through URL.getContent(), which
// on Android gives a stream, but on this JVM an image/png answer comes back as an image producer.
// Run alone: java stubs/adserver/com/evvinex/appartnerwidget/adserver/AdServer.java [port]
package com.evvinex.appartnerwidget.adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class AdServer {
    private static final List<String> requests = new ArrayList<>();
    private static final Pattern QUOTED = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static List<String> ads;
    private static byte[] png;
    private static HttpServer server;

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 80);
        Thread.currentThread().join();
    }

    /** Starts the server once per JVM on port 80; its threads are daemon threads. */
    public static synchronized void start() {
        start(80);
    }

    public static List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public static void clearRequests() {
        synchronized (requests) {
            requests.clear();
        }
    }

    private static synchronized void start(int port) {
        if (server != null) return;
        try {
            ads = new ArrayList<>();
            for (String line : Files.readAllLines(Paths.get(System.getProperty("adserver.data", "stubs/adserver/ads.json")))) {
                line = line.trim();
                if (line.endsWith(",")) line = line.substring(0, line.length() - 1);
                if (line.startsWith("{")) ads.add(line);
            }
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(0x3F, 0x7F, 0xBF));
            g.fillRect(0, 0, 64, 64);
            g.dispose();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ImageIO.write(image, "png", bytes);
            png = bytes.toByteArray();
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            }));
            s.createContext("/", AdServer::handle);
            // The dispatcher thread takes its daemon status from the thread that starts it.
            Thread starter = new Thread(s::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = s;
            System.out.println("AdServer listening on 127.0.0.1:" + port + " with " + ads.size() + " ads");
        } catch (Exception e) {
            throw new RuntimeException("AdServer failed to start", e);
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String line = ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query)
                    + (body.isEmpty() ? "" : " " + body);
            synchronized (requests) {
                requests.add(line);
            }
            System.out.println(line);
            Map<String, String> params = params(query);
            if (path.equals("/get_best_matches")) {
                String top = params.getOrDefault("top_category", "");
                List<String> first = new ArrayList<>();
                List<String> rest = new ArrayList<>();
                for (String ad : ads) {
                    (field(ad, "category").toLowerCase(Locale.ROOT).equals(top) ? first : rest).add(ad);
                }
                first.addAll(rest);
                json(ex, ads(first));
            } else if (path.equals("/get_top_apps")) {
                int n = number(params.get("results"), ads.size());
                json(ex, ads(ads.subList(0, Math.max(0, Math.min(n, ads.size())))));
            } else if (path.equals("/get_more_apps")) {
                int n = number(params.get("results"), ads.size());
                int from = number(params.get("page"), 0) * n;
                from = Math.max(0, Math.min(from, ads.size()));
                json(ex, ads(ads.subList(from, Math.max(from, Math.min(from + n, ads.size())))));
            } else if (path.equals("/get_campaign_for_package")) {
                String ad = byField("package_name", params.get("package_name"));
                String id = params.get("ad_id");
                // the campaign answers for the wish-list entry whose ad_id was sent
                if (ad != null && id != null && !id.isEmpty()) ad = withField(ad, "ad_id", id);
                json(ex, ads(ad == null ? new ArrayList<>() : List.of(ad)));
            } else if (path.equals("/get_category_ranking")) {
                String request = body.isEmpty() ? params.getOrDefault("packages", "") : body;
                int open = request.indexOf('['), close = request.lastIndexOf(']');
                Map<String, Integer> counts = new LinkedHashMap<>();
                if (open >= 0 && close > open) {
                    Matcher m = QUOTED.matcher(request.substring(open + 1, close));
                    while (m.find()) {
                        String ad = byField("package_name", m.group(1));
                        if (ad != null) counts.merge("c_" + field(ad, "category").toLowerCase(Locale.ROOT), 1, Integer::sum);
                    }
                }
                List<String> items = new ArrayList<>();
                counts.forEach((c, v) -> items.add("{\"category\":\"" + c + "\",\"value\":" + v + "}"));
                json(ex, "[" + String.join(",", items) + "]");
            } else if (path.equals("/click") && byField("ad_id", params.get("ad_id")) != null) {
                String ad = byField("ad_id", params.get("ad_id"));
                ex.getResponseHeaders().set("Location", "market://details?id=" + field(ad, "package_name"));
                ex.sendResponseHeaders(302, -1);
            } else if (path.startsWith("/images/")) {
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                ex.sendResponseHeaders(200, png.length);
                ex.getResponseBody().write(png);
            } else {
                ex.sendResponseHeaders(200, -1);
            }
        } finally {
            ex.close();
        }
    }

    private static void json(HttpExchange ex, String text) throws IOException {
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static String ads(List<String> list) {
        return "{\"ads\":[" + String.join(",", list) + "]}";
    }

    /** The value of a string field of one ad's JSON text, "" if missing. */
    private static String field(String ad, String key) {
        Matcher m = fieldMatcher(ad, key);
        return m.find() ? m.group(1) : "";
    }

    /** Finds a string field of one ad's JSON text; group 1 is its value. */
    private static Matcher fieldMatcher(String ad, String key) {
        return Pattern.compile("\"" + key + "\":\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(ad);
    }

    /** The ad's JSON text with the string field set to value, added first if missing. */
    private static String withField(String ad, String key, String value) {
        String pair = "\"" + key + "\":\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        Matcher m = fieldMatcher(ad, key);
        return m.find() ? ad.substring(0, m.start()) + pair + ad.substring(m.end()) : "{" + pair + "," + ad.substring(1);
    }

    private static String byField(String key, String value) {
        for (String ad : ads) {
            if (field(ad, key).equals(value)) return ad;
        }
        return null;
    }

    private static int number(String s, int otherwise) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return otherwise;
        }
    }

    private static Map<String, String> params(String query) {
        Map<String, String> map = new LinkedHashMap<>();
        if (query == null) return map;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                value = URLDecoder.decode(value, "UTF-8");
            } catch (Exception e) {
                // left as received
            }
            map.putIfAbsent(key, value);
        }
        return map;
    }
}
