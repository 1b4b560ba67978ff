/*
 * Builds a random map as one int array, saves it under "genmap.md" and returns it. The array holds
 * a 15-int header, five-int records for each placed piece image, a 99999 marker, any linked image
 * records, another 99999 marker, and finally the tile grid. generate resets the static grids,
 * places path start and end pieces on opposite borders, then scatters decorative and blocking
 * pieces, keeping a blocking piece only if LevelMap.pathsStayOpen still holds. Every step shares
 * two grids: tiles takes each piece's per-cell values, and occupied marks each piece's pixel
 * footprint so later pieces cannot overlap it. All state is static, and getMapData returns
 * whichever array was last generated or loaded.
 */
package game.mythdefense;

import android.util.Log;
import game.engine.ArrayUtil;
import game.engine.MathUtils;

// The map grid is 23 columns by 15 rows, one cell per 52 pixels.
public class MapGenerator {
    /**
     * Each row describes one piece. [0] is the image id, whose /100 is compared with the theme,
     * with 0 matching any theme. [1] and [2] are the pixel offset, [3] and [4] the pixel width and
     * height, and [5] and [6] the cells wide and high. [7] is the anchor cell for path pieces. [8]
     * is a linked image id or -1, placed at the offsets in [9] and [10]. [11] is the mirror flag.
     * The [5]*[6] tile values follow row by row from [12].
     */
    private static final int[][] PIECES;
    private static int[] mapData;
    /**
     * Count of ints written to mapData so far; the array's capacity may be larger.
     */
    private static int mapLength;
    private static int[] linkedData;
    /**
     * Next free slot in linkedData, always a multiple of five.
     */
    private static int linkedLength;
    private static int[] tiles;
    /**
     * Set to 1 over each placed piece's pixel box. Any value above 0 blocks later placements that
     * check for overlap.
     */
    private static int[] occupied;
    private static int[] entrances;
    private static int[] exits;
    /**
     * Number of paths placed; entrances and exits each hold that many cell indices.
     */
    private static int pathCount;

    public static int[] generate(final int theme, final int paths, final int blockingCount, final int decorCount) {
        MapGenerator.mapData = new int[64];
        MapGenerator.mapLength = 0;
        MapGenerator.linkedData = new int[64];
        MapGenerator.linkedLength = 0;
        MapGenerator.mapData[1] = 10000;
        MapGenerator.mapData[3] = 100;
        MapGenerator.mapData[5] = 0;
        MapGenerator.mapData[8] = 0;
        MapGenerator.mapData[9] = (paths - 1) * 90;
        MapGenerator.mapData[2] = theme;
        MapGenerator.mapData[4] |= 0;
        resetGrids();
        // Piece records start right after the 15-int header.
        MapGenerator.mapLength = 15;
        // Paths must go first, because each blocking piece is later checked against the entrances
        // and exits they record.
        placePaths(paths);
        placeDecorations(theme, blockingCount, decorCount);
        if (MapGenerator.linkedLength > 0) {
            MapGenerator.mapData = ArrayUtil.appendAll(MapGenerator.mapData, MapGenerator.mapLength, MapGenerator.linkedData, MapGenerator.linkedLength);
            MapGenerator.mapLength = MapGenerator.mapData.length;
        }
        // The marker separates the linked records from the tile grid that follows.
        MapGenerator.mapData = ArrayUtil.append(MapGenerator.mapData, MapGenerator.mapLength, 99999);
        ++MapGenerator.mapLength;
        // The tile grid is copied in last, once all placements and rollbacks are final.
        MapGenerator.mapData = ArrayUtil.appendAll(MapGenerator.mapData, MapGenerator.mapLength, MapGenerator.tiles, MapGenerator.tiles.length);
        FileIO.save(MapGenerator.mapData, "genmap.md");
        return MapGenerator.mapData;
    }

    public static int[] getMapData() {
        return MapGenerator.mapData;
    }

    public static void loadSaved() {
        readSaved();
    }

    private static void readSaved() {
        MapGenerator.mapData = FileIO.load("genmap.md");
    }

    private static void placeDecorations(final int theme, final int blockingCount, final int decorCount) {
        // Decorative pieces are placed before blocking ones. The piece records are then closed by
        // a 99999 marker, before generate adds the linked records.
        placeRandomPieces(theme, decorCount, false, true);
        placeRandomPieces(theme, blockingCount, true, false);
        MapGenerator.mapData = ArrayUtil.append(MapGenerator.mapData, MapGenerator.mapLength, 99999);
        ++MapGenerator.mapLength;
    }

    /**
     * limit counts matching cells, not pieces, because each success adds the candidate's cell
     * count. Example: placing a piece with 7 matching cells under a limit of 5 ends the loop at
     * once.
     */
    private static void placeRandomPieces(final int theme, final int limit, final boolean blocking, final boolean decorative) {
        final int[] candidates = collectCandidates(theme, blocking, decorative);
        final int candidateCount = candidates.length / 2;
        if (candidateCount == 0) {
            return;
        }
        // The scan starts at a random candidate and wraps with %, visiting every candidate up to
        // four times or stopping once enough cells are placed. Example: with 3 candidates and
        // offset 2, the slots run 2, 0, 1, 2, and so on.
        final int offset = MathUtils.randomInt(candidateCount);
        int attempt = 0;
        int placed = 0;
        while (attempt < candidateCount * 4 && placed < limit) {
            final int slot = (attempt + offset) % candidateCount;
            // Snapshots are taken before each attempt so that a rejected blocking piece can be
            // undone. placePiece writes nothing when it returns false, so failed tries need no
            // undo.
            final int[] savedTiles = ArrayUtil.copy(MapGenerator.tiles);
            final int[] savedOccupied = ArrayUtil.copy(MapGenerator.occupied);
            final int savedMapLength = MapGenerator.mapLength;
            final int savedLinkedLength = MapGenerator.linkedLength;
            int tries = 0;
            boolean success = false;
            while (!success && tries < 16) {
                // Up to 16 random positions are tried with checkBounds on, so the piece's box must
                // fit in columns 2 to 20 and rows 2 to 12.
                success = placePiece(MathUtils.randomInt(17) + 3, MathUtils.randomInt(9) + 3, candidates[slot * 2], true, false);
                ++tries;
            }
            if (success) {
                // A blocking piece must not cut the paths off; undo the grids and its image records
                // if it does.
                if (blocking && !LevelMap.pathsStayOpen(0, MapGenerator.tiles, MapGenerator.entrances, MapGenerator.exits, MapGenerator.pathCount)) {
                    MapGenerator.tiles = savedTiles;
                    MapGenerator.occupied = savedOccupied;
                    // The dropped records are zeroed, as their flags field is only ever or-ed.
                    java.util.Arrays.fill(MapGenerator.mapData, savedMapLength, MapGenerator.mapLength, 0);
                    java.util.Arrays.fill(MapGenerator.linkedData, savedLinkedLength, MapGenerator.linkedLength, 0);
                    MapGenerator.mapLength = savedMapLength;
                    MapGenerator.linkedLength = savedLinkedLength;
                }
                else {
                    placed += candidates[slot * 2 + 1];
                }
            }
            ++attempt;
        }
    }

    // Returns pairs of (piece index, number of matching cells).
    private static int[] collectCandidates(final int theme, final boolean blocking, final boolean decorative) {
        final int[] result = new int[64];
        int length = 0;
        // Rows from 7 on are the random pieces; rows 1 to 6 are path pieces used only by
        // placePaths.
        for (int i = 7; i < MapGenerator.PIECES.length; ++i) {
            result[length] = -1;
            result[length + 1] = 0;
            if (MapGenerator.PIECES[i][0] / 100 == 0 || MapGenerator.PIECES[i][0] / 100 == theme) {
                for (int j = 12; j < MapGenerator.PIECES[i].length; ++j) {
                    // In blocking mode a cell with value 0 counts, and in decorative mode a value
                    // above 1 counts; with both flags set, either counts. Example: row 15 for
                    // theme 1 in decorative mode has values 2,2,2,1,2,3,3,2 and yields the pair
                    // (15, 7).
                    if ((MapGenerator.PIECES[i][j] != 0 || blocking) && ((MapGenerator.PIECES[i][j] == 0 && blocking) || (MapGenerator.PIECES[i][j] > 1 && decorative))) {
                        result[length] = i;
                        ++result[length + 1];
                    }
                }
                // A row with no matching cell keeps -1, and the next row overwrites its pair.
                if (result[length] != -1) {
                    length += 2;
                }
            }
        }
        return ArrayUtil.truncate(result, length);
    }

    private static void placePaths(final int count) {
        MapGenerator.pathCount = 0;
        // 35 border cells: 9 in the left column and 9 in the right column, both on rows 3 to 11,
        // then 17 on the top row in columns 3 to 19.
        final int[] borderCells = new int[35];
        int filled = 0;
        for (int i = 0; i < 9; ++i) {
            borderCells[filled++] = (i + 3) * LevelMap.MAP_W;
        }
        for (int j = 0; j < 9; ++j) {
            borderCells[filled++] = (j + 3 + 1) * LevelMap.MAP_W - 1;
        }
        for (int k = 0; k < 17; ++k) {
            borderCells[filled++] = k + 3;
        }
        int placed = 0;
        // Keeps drawing border cells until count start pieces have been placed. An occupied cell,
        // or a piece that would overlap, is simply drawn again.
        while (placed < count) {
            final int pick = (int)(Math.random() * 4096.0) % 35;
            final int column = borderCells[pick] % LevelMap.MAP_W;
            final int row = borderCells[pick] / LevelMap.MAP_W;
            if (column != 0 && column != 22 && row != 0 && column != 14) {
                Log.e("TEST", "xxx");
            }
            if (MapGenerator.occupied[borderCells[pick]] <= 0) {
                int startPiece;
                // The pick's position in borderCells gives the side: 0 to 8 is left and uses piece
                // 1, 9 to 17 is right and uses piece 2, and 18 to 34 is top and uses piece 3.
                if (pick >= 18) {
                    startPiece = 3;
                }
                else if (pick >= 9) {
                    startPiece = 2;
                }
                else {
                    startPiece = 1;
                }
                // The piece is shifted so that its anchor cell [7] lands on the border cell. For
                // piece 1 ([5]=2, [7]=4) the anchor is at x 0, y 2, so a left cell on row 5 puts
                // the piece at column 0, row 3.
                if (placePiece(column - MapGenerator.PIECES[startPiece][7] % MapGenerator.PIECES[startPiece][5], row - MapGenerator.PIECES[startPiece][7] / MapGenerator.PIECES[startPiece][5], startPiece, false, false)) {
                    ++placed;
                    int marker = placed * 10;
                    // The entrance cell is overwritten with a marker. For the second path it is
                    // 900121, and its exit below gets 900221.
                    setCell(marker + 100 + 900000 + 1, MapGenerator.tiles, column, row);
                    MapGenerator.entrances[MapGenerator.pathCount] = row * LevelMap.MAP_W + column;
                    // The exit lies on the opposite side of the map.
                    int exitColumn = 22 - column;
                    int exitRow = row;
                    final int endPiece = startPiece + 3;
                    // Left and right entrances mirror the column with 22 - column on the same row.
                    // A top entrance keeps its column and uses row 14 - row, the bottom row.
                    if (startPiece == 3) {
                        exitRow = 14 - row;
                        exitColumn = column;
                    }
                    // The exit is placed with ignoreOverlap and no bounds check, so this call
                    // always returns true.
                    placePiece(exitColumn - MapGenerator.PIECES[endPiece][7] % MapGenerator.PIECES[endPiece][5], exitRow - MapGenerator.PIECES[endPiece][7] / MapGenerator.PIECES[endPiece][5], endPiece, false, true);
                    marker += 200;
                    setCell(marker + 900000 + 1, MapGenerator.tiles, exitColumn, exitRow);
                    MapGenerator.exits[MapGenerator.pathCount] = exitRow * LevelMap.MAP_W + exitColumn;
                    ++MapGenerator.pathCount;
                }
            }
        }
    }

    private static void resetGrids() {
        // Every tile starts as 1 and free. The two outer rings, outside columns 2 to 20 and rows 2
        // to 12, are then set to 0.
        for (int i = 0; i < MapGenerator.tiles.length; ++i) {
            MapGenerator.tiles[i] = 1;
            MapGenerator.occupied[i] = 0;
        }
        for (int x = 0; x < LevelMap.MAP_W; ++x) {
            for (int y = 0; y < LevelMap.MAP_H; ++y) {
                if (x < 2 || x >= 21 || y < 2 || y >= 13) {
                    setCell(0, MapGenerator.tiles, x, y);
                }
            }
        }
    }

    /**
     * The occupied footprint comes from the pixel box and includes the cells that its right and
     * bottom edges fall in. Example: piece 10 (52 by 54 pixels, offset 0) at column 5, row 4 spans
     * columns 5 to 6 and rows 4 to 5, though its tile grid is a single cell.
     */
    private static boolean placePiece(final int column, final int row, final int piece, final boolean checkBounds, final boolean ignoreOverlap) {
        final int left = MapGenerator.PIECES[piece][1] + column * 52;
        final int right = left + MapGenerator.PIECES[piece][3];
        final int firstColumn = left / 52;
        final int lastColumn = right / 52;
        final int firstRow = MapGenerator.PIECES[piece][2] / 52 + row;
        final int lastRow = (MapGenerator.PIECES[piece][2] + MapGenerator.PIECES[piece][4]) / 52 + row;
        if (checkBounds && (firstColumn < 2 || lastColumn >= 21 || firstRow < 2 || lastRow >= 13)) {
            return false;
        }
        // Overlap is checked before anything is written, so a false return leaves every grid and
        // array unchanged.
        if (!ignoreOverlap) {
            for (int x = firstColumn; x <= lastColumn; ++x) {
                for (int y = firstRow; y <= lastRow; ++y) {
                    if (getCell(MapGenerator.occupied, x, y) > 0) {
                        return false;
                    }
                }
            }
        }
        for (int x = firstColumn; x <= lastColumn; ++x) {
            for (int y = firstRow; y <= lastRow; ++y) {
                setCell(1, MapGenerator.occupied, x, y);
            }
        }
        for (int x = 0; x < MapGenerator.PIECES[piece][5]; ++x) {
            for (int y = 0; y < MapGenerator.PIECES[piece][6]; ++y) {
                // Tile values are read from [12] onward, row-major with [5] values per row.
                // setCell drops any cell that falls off the map.
                setCell(MapGenerator.PIECES[piece][MapGenerator.PIECES[piece][5] * y + 12 + x], MapGenerator.tiles, x + column, y + row);
            }
        }
        // Grows mapData before a record could reach its end, keeping room for the five ints
        // written next.
        if (MapGenerator.mapData.length <= MapGenerator.mapLength + 5) {
            MapGenerator.mapData = ArrayUtil.grow(MapGenerator.mapData, 64);
        }
        MapGenerator.mapData[MapGenerator.mapLength + 0] = MapGenerator.PIECES[piece][0];
        // A mirrored piece ([11] == 1) stores its x at the right edge of its pixel box and sets
        // bit 0 of the flags field [3].
        MapGenerator.mapData[MapGenerator.mapLength + 1] = left + ((MapGenerator.PIECES[piece][11] == 1) ? MapGenerator.PIECES[piece][3] : 0);
        MapGenerator.mapData[MapGenerator.mapLength + 2] = MapGenerator.PIECES[piece][2] + row * 52;
        // Record layout: [0] image id, [1] x and [2] y in pixels, [3] flags, [4] fixed at 100.
        MapGenerator.mapData[MapGenerator.mapLength + 4] = 100;
        // A linked image gets its own five-int record, positioned from its offsets in [9] and
        // [10]; its [4] slot is not written.
        if (MapGenerator.PIECES[piece][8] != -1) {
            MapGenerator.linkedData[MapGenerator.linkedLength + 0] = MapGenerator.PIECES[piece][8];
            MapGenerator.linkedData[MapGenerator.linkedLength + 1] = MapGenerator.PIECES[piece][9] + column * 52;
            MapGenerator.linkedData[MapGenerator.linkedLength + 2] = MapGenerator.PIECES[piece][10] + row * 52;
            if (MapGenerator.PIECES[piece][11] == 1) {
                MapGenerator.linkedData[MapGenerator.linkedLength + 3] |= 0x1;
            }
            MapGenerator.linkedLength += 5;
        }
        if (MapGenerator.PIECES[piece][11] == 1) {
            MapGenerator.mapData[MapGenerator.mapLength + 3] |= 0x1;
        }
        MapGenerator.mapLength += 5;
        return true;
    }

    private static void setCell(final int value, final int[] grid, final int column, final int row) {
        // Off-grid writes are ignored, which lets pieces overhang the map edge.
        if (row < 0 || column < 0 || row >= LevelMap.MAP_H || column >= LevelMap.MAP_W) {
            return;
        }
        grid[LevelMap.MAP_W * row + column] = value;
    }

    private static int getCell(final int[] grid, final int column, final int row) {
        // Off-grid reads return -1, which the overlap test treats as free.
        if (row < 0 || column < 0 || row >= LevelMap.MAP_H || column >= LevelMap.MAP_W) {
            return -1;
        }
        return grid[LevelMap.MAP_W * row + column];
    }

    static {
        PIECES = new int[][] { new int[1], { 1, 0, 12, 120, 248, 2, 5, 4, 1, 0, 88, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0 }, { 1, -16, 12, 120, 248, 2, 5, 5, 1, 104, 88, 1, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0 }, { 2, 20, 0, 220, 120, 5, 2, 2, 2, 97, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0 }, { 3, -126, -3, 230, 270, 2, 5, 5, 3, 83, 77, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0 }, { 3, 0, -3, 230, 270, 2, 5, 4, 3, 21, 77, 1, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0 }, { 4, 12, -16, 230, 120, 5, 2, 7, 4, 97, 81, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0 }, { 5, -3, -2, 64, 73, 1, 1, -1, -1, 0, 0, 0, 0 }, { 6, -13, -7, 76, 126, 1, 2, -1, -1, 0, 0, 0, 0, 0 }, { 7, -6, -6, 170, 70, 3, 1, -1, -1, 0, 0, 0, 0, 0, 0 }, { 8, 0, 0, 52, 54, 1, 1, -1, -1, 0, 0, 0, 0 }, { 9, -3, -5, 114, 120, 2, 2, -1, -1, 0, 0, 0, 0, 0, 0, 0 }, { 10, -12, 5, 75, 96, 1, 2, -1, -1, 0, 0, 0, 0, 0 }, { 11, -7, 0, 66, 58, 1, 1, -1, 11, -6, -46, 0, 0 }, { 12, -2, -3, 114, 110, 2, 2, -1, -1, 0, 0, 0, 0, 0, 0, 0 }, { 101, -58, -38, 324, 175, 4, 2, -1, -1, 0, 0, 0, 2, 2, 2, 1, 2, 3, 3, 2 }, { 201, -67, -26, 330, 200, 4, 3, -1, -1, 0, 0, 0, 2, 3, 2, 1, 3, 3, 3, 2, 1, 2, 3, 2 }, { 202, -88, -16, 200, 100, 1, 1, -1, -1, 0, 0, 0, 0 }, { 203, -5, -1, 112, 54, 2, 1, -1, -1, 0, 0, 0, 0, 0 }, { 401, -2, -2, 54, 56, 1, 1, -1, -1, 0, 0, 0, 0 }, { 402, 1, -2, 49, 59, 1, 1, -1, -1, 0, 0, 0, 0 }, { 403, 2, -4, 48, 62, 1, 1, -1, -1, 0, 0, 0, 0 }, { 404, 2, -2, 55, 72, 1, 1, -1, -1, 0, 0, 0, 0 } };
        MapGenerator.tiles = new int[LevelMap.MAP_CELLS];
        MapGenerator.occupied = new int[LevelMap.MAP_CELLS];
        MapGenerator.entrances = new int[3];
        MapGenerator.exits = new int[3];
        MapGenerator.pathCount = 0;
    }
}
