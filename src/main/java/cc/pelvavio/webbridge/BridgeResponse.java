package cc.pelvavio.webbridge;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.concurrent.CountDownLatch;

/**
 * The reply to a bridge call: the server thread that writes it waits until the main thread has
 * stored the action's result with send(String) and released it with emit().
 */
public class BridgeResponse extends NanoHTTPD.Response {

	private final CountDownLatch emitted = new CountDownLatch(1);
	private volatile String result = "";

	public BridgeResponse() {
		super(Status.OK, "text/plain; charset=UTF-8", "");
	}

	public void send(String result) {
		this.result = result == null ? "" : result;
	}

	public void emit() {
		emitted.countDown();
	}

	@Override
	protected void send(OutputStream outputStream) {
		try {
			emitted.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		setData(new ByteArrayInputStream(result.getBytes(Charset.forName("UTF-8"))));
		super.send(outputStream);
	}
}
