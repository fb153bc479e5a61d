import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/*
 * The socket client of the relay server, at the host:port of the JAD attribute Relay-Server.
 * Every packet, both ways, is a 2-byte length and then the packet; its first byte is its type.
 * Strings are UTF (as DataOutputStream writes them), numbers big-endian. Scores are
 * {byte present, byte n, n longs: games, wins, losses}.
 *
 * Client to server:
 *   1 log-on: short version (1), name, password, entry     7 result: long game, short round, short 0, byte per seat (1 won)
 *   2 log-on confirmed                                     8 game list page: short first, short count
 *   3 enter the lobby                                      9 ranking: byte count
 *   4 first run of this copy                              10 own stats
 *   5 leave a game: long game                             11 command: byte 3 quick game / 6 join, name ("" for none)
 *   6 to the other players: long game, bytes              12 availability: byte 1 in the online menu, 0 busy
 * Server to client (as GameProtocol.process reads them):
 *   1 logged on; 2 refused: message, byte code (3 wrong password, 5 name in use, other: error);
 *   3 a seat of a game: long game, byte seat, name, scores (the player's own seat first);
 *   6 stats: name, scores; 9 a player left: long game, name; 11 from another player: long game,
 *   short seat, bytes; 12 final scores: long game, short count, {name, scores, long result};
 *   14 a game closed: long game; 16 ranking: byte count, byte gap row, short rank before the
 *   rows after the gap, {name, long wins}; 18 game list: short first, {long 0, name, byte 0,
 *   byte 1, long wins}, long -1; 20 a player asks to play: long game, name, scores;
 *   21 the player asked for is busy: name.
 */
public final class RelayClient implements Runnable {
    private final GameProtocol protocol;
    private StreamConnection socket;
    private DataOutputStream out;
    private DataInputStream in;
    private boolean closed;
    // The game this client last sent PLAY in
    long played;

    /**
     * The thread starts at once, but run waits until GameProtocol holds this client before it
     * opens the socket.
     */
    RelayClient(GameProtocol protocol) {
        this.protocol = protocol;
        new Thread(this).start();
    }

    public void run() {
        try {
            // Packets and failures go to the protocol once GameProtocol holds this connection
            while (GameProtocol.connection != this && !closed) {
                Thread.sleep(10);
            }
            socket = (StreamConnection) Connector.open("socket://" + Application.instance.getAppProperty("Relay-Server"));
            out = socket.openDataOutputStream();
            in = socket.openDataInputStream();
            // An empty packet tells the protocol the connection is open. It comes before any
            // packet from the server.
            protocol.process(new byte[0]);
            while (!closed) {
                // The length is read unsigned, so it runs 0 to 65535. For example, the bytes 0x01
                // 0x00 announce a 256-byte packet.
                byte[] packet = new byte[in.readUnsignedShort()];
                in.readFully(packet);
                protocol.process(packet);
            }
        } catch (Throwable e) {
            // close() makes the blocked read fail. That failure is expected, so it is not reported
            // as a lost connection.
            if (!closed) {
                protocol.process(e);
            }
        }
        // A close() while the connection was still opening found nothing to close yet
        close();
    }

    /**
     * Synchronized so that the length and body of packets sent from two threads never interleave.
     * Until run has opened the streams, out is null, and the send is dropped like any other
     * failure.
     */
    public synchronized void send(byte[] packet) {
        try {
            out.writeShort(packet.length);
            out.write(packet);
            out.flush();
        } catch (Exception e) {
        }
    }

    public void close() {
        // Set before the socket closes, so that run sees it when its read fails.
        closed = true;
        try {
            // Open streams hold the connection open; they are opened in this order
            socket.close();
            out.close();
            in.close();
        } catch (Exception e) {
        }
    }

    /**
     * The type byte goes straight into the buffer. DataOutputStream writes through without
     * buffering, so the fields written to it follow the type in order.
     */
    private static DataOutputStream packet(ByteArrayOutputStream bytes, int type) {
        DataOutputStream stream = new DataOutputStream(bytes);
        bytes.write(type);
        return stream;
    }

    void confirmLogon() {
        send(new byte[] {2});
    }

    void startSession() {
        send(new byte[] {3});
    }

    void sendRunRequest() {
        send(new byte[] {4});
    }

    void leaveGame(long gameId) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Writing to a ByteArrayOutputStream does not fail; the catch only satisfies the checked
        // exception.
        try {
            packet(bytes, 5).writeLong(gameId);
        } catch (IOException e) {
        }
        // Type 5 packet, 9 bytes: the type byte and the long game.
        send(bytes.toByteArray());
    }

    void sendPayload(long gameId, byte[] data) {
        // An empty data array throws here before anything is sent.
        if (data[0] == GameProtocol.ACTION_PLAY) {
            played = gameId;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            packet(bytes, 6).writeLong(gameId);
            bytes.write(data);
        } catch (IOException e) {
        }
        // The packet is 9 + data.length bytes: type, long game, then data unchanged.
        send(bytes.toByteArray());
    }

    void sendResult(long gameId, int round, int flags, byte[] result) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            DataOutputStream stream = packet(bytes, 7);
            stream.writeLong(gameId);
            // Round and flags each keep only their low 16 bits.
            stream.writeShort(round);
            stream.writeShort(flags);
            // One byte per seat, 1 for a win. Two seats make a 15-byte packet.
            stream.write(result);
        } catch (IOException e) {
        }
        send(bytes.toByteArray());
    }

    void requestGames(int first, int count) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            DataOutputStream stream = packet(bytes, 8);
            stream.writeShort(first);
            stream.writeShort(count);
        } catch (IOException e) {
        }
        send(bytes.toByteArray());
    }

    void requestRanking(int count) {
        // Only the low 8 bits of count go out, so 300 is sent as 44.
        send(new byte[] {9, (byte) count});
    }

    void requestStats() {
        send(new byte[] {10});
    }

    void sendCommand(int command, String name) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            DataOutputStream stream = packet(bytes, 11);
            stream.writeByte(command);
            // The server reads "" as no name. A null name would make writeUTF throw.
            stream.writeUTF(name == null ? "" : name);
        } catch (IOException e) {
        }
        send(bytes.toByteArray());
    }

    void setAvailable(int available) {
        send(new byte[] {12, (byte) available});
    }
}
