/*
 * Both network reads and the parsing run in doInBackground. The stats page is read first and
 * split. The stream is then asked for its headers to build the info object. The six numeric fields
 * are parsed in order into it. The listener gets at most one callback per run, with either the
 * filled info or the shared empty one.
 */
package com.dorlelia.izabz;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's SHOUTcast v1 stats, executed with the stream's URL. The host's /7.html
 * holds one comma-separated line in its body: current listeners, stream status, peak listeners,
 * max listeners, unique listeners, bitrate, song title. The station name is the stream's icy-name
 * header. Any failure gives ShoutcastInfo.empty(). Nothing is reported once cancelled.
 */
public class ShoutcastMetadataTask extends MetadataTask<String> {

    public interface Listener {
        void onShoutcastInfo(ShoutcastInfo info);
    }

    /**
     * The only receiver of results: MetadataTask's own constructor argument is given null.
     */
    private final Listener shoutcastListener;

    public ShoutcastMetadataTask(Listener listener) {
        super(null);
        shoutcastListener = listener;
    }

    @Override
    protected Void doInBackground(String... urls) {
        ShoutcastInfo info;
        try {
            URL stream = new URL(urls[0]);
            String[] fields = readBody(new URL(stream, "/7.html")).split(",", 7);
            // HEAD gives the stream's headers without joining it as a listener.
            HttpURLConnection connection = (HttpURLConnection) stream.openConnection();
            connection.setRequestMethod("HEAD");
            info = new ShoutcastInfo(connection.getHeaderField("icy-name"));
            connection.disconnect();
            // Fewer than six fields throw an index error and a non-numeric field throws
            // NumberFormatException. Both land in the catch below, so a partly filled info is
            // never reported.
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (Exception error) {
            error.printStackTrace();
            info = ShoutcastInfo.empty();
        }
        // Checked only after all network work, so a cancel during the requests still suppresses
        // the callback.
        if (!isCancelled()) {
            shoutcastListener.onShoutcastInfo(info);
        }
        return null;
    }

    private static String readBody(URL page) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        // SHOUTcast v1 hosts answer a stats page only to browsers; other clients get the stream.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        StringBuilder html = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
            for (String line; (line = reader.readLine()) != null; ) {
                html.append(line);
            }
        } finally {
            connection.disconnect();
        }
        // The lines were joined with no separator. The first pattern drops everything up to and
        // including the opening body tag, and the second drops the closing tag onward. A page
        // without body tags passes through whole.
        return html.toString().replaceAll("(?is).*<body[^>]*>", "").replaceAll("(?is)</body>.*", "").trim();
    }
}
