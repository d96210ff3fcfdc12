/*
 * Stand-in for the store's servers, which are not part of this project: a small HTTP server on
 * this machine that answers what the app asks from a data folder (see README, "The store server
 * stand-in"). Every answer is computed from what is in the folder.
 *
 *   java stubs/server/storeserver/StoreServer.java DATA_DIR [PORT] [PAGE_SIZE]
 */
package storeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StoreServer {
    private static final Pattern THEME_PATH = Pattern.compile(".*/size/(\\d+)/waterfall\\.json");
    private final File data;
    private final int pageSize;
    private final HttpServer http;

    private StoreServer(File data, int port, int pageSize) throws IOException {
        this.data = data;
        this.pageSize = pageSize;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static StoreServer start(File data, int port, int pageSize) throws IOException {
        return new StoreServer(data, port, pageSize);
    }

    /** The address to set as both store.wallpaper.url and store.theme.url. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StoreServer server = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080,
                args.length > 2 ? Integer.parseInt(args[2]) : 20);
        System.out.println("Store server stand-in serving " + args[0] + " at " + server.url());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        Matcher theme = THEME_PATH.matcher(path);
        File file = path.startsWith("/files/") ? findFile(path.substring(7)) : null;
        String next = query.getOrDefault("next", "");
        int slash = next.lastIndexOf('/');
        if (path.startsWith("/list/")) {
            sendJson(exchange, page("lists/" + path.substring(6), null));
        } else if (path.equals("/list")) {
            // A request that names no item (an empty list has none to name) is past the list's end.
            sendJson(exchange, slash > 0 ? page("lists/" + next.substring(0, slash), next.substring(slash + 1))
                    : "{\"code\":200,\"msg\":\"ok\",\"datas\":[]}");
        } else if (path.equals("/diversion")) {
            sendJson(exchange, page("diversion/" + query.get("effect"), null));
        } else if (file != null) {
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.sendResponseHeaders(200, body.length);
            send(exchange, body);
        } else if (theme.matches()) {
            sendJson(exchange, themes(query.get("type"), Integer.parseInt(query.getOrDefault("o", "0")),
                    Integer.parseInt(theme.group(1))));
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
    }

    /**
     * A list folder (lists/KEY or diversion/EFFECT) holds one folder per item, named after its
     * package, holding the file package.type. Items are sorted by package; a page holds those
     * after the package named after. An item's id is its list, a slash and its package (KEY/package
     * for a list), so that an id alone names the page that follows it. A list with no folder
     * answers code 404.
     */
    private String page(String list, String after) {
        File folder = new File(data, list);
        if (!folder.isDirectory()) {
            return "{\"code\":404,\"msg\":\"no such list\",\"datas\":[]}";
        }
        StringBuilder items = new StringBuilder();
        int count = 0;
        for (File item : sorted(folder)) {
            String pkg = item.getName();
            String type = packageType(item);
            if (type == null || (after != null && pkg.compareTo(after) <= 0) || count == pageSize) {
                continue;
            }
            items.append(count++ == 0 ? "" : ",").append("{\"id\":").append(quote(list.replaceFirst("^lists/", "") + "/" + pkg))
                    .append(",\"name\":").append(quote(pkg))
                    .append(",\"package_name\":").append(quote(pkg))
                    .append(",\"package_type\":").append(quote(type))
                    .append(",\"download_url\":").append(quote(url() + "files/" + pkg + "." + type)).append("}");
        }
        return "{\"code\":200,\"msg\":\"ok\",\"baseurl\":" + quote(url() + "files/") + ",\"datas\":[" + items + "]}";
    }

    private static String packageType(File item) {
        for (File file : sorted(item)) {
            String rest = file.getName().substring(Math.min(file.getName().length(), item.getName().length()));
            if (file.getName().startsWith(item.getName()) && rest.matches("\\.[^.]+")) {
                return rest.substring(1);
            }
        }
        return null;
    }

    /** A file the app fetches by name: one of the files in an item folder of any list. */
    private File findFile(String name) {
        for (String kind : new String[]{"lists", "diversion"}) {
            for (File list : sorted(new File(data, kind))) {
                for (File item : sorted(list)) {
                    for (File file : sorted(item)) {
                        if (file.isFile() && file.getName().equals(name)) {
                            return file;
                        }
                    }
                }
            }
        }
        return null;
    }

    /** themes/TYPE holds one JSON object a theme; the answer skips offset and holds size. */
    private String themes(String type, int offset, int size) throws IOException {
        List<String> themes = new ArrayList<>();
        for (File file : sorted(new File(data, "themes/" + type))) {
            if (file.getName().endsWith(".json") && themes.size() < offset + size) {
                themes.add(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim());
            }
        }
        return "{\"themes\":[" + String.join(",", themes.subList(Math.min(offset, themes.size()), themes.size())) + "]}";
    }

    private static List<File> sorted(File folder) {
        File[] files = folder.listFiles();
        List<File> list = files == null ? new ArrayList<File>() : new ArrayList<>(Arrays.asList(files));
        list.sort(null);
        return list;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void sendJson(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        send(exchange, body);
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
