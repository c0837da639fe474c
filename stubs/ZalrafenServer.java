/*
 * Stand-in for the Zalrafen web server, which can't be had here. JDK only, bound to 127.0.0.1.
 * FOLDER is its database: Service.svc/CheckInstall answers whether FOLDER holds the device build
 * ZalrafenMobile.apk, and any other name is served as that file's bytes from FOLDER (404 if none).
 * Only the last part of the request path counts, so any prefix before it works.
 *
 * Run: java stubs/ZalrafenServer.java PORT FOLDER   (PORT 0 takes a free port; the first line
 * printed gives the server's URL)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ZalrafenServer {

	static final String DEVICE_BUILD = "ZalrafenMobile.apk";

	public static void main(String[] args) throws IOException {
		File folder = new File(args[1]);
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> answer(exchange, folder));
		server.start();
		System.out.println("http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	static void answer(HttpExchange exchange, File folder) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		int status = 200;
		byte[] body;
		if (name.equals("CheckInstall")) {
			boolean available = new File(folder, DEVICE_BUILD).isFile();
			String json = "{\"available\": " + available + ", \"ris_deviceBuild\": \""
					+ (available ? DEVICE_BUILD : "") + "\"}";
			body = json.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
		} else {
			File file = new File(folder, name);
			if (!name.isEmpty() && file.isFile()) {
				body = Files.readAllBytes(file.toPath());
				exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
			} else {
				status = 404;
				body = ("No " + name + " here").getBytes(StandardCharsets.UTF_8);
			}
		}
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
