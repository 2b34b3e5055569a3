package com.zaldenex.freemusic2018tiuk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's status from the SHOUTcast status page /7.html of the stream's host. The
 * callback gets onError first when the status could not be had, then always onResult, with
 * StreamStatus.empty() on failure, so that the screen's waiting dialog closes.
 */
public class FetchMetadataTask extends InfoLoadTask<String, StreamStatus> {

    public interface ItemCallback {
        void onResult(StreamStatus metadata);

        void onError(String url, int code);
    }

    /** The host answered with something that is no status record. */
    static final int ERROR_NO_STATUS = -1;
    /** The host could not be reached; asking again later may work. */
    static final int ERROR_CONNECTION = -2;
    /** A status record whose numbers can't be read. */
    static final int ERROR_PARSE = -3;

    private final ItemCallback callback;
    private String url;
    private int error;

    public FetchMetadataTask(ItemCallback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamStatus doInBackground(String... urls) {
        url = urls[0];
        StringBuilder page = new StringBuilder();
        try {
            URL stream = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
                    stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // A SHOUTcast server sends the status page to browsers only, and the stream to others.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = ERROR_NO_STATUS;
                    return StreamStatus.empty();
                }
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"));
                for (String line; (line = reader.readLine()) != null; )
                    page.append(line).append('\n');
                reader.close();
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            error = ERROR_CONNECTION;
            return StreamStatus.empty();
        }

        // The record is the text of the page's body, for example
        // "<html><body>2,1,9,32,2,128,Artist - Title</body></html>". Only the last field, the
        // title, may hold commas.
        int body = page.toString().toLowerCase(Locale.US).indexOf("<body>");
        String[] fields = page.substring(body < 0 ? 0 : body + 6).replaceAll("<[^>]*>", "")
                .trim().split(",", 7);
        if (fields.length < 7) {
            error = ERROR_NO_STATUS;
            return StreamStatus.empty();
        }
        try {
            return new StreamStatus(fields);
        } catch (NumberFormatException e) {
            error = ERROR_PARSE;
            return StreamStatus.empty();
        }
    }

    @Override
    protected void onPostExecute(StreamStatus metadata) {
        if (error != 0)
            callback.onError(url, error);
        callback.onResult(metadata);
    }
}
