/*
 * StubServer: a small in-memory stand-in for the eDiary API server
 * (https://api.schoolplanner.example/api1/), which is not available.
 *
 * It answers POST /api1/<name>.php for every endpoint the app's SyncTasks call (the two OAuth2
 * token endpoints included), with the reply shapes the client parses, and does the work in memory:
 * users, anonymous OAuth2 tokens bound to a user at login or registration, classes with a join
 * code, members, subjects, timetable hours, homeworks (done status per user), comments, the class
 * activity log, terms and grades (per user). Every row has a server id and a lastedit (server Unix
 * seconds). Nothing is kept on disk: a restart forgets every session and row.
 * Credentials arrive encrypted by the app's statics.RsaEncryptor (RSA/ECB/PKCS1Padding, Base64);
 * the matching private key is below.
 * It also answers POST /eDiario/<name>.php, the old screens' plain-text API (the servers
 * ediary-server.example, school-diary.example and registration.example): see OLD VERSION below.
 *
 * JDK only. Start: java stubs/server/StubServer.java [port [minimumClientVersionCode]]
 * In tests: StubServer server = StubServer.start(0); ... server.url() ...; server.stop();
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.crypto.Cipher;

public class StubServer {
    /** The client id and secret the app sends (placeholders in ApiManager). */
    static final String CLIENT_ID = "YOUR_CLIENT_ID";
    static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    /** expires_in of every token, seconds. The server itself never expires a token. */
    static final long TOKEN_LIFETIME = 3600;
    /** A deviceTime further than this from the server clock (seconds) gets wrong_device_time. */
    static final long MAX_CLOCK_SKEW = 3600;

    /** Private key matching the public key in it.rentadex.ediary.statics.RsaEncryptor: PKCS#8, Base64. */
    private static final String PRIVATE_KEY =
			"MIIEvAIBADANBgkqhkiG9w0BAQEFAASCBKYwggSiAgEAAoIBAQC0s0Ph/74MFxqx" +
			"y38ChcO4qG8W7ZN6S1LDv6CIBxGK1YOdBTalDZgh7t7sCdWF4pPsTdFMAq6aMoLf" +
			"7ely/+bThRWM1adlGg+h1BGCluWcoaZUjZGOFA3iwjtCQP3nc06ECJF7SSPx9bJI" +
			"UCIY2pXXE+DeLVLaPzFMWqtrbghKgQYgkTujKzIxt8HJ/ivSHN7MT2wBEFrsGosl" +
			"pfukv/cNoQq7hNxrPgj/Iv3IOraQldL+vBmqCdMweB31ifjw7BIrwLaCqyCWByKN" +
			"KGXdBp+1OvcX/tqXa+ZEYdD/mp0TuqYvrTcTX4RTP1+GLGEmHt0cpz4OsQmlyL0b" +
			"7wksQbMPAgMBAAECggEAMAOqN/UChKfm+fM+jmcIuJpY2ljKZSZ6mXTjrQFj0eYm" +
			"EKT//h98mxejuEhsqiSodZO/11inGGXvjJzk+R+yL+Ye8csbraudF70H4hFCdbom" +
			"PjVXxc7iWayOnm4yiTuEU2ULcxzeJj7I3pocVUpPolSv3ZlheIhuCwHUprkYDuOC" +
			"SJEk+6Kgmn8oTo5oIxoU1RVtNIRBX4PFrDX4Zg9XPsxzsYf3Pu/eX3NGXF/tVvm9" +
			"g8n8yxiOs/xalU2EBaj85gpq3OSDnte43sSfMkW3Pf5e/zHjaesaXENdlJmgbKBm" +
			"k8CaVJjtkyWu9MX5NlDUpSzB6dRzu3LkstRwFYYiYQKBgQD4RLzfOB5ImTHQJyjD" +
			"07urawsfFZz4P4Ycgsqij0xnKV7RjHlfLBr0qcDNtxRJyazwneIzi/h07eKJxOEp" +
			"129cA+gACi2Z0kisiwz6+WsFQ9rNKI6MsiTlroachkQifm/H8+pDurSGXVUz2kHP" +
			"M2Zsfrg0e5dnXJeqDs3/zuILWQKBgQC6U9r7pVwO49MF7WpBqUI943uZxsPykbCc" +
			"YqYfQBZtjGk7ayWWIvQxqC8IHYYhpH5xdB3WZquGHueSV8ManXTLVs+dSJqvb8DR" +
			"O/obI4N4wLx/8QNrzMc3/MQY++SIT1z9v+8UyatXomzM7sqU00KVhBGvmNP85zdd" +
			"PFTULYEspwKBgAfQqh1gt9tTLzU9NlRLwvmXagc1d/Z8kW0uVNCfMCmDLN/tyxhK" +
			"3CJdgZs4KyRTe+UrIya6Pjz4DAyILQpTJMdBvDjcGSlhbDY6PlNcLJlC1I1mvG4D" +
			"YZP1VXlx5I0ta7lgnTw6kVo1b+ws76tlE9FQf93vEgoH6SJKSwPFcGopAoGACxXQ" +
			"EmadGnmtZU3ho3Rpb3soMFbl83l9c2BfF77dVrkizZkrTEpaEtY5rhbrkvbRWviY" +
			"idfj3n/aMRetkNjLSQmqImZeZY+Vfh0+XPz45mc5D7eMB47QT2FnXUEnMIDgPGx9" +
			"0dPJsNYF+Q8/2CjVbkXEM5k5C3PKFG7xcQogBEMCgYASjXIKZDCoDsBSOFcUpKJh" +
			"jBftjZEYOtsAg11K3mLl5y7k7CutakW+VY4ykaavWZItcqqNtpSP6K88JBTOBECi" +
			"61KaRzail7Mnak6mmTUJYSV4aXvE0x9Dk4Y52SZsjaqMPQk9r2kTe92Rii+ZaUoc" +
			"+Os5q+NaNPWQn0Zuaf8oog==";

    private final HttpServer mServer;
    private final ExecutorService mExecutor;
    private final PrivateKey mPrivateKey;
    private final SecureRandom mRandom = new SecureRandom();
    private int mMinVersionCode;
    private static volatile long sClockOffset;
    private long mNextId = 1;

    private final Map<String, Session> mSessions = new HashMap<>();
    private final Map<Long, User> mUsers = new LinkedHashMap<>();
    private final Map<Long, SchoolClass> mClasses = new LinkedHashMap<>();
    /* Rows keyed by server id. Keys are the download keys; keys starting with "_" stay on the server. */
    private final Map<Long, Map<String, Object>> mSubjects = new LinkedHashMap<>();
    private final Map<Long, Map<String, Object>> mHours = new LinkedHashMap<>();
    private final Map<Long, Map<String, Object>> mHomeworks = new LinkedHashMap<>();
    private final Map<Long, Map<String, Object>> mComments = new LinkedHashMap<>();
    private final Map<Long, Map<String, Object>> mActivities = new LinkedHashMap<>();
    private final Map<Long, Map<String, Object>> mTerms = new LinkedHashMap<>();
    private final Map<Long, Map<String, Object>> mGrades = new LinkedHashMap<>();
    /* "userId/homeworkId" -> {done (0/1), lastedit} */
    private final Map<String, long[]> mHomeworkStatus = new HashMap<>();

    private static class Session {
        Long userId; // null while anonymous
        boolean expired;
    }

    private static class User {
        long id;
        String username, email, password, facebookId, locale, device;
        Long classId;
        long lastActivity;
    }

    private static class SchoolClass {
        long id;
        String token, name, school, city;
    }

    private StubServer(int port, int minVersionCode) throws Exception {
        mMinVersionCode = minVersionCode;
        mPrivateKey = KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY)));
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        mExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "StubServer");
                t.setDaemon(true);
                return t;
            }
        });
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", exchange -> handle(exchange));
        mServer.start();
    }

    //--------------------------------------------------------------------------------
    // API FOR TESTS AND main

    /** Starts a server on 127.0.0.1; port 0 takes a free port. */
    public static StubServer start(int port) {
        return start(port, 0);
    }

    /** As start(port); replies carry update_needed when clientVersionCode is below minVersionCode. */
    public static StubServer start(int port, int minVersionCode) {
        try {
            return new StubServer(port, minVersionCode);
        } catch (Exception e) {
            throw new IllegalStateException("StubServer cannot start on port " + port, e);
        }
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    /** For example http://127.0.0.1:8080, the value for the ediary.server system property. */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    public synchronized void setMinVersionCode(int minVersionCode) {
        mMinVersionCode = minVersionCode;
    }

    /** Moves this server's clock by the given seconds (0: back to the machine's clock), as a device
     *  clock that far behind would be seen; Robolectric cannot move the JVM clock the app reads. */
    public void setClockOffset(long seconds) {
        sClockOffset = seconds;
    }

    /** Every token issued so far gets 401, but oauth2RefreshToken.php still swaps it for a new one. */
    public synchronized void expireTokens() {
        for (Session s : mSessions.values()) s.expired = true;
    }

    /** Forgets every token, as a restart would: they get 401 and cannot be refreshed. */
    public synchronized void forgetTokens() {
        mSessions.clear();
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StubServer server = start(port, args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("StubServer listening on " + server.url() + " (ediary.server=" + server.url() + ")");
    }

    //--------------------------------------------------------------------------------
    // HTTP

    private void handle(HttpExchange exchange) throws IOException {
        if (exchange.getRequestURI().getPath().startsWith("/eDiario/")) {
            handleOld(exchange);
            return;
        }
        int status;
        Object reply;
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> form = parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            if (!"POST".equals(exchange.getRequestMethod()) || !path.startsWith("/api1/")) {
                status = 404;
                reply = obj("error", "not_found");
            } else {
                Object[] r;
                synchronized (this) {
                    r = dispatch(path.substring("/api1/".length()), form,
                            exchange.getRequestHeaders().getFirst("Authorization"));
                }
                status = (Integer) r[0];
                reply = r[1];
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            reply = obj("error", "server_error");
        }
        byte[] bytes = Json.write(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream os = exchange.getResponseBody();
        os.write(bytes);
        os.close();
    }

    /** Returns {HTTP status, reply object}. */
    private Object[] dispatch(String api, Map<String, String> f, String authorization) {
        if (api.equals("oauth2AccessToken.php") || api.equals("oauth2RefreshToken.php"))
            return tokenRequest(api.equals("oauth2RefreshToken.php"), f);

        String token = authorization != null && authorization.startsWith("Bearer ")
                ? authorization.substring("Bearer ".length()).trim() : null;
        Session session = token == null ? null : mSessions.get(token);
        if (session == null || session.expired)
            return new Object[]{401, obj("error", "invalid_token")};

        User user = session.userId == null ? null : mUsers.get(session.userId);
        if (user != null) user.lastActivity = now();
        Map<String, Object> out = obj("success", true, "code", 0, "description", "ok");

        switch (api) {
            case "userLogin.php": userLogin(session, f, out); break;
            case "userRegistration.php": userRegistration(session, f, out); break;
            case "facebookLogin.php": facebookLogin(session, f, out); break;
            case "classRegistration.php": classRegistration(user, f, out); break;
            case "classInfo.php": classInfo(f, out); break;
            case "classJoin.php": classJoin(user, f, out); break;
            case "classLeave.php": classLeave(user, out); break;
            case "classEdit.php": classEdit(user, f, out); break;
            case "classActivities.php": classActivities(user, f, out); break;
            case "timeCheck.php": break;
            case "subjectsCommit.php": subjectsCommit(user, f, out); break;
            case "subjectsDownload.php": subjectsDownload(user, f, out); break;
            case "timescheduleCommit.php": timescheduleCommit(user, f, out); break;
            case "timescheduleDownload.php": timescheduleDownload(user, f, out); break;
            case "homeworksCommit.php": homeworksCommit(user, f, out); break;
            case "homeworksDownload.php": homeworksDownload(user, f, out); break;
            case "gradesCommit.php": gradesCommit(user, f, out); break;
            case "gradesDownload.php": gradesDownload(user, f, out); break;
            case "commentsDownload.php": commentsDownload(user, f, out); break;
            case "commentPost.php": commentPost(user, f, out); break;
            case "commentEdit.php": commentEdit(user, f, out); break;
            default: return new Object[]{404, obj("error", "not_found")};
        }

        if (f.containsKey("clientVersionCode") && formLong(f, "clientVersionCode") < mMinVersionCode)
            out.put("update_needed", true);
        if (f.containsKey("deviceTime") && Math.abs(formLong(f, "deviceTime") - now()) > MAX_CLOCK_SKEW)
            out.put("wrong_device_time", true);
        return new Object[]{200, out};
    }

    //--------------------------------------------------------------------------------
    // OAUTH2

    /* No envelope here: Oltu rejects a token reply holding "code". */
    private Object[] tokenRequest(boolean refresh, Map<String, String> f) {
        if (!"client_credentials".equals(f.get("grant_type")))
            return new Object[]{400, obj("error", "unsupported_grant_type")};
        if (!CLIENT_ID.equals(f.get("client_id")) || !CLIENT_SECRET.equals(f.get("client_secret")))
            return new Object[]{401, obj("error", "invalid_client")};
        Session session = new Session();
        if (refresh) {
            String oldToken = decrypt(f.get("o"));
            Session old = oldToken == null ? null : mSessions.remove(oldToken);
            if (old == null)
                return new Object[]{400, obj("error", "invalid_grant")};
            session.userId = old.userId;
        }
        String token = randomHex(20);
        mSessions.put(token, session);
        return new Object[]{200, obj("access_token", token, "token_type", "Bearer", "expires_in", TOKEN_LIFETIME)};
    }

    //--------------------------------------------------------------------------------
    // USERS

    private void userLogin(Session session, Map<String, String> f, Map<String, Object> out) {
        String login = decrypt(f.get("login"));
        String password = decrypt(f.get("loginpassword"));
        User found = null;
        for (User u : mUsers.values())
            if (login != null && (login.equalsIgnoreCase(u.username) || login.equalsIgnoreCase(u.email)))
                found = u;
        if (found == null || found.password == null || !found.password.equals(password)) {
            fail(out, 0, "credenziali errate");
            return;
        }
        found.device = f.get("device");
        bind(session, found);
        putUserAndClass(found, out);
    }

    private void userRegistration(Session session, Map<String, String> f, Map<String, Object> out) {
        String username = str(f.get("username")).trim();
        String email = decrypt(f.get("useremail"));
        String password = decrypt(f.get("userpassword"));
        if (username.length() < 3 || username.length() > 32 || hasEmoji(username)) {
            fail(out, 2, "nome utente non valido");
            return;
        }
        if (email == null || hasEmoji(email) || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            fail(out, 3, "email non valida");
            return;
        }
        if (password == null || password.length() < 3 || password.length() > 32 || hasEmoji(password)) {
            fail(out, 4, "password non valida");
            return;
        }
        for (User u : mUsers.values()) {
            if (u.username.equalsIgnoreCase(username)) {
                fail(out, 0, "nome utente già in uso");
                return;
            }
            if (email.equalsIgnoreCase(u.email)) {
                fail(out, 1, "email già in uso");
                return;
            }
        }
        User u = newUser(username, email);
        u.password = password;
        u.locale = f.get("l");
        u.device = f.get("device");
        bind(session, u);
    }

    /* The (decrypted) Facebook token is taken as the Facebook user's identity: Facebook is not here. */
    private void facebookLogin(Session session, Map<String, String> f, Map<String, Object> out) {
        String facebookId = decrypt(f.get("t"));
        if (facebookId == null || facebookId.isEmpty()) {
            fail(out, 1, "campi mancanti");
            return;
        }
        User found = null;
        for (User u : mUsers.values())
            if (facebookId.equals(u.facebookId)) found = u;
        if (found == null) {
            String name = "fb" + Integer.toHexString(facebookId.hashCode() & 0xfffff);
            String username = name;
            for (int i = 2; usernameTaken(username); i++) username = name + i;
            found = newUser(username, "");
            found.facebookId = facebookId;
        }
        bind(session, found);
        putUserAndClass(found, out);
    }

    private User newUser(String username, String email) {
        User u = new User();
        u.id = mNextId++;
        u.username = username;
        u.email = email;
        u.lastActivity = now();
        mUsers.put(u.id, u);
        return u;
    }

    private boolean usernameTaken(String username) {
        for (User u : mUsers.values())
            if (u.username.equalsIgnoreCase(username)) return true;
        return false;
    }

    private void bind(Session session, User user) {
        session.userId = user.id;
        user.lastActivity = now();
    }

    private void putUserAndClass(User user, Map<String, Object> out) {
        out.put("u", obj("username", user.username, "email", user.email));
        SchoolClass c = user.classId == null ? null : mClasses.get(user.classId);
        out.put("c", c == null ? null : obj("token", c.token, "name", c.name, "school", c.school, "city", c.city));
    }

    //--------------------------------------------------------------------------------
    // CLASSES

    private void classRegistration(User user, Map<String, String> f, Map<String, Object> out) {
        String name = str(f.get("classname")).trim();
        if (user == null || name.isEmpty()) {
            fail(out, 1, user == null ? "utente non autenticato" : "nome classe mancante");
            return;
        }
        SchoolClass c = new SchoolClass();
        c.id = mNextId++;
        c.token = newClassToken();
        c.name = name;
        c.school = str(f.get("classschool"));
        c.city = str(f.get("classlocation"));
        mClasses.put(c.id, c);
        user.classId = c.id;
        log(c.id, "%s ha creato la classe %s", "%s created the class %s", user.username, c.name);
        out.put("c", c.token);
    }

    private void classInfo(Map<String, String> f, Map<String, Object> out) {
        SchoolClass c = classByToken(f.get("token"));
        if (c == null) {
            fail(out, 1, "classe non trovata");
            return;
        }
        out.put("c", obj("name", c.name, "school", c.school, "city", c.city));
    }

    private void classJoin(User user, Map<String, String> f, Map<String, Object> out) {
        SchoolClass c = classByToken(f.get("token"));
        if (user == null || c == null) {
            fail(out, 1, user == null ? "utente non autenticato" : "classe non trovata");
            return;
        }
        if (user.classId == null || user.classId != c.id) {
            if (user.classId != null)
                log(user.classId, "%s ha lasciato la classe", "%s left the class", user.username);
            user.classId = c.id;
            log(c.id, "%s è entrato nella classe", "%s joined the class", user.username);
        }
    }

    private void classLeave(User user, Map<String, Object> out) {
        if (!inClass(user, out)) return;
        log(user.classId, "%s ha lasciato la classe", "%s left the class", user.username);
        user.classId = null;
    }

    private void classEdit(User user, Map<String, String> f, Map<String, Object> out) {
        if (!inClass(user, out)) return;
        String password = decrypt(f.get("p"));
        if (user.password == null || !user.password.equals(password)) {
            fail(out, 2, "password errata");
            return;
        }
        SchoolClass c = mClasses.get(user.classId);
        c.name = str(f.get("n"));
        c.school = str(f.get("s"));
        c.city = str(f.get("l"));
        log(c.id, "%s ha modificato i dati della classe", "%s edited the class details", user.username);
    }

    private void classActivities(User user, Map<String, String> f, Map<String, Object> out) {
        List<Object> activities = new ArrayList<>();
        List<Object> members = new ArrayList<>();
        out.put("a", activities);
        out.put("m", members);
        if (!inClass(user, out)) return;
        boolean italian = str(f.get("l")).startsWith("it");
        long since = formLong(f, "t");
        for (Map<String, Object> a : sorted(mActivities.values(), "lastupdate"))
            if (a.get("_class").equals(user.classId) && (Long) a.get("lastupdate") > since)
                activities.add(obj("id", a.get("id"), "action", a.get(italian ? "_it" : "_en"),
                        "timestamp", a.get("timestamp"), "lastupdate", a.get("lastupdate")));
        for (User u : mUsers.values())
            if (user.classId.equals(u.classId))
                members.add(obj("username", u.username, "lastactivity", u.lastActivity));
        SchoolClass c = mClasses.get(user.classId);
        out.put("c", obj("name", c.name, "city", c.city, "school", c.school));
    }

    /** A new, unused 5-character join code. */
    private String newClassToken() {
        String token;
        do {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 5; i++) sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".charAt(mRandom.nextInt(36)));
            token = sb.toString();
        } while (classByToken(token) != null);
        return token;
    }

    private SchoolClass classByToken(String token) {
        for (SchoolClass c : mClasses.values())
            if (c.token.equalsIgnoreCase(str(token).trim())) return c;
        return null;
    }

    private boolean inClass(User user, Map<String, Object> out) {
        if (user == null || user.classId == null) {
            fail(out, 1, user == null ? "utente non autenticato" : "nessuna classe");
            return false;
        }
        return true;
    }

    private void log(long classId, String italian, String english, Object... args) {
        long id = mNextId++;
        mActivities.put(id, obj("_class", classId, "id", id, "_it", String.format(italian, args),
                "_en", String.format(english, args), "timestamp", now(), "lastupdate", now()));
    }

    //--------------------------------------------------------------------------------
    // SUBJECTS, TIMETABLE, HOMEWORKS (per class)

    private void subjectsCommit(User user, Map<String, String> f, Map<String, Object> out) {
        List<Object> uploaded = new ArrayList<>(), committed = new ArrayList<>();
        out.put("u", uploaded);
        out.put("c", committed);
        if (!inClass(user, out)) return;
        for (Map<String, Object> s : list(f.get("u"))) {
            long id = mNextId++;
            Map<String, Object> row = obj("_class", user.classId, "id", id);
            update(row, subjectFields(s));
            mSubjects.put(id, row);
            uploaded.add(obj("l", lng(s.get("mID")), "s", id));
            if (bool(s.get("mDeleted")) == 0)
                log(user.classId, "%s ha aggiunto la materia %s", "%s added the subject %s", user.username, row.get("name"));
        }
        for (Map<String, Object> s : list(f.get("o"))) {
            Map<String, Object> row = mSubjects.get(lng(s.get("mServerID")));
            if (row != null && row.get("_class").equals(user.classId)) {
                Object wasDeleted = row.get("deleted");
                if (update(row, subjectFields(s)))
                    log(user.classId, row.get("deleted").equals(wasDeleted) ? "%s ha modificato la materia %s" : "%s ha eliminato la materia %s",
                            row.get("deleted").equals(wasDeleted) ? "%s edited the subject %s" : "%s deleted the subject %s",
                            user.username, row.get("name"));
            }
            committed.add(obj("l", lng(s.get("mID"))));
        }
    }

    private Map<String, Object> subjectFields(Map<String, Object> s) {
        return obj("name", str(s.get("mName")), "notes", str(s.get("mNote")), "color", str(s.get("mColor")),
                "deleted", bool(s.get("mDeleted")));
    }

    private void subjectsDownload(User user, Map<String, String> f, Map<String, Object> out) {
        List<Object> rows = new ArrayList<>();
        out.put("s", rows);
        if (inClass(user, out)) rows.addAll(changed(mSubjects, "_class", user.classId, formLong(f, "t")));
    }

    private void timescheduleCommit(User user, Map<String, String> f, Map<String, Object> out) {
        List<Object> uploaded = new ArrayList<>(), committed = new ArrayList<>();
        out.put("u", uploaded);
        out.put("c", committed);
        if (!inClass(user, out)) return;
        boolean changed = false;
        for (Map<String, Object> h : list(f.get("u"))) {
            Long subject = subjectRef(h.get("mSubject"), user.classId);
            if (subject == null) continue; // its subject is not on the server yet: the client retries
            long id = mNextId++;
            Map<String, Object> row = obj("_class", user.classId, "id", id);
            update(row, hourFields(h, subject));
            mHours.put(id, row);
            uploaded.add(obj("l", lng(h.get("mID")), "s", id));
            changed = true;
        }
        for (Map<String, Object> h : list(f.get("o"))) {
            Map<String, Object> row = mHours.get(lng(h.get("mServerID")));
            if (row != null && row.get("_class").equals(user.classId)) {
                Long subject = subjectRef(h.get("mSubject"), user.classId);
                changed |= update(row, hourFields(h, subject != null ? subject : (Long) row.get("subject_id")));
            }
            committed.add(obj("l", lng(h.get("mID"))));
        }
        if (changed)
            log(user.classId, "%s ha modificato l'orario", "%s edited the timetable", user.username);
    }

    private Map<String, Object> hourFields(Map<String, Object> h, Long subject) {
        return obj("subject_id", subject, "day", lng(h.get("mDayID")), "day_order", lng(h.get("mOrder")),
                "amount", lng(h.get("mAmount")), "notes", str(h.get("mNotes")), "deleted", bool(h.get("mDeleted")));
    }

    private void timescheduleDownload(User user, Map<String, String> f, Map<String, Object> out) {
        List<Object> rows = new ArrayList<>();
        out.put("h", rows);
        if (inClass(user, out)) rows.addAll(changed(mHours, "_class", user.classId, formLong(f, "t")));
    }

    private void homeworksCommit(User user, Map<String, String> f, Map<String, Object> out) {
        List<Object> uploaded = new ArrayList<>(), committed = new ArrayList<>();
        out.put("u", uploaded);
        out.put("c", committed);
        if (!inClass(user, out)) return;
        for (Map<String, Object> h : list(f.get("u"))) {
            Long subject = subjectRef(h.get("mSubject"), user.classId);
            if (subject == null) continue; // its subject is not on the server yet: the client retries
            long id = mNextId++;
            Map<String, Object> row = obj("_class", user.classId, "id", id);
            update(row, homeworkFields(h, subject));
            mHomeworks.put(id, row);
            setDone(user, id, bool(h.get("mDone")));
            uploaded.add(obj("l", lng(h.get("mID")), "s", id));
            if (bool(h.get("mDeleted")) == 0)
                log(user.classId, "%s ha aggiunto un compito di %s", "%s added a homework for %s", user.username, subjectName(subject));
        }
        for (Map<String, Object> h : list(f.get("o"))) {
            long id = lng(h.get("mServerID"));
            Map<String, Object> row = mHomeworks.get(id);
            if (row != null && row.get("_class").equals(user.classId)) {
                Long subject = subjectRef(h.get("mSubject"), user.classId);
                Object wasDeleted = row.get("deleted");
                if (update(row, homeworkFields(h, subject != null ? subject : (Long) row.get("subject_id")))) {
                    boolean deleted = !row.get("deleted").equals(wasDeleted);
                    log(user.classId, deleted ? "%s ha eliminato un compito di %s" : "%s ha modificato un compito di %s",
                            deleted ? "%s deleted a homework for %s" : "%s edited a homework for %s",
                            user.username, subjectName((Long) row.get("subject_id")));
                }
                setDone(user, id, bool(h.get("mDone")));
            }
            committed.add(obj("l", lng(h.get("mID"))));
        }
    }

    private Map<String, Object> homeworkFields(Map<String, Object> h, Long subject) {
        return obj("subject_id", subject, "deadline", lng(h.get("mIntDeadline")), "content", str(h.get("mContent")),
                "type", lng(h.get("mType")), "deleted", bool(h.get("mDeleted")));
    }

    private void setDone(User user, long homeworkId, long done) {
        long[] status = mHomeworkStatus.get(user.id + "/" + homeworkId);
        if (status == null || status[0] != done)
            mHomeworkStatus.put(user.id + "/" + homeworkId, new long[]{done, now()});
    }

    /* The done status is the caller's own; a change of it counts as a change of the homework. */
    private void homeworksDownload(User user, Map<String, String> f, Map<String, Object> out) {
        List<Object> rows = new ArrayList<>();
        out.put("h", rows);
        if (!inClass(user, out)) return;
        long since = formLong(f, "t");
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> row : mHomeworks.values()) {
            if (!row.get("_class").equals(user.classId)) continue;
            long[] status = mHomeworkStatus.get(user.id + "/" + row.get("id"));
            Map<String, Object> h = visible(row);
            h.put("status", status == null ? 0L : status[0]);
            h.put("lastedit", Math.max((Long) row.get("lastedit"), status == null ? 0L : status[1]));
            if ((Long) h.get("lastedit") >= since) list.add(h);
        }
        rows.addAll(sorted(list, "lastedit"));
    }

    private Long subjectRef(Object subject, Long classId) {
        if (!(subject instanceof Map)) return null;
        Map<String, Object> row = mSubjects.get(lng(((Map<?, ?>) subject).get("mServerID")));
        return row != null && row.get("_class").equals(classId) ? (Long) row.get("id") : null;
    }

    private Object subjectName(Long subjectId) {
        return mSubjects.get(subjectId).get("name");
    }

    //--------------------------------------------------------------------------------
    // TERMS AND GRADES (per user)

    private void gradesCommit(User user, Map<String, String> f, Map<String, Object> out) {
        List<Object> ut = new ArrayList<>(), ot = new ArrayList<>(), ug = new ArrayList<>(), og = new ArrayList<>();
        out.put("ut", ut);
        out.put("ot", ot);
        out.put("ug", ug);
        out.put("og", og);
        if (user == null) {
            fail(out, 1, "utente non autenticato");
            return;
        }
        // Terms first: a grade may name a term uploaded in this same request by its local id.
        Map<Long, Long> newTerms = new HashMap<>();
        for (Map<String, Object> t : list(f.get("ut"))) {
            long id = mNextId++;
            Map<String, Object> row = obj("_user", user.id, "id", id);
            update(row, termFields(t));
            mTerms.put(id, row);
            newTerms.put(lng(t.get("mID")), id);
            ut.add(obj("l", lng(t.get("mID")), "s", id));
        }
        for (Map<String, Object> t : list(f.get("ot"))) {
            Map<String, Object> row = mTerms.get(lng(t.get("mServerID")));
            if (row != null && row.get("_user").equals(user.id)) update(row, termFields(t));
            ot.add(obj("l", lng(t.get("mID"))));
        }
        for (Map<String, Object> g : list(f.get("ug"))) {
            Long subject = subjectRef(g.get("mSubject"), user.classId);
            Long term = termRef(g.get("mTerm"), newTerms, user);
            if (subject == null || term == null) continue; // not resolvable yet: the client retries
            long id = mNextId++;
            Map<String, Object> row = obj("_user", user.id, "id", id);
            update(row, gradeFields(g, subject, term));
            mGrades.put(id, row);
            ug.add(obj("l", lng(g.get("mID")), "s", id));
        }
        for (Map<String, Object> g : list(f.get("og"))) {
            Map<String, Object> row = mGrades.get(lng(g.get("mServerID")));
            if (row != null && row.get("_user").equals(user.id)) {
                Long subject = subjectRef(g.get("mSubject"), user.classId);
                Long term = termRef(g.get("mTerm"), newTerms, user);
                update(row, gradeFields(g, subject != null ? subject : (Long) row.get("subject_id"),
                        term != null ? term : (Long) row.get("term_id")));
            }
            og.add(obj("l", lng(g.get("mID"))));
        }
    }

    /* No term: a current grade (0). Otherwise the term's server id, or the one it got in this request. */
    private Long termRef(Object term, Map<Long, Long> newTerms, User user) {
        if (!(term instanceof Map)) return 0L;
        long serverId = lng(((Map<?, ?>) term).get("mServerID"));
        if (serverId == 0) return newTerms.get(lng(((Map<?, ?>) term).get("mID")));
        Map<String, Object> row = mTerms.get(serverId);
        return row != null && row.get("_user").equals(user.id) ? serverId : null;
    }

    private Map<String, Object> termFields(Map<String, Object> t) {
        return obj("termname", str(t.get("mName")), "archivedate", lng(t.get("mIntCreation")), "deleted", bool(t.get("mDeleted")));
    }

    private Map<String, Object> gradeFields(Map<String, Object> g, Long subject, Long term) {
        return obj("subject_id", subject, "term_id", term, "testdate", lng(g.get("mIntDate")),
                "creationdate", lng(g.get("mIntCreated")), "grade", g.get("mGrade") instanceof Number ? ((Number) g.get("mGrade")).doubleValue() : 0.0,
                "type", lng(g.get("mType")), "deleted", bool(g.get("mDeleted")));
    }

    private void gradesDownload(User user, Map<String, String> f, Map<String, Object> out) {
        List<Object> terms = new ArrayList<>(), grades = new ArrayList<>();
        out.put("t", terms);
        out.put("g", grades);
        if (user == null) {
            fail(out, 1, "utente non autenticato");
            return;
        }
        long since = formLong(f, "t");
        terms.addAll(changed(mTerms, "_user", user.id, since));
        grades.addAll(changed(mGrades, "_user", user.id, since));
    }

    //--------------------------------------------------------------------------------
    // COMMENTS

    private Map<String, Object> homeworkOf(User user, long homeworkId, Map<String, Object> out) {
        if (!inClass(user, out)) return null;
        Map<String, Object> row = mHomeworks.get(homeworkId);
        if (row == null || !row.get("_class").equals(user.classId)) {
            fail(out, 2, "compito non trovato");
            return null;
        }
        return row;
    }

    private void commentsDownload(User user, Map<String, String> f, Map<String, Object> out) {
        List<Object> rows = new ArrayList<>();
        out.put("c", rows);
        Map<String, Object> homework = homeworkOf(user, formLong(f, "i"), out);
        if (homework != null)
            rows.addAll(changed(mComments, "_homework", homework.get("id"), formLong(f, "ls") + 1));
    }

    private void commentPost(User user, Map<String, String> f, Map<String, Object> out) {
        Map<String, Object> homework = homeworkOf(user, formLong(f, "hi"), out);
        if (homework == null) return;
        long id = mNextId++;
        Map<String, Object> row = obj("_homework", homework.get("id"), "_author", user.id, "id", id,
                "content", str(f.get("c")), "author", user.username, "creation", now(), "lastedit", now(), "deleted", 0L);
        mComments.put(id, row);
        out.put("c", visible(row));
    }

    private void commentEdit(User user, Map<String, String> f, Map<String, Object> out) {
        Map<String, Object> row = mComments.get(formLong(f, "ci"));
        if (row == null || homeworkOf(user, (Long) row.get("_homework"), out) == null || !row.get("_author").equals(user.id)) {
            if (out.get("success").equals(true)) fail(out, 3, "commento non trovato o di un altro utente");
            return;
        }
        row.put("content", str(f.get("c")));
        row.put("deleted", "true".equals(f.get("d")) ? 1L : 0L);
        row.put("lastedit", now());
        out.put("t", row.get("lastedit"));
    }

    //--------------------------------------------------------------------------------
    // OLD VERSION: POST /eDiario/*.php, for the old top-level screens.
    // Plain-text replies, no token: the class is named by its code. Classes are the same SchoolClass
    // rows (one join code for both versions) and their log is the same activity log; the old
    // subjects, timetable and tasks are kept apart, in OldClass, in the old formats.

    private static class OldClass {
        String schoolType = "";
        /** "Name:colourResourceName|..." as addSubjects.php sends it. */
        String subjects = "";
        /** Per day 0..5: "Subject|Subject|Empty|..." as addSchedule.php sends it. */
        String[] schedule = {"", "", "", "", "", ""};
        Map<Long, Map<String, Object>> tasks = new LinkedHashMap<>();
        List<Long> deletedTasks = new ArrayList<>();
    }

    private final Map<Long, OldClass> mOldClasses = new HashMap<>();

    private void handleOld(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        try {
            Map<String, String> form = parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            synchronized (this) {
                reply = "POST".equals(exchange.getRequestMethod())
                        ? dispatchOld(exchange.getRequestURI().getPath().substring("/eDiario/".length()), form) : null;
            }
            if (reply == null) {
                status = 404;
                reply = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            reply = "";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream os = exchange.getResponseBody();
        os.write(bytes);
        os.close();
    }

    /** The reply body, or null for an unknown endpoint. */
    private String dispatchOld(String api, Map<String, String> f) {
        if (api.equals("classRegistration.php")) return oldClassRegistration(f);
        SchoolClass c = classByToken(f.containsKey("classId") ? f.get("classId") : f.get("class_token"));
        OldClass o = c == null ? null : oldClass(c);
        String user = str(f.get("username"));
        switch (api) {
            case "classAdd.php":
                if (c == null) return "{}";
                log(c.id, "%s è entrato nella classe", "%s joined the class", user);
                return Json.write(obj("token", c.token, "name", c.name, "schoolType", o.schoolType,
                        "schoolName", c.school, "city", c.city));
            case "getTasks.php": {
                // Tasks from the start of the day timeOffset days ago on. The client drops the first and
                // the last character of the body (a PHP server's byte-order mark and trailing newline).
                List<Object> tasks = new ArrayList<>();
                long from = (System.currentTimeMillis() / 86400000L - formLong(f, "timeOffset")) * 86400000L;
                if (o != null)
                    for (Map<String, Object> t : o.tasks.values())
                        if ((Long) t.get("data") >= from) tasks.add(t);
                return "\uFEFF" + Json.write(tasks);
            }
            case "getSchedule.php": {
                int day = (int) formLong(f, "dayId");
                return o == null || day < 0 || day > 5 ? "" : o.schedule[day];
            }
            case "addSchedule.php": {
                int day = (int) formLong(f, "dayId");
                if (o == null || day < 0 || day > 5) return "error";
                o.schedule[day] = str(f.get("timeschedule"));
                log(c.id, "%s ha modificato l'orario", "%s edited the timetable", user);
                return "success";
            }
            case "addSubjects.php":
                if (o == null) return "error";
                // "0" is what the client sends when it has no subjects
                o.subjects = "0".equals(f.get("subjects")) ? "" : str(f.get("subjects"));
                return "success";
            case "getSubjects.php":
                return o == null ? "" : o.subjects;
            case "updateSubject.php":
            case "updateSubjectInTasks.php": {
                if (o == null) return "error";
                String oldName = str(f.get("old_name")), newName = str(f.get("sub_name"));
                if (api.equals("updateSubject.php")) {
                    StringBuilder sb = new StringBuilder();
                    for (String entry : o.subjects.split("\\|"))
                        if (!entry.isEmpty())
                            sb.append(entry.split(":")[0].equals(oldName) ? newName + ":" + str(f.get("sub_color")) : entry).append('|');
                    o.subjects = sb.toString();
                } else {
                    for (Map<String, Object> t : o.tasks.values())
                        if (oldName.equals(t.get("materia"))) t.put("materia", newName);
                }
                return "success";
            }
            case "addTask.php": {
                if (o == null) return "";
                long id = mNextId++;
                Map<String, Object> t = obj("taskId", id);
                t.putAll(oldTaskFields(f));
                o.tasks.put(id, t);
                log(c.id, "%s ha aggiunto un compito di %s", "%s added a task of %s", user, t.get("materia"));
                return Long.toString(id);
            }
            case "editTask.php": {
                Map<String, Object> t = o == null ? null : o.tasks.get(formLong(f, "server_id"));
                if (t == null) return "error";
                t.putAll(oldTaskFields(f));
                log(c.id, "%s ha modificato un compito di %s", "%s edited a task of %s", user, t.get("materia"));
                return "success";
            }
            case "deleteTask.php": {
                if (o == null) return "error";
                Map<String, Object> t = o.tasks.remove(formLong(f, "serverId"));
                if (t != null) {
                    o.deletedTasks.add((Long) t.get("taskId"));
                    log(c.id, "%s ha eliminato un compito di %s", "%s deleted a task of %s", user, t.get("materia"));
                }
                return "success";
            }
            case "getToDeleteTasks.php": {
                StringBuilder sb = new StringBuilder();
                if (o != null)
                    for (Long id : o.deletedTasks) sb.append(id).append(' ');
                return sb.toString().trim();
            }
            case "getAct.php": {
                // the class log, newest first, as "message|message|..."
                StringBuilder sb = new StringBuilder();
                if (c != null) {
                    List<Map<String, Object>> log = sorted(mActivities.values(), "timestamp");
                    Collections.reverse(log);
                    for (Map<String, Object> a : log)
                        if (a.get("_class").equals(c.id)) sb.append(a.get("_it")).append('|');
                }
                return sb.toString();
            }
            default:
                return null;
        }
    }

    /** A 5-character body is the new class code; "ERROR2" means a field is missing. */
    private String oldClassRegistration(Map<String, String> f) {
        for (String key : new String[]{"className", "schoolLocation", "schoolType", "schoolName", "username"})
            if (str(f.get(key)).trim().isEmpty()) return "ERROR2";
        SchoolClass c = new SchoolClass();
        c.id = mNextId++;
        c.token = newClassToken();
        c.name = f.get("className").trim();
        c.school = f.get("schoolName");
        c.city = f.get("schoolLocation");
        mClasses.put(c.id, c);
        oldClass(c).schoolType = f.get("schoolType");
        log(c.id, "%s ha creato la classe %s", "%s created the class %s", f.get("username"), c.name);
        return c.token;
    }

    private OldClass oldClass(SchoolClass c) {
        OldClass o = mOldClasses.get(c.id);
        if (o == null) mOldClasses.put(c.id, o = new OldClass());
        return o;
    }

    private static Map<String, Object> oldTaskFields(Map<String, String> f) {
        return obj("materia", str(f.get("materia")), "data", formLong(f, "data"), "dettagli", str(f.get("dettagli")),
                "tipologia", formLong(f, "tipologia"));
    }

    //--------------------------------------------------------------------------------
    // HELPERS

    /* Copies the fields into the row; when any differs, lastedit becomes now. Returns whether any did. */
    private static boolean update(Map<String, Object> row, Map<String, Object> fields) {
        boolean changed = !row.containsKey("lastedit");
        for (Map.Entry<String, Object> e : fields.entrySet())
            changed |= !e.getValue().equals(row.put(e.getKey(), e.getValue()));
        if (changed) row.put("lastedit", now());
        return changed;
    }

    /* Rows of the scope with lastedit >= since, deleted ones included, oldest first. */
    private static List<Map<String, Object>> changed(Map<Long, Map<String, Object>> table, String scopeKey, Object scope, long since) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> row : table.values())
            if (row.get(scopeKey).equals(scope) && (Long) row.get("lastedit") >= since)
                result.add(visible(row));
        return sorted(result, "lastedit");
    }

    private static List<Map<String, Object>> sorted(java.util.Collection<Map<String, Object>> rows, final String key) {
        List<Map<String, Object>> result = new ArrayList<>(rows);
        Collections.sort(result, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                int c = Long.compare((Long) a.get(key), (Long) b.get(key));
                return c != 0 ? c : Long.compare((Long) a.get("id"), (Long) b.get("id"));
            }
        });
        return result;
    }

    /* The row without its server-only ("_") keys. */
    private static Map<String, Object> visible(Map<String, Object> row) {
        Map<String, Object> copy = new LinkedHashMap<>(row);
        for (Iterator<String> it = copy.keySet().iterator(); it.hasNext(); )
            if (it.next().startsWith("_")) it.remove();
        return copy;
    }

    private static void fail(Map<String, Object> out, int code, String description) {
        out.put("success", false);
        out.put("code", code);
        out.put("description", description);
    }

    private String decrypt(String base64) {
        if (base64 == null || base64.isEmpty()) return null;
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, mPrivateKey);
            return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private String randomHex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) sb.append(String.format("%02x", mRandom.nextInt(256)));
        return sb.toString();
    }

    private static boolean hasEmoji(String s) {
        for (int i = 0; i < s.length(); i++)
            if (Character.isSurrogate(s.charAt(i))) return true;
        return false;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000 + sClockOffset;
    }

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object v = keysAndValues[i + 1];
            m.put((String) keysAndValues[i], v instanceof Integer ? Long.valueOf((Integer) v) : v);
        }
        return m;
    }

    /* A Gson list sent in a form field; anything else reads as empty. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(String json) {
        List<Map<String, Object>> result = new ArrayList<>();
        try {
            Object parsed = Json.read(str(json).isEmpty() ? "[]" : json);
            if (parsed instanceof List)
                for (Object o : (List<Object>) parsed)
                    if (o instanceof Map) result.add((Map<String, Object>) o);
        } catch (RuntimeException e) {
            // a malformed list is treated as empty
        }
        return result;
    }

    private static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    private static long lng(Object o) {
        if (o instanceof Number) return ((Number) o).longValue();
        try {
            return (long) Double.parseDouble(str(o).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static long bool(Object o) {
        return Boolean.TRUE.equals(o) || "true".equals(o) || (o instanceof Number && ((Number) o).longValue() != 0) ? 1L : 0L;
    }

    private static long formLong(Map<String, String> f, String key) {
        return lng(f.get(key));
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    //--------------------------------------------------------------------------------
    // JSON: objects are LinkedHashMaps, arrays Lists, numbers Long or Double

    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object read(String text) {
            Json p = new Json(text);
            Object v = p.value();
            p.skip();
            if (p.i != text.length()) throw p.error();
            return v;
        }

        private Object value() {
            skip();
            if (i >= s.length()) throw error();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                skip();
                if (peek('}')) return m;
                do {
                    skip();
                    String key = string();
                    skip();
                    expect(':');
                    m.put(key, value());
                    skip();
                } while (peek(','));
                expect('}');
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                skip();
                if (peek(']')) return l;
                do {
                    l.add(value());
                    skip();
                } while (peek(','));
                expect(']');
                return l;
            }
            if (c == '"') return string();
            if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
            if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String number = s.substring(start, i);
            if (number.isEmpty()) throw error();
            if (number.matches("-?\\d+")) return Long.parseLong(number);
            return Double.parseDouble(number);
        }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                if (i >= s.length()) throw error();
                char c = s.charAt(i++);
                if (c == '"') return sb.toString();
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: sb.append(e);
                }
            }
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private boolean peek(char c) {
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!peek(c)) throw error();
        }

        private IllegalArgumentException error() {
            return new IllegalArgumentException("Bad JSON at " + i);
        }

        static String write(Object v) {
            StringBuilder sb = new StringBuilder();
            write(v, sb);
            return sb.toString();
        }

        private static void write(Object v, StringBuilder sb) {
            if (v instanceof Map) {
                sb.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    sb.append(sep);
                    write(String.valueOf(e.getKey()), sb);
                    sb.append(':');
                    write(e.getValue(), sb);
                    sep = ",";
                }
                sb.append('}');
            } else if (v instanceof List) {
                sb.append('[');
                String sep = "";
                for (Object o : (List<?>) v) {
                    sb.append(sep);
                    write(o, sb);
                    sep = ",";
                }
                sb.append(']');
            } else if (v instanceof String) {
                sb.append('"');
                for (char c : ((String) v).toCharArray()) {
                    if (c == '"' || c == '\\') sb.append('\\').append(c);
                    else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
                }
                sb.append('"');
            } else {
                sb.append(v); // numbers, booleans, null
            }
        }
    }
}
