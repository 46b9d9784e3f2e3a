/*
 * Stand-in for the learning portal, which can't be had here: a small HTTP server on 127.0.0.1 that
 * holds learners and answers the app's REST calls from that state. Paths may hold "//", which is
 * read as "/". baseUrl() ends in "/", as the app stores a portal address.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class PortalStandIn {

    public static class Learner {
        public final String clientId, clientKey, learnerId, login, firstName;
        public String languageId, photoPath;
        /** Each course's status: "completed", "started" or "not started". */
        public final List<String> courses = new ArrayList<>();
        public String deviceToken;
        private String otp;

        public Learner(String clientId, String clientKey, String learnerId, String login, String firstName,
                       String languageId, String photoPath) {
            this.clientId = clientId;
            this.clientKey = clientKey;
            this.learnerId = learnerId;
            this.login = login;
            this.firstName = firstName;
            this.languageId = languageId;
            this.photoPath = photoPath;
        }

        public String otp() {
            return otp;
        }

        private int count(String status) {
            int n = 0;
            for (String course : courses) {
                if (course.equals(status)) n++;
            }
            return n;
        }
    }

    private final HttpServer server;
    private final List<Learner> learners = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    public PortalStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public synchronized Learner add(Learner learner) {
        learners.add(learner);
        return learner;
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        // read from the raw target: URI takes "//rest/..." for an authority
        String path = URLDecoder.decode(exchange.getRequestURI().toString().split("\\?")[0], StandardCharsets.UTF_8).replaceAll("/+", "/");
        Map<String, String> p = new HashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), p);
        parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
        boolean post = exchange.getRequestMethod().equals("POST");
        try {
            JSONObject answer = null;
            if (post && path.equals("/rest/qrcode")) {
                answer = qrcode(p);
            } else if (post && path.equals("/rest/otp")) {
                answer = otp(p);
            } else if (post && path.equals("/rest/otp/otpverify")) {
                answer = verify(p);
            } else if (post && path.equals("/rest/user/userlearningprogress")) {
                answer = progress(p);
            } else if (path.equals("/rest/settoken")) {
                answer = setToken(p);
            }
            byte[] photo = answer == null ? photo(path) : null;
            if (photo != null) {
                send(exchange, 200, "image/png", photo);
            } else if (answer == null) {
                send(exchange, 404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private JSONObject qrcode(Map<String, String> p) throws JSONException {
        for (Learner l : learners) {
            if (l.clientKey.equals(p.get("clientkey")) && l.learnerId.equals(p.get("learnerid"))) {
                return new JSONObject().put("status", "true").put("clientid", l.clientId).put("clientkey", l.clientKey)
                        .put("learnerid", l.learnerId).put("login", l.login).put("languageId", l.languageId);
            }
        }
        return new JSONObject().put("status", "false");
    }

    private Learner byLogin(Map<String, String> p) {
        for (Learner l : learners) {
            if (l.login.equalsIgnoreCase(p.get("login")) && l.clientKey.equals(p.get("clientkey"))) return l;
        }
        return null;
    }

    private JSONObject otp(Map<String, String> p) throws JSONException {
        Learner l = byLogin(p);
        if (l == null) {
            return new JSONObject().put("status", "false").put("errorCode", "The email entered is not registered.");
        }
        l.otp = String.format("%04d", random.nextInt(10000));
        return new JSONObject().put("status", "true").put("clientid", l.clientId).put("clientkey", l.clientKey)
                .put("email", l.login).put("firstName", l.firstName).put("OTPGenerated", l.otp).put("languageId", l.languageId);
    }

    private JSONObject verify(Map<String, String> p) throws JSONException {
        Learner l = byLogin(p);
        if (l == null || l.otp == null || !l.otp.equals(p.get("otpFromUser"))) {
            return new JSONObject().put("OTPValid", "false").put("errorCode", "The verification code is incorrect or has expired.");
        }
        l.otp = null;
        return new JSONObject().put("OTPValid", "true").put("clientid", l.clientId).put("clientkey", l.clientKey)
                .put("learnerid", l.learnerId).put("languageId", l.languageId);
    }

    private JSONObject progress(Map<String, String> p) throws JSONException {
        for (Learner l : learners) {
            if (l.learnerId.equals(p.get("learnerid")) && l.clientId.equals(p.get("clientid")) && l.clientKey.equals(p.get("clientkey"))) {
                int completed = l.count("completed");
                int percent = l.courses.isEmpty() ? 0 : Math.round(100f * completed / l.courses.size());
                return new JSONObject().put("clientid", l.clientId).put("clientkey", l.clientKey).put("learnerid", l.learnerId)
                        .put("currCompleted", "" + completed).put("currNotStarted", "" + l.count("not started"))
                        .put("currStarted", "" + l.count("started")).put("learningProgress", "" + percent)
                        .put("photoPath", l.photoPath).put("languageId", l.languageId);
            }
        }
        return new JSONObject().put("clientid", "");
    }

    private JSONObject setToken(Map<String, String> p) throws JSONException {
        for (Learner l : learners) {
            if (l.learnerId.equals(p.get("learnerid")) && l.clientId.equals(p.get("clientid"))) {
                l.deviceToken = p.get("devicetoken");
                return new JSONObject().put("status", "true");
            }
        }
        return new JSONObject().put("status", "false");
    }

    /** A learner's photo: a PNG filled with a colour made from the learner id. */
    private byte[] photo(String path) throws IOException {
        for (Learner l : learners) {
            if (path.equals(l.photoPath)) {
                BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
                for (int x = 0; x < 64; x++) {
                    for (int y = 0; y < 64; y++) image.setRGB(x, y, l.learnerId.hashCode());
                }
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                return png.toByteArray();
            }
        }
        return null;
    }

    private static void parse(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
