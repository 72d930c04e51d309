// Stand-in for the app's backend, which can't be had here: the state (loaded from seed.json,
// changed by the app's calls) and every operation on it. StubServer routes requests here; all
// calls run under the StubServer lock, so nothing in this class is thread-safe on its own.
package stub.server;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the whole backend state as one JSONObject read from the seed file. Bearer tokens and the
 * HMAC key are kept beside it, so reset() reloads the data without ending sessions. Handlers first
 * find an account, through user() for a token or findAccount for a typed login. They then change
 * that account's JSON in place and return reply objects, or throw ApiError with an HTTP status and
 * a JSON body. Every change to an account's learning map goes through setLearning or resetLesson,
 * which call recompute. That keeps the cached course views, progress and grades in step with the
 * map.
 */
final class Store {

    /** An error reply: status ≥ 400 and a JSON body. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final JSONObject body;

        ApiError(int status, JSONObject body) {
            super(body.toString());
            this.status = status;
            this.body = body;
        }
    }

    /** error and message keys, as most of the app's screens read them (its WebService class). */
    static ApiError fail(int status, String error, String message) {
        JSONObject body = new JSONObject();
        try {
            body.put("error", error);
            if (message != null) {
                body.put("message", message);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return new ApiError(status, body);
    }

    private static final Set<String> DONE = Set.of("Completed", "Passed", "PassedPartially", "Failed");
    private static final Set<String> QUESTIONS = Set.of("ObjectiveQuestion", "MultipleChoiceQuestion");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter BR_DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final String JWT_HEADER = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}");

    private final Path seed;
    private final SecureRandom random = new SecureRandom();
    private final byte[] signingKey = new byte[32];
    /** token → {"login":…} or {"client_id":…,"scope":…}; kept across reset(). */
    private final Map<String, JSONObject> tokens = new HashMap<>();
    JSONObject state;

    Store(Path seed) {
        this.seed = seed;
        random.nextBytes(signingKey);
        reset();
    }

    void reset() {
        try {
            state = new JSONObject(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8));
            for (String key : new String[] {"outbox", "rates"}) {
                if (!state.has(key)) {
                    state.put(key, new JSONArray());
                }
            }
            state.put("last_login", JSONObject.NULL);
            JSONArray accounts = state.getJSONArray("accounts");
            for (int i = 0; i < accounts.length(); i++) {
                prepare(accounts.getJSONObject(i));
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot load " + seed + ": " + e, e);
        }
    }

    /** Fills the per-account containers a seed entry may leave out, then computes its courses. */
    private void prepare(JSONObject acct) throws JSONException {
        for (String key : new String[] {"learning", "attachments", "short_videos"}) {
            if (!acct.has(key)) {
                acct.put(key, new JSONObject());
            }
        }
        for (String key : new String[] {"devices", "bills", "scraps", "notifications"}) {
            if (!acct.has(key)) {
                acct.put(key, new JSONArray());
            }
        }
        if (!acct.has("has_unanswered_survey")) {
            acct.put("has_unanswered_survey", false);
        }
        recompute(acct);
    }

    // ---------------------------------------------------------------- accounts and tokens

    /** Account for a typed login: "stage." dropped, case-insensitive, or a CPF in any punctuation. */
    JSONObject findAccount(String typed) throws JSONException {
        if (typed == null) {
            return null;
        }
        String login = typed.trim();
        if (login.toLowerCase().startsWith("stage.")) {
            login = login.substring(6);
        }
        JSONArray accounts = state.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getString("login").equalsIgnoreCase(login)) {
                return accounts.getJSONObject(i);
            }
        }
        if (login.matches("[0-9.\\-/ ]*[0-9][0-9.\\-/ ]*")) {
            String digits = digits(login);
            for (int i = 0; i < accounts.length(); i++) {
                JSONObject acct = accounts.getJSONObject(i);
                if (digits.equals(digits(acct.optString("document"))) || digits.equals(digits(acct.getString("login")))) {
                    return acct;
                }
            }
        }
        return null;
    }

    /** "<bundle>:BRA:<login>" → login; the bundle part may be anything, even empty. */
    static String loginOf(String username) {
        if (username == null) {
            return null;
        }
        int at = username.indexOf(":BRA:");
        if (at >= 0) {
            return username.substring(at + 5);
        }
        return username.substring(username.lastIndexOf(':') + 1);
    }

    JSONObject account(String login) {
        try {
            return findAccount(login);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The account a token belongs to; 401 for a missing, "null" or unknown token. */
    JSONObject user(String token) throws JSONException {
        JSONObject owner = token == null ? null : tokens.get(token);
        JSONObject acct = owner == null || !owner.has("login") ? null : findAccount(owner.getString("login"));
        if (acct == null) {
            throw fail(401, "invalid_token", "Sessão expirada ou inválida. Faça login novamente.");
        }
        state.put("last_login", acct.getString("login"));
        return acct;
    }

    JSONObject versionCheck(JSONObject body) throws JSONException {
        String version = body.optString("client_version", "");
        if (contains(state.getJSONArray("supported_client_versions"), version)) {
            return new JSONObject().put("valid", true).put("client_version", version);
        }
        throw fail(426, "unsupported_version", "Versão do aplicativo não suportada: " + version);
    }

    JSONObject token(JSONObject body) throws JSONException {
        String grant = body.optString("grant_type", "");
        if (grant.equals("password")) {
            JSONObject acct = findAccount(loginOf(body.optString("username", null)));
            if (acct == null || !acct.getString("password").equals(body.optString("password", null))) {
                throw fail(401, "invalid_grant", "Usuário ou senha inválido");
            }
            state.put("last_login", acct.getString("login"));
            String token = jwt(acct.getInt("id"), acct.getString("name"), body.optString("scope", "mobile lms"));
            tokens.put(token, new JSONObject().put("login", acct.getString("login")));
            return new JSONObject().put("access_token", token).put("token_type", "Bearer").put("expires_in", 86400)
                    .put("scope", body.optString("scope", "mobile lms"))
                    .put("id", acct.getInt("id")).put("sub", acct.getInt("id")).put("name", acct.getString("name"));
        }
        if (grant.equals("client_credentials")) {
            JSONObject client = null;
            JSONArray clients = state.getJSONArray("clients");
            for (int i = 0; i < clients.length(); i++) {
                JSONObject c = clients.getJSONObject(i);
                if (c.getString("client_id").equals(body.optString("client_id"))
                        && c.getString("client_secret").equals(body.optString("client_secret"))) {
                    client = c;
                }
            }
            if (client == null) {
                throw fail(401, "invalid_client", "Cliente inválido");
            }
            String scope = body.optString("scope", "");
            if (!contains(client.getJSONArray("scopes"), scope)) {
                throw fail(400, "invalid_scope", "Escopo não permitido: " + scope);
            }
            String token = jwt(0, client.getString("client_id"), scope);
            tokens.put(token, new JSONObject().put("client_id", client.getString("client_id")).put("scope", scope));
            return new JSONObject().put("access_token", token).put("token_type", "Bearer").put("expires_in", 3600)
                    .put("scope", scope).put("id", 0).put("sub", 0).put("name", client.getString("client_id"));
        }
        throw fail(400, "unsupported_grant_type", "Tipo de autenticação não suportado: " + grant);
    }

    /** header.payload.signature, each segment base64url without padding as in a JWT. */
    private String jwt(int sub, String name, String scope) {
        long now = System.currentTimeMillis() / 1000;
        StringBuilder payload = new StringBuilder("{\"sub\":").append(sub)
                .append(",\"name\":").append(JSONObject.quote(name))
                .append(",\"scope\":").append(JSONObject.quote(scope))
                .append(",\"iat\":").append(now).append(",\"exp\":").append(now + 86400)
                .append(",\"jti\":\"").append(Long.toString(random.nextLong() & Long.MAX_VALUE, 36)).append("\"}");
        String signed = JWT_HEADER + "." + b64(payload.toString());
        // The third segment is the lowercase hex of an HMAC-SHA256, not base64url as a JWS
        // signature is. Nothing in this class verifies it or the exp claim: user() and createUser
        // accept a token only by finding it in the tokens map.
        return signed + "." + hmacHex(signed);
    }

    private String hmacHex(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    JSONObject resetPassword(JSONObject body) throws JSONException {
        JSONObject acct = findAccount(loginOf(body.optString("username", null)));
        if (acct == null) {
            throw fail(404, "Usuário não encontrado", null);
        }
        String type = acct.getString("challenge_type");
        if (type.equals("EmailCode")) {
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                code.append(random.nextInt(10));
            }
            String email = acct.getString("email");
            state.getJSONArray("outbox").put(new JSONObject().put("login", acct.getString("login")).put("to", email)
                    .put("subject", "Código para redefinir sua senha").put("code", code.toString())
                    .put("created_at", now()).put("used", false));
            return new JSONObject().put("challenge_type", type)
                    .put("message", "Enviamos um código de verificação para " + maskEmail(email) + ". Informe-o com a nova senha.");
        }
        return new JSONObject().put("challenge_type", type)
                .put("message", "Para redefinir a senha, informe seu CPF e seu nome completo.");
    }

    JSONObject changePassword(JSONObject body) throws JSONException {
        JSONObject acct = findAccount(loginOf(body.optString("username", null)));
        if (acct == null) {
            throw fail(400, "Usuário não encontrado", null);
        }
        String type = body.optString("challenge_type", "");
        if (!type.equals(acct.getString("challenge_type"))) {
            throw fail(400, "Tipo de verificação inválido para este usuário", null);
        }
        String response = body.optString("challenge_response", "").trim();
        JSONObject outboxEntry = null;
        if (type.equals("EmailCode")) {
            outboxEntry = lastMail(acct);
            if (outboxEntry == null || outboxEntry.getBoolean("used") || !outboxEntry.getString("code").equals(response)) {
                throw fail(400, "Código inválido", null);
            }
        } else {
            int colon = response.indexOf(':');
            String cpf = colon < 0 ? "" : digits(response.substring(0, colon));
            String name = colon < 0 ? "" : normalizeName(response.substring(colon + 1));
            String fullName = normalizeName(acct.optString("full_name", acct.getString("name")));
            if (cpf.isEmpty() || !cpf.equals(digits(acct.optString("document"))) || !name.equalsIgnoreCase(fullName)) {
                throw fail(400, "CPF ou nome completo não conferem", null);
            }
        }
        String password = body.optString("new_password", "");
        if (password.length() < 6) {
            throw fail(400, "A senha deve ter no mínimo 6 caracteres", null);
        }
        acct.put("password", password);
        if (outboxEntry != null) {
            outboxEntry.put("used", true);
        }
        return new JSONObject().put("changed", true);
    }

    /** The newest outbox entry (resetPassword code) sent to this account, or null. */
    JSONObject lastMail(JSONObject acct) throws JSONException {
        JSONArray outbox = state.getJSONArray("outbox");
        for (int i = outbox.length() - 1; i >= 0; i--) {
            if (outbox.getJSONObject(i).getString("login").equals(acct.getString("login"))) {
                return outbox.getJSONObject(i);
            }
        }
        return null;
    }

    JSONObject createUser(String token, JSONObject body) throws JSONException {
        JSONObject owner = token == null ? null : tokens.get(token);
        if (owner == null) {
            throw fail(401, "invalid_token", "Token inválido");
        }
        if (!"user.create".equals(owner.optString("scope"))) {
            throw fail(403, "insufficient_scope", "Token sem permissão para criar usuários");
        }
        String name = body.optString("name", "").trim();
        String document = body.optString("document", "").trim();
        String username = body.optString("username", document).trim();
        String email = body.optString("email", "").trim();
        String password = body.optString("password", "");
        if (name.isEmpty() || digits(document).length() != 11 || !email.contains("@") || password.length() < 6) {
            throw fail(400, "invalid_request", "Informe nome, CPF (11 dígitos), e-mail e senha com no mínimo 6 caracteres.");
        }
        JSONArray accounts = state.getJSONArray("accounts");
        int maxId = 0;
        int maxErp = 0;
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject a = accounts.getJSONObject(i);
            if (digits(document).equals(digits(a.optString("document"))) || a == findAccount(username)) {
                throw fail(409, "document_taken", "Já existe um cadastro com este CPF.");
            }
            if (a.optString("email").equalsIgnoreCase(email)) {
                throw fail(409, "email_taken", "Já existe um cadastro com este e-mail.");
            }
            maxId = Math.max(maxId, a.getInt("id"));
            maxErp = Math.max(maxErp, a.getInt("erp_user_id"));
        }
        JSONObject acct = new JSONObject().put("login", username).put("password", password).put("name", name)
                .put("full_name", name).put("id", maxId + 1).put("erp_user_id", maxErp + 1).put("email", email)
                .put("document", document).put("challenge_type", "EmailCode").put("created_at", now());
        for (String key : new String[] {"country_code", "state_code", "city_name", "platform_id", "is_news_letter_enabled"}) {
            if (body.has(key)) {
                acct.put(key, body.get(key));
            }
        }
        prepare(acct);
        accounts.put(acct);
        return new JSONObject().put("data", new JSONObject().put("id", acct.getInt("id")).put("username", username)
                .put("name", name).put("email", email));
    }

    JSONObject userSelf(JSONObject acct) throws JSONException {
        return new JSONObject().put("data", new JSONObject().put("id", acct.getInt("id")).put("name", acct.getString("name"))
                .put("email", acct.getString("email")).put("erp_user_id", acct.getInt("erp_user_id"))
                .put("has_unanswered_survey", acct.getBoolean("has_unanswered_survey"))
                .put("survey_url", filesBase() + "/survey/" + acct.getInt("id")));
    }

    JSONObject rename(JSONObject acct, JSONObject body) throws JSONException {
        String name = normalizeName(body.optString("name", ""));
        if (name.isEmpty() || name.equals("null")) {
            throw fail(400, "Informe um nome válido.", "Informe um nome válido.");
        }
        acct.put("name", name);
        return userSelf(acct);
    }

    JSONObject registerDevice(JSONObject acct, JSONObject body) throws JSONException {
        String deviceToken = body.optString("device_token", "");
        if (deviceToken.isEmpty()) {
            throw fail(400, "invalid_request", "device_token é obrigatório");
        }
        JSONArray devices = acct.getJSONArray("devices");
        for (int i = devices.length() - 1; i >= 0; i--) {
            if (devices.getJSONObject(i).getString("device_token").equals(deviceToken)) {
                devices.remove(i);
            }
        }
        devices.put(new JSONObject().put("device_token", deviceToken).put("app_type", body.optString("app_type", ""))
                .put("device_type", body.optString("device_type", "")).put("registered_at", now()));
        return new JSONObject();
    }

    // ---------------------------------------------------------------- courses

    /** Rebuilds acct.courses (the replies of lms/courses) from the catalog and acct.learning. */
    void recompute(JSONObject acct) throws JSONException {
        JSONArray catalog = state.getJSONArray("courses");
        JSONArray views = new JSONArray();
        for (int i = 0; i < catalog.length(); i++) {
            views.put(courseView(acct, catalog.getJSONObject(i)));
        }
        acct.put("courses", views);
    }

    private JSONObject courseView(JSONObject acct, JSONObject course) throws JSONException {
        JSONObject pointer = null;
        int total = 0;
        int done = 0;
        List<Double> courseGrades = new ArrayList<>();
        boolean courseCompleted = true;
        JSONArray modules = new JSONArray();
        JSONArray catalogModules = course.getJSONArray("modules");
        for (int m = 0; m < catalogModules.length(); m++) {
            JSONObject module = catalogModules.getJSONObject(m);
            int mTotal = 0;
            int mDone = 0;
            List<Double> moduleGrades = new ArrayList<>();
            boolean moduleCompleted = true;
            JSONArray lessons = new JSONArray();
            JSONArray catalogLessons = module.getJSONArray("lessons");
            for (int l = 0; l < catalogLessons.length(); l++) {
                JSONObject lesson = catalogLessons.getJSONObject(l);
                int lDone = 0;
                int questions = 0;
                int answered = 0;
                double points = 0;
                JSONArray los = new JSONArray();
                JSONArray catalogLos = lesson.getJSONArray("learning_objects");
                for (int o = 0; o < catalogLos.length(); o++) {
                    JSONObject lo = catalogLos.getJSONObject(o);
                    String status = status(acct, lo.getInt("id"));
                    boolean isDone = DONE.contains(status);
                    if (isDone) {
                        lDone++;
                    } else if (pointer == null) {
                        pointer = new JSONObject().put("module_index", m).put("lesson_index", l)
                                .put("learning_object_id", lo.getInt("id"));
                    }
                    if (QUESTIONS.contains(lo.getString("type"))) {
                        questions++;
                        answered += isDone ? 1 : 0;
                        points += status.equals("Passed") ? 1 : status.equals("PassedPartially") ? 0.5 : 0;
                    }
                    JSONObject view = new JSONObject().put("id", lo.getInt("id")).put("type", lo.getString("type"))
                            .put("status", status).put("name", lo.getString("name"));
                    if (lo.has("resource")) {
                        // Read from the rows by the lesson screen's "download videos" switch.
                        view.put("resource", lo.getString("resource"));
                    }
                    los.put(view);
                }
                int lTotal = catalogLos.length();
                boolean lessonCompleted = lDone == lTotal;
                double grade = questions == 0 ? 0 : round2(10 * points / questions);
                if (questions > 0 && answered > 0) {
                    moduleGrades.add(grade);
                    courseGrades.add(grade);
                }
                moduleCompleted &= lessonCompleted;
                mTotal += lTotal;
                mDone += lDone;
                lessons.put(new JSONObject().put("id", lesson.getInt("id")).put("name", lesson.getString("name"))
                        .put("estimated_duration", lesson.opt("estimated_duration") == null ? JSONObject.NULL : lesson.get("estimated_duration"))
                        .put("is_completed", lessonCompleted).put("grade", grade).put("is_graduable", questions > 0)
                        .put("progress", percent(lDone, lTotal)).put("learning_objects", los));
            }
            courseCompleted &= moduleCompleted;
            total += mTotal;
            done += mDone;
            modules.put(new JSONObject().put("id", module.getInt("id")).put("name", module.getString("name"))
                    .put("description", module.opt("description") == null ? JSONObject.NULL : module.get("description"))
                    .put("progress", percent(mDone, mTotal)).put("grade", mean(moduleGrades))
                    .put("is_completed", moduleCompleted)
                    .put("has_attachments", !attachmentsOf("module_id", module.getInt("id")).isEmpty())
                    .put("lessons", lessons));
        }
        if (pointer == null) {
            pointer = new JSONObject().put("module_index", JSONObject.NULL).put("lesson_index", JSONObject.NULL)
                    .put("learning_object_id", JSONObject.NULL);
        }
        boolean required = course.getBoolean("is_minimum_grade_required");
        double minimum = course.getDouble("minimum_grade");
        double grade = mean(courseGrades);
        return new JSONObject().put("id", course.getInt("id")).put("name", course.getString("name"))
                .put("short_name", course.getString("short_name"))
                .put("description", course.opt("description") == null ? JSONObject.NULL : course.get("description"))
                .put("progress", percent(done, total)).put("grade", grade).put("is_completed", courseCompleted)
                .put("is_certifiable", courseCompleted && (!required || grade >= minimum))
                .put("is_minimum_grade_required", required).put("minimum_grade", minimum)
                .put("has_attachments", !attachmentsOf("course_id", course.getInt("id")).isEmpty())
                .put("original_platform_id", course.getInt("original_platform_id"))
                .put("pointer", pointer).put("modules", modules);
    }

    private String status(JSONObject acct, int loId) throws JSONException {
        JSONObject entry = acct.getJSONObject("learning").optJSONObject(String.valueOf(loId));
        return entry == null ? "NotStarted" : entry.optString("status", "NotStarted");
    }

    JSONObject courses(JSONObject acct) throws JSONException {
        return new JSONObject().put("data", acct.getJSONArray("courses"));
    }

    JSONObject courseOf(JSONObject acct, int id) throws JSONException {
        JSONArray views = acct.getJSONArray("courses");
        for (int i = 0; i < views.length(); i++) {
            if (views.getJSONObject(i).getInt("id") == id) {
                return views.getJSONObject(i);
            }
        }
        throw fail(404, "not_found", "Curso não encontrado.");
    }

    /** Every lesson of the catalog, in course order. */
    private List<JSONObject> catalogLessons() throws JSONException {
        List<JSONObject> all = new ArrayList<>();
        JSONArray courses = state.getJSONArray("courses");
        for (int c = 0; c < courses.length(); c++) {
            JSONArray modules = courses.getJSONObject(c).getJSONArray("modules");
            for (int m = 0; m < modules.length(); m++) {
                JSONArray lessons = modules.getJSONObject(m).getJSONArray("lessons");
                for (int l = 0; l < lessons.length(); l++) {
                    all.add(lessons.getJSONObject(l));
                }
            }
        }
        return all;
    }

    /** The catalog entry of a learning object. */
    private JSONObject catalogLo(int id) throws JSONException {
        for (JSONObject lesson : catalogLessons()) {
            JSONArray los = lesson.getJSONArray("learning_objects");
            for (int o = 0; o < los.length(); o++) {
                if (los.getJSONObject(o).getInt("id") == id) {
                    return los.getJSONObject(o);
                }
            }
        }
        throw fail(404, "not_found", "Atividade não encontrada.");
    }

    private JSONObject catalogLesson(int id) throws JSONException {
        for (JSONObject lesson : catalogLessons()) {
            if (lesson.getInt("id") == id) {
                return lesson;
            }
        }
        throw fail(404, "not_found", "Aula não encontrada.");
    }

    JSONObject learningObject(JSONObject acct, int id) throws JSONException {
        JSONObject lo = catalogLo(id);
        JSONObject entry = acct.getJSONObject("learning").optJSONObject(String.valueOf(id));
        JSONObject data = new JSONObject().put("id", id).put("type", lo.getString("type"))
                .put("status", status(acct, id)).put("name", lo.getString("name"))
                .put("description", lo.optString("description", ""));
        if (lo.has("resource")) {
            data.put("resource", lo.getString("resource"));
        }
        if (lo.has("items")) {
            data.put("items", lo.getJSONArray("items"));
        }
        data.put("data", entry == null || !entry.has("data") ? JSONObject.NULL : entry.get("data"));
        return new JSONObject().put("data", data);
    }

    JSONObject startLo(JSONObject acct, int id) throws JSONException {
        JSONObject lo = catalogLo(id);
        String status = status(acct, id);
        if (status.equals("NotStarted")) {
            String type = lo.getString("type");
            // Videos and questions wait for "end"; PDFs and other types are done once opened,
            // because the app never sends "end" for them on a first visit.
            status = type.equals("Video") || QUESTIONS.contains(type) ? "Incomplete" : "Completed";
            setLearning(acct, id, status, null);
        }
        return new JSONObject().put("data", new JSONObject().put("id", id).put("status", status));
    }

    JSONObject endLo(JSONObject acct, int id, JSONObject body) throws JSONException {
        JSONObject lo = catalogLo(id);
        String type = lo.getString("type");
        String status = "Completed";
        JSONArray chosen = null;
        if (QUESTIONS.contains(type)) {
            Object answer = body.opt("data");
            chosen = answer instanceof JSONArray ? (JSONArray) answer : new JSONArray();
            if (answer != null && !(answer instanceof JSONArray) && answer != JSONObject.NULL) {
                chosen.put(answer);
            }
            Set<Integer> picked = new LinkedHashSet<>();
            Set<Integer> correct = new LinkedHashSet<>();
            Set<Integer> known = new LinkedHashSet<>();
            JSONArray items = lo.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                known.add(items.getJSONObject(i).getInt("id"));
                if (items.getJSONObject(i).getBoolean("is_correct")) {
                    correct.add(items.getJSONObject(i).getInt("id"));
                }
            }
            for (int i = 0; i < chosen.length(); i++) {
                int alt;
                try {
                    alt = chosen.getInt(i);
                } catch (JSONException e) {
                    throw fail(400, "invalid_answer", "Resposta inválida.");
                }
                if (!known.contains(alt)) {
                    throw fail(400, "invalid_answer", "Alternativa " + alt + " não pertence a esta atividade.");
                }
                picked.add(alt);
            }
            if (picked.isEmpty() || (type.equals("ObjectiveQuestion") && picked.size() != 1)) {
                throw fail(400, "invalid_answer", type.equals("ObjectiveQuestion")
                        ? "Selecione uma alternativa." : "Selecione ao menos uma alternativa.");
            }
            if (picked.equals(correct)) {
                status = "Passed";
            } else if (type.equals("MultipleChoiceQuestion") && picked.stream().anyMatch(correct::contains)) {
                status = "PassedPartially";
            } else {
                status = "Failed";
            }
            chosen = new JSONArray();
            for (int alt : picked) {
                chosen.put(alt);
            }
        }
        setLearning(acct, id, status, chosen);
        return new JSONObject().put("data", new JSONObject().put("id", id).put("status", status));
    }

    JSONObject resetLesson(JSONObject acct, int lessonId) throws JSONException {
        JSONArray los = catalogLesson(lessonId).getJSONArray("learning_objects");
        for (int i = 0; i < los.length(); i++) {
            acct.getJSONObject("learning").remove(String.valueOf(los.getJSONObject(i).getInt("id")));
        }
        recompute(acct);
        return new JSONObject().put("data", new JSONObject().put("id", lessonId).put("reset_at", now()));
    }

    private void setLearning(JSONObject acct, int id, String status, JSONArray data) throws JSONException {
        JSONObject entry = new JSONObject().put("status", status).put("updated_at", now());
        if (data != null) {
            entry.put("data", data);
        }
        acct.getJSONObject("learning").put(String.valueOf(id), entry);
        recompute(acct);
    }

    JSONObject settings(String platform) throws JSONException {
        String token = state.getJSONObject("vimeo").getString("access_token");
        return new JSONObject().put("data", new JSONObject().put("platform", platform)
                .put("video_api_access_token", Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8))));
    }

    // ---------------------------------------------------------------- attachments and short videos

    private List<JSONObject> attachmentsOf(String key, int id) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        JSONArray all = state.getJSONArray("attachments");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).optInt(key, -1) == id) {
                found.add(all.getJSONObject(i));
            }
        }
        return found;
    }

    JSONObject attachments(JSONObject acct, String key, int id) throws JSONException {
        boolean exists = false;
        JSONArray courses = state.getJSONArray("courses");
        for (int c = 0; c < courses.length(); c++) {
            exists |= key.equals("course_id") && courses.getJSONObject(c).getInt("id") == id;
            JSONArray modules = courses.getJSONObject(c).getJSONArray("modules");
            for (int m = 0; m < modules.length(); m++) {
                exists |= key.equals("module_id") && modules.getJSONObject(m).getInt("id") == id;
            }
        }
        if (!exists) {
            throw fail(404, "not_found", key.equals("course_id") ? "Curso não encontrado." : "Módulo não encontrado.");
        }
        JSONArray list = new JSONArray();
        for (JSONObject att : attachmentsOf(key, id)) {
            list.put(progressItem(acct.getJSONObject("attachments"), att));
        }
        return new JSONObject().put("data", list);
    }

    JSONObject shortVideos(JSONObject acct) throws JSONException {
        JSONArray list = new JSONArray();
        JSONArray all = state.getJSONArray("short_videos");
        for (int i = 0; i < all.length(); i++) {
            list.put(progressItem(acct.getJSONObject("short_videos"), all.getJSONObject(i)));
        }
        return new JSONObject().put("data", list);
    }

    /** {id, name, resource, started_at, ended_at} with this account's times (null if none). */
    private JSONObject progressItem(JSONObject marks, JSONObject item) throws JSONException {
        JSONObject mark = marks.optJSONObject(String.valueOf(item.getInt("id")));
        return new JSONObject().put("id", item.getInt("id")).put("name", item.getString("name"))
                .put("resource", item.getString("resource"))
                .put("started_at", mark == null || !mark.has("started_at") ? JSONObject.NULL : mark.get("started_at"))
                .put("ended_at", mark == null || !mark.has("ended_at") ? JSONObject.NULL : mark.get("ended_at"));
    }

    /** attachments/{id}/start|end and shortVideos/{id}/start|end: store the time once. */
    JSONObject mark(JSONObject acct, String kind, int id, boolean end) throws JSONException {
        JSONArray all = state.getJSONArray(kind);
        JSONObject item = null;
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getInt("id") == id) {
                item = all.getJSONObject(i);
            }
        }
        if (item == null) {
            throw fail(404, "not_found", kind.equals("attachments") ? "Material não encontrado." : "Vídeo não encontrado.");
        }
        JSONObject marks = acct.getJSONObject(kind);
        JSONObject mark = marks.optJSONObject(String.valueOf(id));
        if (mark == null) {
            mark = new JSONObject();
            marks.put(String.valueOf(id), mark);
        }
        if (!mark.has("started_at")) {
            mark.put("started_at", now());
        }
        if (end && !mark.has("ended_at")) {
            mark.put("ended_at", now());
        }
        return new JSONObject().put("data", progressItem(marks, item));
    }

    // ---------------------------------------------------------------- finance, ERP, rates

    /** account/bills: unpaid first (by due date), then paid (latest payment first). */
    JSONObject bills(JSONObject acct) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray bills = acct.getJSONArray("bills");
        for (int i = 0; i < bills.length(); i++) {
            JSONObject b = bills.getJSONObject(i);
            JSONObject out = new JSONObject();
            for (String key : new String[] {"id", "description", "payment_method", "due_date", "amount", "payment_date",
                    "amount_paid", "boleto_url", "boleto_digitable_line"}) {
                out.put(key, b.has(key) ? b.get(key) : JSONObject.NULL);
            }
            list.add(out);
        }
        list.sort(Comparator.comparing((JSONObject b) -> !b.isNull("payment_date"))
                .thenComparing(b -> b.isNull("payment_date") ? b.optString("due_date") : invert(b.optString("payment_date")))
                .thenComparing(b -> b.optInt("id")));
        return new JSONObject().put("data", new JSONArray(list));
    }

    private static String invert(String date) {
        StringBuilder sb = new StringBuilder();
        for (char c : date.toCharArray()) {
            sb.append(Character.isDigit(c) ? (char) ('9' - c + '0') : c);
        }
        return sb.toString();
    }

    /** ERP calls carry no token: erpId → account, 0 → the account of the latest login. */
    JSONArray erp(String kind, int erpId) throws JSONException {
        JSONObject acct = null;
        if (erpId == 0) {
            acct = state.isNull("last_login") ? null : findAccount(state.getString("last_login"));
        } else {
            JSONArray accounts = state.getJSONArray("accounts");
            for (int i = 0; i < accounts.length(); i++) {
                if (accounts.getJSONObject(i).getInt("erp_user_id") == erpId) {
                    acct = accounts.getJSONObject(i);
                }
            }
        }
        if (acct == null) {
            throw fail(404, "not_found", "Aluno não encontrado no ERP.");
        }
        if (kind.equals("scraps")) {
            return acct.getJSONArray("scraps");
        }
        if (kind.equals("notification")) {
            return acct.getJSONArray("notifications");
        }
        // finances: the ERP view of the same bills, due date as dd/MM/yyyy.
        JSONArray bills = bills(acct).getJSONArray("data");
        JSONArray out = new JSONArray();
        for (int i = 0; i < bills.length(); i++) {
            JSONObject b = bills.getJSONObject(i);
            out.put(new JSONObject().put("id", b.get("id"))
                    .put("data_vencimento", LocalDate.parse(b.getString("due_date")).format(BR_DATE))
                    .put("status", b.isNull("payment_date") ? "Aberto" : "Pago")
                    .put("valor", b.get("amount")).put("descricao", b.get("description")));
        }
        return out;
    }

    private static final Pattern RATE = Pattern.compile("createRate\\s*\\((.*)\\)", Pattern.DOTALL);
    private static final Pattern ID_USER = Pattern.compile("idUser\\s*:\\s*(null|-?\\d+|\"[^\"]*\")");
    private static final Pattern GRADE = Pattern.compile("grade\\s*:\\s*(-?[0-9.]+|null|\"[^\"]*\")");
    private static final Pattern TEXT = Pattern.compile("text\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"", Pattern.DOTALL);

    /** POST /lms/graphql: only "mutation { createRate(idUser, grade, text) }". Errors carry message. */
    JSONObject graphql(JSONObject body, boolean stage) throws JSONException {
        String query = body.optString("query", "");
        Matcher call = RATE.matcher(query);
        if (!query.trim().startsWith("mutation") || !call.find()) {
            throw graphError("Operação GraphQL não suportada. Use mutation { createRate(...) }.");
        }
        String args = call.group(1);
        Matcher idUser = ID_USER.matcher(args);
        Matcher grade = GRADE.matcher(args);
        Matcher text = TEXT.matcher(args);
        if (!idUser.find() || !grade.find() || !text.find()) {
            throw graphError("createRate exige idUser, grade e text.");
        }
        int value;
        try {
            value = Integer.parseInt(grade.group(1));
        } catch (NumberFormatException e) {
            throw graphError("Nota inválida: " + grade.group(1) + ". Use um inteiro de 1 a 5.");
        }
        if (value < 1 || value > 5) {
            throw graphError("Nota inválida: " + value + ". Use um inteiro de 1 a 5.");
        }
        Object user = JSONObject.NULL;
        String login = null;
        if (!idUser.group(1).equals("null")) {
            String raw = idUser.group(1).replace("\"", "");
            try {
                user = Integer.parseInt(raw);
                JSONArray accounts = state.getJSONArray("accounts");
                for (int i = 0; i < accounts.length(); i++) {
                    if (accounts.getJSONObject(i).getInt("id") == (Integer) user) {
                        login = accounts.getJSONObject(i).getString("login");
                    }
                }
            } catch (NumberFormatException e) {
                user = raw;
            }
        }
        JSONArray rates = state.getJSONArray("rates");
        rates.put(new JSONObject().put("id", rates.length() + 1).put("id_user", user)
                .put("login", login == null ? JSONObject.NULL : login).put("grade", value)
                .put("text", unescapeGraphql(text.group(1))).put("stage", stage).put("created_at", now()));
        return new JSONObject().put("data", new JSONObject().put("createRate", true));
    }

    private static ApiError graphError(String message) throws JSONException {
        JSONObject body = new JSONObject().put("message", message)
                .put("errors", new JSONArray().put(new JSONObject().put("message", message)));
        return new ApiError(400, body);
    }

    private static String unescapeGraphql(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 >= s.length()) {
                sb.append(c);
                continue;
            }
            char n = s.charAt(++i);
            switch (n) {
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'u':
                    if (i + 4 < s.length()) {
                        sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                        i += 4;
                    }
                    break;
                default: sb.append(n);
            }
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- Vimeo and files

    JSONObject vimeoEntry(String id) throws JSONException {
        JSONArray videos = state.getJSONObject("vimeo").getJSONArray("videos");
        for (int i = 0; i < videos.length(); i++) {
            if (videos.getJSONObject(i).getString("id").equals(id)) {
                return videos.getJSONObject(i);
            }
        }
        return null;
    }

    /** GET api.vimeo.com/videos/{id} as vimeo-networking's Video model reads it. */
    JSONObject vimeoVideo(String id, String authorization) throws JSONException {
        String token = state.getJSONObject("vimeo").getString("access_token");
        String given = authorization == null ? "" : authorization.trim();
        if (!given.regionMatches(true, 0, "Bearer ", 0, 7) || !given.substring(7).trim().equals(token)) {
            ApiError error = fail(401, "You must provide a valid authenticated access token.", null);
            error.body.put("error_code", 8003);
            throw error;
        }
        JSONObject entry = vimeoEntry(id);
        if (entry == null) {
            ApiError error = fail(404, "The requested video couldn't be found.", null);
            error.body.put("error_code", 5000);
            throw error;
        }
        String base = filesBase() + "/vimeo/" + id;
        JSONArray sizes = new JSONArray();
        // Thumbnails and downloads here are fixed lists: four picture sizes and two renditions,
        // all linked under files_base_url. Every rendition reports the byte length of the stub MP4
        // as its size. The real Vimeo API instead reports each video's own pictures, files,
        // dimensions and sizes.
        int[][] dims = {{100, 75}, {295, 166}, {640, 360}, {1280, 720}};
        for (int[] d : dims) {
            sizes.put(new JSONObject().put("width", d[0]).put("height", d[1])
                    .put("link", base + "/thumb_" + d[0] + "x" + d[1] + ".png"));
        }
        JSONArray download = new JSONArray();
        int[][] renditions = {{640, 360}, {1280, 720}};
        int size = Media.mp4(id).length;
        for (int[] r : renditions) {
            download.put(new JSONObject().put("quality", r[1] <= 360 ? "sd" : "hd").put("width", r[0]).put("height", r[1])
                    .put("size", size).put("link", base + "/video_" + r[1] + "p.mp4"));
        }
        return new JSONObject().put("uri", "/videos/" + id).put("name", entry.getString("name"))
                .put("description", entry.optString("description", "")).put("link", base)
                .put("duration", entry.optInt("duration", 60)).put("width", 1280).put("height", 720)
                .put("pictures", new JSONObject().put("uri", "/videos/" + id + "/pictures/1").put("active", true).put("sizes", sizes))
                .put("download", download);
    }

    /** A copy of the bill with this id, plus "holder" (the account's name); null if none. */
    JSONObject bill(int id) throws JSONException {
        JSONArray accounts = state.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONArray bills = accounts.getJSONObject(i).getJSONArray("bills");
            for (int j = 0; j < bills.length(); j++) {
                if (bills.getJSONObject(j).getInt("id") == id) {
                    return new JSONObject(bills.getJSONObject(j).toString())
                            .put("holder", accounts.getJSONObject(i).getString("name"));
                }
            }
        }
        return null;
    }

    String filesBase() throws JSONException {
        return state.getString("files_base_url");
    }

    // ---------------------------------------------------------------- helpers

    static String now() {
        return LocalDateTime.now().format(STAMP);
    }

    static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    private static String normalizeName(String s) {
        return s.trim().replaceAll("\\s+", " ");
    }

    private static String maskEmail(String email) {
        int at = email.indexOf('@');
        return at <= 1 ? email : email.charAt(0) + "*".repeat(at - 1) + email.substring(at);
    }

    private static boolean contains(JSONArray array, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static double percent(int done, int total) {
        return total == 0 ? 100 : round2(100.0 * done / total);
    }

    private static double mean(List<Double> values) {
        return values.isEmpty() ? 0 : round2(values.stream().mapToDouble(Double::doubleValue).average().orElse(0));
    }

    private static double round2(double v) {
        return Math.round(v * 100) / 100.0;
    }

    private static String b64(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
