/*
 * Turns a level's int layout into sprites and a 23 by 15 grid of cell costs, entry and exit
 * groups, tower slots, speeds and layers, then draws that grid into offscreen surfaces. initialize
 * builds the shared instance and selector sprites; loadLevel resets the map and runs applyLayout,
 * which bakes decorations into the base image, creates the surfaces and starts the overlay
 * animation. computeFlowFields floods outward from each group's exit to fill pathNext and
 * pathCost, which showPathFrom follows. pathsStayOpen tests whether blocking one cell would cut
 * any entry from its exit. A decaying per-direction trail is drawn onto the map, decays a quarter
 * at a time and can be packed into bytes, two values per byte.
 */
package game.mythdefense;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

// Manages map loading, rendering and flow-field pathfinding
public class LevelMap {
	
	/**
	 * Visible bounds in map pixels, read by isRectVisible; a rectangle counts as visible unless it
	 * lies wholly beyond one of these edges.
	 */
	public static float viewLeft;
	public static float viewTop;
	public static float viewRight;
	public static float viewBottom;
	
	/**
	 * Set by applyLayout from layout percentages, so a stored 40 becomes 0.4.
	 */
	public static float noFlyers;
	public static float startEnergy;
	public static float waveStrength = 1.0f;
	public static float pathSpread;
	public static float tileRatio = 0.65217394f;
	
	/**
	 * Created by initialize; showPathFrom reads pathNext through it rather than through this.
	 */
	public static LevelMap instance;
	/**
	 * cellIndexAt subtracts these before dividing by zoom; resetCamera derives them from the first
	 * entry cell.
	 */
	public static float cameraX;
	public static float cameraY;
	public static float zoom = 1.0f;

	public boolean heatVisible = false;
	
	// Map grid configuration
	public static final int MAP_W = 23;
	public static final int MAP_H = 15;
	public static final int MAP_CELLS = MAP_W * MAP_H;
	
	/**
	 * Also added to the flood cost of each step that leaves the cell in computeFlowFields.
	 */
	public int cellKind[] = new int[MAP_CELLS];	// 0 = blocked, otherwise path cost
	/**
	 * Indexed by group, taken from the layout's tens digit minus one, so digits 1 to 3 fill these
	 * three entries; reset sets them all to -1.
	 */
	public int entryCells[] = new int[3];
	public int exitCells[] = new int[3];
	public int entryCount = 0;
	public int exitCount = 0;
	/**
	 * Filled from the layout; refresh asks UnitManager to place that slot's tower on the cell.
	 */
	int cellSlot[] = new int[MAP_CELLS];	// slot index or -1
	/**
	 * Filled by computeHeat, added to flood costs and drawn as red squares by drawHeat.
	 */
	public float heat[] = new float[MAP_CELLS];
	
	// Per-direction heat trail (MAP_CELLS * 4 directions)
	public float[] directionHeat = new float[MAP_CELLS * 4];

	/**
	 * From the layout's hundred-thousands digit: 0 gives 1.0, 3 gives about 0.667, 9 gives 0.
	 */
	public float[] cellSpeed   = new float[MAP_CELLS];
	public int[]   cellLayer   = new int[MAP_CELLS];
	
	// Rendering resources
	private int layerIds[] = null;
	private int overlayStart = 0;

	/**
	 * Replaced by parseSprites; entries 0 to 2 are cell markers for showSelectors and
	 * showPathFrom, entry 3 the trail marker.
	 */
	private int selectorIds[] = new int[4];
	
	/**
	 * Left, up, right, down; computeFlowFields stores the index j of the step that reached a cell,
	 * so showPathFrom undoes that step to move toward the exit.
	 */
	private static final int neighborOffsets[] = {-1, -MAP_W, 1, MAP_W};

	// Flow-field pathfinding data
	public int pathNext[][] = new int[3][MAP_CELLS];
	public float pathCost[][] = new float[3][MAP_CELLS];
	/**
	 * Wave number at which a cell was last improved; it drives which cells the next flood pass
	 * expands.
	 */
	private int pathMark[] = new int[MAP_CELLS];

	private Paint paint = new Paint();
	
	/**
	 * Shared static scratch space, so only one pathsStayOpen call may run at a time.
	 */
	private static int pathScratch[][] = new int[2][MAP_CELLS];
	
	/**
	 * Layout format: header values at indices 2, 3, 5, 8 and 9; from index 15, records of five
	 * ints (image, x, y, flags, alpha percent) for decorations until 99999, then overlays in the
	 * same format until 99999, then MAP_CELLS grid values.
	 */
	private void applyLayout(int layout[]) {
		int idx;
		
		// Wave parameters (percentages)
		noFlyers     = layout[8] * 0.01f;
		startEnergy  = layout[5] * 0.01f;
		waveStrength = layout[3] * 0.01f;
		pathSpread   = layout[9] * 0.01f;
		
		// Load base terrain image into layer 0
		int[] spriteArr = new int[256]; // Temporary array to hold all sprite IDs
		spriteArr[0] = game.engine.SpritePool.loadSprite(resolveImagePath(layout[2], "mapbase_%04d"), 2, false, 1.0f);
		game.engine.GameState.textureStore.prepareTexture(game.engine.SpritePool.getTexture(spriteArr[0]));
		Runtime.getRuntime().gc();
		
		int totalLayers = 1;
		int scanPos = 15;
		
		// Decorative elements
		int cell = layout[3];
		// Flag bit 1 mirrors the sprite horizontally; alpha 60 becomes 0.6.
		while (layout[scanPos] != 99999) {
			idx = game.engine.SpritePool.loadSprite(resolveImagePath(layout[scanPos + 0], "mapelem_%04d"), 2, false, 1.0f);
			game.engine.SpritePool.posX[idx] = layout[scanPos + 1];
			game.engine.SpritePool.posY[idx] = layout[scanPos + 2];
			if ((layout[scanPos + 3] & 1) != 0) game.engine.SpritePool.scaleX[idx] = -1f;
			game.engine.SpritePool.alpha[idx] = layout[scanPos + 4] * 0.01f;
			game.engine.SpritePool.blendMode[idx] = 3;
			game.engine.SpritePool.blendFlags[idx] = 1;
			spriteArr[totalLayers] = idx;
			totalLayers++;
			scanPos += 5;
		}
		// Decorations end and overlays begin here; renderMapBase bakes only indices below this.
		overlayStart = totalLayers;
		
		// Overlays (animated sprites)
		scanPos++; // skip terminator
		// Overlay flag bit 2 sets layer bit 2, which updateAnimation reads to pulse that overlay's
		// alpha.
		while (layout[scanPos] != 99999) {
			idx = game.engine.SpritePool.loadSprite(resolveImagePath(layout[scanPos + 0], "mapovl_%04d"), 1, true, 1.0f);
			game.engine.SpritePool.posX[idx] = layout[scanPos + 1];
			game.engine.SpritePool.posY[idx] = layout[scanPos + 2];
			game.engine.SpritePool.renderMode[idx] = 0;
			game.engine.SpritePool.blendMode[idx] = 3;
			game.engine.SpritePool.blendFlags[idx] = 1;
			
			if ((layout[scanPos + 3] & 1) != 0) game.engine.SpritePool.scaleX[idx] = -1f;
			if ((layout[scanPos + 3] & 2) != 0) game.engine.SpritePool.layer[idx] |= 2;
			game.engine.SpritePool.notifyChanged(idx);
			spriteArr[totalLayers] = idx;
			totalLayers++;
			scanPos += 5;
		}
		
		// Copy to permanent layerIds array
		idx = scanPos + 1; // skip terminator
		layerIds = new int[totalLayers];
		for (scanPos = 0; scanPos < totalLayers; scanPos++) {
			layerIds[scanPos] = spriteArr[scanPos];
		}
		
		// Grid layout data
		if (idx + MAP_CELLS > layout.length) return;
		
		entryCount = 0;
		exitCount  = 0;
		// cell is the local int declared above from layout[3]; the loop starts it at 0.
		for (cell = 0; cell < MAP_CELLS; cell++) {
			// Each value packs several digits. For 1213: kind 3 (units), group 0 (tens 1), exit
			// (hundreds 2), slot 0 (thousands 1); hundred-thousands is speed and millions is
			// layer.
			int val = layout[idx + cell];
			int tileType = (val / 100) % 10;
			int group = (val / 10) % 10 - 1;
			
			if (tileType == 1) {
				entryCells[group] = cell;
				entryCount++;
			} else if (tileType == 2) {
				exitCells[group] = cell;
				exitCount++;
			}

			// Two digits for the slot, stored plus one, so 0 means no slot and the cell keeps
			// reset's -1.
			int slot = (val / 1000) % 100 - 1;
			if (slot >= 0) cellSlot[cell] = slot;

			// Terrain speed factor: 0 -> normal, 9 -> zero
			int spd = (val / 100000) % 10;
			cellSpeed[cell] = 1f - spd / 9f;
			int lay = (val / 1000000) % 10;
			cellLayer[cell] = lay;
			
			// Cell type (mod 10)
			tileType = val % 10;
			cellKind[cell] = tileType;
		}
		
		// Update exits to match entries (if exit is -1)
		int group = 1;
		while (group < entryCount) {
			if (exitCells[group] == -1) {
				exitCells[group] = exitCells[group - 1];
			}
			group++;
		}
		
		// Finalize rendering
		renderMapBase();
		createSurfaces();
		updateAnimation(0f);
	}

	/**
	 * Must run before the other members are used through instance.
	 */
	public static void initialize() {
		instance = new LevelMap();
		instance.loadMapTree();
	}

	// Offscreen render surfaces for the map
	game.engine.OffscreenBuffer surfaces[] = null;
	
	/**
	 * Two columns by three rows: widths 1024 + 256 = 1280 and heights 512 + 256 + 16 = 784 cover
	 * the 1196 by 780 pixel map (23 and 15 cells of 52). Offsets are the running sums.
	 */
	private static final int surfaceWidths[]  = {1024, 256};
	private static final int surfaceHeights[] = {512, 256, 16};
	private static final int surfaceOffsetX[] = {0, 1024};
	private static final int surfaceOffsetY[] = {0, 512, 768};
	
	/**
	 * Mode 2 tries one 1196 by 780 surface up to five times, collecting garbage and sleeping 500
	 * ms after each try; if all fail, an empty array leaves the draw loops with nothing to do.
	 */
	private void createSurfaces() {
		Runtime.getRuntime().gc();
		
		// Mode 2: single full-size surface
		if (game.engine.GameState.mode == 2) {
			surfaces = new game.engine.OffscreenBuffer[1];
			surfaces[0] = new game.engine.OffscreenBuffer();
			
			boolean ok = false;
			for (int retry = 0; retry < 5 && !ok; retry++) {
				try {
					surfaces[0].resize(1196, 780, false, 1f);
					ok = true;
				} catch (OutOfMemoryError oom) {
					Log.e("Myth Defense", game.engine.Codec.stackTrace(oom));
					surfaces[0].release();
					ok = false;
				}
				Runtime.getRuntime().gc();
				game.engine.Codec.sleep(500);
			}
			
			if (!ok) {
				GameManager.refreshHud();
				surfaces = new game.engine.OffscreenBuffer[0];
				return;
			}
			setupSurface(0);
			return;
		}
		
		// Otherwise: 6 surfaces in a 2x3 grid
		surfaces = new game.engine.OffscreenBuffer[6];
		for (int i = 0; i < surfaces.length; i++) {
			surfaces[i] = new game.engine.OffscreenBuffer();
			int col = i % 2;
			int row = i / 2;
			surfaces[i].resize(surfaceWidths[col], surfaceHeights[row], false, 1f);
			setupSurface(i);
		}
	}
	
	/**
	 * Places the surface's batch sprite at its grid offset; in mode 2 only index 0, at (0, 0), is
	 * used.
	 */
	private void setupSurface(int idx) {
		int posCol = idx % 2;
		int posRow = idx / 2;
		int sid = surfaces[idx].getBatchId();
		game.engine.SpritePool.posX[sid]       = surfaceOffsetX[posCol];
		game.engine.SpritePool.posY[sid]       = surfaceOffsetY[posRow];
		game.engine.SpritePool.renderMode[sid] = 0;
		game.engine.SpritePool.blendFlags[sid] = 1;
		game.engine.SpritePool.notifyChanged(sid);
	}
	
	// Bakes the decorative elements into the base terrain bitmap
	private void renderMapBase() {
		game.engine.GameState.renderer.saveTransform();
		game.engine.GameState.renderer.offsetX = 0f;
		game.engine.GameState.renderer.offsetY = 0f;
		game.engine.GameState.renderer.scaleY = 1f;
		game.engine.GameState.renderer.scaleX = 1f;
		game.engine.GameState.renderer.reapply();
		
		int baseSid = game.engine.SpritePool.getTexture(layerIds[0]);
		game.engine.GameState.textureStore.prepareTexture(baseSid);
		Bitmap mapBmp = game.engine.GameState.textureStore.getBitmap(baseSid);
		Canvas mapCanvas = new Canvas(mapBmp);

		int i = 1;
		while (i < overlayStart) {
			game.engine.SpritePool.drawTo(layerIds[i], mapCanvas);
			game.engine.SpritePool.release(layerIds[i]);
			layerIds[i] = -1;
			i++;
		}
		game.engine.GameState.renderer.restoreTransform();
	}
	
	/**
	 * Builds the per-cell heat added to path costs. Only units whose rawTimes field 38 is zero
	 * deposit heat, the same ones the flood treats as blocking.
	 */
	private void computeHeat() {
		// Clear heat values
		for (int i = 0; i < MAP_CELLS; i++) {
			heat[i] = 0f;
		}
		
		// Deposit heat from each unit
		for (int i = 0; i < MAP_CELLS; i++) {
			// Computed before the -1 check but read only after it.
			int base = UnitManager.instance.towerType[i] * 39;
			
			// Skip empty or inactive units
			if (UnitManager.instance.towerType[i] == -1)                              continue;
			if (UnitManager.instance.damage[i] == 0f)                             continue;
			if (AnimationTimes.rawTimes[base + 38] != 0)                             continue;
			if (UnitManager.instance.range[i] == 0f)                                 continue;
			if ((AnimationTimes.rawTimes[base + 2] & 1) == 0)                        continue;
			
			// Calculate heat intensity: (table damage * 0.9 + current damage
			// * 0.1) / reload time
			float intensity = AnimationTimes.rawTimes[base + 0] * 0.9f + UnitManager.instance.damage[i] * 0.1f;
			if (UnitManager.instance.reloadTime[i] != 0f) {
				intensity /= UnitManager.instance.reloadTime[i];
			}
			
			// Range in pixels becomes a radius in cells (52 px each). Range 104 gives radius 2 and
			// a 3-cell box each way. Zero range was skipped above, so this never divides by zero.
			float radius = UnitManager.instance.range[i] / 52f;
			int range = (int) radius + 1;
			int col1 = i % MAP_W;
			float cx = col1;
			col1 += range;
			int col0 = i % MAP_W;
			col0 -= range;
			if (col0 < 0) col0 = 0;
			if (col1 >= MAP_W) col1 = MAP_W - 1;
			
			int row1 = i / MAP_W;
			float cy = row1;
			row1 += range;
			int row0 = i / MAP_W;
			row0 -= range;
			if (row0 < 0) row0 = 0;
			if (row1 >= MAP_H) row1 = MAP_H - 1;
			
			// Deposit heat around the unit
			for (int x = col0; x <= col1; x++) {
				for (int y = row0; y <= row1; y++) {
					float dx = cx - x;
					float dy = cy - y;
					float dist = dx * dx + dy * dy;
					dist = (float) Math.sqrt(dist);
					// Falls off with distance: radius 2 at distance 1 gives strength 0.55 and
					// amount 0.651; at the centre strength is 1.05; cells with negative strength
					// get nothing.
					float strength = (radius - dist + 0.1f) / radius;
					float amount = (0.82f * strength + 0.2f);
					if (strength < 0f) amount = 0f;
					heat[x + y * MAP_W] += amount * intensity * GameSettings.heatScale;
				}
			}
		}
	}
	
	/**
	 * reset runs first, so a null load leaves the map empty and returns false.
	 */
	public boolean loadLevel(int index) {
		reset();
		// Index 0 is the random map MapGenerator made or reloaded.
		int data[] = index == 0 ? MapGenerator.getMapData() : FileIO.loadLevelData(index, (String[])null);
		if (data == null) return false;
		applyLayout(data);
		return true;
	}
	
	// Draws the surfaces that overlap the visible area
	public void drawVisibleSurfaces() {
		for (int i = 0; i < surfaces.length; i++) {
			int sid = surfaces[i].getBatchId();
			if (isRectVisible(game.engine.SpritePool.posX[sid], game.engine.SpritePool.posY[sid], game.engine.SpritePool.posX[sid] + game.engine.SpritePool.width[sid], game.engine.SpritePool.posY[sid] + game.engine.SpritePool.height[sid])) {
				game.engine.SpritePool.draw(sid);
			}
		}
	}
	
	public void drawOverlays() {
		int idx = overlayStart;
		while (idx < layerIds.length) {
			if (game.engine.SpritePool.isOnScreen(layerIds[idx])) {
				game.engine.SpritePool.draw(layerIds[idx]);
			}
			idx++;
		}
	}
	
	public void loadMapTree() {
		for (int i = 0; i < selectorIds.length; i++) {
			selectorIds[i] = -1;
		}
		reset();
		selectorIds = game.engine.SpriteManager.parseSprites("xml/levels/maps.tree");
	}
	
	/**
	 * Each surface redraws the whole map shifted by minus its offset, so it holds only its own
	 * window: surface 3 draws at (-1024, -512).
	 */
	public void render() {
		if (surfaces == null) createSurfaces();
		for (int i = 0; i < surfaces.length; i++) {
			Canvas canvas = surfaces[i].getCanvas();
			int oy = -surfaceOffsetY[i / 2];
			int ox = -surfaceOffsetX[i % 2];
			drawMap(ox, oy, canvas);
			surfaces[i].uploadBitmap();
		}
	}

	/**
	 * Places a tower for every slot in the layout, then redraws.
	 */
	public void refresh() {
		int idx = 0;
		while (idx < MAP_CELLS) {
			int slot = cellSlot[idx];
			if (slot >= 0) {
				UnitManager.instance.placeTower(slot, idx);
			}
			idx++;
		}
		render();
	}

	/**
	 * For entry column 1, cameraX = surfaceWidth / 2 - 26. Also clears the whole trail.
	 */
	public void resetCamera() {
		// Center the camera on the first entry cell
		if (entryCells[0] != -1) {
			cameraX = -((entryCells[0] % MAP_W) * 52) + game.engine.GameState.surfaceWidth / 2 + 26;
			cameraY = -((entryCells[0] / MAP_W) * 52) + game.engine.GameState.surfaceHeight / 2 + 26;
		}
		zoom = 1f;
		for (int i = 0; i < directionHeat.length; i++) {
			directionHeat[i] = 0f;
		}
	}

	/**
	 * Bytes packHeat writes: 345 cells times 4 directions, halved, is 690.
	 */
	public int getSampleCount() {
		return directionHeat.length / 2;
	}
	
	/**
	 * Centre of the cell in map pixels: index 24 is column 1, giving 78.
	 */
	public static float cellCenterX(int idx) {
		return ((idx % MAP_W) + 0.5f) * 52f;
	}
	
	public static float cellCenterY(int idx) {
		return ((idx / MAP_W) + 0.5f) * 52f;
	}
	
	/**
	 * Clears entries, exits, kinds and slots, and releases every surface and layer sprite;
	 * cellSpeed and cellLayer keep their values.
	 */
	public void reset() {
		resetCamera();
		int i = 0;
		while (i < entryCells.length) {
			exitCells[i] = -1;
			entryCells[i] = -1;
			i++;
		}
		i = 0;
		while (i < cellKind.length) {
			cellKind[i] = 0;
			cellSlot[i] = -1;
			i++;
		}
		if (surfaces != null) {
			for (i = 0; i < surfaces.length; i++) {
				surfaces[i].release();
				surfaces[i] = null;
			}
			surfaces = null;
		}
		if (layerIds != null) {
			for (i = 0; i < layerIds.length; i++) {
				game.engine.SpritePool.release(layerIds[i]);
			}
		}
		layerIds = null;
	}

	// Draws the directional heat trail markers
	private void drawDirectionalHeat(Canvas canvas) {
		int curX, curY;
		float intensity = 0f;
		int frame = 0;
		for (int cell = 0; cell < MAP_CELLS; cell++) {
			curX = (cell % MAP_W) * 52;
			curY = (cell / MAP_W) * 52;
			for (int dir = 0; dir < 4; dir++) {
				float val = directionHeat[cell * 4 + dir];
				if (val < 0.05f) continue;
				intensity += val;
				if (intensity < 0.11f) continue;
				if (intensity > 1.0f) intensity = 1.0f;
				game.engine.SpritePool.alpha[selectorIds[3]] = intensity * 0.86f;
				switch (dir) {
				case 0: // Horizontal offset
				case 2:
					game.engine.SpritePool.posX[selectorIds[3]] = curX + (1 - dir) * 52 * 0.25f;
					game.engine.SpritePool.posY[selectorIds[3]] = (cell + dir * 7) % 4 + curY - 2f;
					frame = (cell + dir) % 2;
					break;
				case 1: // Vertical offset
				case 3:
					game.engine.SpritePool.posX[selectorIds[3]] = curX + ((cell * 3 + dir * 5) % 4) - 2f;
					game.engine.SpritePool.posY[selectorIds[3]] = curY + (dir - 2) * 52 * 0.25f;
					frame = 2 + (cell * 3 + dir * 2) % 2;
					break;
				}
				game.engine.SpritePool.setFrame(selectorIds[3], frame);
				game.engine.SpritePool.drawTo(selectorIds[3], canvas);
				intensity = 0f;
			}
		}
	}
	
	// Which quarter of the heat trail decays next
	private int heatPhase = 0;
	
	/**
	 * Decays one block of MAP_CELLS entries per call, clamping to 0..1. v = 1 with elapsed 10
	 * becomes 1 - 2.5 * 0.07 = 0.825, and each block decays only every fourth call.
	 */
	private void updateHeatPhase(float elapsed) {
		int base = heatPhase * MAP_CELLS;
		int end = (heatPhase + 1) * MAP_CELLS;
		for (int i = base; i < end; i++) {
			if (directionHeat[i] > 1.0f) directionHeat[i] = 1.0f;
			directionHeat[i] -= (directionHeat[i] * 1.5f + 1) * elapsed * 0.007f;
			if (directionHeat[i] < 0.0f) directionHeat[i] = 0.0f;
		}
		heatPhase = (heatPhase + 1) % 4;
	}
	
	// Pack two heat values per byte (0..15 each).
	public int packHeat(byte output[], int offset) {
		int sampleCount = directionHeat.length / 2;
		for (int i = 0; i < sampleCount; i++) {
			float a = directionHeat[i * 2];
			float b = directionHeat[i * 2 + 1];
			output[i + offset] = (byte)((byte)(b * 15) << 4 | (byte)(a * 15));
		}
		return sampleCount;
	}
	
	/**
	 * Tries a png then a jpg under img/maps as assets, then both under FileIO.dataPath as files,
	 * returning "" if none exists. Index 7 with mapbase_%04d gives mapbase_0007.
	 */
	private String resolveImagePath(int idx, String pattern) {
		String fname = String.format("img/maps/" + pattern + ".png", idx);
		if (!game.engine.Codec.assetExists(fname)) {
			fname = String.format("img/maps/" + pattern + ".jpg", idx);
			if (!game.engine.Codec.assetExists(fname)) {
				fname = String.format(FileIO.dataPath + pattern + ".png", idx);
				if (!game.engine.Codec.fileExists(fname)) {
					fname = String.format(FileIO.dataPath + pattern + ".jpg", idx);
					if (!game.engine.Codec.fileExists(fname)) return "";
					else return fname;
				}
				return fname;
			}
			else return fname;
		}
		return fname;
	}

	/**
	 * For each entry group, floods from that group's exit. Each pass expands cells marked with the
	 * current wave; a cheaper cost re-marks a neighbour for the next wave, so cells can improve
	 * more than once. The loop ends after the first wave with no marked cell that has a walkable,
	 * unoccupied neighbour. Always returns false.
	 */
	public boolean computeFlowFields() {
		// Compute heat map from unit activity
		if (GameSettings.heatEnabled) {
			computeHeat();
		}

		for (int ei = 0; ei < entryCount; ei++) {
			float cost[] = pathCost[ei];
			int next[] = pathNext[ei];
			int exit = exitCells[ei];
			
			// Initialize with unreachable marker
			for (int i = 0; i < MAP_CELLS; i++) {
				next[i] = -1;
				cost[i] = 0f;
				pathMark[i] = -1;
			}
			next[exit] = 0;
			pathMark[exit] = 0;
			
			// BFS flood fill from exit
			boolean dirty = true;
			int wave = 0;
			while (dirty) {
				dirty = false;
				for (int i = 0; i < MAP_CELLS; i++) {
					if (pathMark[i] != wave) continue;
					
					// A neighbour is charged the cost of the cell it is reached from: kind 2, cost
					// 5 and heat 0.5 offer 7.5.
					float baseCost = cellKind[i] + cost[i] + heat[i];
					
					for (int j = 0; j < neighborOffsets.length; j++) {
						int ni = i + neighborOffsets[j];
						
						// Bounds check; a step off a row's end is no neighbour either
						if (ni < 0 || ni >= MAP_CELLS || (ni / MAP_W != i / MAP_W && ni % MAP_W != i % MAP_W)) continue;
						// Walkable check
						if (cellKind[ni] == 0) continue;
						
						// Check if cell is occupied
						boolean occ = false;
						// A unit whose rawTimes field 38 is zero blocks the cell. This is the same
						// test pathsStayOpen uses.
						if (UnitManager.instance.towerType[ni] != -1 && AnimationTimes.rawTimes[UnitManager.instance.towerType[ni] * 39 + 38] == 0) {
							occ = true;
						}
						if (occ) continue;
						
						if (next[ni] == -1 || cost[ni] > baseCost) {
							cost[ni] = baseCost;
							next[ni] = j;
							pathMark[ni] = wave + 1;
						}
						dirty = true;
					}
				}
				wave++;
			}
		}
		return false;
	}
	
	/**
	 * Tests cellIndex against the current grid, entries and exits.
	 */
	public boolean isPlacementValid(int cellIndex) {
		return pathsStayOpen(cellIndex, cellKind, entryCells, exitCells, entryCount);
	}
	
	/**
	 * For each pair, grows fronts from entry and exit in turn, wave by wave, and marks them
	 * connected when a new cell on one side is already reached from the other. It returns false at
	 * the first pair that never meets or whose entry or exit is the blocked cell; with count 0 it
	 * returns true.
	 */
	public static boolean pathsStayOpen(int blocked, int[] cells, int[] entries, int[] exits, int count) {
		for (int ei = 0; ei < count; ei++) {
			int entry = entries[ei];
			int exit  = exits[ei];
			// Start cell or end cell is blocked
			if (blocked == entry || blocked == exit) return false;
			// Initialize pathfinding arrays for both directions
			for (int i = 0; i < MAP_CELLS; i++) {
				pathScratch[0][i] = -1;
				pathScratch[1][i] = -1;
			}
			// Seed both BFS fronts at their anchor cells
			pathScratch[0][entry] = 0;
			pathScratch[1][exit]  = 0;
			// Bidirectional BFS - alternate expanding from each
			// side
			boolean dirty = true;
			int wave = 0;
			boolean connected = false;
			while (dirty && !connected) {
				dirty = false;
				for (int side = 0; side < 2; side++) {
					int[] front = pathScratch[side];
					for (int i = 0; i < MAP_CELLS; i++) {
						if (front[i] != wave) continue;
						for (int ni = 0; ni < neighborOffsets.length; ni++) {
							int step = neighborOffsets[ni];
							int neighbor = i + step;
							// Bounds check; a step off a row's end is no neighbour either
							if (neighbor < 0 || neighbor >= MAP_CELLS || (neighbor / MAP_W != i / MAP_W && neighbor % MAP_W != i % MAP_W)) continue;
							// Wall cell check
							if (cells[neighbor] == 0) continue;
							// The blocked cell itself
							if (neighbor == blocked) continue;
							
							// Occupied cell check
							if (UnitManager.instance != null && UnitManager.instance.towerType[neighbor] != -1 && AnimationTimes.rawTimes[UnitManager.instance.towerType[neighbor] * 39 + 38] == 0) continue;
							
							// Already visited on this side
							if (front[neighbor] != -1) {
								dirty = true;
								continue;
							}
							front[neighbor] = wave + 1;
							if (pathScratch[(side + 1) % 2][neighbor] != -1) {
								// Both fronts have reached this
								// cell; paths are linked
								connected = true;
								dirty = false;
							} else {
								dirty = true;
							}
						}
					}
				}
				wave++;
			}
			// If entry cannot reach exit, placement is invalid
			if (!connected) return false;
		}
		// All entry-exit pairs are still connected
		return true;
	}

	/**
	 * Draws the base, then trails, heat squares and units on top, all shifted by the surface's
	 * offset.
	 */
	private void drawMap(int offX, int offY, Canvas canvas) {
		game.engine.GameState.renderer.saveTransform();
		game.engine.GameState.renderer.offsetX = offX;
		game.engine.GameState.renderer.offsetY = offY;
		game.engine.GameState.renderer.scaleY = 1f;
		game.engine.GameState.renderer.scaleX = 1f;
		game.engine.GameState.renderer.reapply();
		game.engine.SpritePool.drawTo(layerIds[0], canvas);
		
		// Draw heat map overlays
		if (GameSettings.trailsEnabled) drawDirectionalHeat(canvas);
		if (heatVisible) drawHeat(canvas);
		
		UnitManager.instance.draw(canvas);
		game.engine.GameState.renderer.restoreTransform();
	}
	
	/**
	 * Alpha is heat * 12 capped at 255, so heat 10 gives 120. The renderer offsets that drawMap
	 * set are added by hand to place each square in the surface's window.
	 */
	private void drawHeat(Canvas canvas) {
		int drawX, drawY;
		for (int i = 0; i < MAP_CELLS; i++) {
			if (heat[i] == 0f) continue;
			paint.setColor(0xffff0000);
			int a = (int)(heat[i] * 12);
			if (a > 0xff) a = 0xff;
			paint.setAlpha(a);
			drawX = i % MAP_W;
			drawY = i / MAP_W;
			float left   = drawX * 52  + game.engine.GameState.renderer.offsetX;
			float top    = drawY * 52  + game.engine.GameState.renderer.offsetY;
			float right  = (drawX + 1) * 52  + game.engine.GameState.renderer.offsetX;
			float bottom = (drawY + 1) * 52  + game.engine.GameState.renderer.offsetY;
			canvas.drawRect(left, top, right, bottom, paint);
		}
	}
	
	/**
	 * Draws markers near the given cell: types 0 and 1 alternate by index parity; type 2 marks
	 * blocked or occupied cells, and the target itself when forPlacement. Alpha fades over 120 px
	 * between cell corners: a neighbour 52 px away gets about 0.497. Cells 120 px or farther are
	 * not drawn.
	 */
	public void showSelectors(int index, boolean forPlacement) {
		float maxDist = 120.0f;
		float selX = (index % MAP_W) * 52;
		float selY = (index / MAP_W) * 52;
		game.engine.SpritePool.alpha[selectorIds[0]] = 0.3f;
		game.engine.SpritePool.alpha[selectorIds[1]] = game.engine.SpritePool.alpha[selectorIds[0]];
		game.engine.SpritePool.alpha[selectorIds[2]] = game.engine.SpritePool.alpha[selectorIds[0]];
		
		for (int selType = 0; selType < 4; selType++) {
			for (int i = 0; i < MAP_CELLS; i++) {
				int type = i % 2 + 0;
				if (cellKind[i] == 0 || UnitManager.instance.towerType[i] != -1) type = 2;
				if (i == index && forPlacement) type = 2;
				if (type != selType) continue;

				int sid = selectorIds[type];
				game.engine.SpritePool.posX[sid] = (i % MAP_W) * 52;
				game.engine.SpritePool.posY[sid] = (i / MAP_W) * 52;
				float dx = game.engine.SpritePool.posX[sid] - selX;
				float dy = game.engine.SpritePool.posY[sid] - selY;
				float dist = (float) Math.sqrt(dx * dx + dy * dy);
				float alpha = (1.0f - dist / maxDist);
				if (alpha > 0f) {
					game.engine.SpritePool.alpha[sid] = alpha * 0.7f + 0.1f;
					game.engine.SpritePool.draw(sid);
				}
			}
		}
	}

	/**
	 * Needs computeFlowFields to have filled pathNext. It returns at once if the start is
	 * unreachable; otherwise it draws each cell until the exit or after more than MAP_CELLS steps.
	 */
	public void showPathFrom(int startCell, int pathIdx) {
		game.engine.SpritePool.alpha[selectorIds[0]] = 0.8f;
		int[] next = instance.pathNext[pathIdx];
		int sid = selectorIds[0];
		int i = startCell;
		if (next[i] == -1) return;
		// Trace path from start to exit
		boolean done = false;
		int steps = 0;
		while (!done) {
			game.engine.SpritePool.posX[sid] = (i % MAP_W) * 52;
			game.engine.SpritePool.posY[sid] = (i / MAP_W) * 52;
			game.engine.SpritePool.draw(sid);
			steps++;
			if (i == exitCells[pathIdx] || steps > MAP_CELLS) done = true;
			switch (next[i]) {
			case 0: i++; break;
			case 1: i += MAP_W; break;
			case 2: i--; break;
			case 3: i -= MAP_W; break;
			}
		}
	}
	
	// Converts screen coordinates to a cell index, or -1
	public int cellIndexAt(float x, float y) {
		float relX = x - cameraX;
		float relY = y - cameraY;
		relX /= zoom;
		if (relX > 1195f) relX = 1195f;
		if (relX < 0.0f) relX = 0.0f;
		relY /= zoom;
		if (relY > 779f) relY = 779f;
		if (relY < 0.0f) relY = 0.0f;
		int col = (int)relX / 52 % MAP_W;
		int row = (int)relY / 52 * MAP_W;
		int result = col + row;
		if (result < 0 || result >= MAP_CELLS) result = -1;
		return result;
	}
	
	// Whether the rectangle overlaps the visible area
	public static boolean isRectVisible(float x1, float y1, float x2, float y2) {
		boolean hidden = false;
		if ( viewLeft   > x2) hidden = true;
		if ( viewTop    > y2) hidden = true;
		if ( viewRight  < x1) hidden = true;
		if ( viewBottom < y1) hidden = true;
		return !hidden;
	}
	
	private float time = 0f;
	
	/**
	 * Glow runs from -0.4 to 0.9 and is clamped at 0, so each glowing overlay is dark for part of
	 * every cycle; adding i puts overlays out of phase. One trail block then decays.
	 */
	public void updateAnimation(float elapsed) {
		time += 3 * elapsed;
		int i = overlayStart;
		while (i < layerIds.length) {
			if ((game.engine.SpritePool.layer[layerIds[i]] & 2) != 0) {
				float glow = ((float) Math.sin(time + i) * .5f + .5f) * 1.3f - 0.4f;
				if (glow < 0f) glow = 0f;
				game.engine.SpritePool.alpha[layerIds[i]] = glow;
			}
			i++;
		}
		updateHeatPhase(elapsed);
	}
	
	/**
	 * Reverses packHeat: nibble 7 becomes about 0.467. Returns 0 and changes nothing when the
	 * input is too short.
	 */
	public int unpackHeat(byte input[], int offset) {
		int sampleCount = directionHeat.length / 2;
		if (sampleCount + offset > input.length) return 0;
		for (int i = 0; i < sampleCount; i++) {
			directionHeat[i * 2]       = ((input[i + offset] & 0xf) / 15f);
			directionHeat[i * 2 + 1]   = (((input[i + offset] >> 4) & 0xf) / 15f);
		}
		return sampleCount;
	}
}
