import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

// GameProtocol's error and edge paths, the test standing in for the relay server packet by packet
public class ProtocolTest {
    Phone phone;
    Peer server;

    /**
     * A byte 1, a byte 3, then 24 zero bytes: the score block that seat and result packets carry.
     */
    static void scores(DataOutputStream out) throws IOException {
        out.write(1);
        out.write(3);
        out.write(new byte[24]);
    }

    /**
     * Type 3: the game id, the seat number and the player's name, then the score block.
     */
    void seat(long game, int seat, String name) throws IOException {
        server.send(3, out -> {
            out.writeLong(game);
            out.write(seat);
            out.writeUTF(name);
            scores(out);
        });
    }

    // From the online menu: a quick game found, accepted and started
    void play(long game) throws Exception {
        phone.choose(0);
        phone.waitScene(28);
        // The phone's search is read and passed over; the two seats filled after it make the game
        // found.
        server.expect(11);
        seat(game, 0, "alice");
        seat(game, 1, "bob");
        phone.waitScene(32);
        phone.press(Phone.SELECT);
        phone.waitScene(35);
        // A game packet: the id, a short 1, then action 2, which starts the game in scene 4.
        server.send(11, out -> {
            out.writeLong(game);
            out.writeShort(1);
            out.write(2);
        });
        phone.waitScene(4);
    }

    // A new phone sends the log-on form to this server
    void logOn(ServerSocket socket) throws Exception {
        // The JAD points the phone's relay server at this socket's port.
        phone = Phone.fresh("Relay-Server: localhost:" + socket.getLocalPort());
        phone.toMenu();
        phone.press(Phone.FIRE);
        phone.choose(0);
        phone.choose(2);
        phone.form(true, "alice", "pw");
    }

    @Test
    public void unknownGamesLeavingOpponentsAndALostConnection() throws Exception {
        ServerSocket socket = Peer.server(false);
        logOn(socket);
        server = new Peer(socket.accept());
        DataInputStream logOn = server.expect(1);
        assertEquals(1, logOn.readShort());
        assertEquals("alice", logOn.readUTF());
        server.send(1, out -> { });
        // Online menu 6 shows that the phone accepted the empty log-on reply.
        phone.waitFor(() -> phone.scene() == 3 && phone.number("MainScreen", "menuId") == 6);

        // A packet of a game this player is not in is answered by leaving that game
        server.send(11, out -> {
            out.writeLong(99);
            out.writeShort(1);
            out.write(2);
        });
        // The answer is a payload with action 4 for game 99, then a type 5 packet for the same
        // game.
        DataInputStream payload = server.expect(6);
        assertEquals(99, payload.readLong());
        assertEquals("leave", 4, payload.read());
        assertEquals(99, server.expect(5).readLong());

        play(5);
        // Action 4 from the opponent ends the game with the message checked below.
        server.send(11, out -> {
            out.writeLong(5);
            out.writeShort(1);
            out.write(4);
        });
        phone.waitScene(36);
        assertEquals("bob left the game.", phone.body());
        phone.press(Phone.SELECT);
        phone.waitScene(24);
        // A type 6 with a name and a score block moves scene 24 on to 25.
        server.send(6, out -> {
            out.writeUTF("alice");
            scores(out);
        });
        phone.waitScene(25);
        phone.press(Phone.SELECT);

        play(6);
        server.send(11, out -> {
            out.writeLong(6);
            out.writeShort(1);
            out.write(6);
        });
        phone.waitScene(40);
        // Closing the server's socket during scene 40 must take the phone to scene 22.
        server.socket.close();
        phone.waitScene(22);
        phone.stop();
    }

    @Test
    public void goingBackWhileConnectingHangsUpTheConnection() throws Exception {
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Each accept below waits at most 20 seconds.
        socket.setSoTimeout(20000);
        // Connections that the server has not taken yet fill its queue, so the phone's connect waits
        List<Socket> queued = new ArrayList<>();
        try {
            // Connecting stops at the first timeout, when the queue is full, or after ten.
            while (queued.size() < 10) {
                Socket filler = new Socket();
                filler.connect(socket.getLocalSocketAddress(), 500);
                queued.add(filler);
            }
        } catch (SocketTimeoutException e) {
        }
        logOn(socket);
        phone.waitScene(18);
        phone.press(Phone.BACK);
        phone.waitScene(17);
        // The filler connections are taken first, so the next accept is the phone's.
        for (int i = 0; i < queued.size(); i++) {
            socket.accept();
        }
        Socket opened = socket.accept();
        // At once: a socket left open is closed only later, by the JVM's cleaner
        opened.setSoTimeout(1000);
        // -1 means the phone closed its end when it went back.
        assertEquals(-1, opened.getInputStream().read());
        phone.stop();
    }
}
