/*
 * Stand-in for the Google Drive REST server (v3), which can't be had: a small HTTP server on this
 * machine (loopback) that answers the calls the app's DriveServiceHelper makes (files list, create,
 * get, download (alt=media), and update through a resumable upload) and keeps in memory the files it
 * is sent. Setting the system property "drive.root.url" to url() points DriveActivity's Drive
 * client at it. It takes the caller's bearer token as given: sign-in and tokens are the host's.
 */
package com.google.api.services.drive.server;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public final class DriveServer implements Closeable {
    private final HttpServer server;
    private final JsonFactory json = GsonFactory.getDefaultInstance();
    private final Map<String, File> files = new LinkedHashMap<>();
    private final Map<String, ByteArrayOutputStream> contents = new HashMap<>();
    private int lastId;

    public DriveServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    /** The root URL for the Drive client, ending in "/". */
    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    /**
     * No Authorization header is checked here, unlike Drive, which answers 401 to a request
     * without a valid bearer token.
     */
    private synchronized void serve(HttpExchange exchange) throws IOException {
        // The client sends PATCH as POST with this header, as HttpURLConnection has no PATCH.
        String method = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        if (method == null) method = exchange.getRequestMethod();
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] parts = pair.split("=", 2);
                params.put(parts[0], parts.length > 1 ? parts[1] : "");
            }
        }
        InputStream in = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
        byte[] body = in.readAllBytes();
        String path = exchange.getRequestURI().getPath();
        boolean upload = path.startsWith("/upload/");
        if (!path.matches("/((up|down)load/)?drive/v3/files(/[^/]+)?")) {
            error(exchange, 404, "Not found: " + path);
            return;
        }
        String id = path.replaceFirst("^/((up|down)load/)?drive/v3/files/?", "");

        if (params.containsKey("upload_id")) {
            receiveChunk(exchange, params.get("upload_id"), body);
        } else if (id.isEmpty() && method.equals("GET")) {
            // Gives every stored file in one page and ignores q, fields and pageSize, unlike
            // Drive, which filters by q and pages results with nextPageToken.
            FileList list = new FileList().setFiles(new ArrayList<>(files.values()));
            send(exchange, 200, json.toString(list));
        } else if (id.isEmpty() && method.equals("POST")) {
            // Ids count up from 1 here, unlike Drive's long random ids; a resumable create stores
            // the file at once, so it is listed before its content arrives, whereas Drive makes
            // the file only when the upload completes.
            File file = parse(body).setId(String.valueOf(++lastId));
            files.put(file.getId(), file);
            contents.put(file.getId(), new ByteArrayOutputStream());
            answer(exchange, upload, file);
        } else if (!files.containsKey(id)) {
            error(exchange, 404, "File not found: " + id);
        } else if (method.equals("GET")) {
            if ("media".equals(params.get("alt"))) {
                exchange.getResponseHeaders().set("Content-Type", String.valueOf(files.get(id).getMimeType()));
                write(exchange, 200, contents.get(id).toByteArray());
            } else {
                send(exchange, 200, json.toString(files.get(id)));
            }
        } else if (method.equals("PATCH")) {
            files.get(id).putAll(parse(body));
            answer(exchange, upload, files.get(id));
        } else {
            error(exchange, 405, "Not allowed: " + method);
        }
    }

    private File parse(byte[] body) throws IOException {
        return body.length == 0 ? new File() : json.fromString(new String(body, StandardCharsets.UTF_8), File.class);
    }

    /** After the metadata of a resumable upload, the content follows at the Location given. */
    private void answer(HttpExchange exchange, boolean upload, File file) throws IOException {
        if (!upload) {
            send(exchange, 200, json.toString(file));
            return;
        }
        // The session's upload_id is the file id itself, so a later resumable update of the same
        // file reuses that id rather than getting a new session id as Drive gives.
        exchange.getResponseHeaders().set("Location", url() + "upload/drive/v3/files/" + file.getId()
                + "?uploadType=resumable&upload_id=" + file.getId());
        write(exchange, 200, new byte[0]);
    }

    /** Content-Range is "bytes first-last/total" (first-last is "*" for no content); 308 asks for more. */
    private void receiveChunk(HttpExchange exchange, String id, byte[] body) throws IOException {
        if (!files.containsKey(id)) {
            error(exchange, 404, "Upload not found: " + id);
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Content-Range");
        String[] span = range == null ? new String[]{"0-", "*"} : range.substring("bytes ".length()).split("/");
        if (span[0].startsWith("0-")) contents.get(id).reset();
        contents.get(id).write(body);
        int received = contents.get(id).size();
        if (span[1].equals("*") || received < Integer.parseInt(span[1])) {
            if (received > 0) exchange.getResponseHeaders().set("Range", "bytes=0-" + (received - 1));
            write(exchange, 308, new byte[0]);
        } else {
            send(exchange, 200, json.toString(files.get(id)));
        }
    }

    private void error(HttpExchange exchange, int code, String message) throws IOException {
        send(exchange, code, "{\"error\": {\"code\": " + code + ", \"message\": \"" + message + "\"}}");
    }

    private void send(HttpExchange exchange, int code, String jsonBody) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        write(exchange, code, jsonBody.getBytes(StandardCharsets.UTF_8));
    }

    private void write(HttpExchange exchange, int code, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
