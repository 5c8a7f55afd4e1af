/*
 * Sends one POST request per call, with either an object's string form or a file's bytes as the
 * body, and keeps the result for later reads. The public request method chooses between the two
 * private senders. Each sender blocks on the calling thread until the status line, and in buffered
 * mode the whole body, has been read. A successful call stores the body in currentResponse, or the
 * open stream in currentResponseInputStream, before it calls onConnectionEstablished, so the
 * getters are valid inside that callback. Neither field is reset on failure, so after an error the
 * getters still return what an earlier call stored, or null.
 */
package com.elvalio.kit.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Simple HTTP Connection handler that takes JSONObjects or a file as parameters.
 */
public class HttpConnection {

	private static final String TAG = "HttpConnection";

	/**
	 * Defaults to false with the one-argument constructor, and only the string sender checks it; a
	 * file upload always buffers its response.
	 */
	private boolean shouldStreamResponse;
	/**
	 * Holds the response lines, each trimmed and joined with no separator.
	 */
	private String currentResponse;
	/**
	 * Set only in streaming mode; the caller reads and closes it, and this class never disconnects
	 * the connection.
	 */
	private InputStream currentResponseInputStream;
	private HttpListener listener;

	/**
	 * Both callbacks run synchronously on the thread that called request; the code is an HTTP
	 * status, or 101 or 102 when a string or file request threw.
	 */
	public interface HttpListener {
		void onHttpError(int code, String error);
		void onConnectionEstablished();
	}

	/**
	 * A null listener is allowed; every callback site checks for it.
	 */
	public HttpConnection(HttpListener listener) {
		this.listener = listener;
	}

	public HttpConnection(HttpListener listener, boolean shouldStreamResponse) {
		this.listener = listener;
		this.shouldStreamResponse = shouldStreamResponse;
	}

	/**
	 * http request that takes a file or an object sent as its string form.
	 * @param url the url to send to
	 * @param request the File, or the object whose string form is sent
	 * @param filePath should be true if request is a File
	 */
	public void request(String url, Object request, boolean filePath) {
		// The cast and the toString call run outside the try blocks, so a non-File with filePath
		// true or a null request throws to the caller and never reaches onHttpError.
		if (filePath) {
			request(url, (File) request);
		} else {
			request(url, request.toString());
		}
	}

	private void request(String urlString, String request) {
		// Logs the full request body as well as the URL.
		DebugLog.i(TAG, "user-agent: " + DeviceConfig.getUserAgent());
		DebugLog.i(TAG, "requestUrl: " + urlString);
		DebugLog.i(TAG, "request: " + request);

		try {
			URL url = new URL(urlString);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			// Both timeouts are 20000 ms, that is 20 seconds.
			urlConnection.setReadTimeout(20000);
			urlConnection.setConnectTimeout(20000);
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setRequestProperty("Content-Type", "application/json; utf-8");
			urlConnection.setRequestProperty("Accept", "application/json");
			urlConnection.setRequestProperty("User-Agent", DeviceConfig.getUserAgent());

			OutputStream os = urlConnection.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
			writer.write(request);

			// Closing the writer also closes os, so the later os.close has nothing left to flush.
			writer.flush();
			writer.close();
			os.close();

			// This sends the request and reads the status; only 200 counts as success, so 201 or
			// 204 take the error branch.
			int responseCode = urlConnection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				if (!shouldStreamResponse) {
					StringBuilder sb = new StringBuilder();
					try (BufferedReader in=new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), StandardCharsets.UTF_8))) {
						String inputLine;
						// readLine drops the line endings and trim drops outer whitespace, so "{",
						// "  \"a\": 1", "}" become {"a": 1}.
						while ((inputLine = in.readLine()) != null)
							sb.append(inputLine.trim());
					}
					DebugLog.i(TAG, "response: " + sb.toString());
					currentResponse = sb.toString();
				} else {
					// The body is left unread here, and currentResponse keeps its earlier value.
					currentResponseInputStream = new BufferedInputStream(urlConnection.getInputStream());
				}
				if (listener != null) {
					listener.onConnectionEstablished();
				}
			} else {
				DebugLog.e(TAG, "HTTP CODE: " + urlConnection.getResponseCode() + " and reason: " + urlConnection.getResponseMessage() + " and url: " + urlConnection.getURL());
				if (listener != null) {
					listener.onHttpError(urlConnection.getResponseCode(), urlConnection.getResponseMessage());
				}
			}
		} catch (Exception e) {
			// Any failure, such as a malformed URL, a timeout or an I/O error, is reported as code
			// 101; getMessage may be null.
			DebugLog.e(TAG, "Exception: " + e);
			if (listener != null) {
				listener.onHttpError(101, e.getMessage());
			}
		}
	}

	private void request(String urlString, File file) {
		DebugLog.i(TAG, "user-agent: " + DeviceConfig.getUserAgent());
		DebugLog.i(TAG, "requestUrl: " + urlString);
		DebugLog.i(TAG, "request: request is streaming through InputStreamEntity of the post request");

		try {
			URL url = new URL(urlString);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			// The file upload gets 25-second timeouts.
			urlConnection.setReadTimeout(25000);
			urlConnection.setConnectTimeout(25000);
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoInput(true);

			urlConnection.setDoOutput(true);
			// Chunk length 0 picks the default chunk size, so the body is streamed without a
			// Content-Length and the file is never held whole in memory.
			urlConnection.setChunkedStreamingMode(0);
			urlConnection.setRequestProperty("Content-Type", "application/json; utf-8");
			urlConnection.setRequestProperty("Accept", "application/json");
			urlConnection.setRequestProperty("User-Agent", DeviceConfig.getUserAgent());

			OutputStream out = urlConnection.getOutputStream();

			FileInputStream fileInputStream = new FileInputStream(file);
			try {
				byte[] buffer = new byte[1024];
				int read;
				// read returns -1 at end of file, which ends the loop; each pass writes only the
				// bytes just read.
				while ((read = fileInputStream.read(buffer)) > 0) {
					out.write(buffer, 0, read);
				}
			} finally {
				// Closes the file even when writing to the connection fails.
				fileInputStream.close();
			}
			out.flush();
			out.close();

			int responseCode = urlConnection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				StringBuilder sb = new StringBuilder();
				try (BufferedReader in=new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), StandardCharsets.UTF_8))) {
					String inputLine;
					while ((inputLine = in.readLine()) != null)
						sb.append(inputLine.trim());
				}
				DebugLog.i(TAG, "response: " + sb.toString());
				currentResponse = sb.toString();
				if (listener != null) {
					listener.onConnectionEstablished();
				}

			} else {
				DebugLog.e(TAG, "HTTP CODE: " + urlConnection.getResponseCode() + " and reason: " + urlConnection.getResponseMessage() + " and url: " + urlConnection.getURL());
				if (listener != null) {
					listener.onHttpError(urlConnection.getResponseCode(), urlConnection.getResponseMessage());
				}
			}
		} catch (Exception e) {
			DebugLog.e(TAG, "Exception: " + e);
			if (listener != null) {
				// Code 102 marks an exception in the file sender, apart from 101 for the string
				// sender.
				listener.onHttpError(102, e.getMessage());
			}
		}
	}

	public String getResponse() {
		return currentResponse;
	}

	public InputStream getStreamingResponse() {
		return currentResponseInputStream;
	}

	/**
	 * Returns false when the connectivity service is null, there is no active network, or it is
	 * not connected; true does not show that any given server can be reached.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean isAvailable=false;
		if(cm != null)
		{
			NetworkInfo 	activeNetwork = cm.getActiveNetworkInfo();
			isAvailable =  (activeNetwork != null) && activeNetwork.isConnected();
		}
		return isAvailable;
	}
}
