/*
 * Stand-in for the ad, sign-in and score servers (adserver.example, scores.example) that the
 * MIDlets call. It is not those servers: a small HTTP server on 127.0.0.1 that the MIDlets reach
 * as their HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), answering from what each
 * request sends. Run: java -cp target/test-classes PortalServerStub [PORT]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public final class PortalServerStub {

    private final HttpServer server;
    private final Map<String, String> subIdsByName = new HashMap<>();
    private final Map<String, String> namesBySubId = new HashMap<>();
    private final Map<String, List<Object[]>> scoresByGame = new HashMap<>();
    private int nextTransId = 1;

    /** Every request, as "METHOD url body", in arrival order. */
    public final List<String> requests = new ArrayList<>();

    public PortalServerStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        PortalServerStub stub = new PortalServerStub(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        System.out.println("stand-in servers on 127.0.0.1:" + stub.port());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(body));
        String line = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body;
        System.out.println("stub: " + line);
        byte[] reply;
        String type = "text/html";
        synchronized (this) {
            requests.add(line);
            if (path.endsWith("/phonelogin.asp")) {
                reply = signIn(params).getBytes(StandardCharsets.UTF_8);
            } else if (path.endsWith("/getad.asp")) {
                reply = ads(params).getBytes(StandardCharsets.UTF_8);
            } else if (path.endsWith("/submitscore.asp")) {
                reply = submitScore(params).getBytes(StandardCharsets.UTF_8);
                type = "text/plain";
            } else if (path.endsWith("/topscores.asp")) {
                reply = topScores(params).getBytes(StandardCharsets.UTF_8);
                type = "text/plain";
            } else if (path.endsWith(".png")) {
                reply = blankPng();
                type = "image/png";
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private String signIn(Map<String, String> params) {
        String name = params.get("username");
        if (name == null || name.trim().isEmpty()) {
            String note = name == null ? "Choose a player name." : "A name is needed.";
            return "<html><body><b>Sign in</b><br/>" + note + "<br/>"
                + "<form action=\"http://adserver.example/phonelogin.asp\" method=\"post\">"
                + "Name: <input type=\"text\" name=\"username\" size=\"12\"/><br/>"
                + "<input type=\"hidden\" name=\"gameid\" value=\"" + params.get("gameid") + "\"/>"
                + "<input type=\"submit\" value=\"Sign in\"/></form></body></html>";
        }
        name = name.trim();
        String subId = subIdsByName.get(name);
        if (subId == null) {
            subId = String.valueOf(1000 + subIdsByName.size());
            subIdsByName.put(name, subId);
            namesBySubId.put(subId, name);
        }
        String hash = Integer.toHexString((subId + ":" + name).hashCode());
        return "<html><body>Welcome " + name + "<br/>"
            + "<hovr action=\"creaters\" recordstore=\"hovrauth\" value=\"" + subId + ", " + hash + "\"/>"
            + "<hovr action=\"creaters\" recordstore=\"hovruser\" value=\"" + name + "\"/>"
            + "<hovr action=\"loginsuccess\"/></body></html>";
    }

    /** version=1.8 asks for ads to cache; anything else for one ad page to show now. */
    private String ads(Map<String, String> params) {
        if (!"1.8".equals(params.get("version"))) {
            int id = nextTransId++;
            return "<html trans_id=\"" + id + "\"><body>Sponsored message " + id + "<br/>"
                + "<img src=\"http://adserver.example/img/" + id + ".png\"/></body></html>";
        }
        int primary = nextTransId++;
        int exit = nextTransId++;
        String data = Base64.getEncoder().encodeToString(blankPng());
        return "<Ads interval=\"1\">"
            + "<Ad trans_id=\"" + primary + "\"><html><body>Cached ad " + primary + "<br/>"
            + "<img src=\"http://adserver.example/img/" + primary + ".png\" data=\"" + data + "\"/>"
            + "</body></html></Ad>"
            + "<Ad trans_id=\"" + exit + "\" placement=\"en\"><html><body>Thanks for playing " + exit + "<br/>"
            + "<img src=\"http://adserver.example/img/" + exit + ".png\"/></body></html></Ad>"
            + "</Ads>";
    }

    private String submitScore(Map<String, String> params) {
        String name = namesBySubId.get(params.get("subid"));
        if (name == null) {
            return "Unknown player, please sign in again.";
        }
        int score;
        try {
            score = Integer.parseInt(params.get("score"));
        } catch (NumberFormatException e) {
            return "Score is not a number.";
        }
        scoresByGame.computeIfAbsent(params.get("gameID"), g -> new ArrayList<>())
            .add(new Object[] { name, score });
        return "ok";
    }

    /** Name line, then score line, highest score first. */
    private String topScores(Map<String, String> params) {
        List<Object[]> scores = new ArrayList<>(scoresByGame.getOrDefault(params.get("gameid"), new ArrayList<>()));
        scores.sort((a, b) -> (Integer) b[1] - (Integer) a[1]);
        StringBuilder sb = new StringBuilder();
        for (Object[] entry : scores) {
            sb.append(entry[0]).append('\n').append(entry[1]).append('\n');
        }
        return sb.toString();
    }

    private static byte[] blankPng() {
        BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 20; y++) {
                image.setRGB(x, y, 0xffffff);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new HashMap<>();
        if (form == null) {
            return params;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
