// Stand-in for the app's backend (com.fenratix.circleback), for tests only: NOT the real service.
// Written from the app's own callers (src/main/java/com/fenratix/circleback/request/...);
// see stubs/backend/README.md.
package backend;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Clock;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A small in-memory HTTP server that answers the app's backend calls, so the app's real request
 * code can run against it. Binds 127.0.0.1 only.
 *
 * <pre>
 *   BackendServer server = BackendServer.start(0);   // 0 = any free port
 *   String base = server.url();                       // http://127.0.0.1:PORT
 *   ...
 *   server.stop();
 * </pre>
 *
 * Feature areas are {@link ApiModule}s listed in {@link #modules()}; they share one {@link Store}.
 * Test-only calls live under {@code /__} (see {@link SeedApi}).
 */
public final class BackendServer {

    /**
     * The app's hard-coded base URLs and where each lives on this server. A test that rewrites the
     * app's URLs uses {@link #rewrite(String)} (or {@link #baseUrlFor(String)}).
     * {@code nab.fenratix.com} gets its own prefix because its {@code POST /contacts} would
     * otherwise clash with the main backend's.
     */
    public static final Map<String, String> APP_BASES;

    static {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("https://mobilebackend-api.example", "");
        m.put("https://api.backend.example", "");
        m.put("https://nab.fenratix.com", "/nab");
        APP_BASES = Collections.unmodifiableMap(m);
    }

    private final HttpServer http;
    private final ExecutorService executor;
    private final Store store;
    private final Router router;

    private BackendServer(HttpServer http, ExecutorService executor, Store store, Router router) {
        this.http = http;
        this.executor = executor;
        this.store = store;
        this.router = router;
    }

    /** The feature areas, in registration order. */
    static List<ApiModule> modules() {
        return Arrays.asList(
                new AccountApi(),
                new GroupsApi(),
                new SsoApi(),
                new ContactsApi(), new SuggestionsApi(), new SignaturesApi()
        );
    }

    /** Starts a server on 127.0.0.1:{@code port} (0 = a free port) with empty state. */
    public static BackendServer start(int port) throws IOException {
        Store store = new Store();
        Router router = new Router(store);
        SeedApi seeds = new SeedApi();
        seeds.register(router, seeds, store);
        for (ApiModule m : modules()) {
            m.register(router, seeds, store);
        }

        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        AtomicInteger n = new AtomicInteger();
        ExecutorService executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "backend-stand-in-" + n.incrementAndGet());
            t.setDaemon(true); // a test that forgets stop() does not keep the JVM alive
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", router);
        http.start();
        return new BackendServer(http, executor, store, router);
    }

    /** {@code http://127.0.0.1:PORT}, with no trailing slash. */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /**
     * The local base for one of the app's base URLs ({@link #APP_BASES}), e.g.
     * {@code baseUrlFor("https://mobilebackend-api.example")} gives {@link #url()}; null when the
     * base is not the app's backend.
     */
    public String baseUrlFor(String appBaseUrl) {
        String prefix = APP_BASES.get(stripSlash(appBaseUrl));
        return prefix == null ? null : url() + prefix;
    }

    /** An app URL with its backend base swapped for this server's; any other URL unchanged. */
    public String rewrite(String appUrl) {
        if (appUrl == null) {
            return null;
        }
        for (Map.Entry<String, String> e : APP_BASES.entrySet()) {
            String base = e.getKey();
            if (appUrl.equals(base) || appUrl.startsWith(base + "/") || appUrl.startsWith(base + "?")) {
                return url() + e.getValue() + appUrl.substring(base.length());
            }
        }
        return appUrl;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The shared state, for tests that set up or inspect data directly. */
    public Store store() {
        return store;
    }

    /** Prints one line per request to stderr (on) or nothing (off, the default for tests). */
    public BackendServer logRequests(boolean on) {
        router.log(on ? System.err : null);
        return this;
    }

    // ---------------------------------------------------------------- test conveniences

    /**
     * The code of the last verification mail sent to this address by {@code POST
     * /getVerificationCode} (the real service emails it), or null if none was sent.
     */
    public String lastVerificationCode(String email) {
        return store.lastVerificationCode(email);
    }

    /** Creates a ready (migrated) account, as if signed up through the app. */
    public Store.UserAccount createUser(String email, String password) {
        Store.UserAccount u = store.createUser(email, password);
        if (u == null) {
            throw new IllegalStateException("account exists: " + email);
        }
        return u;
    }

    /** Creates an account of the older user system: not migrated and without a usable password. */
    public Store.UserAccount createLegacyUser(String email) {
        Store.UserAccount u = createUser(email, null);
        synchronized (store) {
            u.migrated = false;
        }
        return u;
    }

    /** Makes a token expire now (it still works for {@code POST /users/resume}). */
    public void expireToken(String tokenValue) {
        synchronized (store) {
            Store.Token t = store.findToken(tokenValue);
            if (t == null) {
                throw new IllegalArgumentException("unknown token");
            }
            t.expiresOn = store.now();
        }
    }

    /**
     * Plays Google's account chooser for the app's Google sign-in: given the authorization request
     * URL the app opened in the browser and the account the user picks, returns the redirect
     * ({@code redirect_uri?code=...&state=...}) Google sends the browser to. The code is exchanged
     * at {@code POST /__google/token} (the app's cb.google.token.url).
     */
    public String googleSignIn(String authorizationRequestUrl, String email) {
        synchronized (store) {
            return SsoApi.googleAuthorize(store, authorizationRequestUrl, email);
        }
    }

    /** Replaces the server clock. */
    public void setClock(Clock clock) {
        store.setClock(clock);
    }

    private static String stripSlash(String s) {
        return s != null && s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    /** Runs the server until killed: {@code java backend.BackendServer [port]} (default 8080). */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        BackendServer server = start(port).logRequests(true);
        CountDownLatch done = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.stop();
            done.countDown();
        }));
        System.out.println("Backend stand-in (not the real service) listening on " + server.url());
        System.out.flush();
        done.await();
    }
}
