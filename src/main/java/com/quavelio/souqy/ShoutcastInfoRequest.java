package com.quavelio.souqy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream server's SHOUTcast status page, {@code <stream URL>/7.html}: execute(String
 * url). The page's body holds
 * {@code current listeners,server status,peak,max,unique listeners,bitrate,song title}.
 * On a failure the callback gets onError and then onInfoReceived(ShoutcastInfo.empty()), so the
 * dialog still shows the track's own title.
 */
public class ShoutcastInfoRequest extends TrackInfoTask<String, ShoutcastInfo> {

    public interface Callback {
        void onInfoReceived(ShoutcastInfo info);

        void onError(String response, int code);
    }

    /** The server answered with a page that is not a status page. */
    public static final int ERROR_NOT_STATUS_PAGE = -1;
    /** The server could not be reached or read. */
    public static final int ERROR_CONNECTION = -2;
    /** A status page whose numbers do not parse. */
    public static final int ERROR_BAD_NUMBERS = -3;

    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final Callback callback;
    private String errorResponse;
    private int errorCode;

    public ShoutcastInfoRequest(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        String url = urls[0];
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        String response;
        try {
            response = read(url + "/7.html");
        } catch (IOException e) {
            return fail(e.toString(), ERROR_CONNECTION);
        }

        Matcher body = BODY.matcher(response);
        if (!body.find()) {
            return fail(response, ERROR_NOT_STATUS_PAGE);
        }
        // the song title is the rest and may hold commas
        String[] values = body.group(1).trim().split(",", 7);
        if (values.length < 7) {
            return fail(response, ERROR_NOT_STATUS_PAGE);
        }
        try {
            ShoutcastInfo info = new ShoutcastInfo();
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.status = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
            info.songTitle = values[6];
            return info;
        } catch (NumberFormatException e) {
            return fail(response, ERROR_BAD_NUMBERS);
        }
    }

    private ShoutcastInfo fail(String response, int code) {
        errorResponse = response;
        errorCode = code;
        return null;
    }

    private static String read(String statusUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(statusUrl).openConnection();
        // SHOUTcast servers send the page, not the stream, to a browser
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            InputStream in = (connection.getResponseCode() < 400)
                    ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                in.close();
            }
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            callback.onError(errorResponse, errorCode);
            info = ShoutcastInfo.empty();
        }
        callback.onInfoReceived(info);
    }
}
