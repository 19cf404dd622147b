/*
 * Stand-in for the TV provider's web API (www.tvprovider.example; news also on
 * www.tvguide.example), which can't be reached here. Not the provider's code: a small server
 * written from what the app's DatabaseInteractor asks of it, computing every answer from the
 * files of a data folder (stubs/data is a sample):
 *   packets.tsv   packet id, name
 *   channels.tsv  channel id, name, icon file, order, ids of its packets (comma separated)
 *   lineup.tsv    channel id, HH:mm, programme name: each channel's daily line-up
 *   news.tsv      news id, date (yyyy-MM-dd HH:mm:ss), item, text
 *   about.html, contacts.html
 *   images/       the channels' icons and app_background.jpg
 * The files are read on every request, so a change to them shows at once. The app reaches the
 * server through the JVM's proxy setting: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 * Run: java stubs/tvprovider/TvProviderStub.java PORT DATA_DIR
 */
package tvprovider;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TvProviderStub {
    /** How many of the newest news items /api/news/get gives. */
    static final int RECENT_NEWS = 5;
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("TV provider stand-in on 127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the server on the port (0: any free one); stop it with stop(0). */
    public static HttpServer start(int port, File dataDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            byte[] body;
            try {
                body = answer(dataDir, exchange.getRequestURI().getPath());
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                body = null;
            }
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    /** The body for a path, or null where there is none. */
    static byte[] answer(File dir, String path) throws IOException {
        if (path.startsWith("/i/tv_p/")) {
            File image = new File(new File(dir, "images"), path.substring("/i/tv_p/".length()));
            return image.isFile() ? Files.readAllBytes(image.toPath()) : null;
        }
        List<Map<String, Object>> list = new ArrayList<>();
        switch (path) {
            case "/api/tv/packages":
                for (String[] p : rows(dir, "packets.tsv")) {
                    list.add(object("id", Integer.parseInt(p[0]), "name", p[1]));
                }
                break;
            case "/api/tv/channels":
                for (String[] c : channels(dir)) {
                    list.add(object("id", Integer.parseInt(c[0]), "name", c[1], "icon", c[2], "order", Integer.parseInt(c[3])));
                }
                break;
            case "/api/tv/channelsinpackages":
                for (String[] c : channels(dir)) {
                    for (String packet : c[4].split(",")) {
                        list.add(object("channel_id", Integer.parseInt(c[0]), "package_id", Integer.parseInt(packet.trim())));
                    }
                }
                break;
            case "/api/tv/pict":
                for (String[] c : channels(dir)) {
                    list.add(object("icon_size", iconSize(new File(new File(dir, "images"), c[2]))));
                }
                break;
            case "/api/tv/programmstest":
                for (String[] c : channels(dir)) {
                    week(list, Integer.parseInt(c[0]), rows(dir, "lineup.tsv"));
                }
                break;
            case "/api/info":
                list.add(object("text", read(dir, "about.html")));
                list.add(object("text", read(dir, "contacts.html")));
                break;
            case "/api/news/get":
            case "/api/news/getall":
                List<String[]> news = rows(dir, "news.tsv");
                news.sort(Comparator.comparing((String[] n) -> n[1]).thenComparing(n -> Integer.parseInt(n[0])).reversed());
                if (path.endsWith("/get")) {
                    news = news.subList(0, Math.min(RECENT_NEWS, news.size()));
                }
                for (String[] n : news) {
                    list.add(object("id", Integer.parseInt(n[0]), "item", n[2], "date", n[1], "text_news", n[3]));
                }
                break;
            default:
                return null;
        }
        return json(list).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Lays one channel's daily line-up out over the current week, Monday to Sunday. Each programme
     * ends when the next one starts; the last one on Sunday ends with next Monday's first.
     */
    static void week(List<Map<String, Object>> list, int channelId, List<String[]> lineup) {
        List<LocalTime> times = new ArrayList<>();
        List<String> names = new ArrayList<>();
        lineup.stream().filter(l -> Integer.parseInt(l[0]) == channelId)
                .sorted(Comparator.comparing((String[] l) -> LocalTime.parse(l[1])))
                .forEach(l -> { times.add(LocalTime.parse(l[1])); names.add(l[2]); });
        if (times.isEmpty()) {
            return;
        }
        LocalDate monday = LocalDate.now().with(DayOfWeek.MONDAY);
        int n = times.size();
        for (int day = 0; day < 7; day++) {
            for (int slot = 0; slot < n; slot++) {
                LocalDateTime start = monday.plusDays(day).atTime(times.get(slot));
                LocalDateTime end = slot + 1 < n ? monday.plusDays(day).atTime(times.get(slot + 1))
                        : monday.plusDays(day + 1).atTime(times.get(0));
                // Ids grow with the start time within a channel's day, as the app orders by them
                list.add(object("id", channelId * 1000 + day * 100 + slot, "channel_id", channelId,
                        "date", start.format(DATE), "time", start.format(TIME), "name", names.get(slot),
                        "time_prev", times.get((slot + n - 1) % n).format(TIME), "time_next", end.format(TIME),
                        "date_time_start", start.format(DATE_TIME), "date_time_end", end.format(DATE_TIME)));
            }
        }
    }

    /** The bytes of the decoded ARGB_8888 icon, width * height * 4, from the PNG's header. */
    static int iconSize(File png) throws IOException {
        if (!png.isFile()) {
            return 0;
        }
        try (RandomAccessFile file = new RandomAccessFile(png, "r")) {
            file.seek(16);
            return file.readInt() * file.readInt() * 4;
        }
    }

    static List<String[]> channels(File dir) throws IOException {
        List<String[]> channels = rows(dir, "channels.tsv");
        channels.sort(Comparator.comparing((String[] c) -> Integer.parseInt(c[3])));
        return channels;
    }

    static List<String[]> rows(File dir, String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(new File(dir, name).toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty()) {
                rows.add(line.split("\t"));
            }
        }
        return rows;
    }

    static String read(File dir, String name) throws IOException {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8).trim();
    }

    static Map<String, Object> object(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    static String json(List<Map<String, Object>> list) {
        StringBuilder sb = new StringBuilder("[");
        for (Map<String, Object> map : list) {
            sb.append(sb.length() > 1 ? ",{" : "{");
            String separator = "";
            for (Map.Entry<String, Object> e : map.entrySet()) {
                sb.append(separator).append(quote(e.getKey())).append(':');
                sb.append(e.getValue() instanceof String ? quote((String) e.getValue()) : e.getValue());
                separator = ",";
            }
            sb.append('}');
        }
        return sb.append(']').toString();
    }

    static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') {
                sb.append('\\').append(ch);
            } else if (ch < 0x20) {
                sb.append(String.format("\\u%04x", (int) ch));
            } else {
                sb.append(ch);
            }
        }
        return sb.append('"').toString();
    }
}
