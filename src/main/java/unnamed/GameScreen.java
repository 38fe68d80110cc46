/*
 * Runs the fight screen: it builds a two-sided HUD, advances the fight each tick and paints the
 * board with the HUD above it. buildLayout creates the HUD sprites once, and changeState registers
 * the fight item's key handler and resets per-entry state. startGame picks the mode from the
 * current screen and primes the bars. updateGame advances the match or the lesson, then updateHud
 * turns changed vitality, power, star, timer, label and banner values into sizes, positions and
 * dirty flags. paint draws the board below the 32 pixel header and lets paintHud redraw only the
 * dirty pieces. All state is static and shared by these calls.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Only static members are used, so one fight screen exists at a time. Names ending in 0 belong to
 * side 0, drawn mirrored on the right; names ending in 1 belong to side 1, drawn on the left.
 */
public class GameScreen {
  /**
   * Containers made in buildLayout: hudLayer1 holds the left-side pieces and hudLayer0 the
   * mirrored right-side pieces; both are attached to the caller's layer.
   */
  private static int hudLayer0;
  private static int hudLayer1;
  private static int portrait0;
  private static int portrait1;
  /**
   * Timer geometry: the box is as wide as "99" in font 3 and centred, so any two digits fit in the
   * rectangle paintHud clears.
   */
  private static int timerFont;
  private static int timerWidth;
  private static int timerHeight;
  private static int timerX;
  /**
   * Set by resetState so that paint's next frame draws the whole header through drawHeader before
   * falling back to paintHud's partial redraws.
   */
  private static boolean firstFrame;
  private static String timeText = new String();
  private static boolean timeDirty;
  /**
   * Last whole second shown; -1 forces updateHud to rebuild timeText.
   */
  private static int lastSecond;
  /**
   * Screen shake set by startShake; updateHud picks new offsets while it lasts, and paint passes
   * the offsets to the board drawing.
   */
  private static boolean shaking;
  private static int shakeRangeX;
  private static int shakeRangeY;
  private static int shakeStart;
  private static int shakeDuration;
  private static int shakeOffsetX;
  private static int shakeOffsetY;
  /**
   * Set by startGame from the current screen; demo routes keys to the demo handlers and skips the
   * match-over check, and both modes hide the timer.
   */
  private static boolean demoMode;
  private static boolean bonusMode;
  /**
   * Cached values per side. A -1 cache always differs from a real reading, so the next updateHud
   * resizes that bar; the dirty flags tell paintHud which pieces to redraw.
   */
  private static int lastVitality1;
  private static int lastPower1;
  private static boolean vitalityDirty1;
  /**
   * Time the power bar last reached 100 percent, which starts a two second blink; changeState sets
   * it to -10000 so no blink starts.
   */
  private static int powerFullTime1;
  private static boolean powerDirty1;
  private static int lastStarCount1;
  private static boolean starsDirty1;
  /**
   * Highest star count seen on this entry; exceeding it shows a label through placeSlot.
   */
  private static int peakStarCount1;
  private static int lastVitality0;
  private static int lastPower0;
  private static boolean vitalityDirty0;
  private static int powerFullTime0;
  private static boolean powerDirty0;
  private static int lastStarCount0;
  private static boolean starsDirty0;
  private static int peakStarCount0;
  /**
   * Each side's vitality uses three stacked sprites at the same spot: back, lag and bar. The lag
   * sprite keeps the old width until 500 ms after the last change.
   */
  private static int vitalityBar1;
  private static int vitalityChangeTime1;
  private static int powerBar1;
  private static int powerBar0;
  private static int vitalityChangeTime0;
  private static int vitalityLag1;
  private static int powerBack1;
  private static int vitalityBack1;
  private static int vitalityBack0;
  private static int vitalityLag0;
  private static int vitalityBar0;
  private static int powerBack0;
  /**
   * Three label cells: slotLabels are allocated once in buildLayout; slotIds holds a shown label
   * or 0; slotShownTime is -1 until the sweeping frame reaches the label, and slotDuration then
   * counts from that time.
   */
  private static int[] slotLabels = new int[3];
  private static int[] slotStartTime = new int[3];
  private static int[] slotShownTime = new int[3];
  private static int[] slotDuration = new int[3];
  /**
   * Round banner phase, 0 meaning off; stateTime is when the current phase began.
   */
  private static int animPhase;
  private static int stateTime;
  private static int panelX;
  private static int spriteX;
  private static int textBandY;
  private static int textBandHeight;
  /**
   * Round whose banner was last started; -1 makes the first updateHud start a banner.
   */
  private static int shownRound = -1;
  /**
   * Restart deferred by tryRestart because the fight item was still active; releaseGame carries it
   * out.
   */
  private static boolean restartPending;
  /**
   * Whether the fight item's key handler is registered, so changeState and stopTakingKeys register
   * and remove it once each.
   */
  private static boolean takingKeys = false;
  private static int[] slotIds = new int[3];
  /**
   * Handle from allocateGame, 0 when none; paint and updateGame act only when it is positive.
   */
  private static int gameId;

  public GameScreen() {
  }


  public static int itemWidth(int item) {
    return DisplayUtil.getTileWidthOf(item);
  }


  public static int itemHeight(int item) {
    return DisplayUtil.getBoxHeight(item);
  }


  /**
   * Times the shake from now; a new call replaces a running shake's ranges and restarts its clock.
   */
  public static void startShake(int rangeX, int rangeY, int duration) {
    shaking = true;
    shakeRangeX = rangeX;
    shakeRangeY = rangeY;
    shakeStart = DisplayUtil.currentTime();
    shakeDuration = duration;
  }


  /**
   * Shorthand for showDialog with width 8 and lifeTime -1.
   */
  public static void showMessage(int messageId, int x, int y) {
    showDialog(messageId, x, y, 8, -1, false);
  }


  /**
   * The back key and the confirm key both go to pauseFight.
   */
  public static void onBackKey(int itemId) {
    pauseFight();
  }


  /**
   * The order matters: the dialog screen is shown, the dialog opened, laid out, rendered and the
   * canvas repainted, and only then is it run, so it is on screen when runDialog starts.
   */
  public static void showDialog(int messageId, int x, int y, int width, int lifeTime, boolean stackable) {
    DisplayUtil.showScreen(GameState.DIALOG);
    DisplayUtil.openDialog(messageId, DisplayUtil.levelOf(messageId), x, y, width, lifeTime);
    DisplayUtil.layoutDialog();
    DisplayUtil.renderDialog();
    GameCanvasScreen.getInstance().repaint();
    DisplayUtil.runDialog();
  }


  /**
   * Switches to the blank screen and fills the whole canvas black.
   */
  public static void clearScreen() {
    DisplayUtil.showScreen(GameState.BLANK);
    GameCanvasScreen.getInstance().getGraphics().setColor(0);
    GameCanvasScreen.getInstance().getGraphics().fillRect(0, 0, DisplayUtil.screenWidth, DisplayUtil.screenHeight);
  }


  /**
   * Skipped in the busy states. Clears the 32 pixel header band that paint's clip leaves out,
   * draws every HUD piece, then draws the given item.
   */
  public static void drawHeader(int itemId, int x, int y) {
    if (!isBusyState()) {
      Graphics gc = GameCanvasScreen.getInstance().getGraphics();
      gc.setColor(0);
      gc.fillRect(0, 0, DisplayUtil.screenWidth, 32);
      paintHud(gc);
      DisplayUtil.drawBasicItem(itemId, x, y);
    }
  }


  /**
   * Before the final level the message opens as a dialog with its own position, width and
   * duration, and the level intro screen shows it; at the final level the ending starts instead.
   */
  public static void showLevel(int messageId) {
    if (!DisplayUtil.isFinalLevel()) {
      DisplayUtil.openDialog(messageId, DisplayUtil.levelOf(messageId), DisplayUtil.getMessageX(messageId), DisplayUtil.getMessageY(messageId), DisplayUtil.getMessageWidth(messageId), DisplayUtil.getMessageDuration(messageId));
      DisplayUtil.showScreen(GameState.LEVEL_INTRO);
    } else {
      DisplayUtil.showScreen(GameState.ENDING);
      DisplayUtil.startEnding();
      DisplayUtil.processPendingAction(0);
    }
  }


  // Mirrors an element horizontally onto the right half of the screen.
  private static void placeAtRight(int id) {
    // With a screen 176 wide, an item set to x 34 with width 47 moves to 176 - 34 - 47 = 95, and
    // its y is kept. The item must already have its final width and left-side x.
    DisplayUtil.setPosition(id, DisplayUtil.screenWidth - DisplayUtil.getPaddingXOf(id) - DisplayUtil.getItemWidth(id), DisplayUtil.getOffsetXOf(id));
  }


  private static void stopTakingKeys(int itemId) {
    if (takingKeys) {
      // The key handler registered in changeState is taken off exactly once, guarded by the
      // takingKeys flag so repeated calls do not remove it twice.
      KeyEventQueue.unregisterKeyHandler(itemId);
      takingKeys = false;
    }
  }


  /**
   * Removes the item, drops the key handler and ends its update before a restart that tryRestart
   * deferred is run, so the new game starts from a released item.
   */
  public static void releaseGame(int itemId) {
    DisplayUtil.removeCurrentItem(itemId);
    stopTakingKeys(itemId);
    DisplayUtil.endUpdate(itemId);
    if (restartPending) {
      restartPending = false;
      DisplayUtil.resetBattle();
      DisplayUtil.startNewGame();
    }

  }


  /**
   * When the fight item's flag is clear the battle resets and a new game starts now; otherwise
   * restartPending hands this to releaseGame.
   */
  public static void tryRestart() {
    if (!DisplayUtil.hasFlagSet(gameId)) {
      DisplayUtil.resetBattle();
      DisplayUtil.startNewGame();
    } else {
      restartPending = true;
    }
  }


  /**
   * Takes a slot between 18 and 171 and initialises its record with 40; the result is 0 if either
   * step fails.
   */
  public static int allocateGame() {
    gameId = DisplayUtil.allocSlotInRange(18, 171);
    return gameId != 0 && DisplayUtil.initRecord(gameId, 40) ? gameId : 0;
  }


  // The fight's screen left the history and its item was dropped: the next screen's item may take
  // its place in the heap, so its handle no longer names a fight to update or draw.
  public static void dropGame() {
    gameId = 0;
  }


  /**
   * The busy states are an inclusive range of screen ids; drawHeader and paint draw nothing in
   * them.
   */
  public static boolean isBusyState() {
    int state = DisplayUtil.currentScreen();
    return state >= GameState.BUSY_FIRST && state <= GameState.BUSY_LAST;
  }


  /**
   * Demo fights route the key to the lesson's handler, others to the match; both paths return
   * false.
   */
  public static boolean fightKeyPressed(int itemId, int keyCode) {
    if (demoMode) {
      DisplayUtil.demoKeyPressed(keyCode);
      return false;
    } else {
      DisplayUtil.keyPressed(keyCode);
      return false;
    }
  }


  public static boolean fightKeyReleased(int itemId, int keyCode) {
    if (demoMode) {
      DisplayUtil.demoKeyReleased(keyCode);
      return false;
    } else {
      DisplayUtil.keyReleased(keyCode);
      return false;
    }
  }


  public static boolean isDemoMode() {
    return demoMode;
  }


  public static boolean isBonusMode() {
    return bonusMode;
  }


  // The fight item is set up and running (its active bit), as updateGame and paint test it.
  public static boolean isRunning() {
    return gameId > 0 && DisplayUtil.hasFlagSet(gameId);
  }


  // A side has won the match, so the fight no longer updates.
  public static boolean isFinished() {
    return DisplayUtil.isMatchOver();
  }


  // The pause menu's quit turns the practice rules of a training fight off again.
  public static void setEnabled(boolean on) {
    DisplayUtil.setEnabled(on);
  }


  /**
   * Forces a full redraw: -1 caches make updateHud recompute the timer, vitality and power, every
   * dirty flag makes paintHud draw its piece, and firstFrame makes paint draw the header.
   */
  public static void resetState() {
    firstFrame = true;
    lastVitality1 = -1;
    lastPower1 = -1;
    lastVitality0 = -1;
    lastPower0 = -1;
    lastSecond = -1;
    vitalityDirty1 = true;
    powerDirty1 = true;
    starsDirty1 = true;
    vitalityDirty0 = true;
    powerDirty0 = true;
    starsDirty0 = true;
    timeDirty = true;
  }


  public static void redraw() {
    // An unforced repaint that is flushed to the screen.
    paint(false, true);
  }


  /**
   * Hides the label in cell id; paintHud skips cells whose id is 0.
   */
  public static void clearSlot(int id) {
    slotIds[id] = 0;
  }


  /**
   * Called on each screen change with the fight item and the screens it moves between. The key
   * handler follows the current screen, not toScreen.
   */
  public static void changeState(int fightItem, int fromScreen, int toScreen) {
    if (toScreen == GameState.TRAINING) {
      DisplayUtil.setEnabled(false);
      DisplayUtil.processPendingAction(0);
    }
    // A lesson is set up once, as it is entered: not for each next row, nor back from the pause menu.
    if (toScreen == GameState.DEMO && fromScreen != GameState.DEMO && fromScreen != GameState.PAUSED) {
      DisplayUtil.startDemo();
    }

    int screenId = DisplayUtil.currentScreen();
    // Entering any of these states registers the fight item's key handler once; leaving them takes
    // it off through stopTakingKeys.
    boolean takesKeys = screenId == GameState.LOADING || screenId == GameState.TRAINING || screenId == GameState.MATCH || screenId == GameState.CHALLENGE || screenId == GameState.DEMO || screenId == GameState.BONUS;
    if (takesKeys) {
      if (!takingKeys) {
        KeyEventQueue.registerKeyHandler(fightItem);
        takingKeys = true;
      }
    } else {
      stopTakingKeys(fightItem);
    }

    if (screenId == GameState.PAUSED) {}

    // Back from the pause menu outside the busy states: a menu result of 101 ends the fight
    // without scoring; any other result forces a full redraw and sets phase 1. Both paths then
    // call pauseTimer on the world.
    if (fromScreen == GameState.PAUSED && !isBusyState()) {
      if (ItemMenu.getResult() != 101) {
        resetState();
        DisplayUtil.setPhase(1);
      } else {
        endGame(false);
      }

      DisplayUtil.pauseTimer(DisplayUtil.worldId);
    } else if (fromScreen != GameState.OPTIONS && (screenId == GameState.MATCH || screenId == GameState.TRAINING || screenId == GameState.CHALLENGE || screenId == GameState.DEMO || screenId == GameState.BONUS)) {
      animPhase = 0;
      lastSecond = -1;
      shownRound = -1;
      powerFullTime1 = -10000;
      powerFullTime0 = -10000;
      shaking = false;
      shakeOffsetX = 0;
      shakeOffsetY = 0;
      vitalityChangeTime1 = -10000;
      vitalityChangeTime0 = -10000;
      peakStarCount1 = 0;
      peakStarCount0 = 0;
    }

  }


  public static void onConfirmKey(int itemId) {
    pauseFight();
  }


  /**
   * Acts only while the fight item's flag is set, and switches to the pause screen only from the
   * five fight states; the world timer call comes first.
   */
  public static void pauseFight() {
    if (DisplayUtil.hasFlagSet(gameId)) {
      DisplayUtil.resumeTimer(DisplayUtil.worldId);
      int screenId = DisplayUtil.currentScreen();
      if (screenId == GameState.MATCH || screenId == GameState.TRAINING || screenId == GameState.CHALLENGE || screenId == GameState.DEMO || screenId == GameState.BONUS) {
        DisplayUtil.showScreen(GameState.PAUSED);
      }

    }
  }


  /**
   * modeId is 0 for a match, 1 for a demo and 2 for bonus, read from the current screen.
   */
  public static void startGame(int itemId) {
    int modeId = 0;
    if (DisplayUtil.currentScreen() == GameState.DEMO) {
      modeId = 1;
    } else if (DisplayUtil.currentScreen() == GameState.BONUS) {
      modeId = 2;
    }

    boolean isDemo = modeId == 1;
    DisplayUtil.setVar(DisplayUtil.getVarId(4), 0);
    DisplayUtil.setVar(DisplayUtil.getVarId(3), 0);
    DisplayUtil.setVar(DisplayUtil.getVarId(2), 0);
    // Replaces the placeholder portraits from buildLayout with the fighters now on each side.
    DisplayUtil.setImage(portrait1, DisplayUtil.getPortrait(DisplayUtil.fighterOfSide(1)));
    DisplayUtil.setImage(portrait0, DisplayUtil.getPortrait(DisplayUtil.fighterOfSide(0)));
    demoMode = isDemo;
    bonusMode = modeId == 2;
    restartPending = false;
    DisplayUtil.beginUpdate(itemId);
    // The round's banner is not stopped here: shown again after the pause menu, the fight goes on
    // with it, and only its end starts the round (closePrompt). changeState stops it on a new entry.
    lastVitality1 = -1;
    lastPower1 = -1;
    lastStarCount1 = 0;
    lastVitality0 = -1;
    lastPower0 = -1;
    lastStarCount0 = 0;
    // Zero star counts with clean flags mean the stars are first drawn when a side's count changes
    // from 0.
    starsDirty1 = starsDirty0 = false;
    // The loop is bounded by slotLabels.length but clears slotIds; both arrays have length 3.
    for(int i = 0; i < slotLabels.length; ++i) {
      slotIds[i] = 0;
    }

    // updateHud already sizes both vitality bars from the -1 caches; the two extra calls then find
    // the values unchanged and move a lag bar only once 500 ms have passed.
    updateHud();
    updateVitalityBar1();
    updateVitalityBar0();
    DisplayUtil.clearChildren(itemId);
  }


  /**
   * Runs only while the fight item exists and its flag is set. Demo fights advance just their
   * timers and never end here.
   */
  public static void updateGame() {
    if (gameId > 0 && DisplayUtil.hasFlagSet(gameId)) {
      if (demoMode) {
        DisplayUtil.updateTimers();
      } else {
        DisplayUtil.updateMatch();
        // A side has won the match: its result is scored and the results follow.
        if (DisplayUtil.isMatchOver()) {
          endGame(true);
          // endGame has released the board, so the HUD is not updated on this tick.
          return;
        }
      }
      updateHud();
    }
  }


  /**
   * Order: finish the lesson or match, restart now or defer it, release the board, save, queue the
   * results screen and stop running.
   */
  public static void endGame(boolean scored) {
    // A match left during its banner does not take the banner into the next one.
    animPhase = 0;
    if (demoMode) {
      DisplayUtil.finishDemo();
    } else {
      DisplayUtil.finishMatch();
    }
    tryRestart();
    DisplayUtil.releaseBoard();
    DisplayUtil.saveState();
    DisplayUtil.setPendingScreen(GameState.RESULTS);
    DisplayUtil.setRunning(false);
  }


  private static void updateVitalityBar0() {
    int vitality = DisplayUtil.getPosition(0);
    if (lastVitality0 != vitality) {
      // Scale the position to the 47 pixel bar, rounding up.
      int roundUp = DisplayUtil.getPosition(0) * 47 % DisplayUtil.getTrackLength(0) == 0 ? 0 : 1;
      int width = DisplayUtil.getPosition(0) * 47 / DisplayUtil.getTrackLength(0) + roundUp;
      DisplayUtil.setSize(vitalityBar0, width, DisplayUtil.getItemHeight(vitalityBar0));
      // The right-side bar must go back to its left-side origin before placeAtRight, because the
      // mirrored x depends on the new width; otherwise its right end would drift.
      DisplayUtil.setPosition(vitalityBar0, 34, 5);
      placeAtRight(vitalityBar0);
      lastVitality0 = vitality;
      vitalityDirty0 = true;
      vitalityChangeTime0 = DisplayUtil.currentTime();
    } else if (DisplayUtil.currentTime() - vitalityChangeTime0 >= 500) {
      DisplayUtil.setSize(vitalityLag0, DisplayUtil.getItemWidth(vitalityBar0), -1);
      DisplayUtil.setPosition(vitalityLag0, DisplayUtil.getPaddingXOf(vitalityBar0), DisplayUtil.getOffsetXOf(vitalityBar0));
    }

  }


  /**
   * The same scaling as side 0, but the left-side bar grows from a fixed x of 34, so resizing
   * alone keeps it in place.
   */
  private static void updateVitalityBar1() {
    int vitality = DisplayUtil.getPosition(1);
    if (lastVitality1 != vitality) {
      int roundUp = DisplayUtil.getPosition(1) * 47 % DisplayUtil.getTrackLength(1) != 0 ? 1 : 0;
      int width = DisplayUtil.getPosition(1) * 47 / DisplayUtil.getTrackLength(1) + roundUp;
      DisplayUtil.setSize(vitalityBar1, width, -1);
      lastVitality1 = vitality;
      vitalityDirty1 = true;
      vitalityChangeTime1 = DisplayUtil.currentTime();
    } else if (DisplayUtil.currentTime() - vitalityChangeTime1 >= 500) {
      DisplayUtil.setSize(vitalityLag1, DisplayUtil.getItemWidth(vitalityBar1), -1);
    }

  }


  /**
   * Drives the round banner: phase 1 opens a text band over 500 ms, phase 2 waits for the prompt,
   * phase 3 closes the band while the panel and sprite slide in, and phase 4 holds for a second.
   * paintHud draws from the values set here.
   */
  private static void updateAnimation() {
    int elapsed;
    if (animPhase != 0) {
      elapsed = DisplayUtil.currentTime() - stateTime;
      int height = DisplayUtil.getHeight(DisplayUtil.getFont(0));
      int width = DisplayUtil.getScreenWidth();
      // The panel stops centred, 3 pixels right of centre; the sprite stops 7 pixels left of it,
      // starting just off the left edge.
      int panelEndX = DisplayUtil.getScreenWidth() / 2 - DisplayUtil.getImageWidth(917506) / 2 + 3;
      int spriteEndX = panelEndX - 7;
      int spriteStartX = -DisplayUtil.getImageWidth(917505);
      switch (animPhase) {
        case 1:
          if (elapsed > 500) {
            elapsed = 500;
            animPhase = 2;
            stateTime = DisplayUtil.currentTime();
          }

          // The text band opens from its middle line at y 63: after 250 ms with height 16, textBandY
          // is 63 - 8*250/500 = 59 and textBandHeight is 8.
          textBandY = 63 - height / 2 * elapsed / 500;
          textBandHeight = height * elapsed / 500;
          panelX = width;
          spriteX = spriteStartX;
          break;
        case 2:
          // The open band holds until the prompt state reaches 3.
          if (DisplayUtil.getPromptState() == 3) {
            animPhase = 3;
            stateTime = DisplayUtil.currentTime();
          }
          break;
        case 3:
          if (elapsed > 500) {
            animPhase = 4;
            stateTime = DisplayUtil.currentTime();
            elapsed = 500;
          }

          // The panel slides in from the right edge to panelEndX over 500 ms while the sprite moves from
          // off-screen to spriteEndX.
          panelX = width - (width - panelEndX) * elapsed / 500;
          spriteX = spriteStartX + (spriteEndX - spriteStartX) * elapsed / 500;
          // The earlier clamp only runs when the phase changes, so this one caps elapsed for the
          // band closing below.
          if (elapsed > 500) {
            elapsed = 500;
          }

          // Closing from the same middle line: with height 16 at 250 ms, y is 63 - 8 + 4 = 59 and
          // the height is 8; at 500 ms the band is at 63 with height 0.
          textBandY = 63 - height / 2 + height / 2 * elapsed / 500;
          textBandHeight = height - height * elapsed / 500;
          break;
        case 4:
          // After the 1000 ms hold the banner stops and closePrompt is called.
          if (elapsed > 1000) {
            animPhase = 0;
            stateTime = DisplayUtil.currentTime();
            DisplayUtil.closePrompt();
          }
          break;
          default:
      }
    }

  }


  private static void updateHud() {
    int secs;
    int count;
    int power;

    // Demo and bonus fights have no timer, so timeText and timeDirty are left as they are.
    if (!demoMode && !bonusMode) {
      secs = DisplayUtil.getRoundTimeLeft() / 1000;
      if (lastSecond != secs) {
        // Two digit seconds display, tens first.
        char onesDigit = (char)((secs % 10 & 15) + 48);
        char tensDigit = (char)((secs / 10 % 10 & 15) + 48);
        timeText = "";
        timeText = timeText + tensDigit;
        timeText = timeText + onesDigit;
        lastSecond = secs;
        timeDirty = true;
      }
    }

    updateVitalityBar0();
    power = DisplayUtil.getPower(0);
    int percent;
    if (lastPower0 != power) {
      // For example, power 45 of 60 gives 75 percent and a bar of 34 * 75 / 100 = 25 pixels. Each
      // change that reads 100 percent or more restarts the blink clock.
      percent = DisplayUtil.getPower(0) * 100 / DisplayUtil.maxHealthOf(0);
      if (percent >= 100) {
        powerFullTime0 = DisplayUtil.currentTime();
      }

      count = 34 * percent / 100;
      DisplayUtil.setSize(powerBar0, count, DisplayUtil.getItemHeight(powerBar0));
      // Like vitality, the right-side power bar returns to its left-side origin and is mirrored
      // after each resize.
      DisplayUtil.setPosition(powerBar0, 34, 18);
      placeAtRight(powerBar0);
      lastPower0 = power;
      powerDirty0 = true;
    }

    count = DisplayUtil.getStarCount(0);
    // Once set the flag stays set here; only startGame clears it, so the stars are redrawn on
    // every later frame.
    if (starsDirty0 || count != lastStarCount0) {
      starsDirty0 = true;
    }

    lastStarCount0 = count;
    updateVitalityBar1();
    percent = DisplayUtil.getPower(1);
    if (lastPower1 != percent) {
      int barPercent = DisplayUtil.getPower(1) * 100 / DisplayUtil.maxHealthOf(1);
      if (barPercent >= 100) {
        powerFullTime1 = DisplayUtil.currentTime();
      }

      count = 34 * barPercent / 100;
      DisplayUtil.setSize(powerBar1, count, DisplayUtil.getItemHeight(powerBar1));
      lastPower1 = percent;
      powerDirty1 = true;
    }

    count = DisplayUtil.getStarCount(1);
    if (starsDirty1 || count != lastStarCount1) {
      starsDirty1 = true;
    }

    lastStarCount1 = count;

    // A label expires once it has been on screen longer than its duration; one shown at 10000 with
    // 2000 ms is cleared after 12000. Labels not yet reached by the frame (-1) never expire.
    for(int i = 0; i < slotIds.length; ++i) {
      if (slotIds[i] != 0 && slotDuration[i] > 0 && slotShownTime[i] > 0) {
        count = DisplayUtil.currentTime() - slotShownTime[i];
        if (count > slotDuration[i]) {
          slotIds[i] = 0;
        }
      }
    }

    updateAnimation();
    if (shaking) {
      if (DisplayUtil.currentTime() - shakeStart <= shakeDuration) {
        // New offsets are picked only on frames where paint also draws the board.
        if (!DisplayUtil.isRunning(DisplayUtil.worldId)) {
          // nextInt may be negative, so shakeOffsetX spans both directions while shakeOffsetY is kept
          // positive. A zero range or max throws ArithmeticException.
          shakeOffsetX = DisplayUtil.random.nextInt() % shakeRangeX;
          shakeOffsetY = Math.abs(DisplayUtil.random.nextInt() % shakeRangeY);
        }
      } else {
        // A finished shake resets its offsets so the board returns to its place.
        shaking = false;
        shakeOffsetX = 0;
        shakeOffsetY = 0;
        shakeRangeX = 0;
        shakeRangeY = 0;
      }
    }
    // Demo fights never show the banner. A new round writes round + 1 into string 394, so round 0
    // reads 1, and restarts the banner from phase 1.
    if (shownRound != DisplayUtil.getRound() && !demoMode) {
      shownRound = DisplayUtil.getRound();
      DisplayUtil.getRound();
      DisplayUtil.replaceSubstringWithInt(102, 394, 103, shownRound + 1);
      stateTime = DisplayUtil.currentTime();
      animPhase = 1;
      updateAnimation();
    }
  }


  /**
   * Builds the HUD once. Each side has a frame of tiled pieces, a portrait, three stacked vitality
   * sprites 47 wide at 34,5 and a power back and bar 34 wide at 34,18, matching the widths
   * updateHud scales to. The result is what allChildrenVisible returned for the caller's layer
   * before the HUD is attached.
   */
  public static boolean buildLayout(int layer) {
    demoMode = false;
    hudLayer1 = DisplayUtil.createLayer(40);
    DisplayUtil.allChildrenVisible(hudLayer1);
    hudLayer0 = DisplayUtil.createLayer(40);
    DisplayUtil.allChildrenVisible(hudLayer0);
    boolean changed = DisplayUtil.allChildrenVisible(layer);

    // Both portraits start with the same image; startGame sets each side's fighter.
    portrait1 = DisplayUtil.allocPairEntry(DisplayUtil.getPortrait(0), 0);
    DisplayUtil.setPosition(portrait1, 0, 0);
    DisplayUtil.addChild(hudLayer1, portrait1);

    // Left-side HUD pieces go to hudLayer1 as drawn; the matching right-side set in hudLayer0 is
    // mirrored with placeAtRight after each position is set.
    int piece = DisplayUtil.createTiledSprite(65540, 0, 30, -1);
    DisplayUtil.setPosition(piece, 0, 0);
    DisplayUtil.addChild(hudLayer1, piece);
    piece = DisplayUtil.createTiledSprite(65536, 0, 30, -1);
    DisplayUtil.setPosition(piece, 0, 30);
    DisplayUtil.addChild(hudLayer1, piece);
    piece = DisplayUtil.createTiledSprite(65539, 0, -1, 28);
    DisplayUtil.setPosition(piece, 30, 2);
    DisplayUtil.addChild(hudLayer1, piece);
    piece = DisplayUtil.allocPairEntry(65538, 0);
    DisplayUtil.setPosition(piece, 30, 0);
    DisplayUtil.addChild(hudLayer1, piece);
    piece = DisplayUtil.allocPairEntry(65537, 0);
    DisplayUtil.setPosition(piece, 30, 30);
    DisplayUtil.addChild(hudLayer1, piece);
    portrait0 = DisplayUtil.allocPairEntry(DisplayUtil.getPortrait(0), 1);
    DisplayUtil.setPosition(portrait0, 0, 0);
    placeAtRight(portrait0);
    DisplayUtil.addChild(hudLayer0, portrait0);
    piece = DisplayUtil.createTiledSprite(65540, 1, 30, -1);
    DisplayUtil.setPosition(piece, 0, 0);
    placeAtRight(piece);
    DisplayUtil.addChild(hudLayer0, piece);
    piece = DisplayUtil.createTiledSprite(65536, 1, 30, -1);
    DisplayUtil.setPosition(piece, 0, 30);
    placeAtRight(piece);
    DisplayUtil.addChild(hudLayer0, piece);
    piece = DisplayUtil.createTiledSprite(65539, 1, -1, 28);
    DisplayUtil.setPosition(piece, 30, 2);
    placeAtRight(piece);
    DisplayUtil.addChild(hudLayer0, piece);
    piece = DisplayUtil.allocPairEntry(65538, 1);
    DisplayUtil.setPosition(piece, 30, 0);
    placeAtRight(piece);
    DisplayUtil.addChild(hudLayer0, piece);
    piece = DisplayUtil.allocPairEntry(65537, 1);
    DisplayUtil.setPosition(piece, 30, 30);
    placeAtRight(piece);
    DisplayUtil.addChild(hudLayer0, piece);
    piece = DisplayUtil.createTiledSprite(65540, 0, 46, -1);
    DisplayUtil.setPosition(piece, 33, 3);
    DisplayUtil.addChild(hudLayer1, piece);
    piece = DisplayUtil.createTiledSprite(65536, 0, 46, -1);
    DisplayUtil.setPosition(piece, 33, 11);
    DisplayUtil.addChild(hudLayer1, piece);
    // The order back, lag, bar makes the bar draw on top, so the lag shows only where it is longer
    // than the bar.
    vitalityBack1 = DisplayUtil.createTiledSprite(65542, 0, 47, -1);
    DisplayUtil.setPosition(vitalityBack1, 34, 5);
    DisplayUtil.addChild(hudLayer1, vitalityBack1);
    vitalityLag1 = DisplayUtil.createTiledSprite(65541, 0, 47, -1);
    DisplayUtil.setPosition(vitalityLag1, 34, 5);
    DisplayUtil.addChild(hudLayer1, vitalityLag1);
    vitalityBar1 = DisplayUtil.createTiledSprite(65543, 0, 47, -1);
    DisplayUtil.setPosition(vitalityBar1, 34, 5);
    DisplayUtil.addChild(hudLayer1, vitalityBar1);
    piece = DisplayUtil.allocPairEntry(65544, 0);
    DisplayUtil.setPosition(piece, 79, 3);
    DisplayUtil.addChild(hudLayer1, piece);
    piece = DisplayUtil.createTiledSprite(65540, 1, 46, -1);
    DisplayUtil.setPosition(piece, 33, 3);
    placeAtRight(piece);
    DisplayUtil.addChild(hudLayer0, piece);
    piece = DisplayUtil.createTiledSprite(65536, 1, 46, -1);
    DisplayUtil.setPosition(piece, 33, 11);
    placeAtRight(piece);
    DisplayUtil.addChild(hudLayer0, piece);
    vitalityBack0 = DisplayUtil.createTiledSprite(65542, 1, 47, -1);
    DisplayUtil.setPosition(vitalityBack0, 34, 5);
    placeAtRight(vitalityBack0);
    DisplayUtil.addChild(hudLayer0, vitalityBack0);
    vitalityLag0 = DisplayUtil.createTiledSprite(65541, 1, 47, -1);
    DisplayUtil.setPosition(vitalityLag0, 34, 5);
    placeAtRight(vitalityLag0);
    DisplayUtil.addChild(hudLayer0, vitalityLag0);
    vitalityBar0 = DisplayUtil.createTiledSprite(65543, 1, 47, -1);
    DisplayUtil.setPosition(vitalityBar0, 34, 5);
    placeAtRight(vitalityBar0);
    DisplayUtil.addChild(hudLayer0, vitalityBar0);
    piece = DisplayUtil.allocPairEntry(65544, 1);
    DisplayUtil.setPosition(piece, 79, 3);
    placeAtRight(piece);
    DisplayUtil.addChild(hudLayer0, piece);
    piece = DisplayUtil.createTiledSprite(65540, 0, 34, -1);
    DisplayUtil.setPosition(piece, 33, 16);
    DisplayUtil.addChild(hudLayer1, piece);
    piece = DisplayUtil.createTiledSprite(65536, 0, 34, -1);
    DisplayUtil.setPosition(piece, 33, 21);
    DisplayUtil.addChild(hudLayer1, piece);
    powerBack1 = DisplayUtil.createTiledSprite(65545, 0, 34, -1);
    DisplayUtil.setPosition(powerBack1, 34, 18);
    DisplayUtil.addChild(hudLayer1, powerBack1);
    powerBar1 = DisplayUtil.createTiledSprite(65546, 0, 34, -1);
    DisplayUtil.setPosition(powerBar1, 34, 18);
    DisplayUtil.addChild(hudLayer1, powerBar1);
    piece = DisplayUtil.allocPairEntry(65547, 0);
    DisplayUtil.setPosition(piece, 67, 16);
    DisplayUtil.addChild(hudLayer1, piece);
    piece = DisplayUtil.createTiledSprite(65540, 1, 34, -1);
    DisplayUtil.setPosition(piece, 33, 16);
    placeAtRight(piece);
    DisplayUtil.addChild(hudLayer0, piece);
    piece = DisplayUtil.createTiledSprite(65536, 1, 34, -1);
    DisplayUtil.setPosition(piece, 33, 21);
    placeAtRight(piece);
    DisplayUtil.addChild(hudLayer0, piece);
    powerBack0 = DisplayUtil.createTiledSprite(65545, 1, 34, -1);
    DisplayUtil.setPosition(powerBack0, 34, 18);
    placeAtRight(powerBack0);
    DisplayUtil.addChild(hudLayer0, powerBack0);
    powerBar0 = DisplayUtil.createTiledSprite(65546, 1, 34, -1);
    DisplayUtil.setPosition(powerBar0, 34, 18);
    placeAtRight(powerBar0);
    DisplayUtil.addChild(hudLayer0, powerBar0);
    piece = DisplayUtil.allocPairEntry(65547, 1);
    DisplayUtil.setPosition(piece, 67, 16);
    placeAtRight(piece);
    DisplayUtil.addChild(hudLayer0, piece);

    // The timer font and box are measured here for paintHud.
    timerFont = DisplayUtil.getFont(3);
    timerWidth = DisplayUtil.stringWidth(timerFont, "99");
    timerHeight = DisplayUtil.getHeight(timerFont);
    timerX = DisplayUtil.screenWidth / 2 - timerWidth / 2;
    // The three label sprites are created once; placeSlot only changes their text and position.
    for(int i = 0; i < slotLabels.length; ++i) {
      slotLabels[i] = DisplayUtil.allocLabel(33, DisplayUtil.getFont(0));
    }

    // The caller's layer is emptied, then holds just the two HUD layers.
    DisplayUtil.setEntryCount(layer, 0);
    DisplayUtil.addChild(layer, hudLayer1);
    DisplayUtil.addChild(layer, hudLayer0);
    return changed;
  }


  /**
   * Shows textId in cell cellIndex: alignment 0 puts it layoutValues pixels from the left, 1
   * mirrors that from the right and 2 centres it, so a label 60 wide on a screen 176 wide lands at
   * x 58. Its y is centred on columnStarts, 32 pixels down past the header.
   */
  public static void placeSlot(int textId, int cellIndex) {
    slotIds[cellIndex] = slotLabels[cellIndex];
    DisplayUtil.setText(slotIds[cellIndex], textId);
    int x = 0;
    switch (DisplayUtil.columnAlign[cellIndex]) {
      case 0:
        x = DisplayUtil.layoutValues[cellIndex];
        break;
      case 1:
        x = DisplayUtil.screenWidth - DisplayUtil.layoutValues[cellIndex] - DisplayUtil.getItemWidth(slotIds[cellIndex]);
        break;
      case 2:
        x = DisplayUtil.screenWidth / 2 - DisplayUtil.getItemWidth(slotIds[cellIndex]) / 2;
    }

    DisplayUtil.setPosition(slotIds[cellIndex], x, DisplayUtil.columnStarts[cellIndex] - DisplayUtil.getItemHeight(slotIds[cellIndex]) / 2 + 32);
    // -1 keeps the label hidden until paintHud's sweeping frame reaches it; the 2000 ms then count
    // from that moment.
    slotShownTime[cellIndex] = -1;
    slotStartTime[cellIndex] = DisplayUtil.currentTime();
    slotDuration[cellIndex] = 2000;
  }


  /**
   * Draws only what the dirty flags name, over the previous frame, so each piece repaints its own
   * background first.
   */
  private static void paintHud(Graphics gc) {
    int secs;
    int shift;
    int baseRight;
    int startX;
    if (!demoMode && !bonusMode) {
      if (timeDirty && DisplayUtil.getTimerMode() != 0) {
        // While the world runs the flag stays set, so the digits are drawn again next frame.
        if (!DisplayUtil.isRunning(DisplayUtil.worldId)) {
          timeDirty = false;
        }

        gc.setColor(0);
        gc.fillRect(timerX, 16, timerWidth, timerHeight);
        DisplayUtil.drawString(timerFont, timeText, 0, 2, timerX, 16);
      }
    }

    if (vitalityDirty0) {
      DisplayUtil.drawItem(vitalityBack0, 0, 0);
      DisplayUtil.drawItem(vitalityLag0, 0, 0);
      DisplayUtil.drawItem(vitalityBar0, 0, 0);
      // The vitality stays dirty until the lag sprite has caught up with the bar.
      if (DisplayUtil.getItemWidth(vitalityLag0) == DisplayUtil.getItemWidth(vitalityBar0)) {
        vitalityDirty0 = false;
      }
    }

    if (powerDirty0) {
      secs = 1;
      shift = DisplayUtil.currentTime() - powerFullTime0;
      // Blink the full bar for two seconds.
      if (shift < 2000) {
        // Within the two seconds the bar alternates every 200 ms: at 250 ms, 250 % 400 is 250, so
        // a white block replaces it; at 100 ms the bar is drawn.
        secs = shift % 400 >= 200 ? 0 : 1;
      } else {
        powerDirty0 = false;
      }

      DisplayUtil.drawItem(powerBack0, 0, 0);
      if (secs == 0) {
        gc.setColor(16777215);
        gc.fillRect(DisplayUtil.getPaddingXOf(powerBar0), DisplayUtil.getOffsetXOf(powerBar0), DisplayUtil.getItemWidth(powerBar0), DisplayUtil.getItemHeight(powerBar0));
      } else {
        DisplayUtil.drawItem(powerBar0, 0, 0);
      }
    }

    if (starsDirty0) {
      secs = 0;
      shift = DisplayUtil.getStarCount(0);
      baseRight = DisplayUtil.getImageWidth(65548);
      // Side 0's stars run leftward from 35 pixels inside the right edge, each image plus 2 pixels
      // apart; side 1's run rightward from x 35.
      startX = DisplayUtil.screenWidth - 35 - baseRight;
      int spacing = baseRight + 2;

      while(secs < shift) {
        ++secs;
        DisplayUtil.drawImage(gc, 65548, startX, 25, 0);
        startX -= spacing;
      }

      if (shift > peakStarCount0) {
        peakStarCount0 = shift;
        // A new highest star count shows label 112 in cell 0, and side 1's uses 111 in the same
        // cell, so the later one replaces the earlier.
        placeSlot(112, 0);
      }
    }

    if (vitalityDirty1) {
      DisplayUtil.drawItem(vitalityBack1, 0, 0);
      DisplayUtil.drawItem(vitalityLag1, 0, 0);
      DisplayUtil.drawItem(vitalityBar1, 0, 0);
      if (DisplayUtil.getItemWidth(vitalityLag1) == DisplayUtil.getItemWidth(vitalityBar1)) {
        vitalityDirty1 = false;
      }
    }

    if (powerDirty1) {
      secs = DisplayUtil.currentTime() - powerFullTime1;
      shift = 1;
      if (secs < 2000) {
        // The same 200 ms blink as side 0, with the meanings of the two locals swapped.
        shift = secs % 400 < 200 ? 1 : 0;
      } else {
        powerDirty1 = false;
      }

      DisplayUtil.drawItem(powerBack1, 0, 0);
      if (shift == 0) {
        gc.setColor(16777215);
        gc.fillRect(DisplayUtil.getPaddingXOf(powerBar1), DisplayUtil.getOffsetXOf(powerBar1), DisplayUtil.getItemWidth(powerBar1), DisplayUtil.getItemHeight(powerBar1));
      } else {
        DisplayUtil.drawItem(powerBar1, 0, 0);
      }
    }

    baseRight = DisplayUtil.getScreenWidth();
    int now = DisplayUtil.currentTime();
    int frameWidth = DisplayUtil.getImageWidth(917507);

    // Each shown label gets a frame image sweeping across at 300 pixels a second, just below the
    // label.
    for(int i = 0; i < slotIds.length; ++i) {
      int id = slotIds[i];
      if (id != 0) {
        int elapsed = now - slotStartTime[i];
        int y = DisplayUtil.getOffsetXOf(id) + DisplayUtil.getItemHeight(id) + 3;
        int x;
        switch (DisplayUtil.columnAlign[i]) {
          case 0:
            // Alignment 0 sweeps leftward from the right edge: after 500 ms x is the screen width
            // minus 150. The label shows once the frame reaches its right edge.
            x = baseRight - elapsed * 300 / 1000;
            if (x + frameWidth >= 0) {
              DisplayUtil.drawImage(gc, 917507, x, y, 0);
            }

            if (slotShownTime[i] < 0 && x <= DisplayUtil.getPaddingXOf(id) + DisplayUtil.getItemWidth(id)) {
              slotShownTime[i] = now;
            }
            break;
          case 1:
          case 2:
            // Other alignments sweep rightward from just off the left edge; the label shows once
            // the frame's right edge reaches its left edge.
            x = -frameWidth + elapsed * 300 / 1000;
            if (x <= baseRight) {
              DisplayUtil.drawImage(gc, 917507, x, y, 0);
            }

            if (slotShownTime[i] < 0 && x + frameWidth >= DisplayUtil.getPaddingXOf(id)) {
              slotShownTime[i] = now;
            }
        }

        if (slotShownTime[i] >= 0) {
          DisplayUtil.drawItem(id, 0, 0);
        }
      }
    }

    // The banner text is clipped to the band updateAnimation sizes, then the panel is drawn above
    // the line at y 63 and the sprite below it.
    if (animPhase != 0) {
      GameCanvasScreen.pushClip(gc);
      GameCanvasScreen.setClip(gc, 0, textBandY, DisplayUtil.getScreenWidth(), textBandHeight);
      secs = DisplayUtil.getFont(0);
      shift = DisplayUtil.getScreenWidth() / 2 - DisplayUtil.stringWidth(secs, DisplayUtil.stringAt(394)) / 2;
      DisplayUtil.drawString(secs, DisplayUtil.stringAt(394), shift, 63 - DisplayUtil.getHeight(secs) / 2);
      GameCanvasScreen.popClip(gc);
      DisplayUtil.drawImage(gc, 917506, panelX, 63 - DisplayUtil.getImageHeight(917506), 0);
      DisplayUtil.drawImage(gc, 917505, spriteX, 63, 0);
    }

    if (starsDirty1) {
      secs = 0;
      shift = 35;
      baseRight = DisplayUtil.getStarCount(1);
      startX = DisplayUtil.getImageWidth(65548) + 2;

      while(secs < baseRight) {
        ++secs;
        DisplayUtil.drawImage(gc, 65548, shift, 25, 0);
        shift += startX;
      }

      if (baseRight > peakStarCount1) {
        peakStarCount1 = baseRight;
        placeSlot(111, 0);
      }

    }
  }


  /**
   * Draws only with a positive handle outside the busy states, and with the fight item's flag set
   * unless forced. Forcing also resets the caches so every piece is drawn, and draws even while
   * the world runs.
   */
  public static void paint(boolean force, boolean commit) {
    if (gameId > 0 && !isBusyState() && (DisplayUtil.hasFlagSet(gameId) || force)) {
      if (force) {
        resetState();
      }

      if (!DisplayUtil.isRunning(DisplayUtil.worldId) || force) {
        Graphics gc = GameCanvasScreen.getInstance().getGraphics();
        GameCanvasScreen.pushClip(gc);
        // The board is clipped below the 32 pixel header so the shake offsets cannot move it over
        // the HUD.
        GameCanvasScreen.setClip(gc, 0, 32, DisplayUtil.screenWidth, DisplayUtil.screenHeight - 32);
        if (!demoMode) {
          DisplayUtil.drawBoard(gc, shakeOffsetX, shakeOffsetY);
        } else {
          DisplayUtil.drawDemoBoard(gc, shakeOffsetX, shakeOffsetY);
          // made for this build: the lesson's key HUD over the board
          DisplayUtil.drawItem(DisplayUtil.lessonHud, 0, 0);
        }

        GameCanvasScreen.popClip(gc);
        if (firstFrame) {
          firstFrame = false;
          // If the fight item's flag is clear the header is drawn inside a begin/end update pair;
          // otherwise it is drawn directly.
          if (!DisplayUtil.hasFlagSet(gameId)) {
            DisplayUtil.beginUpdate(gameId);
            drawHeader(gameId, 0, 0);
            DisplayUtil.endUpdate(gameId);
          } else {
            drawHeader(gameId, 0, 0);
          }
        } else {
          paintHud(gc);
        }
      }

      // Callers that paint several layers can pass false and flush once at the end.
      if (commit) {
        DisplayUtil.flushGraphics();
      }

    }
  }
}
