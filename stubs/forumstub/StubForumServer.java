/*
 * Serves one StubForum over HTTP on localhost: Apache XML-RPC sends each /rpc call to that same
 * instance, and /avatar/ returns a 48 by 48 one-colour PNG. start binds the port, where 0 picks a
 * free one, and returns the running server.
 */
package forumstub;

import com.sun.net.httpserver.HttpServer;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.apache.xmlrpc.server.XmlRpcStreamServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

/**
 * Stand-in for the forum's web server, on this machine: StubForum's XML-RPC methods at /rpc
 * (as "forum.*") and the users' avatars at /avatar/{user id}.png, each a square of the user's own
 * colour. Start: main [port], port 8089 by default, as the app's settings expect.
 */
public class StubForumServer {

	public static HttpServer start(int port) throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		StubForum forum = new StubForum("http://localhost:" + http.getAddress().getPort() + "/");
		PropertyHandlerMapping mapping = new PropertyHandlerMapping();
		mapping.setRequestProcessorFactoryFactory(handlerClass -> request -> forum);
		mapping.addHandler("forum", StubForum.class);
		XmlRpcStreamServer rpc = new XmlRpcStreamServer() {
		};
		rpc.setHandlerMapping(mapping);
		http.createContext("/rpc", exchange -> {
			try {
				rpc.execute(new XmlRpcHttpRequestConfigImpl(), new ServerStreamConnection() {
					public InputStream newInputStream() {
						return exchange.getRequestBody();
					}

					public OutputStream newOutputStream() throws IOException {
						exchange.getResponseHeaders().set("Content-Type", "text/xml");
						exchange.sendResponseHeaders(200, 0);
						return exchange.getResponseBody();
					}

					public void close() {
						exchange.close();
					}
				});
			} catch (XmlRpcException e) {
				throw new IOException(e);
			}
		});
		http.createContext("/avatar/", exchange -> {
			String userId = exchange.getRequestURI().getPath().replaceAll("\\D", "");
			BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
			int rgb = Color.HSBtoRGB(userId.hashCode() * 0.27f, 0.6f, 0.8f);
			for (int i = 0; i < 48 * 48; i++) {
				image.setRGB(i % 48, i / 48, rgb);
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			exchange.getResponseHeaders().set("Content-Type", "image/png");
			exchange.sendResponseHeaders(200, png.size());
			exchange.getResponseBody().write(png.toByteArray());
			exchange.close();
		});
		http.start();
		return http;
	}

	public static void main(String[] args) throws Exception {
		HttpServer http = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		System.out.println("Stub forum server at http://localhost:" + http.getAddress().getPort() + "/ (users alice, bob, carol; password secret)");
	}
}
