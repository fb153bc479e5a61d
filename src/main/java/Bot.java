// The cart that walks between a building and its supplier
public final class Bot {
    int x;
    int y;
    int targetX;
    int targetY;
    Building target;
    private int direction;
    private int walk;

    // Walks to the door of a building: the spot just above its footprint's left corner
    final void setTarget(Building building) {
        target = building;
        targetX = building.posX;
        targetY = building.posY - Game.unitHeights[building.type];
    }

    // Counts what stands at (x, y): the map's edge, the footprint of a building grown by n, other carts
    static int canMove(int x, int y, int n, Bot other) {
        int count = 0;
        if (x < 0 || y < 0 || x >= Game.MAP_SIZE || y >= Game.MAP_SIZE) {
            count++;
        }
        for (int i = 0; i < Game.units.length; i++) {
            Building b = Game.units[i];
            if (x >= b.posX - n && x < b.posX + Game.unitWidths[b.type] + n
                && y > b.posY - Game.unitHeights[b.type] - n && y <= b.posY + n) {
                count++;
            }
        }
        for (int i = 0; i < Game.pickups.size(); i++) {
            Bot bot = (Bot) Game.pickups.elementAt(i);
            if (bot != other && bot.x == x && bot.y == y) {
                count++;
            }
        }
        return count;
    }

    // One step on free ground: along x, else along y, else around the obstacle
    final void move() {
        int dx = targetX > x ? 1 : targetX < x ? -1 : 0;
        int dy = targetY > y ? 1 : targetY < y ? -1 : 0;
        if (dx != 0 && canMove(x + dx, y, 0, this) <= 0) {
            x += dx;
            direction = dx > 0 ? 1 : 3;
        } else if (dy != 0 && canMove(x, y + dy, 0, this) <= 0) {
            y += dy;
            direction = dy > 0 ? 2 : 0;
        } else if (dx != 0 || dy != 0) {
            if (canMove(x, y - 1, 0, this) <= 0) {
                y--;
            } else if (canMove(x - dx, y, 0, this) <= 0) {
                x -= dx;
            }
        } else {
            return;
        }
        walk++;
    }

    final int frame() {
        return (direction << 4) + (walk & 15);
    }
}
