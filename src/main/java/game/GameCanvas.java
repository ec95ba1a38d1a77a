/*
 * The game's top-level screen works as a state machine keyed by the byte state: render calls
 * update and then drawCurrentState once per frame, and both switch on state (splash 30, loading 4,
 * main menu 5, play 8, settings 9, help 10, about 11, intro 20, confirm dialog 31, level picker
 * 34, dialog manager 100). setState runs each state's entry actions, so every transition goes
 * through it rather than assigning the field. The loading state advances loadStep by 5 each frame,
 * reading data files into GameScene and building sprites, then opens the main menu. A pause flag
 * and a visible MessageDialog take the frame before the state dispatch. Touch rectangles and
 * sprites are static and shared with other classes.
 */
package game;

import game.shop.DialogManager;
import game.splash.SplashManager;
import game.score.ScoreUploader;
import game.score.MessageDialog;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import app.text.Screen;
import app.text.Rect;
import app.text.ResourceLoader;
import app.text.ScrollWindow;
import app.text.Sprite;
import app.text.SpriteDataReader;
import app.text.TileSheet;

/**
 * Keeps a single instance in the static instance field, set by the constructor, so getInstance
 * returns null until a GameCanvas has been built.
 */
public final class GameCanvas extends Screen {
	private static GameCanvas instance;

	/**
	 * Current screen code; update, drawCurrentState and setState all switch on it, and codes with
	 * no case do nothing.
	 */
	private byte state;
	private GameScene gameLogic;
	private boolean paused;
	/**
	 * Selects the confirm dialog: 0 exits, 1 overwrites an existing save with a new game, 2 is a
	 * notice that there is no save. showConfirmMessage, handleDialogInput and drawDialog each read
	 * it.
	 */
	private static byte dialogType;
	private boolean helpLoaded;
	/**
	 * Upper stop for the intro scroll, set to half the screen height in the constructor.
	 */
	private static short minY;
	private byte toggleIndex;
	private boolean soundOn;
	private byte helpPage;
	/**
	 * While confirmMainMenu or confirmRestart is set, up and down are ignored and OK runs the
	 * confirmed action instead of the selected row.
	 */
	public boolean menuOpen = false;
	public boolean confirmMainMenu = false;
	public boolean confirmRestart = false;
	/**
	 * Action codes for the in-game menu rows, indexed by menu.mSelectedIndex; initMenu fills this
	 * array and mainMenuIds.
	 */
	private static byte[] menuActions;
	private ScrollWindow menu;
	private static Sprite frameSprites;
	/**
	 * Runs from 0 to 100 in steps of 5 while in state 4.
	 */
	public byte loadStep;
	private static byte[] mainMenuIds;
	private ScrollWindow mainMenu;
	public static Sprite buttonSprites;
	public static Sprite backgroundSprites;
	public static Sprite menuIconSprites;
	public boolean needsRefresh;
	public boolean fromGameMenu;
	/**
	 * The intro only acts when introState is 2; introY is the vertical position of the scrolling
	 * image or text.
	 */
	private byte introState;
	private short introY;
	private Image logoImage;
	private Image footerImage;
	private String promoUrl;
	public static Rect screenRect;
	public static Rect okArea;
	public static Rect cancelArea;

	public GameCanvas() {
		instance = this;
		ResourceLoader.forceArchive = true;
		ResourceLoader.initDefaultFont();
		ResourceLoader.setFont(ResourceLoader.smallFont);
		GameInfo.activate();
		// The intro scroll stops at the vertical middle of the screen.
		GameCanvas.minY = (short) (GameCanvas.fitHalfHeight);
		gameLogic = GameScene.getInstance();

		initTouchAreas();

		// The switch has only a default branch, so construction always enters the splash state and
		// then sets the score uploader's user id.
		switch (GameInfo.state) {
			default:
				setState((byte) 30);
				sendOrderCode();
				break;
		}
	}

	public static GameCanvas getInstance() {
		return instance;
	}

	/**
	 * When the application is stopped, keys are cleared and the screen pauses; if a level is being
	 * played and the menu is closed, the in-game menu is opened so play is not running when the
	 * game resumes.
	 */
	protected void onStop() {
		clearKeys();
		pauseIfNeeded();
		if (!menuOpen && getState() == 8) {
			if (gameLogic.isPlaying()) {
				openMenu();
			}
		}
	}

	private void pauseIfNeeded() {
		// The dialog manager state 100 is never marked paused.
		if (getState() == 100) {
			return;
		}
		paused = true;
	}

	private void clearPause() {
		// Only the cancel key or a touch in cancelArea clears the pause.
		if (isCancelPressed()) {
			paused = false;
		}
	}

	private void drawPause(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.fitWidth,
				GameCanvas.fitHeight);
		ResourceLoader.drawOutlinedString(g, "暂停",
				GameCanvas.fitHalfWidth,
				GameCanvas.fitHalfHeight, 0xf0f038,
				0x803828, Graphics.HCENTER | Graphics.BASELINE);
		drawSoftKeys(g, (byte) 2, (byte) 4);
	}

	protected void onStart() {
		clearKeys();
	}

	public void setState(byte newState) {
		state = newState;
		switch (state) {
			case 1:
				gameLogic.startLogo();
				break;
			case 4:
				loadStep = 0;
				break;
			case 9:
				// Settings work on a copy in soundOn; the global flag is written back only when
				// leaving with cancel.
				setSound(GameScene.soundEnabled);
				break;
			case 10:
				helpPage = 0;
				GameScene.setText(GameInfo.helpSections[helpPage], createHelpArea());
				break;
			case 11:
				GameScene.setText(GameInfo.infoFields, createHelpArea());
				break;
			case 20:
				// Entering state 20 resets progress, clears the saved record and writes the save
				// before the intro starts scrolling.
				PlayerProgress.getInstance().reset();
				GameScene.clearRecord();
				GameScene.hasRecord = false;
				GameScene.writeSave();
				setIntroState((byte) 2);
				break;
			case 30:
				SplashManager.getInstance().start();
				break;
			case 31:
				showConfirmMessage();
				break;
			case 100:
				DialogManager.getInstance().reset();
				break;
		}
	}

	public byte getState() {
		return state;
	}

	protected void update() {
		// Pause and a visible MessageDialog each take the whole update, so the state logic is
		// skipped for that frame.
		if (paused) {
			clearPause();
			return;
		}
		if (MessageDialog.visible) {
			MessageDialog.getInstance().handleUpdate();
			return;
		}

		switch (state) {
			case 1:
				gameLogic.stopLogo();
				break;
			case 9:
				handleSettingsInput();
				break;
			case 10:
				handleHelpInput();
				break;
			case 11:
				gameLogic.scrollText();
				if (isCancelPressed()) {
					exitOrReturn();
				}
				break;
			case 4:
				runLoadStep();
				break;
			case 100:
				DialogManager.getInstance().update();
				break;
			case 5:
				handleLogoInput();
				break;
			case 8:
				gameLogic.update();
				break;
			case 34:
				// Up and down change the level number and OK starts stage 1 at that level.
				if (wasPressed(GameCanvas.upAnyKey)) {
					--level;
				} else if (wasPressed(GameCanvas.downAnyKey)) {
					++level;
				} else if (isOkPressed()) {
					gameLogic.startLevel(1, level);
				}
				break;
			case 20:
				updateIntro();
				break;
			case 30:
				SplashManager.getInstance().update();
				break;
			case 31:
				handleDialogInput();
				break;
		}
	}

	private int level = 1;

	/**
	 * Update runs before drawing, so each frame shows the result of that tick's input.
	 */
	protected void render(Graphics g) {
		Font font = ResourceLoader.getFont();
		if (font != null) {
			g.setFont(font);
		}
		update();
		drawCurrentState(g);
	}

	private void drawCurrentState(Graphics g) {
		// While paused only the pause screen is drawn; the early return also skips the
		// MessageDialog paint below.
		if (paused) {
			drawPause(g);
			return;
		}
		switch (state) {
			case 1:
				gameLogic.renderLogo(g);
				break;
			case 9:
				drawSettings(g);
				break;
			case 10:
				drawHelp(g);
				break;
			case 4:
				ResourceLoader.clearScreen(g);
				GameScene.drawProgress(g, loadStep);
				break;
			case 20:
				drawIntro(g);
				break;
			case 5:
				ResourceLoader.clearScreen(g);
				drawMainScene(g);
				break;
			case 8:
				gameLogic.render(g);
				break;
			case 100:
				DialogManager.getInstance().draw(g);
				break;
			case 30:
				SplashManager.getInstance().draw(g);
				break;
			case 11:
				drawAbout(g);
				break;
			case 31:
				drawDialog(g);
				break;
			case 34:
				ResourceLoader.clearScreen(g);
				g.setColor(0xffffff);
				g.drawString("小关" + level, 20, 20, 20);
				break;
		}
		// The message dialog is painted last so it sits on top of every state's drawing.
		MessageDialog.getInstance().paint(g);
	}

	private void showDialog(byte t) {
		// dialogType must be set before setState(31), because entering 31 calls
		// showConfirmMessage, which reads it.
		dialogType = t;
		setState((byte) 31);
	}

	private void showConfirmMessage() {
		switch (dialogType) {
			case 0:
				GameScene.drawString("确定退出游戏吗？");
				break;
			case 1:
				GameScene.drawString("开始游戏会清空所有记录，是否继续？");
				break;
			case 2:
				GameScene.drawString("开始游戏后才能继续游戏。");
				break;
		}
	}

	private void handleDialogInput() {
		// On OK, type 0 saves and exits the application, type 1 wipes the saved record and starts
		// stage 1 level 1, and type 2 returns to the main menu; cancel returns to the main menu
		// for every type.
		if (isOkPressed()) {
			switch (dialogType) {
				case 0:
					returnToTitle();
					break;
				case 1:
					GameScene.clearRecord();
					GameScene.hasRecord = false;
					GameScene.writeSave();
					gameLogic.startLevel(1, 1);
					break;
				case 2:
					exitToMenu();
					break;
			}
		} else if (isCancelPressed()) {
			exitToMenu();
		}
	}

	private void drawDialog(Graphics g) {
		boolean enterBtn = true;
		boolean offBtn = true;
		// Type 2 is only a notice, so it shows the confirm soft key without the cancel key.
		switch (dialogType) {
			case 2:
				offBtn = false;
				break;
		}
		// 绘制背景
		drawMainScene(g);
		gameLogic.renderBanner(g);
		if (enterBtn) {
			drawSoftKeys(g, (byte) 1, (byte) 1);
		}
		if (offBtn) {
			drawSoftKeys(g, (byte) 2, (byte) 2);
		}
	}

	/**
	 * Reads the whole file from the archive into memory and hands readRecord a DataInputStream
	 * over it. Any exception is printed and swallowed, so a failed file leaves its tables unread
	 * while loading carries on.
	 */
	public void loadDataFile(String resPath, String fileName, byte fileType) {
		try {
			byte[] data = ResourceLoader.open(resPath, false).readBytes(fileName);
			DataInputStream is = new DataInputStream(new ByteArrayInputStream(data));
			readRecord(fileType, is);
			is.close();
			is = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The type codes match the ones runLoadStep passes; a code with no case reads nothing.
	 */
	private void readRecord(byte index, DataInputStream is) throws Exception {
		switch (index) {
			case 4:
				gameLogic.readEnemyTypes(is);
				break;

			case 5:
				gameLogic.readEnemyData(is);
				break;

			case 6:
				gameLogic.readEnemyGroups(is);
				break;

			case 7:
				gameLogic.readEnemyFactories(is);
				break;

			case 8:
				gameLogic.readPropTypes(is);
				break;

			case 9:
				gameLogic.readPackages(is);
				break;

			case 10:
				gameLogic.readBossTypes(is);
				break;

			case 23:
				gameLogic.readStage(is);
				break;

			case 24:
				gameLogic.readSkills(is);
				break;

			case 25:
				gameLogic.readLists(is);
				break;
		}
	}

	private void initMenu() {
		// With debugOverlay set, both menus also get the settings entry (id 2). mainMenu is
		// limited to its entry count, and the in-game menu lays out rows fontHeight plus 2 pixels
		// high with 5 visible.
		if (!debugOverlay) {
			mainMenuIds = new byte[]{0, 1, 8, 3, 4, 5};
			menuActions = new byte[]{1, 6, 3, 7};
		} else {
			mainMenuIds = new byte[]{0, 1, 8, 2, 3, 4, 5};
			menuActions = new byte[]{1, 6, 2, 3, 7};
		}
		mainMenu = new ScrollWindow();
		mainMenu.setLimits(mainMenuIds.length, 1);
		Rect menuArea = GameScene.makeRect(0, 0);
		menu = new ScrollWindow();
		int itemH = ResourceLoader.fontHeight + 2;
		int visibleItems = 5;
		menu.layout(menuArea, menuActions.length, itemH, visibleItems);
	}

	private void handleSettingsInput() {
		// Left or right flips the sound option while toggleIndex is 0.
		if (wasPressed(rightAnyKey) || wasPressed(leftAnyKey)) {
			if (toggleIndex == 0) {
				setSound(!soundOn);
			}
		} else if (isCancelPressed()) {
			GameScene.soundEnabled = soundOn;
			exitOrReturn();
		}
	}

	/**
	 * fromGameMenu records that settings, help or about were opened from the in-game menu, so
	 * leaving goes back to play (state 8) and not to the main menu.
	 */
	private void exitOrReturn() {
		if (fromGameMenu) {
			setState((byte) 8);
		} else {
			exitToMenu();
		}
	}

	private void setSound(boolean v) {
		// Switching sound on vibrates for 500 ms as feedback; the value stays in soundOn until
		// settings are left.
		if (v) {
			GameMidlet.getInstance().vibrate(500);
		}
		soundOn = v;
	}

	private void drawSettings(Graphics g) {
		ResourceLoader.fillScreen(g, 0x17263a);
		// 画标题
		int cx = fitHalfWidth;
		int titleY = 10;
		if (screenMode == 3) {
			titleY = 20;
		}
		g.setColor(0x90b5ff);
		g.drawString("设置", cx, titleY, Graphics.TOP | Graphics.HCENTER);
		int bottomMargin = 20;

		// 绘制选项
		int settingY = fitHalfHeight - bottomMargin;
		// The on label sits 18 px right of centre and the off label 18 px left; the selector
		// frames go 42 px each side, 10 px below the option row.
		int cxOFF = cx - 18;
		int cxON = cx + 18;
		int y = fitHalfHeight + bottomMargin;
		int borderR = cx - 42;
		int borderL = cx + 42;
		int borderY = y + 10;

		g.setColor(0xd99655);
		g.drawString(GameScene.settingLabels[1], cx, settingY, Graphics.TOP | Graphics.HCENTER);
		if (soundOn) {
			g.setColor(0xe66b6b);
			g.drawString("开", cxON, y, Graphics.TOP | Graphics.HCENTER);
			g.setColor(0x066360);
			g.drawString("关", cxOFF, y, Graphics.TOP | Graphics.HCENTER);
		} else {
			g.setColor(0x066360);
			g.drawString("开", cxON, y, Graphics.TOP | Graphics.HCENTER);
			g.setColor(0xe66b6b);
			g.drawString("关", cxOFF, y, Graphics.TOP | Graphics.HCENTER);
		}
		drawSelectorBar(g, borderR, borderL, borderY);

		// 画按钮
		drawSoftKeys(g, (byte) 2, (byte) 4);
	}

	/**
	 * Leaves one font line for the title and one for the footer. For example, a 240x320 screen
	 * with fontHeight 12 gives Rect(10, 17, 220, 286).
	 */
	private Rect createHelpArea() {
		int x = 10;
		int y = ResourceLoader.fontHeight + 5;
		int w = fitWidth - 20;
		int h = fitHeight - ResourceLoader.fontHeight * 2 - 10;
		return new Rect(x, y, w, h);
	}

	private void handleHelpInput() {
		gameLogic.scrollText();
		// Page changes are clamped to 0 through count minus 1, and each change lays out the new
		// section's text in a fresh area.
		if (wasPressed(leftAnyKey)) {
			if (helpPage > 0) {
				--helpPage;
				GameScene.setText(GameInfo.helpSections[helpPage], createHelpArea());
			}
		} else if (wasPressed(rightAnyKey)) {
			int count = getHelpPageCount();
			if (helpPage < count - 1) {
				++helpPage;
				GameScene.setText(GameInfo.helpSections[helpPage], createHelpArea());
			}
		}
		if (isCancelPressed()) {
			exitOrReturn();
		}
	}

	private void drawHelp(Graphics g) {
		ResourceLoader.fillScreen(g, 0x17263a);
		int cx = fitHalfWidth;
		int footY = fitHeight - 3;
		// 画标题
		g.setColor(0x90b5ff);
		g.drawString("帮助", cx, 0, Graphics.TOP | Graphics.HCENTER);
		gameLogic.drawText(g);

		// 页脚
		int count = getHelpPageCount();
		// Shows a one-based page number, so index 0 of 3 pages reads 1/3.
		String footer = "" + (helpPage + 1) + "/" + count;
		g.setColor(0xffff00);
		g.drawString(footer, cx, footY,
				Graphics.BOTTOM | Graphics.HCENTER);

		// The arrows are hidden at the ends; with a single page, neither is drawn.
		boolean showLeft = true;
		if (helpPage == 0) {
			showLeft = false;
		}
		boolean showRight = true;
		if (helpPage == count - 1) {
			showRight = false;
		}
		int ay = footY - ResourceLoader.fontHeight / 2;
		if (showLeft) {
			// Frame 2 is drawn to the left of the footer and frame 0 to the right, the same
			// pairing drawSelectorBar uses.
			GameCanvas.frameSprites.drawFrame(g, 0, 2,
					fitHalfWidth - ResourceLoader.cjkCharWidth - 5, ay);
		}

		if (showRight) {
			GameCanvas.frameSprites.drawFrame(g, 0, 0,
					fitHalfWidth + ResourceLoader.cjkCharWidth + 5, ay);
		}
		drawSoftKeys(g, (byte) 2, (byte) 4);
	}

	private int getHelpPageCount() {
		return GameInfo.helpSections.length;
	}

	private void drawAbout(Graphics g) {
		ResourceLoader.fillScreen(g, 0x17263a);
		g.setColor(0xd7de1e);
		g.drawString("关于", fitHalfWidth, 0, Graphics.TOP | Graphics.HCENTER);
		gameLogic.drawText(g);
		drawSoftKeys(g, (byte) 2, (byte) 4);
	}

	/**
	 * Enters play and drops the main menu sprites; loadImages rebuilds buttonSprites only when it
	 * is null, while backgroundSprites is rebuilt on every call.
	 */
	public void resetGame() {
		setState((byte) 8);
		buttonSprites = null;
		backgroundSprites = null;
	}

	public void openMenu() {
		menuOpen = true;
		menu.reset();
		needsRefresh = false;
	}

	public void handleMenuInput() {
		if (wasPressed(downAnyKey)) {
			if (!confirmMainMenu && !confirmRestart) {
				menu.moveNext();
			}
		} else if (wasPressed(upAnyKey)) {
			if (!confirmMainMenu && !confirmRestart) {
				menu.movePrevious();
			}
		} else if (isOkPressed()) {
			if (confirmMainMenu) {
				gameLogic.backToMainMenu();
				confirmMainMenu = false;
			} else if (confirmRestart) {
				gameLogic.restartLevel();
				menuOpen = false;
				confirmRestart = false;
			} else {
				activateMenuItem();
			}
		} else if (isCancelPressed()) {
			// Cancel during a confirmation only dismisses the question and keeps the menu open;
			// otherwise it closes the menu and resumes.
			if (confirmMainMenu || confirmRestart) {
				confirmMainMenu = confirmRestart = false;
				return;
			}
			menuOpen = false;
			gameLogic.resumeGame();
		}
	}

	/**
	 * Settings and help are opened with fromGameMenu true, so leaving them returns to play in
	 * state 8.
	 */
	public void activateMenuItem() {
		int idx = menu.mSelectedIndex;
		switch (menuActions[idx]) {
			case 1:
				gameLogic.resumeGame();
				menuOpen = false;
				break;
			case 2:
				openSettings(true);
				break;
			case 3:
				openHelp(true);
				break;
			case 6:
				confirmRestart = true;
				GameScene.drawString("确定要重新开始游戏吗？");
				break;
			case 7:
				confirmMainMenu = true;
				GameScene.drawString("确定返回主菜单吗？");
				break;
		}
	}

	public void drawMenu(Graphics g) {
		ResourceLoader.clearScreen(g);
		GameScene.drawMenuList(g, menu, menuActions);
		drawMenuItems(g, menu);
		if (confirmMainMenu || confirmRestart) {
			gameLogic.renderBanner(g);
		}
		drawSoftKeys(g, (byte) 1, (byte) 1);
		drawSoftKeys(g, (byte) 2, (byte) 4);
	}

	public void drawSelectorBar(Graphics g, int cx, int cxR, int y) {
		// 画边框
		GameCanvas.frameSprites.drawFrame(g, 0, 0, cx,
				y);
		GameCanvas.frameSprites.drawFrame(g, 0, 2, cxR, y);
	}

	/**
	 * Called once per update in state 4. loadStep visits 0, 5 and so on up to 95, one step per
	 * frame, and each step hits at most one case, so the progress bar is redrawn between loads. At
	 * 100 the main menu opens, 21 calls after starting from 0. Once helpLoaded is set, the data
	 * steps up to 60 are skipped on later passes.
	 */
	private void runLoadStep() {
		if (loadStep != 100) {
			if (loadStep <= 60) {
				if (!helpLoaded) {
					switch (loadStep) {
						case 10:
							GameScene.getInstance().loadItemSprites();
							GameScene.freeMemory();
							break;
						case 25:
							Hero.loadKeyMasks();
							GameScene.loadSave();
							break;

						// Enemy types
						case 35:
							this.loadDataFile("/r15", "bossType.std", (byte) 10);
							this.loadDataFile("/r15", "enemyType.std", (byte) 4);
							this.loadDataFile("/r15", "enemyData.std", (byte) 5);
							break;

						// Enemy groups and factories
						case 45:
							this.loadDataFile("/r15", "enemyGroup.std", (byte) 6);
							this.loadDataFile("/r15", "enemyFactory.std", (byte) 7);
							break;

						case 50:
							// Load item data
							this.loadDataFile("/r15", "propType.std", (byte) 8);
							this.loadDataFile("/r15", "package.std", (byte) 9);
							break;

						case 55:
							// The menu icon image and its sprite data come from the same archive
							// in one read, at indices 0 and 1.
							byte[][] data = ResourceLoader.open("/r1", false).readResources(new String[] {"menu.png", "menu.sprite"});
							Image image =  ResourceLoader.createImage(data[0]);
							SpriteDataReader reader = new SpriteDataReader(data[1]);
							menuIconSprites = new Sprite(image, reader);
							break;
						case 60:
							helpLoaded = true;
							break;
					}
				}
			} else {
				switch (loadStep) {
					case 70:
						// 界面相关的
						loadImages();
						break;
					case 90:
						initMenu();
						break;
				}
			}
			// Stepping by 5 keeps loadStep on multiples of 5, so each case label from 10 to 90 is
			// reached exactly once, and the largest value, 100, fits in a byte.
			loadStep += 5;
		} else {
			setState((byte) 5);
			// mainMenu was created by initMenu at step 90, so it exists by this point.
			mainMenu.reset();
			GameScene.freeMemory();
		}
	}

	/**
	 * In state 5 the main menu scrolls sideways with left and right, and OK activates the selected
	 * entry.
	 */
	public void handleLogoInput() {
		if (wasPressed(rightAnyKey)) {
			mainMenu.moveNext();
		} else if (wasPressed(leftAnyKey)) {
			mainMenu.movePrevious();
		} else if (isOkPressed()) {
			activateMainMenuItem();
		}
	}

	/**
	 * Draws the background, the button sprite 30 px below centre, and the icon for the selected
	 * entry's id. A 320-pixel-high screen uses its own offsets; otherwise left is fitHalfWidth
	 * minus 28 and the selector frames sit at left plus 56 and at left.
	 */
	private void drawMainScene(Graphics g) {
		GameCanvas.backgroundSprites.paint(g, fitHalfWidth,
				fitHalfHeight);

		int borderWidth = 56;
		int left = fitHalfWidth - borderWidth / 2;
		int selectedIndex = mainMenu.mSelectedIndex;
		int bottomMargin = 40;
		byte icon = mainMenuIds[selectedIndex];

		buttonSprites.paint(g, fitHalfWidth, fitHalfHeight + 30);
		if (fitHeight == 320) {
			GameCanvas.menuIconSprites.drawFrame(g, icon, 0, fitHalfWidth - 3, (fitHeight - 22));
			drawSelectorBar(g, left + borderWidth, fitHalfWidth - 35, fitHeight - 23);
		} else {
			GameCanvas.menuIconSprites.drawFrame(g, icon, 0, fitHalfWidth, fitHeight - 15);
			drawSelectorBar(g, left + borderWidth, left, fitHeight - 15);
		}
	}

	public void drawMenuItems(Graphics g, ScrollWindow w) {
		int cx = w.mCenterX;
		int offset = 42;
		drawSelectorBar(g, cx - offset, cx + offset, w.currentPosition());
	}

	/**
	 * New game with a saved record asks first (dialog 1), and continue without a record shows a
	 * notice (dialog 2). Keys are cleared afterwards so the same press is not seen again by the
	 * new state.
	 */
	public void activateMainMenuItem() {
		int idx = mainMenu.mSelectedIndex;
		switch (mainMenuIds[idx]) {
			case 0:
				if (GameScene.hasRecord) {
					showDialog((byte) 1);
				} else {
					newGame();
				}
				break;
			case 1:
				if (!GameScene.hasRecord) {
					showDialog((byte) 2);
				} else {
					continueGame();
				}
				break;
			case 2:
				openSettings(false);
				break;
			case 3:
				openHelp(false);
				break;
			case 4:
				setState((byte) 11);
				break;
			case 5:
				showDialog((byte) 0);
				break;
			case 8:
				openPromoUrl();
				break;
		}
		clearKeys();
	}

	private void continueGame() {
		// Resumes at the stage and grid position held in GameScene's saved fields.
		int s = GameScene.savedStage;
		int w = GameScene.savedGrid;
		gameLogic.startLevel(s, w);
	}

	private void newGame() {
		gameLogic.startLevel(1, 1);
	}

	/**
	 * Opens settings (state 9); fromGameMenu decides where exitOrReturn goes back to.
	 */
	public void openSettings(boolean fromGameMenu) {
		this.fromGameMenu = fromGameMenu;
		setState((byte) 9);
	}

	/**
	 * This opens help (state 10); the flag works the same way as in openSettings.
	 */
	public void openHelp(boolean fromGameMenu) {
		this.fromGameMenu = fromGameMenu;
		setState((byte) 10);
	}

	/**
	 * Writes the save and then exits the application.
	 */
	public void returnToTitle() {
		GameScene.writeSave();
		GameMidlet.getInstance().exit();
	}

	public void exitToMenu() {
		clearKeys();
		setState((byte) 5);
	}

	private void setIntroState(byte newState) {
		// State 2 loads the intro image and starts introY at the bottom edge of the screen.
		switch (newState) {
			case 2:
				loadIntroImages();
				introY = (short) fitHeight;
				break;
		}
		introState = newState;
	}

	private void updateIntro() {
		switch (introState) {
			case 2:
				scrollIntro();
				break;
		}
	}

	/**
	 * Moves up 3 px per frame; holding down makes it 5, and holding up gives +1, so the image
	 * drifts back down. Clamped at minY, after which any key drops the logo and returns to the
	 * main menu. For example, a 320-pixel-high screen puts minY at 160, which takes 54 frames at
	 * the default speed.
	 */
	private void scrollIntro() {
		if (introY > minY) {
			int speed = -3;
			if (isActive(GameCanvas.downAnyKey)) {
				speed -= 2;
			} else if (isActive(GameCanvas.upAnyKey)) {
				speed += 4;
			}
			introY += speed;
			if (introY <= minY) {
				introY = minY;
			}
		} else if (anyPressed()) {
			logoImage = null;
			GameScene.getInstance().backToMainMenu();
		}
	}

	private void loadIntroImages() {
		ResourceLoader f1 = ResourceLoader.open("/r0", false);
		String[] names = new String[]{"logo4.png"};
		// Only logoEnd.png is read, and an image that is already loaded is kept.
		byte[][] imageDatas = f1.readResources(new String[]{"logoEnd.png"});
		if (logoImage == null) {
			logoImage = ResourceLoader.createImage(imageDatas[0]);
		}
	}

	private void drawIntro(Graphics g) {
		switch (introState) {
			case 2:
				// Without an image, outlined text scrolls in its place on a cleared screen.
				if (logoImage == null) {
					ResourceLoader.clearScreen(g);
					ResourceLoader.drawOutlinedString(g, "祝您游戏愉快!",
							fitHalfWidth, introY, 0xffd700, 0,
							Graphics.HCENTER | Graphics.BASELINE);
				} else {
					ResourceLoader.fillScreen(g, 0xffffff);
					g.drawImage(logoImage, fitHalfWidth, introY,
							Graphics.HCENTER | Graphics.VCENTER);
				}
				break;
		}
	}

	/**
	 * l picks the soft key's side and r its label. With swapSoftKeys the sides swap, and any code
	 * outside the listed ones draws nothing. Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT.
	 */
	public void drawSoftKeys(Graphics g, byte l, byte r) {
		int x;
		int aR;
		switch (l) {
			case 1:
				if (swapSoftKeys) {
					x = fitWidth - 2;
					aR = 40;
				} else {
					x = 2;
					aR = 36;
				}
				break;
			case 2:
				if (swapSoftKeys) {
					x = 2;
					aR = 36;
				} else {
					x = fitWidth - 2;
					aR = 40;
				}
				break;
			default:
				return;
		}
		// Labels sit 2 px above the bottom edge, in yellow.
		int y = fitHeight - 2;
		String text;
		switch (r) {
			case 1:
				text = "确定";
				break;
			case 2:
				text = "取消";
				break;
			case 3:
				text = "下一页";
				break;
			case 4:
				text = "返回";
				break;
			case 5:
				text = "确认";
				break;
			case 6:
				text = "重试";
				break;
			default:
				return;
		}
		g.setColor(0xffff00);
		g.drawString(text, x, y, aR);
	}

	/**
	 * menuOnRight picks the bottom corner, inset 1 px from the side and 3 px from the bottom.
	 */
	public void drawFooter(Graphics g) {
		int l = 1;
		int r = fitWidth - l;
		int y = fitHeight - 3;

		g.setColor(0xffff00);

		if (menuOnRight) {
			g.drawImage(footerImage, r, y, Graphics.BOTTOM | Graphics.RIGHT);
		} else {
			g.drawImage(footerImage, l, y, Graphics.BOTTOM | Graphics.LEFT);
		}
	}

	/**
	 * Reads every UI resource in one archive call, with each png followed by its sprite data where
	 * there is one. Cached sprites are built only when null; the background sprite is rebuilt on
	 * every call.
	 */
	public void loadImages() {
		ResourceLoader sl = ResourceLoader.open("/r1", false);
		byte[][] resData = sl.readResources(new String[]{"ui12.png", "ui12.sprite", "ui24.png", "ui24.sprite", "uif10.png", "ui48.png", "ui49.png", "ui50.png", "mainBg.png", "mainBg.sprite"});
		if (buttonSprites == null) {
			Image image = ResourceLoader.createImage(resData[0]);
			SpriteDataReader r = new SpriteDataReader(resData[1]);

			buttonSprites = new Sprite(image, r);
		}

		if (frameSprites == null) {
			Image image = ResourceLoader.createImage(resData[2]);
			SpriteDataReader r = new SpriteDataReader(resData[3]);
			frameSprites = new Sprite(image, r);
		}

		// numberSheet guards three images together, so unloadImages clearing it makes the next
		// call rebuild all three.
		if (GameScene.numberSheet == null) {
			Image image = ResourceLoader.createImage(resData[4]);
			GameScene.numberSheet = TileSheet.fromTileCount(image, 1, 10);
			gameLogic.hudIcon = ResourceLoader.createImage(resData[5]);
			footerImage = ResourceLoader.createImage(resData[6]);
		}

		Image image = ResourceLoader.createImage(resData[8]);
		SpriteDataReader r = new SpriteDataReader(resData[9]);
		backgroundSprites = new Sprite(image, r);
	}

	/**
	 * Drops image references held here and in GameScene; the next loadImages call recreates
	 * numberSheet, hudIcon and footerImage.
	 */
	public void unloadImages() {
		footerImage = null;
		GameScene.numberSheet = null;
		gameLogic.hudIcon = null;
		gameLogic.dialogImage = null;
		gameLogic.bgImage = null;
	}

	public void openPromoUrl() {
		// With separateThread false, the launch runs on the calling thread.
		boolean separateThread = false;
		promoUrl = "http://games.example/gamecms/go/jpgd?cpId=CP_ID&contentId=CONTENT_ID;";
		if (separateThread) {
			(new Thread(new Runnable() {
				public void run() {
					launchUrl(promoUrl);
				}
			})).start();
		} else {
			launchUrl(promoUrl);
		}
	}

	/**
	 * platformRequest asks the device to handle the URL, and any exception is printed; the
	 * application then saves and exits whether or not the request succeeded.
	 */
	private void launchUrl(String url) {
		System.out.println(url);

		try {
			if (url != null) {
				((MIDlet) GameMidlet.getInstance()).platformRequest(url);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		getInstance().returnToTitle();
	}

	/**
	 * OK and cancel are 50x50 touch areas in the bottom corners and swap sides with swapSoftKeys,
	 * matching the soft key sides in drawSoftKeys.
	 */
	private void initTouchAreas() {
		// For example, a 240x320 screen gives a left area of (0, 270, 50, 50) and a right area of
		// (190, 270, 50, 50).
		Rect leftArea =  new Rect(0, fitHeight - 50, 50, 50);
		Rect rightArea =  new Rect(fitWidth - 50, fitHeight - 50, 50, 50);
		if (swapSoftKeys) {
			okArea = rightArea;
			cancelArea = leftArea;
		} else {
			okArea = leftArea;
			cancelArea = rightArea;
		}

		screenRect = new Rect(0, 0, fitWidth, fitHeight);
	}

	/**
	 * OK counts as pressed on the fire key or on a touch inside okArea from input device 0.
	 */
	public static boolean isOkPressed() {
		return wasPressed(GameCanvas.fireAnyKey) || isPointerInArea(okArea, 0);
	}

	public static boolean isCancelPressed() {
		return wasPressed(GameCanvas.cancelAnyKey) || isPointerInArea(cancelArea, 0);
	}

	public static boolean isPrevPressed() {
		return wasPressed(GameCanvas.upAnyKey);
	}

	public static boolean isNextPressed() {
		return wasPressed(GameCanvas.downAnyKey);
	}

	/**
	 * Returns false unless the touch flag for that input device is set, and then hit-tests the
	 * rectangle.
	 */
	public static boolean isPointerInArea(Rect r, int indev) {
		if (!touch.isFlagSet(indev)) {
			return false;
		}

		return touch.hitTest(r);
	}

	/**
	 * Called from the constructor; it sets the user id on the shared score uploader.
	 */
	public void sendOrderCode() {
		ScoreUploader.getInstance().setUserId("YOUR_SERVICE_ID");
	}
}
