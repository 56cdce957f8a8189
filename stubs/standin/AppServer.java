// Stand-in for the app's server, which can't be had here: the JDK's HTTP server answering the
// requests the app builds from a catalogue file, serving media files from a folder, and
// recording (printing) what the app reports.
// Run: java -cp target/classes standin.AppServer stubs/catalogue.tsv stubs/media [port, 80 by default]
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppServer {

    /** One catalogue line: kind (video or audio), menu code, seq, title, menu name, media file, thumbnail. */
    static class Item {
        String kind, menu, seq, title, menuName, media, thumb;
    }

    /**
     * Filled once by the constructor in file order; find returns the first match, so a later line
     * with the same kind, menu and seq is never served.
     */
    private final List<Item> catalogue = new ArrayList<>();
    /**
     * Stored absolute and normalized so that handle's startsWith check compares paths of the same
     * form.
     */
    private final Path mediaDir;
    private final HttpServer server;
    /** What the app reported (sendSati, sendMyContent, lmsBridge, pushBridge), one line each. */
    public final List<String> records = Collections.synchronizedList(new ArrayList<>());

    /**
     * Reads the whole catalogue before binding to localhost; a backlog of 0 means the system
     * default.
     */
    public AppServer(Path catalogueFile, Path mediaDir, int port) throws IOException {
        for (String line : Files.readAllLines(catalogueFile, StandardCharsets.UTF_8)) {
            // split drops trailing empty strings, so a line whose last column, such as the
            // thumbnail, is empty yields fewer than 7 fields and is skipped like a # line; columns
            // past the seventh are ignored.
            String[] f = line.split("\t");
            if (line.startsWith("#") || f.length < 7) {
                continue;
            }
            Item item = new Item();
            item.kind = f[0]; item.menu = f[1]; item.seq = f[2]; item.title = f[3];
            item.menuName = f[4]; item.media = f[5]; item.thumb = f[6];
            catalogue.add(item);
        }
        this.mediaDir = mediaDir.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Routes by exact path except for the /media/ prefix; other replies are UTF-8 with status 200,
     * even an empty contInfo body, and unknown paths get 404 with no body.
     */
    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        List<String[]> params = parse(query);
        // Links in replies reuse the Host header, so they point back through whatever address and
        // port the client used.
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        String body;
        if (path.startsWith("/media/")) {
            // substring(7) drops the leading /media/, and normalize folds any .. segments before
            // the check below.
            Path file = mediaDir.resolve(path.substring(7)).normalize();
            // A path that normalizes outside the media folder, such as /media/../catalogue.tsv, or
            // one naming a folder or nothing, gets 404.
            if (!file.startsWith(mediaDir) || !Files.isRegularFile(file)) {
                send(exchange, 404, new byte[0]);
            } else {
                send(exchange, 200, Files.readAllBytes(file));
            }
            return;
        } else if (path.equals("/contInfo")) {
            // p_seq must match exactly as a string, and an absent p_menu matches any menu;
            // playtime is always 0 and lmsString empty.
            Item item = find("video", param(params, "p_menu"), param(params, "p_seq"));
            body = item == null ? "" : "<playItem mediaFile=\"" + item.media + "\" playtime=\"0\" lmsString=\"\">"
                    + "<videoPath>" + base + "/media/" + item.media + "</videoPath><title>" + item.title + "</title></playItem>";
        } else if (path.equals("/audioContInfo")) {
            StringBuilder sb = new StringBuilder("<audioList>");
            for (Item item : audioItems(params)) {
                // regseq and cseq both carry the catalogue seq, while thumburl and audiourl are
                // full links under /media/.
                sb.append("<audioItem><menucode>").append(item.menu).append("</menucode><regseq>").append(item.seq)
                        .append("</regseq><thumburl>").append(base).append("/media/").append(item.thumb)
                        .append("</thumburl><audiourl>").append(base).append("/media/").append(item.media)
                        .append("</audiourl><title>").append(item.title).append("</title><menuname>").append(item.menuName)
                        .append("</menuname><cseq>").append(item.seq).append("</cseq></audioItem>");
            }
            body = sb.append("</audioList>").toString();
        } else if (path.equals("/mAudioV.html")) {
            StringBuilder sb = new StringBuilder("<html><body><ol>");
            for (Item item : audioItems(params)) {
                sb.append("<li>").append(item.title).append(" [").append(item.menuName).append("]</li>");
            }
            body = sb.append("</ol></body></html>").toString();
        } else if (path.equals("/lmsBridge") || path.equals("/pushBridge")
                || path.equals("/sendSati") || path.equals("/sendMyContent")) {
            // Each report becomes one line: the path without its slash, a space and the decoded
            // query, so /sendSati?x=a%20b records "sendSati x=a b"; the reply is SUCCESS whatever
            // was sent.
            String record = path.substring(1) + " " + URLDecoder.decode(query, "UTF-8");
            records.add(record);
            System.out.println(record);
            body = "<result>SUCCESS</result>";
        } else if (path.equals("/")) {
            body = homePage(base);
        } else {
            send(exchange, 404, new byte[0]);
            return;
        }
        send(exchange, 200, body.getBytes(StandardCharsets.UTF_8));
    }

    /** Each lesson calls the app's page interface; the audio items play alone or as one list. */
    private String homePage(String base) {
        StringBuilder sb = new StringBuilder("<html><body><h1>Lessons</h1><ul>");
        StringBuilder all = new StringBuilder();
        Item firstAudio = null;
        for (Item item : catalogue) {
            String call;
            if (item.kind.equals("video")) {
                call = "CydavioApp.playContent('" + item.menu + "','" + item.seq + "')";
            } else {
                // The first non-video item lends its seq, title and thumbnail to the combined
                // link.
                firstAudio = firstAudio == null ? item : firstAudio;
                // Builds the list query in catalogue order, e.g. seqs 3 then 5 give
                // ?p_cseq[]=3&p_cseq[]=5, which audioItems reads back in that order.
                all.append(all.length() == 0 ? "?" : "&").append("p_cseq[]=").append(item.seq);
                call = playAudio(base + "/mAudioV.html?p_cseq=" + item.seq, item);
            }
            sb.append("<li><a href=\"javascript:").append(call).append("\">").append(item.title).append("</a></li>");
        }
        // The combined link appears only when the catalogue holds at least one item whose kind is
        // not video.
        if (firstAudio != null) {
            sb.append("<li><a href=\"javascript:").append(playAudio(base + "/mAudioV.html" + all, firstAudio))
                    .append("\">All audio lessons</a></li>");
        }
        return sb.append("</ul></body></html>").toString();
    }

    private static String playAudio(String url, Item item) {
        // Fills the eight arguments as url, seq, title, two empty strings, the bare thumbnail file
        // name (not a /media/ link as in audioContInfo), 0 and an empty string.
        return "CydavioApp.playAudio('" + url + "','" + item.seq + "','" + item.title + "','','','" + item.thumb + "',0,'')";
    }

    /**
     * Linear scan that returns the first match; a null menu matches any menu, but a null seq
     * matches nothing, so contInfo without p_seq gives an empty body.
     */
    private Item find(String kind, String menu, String seq) {
        for (Item item : catalogue) {
            if (item.kind.equals(kind) && (menu == null || item.menu.equals(menu)) && item.seq.equals(seq)) {
                return item;
            }
        }
        return null;
    }

    /** The audio items asked for with p_cseq or p_cseq[], in the order asked; unknown ones are left out. */
    private List<Item> audioItems(List<String[]> params) {
        List<Item> items = new ArrayList<>();
        for (String[] p : params) {
            // Both p_cseq and p_cseq[] select items, other parameters are skipped, and a seq asked
            // for twice appears twice.
            Item item = p[0].equals("p_cseq") || p[0].equals("p_cseq[]") ? find("audio", null, p[1]) : null;
            if (item != null) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Decodes each name and value separately; a null query gives an empty list, pairs with no = or
     * an empty name are dropped, and "a=" gives an empty value.
     */
    private static List<String[]> parse(String query) throws IOException {
        List<String[]> params = new ArrayList<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.add(new String[]{URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8")});
                }
            }
        }
        return params;
    }

    /**
     * The first parameter of that name wins; null when none is present.
     */
    private static String param(List<String[]> params, String name) {
        for (String[] p : params) {
            if (p[0].equals(name)) {
                return p[1];
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        // A length of -1 tells HttpExchange there is no body, as for every 404 and an empty
        // contInfo reply; the write that follows then writes nothing.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 80;
        new AppServer(Paths.get(args[0]), Paths.get(args[1]), port).start();
        System.out.println("Stand-in server on http://localhost:" + port);
    }
}
