package stub.rates;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stands in for the Frankfurter rates API (api.frankfurter.app), which cannot be reached here.
 * Serves GET /latest?from=CNY&to=... on 127.0.0.1 with the JSON of a rates file (by default
 * stubs/rates/latest.json); every other path answers 404. Point the app at it with the
 * preference ExchangeRateStore.KEY_API = url().
 */
public final class RatesServer implements AutoCloseable {

    public static final File DEFAULT_FILE = new File("stubs/rates/latest.json");

    private final ServerSocket socket;
    private final byte[] body;

    /** Listens on a free loopback port, answering from a background thread. */
    public RatesServer(File ratesFile) throws IOException {
        body = Files.readAllBytes(ratesFile.toPath());
        socket = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::serve, "rates-stub");
        t.setDaemon(true);
        t.start();
    }

    /** The address the app asks, as it asks the real API. */
    public String url() {
        return "http://127.0.0.1:" + socket.getLocalPort() + "/latest?from=CNY&to=USD,EUR,JPY,HKD,GBP";
    }

    private void serve() {
        while (!socket.isClosed()) {
            try (Socket s = socket.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                String request = in.readLine();
                String line;
                while ((line = in.readLine()) != null && !line.isEmpty()) {
                    // headers are not needed
                }
                boolean found = request != null && request.startsWith("GET /latest");
                byte[] out = found ? body : "{}".getBytes(StandardCharsets.UTF_8);
                OutputStream os = s.getOutputStream();
                os.write(((found ? "HTTP/1.1 200 OK" : "HTTP/1.1 404 Not Found")
                        + "\r\nContent-Type: application/json\r\nContent-Length: " + out.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                os.write(out);
                os.flush();
            } catch (IOException ignored) {
                // closed, or the client went away
            }
        }
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    /** Runs the stub until stopped: java stub.rates.RatesServer [rates.json]. */
    public static void main(String[] args) throws Exception {
        RatesServer server = new RatesServer(args.length > 0 ? new File(args[0]) : DEFAULT_FILE);
        System.out.println(server.url());
        Thread.currentThread().join();
    }
}
