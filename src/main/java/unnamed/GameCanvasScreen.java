/*
 * Drives a full-screen MIDP canvas through three phases: a loading screen with a timed progress
 * bar, the per-frame game loop, and a suspend screen that waits for a key. initialize() runs the
 * loading steps on the caller's thread while run(), started by loadImages(false) with state 0,
 * repaints until loadingImage is dropped. setProgressTarget() retimes updateProgress() so the bar
 * reaches each target about when its step ends. paint() picks the phase from shared flags, checked
 * in this order: fullscreenPending, initialized, pressAnyKey with suspended, loadingImage, then
 * needClear. Key handlers read busy and suspended to decide whether a key interrupts loading, goes
 * to KeyEventQueue or only dismisses the prompt.
 */
package unnamed;

import com.hellomoto.fullscreen.FullCn;
import com.alvazo.project.GameMIDlet;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvasScreen extends FullCn implements Runnable  {
	/**
	 * The four battle fields hold startLoading()'s arguments until run() passes them to
	 * DisplayUtil.startBattle() in state 1.
	 */
	private int battlePlayerFighter;
	private int battleOpponentFighter;
	private boolean battleAutoPlay;
	private int battleScreen;
	/**
	 * Set by pauseGame() and cleared by restoreScreen(); while set, key presses only dismiss the
	 * prompt and releases are dropped.
	 */
	private boolean suspended;
	/**
	 * Set by the constructor; getInstance() returns it so static helpers such as ItemMenu and
	 * ListPanel can reach getGraphics().
	 */
	private static GameCanvasScreen instance;
	/**
	 * -1 means no change, -2 ends loading into Screens.AFTER_LOAD, and any other value is a screen
	 * that renderFrame() switches to on its next call.
	 */
	private int pendingScreen;
	private Image loadingImage;
	/**
	 * True while loading or until a pending screen is applied; key presses then only watch for an
	 * interrupt and are not queued.
	 */
	private boolean busy;
	private boolean interruptRequested;
	/**
	 * Progress bar fields: progressTarget is the last value given to setProgressTarget(), progress
	 * the drawn percent (0..100), stepInterval the milliseconds per percent, startMillis the
	 * loading start and startTime the moving reference updateProgress() consumes; startTime -1
	 * keeps the bar still.
	 */
	private int progressTarget;
	private int progress;
	private int stepInterval;
	private long startMillis;
	private long startTime;
	/**
	 * -1 before use; 0 makes run() animate the loading bar and 1 makes it start a battle.
	 */
	private int state;
	private boolean initialized;
	/**
	 * Non-null only inside paint(), whose finally block resets it; getGraphics() and
	 * restoreScreen() depend on that.
	 */
	private static Graphics paintGraphics;
	private boolean pendingProgress;
	private boolean cleared;
	private GameMIDlet midlet;
	private Image backImage;
	/**
	 * Set by requestRedraw() when the canvas is shown again and cleared by the next key press;
	 * paint() shows the prompt while it and suspended are both set.
	 */
	private boolean pressAnyKey;
	/**
	 * A fixed stack of five saved clip rectangles for pushClip() and popClip(); clipDepth is the
	 * next free entry.
	 */
	private static int clipDepth;
	private static int[] clipXs;
	private static int[] clipYs;
	private static int[] clipWidths;
	private static int[] clipHeights;
	/**
	 * Set by initialize() so the next paint() reads the full-screen clip size instead of drawing.
	 */
	private static boolean fullscreenPending;
	/**
	 * Set on show; the next game-phase paint clears it and calls restoreScreen(), and during
	 * loading it makes each frame start from black.
	 */
	private static boolean needClear;
	public SpritePool spritePool;
	public OnlineSession session = new OnlineSession();

	/**
	 * Called from showNotify(); marks the screen for a full clear and the press-any-key prompt,
	 * which paint() uses to resume after pauseGame().
	 */
	public void requestRedraw() {
		needClear = true;
		pressAnyKey = true;
	}

	/**
	 * Replaces the clip outright rather than intersecting it, which is why nested callers save the
	 * old one with pushClip() first.
	 */
	public static void setClip(final Graphics g, final int x, final int y, final int w, final int h) {
		g.setClip(x, y, w, h);
	}

	public void showNotify() {
		requestRedraw();
	}

	public void hideNotify() {
		pauseGame();
	}

	/**
	 * Lets the game take keys again and forgets any pending interrupt.
	 */
	public void clearFlags() {
		this.interruptRequested = (this.busy = false);
	}

	public void releaseResources() {
		DisplayUtil.releaseUnusedObjects(new int[0], 0);
		DisplayUtil.releaseSounds();
	}

	@Override
	public void run() {
		// Runs on the thread started by loadImages(false) or startLoading(); state has to be set
		// before that thread starts.
		switch (this.state) {
		case 0: {
			// Keeps repainting until paint() or setNextScreen(-2) drops loadingImage;
			// serviceRepaints() waits for each paint so the bar is redrawn frame by frame.
			do {
				updateProgress();
				repaint();
				serviceRepaints();
				Thread.yield();
			} while (this.loadingImage != null);
		}
			break;
		case 1: {
			DisplayUtil.startBattle(this.battlePlayerFighter, this.battleOpponentFighter, this.battleScreen, this.battleAutoPlay);
		}
			break;
		}
	}

	/**
	 * Releases are queued only under the same conditions as presses in KEYPRESSED().
	 */
	public void KEYRELEASED(final int keyCode) {
		if (!this.suspended && !this.busy) {
			KeyEventQueue.queueRelease(keyCode);
		}
	}

	/**
	 * Synchronized with renderFrame() and restoreScreen(), so suspension cannot change in the
	 * middle of a frame; it does nothing unless the midlet is running.
	 */
	public synchronized void pauseGame() {
		if (!this.suspended && this.midlet.running) {
			this.suspended = true;
			// The GE timer names are swapped against their bodies: resumeTimer freezes a timer.
			DisplayUtil.resumeAllTimers();
		}
	}

	/**
	 * KEYPRESSED sets the flag when a key mapping to 2 is pressed while busy; each
	 * setProgressTarget() call checks it here.
	 */
	public void checkInterrupt() {
		if (this.interruptRequested) {
			// raised without a throws clause; initialize() catches it to abort loading
			throw GameCanvasScreen.<RuntimeException>rethrowUnchecked(new InterruptedException("interrupt"));
		}
	}

	/**
	 * Turns elapsed time into whole percent steps and keeps the remainder: with stepInterval 18
	 * and 50 ms elapsed, progress gains 2 and startTime moves 36 ms, so 14 ms carry to the next
	 * call. Only gains over a full interval count, and progress stops at 100.
	 */
	private void updateProgress() {
		try {
			if (this.startTime != -1L) {
				long elapsed = System.currentTimeMillis() - this.startTime;
				if (elapsed > this.stepInterval) {
					int steps = (int) (elapsed / this.stepInterval);
					this.startTime += (long) (steps * this.stepInterval);
					this.progress += steps;
					if (this.progress >= 100) {
						this.progress = 100;
					}
				}
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Retimes the bar so it reaches 100 about when loading would end at the current pace: a target
	 * of 25 reached after 500 ms projects 2000 ms in all, so 1500 ms remain, and at progress 20
	 * that gives 1500/80 = 18 ms per percent. At progress 100 the huge interval holds the bar
	 * still. checkInterrupt() runs first, so an interrupted load stops before retiming.
	 */
	public void setProgressTarget(int target) {
		checkInterrupt();
		this.progressTarget = target;
		long elapsed = System.currentTimeMillis() - this.startMillis;
		long scaled = 100L * elapsed / this.progressTarget;
		int step;
		if (this.progress != 100) {
			step = (int) ((scaled - elapsed) / (100 - this.progress));
		} else {
			step = 1000000;
		}
		this.stepInterval = step;
		Thread.yield();
	}

	/**
	 * Sets state 1 before the thread starts so run() launches the battle; loadImages(true) starts
	 * no thread of its own and leaves moving the bar to paint() through pendingProgress.
	 */
	public void startLoading(int mode, int arg, int param, boolean redraw) {
		this.battlePlayerFighter = mode;
		this.battleOpponentFighter = arg;
		this.battleAutoPlay = redraw;
		this.battleScreen = param;
		this.state = 1;
		this.busy = true;
		loadImages(true);
		new Thread(this).start();
		Thread.yield();
	}

	/**
	 * Leaves state at -1 and initialized false, so paint() draws nothing until initialize() runs.
	 */
	public GameCanvasScreen(GameMIDlet midlet) {
		this.loadingImage = null;
		this.backImage = null;
		this.progressTarget = 0;
		this.progress = 0;
		this.stepInterval = 10000;
		this.startMillis = 0L;
		this.startTime = -1L;
		this.busy = true;
		this.cleared = false;
		this.pendingScreen = -1;
		this.pendingProgress = false;
		this.state = -1;
		this.suspended = false;

		this.midlet = midlet;
		instance = this;
		Display.getDisplay(this.midlet);
		paintGraphics = null;
		this.pendingProgress = false;
		this.state = -1;
		this.initialized = false;
		this.interruptRequested = false;
		this.pressAnyKey = false;
	}

	/**
	 * Clears the interrupt flag and resets the bar, then either starts the repaint thread (async
	 * false) or lets paint() advance the bar (async true). On an IOException it returns before any
	 * of this, so the progress fields keep their old values.
	 */
	public void loadImages(boolean async) {
		this.interruptRequested = false;
		try {
			this.loadingImage = Image.createImage("/loading.png");
			this.backImage = Image.createImage("/softb_back.png");
		} catch (IOException e) {
			return;
		}
		this.progressTarget = 0;
		this.progress = 0;
		this.stepInterval = 10000;
		// One clock reading feeds both, so the bar's timing and setProgressTarget()'s projection
		// start together.
		this.startTime = (this.startMillis = System.currentTimeMillis());
		if (!async) {
			new Thread(this).start();
			Thread.yield();
		} else {
			this.pendingProgress = true;
		}
	}

	/**
	 * Applies a screen change queued by setNextScreen() between frames, then runs one frame: keys
	 * are dispatched before animation and game update, so this frame's input is seen before
	 * drawing.
	 */
	public synchronized void renderFrame(final Graphics unused) {
		if (this.pendingScreen != -1) {
			// -2 ends loading: it goes to Screens.AFTER_LOAD without the game-screen preparation.
			if (this.pendingScreen == -2) {
				this.busy = false;
				DisplayUtil.returnToPrevious(Screens.AFTER_LOAD);
				DisplayUtil.redrawAll();
				this.pendingScreen = -1;
				return;
			}
			// The game screen gets its own preparation; any other screen is fully redrawn.
			if (this.pendingScreen != Screens.GAME) {
				DisplayUtil.redrawAll();
			} else {
				DisplayUtil.prepareGameScreen();
			}
			this.busy = false;
			DisplayUtil.returnToPrevious(this.pendingScreen);
			this.pendingScreen = -1;
		}
		DisplayUtil.beginFrame();
		KeyEventQueue.dispatchEvents(0);
		SpriteAnimator.tickAnimations();
		GameScreen.updateGame();
		GameScreen.redraw();
		DisplayUtil.processPendingAction(0);
	}

	/**
	 * With -2, dropping loadingImage here ends run()'s repaint loop and the loading branch of
	 * paint() before the screen changes.
	 */
	public void setNextScreen(final int screenId) {
		if (screenId == -2) {
			loadingImage = null;
		}
		this.pendingScreen = screenId;
	}

	/**
	 * While busy, the key mapping to 2 asks loading to stop and nothing is queued; while
	 * suspended, any key clears the prompt so the next paint can reach restoreScreen().
	 */
	public void KEYPRESSED(final int keyCode) {
		if (!this.suspended) {
			if (this.busy && KeyEventQueue.toKeyCode(keyCode) == 2) {
				this.interruptRequested = true;
			}
			if (!this.busy) {
				KeyEventQueue.queuePress(keyCode);
			}
		} else {
			this.pressAnyKey = false;
		}
	}

	/**
	 * Only called from paint(), so paintGraphics is set when the black fill runs; it pauses the
	 * fight when not busy and redraws everything before clearing suspended.
	 */
	public synchronized void restoreScreen() {
		if (this.suspended) {
			this.pressAnyKey = false;
			DisplayUtil.pauseAllTimers();
			if (!this.busy)
				GameScreen.pauseFight();
			paintGraphics.setColor(0);
			paintGraphics.fillRect(0, 0, getWidth(), getHeight());
			DisplayUtil.redrawAll();
			this.suspended = false;
		}
	}

	/**
	 * Called for each repaint; the branches are tried in priority order and each returns, so one
	 * paint draws one phase.
	 */
	@Override
	public void paint(Graphics g) {
		// Exposed through getGraphics() for the length of this call only.
		paintGraphics = g;
		try {

			// First paint after setFullScreenMode(): the clip now reports the full-screen size,
			// which only ever widens the stored dimensions, and nothing is drawn this time.
			if (GameCanvasScreen.fullscreenPending) {
				DisplayUtil.screenWidth = Math.max(DisplayUtil.screenWidth, g.getClipWidth());
				DisplayUtil.screenHeight = Math.max(DisplayUtil.screenHeight, g.getClipHeight());
				DisplayUtil.computeLayout();
				setClip(g, 0, 0, DisplayUtil.screenWidth, DisplayUtil.screenHeight);
				GameCanvasScreen.fullscreenPending = false;
				return;
			}

			setClip(g, 0, 0, DisplayUtil.screenWidth, DisplayUtil.screenHeight);
			if (!initialized)
				return;

			if (pressAnyKey && suspended) {
				g.setColor(0);
				g.fillRect(0, 0, getWidth(), getHeight());
				g.setColor(0xFFFFFF);
				// Anchor 33 is HCENTER|BOTTOM, so the text is centred and ends just above the
				// middle of the screen.
				g.drawString("PRESS ANY KEY", DisplayUtil.screenWidth >> 1, DisplayUtil.screenHeight >> 1, 33);
				return;

			} else if (loadingImage != null) {
				if (GameCanvasScreen.needClear) {
					paintGraphics.setColor(0);
					paintGraphics.fillRect(0, 0, getWidth(), getHeight());
				}
				if (pendingProgress) {
					updateProgress();
				}
				// The 140-pixel bar is centred horizontally 13 pixels above the bottom, with the
				// logo 2 pixels above it; the fill is inset 2 pixels and scaled to 136 pixels, so
				// progress 50 fills 68.
				final int barX = (DisplayUtil.screenWidth - 140) / 2;
				final int barY = DisplayUtil.screenHeight - 13;
				final int fillY = barY + 2;
				final int imageY = barY - loadingImage.getHeight() - 2;
				final int fillX = barX + 1 + 1;

				if (!cleared) { //clear entire screen only once
					g.setColor(0);
					g.fillRect(0, 0, getWidth(), getHeight());
					cleared = true;
				}
				g.drawImage(loadingImage, barX, imageY, 0);
				g.drawImage(backImage, DisplayUtil.screenWidth - backImage.getWidth() - 1, DisplayUtil.screenHeight - backImage.getHeight() - 1, 0);
				g.setColor(0xA20400);
				g.drawRect(barX, barY, 139, 5);
				g.setColor(0xf70000);
				g.fillRect(fillX, fillY, 136 * progress / 100, 2);
				// The final setProgressTarget(100) lands here: dropping the image ends run()'s
				// loop and sends later paints to the game branch.
				if (progressTarget == 100) {
					loadingImage = null;
					progressTarget = 0;
				}
				return;
			} else if (isShown()) {
				// A normal frame when nothing needs clearing; after a show, needClear routes one
				// paint to restoreScreen() instead.
				if (!GameCanvasScreen.needClear) {
					if (!this.suspended) {
						if (paintGraphics != null) {
							renderFrame(null);
						}
						if (!this.suspended && isShown()) {
						}
					}
					return;
				}
				GameCanvasScreen.needClear = false;
				restoreScreen();
			}
		} catch (NullPointerException e) {
			// A null reference while painting is printed and the rest of the frame is skipped.
			e.printStackTrace();
			return;
		} finally {
			// Cleared even on early returns, so getGraphics() returns null outside paint().
			paintGraphics = null;
		}
	}

	/**
	 * Runs the loading sequence; each setProgressTarget checks for interrupt. Returns false on
	 * interrupt, when resources fail to open or when a loading step fails.
	 */
	public boolean initialize(boolean isMIDlet) {
		// busy makes key presses act as interrupt requests during loading; only the success path
		// clears it, so every failure return leaves it set.
		this.busy = true;
	    cleared = false;
		// The flag is set before switching to full screen so the resulting paint picks up the new
		// size; the max calls also take any size getWidth() reports right away.
		GameCanvasScreen.fullscreenPending = true;
		setFullScreenMode(true);
		DisplayUtil.screenWidth = Math.max(DisplayUtil.screenWidth, getWidth());
		DisplayUtil.screenHeight = Math.max(DisplayUtil.screenHeight, getHeight());
		DisplayUtil.computeLayout();
		// state 0 goes before loadImages(false), because the thread it starts reads state in
		// run().
		this.state = 0;
		this.initialized = true;
		loadImages(false);
		try {
			if (false) {
				// lets the catch below see the InterruptedException raised by checkInterrupt()
				throw (InterruptedException) null;
			}
			DisplayUtil.initSystem();
			DisplayUtil.loadStep = 0;
			if (!DisplayUtil.openResources())
				return false;
			DisplayUtil.loadBaseData();
			// Each target is the percent the bar should show once the step before it is done, e.g.
			// 11 after the base data, and each call may abort through checkInterrupt().
			setProgressTarget(11);
			DisplayUtil.loadTexts();
			setProgressTarget(25);
			DisplayUtil.loadSprites();
			setProgressTarget(35);
			DisplayUtil.loadFonts();
			setProgressTarget(37);
			DisplayUtil.loadMoveTables();
			DisplayUtil.initAnimations();
			setProgressTarget(39);
			DisplayUtil.loadResourceSlot(30, 0);
			DisplayUtil.loadResourceSlot(29, 1);
			DisplayUtil.loadResourceSlot(8, 2);
			setProgressTarget(44);
			DisplayUtil.loadSounds();
			setProgressTarget(49);
			DisplayUtil.initSound();
			setProgressTarget(51);
			this.spritePool = new SpritePool(10);
			setProgressTarget(55);
			KeyEventQueue.isEnabled();
			setProgressTarget(58);
			DisplayUtil.loadMenus();
			setProgressTarget(61);
			DisplayUtil.initMenus();
			setProgressTarget(65);
			DisplayUtil.loadState();
			setProgressTarget(67);
			DisplayUtil.applySetting(DisplayUtil.getSetting(16));
			setProgressTarget(70);
			DisplayUtil.startGame();
			setProgressTarget(75);
			DisplayUtil.loadBanks(75);
			DisplayUtil.clearScreen();
			// -1 means no choice is stored yet, so first setup is shown instead of the intro.
			if (DisplayUtil.getSelectedChoice() == -1)
				DisplayUtil.showScreen(Screens.FIRST_SETUP);
			else {
				DisplayUtil.returnToPrevious(Screens.INTRO_SCREEN);
			}
			setProgressTarget(100);
		} catch (InterruptedException e) {
			return false;
		} catch (NullPointerException e) {
			e.printStackTrace();
			return false;
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
			return false;
		} catch (OutOfMemoryError e) {
			return false;
		}

		this.busy = false;
		return true;
	}

	/**
	 * Saves the current clip at clipDepth; each push needs a matching popClip() and pushes nest at
	 * most five deep, the size of the arrays.
	 */
	public static void pushClip(final Graphics g) {
		GameCanvasScreen.clipXs[GameCanvasScreen.clipDepth] = g.getClipX();
		GameCanvasScreen.clipYs[GameCanvasScreen.clipDepth] = g.getClipY();
		GameCanvasScreen.clipWidths[GameCanvasScreen.clipDepth] = g.getClipWidth();
		GameCanvasScreen.clipHeights[GameCanvasScreen.clipDepth] = g.getClipHeight();
		++GameCanvasScreen.clipDepth;
	}

	/**
	 * Restores the most recently pushed clip, so it needs a matching pushClip() before it.
	 */
	public static void popClip(final Graphics g) {
		--GameCanvasScreen.clipDepth;
		setClip(g, GameCanvasScreen.clipXs[GameCanvasScreen.clipDepth], GameCanvasScreen.clipYs[GameCanvasScreen.clipDepth],
				GameCanvasScreen.clipWidths[GameCanvasScreen.clipDepth], GameCanvasScreen.clipHeights[GameCanvasScreen.clipDepth]);
	}

	/**
	 * Uses getWidth() and getHeight() rather than w and h, and only ever enlarges the stored size.
	 */
	public void sizeChanged(int w, int h) {
		DisplayUtil.screenWidth = Math.max(DisplayUtil.screenWidth, getWidth());
		DisplayUtil.screenHeight = Math.max(DisplayUtil.screenHeight, getHeight());
		DisplayUtil.computeLayout();
	}

	public Graphics getGraphics() {
		return paintGraphics;
	}

	public static GameCanvasScreen getInstance() {
		return instance;
	}

	/**
	 * Lets checkInterrupt() throw a checked exception it does not declare: T is inferred as
	 * RuntimeException at the call and the cast is erased, so the InterruptedException itself is
	 * thrown. The return type only lets callers write throw.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}

	static {
		Runtime.getRuntime().freeMemory();
		GameCanvasScreen.paintGraphics = null;
		// Room for five nested pushClip() calls.
		GameCanvasScreen.clipXs = new int[5];
		GameCanvasScreen.clipYs = new int[5];
		GameCanvasScreen.clipWidths = new int[5];
		GameCanvasScreen.clipHeights = new int[5];
		GameCanvasScreen.fullscreenPending = false;
		GameCanvasScreen.needClear = false;
	}
}
