/*
 * Fetches and parses a Shoutcast status page off the UI thread. doInBackground builds the page URL
 * from the stream URL, asks for it as a browser would, and returns either a StreamInfo or a boxed
 * error code. onPostExecute turns that object into listener calls. The url field carries the
 * stream URL from the background step to onPostExecute for the error report.
 */
package com.mivorio.dev130378.app295281;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the status of a live stream from its Shoutcast server's status page 7.html: the server
 * and port of the stream's URL, path /7.html. The page body is one comma-separated line,
 * currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle.
 *
 * On failure the listener gets onError with the stream's URL and a code, then onStreamInfo with
 * StreamInfo.empty() so that the screen still shows the item. Codes -1 (the page is no status
 * line) and -3 (the server answers the page with an error status) mean the server has no usable
 * 7.html, and the screens remember the URL so as not to ask again; -2 (no connection) may pass.
 */
public class StreamInfoTask extends TrackInfoTask<String> {
    public interface PlayerListener {
        void onStreamInfo(StreamInfo info);

        void onError(String html, int code);
    }

    private static final int ERROR_BAD_PAGE = -1;
    private static final int ERROR_CONNECTION = -2;
    private static final int ERROR_HTTP_STATUS = -3;

    private final PlayerListener listener;
    private String url;

    public StreamInfoTask(PlayerListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... urls) {
        // Only the first URL is used.
        url = urls[0];
        try {
            URL stream = new URL(url);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // A Shoutcast server sends the stream itself, not the page, to clients it takes for
            // players; it answers 7.html to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // Any final status other than 200 gives -3 without reading the body.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return Integer.valueOf(ERROR_HTTP_STATUS);
                }
                StreamInfo info = parse(read(connection.getInputStream()));
                // A body that parse rejects gives -1.
                return info != null ? info : Integer.valueOf(ERROR_BAD_PAGE);
            } finally {
                // Disconnects on every path once the connection is opened.
                connection.disconnect();
            }
        } catch (IOException e) {
            return Integer.valueOf(ERROR_CONNECTION);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof StreamInfo) {
            listener.onStreamInfo((StreamInfo) result);
        } else {
            // The cast holds because doInBackground returns only a StreamInfo or an Integer.
            listener.onError(url, ((Integer) result).intValue());
            listener.onStreamInfo(StreamInfo.empty());
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // The whole body is buffered, then decoded as UTF-8.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** The status line of the page's body, or null when the page holds none. */
    static StreamInfo parse(String page) {
        // The lowered copy lets the tags match in any letter case.
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        // A missing <body>, a missing </body>, or </body> before <body> all mean there is no
        // status line.
        if (start < 0 || end < start) {
            return null;
        }
        // The song title is last and may itself hold commas.
        String[] fields = page.substring(start + "<body>".length(), end).trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        StreamInfo info = new StreamInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.songTitle = fields[6];
        return info;
    }
}
