import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import relay.RelayServer;

// The other end of a relay connection, speaking RelayClient's packets: a second player, or a server
class Peer {
    interface Body {
        void write(DataOutputStream out) throws IOException;
    }

    final Socket socket;
    final DataInputStream in;
    final DataOutputStream out;
    static RelayServer relayServer;

    Peer(Socket socket) throws IOException {
        this.socket = socket;
        // Reads give up after six seconds, so an awaited packet that never comes fails the test
        // instead of hanging it.
        socket.setSoTimeout(6000);
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
    }

    // The relay server stand-in on a free port of this machine
    static ServerSocket server(boolean relay) throws IOException {
        // Port 0 takes any free port; only the loopback address is bound.
        ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        if (relay) {
            // Kept in a static field so a test can reach the relay server started last.
            RelayServer serving = relayServer = new RelayServer();
            Thread thread = new Thread(() -> {
                try {
                    serving.serve(socket);
                } catch (IOException e) {
                }
            });
            // A daemon thread, so the serving loop never keeps the JVM running after the tests.
            thread.setDaemon(true);
            thread.start();
        }
        return socket;
    }

    // A player logged on and in the lobby
    static Peer logOn(ServerSocket server, String name) throws IOException {
        Peer peer = new Peer(new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort()));
        // Log-on order: type 1 with a short, the name and two strings, answered by type 1; then
        // types 3 and 10, answered by type 6.
        peer.send(1, out -> {
            out.writeShort(1);
            out.writeUTF(name);
            out.writeUTF("pw");
            out.writeUTF("test");
        });
        peer.expect(1);
        peer.send(3, out -> { });
        peer.send(10, out -> { });
        peer.expect(6);
        return peer;
    }

    void send(int type, Body body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream packet = new DataOutputStream(bytes);
        // Layout: a two-byte length, then the type byte, then the body; the length counts the type
        // byte, so an empty body gives length 1.
        packet.write(type);
        body.write(packet);
        // Only the low 16 bits are written, so a packet must stay below 65536 bytes.
        out.writeShort(bytes.size());
        out.write(bytes.toByteArray());
        out.flush();
    }

    // The next packet of a type, the others passed over; read on after its type
    DataInputStream expect(int type) throws IOException {
        while (true) {
            byte[] packet = new byte[in.readUnsignedShort()];
            in.readFully(packet);
            // packet[0] is a signed byte, so only types 0 to 127 can match; a zero-length packet
            // throws here.
            if (packet[0] == type) {
                DataInputStream data = new DataInputStream(new ByteArrayInputStream(packet));
                // Skips the type byte, so the caller reads from the start of the body.
                data.read();
                return data;
            }
        }
    }

    // The next payload of another player that holds an action; read on after the action
    DataInputStream action(int action) throws IOException {
        while (true) {
            DataInputStream data = expect(11);
            // Skips the game's eight-byte id and the two-byte field that come before the action
            // byte.
            data.skip(10);
            if (data.read() == action) {
                return data;
            }
        }
    }

    // Sends a game's payload: an action and what follows it
    void play(long game, int action, Body rest) throws IOException {
        // A type 6 packet: the game's eight-byte id, the action byte, then the rest.
        send(6, out -> {
            out.writeLong(game);
            out.write(action);
            rest.write(out);
        });
    }
}
