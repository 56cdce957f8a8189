/*
 * Sends blocking HTTP GET and POST requests to a URL and returns the response body as text, or
 * null when the status is not 200 or the request fails. Both methods set the application's user
 * agent and XML headers before the status is read. Both disconnect in finally, which also runs
 * after the early returns. GET keeps a newline after each line of the body, while POST joins the
 * lines with nothing between them.
 */
package org.cydavio.network;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.cydavio.SERIApplication;
import org.cydavio.log.DebugLogger;

public class RequestHttpURLConnection {

	private static final String TAG = RequestHttpURLConnection.class
			.getSimpleName();

	public String requestGet(String urlString) {

		HttpURLConnection conn = null;
		StringBuilder sb = null;
		BufferedReader br = null;

		try {
			URL url = new URL(urlString);
			conn = (HttpURLConnection) url.openConnection();

			conn.setRequestMethod("GET");
			conn.setDoOutput(false);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setDefaultUseCaches(false);
			conn.setRequestProperty("Content-Type", "application/xml");
			conn.setRequestProperty("Accept", "application/xml");
			conn.setRequestProperty("Cache-Control", "no-cache");
			conn.setRequestProperty("User-Agent", SERIApplication.getInstance()
					.getUserAgent());

			DebugLogger.e(TAG,
					"user-agent: "
							+ SERIApplication.getInstance().getUserAgent());
			// Reading the response code is what sends the request, so every header must be set
			// above this line; the call in the check below returns the same stored code.
			DebugLogger.d(TAG, "http request: " + conn.getResponseCode() + "/"
					+ conn.getResponseMessage());

			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream is = conn.getInputStream();
				sb = new StringBuilder();
				br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				String line = null;
				while ((line = br.readLine()) != null) {
					// readLine drops line terminators, so each line gets one "\n" back, the last
					// line included: a body of "a\r\nb" becomes "a\nb\n".
					sb.append(line + "\n");
				}

				String result = sb.toString();

				DebugLogger.d(TAG, "network result: " + result);

				return result;
			} else {
				return null;
			}

		} catch (Exception error) {
			// Any exception, such as a malformed URL or an I/O failure, is only logged, and
			// control falls through to the null return below.
			DebugLogger.e(TAG, "error: " + error.getMessage());

		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return null;
	}

	public String requestPost(String urlString) {
		HttpURLConnection conn = null;
		StringBuffer xmlData = new StringBuffer();

		try {
			URL url = new URL(urlString);
			conn = (HttpURLConnection) url.openConnection();

			conn.setRequestMethod("POST");
			conn.setRequestProperty("Accept-Charset", "UTF-8");
			conn.setRequestProperty("Accept", "application/xml");
			conn.setRequestProperty("Content-Type", "application/xml");

			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestProperty("User-Agent", SERIApplication.getInstance()
					.getUserAgent());

			String data = xmlData.toString();

			OutputStream os = conn.getOutputStream();

			os.write(data.getBytes("UTF-8"));
			os.flush();
			os.close();

			int statusCode = conn.getResponseCode();
			if (statusCode == HttpURLConnection.HTTP_OK) {
				BufferedReader br = new BufferedReader(new InputStreamReader(
						conn.getInputStream(), "UTF-8"));
				String line = null;
				String html = "";

				while ((line = br.readLine()) != null) {
					// Lines are joined without separators, so a body of "a\nb" comes back as "ab".
					html += line;
				}

				return html;
			}

		} catch (MalformedURLException e) {
			// Only these two checked exceptions are caught; an unchecked exception still
			// propagates once finally has disconnected.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		return null;
	}
}
