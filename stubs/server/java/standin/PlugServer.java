// Stand-in for the plug's own setup web server (the device the app reaches at http://192.168.4.1/): plain HTTP
// on 127.0.0.1 and a free port. GET /char.json gives its dsn, POST /prov.json takes the home network's ssid and
// passwd, GET /prov.json then reports 1 (joining), then 2 (joined) or 3 (the password is not that network's).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlugServer {

    private final String dsn;
    private final Map<String, String> networks;
    private HttpServer server;
    private String ssid;
    private String passwd;
    private int statusReads;

    /**
     * dsn: the 16-character id the plug reports (the cloud stand-in adds any 16-character id).
     * networks: each home network's ssid and its password.
     */
    public PlugServer(String dsn, Map<String, String> networks) {
        this.dsn = dsn;
        this.networks = networks;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        // a worker per exchange: one slow or abandoned connection must not hold up the others
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String response;
        try {
            switch (exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()) {
                case "GET /char.json":
                    response = new JSONObject().put("dsn", dsn).toString();
                    break;
                case "POST /prov.json": {
                    JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
                            StandardCharsets.UTF_8));
                    ssid = body.getString("ssid");
                    passwd = body.getString("passwd");
                    statusReads = 0;
                    response = "{}";
                    break;
                }
                case "GET /prov.json": {
                    int wifi = 0;
                    if (ssid != null)
                        wifi = statusReads++ == 0 ? 1 : passwd.equals(networks.get(ssid)) ? 2 : 3;
                    response = new JSONObject().put("wifi", wifi).toString();
                    break;
                }
                default:
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
            }
        } catch (JSONException e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
