package com.mivorio.tiyarty09.dev786971.app893457;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file over HTTP.
 */
public final class FileFetcher {

    /**
     * Told the body's length, then the bytes written so far after every chunk.
     */
    public interface ProgressListener {
        /** Bytes between two progress reports; asked once the total is known. */
        int getChunkSize();

        /** The body's length, -1 when the server does not say. */
        void setTotalBytes(long totalBytes);

        /** Returns true to abort the fetch. */
        boolean onProgress(long currentBytes);
    }

    private FileFetcher() {
    }

    /**
     * GETs uri with the given Accept header and writes the body to file. A failed status or a
     * content type in unacceptableMimeTypes (compared without parameters, e.g. "text/html") throws
     * before the file is touched. After each getChunkSize() bytes, and after the last bytes,
     * onProgress is called; when it returns true the fetch stops and the partial file is deleted,
     * as it is when reading or writing fails.
     */
    public static void fetch(String uri, File file, String accept, Collection<String> unacceptableMimeTypes,
                             ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300)
                throw new IOException("HTTP " + code + " for " + uri);
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                type = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(type))
                    throw new IOException("Unacceptable content type " + type + " for " + uri);
            }
            listener.setTotalBytes(connection.getContentLength());
            int chunkSize = listener.getChunkSize();

            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long written = 0;
                long reported = 0;
                boolean aborted = false;
                int count;
                while (!aborted && (count = in.read(buffer, 0, (int) Math.min(buffer.length, chunkSize - (written - reported)))) != -1) {
                    out.write(buffer, 0, count);
                    written += count;
                    if (written - reported >= chunkSize) {
                        reported = written;
                        aborted = listener.onProgress(written);
                    }
                }
                if (!aborted && written > reported)
                    aborted = listener.onProgress(written);
                complete = !aborted;
            } finally {
                in.close();
                out.close();
                if (!complete)
                    file.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
