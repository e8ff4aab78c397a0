// Stand-in for the upload gateway, a web site outside this program (no registry serves it): its
// page carries the <meta name="afelo_gateway" content="PATH" /> marker, and the script at PATH
// answers the program's afelo_* requests (NetworkUtils.checkLogin, SourceSelectionPanel's
// NetworkSourcePanel, ImageProcessPanel.uploadViaAgate). JDK only. Folders and files are real ones
// under the root folder given at start; the permitted folders are the root's top-level folders.
//
// Usage: java -cp afelo.jar gateway.GatewayServer ROOT USER PASSWORD PORT
// then enter http://localhost:PORT (or localhost:PORT) as the server in the program.
//
// Script requests (GET query, urlencoded POST or multipart/form-data POST), fields mode, username,
// password and:
//   afelo_login              -> <valid_user>yes</valid_user> or <valid_user>no</valid_user>
//   afelo_listPermittedDirs  -> <data> / <dir>/TOP</dir> one a line / </data>
//   afelo_listFiles   dir    -> <data> / <dir>..</dir> (below a top folder) and <dir>SUB</dir> one a
//                               line / </data>, then <write_permission>yes|no</write_permission>
//   afelo_createDir   path, newDirName -> <dir_created>PATH</dir_created>, or
//                               <error>invalid_directory_name</error> / <error>permission_denied</error>
//   afelo_upload      dir, name, file  -> <file_uploaded>PATH</file_uploaded>, or <error>bad_file_type</error>,
//                               <error>bad_file_name</error> / <error>permission_denied</error>
// Every answer is text/xml whose first line is the XML declaration; a wrong login answers
// valid_user no (login) or permission_denied (every other mode), as does a path that is not an
// existing folder below a top-level folder (the root itself, "..", links out of the root). An
// upload replaces a file of the same name. Site pages: "/" and every folder answer an HTML
// listing that carries the meta tag; files are served as they are.
package gateway;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class GatewayServer implements HttpHandler {

    /** Path of the gateway script, announced in the site page's meta tag. */
    static final String SCRIPT_PATH = "/cgi-bin/gateway";

    /**
     * Names accepted for uploaded files and new folders. The program's rename after bad_file_name
     * (FileUtils.sanitizeFileName, then the original extension) always yields such a name.
     */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_-][A-Za-z0-9._-]*");

    /** The program's image extensions (FileBrowserPanel.IMAGE_EXTENSIONS), compared ignoring case. */
    private static final Set<String> IMAGE_TYPES = Set.of("jpg", "jpeg", "gif", "png");

    private static final byte[] CRLF = { '\r', '\n' };

    private final Path root;

    private final String user;

    private final String password;

    GatewayServer(Path root, String user, String password) {
        this.root = root;
        this.user = user;
        this.password = password;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 4) {
            System.err.println("usage: java gateway.GatewayServer ROOT USER PASSWORD PORT");
            System.exit(2);
        }
        Path root = Paths.get(args[0]).toRealPath();
        if (!Files.isDirectory(root)) {
            System.err.println("not a folder: " + root);
            System.exit(2);
        }
        int port = Integer.parseInt(args[3]);
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", new GatewayServer(root, args[1], args[2]));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Gateway for " + root + " at http://localhost:" + port + "/ (script "
                + SCRIPT_PATH + ")");
    }

    public void handle(HttpExchange exchange) throws IOException {
        try {
            if (SCRIPT_PATH.equals(exchange.getRequestURI().getPath())) {
                answerScript(exchange);
            } else {
                answerSite(exchange);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(exchange, 500, "text/plain; charset=UTF-8", "internal error\n");
            } catch (IOException | RuntimeException alreadySent) {
                // the answer had begun; the connection is closed below
            }
        } finally {
            exchange.close();
        }
    }

    /* ## Gateway script ################################################ */

    private void answerScript(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        if (!method.equals("GET") && !method.equals("POST")) {
            exchange.getResponseHeaders().set("Allow", "GET, POST");
            send(exchange, 405, "text/plain; charset=UTF-8", "method not allowed\n");
            return;
        }
        Map<String, String> fields = new HashMap<>();
        Map<String, FilePart> files = new HashMap<>();
        readQuery(exchange.getRequestURI().getRawQuery(), fields);
        if (method.equals("POST")) {
            readBody(exchange, fields, files);
        }

        String mode = fields.get("mode");
        boolean valid = user.equals(fields.get("username")) && password.equals(fields.get("password"));
        List<String> lines = new ArrayList<>();
        int status = 200;
        if ("afelo_login".equals(mode)) {
            lines.add("<valid_user>" + (valid ? "yes" : "no") + "</valid_user>");
        } else if (mode == null || !Set.of("afelo_listPermittedDirs", "afelo_listFiles", "afelo_createDir",
                "afelo_upload").contains(mode)) {
            status = 400;
            lines.add("<error>unknown_mode</error>");
        } else if (!valid) {
            lines.add("<error>permission_denied</error>");
        } else if (mode.equals("afelo_listPermittedDirs")) {
            listPermittedDirs(lines);
        } else if (mode.equals("afelo_listFiles")) {
            listFiles(fields.get("dir"), lines);
        } else if (mode.equals("afelo_createDir")) {
            createDir(fields.get("path"), fields.get("newDirName"), lines);
        } else {
            upload(fields.get("dir"), fields.get("name"), files.get("file"), lines);
        }
        System.out.println(exchange.getRemoteAddress() + " " + method + " " + mode + " " + describe(fields)
                + "-> " + String.join(" ", lines));

        StringBuilder answer = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response>\n");
        for (String line : lines) {
            answer.append(line).append('\n');
        }
        answer.append("</response>\n");
        send(exchange, status, "text/xml; charset=UTF-8", answer.toString());
    }

    private void listPermittedDirs(List<String> lines) throws IOException {
        lines.add("<data>");
        for (String name : subfolders(root)) {
            lines.add("<dir>/" + name + "</dir>");
        }
        lines.add("</data>");
    }

    private void listFiles(String dir, List<String> lines) throws IOException {
        Path folder = resolveFolder(dir);
        if (folder == null) {
            lines.add("<error>permission_denied</error>");
            return;
        }
        lines.add("<data>");
        // "up" is offered only below a top folder: the program cuts the last "/NAME" off the
        // current path, and above a top folder lies the root, which is not permitted
        if (root.relativize(folder).getNameCount() > 1) {
            lines.add("<dir>..</dir>");
        }
        for (String name : subfolders(folder)) {
            lines.add("<dir>" + name + "</dir>");
        }
        lines.add("</data>");
        lines.add("<write_permission>" + (Files.isWritable(folder) ? "yes" : "no") + "</write_permission>");
    }

    private void createDir(String path, String newDirName, List<String> lines) throws IOException {
        Path folder = resolveFolder(path);
        if (folder == null || !Files.isWritable(folder)) {
            lines.add("<error>permission_denied</error>");
            return;
        }
        if (newDirName == null || !NAME.matcher(newDirName).matches() || newDirName.length() > 255
                || Files.exists(folder.resolve(newDirName), java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
            lines.add("<error>invalid_directory_name</error>");
            return;
        }
        Path created = Files.createDirectory(folder.resolve(newDirName));
        lines.add("<dir_created>" + webPath(created) + "</dir_created>");
    }

    private void upload(String dir, String name, FilePart file, List<String> lines) throws IOException {
        Path folder = resolveFolder(dir);
        if (folder == null || !Files.isWritable(folder)) {
            lines.add("<error>permission_denied</error>");
            return;
        }
        if (file == null) {
            lines.add("<error>missing_file</error>");
            return;
        }
        if (name == null) {
            name = file.fileName;
        }
        // The type is judged first: a name without a dot can't be renamed by the program
        int dot = name == null ? -1 : name.lastIndexOf('.');
        if (dot < 0 || !IMAGE_TYPES.contains(name.substring(dot + 1).toLowerCase(Locale.ROOT))) {
            lines.add("<error>bad_file_type</error>");
            return;
        }
        if (!NAME.matcher(name).matches() || name.length() > 255) {
            lines.add("<error>bad_file_name</error>");
            return;
        }
        Path target = folder.resolve(name);
        // An existing file is replaced: the program resends the same name after bad_file_name
        // when the name is already clean, so refusing existing names would never end
        if (Files.isDirectory(target) || Files.isSymbolicLink(target)) {
            lines.add("<error>permission_denied</error>");
            return;
        }
        Files.write(target, file.data);
        lines.add("<file_uploaded>" + webPath(target) + "</file_uploaded>");
    }

    /**
     * @param dir a path such as "/TOP/SUB" as the program sends it (a trailing "/" is allowed)
     * @return the existing folder under a top-level folder of the root, or null when the path is
     *         missing, is the root itself, contains "." or "..", or leads out of the root
     */
    private Path resolveFolder(String dir) throws IOException {
        if (dir == null || !dir.startsWith("/") || dir.indexOf('\\') >= 0 || dir.indexOf('\0') >= 0) {
            return null;
        }
        Path folder = root;
        for (String segment : dir.split("/")) {
            if (segment.isEmpty()) {
                continue;
            }
            if (segment.equals(".") || segment.equals("..")) {
                return null;
            }
            folder = folder.resolve(segment);
        }
        if (folder.equals(root) || !Files.isDirectory(folder) || !folder.toRealPath().startsWith(root)
                || !folder.normalize().startsWith(root)) {
            return null;
        }
        return folder;
    }

    /** Names of the folders in folder, leaving out links that lead out of the root. */
    private List<String> subfolders(Path folder) throws IOException {
        List<String> names = new ArrayList<>();
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(folder)) {
            for (Path entry : entries) {
                if (Files.isDirectory(entry) && entry.toRealPath().startsWith(root)) {
                    names.add(entry.getFileName().toString());
                }
            }
        }
        Collections.sort(names);
        return names;
    }

    private String webPath(Path path) {
        return "/" + root.relativize(path).toString().replace('\\', '/');
    }

    private static String describe(Map<String, String> fields) {
        StringBuilder s = new StringBuilder();
        for (String key : new String[] { "dir", "path", "newDirName", "name" }) {
            if (fields.containsKey(key)) {
                s.append(key).append('=').append(fields.get(key)).append(' ');
            }
        }
        return s.toString();
    }

    /* ## Request parsing ############################################### */

    private static void readQuery(String raw, Map<String, String> fields) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(formDecode(key), formDecode(value));
        }
    }

    private static String formDecode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static void readBody(HttpExchange exchange, Map<String, String> fields,
            Map<String, FilePart> files) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null) {
            return;
        }
        String lower = type.toLowerCase(Locale.ROOT);
        if (lower.startsWith("application/x-www-form-urlencoded")) {
            readQuery(new String(body, StandardCharsets.ISO_8859_1), fields);
        } else if (lower.startsWith("multipart/form-data")) {
            Matcher m = Pattern.compile("(?i);\\s*boundary=(\"([^\"]*)\"|[^;\\s]+)").matcher(type);
            if (m.find()) {
                readMultipart(body, m.group(2) != null ? m.group(2) : m.group(1), fields, files);
            }
        }
    }

    /**
     * Splits a multipart/form-data body (RFC 7578) into text fields and file parts. Part data is
     * kept byte for byte; text fields are read as UTF-8 (the program's StringParts send US-ASCII).
     */
    static void readMultipart(byte[] body, String boundary, Map<String, String> fields,
            Map<String, FilePart> files) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] nextDelimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        if (pos < 0) {
            return;
        }
        pos += delimiter.length;
        while (pos + 1 < body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            // rest of the delimiter line (optional padding), then the part's header lines
            int lineEnd = indexOf(body, CRLF, pos);
            if (lineEnd < 0) {
                return;
            }
            int headerStart = lineEnd + 2;
            int dataStart;
            String headers;
            if (startsWith(body, headerStart, CRLF)) {
                headers = "";
                dataStart = headerStart + 2;
            } else {
                int headerEnd = indexOf(body, new byte[] { '\r', '\n', '\r', '\n' }, headerStart);
                if (headerEnd < 0) {
                    return;
                }
                headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
                dataStart = headerEnd + 4;
            }
            int dataEnd = indexOf(body, nextDelimiter, dataStart);
            if (dataEnd < 0) {
                return;
            }
            String name = null;
            String fileName = null;
            for (String header : headers.split("\r\n")) {
                int colon = header.indexOf(':');
                if (colon > 0 && header.substring(0, colon).trim().equalsIgnoreCase("Content-Disposition")) {
                    String value = header.substring(colon + 1);
                    name = dispositionParameter(value, "name");
                    fileName = dispositionParameter(value, "filename");
                }
            }
            if (name != null) {
                if (fileName != null) {
                    byte[] data = new byte[dataEnd - dataStart];
                    System.arraycopy(body, dataStart, data, 0, data.length);
                    files.put(name, new FilePart(fileName, data));
                } else {
                    fields.put(name, new String(body, dataStart, dataEnd - dataStart, StandardCharsets.UTF_8));
                }
            }
            pos = dataEnd + nextDelimiter.length;
        }
    }

    private static String dispositionParameter(String disposition, String parameter) {
        Matcher m = Pattern.compile("(?i);\\s*" + parameter + "\\s*=\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^;\\s]+)")
                .matcher(disposition);
        if (!m.find()) {
            return null;
        }
        return m.group(2) != null ? m.group(2).replaceAll("\\\\(.)", "$1") : m.group(1);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = Math.max(from, 0); i + pattern.length <= data.length; i++) {
            if (startsWith(data, i, pattern)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean startsWith(byte[] data, int at, byte[] pattern) {
        if (at + pattern.length > data.length) {
            return false;
        }
        for (int j = 0; j < pattern.length; j++) {
            if (data[at + j] != pattern[j]) {
                return false;
            }
        }
        return true;
    }

    static final class FilePart {

        final String fileName;

        final byte[] data;

        FilePart(String fileName, byte[] data) {
            this.fileName = fileName;
            this.data = data;
        }
    }

    /* ## Site pages #################################################### */

    /**
     * The site: "/" and every folder under the root answer a page that carries the gateway meta
     * tag (alone on its line, as the program reads it line by line) and lists the folder; files
     * are served as they are, so the folder the program opens after an upload can be viewed.
     */
    private void answerSite(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        if (!method.equals("GET") && !method.equals("HEAD")) {
            exchange.getResponseHeaders().set("Allow", "GET, HEAD");
            send(exchange, 405, "text/plain; charset=UTF-8", "method not allowed\n");
            return;
        }
        Path target = root;
        for (String segment : exchange.getRequestURI().getPath().split("/")) {
            if (segment.isEmpty()) {
                continue;
            }
            if (segment.equals(".") || segment.equals("..") || segment.indexOf('\\') >= 0) {
                target = null;
                break;
            }
            target = target.resolve(segment);
        }
        if (target == null || !Files.exists(target) || !target.toRealPath().startsWith(root)) {
            send(exchange, 404, "text/plain; charset=UTF-8", "not found\n");
            return;
        }
        if (Files.isDirectory(target)) {
            send(exchange, 200, "text/html; charset=UTF-8", page(target));
        } else {
            String type = URLConnection.guessContentTypeFromName(target.getFileName().toString());
            exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
            if (method.equals("HEAD")) {
                exchange.getResponseHeaders().set("Content-Length", Long.toString(Files.size(target)));
                exchange.sendResponseHeaders(200, -1);
            } else {
                exchange.sendResponseHeaders(200, Files.size(target));
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(target, out);
                }
            }
        }
    }

    private String page(Path folder) throws IOException {
        String title = folder.equals(root) ? "Upload gateway" : webPath(folder);
        StringBuilder html = new StringBuilder();
        html.append("<!DOCTYPE html>\n<html>\n<head>\n");
        html.append("<meta charset=\"UTF-8\" />\n");
        html.append("<meta name=\"afelo_gateway\" content=\"" + SCRIPT_PATH + "\" />\n");
        html.append("<title>").append(escape(title)).append("</title>\n</head>\n<body>\n");
        html.append("<h1>").append(escape(title)).append("</h1>\n<ul>\n");
        List<String> names = new ArrayList<>();
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(folder)) {
            for (Path entry : entries) {
                names.add(entry.getFileName().toString() + (Files.isDirectory(entry) ? "/" : ""));
            }
        }
        Collections.sort(names);
        String base = folder.equals(root) ? "/" : webPath(folder) + "/";
        if (!folder.equals(root)) {
            Path parent = folder.getParent();
            html.append("<li><a href=\"").append(escape(link(parent.equals(root) ? "/" : webPath(parent) + "/")))
                    .append("\">../</a></li>\n");
        }
        for (String name : names) {
            html.append("<li><a href=\"").append(escape(link(base + name))).append("\">").append(escape(name))
                    .append("</a></li>\n");
        }
        html.append("</ul>\n</body>\n</html>\n");
        return html.toString();
    }

    private static String link(String path) {
        try {
            return new URI(null, null, path, null).toASCIIString();
        } catch (URISyntaxException e) {
            return path;
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", Integer.toString(bytes.length));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
