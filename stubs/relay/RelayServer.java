// Stand-in for the game's relay server: a small server on this machine speaking the packets of
// RelayClient's header. Accounts are made at a first log-on and checked after it; the players in
// the online menu are listed and can be joined, those asking for a quick game are paired; payloads
// are relayed between the players of a game; the results make each player's stats and the ranking.
// All of it lives as long as the process.
// Start: java -cp target/LandOfKings-stubs.jar relay.RelayServer [port]   (default 7700)
package relay;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RelayServer {
    static class Account {
        String name;
        String password;
        long games;
        long wins;
        long losses;
    }

    static class Game {
        long id;
        List<Player> seats = new ArrayList<>();
        boolean reported;
    }

    final Map<String, Account> accounts = new HashMap<>();
    final List<Player> waiting = new ArrayList<>();
    final List<Player> online = new ArrayList<>();
    final Map<Long, Game> games = new HashMap<>();
    long nextGameId = 1;
    int runs;

    public static void main(String[] args) throws IOException {
        RelayServer server = new RelayServer();
        ServerSocket socket = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 7700, 50,
            InetAddress.getLoopbackAddress());
        System.out.println("Relay server on port " + socket.getLocalPort());
        server.serve(socket);
    }

    public void serve(ServerSocket socket) throws IOException {
        while (!socket.isClosed()) {
            Socket client = socket.accept();
            Thread thread = new Thread(new Player(client));
            thread.setDaemon(true);
            thread.start();
        }
    }

    static byte[] packet(int type, Writer writer) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.write(type);
            writer.write(out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    interface Writer {
        void write(DataOutputStream out) throws IOException;
    }

    static void writeScores(DataOutputStream out, Account account) throws IOException {
        out.write(1);
        out.write(3);
        out.writeLong(account.games);
        out.writeLong(account.wins);
        out.writeLong(account.losses);
    }

    class Player implements Runnable {
        final Socket socket;
        DataOutputStream out;
        Account account;
        Game game;
        boolean available;

        Player(Socket socket) {
            this.socket = socket;
        }

        synchronized void send(byte[] packet) {
            try {
                out.writeShort(packet.length);
                out.write(packet);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }

        public void run() {
            try {
                out = new DataOutputStream(socket.getOutputStream());
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    byte[] data = new byte[in.readUnsignedShort()];
                    in.readFully(data);
                    DataInputStream packet = new DataInputStream(new java.io.ByteArrayInputStream(data));
                    synchronized (RelayServer.this) {
                        if (!handle(packet.read(), packet)) {
                            break;
                        }
                    }
                }
            } catch (IOException e) {
            }
            synchronized (RelayServer.this) {
                waiting.remove(this);
                online.remove(this);
                if (game != null) {
                    long id = game.id;
                    leave(packet(14, out -> out.writeLong(id)));
                }
            }
            close();
        }

        boolean handle(int type, DataInputStream in) throws IOException {
            if (type == 1) {
                return logOn(in.readShort(), in.readUTF(), in.readUTF(), in.readUTF());
            }
            if (account == null && type != 4) {
                return false;
            }
            switch (type) {
                case 3:
                    available = true;
                    break;
                case 12:
                    available = in.read() == 1;
                    waiting.remove(this);
                    break;
                case 4:
                    runs++;
                    System.out.println("First run of a copy, " + runs + " in all");
                    break;
                case 5:
                    if (game != null && game.id == in.readLong()) {
                        String name = account.name;
                        long id = game.id;
                        leave(packet(9, out -> {
                            out.writeLong(id);
                            out.writeUTF(name);
                        }));
                    }
                    break;
                case 6:
                    relay(in.readLong(), in);
                    break;
                case 7:
                    report(in.readLong(), in);
                    break;
                case 8:
                    list(in.readShort(), in.readShort());
                    break;
                case 9:
                    ranking(in.read());
                    break;
                case 10:
                    send(packet(6, out -> {
                        out.writeUTF(account.name);
                        writeScores(out, account);
                    }));
                    break;
                case 11:
                    command(in.read(), in.readUTF());
                    break;
                default:
                    break;
            }
            return true;
        }

        boolean logOn(int version, String name, String password, String entry) {
            Account known = accounts.get(name.toLowerCase());
            int refusal = version != 1 ? 4 : known != null && !known.password.equals(password) ? 3 : 0;
            for (Player player : online) {
                if (refusal == 0 && player.account.name.equalsIgnoreCase(name)) {
                    refusal = 5;
                }
            }
            if (refusal != 0) {
                int code = refusal;
                send(packet(2, out -> {
                    out.writeUTF(code == 3 ? "wrong password" : code == 5 ? "name in use" : "version");
                    out.write(code);
                }));
                // Read on until the client hangs up: a first run's packet 4 follows the log-on
                return true;
            }
            if (known == null) {
                known = new Account();
                known.name = name;
                known.password = password;
                accounts.put(name.toLowerCase(), known);
                System.out.println("New account " + name + " (" + entry + ")");
            }
            account = known;
            online.add(this);
            send(packet(1, out -> { }));
            return true;
        }

        // The other players of this player's game hear of the leaving; the game is gone when empty
        void leave(byte[] notice) {
            Game left = game;
            left.seats.remove(this);
            game = null;
            for (Player player : left.seats) {
                player.send(notice);
            }
            if (left.seats.isEmpty()) {
                games.remove(left.id);
            }
        }

        void relay(long id, DataInputStream in) throws IOException {
            Game target = games.get(id);
            if (target == null || !target.seats.contains(this)) {
                return;
            }
            byte[] rest = new byte[in.available()];
            in.readFully(rest);
            int seat = target.seats.indexOf(this);
            byte[] relayed = packet(11, out -> {
                out.writeLong(id);
                out.writeShort(seat);
                out.write(rest);
            });
            for (Player player : target.seats) {
                if (player != this) {
                    player.send(relayed);
                }
            }
        }

        // The first report of a game counts: a 1 for a seat is a win, a 0 a loss
        void report(long id, DataInputStream in) throws IOException {
            Game target = games.get(id);
            if (target == null || target.reported || !target.seats.contains(this)) {
                return;
            }
            in.readShort();
            in.readShort();
            target.reported = true;
            List<Player> seats = new ArrayList<>(target.seats);
            for (Player player : seats) {
                player.account.games++;
                if (in.read() == 1) {
                    player.account.wins++;
                } else {
                    player.account.losses++;
                }
            }
            byte[] scores = packet(12, out -> {
                out.writeLong(id);
                out.writeShort(seats.size());
                for (Player player : seats) {
                    out.writeUTF(player.account.name);
                    writeScores(out, player.account);
                    out.writeLong(player.account.wins);
                }
            });
            for (Player player : seats) {
                player.send(scores);
            }
        }

        // The players in the online menu, not in a game
        void list(int first, int count) {
            List<Player> others = new ArrayList<>();
            for (Player player : online) {
                if (player != this && player.available && player.game == null) {
                    others.add(player);
                }
            }
            send(packet(18, out -> {
                out.writeShort(first);
                for (int i = first; i < Math.min(others.size(), first + count); i++) {
                    out.writeLong(0);
                    out.writeUTF(others.get(i).account.name);
                    out.write(0);
                    out.write(1);
                    out.writeLong(others.get(i).account.wins);
                }
                out.writeLong(-1);
            }));
        }

        // The best players by wins; a player further down sees a gap row, then the own row
        void ranking(int count) {
            List<Account> all = new ArrayList<>(accounts.values());
            all.sort((a, b) -> Long.compare(b.wins, a.wins));
            int own = all.indexOf(account);
            List<Account> rows = new ArrayList<>(all.subList(0, Math.min(count, all.size())));
            int gap = own < count ? 255 : count - 1;
            if (own >= count) {
                rows.set(count - 1, account);
            }
            send(packet(16, out -> {
                out.write(rows.size());
                out.write(gap);
                out.writeShort(own);
                for (Account row : rows) {
                    out.writeUTF(row.name);
                    out.writeLong(row.wins);
                }
            }));
        }

        void command(int command, String name) {
            if (command == 3) {
                for (Player other : waiting) {
                    if (other != this) {
                        waiting.remove(other);
                        Game paired = start(other);
                        announce(paired, other);
                        announce(paired, this);
                        return;
                    }
                }
                if (!waiting.contains(this)) {
                    waiting.add(this);
                }
            } else if (command == 6) {
                for (Player other : online) {
                    if (other != this && other.available && other.game == null && other.account.name.equals(name)) {
                        waiting.remove(other);
                        Game joined = start(other);
                        other.send(packet(20, out -> {
                            out.writeLong(joined.id);
                            out.writeUTF(account.name);
                            writeScores(out, account);
                        }));
                        announce(joined, other);
                        announce(joined, this);
                        return;
                    }
                }
                send(packet(21, out -> out.writeUTF(name)));
            }
        }

        Game start(Player other) {
            Game created = new Game();
            created.id = nextGameId++;
            created.seats.add(other);
            created.seats.add(this);
            other.game = created;
            game = created;
            other.available = false;
            available = false;
            games.put(created.id, created);
            return created;
        }

        // Each seat of a game, the player's own first
        void announce(Game target, Player player) {
            List<Player> order = new ArrayList<>(target.seats);
            order.remove(player);
            order.add(0, player);
            for (Player seat : order) {
                int index = target.seats.indexOf(seat);
                player.send(packet(3, out -> {
                    out.writeLong(target.id);
                    out.write(index);
                    out.writeUTF(seat.account.name);
                    writeScores(out, seat.account);
                }));
            }
        }
    }
}
