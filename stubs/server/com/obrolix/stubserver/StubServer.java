package com.obrolix.stubserver;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the remote hosts the app calls by name, none of which can be reached here: the
 * catalog service (/BrandedApp/DigitalService.svc on api.catalog-service.example and
 * www.issue-host.example), the distribution handler that gives covers and issue sizes
 * (/Distributionv3/Handlers/Downloadv3.ashx on www.publisher-portal.example,
 * www.digital-issues.example, catalog.example and www.issue-host.example) and the content host that
 * serves an issue's files (/Content/publisherId/id/file on an issue's WebUrl).
 * <p>
 * One HTTPS server on 127.0.0.1:443 answers for all of them, and for the social networks'
 * hosts, which it hands to SocialServers; stubs/hosts points the names here and
 * stubs/stub-keystore.p12 holds its certificate. Every answer is worked out from the request and the
 * data in stubs/data: catalog.json (categories, publishers, products, issues) and content/id/ (each
 * issue's issue.xml and files). The encrypted dtticks value is not read.
 * <p>
 * It reads HTTP itself over an SSLServerSocket, one request per connection, because the JDK's
 * HttpsServer refuses request lines that java.net.URI rejects, and the app sends a raw "|" in
 * BrandedAppHomePage's appId.
 */
public class StubServer {

    private static final Path STUBS = Paths.get("stubs");
    private static final Path CONTENT = STUBS.resolve("data/content");
    private static final String SERVICE = "/BrandedApp/DigitalService.svc/";
    private static final String HANDLER = "/Distributionv3/Handlers/Downloadv3.ashx";

    /**
     * Reads and writes the service's PascalCase keys from and to the fields below.
     */
    private static final Gson GSON = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create();

    private static boolean started;
    private static Catalog catalog;

    /**
     * Every issue as the service sends it, newest first.
     */
    private static List<Content> issues;

    /**
     * Starts the server once per class loader. When another process (another test JVM) already
     * holds the port, that server serves the same data, so this one just returns. The server's
     * threads are daemon threads: they do not keep the JVM alive.
     */
    public static synchronized void start() {
        if (started) {
            return;
        }
        try {
            System.setProperty("java.awt.headless", "true");
            try (Reader reader = Files.newBufferedReader(STUBS.resolve("data/catalog.json"))) {
                catalog = GSON.fromJson(reader, Catalog.class);
            }
            issues = new ArrayList<>();
            for (Issue issue : catalog.issues) {
                issues.add(new Content(issue));
            }
            issues.sort(Comparator.comparing((Content c) -> c.publishedOn).thenComparing(c -> c.id).reversed());

            char[] password = "changeit".toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(STUBS.resolve("stub-keystore.p12"))) {
                keyStore.load(in, password);
            }
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyStore, password);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
            final ServerSocket serverSocket;
            try {
                serverSocket = sslContext.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getByName("127.0.0.1"));
            } catch (BindException e) {
                started = true;
                return;
            }
            final ExecutorService workers = Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "stub-server");
                thread.setDaemon(true);
                return thread;
            });
            workers.execute(() -> {
                while (true) {
                    try {
                        Socket socket = serverSocket.accept();
                        workers.execute(() -> serve(socket));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
            started = true;
        } catch (Exception e) {
            throw new IllegalStateException("Stub server could not start", e);
        }
    }

    /**
     * Starts the server and serves until the process is stopped.
     */
    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Stub server on https://127.0.0.1:443 (data in " + STUBS.toAbsolutePath() + ")");
        Thread.currentThread().join();
    }

    /**
     * Answers the connection's one request and closes it.
     */
    private static void serve(Socket socket) {
        try (Socket connection = socket) {
            connection.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(connection.getInputStream());
            // "GET target HTTP/1.1"; the target is taken as sent, raw spaces and all.
            String requestLine = readLine(in);
            Request request = new Request();
            request.method = requestLine.substring(0, requestLine.indexOf(' '));
            for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
                int colon = header.indexOf(':');
                request.headers.put(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
            }
            int length = Integer.parseInt(request.headers.getOrDefault("Content-Length", "0"));
            request.body = new byte[length];
            new DataInputStream(in).readFully(request.body);
            String target = requestLine.substring(requestLine.indexOf(' ') + 1, requestLine.lastIndexOf(' '));
            int question = target.indexOf('?');
            request.path = question < 0 ? target : target.substring(0, question);
            if (question >= 0) {
                decodeForm(target.substring(question + 1), request.query);
            }
            Response response;
            try {
                response = answer(request);
            } catch (RuntimeException e) {
                e.printStackTrace();
                response = new Response(500, null, new byte[0]);
            }
            StringBuilder head = new StringBuilder("HTTP/1.1 ").append(response.code).append(response.code < 300 ? " OK" : " Error").append("\r\n");
            for (Map.Entry<String, String> header : response.headers.entrySet()) {
                head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
            }
            head.append("Content-Length: ").append(response.body.length).append("\r\nConnection: close\r\n\r\n");
            OutputStream out = new BufferedOutputStream(connection.getOutputStream());
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            if (!request.method.equals("HEAD")) {
                out.write(response.body);
            }
            out.flush();
        } catch (IOException | RuntimeException e) {
            // A client that went away or sent no request: nothing to answer.
        }
    }

    /**
     * Puts the decoded name=value pairs of a query string or form body into fields.
     */
    static Map<String, String> decodeForm(String text, Map<String, String> fields) throws IOException {
        for (String pair : text.split("&")) {
            if (!pair.isEmpty()) {
                int equals = pair.indexOf('=');
                fields.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8"),
                        equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return fields;
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new EOFException();
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    private static Response answer(Request request) throws IOException {
        String host = request.headers.getOrDefault("Host", "").replaceFirst(":\\d+$", "");
        if (SocialServers.HOSTS.contains(host)) {
            return SocialServers.answer(host, request);
        } else if (request.path.startsWith(SERVICE)) {
            return service(request.path.substring(SERVICE.length()), request.query);
        } else if (request.path.equals(HANDLER)) {
            return distribution(request.query);
        } else if (request.path.startsWith("/Content/")) {
            return content(request.path, request.headers.get("Range"));
        }
        return new Response(404, null, new byte[0]);
    }

    /**
     * The catalog service's JSON endpoints.
     */
    private static Response service(String endpoint, Map<String, String> query) throws IOException {
        Map<String, Object> answer = new LinkedHashMap<>();
        switch (endpoint) {
            case "MagazineCount":
                answer.put("MagazineCount", String.valueOf(issues.size()));
                break;
            case "Category":
                List<Map<String, String>> categories = new ArrayList<>();
                for (String name : catalog.categories) {
                    categories.add(Collections.singletonMap("Name", name));
                }
                answer.put("Categories", categories);
                break;
            case "BrandedAppHomePage":
                String[] app = query.getOrDefault("appId", "").split("\\|");
                answer.put("Issues", select(c -> app.length == 2 && c.publisherId.equals(app[0]) && String.valueOf(c.productId).equals(app[1]))
                        .limit(Integer.parseInt(query.get("PageSize"))).collect(Collectors.toList()));
                break;
            case "Home":
                answer.put("Issues", issues.stream().limit(Integer.parseInt(query.get("PageSize"))).collect(Collectors.toList()));
                break;
            case "Catalog":
                List<Content> matches = select(c -> matches(query.get("PublisherId"), c.publisherId)
                        && (unset(query.get("CategoryId")) || query.get("CategoryId").equals(c.category) || query.get("CategoryId").equals(c.category.replace("&", "-")))
                        && (unset(query.get("ProductName")) || c.productName.toLowerCase().contains(query.get("ProductName").toLowerCase()))
                        && matches(query.get("ProductId"), String.valueOf(c.productId))
                        && matches(query.get("IssueYear"), c.issuedOn.substring(0, 4))
                        && (unset(query.get("IssueMonth")) || Integer.parseInt(query.get("IssueMonth")) == Integer.parseInt(c.issuedOn.substring(5, 7))))
                        .collect(Collectors.toList());
                int pageIndex = Integer.parseInt(query.get("PageIndex"));
                int pageSize = Integer.parseInt(query.get("pageSize"));
                int from = Math.min(matches.size(), (pageIndex - 1) * pageSize);
                answer.put("CatalogIssues", matches.subList(from, Math.min(matches.size(), from + pageSize)));
                answer.put("PageCount", (matches.size() + pageSize - 1) / pageSize);
                answer.put("TotalNoOfRecords", matches.size());
                break;
            case "IssueDetails":
                Content issue = select(c -> c.productName.equals(query.get("productName")) && c.name.equals(query.get("issueName")))
                        .findFirst().orElse(null);
                if (issue == null) {
                    return new Response(404, null, new byte[0]);
                }
                JsonObject info = GSON.toJsonTree(issue).getAsJsonObject();
                info.addProperty("ContentSize", size(issue.id) > 0 ? size(issue.id) : issue.size);
                answer.put("IssueInfo", info);
                answer.put("RecentIssues", select(c -> c != issue && c.productId == issue.productId).collect(Collectors.toList()));
                answer.put("SimilarIssues", select(c -> c != issue && c.category.equals(issue.category)).collect(Collectors.toList()));
                break;
            case "Publishers":
                answer.put("Publishers", catalog.publishers);
                break;
            case "Search":
                String prediction = query.getOrDefault("prediction", "").toLowerCase();
                Set<String> names = new LinkedHashSet<>();
                for (Product product : catalog.products) {
                    if (product.productName.toLowerCase().contains(prediction)) {
                        names.add(product.productName);
                    }
                }
                answer.put("Predictions", names);
                break;
            default:
                return new Response(404, null, new byte[0]);
        }
        return new Response(200, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * tp=i: the cover of tid=id_width, a JPEG drawn for the issue. tp=z: the issue's files one after
     * another, so a HEAD request gets their total size as Content-Length.
     */
    private static Response distribution(Map<String, String> query) throws IOException {
        String tid = query.getOrDefault("tid", "");
        if ("i".equals(query.get("tp")) && tid.matches("\\d+_\\d+")) {
            Content issue = find(query.get("pid"), tid.substring(0, tid.indexOf('_')));
            if (issue != null) {
                return new Response(200, "image/jpeg", cover(issue, Integer.parseInt(tid.substring(tid.indexOf('_') + 1))));
            }
        } else if ("z".equals(query.get("tp")) && find(query.get("pid"), tid) != null && !files(tid).isEmpty()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (Path file : files(tid)) {
                Files.copy(file, body);
            }
            return new Response(200, "application/octet-stream", body.toByteArray());
        }
        return new Response(404, null, new byte[0]);
    }

    /**
     * /Content/publisherId/id/file: the issue's file, from the offset a "Range: bytes=N-" header
     * asks for. An offset at the end gives an empty 206, so a finished file stays finished.
     */
    private static Response content(String path, String range) throws IOException {
        String[] parts = path.split("/");
        Path file = null;
        if (parts.length == 5 && find(parts[2], parts[3]) != null) {
            Path folder = CONTENT.resolve(parts[3]).normalize();
            file = folder.resolve(parts[4]).normalize();
            if (!file.getParent().equals(folder) || !Files.isRegularFile(file)) {
                file = null;
            }
        }
        if (file == null) {
            return new Response(404, null, new byte[0]);
        }
        byte[] bytes = Files.readAllBytes(file);
        if (range == null || !range.matches("bytes=\\d+-")) {
            return new Response(200, "application/octet-stream", bytes);
        }
        int offset = Integer.parseInt(range.substring(6, range.length() - 1));
        if (offset > bytes.length) {
            Response response = new Response(416, null, new byte[0]);
            response.headers.put("Content-Range", "bytes */" + bytes.length);
            return response;
        }
        Response response = new Response(206, "application/octet-stream", Arrays.copyOfRange(bytes, offset, bytes.length));
        if (offset < bytes.length) {
            response.headers.put("Content-Range", "bytes " + offset + "-" + (bytes.length - 1) + "/" + bytes.length);
        }
        return response;
    }

    /**
     * Whether a filter value means "no filter": missing, empty, -1, 0 or All.
     */
    private static boolean unset(String value) {
        return value == null || value.isEmpty() || value.equals("-1") || value.equals("0") || value.equalsIgnoreCase("All");
    }

    private static boolean matches(String filter, String value) {
        return unset(filter) || filter.equals(value);
    }

    private static Stream<Content> select(Predicate<Content> filter) {
        return issues.stream().filter(filter);
    }

    /**
     * The issue with this id and publisher, or null.
     */
    private static Content find(String publisherId, String id) {
        return select(c -> c.id.equals(id) && c.publisherId.equals(publisherId)).findFirst().orElse(null);
    }

    /**
     * The issue's files in stubs/data/content/id/, sorted by name; none when it has no content.
     */
    private static List<Path> files(String id) throws IOException {
        Path folder = CONTENT.resolve(id);
        if (!Files.isDirectory(folder)) {
            return new ArrayList<>();
        }
        try (Stream<Path> list = Files.list(folder)) {
            return list.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
    }

    private static long size(String id) {
        try {
            long total = 0;
            for (Path file : files(id)) {
                total += Files.size(file);
            }
            return total;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A cover width pixels wide and 4:3 tall: a solid colour of its own for each issue, with the
     * product, issue name and id drawn on it.
     */
    private static byte[] cover(Content issue, int width) throws IOException {
        int height = width * 4 / 3;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.getHSBColor((Integer.parseInt(issue.id) * 0.618034f) % 1, 0.55f, 0.85f));
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(Color.WHITE);
        graphics.setFont(new Font(Font.SANS_SERIF, Font.BOLD, width / 10));
        graphics.drawString(issue.productName, width / 16, height / 5);
        graphics.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, width / 12));
        graphics.drawString(issue.name, width / 16, height / 2);
        graphics.drawString("#" + issue.id, width / 16, height * 3 / 4);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpeg", out);
        return out.toByteArray();
    }

    static class Request {
        String method;
        String path;
        byte[] body;
        /**
         * Decoded parameters; names match in any case (the app sends both PageSize and pageSize).
         */
        final Map<String, String> query = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    }

    static class Response {
        final int code;
        final Map<String, String> headers = new LinkedHashMap<>();
        final byte[] body;

        Response(int code, String type, byte[] body) {
            this.code = code;
            this.body = body;
            if (type != null) {
                headers.put("Content-Type", type);
            }
        }
    }

    /**
     * stubs/data/catalog.json.
     */
    private static class Catalog {
        String webUrl;
        List<String> categories;
        List<Publisher> publishers;
        List<Product> products;
        List<Issue> issues;
    }

    private static class Publisher {
        String publisherId;
        String publisherName;
    }

    private static class Product {
        int productId;
        String productName;
        String publisherId;
    }

    /**
     * An issue as catalog.json keeps it; size is the download size given for issues without files.
     */
    private static class Issue {
        String id;
        int productId;
        String name;
        String category;
        String description;
        String issuedOn;
        String publishedOn;
        long size;
    }

    /**
     * An issue as the service sends it, under the app's Content keys; the transient fields are not
     * sent.
     */
    private static class Content {
        String id;
        String name;
        String publisherId;
        String publisherName;
        String productName;
        String category;
        String description;
        String issuedOn;
        String publishedOn;
        String webUrl;
        transient int productId;
        transient long size;

        Content(Issue issue) {
            Product product = catalog.products.stream().filter(p -> p.productId == issue.productId).findFirst().get();
            id = issue.id;
            name = issue.name;
            publisherId = product.publisherId;
            publisherName = catalog.publishers.stream().filter(p -> p.publisherId.equals(product.publisherId)).findFirst().get().publisherName;
            productName = product.productName;
            category = issue.category;
            description = issue.description;
            issuedOn = issue.issuedOn;
            publishedOn = issue.publishedOn;
            webUrl = catalog.webUrl;
            productId = issue.productId;
            size = issue.size;
        }
    }
}
