// Stand-in for a radio station's stream server (outside code): serves an endless 16-bit PCM WAV tone
// over HTTP on 127.0.0.1. Run: java stubs/StreamServer.java 8000
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class StreamServer {
    static final int RATE = 8000;

    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("Streaming on http://127.0.0.1:" + server.getLocalPort() + "/");
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> stream(socket)).start();
        }
    }

    static void stream(Socket socket) {
        try (socket; OutputStream out = socket.getOutputStream()) {
            BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
            for (String line; (line = request.readLine()) != null && !line.isEmpty(); ) {
                // Any path gets the stream.
            }
            out.write("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-1).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                    .putInt(16).putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2)
                    .putShort((short) 2).putShort((short) 16).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
            out.write(header.array());
            ByteBuffer second = ByteBuffer.allocate(RATE * 2).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < RATE; i++) {
                second.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / RATE)));
            }
            while (true) {
                out.write(second.array());
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            // The player hung up.
        }
    }
}
