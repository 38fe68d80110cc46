package unnamed;

import javax.microedition.lcdui.Graphics;

public class GameScreen {
  private static int hudLayer;
  private static int menuLayer;
  private static int statusImage;
  private static int boardImage;
  private static int timerFont;
  private static int timerWidth;
  private static int timerHeight;
  private static int timerX;
  private static boolean firstFrame;
  private static String timeText = new String();
  private static boolean timeDirty;
  private static int lastSecond;
  private static boolean shaking;
  private static int shakeRange;
  private static int shakeMax;
  private static int shakeStart;
  private static int shakeDuration;
  private static int randX;
  private static int shakeOffset;
  private static boolean demoMode;
  private static boolean bonusMode;
  private static int lastPos1;
  private static int lastBar1Value;
  private static boolean bar1Pulse;
  private static int fullTime1;
  private static boolean bar1Flash;
  private static int lastCount1;
  private static boolean count1Dirty;
  private static int peakCount1;
  private static int lastPos0;
  private static int lastBarValue0;
  private static boolean bar0Pulse;
  private static int fullTime0;
  private static boolean bar0Dirty;
  private static int lastCount0;
  private static boolean count0Dirty;
  private static int peakCount0;
  private static int bar1Icon;
  private static int changeTime1;
  private static int bar1Image;
  private static int bar0Image;
  private static int bar0Time;
  private static int bar0StartImage;
  private static int hpIconImage;
  private static int bar0EndImage;
  private static int bar0Frame;
  private static int pendingImage;
  private static int bar0Marker;
  private static int bar0Flash;
  private static int[] cellIds = new int[3];
  private static int[] cellStartTime = new int[3];
  private static int[] slotShownTime = new int[3];
  private static int[] slotDuration = new int[3];
  private static int animPhase;
  private static int stateTime;
  private static int panelX;
  private static int spriteY;
  private static int panelY;
  private static int panelWidth;
  private static int selectedCell = -1;
  private static boolean resumeNeeded;
  private static boolean takingKeys = false;
  private static int[] slotIds = new int[3];
  private static int gameId;

  public GameScreen() {
  }


  public static int itemWidth(int item) {
    return DisplayUtil.getTileWidthOf(item);
  }


  public static int itemHeight(int item) {
    return DisplayUtil.getBoxHeight(item);
  }


  public static void startShake(int rangeX, int rangeY, int duration) {
    shaking = true;
    shakeRange = rangeX;
    shakeMax = rangeY;
    shakeStart = DisplayUtil.currentTime();
    shakeDuration = duration;
  }


  public static void showMessage(int messageId, int x, int y) {
    showDialog(messageId, x, y, 8, -1, false);
  }


  public static void onResume(int itemId) {
    resumeGame();
  }


  public static void showDialog(int messageId, int x, int y, int width, int lifeTime, boolean stackable) {
    DisplayUtil.showScreen(GameState.DIALOG);
    DisplayUtil.openDialog(messageId, DisplayUtil.levelOf(messageId), x, y, width, lifeTime);
    DisplayUtil.layoutDialog();
    DisplayUtil.renderDialog();
    GameCanvasScreen.getInstance().repaint();
    DisplayUtil.runDialog();
  }


  public static void clearScreen() {
    DisplayUtil.showScreen(GameState.BLANK);
    GameCanvasScreen.getInstance().getGraphics().setColor(0);
    GameCanvasScreen.getInstance().getGraphics().fillRect(0, 0, DisplayUtil.screenWidth, DisplayUtil.screenHeight);
  }


  public static void drawHeader(int itemId, int x, int y) {
    if (!isBusyState()) {
      Graphics gc = GameCanvasScreen.getInstance().getGraphics();
      gc.setColor(0);
      gc.fillRect(0, 0, DisplayUtil.screenWidth, 32);
      paintHud(gc);
      DisplayUtil.drawBasicItem(itemId, x, y);
    }
  }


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
    // Reflects x about the screen centre using the current width, so the element must already have
    // its final size and left-side x before this call.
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


  public static void endFrame(int itemId) {
    DisplayUtil.removeCurrentItem(itemId);
    stopTakingKeys(itemId);
    DisplayUtil.endUpdate(itemId);
    // A restart that was deferred by tryRestart while the game was running runs here, after the
    // frame's update has ended.
    if (resumeNeeded) {
      resumeNeeded = false;
      DisplayUtil.resetBattle();
      DisplayUtil.startNewGame();
    }

  }


  public static void tryRestart() {
    if (!DisplayUtil.hasFlagSet(gameId)) {
      DisplayUtil.resetBattle();
      DisplayUtil.startNewGame();
    } else {
      resumeNeeded = true;
    }
  }


  public static int findGameId() {
    gameId = DisplayUtil.allocSlotInRange(18, 171);
    // Returns 0 both when no object is found and when the object is not of type 40, so callers
    // test gameId > 0 rather than checking the type.
    return gameId != 0 && DisplayUtil.initRecord(gameId, 40) ? gameId : 0;
  }


  // The fight's screen left the history and its item was dropped: the next screen's item may take
  // its place in the heap, so its handle no longer names a fight to update or draw.
  public static void dropGame() {
    gameId = 0;
  }


  public static boolean isBusyState() {
    int state = DisplayUtil.currentScreen();
    // Busy states form a contiguous range, and any new busy state has to fall between BUSY_FIRST
    // and BUSY_LAST.
    return state >= GameState.BUSY_FIRST && state <= GameState.BUSY_LAST;
  }


  public static boolean onKeyPrimary(int itemId, int keyCode) {
    if (demoMode) {
      DisplayUtil.demoKeyPressed(keyCode);
      return false;
    } else {
      DisplayUtil.keyPressed(keyCode);
      return false;
    }
  }


  public static boolean onKeySecondary(int itemId, int keyCode) {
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


  public static void resetState() {
    firstFrame = true;
    lastPos1 = -1;
    lastBar1Value = -1;
    lastPos0 = -1;
    lastBarValue0 = -1;
    lastSecond = -1;
    bar1Pulse = true;
    bar1Flash = true;
    count1Dirty = true;
    bar0Pulse = true;
    bar0Dirty = true;
    count0Dirty = true;
    timeDirty = true;
  }


  public static void redraw() {
    paint(false, true);
  }


  public static void clearSlot(int id) {
    slotIds[id] = 0;
  }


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

    // Returning from the pause screen either resumes with a full HUD redraw or ends the game when
    // the menu result is 101.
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
      selectedCell = -1;
      // The -10000 timestamps put the last full and change times far in the past, so no bar blinks
      // or lags on the first frames.
      fullTime1 = -10000;
      fullTime0 = -10000;
      shaking = false;
      randX = 0;
      shakeOffset = 0;
      changeTime1 = -10000;
      bar0Time = -10000;
      peakCount1 = 0;
      peakCount0 = 0;
    }

  }


  public static void onFocus(int itemId) {
    resumeGame();
  }


  public static void resumeGame() {
    if (DisplayUtil.hasFlagSet(gameId)) {
      DisplayUtil.resumeTimer(DisplayUtil.worldId);
      int screenId = DisplayUtil.currentScreen();
      if (screenId == GameState.MATCH || screenId == GameState.TRAINING || screenId == GameState.CHALLENGE || screenId == GameState.DEMO || screenId == GameState.BONUS) {
        DisplayUtil.showScreen(GameState.PAUSED);
      }

    }
  }


  public static void startGame(int itemId) {
    int modeId = 0;
    if (DisplayUtil.currentScreen() == GameState.DEMO) {
      modeId = 1;
    } else if (DisplayUtil.currentScreen() == GameState.BONUS) {
      modeId = 2;
    }

    boolean isDemo = modeId == 1;
    // The three engine variables are zeroed before the portraits and mode flags are set for the
    // new round.
    DisplayUtil.setVar(DisplayUtil.getVarId(4), 0);
    DisplayUtil.setVar(DisplayUtil.getVarId(3), 0);
    DisplayUtil.setVar(DisplayUtil.getVarId(2), 0);
    DisplayUtil.setImage(boardImage, DisplayUtil.getPortrait(DisplayUtil.fighterOfSide(1)));
    DisplayUtil.setImage(statusImage, DisplayUtil.getPortrait(DisplayUtil.fighterOfSide(0)));
    demoMode = isDemo;
    bonusMode = modeId == 2;
    resumeNeeded = false;
    DisplayUtil.beginUpdate(itemId);
    // The round's banner is not stopped here: shown again after the pause menu, the fight goes on
    // with it, and only its end starts the round (closePrompt). changeState stops it on a new entry.
    lastPos1 = -1;
    lastBar1Value = -1;
    lastCount1 = 0;
    lastPos0 = -1;
    lastBarValue0 = -1;
    lastCount0 = 0;
    // These start false, so star rows are first drawn only once a count differs from the 0 stored
    // above.
    count1Dirty = count0Dirty = false;
    // The loop is bounded by cellIds.length but clears slotIds; both arrays have length 3.
    for(int i = 0; i < cellIds.length; ++i) {
      slotIds[i] = 0;
    }

    updateHud();
    updateBar1();
    updateBar0();
    DisplayUtil.clearChildren(itemId);
  }


  public static void updateGame() {
    if (gameId > 0 && DisplayUtil.hasFlagSet(gameId)) {
      if (demoMode) {
        DisplayUtil.updateTimers();
      } else {
        DisplayUtil.updateMatch();
        // A side has won the match: its result is scored and the results follow.
        if (DisplayUtil.isMatchOver()) {
          endGame(true);
          return;
        }
      }
      updateHud();
    }
  }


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


  private static void updateBar0() {
    int vitality = DisplayUtil.getPosition(0);
    if (lastPos0 != vitality) {
      // Scale the position to the 47 pixel bar, rounding up.
      int roundUp = DisplayUtil.getPosition(0) * 47 % DisplayUtil.getTrackLength(0) == 0 ? 0 : 1;
      int width = DisplayUtil.getPosition(0) * 47 / DisplayUtil.getTrackLength(0) + roundUp;
      // The marker is resized first and then reset to its left-side origin before mirroring,
      // because placeAtRight reads the new width; mirroring the old position again would flip it
      // back.
      DisplayUtil.setSize(bar0Marker, width, DisplayUtil.getItemHeight(bar0Marker));
      DisplayUtil.setPosition(bar0Marker, 34, 5);
      placeAtRight(bar0Marker);
      lastPos0 = vitality;
      bar0Pulse = true;
      bar0Time = DisplayUtil.currentTime();
    } else if (DisplayUtil.currentTime() - bar0Time >= 500) {
      DisplayUtil.setSize(pendingImage, DisplayUtil.getItemWidth(bar0Marker), -1);
      DisplayUtil.setPosition(pendingImage, DisplayUtil.getPaddingXOf(bar0Marker), DisplayUtil.getOffsetXOf(bar0Marker));
    }

  }


  private static void updateBar1() {
    int vitality = DisplayUtil.getPosition(1);
    if (lastPos1 != vitality) {
      // Same round-up as the other bar: position 10 of track 94 gives 470/94 = 5 with no
      // remainder, so width 5.
      int roundUp = DisplayUtil.getPosition(1) * 47 % DisplayUtil.getTrackLength(1) != 0 ? 1 : 0;
      int width = DisplayUtil.getPosition(1) * 47 / DisplayUtil.getTrackLength(1) + roundUp;
      DisplayUtil.setSize(bar1Icon, width, -1);
      lastPos1 = vitality;
      bar1Pulse = true;
      changeTime1 = DisplayUtil.currentTime();
    } else if (DisplayUtil.currentTime() - changeTime1 >= 500) {
      DisplayUtil.setSize(bar0StartImage, DisplayUtil.getItemWidth(bar1Icon), -1);
    }

  }


  private static void updateAnimation() {
    int elapsed;
    if (animPhase != 0) {
      elapsed = DisplayUtil.currentTime() - stateTime;
      int height = DisplayUtil.getHeight(DisplayUtil.getFont(0));
      int width = DisplayUtil.getScreenWidth();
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

          // The text band opens from its middle line at y 63: after 250 ms with height 16, panelY
          // is 63 - 8*250/500 = 59 and panelWidth is 8.
          panelY = 63 - height / 2 * elapsed / 500;
          panelWidth = height * elapsed / 500;
          panelX = width;
          spriteY = spriteStartX;
          break;
        case 2:
          // The panel stays open until prompt state 3 is reached, with no timeout.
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
          spriteY = spriteStartX + (spriteEndX - spriteStartX) * elapsed / 500;
          // The earlier clamp only runs when the phase changes, so this one caps elapsed for the
          // band closing below.
          if (elapsed > 500) {
            elapsed = 500;
          }

          panelY = 63 - height / 2 + height / 2 * elapsed / 500;
          panelWidth = height - height * elapsed / 500;
          break;
        case 4:
          // The panels stay in place for one second, then the prompt is closed.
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

    updateBar0();
    power = DisplayUtil.getPower(0);
    int percent;
    if (lastBarValue0 != power) {
      // A result of 100 or more marks the time the bar became full, and paintHud blinks the bar
      // for 2 s from that time. A zero max power throws an exception.
      percent = DisplayUtil.getPower(0) * 100 / DisplayUtil.maxHealthOf(0);
      if (percent >= 100) {
        fullTime0 = DisplayUtil.currentTime();
      }

      // Scales to the 34 pixel bar: 50 percent gives 17 pixels.
      count = 34 * percent / 100;
      DisplayUtil.setSize(bar0Image, count, DisplayUtil.getItemHeight(bar0Image));
      DisplayUtil.setPosition(bar0Image, 34, 18);
      placeAtRight(bar0Image);
      lastBarValue0 = power;
      bar0Dirty = true;
    }

    count = DisplayUtil.getStarCount(0);
    // Once set, the dirty flag stays set, so the stars are redrawn every frame after the first
    // change.
    if (count0Dirty || count != lastCount0) {
      count0Dirty = true;
    }

    lastCount0 = count;
    updateBar1();
    percent = DisplayUtil.getPower(1);
    if (lastBar1Value != percent) {
      int barPercent = DisplayUtil.getPower(1) * 100 / DisplayUtil.maxHealthOf(1);
      if (barPercent >= 100) {
        fullTime1 = DisplayUtil.currentTime();
      }

      count = 34 * barPercent / 100;
      DisplayUtil.setSize(bar1Image, count, DisplayUtil.getItemHeight(bar1Image));
      lastBar1Value = percent;
      bar1Flash = true;
    }

    count = DisplayUtil.getStarCount(1);
    if (count1Dirty || count != lastCount1) {
      count1Dirty = true;
    }

    lastCount1 = count;

    for(int i = 0; i < slotIds.length; ++i) {
      // A slot's lifetime counts from when its sliding frame reaches the label, so slotShownTime
      // -1 (still sliding) never expires it.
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
        if (!DisplayUtil.isRunning(DisplayUtil.worldId)) {
          // nextInt may be negative, so randX spans both directions while shakeOffset is kept
          // positive. A zero range or max throws ArithmeticException.
          randX = DisplayUtil.random.nextInt() % shakeRange;
          shakeOffset = Math.abs(DisplayUtil.random.nextInt() % shakeMax);
        }
      } else {
        shaking = false;
        randX = 0;
        shakeOffset = 0;
        shakeRange = 0;
        shakeMax = 0;
      }
    }
    // A new round number starts the intro animation with the round shown one-based.
    if (selectedCell != DisplayUtil.getRound() && !demoMode) {
      selectedCell = DisplayUtil.getRound();
      DisplayUtil.getRound();
      DisplayUtil.replaceSubstringWithInt(102, 394, 103, selectedCell + 1);
      stateTime = DisplayUtil.currentTime();
      animPhase = 1;
      updateAnimation();
    }
  }


  public static boolean buildLayout(int layer) {
    demoMode = false;
    menuLayer = DisplayUtil.createLayer(40);
    DisplayUtil.allChildrenVisible(menuLayer);
    hudLayer = DisplayUtil.createLayer(40);
    DisplayUtil.allChildrenVisible(hudLayer);
    // The result of clearing the target layer is returned to the caller; the two child layers are
    // rebuilt on every call.
    boolean changed = DisplayUtil.allChildrenVisible(layer);

    boardImage = DisplayUtil.allocPairEntry(DisplayUtil.getPortrait(0), 0);
    DisplayUtil.setPosition(boardImage, 0, 0);
    DisplayUtil.addChild(menuLayer, boardImage);

    // Left-side HUD pieces go to menuLayer as drawn; the matching right-side set in hudLayer is
    // mirrored with placeAtRight after each position is set.
    int piece = DisplayUtil.createTiledSprite(65540, 0, 30, -1);
    DisplayUtil.setPosition(piece, 0, 0);
    DisplayUtil.addChild(menuLayer, piece);
    piece = DisplayUtil.createTiledSprite(65536, 0, 30, -1);
    DisplayUtil.setPosition(piece, 0, 30);
    DisplayUtil.addChild(menuLayer, piece);
    piece = DisplayUtil.createTiledSprite(65539, 0, -1, 28);
    DisplayUtil.setPosition(piece, 30, 2);
    DisplayUtil.addChild(menuLayer, piece);
    piece = DisplayUtil.allocPairEntry(65538, 0);
    DisplayUtil.setPosition(piece, 30, 0);
    DisplayUtil.addChild(menuLayer, piece);
    piece = DisplayUtil.allocPairEntry(65537, 0);
    DisplayUtil.setPosition(piece, 30, 30);
    DisplayUtil.addChild(menuLayer, piece);
    statusImage = DisplayUtil.allocPairEntry(DisplayUtil.getPortrait(0), 1);
    DisplayUtil.setPosition(statusImage, 0, 0);
    placeAtRight(statusImage);
    DisplayUtil.addChild(hudLayer, statusImage);
    piece = DisplayUtil.createTiledSprite(65540, 1, 30, -1);
    DisplayUtil.setPosition(piece, 0, 0);
    placeAtRight(piece);
    DisplayUtil.addChild(hudLayer, piece);
    piece = DisplayUtil.createTiledSprite(65536, 1, 30, -1);
    DisplayUtil.setPosition(piece, 0, 30);
    placeAtRight(piece);
    DisplayUtil.addChild(hudLayer, piece);
    piece = DisplayUtil.createTiledSprite(65539, 1, -1, 28);
    DisplayUtil.setPosition(piece, 30, 2);
    placeAtRight(piece);
    DisplayUtil.addChild(hudLayer, piece);
    piece = DisplayUtil.allocPairEntry(65538, 1);
    DisplayUtil.setPosition(piece, 30, 0);
    placeAtRight(piece);
    DisplayUtil.addChild(hudLayer, piece);
    piece = DisplayUtil.allocPairEntry(65537, 1);
    DisplayUtil.setPosition(piece, 30, 30);
    placeAtRight(piece);
    DisplayUtil.addChild(hudLayer, piece);
    piece = DisplayUtil.createTiledSprite(65540, 0, 46, -1);
    DisplayUtil.setPosition(piece, 33, 3);
    DisplayUtil.addChild(menuLayer, piece);
    piece = DisplayUtil.createTiledSprite(65536, 0, 46, -1);
    DisplayUtil.setPosition(piece, 33, 11);
    DisplayUtil.addChild(menuLayer, piece);
    bar0EndImage = DisplayUtil.createTiledSprite(65542, 0, 47, -1);
    DisplayUtil.setPosition(bar0EndImage, 34, 5);
    DisplayUtil.addChild(menuLayer, bar0EndImage);
    bar0StartImage = DisplayUtil.createTiledSprite(65541, 0, 47, -1);
    DisplayUtil.setPosition(bar0StartImage, 34, 5);
    DisplayUtil.addChild(menuLayer, bar0StartImage);
    bar1Icon = DisplayUtil.createTiledSprite(65543, 0, 47, -1);
    DisplayUtil.setPosition(bar1Icon, 34, 5);
    DisplayUtil.addChild(menuLayer, bar1Icon);
    piece = DisplayUtil.allocPairEntry(65544, 0);
    DisplayUtil.setPosition(piece, 79, 3);
    DisplayUtil.addChild(menuLayer, piece);
    piece = DisplayUtil.createTiledSprite(65540, 1, 46, -1);
    DisplayUtil.setPosition(piece, 33, 3);
    placeAtRight(piece);
    DisplayUtil.addChild(hudLayer, piece);
    piece = DisplayUtil.createTiledSprite(65536, 1, 46, -1);
    DisplayUtil.setPosition(piece, 33, 11);
    placeAtRight(piece);
    DisplayUtil.addChild(hudLayer, piece);
    bar0Frame = DisplayUtil.createTiledSprite(65542, 1, 47, -1);
    DisplayUtil.setPosition(bar0Frame, 34, 5);
    placeAtRight(bar0Frame);
    DisplayUtil.addChild(hudLayer, bar0Frame);
    pendingImage = DisplayUtil.createTiledSprite(65541, 1, 47, -1);
    DisplayUtil.setPosition(pendingImage, 34, 5);
    placeAtRight(pendingImage);
    DisplayUtil.addChild(hudLayer, pendingImage);
    bar0Marker = DisplayUtil.createTiledSprite(65543, 1, 47, -1);
    DisplayUtil.setPosition(bar0Marker, 34, 5);
    placeAtRight(bar0Marker);
    DisplayUtil.addChild(hudLayer, bar0Marker);
    piece = DisplayUtil.allocPairEntry(65544, 1);
    DisplayUtil.setPosition(piece, 79, 3);
    placeAtRight(piece);
    DisplayUtil.addChild(hudLayer, piece);
    piece = DisplayUtil.createTiledSprite(65540, 0, 34, -1);
    DisplayUtil.setPosition(piece, 33, 16);
    DisplayUtil.addChild(menuLayer, piece);
    piece = DisplayUtil.createTiledSprite(65536, 0, 34, -1);
    DisplayUtil.setPosition(piece, 33, 21);
    DisplayUtil.addChild(menuLayer, piece);
    hpIconImage = DisplayUtil.createTiledSprite(65545, 0, 34, -1);
    DisplayUtil.setPosition(hpIconImage, 34, 18);
    DisplayUtil.addChild(menuLayer, hpIconImage);
    bar1Image = DisplayUtil.createTiledSprite(65546, 0, 34, -1);
    DisplayUtil.setPosition(bar1Image, 34, 18);
    DisplayUtil.addChild(menuLayer, bar1Image);
    piece = DisplayUtil.allocPairEntry(65547, 0);
    DisplayUtil.setPosition(piece, 67, 16);
    DisplayUtil.addChild(menuLayer, piece);
    piece = DisplayUtil.createTiledSprite(65540, 1, 34, -1);
    DisplayUtil.setPosition(piece, 33, 16);
    placeAtRight(piece);
    DisplayUtil.addChild(hudLayer, piece);
    piece = DisplayUtil.createTiledSprite(65536, 1, 34, -1);
    DisplayUtil.setPosition(piece, 33, 21);
    placeAtRight(piece);
    DisplayUtil.addChild(hudLayer, piece);
    bar0Flash = DisplayUtil.createTiledSprite(65545, 1, 34, -1);
    DisplayUtil.setPosition(bar0Flash, 34, 18);
    placeAtRight(bar0Flash);
    DisplayUtil.addChild(hudLayer, bar0Flash);
    bar0Image = DisplayUtil.createTiledSprite(65546, 1, 34, -1);
    DisplayUtil.setPosition(bar0Image, 34, 18);
    placeAtRight(bar0Image);
    DisplayUtil.addChild(hudLayer, bar0Image);
    piece = DisplayUtil.allocPairEntry(65547, 1);
    DisplayUtil.setPosition(piece, 67, 16);
    placeAtRight(piece);
    DisplayUtil.addChild(hudLayer, piece);

    timerFont = DisplayUtil.getFont(3);
    // The timer box is sized for "99", the widest two digit value, so repaints fully cover the old
    // text.
    timerWidth = DisplayUtil.stringWidth(timerFont, "99");
    timerHeight = DisplayUtil.getHeight(timerFont);
    timerX = DisplayUtil.screenWidth / 2 - timerWidth / 2;
    for(int i = 0; i < cellIds.length; ++i) {
      cellIds[i] = DisplayUtil.allocLabel(33, DisplayUtil.getFont(0));
    }

    DisplayUtil.setEntryCount(layer, 0);
    DisplayUtil.addChild(layer, menuLayer);
    DisplayUtil.addChild(layer, hudLayer);
    return changed;
  }


  public static void placeSlot(int textId, int cellIndex) {
    // Slot i always reuses its own preallocated label; a new message replaces the one still
    // showing.
    slotIds[cellIndex] = cellIds[cellIndex];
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

    // 32 shifts the label below the header band that is cleared in drawHeader.
    DisplayUtil.setPosition(slotIds[cellIndex], x, DisplayUtil.columnStarts[cellIndex] - DisplayUtil.getItemHeight(slotIds[cellIndex]) / 2 + 32);
    slotShownTime[cellIndex] = -1;
    cellStartTime[cellIndex] = DisplayUtil.currentTime();
    slotDuration[cellIndex] = 2000;
  }


  private static void paintHud(Graphics gc) {
    int secs;
    int shift;
    int baseRight;
    int startX;
    if (!demoMode && !bonusMode) {
      if (timeDirty && DisplayUtil.getTimerMode() != 0) {
        // While paused, the timer stays dirty, so it is redrawn again after resume.
        if (!DisplayUtil.isRunning(DisplayUtil.worldId)) {
          timeDirty = false;
        }

        gc.setColor(0);
        gc.fillRect(timerX, 16, timerWidth, timerHeight);
        DisplayUtil.drawString(timerFont, timeText, 0, 2, timerX, 16);
      }
    }

    if (bar0Pulse) {
      DisplayUtil.drawItem(bar0Frame, 0, 0);
      DisplayUtil.drawItem(pendingImage, 0, 0);
      DisplayUtil.drawItem(bar0Marker, 0, 0);
      if (DisplayUtil.getItemWidth(pendingImage) == DisplayUtil.getItemWidth(bar0Marker)) {
        bar0Pulse = false;
      }
    }

    if (bar0Dirty) {
      secs = 1;
      shift = DisplayUtil.currentTime() - fullTime0;
      // Blink the full bar for two seconds.
      if (shift < 2000) {
        // Alternates 200 ms white and 200 ms bar: at shift 250, 250 % 400 = 250 gives the white
        // fill.
        secs = shift % 400 >= 200 ? 0 : 1;
      } else {
        bar0Dirty = false;
      }

      DisplayUtil.drawItem(bar0Flash, 0, 0);
      if (secs == 0) {
        gc.setColor(16777215);
        gc.fillRect(DisplayUtil.getPaddingXOf(bar0Image), DisplayUtil.getOffsetXOf(bar0Image), DisplayUtil.getItemWidth(bar0Image), DisplayUtil.getItemHeight(bar0Image));
      } else {
        DisplayUtil.drawItem(bar0Image, 0, 0);
      }
    }

    if (count0Dirty) {
      secs = 0;
      shift = DisplayUtil.getStarCount(0);
      baseRight = DisplayUtil.getImageWidth(65548);
      startX = DisplayUtil.screenWidth - 35 - baseRight;
      int spacing = baseRight + 2;

      while(secs < shift) {
        ++secs;
        DisplayUtil.drawImage(gc, 65548, startX, 25, 0);
        startX -= spacing;
      }

      // Each new peak star count triggers one message in slot 0; a lower count never re-triggers
      // it.
      if (shift > peakCount0) {
        peakCount0 = shift;
        placeSlot(112, 0);
      }
    }

    if (bar1Pulse) {
      DisplayUtil.drawItem(bar0EndImage, 0, 0);
      DisplayUtil.drawItem(bar0StartImage, 0, 0);
      DisplayUtil.drawItem(bar1Icon, 0, 0);
      if (DisplayUtil.getItemWidth(bar0StartImage) == DisplayUtil.getItemWidth(bar1Icon)) {
        bar1Pulse = false;
      }
    }

    if (bar1Flash) {
      secs = DisplayUtil.currentTime() - fullTime1;
      shift = 1;
      if (secs < 2000) {
        shift = secs % 400 < 200 ? 1 : 0;
      } else {
        bar1Flash = false;
      }

      DisplayUtil.drawItem(hpIconImage, 0, 0);
      if (shift == 0) {
        gc.setColor(16777215);
        gc.fillRect(DisplayUtil.getPaddingXOf(bar1Image), DisplayUtil.getOffsetXOf(bar1Image), DisplayUtil.getItemWidth(bar1Image), DisplayUtil.getItemHeight(bar1Image));
      } else {
        DisplayUtil.drawItem(bar1Image, 0, 0);
      }
    }

    baseRight = DisplayUtil.getScreenWidth();
    int now = DisplayUtil.currentTime();
    int frameWidth = DisplayUtil.getImageWidth(917507);

    for(int i = 0; i < slotIds.length; ++i) {
      int id = slotIds[i];
      if (id != 0) {
        int elapsed = now - cellStartTime[i];
        int y = DisplayUtil.getOffsetXOf(id) + DisplayUtil.getItemHeight(id) + 3;
        int x;
        switch (DisplayUtil.columnAlign[i]) {
          case 0:
            // Frames move at 300 pixels per second: after 500 ms the frame is 150 pixels from its
            // start edge.
            x = baseRight - elapsed * 300 / 1000;
            if (x + frameWidth >= 0) {
              DisplayUtil.drawImage(gc, 917507, x, y, 0);
            }

            // The label appears once the sliding frame first reaches it, and slotShownTime is set
            // only once.
            if (slotShownTime[i] < 0 && x <= DisplayUtil.getPaddingXOf(id) + DisplayUtil.getItemWidth(id)) {
              slotShownTime[i] = now;
            }
            break;
          case 1:
          case 2:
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

    if (animPhase != 0) {
      GameCanvasScreen.pushClip(gc);
      GameCanvasScreen.setClip(gc, 0, panelY, DisplayUtil.getScreenWidth(), panelWidth);
      secs = DisplayUtil.getFont(0);
      shift = DisplayUtil.getScreenWidth() / 2 - DisplayUtil.stringWidth(secs, DisplayUtil.stringAt(394)) / 2;
      DisplayUtil.drawString(secs, DisplayUtil.stringAt(394), shift, 63 - DisplayUtil.getHeight(secs) / 2);
      GameCanvasScreen.popClip(gc);
      DisplayUtil.drawImage(gc, 917506, panelX, 63 - DisplayUtil.getImageHeight(917506), 0);
      DisplayUtil.drawImage(gc, 917505, spriteY, 63, 0);
    }

    if (count1Dirty) {
      secs = 0;
      shift = 35;
      baseRight = DisplayUtil.getStarCount(1);
      startX = DisplayUtil.getImageWidth(65548) + 2;

      while(secs < baseRight) {
        ++secs;
        DisplayUtil.drawImage(gc, 65548, shift, 25, 0);
        shift += startX;
      }

      if (baseRight > peakCount1) {
        peakCount1 = baseRight;
        placeSlot(111, 0);
      }

    }
  }


  public static void paint(boolean force, boolean commit) {
    if (gameId > 0 && !isBusyState() && (DisplayUtil.hasFlagSet(gameId) || force)) {
      if (force) {
        resetState();
      }

      if (!DisplayUtil.isRunning(DisplayUtil.worldId) || force) {
        Graphics gc = GameCanvasScreen.getInstance().getGraphics();
        GameCanvasScreen.pushClip(gc);
        // The board is clipped below the 32 pixel header so shake offsets cannot paint over the
        // HUD.
        GameCanvasScreen.setClip(gc, 0, 32, DisplayUtil.screenWidth, DisplayUtil.screenHeight - 32);
        if (!demoMode) {
          DisplayUtil.drawBoard(gc, randX, shakeOffset);
        } else {
          DisplayUtil.drawDemoBoard(gc, randX, shakeOffset);
          // made for this build: the lesson's key HUD over the board
          DisplayUtil.drawItem(DisplayUtil.lessonHud, 0, 0);
        }

        GameCanvasScreen.popClip(gc);
        // The first frame after resetState repaints the whole header, wrapping it in its own
        // begin/end update when none is active.
        if (firstFrame) {
          firstFrame = false;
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

      if (commit) {
        DisplayUtil.flushGraphics();
      }

    }
  }
}
