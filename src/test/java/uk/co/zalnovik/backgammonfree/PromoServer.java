package uk.co.zalnovik.backgammonfree;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Replacement for the promo server: serves the promo file and banner art in stubs/promo on this machine.
 * The code's own addresses (http://promo.example/...) stay as they are: the JVM's http.proxyHost and
 * http.proxyPort point them here, and each request is answered from the path of its address.
 * Run by itself: java -cp target/test-classes uk.co.zalnovik.backgammonfree.PromoServer [port]
 */
public class PromoServer
{
	public final HttpServer mServer;
	public int mRequests = 0;
	public boolean mFailing = false;
	public final Map<String, String> mReplies = new HashMap<String, String>();

	public PromoServer(int aPort) throws IOException
	{
		// Bound to localhost only, so only this machine can reach it.
		mServer = HttpServer.create(new InetSocketAddress("localhost", aPort), 0);
		mServer.createContext("/", exchange -> {
			// Counts every request, including those answered with a 404.
			mRequests++;
			String path = exchange.getRequestURI().getPath();
			File file = new File("stubs/promo" + path);
			// A reply set in mReplies wins over a file at the same path. With neither, body stays
			// null and the request gets a 404.
			byte[] body = mReplies.containsKey(path) ? mReplies.get(path).getBytes("US-ASCII") : (file.isFile() ? Files.readAllBytes(file.toPath()) : null);
			if (mFailing || body == null)
			{
				// A length of -1 tells HttpServer the response has no body at all.
				exchange.sendResponseHeaders(404, -1);
			}
			else
			{
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
			exchange.close();
		});
		mServer.start();
	}

	// points the JVM's http addresses at this server
	public void useAsProxy()
	{
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(mServer.getAddress().getPort()));
	}

	public static void main(String[] aArgs) throws IOException
	{
		// Port 8080 when no argument is given.
		PromoServer server = new PromoServer(aArgs.length > 0 ? Integer.parseInt(aArgs[0]) : 8080);
		System.out.println("Serving stubs/promo on localhost:" + server.mServer.getAddress().getPort() + " (use it as the http proxy)");
	}
}
