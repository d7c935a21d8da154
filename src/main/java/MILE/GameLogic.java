/*
 * Runs a memory game on a 208-pixel square play area. Each round adds one randomly chosen row of
 * three card symbols to a growing sequence, shows every row in turn, then has the player rebuild
 * each row by cycling symbols and confirming. While screen 0 is up, draw calls update on every
 * paint: it reads the clock, applies input, steps the state machine and paints, and all of these
 * share the static fields below. A state change is requested by setting nextState and committed by
 * advanceState, so render draws a state's own content only on frames with no change pending. A
 * perfect round scores its points times a doubling multiplier. A mistake sends the score to the
 * result screen, and winning round roundTarget saves progress of 100.
 */
package MILE;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class GameLogic {
    /**
     * Makes the state-6 sound play once per visit: handleInput clears it just before requesting
     * state 6, and advanceState sets it after its first pass there.
     */
    static boolean messageShown = false;
    static int pauseTime = 0;
    /**
     * Copied into pauseTime when round roundTarget is won with progress below 100; configure picks
     * it from gameMode.
     */
    static int bonusLimit = 0;
    /**
     * configure's starting value for pauseTime.
     */
    static int stepLimit = 0;
    /**
     * The round whose first win records progress 100 and ends the game: 4 by default, 5 in mode
     * 16.
     */
    static int roundTarget = 0;
    static long lastTime;
    /**
     * Running sum of the clamped frame deltas.
     */
    static long elapsedTime;
    /**
     * Milliseconds since the previous frame, kept within 0 to 1000 by updateElapsed.
     */
    static int frameDelta;
    /**
     * Text for the centre message box; filled only in state 6, and render empties it after every
     * frame.
     */
    static StringBuffer messageBuffer = new StringBuffer(32);
    /**
     * Milliseconds spent in the current state, or since the last row was finished in state 4;
     * advanceState clears it on each state change.
     */
    static int stateTimer;
    static int nextState;
    /**
     * State codes: 0 starts a game, 1 starts the next round, 7 and 8 show a title card, 3 shows
     * the target rows one by one, 4 lets the player enter rows, 9 shows the row just finished, and
     * 6 shows the result.
     */
    static int state;
    /**
     * Reward for the last finished row: 0, 5000 or 10000 from updateBonus. It is added to score,
     * and finishRound clears it when a row is wrong.
     */
    static int bonus = 0;
    /**
     * Frames left for the bonus hint in state 4: set to 200 on a perfect row, lowered by one each
     * frame the hint is drawn, and cleared by every state change.
     */
    static int penaltyTimer = 0;
    static int levelIndex;
    static int previousLevelIndex;
    /**
     * Slot of the current row being entered in state 4, counting up to the row's item count.
     */
    static int matchCount;
    /**
     * Index into the current slot's option list in patternTable; it wraps at both ends.
     */
    static int cursor;
    /**
     * Symbol rows the player must repeat: 25 rows of 3 slots, with -1 marking an empty slot.
     * countLevels stops at the first row whose slot 0 is -1.
     */
    static int[][] targetGrid = new int[25][3];
    /**
     * The player's entries, same shape as targetGrid; generatePattern seeds each slot with the
     * first option of its list.
     */
    static int[][] playerGrid = new int[25][3];
    /**
     * One set of option lists, one per slot. Each value is a frame number into SpriteData.frames,
     * so slot 0 can only hold 0, 8, 1 or 2.
     */
    static int[][][] patternTable = {{{0, 8, 1, 2}, {7, 4, 11, 6}, {3, 9, 10, 5}}};
    static int idleTicks;
    /**
     * Doubles at each new round, so a perfect round 3 counts its points four times.
     */
    static int multiplier;
    /**
     * Number of rows in play; it wraps from 25 back to 1.
     */
    static int round;
    /**
     * Milliseconds each target row stays up in state 3.
     */
    static int timeLimit = 0;
    /**
     * Cap for stateTimer in state 4: the timer stops growing once it passes this value.
     */
    static int maxTime = 0;
    static int score = 0;
    static int bonus5000Count = 0;
    static int bonus5000Total = 0;
    static int bonus10000Count = 0;
    static int bonus10000Total = 0;
    /**
     * Three x,y pairs, one per slot, in 1/256ths of a card's width and height from the row's
     * anchor. With a card 64 wide, slot 0's -220 moves it 55 pixels left.
     */
    static final int[] cardOffsets = new int[]{-220, -210, 50, -190, -100, 30};
    static BitmapFont font;
    static SpriteImage cardSprites;
    static SpriteImage tileSprite;
    static SpriteImage frameSprite;
    /** The record store that keeps the progress table. */
    static final String STORE_NAME = "MILE";
    /** 1 while the canvas is hidden: GameCanvas.keyPressed drops presses. */
    static int inputLock = 0;
    /** Set by GameCanvas.hideNotify; updateState brings the art and the music back. */
    static boolean wasHidden = false;
    /** Set once initialize has run: a paint that the host asks for earlier draws nothing. */
    static boolean initialized = false;

    /**
     * Text lines in table 134 start at entry 2, so index 0 reads entry 2.
     */
    private static String getText(final int index) {
        return GameCanvas.texts[134][index + 2];
    }

    /**
     * Sets the per-mode limits, with modes 16 and 14 overriding the default 5, 13 and 4. Then it
     * loads missing art and returns to state 0, so the next play frame starts a new game from
     * round 1.
     */
    static void configure() {
        bonusLimit = 5;
        stepLimit = 13;
        roundTarget = 4;
        if (GameCanvas.gameMode == 16) {
            bonusLimit = 25;
            stepLimit = 24;
            roundTarget = 5;
        }
        if (GameCanvas.gameMode == 14) {
            bonusLimit = 11;
            stepLimit = 24;
            roundTarget = 4;
        }
        pauseTime = stepLimit;
        loadImages();
        resetState();
    }

    /**
     * Loads only fields that are null, so it can run again after refreshImages without reloading
     * art still held.
     */
    private static void loadImages() {
        if (font == null) {
            font = GameCanvas.loadFont("/font");
        }
        if (cardSprites == null) {
            cardSprites = GameCanvas.loadImage("/cards");
        }
        if (tileSprite == null) {
            tileSprite = GameCanvas.loadImage("/tiles");
        }
        if (frameSprite == null) {
            frameSprite = GameCanvas.loadImage("/frame");
        }
    }

    /**
     * With reset, both indices take the level; otherwise the current index moves into
     * previousLevelIndex first.
     */
    private static void setLevel(final int level, final boolean reset) {
        if (reset) {
            levelIndex = level;
            previousLevelIndex = level;
            return;
        }
        previousLevelIndex = levelIndex;
        levelIndex = level;
    }

    /**
     * Clears score, bonus tallies and timers, and returns to round 1 with a multiplier of 1.
     */
    private static void resetState() {
        score = 0;
        bonus5000Count = 0;
        bonus5000Total = 0;
        bonus10000Count = 0;
        bonus10000Total = 0;
        idleTicks = 0;
        multiplier = 1;
        round = 1;
        timeLimit = 3000;
        maxTime = 10000;
        stateTimer = 0;
        nextState = 0;
        state = 0;
    }

    /**
     * loadImages reloads each image field that is null afterwards. font is nulled here, after its
     * sheet is released, so it always reloads.
     */
    static void refreshImages() {
        font.sheet = GameCanvas.releaseImage(font.sheet);
        font = null;
        cardSprites = GameCanvas.releaseImage(cardSprites);
        tileSprite = GameCanvas.releaseImage(tileSprite);
        frameSprite = GameCanvas.releaseImage(frameSprite);
        loadImages();
    }

    /**
     * Order matters: input and the state step both set nextState, and advanceState commits it
     * before render decides what to draw.
     */
    static void update() {
        updateElapsed();
        handleInput();
        advanceState(frameDelta);
        render();
        GameCanvas.finishFrame(-1, 36);
    }

    private static void advanceState(final int delta) {
        // In state 4 the timer stops once past maxTime; any time of 5000 or more already earns no
        // bonus.
        if (state != 4 || stateTimer <= maxTime) {
            stateTimer += delta;
        }
        if (nextState != state) {
            // The row resets to 0 on every change except 3 to 7, 7 to 3, 4 to 6, 4 to 9 and 9 to
            // 4. On 4 to 6 this keeps the row that handleInput chose for the result.
            if ((nextState != 7 || state != 3) && (nextState != 3 || state != 7)
                    && (nextState != 6 || state != 4) && (nextState != 9 || state != 4)
                    && (nextState != 4 || state != 9)) {
                setLevel(0, true);
            }
            stateTimer = 0;
            penaltyTimer = 0;
            state = nextState;
        }
        switch (state) {
            // resetState also sets state and nextState to 0, so nextState must be set to 7 after
            // it.
            case 0:
                resetState();
                nextState = 7;
                generatePattern();
                break;
            // Next round: doubles the multiplier and adds one row. generatePattern keeps the
            // targets of earlier rows and draws a new one only for the last.
            case 1:
                multiplier <<= 1;
                round++;
                if (round > 25) {
                    round = 1;
                }
                idleTicks = 0;
                generatePattern();
                stateTimer = 0;
                nextState = 7;
                break;
            // Each row shows for timeLimit ms. After the last row, the level goes to 0 and the
            // second title card follows; three rows at 3000 ms take about 9 seconds.
            case 3:
                if (stateTimer > timeLimit) {
                    if (levelIndex < countLevels() - 1) {
                        stateTimer = 0;
                        setLevel(levelIndex + 1, false);
                        nextState = 3;
                    } else {
                        setLevel(0, false);
                        nextState = 8;
                    }
                }
                break;
            case 4:
                break;
            // Picks the win or loss text and sound from the whole grid. The text is appended every
            // frame because render empties messageBuffer.
            case 6:
                if (findMismatch() == -1) {
                    if (!messageShown) {
                        GameCanvas.playSound(1);
                    }
                    messageBuffer.append(getText(3));
                } else {
                    if (!messageShown) {
                        GameCanvas.playSound(2);
                    }
                    messageBuffer.append(getText(4));
                }
                messageShown = true;
                break;
            // Title card before the targets, left by timeout or the confirm bits 65552.
            case 7:
                if (stateTimer > 3000 || (GameCanvas.newActions & 65552) != 0) {
                    stateTimer = 0;
                    nextState = 3;
                }
                break;
            case 8:
                if (stateTimer > 3000 || (GameCanvas.newActions & 65552) != 0) {
                    stateTimer = 0;
                    nextState = 4;
                }
                break;
            case 9:
                // stateTimer is 0 on the first frame here, so the confirm that finished the row
                // cannot also leave this screen.
                if (stateTimer > 0 && (GameCanvas.newActions & 65552) != 0) {
                    stateTimer = 0;
                    nextState = 4;
                }
                break;
        }
    }

    /**
     * Centres the tile strip vertically in the 208-pixel area (the subtraction binds before the
     * shift) and puts the frame 48 pixels lower. It then draws score, the state's row, the message
     * box and the bonus hint.
     */
    private static void render() {
        final int tileY = 208 - tileSprite.height >> 1;
        final int frameX = 208 - frameSprite.width >> 1;
        final int frameY = tileY + 48;
        // Background only for states 3, 4, 6 and 9. States 0 and 1 last a single frame, and 7 and
        // 8 fill the screen black.
        if (state != 7 && state != 8 && state > 1) {
            for (int x = 0; x < 208; x += tileSprite.width) {
                GameCanvas.drawImageAt(tileSprite, x, tileY);
            }
            GameCanvas.drawImageAt(frameSprite, frameX, frameY);
            GameCanvas.drawOverlay();
        }
        BitmapFont.alignment = 2;
        GameCanvas.text.setLength(0);
        GameCanvas.text.append(score);
        GameCanvas.selectFont(9);
        GameCanvas.drawText(GameCanvas.currentFont, 202, 6);
        BitmapFont.alignment = 1;
        // Skipped on a frame that ends with a change pending.
        if (state == nextState) {
            switch (state) {
                case 3:
                    drawRow(frameX, frameY, targetGrid[levelIndex], -1, null);
                    break;
                case 4:
                    // Only slots up to matchCount show, with arrows around the one being entered.
                    drawRow(frameX, frameY, playerGrid[levelIndex], matchCount, null);
                    break;
                case 6:
                    // Flags each slot whose entry differs from the target.
                    final int count = countRowItems(levelIndex);
                    final boolean[] mismatches = new boolean[count];
                    for (int idx = 0; idx < count; ++idx) {
                        mismatches[idx] = (targetGrid[levelIndex][idx] != playerGrid[levelIndex][idx]);
                    }
                    drawRow(frameX, frameY, playerGrid[levelIndex], -1, mismatches);
                    break;
                case 7:
                    GameCanvas.fillScreenRect(0, 0, 208, 208, -16777216);
                    GameCanvas.text.setLength(0);
                    GameCanvas.text.append(getText(0));
                    GameCanvas.selectFont(7);
                    BitmapFont.alignment = 1;
                    GameCanvas.drawText(GameCanvas.currentFont, 104, 104);
                    break;
                case 8:
                    GameCanvas.fillScreenRect(0, 0, 208, 208, -16777216);
                    GameCanvas.text.setLength(0);
                    GameCanvas.text.append(getText(1));
                    GameCanvas.selectFont(7);
                    BitmapFont.alignment = 1;
                    GameCanvas.drawText(GameCanvas.currentFont, 104, 104);
                    break;
                case 9:
                    // levelIndex has already moved past the finished row, so the row before it is
                    // shown.
                    drawRow(frameX, frameY, targetGrid[levelIndex - 1], -1, null);
                    break;
            }
        }
        // The hint appears only for a won round in state 6, in state 9, and in state 4 while
        // penaltyTimer is positive.
        boolean hintHidden = false;
        if (state == 6) {
            if (findMismatch() != -1) {
                hintHidden = true;
            }
        } else if ((state != 4 || penaltyTimer <= 0) && state != 9) {
            hintHidden = true;
        }
        GameCanvas.text.setLength(0);
        // Drawn every frame, even when empty, then cleared.
        GameCanvas.text.append((Object) messageBuffer);
        GameCanvas.selectFont(5);
        BitmapFont.alignment = 1;
        GameCanvas.texts[131][0] = GameCanvas.text.toString();
        GameCanvas.drawTextBox(GameCanvas.texts[131], 0, 1, 104, 104 - GameCanvas.currentFont.cellHeight / 2, 178, GameCanvas.currentFont.cellHeight + 2, 1, 9);
        messageBuffer.setLength(0);
        if (hintHidden) {
            return;
        }
        if (penaltyTimer > 0) {
            --penaltyTimer;
        }
        // Text 6 shows without a bonus, 7 after a 5000 bonus and 8 after 10000. The second line is
        // text 10 alone, or text 9 followed by a colon and the amount.
        int hintIndex = 6;
        if (bonus == 5000) {
            hintIndex = 7;
        }
        if (bonus == 10000) {
            hintIndex = 8;
        }
        GameCanvas.selectFont(5);
        GameCanvas.text.setLength(0);
        GameCanvas.text.append(getText(hintIndex));
        final int secondText = (hintIndex == 6) ? 10 : 9;
        GameCanvas.text.append('\n');
        GameCanvas.text.append(getText(secondText));
        if (secondText == 9) {
            GameCanvas.text.append(':');
            GameCanvas.text.append(bonus);
        }
        GameCanvas.texts[131][0] = GameCanvas.text.toString();
        GameCanvas.drawTextBox(GameCanvas.texts[131], 0, 1, 104, 104 + GameCanvas.currentFont.cellHeight / 2, 178, GameCanvas.currentFont.cellHeight + 2, 1, 9);
    }

    /**
     * Draws one row's faces from the shared card sheet. selected limits drawing to slots up to it
     * (-1 draws all), and marks, when given, tints wrong slots.
     */
    private static void drawRow(final int x, final int y, final int[] faces, final int selected, final boolean[] marks) {
        final int length = faces.length;
        final int baseX = x + 70;
        final int baseY = y + 70;
        for (int idx = 0; idx < length; ++idx) {
            if (selected != -1 && idx > selected) {
                return;
            }
            if (faces[idx] != -1) {
                // Each frame entry holds six values: source x, source y, width, height, offset x, offset y.
                final int offset = faces[idx] * 6;
                final int srcX = SpriteData.frames[0 + offset];
                final int srcY = SpriteData.frames[1 + offset];
                final int width = SpriteData.frames[2 + offset];
                final int height = SpriteData.frames[3 + offset];
                // Slot positions scale with frame 0's size, whatever face the slot holds.
                final int cardW = SpriteData.frames[2];
                final int cardH = SpriteData.frames[3];
                final int cellX = baseX + (GameLogic.cardOffsets[idx * 2 + 0] * cardW >> 8);
                final int cellY = baseY + (GameLogic.cardOffsets[idx * 2 + 1] * cardH >> 8);
                GameCanvas.drawClippedImage(GameLogic.cardSprites, cellX + SpriteData.frames[4 + offset], cellY + SpriteData.frames[5 + offset], width, height, srcX, srcY, 0);
                if (marks != null && marks[idx]) {
                    // Tints a 20 by 20 patch at the slot's corner.
                    GameCanvas.fillScreenRect(cellX, cellY, 20, 20, -5627358);
                }
                if (idx == selected) {
                    GameCanvas.selectFont(5);
                    BitmapFont.alignment = 2;
                    GameCanvas.text.setLength(0);
                    GameCanvas.text.append("<");
                    GameCanvas.drawText(GameCanvas.currentFont, cellX - 5, cellY + (cardH >> 1) - 15);
                    BitmapFont.alignment = 0;
                    GameCanvas.text.setLength(0);
                    GameCanvas.text.append(">");
                    // Slot 0's right arrow sits 10 pixels further right than the others.
                    if (idx == 0) {
                        GameCanvas.drawText(GameCanvas.currentFont, cellX + cardW + 5, cellY + (cardH >> 1) - 15);
                    } else if (idx == 1) {
                        GameCanvas.drawText(GameCanvas.currentFont, cellX + cardW - 5, cellY + (cardH >> 1) - 15);
                    } else {
                        GameCanvas.drawText(GameCanvas.currentFont, cellX + cardW - 5, cellY + (cardH >> 1) - 15);
                    }
                }
            }
        }
    }

    /**
     * Only states 4 and 6 read keys here; the pause bit 64 is checked in every state.
     */
    private static void handleInput() {
        switch (state) {
            case 4:
                boolean moved = false;
                // Confirm keeps the value already in the slot, moves to the next slot and resets
                // the cursor, so the write at the end puts option 0 there.
                if ((GameCanvas.newActions & 65552) != 0) {
                    moved = true;
                    ++matchCount;
                    cursor = 0;
                    penaltyTimer = 0;
                    // Row complete: rows up to this one are checked. A perfect row earns a time
                    // bonus from stateTimer, the time since the previous row was finished or since
                    // state 4 began.
                    if (matchCount == countRowItems(levelIndex)) {
                        final boolean mismatchFound = findMismatchUpTo(levelIndex + 1) != -1;
                        if (!mismatchFound) {
                            updateBonus(stateTimer);
                            penaltyTimer = 200;
                        }
                        stateTimer = 0;
                        setLevel(levelIndex + 1, false);
                        matchCount = 0;
                        // Last row done or a mistake: score the round and show the row just
                        // entered in state 6. moved is cleared so the write at the end does not
                        // replace that row's slot 0 with option 0 after scoring.
                        if (levelIndex == countLevels() || mismatchFound) {
                            final int prevLevel = levelIndex - 1;
                            finishRound();
                            moved = false;
                            setLevel((prevLevel == -1) ? 0 : prevLevel, false);
                            nextState = 6;
                            messageShown = false;
                        }
                        // Runs for every finished row; after a mistake finishRound has set bonus
                        // to 0, so nothing is added. A perfect row entered in 1500 ms adds 10000
                        // and counts one 10000 bonus.
                        score += bonus;
                        if (bonus == 5000) {
                            ++bonus5000Count;
                            bonus5000Total += bonus;
                        }
                        if (bonus == 10000) {
                            ++bonus10000Count;
                            bonus10000Total += bonus;
                        }
                        // Rows remain: show the finished row with its hint before the next.
                        if (nextState == 4) {
                            nextState = 9;
                        }
                    }
                }
                // Bits 32772 step the cursor back through the slot's options, wrapping from 0 to
                // the last; bits 131080 step forward and wrap to 0. With four options, stepping
                // back from 0 lands on 3.
                if ((GameCanvas.newActions & 32772) != 0) {
                    final int length = patternTable[0][matchCount].length;
                    moved = true;
                    --cursor;
                    if (cursor < 0) {
                        cursor = length - 1;
                    }
                }
                if ((GameCanvas.newActions & 131080) != 0) {
                    final int length = patternTable[0][matchCount].length;
                    moved = true;
                    ++cursor;
                    if (cursor >= length) {
                        cursor = 0;
                    }
                }
                if (moved) {
                    // Puts the option under the cursor into the slot being entered.
                    playerGrid[levelIndex][matchCount] = patternTable[0][matchCount][cursor];
                    break;
                }
                break;
            case 6:
                // Leaves on confirm, or after 3000 ms only when the round was lost.
                if ((GameCanvas.newActions & 65552) != 0 || (stateTimer > 3000 && findMismatch() != -1)) {
                    if (findMismatch() == -1) {
                        // A win goes on to the next round, except round roundTarget with progress
                        // below 100. That win records 100, saves the store and ends the game like
                        // a loss.
                        if (GameCanvas.progress[GameCanvas.currentGame] >= 100 || round != roundTarget) {
                            nextState = 1;
                            break;
                        }
                        pauseTime = bonusLimit;
                        GameCanvas.progress[GameCanvas.currentGame] = 100;
                        GameCanvas.writeRecordStore(STORE_NAME);
                    }
                    submitScore();
                    break;
                }
                break;
        }
        if ((GameCanvas.newActions & 64) != 0) {
            showPauseScreen();
        }
    }

    /**
     * Hands the score to result screen 17.
     */
    private static void submitScore() {
        GameCanvas.finalScore = score;
        GameCanvas.setScreen(17);
    }

    private static void showPauseScreen() {
        GameCanvas.setScreen(8);
    }

    /**
     * Deltas above 1000 or below 0 become 1000; the first frame, with lastTime still 0, gets 1000.
     */
    private static void updateElapsed() {
        final long now = System.currentTimeMillis();
        GameLogic.frameDelta = (int) (now - GameLogic.lastTime);
        GameLogic.lastTime = now;
        if (GameLogic.frameDelta > 1000 || GameLogic.frameDelta < 0) {
            GameLogic.frameDelta = 1000;
        }
        GameLogic.elapsedTime += GameLogic.frameDelta;
    }

    /**
     * For round r, clears rows r-1 to 24, keeps the targets of rows 0 to r-2 and draws a new
     * target only for row r-1. Every player row restarts at option 0 of each slot; round 1 fills
     * row 0 alone.
     */
    private static void generatePattern() {
        final int roundCount = GameLogic.round;
        for (int level = roundCount - 1; level < 25; ++level) {
            for (int item = 0; item < 3; ++item) {
                GameLogic.playerGrid[level][item] = -1;
                GameLogic.targetGrid[level][item] = -1;
            }
        }
        setLevel(0, true);
        GameLogic.matchCount = (GameLogic.cursor = 0);
        for (int level = 0; level < roundCount; ++level) {
            final int[][] patterns = GameLogic.patternTable[0];
            for (int item = 0; item < patterns.length; ++item) {
                if (level == roundCount - 1) {
                    // Pick a random symbol that differs from the one at the same slot of the previous level.
                    boolean unique = true;
                    int pick;
                    // Repeats until the pick differs; row 0 takes the first pick. Each list holds
                    // four distinct options, so only one of them can be refused.
                    do {
                        pick = GameCanvas.absolute(GameCanvas.nextRandom()) % patterns[item].length;
                        if (level > 0) {
                            unique = patterns[item][pick] != GameLogic.targetGrid[level - 1][item];
                        }
                    } while (!unique);
                    GameLogic.targetGrid[level][item] = patterns[item][pick];
                }
                GameLogic.playerGrid[level][item] = patterns[item][0];
            }
        }
    }

    /**
     * Number of leading rows with a target; in round r this is r.
     */
    private static int countLevels() {
        int count = 0;
        for (int row = 0; row < 25 && GameLogic.targetGrid[row][0] != -1; ++row) {
            ++count;
        }
        return count;
    }

    /**
     * Slots filled in the row, 3 for every row in play.
     */
    private static int countRowItems(final int level) {
        int count = 0;
        for (int item = 0; item < 3 && GameLogic.targetGrid[level][item] != -1; ++item) {
            ++count;
        }
        return count;
    }

    private static int findMismatch() {
        return findMismatchUpTo(25);
    }

    /**
     * Returns the first row below limit with any slot differing, or -1. Rows cleared by
     * generatePattern hold -1 in both grids and so match.
     */
    private static int findMismatchUpTo(final int limit) {
        for (int level = 0; level < limit; ++level) {
            for (int item = 0; item < 3; ++item) {
                final int[] targetRow = GameLogic.targetGrid[level];
                final int[] playerRow = GameLogic.playerGrid[level];
                if (targetRow[item] != playerRow[item]) {
                    return level;
                }
            }
        }
        return -1;
    }

    /**
     * With 1500 ms the bonus is 10000, with 3500 ms it is 5000, and with 5000 ms or more it is 0.
     */
    private static void updateBonus(final int time) {
        // Faster completion earns a larger bonus.
        GameLogic.bonus = 0;
        if (time < 5000) {
            GameLogic.bonus = 5000;
        }
        if (time < 2000) {
            GameLogic.bonus = 10000;
        }
    }

    /**
     * Each of the 75 slots that matches adds 50, including rows cleared to -1 in both grids. A
     * round with no mistake adds 50 more and multiplies the sum, so a perfect round 1 adds (75 ×
     * 50 + 50) × 1 = 3800; a lost round adds nothing here and clears bonus.
     */
    private static void finishRound() {
        int extra = 0;
        for (int level = 0; level < 25; ++level) {
            for (int item = 0; item < 3; ++item) {
                final int[] targetRow = GameLogic.targetGrid[level];
                final int[] playerRow = GameLogic.playerGrid[level];
                if (targetRow[item] == playerRow[item]) {
                    extra += 50;
                }
            }
        }
        if (findMismatch() == -1) {
            extra += 50;
            GameLogic.score += extra * GameLogic.multiplier;
        } else {
            GameLogic.bonus = 0;
        }
    }

    /**
     * Runs once on the canvas thread before the first frame.
     */
    static void initialize() {
        GameCanvas.loadTexts("/texts.txt");
        GameCanvas.readRecordStore(STORE_NAME);
        try {
            // A failure to create or prepare the player is only printed.
            GameCanvas.music = new MidiPlayer();
            GameCanvas.music.prepare();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // configure also puts the game in state 0, so the first play frame starts a game.
        configure();
        GameCanvas.music.play(0, true);
        // Set last, so draw ignores paints until everything above has finished.
        initialized = true;
    }

    /**
     * Runs once a frame, outside paint.
     */
    static void updateState() {
        if (wasHidden) {
            refreshImages();
            GameCanvas.music.play(0, true);
            wasHidden = false;
        }
    }

    /**
     * Runs from paint until the frame is finished: the play screen, or the screen set by setScreen.
     */
    static void draw() {
        if (!initialized) {
            return;
        }
        // Clears the full 240 by 320 canvas to black before each frame.
        GameCanvas.fillScreenRect(0, 0, 240, 320, -16777216);
        if (GameCanvas.screen == 0) {
            update();
            return;
        }
        drawScreen();
    }

    /**
     * Screen 8 pauses the game and 17 shows its result; confirm goes back to play, from 17 in a
     * new game.
     */
    private static void drawScreen() {
        final String[] lines = GameCanvas.texts[0];
        GameCanvas.text.setLength(0);
        if (GameCanvas.screen == 8) {
            GameCanvas.text.append(lines[0]).append('\n').append(lines[1]);
        } else {
            GameCanvas.text.append(lines[2]).append('\n').append(lines[3]).append(' ').append(GameCanvas.finalScore);
            GameCanvas.text.append('\n').append(lines[4]).append(' ').append(bonus5000Count).append(" = ").append(bonus5000Total);
            GameCanvas.text.append('\n').append(lines[5]).append(' ').append(bonus10000Count).append(" = ").append(bonus10000Total);
            GameCanvas.text.append('\n').append(lines[6]);
        }
        GameCanvas.selectFont(7);
        GameCanvas.texts[131][0] = GameCanvas.text.toString();
        GameCanvas.drawTextBox(GameCanvas.texts[131], 0, 1, 120, 100, 220, GameCanvas.currentFont.cellHeight + 8, 1, 9);
        if ((GameCanvas.newActions & 65552) != 0) {
            // Leaving the pause screen keeps every field, so play goes on where it stopped; the
            // first frame back counts at most 1000 ms.
            if (GameCanvas.screen == 17) {
                configure();
            }
            GameCanvas.setScreen(0);
        }
        GameCanvas.finishFrame(-1, -1);
    }

    /**
     * 1 when the canvas is hidden, 2 when it is shown.
     */
    static void notifyVisibility(final int visibility) {
        // Any value other than 1 unlocks input.
        inputLock = (visibility == 1) ? 1 : 0;
    }

    /**
     * Stops the music while the canvas is hidden.
     */
    static void suspend(final int reason) {
        GameCanvas.music.stop();
    }

    /**
     * Reads one int per progress entry in index order, matching saveState. A record with fewer
     * ints makes readInt throw an EOFException.
     */
    static void loadState(final DataInputStream in) throws IOException {
        for (int game = 0; game < GameCanvas.progress.length; ++game) {
            GameCanvas.progress[game] = in.readInt();
        }
    }

    /**
     * Writes one int per entry, in the order loadState reads them back.
     */
    static void saveState(final DataOutputStream out) throws IOException {
        for (int game = 0; game < GameCanvas.progress.length; ++game) {
            out.writeInt(GameCanvas.progress[game]);
        }
    }
}
