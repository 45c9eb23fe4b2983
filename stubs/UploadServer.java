// Stand-in for the workflow platform's upload servlet, CUF.StoreDocumentBytes.customServlet: a small
// HTTP server on localhost that stores each uploaded document as a file in an archive folder.
// Start: UploadServer PORT ARCHIVE_FOLDER

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class UploadServer {

	private final HttpServer server;
	private final Path archive;
	private final AtomicLong lastId;

	public UploadServer(int port, Path archive) throws IOException {
		this.archive = Files.createDirectories(archive);
		try (var stored = Files.list(archive)) {
			lastId = new AtomicLong(stored.count());
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/CUF.StoreDocumentBytes.customServlet", this::store);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Answers the new file's id on the first line, or -1 when the body, docClassName or fileName is empty. */
	private void store(HttpExchange exchange) throws IOException {
		Map<String, String> parameters = new LinkedHashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] nameValue = pair.split("=", 2);
			parameters.put(decode(nameValue[0]), nameValue.length > 1 ? decode(nameValue[1]) : "");
		}
		byte[] body = exchange.getRequestBody().readAllBytes();
		String docClassName = parameters.get("docClassName");
		String fileName = parameters.get("fileName");
		String answer = "-1";
		Path file = null;
		if (body.length > 0 && docClassName != null && !docClassName.isEmpty() && fileName != null && !fileName.isEmpty()) {
			answer = String.valueOf(lastId.incrementAndGet());
			file = Files.write(archive.resolve(answer + " " + fileName), body);
		}
		System.out.println(answer + " " + (file == null ? "(nothing stored)" : file) + " " + parameters);
		byte[] response = (answer + "\n").getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, response.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(response);
		}
	}

	private static String decode(String value) {
		return URLDecoder.decode(value, StandardCharsets.UTF_8);
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("usage: UploadServer PORT ARCHIVE_FOLDER");
			System.exit(2);
		}
		UploadServer server = new UploadServer(Integer.parseInt(args[0]), Paths.get(args[1]));
		System.out.println("listening on http://localhost:" + server.port() + ", archive " + server.archive.toAbsolutePath());
	}
}
