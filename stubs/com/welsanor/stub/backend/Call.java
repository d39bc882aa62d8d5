// Stand-in for the PBX's HTTP API (see StubBackend): one request the stub server received.
package com.welsanor.stub.backend;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A request as the server received it: method, path (below the API root, without the leading
 * "/" or a trailing one), the query string, the form (URL-encoded or the text parts of a
 * multipart body), the file parts of a multipart body and the headers (names in lower case).
 * Tests read them through StubBackend.requests().
 */
public final class Call {
    public final String method;
    public final String path;
    public final Map<String, String> query;
    public final Map<String, String> form;
    /** File parts of a multipart body by part name; their file names are in fileNames. */
    public final Map<String, byte[]> files;
    public final Map<String, String> fileNames;
    public final Map<String, String> headers;
    public final byte[] body;
    /** Values of the path's {placeholders}, set when the call is routed. */
    final Map<String, String> pathParams = new LinkedHashMap<>();
    /** The signed-in user the app token names; null on the calls that need none. */
    StubBackend.User user;
    String token;

    Call(String method, String path, String rawQuery, Map<String, String> headers, byte[] body) {
        this.method = method;
        this.path = path;
        this.headers = Collections.unmodifiableMap(headers);
        this.body = body;
        this.query = Collections.unmodifiableMap(decodeForm(rawQuery));
        Map<String, String> form = new LinkedHashMap<>();
        Map<String, byte[]> files = new LinkedHashMap<>();
        Map<String, String> fileNames = new LinkedHashMap<>();
        String type = header("content-type");
        if (type.startsWith("application/x-www-form-urlencoded")) {
            form.putAll(decodeForm(new String(body, StandardCharsets.UTF_8)));
        } else if (type.startsWith("multipart/form-data")) {
            readMultipart(type, body, form, files, fileNames);
        }
        this.form = Collections.unmodifiableMap(form);
        this.files = Collections.unmodifiableMap(files);
        this.fileNames = Collections.unmodifiableMap(fileNames);
    }

    public String header(String name) {
        String value = headers.get(name.toLowerCase(Locale.ROOT));
        return value == null ? "" : value;
    }

    /** A value of the form, else of the query, else of the path; "" when none has it. */
    public String param(String name) {
        String value = form.get(name);
        if (value == null) {
            value = query.get(name);
        }
        if (value == null) {
            value = pathParams.get(name);
        }
        return value == null ? "" : value;
    }

    public boolean has(String name) {
        return form.containsKey(name) || query.containsKey(name) || pathParams.containsKey(name);
    }

    @Override
    public String toString() {
        return method + " " + path + " query=" + query + " form=" + form + " files=" + fileNames;
    }

    static Map<String, String> decodeForm(String text) {
        Map<String, String> values = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return values;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }

    /**
     * Splits a multipart/form-data body at its boundary; a part with a file name is a file, the
     * others are form fields (UTF-8 text).
     */
    private static void readMultipart(String contentType, byte[] body, Map<String, String> form,
                                      Map<String, byte[]> files, Map<String, String> fileNames) {
        String boundary = null;
        for (String piece : contentType.split(";")) {
            piece = piece.trim();
            if (piece.startsWith("boundary=")) {
                boundary = piece.substring("boundary=".length()).replace("\"", "");
            }
        }
        if (boundary == null) {
            return;
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length;
            if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-') {
                break;
            }
            partStart += 2; // CRLF after the delimiter
            int next = indexOf(body, delimiter, partStart);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            if (headerEnd < 0 || headerEnd > next) {
                break;
            }
            String partHeaders = new String(body, partStart, headerEnd - partStart, StandardCharsets.UTF_8);
            int contentStart = headerEnd + 4;
            int contentEnd = Math.max(contentStart, next - 2); // CRLF before the next delimiter
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            content.write(body, contentStart, contentEnd - contentStart);
            String name = headerValue(partHeaders, "name");
            String fileName = headerValue(partHeaders, "filename");
            if (name != null) {
                if (fileName != null) {
                    files.put(name, content.toByteArray());
                    fileNames.put(name, fileName);
                } else {
                    form.put(name, new String(content.toByteArray(), StandardCharsets.UTF_8));
                }
            }
            start = next;
        }
    }

    /** The value of name="…" in a part's Content-Disposition header. */
    private static String headerValue(String headers, String key) {
        for (String line : headers.split("\r\n")) {
            if (!line.toLowerCase(Locale.ROOT).startsWith("content-disposition")) {
                continue;
            }
            for (String piece : line.split(";")) {
                piece = piece.trim();
                if (piece.startsWith(key + "=")) {
                    return piece.substring(key.length() + 1).replace("\"", "");
                }
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
