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
  private static boolean loading = false;
  private static int[] slotIds = new int[3];
  private static int gameId;

  public GameScreen() {
  }


  public static int itemWidth(int item) {
    return Engine.getItemWidth(item);
  }


  public static int itemHeight(int item) {
    return Engine.getItemHeight(item);
  }


  public static void startRound(int range, int max, int duration) {
    shaking = true;
    shakeRange = range;
    shakeMax = max;
    shakeStart = Engine.currentTime();
    shakeDuration = duration;
  }


  public static void showMessage(int messageId, int x, int y) {
    showDialog(messageId, x, y, 8, -1, false);
  }


  public static void onResume(int param) {
    resumeGame();
  }


  public static void showDialog(int messageId, int x, int y, int width, int lifeTime, boolean stackable) {
    Engine.setState(GameState.DIALOG);
    Engine.openDialog(messageId, Engine.getMessageText(messageId), x, y, width, lifeTime);
    Engine.layoutDialog();
    Engine.renderDialog();
    GameCanvasScreen.getInstance().repaint();
    Engine.runDialog();
  }


  public static void clearScreen() {
    Engine.setState(GameState.BLANK);
    GameCanvasScreen.getInstance().getGraphics().setColor(0);
    GameCanvasScreen.getInstance().getGraphics().fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
  }


  public static void drawHeader(int itemIndex, int x, int y) {
    if (!isBusyState()) {
      Graphics gc = GameCanvasScreen.getInstance().getGraphics();
      gc.setColor(0);
      gc.fillRect(0, 0, Engine.screenWidth, 32);
      paintHud(gc);
      Engine.paintLayer(itemIndex, x, y);
    }
  }


  public static void showLevel(int messageId) {
    if (!Engine.isFinalLevel()) {
      Engine.openLevelDialog(messageId, Engine.getMessageText(messageId), Engine.getMessageX(messageId), Engine.getMessageY(messageId), Engine.getMessageWidth(messageId), Engine.getMessageDuration(messageId));
      Engine.setState(GameState.LEVEL_INTRO);
    } else {
      Engine.setState(GameState.ENDING);
      Engine.startEnding();
      Engine.applyState();
    }
  }


  // Mirrors an element horizontally onto the right half of the screen.
  private static void placeAtRight(int id) {
    // Reflects x about the screen centre using the current width, so the element must already have
    // its final size and left-side x before this call.
    Engine.setPosition(id, Engine.screenWidth - Engine.getX(id) - Engine.getWidth(id), Engine.getY(id));
  }


  private static void stopMusic(int param) {
    if (loading) {
      // The held key taken in changeState is given back exactly once, guarded by the loading flag
      // so repeated calls do not add it twice.
      KeyEventQueue.addHeldKey(param);
      loading = false;
    }
  }


  public static void endFrame(int param) {
    Engine.flushLayer(param);
    stopMusic(param);
    Engine.endUpdate(param);
    // A restart that was deferred by tryRestart while the game was running runs here, after the
    // frame's update has ended.
    if (resumeNeeded) {
      resumeNeeded = false;
      Engine.resetGame();
      Engine.startNewGame();
    }

  }


  public static void tryRestart() {
    if (!Engine.isRunning(gameId)) {
      Engine.resetGame();
      Engine.startNewGame();
    } else {
      resumeNeeded = true;
    }
  }


  public static int findGameId() {
    gameId = Engine.findObject(18, 171);
    // Returns 0 both when no object is found and when the object is not of type 40, so callers
    // test gameId > 0 rather than checking the type.
    return gameId != 0 && Engine.isOfType(gameId, 40) ? gameId : 0;
  }


  public static boolean isBusyState() {
    int state = Engine.getState();
    // Busy states form a contiguous range, and any new busy state has to fall between BUSY_FIRST
    // and BUSY_LAST.
    return state >= GameState.BUSY_FIRST && state <= GameState.BUSY_LAST;
  }


  public static boolean onKeyPrimary(int itemIndex, int menuItem) {
    if (demoMode) {
      Engine.demoKeyPressed(menuItem);
      return false;
    } else {
      Engine.keyPressed(menuItem);
      return false;
    }
  }


  public static boolean onKeySecondary(int itemIndex, int menuItem) {
    if (demoMode) {
      Engine.demoKeyReleased(menuItem);
      return false;
    } else {
      Engine.keyReleased(menuItem);
      return false;
    }
  }


  public static boolean isDemoMode() {
    return demoMode;
  }


  public static boolean isBonusMode() {
    return bonusMode;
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


  public static void changeState(int action, int itemIndex, int menuItem) {
    if (menuItem == GameState.TRAINING) {
      Engine.setEnabled(false);
      Engine.applyState();
    }

    int screenId = Engine.getState();
    // Entering any of these states takes the held key out of the queue once; leaving them gives it
    // back through stopMusic.
    boolean isLoading = screenId == GameState.LOADING || screenId == GameState.TRAINING || screenId == GameState.MATCH || screenId == GameState.CHALLENGE || screenId == GameState.DEMO || screenId == GameState.BONUS;
    if (isLoading) {
      if (!loading) {
        KeyEventQueue.removeHeldKey(action);
        loading = true;
      }
    } else {
      stopMusic(action);
    }

    if (screenId == GameState.PAUSED) {}

    // Returning from the pause screen either resumes with a full HUD redraw or ends the game when
    // the menu result is 101.
    if (itemIndex == GameState.PAUSED && !isBusyState()) {
      if (ItemMenu.getResult() != 101) {
        resetState();
        Engine.setPhase(1);
      } else {
        endGame(false);
      }

      Engine.clearFlag(Engine.pauseFlag);
    } else if (itemIndex != GameState.OPTIONS && (screenId == GameState.MATCH || screenId == GameState.TRAINING || screenId == GameState.CHALLENGE || screenId == GameState.DEMO || screenId == GameState.BONUS)) {
      animPhase = 0;
      lastSecond = -1;
      selectedCell = -1;
      // The -10000 timestamps put the last full and change times far in the past, so no bar blinks
      // or lags on the first frames.
      fullTime1 = -10000;
      fullTime0 = -10000;
      shaking = false;
      changeTime1 = -10000;
      bar0Time = -10000;
      peakCount1 = 0;
      peakCount0 = 0;
    }

  }


  public static void onFocus(int param) {
    resumeGame();
  }


  public static void resumeGame() {
    if (Engine.isRunning(gameId)) {
      Engine.setFlag(Engine.pauseFlag);
      int screenId = Engine.getState();
      if (screenId == GameState.MATCH || screenId == GameState.TRAINING || screenId == GameState.CHALLENGE || screenId == GameState.DEMO || screenId == GameState.BONUS) {
        Engine.setState(GameState.PAUSED);
      }

    }
  }


  public static void startGame(int gameType) {
    int modeId = 0;
    if (Engine.getState() == GameState.DEMO) {
      modeId = 1;
    } else if (Engine.getState() == GameState.BONUS) {
      modeId = 2;
    }

    boolean isDemo = modeId == 1;
    // The three engine variables are zeroed before the portraits and mode flags are set for the
    // new round.
    Engine.setVar(Engine.getVarId(4), 0);
    Engine.setVar(Engine.getVarId(3), 0);
    Engine.setVar(Engine.getVarId(2), 0);
    Engine.setImage(boardImage, Engine.getPortrait(Engine.getPlayer(1)));
    Engine.setImage(statusImage, Engine.getPortrait(Engine.getPlayer(0)));
    demoMode = isDemo;
    bonusMode = modeId == 2;
    resumeNeeded = false;
    Engine.beginUpdate(gameType);
    animPhase = 0;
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
    Engine.activateLayer(gameType);
  }


  public static void updateGame() {
    if (gameId > 0 && Engine.isRunning(gameId)) {
      if (demoMode) {
        Engine.updateDemo();
      } else {
        Engine.updateMatch();
      }
      updateHud();
    }
  }


  public static void endGame(boolean scored) {
    if (demoMode) {
      Engine.finishDemo();
    } else {
      Engine.finishMatch();
    }
    tryRestart();
    Engine.releaseBoard();
    Engine.saveGame();
    Engine.queueState(GameState.RESULTS);
    Engine.setRunning(false);
  }


  private static void updateBar0() {
    int index = Engine.getPosition(0);
    if (lastPos0 != index) {
      // Scale the position to the 47 pixel bar, rounding up.
      int dist = Engine.getPosition(0) * 47 % Engine.getTrackLength(0) == 0 ? 0 : 1;
      int width = Engine.getPosition(0) * 47 / Engine.getTrackLength(0) + dist;
      // The marker is resized first and then reset to its left-side origin before mirroring,
      // because placeAtRight reads the new width; mirroring the old position again would flip it
      // back.
      Engine.setSize(bar0Marker, width, Engine.getBaseHeight(bar0Marker));
      Engine.setPosition(bar0Marker, 34, 5);
      placeAtRight(bar0Marker);
      lastPos0 = index;
      bar0Pulse = true;
      bar0Time = Engine.currentTime();
    } else if (Engine.currentTime() - bar0Time >= 500) {
      Engine.setSize(pendingImage, Engine.getWidth(bar0Marker), -1);
      Engine.setPosition(pendingImage, Engine.getX(bar0Marker), Engine.getY(bar0Marker));
    }

  }


  private static void updateBar1() {
    int change = Engine.getPosition(1);
    if (lastPos1 != change) {
      // Same round-up as the other bar: position 10 of track 94 gives 470/94 = 5 with no
      // remainder, so width 5.
      int dist = Engine.getPosition(1) * 47 % Engine.getTrackLength(1) != 0 ? 1 : 0;
      int width = Engine.getPosition(1) * 47 / Engine.getTrackLength(1) + dist;
      Engine.setSize(bar1Icon, width, -1);
      lastPos1 = change;
      bar1Pulse = true;
      changeTime1 = Engine.currentTime();
    } else if (Engine.currentTime() - changeTime1 >= 500) {
      Engine.setSize(bar0StartImage, Engine.getWidth(bar1Icon), -1);
    }

  }


  private static void updateAnimation() {
    int delay;
    if (animPhase != 0) {
      delay = Engine.currentTime() - stateTime;
      int height = Engine.getFontHeight(Engine.getFont(0));
      int parentWidth = Engine.getViewWidth();
      int x = Engine.getViewWidth() / 2 - Engine.getFrameWidth(917506) / 2 + 3;
      int endY = x - 7;
      int startY = -Engine.getFrameWidth(917505);
      switch (animPhase) {
        case 1:
          if (delay > 500) {
            delay = 500;
            animPhase = 2;
            stateTime = Engine.currentTime();
          }

          // The text band opens from its middle line at y 63: after 250 ms with height 16, panelY
          // is 63 - 8*250/500 = 59 and panelWidth is 8.
          panelY = 63 - height / 2 * delay / 500;
          panelWidth = height * delay / 500;
          panelX = parentWidth;
          spriteY = startY;
          break;
        case 2:
          // The panel stays open until prompt state 3 is reached, with no timeout.
          if (Engine.getPromptState() == 3) {
            animPhase = 3;
            stateTime = Engine.currentTime();
          }
          break;
        case 3:
          if (delay > 500) {
            animPhase = 4;
            stateTime = Engine.currentTime();
            delay = 500;
          }

          // The panel slides in from the right edge to x over 500 ms while the sprite moves from
          // off-screen to endY.
          panelX = parentWidth - (parentWidth - x) * delay / 500;
          spriteY = startY + (endY - startY) * delay / 500;
          // The earlier clamp only runs when the phase changes, so this one caps delay for the
          // band closing below.
          if (delay > 500) {
            delay = 500;
          }

          panelY = 63 - height / 2 + height / 2 * delay / 500;
          panelWidth = height - height * delay / 500;
          break;
        case 4:
          // The panels stay in place for one second, then the prompt is closed.
          if (delay > 1000) {
            animPhase = 0;
            stateTime = Engine.currentTime();
            Engine.closePrompt();
          }
          break;
          default:
      }
    }

  }


  private static void updateHud() {
    int secs;
    int count;
    int x;

    if (!demoMode && !bonusMode) {
      secs = Engine.getElapsedTime() / 1000;
      if (lastSecond != secs) {
        // Two digit seconds display, tens first.
        char digit = (char)((secs % 10 & 15) + 48);
        char bottomChar = (char)((secs / 10 % 10 & 15) + 48);
        timeText = "";
        timeText = timeText + bottomChar;
        timeText = timeText + digit;
        lastSecond = secs;
        timeDirty = true;
      }
    }

    updateBar0();
    x = Engine.getPower(0);
    int percent;
    if (lastBarValue0 != x) {
      // A result of 100 or more marks the time the bar became full, and paintHud blinks the bar
      // for 2 s from that time. A zero max power throws an exception.
      percent = Engine.getPower(0) * 100 / Engine.getMaxPower(0);
      if (percent >= 100) {
        fullTime0 = Engine.currentTime();
      }

      // Scales to the 34 pixel bar: 50 percent gives 17 pixels.
      count = 34 * percent / 100;
      Engine.setSize(bar0Image, count, Engine.getBaseHeight(bar0Image));
      Engine.setPosition(bar0Image, 34, 18);
      placeAtRight(bar0Image);
      lastBarValue0 = x;
      bar0Dirty = true;
    }

    count = Engine.getStarCount(0);
    // Once set, the dirty flag stays set, so the stars are redrawn every frame after the first
    // change.
    if (count0Dirty || count != lastCount0) {
      count0Dirty = true;
    }

    lastCount0 = count;
    updateBar1();
    percent = Engine.getPower(1);
    if (lastBar1Value != percent) {
      int barPercent = Engine.getPower(1) * 100 / Engine.getMaxPower(1);
      if (barPercent >= 100) {
        fullTime1 = Engine.currentTime();
      }

      count = 34 * barPercent / 100;
      Engine.setSize(bar1Image, count, Engine.getBaseHeight(bar1Image));
      lastBar1Value = percent;
      bar1Flash = true;
    }

    count = Engine.getStarCount(1);
    if (count1Dirty || count != lastCount1) {
      count1Dirty = true;
    }

    lastCount1 = count;

    for(int i = 0; i < slotIds.length; ++i) {
      // A slot's lifetime counts from when its sliding frame reaches the label, so slotShownTime
      // -1 (still sliding) never expires it.
      if (slotIds[i] != 0 && slotDuration[i] > 0 && slotShownTime[i] > 0) {
        count = Engine.currentTime() - slotShownTime[i];
        if (count > slotDuration[i]) {
          slotIds[i] = 0;
        }
      }
    }

    updateAnimation();
    if (shaking) {
      if (Engine.currentTime() - shakeStart <= shakeDuration) {
        if (!Engine.isFlagSet(Engine.pauseFlag)) {
          // nextInt may be negative, so randX spans both directions while shakeOffset is kept
          // positive. A zero range or max throws ArithmeticException.
          randX = Engine.random.nextInt() % shakeRange;
          shakeOffset = Math.abs(Engine.random.nextInt() % shakeMax);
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
    if (selectedCell != Engine.getRound() && !demoMode) {
      selectedCell = Engine.getRound();
      Engine.getRound();
      Engine.setTextParam(102, 394, 103, selectedCell + 1);
      stateTime = Engine.currentTime();
      animPhase = 1;
      updateAnimation();
    }
  }


  public static boolean buildLayout(int layer) {
    demoMode = false;
    menuLayer = Engine.createLayer(40);
    Engine.clearLayer(menuLayer);
    hudLayer = Engine.createLayer(40);
    Engine.clearLayer(hudLayer);
    // The result of clearing the target layer is returned to the caller; the two child layers are
    // rebuilt on every call.
    boolean changed = Engine.clearLayer(layer);

    boardImage = Engine.createSprite(Engine.getPortrait(0));
    Engine.setPosition(boardImage, 0, 0);
    Engine.addChild(menuLayer, boardImage);

    // Left-side HUD pieces go to menuLayer as drawn; the matching right-side set in hudLayer is
    // mirrored with placeAtRight after each position is set.
    int bottomImage = Engine.createTiledSprite(65540, 0, 30, -1);
    Engine.setPosition(bottomImage, 0, 0);
    Engine.addChild(menuLayer, bottomImage);
    bottomImage = Engine.createTiledSprite(65536, 0, 30, -1);
    Engine.setPosition(bottomImage, 0, 30);
    Engine.addChild(menuLayer, bottomImage);
    bottomImage = Engine.createTiledSprite(65539, 0, -1, 28);
    Engine.setPosition(bottomImage, 30, 2);
    Engine.addChild(menuLayer, bottomImage);
    bottomImage = Engine.createSprite(65538);
    Engine.setPosition(bottomImage, 30, 0);
    Engine.addChild(menuLayer, bottomImage);
    bottomImage = Engine.createSprite(65537);
    Engine.setPosition(bottomImage, 30, 30);
    Engine.addChild(menuLayer, bottomImage);
    statusImage = Engine.createMirroredSprite(Engine.getPortrait(0), 1);
    Engine.setPosition(statusImage, 0, 0);
    placeAtRight(statusImage);
    Engine.addChild(hudLayer, statusImage);
    bottomImage = Engine.createTiledSprite(65540, 1, 30, -1);
    Engine.setPosition(bottomImage, 0, 0);
    placeAtRight(bottomImage);
    Engine.addChild(hudLayer, bottomImage);
    bottomImage = Engine.createTiledSprite(65536, 1, 30, -1);
    Engine.setPosition(bottomImage, 0, 30);
    placeAtRight(bottomImage);
    Engine.addChild(hudLayer, bottomImage);
    bottomImage = Engine.createTiledSprite(65539, 1, -1, 28);
    Engine.setPosition(bottomImage, 30, 2);
    placeAtRight(bottomImage);
    Engine.addChild(hudLayer, bottomImage);
    bottomImage = Engine.createMirroredSprite(65538, 1);
    Engine.setPosition(bottomImage, 30, 0);
    placeAtRight(bottomImage);
    Engine.addChild(hudLayer, bottomImage);
    bottomImage = Engine.createMirroredSprite(65537, 1);
    Engine.setPosition(bottomImage, 30, 30);
    placeAtRight(bottomImage);
    Engine.addChild(hudLayer, bottomImage);
    bottomImage = Engine.createTiledSprite(65540, 0, 46, -1);
    Engine.setPosition(bottomImage, 33, 3);
    Engine.addChild(menuLayer, bottomImage);
    bottomImage = Engine.createTiledSprite(65536, 0, 46, -1);
    Engine.setPosition(bottomImage, 33, 11);
    Engine.addChild(menuLayer, bottomImage);
    bar0EndImage = Engine.createTiledSprite(65542, 0, 47, -1);
    Engine.setPosition(bar0EndImage, 34, 5);
    Engine.addChild(menuLayer, bar0EndImage);
    bar0StartImage = Engine.createTiledSprite(65541, 0, 47, -1);
    Engine.setPosition(bar0StartImage, 34, 5);
    Engine.addChild(menuLayer, bar0StartImage);
    bar1Icon = Engine.createTiledSprite(65543, 0, 47, -1);
    Engine.setPosition(bar1Icon, 34, 5);
    Engine.addChild(menuLayer, bar1Icon);
    bottomImage = Engine.createSprite(65544);
    Engine.setPosition(bottomImage, 79, 3);
    Engine.addChild(menuLayer, bottomImage);
    bottomImage = Engine.createTiledSprite(65540, 1, 46, -1);
    Engine.setPosition(bottomImage, 33, 3);
    placeAtRight(bottomImage);
    Engine.addChild(hudLayer, bottomImage);
    bottomImage = Engine.createTiledSprite(65536, 1, 46, -1);
    Engine.setPosition(bottomImage, 33, 11);
    placeAtRight(bottomImage);
    Engine.addChild(hudLayer, bottomImage);
    bar0Frame = Engine.createTiledSprite(65542, 1, 47, -1);
    Engine.setPosition(bar0Frame, 34, 5);
    placeAtRight(bar0Frame);
    Engine.addChild(hudLayer, bar0Frame);
    pendingImage = Engine.createTiledSprite(65541, 1, 47, -1);
    Engine.setPosition(pendingImage, 34, 5);
    placeAtRight(pendingImage);
    Engine.addChild(hudLayer, pendingImage);
    bar0Marker = Engine.createTiledSprite(65543, 1, 47, -1);
    Engine.setPosition(bar0Marker, 34, 5);
    placeAtRight(bar0Marker);
    Engine.addChild(hudLayer, bar0Marker);
    bottomImage = Engine.createMirroredSprite(65544, 1);
    Engine.setPosition(bottomImage, 79, 3);
    placeAtRight(bottomImage);
    Engine.addChild(hudLayer, bottomImage);
    bottomImage = Engine.createTiledSprite(65540, 0, 34, -1);
    Engine.setPosition(bottomImage, 33, 16);
    Engine.addChild(menuLayer, bottomImage);
    bottomImage = Engine.createTiledSprite(65536, 0, 34, -1);
    Engine.setPosition(bottomImage, 33, 21);
    Engine.addChild(menuLayer, bottomImage);
    hpIconImage = Engine.createTiledSprite(65545, 0, 34, -1);
    Engine.setPosition(hpIconImage, 34, 18);
    Engine.addChild(menuLayer, hpIconImage);
    bar1Image = Engine.createTiledSprite(65546, 0, 34, -1);
    Engine.setPosition(bar1Image, 34, 18);
    Engine.addChild(menuLayer, bar1Image);
    bottomImage = Engine.createSprite(65547);
    Engine.setPosition(bottomImage, 67, 16);
    Engine.addChild(menuLayer, bottomImage);
    bottomImage = Engine.createTiledSprite(65540, 1, 34, -1);
    Engine.setPosition(bottomImage, 33, 16);
    placeAtRight(bottomImage);
    Engine.addChild(hudLayer, bottomImage);
    bottomImage = Engine.createTiledSprite(65536, 1, 34, -1);
    Engine.setPosition(bottomImage, 33, 21);
    placeAtRight(bottomImage);
    Engine.addChild(hudLayer, bottomImage);
    bar0Flash = Engine.createTiledSprite(65545, 1, 34, -1);
    Engine.setPosition(bar0Flash, 34, 18);
    placeAtRight(bar0Flash);
    Engine.addChild(hudLayer, bar0Flash);
    bar0Image = Engine.createTiledSprite(65546, 1, 34, -1);
    Engine.setPosition(bar0Image, 34, 18);
    placeAtRight(bar0Image);
    Engine.addChild(hudLayer, bar0Image);
    bottomImage = Engine.createMirroredSprite(65547, 1);
    Engine.setPosition(bottomImage, 67, 16);
    placeAtRight(bottomImage);
    Engine.addChild(hudLayer, bottomImage);

    timerFont = Engine.getFont(3);
    // The timer box is sized for "99", the widest two digit value, so repaints fully cover the old
    // text.
    timerWidth = Engine.getTextWidth(timerFont, "99");
    timerHeight = Engine.getFontHeight(timerFont);
    timerX = Engine.screenWidth / 2 - timerWidth / 2;
    for(int i = 0; i < cellIds.length; ++i) {
      cellIds[i] = Engine.createLabel(33, Engine.getFont(0));
    }

    Engine.clearChildren(layer);
    Engine.addChild(layer, menuLayer);
    Engine.addChild(layer, hudLayer);
    return changed;
  }


  public static void placeSlot(int itemIndex, int cellIndex) {
    // Slot i always reuses its own preallocated label; a new message replaces the one still
    // showing.
    slotIds[cellIndex] = cellIds[cellIndex];
    Engine.setLabelText(slotIds[cellIndex], itemIndex);
    int x = 0;
    switch (Engine.slotAlign[cellIndex]) {
      case 0:
        x = Engine.slotMargin[cellIndex];
        break;
      case 1:
        x = Engine.screenWidth - Engine.slotMargin[cellIndex] - Engine.getWidth(slotIds[cellIndex]);
        break;
      case 2:
        x = Engine.screenWidth / 2 - Engine.getWidth(slotIds[cellIndex]) / 2;
    }

    // 32 shifts the label below the header band that is cleared in drawHeader.
    Engine.setPosition(slotIds[cellIndex], x, Engine.slotCenterY[cellIndex] - Engine.getHeight(slotIds[cellIndex]) / 2 + 32);
    slotShownTime[cellIndex] = -1;
    cellStartTime[cellIndex] = Engine.currentTime();
    slotDuration[cellIndex] = 2000;
  }


  private static void paintHud(Graphics gc) {
    int secs;
    int shift;
    int baseRight;
    int startX;
    if (!demoMode && !bonusMode) {
      if (timeDirty && Engine.getTimerMode() != 0) {
        // While paused, the timer stays dirty, so it is redrawn again after resume.
        if (!Engine.isFlagSet(Engine.pauseFlag)) {
          timeDirty = false;
        }

        gc.setColor(0);
        gc.fillRect(timerX, 16, timerWidth, timerHeight);
        Engine.drawTextAligned(timerFont, timeText, 0, 2, timerX, 16);
      }
    }

    if (bar0Pulse) {
      Engine.paintSprite(bar0Frame, 0, 0);
      Engine.paintSprite(pendingImage, 0, 0);
      Engine.paintSprite(bar0Marker, 0, 0);
      if (Engine.getWidth(pendingImage) == Engine.getWidth(bar0Marker)) {
        bar0Pulse = false;
      }
    }

    if (bar0Dirty) {
      secs = 1;
      shift = Engine.currentTime() - fullTime0;
      // Blink the full bar for two seconds.
      if (shift < 2000) {
        // Alternates 200 ms white and 200 ms bar: at shift 250, 250 % 400 = 250 gives the white
        // fill.
        secs = shift % 400 >= 200 ? 0 : 1;
      } else {
        bar0Dirty = false;
      }

      Engine.paintSprite(bar0Flash, 0, 0);
      if (secs == 0) {
        gc.setColor(16777215);
        gc.fillRect(Engine.getX(bar0Image), Engine.getY(bar0Image), Engine.getWidth(bar0Image), Engine.getHeight(bar0Image));
      } else {
        Engine.paintSprite(bar0Image, 0, 0);
      }
    }

    if (count0Dirty) {
      secs = 0;
      shift = Engine.getStarCount(0);
      baseRight = Engine.getFrameWidth(65548);
      startX = Engine.screenWidth - 35 - baseRight;
      int spacing = baseRight + 2;

      while(secs < shift) {
        ++secs;
        Engine.drawFrame(gc, 65548, startX, 25, 0);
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
      Engine.paintSprite(bar0EndImage, 0, 0);
      Engine.paintSprite(bar0StartImage, 0, 0);
      Engine.paintSprite(bar1Icon, 0, 0);
      if (Engine.getWidth(bar0StartImage) == Engine.getWidth(bar1Icon)) {
        bar1Pulse = false;
      }
    }

    if (bar1Flash) {
      secs = Engine.currentTime() - fullTime1;
      shift = 1;
      if (secs < 2000) {
        shift = secs % 400 < 200 ? 1 : 0;
      } else {
        bar1Flash = false;
      }

      Engine.paintSprite(hpIconImage, 0, 0);
      if (shift == 0) {
        gc.setColor(16777215);
        gc.fillRect(Engine.getX(bar1Image), Engine.getY(bar1Image), Engine.getWidth(bar1Image), Engine.getHeight(bar1Image));
      } else {
        Engine.paintSprite(bar1Image, 0, 0);
      }
    }

    baseRight = Engine.getViewWidth();
    int now = Engine.currentTime();
    int h = Engine.getFrameWidth(917507);

    for(int i = 0; i < slotIds.length; ++i) {
      int id = slotIds[i];
      if (id != 0) {
        int t = now - cellStartTime[i];
        int y = Engine.getY(id) + Engine.getHeight(id) + 3;
        int x;
        switch (Engine.slotAlign[i]) {
          case 0:
            // Frames move at 300 pixels per second: after 500 ms the frame is 150 pixels from its
            // start edge.
            x = baseRight - t * 300 / 1000;
            if (x + h >= 0) {
              Engine.drawFrame(gc, 917507, x, y, 0);
            }

            // The label appears once the sliding frame first reaches it, and slotShownTime is set
            // only once.
            if (slotShownTime[i] < 0 && x <= Engine.getX(id) + Engine.getWidth(id)) {
              slotShownTime[i] = now;
            }
            break;
          case 1:
          case 2:
            x = -h + t * 300 / 1000;
            if (x <= baseRight) {
              Engine.drawFrame(gc, 917507, x, y, 0);
            }

            if (slotShownTime[i] < 0 && x + h >= Engine.getX(id)) {
              slotShownTime[i] = now;
            }
        }

        if (slotShownTime[i] >= 0) {
          Engine.paintSprite(id, 0, 0);
        }
      }
    }

    if (animPhase != 0) {
      GameCanvasScreen.pushClip(gc);
      GameCanvasScreen.setClip(gc, 0, panelY, Engine.getViewWidth(), panelWidth);
      secs = Engine.getFont(0);
      shift = Engine.getViewWidth() / 2 - Engine.getTextWidth(secs, Engine.getString(394)) / 2;
      Engine.drawText(secs, Engine.getString(394), shift, 63 - Engine.getFontHeight(secs) / 2);
      GameCanvasScreen.popClip(gc);
      Engine.drawFrame(gc, 917506, panelX, 63 - Engine.getFrameHeight(917506), 0);
      Engine.drawFrame(gc, 917505, spriteY, 63, 0);
    }

    if (count1Dirty) {
      secs = 0;
      shift = 35;
      baseRight = Engine.getStarCount(1);
      startX = Engine.getFrameWidth(65548) + 2;

      while(secs < baseRight) {
        ++secs;
        Engine.drawFrame(gc, 65548, shift, 25, 0);
        shift += startX;
      }

      if (baseRight > peakCount1) {
        peakCount1 = baseRight;
        placeSlot(111, 0);
      }

    }
  }


  public static void paint(boolean force, boolean commit) {
    if (gameId > 0 && !isBusyState() && (Engine.isRunning(gameId) || force)) {
      if (force) {
        resetState();
      }

      if (!Engine.isFlagSet(Engine.pauseFlag) || force) {
        Graphics gc = GameCanvasScreen.getInstance().getGraphics();
        GameCanvasScreen.pushClip(gc);
        // The board is clipped below the 32 pixel header so shake offsets cannot paint over the
        // HUD.
        GameCanvasScreen.setClip(gc, 0, 32, Engine.screenWidth, Engine.screenHeight - 32);
        if (!demoMode) {
          Engine.drawBoard(gc, randX, shakeOffset);
        } else {
          Engine.drawDemoBoard(gc, randX, shakeOffset);
        }

        GameCanvasScreen.popClip(gc);
        // The first frame after resetState repaints the whole header, wrapping it in its own
        // begin/end update when none is active.
        if (firstFrame) {
          firstFrame = false;
          if (!Engine.isUpdating(gameId)) {
            Engine.beginUpdate(gameId);
            drawHeader(gameId, 0, 0);
            Engine.endUpdate(gameId);
          } else {
            drawHeader(gameId, 0, 0);
          }
        } else {
          paintHud(gc);
        }
      }

      if (commit) {
        Engine.flushGraphics();
      }

    }
  }
}
