package standin.rest;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.*;
import java.util.*;
import java.util.regex.*;

/** One call under /APIv2/: decoded path segments, form or multipart fields, uploads and Basic credentials. */
final class Request {
    record Upload(String fileName, byte[] bytes) {}

    final List<String> segments = new ArrayList<>();
    final Map<String, List<String>> fields = new HashMap<>();
    final Map<String, Upload> uploads = new HashMap<>();
    String user;
    String secret;

    static Request read(HttpExchange exchange, String rawPath) throws IOException {
        Request request = new Request();
        for (String segment : rawPath.split("/", -1)) {
            request.segments.add(decode(segment.replace("+", "%2B")));
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            String pair = new String(Base64.getMimeDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            if (colon > 0) {
                request.user = pair.substring(0, colon);
                request.secret = pair.substring(colon + 1);
            }
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (type.startsWith("multipart/form-data") && boundary.find()) {
            request.readMultipart(body, "--" + boundary.group(1));
        } else if (body.length > 0) {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                int equals = pair.indexOf('=');
                String name = decode(equals < 0 ? pair : pair.substring(0, equals));
                request.add(name, equals < 0 ? "" : decode(pair.substring(equals + 1)));
            }
        }
        return request;
    }

    /** The first value of a field, "" if it was not sent. */
    String field(String name) {
        List<String> values = fields.get(name);
        return values == null ? "" : values.get(0);
    }

    List<String> all(String name) {
        return fields.getOrDefault(name, List.of());
    }

    private void add(String name, String value) {
        fields.computeIfAbsent(name, key -> new ArrayList<>()).add(value);
    }

    /** Reads the parts of a multipart body; the bytes are kept as ISO-8859-1 text, one char a byte. */
    private void readMultipart(byte[] body, String delimiter) {
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(delimiter))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            String headers = headersEnd < 0 ? "" : utf8(part.substring(0, headersEnd));
            String name = parameter(headers, "name");
            String fileName = parameter(headers, "filename");
            String content = headersEnd < 0 ? "" : part.substring(headersEnd + 4, Math.max(headersEnd + 4, part.length() - 2));
            if (name != null && fileName != null) {
                uploads.put(name, new Upload(fileName, content.getBytes(StandardCharsets.ISO_8859_1)));
            } else if (name != null) {
                add(name, utf8(content));
            }
        }
    }

    private static String utf8(String latin1) {
        return new String(latin1.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    private static String parameter(String headers, String key) {
        Matcher matcher = Pattern.compile("(?<![A-Za-z])" + key + "=\"([^\"]*)\"").matcher(headers);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }
}
