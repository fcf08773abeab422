/*
 * Runs the end-of-mission results sequence as a stage machine: updateMission advances the stage in
 * actionTimer each frame, and paintMission draws whatever that same stage needs. The finished game
 * frame is copied from GameCanvas.bufferImage into framePixels, given a timed effect, and shrunk
 * in fixed point into a smaller window held in blurPixels. A panel is then faded in and scrolled,
 * and mission rows are counted off. Next a time-adjusted score is animated and added to the saved
 * total. Stages 7 to 10 wait for a key before the rank, unlock and end screens leave through
 * setState(2). All state is static and shared by the two methods, so stage 0 of updateMission must
 * run before the pixel arrays are drawn.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameCanvas
{
    /**
     * Current stage of the results sequence, 0 to 10, despite its name; it is reset only by code
     * outside this document, and both methods switch on it.
     */
    private static int actionTimer;

    private static boolean cheatFlagS;
    public static int currentRank;

    private static int[] pirateTypeY = {0, 3, 6, 9, 12, 15, 18, 21, 24, 27};

    private static int[] colorList =
        {
            72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93,
            95, 96, 97, 98, 99
        };

    private static Actor activeObject;
    /**
     * Read in stage 5, one row per counted mission. A row whose column 0 is not -1 and whose
     * column 3 is 1 needs ten frames of 10 points to pass. Any other row passes in one frame.
     */
    private static int[][] missionTable;
    private static int[] actorDivisor;
    private static int[] actorAccum;
    private static int[] actorDamage;
    private static int[] actorPending;
    private static int[] actorAge;
    public static boolean confirmed;
    public static Sprite[] sprites;
    /**
     * Treated as milliseconds in stage 5 and cut down to whole minutes, so 179999 counts as 2.
     */
    private static long elapsedMillis;
    public static int currentMission;
    /**
     * Bytes 21 to 24 receive the new total score in stage 6 just before saveGame() is called.
     */
    private static byte gameRMSData[];
    /**
     * Both are sized to the buffer image's width times height and indexed row-major with the
     * buffer width as the scanline length.
     */
    private static int[] framePixels, blurPixels;
    /**
     * fadeProgress climbs 0 to 256 in stage 1 and brightness 0 to 255 in stage 3, both 8 per
     * frame, so each takes 32 frames. scrollOffset2 starts at -500, reaches 0 in stage 3 and 288
     * in stage 4.
     */
    private static int missionIndex2, fadeProgress, brightness, scrollOffset2, rowCount, currentMission2, currentMissionScore, bonusScore, scoreDelta, scoreDelta2;
    private static boolean newHighScore, bonusPending;
    /**
     * snapX/snapY and viewFixedWidth/viewFixedHeight are 8.8 fixed-point position and size.
     * prevSnapX/prevSnapY and viewFixedX/viewFixedY are the integer values drawn from blurPixels.
     * nextSnapX/nextSnapY and blurX/blurY are the targets reached in stage 2.
     */
    private static int snapX, snapY, prevSnapX, prevSnapY, viewFixedX, viewFixedY, viewStepX, viewStepY, nextSnapX, nextSnapY, blurX, blurY, viewFixedWidth, viewFixedHeight, sizeStepX, sizeStepY;
    /**
     * Text id shown above the panel in stage 2; a negative value skips that drawing there.
     */
    private static int hintIndex;

    private static void updateMission()
    {
        switch(actionTimer)
        {
            case 0:
                {
                    // The first element of wrapText's result is scaled by 20 pixels in the target
                    // y below. For example, a value of 2 gives nextSnapY = 67 + 40 - 9 = 98.
                    int hdrHeight = sprites[3].wrapText(getText(hintIndex), 0xE1)[0];
                    brightness = fadeProgress = 0;
                    scrollOffset2 = -500;
                    rowCount = countMissions();
                    currentMission2 = 0;
                    currentMissionScore = 0;
                    missionIndex2 = currentMission;
                    bonusScore = -1;
                    newHighScore = false;
                    bonusPending = false;
                    snapX = snapY = prevSnapX = prevSnapY = 0;
                    nextSnapX = 55;
                    nextSnapY = 67 + hdrHeight * 20 - 9;
                    // Per-frame steps are one thirtieth of the distance in 8.8 fixed point: (55 <<
                    // 8) / 30 = 14080 / 30 = 469 per frame.
                    viewStepX = ((nextSnapX << 8) - snapX) / 30;
                    viewStepY = ((nextSnapY << 8) - snapY) / 30;
                    // The shrink starts from the full buffer size and heads toward 132 by 176.
                    viewFixedX = GameCanvas.bufferImage.getWidth();
                    viewFixedY = GameCanvas.bufferImage.getHeight();
                    viewFixedWidth = GameCanvas.bufferImage.getWidth() << 8;
                    viewFixedHeight = GameCanvas.bufferImage.getHeight() << 8;
                    blurX = 132;
                    blurY = 176;
                    // With a 240-wide buffer this is (33792 - 61440) / 30 = -921 after truncation
                    // toward zero, so the width shrinks each frame.
                    sizeStepX = ((blurX << 8) - viewFixedWidth) / 30;
                    sizeStepY = ((blurY << 8) - viewFixedHeight) / 30;
                    framePixels = new int[GameCanvas.bufferImage.getWidth() * GameCanvas.bufferImage.getHeight()];
                    GameCanvas.bufferImage.getRGB(framePixels, 0, GameCanvas.bufferImage.getWidth(), 0, 0, GameCanvas.bufferImage.getWidth(), GameCanvas.bufferImage.getHeight());
                    // clear the top 19 rows of the captured frame
                    for(int tmpCt1 = 0; tmpCt1 < GameCanvas.bufferImage.getWidth() * 19; tmpCt1++)
                        framePixels[tmpCt1] = 0;

                    // Receives the processed pixels in stages 1 and 2 while framePixels keeps the
                    // source.
                    blurPixels = new int[GameCanvas.bufferImage.getWidth() * GameCanvas.bufferImage.getHeight()];
                    playSoundEffect(0, 4, false, false);
                    // The stage moves on before the slots are released, so the capture and setup
                    // above happen only once.
                    actionTimer = 1;
                    // Releases effect slots 0 to 4, skipping empty ones; the do-while with break
                    // is just a bounded loop over five entries.
                    if(Actor.effectSlots != null)
                    {
                        int tmpCt2 = 0;
                        do
                            if(tmpCt2 >= 5)
                                break;
                            else
                            {
                                if(Actor.effectSlots[tmpCt2] != null)
                                    Actor.effectSlots[tmpCt2].release();
                                tmpCt2++;
                            }
                        while(true);
                    }
                    if(Actor.actorSlots != null)
                    {
                        // Every non-null actor slot from 0 to 41 is released except slot 25, which
                        // stays alive through the results screen.
                        for(int tmpCt3 = 0; tmpCt3 < 42; tmpCt3++)
                            if(tmpCt3 != 25 && Actor.actorSlots[tmpCt3] != null)
                                Actor.actorSlots[tmpCt3].release();

                    }
                    break;
                }

            case 1:
                fadeProgress += 8;
                if(fadeProgress >= 256)
                {
                    fadeProgress = 256;
                    actionTimer++;
                }
                // Each frame passes the captured frame and the current fadeProgress to
                // grayscalePixels, writing into blurPixels.
                grayscalePixels(framePixels, blurPixels, fadeProgress);
                // On the last step the result is copied back into framePixels, so stage 2 scales
                // the finished image and not the original capture.
                if(fadeProgress < 256)
                    captureBlurBackground();
                else
                    System.arraycopy(blurPixels, 0, framePixels, 0, framePixels.length);
                break;

            case 2:
                // Size and position advance in 8.8 fixed point and are shifted down to whole
                // pixels for drawing.
                viewFixedWidth += sizeStepX;
                viewFixedHeight += sizeStepY;
                viewFixedX = viewFixedWidth >> 8;
                viewFixedY = viewFixedHeight >> 8;
                snapX += viewStepX;
                snapY += viewStepY;
                prevSnapX = snapX >> 8;
                prevSnapY = snapY >> 8;
                // The stage ends as soon as either dimension reaches its target. The truncated
                // steps drift, so values are snapped to the exact target. Thirty steps of 469 give
                // 14070 >> 8 = 54, which is forced to 55. A width of 61440 - 27630 = 33810 gives
                // 33810 >> 8 = 132, which ends the stage.
                if(viewFixedX <= blurX || viewFixedY <= blurY)
                {
                    viewFixedX = blurX;
                    viewFixedY = blurY;
                    prevSnapX = nextSnapX;
                    prevSnapY = nextSnapY;
                }
                scalePixels(framePixels, blurPixels, GameCanvas.bufferImage.getWidth(), GameCanvas.bufferImage.getHeight(), GameCanvas.bufferImage.getWidth(), viewFixedX, viewFixedY, GameCanvas.bufferImage.getWidth(), 0);
                if(viewFixedX > blurX && viewFixedY > blurY)
                {
                    captureBlurBackground();
                } else
                {
                    actionTimer++;
                    // On the final frame the panel frames and optional hint are drawn into the
                    // buffer. The buffer is captured again into framePixels, and setPixelsAlpha is
                    // applied with level 0, which stage 3 then raises toward 255.
                    sprites[10].drawFrame(GameCanvas.bufferGraphics, 4, 0, 0, 0, 0, 0);
                    sprites[10].drawFrame(GameCanvas.bufferGraphics, 5, 0, nextSnapY + 9, 0, 0, 0);
                    if(hintIndex >= 0)
                        sprites[3].drawWrappedText(GameCanvas.bufferGraphics, getText(hintIndex), sprites[3].wrapText(getText(hintIndex), 225), 120, 67, 0, 0xFFFFFFFF, 17, 0xFFFFFFFF);
                    GameCanvas.bufferImage.getRGB(framePixels, 0, GameCanvas.bufferImage.getWidth(), 0, 0, GameCanvas.bufferImage.getWidth(), GameCanvas.bufferImage.getHeight());
                    setPixelsAlpha(framePixels, framePixels, 0, true);
                }
                break;

            case 3:
                // Brightness must reach 255 before the scroll starts moving from -500 toward 0. A
                // key press at any point jumps straight to brightness 255 and scroll 0.
                brightness += 8;
                if(brightness >= 255)
                {
                    brightness = 255;
                    scrollOffset2 += 8;
                    if(scrollOffset2 >= 0)
                    {
                        scrollOffset2 = 0;
                        actionTimer++;
                    } else
                    if(GameCanvas.isKeyPressed(11) || GameCanvas.isKeyPressed(5))
                    {
                        scrollOffset2 = 0;
                        actionTimer++;
                    }
                } else
                if(GameCanvas.isKeyPressed(11) || GameCanvas.isKeyPressed(5))
                {
                    brightness = 255;
                    scrollOffset2 = 0;
                    actionTimer++;
                }
                // Runs after the key check, so a skipped fade is applied at full level in the same
                // frame.
                setPixelsAlpha(framePixels, framePixels, brightness, true);
                break;

            case 4:
                // 288 / 8 gives 36 frames of scrolling; paintMission draws the mission list only
                // while scrollOffset2 is positive.
                scrollOffset2 += 8;
                if(scrollOffset2 >= 288)
                {
                    scrollOffset2 = 288;
                    actionTimer++;
                } else
                if(GameCanvas.isKeyPressed(11) || GameCanvas.isKeyPressed(5))
                {
                    scrollOffset2 = 288;
                    actionTimer++;
                }
                break;

            case 5:
                // Rows are revealed one at a time by currentMission2, as the missionTable comment
                // describes.
                if(currentMission2 < rowCount)
                {
                    currentMissionScore += 10;
                    int tmpLoad = 0;

                    if(missionTable[currentMission2][0] != -1)
                    {
                        if(missionTable[currentMission2][3] == 1)
                            tmpLoad = 100;
                    }
                    if(currentMissionScore >= tmpLoad)
                    {
                        currentMission2++;
                        currentMissionScore = 0;
                    }
                    // Skipping jumps to the last row and sets bonusPending, which later makes the
                    // score animation finish at once.
                    if(GameCanvas.isKeyPressed(11) || GameCanvas.isKeyPressed(5))
                    {
                        currentMission2 = rowCount;
                        currentMissionScore = 0;
                        bonusPending = true;
                    }

                } else
                {
                    int missionScore = bonusScore;
                    long elapsedSeconds = elapsedMillis;
                    int elapsedTime = (int)(elapsedSeconds / 1000L);
                    int timeScore = elapsedTime / 60;
                    System.out.println( "missionScore: " + missionScore );
                    System.out.println( "time: " + timeScore );
                    // every minute beyond the allowance (one per 50 points) costs 100 points
                    int penaltyScore = missionScore - ((timeScore - missionScore / 50) * 100);
                    // A negative result is clamped to 0.
                    if(penaltyScore < 0)
                        penaltyScore = 0;
                    System.out.println( "result: " + penaltyScore );
                    
                    new StringBuffer().append("origin gameEndOfMissionTotalScore: ").append(bonusScore);
                    new StringBuffer().append("result: ").append(penaltyScore);
                    new StringBuffer().append("gameEndOfMissionTimeScore: ").append(scoreDelta);
                    // scoreDelta is the change the time rule made. scoreDelta2 is the part already
                    // shown: all of it when the count was skipped, otherwise none.
                    scoreDelta = penaltyScore - bonusScore;
                    if(bonusPending)
                        scoreDelta2 = scoreDelta;
                    else
                        scoreDelta2 = 0;
                    // From here bonusScore holds the adjusted mission score that stage 6 adds to
                    // the total.
                    bonusScore = penaltyScore;
                    new StringBuffer().append("changed gameEndOfMissionTotalScore: ").append(bonusScore);
                    actionTimer++;
                }
                break;

            case 6:
                // Moves scoreDelta2 toward scoreDelta by 10 per frame, landing exactly on it. A
                // delta of 35 runs 10, 20, 30, 35 over four frames. A delta of 0 is already equal
                // and goes straight to the commit below.
                if((scoreDelta2 < 0 ? -scoreDelta2 : scoreDelta2) < (scoreDelta < 0 ? -scoreDelta : scoreDelta))
                {
                    if(scoreDelta > 0)
                    {
                        if(scoreDelta - scoreDelta2 > 10)
                            scoreDelta2 += 10;
                        else
                            scoreDelta2 = scoreDelta;
                    } else
                    if(scoreDelta - scoreDelta2 < -10)
                        scoreDelta2 -= 10;
                    else
                        scoreDelta2 = scoreDelta;
                    if(GameCanvas.isKeyPressed(11) || GameCanvas.isKeyPressed(5))
                        scoreDelta2 = scoreDelta;
                }
                if(scoreDelta2 == scoreDelta)
                {
                    int missionScore = bonusScore;
                    new StringBuffer().append("<-- AddFinalScore: ").append(missionScore).append(" -->");
                    new StringBuffer().append("origin score: ").append( getTotalScore() );
                    // The rank is read before the new total is stored, so a rise can be detected
                    // after saving.
                    int prevLevel = getProgressLevel();
                    // The adjusted mission score is added to the stored total.
                    missionScore = getTotalScore() + missionScore;
                    System.out.println( "<-- SetFinalScore: " + missionScore + " -->");
                    // final score stored as four little-endian bytes
                    gameRMSData[ 21 ] = (byte) ( missionScore );
                    gameRMSData[ 21 + 1 ] = (byte) ( missionScore >> 8 );
                    gameRMSData[ 21+ 2 ] = (byte) ( missionScore >> 16 );
                    gameRMSData[  21 + 3 ] = (byte) ( missionScore >> 24 );
                    // Prints the four stored bytes only when getTotalScore() does not give back
                    // the value just written.
                    if(getTotalScore() != missionScore )
                    {
                         System.out.println( "gameRMSData[RMS.FINAL_SCORE]: " + gameRMSData[ 21 ] );
                         System.out.println( "gameRMSData[RMS.FINAL_SCORE + 1]: " + gameRMSData[ 21 + 1 ] );
                         System.out.println( "gameRMSData[RMS.FINAL_SCORE + 2]: " + gameRMSData[ 21 + 2 ] );
                         System.out.println( "gameRMSData[RMS.FINAL_SCORE + 3]: " + gameRMSData[ 21 + 3 ] );
                         System.out.println( "(gameRMSData[RMS.FINAL_SCORE] & 0xFF)]: " + (gameRMSData[ 21 ] & 0xFF) );
                         System.out.println( "((gameRMSData[RMS.FINAL_SCORE + 1] << 8) & 0xFFFF): " + ((gameRMSData[ 21+ 1 ] << 8) & 0xFFFF) );
                         System.out.println( "((gameRMSData[RMS.FINAL_SCORE + 2] << 16) & 0xFFFFFF): " + ((gameRMSData[ 21 + 2] << 16) & 0xFFFFFF) );
                         System.out.println( "((gameRMSData[RMS.FINAL_SCORE + 3] << 24) & 0xFFFFFFFF): " + (gameRMSData[ 21+ 3] << 24) );
                    }
                    saveGame();
                    new StringBuffer().append("changed score: ").append( getTotalScore() );
                    // A higher rank leads to the rank screen in stage 7; otherwise
                    // checkLevelUnlock() decides what follows.
                    newHighScore = getProgressLevel() > prevLevel;
                    if(newHighScore)
                        actionTimer++;
                    else checkLevelUnlock();
                }
                break;

            case 7:
                if(GameCanvas.isKeyPressed(11) || GameCanvas.isKeyPressed(5))
                {
                    boolean newLevelRanksAchievement = false;
                    // Ranks 1, 4, 7, 9 and 11 go to checkLevelUnlock(). Every other rank goes on
                    // to stage 8, whose paint code shows a feature for ranks 0, 2, 3, 5, 6, 8, 10
                    // and 12.
                    switch(getProgressLevel())
                    {
                        case 1:
                        case 4:
                        case 7:
                        case 9:
                        case 11:
                            newLevelRanksAchievement = false;
                            break;

                        default:
                            newLevelRanksAchievement = true;
                            break;
                    }
                  if(newLevelRanksAchievement )
                        actionTimer++;
                    else checkLevelUnlock();
                }
                break;

            case 8:
                if( GameCanvas.isKeyPressed(11) || GameCanvas.isKeyPressed(5))
                    checkLevelUnlock();
                break;

            case 9:
                if(GameCanvas.isKeyPressed(11) || GameCanvas.isKeyPressed(5))
                {
                    // Stages 9 and 10 both leave by calling setState(2) and clearing confirmed on
                    // a key press.
                    setState(2);
                    confirmed = false;
                }
               break;

            case 10:
                if(GameCanvas.isKeyPressed(11) || GameCanvas.isKeyPressed(5))
                {
                    setState(2);
                    confirmed = false;
                }
                break;
        }
        // Runs every frame whatever the stage.
        setMessages(-1, -1, false);
        return;
    }
    
    private static void paintMission()
    {
        switch(actionTimer)
        {
            case 0:
                // While stage 0 is current, the unchanged buffer is shown over a black fill.
                GameCanvas.screenGraphics.setColor(0xff000000);
                GameCanvas.screenGraphics.fillRect(0, 0, 240, 320);
                GameCanvas.screenGraphics.drawImage(GameCanvas.bufferImage, 0, 0, 0);
                break;

            case 1:
                GameCanvas.screenGraphics.setColor(0xff000000);
                GameCanvas.screenGraphics.fillRect(0, 0, 240, 320);
                // blurPixels is read with the full buffer width as scanline. The shrunk image
                // therefore takes the top-left viewFixedX by viewFixedY of each row and is drawn
                // at prevSnapX, prevSnapY.
                GameCanvas.screenGraphics.drawRGB(blurPixels, 0, GameCanvas.bufferImage.getWidth(), prevSnapX, prevSnapY, viewFixedX, viewFixedY, true);
                break;

            case 2:
                GameCanvas.screenGraphics.setColor(0xff000000);
                GameCanvas.screenGraphics.fillRect(0, 0, 240, 320);
                GameCanvas.screenGraphics.drawRGB(blurPixels, 0, GameCanvas.bufferImage.getWidth(), prevSnapX, prevSnapY, viewFixedX, viewFixedY, true);
                break;

            case 3:
                GameCanvas.screenGraphics.setColor(0xff000000);
                GameCanvas.screenGraphics.fillRect(0, 0, 240, 320);
                // From stage 3 on, the recaptured panel in framePixels is drawn full-size, with
                // the shrunk snapshot on top.
                GameCanvas.screenGraphics.drawRGB(framePixels, 0, GameCanvas.bufferImage.getWidth(), 0, 0, GameCanvas.bufferImage.getWidth(), GameCanvas.bufferImage.getHeight(), true);
                GameCanvas.screenGraphics.drawRGB(blurPixels, 0, GameCanvas.bufferImage.getWidth(), prevSnapX, prevSnapY, viewFixedX, viewFixedY, true);
                break;

            case 4:
                // Without the black fill, framePixels covers the whole buffer area.
                GameCanvas.screenGraphics.drawRGB(framePixels, 0, GameCanvas.bufferImage.getWidth(), 0, 0, GameCanvas.bufferImage.getWidth(), GameCanvas.bufferImage.getHeight(), true);
                GameCanvas.screenGraphics.drawRGB(blurPixels, 0, GameCanvas.bufferImage.getWidth(), prevSnapX, prevSnapY, viewFixedX, viewFixedY, true);

                if(scrollOffset2 > 0)
                    drawMissionSelect();
                break;

            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                GameCanvas.screenGraphics.drawRGB(framePixels, 0, GameCanvas.bufferImage.getWidth(), 0, 0, GameCanvas.bufferImage.getWidth(), GameCanvas.bufferImage.getHeight(), true);
                GameCanvas.screenGraphics.drawRGB(blurPixels, 0, GameCanvas.bufferImage.getWidth(), prevSnapX, prevSnapY, viewFixedX, viewFixedY, true);
                drawMissionSelect();

                // The rank label and the current rank name appear only in stages 7 to 10, after
                // the score has been committed.
                if(actionTimer != 5 && actionTimer != 6)
                {
                    sprites[1].setPalette(1);
                    sprites[1].drawText(GameCanvas.screenGraphics, "\\^" + getText(167) + "\\^", 15, 278, 20);
                    int tmpProgLevel = getProgressLevel();
                    sprites[1].drawText(GameCanvas.screenGraphics, "\\^" + getText(168 + tmpProgLevel) + "\\^", 235, 278, 24);
                }
                // Stages 7 to 9 add a translucent band from y 115 to 205, with frame 254 drawn
                // along its top and bottom edges.
                if(actionTimer == 7 || actionTimer == 8 || actionTimer == 9)
                {
                    GameCanvas.setLayerColor(0xB0333596);
                    drawLayer(0, 80 + 35, 240, 90);
                    sprites[4].drawFrame(GameCanvas.screenGraphics, 254, 0, 80 + 35, 0, 0, 0);
                    sprites[4].drawFrame(GameCanvas.screenGraphics, 254, 0, (80 + 35) + 90, 0, 0, 0);
                    if(actionTimer == 7)
                    {
                        sprites[2].drawText(GameCanvas.screenGraphics, getText(578), 120, 131, 3);
                        String fBaseIcinName = getText(168 + getProgressLevel());
                        short[] tmpPxLen = sprites[2].wrapText(fBaseIcinName, 240);
                        sprites[2].drawWrappedText(GameCanvas.screenGraphics, fBaseIcinName, tmpPxLen, 120, 80 + 75 + 30, 0, 0xFFFFFFFF, 3, 0xFFFFFFFF);
                        // The rank icon frame is 196 plus the rank, so rank 3 uses frame 199.
                        sprites[4].drawFrame(GameCanvas.screenGraphics, 196 + getProgressLevel(), 120, 156, 0, 0, 0);
                    } else
                    if(actionTimer == 8)
                    {
                        // The unlock frame is chosen by rank. Unlisted ranks print a message and
                        // keep -1.
                        int tmpFrame = -1;
                        switch(getProgressLevel())
                        {
                            case 3:
                                tmpFrame = 45;
                                break;

                            case 0:
                                tmpFrame = 46;
                                break;

                            case 6:
                                tmpFrame = 257;
                                break;

                            case 2:
                                tmpFrame = 256;
                                break;

                            case 8:
                                tmpFrame = 256;
                                break;

                            case 5:
                                tmpFrame = 256;
                                break;

                            case 12:
                                tmpFrame = 258;
                                break;

                            case 10:
                                tmpFrame = 256;
                                break;

                            default:
                                System.out.println("error in GetUnlockFeatureFrame() with wrong rank " + getProgressLevel());
                                break;
                        }
                        sprites[4].drawFrame(GameCanvas.screenGraphics, tmpFrame, 120, 142, 0, 0, 0);
                        int tmpNameStrId = -1;
                        // The same ranks pick the feature name; ranks 2, 5, 8 and 10 share text
                        // 582.
                        switch(getProgressLevel())
                        {
                            case 3:
                                tmpNameStrId = 584;
                                break;

                            case 0:
                                tmpNameStrId = 579;
                                break;

                            case 6:
                                tmpNameStrId = 580;
                                break;

                            case 2:
                            case 5:
                            case 8:
                            case 10:
                                tmpNameStrId = 582;
                                break;

                            case 12:
                                tmpNameStrId = 581;
                                break;

                            default:
                                System.out.println("error in GetUnlockFeatureTextID() with wrong rank " + getProgressLevel());
                                break;
                        }
                        String fUnLockFeatureName = getText(tmpNameStrId);
                        short[] tmpPxLen = sprites[2].wrapText(fUnLockFeatureName, 240);
                        sprites[2].drawWrappedText(GameCanvas.screenGraphics, fUnLockFeatureName, tmpPxLen, 120, 178, 0, 0xFFFFFFFF, 3, 0xFFFFFFFF);
                    } else
                    if(actionTimer == 9)
                    {
                        String fEndText = GameCanvas.getString(585);
                        short[] tmpPxLen = sprites[2].wrapText(fEndText, 240);
                        sprites[2].drawWrappedText(GameCanvas.screenGraphics, getText(585), tmpPxLen, 120, 160, 0, 0xFFFFFFFF, 3, 0xFFFFFFFF);
                    }
                }
                break;
        }
        // Once stage 0 is over, the prompt is drawn when frameCounter % 20 is 6 to 19, so it shows
        // 14 of every 20 frames.
        if(actionTimer > 0 && GameCanvas.frameCounter % 20 > 5)
            sprites[2].drawTextEx(GameCanvas.screenGraphics, GameCanvas.getString(23), 120, 307, 3, true);
    }
}
