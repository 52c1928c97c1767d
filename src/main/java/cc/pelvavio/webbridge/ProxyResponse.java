/*
 * Relays one HTTP request to a remote URL and writes the remote status line, headers and body
 * straight onto the client's stream, in place of NanoHTTPD's own formatting. A null postData makes
 * a GET, and any other stream makes a POST with that body. The not-found response set up in the
 * constructor is only a fallback, written by the inherited send when the upstream call fails
 * before anything has been written.
 */
package cc.pelvavio.webbridge;

import cc.pelvavio.ccplus.PUtil;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class ProxyResponse extends NanoHTTPD.Response {

	private final String url;
	private final InputStream postData;
	/**
	 * When false, a non-200 upstream status or any failure is rethrown as a RuntimeException
	 * instead of falling back to the not-found response.
	 */
	private final boolean acceptError;

	public ProxyResponse(String origin) {
		this(origin, null, true);
	}

	public ProxyResponse(String origin, InputStream postData) {
		this(origin, postData, true);
	}

	public ProxyResponse(String origin, InputStream postData, boolean acceptError) {
		// This 404 plain-text state is what the fallback in send writes through super.send.
		super(Status.NOT_FOUND, "text/plain", "Content not found");
		this.url = origin;
		this.postData = postData;
		this.acceptError = acceptError;
	}

	@Override protected void send(OutputStream out) {
		InputStream in = null;
		boolean started = false;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setDoInput(true);
			if (postData == null) {
				conn.setRequestMethod("GET");
				conn.setDoOutput(false);
			} else {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				// The body has to be written before getResponseCode is called, because reading the
				// response ends the request.
				PUtil.copyStream(postData, conn.getOutputStream());
			}
			// an error status keeps its body on the error stream, which may be empty
			in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			if (out != null) {
				if (!acceptError && conn.getResponseCode() != 200) {
					throw new Exception("HTTP response not 200");
				}
				// From here on, part of the upstream response may already be on the wire, so the
				// fallback must not be written.
				started = true;
				// For example, "HTTP/1.1 200 OK\r\n".
				out.write(("HTTP/1.1 " + conn.getResponseCode() + " " + conn.getResponseMessage() + "\r\n").getBytes());
				for (Map.Entry<String, List<String>> kv : conn.getHeaderFields().entrySet()) {
					// the status line has no name; the body is copied already de-chunked
					if (kv.getKey() == null || "Transfer-Encoding".equalsIgnoreCase(kv.getKey())) {
						continue;
					}
					byte[] key = (kv.getKey() + ": ").getBytes();
					// A header with several values, such as Set-Cookie, is written as one line per
					// value.
					for (String val : kv.getValue()) {
						out.write(key);
						out.write((val + "\r\n").getBytes());
					}
				}
				out.write("\r\n".getBytes());
				// A null stream, such as an error status without a body, leaves the blank line as
				// the end of the response.
				if (in != null) {
					PUtil.copyStream(in, out);
				}
			}
		} catch (Exception e) {
			if (!acceptError) {
				throw new RuntimeException(e.getMessage());
			}
			e.printStackTrace();
			// once the upstream's status line is out, a second response would corrupt the stream
			if (out != null && !started) {
				super.send(out);
			}
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// The client's stream is closed after every response, including the fallback.
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
