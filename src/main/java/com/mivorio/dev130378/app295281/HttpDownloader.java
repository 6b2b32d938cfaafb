/*
 * Opens HTTP(S) connections, screens answers by content type and streams a body to a file. A
 * caller opens a connection, may check hasUnacceptableContentType, then passes the connection to
 * download, which reports progress to a listener and always disconnects.
 */
package com.mivorio.dev130378.app295281;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * HTTP transfers of FileDownloader.
 */
public class HttpDownloader {
    public interface ProgressListener {
        /**
         * Told the bytes written so far; returns true to stop the transfer.
         */
        boolean onProgress(long bytes);

        void setTotal(long total);

        /**
         * The bytes written between two onProgress calls.
         */
        int bufferSize();
    }

    /**
     * A null proxy opens a direct connection. Only http and https URLs are accepted.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, Proxy proxy, int connectTimeout, int readTimeout) throws IOException {
        URL target = new URL(url);
        URLConnection connection = (proxy != null) ? target.openConnection(proxy) : target.openConnection();
        // An https URL gives a subclass of HttpURLConnection and passes; a file: or other scheme
        // fails here, and a malformed string fails earlier in the URL constructor.
        if (!(connection instanceof HttpURLConnection))
            throw new IOException("Not an HTTP URL: " + url);

        if (acceptHeader != null)
            connection.setRequestProperty("Accept", acceptHeader);
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        return (HttpURLConnection) connection;
    }

    /**
     * The answer's content type, without its parameters, is compared with each type, ignoring
     * case. An answer without a content type is accepted.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String contentType = connection.getContentType();
        if (contentType == null)
            return false;

        // Parameters are cut off, so "text/html; charset=UTF-8" is compared as "text/html". A
        // match returns true, meaning the type is refused, so the collection lists the types to
        // reject.
        int pos = contentType.indexOf(';');
        if (pos >= 0)
            contentType = contentType.substring(0, pos);
        contentType = contentType.trim();
        for (String mimeType : mimeTypes) {
            if (contentType.equalsIgnoreCase(mimeType))
                return true;
        }
        return false;
    }

    /**
     * Writes the answer's body to target, telling the listener after each full buffer and at the
     * end. An answer that is not 2xx throws from getInputStream.
     */
    public static void download(HttpURLConnection connection, File target, ProgressListener listener) throws IOException {
        try {
            listener.setTotal(connection.getContentLength());
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(target);
            try {
                // bufferSize must be above zero: with a zero-length buffer every read asks for no
                // bytes, and the loop never sees the end of the stream.
                byte[] buffer = new byte[listener.bufferSize()];
                long bytes = 0;
                int count = 0;
                int read;
                // Reads fill the buffer from offset count, so it is written and reported only when
                // full. With bufferSize 4096 and a 10000-byte body, onProgress gets 4096, then
                // 8192, and after the loop 10000 once the last 1808 bytes are written.
                while ((read = in.read(buffer, count, buffer.length - count)) != -1) {
                    count += read;
                    if (count == buffer.length) {
                        out.write(buffer, 0, count);
                        bytes += count;
                        count = 0;
                        // A true answer returns at once; the finally blocks still close the
                        // streams and disconnect, and the file keeps the bytes written so far.
                        if (listener.onProgress(bytes))
                            return;
                    }
                }
                out.write(buffer, 0, count);
                listener.onProgress(bytes + count);
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
