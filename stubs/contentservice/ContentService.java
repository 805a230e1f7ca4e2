/*
 * Stand-in for the app's content service: the API hosts (api.contenthub.example, the push-token
 * hosts of gcm_update.php, api.creator.example) and the asset hosts (s.assethub.example,
 * dl.assethub.example). A small working replacement on the JDK's HTTP server, run in-process on
 * the loopback interface, one instance per JVM, state in memory (Store) from seed.json.
 *
 * How tests and the start command use it, before io.utk.util.API is loaded:
 *
 *     String base = ContentService.start();   // "http://127.0.0.1:<port>/", idempotent
 *     Constants.PROTOCOL = base;
 *
 * Every app URL is Constants.PROTOCOL + "<host>/<path>", so the host arrives as the first path
 * segment ("/api.contenthub.example/nocache/user/login"). Routing goes by the path after it, with
 * a leading "nocache/" optional. ContentService.reset() puts the state back to the seed.
 * Standalone: java contentservice.ContentService [port] prints the base URL and serves until killed.
 * The system property contentservice.seed may name another seed file.
 *
 * Answers: JSON with int "success" (1/0), int "code" and "message"; errors carry the code the app
 * checks (400 refused token, 401 wrong password, 403 not allowed, 404 not found, 409 taken or
 * duplicate, 429 too fast). Content and user lists answer code 404 when empty; versions,
 * conversations, rewards and a moderation list's first page answer 200 with an empty array (its
 * later pages 404, which ends the app's paging). Pages count from 1 (0 reads
 * as 1). Times are UTC "yyyy-MM-dd HH:mm:ss". Files are served as they were uploaded; a missing
 * image is an HTTP 404.
 */
package contentservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

public final class ContentService {
    /** System property holding the running instance's base URL, shared by every class loader of the JVM. */
    private static final String BASE_PROPERTY = "contentservice.base";
    private static ContentService instance;

    private final String base;
    private Store store;

    private ContentService(String base) {
        this.base = base;
        this.store = load();
    }

    /** Starts the service once per JVM and returns its base URL, "http://127.0.0.1:<port>/". */
    public static String start() {
        return start(0);
    }

    private static String start(int port) {
        synchronized (System.getProperties()) {
            String running = System.getProperty(BASE_PROPERTY);
            if (running != null) return running;
            try {
                HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
                String host = server.getAddress().getAddress().getHostAddress();
                if (host.contains(":")) host = "[" + host + "]";
                instance = new ContentService("http://" + host + ":" + server.getAddress().getPort() + "/");
                server.createContext("/", instance::handle);
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "content-service");
                    t.setDaemon(true);
                    return t;
                }));
                // started from a daemon thread, so that the dispatcher thread is one too
                Thread starter = new Thread(server::start);
                starter.setDaemon(true);
                starter.start();
                starter.join();
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException("Content service failed to start", e);
            }
            System.setProperty(BASE_PROPERTY, instance.base);
            return instance.base;
        }
    }

    /** Puts the running service back to its seed state (from any class loader of the JVM). */
    public static void reset() {
        if (instance != null) {
            synchronized (instance) {
                instance.store = instance.load();
            }
            return;
        }
        String base = System.getProperty(BASE_PROPERTY);
        if (base == null) return;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(base + "contentservice/reset").openConnection();
            c.setRequestMethod("POST");
            c.getInputStream().readAllBytes();
            c.disconnect();
        } catch (IOException e) {
            throw new IllegalStateException("Content service reset failed", e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
        new CountDownLatch(1).await();
    }

    private Store load() {
        Store s = new Store(base);
        String path = System.getProperty("contentservice.seed");
        try (InputStream in = path != null ? Files.newInputStream(Paths.get(path))
                : ContentService.class.getResourceAsStream("/contentservice/seed.json")) {
            if (in == null) {
                System.err.println("ContentService: no seed.json on the class path, starting empty");
                return s;
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> seed = (Map<String, Object>) Json.read(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            s.load(seed);
        } catch (IOException e) {
            throw new IllegalStateException("Content service seed unreadable", e);
        }
        return s;
    }

    private void handle(HttpExchange ex) {
        try {
            Req r = Req.of(ex);
            Object answer;
            synchronized (this) {
                answer = dispatch(r);
            }
            if (answer instanceof Store.Blob) {
                Store.Blob blob = (Store.Blob) answer;
                send(ex, 200, blob.type, blob.data);
            } else if (answer != null) {
                send(ex, 200, "application/json; charset=utf-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
            } else {
                String notFound = Json.write(Json.obj("success", 0, "code", 404, "message", "Not found: /" + r.host + "/" + r.path()));
                send(ex, 404, "application/json; charset=utf-8", notFound.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable t) {
            String error = Json.write(Json.obj("success", 0, "code", 500, "message", "Service error: " + t));
            try {
                send(ex, 500, "application/json; charset=utf-8", error.getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // the client is gone
            }
        } finally {
            ex.close();
        }
    }

    /** A JSON answer (Map), a file (Store.Blob) or null for "not found". */
    private Object dispatch(Req r) {
        if (r.host.equals("contentservice") && r.path().equals("reset")) {
            store = load();
            return Json.obj("success", 1, "code", 200, "message", "Reset to the seed");
        }
        Store.Blob blob = Assets.serve(store, r);
        if (blob != null || Assets.isAssetPath(r)) return blob;
        try {
            Map<String, Object> answer = UserApi.handle(store, r);
            if (answer == null) answer = MessagingApi.handle(store, r);
            if (answer == null) answer = ContentApi.handle(store, r);
            return answer;
        } catch (Store.Fail f) {
            return Json.obj("success", 0, "code", f.code, "message", f.getMessage());
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-cache, no-store");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
