/*
 * Each request, and each part of a batch, runs through handle while holding the server's lock, so
 * the metadata, content and upload-session maps change one request at a time. A RuntimeException
 * from a handler comes back as a 500 backendError. The Authorization header is never read. Query
 * parameters other than q, alt, setModifiedDate and upload_id are ignored, among them fields,
 * maxResults and pageToken, so list returns every match in one page. Drive requires OAuth and
 * returns partial and paged results.
 */
package localdrive;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the Google Drive v2 REST service, which can't be reached here: a small HTTP server
 * on 127.0.0.1 (JDK http server) that keeps files, folders and their metadata in memory and serves
 * the calls the Drive client library makes (files list/get/insert/patch/update/touch/untrash/
 * delete, resumable upload, ranged download, parents insert/delete and batch). md5Checksum,
 * fileSize and the dates are computed. The Drive client is pointed at it through the
 * "drive.root.url" system property ({@link #getRootUrl()}).
 */
public final class LocalDriveServer {
    private static final Gson GSON = new Gson();

    private final HttpServer server;
    private final Map<String, JsonObject> files = new LinkedHashMap<>();
    private final Map<String, byte[]> contents = new HashMap<>();
    private final Map<String, JsonObject> uploads = new HashMap<>();
    private final Map<String, ByteArrayOutputStream> uploadData = new HashMap<>();

    public LocalDriveServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::exchange);
        server.start();
    }

    public String getRootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** A copy of the stored metadata of every file, trashed ones included. */
    public synchronized List<JsonObject> allFiles() {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject file : files.values()) {
            result.add(file.deepCopy());
        }
        return result;
    }

    /** The stored content of a file, or null. */
    public synchronized byte[] content(String id) {
        return contents.get(id);
    }

    private static final class Response {
        final int code;
        final String body;
        final byte[] bytes;
        final Map<String, String> headers = new LinkedHashMap<>();

        Response(int code, String body) {
            this(code, body, body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8));
        }

        Response(int code, String body, byte[] bytes) {
            this.code = code;
            this.body = body;
            this.bytes = bytes;
        }
    }

    private void exchange(HttpExchange ex) throws IOException {
        Map<String, String> headers = new HashMap<>();
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
            headers.put(h.getKey().toLowerCase(Locale.ROOT), h.getValue().get(0));
        }
        byte[] body = readAll("gzip".equals(headers.get("content-encoding"))
                ? new GZIPInputStream(ex.getRequestBody()) : ex.getRequestBody());
        Response r;
        try {
            synchronized (this) {
                r = handle(ex.getRequestMethod(), ex.getRequestURI(), headers, body);
            }
        } catch (RuntimeException e) {
            r = error(500, "backendError", String.valueOf(e));
        }
        for (Map.Entry<String, String> h : r.headers.entrySet()) {
            ex.getResponseHeaders().add(h.getKey(), h.getValue());
        }
        if (r.body != null && !r.headers.containsKey("Content-Type")) {
            ex.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        }
        ex.sendResponseHeaders(r.code, r.bytes.length == 0 ? -1 : r.bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(r.bytes);
        }
    }

    private Response handle(String method, URI uri, Map<String, String> headers, byte[] body) {
        String override = headers.get("x-http-method-override");
        if (override != null) {
            method = override;
        }
        Map<String, String> query = parseQuery(uri.getRawQuery());
        String[] p = uri.getPath().substring(1).split("/");
        String path = uri.getPath();
        if (path.equals("/batch/drive/v2")) {
            return batch(headers.get("content-type"), body);
        }
        // Only this exact path is served, and any POST to it opens a resumable session whatever
        // uploadType says. Drive also accepts media and multipart uploads, and content updates at
        // upload/drive/v2/files/{id}; those get the 404 below here.
        if (path.equals("/upload/drive/v2/files")) {
            return upload(method, query, headers, body);
        }
        if (p.length < 3 || !p[0].equals("drive") || !p[1].equals("v2") || !p[2].equals("files")) {
            return error(404, "notFound", "No such endpoint: " + path);
        }
        if (p.length == 3) {
            if (method.equals("GET")) {
                return list(query.get("q"));
            }
            if (method.equals("POST")) {
                return json(200, insert(parse(body), null));
            }
        }
        JsonObject file = p.length > 3 ? files.get(p[3]) : null;
        if (file == null) {
            return error(404, "notFound", "File not found: " + (p.length > 3 ? p[3] : ""));
        }
        String id = p[3];
        if (p.length == 4) {
            switch (method) {
            case "GET":
                return "media".equals(query.get("alt")) ? media(id, headers.get("range")) : json(200, file);
            case "PATCH":
            case "PUT":
                merge(file, parse(body), "true".equals(query.get("setModifiedDate")));
                return json(200, file);
            case "DELETE":
                delete(id);
                return new Response(204, null);
            }
        } else if (p.length == 5 && method.equals("POST") && (p[4].equals("touch") || p[4].equals("untrash") || p[4].equals("trash"))) {
            if (!p[4].equals("touch")) {
                file.getAsJsonObject("labels").addProperty("trashed", p[4].equals("trash"));
            }
            touch(file);
            return json(200, file);
        } else if (p.length > 4 && p[4].equals("parents")) {
            JsonArray parents = file.getAsJsonArray("parents");
            if (p.length == 5 && method.equals("POST")) {
                JsonObject ref = parentReference(parse(body).get("id").getAsString());
                parents.add(ref);
                touch(file);
                return json(200, ref);
            }
            if (p.length == 6 && method.equals("DELETE")) {
                for (int i = 0; i < parents.size(); ++i) {
                    if (parents.get(i).getAsJsonObject().get("id").getAsString().equals(p[5])) {
                        parents.remove(i);
                        touch(file);
                        return new Response(204, null);
                    }
                }
                return error(404, "notFound", "Parent not found: " + p[5]);
            }
        }
        return error(400, "badRequest", "Unsupported: " + method + " " + path);
    }

    //----< Files >-------------------------------------------------------------------------------

    private JsonObject insert(JsonObject metadata, byte[] content) {
        String id = UUID.randomUUID().toString().replace("-", "");
        String now = now();
        JsonObject file = new JsonObject();
        file.addProperty("kind", "drive#file");
        file.addProperty("id", id);
        file.addProperty("title", metadata.has("title") ? metadata.get("title").getAsString() : "Untitled");
        file.addProperty("mimeType", metadata.has("mimeType") ? metadata.get("mimeType").getAsString() : "application/octet-stream");
        JsonObject labels = new JsonObject();
        labels.addProperty("starred", false);
        labels.addProperty("hidden", false);
        labels.addProperty("trashed", false);
        file.add("labels", labels);
        file.addProperty("createdDate", now);
        file.addProperty("modifiedDate", now);
        JsonArray parents = new JsonArray();
        if (metadata.has("parents")) {
            for (JsonElement ref : metadata.getAsJsonArray("parents")) {
                parents.add(parentReference(ref.getAsJsonObject().get("id").getAsString()));
            }
        }
        if (parents.size() == 0) {
            parents.add(parentReference("root"));
        }
        file.add("parents", parents);
        file.add("properties", new JsonArray());
        merge(file, metadata, false);
        if (content != null) {
            contents.put(id, content);
            file.addProperty("fileSize", Long.toString(content.length));
            file.addProperty("md5Checksum", md5(content));
            file.addProperty("downloadUrl", getRootUrl() + "drive/v2/files/" + id + "?alt=media");
        }
        files.put(id, file);
        return file;
    }

    /** Merges title, mimeType, labels and properties (by key); parents only through the parents calls. */
    private void merge(JsonObject file, JsonObject patch, boolean setModifiedDate) {
        for (String key : new String[]{"title", "mimeType", "description"}) {
            if (patch.has(key)) {
                file.add(key, patch.get(key));
            }
        }
        if (patch.has("labels")) {
            for (Map.Entry<String, JsonElement> e : patch.getAsJsonObject("labels").entrySet()) {
                file.getAsJsonObject("labels").add(e.getKey(), e.getValue());
            }
        }
        if (patch.has("properties")) {
            JsonArray properties = file.getAsJsonArray("properties");
            for (JsonElement element : patch.getAsJsonArray("properties")) {
                JsonObject property = element.getAsJsonObject();
                property.addProperty("kind", "drive#property");
                for (int i = 0; i < properties.size(); ++i) {
                    // Properties are matched by key alone; Drive keeps a key once per visibility,
                    // PUBLIC or PRIVATE.
                    if (properties.get(i).getAsJsonObject().get("key").equals(property.get("key"))) {
                        properties.remove(i);
                        break;
                    }
                }
                properties.add(property);
            }
        }
        touch(file);
        if (setModifiedDate && patch.has("modifiedDate")) {
            file.add("modifiedDate", patch.get("modifiedDate"));
        }
    }

    /** Deletes the file; a child left without parents goes with it, as Drive does. */
    private void delete(String id) {
        files.remove(id);
        contents.remove(id);
        for (JsonObject child : new ArrayList<>(files.values())) {
            JsonArray parents = child.getAsJsonArray("parents");
            for (int i = parents.size() - 1; i >= 0; --i) {
                if (parents.get(i).getAsJsonObject().get("id").getAsString().equals(id)) {
                    parents.remove(i);
                    if (parents.size() == 0) {
                        delete(child.get("id").getAsString());
                    }
                }
            }
        }
    }

    private Response list(String q) {
        JsonArray items = new JsonArray();
        for (JsonObject file : files.values()) {
            if (q == null || new Query(q, file).matches()) {
                items.add(file);
            }
        }
        JsonObject result = new JsonObject();
        result.addProperty("kind", "drive#fileList");
        result.add("items", items);
        return json(200, result);
    }

    private Response media(String id, String range) {
        byte[] data = contents.get(id);
        if (data == null) {
            return error(404, "notFound", "No content: " + id);
        }
        if (range == null || data.length == 0) {
            return new Response(200, null, data);
        }
        String[] bounds = range.substring(range.indexOf('=') + 1).split("-");
        int from = Integer.parseInt(bounds[0]);
        int to = bounds.length > 1 && !bounds[1].isEmpty() ? Math.min(Integer.parseInt(bounds[1]), data.length - 1) : data.length - 1;
        byte[] part = new byte[to - from + 1];
        System.arraycopy(data, from, part, 0, part.length);
        Response r = new Response(206, null, part);
        r.headers.put("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        return r;
    }

    /** Resumable upload: the POST opens a session, PUTs carry the bytes (Content-Range). */
    private Response upload(String method, Map<String, String> query, Map<String, String> headers, byte[] body) {
        if (method.equals("POST")) {
            String session = UUID.randomUUID().toString();
            uploads.put(session, body.length == 0 ? new JsonObject() : parse(body));
            uploadData.put(session, new ByteArrayOutputStream());
            Response r = new Response(200, null);
            r.headers.put("Location", getRootUrl() + "upload/drive/v2/files?uploadType=resumable&upload_id=" + session);
            return r;
        }
        String session = query.get("upload_id");
        ByteArrayOutputStream data = uploadData.get(session);
        if (!method.equals("PUT") || data == null) {
            return error(404, "notFound", "No upload session");
        }
        data.write(body, 0, body.length);
        String contentRange = headers.get("content-range");
        String total = contentRange == null ? "*" : contentRange.substring(contentRange.indexOf('/') + 1);
        if (total.equals("*") || Long.parseLong(total) > data.size()) {
            Response r = new Response(308, null);
            r.headers.put("Range", "bytes=0-" + (data.size() - 1));
            return r;
        }
        uploadData.remove(session);
        return json(200, insert(uploads.remove(session), data.toByteArray()));
    }

    /** multipart/mixed batch: each part an application/http request, answered in order. */
    private Response batch(String contentType, byte[] body) {
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        StringBuilder out = new StringBuilder();
        String replyBoundary = "batch_" + UUID.randomUUID().toString().replace("-", "");
        for (String part : text.split("--" + boundary)) {
            int start = part.indexOf("\r\n\r\n");
            if (start < 0) {
                continue;
            }
            String request = part.substring(start + 4);
            int headerEnd = request.indexOf("\r\n\r\n");
            String head = headerEnd < 0 ? request.trim() : request.substring(0, headerEnd);
            String content = headerEnd < 0 ? "" : request.substring(headerEnd + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            String[] lines = head.split("\r\n");
            String[] requestLine = lines[0].split(" ");
            Map<String, String> headers = new HashMap<>();
            for (int i = 1; i < lines.length; ++i) {
                int colon = lines[i].indexOf(':');
                headers.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT), lines[i].substring(colon + 1).trim());
            }
            Response r = handle(requestLine[0], URI.create(requestLine[1]), headers,
                    content.getBytes(StandardCharsets.ISO_8859_1));
            String json = r.body == null ? "" : r.body;
            // Reply parts carry no Content-ID, so callers can match them only by order, and the
            // status line reads just OK or Error. Drive's batch replies echo each part's
            // Content-ID.
            out.append("--").append(replyBoundary).append("\r\nContent-Type: application/http\r\n\r\n")
                    .append("HTTP/1.1 ").append(r.code).append(r.code < 300 ? " OK" : " Error").append("\r\n")
                    .append("Content-Type: application/json; charset=UTF-8\r\n")
                    .append("Content-Length: ").append(json.getBytes(StandardCharsets.UTF_8).length).append("\r\n\r\n")
                    .append(json).append("\r\n");
        }
        out.append("--").append(replyBoundary).append("--\r\n");
        Response r = new Response(200, null, out.toString().getBytes(StandardCharsets.UTF_8));
        r.headers.put("Content-Type", "multipart/mixed; boundary=" + replyBoundary);
        return r;
    }

    //----< Query language: 'x' in parents, field=value, and, or, parentheses >------------------

    private static final class Query {
        private final String q;
        private final JsonObject file;
        private int pos;

        Query(String q, JsonObject file) {
            this.q = q;
            this.file = file;
        }

        /**
         * Some forms Drive accepts, such as != and contains, make this parser throw
         * IllegalArgumentException, which exchange returns as a 500 backendError.
         */
        boolean matches() {
            boolean result = or();
            if (pos != q.length()) {
                throw new IllegalArgumentException("Bad query: " + q);
            }
            return result;
        }

        private boolean or() {
            boolean result = and();
            while (word("or")) {
                result |= and();
            }
            return result;
        }

        private boolean and() {
            boolean result = atom();
            while (word("and")) {
                result &= atom();
            }
            return result;
        }

        private boolean atom() {
            skip();
            if (q.charAt(pos) == '(') {
                pos++;
                boolean result = or();
                skip();
                pos++; // ')'
                return result;
            }
            if (q.charAt(pos) == '\'') {
                String value = value();
                if (!word("in") || !word("parents")) {
                    throw new IllegalArgumentException("Bad query: " + q);
                }
                for (JsonElement parent : file.getAsJsonArray("parents")) {
                    if (parent.getAsJsonObject().get("id").getAsString().equals(value)) {
                        return true;
                    }
                }
                return false;
            }
            int start = pos;
            while (Character.isLetter(q.charAt(pos))) {
                pos++;
            }
            String field = q.substring(start, pos);
            skip();
            pos++; // '='
            String value = value();
            switch (field) {
            case "trashed":
            case "hidden":
            case "starred":
                return file.getAsJsonObject("labels").get(field).getAsString().equals(value);
            default:
                return file.has(field) && file.get(field).getAsString().equals(value);
            }
        }

        private String value() {
            skip();
            StringBuilder value = new StringBuilder();
            if (q.charAt(pos) != '\'') {
                while (pos < q.length() && Character.isLetterOrDigit(q.charAt(pos))) {
                    value.append(q.charAt(pos++));
                }
                return value.toString();
            }
            for (pos++; q.charAt(pos) != '\''; pos++) {
                if (q.charAt(pos) == '\\') {
                    pos++;
                }
                value.append(q.charAt(pos));
            }
            pos++;
            return value.toString();
        }

        private boolean word(String word) {
            skip();
            if (q.startsWith(word + " ", pos) || q.startsWith(word + "(", pos) || (q.startsWith(word, pos) && pos + word.length() == q.length())) {
                pos += word.length();
                return true;
            }
            return false;
        }

        private void skip() {
            while (pos < q.length() && q.charAt(pos) == ' ') {
                pos++;
            }
        }
    }

    //----< Helpers >-----------------------------------------------------------------------------

    private static JsonObject parentReference(String id) {
        JsonObject ref = new JsonObject();
        ref.addProperty("kind", "drive#parentReference");
        ref.addProperty("id", id);
        ref.addProperty("isRoot", id.equals("root"));
        return ref;
    }

    private static void touch(JsonObject file) {
        file.addProperty("modifiedDate", now());
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Response json(int code, JsonObject object) {
        return new Response(code, GSON.toJson(object));
    }

    private static Response error(int code, String reason, String message) {
        JsonObject error = GSON.fromJson("{\"error\":{\"errors\":[{\"domain\":\"global\"}]}}", JsonObject.class);
        JsonObject inner = error.getAsJsonObject("error");
        inner.getAsJsonArray("errors").get(0).getAsJsonObject().addProperty("reason", reason);
        inner.getAsJsonArray("errors").get(0).getAsJsonObject().addProperty("message", message);
        inner.addProperty("code", code);
        inner.addProperty("message", message);
        return json(code, error);
    }

    private static JsonObject parse(byte[] body) {
        return GSON.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
