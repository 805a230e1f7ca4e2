// Stand-in for the content service's request side: one HTTP request as the app sends it (Ion GETs,
// multipart/form-data POSTs with files, URL-encoded forms), split into host, path and parameters.
package contentservice;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Req {
    /** An uploaded file part. */
    static final class Part {
        final String filename;
        final String contentType;
        final byte[] data;

        Part(String filename, String contentType, byte[] data) {
            this.filename = filename;
            this.contentType = contentType;
            this.data = data;
        }
    }

    final String method;
    /** The first path segment: the host the app meant ("api.contenthub.example"). */
    final String host;
    /** The segments after the host, a leading "nocache" dropped, decoded; {@link #p} has them lower-cased. */
    final List<String> raw;
    final List<String> p;
    final Map<String, List<String>> params = new LinkedHashMap<>();
    final Map<String, List<Part>> files = new LinkedHashMap<>();

    Req(String method, String rawPath, String rawQuery, String contentType, byte[] body) {
        this.method = method;
        List<String> segments = new ArrayList<>();
        for (String s : rawPath.split("/")) {
            if (!s.isEmpty()) segments.add(decode(s.replace("+", "%2B")));
        }
        host = segments.isEmpty() ? "" : segments.remove(0).toLowerCase(Locale.ROOT);
        if (!segments.isEmpty() && segments.get(0).equalsIgnoreCase("nocache")) segments.remove(0);
        raw = Collections.unmodifiableList(segments);
        List<String> lower = new ArrayList<>();
        for (String s : segments) lower.add(s.toLowerCase(Locale.ROOT));
        p = Collections.unmodifiableList(lower);
        parseForm(rawQuery);
        String type = contentType == null ? "" : contentType.toLowerCase(Locale.ROOT);
        if (type.startsWith("multipart/form-data")) {
            parseMultipart(contentType, body);
        } else if (type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8));
        }
    }

    static Req of(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        return new Req(ex.getRequestMethod(), ex.getRequestURI().getRawPath(), ex.getRequestURI().getRawQuery(),
                ex.getRequestHeaders().getFirst("Content-Type"), body);
    }

    /** The path after the host, lower-cased: "user/5/info". */
    String path() {
        return String.join("/", p);
    }

    int size() {
        return p.size();
    }

    /** Segment i lower-cased, or "" past the end. */
    String seg(int i) {
        return i < p.size() ? p.get(i) : "";
    }

    /** Segment i as a number; "page=3" and "language=2" give their value. -1 when it is none. */
    long num(int i) {
        String s = seg(i);
        int eq = s.indexOf('=');
        return Store.toLong(eq >= 0 ? s.substring(eq + 1) : s, -1);
    }

    String param(String name) {
        List<String> values = params.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    String param(String name, String fallback) {
        String value = param(name);
        return value == null ? fallback : value;
    }

    long longParam(String name, long fallback) {
        return Store.toLong(param(name), fallback);
    }

    List<String> params(String name) {
        List<String> values = params.get(name);
        return values == null ? Collections.<String>emptyList() : values;
    }

    Part file(String name) {
        List<Part> parts = files.get(name);
        return parts == null || parts.isEmpty() ? null : parts.get(0);
    }

    List<Part> files(String name) {
        List<Part> parts = files.get(name);
        return parts == null ? Collections.<Part>emptyList() : parts;
    }

    private void parseForm(String form) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
    }

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE);
    private static final Pattern DISPOSITION_NAME = Pattern.compile("[; ]name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern DISPOSITION_FILE = Pattern.compile("filename=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

    private void parseMultipart(String contentType, byte[] body) {
        Matcher m = BOUNDARY.matcher(contentType);
        if (!m.find()) return;
        byte[] delimiter = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start = skipLineBreak(body, start);
            int next = indexOf(body, delimiter, start);
            if (next < 0) break;
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
            else if (end >= 1 && body[end - 1] == '\n') end -= 1;
            addPart(Arrays.copyOfRange(body, start, Math.max(start, end)));
            pos = next;
        }
    }

    private void addPart(byte[] part) {
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int split = indexOf(part, blank, 0);
        int skip = 4;
        if (split < 0) {
            split = indexOf(part, "\n\n".getBytes(StandardCharsets.ISO_8859_1), 0);
            skip = 2;
        }
        if (split < 0) return;
        String name = null, filename = null, type = null;
        for (String line : new String(part, 0, split, StandardCharsets.UTF_8).split("\r?\n")) {
            String lower = line.toLowerCase(Locale.ROOT);
            if (lower.startsWith("content-disposition:")) {
                Matcher n = DISPOSITION_NAME.matcher(line);
                if (n.find()) name = n.group(1);
                Matcher f = DISPOSITION_FILE.matcher(line);
                if (f.find()) filename = f.group(1);
            } else if (lower.startsWith("content-type:")) {
                type = line.substring(line.indexOf(':') + 1).trim();
            }
        }
        if (name == null) return;
        byte[] data = Arrays.copyOfRange(part, split + skip, part.length);
        if (filename != null) {
            files.computeIfAbsent(name, k -> new ArrayList<>()).add(new Part(filename, type, data));
        } else {
            params.computeIfAbsent(name, k -> new ArrayList<>()).add(new String(data, StandardCharsets.UTF_8));
        }
    }

    private static int skipLineBreak(byte[] b, int i) {
        if (i < b.length && b[i] == '\r') i++;
        if (i < b.length && b[i] == '\n') i++;
        return i;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }
}
