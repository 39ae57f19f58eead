package com.mivorio.tiyarty09.dev786971.app893457;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's status page, SHOUTcast's {@code 7.html} on the stream's host and port.
 * Its body is one line {@code current,status,peak,max,unique,bitrate,song title}, where the title
 * may itself hold commas. Completes with that info, or with null when the page can't be read
 * (I/O or HTTP error) or its line is short or malformed.
 */
public class FetchTask extends ResolveTask<String> {

	/**
	 * Status of a stream's page. Error codes: -1 the page could not be read (I/O or HTTP
	 * error), -2 the fetch was cancelled, -3 the page held no valid status line. Only -1 and -3
	 * say that the url itself is bad.
	 */
	public interface PlaylistListener {
		void onPlaylistInfo(PlaylistInfo info);

		void onError(String url, int status);
	}

	private static final int TIMEOUT_MILLIS = 15000;
	/** The page is one short line. A server that sends the stream instead is not read to its end. */
	private static final int MAX_PAGE_BYTES = 16 * 1024;
	private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	public FetchTask(Listener listener) {
		super(listener);
	}

	@Override
	protected PlaylistInfo doInBackground(String... urls) {
		try {
			URL stream = new URL(urls[0]);
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			HttpURLConnection connection = (HttpURLConnection) page.openConnection();
			try {
				// SHOUTcast serves the page to browsers; other clients may get the stream
				connection.setRequestProperty("User-Agent", "Mozilla/5.0");
				connection.setConnectTimeout(TIMEOUT_MILLIS);
				connection.setReadTimeout(TIMEOUT_MILLIS);
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					return null;
				return parse(read(connection.getInputStream()));
			} finally {
				connection.disconnect();
			}
		} catch (IOException ex) {
			return null;
		}
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while (out.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1)
				out.write(buffer, 0, count);
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * The info in a {@code 7.html} page (the text inside its body, or the whole page when it has
	 * no body), or null unless it holds six whole numbers and a title.
	 */
	static PlaylistInfo parse(String page) {
		Matcher body = BODY.matcher(page);
		String line = Html.fromHtml(body.find() ? body.group(1) : page).toString().trim();
		String[] fields = line.split(",", 7);
		if (fields.length < 7)
			return null;
		int[] values = new int[6];
		try {
			for (int i = 0; i < values.length; i++)
				values[i] = Integer.parseInt(fields[i].trim());
		} catch (NumberFormatException ex) {
			return null;
		}
		return new PlaylistInfo(values[0], values[1], values[2], values[3], values[4], values[5], fields[6].trim());
	}
}
