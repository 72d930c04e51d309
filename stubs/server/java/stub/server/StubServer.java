/*
 * Stand-in for the app's backend, which can't be had here: a small working replacement for every
 * host the EADIM app calls, so the app can run under Robolectric (or the start harness) on this
 * machine. It serves only what the app calls and builds every reply from its state; nothing is
 * canned.
 *
 * HOW IT IS REACHED
 *   One com.sun.net.httpserver.HttpsServer on 127.0.0.1:443 answers all hosts, routed by the Host
 *   header and path. The JVM resolves the hosts through -Djdk.net.hosts.file=stubs/server/hosts
 *   and trusts the key through -Djavax.net.ssl.trustStore=<keystore>. The key is a PKCS12 keystore
 *   made by stubs/server/keystore.sh during the build (password "eadim-stub", alias "stub", SAN =
 *   every host in the hosts file); the server reads it from System.getProperty("stub.keystore").
 *   Data files are read from System.getProperty("stub.dir", "stubs/server"): seed.json and files/.
 *   -Dstub.log=true prints one line per request on stderr.
 *
 * HOSTS AND ROUTES (all https; relative app calls carry ?access-token=T)
 *   api.courses.example, staging.api.courses.example   /api/v1/...
 *       GET users/self, PUT users/self {"name"}, POST users/self/registerMobileDevice
 *       GET lms/courses, GET lms/courses/{id}, GET lms/learningObjects/{id},
 *       PUT lms/learningObjects/{id}/start|end, PUT lms/lessons/{id}/reset,
 *       GET courses/{id}/attachments, GET modules/{id}/attachments, PUT attachments/{id}/start|end,
 *       GET shortVideos, PUT shortVideos/{id}/start|end, GET platforms/{any}/settings,
 *       GET account/bills
 *   api.lms-app.example (+staging.)       POST /api/version/check, GET /api/v1/users/self
 *   auth.lms-app.example, auth.login-service.example (+staging. of both)
 *                                         POST /api/v1/token, POST /api/v1/resetPassword
 *   auth.learning-platform.example        POST /api/v1/token, POST /api/v1/changePassword
 *   apilms.learning-platform.example      POST /api/v1/users/create (client_credentials token)
 *   api.cursos.example, api.certificados.example  GET /certificates/{courseId}/view (a PDF)
 *   api.ensino.example    GET /{erp|erp-stg}/lms/finances/{erpId}
 *   api.school.example    GET /{erp|erp-stg}/lms/scraps/{erpId}, POST /{lms|lms-stg}/graphql
 *   api.lms-host.example  GET /{erp|erp-stg}/lms/notification/{erpId}
 *   api.vimeo.com         GET /videos/{id} (Bearer = the Vimeo token in the seed)
 *   files.courses.example GET /files/{name} (stubs/server/files), /vimeo/{id}/thumb_{w}x{h}.png,
 *                         /vimeo/{id}/video_{h}p.mp4, /boletos/{billId} (HTML), /survey/{userId}
 *
 * REPLY RULES (the app's WebService): success is exactly 200 and never has "message"/"error"
 *   keys (resetPassword excepted, where "message" is the content); errors are >= 400 with a JSON
 *   body carrying "error" and "message" (resetPassword for an unknown user and changePassword: only
 *   "error"; GraphQL: "message"). 401 only for a bad login, a bad/missing token (also
 *   access-token=null) or a bad Vimeo token. Empty PUT/POST bodies and unknown query parameters
 *   are accepted.
 *
 * SEED (stubs/server/seed.json, loaded at start and by reset(); JSON can't hold comments):
 *   supported_client_versions  versions version/check accepts ("v1")
 *   files_base_url             base of every file link the server makes (https://files.courses.example)
 *   clients                    client_credentials clients {client_id, client_secret, scopes}
 *   vimeo                      {access_token, videos:[{id, name, description, duration}]}
 *   courses                    the catalog: course {id, name, short_name, description,
 *                              is_minimum_grade_required, minimum_grade, original_platform_id,
 *                              modules:[{id, name, description, lessons:[{id, name,
 *                              estimated_duration, learning_objects:[{id, type, name, description,
 *                              resource, items:[{id, description, is_correct}]}]}]}]}
 *   attachments                [{id, course_id | module_id, name, resource}]
 *   short_videos               [{id, name, resource "/videos/<vimeoId>"}]
 *   accounts                   [{login, password, name, full_name, id (= JWT sub), erp_user_id,
 *                              email, document (CPF), challenge_type EmailCode|DocumentFullName,
 *                              has_unanswered_survey, devices, learning {loId: {status, data}},
 *                              attachments / short_videos {id: {started_at, ended_at}},
 *                              bills [{id, description, payment_method, due_date, amount,
 *                              payment_date, amount_paid, boleto_url, boleto_digitable_line}],
 *                              scraps [...], notifications [...]}]
 *   Every account sees every course; progress is per account ("learning").
 *   Seeded logins (password, reset challenge): maria@example.com (senha123, EmailCode; id 7, ERP
 *   123; course 101 half done, module 201 completed with grade 7.5, pointer at LO 408; open bill
 *   704 past due with boleto), 52998224725 (joao2024, DocumentFullName "52998224725:João Carlos
 *   Pereira"; id 8, ERP 124; course 101 finished and certifiable), ana@example.com (ana12345,
 *   EmailCode; id 9, ERP 125; nothing started, no bills/scraps/notifications). A typed
 *   "stage.<login>" selects the staging hosts and the same account.
 *
 * STATE (what the calls change; read it live with state() / account(login))
 *   accounts[].courses is recomputed after every change: LO start makes
 *   Video/questions Incomplete and PDF/other Completed; end grades questions (Objective: Passed or
 *   Failed; MultipleChoice: Passed, PassedPartially if any correct id was chosen, else Failed) and
 *   completes the rest; lesson/module/course progress, is_completed, grade (lesson: 10 x (Passed +
 *   0.5 PassedPartially) / questions; module and course: mean of the graduable lessons already
 *   answered), is_certifiable and pointer (first LO not done) follow. Lesson reset drops its LOs'
 *   progress. Other changes: users/self PUT (name; later tokens carry it), changePassword,
 *   users/create (new account, login = CPF), registerMobileDevice (accounts[].devices),
 *   attachment/short-video start/end times, createRate (state.rates), resetPassword EmailCode codes
 *   (state.outbox; no mail is sent). ERP replies come from the account whose erp_user_id matches
 *   (0 = the account of the latest login or authenticated call); ERP finances are the account's
 *   bills with the due date as dd/MM/yyyy and status Pago/Aberto. Issued tokens live for the JVM
 *   (kept across reset) and map to the login.
 *
 * STATIC API (tests and the start harness): start(), stop(), reset(), lastCode(login),
 *   account(login), state().
 */
package stub.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import stub.server.Store.ApiError;

public final class StubServer {

    public static final String HOST = "127.0.0.1";
    public static final int PORT = 443;
    public static final String KEYSTORE_PASSWORD = "eadim-stub";
    /** JVM-wide slot holding a Runnable that stops the running server (see start()). */
    private static final String RUNNING = "stub.server.running";

    private static HttpsServer server;
    private static ExecutorService pool;
    private static Runnable stopper;
    private static Store store;

    private StubServer() {
    }

    /**
     * Starts the server once; later calls return at once. If a copy of this class from another
     * class loader (another Robolectric sandbox) holds the port, that server is stopped and this
     * one takes over, so the state these static methods see is the one being served.
     */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        Store s = store();
        Object other = System.getProperties().get(RUNNING);
        if (other instanceof Runnable) {
            ((Runnable) other).run();
        }
        try {
            HttpsServer https = HttpsServer.create(new InetSocketAddress(HOST, PORT), 64);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            https.createContext("/", exchange -> handle(s, exchange));
            pool = Executors.newFixedThreadPool(8, r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            });
            https.setExecutor(pool);
            https.start();
            server = https;
        } catch (BindException e) {
            throw new IllegalStateException("port " + PORT + " is already in use by another process", e);
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the stand-in server: " + e, e);
        }
        stopper = StubServer::stop;
        System.getProperties().put(RUNNING, stopper);
    }

    /** Stops the server and frees the port (the state stays as it is). */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            pool.shutdownNow();
            server = null;
            System.getProperties().remove(RUNNING, stopper);
        }
    }

    /** Reloads the state from seed.json (issued tokens stay valid for logins that still exist). */
    public static void reset() {
        Store s = store();
        synchronized (s) {
            s.reset();
        }
    }

    /** The last EmailCode code made for this login (resetPassword), or null. */
    public static String lastCode(String login) {
        Store s = store();
        synchronized (s) {
            try {
                JSONObject acct = s.findAccount(login);
                JSONObject mail = acct == null ? null : s.lastMail(acct);
                return mail == null ? null : mail.getString("code");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The live account (password, name, devices, learning, courses, bills…), or null. */
    public static JSONObject account(String login) {
        Store s = store();
        synchronized (s) {
            return s.account(login);
        }
    }

    /** The live state object (see the top comment); changes made by the app show up here. */
    public static JSONObject state() {
        Store s = store();
        synchronized (s) {
            return s.state;
        }
    }

    private static synchronized Store store() {
        if (store == null) {
            store = new Store(dir().resolve("seed.json"));
        }
        return store;
    }

    private static Path dir() {
        return Paths.get(System.getProperty("stub.dir", "stubs/server"));
    }

    private static SSLContext sslContext() {
        String path = System.getProperty("stub.keystore");
        if (path == null || !Files.exists(Paths.get(path))) {
            throw new IllegalStateException("system property stub.keystore must name the PKCS12 keystore made by "
                    + "stubs/server/keystore.sh (now: " + path + ")");
        }
        try (InputStream in = Files.newInputStream(Paths.get(path))) {
            char[] password = KEYSTORE_PASSWORD.toCharArray();
            KeyStore keyStore;
            KeyManagerFactory kmf;
            SSLContext context;
            try {
                // The JDK's own providers: a test JVM may register others (e.g. BouncyCastle).
                keyStore = KeyStore.getInstance("PKCS12", "SUN");
                kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
                context = SSLContext.getInstance("TLS", "SunJSSE");
            } catch (java.security.NoSuchProviderException e) {
                keyStore = KeyStore.getInstance("PKCS12");
                kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                context = SSLContext.getInstance("TLS");
            }
            keyStore.load(in, password);
            kmf.init(keyStore, password);
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (Exception e) {
            throw new IllegalStateException("cannot load the keystore " + path + ": " + e, e);
        }
    }

    // ---------------------------------------------------------------- HTTP plumbing

    /** A reply: status, content type, body. */
    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(Object value) {
            return new Reply(200, "application/json; charset=utf-8", value.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** What a handler sees of a request. */
    private static final class Request {
        String host;
        String method;
        String path;
        Map<String, String> query = new HashMap<>();
        String token;
        String authorization;
        byte[] body;
        Matcher match;

        JSONObject json() {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.isEmpty()) {
                return new JSONObject();
            }
            try {
                return new JSONObject(text);
            } catch (JSONException e) {
                throw Store.fail(400, "invalid_json", "Corpo da requisição inválido: " + e.getMessage());
            }
        }

        int id(int group) {
            return Integer.parseInt(match.group(group));
        }
    }

    private static void handle(Store s, HttpExchange exchange) throws IOException {
        Reply reply;
        Request req = new Request();
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            req.body = body.toByteArray();
            String host = exchange.getRequestHeaders().getFirst("Host");
            req.host = host == null ? "" : host.toLowerCase().replaceFirst(":\\d+$", "");
            req.method = exchange.getRequestMethod().toUpperCase();
            req.path = exchange.getRequestURI().getRawPath();
            req.authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                // The app puts the token in the URL unencoded; it is used as sent.
                req.query.put(key, key.equals("access-token") ? value : URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
            req.token = req.query.get("access-token");
            if (req.token == null && req.authorization != null && req.authorization.startsWith("Bearer ")) {
                req.token = req.authorization.substring(7).trim();
            }
            synchronized (s) {
                reply = route(s, req);
            }
        } catch (ApiError e) {
            reply = new Reply(e.status, "application/json; charset=utf-8", e.body.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            JSONObject body = Store.fail(500, "internal_error", "Erro interno do servidor: " + e).body;
            reply = new Reply(500, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (Boolean.getBoolean("stub.log")) {
            System.err.printf("[stub] %s https://%s%s -> %d%n", req.method, req.host, exchange.getRequestURI(), reply.status);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    /** True if method and path match; the groups are left in req.match. */
    private static boolean is(Request req, String method, String regex) {
        Matcher m = Pattern.compile(regex).matcher(req.path);
        if (!m.matches()) {
            return false;
        }
        if (!req.method.equals(method)) {
            throw Store.fail(405, "method_not_allowed", "Método " + req.method + " não permitido em " + req.path);
        }
        req.match = m;
        return true;
    }

    private static Reply route(Store s, Request req) throws Exception {
        switch (req.host) {
            case "api.courses.example":
            case "staging.api.courses.example":
                return api(s, req);
            case "api.lms-app.example":
            case "staging.api.lms-app.example":
                if (is(req, "POST", "/api/version/check")) {
                    return Reply.json(s.versionCheck(req.json()));
                }
                if (is(req, "GET", "/api/v1/users/self")) {
                    return Reply.json(s.userSelf(s.user(req.token)));
                }
                break;
            case "auth.lms-app.example":
            case "staging.auth.lms-app.example":
            case "auth.login-service.example":
            case "staging.auth.login-service.example":
                if (is(req, "POST", "/api/v1/token")) {
                    return Reply.json(s.token(req.json()));
                }
                if (is(req, "POST", "/api/v1/resetPassword")) {
                    return Reply.json(s.resetPassword(req.json()));
                }
                break;
            case "auth.learning-platform.example":
                if (is(req, "POST", "/api/v1/token")) {
                    return Reply.json(s.token(req.json()));
                }
                if (is(req, "POST", "/api/v1/changePassword")) {
                    return Reply.json(s.changePassword(req.json()));
                }
                break;
            case "apilms.learning-platform.example":
                if (is(req, "POST", "/api/v1/users/create")) {
                    return Reply.json(s.createUser(req.token, req.json()));
                }
                break;
            case "api.cursos.example":
            case "api.certificados.example":
                if (is(req, "GET", "/certificates/(\\d+)/view")) {
                    return certificate(s, s.user(req.token), req.id(1));
                }
                break;
            case "api.ensino.example":
                if (is(req, "GET", "/(erp|erp-stg)/lms/finances/(\\d+)")) {
                    return Reply.json(s.erp("finances", req.id(2)));
                }
                break;
            case "api.school.example":
                if (is(req, "GET", "/(erp|erp-stg)/lms/scraps/(\\d+)")) {
                    return Reply.json(s.erp("scraps", req.id(2)));
                }
                if (is(req, "POST", "/(lms|lms-stg)/graphql")) {
                    return Reply.json(s.graphql(req.json(), req.match.group(1).equals("lms-stg")));
                }
                break;
            case "api.lms-host.example":
                if (is(req, "GET", "/(erp|erp-stg)/lms/notification/(\\d+)")) {
                    return Reply.json(s.erp("notification", req.id(2)));
                }
                break;
            case "api.vimeo.com":
                if (is(req, "GET", "/videos/(\\d+)/?")) {
                    return Reply.json(s.vimeoVideo(req.match.group(1), req.authorization));
                }
                break;
            case "files.courses.example":
                return files(s, req);
            default:
                throw Store.fail(404, "unknown_host", "Host desconhecido: " + req.host);
        }
        throw Store.fail(404, "not_found", "Recurso não encontrado: " + req.path);
    }

    /** The relative calls: /api/v1/<path>?access-token=T on api.courses.example. */
    private static Reply api(Store s, Request req) throws Exception {
        String v1 = "/api/v1/";
        if (!req.path.startsWith(v1)) {
            throw Store.fail(404, "not_found", "Recurso não encontrado: " + req.path);
        }
        JSONObject user = s.user(req.token);
        if (req.path.equals(v1 + "users/self")) {
            if (req.method.equals("PUT")) {
                return Reply.json(s.rename(user, req.json()));
            }
            if (is(req, "GET", v1 + "users/self")) {
                return Reply.json(s.userSelf(user));
            }
        }
        if (is(req, "POST", v1 + "users/self/registerMobileDevice")) {
            return Reply.json(s.registerDevice(user, req.json()));
        }
        if (is(req, "GET", v1 + "lms/courses")) {
            return Reply.json(s.courses(user));
        }
        if (is(req, "GET", v1 + "lms/courses/(\\d+)")) {
            return Reply.json(new JSONObject().put("data", s.courseOf(user, req.id(1))));
        }
        if (is(req, "GET", v1 + "lms/learningObjects/(\\d+)")) {
            return Reply.json(s.learningObject(user, req.id(1)));
        }
        if (is(req, "PUT", v1 + "lms/learningObjects/(\\d+)/start")) {
            return Reply.json(s.startLo(user, req.id(1)));
        }
        if (is(req, "PUT", v1 + "lms/learningObjects/(\\d+)/end")) {
            return Reply.json(s.endLo(user, req.id(1), req.json()));
        }
        if (is(req, "PUT", v1 + "lms/lessons/(\\d+)/reset")) {
            return Reply.json(s.resetLesson(user, req.id(1)));
        }
        if (is(req, "GET", v1 + "courses/(\\d+)/attachments")) {
            return Reply.json(s.attachments(user, "course_id", req.id(1)));
        }
        if (is(req, "GET", v1 + "modules/(\\d+)/attachments")) {
            return Reply.json(s.attachments(user, "module_id", req.id(1)));
        }
        if (is(req, "PUT", v1 + "attachments/(\\d+)/(start|end)")) {
            return Reply.json(s.mark(user, "attachments", req.id(1), req.match.group(2).equals("end")));
        }
        if (is(req, "GET", v1 + "shortVideos")) {
            return Reply.json(s.shortVideos(user));
        }
        if (is(req, "PUT", v1 + "shortVideos/(\\d+)/(start|end)")) {
            return Reply.json(s.mark(user, "short_videos", req.id(1), req.match.group(2).equals("end")));
        }
        if (is(req, "GET", v1 + "platforms/([^/]+)/settings")) {
            return Reply.json(s.settings(URLDecoder.decode(req.match.group(1), StandardCharsets.UTF_8)));
        }
        if (is(req, "GET", v1 + "account/bills")) {
            return Reply.json(s.bills(user));
        }
        throw Store.fail(404, "not_found", "Recurso não encontrado: " + req.path);
    }

    private static Reply certificate(Store s, JSONObject user, int courseId) throws JSONException {
        JSONObject course = s.courseOf(user, courseId);
        if (!course.getBoolean("is_certifiable")) {
            throw Store.fail(403, "not_certifiable", "O certificado fica disponível quando o curso é concluído.");
        }
        List<String> lines = new ArrayList<>();
        lines.add("Certificamos que " + user.getString("name"));
        lines.add("concluiu o curso " + course.getString("name") + ".");
        if (course.getBoolean("is_minimum_grade_required")) {
            lines.add(String.format("Nota final: %.2f", course.getDouble("grade")));
        }
        lines.add("Emitido em " + Store.now().substring(0, 10) + " - EADIM");
        return new Reply(200, "application/pdf", Media.pdf("Certificado - " + course.getString("name"), lines));
    }

    private static final Map<String, byte[]> PNG_CACHE = new HashMap<>();

    private static Reply files(Store s, Request req) throws Exception {
        if (is(req, "GET", "/files/([A-Za-z0-9._-]+)")) {
            Path file = dir().resolve("files").resolve(req.match.group(1));
            if (!Files.isRegularFile(file)) {
                throw Store.fail(404, "not_found", "Arquivo não encontrado: " + req.match.group(1));
            }
            String name = file.getFileName().toString();
            String type = name.endsWith(".pdf") ? "application/pdf" : name.endsWith(".png") ? "image/png"
                    : name.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
            return new Reply(200, type, Files.readAllBytes(file));
        }
        if (is(req, "GET", "/vimeo/(\\d+)/thumb_(\\d{1,4})x(\\d{1,4})\\.png")) {
            JSONObject video = s.vimeoEntry(req.match.group(1));
            if (video == null) {
                throw Store.fail(404, "not_found", "Vídeo não encontrado.");
            }
            int colour = 0x204080 + (Integer.parseInt(req.match.group(1)) % 16) * 0x0a0600;
            String key = req.match.group(2) + "x" + req.match.group(3) + "/" + colour;
            byte[] png = PNG_CACHE.computeIfAbsent(key,
                    k -> Media.png(Math.max(1, req.id(2)), Math.max(1, req.id(3)), colour));
            return new Reply(200, "image/png", png);
        }
        if (is(req, "GET", "/vimeo/(\\d+)/video_(\\d+)p\\.mp4")) {
            if (s.vimeoEntry(req.match.group(1)) == null) {
                throw Store.fail(404, "not_found", "Vídeo não encontrado.");
            }
            return new Reply(200, "video/mp4", Media.mp4(req.match.group(1)));
        }
        if (is(req, "GET", "/boletos/(\\d+)")) {
            JSONObject bill = s.bill(req.id(1));
            if (bill == null || bill.isNull("boleto_url") || !bill.isNull("payment_date")) {
                throw Store.fail(404, "not_found", "Boleto não encontrado ou já pago.");
            }
            String body = "<table>"
                    + row("Pagador", bill.getString("holder"))
                    + row("Descrição", bill.getString("description"))
                    + row("Vencimento", bill.getString("due_date"))
                    + row("Valor", "R$ " + bill.getString("amount"))
                    + "</table><p>Linha digitável:</p><p class=\"linha\">"
                    + Media.esc(bill.getString("boleto_digitable_line")) + "</p>";
            return new Reply(200, "text/html; charset=utf-8", Media.html("Boleto " + bill.getInt("id"), body));
        }
        if (is(req, "GET", "/survey/(\\d+)")) {
            return new Reply(200, "text/html; charset=utf-8", Media.html("Questionário do aluno",
                    "<p>Questionário de satisfação do aluno " + req.id(1) + ".</p>"));
        }
        throw Store.fail(404, "not_found", "Arquivo não encontrado: " + req.path);
    }

    private static String row(String label, String value) {
        return "<tr><td>" + Media.esc(label) + "</td><td>" + Media.esc(value) + "</td></tr>";
    }
}
