/*
 * Stand-in for the timetable provider (not part of the app): a small HTTP server that serves
 * routes.txt and stops.txt from the folder beside this file, in the provider's format, so that
 * DataUpdateActivity can be run and tested without the real provider. Requests are answered by
 * the last part of their path, so a proxied request for <update_url>routes.txt gets routes.txt.
 *
 * Start it by hand with: java stubs/provider/TimetableProvider.java [port] [folder]
 */
package provider;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class TimetableProvider {

   public final HttpServer server;

   public TimetableProvider(int port, final File folder) throws IOException {
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
      server.createContext("/", exchange -> {
         String path = exchange.getRequestURI().getPath();
         File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
         byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
         exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length > 0 ? body.length : -1);
         try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
         }
      });
      server.start();
   }

   public int port() {
      return server.getAddress().getPort();
   }

   public void stop() {
      server.stop(0);
   }

   public static void main(String[] args) throws IOException {
      TimetableProvider provider = new TimetableProvider(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
            new File(args.length > 1 ? args[1] : "stubs/provider"));
      System.out.println("Serving routes.txt and stops.txt on 127.0.0.1:" + provider.port());
   }
}
