package com.brinedor.weather.api;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Stand-in for the weather web API that WeatherLoader asks, which can't be had here: an HTTP
 * server on loopback answering from a data file of lines city,temperature,weather. GET /weather
 * with ?city= answers that city's line as JSON, 404 when the file lacks it; without a city it
 * answers the first line, standing for the API locating the caller.
 */
public class WeatherApiServer {
    private final HttpServer server;

    public WeatherApiServer(int port, Path dataFile) throws IOException {
        List<String> lines = Files.readAllLines(dataFile, StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/weather", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String city = query != null && query.startsWith("city=") ? query.substring(5) : null;
            String body = null;
            for (String line : lines) {
                String[] fields = line.split(",");
                if (body == null && fields.length == 3 && (city == null || fields[0].equals(city))) {
                    body = String.format("{\"city\":\"%s\",\"temperature\":%s,\"weather\":\"%s\"}",
                            fields[0], fields[1], fields[2]);
                }
            }
            byte[] bytes = (body == null ? "{}" : body).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }
}
