/*
 * Runs the play session as one shared scene, where a byte state set through setState chooses what
 * update and render do each frame. That state moves through phased asset loading, normal play, a
 * sliding stage banner, black stripe wipes and a continue prompt. Stage content is read from
 * DataInputStreams into parallel lookup tables and Vectors of actors, and later loading steps bind
 * loaded images to those actors. Quest scripts become TreeNode chains that advanceText steps while
 * phase is 2, which pauses the world. Camera slide values, effects, save fields and the font are
 * static and shared by the text box, the banner and the save record.
 */
package game;

import app.text.ResourceLoader;
import app.text.Rect;
import app.text.Screen;
import app.text.ScrollWindow;
import app.text.Sprite;
import app.text.SpriteDataReader;
import app.text.TextLayout;
import app.text.TileLayer;
import app.text.TileSheet;
import app.text.TreeNode;

import game.score.ScoreUploader;
import game.shop.ShopCatalog;
import game.shop.DialogManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Main gameplay shell after loading; handles stage transitions and core update/render.
 */
public final class GameScene {
	private static GameScene instance;

	/**
	 * Created lazily on first call. The constructor lays out the wipe stripes from
	 * Screen.fitWidth, so the screen size must be known before the first call.
	 */
	public static GameScene getInstance() {
		if (instance == null) {
			instance = new GameScene();
		}
		return instance;
	}

	private GameScene() {
		initStripes();
	}

	/**
	 * Current scene state. setState applies side effects for some values; update and render choose
	 * their per-frame work from it.
	 */
	private byte state;
	/**
	 * Number of frames the stage banner holds at the centre in state 5 after its slide ends.
	 */
	private int countdown;

	/**
	 * Linear search that returns the first index holding target, or -1 when target is absent or
	 * arr is empty. Used throughout to turn data ids into table rows.
	 */
	public static int indexOf(int target, int[] arr) { // buscar indice
		int found = -1;
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] == target) {
				found = i; // guarda
				break; // sale
			}
		}
		return found; // resultado
	}

	/**
	 * Transition into a new game state and apply its side effects.
	 */
	public void setState(byte newState) {
		// Side effects run before the new state is stored. 1 and 20 restart loading at step 0. 5
		// slides the banner from 100 pixels past the right edge to the centre and sets a 10-frame
		// hold. 16 and 17 start the stripe wipe in or out. Any other value only changes state.
		switch (newState) {
			case 1:
			case 20:
				step = 0;
				break;
			case 5:
				setCamera(Screen.fitWidth + 100, 0, Screen.fitHalfWidth, 0);
				countdown = 10;
				break;
			case 16:
				startStripes(GameScene.WIPE_IN);
				break;
			case 17:
				startStripes(GameScene.WIPE_OUT);
				break;
		}
		state = newState; // aplicar
	}

	/**
	 * Update logic for the current state, including transitions and input checks.
	 */
	public void update() {
		// While the pause menu is open only menu input is handled, so loading, play and
		// transitions all freeze.
		if (GameCanvas.getInstance().menuOpen) {
			GameCanvas.getInstance().handleMenuInput();
			return;
		}
		// Banner chain: 5 slides in and holds, 70 slides out, 17 wipes out and then
		// onTargetReached loads the new grid. After loading, 16 wipes in and ends in 2, normal
		// play.
		switch (state) {
			case 1:
				runStep(false);
				break;
			case 20:
				runStep(true);
				break;
			case 2:
				handleTurn();
				break;
			case 21:
				handleTurn();
				break;
			case 5:
				// stepCamera keeps returning true once the slide has ended, so the countdown drops
				// once per frame from then on. Starting at 10, it takes 11 frames to go below
				// zero.
				if (stepCamera()) {
					countdown--;
					if (countdown < 0) {
						// Slides the banner from the centre to 100 pixels past the left edge.
						setCamera(Screen.fitHalfWidth, 0, -100, 0);
						setState((byte) 70);
					}
				}
				break;
			case 70:
				if (stepCamera()) {
					setState((byte) 17);
				}
				break;
			case 17:
				if (!updateStripes()) {
					onTargetReached();
				}
				break;
			case 16:
				if (!updateStripes()) {
					setState((byte) 2);
				}
				break;
			case 14:
				PlayerProgress.getInstance().update();
				break;
			case 6:
				handleBack();
				break;
		}
	}

	/**
	 * Render the current state; the pause menu is drawn on top.
	 */
	public void render(Graphics g) {
		// Con el menu abierto y la pantalla detenida no se dibuja el mundo.
		boolean skipWorld = false;
		if (GameCanvas.getInstance().menuOpen && !Screen.running) {
			skipWorld = true;
		}

		if (!skipWorld) {
			switch (state) {
				case 1:
					renderLoading(g);
					break;
				case 20:
					renderLoading(g);
					break;
				case 2:
					renderWorld(g);
					break;
				case 21:
					renderStage(g);
					break;
				case 5:
				case 70:
					renderCleared(g, camX);
					break;
				case 6:
					ResourceLoader.clearScreen(g);
					g.setColor(0xE21E1E);
					// Anchor 33 is HCENTER|BOTTOM, so the prompt sits centred just above the given
					// point.
					g.drawString("是否继续游戏？", Screen.fitHalfWidth, Screen.fitHalfHeight + 10, 33);
					GameCanvas.getInstance().drawSoftKeys(g, (byte) 1, (byte) 1);
					GameCanvas.getInstance().drawSoftKeys(g, (byte) 2, (byte) 2);
					break;
				case 16:
				case 17:
					renderWorld(g);
					renderStripes(g);
					break;
				case 14:
					PlayerProgress.getInstance().render(g);
					break;
			}
		}

		// Menu abierto en el estado 8: se dibuja encima
		if (GameCanvas.getInstance().menuOpen && GameCanvas.getInstance().getState() == 8) {
			GameCanvas.getInstance().drawMenu(g);
		}
	}

	/**
	 * Same drawing order as renderWorld, but without the background tiles, map layer, clip, bands,
	 * text box or flash.
	 */
	private void renderStage(Graphics g) {
		ResourceLoader.clearScreen(g);

		// 1. Enemigos
		Actor.drawAll(g, enemies);

		// 2. Items en piso
		Actor.drawAll(g, items);

		// 3. Jefe
		if (bossSprite != null) {
			bossSprite.draw(g);
		}

		// 4. Héroe
		hero.draw(g);

		// 5. Efectos
		Actor.drawAll(g, effects);

		// 6. HUD
		drawHud(g);
	}

	// If already on the target grid, reset only the level state and reload quickly;
	// otherwise free the stage assets and reload everything.
	public void enterGrid(int gx, int gy) {
		if (gridX == gx && gridY == gy) {
			// Staying on the same grid keeps the images and the map. clearState(false) empties
			// actors and lists but leaves playerImage and the sprite arrays, and the quick load in
			// state 20 needs them because it skips steps 25 to 60.
			resetSaveState();
			setState((byte) 20);
		} else {
			resetStage(true);
			gridX = (byte) gx;
			gridY = (byte) gy;
			setState((byte) 1);
		}
	}

	/**
	 * Also used by state 21. There isInputEnabled is false because state is not 2, so only the
	 * world advances. A dead hero switches the scene to the continue prompt.
	 */
	private void handleTurn() {
		updateWorld();
		if (isInputEnabled()) {
			checkPlayerInput();
		}
		if (hero.dead) {
			setState((byte) 6);
		}
	}

	private void checkPlayerInput() {
		// Menu opening is allowed only while hero.canAct is true.
		if (hero.canAct()) {
			if (Screen.wasPressed(Screen.keyLeft) || GameCanvas.isPointerInArea(GameCanvas.okArea, 0)) {
				// In the default layout the left soft key opens the menu. When menuOnRight or
				// swapSoftKeys is set, the right key opens it instead.
				if (!Screen.menuOnRight && !Screen.swapSoftKeys) {
					GameCanvas.getInstance().openMenu();
				}
			} else if (Screen.wasPressed(Screen.keyRight) || GameCanvas.isPointerInArea(GameCanvas.cancelArea, 0)) {
				if (Screen.menuOnRight || Screen.swapSoftKeys) {
					GameCanvas.getInstance().openMenu();
				}
			}
		}
	}

	private void updateWorld() {
		// In phase 1, hero, boss and enemies move unless a text box is open. In phase 2 the quest
		// script is stepped instead, and the world returns to phase 1 once advanceText reports the
		// script finished.
		if (phase == 1) {
			if (!isTextActive()) {
				hero.update();
				if (bossSprite != null) {
					bossSprite.update();
				}
				Actor.updateAll(enemies);
			}
		} else if (advanceText()) {
			phase = 1;
		}
		// These definition lists keep updating during text boxes, scripts and pending grid
		// changes.
		Actor.updateActive(attackDefs);
		Actor.updateAll(npcDefs);
		Actor.updateAll(equipDefs);
		// selectTarget sets pendingId and enterStage clears it. While it is set, text, items,
		// effects and the camera stop updating.
		if (pendingId > 0) {
			return;
		}
		updateText();
		Actor.updateActive(items);
		Actor.updateAll(effects);
		updateScroll();
		// Every frame the camera is recentred on the followed actor and then clamped to the map.
		int offsetY = computeOffset();
		map.viewY = offsetY;
		map.clampView();
		Actor.initScratch();
	}

	public void renderWorld(Graphics g) {
		// Only the world layers are clipped to viewRect. The clip is restored before the HUD,
		// bands, text box and flash, so those can cover the whole screen.
		ResourceLoader.pushClip(g);
		ResourceLoader.clearScreen(g);
		ResourceLoader.setClip(g, viewRect);
		renderTiles(g);
		map.drawLayer(g);
		Actor.drawAll(g, enemies);
		Actor.drawAll(g, items);
		if (bossSprite != null) {
			bossSprite.draw(g);
		}
		hero.draw(g);
		Actor.drawAll(g, effects);
		ResourceLoader.popClip(g);
		drawHud(g);
		drawTransition(g);
		renderText(g);
		// The footer is shown only while input is accepted.
		if (isInputEnabled()) {
			GameCanvas.getInstance().drawFooter(g);
		}
		renderFlash(g);
	}

	// --- BACKGROUND TILES ---
	public Sprite[] tiles;
	/**
	 * X position of each background tile before scrolling, spaced one tile width apart.
	 */
	private int[] tileOffsets;
	private Rect tileMetrics;
	/**
	 * Current parallax shift in pixels; for a non-negative view it runs from 0 to one tile width
	 * minus one.
	 */
	private int scrollOffset;
	private Rect viewRect;

	/**
	 * Build repeating background tile sprites based on the sprite size.
	 */
	private void initTiles(Sprite s) {
		tileMetrics = s.getCurrentBox();
		// Two extra tiles keep the row covering the screen when it is shifted left by up to one
		// tile. Example: width 240 with a 64-pixel tile gives 240/64+2 = 5 tiles, covering 0 to
		// 320.
		int needed = Screen.fitWidth / tileMetrics.w + 2;
		tiles = new Sprite[needed];
		tileOffsets = new int[needed];
		int x = 0;
		for (int i = 0; i < tiles.length; i++) {
			// Each tile is its own Sprite built on the shared image and sprite data.
			tiles[i] = new Sprite(s.image, s.data);
			tileOffsets[i] = x;
			x += tileMetrics.w;
		}
		scrollOffset = 0;
		viewRect = new Rect(0, 0, Screen.fitWidth, Screen.fitHeight);
	}

	/**
	 * Paint background tiles before map layers.
	 */
	private void renderTiles(Graphics g) {
		ResourceLoader.pushClip(g);
		ResourceLoader.setClip(g, viewRect);
		// The background scrolls at a quarter of the map's speed. Example: viewX 300 with a
		// 64-pixel tile gives 75 % 64 = 11, so tiles draw at -11, 53, 117 and so on.
		scrollOffset = (map.viewX / 4) % tileMetrics.w;
		for (int i = 0; i < tiles.length; i++) {
			// Tiles sit along the bottom, margin plus 16 pixels above the lower edge of the
			// screen.
			tiles[i].paint(g, tileOffsets[i] - scrollOffset, Screen.fitHeight - margin - 16);
		}
		ResourceLoader.popClip(g);
	}

	/**
	 * Check whether player input is accepted for the current state/phase.
	 */
	private boolean isInputEnabled() {
		// Input is refused while the menu is open, while a text box shows, when the scene is not
		// in normal play, or while a quest script runs (phase 2).
		if (GameCanvas.getInstance().menuOpen) {
			return false;
		}
		if (isTextActive()) {
			return false;
		}
		if (state != 2 || phase == 2) {
			return false;
		}
		return true;
	}

	/**
	 * Continue prompt: retry the stage or quit to the menu.
	 */
	private void handleBack() {
		// OK reloads the save and re-enters the current grid. Cancel tears the stage down and
		// returns to the main menu.
		if (GameCanvas.isOkPressed()) {
			retryStage();
		} else if (GameCanvas.isCancelPressed()) {
			backToMainMenu();
		}
	}

	// Controls phased asset loading; isQuick skips the asset steps and enters without a key press.
	private static int loadState = 0;

	/**
	 * Each call advances step by 5 from 0 to 100, so loading takes 20 frames plus the final wait.
	 * Steps 10 and 20 fetch and build the map. Steps 30 to 60 load player, background, enemy, t,
	 * boss and effect images. Steps 65 to 95 bind images to actors and read the text table. Steps
	 * with no case only count.
	 */
	private void runStep(boolean isQuick) {
		if (step != 100) {
			if (step <= 20) {
				switch (step) {
					case 10: {
						String mapFile = mapPath(gridX, gridY);
						if (mapFile != null) {
							GameCanvas.getInstance().loadDataFile("/r5", mapFile, (byte) 23);
						}
						break;
					}
					case 20:
						loadMap();
						break;
				}
			} else if (step <= 60 && !isQuick) {
				switch (step) {
					case 30:
						loadPlayer();
						break;
					case 35:
						loadBackground();
						break;
					case 40:
						// Reads emy8.png and emy8.sprite from /r7 into slot 7 of enemyImages and
						// enemySprites.
						emyIds = new short[] { 8 };
						loadSprites("/r7", "emy", emyIds, enemyImages, enemySprites);
						break;
					case 45:
						loadTImages();
						break;
					case 50:
						loadBoss();
						break;
					case 60:
						loadEffectSprites();
						break;
				}
			} else {
				switch (step) {
					case 65:
						// Uses playerImage from step 30. A quick reload relies on
						// clearState(false) having kept it.
						hero.setImage(playerImage, playerSprite);
						break;
					case 70:
						updateBoss();
						break;
					case 75:
						updateEnemies();
						break;
					case 80:
						updateDefs(attackDefs);
						updateDefs(equipDefs);
						updateDefs(shopDefs);
						updateDefs(npcDefs);
						updateDefs(questDefs);
						break;
					case 90:
						int n = this.items.size();
						for (int k = 0; k < n; k++) {
							Effect item = (Effect) this.items.elementAt(k);
							// itemSpriteSets holds 1-based sprite set numbers; a value of 0 leaves
							// the item without an image.
							int typeIdx = itemSpriteSets[item.resIndex] - 1;
							if (typeIdx >= 0) {
								item.setImage(itemImages[typeIdx], itemSprites[typeIdx]);
							}
							item.start();
						}
						break;
					case 95:
						if (mapScript != null) {
							try {
								DataInputStream in = new DataInputStream(
										new ByteArrayInputStream(
												ResourceLoader.open("/r5", false).readBytes(mapScript)));
								// Table format: a short row count, then for each row a short key,
								// a short string count and that many UTF strings. Keys are boxed
								// as Integer so that startText's lookup with new Integer(id)
								// matches them through equals.
								int rows = in.readShort();
								for (int i = 0; i < rows; i++) {
									Integer key = new Integer(in.readShort());
									String[] arr = new String[in.readShort()];
									for (int j = 0; j < arr.length; j++) {
										arr[j] = in.readUTF();
									}
									// Rows from earlier stages stay in the table; a later row with
									// the same key replaces the old one.
									textTable.put(key, arr);
								}
								in.close();
								in = null;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						// loadSave runs at step 95 on both paths, so the static save fields are
						// fresh before enterStage writes the grid into them.
						loadSave();
						break;
				}
			}
			// step is a byte; 100 is the highest value it reaches, well within range.
			step += 5;
		} else if (!isQuick) {
			// A full load waits for any key or a tap anywhere on screen. loadState is reset so the
			// next loading screen shows its 100% frames again.
			if (Screen.anyPressed() || GameCanvas.isPointerInArea(GameCanvas.screenRect, 0)) {
				loadState = 0;
				enterStage();
			}
		} else {
			loadState = 0;
			enterStage();
		}
	}

	private void loadBackground() {
		// clearState never drops the background, so it and its tiles are built once and reused by
		// later stages.
		if (background != null) {
			return;
		}
		byte[][] bg = ResourceLoader.open("/r2", false).readResources(new String[] { "bg.png", "bg.sprite" });
		background = new Sprite(ResourceLoader.createImage(bg[0]), new SpriteDataReader(bg[1]));
		initTiles(background);
	}

	private void renderLoading(Graphics g) {
		ResourceLoader.fillScreen(g, 0x170A0A);
		// At 100% the progress screen is still drawn for three more frames while loadState counts
		// from 0 to 3. After that the key prompt replaces it.
		if (step < 100 || loadState != 3) {
			g.setColor(0xFFFFFF);
			g.drawString("载入中", Screen.fitHalfWidth, Screen.fitHalfHeight + ResourceLoader.fontHeight - 3,
					33);
			g.drawString(step + "%", Screen.fitHalfWidth, Screen.fitHalfHeight + ResourceLoader.fontHeight,
					17);
			drawProgress(g, step);
			if (step == 100) {
				loadState++;
			}
			return;
		}
		// blink cycles through 1 to 9 and then 0, so the prompt is hidden one frame in ten.
		blink++;
		if (blink >= 10) {
			blink = 0;
		}
		if (blink > 0) {
			g.setColor(0xFFFFFF);
			g.drawString("按任意键继续", Screen.fitHalfWidth, Screen.fitHalfHeight + ResourceLoader.fontHeight,
					17);
		}
	}

	private byte blink;

	/**
	 * Reads the stage header in this fixed order: map image name, map data name, optional
	 * text-table name, two optional data paths, hero extras, boss ids, boss flag with its
	 * controller, enemies, then floor items. Each optional string is preceded by a short and is
	 * read only when that short is positive.
	 */
	public void readStage(DataInputStream in) throws Exception {
		stageName = in.readUTF();
		stageFile = in.readUTF();
		mapScript = in.readShort() > 0 ? in.readUTF() : null;
		textState = 0;

		String tbl1Path = in.readShort() > 0 ? in.readUTF() : null;
		if (tbl1Path != null) {
			GameCanvas.getInstance().loadDataFile("/r5", tbl1Path, (byte) 0x18);
		}
		String tbl2Path = in.readShort() > 0 ? in.readUTF() : null;
		if (tbl2Path != null) {
			GameCanvas.getInstance().loadDataFile("/r5", tbl2Path, (byte) 0x19);
		}
		hero = new Hero();
		hero.readExtra(in);
		readBossIds(in);
		readBossFlag(in);
		short mobCount = in.readShort();
		for (int i = 0; i < mobCount; i++) {
			Enemy mob = new Enemy();
			mob.load(in);
			// The enemy's dataId is looked up in enemyIds. An unknown id gives -1.
			mob.typeIndex = indexOf(mob.dataId, enemyIds);
			enemies.addElement(mob);
		}
		short fxCount = in.readShort();
		for (int i = 0; i < fxCount; i++) {
			Effect item = Effect.createBasic();
			item.readState(in);
			this.items.addElement(item); // items
		}
	}

	public void resetStage(boolean gc) {
		// A full clear also drops images and sprite data. Leaving the grid at 0,0 makes
		// saveAndMove ignore the position until a real grid is set.
		clearState(gc);
		gridX = 0;
		gridY = 0;
		System.gc();
	}

	// Reset only transient level state, keeping loaded assets.
	private void resetSaveState() {
		clearState(false);
	}

	// Reload map visuals/data for the current stage.
	private void loadMap() {
		// Tiles are 16 by 16 and the view fills the screen. Actor.world is static, so every Actor
		// sees this map as its world.
		map = new TileLayer(16, 16);
		map.setAnchor(0, 0, Screen.fitWidth, Screen.fitHeight);
		Actor.world = map;
		byte[][] stageData = ResourceLoader.open("/r5", false).readResources(new String[] { this.stageName, this.stageFile });
		TileSheet tiles = TileSheet.fromTileSize(ResourceLoader.createImage(stageData[0]), 16, 16);
		// Only the first layer returned by parseMap is used.
		short[][][] layers = TileLayer.parseMap(stageData[1]);
		map.setData(tiles, layers[0]);
	}

	// Initialize player/camera after assets load and start driving the world.
	private void enterStage() {
		// Keys are cleared so the press that dismissed the loading screen does not also act in
		// play.
		Screen.clearKeys();
		clearTransition();
		pathStack = null;
		pendingId = 0;
		phase = 1;
		hero.init();
		// From here the camera follows the hero.
		setFollow(hero);
		// The saved position pairs stage with gridX and grid with gridY, the same pairing
		// saveAndMove uses.
		savedGrid = gridY;
		savedStage = gridX;
		// One turn runs before the wipe so actors and camera are placed before the first frame is
		// drawn. The state is not yet 2 at this point, so no input is read.
		handleTurn();
		setState((byte) 16);
		// reloadGrid writes the save record for the current grid; it does nothing when both
		// coordinates are 0.
		reloadGrid();
	}

	public boolean isPlaying() {
		return state == 2;
	}

	// Quick vibration cue if the flag is enabled.
	public static void playSound(int ms) {
		if (soundEnabled) {
			GameMidlet.getInstance().vibrate(ms);
		}
	}

	public boolean selectTarget(short evId) {
		// Kind 0x0e (14) is looked up in equipDefs; the found definition supplies the target grid
		// and event id.
		Npc targetEv = findDef(0x0e, evId);
		byte nextX = targetEv.gridX;
		byte nextY = targetEv.gridY;
		// On the same grid the hero moves straight to the event spawn. Otherwise the id is parked
		// in pendingId, the save is written for the new grid, and state 5 starts the banner, wipe
		// and reload chain that ends in onTargetReached.
		if (gridX == nextX && gridY == nextY) {
			short targetId = targetEv.eventId;
			hero.moveToSpawn(targetId);
		} else {
			pendingId = evId;
			changeGrid((int) nextX, (int) nextY);
		}
		return true;
	}

	private void changeGrid(int gx, int gy) {
		saveAndMove(gx, gy);
		setState((byte) 5);
	}

	public void reloadGrid() {
		saveAndMove(gridX, gridY);
	}

	public void resumeGame() {
		// Canvas state 8 is the one in which render draws the pause menu over the scene.
		GameCanvas.getInstance().fromGameMenu = false;
		GameCanvas.getInstance().setState((byte) 8);
		setState((byte) 2);
	}

	public void backToMainMenu() {
		GameCanvas.getInstance().fromGameMenu = false;
		// The stage is fully reset first. Then the canvas flags are cleared, the canvas switches
		// to state 4 and its images are unloaded.
		resetStage(true);
		GameCanvas.getInstance().confirmMainMenu = false;
		GameCanvas.getInstance().needsRefresh = false;
		GameCanvas.getInstance().menuOpen = false;
		GameCanvas.getInstance().setState((byte) 4);
		GameCanvas.getInstance().unloadImages();
	}

	public void startLevel(int gx, int gy) {
		// loadSave runs before enterGrid. lastTarget is set to -1 here, whereas onTargetReached
		// sets it to the target's event id.
		GameCanvas.getInstance().resetGame();
		loadSave();
		lastTarget = -1;
		enterGrid(gx, gy);
	}

	// After the wipe, enter the grid of the pending target and resume at its event.
	public void onTargetReached() {
		// pendingId is still set at this point; enterStage clears it once loading ends.
		Npc t = findDef(0x0e, pendingId);
		byte gx = t.gridX;
		byte gy = t.gridY;
		short event = t.eventId;
		// Reloads the save that saveAndMove wrote before the grid change.
		loadSave();
		lastTarget = (short) event;
		enterGrid(gx, gy);
		// In GameInfo states 3 and 4, a catalog that cannot be afforded switches the canvas to
		// state 100 and skips resetLevel.
		switch (GameInfo.state) {
			case 3:
			case 4:
				if (DialogManager.getInstance().getDialog().isConfirmed()) {
					break;
				}
				GameCanvas.getInstance().setState((byte) 100);
				return;
		}
		// resetLevel runs when GameInfo.state is neither 3 nor 4, or when the dialog is confirmed.
		resetLevel();
	}

	public void resetLevel() {
		// The current maxBuyCount is sent as the score, then maxBuyCount is restored to 100.
		ScoreUploader.getInstance().setScore(ShopCatalog.maxBuyCount);
		ShopCatalog.maxBuyCount = 100;
	}

	public void restartLevel() {
		// Differs from retryStage only in switching the canvas back to state 8 first.
		GameCanvas.getInstance().setState((byte) 8);
		loadSave();
		enterGrid(gridX, gridY);
	}

	public void retryStage() {
		loadSave();
		enterGrid(gridX, gridY);
	}

	// Persist current grid position into save data.
	public void saveAndMove(int gx, int gy) {
		// Grid 0,0 is what resetStage leaves behind, so nothing is saved between a teardown and
		// the next real grid.
		if (gx == 0 && gy == 0) {
			return;
		}
		hero.restoreGlobals();
		// The record is written twice. The first write uses the globals restored by
		// hero.restoreGlobals and the old position; the second uses the new position with
		// hasRecord set.
		writeSave();
		savedGrid = gy;
		savedStage = gx;
		hasRecord = true;
		writeSave();
	}

	// Event execution dispatcher for tree nodes built from scripts.
	public void applyEvent(TreeNode node) {
		// Dispatches on node.value. 0x04 opens the text box whose id is in children[0], 0x07 runs
		// an item event, and 0x0a fires the trigger list with that id. Other values do nothing.
		switch (node.value) {
			case 0x04:
				startText(node.children[0]);
				break;
			case 0x07:
				applyItemEvent(node);
				break;
			case 0x0a:
				fireTrigger(node.children[0]);
				break;
		}
	}

	// Event checks that signal when an event is complete to advance the tree.
	public boolean checkEvent(TreeNode node) {
		boolean done;
		// Completion check that advanceText uses for values below 100. Waits and delays finish
		// when transition reaches its target, and text finishes when the box has closed. Any other
		// value is done at once.
		switch (node.value) {
			case 0x01:
				done = checkWait(node);
				break;
			case 0x02:
				done = checkDelay(node);
				break;
			case 0x04:
				done = checkText(node);
				break;
			default:
				done = true;
				break;
		}
		return done;
	}

	public TreeNode makeWaitEvent(int target, int speed) {
		TreeNode node = new TreeNode();
		node.value = 0x01;
		node.children = new int[2];
		node.children[0] = target; // destino
		node.children[1] = speed;
		return node;
	}

	/**
	 * Grows the letterbox bands by speed on each call. Example: target 16 and speed 4 from 0 give
	 * 4, 8, 12, 16, finishing on the fourth call.
	 */
	private boolean checkWait(TreeNode node) {
		int target = node.children[0]; // destino += vel
		int speed = node.children[1];
		transition += speed;
		if (transition >= target) {
			// Clamps so an overshoot lands exactly on the target.
			transition = (byte) target;
			return true; // listo
		}
		return false;
	}

	public TreeNode makeDelayEvent(int target, int speed) {
		TreeNode node = new TreeNode();
		node.value = 0x02;
		node.children = new int[2];
		node.children[0] = target;
		node.children[1] = speed;
		return node;
	}

	/**
	 * Mirror of checkWait: shrinks transition toward the target and clamps on reaching it.
	 */
	private boolean checkDelay(TreeNode node) {
		int target = node.children[0]; // val -= vel
		int speed = node.children[1];
		transition -= speed;
		if (transition <= target) {
			transition = (byte) target;
			return true; // listo
		}
		return false;
	}

	private void clearTransition() {
		transition = 0; // resetear
	}

	private void drawTransition(Graphics g) {
		if (transition <= 0) {
			return;
		}
		// Bands are measured from the map's anchor. The top band covers down to anchorY plus
		// transition. The bottom band starts transition pixels above the view's bottom and runs to
		// the screen edge.
		int topY = map.anchorY; // dibujar bandas
		int bottomY = topY + map.viewH;
		g.setColor(0);
		g.fillRect(0, 0, Screen.fitWidth, transition + topY);
		g.fillRect(0, bottomY - transition, Screen.fitWidth, (transition + Screen.fitHeight) - bottomY);
	}

	public TreeNode makeEventById(short eventId) {
		TreeNode node = new TreeNode(); // node id evento
		node.value = 0x07;
		node.children = new int[1];
		node.children[0] = eventId;
		return node;
	}

	/**
	 * Only item id 1 has an effect: it switches the canvas to state 20.
	 */
	private void applyItemEvent(TreeNode node) {
		short itemId = (short) node.children[0];
		if (itemId == 1) {
			GameCanvas.getInstance().setState((byte) 20);
		}
	}

	/**
	 * Slot i holds effect sprite set i+1; loadEffectSprites fills slots 0 to 2.
	 */
	public static Image[] effectImages = new Image[10];
	public static SpriteDataReader[] effectSprites = new SpriteDataReader[10];
	/**
	 * Shared by every effect spawn; clearState empties it.
	 */
	public static Vector effects = new Vector();

	public void drawHud(Graphics g) {
		// On screens taller than 200 the margin widens and the bar and icon move down.
		int margin = 10;
		int barH = 5;
		if (Screen.fitHeight > 200) {
			margin = 20;
			barH = 15;
		}
		// barra de stamina
		drawBars(g, margin, barH + 8, 60, hero.stamina, hero.maxStamina, colorsB, 0x808080, 0xFFFFFF, false);
		// Anchor 24 is RIGHT|TOP, so the icon's right edge sits 3 pixels in from the screen edge.
		g.drawImage(hudIcon, Screen.fitWidth - 3, barH, 24); // icono
		int cd = hero.cooldownTimer;
		if (cd > 0) {
			g.setColor(0);
			// The cooldown darkens the icon from the bottom in proportion to the time left.
			// Example: a 24-pixel icon with cooldownTimer 5 of cooldownDuration 20 gets a 6-pixel
			// band. cooldownDuration must not be zero while the timer is positive.
			int fill = (hudIcon.getHeight() * cd) / hero.cooldownDuration;
			g.fillRect((Screen.fitWidth - 3) - hudIcon.getWidth(), barH + hudIcon.getHeight() - fill,
					hudIcon.getWidth(), fill);
		}
	}

	// --- EFECTOS ---

	public static Effect addEffect(byte typeId, byte subType, int sx, int sy) {
		Effect fx = Effect.createWithFrame(typeId, subType, sx, sy);
		effects.addElement(fx);
		return fx;
	}

	public void addDamageNumber(int hp, int sx, int sy, int animId) {
		Effect fx = Effect.createDamageNumber(hp, sx, sy, animId);
		effects.addElement(fx); // numero danio
	}

	public void addTextEffect(String text, int sx, int sy, int color) {
		Effect fx = Effect.createText(text, sx, sy, color);
		effects.addElement(fx); // texto volador
	}

	private static boolean effectsLoaded;
	private boolean itemSpritesLoaded;
	/**
	 * Slot i holds item sprite set i+1, reached through itemSpriteSets.
	 */
	Image[] itemImages = new Image[10];
	SpriteDataReader[] itemSprites = new SpriteDataReader[10];

	public static void freeMemory() {
		System.gc();
	}

	public static void loadEffectSprites() {
		if (effectsLoaded) {
			return;
		}
		// Loads e1, e2 and e3 (png plus sprite) from /r10 into slots 0 to 2.
		loadSprites("/r10", "e", new short[] { 1, 2, 3 }, effectImages, effectSprites);
		effectsLoaded = true;
	}

	public void loadItemSprites() {
		if (itemSpritesLoaded) {
			return;
		}
		loadSprites("/r10", "p", new short[] { 1, 2, 3 }, itemImages, itemSprites);
		itemSpritesLoaded = true;
	}

	/**
	 * Spawn an item effect at the given position using the predefined sprite sets.
	 */
	public Effect spawnItem(int itemKey, int x, int y, byte facing, boolean expires) {
		// Creates the item from its resource and binds its sprite set if it has one. It is then
		// placed and added to items, so it updates and draws with the floor items.
		Effect fx = Effect.fromResource(itemKey);
		int sIdx = itemSpriteSets[fx.resIndex] - 1;
		if (sIdx >= 0) {
			fx.setImage(itemImages[sIdx], itemSprites[sIdx]);
		}
		fx.setup(x, y, facing, expires);
		items.addElement(fx);
		return fx;
	}

	public Effect spawnById(int id) {
		// Unlike spawnItem, the effect is neither set up nor added to items.
		Effect fx = Effect.fromResource(id);
		int sIdx = itemSpriteSets[fx.resIndex] - 1;
		if (sIdx >= 0) {
			fx.setImage(itemImages[sIdx], itemSprites[sIdx]);
		}
		return fx;
	}

	// Spawn based on random roll table
	public Effect spawnRandom(int packageId, int x, int y, byte facing, boolean expires) {
		Effect spawned = null;
		int itemKey = 0;
		// group is the row of packageId in the package tables.
		int group = GameScene.indexOf(packageId, packageIds);
		if (group != -1) {
			int pick = -1;
			if (packageCounts[group] > 0) {
				// Weights are cumulative. Example: with weights 30 and 50, a roll of 25 picks
				// entry 0, 70 picks entry 1, and 90 picks nothing.
				int roll = ResourceLoader.randomRange(1, 101);
				int sum = 0;
				for (int i = 0; i < packageCounts[group]; i++) {
					sum += packageWeights[group][i];
					if (roll <= sum) {
						pick = i;
						break;
					}
				}
			}
			// This bound check plus itemKey staying 0 means an unknown group, an empty group or a
			// missed roll all return null.
			if (pick >= 0 && pick < packageCounts[group]) {
				itemKey = packageItems[group][pick];
			}
		}
		if (itemKey != 0) {
			spawned = spawnItem(itemKey, x, y, facing, expires);
		}
		return spawned;
	}

	/**
	 * Maps an item key to its row in the prop tables, or -1.
	 */
	public int getItemIndex(int key) {
		return indexOf(key, itemKeys);
	}

	/**
	 * Parallel arrays indexed by prop row, filled by readPropTypes.
	 */
	public int[] itemKeys;
	public short[] itemKinds;
	public short[] itemSpriteSets;
	public short[] itemViewFrames;
	public short[] itemBoxFrames;
	public int[][] itemEffects;
	public String[] itemNames;
	public String[] itemDescs;

	/**
	 * Each row reads, in order: int key, UTF name, short kind, short sprite set, two shorts stored
	 * minus one, UTF description, then a short count of int effects.
	 */
	public void readPropTypes(DataInputStream in) throws Exception {
		short rows = in.readShort();
		itemKeys = new int[rows];
		itemKinds = new short[rows];
		itemSpriteSets = new short[rows];
		itemViewFrames = new short[rows];
		itemBoxFrames = new short[rows];
		itemEffects = new int[rows][];
		itemNames = new String[rows];
		itemDescs = new String[rows];
		for (int i = 0; i < rows; i++) {
			itemKeys[i] = in.readInt();
			itemNames[i] = in.readUTF();
			itemKinds[i] = in.readShort();
			itemSpriteSets[i] = in.readShort();
			// Stored zero-based, so a file value of 0 becomes -1.
			itemViewFrames[i] = (short) (in.readShort() - 1);
			itemBoxFrames[i] = (short) (in.readShort() - 1);
			itemDescs[i] = in.readUTF();
			short cnt = in.readShort();
			itemEffects[i] = new int[cnt];
			for (int j = 0; j < cnt; j++) {
				itemEffects[i][j] = in.readInt();
			}
		}
	}

	/**
	 * Parallel arrays by package row: id, entry count, item keys and their weights.
	 */
	public int[] packageIds;
	public short[] packageCounts;
	public int[][] packageItems;
	public short[][] packageWeights;

	public void readPackages(DataInputStream in) throws Exception {
		short rows = in.readShort();
		packageIds = new int[rows];
		packageCounts = new short[rows];
		packageItems = new int[rows][];
		packageWeights = new short[rows][];
		for (int i = 0; i < rows; i++) {
			packageIds[i] = in.readInt();
			packageCounts[i] = in.readShort();
			packageItems[i] = new int[packageCounts[i]];
			packageWeights[i] = new short[packageCounts[i]];
			for (int j = 0; j < packageCounts[i]; j++) {
				packageItems[i][j] = in.readInt();
				packageWeights[i][j] = in.readShort();
			}
		}
	}

	/**
	 * itemId here is a row index, not a key; only the first effect value is returned.
	 */
	public int getItemEffect(int itemId) {
		return itemEffects[itemId][0];
	}

	public String getItemDesc(int itemId) {
		return itemDescs[itemId];
	}

	private short[] skillKeys;
	public int[] skillIds;

	public int[][] skillArgs;
	// Quest steps and flags loaded from data files.
	public int[] questKeys;
	private int[] questStepCounts;
	private int[][] questSteps;
	private boolean[][] questFlags;

	public boolean invalidated;

	/**
	 * Reads two tables back to back. The quest table has per row a short key and a short step
	 * count, then per step a short skill id and a boolean. The skill table has an int id, a short
	 * event type, a short arg count and that many int args.
	 */
	public void readSkills(DataInputStream in) throws Exception {
		short rows = in.readShort();
		questKeys = new int[rows];
		questSteps = new int[rows][];
		questFlags = new boolean[rows][];
		questStepCounts = new int[rows];
		for (int i = 0; i < rows; i++) {
			// Keys are read as shorts into an int array.
			questKeys[i] = in.readShort();
			questStepCounts[i] = in.readShort();
			questSteps[i] = new int[questStepCounts[i]];
			questFlags[i] = new boolean[questStepCounts[i]];
			for (int j = 0; j < questStepCounts[i]; j++) {
				questSteps[i][j] = in.readShort();
				questFlags[i][j] = in.readBoolean();
			}
		}
		short skillRows = in.readShort();
		skillIds = new int[skillRows];
		skillKeys = new short[skillRows];
		skillArgs = new int[skillRows][];
		for (int i = 0; i < skillRows; i++) {
			skillIds[i] = in.readInt();
			skillKeys[i] = in.readShort();
			short cnt = in.readShort();
			skillArgs[i] = new int[cnt];
			for (int j = 0; j < cnt; j++) {
				skillArgs[i][j] = in.readInt();
			}
		}
	}

	public TreeNode getSkillEvent(int skillId) { // val -> evento habil
		int idx = indexOf(skillId, skillIds);
		TreeNode node = null;
		if (idx != -1) {
			// Returns null when skillId is not found in skillIds.
			node = createEvent(skillKeys[idx], skillArgs[idx]);
		}
		return node;
	}

	/**
	 * Builds the TreeNode for one event type and sets invalidated to show whether the event needs
	 * the world paused. Type 0x04 and unknown types clear the flag again.
	 */
	public TreeNode createEvent(short eventType, int[] data) {
		invalidated = true;
		Object evt = null;
		switch (eventType) {
			case 0x01:
				evt = hero.createEvent(data);
				break;
			case 0x04:
				// The freeze is applied while the node is built, not when it runs. The returned
				// node 0x6c equals 108, so advanceText hands it to the hero.
				boolean flagVal = data[0] == 1;
				hero.frozen = flagVal;
				evt = new TreeNode(0x6c);
				invalidated = false;
				break;
			case 0x05:
				// Becomes a scene text event (0x04) showing the text id in data[0].
				evt = new TreeNode(0x04);
				((TreeNode) evt).children = new int[1];
				((TreeNode) evt).children[0] = data[0];
				break;
			case 0x17:
				// Shrinks the bands to 0 at 4 pixels per call.
				evt = makeDelayEvent(0, 4);
				break;
			case 0x18:
				// Grows the bands to 16 at 4 pixels per call.
				evt = makeWaitEvent(0x10, 4);
				break;
			case 0x1d:
				// Becomes a scene trigger event (0x0a) for trigger list data[0].
				evt = new TreeNode(0x0a);
				((TreeNode) evt).children = new int[1];
				((TreeNode) evt).children[0] = data[0];
				break;
			case 0x24:
				evt = makeEventById((short) data[0]);
				break;
			default:
				// Unknown types pass straight through, with the type as node value and data as
				// children.
				invalidated = false;
				evt = new TreeNode();
				((TreeNode) evt).value = eventType;
				((TreeNode) evt).children = data;
				break;
		}
		return (TreeNode) evt;
	}

	/**
	 * Keeps the text box updating on each check; the event is done once the box has closed.
	 */
	private boolean checkText(TreeNode node) {
		updateText();
		return !isTextActive();
	}

	private TreeNode pathStack;

	/**
	 * skillId here is a row of the quest table, not a skill id. Each step links to the next slot
	 * through width, with -1 on the last step to end the script. Each step's visited flag comes
	 * from the quest file. If any step needs the world paused, phase 2 hands control to
	 * advanceText. Returns true in every case.
	 */
	public boolean runQuest(int skillId) {
		boolean changed = true;
		boolean shouldRun = false;
		pathStack = TreeNode.createWithChildren(questStepCounts[skillId]);
		for (int i = 0; i < questStepCounts[skillId]; i++) {
			TreeNode stepNode = getSkillEvent(questSteps[skillId][i]);
			stepNode.visited = questFlags[skillId][i];
			if (i == questStepCounts[skillId] - 1) {
				stepNode.width = -1;
			} else {
				stepNode.width = (short) (i + 1);
			}
			pathStack.setChild(i, stepNode);
			if (invalidated) {
				shouldRun = true;
			}
		}
		if (shouldRun) {
			phase = 2;
		}
		return changed;
	}

	/**
	 * These lists are filled by readLists and emptied by clearState.
	 */
	public Vector triggerLists = new Vector();

	public Vector zoneDefs = new Vector();

	public Vector spawnPoints = new Vector();

	public Vector attackDefs = new Vector();

	public Vector equipDefs = new Vector();

	public Vector shopDefs = new Vector();
	public Vector npcDefs = new Vector();
	public Vector questDefs = new Vector();

	private Vector itemIds = new Vector();

	/**
	 * The stream order is fixed: trigger lists, zones, spawn points, item ids, then attack, equip,
	 * shop, quest and npc definitions.
	 */
	public void readLists(DataInputStream in) throws Exception {
		readTriggerLists(in);
		readZoneDefs(in);
		readSpawnPoints(in);
		readIds(in);
		readDefs(in, attackDefs);
		readDefs(in, equipDefs);
		readDefs(in, shopDefs);
		readDefs(in, questDefs);
		readDefs(in, npcDefs);
	}

	private void readTriggerLists(DataInputStream in) throws Exception {
		short count = in.readShort();
		for (int i = 0; i < count; i++) {
			ActionList list = new ActionList(); // lista de acciones
			list.readFrom(in); // cargar
			triggerLists.addElement(list);
		}
	}

	private void readZoneDefs(DataInputStream in) throws Exception {
		short count = in.readShort();
		for (int i = 0; i < count; i++) {
			Npc def = new CrossingTrigger();
			def.readFields(in); // leer
			zoneDefs.addElement(def);
		}
	}

	private void readSpawnPoints(DataInputStream in) throws Exception {
		short count = in.readShort(); // lista items
		for (int i = 0; i < count; i++) {
			Npc def = Npc.createCommandNpc();
			def.readFields(in); // leer
			spawnPoints.addElement(def);
		}
	}

	private void readIds(DataInputStream in) throws Exception {
		short total = in.readShort(); // ids de items
		for (int i = 0; i < total; i++) {
			short itemId = in.readShort();
			// Each id is handed to addUniqueShort with itemIds. loadTImages later loads one t
			// sprite per element of itemIds.
			ResourceLoader.addUniqueShort(itemIds, itemId);
		}
	}

	private void readDefs(DataInputStream in, Vector target) throws Exception {
		short count = in.readShort(); // lista npcs
		for (int i = 0; i < count; i++) {
			// Each definition begins with a short kind code, which createDef uses to build it,
			// followed by the definition's own fields.
			Npc npc = createDef(in.readShort());
			npc.readFields(in);
			target.addElement(npc);
		}
	}

	/**
	 * Only kinds 12, 14, 22, 23 and 50 produce a definition; any other kind gives null.
	 */
	private static Npc createDef(short type) {
		Npc npc;
		switch (type) {
			case 0x0c:
				npc = Npc.createTalker();
				break;
			case 0x0e:
				npc = Npc.createTalkerNpc();
				break;
			case 0x16:
				npc = Npc.createIdle();
				break;
			case 0x17:
				npc = Npc.createChestNpc();
				break;
			case 0x32:
				npc = Npc.createWalker();
				break;
			default:
				npc = null; // nada
				break;
		}
		return npc;
	}

	public void loadTImages() {
		int size = itemIds.size();
		// pageIds copies itemIds in order. loadSprites stores id n at index n-1, so slots in
		// tImages follow the ids themselves.
		pageIds = new short[size];
		for (int i = 0; i < size; i++) {
			pageIds[i] = (Short) itemIds.elementAt(i);
		}
		loadSprites("/r9", "t", pageIds, tImages, tSprites);
	}

	private void updateDefs(Vector defs) {
		int size = defs.size();
		for (int i = 0; i < size; i++) {
			Npc npc = (Npc) defs.elementAt(i);
			// width holds the definition's 1-based sprite slot. A value of 0 leaves it without an
			// image, and enterState runs in either case.
			int sIdx = npc.width - 1;
			if (sIdx >= 0) {
				npc.setImage(tImages[sIdx], tSprites[sIdx]);
			}
			npc.enterState();
		}
	}

	// Id 0 makes a blank trigger; otherwise copies the zone definition with that id.
	public CrossingTrigger createTrigger(int id) {
		CrossingTrigger unit;
		if (id == 0) {
			unit = new CrossingTrigger();
		} else {
			// Type 57 searches zoneDefs. A missing id passes null to the copy constructor.
			CrossingTrigger source = (CrossingTrigger) findDef(57, id);
			unit = new CrossingTrigger(source);
		}
		return unit;
	}

	/**
	 * The kind selects the list: 12 attack, 14 equip, 22 shop, 23 quest, 50 npc, 55 spawn points
	 * and 57 zones. Any other kind returns null. Within the list, an entry must report the same
	 * kind and hold id in delay.
	 */
	public Npc findDef(int type, int id) {
		Npc npc = null;
		switch (type) {
			case 12:
				npc = findIn(attackDefs, type, id);
				break;
			case 14:
				npc = findIn(equipDefs, type, id);
				break;
			case 22:
				npc = findIn(shopDefs, type, id);
				break;
			case 23:
				npc = findIn(questDefs, type, id);
				break;
			case 50:
				npc = findIn(npcDefs, type, id);
				break;
			case 55:
				npc = findIn(spawnPoints, type, id);
				break;
			case 57:
				npc = findIn(zoneDefs, type, id);
				break;
		}
		return npc;
	}

	private Npc findIn(Vector defs, int type, int id) {
		int size = defs.size();
		for (int i = 0; i < size; i++) {
			Npc npc = (Npc) defs.elementAt(i);
			if (npc.getKind() == type && npc.delay == id) {
				return npc;
			}
		}
		return null;
	}

	/**
	 * Only positive ids are looked up. The first list with a matching trigger id fires and its
	 * result is returned; if none matches, the result is false.
	 */
	public boolean fireTrigger(int id) {
		if (id > 0) {
			for (int i = 0; i < triggerLists.size(); i++) {
				ActionList list = (ActionList) triggerLists.elementAt(i);
				if (list.triggerId == id) {
					return list.fire();
				}
			}
		}
		return false;
	}

	public void loadPlayer() {
		// Reads player1.png and player1.sprite from /r6.
		byte[][] data = ResourceLoader.open("/r6", false).readResources(new String[] { "player1.png", "player1.sprite" });
		playerImage = ResourceLoader.createImage(data[0]);
		playerSprite = new SpriteDataReader(data[1]);
	}

	public void readEnemyTypes(DataInputStream in) throws Exception {
		short rows = in.readShort();
		// Each row is an int key, a short image id and a short sprite id; both ids are 1-based.
		enemyTypeKeys = new int[rows];
		enemyTypeImages = new short[rows];
		enemyTypeSprites = new short[rows];
		for (int i = 0; i < rows; i++) {
			enemyTypeKeys[i] = in.readInt();
			enemyTypeImages[i] = in.readShort();
			enemyTypeSprites[i] = in.readShort();
		}
	}

	public void readEnemyData(DataInputStream in) throws Exception {
		short rows = in.readShort();
		enemyIds = new int[rows];
		enemyTypes = new int[rows];
		enemyHp = new short[rows];
		enemyDeathTriggers = new short[rows];
		enemyAttack = new short[rows];
		enemyPackages = new int[rows];
		enemyPatrolRanges = new short[rows];
		enemyAttackRanges = new short[rows];
		enemyNameKinds = new short[rows];
		for (int i = 0; i < rows; i++) {
			enemyIds[i] = in.readShort();
			int typeKey = in.readInt();
			// Stores the row in the type table instead of the key, or -1 when the key is unknown.
			enemyTypes[i] = indexOf(typeKey, enemyTypeKeys);
			enemyHp[i] = in.readShort();
			// Attack is read before the death trigger, matching the file order.
			enemyAttack[i] = in.readShort();
			enemyDeathTriggers[i] = in.readShort();
			enemyPackages[i] = in.readInt();
			enemyPatrolRanges[i] = in.readShort();
			enemyAttackRanges[i] = in.readShort();
			enemyNameKinds[i] = in.readShort();
			// Ranges are multiplied by 16, the tile size loadMap uses, so a value of 3 becomes 48.
			enemyPatrolRanges[i] = (short) (enemyPatrolRanges[i] * 16);
			enemyAttackRanges[i] = (short) (enemyAttackRanges[i] * 16);
		}
	}

	public void readEnemyGroups(DataInputStream in) throws Exception {
		short rows = in.readShort();
		groupIds = new int[rows];
		groupDelays = new short[rows];
		groupCounts = new short[rows];
		groupEnemies = new short[rows][];
		for (int i = 0; i < rows; i++) {
			// Each group is a short id, a short delay, a short count, then that many short enemy
			// ids.
			groupIds[i] = in.readShort();
			groupDelays[i] = in.readShort();
			groupCounts[i] = in.readShort();
			groupEnemies[i] = new short[groupCounts[i]];
			for (int j = 0; j < groupCounts[i]; j++) {
				groupEnemies[i][j] = in.readShort();
			}
		}
	}

	public void readEnemyFactories(DataInputStream in) throws Exception {
		short rows = in.readShort();
		factoryIds = new int[rows];
		factoryWayModes = new byte[rows];
		factoryWaitTicks = new short[rows];
		factoryQueueModes = new byte[rows];
		factoryFacings = new byte[rows];
		factoryGroupCounts = new short[rows];
		factoryGroups = new short[rows][];
		factoryCycleLengths = new short[rows];
		factoryPositionCounts = new short[rows];
		factoryXs = new short[rows][];
		factoryYs = new short[rows][];
		factoryPositionFacings = new byte[rows][];
		for (int i = 0; i < rows; i++) {
			factoryIds[i] = in.readShort();
			// Each factory reads, in order: short id, byte way mode, short wait ticks, byte queue
			// mode, byte facing, short group count with that many short group ids, short cycle
			// length, short position count, then for each position a short x, a short y and a byte
			// facing.
			factoryWayModes[i] = in.readByte();
			factoryWaitTicks[i] = in.readShort();
			factoryQueueModes[i] = in.readByte();
			factoryFacings[i] = in.readByte();
			factoryGroupCounts[i] = in.readShort();
			factoryGroups[i] = new short[factoryGroupCounts[i]];
			for (int j = 0; j < factoryGroupCounts[i]; j++) {
				factoryGroups[i][j] = in.readShort();
			}
			factoryCycleLengths[i] = in.readShort();
			factoryPositionCounts[i] = in.readShort();
			factoryXs[i] = new short[factoryPositionCounts[i]];
			factoryYs[i] = new short[factoryPositionCounts[i]];
			factoryPositionFacings[i] = new byte[factoryPositionCounts[i]];
			for (int j = 0; j < factoryPositionCounts[i]; j++) {
				// + binds tighter than <<, so this is (value + 1) * 16; a file value of 2 becomes
				// 48.
				factoryXs[i][j] = (short) (in.readShort() + 1 << 4);
				factoryYs[i][j] = (short) (in.readShort() + 1 << 4);
				factoryPositionFacings[i][j] = in.readByte();
			}
		}
	}

	public Enemy addEnemy(int id, int x, int y, byte dir) {
		Enemy mob = new Enemy();
		mob.dataId = (short) id;
		mob.typeIndex = indexOf(id, enemyIds);
		// id must appear in enemyIds. A -1 index would throw here.
		int def = enemyTypes[mob.typeIndex];
		short imageId = enemyTypeImages[def];
		short spriteId = enemyTypeSprites[def];
		int imageIdx = imageId - 1;
		int spriteIdx = spriteId - 1;
		// An image or sprite id of 0 leaves the enemy without an image, but it is still
		// initialised, placed and added.
		if (imageIdx >= 0 && spriteIdx >= 0) {
			mob.setImage(enemyImages[imageIdx], enemySprites[spriteIdx]);
		}
		mob.initFrames();
		mob.setPosition(x, y);
		mob.setFacing(dir);
		mob.onSpawned();
		enemies.addElement(mob);
		return mob;
	}

	/**
	 * Rebinds images for every enemy read by readStage, recomputing typeIndex from enemyIds the
	 * same way addEnemy does.
	 */
	public void updateEnemies() {
		int size = enemies.size();
		for (int i = 0; i < size; i++) {
			Enemy mob = (Enemy) enemies.elementAt(i);
			mob.typeIndex = indexOf(mob.dataId, enemyIds);
			int def = enemyTypes[mob.typeIndex];
			short imageId = enemyTypeImages[def];
			short spriteId = enemyTypeSprites[def];
			int imageIdx = imageId - 1;
			int spriteIdx = spriteId - 1;
			if (imageIdx >= 0 && spriteIdx >= 0) {
				mob.setImage(enemyImages[imageIdx], enemySprites[spriteIdx]);
			}
			mob.initFrames();
		}
	}

	// Bottom margin below the followed actor.
	private static short margin = 16;
	/**
	 * Actor the camera follows; set by setFollow and cleared by clearState.
	 */
	private Actor currentPath;

	/**
	 * Slide direction and finished flag, shared by the banner and the text box. camDone starts
	 * true, so stepCamera reports done until a slide begins.
	 */
	private static boolean camUp;
	private static boolean camDone = true;


	// Resource name of the stage's text table.
	private String mapScript;
	public static boolean muted = false;

	public int gridX;

	public int gridY;

	/**
	 * Target id waiting on a grid change; while non-zero it cuts updateWorld short.
	 */
	private short pendingId;

	public static final String[][] menuLabels = { { "圣殿祸起", "殿外通道", "神界广场" } };

	public static final String[] settingLabels = { "音量设置", "震动开关" };

	/**
	 * Height in pixels of each letterbox band; at 0 no bands are drawn.
	 */
	private byte transition;

	/**
	 * Sets the vertical view without clamping; updateWorld clamps it on the next turn.
	 */
	public void setFollow(Actor path) {
		currentPath = path;
		updateScroll();
		int newY = computeOffset();
		map.viewY = newY;
	}

	public void updateScroll() {
		short targetX = currentPath.x;
		// Centres the view horizontally on the actor. Example: x 300 with viewW 240 gives viewX
		// 180.
		map.viewX = targetX - (map.viewW / 2);
	}

	private int computeOffset() {
		// Places the actor margin pixels above the bottom edge. Example: fitHeight 320 and y 400
		// give viewY 96.
		return currentPath.y - Screen.fitHeight + margin;
	}

	/**
	 * Moves camX from start toward end. mid is only stored in camTarget, and flag is not read.
	 * When start equals end the slide counts as finished and camX keeps its old value.
	 */
	public static void setCamera(int start, int mid, int end, int flag) {
		if (start == end) {
			camDone = true;
			return;
		}
		camX = start;
		camTarget = mid;
		camEnd = end;
		camUp = end >= start;
		camDone = false;
		camSpeed = 20;
	}

	// Advance the slide value toward its end, accelerating each step.
	public static boolean stepCamera() {
		// Speed starts at 20 and grows by 15 per step, and the step that reaches or passes end
		// snaps camX to end. Example: sliding from 340 to 120 goes 320, 285, 235, 170, then would
		// pass 120, so it lands on 120 on the fifth call.
		if (!camDone) {
			if (camUp) {
				camX += camSpeed;
				camDone = camX >= camEnd;
			} else {
				camX -= camSpeed;
				camDone = camX <= camEnd;
			}
			if (camDone) {
				camX = camEnd;
			}
			camSpeed += 15;
		}
		return camDone;
	}

	/**
	 * When full is false, only actors, lists, hero and the text-table name are dropped. The map,
	 * images and sprite data stay for a quick reload.
	 */
	private void clearState(boolean full) {
		if (full) {
			if (map != null) {
				map.clear();
			}
			playerImage = null;
			playerSprite = null;
			ResourceLoader.fillArray(enemyImages, null);
			ResourceLoader.fillArray(enemySprites, null);
			ResourceLoader.fillArray(tImages, null);
			ResourceLoader.fillArray(tSprites, null);
			itemIds.removeAllElements();
			ResourceLoader.fillArray(effectImages, null);
			ResourceLoader.fillArray(effectSprites, null);
			// Only the effect sprites' flag is reset. itemSpritesLoaded is left as it is.
			effectsLoaded = false;
		}
		currentPath = null;
		hero = null;
		enemies.removeAllElements();
		triggerLists.removeAllElements();
		zoneDefs.removeAllElements();
		spawnPoints.removeAllElements();
		attackDefs.removeAllElements();
		equipDefs.removeAllElements();
		shopDefs.removeAllElements();
		npcDefs.removeAllElements();
		questDefs.removeAllElements();
		items.removeAllElements();
		effects.removeAllElements();
		mapScript = null;
	}

	public void loadFonts() {
		// The seven escape codes y1 to y7 are registered with their colours before font2 is
		// created.
		TextLayout.registerEscapeCodes(
				new String[] { "y1", "y2", "y3", "y4", "y5", "y6", "y7" },
				new int[] { 12895428, 16754833, 16646037, 16754833, 16646037, 16754833, 7059810 });
		Font base = ResourceLoader.getFont();
		font2 = new TextLayout(base, 0, 2, 12895428);
	}

	public static TextLayout font2;

	/**
	 * Loads lines into font2, bounds it to rect, centres its cursor and starts its blink; drawText
	 * draws the result.
	 */
	public static void drawMenu(Vector[] lines, Rect rect) {
		font2.setLines(lines);
		font2.setBounds(rect.x, rect.y, rect.w, rect.h);
		font2.centerCursor();
		font2.startBlink();
	}

	public void scrollText() {
		// The cursor moves -2 per frame; holding down makes it -4 and holding up makes it +2. Once
		// the cursor passes its bounds, font2 resets it.
		int vert = -2;
		int repeatDelta = -2;
		if (Screen.isActive(Screen.downAnyKey)) {
			vert += repeatDelta;
		} else if (Screen.isActive(Screen.upAnyKey)) {
			vert += 4;
		}
		font2.advanceCursor(vert);
		if (font2.isBeyondBounds()) {
			font2.resetCursor();
		}
	}

	public void drawText(Graphics g) {
		// Clips to the text bounds so scrolled lines outside them are hidden. Anchor 17 is
		// HCENTER|TOP.
		ResourceLoader.pushClip(g);
		Rect clip = font2.getBounds();
		ResourceLoader.setClip(g, clip);
		int drawX = clip.centerX();
		int drawY = font2.getCursorY();
		font2.drawWithBlink(g, drawX, drawY, 17, clip);
		ResourceLoader.popClip(g);
	}

	/**
	 * Draws a black box with two horizontal rules at the top and two at the bottom, the inner pair
	 * 2 pixels inside. No vertical edges are drawn.
	 */
	public static void drawFrame(Graphics g, int x1, int y1, int w1, int h1) {
		int col1 = 14145461;
		int col2 = 5658184;
		g.setColor(0);
		g.fillRect(x1, y1, w1, h1);
		int left = x1;
		int right = x1 + w1 - 1;
		int top = y1;
		int bottom = y1 + h1 - 1;
		int innerTop = top + 2;
		int innerBottom = bottom - 2;
		g.setColor(col1);
		g.drawLine(left, top, right, top);
		g.drawLine(left, bottom, right, bottom);
		g.setColor(col2);
		g.drawLine(left, innerTop, right, innerTop);
		g.drawLine(left, innerBottom, right, innerBottom);
	}

	public void renderBanner(Graphics g) {
		int h = 60;
		int y = centerY(h);
		drawFrame(g, 0, y, Screen.fitWidth, h);
		int cx = 0 + Screen.fitWidth / 2;
		// Centres the text block vertically inside the 60-pixel frame.
		int cy = y + (h - font2.totalHeight) / 2;
		font2.drawWithBlink(g, cx, cy, 0x11, null);
	}

	public static Vector wrappedLines[];

	/**
	 * Joins the lines, wraps them to the rect's width and loads them into font2.
	 */
	public static void setText(String[] lines, Rect rect) {
		String content = joinLines(lines);
		drawWrapped(content, rect);
	}

	public static void drawWrapped(String text, Rect rect) {
		wrappedLines = font2.wrap(text, rect.w);
		drawMenu(wrappedLines, rect);
	}

	public static void drawString(String text) {
		wrappedLines = font2.wrap(text, Screen.fitWidth - 16);
		font2.setLines(wrappedLines);
		font2.startBlink();
	}

	// Top of a box of the given height, centred above the soft key bar.
	public int centerY(int h) {
		// Leaves 25 pixels for the soft key bar. Example: fitHeight 320 and h 60 give 117.
		return (Screen.fitHeight - 23 - 2 - h) / 2;
	}

	public static String joinLines(String[] text) {
		StringBuffer sb = new StringBuffer();
		int size = text.length;
		for (int i = 0; i < size; i++) {
			// Every line, the last one included, ends with a newline.
			sb.append(text[i] + "\n");
		}
		String line = sb.toString();
		return line;
	}

	public static int getMargin() {
		return ResourceLoader.fontHeight + 2;
	}

	// Build a box rect inset horizontally by margin, ending above the bottom text line.
	public static Rect makeRect(int margin, int y) {
		// Example: margin 10 and y 40 on a 240 by 320 screen with font height 16 give x 10, w 220,
		// h 262.
		Rect r = new Rect();
		r.x = margin;
		r.w = Screen.fitWidth - r.x * 2;
		r.y = y;
		r.h = Screen.fitHeight - r.y - getMargin();
		return r;
	}

	/**
	 * Steps the quest script once per frame. Returns true when there is no script or it has
	 * finished, which makes updateWorld switch back to phase 1.
	 */
	public boolean advanceText() {
		if (pathStack == null) {
			return true; // sin guion
		}
		TreeNode current = pathStack.currentChild();
		// A current slot with a value of 0 or less counts as finished.
		if (current.value <= 0) {
			return true; // nada nuevo
		}
		byte nextState = pathStack.state;
		// When the slot's state is 0 its event is started. A visited slot is also checked for
		// completion in the same call rather than waiting for a later frame.
		if (nextState == 0) {
			runTextEvent(current);
			pathStack.setStateActive();
			if (current.visited) {
				nextState = 1;
			}
		}
		boolean done = false;
		if (nextState == 1) {
			done = processEvent(current, done);
		}
		TreeNode newCurrent = pathStack.currentChild();
		boolean moved = false;
		// If running the event changed the current slot, that counts as a move. Otherwise a
		// finished slot jumps to the index stored in its width, and -1 or an index past the last
		// child ends the script.
		if (current.value != newCurrent.value) {
			moved = true; // cambio de slot
		} else if (done) {
			short key = current.width;
			if (key < 0 || key >= pathStack.childNodes.length) {
				pathStack.setStateDone(); // finalizar
				return true;
			}
			pathStack.setChildIndex(key); // ir a slot
			newCurrent = pathStack.currentChild(); // nuevo
			moved = true;
		}
		// Landing on a visited slot recurses, so a chain of visited steps runs within one frame.
		if (moved && newCurrent.visited) {
			return advanceText();
		}
		return false;
	}

	private void runTextEvent(TreeNode current) {
		// Values 0 to 99 are scene events and 100 to 199 go to the hero. Other values are not
		// started.
		switch (current.value / 100) {
			case 0:
				applyEvent(current);
				break;
			case 1:
				hero.handleEvent(current);
				break;
		}
	}

	private boolean processEvent(TreeNode current, boolean done) {
		// Completion is split the same way; values of 200 and above leave done false.
		switch (current.value / 100) {
			case 0:
				done = checkEvent(current);
				break;
			case 1:
				done = hero.acceptsEvent(current);
				break;
		}
		return done;
	}

	private Image logoImage;
	private byte logoCount;
	private short[] logoTimes;
	private int[] logoDelays;
	private byte logoIndex;
	private long logoStart;
	private short logoWait;
	private boolean logoWaiting;
	private boolean logoDone;

	// Logo playback shows timed splash images one after another.
	public void startLogo() {
		// Four slots, each shown for 2000 ms over a fill colour of 0. logoIndex starts at -1 so
		// that nextLogo loads logo1.png.
		initLogo(4);
		logoIndex = -1;
		logoDone = false;
		nextLogo();
		Screen.clearKeys();
	}

	/**
	 * Called every frame. Once the last logo's time has passed, the image is dropped and the
	 * canvas moves to state 4.
	 */
	public void stopLogo() {
		updateLogo();
		if (logoDone) {
			logoImage = null; // limpiar imagen
			GameCanvas.getInstance().setState((byte) 4); // siguiente estado
		}
	}

	public void renderLogo(Graphics g) {
		ResourceLoader.fillScreen(g, logoDelays[logoIndex]);
		if (logoImage != null) {
			g.drawImage(logoImage, Screen.fitHalfWidth, Screen.fitHalfHeight, 3);
			// A logo's timer starts on its first drawn frame, not when it is loaded.
			if (!logoWaiting) {
				startLogoTimer();
			}
		}
	}

	public void initLogo(int count) {
		logoCount = (byte) count;
		logoTimes = new short[logoCount]; // inicializa arrays de temporizadores
		logoDelays = new int[logoCount];
		for (int i = 0; i < logoCount; i++) {
			logoTimes[i] = 2000;
			logoDelays[i] = 0;
		}
	}

	public void updateLogo() {
		if (logoWaiting && System.currentTimeMillis() - logoStart >= logoWait) {
			logoWaiting = false;
			// After the last slot logoDone is set. Otherwise the next image loads and its timer
			// waits for its first draw.
			if (logoIndex >= logoCount - 1) {
				logoDone = true;
			} else {
				nextLogo();
			}
		}
	}

	private void startLogoTimer() {
		logoStart = System.currentTimeMillis();
		logoWait = logoTimes[logoIndex];
		logoWaiting = true;
	}

	private void nextLogo() {
		logoIndex++;
		ResourceLoader res = ResourceLoader.open("/r0", false);
		logoImage = ResourceLoader.createImage(res.readBytes("logo" + (logoIndex + 1) + ".png"));
	}

	/**
	 * Example: grid 3,2 gives m3_2.gdf.
	 */
	public static String mapPath(int gx, int gy) {
		StringBuffer path = new StringBuffer();
		path.append("m");
		path.append(pairName(gx, gy));
		path.append(".gdf");
		return path.toString();
	}

	public static String pairName(int x, int y) {
		StringBuffer name = new StringBuffer();
		name.append(x);
		name.append('_');
		name.append(y);
		return name.toString();
	}

	/**
	 * Ids are 1-based slots: id n lands at index n-1, so each id must fit within the arrays'
	 * length. Names alternate png and sprite, so prefix e with ids 1 and 2 reads e1.png,
	 * e1.sprite, e2.png and e2.sprite in one call. An empty ids array does nothing.
	 */
	public static void loadSprites(String path, String prefix, short[] ids, Image[] images, SpriteDataReader[] sprites) {
		int count = ids.length;
		if (count > 0) {
			ResourceLoader res = ResourceLoader.open(path, false);
			String[] names = new String[count * 2];
			for (int i = 0; i < count; i++) {
				names[i * 2] = prefix + ids[i] + ".png";
				names[(i * 2) + 1] = prefix + ids[i] + ".sprite";
			}
			byte[][] data = res.readResources(names);
			for (int i = 0; i < count; i++) {
				int idx = ids[i] - 1;
				images[idx] = ResourceLoader.createImage(data[i * 2]);
				sprites[idx] = new SpriteDataReader(data[(i * 2) + 1]);
			}
		}
	}

	/**
	 * Draws one row per colour, so colors.length is the bar's height. The fill is width * value /
	 * max; for example width 60, value 30 and max 100 give 18. A fill of 0 skips the rows and the
	 * outline. A bg or outline of -1 is skipped, and fromTop reverses the colour order.
	 */
	public static void drawBars(Graphics g, int x, int y, int width, int value, int max, int[] colors, int bg,
			int outline, boolean fromTop) {
		int h = colors.length; // igual al numero de colores
		int filled;
		if (bg != -1) {
			g.setColor(bg); // color fondo
			g.fillRect(x, y, width, h); // fondo
		}
		filled = (width * value) / max;
		if (filled == 0) {
			return;
		}
		for (int i = 0; i < h; i++) {
			g.setColor(colors[fromTop ? (h - i - 1) : i]);
			int ry = y + i;
			g.drawLine(x, ry, x + filled, ry); // por fila
		}
		if (outline != -1) {
			g.setColor(outline);
			g.drawRect(x - 1, y - 1, width + 1, h + 1);
		}
	}

	/**
	 * Column version of drawBars: one column per colour, filled downward by height * value / max.
	 */
	public static void drawVBars(Graphics g, int x, int y, int height, int value, int max, int[] colors, int bg,
			int outline, boolean fromRight) {
		int h = colors.length;
		int filled;
		if (bg != -1) {
			g.setColor(bg);
			g.fillRect(x, y, h, height);
		}
		filled = (height * value) / max;
		if (filled == 0) {
			return;
		}
		for (int i = 0; i < h; i++) {
			g.setColor(colors[fromRight ? (h - i - 1) : i]);
			int rx = x + i;
			g.drawLine(rx, y, rx, y + filled);
		}
		if (outline != -1) {
			g.setColor(outline);
			g.drawRect(x - 1, y - 1, h + 1, height + 1);
		}
	}

	// --- PROGRESS BAR ---
	public static void drawProgress(Graphics g, int percent) {
		// The bar is 80 pixels wide and two rows tall, centred 30 pixels above the bottom; 50
		// percent fills 40 pixels.
		int w = 80;
		int x = (Screen.fitWidth - w) / 2;
		int y = Screen.fitHeight - 30;
		int[] col = { 14996656, 14996656 };
		int bg = 11305563;
		drawBars(g, x, y, w, percent, 100, col, bg, -1, false);
	}

	// --- MISC HUD ---
	// Draws the world with a "stage recorded" banner centred on x.
	public void renderCleared(Graphics g, int x) {
		// render passes camX here, so the banner slides with the camera set up in state 5.
		renderWorld(g);
		String label = "关卡已记录";
		Font f = g.getFont();
		// The frame is 32 pixels wider than the label and 20 taller than the font, with the text
		// centred inside.
		int w = f.stringWidth(label) + 32;
		int textH = f.getHeight();
		int h = textH + 20;
		int tx = x;
		int y = centerY(h);
		int ty = y + (h - textH) / 2;
		drawFrame(g, tx - (w / 2), y, w, h);
		ResourceLoader.drawOutlinedString(g, label, tx - 1, ty, 16766038, 5913891, 0x11);
	}

	public static void drawMenuList(Graphics g, ScrollWindow win, byte[] tiles) {
		// Draws the visible rows from mTopIndex through mLastIndex. Each row uses tiles[i] as its
		// frame of the menu icon sprites, placed at the row's position.
		int start = win.mTopIndex;
		int end = win.mLastIndex;
		int v = win.mCenterX;
		for (int i = start; i <= end; i++) {
			int row = win.positionOf(i);
			byte frame = tiles[i];
			GameCanvas.menuIconSprites.drawFrame(g, frame, 0, v, row);
		}
	}

	// Stripes used for the vertical wipe transitions.
	private static final byte WIPE_SPEED = 1;
	private static final byte WIPE_IN = 1;

	private static final byte WIPE_OUT = 2;
	private byte stripeDir;
	/**
	 * Spacing between stripes, and also the widest a stripe grows.
	 */
	private short stripeStep = 16;
	private short stripeSpeed = WIPE_SPEED;
	private short stripeOffset;
	private short[] stripeX;
	private boolean stripeActive;

	private void initStripes() {
		// preparar lineas de barrido
		int lines = Screen.fitWidth / stripeStep + 1;
		stripeX = new short[lines];
		for (int i = 0; i < lines; i++) {
			stripeX[i] = (short) (i * stripeStep);
		}
	}

	/**
	 * Wipe in starts fully covered (16 wide) and shrinks; wipe out starts at 0 and grows.
	 */
	public void startStripes(byte dir) {
		if (dir == WIPE_IN) {
			stripeOffset = stripeStep;
		} else {
			stripeOffset = 0;
		}
		stripeDir = dir;
		stripeActive = true;
	}

	public boolean updateStripes() {
		// Returns true while the wipe runs. The end test sees the value before this call's step,
		// so a wipe in from 16 returns true 16 times and false on the 17th call, leaving
		// stripeOffset at -1. State 16 then moves to 2, and state 17 calls onTargetReached.
		switch (stripeDir) {
			case WIPE_IN:
				if (stripeOffset <= 0) {
					stripeActive = false;
				}
				stripeOffset -= stripeSpeed; // mover
				break;
			case WIPE_OUT:
				if (stripeOffset >= stripeStep) {
					stripeActive = false;
				}
				stripeOffset += stripeSpeed; // cubrir
				break;
		}
		return stripeActive;
	}

	public void renderStripes(Graphics g) {
		if (stripeActive) {
			g.setColor(0); // color negro
			for (int i = 0; i < stripeX.length; i++) {
				g.fillRect(stripeX[i], 0, stripeOffset, Screen.fitHeight); // dibujar
			}
		}
	}

	// Colors of the flash frame bars.
	private static final int[] flashBars = new int[] { 3604480, 4851977, 258217751, 8660518, 10958903, 13322826,
		15423833 };

	private int flashFrame;

	private boolean flashing;

	/**
	 * Starts a flash that renderFlash plays over the next drawn frames.
	 */
	public void resetFlash() {
		flashFrame = 0; // reset flash
		flashing = true; // activar
	}

	// Animate colored bars sliding in from the screen edges.
	public void renderFlash(Graphics g) {
		// The flash advances in render, so it lasts one drawn frame per colour (seven) and ends on
		// the eighth call.
		if (flashing) {
			int count = flashBars.length; // numero de barras
			flashFrame++; // avanzar frame
			if (flashFrame > count) {
				flashing = false; // termina
				return;
			}
			// Bars start inset by the colour count and slide outward: inset 6 on frame 1, 0 on
			// frame 7. The top and bottom bands move off their edges by one row per frame, and the
			// side bands by one column per frame.
			int x = count - flashFrame;
			int y = x;
			int h = Screen.fitHeight;
			int w = Screen.fitWidth;
			// barras
			drawBars(g, x, 0 - flashFrame, w, 1, 1, flashBars, -1, -1, false);
			drawBars(g, x, Screen.fitHeight - count + flashFrame, w, 1, 1, flashBars, -1, -1, true);
			drawVBars(g, 0 - flashFrame, y, h, 1, 1, flashBars, -1, -1, false);
			drawVBars(g, Screen.fitWidth - count + flashFrame, y, h, 1, 1, flashBars, -1, -1, true);
		}
	}

	// text state scrolling data
	private byte textState = 0;
	/**
	 * Maps a text id to its strings; filled at loading step 95.
	 */
	private Hashtable textTable = new Hashtable();
	/**
	 * textPages[group][chunk] is one paginated chunk of wrapped lines for font2.
	 */
	private Vector[][][] textPages;
	private int textPage;
	private int textLine;
	private Rect textBox;
	private int[] textMargins;

	// interfaz de dialogo
	public boolean startText(int id) {
		// Returns false without opening a box when the id has no text. The box is 60 high and
		// fitWidth-16 wide with 6-pixel padding, so text wraps to width-12 and pages to 48 pixels.
		// Each string is one page group, with / turned into line breaks. The box then slides in
		// from the right through setCamera.
		textState = 0;
		Integer key = new Integer(id);
		String[] raw = (String[]) textTable.get(key);
		if (raw == null) {
			return false;
		}
		textBox = new Rect();
		textBox.x = 8;
		textBox.y = (short) centerY(60) - 16;
		textBox.w = Screen.fitWidth - textBox.x * 2;
		textBox.h = 60;
		textMargins = new int[4];
		// padding izq
		textMargins[0] = 6;
		// padding arriba
		textMargins[1] = 6;
		textMargins[2] = textBox.w - textMargins[0] * 2;
		textMargins[3] = textBox.h - textMargins[1] * 2;
		int pageCount = raw.length;
		textPages = new Vector[pageCount][][];
		for (int i = 0; i < pageCount; i++) {
			String text = raw[i].replace('/', '\n');
			Vector[] lines = font2.wrap(text, textMargins[2]);
			textPages[i] = font2.paginate(lines, textMargins[3]);
		}
		textPage = 0;
		textLine = 0;
		setCamera(Screen.fitWidth + 100, 0, Screen.fitHalfWidth, 0);
		textState = 1;
		return true;
	}

	private void showTextLine() {
		// textLine indexes a chunk within the current group.
		font2.setLines(textPages[textPage][textLine]);
	}

	public boolean isTextActive() {
		return textState != 0;
	}

	public void endText() {
		// Guarded so that a second call does not restart the slide out.
		if (textState != 4) {
			setCamera(Screen.fitHalfWidth, 0, -100, 0);
			textState = 4;
		}
	}

	/**
	 * textState is 0 when idle, 1 while sliding in, 2 while showing and 4 while sliding out. The
	 * shared slide is stepped on every active frame.
	 */
	public void updateText() {
		if (!isTextActive()) {
			return; // sin dialogo
		}
		boolean camDone = stepCamera();
		switch (textState) {
			case 1:
				if (camDone) {
					showTextLine();
					textState = 2;
				}
				break;
			case 2:
				if (GameCanvas.isOkPressed()) {
					// OK advances only while font2 reports blink on; otherwise the press only
					// starts the blink.
					if (font2.isBlinkOn()) {
						// The last chunk of the last group closes the box. Otherwise the next
						// chunk shows, rolling over to the first chunk of the next group.
						if (textPage == textPages.length - 1 && textLine == textPages[textPages.length - 1].length - 1) {
							endText();
						} else {
							textLine++;
							if (textLine >= textPages[textPage].length) {
								textLine = 0;
								textPage++;
							}
							showTextLine();
						}
					} else {
						font2.startBlink();
					}
				} else if (GameCanvas.isCancelPressed()) {
					endText();
				}
				break;
			case 4:
				if (camDone) {
					textPages = null;
					textState = 0;
				}
				break;
		}
		// Keys are consumed on every active frame, so presses do not reach play.
		Screen.clearKeys();
	}

	public void renderText(Graphics g) {
		if (!isTextActive()) {
			return;
		}
		// The box is centred on camX so it slides with the shared camera.
		int rectX = camX - textBox.w / 2;
		int rectY = ((Screen.fitHeight - textBox.h) - ResourceLoader.fontHeight) / 2;
		drawFrame(g, rectX, rectY, textBox.w, textBox.h);
		if (textState == 2) {
			int tx = rectX + textMargins[0];
			int ty = rectY + textMargins[1];
			font2.drawWithBlink(g, tx, ty, 0x14, null);
		}
		GameCanvas.getInstance().drawSoftKeys(g, (byte) 1, (byte) 3);
		GameCanvas.getInstance().drawSoftKeys(g, (byte) 2, (byte) 2);
	}

	/**
	 * Save record fields, read by loadSave and written by writeSave. Being static, they survive
	 * clearState.
	 */
	public static int savedStamina;

	public static int savedStamina2;

	public static int lastTarget = -1;

	public static int savedStage = 1;

	public static int savedGrid = 1;

	public static byte savedLevel;

	public static boolean soundEnabled;

	public static boolean hasRecord;

	/**
	 * When there is no record, globals are reset, level is set to 60, sound is turned on and the
	 * position becomes 1,1; hasRecord is left unchanged. The read order must match writeSave
	 * exactly. A failed read is printed, and fields read before the failure keep their new values.
	 */
	public static void loadSave() {
		try {
			byte[] record = ResourceLoader.loadRecord("save"); // cargar save
			if (record == null) {
				Hero.resetGlobals();
				savedLevel = 60;
				soundEnabled = true;
				savedGrid = 1;
				savedStage = 1;
				return; // sin save
			}
			ByteArrayInputStream bais = new ByteArrayInputStream(record);
			DataInputStream dis = new DataInputStream(bais);
			savedStamina = dis.readShort();
			savedStamina2 = dis.readShort();
			savedStage = dis.readShort();
			savedGrid = dis.readShort();
			hasRecord = dis.readBoolean();
			PlayerProgress.getInstance().readState(dis);
			savedLevel = dis.readByte();
			soundEnabled = dis.readBoolean();
			dis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void writeSave() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// ints are written as shorts, so only 16-bit values survive a save and load.
			dos.writeShort(savedStamina);
			dos.writeShort(savedStamina2);
			dos.writeShort(savedStage);
			dos.writeShort(savedGrid);
			dos.writeBoolean(hasRecord);
			PlayerProgress.getInstance().writeState(dos);
			dos.writeByte(savedLevel);
			dos.writeBoolean(soundEnabled);
			ResourceLoader.saveRecord("save", baos.toByteArray());
			dos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes the record store and resets hero globals, position and progress. savedLevel,
	 * soundEnabled and hasRecord are left as they are.
	 */
	public static void clearRecord() {
		try {
			RecordStore.deleteRecordStore("save"); // borrar record
		} catch (Exception e) {
			e.printStackTrace();
		}
		Hero.resetGlobals();
		savedStage = 1;
		savedGrid = 1;
		PlayerProgress.getInstance().reset();
	}

	private BattleStage[] monsterBattles;

	public boolean hasBoss;
	public ActorController bossSprite;

	private Image[] bossImages = new Image[10];
	private SpriteDataReader[] bossSpritesArr = new SpriteDataReader[10];

	/**
	 * Linear search; returns null when no battle has the id.
	 */
	public BattleStage findMonsterBattle(int id) {
		BattleStage ret = null;
		for (int i = 0; i < monsterBattles.length; i++) {
			if (monsterBattles[i].id == id) { // search
				ret = monsterBattles[i];
				break;
			}
		}
		return ret;
	}

	public void readBossTypes(DataInputStream in) throws IOException {
		short len = in.readShort(); // list len
		monsterBattles = new BattleStage[len];
		for (int i = 0; i < len; i++) {
			monsterBattles[i] = new BattleStage();
			monsterBattles[i].readFrom(in);
		}
	}

	public void updateBoss() {
		if (hasBoss) {
			// stage.spriteSet is a 1-based index into the boss arrays that loadBoss fills.
			int sIdx = bossSprite.stage.spriteSet - 1;
			bossSprite.setImage(bossImages[sIdx], bossSpritesArr[sIdx]);
			bossSprite.reset();
		}
	}

	public void loadBoss() {
		if (hasBoss) {
			// Loads boss<id> files from /r8 for each id read by readBossIds.
			loadSprites("/r8", "boss", bossIds, bossImages, bossSpritesArr);
		}
	}

	private short[] bossIds;

	public void readBossIds(DataInputStream in) throws IOException {
		short len = in.readShort();
		bossIds = new short[len];
		for (int j = 0; j < len; j++) {
			bossIds[j] = in.readShort();
		}
	}

	public void readBossFlag(DataInputStream in) throws IOException {
		hasBoss = in.readBoolean();
		if (hasBoss) {
			bossSprite = new ActorController();
			bossSprite.readFromStream(in);
		}
	}

	/**
	 * Enemy tables filled by readEnemyTypes, readEnemyData, readEnemyGroups and
	 * readEnemyFactories. Each set of arrays is parallel by row.
	 */
	public int[] enemyTypeKeys;
	public short[] enemyTypeImages;
	public short[] enemyTypeSprites;
	public int[] groupIds;
	public short[] groupDelays;
	public short[] groupCounts;
	public short[][] groupEnemies;
	public int[] enemyIds;
	public int[] enemyTypes;
	public short[] enemyHp;
	public short[] enemyNameKinds;
	public short[] enemyAttack;
	public short[] enemyDeathTriggers;
	public int[] enemyPackages;
	public short[] enemyPatrolRanges;
	public short[] enemyAttackRanges;
	public int[] factoryIds;
	public byte[] factoryWayModes;
	public short[] factoryWaitTicks;
	public byte[] factoryQueueModes;
	public byte[] factoryFacings;
	public short[] factoryGroupCounts;
	public short[][] factoryGroups;
	public short[] factoryCycleLengths;
	public short[] factoryPositionCounts;
	public short[][] factoryXs;
	public short[][] factoryYs;
	public byte[][] factoryPositionFacings;
	/**
	 * Slot i holds t sprite id i+1.
	 */
	public Image[] tImages = new Image[10];
	public Image playerImage;
	public SpriteDataReader playerSprite;
	public SpriteDataReader[] tSprites = new SpriteDataReader[10];
	public Hero hero;
	private Image[] enemyImages = new Image[10];
	private SpriteDataReader[] enemySprites = new SpriteDataReader[10];
	/**
	 * Set at loading step 40.
	 */
	public short[] emyIds;
	public Vector enemies = new Vector();
	public Vector items = new Vector();
	public TileLayer map;
	public Sprite background;
	public Image hudIcon;
	public Image dialogImage;
	public Image bgImage;
	/**
	 * itemIds copied into an array for loadSprites.
	 */
	public short[] pageIds;
	public static TileSheet numberSheet;
	// 1 = mundo activo, 2 = guion en curso
	private byte phase;
	// progreso de carga, en pasos de 5
	public byte step;
	public String stageName;
	public String stageFile;

	public static int camX;
	private static int camEnd;
	private static int camSpeed;
	public static int camTarget;

	/**
	 * Four rows each; colorsB is the stamina bar's colours.
	 */
	public static final int[] colorsA = new int[] { 15303938, 16445382, 16445382, 16765201 };
	public static final int[] colorsB = new int[] { 12849952, 15679564, 15405602, 8652560 };
}
