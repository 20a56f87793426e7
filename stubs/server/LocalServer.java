// Local replacement for the input method's web server: every URL of assets/resource_strings.txt is
// built on its `server` entry, http://127.0.0.1:8765, where this answers on the JDK's own HTTP server.
// It works from what it is sent and from the files in its folder: the cloud query's word table
// (words.txt), the versions it offers (versions.txt), its status (status.txt), the places around the
// map page's coordinates (places.txt) and its map image (map.png), the downloads (resource/, cell/),
// and the uploads it stores (uploads/, made on the first one).
// Run: java stubs/server/LocalServer.java [folder]   (the folder defaults to stubs/server)
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class LocalServer {
    public static final int PORT = 8765;
    // The key of the app's cipher stand-in (com.baidu.util.ChiperEncrypt), to read what it encrypts.
    private static final byte[] KEY = "ImeSpecStandKey1".getBytes(StandardCharsets.US_ASCII);
    private static HttpServer server;
    private static File dir;
    private static int serial;

    public static void main(String[] args) throws IOException {
        start(new File(args.length > 0 ? args[0] : "stubs/server"));
        System.out.println("Serving " + dir + " on http://127.0.0.1:" + PORT);
    }

    /** Starts serving the folder, unless this class already serves one. */
    public static synchronized void start(File folder) throws IOException {
        if (server != null) {
            return;
        }
        dir = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", LocalServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> params = params(ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        String base = "http://" + ex.getRequestHeaders().getFirst("Host");
        String name = path.substring(path.lastIndexOf('/') + 1);
        byte[] reply;
        try {
            switch (path) {
                case "/voice/query":
                    reply = cloudQuery(multipart(ex, body)).getBytes(StandardCharsets.UTF_8);
                    break;
                case "/query":
                    reply = places(params(decrypt(Base64.getUrlDecoder().decode(params.get("req")))), base);
                    break;
                case "/map":
                    reply = Files.readAllBytes(new File(dir, "map.png").toPath());
                    break;
                case "/update":
                    reply = offer("app", params.get("ver"), base, true);
                    break;
                case "/biword/check":
                    reply = offer("biword", params.get("ver"), base, false);
                    break;
                case "/status":
                    reply = ("{\"status\":" + text("status.txt").trim() + "}").getBytes();
                    break;
                case "/report":
                    store("report", ex.getRequestURI().getRawQuery().getBytes());
                    reply = "ok".getBytes();
                    break;
                case "/crash/upload":
                    store("crash", logRecords(multipart(ex, body).get("bn3")));
                    reply = "ok".getBytes();
                    break;
                case "/log/crash":
                    store("crash", gunzip(multipart(ex, body).get("bn3")));
                    reply = "ok".getBytes();
                    break;
                case "/log/upload":
                    // the learned words sent for sync come back as the file the engine reloads
                    byte[] words = gunzip(decrypt(multipart(ex, body).get("dy01")));
                    store("words", words);
                    reply = wordFile("bipt", new String(words, StandardCharsets.UTF_8));
                    break;
                case "/share/upload":
                    reply = (base + "/share/" + store("share", decrypt(body))).getBytes();
                    break;
                case "/feedback":
                    store("feedback", decrypt(body));
                    reply = "ok".getBytes();
                    break;
                case "/cell/list":
                    reply = cellList().getBytes(StandardCharsets.UTF_8);
                    break;
                default:
                    String folder = path.substring(1, path.length() - name.length());
                    reply = folder.equals("share/") ? download(new File(dir, "uploads"), name)
                            : folder.equals("resource/") || folder.equals("cell/") ? download(new File(dir, folder), name) : null;
            }
        } catch (Exception e) {
            reply = null;
        }
        ex.getResponseHeaders().set("Content-Type", path.equals("/map") ? "image/png" : "text/plain; charset=utf-8");
        ex.sendResponseHeaders(reply == null ? 404 : 200, reply == null ? -1 : reply.length);
        if (reply != null) {
            ex.getResponseBody().write(reply);
        }
        ex.close();
    }

    // ---- cloud query: the code sent as content becomes words of words.txt ----

    private static String cloudQuery(Map<String, byte[]> form) throws IOException {
        String code = new String(form.get("content"), StandardCharsets.UTF_8).toLowerCase();
        String idx = new String(form.get("idx"), StandardCharsets.UTF_8);
        // code<TAB>word<TAB>frequency lines
        List<String[]> table = new ArrayList<>();
        for (String line : text("words.txt").split("\n")) {
            if (!line.startsWith("#") && line.split("\t").length == 3) {
                table.add(line.trim().split("\t"));
            }
        }
        // Longest codes first at each point; what is left at the end may be the start of a code.
        StringBuilder slots = new StringBuilder();
        int at = 0;
        while (at < code.length()) {
            String rest = code.substring(at);
            String best = null;
            for (String[] e : table) {
                if (rest.startsWith(e[0]) && (best == null || e[0].length() > best.length())) {
                    best = e[0];
                }
            }
            if (best == null) {
                for (String[] e : table) {
                    if (e[0].startsWith(rest) && (best == null || e[0].length() < best.length())) {
                        best = e[0];
                    }
                }
            }
            if (best == null) {
                slots.setLength(0);
                break;
            }
            StringBuilder slot = new StringBuilder();
            for (String[] e : table) {
                if (e[0].equals(best)) {
                    slot.append(slot.length() > 0 ? "," : "").append("{\"").append(e[1]).append("\":")
                            .append(Integer.parseInt(e[2]) / 100.0).append('}');
                }
            }
            slots.append(slots.length() > 0 ? "," : "").append('[').append(slot).append(']');
            at += Math.min(best.length(), rest.length());
        }
        // A code it has no words for gets a result without content.
        return "{\"sn\":\"" + String.format("%016d", ++serial) + "\",\"vtln\":\"0\",\"idxs\":[{\"result\":"
                + "{\"err_no\":0,\"idx\":" + idx + ",\"corpus_no\":\"" + table.size() + "\"}"
                + (slots.length() > 0 ? ",\"content\":[" + slots + "]" : "") + "}]}";
    }

    // ---- the map page: a reverse lookup, or a search for places around the coordinates ----

    private static byte[] places(Map<String, String> req, String base) throws IOException {
        String[] at = req.get("location").split(",");
        double lng = Double.parseDouble(at[0]);
        double lat = Double.parseDouble(at[1]);
        String query = req.get("query");
        // name<TAB>address<TAB>lng<TAB>lat lines, nearest first
        List<String[]> found = new ArrayList<>();
        for (String line : text("places.txt").split("\n")) {
            String[] p = line.trim().split("\t");
            if (!line.startsWith("#") && p.length == 4
                    && (query == null || p[0].contains(query) || p[1].contains(query))) {
                found.add(p);
            }
        }
        found.sort((a, b) -> Double.compare(metres(a, lng, lat), metres(b, lng, lat)));
        if (query == null) {
            String label = found.isEmpty() ? at[0] + "," + at[1] : found.get(0)[0] + "\n" + found.get(0)[1];
            return ("{\"url\":\"" + base + "/map?\",\"paras\":\"center=" + lng + "," + lat + "&width=" + req.get("width")
                    + "&height=" + req.get("height") + "&zoom=" + req.get("zoom") + "\",\"label\":\""
                    + URLEncoder.encode(label, "UTF-8") + "\"}").getBytes(StandardCharsets.UTF_8);
        }
        StringBuilder results = new StringBuilder();
        for (int i = 0; i < found.size(); i++) {
            String[] p = found.get(i);
            long m = Math.round(metres(p, lng, lat));
            results.append(i > 0 ? "," : "").append("{\"name\":\"").append(p[0]).append("\",\"address\":\"")
                    .append(p[1]).append("\",\"uid\":\"").append(p[2]).append(',').append(p[3])
                    .append("\",\"distance_readable\":\"").append(m < 1000 ? m + "米" : m / 100 / 10.0 + "公里")
                    .append("\",\"location\":\"{\\\"lng\\\":").append(p[2]).append(",\\\"lat\\\":").append(p[3]).append("}\"}");
        }
        return ("{\"results\":[" + results + "]}").getBytes(StandardCharsets.UTF_8);
    }

    private static double metres(String[] place, double lng, double lat) {
        double dx = (Double.parseDouble(place[2]) - lng) * 111320 * Math.cos(Math.toRadians(lat));
        double dy = (Double.parseDouble(place[3]) - lat) * 110540;
        return Math.sqrt(dx * dx + dy * dy);
    }

    // ---- versions: what versions.txt offers against the version sent ----

    // versions.txt: kind<TAB>version code<TAB>version name<TAB>package<TAB>file under resource/.
    // "T" and the file's name, package, url, md5 and length when it is newer than ver (the app's
    // update adds the bigram dictionary's url, md5 and length), otherwise "F" and the name.
    private static byte[] offer(String kind, String ver, String base, boolean withPackage) throws Exception {
        Map<String, String[]> offers = new HashMap<>();
        for (String line : text("versions.txt").split("\n")) {
            if (!line.startsWith("#") && line.split("\t").length == 5) {
                offers.put(line.split("\t")[0], line.trim().split("\t"));
            }
        }
        String[] o = offers.get(kind);
        if (Integer.parseInt(o[1]) <= Integer.parseInt(ver)) {
            return ("F\n" + o[2] + "\n").getBytes(StandardCharsets.UTF_8);
        }
        StringBuilder sb = new StringBuilder("T\n");
        if (withPackage) {
            sb.append(o[2]).append('\n').append(o[3]).append('\n');
        }
        sb.append(fileInfo(o[4], base));
        if (withPackage && offers.containsKey("biword")) {
            sb.append(fileInfo(offers.get("biword")[4], base));
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String fileInfo(String name, String base) throws Exception {
        byte[] data = download(new File(dir, "resource"), name);
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            md5.append(String.format("%02x", b));
        }
        return base + "/resource/" + name + "\n" + md5 + "\n" + data.length + "\n";
    }

    // ---- downloads ----

    // A file of the folder; a .dat word file kept there as UTF-8 text (.txt) is sent in the engine's
    // learned-words form. Null when there is neither.
    private static byte[] download(File folder, String name) throws IOException {
        File f = new File(folder, name);
        File words = new File(folder, name.replaceAll("\\.dat$", ".txt"));
        if (f.isFile()) {
            return Files.readAllBytes(f.toPath());
        }
        return name.endsWith(".dat") && words.isFile() ? wordFile("", Files.readString(words.toPath())) : null;
    }

    private static byte[] wordFile(String tag, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(tag.getBytes(StandardCharsets.US_ASCII));
        out.write(0xFF);
        out.write(0xFE);
        out.writeBytes(text.getBytes(StandardCharsets.UTF_16LE));
        return out.toByteArray();
    }

    // The cell dictionaries of cell/, a line each: file<TAB>title (its "# " line)<TAB>word count.
    private static String cellList() throws IOException {
        StringBuilder sb = new StringBuilder();
        File[] cells = new File(dir, "cell").listFiles((d, n) -> n.endsWith(".txt"));
        java.util.Arrays.sort(cells);
        for (File cell : cells) {
            String title = "";
            int count = 0;
            for (String line : Files.readString(cell.toPath()).split("\n")) {
                if (line.startsWith("# ")) {
                    title = title.isEmpty() ? line.substring(2).trim() : title;
                } else if (line.split("\t").length >= 4) {
                    count++;
                }
            }
            sb.append(cell.getName().replace(".txt", ".dat")).append('\t').append(title).append('\t').append(count).append('\n');
        }
        return sb.toString();
    }

    // ---- uploads ----

    // Keeps data as uploads/<kind>-<n>.txt; returns that file's name.
    private static synchronized String store(String kind, byte[] data) throws IOException {
        File uploads = new File(dir, "uploads");
        uploads.mkdirs();
        int n = 1;
        while (new File(uploads, kind + "-" + n + ".txt").exists()) {
            n++;
        }
        File f = new File(uploads, kind + "-" + n + ".txt");
        Files.write(f.toPath(), data);
        return f.getName();
    }

    private static byte[] decrypt(byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(data, 0, 16));
        return c.doFinal(data, 16, data.length - 16);
    }

    // Unpacks gzip data; data that is not gzip is kept as it is.
    private static byte[] gunzip(byte[] data) {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return in.readAllBytes();
        } catch (IOException e) {
            return data;
        }
    }

    // The logs of the crash list, each an 8-byte name, its length (4 bytes, little-endian) and its
    // data, packed or not: each becomes its name and text, a line each.
    private static byte[] logRecords(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int p = 0; p + 12 <= data.length; ) {
            int len = (data[p + 8] & 0xFF) | (data[p + 9] & 0xFF) << 8 | (data[p + 10] & 0xFF) << 16 | (data[p + 11] & 0xFF) << 24;
            out.writeBytes(new String(data, p, 8, StandardCharsets.ISO_8859_1).getBytes());
            out.write('\n');
            out.writeBytes(gunzip(java.util.Arrays.copyOfRange(data, p + 12, p + 12 + len)));
            out.write('\n');
            p += 12 + len;
        }
        return out.toByteArray();
    }

    // ---- request parsing ----

    private static String text(String name) throws IOException {
        return Files.readString(new File(dir, name).toPath());
    }

    private static Map<String, String> params(byte[] query) {
        return params(new String(query, StandardCharsets.UTF_8));
    }

    private static Map<String, String> params(String query) {
        Map<String, String> map = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    // The parts of a multipart/form-data body by name.
    private static Map<String, byte[]> multipart(HttpExchange ex, byte[] body) {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        Map<String, byte[]> parts = new HashMap<>();
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (head > 0 && name > 0 && name < head) {
                String data = part.substring(head + 4);
                data = data.endsWith("\r\n") ? data.substring(0, data.length() - 2) : data;
                parts.put(part.substring(name + 6, part.indexOf('"', name + 6)), data.getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return parts;
    }
}
