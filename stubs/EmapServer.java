/*
 * Stand-in for the Emap web server (MapController.baseUrl), which can't be had.
 * A small HTTP server on the loopback address, written with the JDK's own
 * com.sun.net.httpserver, holding its data in memory. It answers what the MIDlet
 * sends, in the forms that the MIDlet's parsers read:
 *   <base>default.asp?act=maplist               name price size|...  (price in hundredths, size in KB)
 *   <base><name>                                the map file's bytes
 *   <base>?act=addplace&value=name|desc|x|y|map|uid
 *   <base>?act=myplaces&value=map|uid           count|id|name|desc|x|y|map|uid|...
 *   <base>?act=delplace&value=id|uid
 *   <base>?act=addevent&value=type|text|x|y|map|uid
 *   <base>?act=getevent&value=map               count|type|text|from|to|x|y|...
 *   <base>?act=search&value=query|map           count|name|desc|x|y|x|y|...
 *   <base>?act=feedback&value=text|uid
 * Start: java stubs/EmapServer.java PORT [MAP_FOLDER]  (the maps default to src/main/resources)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EmapServer
{
    /** The maps it serves, with their prices in hundredths. */
    private static final Map<String, Integer> CATALOGUE = new LinkedHashMap<>();
    static
    {
        CATALOGUE.put("tphcm.map", 1500);
        CATALOGUE.put("hanoi.map", 1250);
    }

    /** How long an event lasts, in minutes. */
    private static final int EVENT_MINUTES = 60;

    private final File mapFolder;
    private final List<String[]> places = new ArrayList<>();   // id, name, desc, x, y, map, uid
    private final List<String[]> events = new ArrayList<>();   // type, text, from, to, x, y, map, uid
    private final List<String> feedback = new ArrayList<>();
    private int lastPlaceId;

    EmapServer(File mapFolder)
    {
        this.mapFolder = mapFolder;
    }

    public static void main(String[] args) throws IOException
    {
        int port = Integer.parseInt(args[0]);
        File folder = new File(args.length > 1 ? args[1] : "src/main/resources");
        EmapServer server = new EmapServer(folder);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", server::handle);
        http.start();
        System.out.println("Emap stand-in server on 127.0.0.1:" + port);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String uri = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        byte[] body;
        int status = 200;
        synchronized (this)
        {
            if (query == null)
            {
                body = mapFile(uri.substring(uri.lastIndexOf('/') + 1));
            }
            else
            {
                body = answer(parameter(query, "act"), parameter(query, "value"));
            }
        }
        if (body == null)
        {
            status = 404;
            body = "not found".getBytes(StandardCharsets.UTF_8);
        }
        System.out.println(status + " " + exchange.getRequestURI());
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    private static String parameter(String query, String name)
    {
        for (String pair : query.split("&"))
        {
            if (pair.startsWith(name + "="))
            {
                return java.net.URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private byte[] mapFile(String name) throws IOException
    {
        File file = new File(mapFolder, name);
        return CATALOGUE.containsKey(name) && file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }

    private byte[] answer(String act, String value)
    {
        String[] v = value.split("\\|", -1);
        StringBuilder out = new StringBuilder();
        switch (act)
        {
            case "maplist":
                for (Map.Entry<String, Integer> map : CATALOGUE.entrySet())
                {
                    File file = new File(mapFolder, map.getKey());
                    if (file.isFile())
                    {
                        out.append(out.length() > 0 ? "|" : "").append(map.getKey()).append(' ')
                            .append(map.getValue()).append(' ').append((file.length() + 1023) / 1024);
                    }
                }
                break;
            case "addplace":
                places.add(new String[] { Integer.toString(++lastPlaceId), v[0], v[1], v[2], v[3], v[4], v[5] });
                out.append(places.size());
                break;
            case "myplaces":
                list(out, places, p -> p[5].equals(v[0]) && p[6].equals(v[1]), 0, 1, 2, 3, 4, 5, 6);
                break;
            case "delplace":
                places.removeIf(p -> p[0].equals(v[0]) && p[6].equals(v[1]));
                out.append(places.size());
                break;
            case "addevent":
                int now = minutesNow();
                events.add(new String[] { v[0], v[1], Integer.toString(now), Integer.toString(now + EVENT_MINUTES), v[2], v[3], v[4], v[5] });
                out.append(events.size());
                break;
            case "getevent":
                int time = minutesNow();
                list(out, events, e -> e[6].equals(v[0]) && Integer.parseInt(e[3]) > time, 0, 1, 2, 3, 4, 5);
                break;
            case "search":
                String query = v[0].toLowerCase();
                list(out, places, p -> p[5].equals(v[1])
                    && (p[1].toLowerCase().contains(query) || p[2].toLowerCase().contains(query)), 1, 2, 3, 4, 3, 4);
                break;
            case "feedback":
                feedback.add(value);
                out.append(feedback.size());
                break;
            default:
                return null;
        }
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** count| then the chosen fields of each matching row. */
    private static void list(StringBuilder out, List<String[]> rows, java.util.function.Predicate<String[]> match, int... fields)
    {
        StringBuilder items = new StringBuilder();
        int count = 0;
        for (String[] row : rows)
        {
            if (match.test(row))
            {
                count++;
                for (int f : fields)
                {
                    items.append('|').append(row[f]);
                }
            }
        }
        out.append(count).append(items);
    }

    private static int minutesNow()
    {
        return (int) (System.currentTimeMillis() / 60000);
    }
}
