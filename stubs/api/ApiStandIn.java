// Stand-in for the exchange API and the wallet API, which can't be reached here (JDK only).
// It serves GET /public-exchange/{network}-price and GET /api/addresses/{address}/account from a
// properties file, re-read on each request: prices as <network>.<FIAT>=<price>, balances as
// <address>=<hundredths>. Run: java stubs/api/ApiStandIn.java <port> <file>
package api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiStandIn {
    private static final Pattern PRICE = Pattern.compile("/public-exchange/(\\w+)-price");
    private static final Pattern ACCOUNT = Pattern.compile("/api/addresses/([^/]+)/account");

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Path.of(args[1]));
    }

    public static HttpServer start(int port, Path data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> answer(exchange, data));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, Path data) throws IOException {
        Properties entries = new Properties();
        try (Reader reader = Files.newBufferedReader(data)) {
            entries.load(reader);
        }
        String path = exchange.getRequestURI().getPath();
        Matcher price = PRICE.matcher(path);
        Matcher account = ACCOUNT.matcher(path);
        int status = 200;
        String body;
        if (price.matches()) {
            StringJoiner prices = new StringJoiner(",", "{", "}").setEmptyValue("[]");
            String prefix = price.group(1) + ".";
            for (String key : entries.stringPropertyNames()) {
                if (key.startsWith(prefix)) {
                    prices.add("\"" + key.substring(prefix.length()) + "\":\"" + entries.getProperty(key) + "\"");
                }
            }
            body = prices.toString();
        } else if (account.matches() && entries.containsKey(account.group(1))) {
            body = "{\"data\":{\"confirmedBalance\":\"" + entries.getProperty(account.group(1)) + "\"}}";
        } else {
            status = 404;
            body = "{}";
        }
        byte[] bytes = body.getBytes();
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
