/*
 * The path finder on the level's walk grid (World's loader): setGrid takes the grid of corners
 * (non-zero = blocked) and the step costs, setRoute searches the cheapest path between two
 * corners (A*, straight and diagonal steps), and pathLength/pathX/pathY read it back, from the
 * end corner (index 0) to the start corner. It also holds the count of header stripes that
 * World's menus draw across the screen.
 */
public class Hud {

    /** Header stripes, one every 6 pixels, enough to cover the screen's width. */
    static final int stripeCount = Screen.screenWidth % 6 != 0 ? Screen.screenWidth / 6 + 1 : Screen.screenWidth / 6;

    /** Directions clockwise from up: column and row steps. */
    private static final int[] STEP_X = { 0, 1, 1, 1, 0, -1, -1, -1 };
    private static final int[] STEP_Y = { -1, -1, 0, 1, 1, 1, 0, -1 };

    private int width;
    private int height;
    private byte[] grid;
    private int straightCost;
    private int diagonalCost;
    private int heuristicWeight;
    private int directions;

    private int[] pathCells = new int[0];
    private int pathLength;

    /**
     * Takes the walk grid (width x height corners, row by row, non-zero blocked), the cost of a
     * straight and of a diagonal step, the weight (in tenths) of the distance estimate, and the
     * number of directions (4: straight steps only, 8: diagonal steps too).
     */
    void setGrid(int width, int height, byte[] grid, int straightCost, int diagonalCost, int heuristicWeight, int directions) {
        this.width = width;
        this.height = height;
        this.grid = grid;
        this.straightCost = straightCost;
        this.diagonalCost = diagonalCost;
        this.heuristicWeight = heuristicWeight;
        this.directions = directions;
    }

    /**
     * Finds the cheapest path from corner startX, startY to endX, endY over free corners.
     * firstDirection (0 up, then clockwise to 7 up-left) is the direction tried first, so among
     * equal paths the one that sets off that way wins. pathLength() is 0 when there is none.
     */
    void setRoute(int startX, int startY, int firstDirection, int endX, int endY) {
        int cells = width * height;
        int[] cost = new int[cells];
        int[] estimate = new int[cells];
        int[] parent = new int[cells];
        boolean[] open = new boolean[cells];
        boolean[] closed = new boolean[cells];
        for (int i = 0; i < cells; i++) {
            cost[i] = Integer.MAX_VALUE;
        }
        int start = startY * width + startX;
        int end = endY * width + endX;
        cost[start] = 0;
        estimate[start] = distance(startX, startY, endX, endY);
        parent[start] = -1;
        open[start] = true;
        pathLength = 0;
        while (true) {
            int best = -1;
            for (int i = 0; i < cells; i++) {
                if (open[i] && (best < 0 || estimate[i] < estimate[best])) {
                    best = i;
                }
            }
            if (best < 0) {
                return;
            }
            if (best == end) {
                break;
            }
            open[best] = false;
            closed[best] = true;
            int x = best % width;
            int y = best / width;
            for (int k = 0; k < 8; k++) {
                int d = (firstDirection + k) % 8;
                if (directions == 4 && (d & 1) != 0) {
                    continue;
                }
                int nx = x + STEP_X[d];
                int ny = y + STEP_Y[d];
                if (nx < 0 || ny < 0 || nx >= width || ny >= height) {
                    continue;
                }
                int next = ny * width + nx;
                if (grid[next] != 0 || closed[next]) {
                    continue;
                }
                int c = cost[best] + ((d & 1) != 0 ? diagonalCost : straightCost);
                if (c < cost[next]) {
                    cost[next] = c;
                    estimate[next] = c + distance(nx, ny, endX, endY);
                    parent[next] = best;
                    open[next] = true;
                }
            }
        }
        for (int i = end; i >= 0; i = parent[i]) {
            pathLength++;
        }
        pathCells = new int[pathLength];
        int n = 0;
        for (int i = end; i >= 0; i = parent[i]) {
            pathCells[n++] = i;
        }
    }

    /** Estimated cost from x, y to the end corner: octile distance times the weight in tenths. */
    private int distance(int x, int y, int endX, int endY) {
        int dx = Math.abs(endX - x);
        int dy = Math.abs(endY - y);
        int straight = Math.abs(dx - dy);
        int diagonal = Math.min(dx, dy);
        if (directions == 4) {
            straight = dx + dy;
            diagonal = 0;
        }
        return (straight * straightCost + diagonal * diagonalCost) * heuristicWeight / 10;
    }

    /** Corners on the last path found, end and start included (0: no path). */
    int pathLength() {
        return pathLength;
    }

    /** Column of corner i of the path (0 is the end corner). */
    int pathX(int i) {
        return pathCells[i] % width;
    }

    int pathY(int i) {
        return pathCells[i] / width;
    }
}
