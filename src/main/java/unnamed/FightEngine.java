/*
 * Runs a two-fighter fight state machine: setFighterState moves a fighter into a new state,
 * notifies listeners and restarts its animation from that state's stats row. updateFighter is the
 * per-tick step for one fighter. It expires hit status and timed modes, lets the AI react,
 * resolves a hit against the other fighter (evasion, damage, blocking, stun, tutorial mission
 * counts, hit reactions), then turns the state into a movement delta and advances the animation
 * frame. All state lives in static arrays indexed by fighter 0 or 1, so both fighters share one
 * engine. Each call reads currentTime once and stores it in lastUpdateTime, so movement and frame
 * timing use the time since the previous call for that fighter.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Random;

public class FightEngine
        implements Enumeration {

    private static final char[][] charTable;
    private static final char[] charBuffer;
    private static final byte[] byteTable;
    private static final byte[] flagBytes;
    private static final byte[] byteTable2;
    private static final int[][] attackTable;
    /**
     * Row per fighter state: column 0 is the default frame slot, column 1 is 1 when the animation
     * loops, column 2 is the timing passed to applyFighterState, and column 3 is the listener
     * value, where -1 means none.
     */
    private static final int[][] fighterStats;
    private static final byte[] byteBlob;
    public static final int[] presetValues;
    public static final int[] bitMasks;

    public static boolean[] autoPlay;
    public static boolean[] completedFlags;
    public static boolean[] flagMap;
    public static boolean[] flippedFrames;
    /**
     * Per fighter, maps a frame slot to the animation id that applyFighterState, paletteCount and
     * the frame helpers take.
     */
    public static int[][] frameIndexTable;

    private static boolean practiceMode;
    private static int[] currentFrame;
    private static String[] labelCache;
    private static boolean[] dirtyFlags;
    private static int[] colorIndex;
    private static boolean statusFlag;
    private static int[] flagsTable;
    /**
     * One byte record of 13 entries per action kind: offset 0 hit kind, 1 the progress at which
     * the move stops being active (-1 means never), 2 speed, 3 power, 4 reaction type.
     */
    private static byte[][] moveData;
    private static boolean[] canCombo;
    private static int[] frameStartTime;
    private static boolean[] animationDone;
    private static int index;
    private static boolean[] dirty;
    private static int[] lastIndex;
    /**
     * Indexed [lessonIndex][bottomRow][field]: field 4 is the action that counts for the row and
     * field 5 counts successes, with the third one ending the round.
     */
    private static int[][][] missionTable;
    private static boolean autoSave;
    /**
     * Source of listener ids; each id is dispatched on getItemType, and any type other than 37
     * prints a message and throws.
     */
    private static FightEngine listenerList;
    private static int[] blockFactors;
    private static boolean[] activeStates;
    private static boolean dirty2;
    private static int[] elapsedTimes;
    private static int[] cursorTable;
    private static int count;
    private static int xPos;
    private static int[] accumulatedTimes;
    private static int[] lastUpdateTime;
    private static int[] stateStartTime;
    private static int total;
    /**
     * Filled by hits and capped at maxHealthOf; emptied when an action of kind 9 starts outside
     * practice mode.
     */
    private static int[] meter;
    private static int[] guardWeights;
    private static int baseX;
    private static int[] powerScale;
    private static boolean bonusArmed;
    private static boolean positionChanged;
    private static int[] animationMode;
    private static int[] animationEndAction;
    private static int[] alternates;
    private static int[] attackIndex;
    private static int mode;
    /**
     * Reduced by each landed hit's damage and never left below zero.
     */
    private static int[] baseTimes;
    private static int tick;
    private static int level;
    private static int[] attackStrength;
    private static int limit;
    private static int amount;
    /**
     * Damage landed in the current action run; reset on entering state 6 and compared with the
     * stun threshold.
     */
    private static int[] comboScore;
    /**
     * Takes 0, 1 or 2 here; any nonzero value falls back to 0 once 3500 ms pass after
     * lastPressTimes for that side.
     */
    private static int[] hitStatus;
    private static int bottomRow;
    private static int baseRow;
    private static int value;
    private static int[] nextState;
    private static int tutorialTimer;
    private static int lessonIndex;
    private static int[] baseDamage;
    private static int[] moveDeltaX;
    private static int[] moveDeltaY;
    private static int[] actionState;
    private static int bonusAction;
    private static int phase;
    private static int stage;
    private static int barHeight;
    public static Random random;
    public static int[] fighterState;
    public static int[] actionTable;
    public static int activeIndex;
    public static int[] lastPressTimes;
    /**
     * Selects the 13-byte record in moveData; kinds 7, 8 and 9 get special handling in the hit
     * code.
     */
    public static int[] actionKind;

    /**
     * frameSlot of -1 asks for the new state's default slot; if that default is also -1, the
     * running animation is left alone.
     */
    public static void setFighterState(int fighter, int state, int frameSlot) {
        // Only the move into state 6 runs this, not a repeat of it. The switch has only a default,
        // so for kind 9 its body always runs. Outside practice it empties the meter and places
        // slot 110, using side 2 for fighter 0 and side 1 for fighter 1.
        if (state == 6 && fighterState[fighter] != 6) {
            comboScore[fighter] = 0;
            if (actionKind[fighter] == 9) {
                switch (attackIndex[fighter]) {
                    default:
                        if (!practiceMode) {
                            meter[fighter] = 0;
                            int side;
                            if (fighter != 1) {
                                side = 2;
                            } else {
                                side = 1;
                            }
                            GameScreen.placeSlot(110, side);
                        }
                        break;
                }
                clearHitState(fighter);
            }
        }
        // activeStates is set by a hit with combo above 1, so leaving state 6 after such a hit
        // places slot 108 once and clears the flag.
        if (state != 6 && fighterState[fighter] == 6 && activeStates[fighter] && !practiceMode) {
            activeStates[fighter] = false;
            int side;
            if (fighter == 1) {
                side = 1;
            } else {
                side = 2;
            }
            GameScreen.placeSlot(108, side);
        }
        // Listeners are told only on a real state change where the old or new state has a column-3
        // value. This runs before fighterState is overwritten and passes the old state's value.
        if (fighterState[fighter] != state) {
            int newValue = fighterStats[state][3];
            int oldValue = fighterStats[fighterState[fighter]][3];
            if (newValue != -1 || oldValue != -1) {
                Enumeration enumeration = listenerList.listenerIds();
                while (enumeration.hasMoreElements()) {
                    int listener = ((Integer) enumeration.nextElement()).intValue();
                    switch (getItemType(listener)) {
                        case 37:
                            checkTutorialStep(listener, fighter, oldValue);
                            break;

                        default:
                            System.out.println(new StringBuffer().append("unrecognized FighterListener type ").append(getItemType(listener)).toString());
                            // Any listener type other than 37 stops the update with an exception
                            // instead of being skipped.
                            throw new NullPointerException();
                    }
                }
            }
        }
        // The start time is stamped even when the state is unchanged, so setting the same state
        // again restarts its timing.
        fighterState[fighter] = state;
        stateStartTime[fighter] = currentTime();
        if (frameSlot == -1) {
            frameSlot = fighterStats[fighterState[fighter]][0];
        }
        if (frameSlot != -1) {
            int now = currentTime();
            int timing = fighterStats[fighterState[fighter]][2];
            int frame = frameIndexTable[fighter][frameSlot];
            boolean looping;
            // Only a column-1 value of exactly 1 makes the animation loop; any other value plays
            // it once.
            if (fighterStats[fighterState[fighter]][1] != 1) {
                looping = false;
            } else {
                looping = true;
            }
            applyFighterState(fighter, now, timing, frame, looping);
        }
    }

    /**
     * Must run once per tick per fighter; the hit step always targets the other fighter, 1 -
     * fighter.
     */
    public static void updateFighter(int fighter) {
        int now = currentTime();
        // break update leaves this block early, skipping movement, but the animation step and the
        // lastUpdateTime stamp below still run.
        update:
        if (fighterState[fighter] == 11) {
            emitSound(fighter);
            if (isCategoryThree(fighter) && matchesThreshold(fighter, 12)) {
                int time = currentTime();
                int timing = fighterStats[fighterState[fighter]][2];
                int frame = frameIndexTable[fighter][0x13];
                boolean looping;
                if (fighterStats[fighterState[fighter]][1] != 1) {
                    looping = false;
                } else {
                    looping = true;
                }
                applyFighterState(fighter, time, timing, frame, looping);
            }
        } else {
            // Both sides are checked on every call, whichever fighter is being updated.
            for (int side = 0; side < 2; side++) {
                if (hitStatus[side] != 0 && currentTime() - lastPressTimes[side] > 3500) {
                    hitStatus[side] = 0;
                }
                // When remainingTime drops to zero or below, the meter takes that value and hit
                // state is cleared. In practice mode the meter is then refilled to maxHealthOf.
                if (dirtyFlags[side]) {
                    int remaining = remainingTime(side);
                    if (remaining <= 0) {
                        meter[side] = remaining;
                        clearHitState(side);
                        if (practiceMode) {
                            meter[side] = maxHealthOf(side);
                        }
                    }
                }
            }

            // The AI reacts only for an autoPlay fighter whose dirty flag is clear.
            if (!dirty[fighter] && autoPlay[fighter]) {
                int progress = actionProgress();
                int opponent = 1 - fighter;
                boolean threatened;
                // An opponent action of kind 7 always counts as a threat; actionState 0 or 7 never
                // does. Otherwise it is a threat while progress is below the move's active-until
                // byte: with byte 5 and progress 3 it is a threat, and at progress 5 it is not.
                if (actionKind[opponent] == 7) {
                    threatened = true;
                } else {
                    switch (actionState[opponent]) {
                        case 0:
                        case 7:
                            threatened = false;
                            break;

                        default:
                            if (moveData[actionTable[opponent]][actionKind[opponent] * 13 + 1] <= progress) {
                                threatened = false;
                            } else {
                                threatened = true;
                            }
                            break;
                    }
                }
                int reaction;
                // Threats get reaction 1 only when difficulty() is below 4; at higher values the
                // AI always acts as if unthreatened.
                if (threatened && difficulty() < 4) {
                    reaction = 1;
                } else {
                    reaction = 0;
                }
                // State 0 always picks a response, state 5 only when not threatened (after
                // refreshing state 5), states 6 to 9 and 12 never, and any other state only under
                // threat.
                switch (fighterState[fighter]) {
                    case 0:
                        setTileInfo(fighter, progress, reaction);
                        break;

                    case 5:
                        if (reaction == 0) {
                            refreshObjectState(fighter, 5);
                            setTileInfo(fighter, progress, reaction);
                        }
                        break;

                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 12:
                        break;

                    default:
                        if (reaction != 0) {
                            setTileInfo(fighter, progress, reaction);
                        }
                        break;
                }
            }
            int baseFlags = getBaseFlagsOf(fighter);
            if (baseFlags != 0) {
                // offers each set flag bit in turn until one is accepted
                for (int bit = 0; bit < 8 && ((1 << bit & baseFlags) == 0 || !receiveAction(fighter, 1, bit)); bit++) {
                }
                // The flags are read again instead of reusing baseFlags, so bit 0 is tested on the
                // value as it stands after the receiveAction offers.
                if ((1 & getBaseFlagsOf(fighter)) != 0) {
                    int action = actionKind[fighter];
                    // These four bytes come from the attacker's current move record and drive
                    // activity, damage, reaction and hit slot for every target below.
                    byte activeUntil = moveData[actionTable[fighter]][action * 13 + 1];
                    byte power = moveData[actionTable[fighter]][action * 13 + 3];
                    byte reactionType = moveData[actionTable[fighter]][action * 13 + 4];
                    byte hitKind = moveData[actionTable[fighter]][action * 13 + 0];
                    for (int target = 0; target < 2; target++) {
                        if (target != fighter) {
                            // baseDamage serves as the combo count in the damage formula; a count
                            // of 1 or less gives no combo bonus.
                            int combo = baseDamage[fighter];
                            int hitSlot = -1;
                            boolean active;
                            // A move with active-until -1 stays active for its whole run;
                            // otherwise it stops once actionProgress reaches that byte.
                            if (activeUntil != -1 && actionProgress() >= activeUntil) {
                                active = false;
                            } else {
                                active = true;
                            }
                            if (active) {
                                boolean guarding;
                                if (matchesThreshold(target, 3) || matchesThreshold(target, 12)) {
                                    guarding = true;
                                } else {
                                    guarding = false;
                                }
                                boolean normalAction;
                                if (actionKind[fighter] == 8) {
                                    normalAction = false;
                                } else {
                                    normalAction = true;
                                }
                                // The hit goes through when exactly one side is true. A normal
                                // move lands on an unguarded target, and kind 8 lands only on a
                                // guarding one. Example: kind 8 against an unguarded target skips
                                // the whole hit.
                                if (guarding ^ normalAction) {
                                    int rage;
                                    if (dirtyFlags[fighter]) {
                                        rage = GameTuning.rageFactor;
                                    } else {
                                        rage = 1;
                                    }
                                    // Subtraction binds before the shift, so the combo term is
                                    // (combo - 1) * 32, a 1/32 fixed-point multiplier. Example:
                                    // combo 1, rage 1 gives 32 >> 5 = 1, so damage = powerScale *
                                    // power. Combo 3 with comboBonus 50 gives 32 + 64 * 50 / 100 =
                                    // 64, so 64 >> 5 = 2 and damage doubles.
                                    int damage = powerScale[fighter] * (rage * (32 + (combo - 1 << 5) * GameTuning.comboBonus / 100) >> 5) * power;
                                    // The attacker's meter grows only when its timed mode is off
                                    // and the move is not kind 9, and it is capped at maxHealthOf.
                                    if (!dirtyFlags[fighter] && actionKind[fighter] != 9) {
                                        meter[fighter] += damage * GameTuning.rageGainFactor;
                                        if (meter[fighter] > maxHealthOf(fighter)) {
                                            meter[fighter] = maxHealthOf(fighter);
                                        }
                                    }
                                    // Evasion is rolled only for an unguarded target that has no
                                    // hit status.
                                    if (!guarding && hitStatus[target] == 0) {
                                        boolean evaded;
                                        evade:
                                        if (TurnState.isNotReady(target)) {
                                            if (difficulty() <= 15) {
                                                int ownWeight = guardWeights[target];
                                                int otherWeight = guardWeights[fighter];
                                                if (difficulty() < 3) {
                                                    if (!TurnState.isIdle(target)) {
                                                        evaded = false;
                                                        break evade;
                                                    }
                                                    otherWeight *= 3;
                                                } else {
                                                    ownWeight *= 2;
                                                }
                                                // The roll is uniform from 1 to own + other, and the
                                                // target evades when the roll is at most its own
                                                // weight. Example: weights 10 and 10 at difficulty 5
                                                // give 20 against 10, so rolls 1 to 20 of 30 evade.
                                                if (ownWeight < Math.abs(random.nextInt()) % (ownWeight + otherWeight) + 1) {
                                                    evaded = false;
                                                } else {
                                                    evaded = true;
                                                }
                                            } else {
                                                evaded = true;
                                            }
                                        } else {
                                            evaded = false;
                                        }
                                        // An evaded hit plays sound slot 2 on the attacker, or on
                                        // the target if that fails, and skips the rest of this
                                        // target's handling.
                                        if (evaded) {
                                            if (!playSlotSound(fighter, 2)) {
                                                playSlotSound(target, 2);
                                            }
                                            continue;
                                        }
                                    }
                                    boolean blocking;
                                    if (fighterState[target] == 5) {
                                        blocking = true;
                                    } else {
                                        blocking = false;
                                    }
                                    boolean absorbed;
                                    // Absorbed means the target is in state 5 and the move is not
                                    // kind 9; an absorbed hit still deals reduced damage but gets
                                    // no hit reaction.
                                    if (blocking && actionKind[fighter] != 9) {
                                        absorbed = true;
                                    } else {
                                        absorbed = false;
                                    }
                                    // Records whether this hit came from a combo; setFighterState
                                    // reads it when the attacker leaves state 6.
                                    if (combo <= 1) {
                                        activeStates[fighter] = false;
                                    } else {
                                        activeStates[fighter] = true;
                                    }
                                    // Block reduction for non-kind-9 moves: damage * factor /
                                    // powerScale[target] >> 5. Example: damage 64, factor 16,
                                    // powerScale 2 gives 512 >> 5 = 16.
                                    if (blocking) {
                                        if (actionKind[fighter] != 9) {
                                            int guardIndex = attackIndex[target];
                                            int factor = blockFactors[guardIndex];
                                            int divisor;
                                            if (blocking) {
                                                divisor = powerScale[target];
                                            } else {
                                                divisor = 32;
                                            }
                                            damage = damage * factor / divisor >> 5;
                                        }
                                    } else if (dirtyFlags[fighter]) {
                                        GameScreen.startRound(5, 5, 200);
                                    }
                                    // Only damage dealt by fighter 1 is added to activeIndex.
                                    if (fighter == 1) {
                                        activeIndex += damage;
                                    }
                                    // Damage counts toward the stun combo only while the target
                                    // has no hit status.
                                    if (hitStatus[target] == 0) {
                                        comboScore[fighter] += damage;
                                    }
                                    baseTimes[target] -= damage;
                                    if (baseTimes[target] < 0) {
                                        baseTimes[target] = 0;
                                    }
                                    // A target already at status 2 gets code 1. Otherwise status 2
                                    // is applied once comboScore reaches thresholdOf(target) *
                                    // damageForStun / 100, for example threshold 200 at 50 gives
                                    // 100.
                                    switch (hitStatus[target]) {
                                        case 2:
                                            setStatusCode(fighter, target, 1);
                                            break;
                                    }
                                    if (hitStatus[target] == 0 && comboScore[fighter] >= thresholdOf(target) * GameTuning.damageForStun / 100) {
                                        setStatusCode(fighter, target, 2);
                                    }
                                    // Tutorial listeners count a landed hit only while
                                    // tutorialTimer is negative. Success raises field 5; counts 1
                                    // and 2 play sounds 2 and 1, and the third ends the round.
                                    Enumeration enumeration = listenerList.listenerIds();
                                    while (enumeration.hasMoreElements()) {
                                        int listener = ((Integer) enumeration.nextElement()).intValue();
                                        switch (getItemType(listener)) {
                                            case 37:
                                                if (tutorialTimer < 0) {
                                                    switch (lessonIndex) {
                                                        case 0:
                                                            switch (bottomRow) {
                                                                case 3:
                                                                case 4:
                                                                case 5:
                                                                case 6:
                                                                    if (action == missionTable[lessonIndex][bottomRow][4]) {
                                                                        missionTable[lessonIndex][bottomRow][5]++;
                                                                        if (missionTable[lessonIndex][bottomRow][5] < 3) {
                                                                            playSound(3 - missionTable[lessonIndex][bottomRow][5]);
                                                                        } else {
                                                                            endRound();
                                                                        }
                                                                    }
                                                                    break;

                                                                // This row ignores which action landed and counts
                                                                // any hit while fighter 1 has its timed mode on.
                                                                case 7:
                                                                    if (dirtyFlags[1]) {
                                                                        missionTable[lessonIndex][bottomRow][5]++;
                                                                        if (missionTable[lessonIndex][bottomRow][5] < 3) {
                                                                            playSound(3 - missionTable[lessonIndex][bottomRow][5]);
                                                                        } else {
                                                                            endRound();
                                                                        }
                                                                    }
                                                                    break;
                                                            }
                                                            break;

                                                        case 1:
                                                            switch (bottomRow) {
                                                                case 0:
                                                                case 1:
                                                                case 2:
                                                                case 3:
                                                                case 4:
                                                                case 5:
                                                                    // Row 5 is tried only on the first hit after dirty2
                                                                    // is cleared. dirty2 is set even when the action
                                                                    // does not match, so a wrong first hit uses up the
                                                                    // chance.
                                                                    if (bottomRow == 5) {
                                                                        if (dirty2) {
                                                                            break;
                                                                        }
                                                                        dirty2 = true;
                                                                    }
                                                                    if (action == missionTable[lessonIndex][bottomRow][4]) {
                                                                        missionTable[lessonIndex][bottomRow][5]++;
                                                                        if (missionTable[lessonIndex][bottomRow][5] < 3) {
                                                                            playSound(3 - missionTable[lessonIndex][bottomRow][5]);
                                                                        } else {
                                                                            endRound();
                                                                        }
                                                                    }
                                                                    break;

                                                                case 6:
                                                                    // Row 6 needs bonusAction while bonusArmed is set,
                                                                    // and disarms on success, so each arming counts
                                                                    // once. Row 7 does the same with baseRow and
                                                                    // autoSave.
                                                                    if (action == bonusAction && bonusArmed) {
                                                                        bonusArmed = false;
                                                                        missionTable[lessonIndex][bottomRow][5]++;
                                                                        if (missionTable[lessonIndex][bottomRow][5] < 3) {
                                                                            playSound(3 - missionTable[lessonIndex][bottomRow][5]);
                                                                        } else {
                                                                            endRound();
                                                                        }
                                                                    }
                                                                    break;

                                                                case 7:
                                                                    if (action == baseRow && autoSave) {
                                                                        autoSave = false;
                                                                        missionTable[lessonIndex][bottomRow][5]++;
                                                                        if (missionTable[lessonIndex][bottomRow][5] < 3) {
                                                                            playSound(3 - missionTable[lessonIndex][bottomRow][5]);
                                                                        } else {
                                                                            endRound();
                                                                        }
                                                                    }
                                                                    break;
                                                            }
                                                            break;
                                                    }
                                                }
                                                break;

                                            default:
                                                System.out.println(new StringBuffer().append("unrecognized FighterListener type ").append(getItemType(listener)).toString());
                                                throw new NullPointerException();
                                        }
                                    }

                                    // A target with hit status 1 goes straight to state 8 with
                                    // slot 3; any other target gets a reaction chosen below.
                                    if (hitStatus[target] != 1) {
                                        // If TurnState.isFinished reports the attacker finished,
                                        // the target goes to state 7 with slot 3 whatever the
                                        // reaction type.
                                        if (!TurnState.isFinished(fighter)) {
                                            // Reaction type 0 takes the hit slot from the hit kind
                                            // (0 gives 5, 1 gives 6, 3 comes from toggleArmed);
                                            // any other kind leaves -1, which means the state's
                                            // default slot. Reaction type 1 always uses slot 3,
                                            // and any other type gives no reaction here.
                                            switch (reactionType) {
                                                case 0:
                                                    if (!guarding) {
                                                        switch (hitKind) {
                                                            case 0:
                                                                hitSlot = 5;
                                                                break;

                                                            case 1:
                                                                hitSlot = 6;
                                                                break;

                                                            case 3:
                                                                hitSlot = TurnState.toggleArmed(target);
                                                                break;
                                                        }
                                                        if (!absorbed) {
                                                            reinitializeSlot(target, 7, hitSlot);
                                                        }
                                                    }
                                                    // When the slot is 3, the target's type defaults are
                                                    // applied; otherwise pickUnit(0, 3) is called, which
                                                    // also covers a guarded target whose slot stayed -1.
                                                    if (!absorbed) {
                                                        if (hitSlot != 3) {
                                                            pickUnit(0, 3);
                                                        } else {
                                                            applyTypeDefaults(target);
                                                        }
                                                    }
                                                    break;

                                                case 1:
                                                    if (!absorbed) {
                                                        applyTypeDefaults(target);
                                                        reinitializeSlot(target, 7, 3);
                                                    }
                                                    break;
                                            }
                                        } else {
                                            reinitializeSlot(target, 7, 3);
                                        }
                                        // If beginHold refuses, the hit sound is skipped for this
                                        // target.
                                        if (!TurnState.beginHold(target)) {
                                            continue;
                                        }
                                    } else {
                                        reinitializeSlot(target, 8, 3);
                                    }
                                    // Sound slot 1 marks an absorbed hit and 0 a clean one; the
                                    // attacker is tried first and the target only if that fails.
                                    int soundSlot;
                                    if (absorbed) {
                                        soundSlot = 1;
                                    } else {
                                        soundSlot = 0;
                                    }
                                    if (!playSlotSound(fighter, soundSlot)) {
                                        playSlotSound(target, soundSlot);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // In state 7, once isCategoryThree holds, the fighter returns to its alternate state,
            // or goes to 12 when stunned. Either way break update skips the exit and movement
            // below.
            if (fighterState[fighter] == 7 && isCategoryThree(fighter)) {
                if (matchesThreshold(fighter, 3) && currentFrame[fighter] != 0) {
                    reinitializeSlot(fighter, alternates[fighter], -1);
                    break update;
                }
                if (hitStatus[fighter] == 2) {
                    reinitializeSlot(fighter, 12, -1);
                    break update;
                }
            }
            // State 6 exits to nextState with cursorTable's slot once actionState is 0; other
            // states exit whenever isCategoryThree holds.
            boolean finishedAction;
            if (fighterState[fighter] == 6) {
                if (actionState[fighter] != 0) {
                    finishedAction = false;
                } else {
                    finishedAction = true;
                }
                if (finishedAction) {
                    setFighterState(fighter, nextState[fighter], cursorTable[fighter]);
                }
            } else if (fighterState[fighter] != 6 && isCategoryThree(fighter)) {
                setFighterState(fighter, nextState[fighter], cursorTable[fighter]);
            }
            // Speeds are per 1000 ms, because the delta is speed times elapsed ms divided by 1000.
            // Example: state 2 facing forward for 20 ms gives 3072 * 20 / 1000 = 61.
            int horizontal = 0;
            int vertical = 0;
            int elapsed = now - lastUpdateTime[fighter];
            boolean facingForward;
            // direction is +1 while flagMap is false and -1 when it is set; it scales every case
            // except state 6.
            if (!flagMap[fighter]) {
                facingForward = true;
            } else {
                facingForward = false;
            }
            int direction;
            if (facingForward) {
                direction = 1;
            } else {
                direction = -1;
            }
            emitSound(fighter);
            switch (fighterState[fighter]) {
                case 3:
                    vertical = -35840 * direction;
                    break;

                case 4:
                    vertical = 35840 * direction;
                    break;

                case 1:
                    horizontal = -2457 * direction;
                    break;

                case 2:
                    horizontal = 3072 * direction;
                    break;

                // State 6 moves backward at the action's speed. Kind 9 on table 4 gets its speed
                // from computeSpeed. Otherwise speed is (byte 2 << 10) * 1000 / (20 * paletteCount
                // of the action's frame). Example: byte 3 with paletteCount 10 gives 3072 * 1000 /
                // 200 = 15360.
                case 6:
                    int speed;
                    if (actionState[fighter] != 0) {
                        if (actionKind[fighter] == 9 && actionTable[fighter] == 4) {
                            speed = TurnState.computeSpeed(fighter);
                        } else {
                            byte frameSlot = byteBlob[actionKind[fighter]];
                            int duration = 20 * paletteCount(frameIndexTable[fighter][frameSlot]);
                            speed = (moveData[actionTable[fighter]][actionKind[fighter] * 13 + 2] << 10) * 1000 / duration;
                        }
                    } else {
                        speed = 0;
                    }
                    horizontal = -speed;
                    break;

                // In state 7 the speed comes from getRenderFlags while matchesThreshold(fighter,
                // 3) holds, and is a fixed 512 otherwise.
                case 7:
                    if (matchesThreshold(fighter, 3)) {
                        horizontal = getRenderFlags(fighter);
                    } else {
                        horizontal = 512;
                    }
                    break;

                // State 8 lasts while hit status is 1 and returns to the alternate state as soon
                // as it is not.
                case 8:
                    if (hitStatus[fighter] != 1) {
                        reinitializeSlot(fighter, alternates[fighter], -1);
                    } else {
                        horizontal = getRenderFlags(fighter);
                    }
                    break;

                // State 12 lasts while hit status is 2 and then returns to state 0.
                case 12:
                    if (hitStatus[fighter] != 2) {
                        reinitializeSlot(fighter, 0, -1);
                    }
                    break;

                case 0:
                    break;
            }
            int deltaX = horizontal * elapsed;
            // The deltas are written only when nonzero, so a still fighter keeps its previous
            // moveDelta values; positionChanged is only ever set here.
            if (deltaX != 0) {
                positionChanged = true;
                moveDeltaX[fighter] = deltaX / 1000;
            }
            int deltaY = vertical * elapsed;
            if (deltaY != 0) {
                positionChanged = true;
                moveDeltaY[fighter] = deltaY / 1000;
            }
        }
        // Animation stops advancing when animationMode is -1 or the end action is 4.
        if (animationEndAction[fighter] != 4 && animationMode[fighter] != -1) {
            if (!animationDone[fighter]) {
                // flagsTable carries this tick's frame byte and stays 0 unless the frame changes
                // or the animation finishes.
                flagsTable[fighter] = 0;
                int animation = colorIndex[fighter];
                int frame = currentFrame[fighter];
                int frameElapsed = now - frameStartTime[fighter];
                boolean flipped = flippedFrames[fighter];
                boolean looping = completedFlags[fighter];
                // Each frame lasts duration / frameCount ms; for example 300 ms over 6 frames
                // gives 50 ms per frame.
                int duration = paletteCount(animation);
                int frameCount = frameCountOf(animation);
                // adjustForDirection maps the stored frame into play order for flipped animations,
                // and maps the result back before it is stored.
                int frameNumber = adjustForDirection(animation, frame, flipped);
                int frameTime;
                if (looping) {
                    frameTime = duration / frameCount;
                } else {
                    frameTime = duration / (frameCount - 0);
                }
                int nextFrame;
                // Looping animations wrap (frame 5 of 6 goes to 0), while one-shot ones stay on
                // the last frame.
                if (looping) {
                    nextFrame = (frameNumber + 1) % frameCount;
                } else {
                    nextFrame = Math.min(frameNumber + 1, frameCount - 1);
                }
                // The frame advances only once the current one has been shown for its full time.
                if (frameElapsed < frameTime) {
                    nextFrame = frameNumber;
                }
                int newFrame = adjustForDirection(animation, nextFrame, flipped);
                if (newFrame != currentFrame[fighter]) {
                    currentFrame[fighter] = newFrame;
                    frameStartTime[fighter] = now;
                    flagsTable[fighter] = slotByte(colorIndex[fighter], currentFrame[fighter]);
                }
                int checkAnimation = colorIndex[fighter];
                int checkFrame = currentFrame[fighter];
                int checkElapsed = now - frameStartTime[fighter];
                boolean checkFlipped = flippedFrames[fighter];
                boolean checkLooping = completedFlags[fighter];
                boolean finished;
                // Only a one-shot animation can finish, and only after its last frame has been
                // shown for a full frame time.
                if (!checkLooping) {
                    int lastFrameCount = frameCountOf(checkAnimation);
                    if (adjustForDirection(checkAnimation, checkFrame, checkFlipped) == lastFrameCount - 1) {
                        int checkDuration = paletteCount(checkAnimation);
                        int lastFrameTime;
                        if (!checkLooping) {
                            lastFrameTime = checkDuration / (lastFrameCount - 0);
                        } else {
                            lastFrameTime = checkDuration / lastFrameCount;
                        }
                        if (checkElapsed >= lastFrameTime) {
                            finished = true;
                        } else {
                            finished = false;
                        }
                    } else {
                        finished = false;
                    }
                } else {
                    finished = false;
                }
                // If no frame byte was set this tick, -128 marks the completion in flagsTable.
                if (finished) {
                    if (flagsTable[fighter] == 0) {
                        flagsTable[fighter] = -128;
                    }
                    animationDone[fighter] = true;
                }
            } else if (flagsTable[fighter] != 0 && (flagsTable[fighter] & 0x80) == 0) {
                flagsTable[fighter] = -128;
            } else {
                flagsTable[fighter] = 0;
            }
            // Mode 3 never releases the slot. A finished animation that can combo is released at
            // once; otherwise mode 2 releases when finished, and mode 0 acts on the end action.
            if (animationMode[fighter] != 3) {
                if (animationDone[fighter] && canCombo[fighter]) {
                    releaseSlot(fighter);
                } else {
                    switch (animationMode[fighter]) {
                        case 2:
                            if (animationDone[fighter]) {
                                releaseSlot(fighter);
                            }
                            break;

                        case 0:
                            if (animationDone[fighter]) {
                                // End action 0 moves to mode 1, which never releases here. End
                                // action 2 toggles the flag and moves to mode 2, which releases on
                                // a later tick. End actions 1 and 3 release now.
                                switch (animationEndAction[fighter]) {
                                    case 0:
                                        animationMode[fighter] = 1;
                                        break;

                                    case 2:
                                        toggleFlag(fighter, now);
                                        animationMode[fighter] = 2;
                                        break;

                                    case 1:
                                    case 3:
                                        releaseSlot(fighter);
                                        break;
                                }
                            }
                            break;
                    }
                }
            }
        }
        // Stamped on every path, including state 11 and the early exits, so the next call measures
        // elapsed time from here.
        lastUpdateTime[fighter] = now;
    }


}
