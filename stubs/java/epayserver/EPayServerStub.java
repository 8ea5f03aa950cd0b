/*
 * Stand-in of the ePay server, which can't be had here: a small working replacement that serves the
 * endpoints the app calls, under /api/v1/epayslip/ on 127.0.0.1, from the companies, users and
 * documents in stubs/epay-data.json. Tokens live in memory; password changes last until it stops.
 * Start it on its own: mvn test-compile exec:java -Dexec.args=PORT (see README.md).
 */
package epayserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EPayServerStub {
    private static final String API = "/api/v1/epayslip/";
    private static final String EXPIRED = "Session expired, please log in again";
    /** The eight rows of the password forms; visible_input tells for each whether it shows. */
    private static final String[] ROWS = {"username", "email", "current_pwd", "new_pwd", "confirm_pwd", "id_card", "birthday", "phone"};
    /** The rows that identify a user in a password form. */
    private static final String[] IDENTITY = {"username", "email", "id_card", "birthday", "phone"};

    private final HttpServer server;
    private final JSONArray companies;
    private final byte[] logo;
    /** Token to the user it was issued to. */
    private final Map<String, JSONObject> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        EPayServerStub stub = new EPayServerStub(Integer.parseInt(args[0]), new File("stubs"));
        System.out.println("ePay server stand-in listening; start the app with -Depay.base_url=" + stub.baseUrl());
    }

    /** Serves the data of dir/epay-data.json and dir/logo.png on the port (0: a free one). */
    public EPayServerStub(int port, File dir) throws IOException, JSONException {
        companies = new JSONObject(Files.readString(new File(dir, "epay-data.json").toPath())).getJSONArray("companies");
        logo = Files.readAllBytes(new File(dir, "logo.png").toPath());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(API, this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + API;
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String endpoint = exchange.getRequestURI().getPath().substring(API.length());
        try {
            Map<String, String> params = params(exchange);
            if (endpoint.equals("logo.png")) {
                send(exchange, 200, "image/png", logo);
            } else if (endpoint.equals("slip_pdf")) {
                slipPdf(exchange, params);
            } else {
                JSONObject reply = reply(endpoint, params);
                if (reply == null) {
                    send(exchange, 404, fail("404", "No such endpoint"));
                } else {
                    send(exchange, 200, reply);
                }
            }
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The JSON reply of a JSON endpoint, or null for an unknown one. */
    private JSONObject reply(String endpoint, Map<String, String> p) throws JSONException {
        JSONObject company = find(companies, "code", p.get("company_code"));
        if (company == null) {
            return fail("404", "Company code not found");
        }
        switch (endpoint) {
            case "company_signin":
                return ok(new JSONObject().put("company_code", company.getString("code"))
                        .put("company_name", company.getString("name"))
                        .put("color_code", company.getString("color_code"))
                        .put("logo_url", baseUrl() + "logo.png")
                        .put("logo_extension", "png"));
            case "user_login": {
                JSONObject user = find(company.getJSONArray("users"), "username", p.get("username"));
                if (user == null || !user.getString("password").equals(p.get("password"))) {
                    return fail("401", "Name or password incorrect");
                }
                String token = new BigInteger(130, random).toString(32);
                sessions.put(token, user);
                return ok(new JSONObject().put("token", token)
                        .put("user_key", user.getString("user_key"))
                        .put("user_id", user.getString("id"))
                        .put("fullname", user.getString("fullname"))
                        .put("avatar", ""));
            }
            case "visible_input": {
                JSONObject form = company.getJSONObject("forms").optJSONObject(p.get("type"));
                return form == null ? fail("404", "No such form") : ok(form);
            }
            case "change_pwd":
            case "forgot_pwd":
                return setPassword(company, endpoint, company.getJSONArray("users"), "password", p);
            case "forgot_pdf_pwd": {
                JSONObject user = session(company, p);
                return user == null ? fail("401", EXPIRED)
                        : setPassword(company, endpoint, new JSONArray().put(user), "pdf_password", p);
            }
            case "slip_list": {
                JSONObject user = session(company, p);
                return user == null ? fail("401", EXPIRED)
                        : ok(new JSONObject().put("folders", user.getJSONArray("folders")).put("files", user.getJSONArray("files")));
            }
            default:
                return null;
        }
    }

    /**
     * A password form: every row it shows must be filled, the identity rows must match one of the
     * candidates, the current password (where shown) must be right and the new one typed twice.
     */
    private JSONObject setPassword(JSONObject company, String type, JSONArray candidates, String field, Map<String, String> p) throws JSONException {
        JSONObject form = company.getJSONObject("forms").getJSONObject(type);
        for (String row : ROWS) {
            if (form.getString(row).equals("1") && p.getOrDefault(row, "").trim().isEmpty()) {
                return fail("400", "Please fill in every field");
            }
        }
        JSONObject user = null;
        for (int i = 0; i < candidates.length() && user == null; i++) {
            user = candidates.getJSONObject(i);
            for (String row : IDENTITY) {
                if (form.getString(row).equals("1") && !user.getString(row).equals(p.getOrDefault(row, "").trim())) {
                    user = null;
                    break;
                }
            }
        }
        if (user == null) {
            return fail("401", "The details do not match our records");
        }
        if (form.getString("current_pwd").equals("1") && !user.getString(field).equals(p.get("current_pwd"))) {
            return fail("401", "Current password incorrect");
        }
        if (!p.getOrDefault("new_pwd", "").equals(p.get("confirm_pwd"))) {
            return fail("400", "New password and confirmation differ");
        }
        user.put(field, p.get("new_pwd"));
        return ok(new JSONObject().put("display", "Password changed"));
    }

    /** The signed-in user of the token, if it belongs to the company (and to user_key, where sent). */
    private JSONObject session(JSONObject company, Map<String, String> p) throws JSONException {
        JSONObject user = sessions.get(p.get("token"));
        if (user == null || find(company.getJSONArray("users"), "user_key", user.getString("user_key")) != user
                || p.containsKey("user_key") && !p.get("user_key").equals(user.getString("user_key"))) {
            return null;
        }
        return user;
    }

    /** slip_pdf: the user's file as a one-page PDF encrypted with the user's PDF password. */
    private void slipPdf(HttpExchange exchange, Map<String, String> p) throws IOException, JSONException {
        JSONObject company = find(companies, "code", p.get("company_code"));
        JSONObject user = company == null ? null : session(company, p);
        if (user == null) {
            send(exchange, 401, fail("401", EXPIRED));
            return;
        }
        JSONObject file = find(user.getJSONArray("files"), "key", p.get("file_key"));
        JSONArray folders = user.getJSONArray("folders");
        for (int i = 0; i < folders.length() && file == null; i++) {
            file = find(folders.getJSONObject(i).getJSONArray("files"), "key", p.get("file_key"));
        }
        if (file == null) {
            send(exchange, 404, fail("404", "No such file"));
            return;
        }
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage();
            document.addPage(page);
            try (PDPageContentStream text = new PDPageContentStream(document, page)) {
                text.beginText();
                text.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD), 24);
                text.newLineAtOffset(72, 700);
                text.showText(file.getString("display"));
                text.newLineAtOffset(0, -40);
                text.showText(user.getString("fullname"));
                text.endText();
            }
            StandardProtectionPolicy policy = new StandardProtectionPolicy(
                    new BigInteger(130, random).toString(32), user.getString("pdf_password"), new AccessPermission());
            policy.setEncryptionKeyLength(256);
            document.protect(policy);
            ByteArrayOutputStream pdf = new ByteArrayOutputStream();
            document.save(pdf);
            send(exchange, 200, "application/pdf", pdf.toByteArray());
        }
    }

    private static JSONObject find(JSONArray array, String field, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).getString(field).equals(value)) {
                return array.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject ok(JSONObject data) throws JSONException {
        return new JSONObject().put("code", "200").put("data", new JSONArray().put(data));
    }

    private static JSONObject fail(String code, String display) {
        try {
            return new JSONObject().put("code", code).put("data", new JSONArray().put(new JSONObject().put("display", display)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The form parameters: the query string of a GET, the url-encoded body of a POST. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestMethod().equals("GET") ? exchange.getRequestURI().getRawQuery()
                : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, JSONObject reply) throws IOException {
        send(exchange, status, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
