/*
 * Keeps the client's side of a networked two-player match in static state and turns relay packets
 * into screen changes. process receives either raw packets or errors. An empty packet triggers the
 * logon message, and other packets are dispatched by their first byte. The handlers update gameId,
 * myIndex, the two ten-slot score arrays, opponentName and lastAction, and set
 * GameResources.nextScreen for the canvas to pick up. Helper readers parse list and score payloads
 * in wire order, and updateGameState maps the latest opponent state onto a target screen. Several
 * handlers answer traffic for a game other than gameId by leaving that game.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// Networking + game flow for the relay server (built on RelayClient).
public final class GameProtocol {

    // Game actions.
    public static byte ACTION_NONE    = 0;
    /**
     * Action codes travel as one byte in game payloads. lastAction keeps the latest one received,
     * and ACTION_READY or ACTION_LEAVE is sent just before leaving a game.
     */
    private static byte ACTION_READY   = 1;
    public static byte ACTION_PLAY    = 2;
    public static byte ACTION_PASS    = 3;
    public static byte ACTION_LEAVE   = 4;
    public static byte ACTION_FINISH  = 5;
    public static byte ACTION_CONFIRM = 6;

    /**
     * Null means disconnected; process returns at once while it is null.
     */
    static RelayClient connection;

    static String opponentName;
    public static String password;
    public static byte lastAction;
    /**
     * 0 means no current game, and a join for our own name in a new session is adopted only while
     * it is 0.
     */
    static long gameId;
    /**
     * Our seat in the current game, set from join and player-list packets and reset to -1 when the
     * game id is replaced. reportWin and reportLoss encode their result bytes by it.
     */
    private static int myIndex;
    /**
     * Score arrays have ten slots. Slot 0 holds the leading per-player byte and is set to 0 or -1
     * when the opponent leaves or is absent. The following slots hold the longs from readScores,
     * and final-score packets overwrite slot 9.
     */
    static long[] myScores;
    static long[] opponentScores;
    /**
     * Case 20 accepts an offer only while this is 1 and then clears it, so later offers are
     * declined.
     */
    static int awaitingOpponent;
    static int eventCount;
    /**
     * Start of the current lobby page; a reply whose echoed offset differs from it is dropped.
     */
    static int listOffset;
    /**
     * Names of lobby entries in display order, without the "..." markers that menuItems may carry.
     */
    public static String[] playerList;
    public static String localPlayerName;

    static void disconnect() {
        if (connection != null) {
            // The field is cleared before close so that any packet or error processed during or
            // after closing finds no connection and is ignored.
            RelayClient c = connection;
            connection = null;
            c.close();
        }
    }

    private static void readScores(long[] scores, DataInputStream data) {
        try {
            // Wire order is a byte for slot 0, a count byte, then that many longs. Longs beyond
            // the array are still read and discarded so later fields stay aligned: with ten slots
            // and a count of 12, slots 1–9 are filled and three longs dropped. At end of stream
            // read returns -1, so slot 0 becomes -1 and no longs are read, and any other read
            // failure is swallowed.
            scores[0] = data.read();
            int n = data.read();
            for (int i = 1; i <= n; ++i)
                if (i < scores.length) scores[i] = data.readLong();
                else data.readLong();
        } catch (Exception e) {}
    }


    // Dispatches an incoming relay packet, driven by game state.
    public final void process(Object event) {
        // Any Throwable from parsing or sending is caught and printed, so a short or malformed
        // packet only abandons that packet.
        try {
            if (connection == null) return;
            if (event instanceof byte[]) {
                final byte[] pkt = (byte[]) event;
                if (pkt.length == 0) {  // It's handshake (logon)
                    // The logon message is type byte 1 and a short 1, followed by the player name,
                    // the password and entry parameter 9 as modified UTF-8 strings.
                    RelayClient client = connection;
                    String entry = GameData.getParam(9);
                    try {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        DataOutputStream out = new DataOutputStream(bytes);
                        out.write(1);
                        out.writeShort(1);
                        out.writeUTF(localPlayerName);
                        out.writeUTF(password);
                        out.writeUTF(entry);
                        client.send(bytes.toByteArray());
                        // The counter is set and saved before the run request, so the request goes
                        // out only while the saved counter is still 0.
                        if (GameData.smsCounter == 0) {
                            GameData.smsCounter = 1;
                            GameData.saveState();
                            client.sendRunRequest();
                        }
                    } catch (Throwable e) {}
                } else {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(pkt));
                    switch (in.read()) {
                        // Type 2 ends the connection. After a skipped string, a reason code
                        // selects screen 19, 20 or 21, and a packet too short to hold them selects
                        // 22.
                        case 2:
                            disconnect();
                            try {
                                in.readUTF();
                                switch (in.read()) {
                                    case 3:
                                        GameResources.nextScreen = 19;
                                        return;
                                    case 5:
                                        GameResources.nextScreen = 20;
                                        return;
                                    default:
                                        GameResources.nextScreen = 21;
                                        return;
                                }
                            } catch (Exception e) {
                                GameResources.nextScreen = 22;
                                return;
                            }

                        case 3: {
                            // Type 3 announces a player in a session: session id, seat byte, name,
                            // then scores.
                            long sessionId = in.readLong();
                            int seat = in.read();
                            String name = in.readUTF();
                            // For our own name, a session other than gameId is accepted only when
                            // no game is held and the screen is 28 or 35; any other session is
                            // left. Adopting a session resets the opponent's name and scores.
                            if (name.equals(localPlayerName)) {
                                if (gameId != sessionId && (gameId != 0L || GameResources.screen != 28 && GameResources.screen != 35)) {
                                    connection.leaveGame(sessionId);
                                    return;
                                }
                                if (gameId == 0L) {
                                    gameId = sessionId;
                                    opponentScores = new long[10];
                                    opponentName = null;
                                }
                                myIndex = seat;
                                if (myScores == null) myScores = new long[10];
                                readScores(myScores, in);
                                return;
                            }
                            // Any other name in our session is taken as the opponent, which may
                            // move the screen through updateGameState.
                            if (sessionId == gameId) {
                                opponentName = name;
                                readScores(opponentScores, in);
                                updateGameState();
                            }
                            return;
                        }

                        case 5: {
                            // Type 5 replaces our game id with the following long when the first
                            // long matches, and marks the seat unknown (-1). The second long is
                            // read only on a match.
                            if ((in.readLong()) == gameId) {
                                gameId = in.readLong();
                                myIndex = -1;
                            }
                            return;
                        }
                            case 6:
                            // Type 6 carries our own stats; on screen 24 it moves to screen 25.
                            String statsName = in.readUTF();
                            if (statsName.equals(localPlayerName)) {
                                if (myScores == null) myScores = new long[10];
                                readScores(myScores, in);
                                if (GameResources.screen == 24) {
                                    GameResources.nextScreen = 25;
                                }
                            }


                            return;
                        case 11:
                            // Type 11 is an in-game payload: game id, a skipped short, then an
                            // action byte and any action-specific data.
                            long matchId = in.readLong();
                            in.readShort();
                            if (gameId == matchId) {
                                lastAction = in.readByte();
                                // PLAY and PASS (2 and 3) trigger MainScreen action 101 on screen
                                // 35. A PASS on screen 4 carries chat, which is read from the rest
                                // of the packet.
                                if ((lastAction >= GameProtocol.ACTION_PLAY) && (lastAction < GameProtocol.ACTION_LEAVE)) {
                                    if (GameResources.screen == 35) {
                                        MainScreen.runAction(101);
                                    }
                                    if ((GameProtocol.lastAction == GameProtocol.ACTION_PASS) && (GameResources.screen == 4)) {
                                        Game.receiveChat(in);
                                    }
                                }
                                // FINISH jumps to screen 39 without calling updateGameState.
                                if (GameProtocol.lastAction == GameProtocol.ACTION_FINISH) {
                                    GameResources.nextScreen = 39;
                                    return;
                                }
                                updateGameState();
                                return;
                            } else {
                                // A payload for a game that isn't ours is answered with
                                // ACTION_LEAVE and a leave request.
                                connection.sendPayload(matchId, new byte[]{
                                        GameProtocol.ACTION_LEAVE});
                                connection.leaveGame(matchId);
                                return;
                            }
                        case 12:
                            readFinalScores(in);
                            return;
                        case 13:
                            return;
                        case 14:
                            // Type 14 closes a game. If ours closes mid-round on screen 4, it is
                            // reported as a win and screen 37 is shown; on screen 35 or 32 the
                            // flow goes to 33.
                            long closedId = in.readLong();
                            if ((gameId == closedId)) {
                                if ((GameResources.screen == 4) && ( !Game.roundOver)) {
                                    GameResources.nextScreen = 37;
                                    reportWin();
                                    return;
                                }
                                if (GameResources.screen == 35 || GameResources.screen == 32) {
                                    GameResources.nextScreen = 33;
                                }

                            }

                            return;
                        case 9:
                            // Type 9: the name is read only when the id matches. The opponent's
                            // slot 0 is zeroed before updateGameState so that the method sees it
                            // as 0. leaveGame runs before gameId is reset because it needs the id.
                            long leftId = in.readLong();
                            if (gameId == leftId && in.readUTF().equals(opponentName)) {
                                opponentScores[0] = 0L;
                                updateGameState();
                                connection.leaveGame(gameId);
                                gameId = 0L;
                            }
                            return;
                        case 4:
                            readPlayerScores(in);
                            return;
                        case 15:
                            readRemovedPlayers(in);
                            return;
                        case 16:
                            readRankingList(in);
                            return;
                        case 17:
                            // Type 17 only counts events; its payload is not read.
                            eventCount++;
                            return;
                        case 18:
                            readLobbyList(in);
                            return;
                        // Only types not listed anywhere in this switch reach default, whatever
                        // its position.
                        default:
                            return;
                        case 20:
                            // Type 20 is a game offer from another player. While awaitingOpponent
                            // is 1 it is accepted once, adopting its id, name and scores and
                            // showing screen 32. Otherwise it is declined by sending ACTION_READY
                            // and leaving.
                            long offerId = in.readLong();
                            String player = in.readUTF();

                            if (awaitingOpponent == 1) {
                                awaitingOpponent = 0;
                                if (myScores == null) {
                                    myScores = new long[10];
                                }
                                opponentName = player;
                                opponentScores = new long[10];
                                readScores(opponentScores, in);
                                gameId = offerId;
                                GameResources.nextScreen = 32;
                            } else {
                                connection.sendPayload(offerId, new byte[] {
                                        GameProtocol.ACTION_READY});
                                connection.leaveGame(offerId);
                            }
                            return;

                        case 21:
                            // The name is read only on screen 35. If it is the opponent's, screen
                            // 34 is shown, and any current game is left after sending
                            // ACTION_READY.
                            if (GameResources.screen == 35 && in.readUTF().equals(opponentName)) {
                                GameResources.nextScreen = 34;
                                if (gameId != 0) {
                                    connection.sendPayload(gameId, new byte[] {
                                            GameProtocol.ACTION_READY});
                                    connection.leaveGame(gameId);
                                }
                            }
                            return;
                        case 1:
                            // Type 1 acknowledges the logon: confirm it, start the session, then
                            // show screen 23.
                            connection.confirmLogon();
                            connection.startSession();
                            GameResources.nextScreen = 23;
                            return;
                        case 7:
                            return;
                        case 8:
                            return;
                        case 19:
                            return;
                        case 23:
                            return;
                    }
                }
            } else if (event instanceof Throwable) {
                // A Throwable event drops the connection and shows screen 22.
                disconnect();
                GameResources.nextScreen = 22;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Type 4 lists the players of a game, and only our game is parsed. Our own row's position
     * becomes myIndex. An empty name carries no scores and sets opponentScores[0] to -1, and any
     * other name becomes opponentName. updateGameState runs once, after the whole list.
     */
    private static void readPlayerScores(DataInputStream data) throws IOException {
        long gid = data.readLong();
        if (gameId == gid) {
            short count = data.readShort();
            for (int i = 0; i < count; ++i) {
                final String name = data.readUTF();
                long[] scores;
                if (name.equals(localPlayerName)) {
                    scores = myScores;
                    myIndex = i;
                } else if (name.length() == 0) {
                    opponentScores[0] = -1L;
                    continue;
                } else {
                    opponentName = name;
                    scores = opponentScores;
                }
                readScores(scores, data);
            }
            updateGameState();
        }
    }

    /**
     * Type 16 fills the ranking screen and is parsed only on screen 26. It holds a row count, a
     * gap row, the rank resumed after the gap, then a name and score per row. A gap row inside the
     * count adds a null separator row: count 5, gap 3 and gap rank 40 give six rows ranked 1, 2,
     * 3, blank, 41, 42. Our row is matched case-insensitively and highlighted, then screen 27 is
     * shown.
     */
    private static void readRankingList(DataInputStream data) throws IOException {
        if (GameResources.screen == 26) {
            int ownRow = -1;
            int n = data.read();
            final int gapRow = data.read();
            final int gapRank = data.readShort();
            if (gapRow < n) {
                ++n;
            }
            String[] items = new String[n];
            String[] values = new String[n];

            for (int j = 0; j < n; ++j) {
                if (j == gapRow) {
                    items[j] = null;
                } else {
                    final String name = data.readUTF();
                    if (name.toLowerCase().equals(localPlayerName.toLowerCase())) {
                        ownRow = j;
                    }

                    String rank = "";
                    if (j < gapRow) {
                        rank = new StringBuffer().append(rank).append(j + 1).toString();
                    } else {
                        rank = new StringBuffer().append(rank).append(gapRank + j - gapRow).toString();
                    }
                    items[j] = new StringBuffer().append(rank).append(". ").append(name).toString();
                    // values[j] is the score long as text; the gap row leaves both arrays null at
                    // its index.
                    values[j] = new StringBuffer().append("").append(data.readLong()).toString();
                }
            }
            MainScreen.highlightIdx = ownRow;
            MainScreen.menuItems = items;
            MainScreen.subtitles = values;
            GameResources.nextScreen = 27;
        }
    }

    /**
     * Type 12 mirrors readPlayerScores but adds one more long per player, stored in slot 9 after
     * readScores. It leaves myIndex and the screen unchanged.
     */
    private static void readFinalScores(DataInputStream data) throws IOException {
        long gid = data.readLong();
        if (gameId == gid) {
            short count = data.readShort();
            for (int i = 0; i < count; i++) {
                long[] scores;
                String name = data.readUTF();
                if (name.equals(localPlayerName)) scores = myScores;
                else if (name.length() == 0) {
                    opponentScores[0] = -1L;
                    continue;
                } else scores = opponentScores;
                readScores(scores, data);
                scores[9] = data.readLong();
            }
        }
    }

    private static void readLobbyList(DataInputStream data) throws IOException {
        // Type 18 is one page of the lobby. It is used only on screen 29 and only if its echoed
        // offset equals listOffset, so stale pages are dropped.
        if (GameResources.screen == 29 && listOffset == data.readShort()) {
            String[] strings = new String[0];
            playerList = new String[0];
            // A leading "..." shows that earlier pages exist.
            if (listOffset > 0) {
                strings = GameResources.appendString(strings, "...");  // output "...", then the list
            }

            long tableId = data.readLong();

            // Tables follow until an id of -1. Id 0 holds exactly one entry with no count short,
            // and any other id gives a count.
            while (tableId != -1L) {
                int entries;
                if (tableId == 0L) entries = 1;
                else entries = data.readShort();

                while (--entries >= 0) {
                    final String name = data.readUTF();
                    // Each non-empty entry has a skipped byte, a seat count, one long shown after
                    // the name, then seats-1 further longs that are skipped (none for 0 or 1
                    // seats). Empty names carry no further data.
                    if (name.length() != 0) {
                        data.read();
                        int seats = data.read();
                        strings = GameResources.appendString(strings, new StringBuffer().append(name).append(" ").append(data.readLong()).toString());
                        // playerList has no "..." markers, so on a page with a leading "..." its
                        // indexes are one below the matching menuItems rows.
                        playerList = GameResources.appendString(playerList, name);

                        while (--seats > 0) {
                            data.readLong();
                        }
                    }
                }

                tableId = data.readLong();
            }

            // Ten or more real entries get a trailing "..." for the next page; on a later page
            // that means 11 strings including the leading marker. An empty first page shows screen
            // 31. A later page holding only the marker steps listOffset back by 10 and re-requests
            // instead of showing it.
            if (strings.length >= 10 + (listOffset > 0 ? 1 : 0)) {
                strings = GameResources.appendString(strings, "...");
            } else {
                if (strings.length == 0) {
                    GameResources.nextScreen = 31;
                    return;
                }

                if (strings.length == 1 && listOffset > 0) {
                    listOffset -= 10;
                    connection.requestGames(listOffset, 10);
                    return;
                }
            }
            // Selection and scroll reset to the top before screen 30 shows the list.
            MainScreen.menuItems = strings;
            MainScreen.menuSel = 0;
            MainScreen.scrollTop = 0;
            GameResources.nextScreen = 30;
        }
    }

    private static void readRemovedPlayers(DataInputStream data) throws IOException {
        // Type 15 lists games with players: per game an id, a player count, that many names and a
        // byte, all read to keep the stream aligned. Every game other than ours is left after
        // sending ACTION_LEAVE, which means all of them when gameId is 0.
        short count = data.readShort();
        for (int i = 0; i < count; i++) {
            long gid = data.readLong();
            short players = data.readShort();
            for (int j = 0; j < players; j++) {
                data.readUTF();
            }
            data.readByte();
            if (gid != gameId) {
                connection.sendPayload(gid, new byte[] {ACTION_LEAVE});
                connection.leaveGame(gid);
            }
        }
    }

    public static void reportLoss() {
        // Results are two bytes, one per seat. A loss sends {0,1} from seat 0 and {1,0} from seat
        // 1; with myIndex -1 both bytes are 1.
        connection.sendResult(gameId, 0, 0, new byte[]{(byte) (myIndex == 0 ? 0 : 1),
                (byte) (myIndex == 1 ? 0 : 1)});
    }

    public static void reportWin() {
        // A win sets our seat's byte to 1 and the other to 0: {1,0} from seat 0, {0,1} from seat
        // 1, and {0,0} when myIndex is -1.
        connection.sendResult(gameId, 0, 0, new byte[] {
                (byte) (myIndex == 0 ? 1 : 0), (byte) (myIndex == 1 ? 1 : 0)
        });
    }

    private static void updateGameState() {
        // Chooses a screen from the opponent state and lastAction, and sets nextScreen only when
        // the choice is non-zero and differs from the current screen.
        int nextSceneId = 0;

        // On screen 28 nothing happens until an opponent is named. Then 32 is the default target,
        // kept unless a rule below overrides it.
        if (GameResources.screen == 28) {
            if (opponentName == null) {
                return;
            }
            nextSceneId = 32;
        }


        // Nothing changes on screen 4 once the round is over.
        if (GameResources.screen != 4 || !Game.roundOver) {
            // These rules apply when the opponent's slot 0 is 0 or the last action was LEAVE,
            // READY or CONFIRM. READY goes to 34; CONFIRM goes to 40 on screen 4 or 33 on 35;
            // LEAVE on screen 4 goes to 36; otherwise screens 4, 35 and 32 go to 33. For example,
            // screen 32 after a type-9 leave, with slot 0 zeroed and lastAction PLAY, goes to 33.
            if (opponentScores[0] == 0L || lastAction == ACTION_LEAVE || lastAction == ACTION_READY || lastAction == ACTION_CONFIRM) {
                if (lastAction == ACTION_READY) {
                    nextSceneId = 34;
                } else if (lastAction == ACTION_CONFIRM) {
                    if (GameResources.screen == 4) {
                        nextSceneId = 40;
                    } else if (GameResources.screen == 35) {
                        nextSceneId = 33;
                    }
                } else if (GameResources.screen == 4 && lastAction == ACTION_LEAVE) {
                    nextSceneId = 36;
                } else if ((GameResources.screen == 4) || (GameResources.screen == 35) || (GameResources.screen == 32)) {
                    nextSceneId = 33;
                }
            }
            if ((nextSceneId != 0) && (GameResources.screen != nextSceneId)) {
                GameResources.nextScreen = nextSceneId;
            }
        }
    }
}
