/*
 * Stand-in for the PC program of the PC modes, which is not in this repository; its speech
 * recognition and translation are not rebuilt. On 127.0.0.1, PIN in header X-Pin (else 401):
 * POST /audio (PCM 16-bit LE mono 16 kHz) answers {"english", "thai"} with the sound's length and
 * peak (empty when silent); GET /subtitle, the last console line typed as "english | thai".
 * Run: java stubs/PcStandIn.java <port, 0 for any> <pin>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class PcStandIn {
    private static volatile String english = "";
    private static volatile String thai = "";

    public static void main(String[] args) throws IOException {
        String pin = args[1];
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/audio", exchange -> {
            if (pinAccepted(exchange, pin)) {
                ByteBuffer pcm = ByteBuffer.wrap(exchange.getRequestBody().readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
                int samples = pcm.remaining() / 2;
                int peak = 0;
                for (int i = 0; i < samples; i++) peak = Math.max(peak, Math.abs(pcm.getShort()));
                String heard = String.format("%.1f s, %d%%", samples / 16000.0, Math.round(peak * 100.0 / 32768));
                if (peak == 0) answer(exchange, "", "");
                else answer(exchange, "Heard " + heard, "ได้ยินเสียง " + heard);
            }
        });
        server.createContext("/subtitle", exchange -> {
            if (pinAccepted(exchange, pin)) answer(exchange, english, thai);
        });
        server.start();
        System.out.println("listening on 127.0.0.1:" + server.getAddress().getPort());
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = console.readLine()) != null; ) {
            String[] parts = line.split("\\|", 2);
            english = parts[0].trim();
            thai = parts.length > 1 ? parts[1].trim() : "";
        }
    }

    private static boolean pinAccepted(HttpExchange exchange, String pin) throws IOException {
        if (pin.equals(exchange.getRequestHeaders().getFirst("X-Pin"))) return true;
        exchange.sendResponseHeaders(401, -1);
        exchange.close();
        return false;
    }

    private static void answer(HttpExchange exchange, String english, String thai) throws IOException {
        byte[] body = ("{\"english\": " + quote(english) + ", \"thai\": " + quote(thai) + "}").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
