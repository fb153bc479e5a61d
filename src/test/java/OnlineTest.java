/*
 * Exercises the online menu against the RelayServer that Peer.server starts. The other players are
 * Peer clients that send and expect raw packets of the types listed in RelayClient. Each test
 * starts from a fresh phone pointed at the server's port through Relay-Server and already inside
 * the first menu entry. Scenes and fields are awaited rather than slept for, since the phone reads
 * its socket on its own thread. stop closes the phone and then the server.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import relay.RelayServer;

// Log-on, quick game, game list and ranking against the relay server stand-in, the other players being the test's own clients
public class OnlineTest {
    ServerSocket server;
    Phone phone;

    @Before
    public void start() throws Exception {
        server = Peer.server(true);
        phone = Phone.fresh("Relay-Server: localhost:" + server.getLocalPort());
        phone.toMenu();
        phone.press(Phone.FIRE);
        phone.choose(0);
    }

    @After
    public void stop() throws Exception {
        phone.stop();
        server.close();
    }

    /**
     * Scene 3 serves other menus too, so menuId 6 must also hold.
     */
    void online() throws Exception {
        phone.waitFor(() -> phone.scene() == 3 && phone.number("MainScreen", "menuId") == 6);
    }

    /**
     * Entry 2 opens the log-on form, scene 16, which is filled and confirmed.
     */
    void logOn(String name, String password) throws Exception {
        phone.choose(2);
        phone.waitScene(16);
        phone.form(true, name, password);
    }

    @Test
    public void logOnWithTheFormTheSavedAccountAndTheErrorPages() throws Exception {
        // bob is online before any form is sent.
        Peer bob = Peer.logOn(server, "bob");
        phone.choose(2);
        // Empty fields are refused locally: 200 ms later the form is still up.
        phone.form(true, "", "");
        Thread.sleep(200);
        assertEquals("empty fields are refused", 16, phone.scene());
        // The wrong password leads to scene 19. The test then waits for the server's runs counter
        // to reach 1 before going on.
        phone.form(true, "bob", "bad");
        phone.waitScene(19);
        Field runs = RelayServer.class.getDeclaredField("runs");
        runs.setAccessible(true);
        phone.waitFor(() -> runs.getInt(Peer.relayServer) == 1);
        phone.press(Phone.SELECT);
        phone.form(true, "alice", "secret");
        online();
        assertArrayEquals(new String[] {"Quick game", "Game list", "Ranking", "My stats"}, phone.items());
        phone.press(Phone.BACK);
        phone.choose(2);
        phone.waitScene(17);
        // The log-on menu, scene 17, offers the saved account first, and a single FIRE logs on
        // with it.
        assertEquals("Log on as alice", phone.items()[0]);
        phone.press(Phone.FIRE);
        online();
        phone.press(Phone.BACK);
        phone.choose(2);
        // DOWN, FIRE picks the form again. Logging on as bob, who is already online, leads to
        // scene 20.
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.form(true, "bob", "pw");
        phone.waitScene(20);
        bob.socket.close();
        // With bob's socket and the listening socket closed, the retry after SELECT cannot reach
        // the server and ends on scene 22.
        server.close();
        phone.press(Phone.SELECT, Phone.FIRE);
        phone.waitScene(22);
    }

    @Test
    public void aQuickGameIsDeclinedThenPlayedChattedAndWon() throws Exception {
        logOn("alice", "secret");
        online();
        Peer bob = Peer.logOn(server, "bob");
        long game = 0;
        // bob asks twice for a quick game with command 3 and an empty name. The first is declined
        // with BACK, which the server reports to bob as type 9 with the game and alice's name. The
        // second is kept.
        for (int round = 0; round < 2; round++) {
            phone.choose(0);
            phone.waitScene(28);
            bob.send(11, out -> {
                out.write(3);
                out.writeUTF("");
            });
            phone.waitScene(32);
            assertTrue(phone.body(), phone.body().startsWith("bob wants to play."));
            // bob's seat packet, type 3, carries the game id used for everything after it.
            game = bob.expect(3).readLong();
            if (round == 0) {
                phone.press(Phone.BACK);
                online();
                DataInputStream left = bob.expect(9);
                assertEquals(game, left.readLong());
                assertEquals("alice", left.readUTF());
            }
        }
        bob.play(game, 2, out -> { });
        // The city starts only after GameProtocol has recorded bob's action 2.
        phone.waitFor(() -> phone.number("GameProtocol", "lastAction") == 2);
        phone.press(Phone.SELECT);
        phone.waitScene(4);
        assertTrue((Boolean) phone.get("Game", "inNetGame"));
        bob.action(2);

        phone.press(Phone.BACK, Phone.DOWN, Phone.FIRE);
        phone.form(true, "hello");
        // Chat reaches bob as type 11. Skipping the long game and the short seat (8 + 2 bytes)
        // leaves a count of 3, then 1, then the UTF text.
        DataInputStream chat = bob.expect(11);
        chat.skip(10);
        assertEquals("one PLAY from each player", 3, chat.read());
        assertEquals(1, chat.read());
        assertEquals("hello", chat.readUTF());
        bob.play(game, 3, out -> {
            out.write(1);
            out.writeUTF("hi");
        });
        // bob's reply appears in the game's chat line prefixed with his name.
        phone.waitFor(() -> "bob: hi".equals(phone.get("Game", "chatText")));

        ((int[]) phone.get("Game", "resources"))[16] = 1;
        phone.waitFor(() -> (Boolean) phone.get("Game", "roundOver"));
        bob.action(6);
        // After bob's action 6, the final scores (type 12) reach him with the same game id.
        DataInputStream result = bob.expect(12);
        assertEquals(game, result.readLong());
        phone.press(Phone.FIRE);
        phone.waitScene(39);
        phone.press(Phone.SELECT);
        phone.waitScene(25);
        assertTrue(phone.body(), phone.body().startsWith("Games: 1 Wins: 1 Losses: 0"));
        phone.press(Phone.FIRE);
        online();
        // A reset after the game must clear the chat line.
        phone.call("Game", "reset");
        assertNull("a new city has no chat line", phone.get("Game", "chatText"));
    }

    @Test
    public void theGameListIsPagedAndAListedPlayerJoined() throws Exception {
        logOn("alice", "secret");
        online();
        phone.choose(1);
        phone.waitScene(31);
        // With nobody listed yet, the list opens scene 31, which SELECT closes.
        phone.press(Phone.SELECT);
        Peer[] players = new Peer[12];
        for (int i = 0; i < players.length; i++) {
            players[i] = Peer.logOn(server, "p" + (char) ('a' + i));
        }
        online();
        phone.choose(1);
        phone.waitScene(30);
        // A page holds ten players plus a "..." entry. The next page opens with "..." back and the
        // last two players, each shown as a name and wins.
        assertEquals(11, phone.items().length);
        assertEquals("pa 0", phone.items()[0]);
        phone.choose(10);
        phone.waitScene(30);
        assertArrayEquals(new String[] {"...", "pk 0", "pl 0"}, phone.items());
        phone.choose(2);
        phone.waitScene(35);
        // Choosing pl invites it: pl gets type 20 with the game and alice's name.
        DataInputStream invite = players[11].expect(20);
        long game = invite.readLong();
        assertEquals("alice", invite.readUTF());
        players[11].play(game, 2, out -> { });
        phone.waitScene(4);
        players[11].action(2);
        // Closing pl's socket during the game brings the lost-connection page, scene 37.
        players[11].socket.close();
        phone.waitScene(37);
        assertEquals("pl lost the connection.", phone.body());
    }

    @Test
    public void aPlayerJoinedFromTheListAfterAnotherSeatLeavesAndLoses() throws Exception {
        logOn("alice", "secret");
        online();
        Peer bob = Peer.logOn(server, "bob");
        bob.send(11, out -> {
            out.write(3);
            out.writeUTF("");
        });
        // bob waits first, so the phone takes seat 1
        bob.send(10, out -> { });
        bob.expect(6);
        phone.choose(0);
        phone.waitScene(32);
        assertEquals("seat 1 in the quick game", 1, phone.number("GameProtocol", "myIndex"));
        phone.press(Phone.BACK);
        online();
        // The relay lists the phone again before bob joins it
        phone.waitFor(() -> {
            // bob asks for one row from 0; the loop ends once that row's long reads 0, a player,
            // rather than the -1 end mark.
            bob.send(8, out -> {
                out.writeShort(0);
                out.writeShort(1);
            });
            DataInputStream listed = bob.expect(18);
            listed.readShort();
            return listed.readLong() == 0;
        });
        // bob joins alice by name with command 6.
        bob.send(11, out -> {
            out.write(6);
            out.writeUTF("alice");
        });
        long game = bob.expect(3).readLong();
        phone.waitScene(32);
        bob.play(game, 2, out -> { });
        phone.waitFor(() -> phone.number("GameProtocol", "lastAction") == 2);
        phone.press(Phone.SELECT);
        phone.waitScene(4);
        // BACK and the third pause entry leave the game; the phone shows scene 38 and bob receives
        // the final scores.
        phone.press(Phone.BACK, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.waitScene(38);
        DataInputStream result = bob.expect(12);
        result.skip(10);
        assertEquals("alice", result.readUTF());
        // Scores are byte present, byte n and n longs, so 2 + 24 skips alice's three counts and 8
        // her result. For bob, 2 + 8 skips to his wins.
        result.skip(2 + 24 + 8);
        assertEquals("bob", result.readUTF());
        result.skip(2 + 8);
        assertEquals("bob's win", 1, result.readLong());
        phone.press(Phone.SELECT);
        phone.waitScene(25);
        assertTrue(phone.body(), phone.body().startsWith("Games: 1 Wins: 0 Losses: 1"));
    }

    @Test
    public void theRankingAndOwnStatsShowTheResults() throws Exception {
        Peer carol = Peer.logOn(server, "carol");
        Peer dave = Peer.logOn(server, "dave");
        carol.send(11, out -> {
            out.write(3);
            out.writeUTF("");
        });
        dave.send(11, out -> {
            out.write(3);
            out.writeUTF("");
        });
        DataInputStream seat = carol.expect(3);
        long game = seat.readLong();
        // The result's bytes are 1-own for seat 0 and own for seat 1, so carol's seat gets 1
        // whichever it is. writeInt(0) fills the short round and the short 0.
        int own = seat.read();
        carol.send(7, out -> {
            out.writeLong(game);
            out.writeInt(0);
            out.write(new byte[] {(byte) (1 - own), (byte) own});
        });
        carol.expect(12);
        logOn("alice", "secret");
        online();
        phone.choose(2);
        phone.waitScene(27);
        // alice is ranked third and highlighted at row 2, with wins as subtitles.
        assertArrayEquals(new String[] {"1. carol", "2. dave", "3. alice"}, phone.items());
        assertArrayEquals(new String[] {"1", "0", "0"}, (String[]) phone.get("MainScreen", "subtitles"));
        assertEquals(2, phone.number("MainScreen", "highlightIdx"));
        phone.press(Phone.FIRE);
        online();
        phone.choose(3);
        phone.waitScene(25);
        // alice has played no game in this test, so her own stats are all zero.
        assertTrue(phone.body(), phone.body().startsWith("Games: 0 Wins: 0 Losses: 0"));
    }
}
