// The cart that walks between a building and its supplier
public final class Bot {
    int x;
    int y;
    int targetX;
    int targetY;
    Building target;
    /**
     * Directions are 0 up, 1 right, 2 down and 3 left, so (d + 2) % 4 is always the opposite way.
     */
    private static final int[] STEP_X = {0, 1, 0, -1};
    private static final int[] STEP_Y = {-1, 0, 1, 0};
    private int direction;
    private int walk;

    // Walks to the door of a building: the spot just above its footprint's left corner
    final void setTarget(Building building) {
        target = building;
        targetX = building.posX;
        // covers leaves out the row at posY minus the depth, so the door lies on free ground just
        // outside the footprint.
        targetY = building.posY - Game.unitHeights[building.type];
    }

    // A building's footprint, grown by n: its width from posX, its depth above its foot posY
    static boolean covers(Building b, int x, int y, int n) {
        // Example with n 0: a 32-wide, 16-deep building with its foot at (32, 64) covers x 32 to
        // 63 and y 49 to 64.
        return x >= b.posX - n && x < b.posX + Game.unitWidths[b.type] + n
            && y > b.posY - Game.unitHeights[b.type] - n && y <= b.posY + n;
    }

    // Counts what stands at (x, y): the map's edge, the footprint of a building grown by n, other carts
    static int canMove(int x, int y, int n, Bot other) {
        // Callers treat a count of zero or less as free. The cart passed as other is left out so
        // it never blocks itself.
        int count = 0;
        if (x < 0 || y < 0 || x >= Game.MAP_SIZE || y >= Game.MAP_SIZE) {
            count++;
        }
        for (int i = 0; i < Game.units.length; i++) {
            if (covers(Game.units[i], x, y, n)) {
                count++;
            }
        }
        for (int i = 0; i < Game.carts.size(); i++) {
            Bot bot = (Bot) Game.carts.elementAt(i);
            if (bot != other && bot.x == x && bot.y == y) {
                count++;
            }
        }
        return count;
    }

    // One pixel a tick along the tile edges; at each corner the way is chosen anew
    final void move() {
        if (x == targetX && y == targetY) {
            return;
        }
        if (x % Game.TILE == 0 && y % Game.TILE == 0) {
            direction = route();
        } else if (x % Game.TILE != 0 && direction % 2 == 0) {
            // Loaded between two corners of a row: on along the row
            direction = 1;
        }
        // A -1 from route means the cart stands at the door's corner or no way is open, so it
        // waits this tick.
        if (direction < 0) {
            return;
        }
        int nextX = x + STEP_X[direction];
        int nextY = y + STEP_Y[direction];
        int count = canMove(nextX, nextY, 0, this);
        for (int i = 0; i < Game.carts.size(); i++) {
            Bot bot = (Bot) Game.carts.elementAt(i);
            // canMove has already counted that cart, and this cancels it.
            if (bot.x == nextX && bot.y == nextY && bot.direction == (direction + 2) % 4) {
                // Carts that meet head-on pass each other
                count--;
            }
        }
        if (count <= 0) {
            x = nextX;
            y = nextY;
            walk++;
        } else if (x % Game.TILE != 0 || y % Game.TILE != 0) {
            direction = (direction + 2) % 4;
        }
    }

    // The first step of a shortest walk on free ground from this corner to the target's door
    private int route() {
        // The search runs outward from the door. Each reached corner records the way it was
        // entered plus one, and 5 marks the door itself.
        int size = Game.MAP_SIZE / Game.TILE;
        int[] entered = new int[size * size];
        int[] queue = new int[size * size];
        int goal = x / Game.TILE + y / Game.TILE * size;
        int tail = 0;
        queue[tail++] = targetX / Game.TILE + targetY / Game.TILE * size;
        entered[queue[0]] = 5;
        for (int head = 0; head < tail; head++) {
            int at = queue[head];
            if (at == goal) {
                // The cart goes against the way its corner was entered. Entered 2 (reached moving
                // right) gives 3, a step left.
                return entered[at] == 5 ? -1 : (entered[at] + 1) % 4;
            }
            for (int d = 0; d < 4; d++) {
                int nx = at % size + STEP_X[d];
                int ny = at / size + STEP_Y[d];
                // Both the middle of the edge and the far corner must be free. The cart's own
                // corner is exempt, so a cart on a crowded corner can still get away.
                if (nx >= 0 && ny >= 0 && nx < size && ny < size && entered[nx + ny * size] == 0
                    && canMove(nx * Game.TILE - STEP_X[d] * Game.TILE / 2, ny * Game.TILE - STEP_Y[d] * Game.TILE / 2, 0, this) <= 0
                    && (nx + ny * size == goal || canMove(nx * Game.TILE, ny * Game.TILE, 0, this) <= 0)) {
                    entered[nx + ny * size] = d + 1;
                    queue[tail++] = nx + ny * size;
                }
            }
        }
        return -1;
    }

    final int frame() {
        // Sixteen frames per direction, and -1 shows as 0. Direction 2 at walk 35 gives 32 + 3 =
        // 35.
        return (Math.max(0, direction) << 4) + (walk & 15);
    }
}
