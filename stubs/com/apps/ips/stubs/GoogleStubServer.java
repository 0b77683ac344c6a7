// Stand-in for Google's Classroom, Drive and Gmail servers, which can't be had here. The real client
// libraries reach it through the GoogleAccountCredential stand-in when the system property
// "google.stub.url" holds its address (http://127.0.0.1:PORT). It serves only the REST calls that
// the app makes, with real filtering, paging and field masks, on its own data read from a JSON file:
//   {"courses": [{"id", "name", "courseState", "teachers": [account, ...],
//                 "students": [{"profile": {"id", "name": {"givenName", "familyName"}, "emailAddress"}}],
//                 "courseWork": [{"id", "title", "associatedWithDeveloper"}]}],
//    "files": [{"id", "name", "mimeType", "parents": ["root" or a folder id], "trashed"}],
//    "mail": {"account": [{"id", "threadId", "labelIds", "raw"}]}}
// "files" is one Drive; "mail" holds the mail each account sent (raw: base64url RFC 2822 text).
// The caller is the account in "Authorization: Bearer stub:<account>"; "me" stands for it.
//   GET  /v1/courses                       teacherId; the caller's courses only
//   GET  /v1/courses/{id}/students         the course's teachers only
//   GET  /v1/courses/{id}/courseWork
//   GET  /drive/v3/files                   q: name = '..', mimeType = '..', '<id>' in parents,
//                                          trashed = true|false, joined by "and"
//   POST /drive/v3/files                   create from metadata (folders)
//   PATCH /drive/v3/files/{id}             change metadata (rename); also POST with
//                                          X-HTTP-Method-Override: PATCH, as the client sends it
//   POST /gmail/v1/users/{userId}/messages/send   {"raw": ..}, kept under "mail"
// Lists take pageSize (default 30 on Classroom, 100 on Drive) and pageToken, and answer
// nextPageToken while more remain; "fields" masks every answer. Errors come as Google's JSON errors.
// Tests: GoogleStubServer.start(dataFile) in-process, then data() reads its data back.
package com.apps.ips.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public final class GoogleStubServer {
    private static final String STRING = "'((?:[^'\\\\]|\\\\.)*)'";
    private static final Pattern CLAUSE = Pattern.compile("\\s*(?:" + STRING + "\\s+in\\s+parents"
            + "|(name|mimeType)\\s*(!?=)\\s*" + STRING + "|trashed\\s*(!?=)\\s*(true|false))\\s*(and\\s|$)");
    private static final Pattern COURSE_LIST = Pattern.compile("/v1/courses/([^/]+)/(students|courseWork)");

    private final HttpServer http;
    private final JsonObject data;
    private int lastId;

    private GoogleStubServer(JsonObject data) throws IOException {
        this.data = data;
        for (String list : new String[] {"courses", "files"}) {
            if (!data.has(list)) data.add(list, new JsonArray());
        }
        if (!data.has("mail")) data.add("mail", new JsonObject());
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the server on an ephemeral port of 127.0.0.1 with the data in the JSON file. */
    public static GoogleStubServer start(Path dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(dataFile)) {
            return new GoogleStubServer(JsonParser.parseReader(reader).getAsJsonObject());
        }
    }

    /** The value for the "google.stub.url" setting. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** A copy of the data as it is now, in the data file's form. */
    public synchronized JsonObject data() {
        return data.deepCopy();
    }

    public void stop() {
        http.stop(0);
    }

    private static final class Failure extends RuntimeException {
        final int code;
        final String status;

        Failure(int code, String status, String message) {
            super(message);
            this.code = code;
            this.status = status;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        JsonElement answer;
        try {
            answer = answer(exchange);
        } catch (RuntimeException e) {
            Failure failure = e instanceof Failure ? (Failure) e : new Failure(400, "INVALID_ARGUMENT", "Invalid request: " + e);
            JsonObject error = new JsonObject();
            error.addProperty("code", code = failure.code);
            error.addProperty("message", failure.getMessage());
            error.addProperty("status", failure.status);
            answer = new JsonObject();
            answer.getAsJsonObject().add("error", error);
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private synchronized JsonElement answer(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer stub:") || auth.length() == 12) {
            throw new Failure(401, "UNAUTHENTICATED", "Request is missing valid authentication credentials.");
        }
        String me = auth.substring(12);
        String method = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        method = method != null ? method : exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        Matcher courseList = COURSE_LIST.matcher(path);
        JsonElement result;
        if (method.equals("GET") && path.equals("/v1/courses")) {
            String teacher = query.getOrDefault("teacherId", "me");
            teacher = teacher.equals("me") ? me : teacher;
            List<JsonElement> courses = new ArrayList<>();
            for (JsonElement course : data.getAsJsonArray("courses")) {
                JsonElement teachers = course.getAsJsonObject().get("teachers");
                if (holds(teachers, me) && holds(teachers, teacher)) {
                    JsonObject shown = course.getAsJsonObject().deepCopy();
                    shown.remove("teachers");
                    shown.remove("students");
                    shown.remove("courseWork");
                    courses.add(shown);
                }
            }
            result = page("courses", courses, query, 30);
        } else if (method.equals("GET") && courseList.matches()) {
            JsonObject course = null;
            for (JsonElement each : data.getAsJsonArray("courses")) {
                if (each.getAsJsonObject().get("id").getAsString().equals(courseList.group(1))) course = each.getAsJsonObject();
            }
            if (course == null) throw new Failure(404, "NOT_FOUND", "Requested entity was not found.");
            if (!holds(course.get("teachers"), me)) {
                throw new Failure(403, "PERMISSION_DENIED", "The caller does not have permission");
            }
            JsonArray items = course.has(courseList.group(2)) ? course.getAsJsonArray(courseList.group(2)) : new JsonArray();
            result = page(courseList.group(2), items.asList(), query, 30);
        } else if (method.equals("GET") && path.equals("/drive/v3/files")) {
            result = page("files", driveQuery(query.getOrDefault("q", "")), query, 100);
        } else if (method.equals("POST") && path.equals("/drive/v3/files")) {
            JsonObject file = body(exchange).getAsJsonObject();
            file.addProperty("id", "file" + ++lastId);
            if (!file.has("parents")) file.add("parents", JsonParser.parseString("[\"root\"]"));
            if (!file.has("trashed")) file.addProperty("trashed", false);
            data.getAsJsonArray("files").add(file);
            result = file;
        } else if (method.equals("PATCH") && path.startsWith("/drive/v3/files/")) {
            JsonObject change = body(exchange).getAsJsonObject();
            result = null;
            for (JsonElement file : data.getAsJsonArray("files")) {
                if (file.getAsJsonObject().get("id").getAsString().equals(path.substring(16))) {
                    change.entrySet().forEach(e -> file.getAsJsonObject().add(e.getKey(), e.getValue()));
                    result = file;
                }
            }
            if (result == null) throw new Failure(404, "NOT_FOUND", "File not found: " + path.substring(16) + ".");
        } else if (method.equals("POST") && path.matches("/gmail/v1/users/[^/]+/messages/send")) {
            String user = path.split("/")[4];
            if (!user.equals("me") && !user.equalsIgnoreCase(me)) {
                throw new Failure(403, "PERMISSION_DENIED", "Delegation denied for " + me);
            }
            String raw = body(exchange).getAsJsonObject().get("raw").getAsString();
            Base64.getUrlDecoder().decode(raw);
            JsonObject message = JsonParser.parseString("{\"labelIds\": [\"SENT\"]}").getAsJsonObject();
            message.addProperty("id", "msg" + ++lastId);
            message.addProperty("threadId", "msg" + lastId);
            JsonObject mail = data.getAsJsonObject("mail");
            if (!mail.has(me)) mail.add(me, new JsonArray());
            JsonObject kept = message.deepCopy();
            kept.addProperty("raw", raw);
            mail.getAsJsonArray(me).add(kept);
            result = message;
        } else {
            throw new Failure(404, "NOT_FOUND", "No such method: " + method + " " + path);
        }
        return query.containsKey("fields") ? mask(result, query.get("fields")) : result;
    }

    /** One page of the items, from the offset in pageToken. Classroom leaves out an empty list, Drive does not. */
    private static JsonObject page(String name, List<JsonElement> items, Map<String, String> query, int size) {
        int from = 0;
        if (query.containsKey("pageToken")) {
            from = query.get("pageToken").matches("\\d{1,9}") ? Integer.parseInt(query.get("pageToken")) : -1;
            if (from < 0 || from > items.size()) throw new Failure(400, "INVALID_ARGUMENT", "Invalid page token.");
        }
        int pageSize = Integer.parseInt(query.getOrDefault("pageSize", "0"));
        pageSize = pageSize > 0 ? pageSize : size;
        JsonArray part = new JsonArray();
        items.subList(from, Math.min(items.size(), from + pageSize)).forEach(part::add);
        JsonObject answer = new JsonObject();
        if (part.size() > 0 || name.equals("files")) answer.add(name, part);
        if (from + pageSize < items.size()) answer.addProperty("nextPageToken", String.valueOf(from + pageSize));
        return answer;
    }

    /** The Drive files that match every clause of the query. */
    private List<JsonElement> driveQuery(String q) {
        List<Predicate<JsonObject>> tests = new ArrayList<>();
        Matcher clause = CLAUSE.matcher(q);
        for (int at = 0; !q.trim().isEmpty(); at = clause.end()) {
            if (!clause.region(at, q.length()).lookingAt()) throw new Failure(400, "INVALID_ARGUMENT", "Invalid Value: q");
            if (clause.group(1) != null) {
                String parent = unescape(clause.group(1));
                tests.add(f -> holds(f.get("parents"), parent));
            } else if (clause.group(2) != null) {
                String field = clause.group(2), value = unescape(clause.group(4));
                boolean equal = clause.group(3).equals("=");
                tests.add(f -> f.has(field) && f.get(field).getAsString().equals(value) == equal);
            } else {
                boolean trashed = Boolean.parseBoolean(clause.group(6)) == clause.group(5).equals("=");
                tests.add(f -> (f.has("trashed") && f.get("trashed").getAsBoolean()) == trashed);
            }
            if (clause.group(7).isEmpty()) break;
        }
        List<JsonElement> found = new ArrayList<>();
        for (JsonElement file : data.getAsJsonArray("files")) {
            if (tests.stream().allMatch(t -> t.test(file.getAsJsonObject()))) found.add(file);
        }
        return found;
    }

    /** Whether the JSON array holds that string. */
    private static boolean holds(JsonElement array, String value) {
        if (array != null) {
            for (JsonElement e : array.getAsJsonArray()) {
                if (e.getAsString().equals(value)) return true;
            }
        }
        return false;
    }

    private static String unescape(String literal) {
        return literal.replaceAll("\\\\(.)", "$1");
    }

    private static JsonElement body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
        return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    /** Keeps only the fields named in the mask, e.g. "nextPageToken,students(profile(id,name))". */
    static JsonElement mask(JsonElement element, String fields) {
        if (element.isJsonArray()) {
            JsonArray masked = new JsonArray();
            element.getAsJsonArray().forEach(e -> masked.add(mask(e, fields)));
            return masked;
        }
        if (!element.isJsonObject()) return element;
        JsonObject masked = new JsonObject();
        int depth = 0, start = 0;
        for (int i = 0; i <= fields.length(); i++) {
            char c = i < fields.length() ? fields.charAt(i) : ',';
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (c == ',' && depth == 0) {
                String part = fields.substring(start, i).trim();
                start = i + 1;
                int open = part.indexOf('(');
                String name = open < 0 ? part : part.substring(0, open).trim();
                JsonElement value = element.getAsJsonObject().get(name);
                if (value != null) {
                    masked.add(name, open < 0 ? value : mask(value, part.substring(open + 1, part.lastIndexOf(')'))));
                }
            }
        }
        return masked;
    }
}
