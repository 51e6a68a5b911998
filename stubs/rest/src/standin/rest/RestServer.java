/*
 * REST stand-in for the tips app's server (README).
 *
 * The app calls its server at https://<host>/APIv2/<endpoint> under a dozen host names. This plain JVM
 * program stands in for that server: it keeps its state in memory, seeded at start from
 * stubs/rest/data/seed.txt (pictures in stubs/rest/data/images), and answers every host alike,
 * routing on the path after /APIv2/ (Api.java) plus the pictures under /images/uploads/de/.
 *
 *   java standin.rest.RestServer --prepare <restDir> <projectBasedir>
 *       writes <restDir>/hosts (the hosts of the https?:// literals in src/main/java, for
 *       -Djdk.net.hosts.file) and, with keytool, <restDir>/server.p12 and <restDir>/truststore.p12
 *       (PKCS12, password changeit, for -Djavax.net.ssl.trustStore); then exits.
 *   java standin.rest.RestServer <restDir> <projectBasedir>
 *       serves HTTPS on port 443 and HTTP on port 80 and prints "REST stand-in ready".
 *       Mails (reset links, recommendations) go to stdout and to <restDir>/mails.txt.
 *
 * Maven (pom.xml) runs both in process-test-classes; the server lives until Maven ends.
 */
package standin.rest;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.*;
import java.nio.file.*;
import java.security.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import java.util.stream.*;
import javax.net.ssl.*;

public final class RestServer {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final Pattern URL_HOST = Pattern.compile("https?://([A-Za-z0-9.-]+)");
    private static final Pattern IMAGE_PATH =
            Pattern.compile("/images/uploads/de/(?:brick|thumbnails|detail|big)/(\\d+)/([A-Za-z0-9_-][A-Za-z0-9._-]*)");

    public static void main(String[] args) throws Exception {
        boolean prepare = args.length == 3 && args[0].equals("--prepare");
        if (!prepare && args.length != 2) {
            System.err.println("usage: RestServer [--prepare] <restDir> <projectBasedir>");
            System.exit(2);
        }
        Path restDir = Path.of(args[prepare ? 1 : 0]);
        Path baseDir = Path.of(args[prepare ? 2 : 1]);
        if (prepare) {
            prepare(restDir, baseDir);
        } else {
            serve(restDir, baseDir);
        }
    }

    static void prepare(Path restDir, Path baseDir) throws Exception {
        Set<String> hosts = new TreeSet<>();
        try (Stream<Path> files = Files.walk(baseDir.resolve("src/main/java"))) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator) {
                Matcher matcher = URL_HOST.matcher(Files.readString(file));
                while (matcher.find()) {
                    hosts.add(matcher.group(1).toLowerCase());
                }
            }
        }
        hosts.remove("localhost");
        Files.createDirectories(restDir);
        Files.writeString(restDir.resolve("hosts"), "127.0.0.1 " + String.join(" ", hosts) + " localhost\n");
        for (String name : List.of("server.p12", "server.crt", "truststore.p12")) {
            Files.deleteIfExists(restDir.resolve(name));
        }
        String names = hosts.stream().map(host -> "dns:" + host).collect(Collectors.joining(","));
        keytool(restDir, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=REST stand-in", "-ext", "SAN=" + names + ",dns:localhost,ip:127.0.0.1",
                "-keystore", "server.p12", "-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit");
        keytool(restDir, "-exportcert", "-alias", "standin", "-keystore", "server.p12", "-storepass", "changeit",
                "-rfc", "-file", "server.crt");
        keytool(restDir, "-importcert", "-noprompt", "-alias", "standin", "-file", "server.crt",
                "-keystore", "truststore.p12", "-storetype", "PKCS12", "-storepass", "changeit");
        System.out.println("REST stand-in prepared in " + restDir + " for " + hosts);
    }

    private static void keytool(Path directory, String... arguments) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        command.addAll(List.of(arguments));
        Process process = new ProcessBuilder(command).directory(directory.toFile()).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + command + "\n" + output);
        }
    }

    static void serve(Path restDir, Path baseDir) throws Exception {
        Api api = new Api(new Store(baseDir.resolve("stubs/rest/data")), restDir.resolve("mails.txt"));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(restDir.resolve("server.p12"))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(443), 64);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress(80), 64);
        var threads = Executors.newFixedThreadPool(8);
        for (HttpServer server : List.of(https, http)) {
            server.createContext("/", exchange -> answer(api, exchange));
            server.setExecutor(threads);
            server.start();
        }
        // Leave with the process that started us (Maven), even if it was killed.
        ProcessHandle.current().parent().ifPresent(parent -> parent.onExit().thenRun(() -> System.exit(0)));
        System.out.println("REST stand-in ready");
    }

    private static void answer(Api api, HttpExchange exchange) {
        String path = exchange.getRequestURI().getRawPath();
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        try {
            Matcher image = IMAGE_PATH.matcher(path);
            if (path.startsWith("/APIv2/")) {
                String text = api.handle(Request.read(exchange, path.substring("/APIv2/".length())));
                if (path.endsWith(".php")) {
                    type = "text/html; charset=utf-8";
                }
                if (text == null) {
                    status = 404;
                    text = "{\"error\":\"unknown endpoint\"}";
                }
                body = text.getBytes(StandardCharsets.UTF_8);
            } else if (image.matches() && (body = api.image(Integer.parseInt(image.group(1)), image.group(2))) != null) {
                type = path.endsWith(".png") ? "image/png" : "image/jpeg";
            } else {
                status = 404;
                type = "text/plain; charset=utf-8";
                body = "not found".getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            body = "{\"error\":\"internal\"}".getBytes(StandardCharsets.UTF_8);
        }
        System.out.println(exchange.getRequestMethod() + " " + path + " " + status);
        try {
            exchange.getResponseHeaders().set("Content-Type", type);
            boolean head = exchange.getRequestMethod().equals("HEAD");
            exchange.sendResponseHeaders(status, head ? -1 : body.length);
            if (!head) {
                exchange.getResponseBody().write(body);
            }
        } catch (IOException e) {
            System.out.println("answer not delivered: " + e);
        } finally {
            exchange.close();
        }
    }
}
