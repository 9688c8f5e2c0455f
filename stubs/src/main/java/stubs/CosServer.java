// Stand-in for the COS storage and sign service: an HTTP server on 127.0.0.1, a free port, that
// the example and the tests start. GET /cosign/cgi-bin/get_token?appid=..&bucketname=.. issues a
// new sign for the bucket. PUT /files/<appid>/<bucket>/<name> stores an object when its
// Authorization is a sign issued for that bucket and answers its URLs; GET on the same path serves
// it back to such a sign. A bad sign gets 403, an unknown object 404. One line is printed per
// request.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CosServer {
	private final Map<String, String> mBucketsBySign = new ConcurrentHashMap<String, String>();
	private final Map<String, byte[]> mObjects = new ConcurrentHashMap<String, byte[]>();
	private final HttpServer mServer;

	public CosServer() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/cosign/cgi-bin/get_token", this::issueSign);
		mServer.createContext("/files/", this::serveObject);
		mServer.start();
	}

	/** Where the server listens, as http://127.0.0.1:port. */
	public String getAddress() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	/** The stored objects by path, /files/<appid>/<bucket>/<name>. */
	public Map<String, byte[]> getObjects() {
		return mObjects;
	}

	public void stop() {
		mServer.stop(0);
	}

	private void issueSign(HttpExchange exchange) throws IOException {
		String appid = null;
		String bucket = null;
		String query = exchange.getRequestURI().getQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] keyValue = pair.split("=", 2);
			if (keyValue.length == 2 && keyValue[0].equals("appid")) {
				appid = keyValue[1];
			} else if (keyValue.length == 2 && keyValue[0].equals("bucketname")) {
				bucket = keyValue[1];
			}
		}
		if (appid == null || appid.isEmpty() || bucket == null || bucket.isEmpty()) {
			answer(exchange, HttpURLConnection.HTTP_OK, "{\"ret\":-1,\"msg\":\"appid and bucketname are required\"}");
			return;
		}
		String sign = UUID.randomUUID().toString().replace("-", "");
		mBucketsBySign.put(sign, bucket);
		answer(exchange, HttpURLConnection.HTTP_OK, "{\"ret\":0,\"rspbody\":{\"sign\":\"" + sign + "\"}}");
	}

	private void serveObject(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String[] parts = path.split("/", 5);
		String sign = exchange.getRequestHeaders().getFirst("Authorization");
		if (parts.length < 5 || parts[4].isEmpty()) {
			answer(exchange, HttpURLConnection.HTTP_BAD_REQUEST, "no object named");
		} else if (sign == null || !parts[3].equals(mBucketsBySign.get(sign))) {
			answer(exchange, HttpURLConnection.HTTP_FORBIDDEN, "bad sign");
		} else if (exchange.getRequestMethod().equals("PUT")) {
			mObjects.put(path, exchange.getRequestBody().readAllBytes());
			String url = getAddress() + path;
			answer(exchange, HttpURLConnection.HTTP_OK, "{\"code\":0,\"message\":\"SUCCESS\",\"data\":{\"access_url\":\"" + url
					+ "\",\"resource_path\":\"" + path + "\",\"source_url\":\"" + url + "\",\"url\":\"" + url + "\"}}");
		} else if (!exchange.getRequestMethod().equals("GET")) {
			answer(exchange, HttpURLConnection.HTTP_BAD_METHOD, "only PUT and GET");
		} else if (!mObjects.containsKey(path)) {
			answer(exchange, HttpURLConnection.HTTP_NOT_FOUND, "no such object");
		} else {
			answer(exchange, HttpURLConnection.HTTP_OK, mObjects.get(path));
		}
	}

	private static void answer(HttpExchange exchange, int code, String body) throws IOException {
		answer(exchange, code, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
		System.out.println("COS stand-in: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + code
				+ " (" + body.length + " bytes)");
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
