/*
 * Stand-in for the music-player server that the app's API talks to, which can't be had here.
 * One instance serves one kind of account, coviran or pribetec, on the port of its setting in
 * src/main/res/values/settings.xml, with the users, channels, songs and adverts of stubs/players.txt.
 * It keeps each user's player (channel, song, play/pause, volume, history) and prints every request
 * with the state it leaves. Start from the project folder: java stubs/server/PlayerServer.java coviran
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlayerServer {
    /** The channel line of an advert in the history; the app's Song.AD_CHANNEL reads the same. */
    static final String AD_CHANNEL = "advert";

    /** One user's player. history holds {artist, title, channel}, newest first. */
    public static class Player {
        public String channel;
        public int song, sinceAd;
        public boolean playing;
        public int volume = 50;
        public final LinkedList<String[]> history = new LinkedList<>();

        @Override
        public String toString() {
            String[] now = history.getFirst();
            return (playing ? "playing" : "paused") + " " + now[0] + " - " + now[1] + " on " + channel
                    + ", volume " + volume + ", history " + history.size();
        }
    }

    private final String kind;
    private final Map<String, String[]> users = new HashMap<>();
    private final Map<String, String> channelIds = new LinkedHashMap<>();
    private final Map<String, List<String[]>> songs = new HashMap<>();
    private final List<String[]> adverts = new ArrayList<>();
    public final Map<String, Player> players = new HashMap<>();
    private int nextAdvert;

    public PlayerServer(String kind, Path data) throws IOException {
        this.kind = kind;
        for (String line : Files.readAllLines(data)) {
            String[] f = line.split("\\s*\\|\\s*");
            if (line.startsWith("user") && f[1].equals(kind)) users.put(f[2], new String[]{f[3], f[4]});
            if (line.startsWith("channel") && f[1].equals(kind)) channelIds.put(f[3], f[2]);
            if (line.startsWith("song")) songs.computeIfAbsent(f[1], id -> new ArrayList<>()).add(new String[]{f[2], f[3]});
            if (line.startsWith("advert")) adverts.add(new String[]{f[1], f[2]});
        }
    }

    /** The port of the kind's base address in the app's settings. */
    public static int port(String kind) throws IOException {
        Matcher m = Pattern.compile("name=\"api_" + kind + "\"[^>]*>[^<]*:(\\d+)/")
                .matcher(Files.readString(Path.of("src/main/res/values/settings.xml")));
        if (!m.find()) throw new IOException("no setting api_" + kind);
        return Integer.parseInt(m.group(1));
    }

    public HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
        }
        String action = exchange.getRequestURI().getPath().substring(1);
        String body = answer(action, query);
        byte[] bytes = (body == null ? "unknown request" : body).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    synchronized String answer(String action, Map<String, String> query) {
        String user = query.getOrDefault("user", "");
        String[] account = users.get(user);
        String body;
        if (account == null) body = "error";
        else if (action.equals("getUsername")) body = account[1];
        else if (!account[0].equals(query.get("password"))) body = "error";
        else body = act(user, action, query);
        System.out.println(kind + " " + action + (query.containsKey("channel") ? " " + query.get("channel") : "")
                + " user=" + user + " -> " + (body == null ? "unknown" : body.replace("\n", " / ")) + " | " + players.get(user));
        return body;
    }

    private String act(String user, String action, Map<String, String> query) {
        Player player = players.computeIfAbsent(user, u -> {
            Player p = new Player();
            play(p, channelIds.keySet().iterator().next());
            return p;
        });
        StringBuilder out = new StringBuilder();
        switch (action) {
            case "checkPassword": return "ok";
            case "getChannels":
                channelIds.forEach((name, id) -> out.append(id).append('\n').append(name).append('\n'));
                return out.toString();
            case "getCurrentSong":
                String[] now = player.history.getFirst();
                return now[0] + "\n" + now[1] + "\n" + player.channel;
            case "getHistoric":
                for (String[] item : player.history) out.append(String.join("\n", item)).append('\n');
                return out.toString();
            case "playPause": player.playing = !player.playing; return "ok";
            case "next": next(player); return "ok";
            case "volumeUp": player.volume = Math.min(100, player.volume + 10); return "ok";
            case "volumeDown": player.volume = Math.max(0, player.volume - 10); return "ok";
            case "setChannel":
                if (!channelIds.containsKey(query.get("channel"))) return "error";
                play(player, query.get("channel"));
                return "ok";
            default: return null;
        }
    }

    /** Switches to a channel and starts its first song. */
    private void play(Player player, String channel) {
        player.channel = channel;
        player.song = -1;
        player.sinceAd = 0;
        next(player);
    }

    /** Plays an advert after every two songs, else the channel's next song, and records it. */
    private void next(Player player) {
        player.playing = true;
        if (player.sinceAd == 2 && !adverts.isEmpty()) {
            String[] ad = adverts.get(nextAdvert++ % adverts.size());
            player.history.addFirst(new String[]{ad[0], ad[1], AD_CHANNEL});
            player.sinceAd = 0;
        } else {
            List<String[]> list = songs.get(channelIds.get(player.channel));
            player.song = (player.song + 1) % list.size();
            player.history.addFirst(new String[]{list.get(player.song)[0], list.get(player.song)[1], player.channel});
            player.sinceAd++;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = port(args[0]);
        new PlayerServer(args[0], Path.of("stubs/players.txt")).start(port);
        System.out.println(args[0] + " player server on port " + port);
    }
}
