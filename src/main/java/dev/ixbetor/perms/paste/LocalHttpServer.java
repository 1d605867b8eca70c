/*
 * Serves the permission editor over the JDK's built-in HTTP server. start() binds two contexts and
 * a single daemon worker, and stop() tears both down. Each handler first answers CORS preflights
 * and then checks the token. /snapshot serializes the engine's current capture as JSON, while
 * /apply reads a size-capped body, wraps it in gzip and base64url, and hands it to
 * PasteManager.apply. Every reply goes through respond(), which writes a JSON body and closes the
 * exchange.
 */
package dev.ixbetor.perms.paste;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dev.ixbetor.perms.core.PermissionEngine;
import dev.ixbetor.perms.settings.IxbetorConfig;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Локальный HTTP-эндпоинт для внешнего редактора. Слушает настроенный
 * bind-адрес и защищён токеном.
 *
 *   /snapshot   — текущие данные для редактора
 *   POST /apply — принять snapshot (тело — JSON)
 *
 * Токен передаётся в заголовке X-Ixbetor-Token или параметром token=
 * и сравнивается за постоянное время. CORS открыт — защиту обеспечивает токен.
 */
public final class LocalHttpServer {

    private static final Logger LOG = LoggerFactory.getLogger("IxbetorPerms");
    private static final Gson GSON = new GsonBuilder().create();

    private final PasteManager pasteManager;
    /**
     * Null while the endpoint is not running. start() leaves it null when HTTP is disabled or
     * binding fails, which turns stop() into a no-op.
     */
    private HttpServer server;

    public LocalHttpServer(PasteManager pasteManager) {
        this.pasteManager = pasteManager;
    }

    public void start(IxbetorConfig config) {
        if (!config.http.enabled) return;
        try {
            // A backlog of 0 lets the system pick its default queue length.
            server = HttpServer.create(
                    new InetSocketAddress(config.http.bind, config.http.port), 0);
            server.createContext("/snapshot", this::handleSnapshot);
            server.createContext("/apply", this::handleApply);
            // With one worker thread, requests through this endpoint are handled one at a time.
            // The daemon flag keeps the thread from holding the JVM open.
            server.setExecutor(Executors
                    .newSingleThreadExecutor(r -> {
                        Thread t = new Thread(r, "IxbetorPerms-HTTP");
                        t.setDaemon(true);
                        return t;
                    }));
            server.start();
            LOG.info("[IxbetorPerms] Локальный эндпоинт редактора: http://{}:{} (токен в config.json)",
                    config.http.bind, config.http.port);
        } catch (Throwable e) {
            LOG.error("[IxbetorPerms] Не удалось поднять локальный HTTP-эндпоинт", e);
            server = null;
        }
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            // The executor made in start() ends with the server, so no idle thread is left behind.
            if (server.getExecutor() instanceof ExecutorService pool) pool.shutdown();
            server = null;
        }
    }

    private void handleSnapshot(HttpExchange exchange) throws IOException {
        // CORS runs before the token check because a browser preflight OPTIONS request carries no
        // X-Ixbetor-Token header; it gets 204 without a token.
        if (cors(exchange)) return;
        if (!authorized(exchange)) {
            respond(exchange, 401, "{\"error\":\"bad token\"}");
            return;
        }
        // Uses the same Gson defaults that PasteManager uses to read snapshots back in.
        String json = GSON.toJson(PermissionEngine.get().capture(true));
        respond(exchange, 200, json);
    }

    private void handleApply(HttpExchange exchange) throws IOException {
        if (cors(exchange)) return;
        if (!authorized(exchange)) {
            respond(exchange, 401, "{\"error\":\"bad token\"}");
            return;
        }
        // The method is checked after auth, so an unauthenticated GET still gets 401 rather than
        // 405.
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            respond(exchange, 405, "{\"error\":\"use POST\"}");
            return;
        }
        IxbetorConfig config = PermissionEngine.get().config();
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            // Reading at most one byte past the limit is enough to spot an oversized body without
            // buffering all of it. With a limit of 1000, a 5000-byte body yields 1001 bytes and
            // gets 413, while a body of exactly 1000 bytes passes.
            body = in.readNBytes(config.paste.maxPayloadBytes + 1);
        }
        if (body.length > config.paste.maxPayloadBytes) {
            respond(exchange, 413, "{\"error\":\"payload too large\"}");
            return;
        }
        String json = new String(body, StandardCharsets.UTF_8);
        // Упаковываем JSON в тот же формат, что ждёт apply()
        PasteManager.ApplyResult result;
        try {
            // Passing -1 skips the checksum, because decodePayload compares only when the expected
            // value is non-negative. The remote address in the actor name ends up in the audit
            // entry.
            String base64 = PayloadCodec.encodeBase64Url(PayloadCodec.gzip(json));
            result = pasteManager.apply(base64, -1L, "http@" + exchange.getRemoteAddress());
        } catch (Exception e) {
            // String.valueOf turns a null message into the text "null", and toJson escapes it into
            // a valid JSON string literal.
            respond(exchange, 400, "{\"error\":" + GSON.toJson(String.valueOf(e.getMessage())) + "}");
            return;
        }
        // A snapshot the manager rejects (failed decode, parse, validation or apply) also maps to
        // 400 and carries the manager's message.
        respond(exchange, result.ok() ? 200 : 400,
                "{\"ok\":" + result.ok() + ",\"message\":" + GSON.toJson(result.message()) + "}");
    }

    private boolean authorized(HttpExchange exchange) {
        IxbetorConfig config = PermissionEngine.get().config();
        String header = exchange.getRequestHeaders().getFirst("X-Ixbetor-Token");
        if (header == null) {
            // The query fallback takes only the first token= pair and uses its value exactly as
            // getQuery returns it.
            String query = exchange.getRequestURI().getQuery();
            if (query != null) {
                for (String part : query.split("&")) {
                    if (part.startsWith("token=")) {
                        header = part.substring("token=".length());
                        break;
                    }
                }
            }
        }
        // A missing token, or one of a different byte length, never matches.
        return header != null && MessageDigest.isEqual(
                header.getBytes(StandardCharsets.UTF_8),
                config.http.token.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns true when it has already answered the request, which tells the handler to stop. The
     * three Allow headers are added to every response, not only to preflights.
     */
    private boolean cors(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().add("Access-Control-Allow-Origin", "*");
        exchange.getResponseHeaders().add("Access-Control-Allow-Headers", "X-Ixbetor-Token, Content-Type");
        exchange.getResponseHeaders().add("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
        if ("OPTIONS".equalsIgnoreCase(exchange.getRequestMethod())) {
            // A length of -1 sends no body at all, which is the expected reply to a preflight.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            return true;
        }
        return false;
    }

    private static void respond(HttpExchange exchange, int code, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        // Headers have to be added before sendResponseHeaders, because that call sends them.
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        // Content-Length is the UTF-8 byte count, not the character count. close() then ends the
        // exchange, freeing the worker for the next request.
        exchange.sendResponseHeaders(code, data.length);
        exchange.getResponseBody().write(data);
        exchange.close();
    }
}
