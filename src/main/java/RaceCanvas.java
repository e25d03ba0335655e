/*
 * Runs the race screen as a state machine. Key handlers and onShow call changeState, which sets
 * screenState to 0 with a pending nextScreen; the next update performs that screen's setup
 * (initRace, initParticles or stopping sound) and then switches. While racing, update drives
 * updateFrame, which moves the three cars through updateCar and resolveCarCollisions and advances
 * the clock, boost, smoke, rain and lightning timers. Each race first builds its track in
 * placeObjects from four per-segment tables: heading (terrainH), elevation (terrainI), lane zones
 * (trackSegments) and objects (segmentObject). draw renders through drawTrackScene, where drawRoad
 * projects up to 14 road rows that are painted far to near, and then drawGameHud. All state is
 * static, and positions carry 7 fractional bits, so 128 units make one segment.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Race screen: track selection, the race itself against a rival car,
 * the result screen and the finale with fireworks.
 */
public class RaceCanvas extends BaseCanvas {

    /** Depth at which each opponent's sprite scale was last chosen. */
    private static int[] spriteScaleDepth;

    /**
     * Set by the right soft key on track select and by the result screen when no further screen
     * follows. The owner reads it through isQuitRequested, and resumeGame clears it.
     */
    private static boolean quitRequested = false;

    /** Rival's reference time in hundredths of a second. */
    private static int bestTime;

    /**
     * Milliseconds, 0-999 before carrying into seconds; divided by 10 wherever a time in
     * hundredths is built.
     */
    private static int millis;
    /**
     * Whole seconds of the race clock, 0-59. updateLapTime carries millis into it and carries it
     * into minutes.
     */
    private static int seconds;
    /**
     * Whole minutes. updateLapTime holds the clock at 99:59 once minutes would pass 99.
     */
    private static int minutes;
    /**
     * Clock values before the last step; drawRaceClock redraws the digits only when they differ.
     */
    private static int prevSeconds;
    /**
     * initRace sets this to -1, so the first drawRaceClock call sees a change and draws the
     * digits.
     */
    private static int prevMinutes;

    /** Gap to the rival in hundredths (positive when the player leads). */
    private static int gapTime;

    /** Vertical camera shift caused by the road bump under the player. */
    private static int camShift;

    /**
     * Set on the tick the player finishes while not behind the rival. It chooses the result text,
     * lets the second half advance trackIndex and records bestPlace.
     */
    private static boolean playerAhead;
    /**
     * Set instead of playerAhead when the rival is ahead at the player's finish. The next initRace
     * reads it for the rival's head start before clearing it.
     */
    private static boolean rivalWon;

    /**
     * Highest value of trackIndex + 1 (at most 4) reached by winning a second half; -1 until the
     * first such win.
     */
    private static int bestPlace = -1;

    /** 1 = first half, 2 = second half. */
    private static int half;

    /** Current track (1-4). */
    private static int trackIndex;

    private static int scrollA = 0;
    /**
     * Milliseconds into the 6000 ms cycle of the scrolling prompt; drawPressAnyKey turns it into
     * an x position.
     */
    private static int promptScroll = 0;

    /** Remaining boost duration. */
    private static int boostTimeLeft;

    /** Height of the filled part of the boost gauge as last drawn. */
    private static int boostGaugeFill;

    /** Blink timer of the boost gauge after a pickup. */
    private static int boostTimer;

    /**
     * True while boostTimeLeft runs.
     */
    private static boolean boosting;

    /**
     * 0 = switch pending, 1 = help, 2 = racing, 3 = track select, 4 = result, 5 = finale.
     * onAction, update and draw all branch on it.
     */
    private static int screenState;

    /**
     * Screen that the next update call enters while screenState is 0; only changeState writes it.
     */
    private static int nextScreen;

    /**
     * Set by loadFont, so text placement that uses it is only right after loadFont has run on the
     * current Graphics.
     */
    private static int fontHeight;

    // Per-car state: 0 = player, 1 = rival, 2 = traffic car.
    private static int[] carLateral;

    /**
     * Distance along the lap. It wraps at trackLen << 7, so a 600-segment lap wraps at 76800.
     */
    private static int[] carPos;

    /** Height above the road (jumps). */
    private static int[] carHeight;

    /**
     * Lateral speed added to carLateral each tick. It eases toward carTargetSteer and is swapped
     * between cars on side contact; carLateral itself runs from -16384 to 16384, the road edges.
     */
    private static int[] carSteerVel;

    /**
     * Lateral speed asked for by the current steering angle at the current forward speed,
     * recomputed in every updateCar.
     */
    private static int[] carTargetSteer;

    /** Vertical velocity. */
    private static int[] carVerticalSpeed;

    /**
     * Kept within ±700. The player's angle also selects one of seven car frames in drawPlayerCar.
     */
    private static int[] carSteerAngle;

    /** Forward speed. */
    private static int[] carVelocity;

    /**
     * First segment the next updateCar scans for ramps and crests, so each segment is checked once
     * per car.
     */
    private static int[] carNextSeg;

    /**
     * First segment the next updateCar scans for pickups and roadside objects; only the player
     * uses this scan.
     */
    private static int[] carSeg;

    /**
     * 0 while racing, 1 once the car crosses the finish. Only cars 0 and 1 are ever set; the
     * traffic car just wraps.
     */
    private static int[] carLap;

    /** Lane surface under the car when it last touched the road. */
    private static int[] carSurface;

    /**
     * carLateral before this tick's move. resolveCarCollisions compares these to tell a side
     * contact from a rear contact.
     */
    private static int[] carPrevLateral;

    /**
     * carPos before this tick's move, used like carPrevLateral to detect rear contacts.
     */
    private static int[] carPrevPos;

    /**
     * Engine power. Top speed is 150 * power / 100, and 2100 * power / 1000 for the boosting
     * player.
     */
    private static int[] carPower;

    private static int[] mapMarkerPrev;

    /**
     * Minimap column where each marker was last drawn, so drawMinimap can erase it before drawing
     * the new one.
     */
    private static int[] mapMarkerPos;

    /**
     * Screen x of the bottom centre of each opponent sprite, set by drawRoad.
     */
    private static int[] carScreenX;

    /**
     * Screen y of the bottom of each opponent sprite, already raised by the road lift and the jump
     * height.
     */
    private static int[] carScreenY;

    /**
     * Opponent frame 0-6 in opponentImg, chosen by row depth.
     */
    private static int[] carScale;

    /** Road row on which each opponent is drawn. */
    private static int[] spriteRow;

    /**
     * True when drawRoad found the opponent on one of this frame's rows; drawTrackScene draws only
     * these.
     */
    private static boolean[] spriteVisible;

    /**
     * Speed-bar fill width kept by drawSpeedBarPanel.
     */
    private static int speedbarCache;

    /** Lightning sequence step (0 = none). */
    private static int flashTimer;

    /**
     * Side on which startBolt began the bolt; drawSky refills only that half of the HUD on the
     * following frame.
     */
    private static boolean boltOnLeft = false;

    /** Number of segments of the current lightning bolt. */
    private static int boltSegments;

    /** Delay before the minimap is redrawn. */
    private static int minimapTimer;

    // Fragments of a collected boost pickup.
    private static int[] pieceVX;

    /**
     * Vertical speed of each piece; once it falls below -700 the piece is switched off.
     */
    private static int[] pieceVY;

    /**
     * Screen x of each piece in pixels << 5.
     */
    private static int[] pieceX;

    /**
     * Screen y of each piece in pixels << 5.
     */
    private static int[] pieceY;

    /**
     * Only active pieces are moved and drawn.
     */
    private static boolean[] pieceActive;

    // Knocked-over roadside objects.
    private static int[] knockedVX;

    /**
     * Vertical speed of each knocked object; it drops by 4 per ms, and the slot is freed below
     * -700.
     */
    private static int[] knockedVY;

    /**
     * Only active slots are moved and drawn.
     */
    private static boolean[] knockedActive;

    /**
     * Screen x in pixels << 5.
     */
    private static int[] knockedX;

    /**
     * Screen y in pixels << 5.
     */
    private static int[] knockedY;

    /**
     * Next of the three slots to fill; a fourth hit reuses the oldest slot.
     */
    private static int knockedNext;

    /**
     * Star x positions within the horizon strip's width, set in placeObjects.
     */
    private static int[] starX;

    /**
     * Star y positions between skyLimit and the top of the horizon strip.
     */
    private static int[] starY;

    /**
     * Number of sky stars; the constructor sizes the star arrays from it.
     */
    private static int starCount;

    /**
     * Six grass frames side by side, with widths given by grassWidth.
     */
    private static Image grassImg;

    /**
     * Eleven equal cells: digits 0-9 and, in cell 10, the separator drawn before the seconds.
     */
    private static Image numbersImg;

    /**
     * Horizon strip for the current track, one of horizonStrips.
     */
    private static Image horizonImg;

    /**
     * Three strips cut from one image. initRace picks one per track and initParticles uses the
     * third for the finale.
     */
    private static Image[] horizonStrips;

    /**
     * Seven steering frames side by side; frame 3 is straight ahead.
     */
    private static Image playerCarImg;

    /**
     * Drawn at the bottom of the screen while the player is in the air.
     */
    private static Image carShadowImg;

    /**
     * Six bush frames followed by the roadside object frames.
     */
    private static Image trafficSignImg;

    /**
     * Pickup frames 0-4 in growing sizes, then a further frame; the gauge uses frame 4 for its
     * filled part and frame 5 for its empty part.
     */
    private static Image boostImg;

    /**
     * Three equal cells: empty speed bar, full speed bar and the clock background.
     */
    private static Image speedbarImg;

    /**
     * Five star frames, largest first, used on gantries.
     */
    private static Image starImg;

    /**
     * Two puff sizes side by side, with widths from smokeWidth.
     */
    private static Image smokeImg;

    /**
     * Same layout as smokeImg; drawn instead of smoke while boosting.
     */
    private static Image flamesImg;

    /**
     * Frames of seven sizes side by side. The rival's frames are the lower half of the image and
     * the traffic car's the upper half.
     */
    private static Image opponentImg;

    /**
     * Countdown frames with widths from countdownWidth: frames 3, 2 and 1 during the countdown and
     * frame 0 in the first second of the race.
     */
    private static Image countdownImg;

    /**
     * Two half indicators of halfMarkWidth each, then the player and rival map markers.
     */
    private static Image mapMarkersImg;

    /**
     * Five equal cells: the player's face, then one per track's opponent.
     */
    private static Image faceIconsImg;

    /**
     * Track icons; each menu row uses cell index + 1.
     */
    private static Image trackIconsImg;

    /**
     * Icon drawn between the two faces.
     */
    private static Image vsImg;

    // Rain streaks.
    private static int[] rainX;

    /**
     * Streak y in pixels << 7.
     */
    private static int[] rainY;

    /**
     * 3-5; faster streaks move further, are drawn longer and brighter.
     */
    private static int[] rainSpeed;

    /**
     * Milliseconds since raceState last changed; it stops growing past 16000.
     */
    private static int stateTimer;

    /** Storm track: rain, lightning and slower steering. */
    private static boolean wet;

    /** Draw stars in the sky. */
    private static boolean showStars;

    /**
     * Horizontal offset of the horizon strip while racing; in the finale it is a 0-29999 ms cycle
     * instead.
     */
    private static int skyOffset = 0;

    /** Draw the hills beside the road. */
    private static boolean showHills = false;

    /**
     * Heading of the road per segment, built from ramps of slope << 7. Its change between segments
     * pushes cars sideways and bends the projected road.
     */
    private static int[] terrainH;

    /**
     * Elevation per segment, smoothed once. Its second difference throws cars up and its running
     * change lifts the projected rows.
     */
    private static int[] terrainI;

    /**
     * Object code per segment: 0 none, 1-4 gantries, 5 and 6 curve signs, 7-9 boost pickups for
     * the three lanes, 10-12 bushes, 13 the start gate, 14-16 grass, and 100-228 a roadside object
     * at (code - 100) / 128 of the way across the road.
     */
    private static int[] segmentObject;

    // Exhaust smoke puffs of the player car.
    private static int[] smokeOffX;

    /**
     * Vertical start offset of each puff; drawExhaust subtracts it from y, so positive values sit
     * higher.
     */
    private static int[] smokeOffY;

    /**
     * Remaining life of each puff out of 1024; fadeSmoke removes 3 per ms.
     */
    private static int[] smokeLife;

    /**
     * Next ring slot; a puff is only spawned when this slot has died.
     */
    private static int smokeNext;

    // Finale fireworks.
    private static int[] particleX;

    /**
     * Particle y in pixels << 7.
     */
    private static int[] particleY;

    /**
     * Horizontal velocity, subtracted from x each update.
     */
    private static int[] particleVX;

    /**
     * Vertical velocity, subtracted from y each update and reduced by dt, so sparks curve
     * downward.
     */
    private static int[] particleVY;

    /**
     * Milliseconds left, 0 marking a free slot. Slots 0-3 are rockets, and rocket i bursts into
     * slots 4 + 95i to 4 + 95i + 94.
     */
    private static int[] particleLife;

    /**
     * Colour index 0-3, copied from a rocket to its sparks.
     */
    private static int[] particleColor;

    // Hills beside the road.
    private static int[] leftHillSize;

    /**
     * Sizes of the two right hills; the front and back entries swap each time the front hill
     * passes.
     */
    private static int[] rightHillSize;

    /**
     * Distance of each left hill in segments << 7; updateHills lowers it by the distance driven.
     */
    private static int[] leftHillDist;

    /**
     * Distance of each right hill in segments << 7.
     */
    private static int[] rightHillDist;

    /** Lane zones: start distance followed by the surface of the three lanes. */
    private static int[] trackSegments;

    /**
     * When false, gantry stars and row highlights are skipped.
     */
    private static boolean showDetails = false;

    /**
     * Centre x of the farthest road row; drawHills aims the hills at it.
     */
    private static int playerMidX;

    /**
     * Triangle wave 0-500 that bobs the name tags and boost pickups.
     */
    private static int wobble;

    /**
     * +1 or -1, flipped by updateWobble at each end of the range.
     */
    private static int wobbleDir;

    /**
     * Per road row 1-13: left road edge at the row's near end, where its roadside object is
     * placed.
     */
    private static int[] edgeLeft;

    /**
     * Right road edge at the row's near end.
     */
    private static int[] edgeRight;

    /**
     * Screen y of the row's near end.
     */
    private static int[] edgeY;

    /**
     * Object code of the row's segment.
     */
    private static int[] edgeObject;

    /**
     * Road lift at the row's near end, raising the object with the road.
     */
    private static int[] edgeLift;

    /**
     * Index of the farthest row built in the last drawRoad; drawTrackScene paints from it down to
     * 0.
     */
    private static int lastRow = 0;

    /** Stored road rows, 14 values each. */
    private static int[] objects;

    /** Elevation profile shown on the minimap. */
    private static int[] curveY;

    /** 0 = waiting, 1 = countdown, 2 = racing, 3 = finished. */
    private static int raceState;

    /**
     * When set, drawSky refills the HUD background and clears it.
     */
    private static boolean repaintTop;

    /**
     * When set, HUD widgets redraw completely; drawGameHud clears it after drawing.
     */
    private static boolean fullRepaint;

    /**
     * Top of the farthest road row from the last drawRoad; the sky strip and hills are clipped to
     * it.
     */
    private static int horizonY = 213;

    /**
     * Held-key flags set by onAction and cleared by onKeyReleased or on resume.
     */
    private static boolean steerLeftHeld;

    private static boolean steerRightHeld;

    private static boolean brakeHeld;

    /**
     * Write index shared by the track builders: segments for the two profile builders, zones for
     * buildTrackZones. Each builder resets it first.
     */
    private static int terrainCount;
    /**
     * Screen y to which curveY values are added on the minimap.
     */
    private static int minimapBaseY;
    /**
     * Screen y of the road horizon, 213; rows are projected between it and the screen bottom at
     * 320.
     */
    private static int horizonLine;
    /**
     * Segments in the lap: 600 on track 1, 800 otherwise.
     */
    private static int trackLen;
    /**
     * Height of the HUD band at the top; clipTop and clipBottom split the screen there.
     */
    private static int skyLimit;
    /**
     * Minimap width in pixels and number of curveY columns.
     */
    private static int minimapW;

    /**
     * Shared source for randomBelow.
     */
    private static Random rng;

    /**
     * Highlighted track on the select screen, 0-3; it also picks the opponent face in drawFaceRow.
     */
    private static int carSelect;

    /**
     * Background of the help and track select screens.
     */
    private static Image bgImg;

    /**
     * Loads the menu images once for all instances, then allocates every per-race array. Sizes
     * follow the data: 800 segments for the longest track, 340 ints for up to 85 lane zones of
     * four ints, and 196 for 14 road rows of 14 values.
     */
    public RaceCanvas() {
        if (vsImg == null) {
            vsImg = GraphicsUtil.loadImage("/vs.png");
        }
        if (bgImg == null) {
            bgImg = GraphicsUtil.loadImage("/bg.png");
        }
        if (faceIconsImg == null) {
            faceIconsImg = GraphicsUtil.loadImage("/face_icons.png");
        }
        spriteScaleDepth = new int[3];
        objects = new int[196];
        smokeOffX = new int[3];
        smokeOffY = new int[3];
        smokeLife = new int[3];
        terrainH = new int[800];
        segmentObject = new int[800];
        terrainI = new int[800];
        trackSegments = new int[340];
        edgeY = new int[14];
        edgeLeft = new int[14];
        edgeRight = new int[14];
        edgeObject = new int[14];
        edgeLift = new int[14];
        rainX = new int[24];
        rainY = new int[24];
        rainSpeed = new int[24];
        carLateral = new int[3];
        carPos = new int[3];
        carHeight = new int[3];
        carSteerVel = new int[3];
        carTargetSteer = new int[3];
        carVerticalSpeed = new int[3];
        carSteerAngle = new int[3];
        carVelocity = new int[3];
        carLap = new int[3];
        carPrevLateral = new int[3];
        carPrevPos = new int[3];
        carPower = new int[3];
        carNextSeg = new int[3];
        carSeg = new int[3];
        carSurface = new int[3];
        mapMarkerPrev = new int[3];
        mapMarkerPos = new int[3];
        carScreenX = new int[3];
        carScreenY = new int[3];
        carScale = new int[3];
        spriteRow = new int[3];
        spriteVisible = new boolean[3];
        knockedX = new int[3];
        knockedY = new int[3];
        knockedVX = new int[3];
        knockedVY = new int[3];
        knockedActive = new boolean[3];
        pieceX = new int[4];
        pieceY = new int[4];
        pieceVX = new int[4];
        pieceVY = new int[4];
        pieceActive = new boolean[4];
        rng = new Random();
        curveY = new int[240];
        leftHillSize = new int[2];
        rightHillSize = new int[2];
        leftHillDist = new int[2];
        rightHillDist = new int[2];
        minimapW = 168;
        starCount = 100;
        starX = new int[starCount];
        starY = new int[starCount];
    }

    /** Handle a key press for the current screen. */
    public void onAction(int keyCode, int gameKey) {
        // Dispatches the key by screen; a key that the current screen does not list is ignored.
        switch (screenState) {
            case 1: // Help
                // -6 is compared as a raw key code, as on the select screen below.
                if (gameKey != -6 && gameKey != Canvas.FIRE) {
                    break;
                }
                changeState(2);
                break;
            case 2: // Playing
                // The first key on the start grid starts the countdown; the same key may also set
                // a steering or brake flag.
                if (raceState == 0) {
                    raceState = 1;
                    stateTimer = 0;
                }
                if (gameKey == Canvas.KEY_NUM8 || gameKey == Canvas.DOWN) {
                    brakeHeld = true;
                }
                if (gameKey == Canvas.KEY_NUM6 || gameKey == Canvas.RIGHT) {
                    steerRightHeld = true;
                }
                if (gameKey != Canvas.KEY_NUM4 && gameKey != Canvas.LEFT) {
                    break;
                }
                steerLeftHeld = true;
                break;
            case 3: // Track select
                // Selecting track 1 goes through the help screen first; the other tracks start the
                // race at once. Every choice begins at the first half.
                switch (gameKey) {
                    // -7 ends the race screen; the owner polls isQuitRequested.
                    case -7:
                        quitRequested = true;
                        break;
                    case -6:
                    case Canvas.FIRE:
                    case Canvas.KEY_NUM5:
                        switch (carSelect) {
                            case 0:
                                half = 1;
                                trackIndex = 1;
                                changeState(1);
                                break;
                            case 1:
                                half = 1;
                                trackIndex = 2;
                                changeState(2);
                                break;
                            case 2:
                                half = 1;
                                trackIndex = 3;
                                changeState(2);
                                break;
                            case 3:
                                half = 1;
                                trackIndex = 4;
                                changeState(2);
                                break;
                            default:
                                break;
                        }
                        break;
                    case Canvas.UP:
                    case Canvas.KEY_NUM2:
                        // Adding 3 modulo 4 steps back with wrap-around, so 0 becomes 3.
                        carSelect = (carSelect + 3) % 4;
                        SoundManager.playSelect();
                        break;
                    case Canvas.DOWN:
                    case Canvas.KEY_NUM8:
                        // Steps forward with wrap-around, so 3 becomes 0.
                        carSelect = (carSelect + 1) % 4;
                        SoundManager.playSelect();
                        break;
                    default:
                        break;
                }
                break;
            case 4: // Result
                if (gameKey != -6 && gameKey != Canvas.FIRE) {
                    break;
                }
                // After the second half, trackIndex grows only on a win. Indexes up to 3 go back
                // to track selection, a win on track 3 or 4 (index 4 or 5) opens the finale, and
                // every other case sets quitRequested.
                half++;
                if (half > 2) {
                    half = 1;
                    if (playerAhead) {
                        trackIndex++;
                    }
                    if (trackIndex <= 3) {
                        changeState(3);
                        break;
                    }
                    if (trackIndex >= 4 && playerAhead) {
                        changeState(5);
                        break;
                    }
                    quitRequested = true;
                    break;
                }
                changeState(2);
                break;
            case 5: // Finale
                if (gameKey != -6 && gameKey != Canvas.FIRE) {
                    break;
                }
                // Drops the firework arrays before returning to track select.
                releaseParticles();
                changeState(3);
                break;
            default:
                break;
        }
    }

    /** Switch to track select. */
    public void onShow() {
        // Entering the canvas starts at track selection.
        changeState(3);
    }

    /** Signal that the screen needs a full repaint. */
    public void requestRepaint() {
        // Both flags are read on the next draw: repaintTop by drawSky, fullRepaint by the HUD
        // widgets.
        repaintTop = true;
        fullRepaint = true;
    }

    /** Start the race on the selected track. */
    public void startRace() {
        // Same track mapping as the select key in onAction, without the key check.
        switch (carSelect) {
            case 0:
                half = 1;
                trackIndex = 1;
                changeState(1);
                break;
            case 1:
                half = 1;
                trackIndex = 2;
                changeState(2);
                break;
            case 2:
                half = 1;
                trackIndex = 3;
                changeState(2);
                break;
            case 3:
                half = 1;
                trackIndex = 4;
                changeState(2);
                break;
            default:
                break;
        }
    }

    /** Handle key release — clear steering/brake flags. */
    public void onKeyReleased(int keyCode, int gameKey) {
        // Each key clears only its own flag, so a direction still held keeps steering after the
        // other key is released.
        if (gameKey == Canvas.KEY_NUM8 || gameKey == Canvas.DOWN) {
            brakeHeld = false;
        }
        if (gameKey == Canvas.KEY_NUM6 || gameKey == Canvas.RIGHT) {
            steerRightHeld = false;
        }
        if (gameKey == Canvas.KEY_NUM4 || gameKey == Canvas.LEFT) {
            steerLeftHeld = false;
        }
    }

    /** Pre-compute the elevation curve for the minimap display. */
    private static void computeCurve() {
        // sumA is the first segment of the current column; sumB and sumC are reused afterwards as
        // the maximum and minimum of the curve.
        int sumA = 0;
        int sumB = 0;
        int sumC = 0;
        int accum = 0;
        // Each of the 168 columns averages terrainH over the segments since the previous column
        // and adds its sine term to a running sum. An 800-segment track gives about 4.8 segments
        // per column.
        for (int i = 0; i < minimapW; i++) {
            // curveY[i] gets the running sum before column i's term is added, so curveY[0] is 0.
            curveY[i] = accum >> 8;
            // On a 600-segment lap, column 1 ends at segment 600 * 1 / 168 = 3, so it averages
            // segments 0-3.
            int segEnd = trackLen * i / minimapW;
            int total = 0;
            for (int j = sumA; j <= segEnd; j++) {
                total += terrainH[j];
            }
            // Average heading of the column passed through sinFixed and scaled by << 9; the >> 8
            // when storing takes most of that scale off again.
            accum += TrigTable.sinFixed(total / (segEnd - sumA + 1)) << 9;
            sumA = segEnd;
        }
        // Remove the overall drift and find the extremes
        int span = curveY[minimapW - 1] - curveY[0];
        for (int i = 0; i < minimapW; i++) {
            // Subtracting i * span / 168 tilts the curve so that the last column lands about level
            // with the first.
            curveY[i] -= i * span / minimapW;
            if (curveY[i] > sumB) {
                sumB = curveY[i];
            }
            if (curveY[i] < sumC) {
                sumC = curveY[i];
            }
        }
        int range = sumB - sumC;
        // 26 - 8 leaves 18 pixels of height once the marker height is taken off.
        int scale = 26 - mapMarkerHeight();
        // A flat curve would divide by zero; a range of 1 leaves every value unchanged.
        if (range == 0) {
            range = 1;
        }
        for (int i = 0; i < minimapW; i++) {
            curveY[i] = curveY[i] * scale / range;
        }
        // Center the curve vertically in the minimap area
        minimapBaseY = skyLimit - scale * sumB / range - 1 - mapMarkerHeight() / 2;
    }

    /** Add a terrain height ramp from the previous value by slope over length segments. */
    private static void addTerrainSegment(int length, int slope) {
        // Appends a linear ramp that starts from the last stored heading, or from 0 on an empty
        // table, and rises by slope << 7 across length segments, ending exactly on start + delta.
        // Example: start 0, length 20 and slope 25 give delta 3200 and entries 160, 320 and so on
        // up to 3200. The caller must keep terrainCount + length within the 800 entries.
        int start = 0;
        int delta = slope << 7;
        if (terrainCount > 0) {
            start = terrainH[terrainCount - 1];
        }
        for (int i = 0; i < length; i++) {
            terrainH[terrainCount + i] = start + delta * (i + 1) / length;
        }
        terrainCount += length;
    }

    /** Add an incline ramp; the incline profile is smoothed once it is complete. */
    private static void addTerrainSegmentI(int length, int slope) {
        // Same ramp into terrainI. Once the table holds exactly trackLen entries it is smoothed,
        // so the pieces must add up to trackLen; each piece kind listed in buildTrackShapeB adds
        // 200.
        int start = 0;
        int delta = slope << 7;
        if (terrainCount > 0) {
            start = terrainI[terrainCount - 1];
        }
        for (int i = 0; i < length; i++) {
            terrainI[terrainCount + i] = start + delta * (i + 1) / length;
        }
        terrainCount += length;
        if (terrainCount == trackLen) {
            smoothTerrain();
        }
    }

    /** Fill segmentObject[] with a value at every step. */
    private static void fillSegments(int from, int count, int step, int value) {
        // Writes value at from, from + step and so on, over count segments; adding trackLen before
        // the modulo lets from be negative down to -trackLen, wrapping onto the end of the lap.
        for (int i = 0; i < count; i += step) {
            int idx = (i + from + trackLen) % trackLen;
            segmentObject[idx] = value;
        }
    }

    /** Fill segmentObject[] only where it is still 0. */
    private static void fillIfEmpty(int from, int count, int step, int value) {
        // Same walk, but any object already placed stays, so earlier fills take priority over
        // later ones.
        for (int i = 0; i < count; i += step) {
            int idx = (i + from + trackLen) % trackLen;
            if (segmentObject[idx] == 0) {
                segmentObject[idx] = value;
            }
        }
    }

    /** Fill empty segmentObject[] entries with a diagonal row of roadside objects. */
    private static void fillWave(int from, int count, int base, int step) {
        // Fills consecutive segments with codes 100-227 whose position across the road moves by
        // step / 128 per segment. Example with base 0 and step 15: 100, 115, 130; with step -15:
        // 100, 213, 198. Segments that already hold an object keep it.
        for (int i = 0; i < count; i++) {
            int idx = (i + from + trackLen) % trackLen;
            if (segmentObject[idx] == 0) {
                segmentObject[idx] = base + 100 + (128 + base + i * step) % 128;
            }
        }
    }

    /** Append a lane zone: its length and the surface of the three lanes. */
    private static void addZone(int offset, int a, int b, int c) {
        // trackSegments keeps one zone per four ints: the cumulative end distance of the zone,
        // which segmentAt treats as exclusive, then the surface of the left, middle and right lane
        // (1 plain, 2 rough, 3 rough ramp, 4 ramp). Example for the first half of track 1: zones
        // end at 200, 300, 301, 350, 400 and 600. Here terrainCount counts zones, so at most 85
        // fit.
        int startPos;
        if (terrainCount == 0) {
            startPos = offset;
        } else {
            startPos = trackSegments[(terrainCount - 1) * 4] + offset;
        }
        trackSegments[terrainCount * 4] = startPos;
        trackSegments[terrainCount * 4 + 1] = a;
        trackSegments[terrainCount * 4 + 2] = b;
        trackSegments[terrainCount * 4 + 3] = c;
        terrainCount++;
    }

    /** Smooth terrainI[] using a 3-point average. */
    private static void smoothTerrain() {
        // Works in place, so each entry already sees the smoothed value of the one before it. The
        // first and last entries are averaged with each other across the finish, so the lap joins.
        for (int i = 0; i < trackLen; i++) {
            int prev = (i + trackLen - 1) % trackLen;
            int next = (i + 1) % trackLen;
            int avg = (terrainI[prev] + terrainI[next]) >> 1;
            terrainI[i] = (terrainI[i] + avg) >> 1;
        }
    }

    /** Build the curve profile (terrainH[]) from up to four pieces. */
    private static void buildTrackShape(int seg1, int seg2, int seg3, int seg4) {
        // Track 1 uses three pieces and the others four, matching trackLen of 600 and 800, since
        // each piece kind listed here adds exactly 200 segments, for example 50 + 30 + 20 + 40 +
        // 50 + 10 for kind 1.
        int kind = 0;
        int count = (trackIndex != 1) ? 4 : 3;
        terrainCount = 0;
        for (int s = 0; s < count; s++) {
            switch (s) {
                case 0: kind = seg1; break;
                case 1: kind = seg2; break;
                case 2: kind = seg3; break;
                case 3: kind = seg4; break;
            }
            switch (kind) {
                case 1:
                    addTerrainSegment(50, 0);
                    addTerrainSegment(30, -10);
                    addTerrainSegment(20, 25);
                    addTerrainSegment(40, -25);
                    addTerrainSegment(50, 0);
                    addTerrainSegment(10, 10);
                    break;
                case 2:
                    addTerrainSegment(20, 0);
                    addTerrainSegment(30, -20);
                    addTerrainSegment(40, 40);
                    addTerrainSegment(20, -20);
                    addTerrainSegment(30, 30);
                    addTerrainSegment(20, -30);
                    addTerrainSegment(40, 0);
                    break;
                case 3:
                    addTerrainSegment(20, -20);
                    addTerrainSegment(30, 40);
                    addTerrainSegment(40, -60);
                    addTerrainSegment(20, 40);
                    addTerrainSegment(60, 0);
                    addTerrainSegment(15, -25);
                    addTerrainSegment(15, 25);
                    break;
                case 4:
                    addTerrainSegment(40, 0);
                    addTerrainSegment(40, 70);
                    addTerrainSegment(40, -70);
                    addTerrainSegment(40, -60);
                    addTerrainSegment(40, 60);
                    break;
                case 5:
                    addTerrainSegment(30, -60);
                    addTerrainSegment(30, 60);
                    addTerrainSegment(30, 50);
                    addTerrainSegment(20, 0);
                    addTerrainSegment(30, -60);
                    addTerrainSegment(30, 60);
                    addTerrainSegment(30, -50);
                    break;
                case 6:
                    addTerrainSegment(20, -30);
                    addTerrainSegment(20, 30);
                    addTerrainSegment(20, 40);
                    addTerrainSegment(20, -40);
                    addTerrainSegment(20, 30);
                    addTerrainSegment(20, -30);
                    addTerrainSegment(20, -40);
                    addTerrainSegment(60, 40);
                    break;
                case 7:
                    addTerrainSegment(100, 0);
                    addTerrainSegment(30, -60);
                    addTerrainSegment(30, 60);
                    addTerrainSegment(10, 10);
                    addTerrainSegment(10, -10);
                    addTerrainSegment(10, 20);
                    addTerrainSegment(10, -20);
                    break;
                case 8:
                    addTerrainSegment(200, 0);
                    break;
            }
        }
    }

    /** Build the incline profile (terrainI[]) from up to four pieces. */
    private static void buildTrackShapeB(int seg1, int seg2, int seg3, int seg4) {
        // Elevation counterpart of buildTrackShape: kinds 1-3 repeat the heading ramps and kind 4
        // is 40 + 100 + 40 + 20. Reaching trackLen inside addTerrainSegmentI triggers the
        // smoothing.
        int kind = 0;
        int count = (trackIndex != 1) ? 4 : 3;
        terrainCount = 0;
        for (int s = 0; s < count; s++) {
            switch (s) {
                case 0: kind = seg1; break;
                case 1: kind = seg2; break;
                case 2: kind = seg3; break;
                case 3: kind = seg4; break;
            }
            switch (kind) {
                case 1:
                    addTerrainSegmentI(50, 0);
                    addTerrainSegmentI(30, -10);
                    addTerrainSegmentI(20, 25);
                    addTerrainSegmentI(40, -25);
                    addTerrainSegmentI(50, 0);
                    addTerrainSegmentI(10, 10);
                    break;
                case 2:
                    addTerrainSegmentI(20, 0);
                    addTerrainSegmentI(30, -20);
                    addTerrainSegmentI(40, 40);
                    addTerrainSegmentI(20, -20);
                    addTerrainSegmentI(30, 30);
                    addTerrainSegmentI(20, -30);
                    addTerrainSegmentI(40, 0);
                    break;
                case 3:
                    addTerrainSegmentI(20, -20);
                    addTerrainSegmentI(30, 40);
                    addTerrainSegmentI(40, -60);
                    addTerrainSegmentI(20, 40);
                    addTerrainSegmentI(60, 0);
                    addTerrainSegmentI(15, -25);
                    addTerrainSegmentI(15, 25);
                    break;
                case 4:
                    addTerrainSegmentI(40, -30);
                    addTerrainSegmentI(100, 100);
                    addTerrainSegmentI(40, -40);
                    addTerrainSegmentI(20, -30);
                    break;
            }
        }
    }

    /** Build the lane zones of a track from up to four pieces. */
    private static void buildTrackZones(int seg1, int seg2, int seg3, int seg4) {
        // Each listed piece adds zones totalling 200 segments; kind 5, for instance, repeats a
        // 100-segment pattern twice. Ramps (surfaces 3 and 4) always sit in one-segment zones, so
        // a ramp spans a single segment.
        int kind = 0;
        int count = (trackIndex != 1) ? 4 : 3;
        terrainCount = 0;
        for (int s = 0; s < count; s++) {
            switch (s) {
                case 0: kind = seg1; break;
                case 1: kind = seg2; break;
                case 2: kind = seg3; break;
                case 3: kind = seg4; break;
            }
            switch (kind) {
                case 1:
                    addZone(200, 1, 1, 1);
                    break;
                case 2:
                    addZone(200, 2, 2, 2);
                    break;
                case 3:
                    addZone(100, 1, 1, 1);
                    addZone(1, 4, 4, 1);
                    addZone(49, 2, 2, 1);
                    addZone(50, 2, 2, 2);
                    break;
                case 4:
                    addZone(39, 1, 1, 1);
                    addZone(1, 1, 4, 1);
                    addZone(29, 2, 1, 2);
                    addZone(1, 3, 1, 3);
                    addZone(30, 1, 1, 1);
                    addZone(1, 4, 4, 1);
                    addZone(19, 1, 1, 1);
                    addZone(1, 4, 1, 4);
                    addZone(79, 1, 1, 1);
                    break;
                case 5:
                    for (int rep = 0; rep < 2; rep++) {
                        addZone(19, 1, 1, 1);
                        addZone(1, 1, 4, 1);
                        addZone(9, 2, 2, 2);
                        addZone(10, 1, 1, 2);
                        addZone(1, 4, 4, 2);
                        addZone(10, 2, 2, 2);
                        addZone(19, 1, 1, 1);
                        addZone(1, 1, 4, 1);
                        addZone(29, 1, 1, 1);
                        addZone(1, 1, 4, 1);
                    }
                    break;
                case 6:
                    for (int rep = 0; rep < 4; rep++) {
                        addZone(49, 1, 1, 1);
                        addZone(1, 1, 4, 1);
                    }
                    break;
                case 7:
                    for (int rep = 0; rep < 2; rep++) {
                        addZone(19, 1, 1, 1);
                        addZone(1, 1, 4, 1);
                        addZone(19, 1, 1, 1);
                        addZone(1, 1, 4, 4);
                        addZone(19, 1, 1, 1);
                        addZone(1, 1, 4, 1);
                        addZone(19, 1, 1, 1);
                        addZone(1, 4, 4, 1);
                        addZone(19, 2, 2, 2);
                        addZone(1, 4, 1, 4);
                    }
                    break;
            }
        }
    }

    /** Build track 1 for the given half. */
    private static void buildTrackVariantA(int track) {
        // Called with the half. fillSegments clears every object first; full gantries (1) then go
        // every 20 segments from 0 and right-only half gantries (2) every 20 from 10.
        showDetails = false;
        switch (track) {
            case 1:
                buildTrackShape(1, 2, 2, 1);
                buildTrackShapeB(1, 1, 1, 1);
                buildTrackZones(1, 3, 2, 1);
                fillSegments(0, trackLen, 1, 0);
                fillIfEmpty(0, trackLen, 20, 1);
                fillIfEmpty(10, trackLen - 10, 20, 2);
                break;
            case 2:
                buildTrackShape(1, 3, 1, 3);
                buildTrackShapeB(2, 3, 1, 3);
                buildTrackZones(6, 2, 6, 3);
                fillSegments(0, trackLen, 1, 0);
                fillIfEmpty(0, trackLen, 20, 1);
                fillIfEmpty(10, trackLen - 10, 20, 2);
                break;
        }
    }

    /** Build track 2 for the given half. */
    private static void buildTrackVariantB(int track) {
        // Turns on the sky stars. Half 2 puts full gantries every 10 segments instead of two kinds
        // every 20.
        showStars = true;
        switch (track) {
            case 1:
                buildTrackShape(4, 3, 2, 4);
                buildTrackShapeB(2, 2, 3, 3);
                buildTrackZones(1, 6, 4, 1);
                fillSegments(0, trackLen, 1, 0);
                fillIfEmpty(0, trackLen, 20, 1);
                fillIfEmpty(10, trackLen - 10, 20, 1);
                break;
            case 2:
                buildTrackShape(1, 6, 3, 1);
                buildTrackShapeB(1, 2, 3, 4);
                buildTrackZones(6, 3, 6, 3);
                fillSegments(0, trackLen, 1, 0);
                fillIfEmpty(0, trackLen, 10, 1);
                break;
        }
    }

    /** Build track 3 (storm) for the given half. */
    private static void buildTrackVariantC(int track) {
        // wet turns on rain, lightning and the slower steering rate; hills stay off. The only
        // objects placed are half gantries every 16 segments, right-only in half 1 and left-only
        // in half 2.
        wet = true;
        showHills = false;
        switch (track) {
            case 1:
                buildTrackShape(7, 1, 7, 5);
                buildTrackShapeB(5, 3, 4, 5);
                buildTrackZones(1, 5, 6, 6);
                fillSegments(0, trackLen, 1, 0);
                fillIfEmpty(0, trackLen, 16, 2);
                break;
            case 2:
                buildTrackShape(6, 7, 1, 3);
                buildTrackShapeB(1, 2, 4, 5);
                buildTrackZones(4, 6, 4, 6);
                fillSegments(0, trackLen, 1, 0);
                fillIfEmpty(0, trackLen, 16, 3);
                break;
        }
    }

    /** Build track 4 for the given half. */
    private static void buildTrackVariantD(int track) {
        // Full gantries every 12 segments in half 1; left-only half gantries every 8 in half 2,
        // which also hides gantry stars and row highlights.
        switch (track) {
            case 1:
                buildTrackShape(8, 1, 8, 2);
                buildTrackShapeB(2, 1, 1, 1);
                buildTrackZones(7, 6, 7, 6);
                fillSegments(0, trackLen, 1, 0);
                fillIfEmpty(0, trackLen, 12, 1);
                break;
            case 2:
                showDetails = false;
                buildTrackShape(1, 2, 8, 1);
                buildTrackShapeB(1, 3, 2, 1);
                buildTrackZones(5, 6, 7, 7);
                fillSegments(0, trackLen, 1, 0);
                fillIfEmpty(0, trackLen, 8, 3);
                break;
        }
    }

    /** Build the track and place scenery objects along it. */
    private static void placeObjects() {
        // The track pieces come first; boost pickups then overwrite their segments, while the
        // rows, signs and decorations only fill segments still empty. The start gate written last
        // always occupies segment 0.
        switch (trackIndex) {
            case 1: buildTrackVariantA(half); break;
            case 2: buildTrackVariantB(half); break;
            case 3: buildTrackVariantC(half); break;
            default: buildTrackVariantD(half); break;
        }
        // Boost pickups in the ramp lanes
        if (trackIndex != 1 || half != 1) {
            for (int i = 0; i < trackLen; i++) {
                int seg = 4 * segmentAt(i);
                int count = 0;
                boolean[] flags = new boolean[3];
                for (int k = 0; k < 3; k++) {
                    flags[k] = (trackSegments[seg + 1 + k] == 4 || trackSegments[seg + 1 + k] == 3);
                    if (flags[k]) count++;
                }
                if (count > 0) {
                    int pick = 0;
                    int target = (i * 7) % count;
                    for (int k = 0; k < 3; k++) {
                        if (flags[k]) {
                            if (target == pick) {
                                segmentObject[(i + 1) % trackLen] = 7 + k;
                            }
                            pick++;
                        }
                    }
                }
            }
        }
        // Rows of roadside objects in front of zone changes
        for (int i = 0; i < trackLen; i++) {
            // At each zone boundary the lanes that become ramps are flagged; if the new zone has
            // no ramp, lanes going from plain to rough are flagged instead. The flags pick a
            // diagonal row: +1 or +2 for the left lane (alone or with the middle), -2 for the
            // middle alone, -1 for the right alone.
            int prevSeg = 4 * segmentAt((i + trackLen - 1) % trackLen);
            int curSeg = 4 * segmentAt(i);
            if (prevSeg != curSeg) {
                int shift = 0;
                boolean[] flags = new boolean[3];
                int any = 0;
                for (int k = 0; k < 3; k++) {
                    int kind = trackSegments[curSeg + 1 + k];
                    if (kind == 4 || kind == 3) {
                        any = 1;
                    }
                }
                for (int k = 0; k < 3; k++) {
                    int prevKind = trackSegments[prevSeg + 1 + k];
                    int curKind = trackSegments[curSeg + 1 + k];
                    if (any == 0) {
                        flags[k] = (prevKind == 1 && curKind == 2);
                    } else {
                        flags[k] = (curKind == 4 || curKind == 3);
                    }
                }
                if (flags[0]) {
                    if (flags[1]) {
                        shift = 2;
                    } else {
                        shift = 1;
                    }
                } else if (flags[1]) {
                    shift = -2;
                } else if (flags[2]) {
                    shift = -1;
                }
                // A row of 3 * shift objects ends one segment before the boundary. Example: shift
                // 1 at boundary 300 fills segments 296-298 with 100, 115 and 130, from the left
                // edge toward the middle.
                if (shift > 0) {
                    fillWave((i + trackLen - shift * 3 - 1) % trackLen, shift * 3, 0, 15);
                }
                // Example: shift -1 at boundary 300 fills segments 296-298 with 100, 213 and 198.
                if (shift < 0) {
                    fillWave((i + trackLen + shift * 3 - 1) % trackLen, -shift * 3, 0, -15);
                }
            }
        }
        // Curve signs and random decorations on the remaining entries
        for (int i = 0; i < trackLen; i++) {
            if (segmentObject[i] == 0) {
                // Every third empty segment may get a curve sign: the six differences telescope to
                // terrainH[i + 11] - terrainH[i + 5], and beyond ±5 slope units sign 5 or 6 is
                // set. Example: a slope-25 ramp over 20 segments rises 160 per segment, 960 over
                // six, which is 7 units, so sign 5.
                if (i % 3 == 0) {
                    int sum = 0;
                    for (int k = 0; k < 6; k++) {
                        sum += terrainH[(i + 6 + k) % trackLen] - terrainH[(i + 5 + k) % trackLen];
                    }
                    int slope = sum >> 7;
                    if (slope > 5) {
                        segmentObject[i] = 5;
                    }
                    if (slope < -5) {
                        segmentObject[i] = 6;
                    }
                } else {
                    // Other empty segments: one in four gets bushes 10-12, and of the rest one in
                    // three gets grass 14-16, each from a separate random draw.
                    if (randomBelow(4) == 0) {
                        segmentObject[i] = 10 + randomBelow(3);
                    } else if (randomBelow(3) == 0) {
                        segmentObject[i] = 14 + randomBelow(3);
                    }
                }
            }
        }
        // Minimap profile from the finished heading table.
        computeCurve();
        // Stars in the sky
        for (int i = 0; i < starCount; i++) {
            int width = horizonImg.getWidth();
            int y = (horizonLine - horizonImg.getHeight()) - skyLimit;
            int x = (((width * 3) * i) / starCount + randomBelow(10)) % width;
            int sy = skyLimit + randomBelow(y);
            starX[i] = x;
            starY[i] = sy;
        }
        // The start gate replaces whatever was placed at segment 0.
        segmentObject[0] = 13;
    }

    /**
     * Returns 0 to bound - 1: Random.nextInt() % bound lies strictly between -bound and bound, and
     * negative draws are retried. bound must be positive; 0 throws ArithmeticException.
     */
    private static int randomBelow(int bound) {
        int value = -1;
        while (value < 0) {
            value = rng.nextInt() % bound;
        }
        return value;
    }

    /** Initialize all race state for a new race. */
    private static void initRace() {
        // trackLen must be set before anything below uses it: the traffic car's start,
        // placeObjects and the head start replay.
        if (trackIndex == 1) {
            trackLen = 600;
        } else {
            trackLen = 800;
        }
        releaseParticles();
        for (int i = 0; i < 3; i++) {
            if (i == 2) {
                // The traffic car starts 24 to 31 segments ahead; the player and the rival start
                // at 0.
                carPos[i] = (24 + randomBelow(8)) << 7;
            } else {
                carPos[i] = 0;
            }
            carHeight[i] = 0;
            carSteerVel[i] = 0;
            carTargetSteer[i] = 0;
            mapMarkerPrev[i] = 0;
            mapMarkerPos[i] = 0;
            carVerticalSpeed[i] = 0;
            carSteerAngle[i] = 0;
            carVelocity[i] = 0;
            carLap[i] = 0;
            carPrevLateral[i] = 0;
            carPrevPos[i] = carPos[i];
            // Plain surface, so the first touch of a rough lane applies the 80% speed cut in
            // updateCar.
            carSurface[i] = 1;
            // Engine power depends on the track and half
            if (i == 0) {
                // Against the player's 16384, the rival has 15872 (about 97%) in the first half of
                // track 1, 16640 in the second, then 17664, 19968 and 21376 on tracks 2-4; the
                // traffic car has half the player's power.
                carPower[i] = 16384;
            } else if (i == 1) {
                switch (trackIndex) {
                    case 1:
                        if (half == 1) {
                            carPower[i] = 15872;
                        } else {
                            carPower[i] = 16640;
                        }
                        break;
                    case 2:
                        carPower[i] = 17664;
                        break;
                    case 3:
                        carPower[i] = 19968;
                        break;
                    case 4:
                        carPower[i] = 21376;
                        break;
                }
            } else {
                carPower[i] = 8192;
            }
            carNextSeg[i] = 0;
            carSeg[i] = 1;
            spriteVisible[i] = false;
        }
        speedbarCache = 0;
        if (half == 0) {
            bestTime = 0;
        }
        camShift = 0;
        minimapTimer = 0;
        // The lap timer keeps running into the second half
        if (half == 1) {
            minutes = 0;
            seconds = 0;
            millis = 0;
        }
        prevMinutes = -1;
        boltSegments = 0;
        flashTimer = 0;
        // Defaults for every track; the placeObjects call below lets the track builders override
        // stars, rain, hills and details.
        showHills = true;
        showDetails = true;
        wet = false;
        wobble = 0;
        wobbleDir = 1;
        showStars = false;
        // The player and the traffic car start at lateral -64 and the rival at +64; lanes split at
        // ±42, so the two racers start in opposite outer lanes.
        carLateral[0] = -8192;
        carLateral[1] = 8192;
        carLateral[2] = -8192;
        steerLeftHeld = false;
        steerRightHeld = false;
        brakeHeld = false;
        repaintTop = true;
        fullRepaint = true;
        smokeNext = 0;
        boosting = false;
        boostTimer = 0;
        boostTimeLeft = 0;
        boostGaugeFill = 0;
        raceState = 0;
        stateTimer = 0;
        for (int i = 0; i < 3; i++) {
            knockedX[i] = 0;
            knockedY[i] = 0;
            knockedVX[i] = 0;
            knockedVY[i] = 0;
            knockedActive[i] = false;
            smokeOffX[i] = 0;
            smokeOffY[i] = 0;
            smokeLife[i] = 0;
        }
        for (int i = 0; i < 4; i++) {
            pieceX[i] = 0;
            pieceY[i] = 0;
            pieceVX[i] = 0;
            pieceVY[i] = 0;
            pieceActive[i] = false;
        }
        knockedNext = 0;
        // 30720 is 240 << 7, so streaks start anywhere across the screen and between skyLimit and
        // the bottom.
        for (int i = 0; i < 24; i++) {
            rainX[i] = randomBelow(30720);
            rainY[i] = (skyLimit << 7) + randomBelow((320 - skyLimit) << 7);
            rainSpeed[i] = 3 + randomBelow(3);
        }
        // Distances in segments << 7: left hills at 100 and 150 segments, right hills at 10 and
        // 140.
        leftHillDist[0] = 12800;
        leftHillDist[1] = 19200;
        rightHillDist[0] = 1280;
        rightHillDist[1] = 17920;
        leftHillSize[0] = 70;
        leftHillSize[1] = 40;
        rightHillSize[0] = 80;
        rightHillSize[1] = 40;
        // The strips are cut once and reused by later races.
        if (horizonStrips == null) {
            loadHorizon();
        }
        // Track 4 reuses the strips of tracks 2 and 1 for its two halves, matching the colours
        // setHudColor and drawRoad choose.
        if (trackIndex <= 3) {
            horizonImg = horizonStrips[trackIndex - 1];
        } else if (half == 1) {
            horizonImg = horizonStrips[1];
        } else {
            horizonImg = horizonStrips[0];
        }
        // Both are set before placeObjects, whose star placement uses them.
        horizonLine = 213;
        skyLimit = 80;
        placeObjects();
        // In the second half the rival starts ahead by the gap of the first half
        if (half == 2) {
            // Only the size of the first-half gap is replayed.
            int absGap = gapTime;
            if (absGap < 0) {
                absGap = -absGap;
            }
            if (rivalWon) {
                // gapTime is in hundredths, so 10 * |gap| is milliseconds, replayed as 200 ms
                // rival steps; a gap of 250 gives 13 steps. This happens only when the rival won
                // the first half (rivalWon).
                for (int i = 0; i < 10 * absGap; i += 200) {
                    updateCar(200, 1);
                }
            }
        }
        // Cleared only now because the head start above still needs rivalWon.
        playerAhead = false;
        rivalWon = false;
        // Each image loads on first use and stays in its static field for later races.
        if (starImg == null) {
            starImg = GraphicsUtil.loadImage("/star.png");
        }
        if (carShadowImg == null) {
            carShadowImg = GraphicsUtil.loadImage("/car_shadow.png");
        }
        if (boostImg == null) {
            boostImg = GraphicsUtil.loadImage("/boost.png");
        }
        if (trafficSignImg == null) {
            trafficSignImg = GraphicsUtil.loadImage("/bush_traficsign.png");
        }
        if (numbersImg == null) {
            numbersImg = GraphicsUtil.loadImage("/numbers.png");
        }
        if (flamesImg == null) {
            flamesImg = GraphicsUtil.loadImage("/flames.png");
        }
        if (mapMarkersImg == null) {
            mapMarkersImg = GraphicsUtil.loadImage("/part1_2_mapmarkers.png");
        }
        if (grassImg == null) {
            grassImg = GraphicsUtil.loadImage("/grass.png");
        }
        if (playerCarImg == null) {
            playerCarImg = GraphicsUtil.loadImage("/playercar.png");
        }
        if (countdownImg == null) {
            countdownImg = GraphicsUtil.loadImage("/countdown.png");
        }
        if (speedbarImg == null) {
            speedbarImg = GraphicsUtil.loadImage("/speedbar.png");
        }
        if (smokeImg == null) {
            smokeImg = GraphicsUtil.loadImage("/smoke.png");
        }
        if (opponentImg == null) {
            opponentImg = GraphicsUtil.loadImage("/car_opponent.png");
        }
        SoundManager.playStart();
    }

    private static void stopAudio() {
        SoundManager.stop();
    }

    /** Change screen state, handling cleanup for the departing state. */
    private static void changeState(int next) {
        // Leaving track select resets the highlight and makes GameMIDlet.raceScreen current;
        // leaving the result stops the sound.
        switch (screenState) {
            case 3: // leaving track select
                carSelect = 0;
                Display.getDisplay(midlet).setCurrent(GameMIDlet.raceScreen);
                break;
            case 4: // leaving result
                stopAudio();
                break;
            default:
                break;
        }
        // The switch itself waits for the next update, which runs the entry setup and then sets
        // screenState; meanwhile draw only clears the soft labels.
        screenState = 0; // pending
        nextScreen = next;
    }

    /** Return to track select. */
    public void resumeGame() {
        quitRequested = false;
        changeState(3);
    }

    /** Cut /horizon.png into three horizon strips. */
    private static void loadHorizon() {
        // The array is replaced on each call, so earlier strips are dropped.
        horizonStrips = new Image[3];
        try {
            Image source = GraphicsUtil.loadImage("/horizon.png");
            // The source holds three strips side by side. Drawing it at -stripWidth * i copies
            // strip i into the new image.
            int stripWidth = source.getWidth() / 3;
            int stripHeight = source.getHeight();
            for (int i = 0; i < horizonStrips.length; i++) {
                horizonStrips[i] = Image.createImage(stripWidth, stripHeight);
                horizonStrips[i].getGraphics().drawImage(source, -stripWidth * i, 0, Graphics.TOP | Graphics.LEFT);
            }
        } catch (Exception e) {
            // Any failure leaves horizonStrips null.
            horizonStrips = null;
        }
    }

    /** Release the firework arrays. */
    private static void releaseParticles() {
        // The fireworks use six arrays of 384 slots that exist only while the finale runs; this
        // drops them.
        particleLife = null;
        particleColor = null;
        particleX = null;
        particleY = null;
        particleVX = null;
        particleVY = null;
    }

    /** Allocate the firework arrays for the finale. */
    private static void initParticles() {
        // Resets skyOffset for the finale scroll and puts the third horizon strip behind the
        // fireworks; all slots start free.
        skyOffset = 0;
        particleLife = new int[384];
        particleColor = new int[384];
        particleX = new int[384];
        particleY = new int[384];
        particleVX = new int[384];
        particleVY = new int[384];
        for (int i = 0; i < 384; i++) {
            particleLife[i] = 0;
        }
        horizonImg = horizonStrips[2];
    }

    /** Launch rockets and move the sparks of exploded ones. */
    private static void updateParticles(int dt) {
        // 4 rocket slots plus 4 * 95 spark slots make 384.
        int perSlot = 95;
        // dt 0 becomes 1 so that 4000 / dt cannot divide by zero.
        if (dt == 0) {
            dt = 1;
        }
        // One 30000 ms cycle scrolls the finale strip by one full width.
        skyOffset = (skyOffset + dt) % 30000;
        for (int i = 0; i < 4; i++) {
            if (particleLife[i] == 0) {
                // An idle rocket launches with chance 1 in 4000 / dt per call, about once per 4 s
                // at any frame rate: at dt 40 the chance is 1 in 100.
                if (randomBelow(4000 / dt) == 0) {
                    particleLife[i] = 3000;
                    // Launch point: y 16384 is pixel 128 and x is pixel 0-127, both << 7; vertical
                    // speed is (96-127) << 4.
                    particleY[i] = 16384;
                    particleX[i] = randomBelow(128) << 7;
                    particleVX[i] = 0;
                    particleVY[i] = (96 + randomBelow(32)) << 4;
                    particleColor[i] = randomBelow(4);
                }
            } else {
                particleLife[i] -= dt;
                // Rise per call is ((vy >> 4) * dt / 10 << 7) / 300. Example: vy >> 4 = 100 at dt
                // 50 gives 500 << 7 = 64000, / 300 = 213, about 1.7 pixels.
                particleY[i] -= (((particleVY[i] >> 4) * dt / 10) << 7) / 300;
                // After 3000 ms the rocket bursts: its 95 sparks start at its point with its
                // colour, a random direction and speed 0-17, and live 1500-2299 ms.
                if (particleLife[i] <= 0) {
                    particleLife[i] = 0;
                    for (int j = i * perSlot + 4; j < (i + 1) * perSlot + 4; j++) {
                        int angle = randomBelow(360);
                        int speed = randomBelow(18);
                        particleY[j] = particleY[i];
                        particleX[j] = particleX[i];
                        particleLife[j] = 1500 + randomBelow(800);
                        particleColor[j] = particleColor[i];
                        particleVX[j] = speed * TrigTable.sinDegrees(angle) >> 2;
                        particleVY[j] = speed * TrigTable.cosDegrees(angle) >> 2;
                    }
                }
            }
        }
        // Sparks move by the subtracted velocity terms on both axes and lose dt of vertical speed
        // per call.
        for (int i = 4; i < 384; i++) {
            if (particleLife[i] > 0) {
                particleLife[i] -= dt;
                particleY[i] -= (((particleVY[i] >> 4) * dt / 10) << 7) / 300;
                particleX[i] -= (((particleVX[i] >> 4) * dt / 10) << 7) / 300;
                particleVY[i] -= dt;
                if (particleLife[i] < 0) {
                    particleLife[i] = 0;
                }
            }
        }
    }

    private static void stopPlayback() {
        SoundManager.stop();
    }

    /**
     * Stops the sound before the base class pauses.
     */
    public void markPaused() {
        SoundManager.stop();
        super.markPaused();
    }

    /**
     * Clears the held-key flags so no key stays held from before the pause, forces a full HUD
     * repaint, restarts the start sound only on the race screen and ends any lightning in
     * progress.
     */
    public void markResumed() {
        brakeHeld = false;
        steerRightHeld = false;
        steerLeftHeld = false;
        repaintTop = true;
        fullRepaint = true;
        SoundManager.stop();
        if (screenState == 2) {
            SoundManager.playStart();
        }
        flashTimer = 0;
        super.markResumed();
    }

    /** Clip to the HUD area above the road. */
    private static void clipTop(Graphics graphics) {
        // The screen is 240 by 320; the HUD is the band above skyLimit.
        graphics.setClip(0, 0, 240, skyLimit);
    }

    /** Clip to the play area below the HUD. */
    private static void clipBottom(Graphics graphics) {
        // Everything below skyLimit, where the road, sky and cars are drawn.
        graphics.setClip(0, skyLimit, 240, 320 - skyLimit);
    }

    /** Scroll the hills beside the road and recycle those that passed. */
    private static void updateHills(int dt) {
        // dt here is the distance the player drove this tick (the throttle value from
        // updateFrame), not time; both hills on each side come closer by it.
        for (int i = 0; i < 2; i++) {
            leftHillDist[i] -= dt;
            rightHillDist[i] -= dt;
        }
        // When the front hill passes the viewer, the back one moves to the front and a new back
        // hill appears 150 segments away (19200). The two sizes swap, so tall and low hills
        // alternate.
        if (leftHillDist[0] <= 0) {
            int tmp = leftHillSize[0];
            leftHillDist[0] = leftHillDist[1];
            leftHillDist[1] = 19200;
            leftHillSize[0] = leftHillSize[1];
            leftHillSize[1] = tmp;
        }
        if (rightHillDist[0] <= 0) {
            int tmp = rightHillSize[0];
            rightHillDist[0] = rightHillDist[1];
            rightHillDist[1] = 19200;
            rightHillSize[0] = rightHillSize[1];
            rightHillSize[1] = tmp;
        }
    }

    /** Move the rain streaks and respawn those that left the screen. */
    private static void updateRain(int dt) {
        // Streaks move left by speed * 240 * dt / 48 and down by speed * 320 * dt / 48 in pixels
        // << 7: at speed 5 and dt 48 about 9 and 12 pixels. Each is respawned past a
        // speed-dependent bottom, 40960 (pixel 320) at speed 5, 36864 at speed 4 and 32768 (pixel
        // 256) at speed 3, or past the left edge.
        for (int i = 0; i < 24; i++) {
            int speed = rainSpeed[i];
            rainX[i] -= speed * 240 * dt / 48;
            rainY[i] += speed * 320 * dt / 48;
            if (rainY[i] > (40960 - 128 * (5 - speed) * 320 / 10) || rainX[i] < 0) {
                rainX[i] = randomBelow(30720);
                rainY[i] = (skyLimit << 7) + randomBelow((320 - skyLimit) << 7);
                rainSpeed[i] = 3 + randomBelow(3);
            }
        }
    }

    /**
     * Steer a computer car: keep away from the road edges and from the car
     * ahead. Car 2 is repositioned near the player when it gets too far away.
     */
    private static void updateCarAI(int dt, int car) {
        // lateral is in road units from -128 to 128; bestGap starts at 1024 (8 segments), the
        // farthest a car ahead is noticed.
        int lateral = carLateral[car] >> 7;
        int bestGap = 1024;
        int bestLat = 0;
        int seg = carPos[car] >> 7;
        boolean shouldSteerRight = false;
        boolean shouldSteerLeft = false;

        // Positive distBehindPlayer means car 2 is ahead of the player, normalised to within half
        // a lap.
        if (car == 2) {
            int distBehindPlayer = ((carPos[car] - carPos[0]) >> 7);
            if (distBehindPlayer < -(trackLen / 2)) {
                distBehindPlayer += trackLen;
            }
            if (distBehindPlayer > trackLen / 2) {
                distBehindPlayer -= trackLen;
            }
            boolean needRespawn = true;

            // More than 32 segments ahead, car 2 is put 4-11 segments behind the player; more than
            // 16 behind, it is put 13-18 (track 2) or 16-25 segments ahead, at a random lateral
            // spot on the road.
            if (distBehindPlayer > 32 || distBehindPlayer < -16) {
                // Repeat until the car is at least 3 segments away from the rival
                while (needRespawn) {
                    needRespawn = false;
                    if (distBehindPlayer > 32) {
                        carPos[car] = carPos[0] - ((4 + randomBelow(8)) << 7);
                    } else if (distBehindPlayer < -8) {
                        if (trackIndex == 2) {
                            carPos[car] = carPos[0] + ((13 + randomBelow(6)) << 7);
                        } else {
                            carPos[car] = carPos[0] + ((16 + randomBelow(10)) << 7);
                        }
                    }
                    // Wraps the new position into one lap.
                    carPos[car] = (carPos[car] + (trackLen << 7)) % (trackLen << 7);
                    // Parsed as (randomBelow(256) - 128) << 7, giving -16384 to 16256.
                    carLateral[car] = randomBelow(256) - 128 << 7;
                    for (int other = 0; other < 3 && !needRespawn; other++) {
                        if (other != car && other != 0) {
                            int gap = (carPos[car] - carPos[other]) >> 7;
                            if (gap < 0) {
                                gap = -gap;
                            }
                            if (gap < 3) {
                                needRespawn = true;
                            }
                        }
                    }
                }
            }
        }

        // Find the nearest car ahead
        for (int other = 0; other < 3; other++) {
            int ahead = carPos[other] - carPos[car];
            if (other == car) {
                continue;
            }
            // Cars up to one segment behind (-128) count as well; bestLat is the nearest one's
            // lateral offset from this car.
            if (ahead < bestGap && ahead >= -128) {
                bestGap = ahead;
                bestLat = carLateral[other] - carLateral[car];
            }
        }

        // Priority: beyond ±96, steer back from the edge; beyond ±64, steer back when terrainH at
        // the car's segment has the sign tested; otherwise steer away from a car ahead that is
        // within 72 units (9216) sideways.
        if (lateral < -96) {
            shouldSteerRight = true;
        } else if (lateral > 96) {
            shouldSteerLeft = true;
        } else if (lateral < -64 && terrainH[seg] > 0) {
            shouldSteerRight = true;
        } else if (lateral > 64 && terrainH[seg] < 0) {
            shouldSteerLeft = true;
        } else if (bestGap < 1024) {
            // Avoid the car ahead
            if (bestLat < 0) {
                if (bestLat >= -9216) {
                    shouldSteerRight = true;
                }
            } else if (bestLat <= 9216) {
                shouldSteerLeft = true;
            }
        }
        // 1.5 angle units per ms: dt 40 gives 60, so full lock of 700 takes 12 ticks. With no
        // target the angle returns to 0 without passing it.
        int step = 150 * dt / 100;
        if (shouldSteerRight) {
            carSteerAngle[car] += step;
        } else if (shouldSteerLeft) {
            carSteerAngle[car] -= step;
        } else if (carSteerAngle[car] < 0) {
            carSteerAngle[car] += step;
            if (carSteerAngle[car] > 0) {
                carSteerAngle[car] = 0;
            }
        } else if (carSteerAngle[car] > 0) {
            carSteerAngle[car] -= step;
            if (carSteerAngle[car] < 0) {
                carSteerAngle[car] = 0;
            }
        }
    }

    /** Resolve collisions between a car and the cars with a higher index. */
    private static void resolveCarCollisions(int dt, int car) {
        // Each pair is checked once, since other starts above car. Cars touch when their lateral
        // gap is under 64 units, their positions less than one segment (128) apart and their
        // heights under 20 units apart.
        int pos = carPos[car];
        int lat = carLateral[car] >> 7;
        int height = carHeight[car] >> 7;
        int lap = carLap[car];
        for (int other = car + 1; other < 3; other++) {
            if (car == other) {
                continue;
            }
            int opos = carPos[other];
            int olat = carLateral[other] >> 7;
            int oheight = carHeight[other] >> 7;
            int olap = carLap[other];
            int dLat = lat - olat;
            int dPos = pos - opos;
            int dHeight = height - oheight;
            if (dLat < 0) {
                dLat = -dLat;
            }
            if (dPos < 0) {
                dPos = -dPos;
            }
            if (dHeight < 0) {
                dHeight = -dHeight;
            }
            if (dLat >= 64 || dPos >= 128 || dHeight >= 20) {
                continue;
            }
            // Direction of approach from the previous frame
            int dPrev = (carPrevLateral[car] - carPrevLateral[other]) >> 7;
            int dPrevPos = carPrevPos[car] - carPrevPos[other];
            if (dPrev < 0) {
                dPrev = -dPrev;
            }
            if (dPrevPos < 0) {
                dPrevPos = -dPrevPos;
            }
            boolean carAhead;
            boolean otherAhead;
            if (dPrevPos < 128) {
                otherAhead = false;
                carAhead = false;
            } else if (carPrevPos[car] > carPrevPos[other]) {
                carAhead = true;
                otherAhead = false;
            } else {
                otherAhead = true;
                carAhead = false;
            }
            boolean carRight;
            boolean carLeft;
            if (dPrev < 64) {
                carRight = false;
                carLeft = false;
            } else if (carPrevLateral[car] < carPrevLateral[other]) {
                carLeft = true;
                carRight = false;
            } else {
                carRight = true;
                carLeft = false;
            }
            // Side-by-side contact: push apart and swap lateral velocities
            if (carRight || carLeft) {
                int sep = carLateral[car] - carLateral[other];
                if (sep < 0) {
                    sep = -sep;
                }
                // Each car moves by the overlap 8192 - sep in opposite directions. Example: sep
                // 6000 gives push 2192 and a new separation of 10384.
                int push = 8192 - sep;
                if (carLeft) {
                    carLateral[car] -= push;
                    carLateral[other] += push;
                } else {
                    carLateral[car] += push;
                    carLateral[other] -= push;
                }
                int swap = carSteerVel[car];
                carSteerVel[car] = carSteerVel[other];
                carSteerVel[other] = swap;
                // Keep both cars on the road
                for (int side = 0; side < 2; side++) {
                    int who;
                    if (side == 0) {
                        who = car;
                    } else {
                        who = other;
                    }
                    if (carLateral[who] > 16384) {
                        int fix = 16384 - carLateral[who];
                        carLateral[other] += fix;
                        carLateral[car] += fix;
                    }
                    if (carLateral[who] < -16384) {
                        int fix = -16384 - carLateral[who];
                        carLateral[other] += fix;
                        carLateral[car] += fix;
                    }
                }
            }
            // Rear-end contact: push apart and share the speed
            if (carAhead || otherAhead) {
                int sep = carPos[car] - carPos[other];
                if (sep < 0) {
                    sep = -sep;
                }
                // Only the leading car moves, forward by 128 - sep. The leader gets the mean of
                // both speeds and the follower half the leader's old speed: leader 10000 and
                // follower 20000 become 15000 and 5000.
                int push = 128 - sep;
                if (carAhead) {
                    carPos[car] += push;
                    int swap = carVelocity[car];
                    carVelocity[car] = (carVelocity[other] + swap) >> 1;
                    carVelocity[other] = swap / 2;
                } else {
                    carPos[other] += push;
                    int swap = carVelocity[car];
                    carVelocity[car] = carVelocity[other] / 2;
                    carVelocity[other] = (carVelocity[other] + swap) >> 1;
                }
            }
            // A push over the finish wraps the position as in updateCar; lap is the value read
            // before the push, so a car already on lap 1 is not counted again.
            if (carPos[car] >= trackLen << 7 && lap == 0) {
                if (car != 2) {
                    carLap[car] = 1;
                }
                carPos[car] -= trackLen << 7;
            }
            if (carPos[other] >= trackLen << 7 && olap == 0) {
                if (other != 2) {
                    carLap[other] = 1;
                }
                carPos[other] -= trackLen << 7;
            }
        }
    }

    /** Update a single car's physics for one tick. */
    private static void updateCar(int dt, int car) {
        // pos is the segment under the car; frac counts from 128 at the segment start down to 1 at
        // its end; slope is the heading change entering this segment.
        int pos = (carPos[car] >> 7) % trackLen;
        int prevSeg = (pos - 1 + trackLen) % trackLen;
        int nextSeg = (pos + 1) % trackLen;
        int frac = 128 - (carPos[car] - (pos << 7));
        int slope = terrainH[prevSeg] - terrainH[pos];
        // The player's 16384 gives 24576.
        int maxSpeed = 150 * carPower[car] / 100;
        int drag = 100;
        boolean offTrack = false;
        int segY = segmentAt(pos);
        int lat = carLateral[car] >> 7;
        int lane;
        // Lanes split at lateral ±42: below -42 left, up to 41 middle, 42 and above right.
        if (lat < -42) {
            lane = 0;
        } else if (lat < 42) {
            lane = 1;
        } else {
            lane = 2;
        }
        // Saved before any movement, so the collision pass compares this tick's start with its
        // end.
        carPrevLateral[car] = carLateral[car];
        carPrevPos[car] = carPos[car];
        int kind = trackSegments[segY * 4 + 1 + lane];
        // Rough lanes slow the car while it touches the road
        if (carHeight[car] == 0 && (kind == 2 || kind == 3)) {
            drag = 50;
            // Moving onto a rough lane from a plain lane or a ramp costs 20% of speed once;
            // staying on rough lanes only halves acceleration.
            if (carSurface[car] == 1 || carSurface[car] == 4) {
                carVelocity[car] = 8 * carVelocity[car] / 10;
            }
        }
        // Computer cars set carSteerAngle here; the player's angle comes from the held keys below.
        if (car != 0) {
            updateCarAI(dt, car);
        }
        if (car == 0) {
            if (boostTimeLeft > 0 && !boosting) {
                boosting = true;
            }
            int step = 150 * dt / 100;
            // Steering needs forward speed; turning against the current angle goes twice as fast,
            // and with no key held the angle returns to 0 without overshoot.
            if (steerLeftHeld && carVelocity[car] > 0) {
                if (carSteerAngle[car] > 0) {
                    carSteerAngle[car] -= 2 * step;
                } else {
                    carSteerAngle[car] -= step;
                }
            } else if (steerRightHeld && carVelocity[car] > 0) {
                if (carSteerAngle[car] < 0) {
                    carSteerAngle[car] += 2 * step;
                } else {
                    carSteerAngle[car] += step;
                }
            } else if (carSteerAngle[car] < 0) {
                carSteerAngle[car] += step;
                if (carSteerAngle[car] > 0) {
                    carSteerAngle[car] = 0;
                }
            } else if (carSteerAngle[car] > 0) {
                carSteerAngle[car] -= step;
                if (carSteerAngle[car] < 0) {
                    carSteerAngle[car] = 0;
                }
            }
        }
        if (carSteerAngle[car] < -700) {
            carSteerAngle[car] = -700;
        }
        if (carSteerAngle[car] > 700) {
            carSteerAngle[car] = 700;
        }
        // Sideways drift caused by the curve
        int accel = (TrigTable.sinFixed((slope + 46080) % 46080) * (carVelocity[car] >> 7) >> 3) / 3 * dt >> 7;
        // The traffic car feels an eighth of the curve drift.
        if (car == 2) {
            accel /= 8;
        }
        // Half the angle through sinFixed, times speed >> 7, gives the lateral speed the steering
        // asks for.
        int steer = carSteerAngle[car] / 2;
        carTargetSteer[car] = (TrigTable.sinFixed(steer) * (carVelocity[car] >> 7) >> 3) / 3;
        // carSteerVel approaches the target by steerRate * dt / 3 per tick without passing it: dt
        // 40 gives 146 dry and 106 on the wet track.
        int steerRate = 11;
        if (wet) {
            steerRate = 8;
        }
        if (carSteerVel[car] < carTargetSteer[car]) {
            carSteerVel[car] += steerRate * dt / 3;
            if (carSteerVel[car] > carTargetSteer[car]) {
                carSteerVel[car] = carTargetSteer[car];
            }
        }
        if (carSteerVel[car] > carTargetSteer[car]) {
            carSteerVel[car] -= steerRate * dt / 3;
            if (carSteerVel[car] < carTargetSteer[car]) {
                carSteerVel[car] = carTargetSteer[car];
            }
        }
        // Curve drift and steering both scale with dt; >> 7 keeps carLateral in its << 7 units.
        int push = accel + (carSteerVel[car] * dt >> 7);
        carLateral[car] += push;
        // Forward step per tick is speed times the cosine term of the steering angle, scaled by dt.
        // Adding 92160 before the modulo keeps the argument non-negative for any angle within
        // ±700.
        int advance = ((TrigTable.cosFixed((-carSteerAngle[car] / 3 + 92160) % 46080) >> 6) * (carVelocity[car] >> 7) >> 7) / 3 * dt >> 7;
        carPos[car] = carPos[car] + advance;
        // Crossing the finish wraps the position; cars 0 and 1 are marked finished, while the
        // traffic car just carries on.
        if (carPos[car] >= trackLen << 7) {
            if (car != 2) {
                carLap[car] = 1;
            }
            carPos[car] -= trackLen << 7;
            // Rival finished first: remember its time
            if (car == 1 && carLap[0] == 0) {
                // Time in hundredths: 1:23 with millis 450 gives 100 * 83 + 45 = 8345.
                bestTime = 100 * (minutes * 60 + seconds) + millis / 10;
            }
        }
        // Clamped to the road edge at ±128 units; outward lateral speed is dropped and the car
        // counts as off track for the speed rules below.
        if (carLateral[car] > 16384) {
            carLateral[car] = 16384;
            if (carSteerVel[car] > 0) {
                carSteerVel[car] = 0;
            }
            offTrack = true;
        }
        if (carLateral[car] < -16384) {
            carLateral[car] = -16384;
            if (carSteerVel[car] < 0) {
                carSteerVel[car] = 0;
            }
            offTrack = true;
        }
        // Boost raises the player's top speed from 150% to 210% of power.
        if (car == 0 && boosting) {
            maxSpeed = 2100 * carPower[car] / 1000;
        }
        // Acceleration falls off as the car approaches its top speed
        drag = drag - (9 * drag * carVelocity[car] / maxSpeed) / 10;
        // The rival accelerates 4/3 as hard and the boosting player 5/3 as hard.
        if (car == 1) {
            drag = 4 * drag / 3;
        } else if (car == 0 && boosting) {
            drag = 5 * drag / 3;
        }
        if (drag < 0) {
            drag = 0;
        }
        // About 1.25 per ms: dt 40 gives 50, so braking removes 500 per tick.
        int stepRate = 150 * dt / 120;
        if (offTrack && carLap[car] == 0) {
            // Against the barrier the speed is limited to a quarter
            if (carVelocity[car] > maxSpeed >> 2) {
                carVelocity[car] -= stepRate * 10;
                if (carVelocity[car] < maxSpeed >> 2) {
                    carVelocity[car] = maxSpeed >> 2;
                }
            } else if (brakeHeld && car == 0 || raceState != 2) {
                carVelocity[car] -= stepRate * 10;
            } else if (carVelocity[car] < maxSpeed >> 2) {
                carVelocity[car] += drag * stepRate / 6 >> 1;
                if (carVelocity[car] > maxSpeed >> 2) {
                    carVelocity[car] = maxSpeed >> 2;
                }
            }
        } else if (brakeHeld && car == 0 || carLap[car] > 0
                || car == 1 && half == 2 && 100 * (minutes * 60 + seconds) + millis / 10 < bestTime) {
            // Reached when the player brakes, after any car has finished, and for the rival in the
            // second half while the race clock is still below bestTime. A car in the air (carHeight
            // 200 or more) keeps its speed.
            if (carHeight[car] < 200) {
                carVelocity[car] -= stepRate * 10;
                if (carVelocity[car] < 0) {
                    carVelocity[car] = 0;
                }
            }
        } else if (carVelocity[car] < maxSpeed) {
            carVelocity[car] += drag * stepRate / 6 >> 1;
            if (carVelocity[car] > maxSpeed) {
                carVelocity[car] = maxSpeed;
            }
        } else if (carVelocity[car] > maxSpeed) {
            carVelocity[car] -= stepRate * 10;
            if (carVelocity[car] < maxSpeed) {
                carVelocity[car] = maxSpeed;
            }
        }
        // 600 / dt and 300 / dt below need a nonzero dt.
        if (dt == 0) {
            dt = 1;
        }
        if (car == 0) {
            // Exhaust smoke, more often on rough lanes
            if (carVelocity[car] > 0) {
                boolean spawn = false;
                // On plain lanes without boost a puff comes with chance 1 in 600 / dt (at dt 40, 1
                // in 15); on rough lanes or while boosting, 1 in 300 / dt (1 in 7). Either way
                // only when the next ring slot is free.
                if (kind != 2 && kind != 3 && !boosting) {
                    int chance = 600 / dt;
                    if (chance < 3) {
                        chance = 3;
                    }
                    if (smokeLife[smokeNext] != 0 || randomBelow(chance) != 0) {
                        spawn = false;
                    } else {
                        spawn = true;
                    }
                } else {
                    int chance = 300 / dt;
                    if (chance < 2) {
                        chance = 2;
                    }
                    if (smokeLife[smokeNext] != 0 || randomBelow(chance) != 0) {
                        spawn = false;
                    } else {
                        spawn = true;
                    }
                }
                if (spawn) {
                    // 270-449 modulo 360 spans 270 through 0 to 89 degrees, a half circle centred
                    // on 0; puffs start a quarter of the car height out, a sixteenth while
                    // boosting.
                    int angle = (270 + randomBelow(180)) % 360;
                    int size;
                    if (boosting) {
                        size = playerCarImg.getHeight() / 16;
                    } else {
                        size = playerCarImg.getHeight() / 4;
                    }
                    smokeOffX[smokeNext] = size * TrigTable.sinDegrees(angle) >> 8;
                    smokeOffY[smokeNext] = size * TrigTable.cosDegrees(angle) >> 8;
                    smokeLife[smokeNext] = 1024;
                    smokeNext = (smokeNext + 1) % 3;
                }
            }
            // Check the objects passed since the last tick
            int lapSeg = (nextSeg + 1) % trackLen;
            if (carLap[car] == 0) {
                int hits = 0;
                for (int p = carSeg[car]; p != lapSeg && hits < 8; p = (p + 1) % trackLen) {
                    int surf = segmentObject[p];
                    hits++;
                    // A pickup counts only while the car is low (carHeight below 1000) and within
                    // 48 lateral units of the lane centre. Collecting it starts a 5000 ms boost
                    // and a 6000 ms gauge timer, and clears the segment.
                    if (carHeight[car] < 1000 && (surf == 7 || surf == 8 || surf == 9)) {
                        // Boost pickup in one of the lanes
                        int wideMark = signWidth(dashCount());
                        int tallMark = signHeight(dashCount());
                        int markLat;
                        // Lane centres at lateral -85, 0 and 85.
                        if (surf == 7) {
                            markLat = -85;
                        } else if (surf == 8) {
                            markLat = 0;
                        } else {
                            markLat = 85;
                        }
                        int diff = markLat - lat;
                        if (diff > -48 && diff < 48) {
                            boostTimer = 6000;
                            boostTimeLeft = 5000;
                            boosting = true;
                            // Break the pickup into four flying pieces
                            for (int q = 0; q < 4; q++) {
                                int dxHalf;
                                if (q == 0 || q == 3) {
                                    dxHalf = 0;
                                } else {
                                    dxHalf = wideMark / 2;
                                }
                                int dyHalf;
                                if (q == 0 || q == 1) {
                                    dyHalf = 0;
                                } else {
                                    dyHalf = tallMark / 2;
                                }
                                // Start positions come from projecting the pickup's lane at this
                                // tick's depth, stored in pixels << 5; spreads of ±30 and ±60
                                // degrees send each piece a different way.
                                pieceX[q] = projectX(markLat << 3, frac << 3) - wideMark / 2 + dxHalf;
                                pieceX[q] = pieceX[q] << 5;
                                pieceY[q] = projectZ(frac << 3) - tallMark + dyHalf;
                                pieceY[q] = pieceY[q] << 5;
                                int spread;
                                if (q == 0) {
                                    spread = -30;
                                } else if (q == 1) {
                                    spread = 30;
                                } else if (q == 2) {
                                    spread = -60;
                                } else {
                                    spread = 60;
                                }
                                pieceVY[q] = TrigTable.cosDegrees(spread) * 8;
                                pieceVX[q] = TrigTable.sinDegrees(spread) * 8;
                                pieceActive[q] = true;
                            }
                            // Clearing the segment means each pickup can be taken once per race.
                            segmentObject[p] = 0;
                        }
                    } else if (carHeight[car] < 200 && surf >= 100 && surf <= 228) {
                        // Roadside object knocked away
                        int markLat = ((surf - 100) << 1) - 128;
                        int diff = markLat - lat;
                        if (diff > -40 && diff < 40) {
                            // Strength grows with speed: the player's top speed 24576 gives 16384
                            // >> 7 = 128.
                            int strength = (100 * carVelocity[car] / 150) >> 7;
                            knockedX[knockedNext] = projectX(markLat << 3, frac << 3) - poleWidth(0) / 2;
                            knockedX[knockedNext] = knockedX[knockedNext] << 5;
                            knockedY[knockedNext] = projectZ(frac << 3) - poleHeight(0);
                            knockedY[knockedNext] = knockedY[knockedNext] << 5;
                            // Twice the lateral miss, pushed 20 degrees further from 0, so the
                            // object never flies straight along angle 0.
                            int spin = diff * 2;
                            if (spin < 0) {
                                spin -= 20;
                            } else {
                                spin += 20;
                            }
                            knockedVY[knockedNext] = strength * TrigTable.cosDegrees(spin) * 6 >> 7;
                            knockedVX[knockedNext] = strength * TrigTable.sinDegrees(spin) * 6 >> 7;
                            knockedActive[knockedNext] = true;
                            knockedNext = (knockedNext + 1) % 3;
                            // Cleared like a pickup, so each roadside object is knocked at most
                            // once.
                            segmentObject[p] = 0;
                        }
                    }
                }
            }
        }
        // Rival: compute the gap and detect the end of the race
        if (car == 1) {
            // Player's total distance minus the rival's, counting finished laps; positive when the
            // player leads.
            int gapLen = (carPos[0] + carLap[0] * (trackLen << 7)) - (carPos[1] + carLap[1] * (trackLen << 7));
            if (carLap[0] == 0) {
                // Converts the distance into hundredths using the rival's power. Example: power
                // 17664 and a 10-segment lead (1280) give ((2944 * 1280 / 124) >> 7) * 106 / 255 =
                // 98, about one second.
                gapTime = ((100 * carPower[1] / 600 * gapLen / 124) >> 7) * 106 / 255;
            } else if (raceState != 3) {
                // The player has just finished: the verdict is taken on this tick only. If the
                // rival is not ahead, the player leads and bestTime becomes the rival's projected
                // time. Otherwise the gap is bestTime minus the current time, which is negative
                // because bestTime was taken at the rival's finish.
                if (carPos[1] + carLap[1] * (trackLen << 7) <= carPos[0] + carLap[0] * (trackLen << 7)) {
                    playerAhead = true;
                    gapTime = ((100 * carPower[1] / 600 * gapLen / 124) >> 7) * 106 / 255;
                    bestTime = 100 * (minutes * 60 + seconds) + millis / 10 + gapTime;
                } else {
                    // A bestTime under 3000 (30 s) is replaced by the current clock, which makes
                    // the gap 0 and then -1 further down.
                    if (bestTime < 3000) {
                        bestTime = 100 * (minutes * 60 + seconds) + millis / 10;
                    }
                    gapTime = bestTime - (100 * (minutes * 60 + seconds) + millis / 10);
                    rivalWon = true;
                }
                // stateTimer restarts so that the result screen waits 4000 ms after the finish.
                if (raceState != 3) {
                    stateTimer = 0;
                }
                raceState = 3;
                if (half == 2 && playerAhead) {
                    int place = trackIndex + 1;
                    if (place <= 4 && place > bestPlace) {
                        bestPlace = place;
                    }
                }
                // A zero gap becomes ±1 so that its sign always matches the verdict.
                if (gapTime == 0) {
                    if (playerAhead) {
                        gapTime = 1;
                    } else {
                        gapTime = -1;
                    }
                }
            }
        }
        // Ramps and bumps throw the car into the air
        int ahead = (pos + 1) % trackLen;
        int scanned = 0;
        for (int p = carNextSeg[car]; p != ahead && scanned < 8; p = (p + 1) % trackLen) {
            scanned++;
            int segNext = segmentAt(p);
            kind = trackSegments[segNext * 4 + 1 + lane];
            if (carHeight[car] <= 600 && carVerticalSpeed[car] <= 600) {
                // Second difference of the elevation at pos, >> 3, positive on a crest. On
                // ordinary lanes a crest of at least 1 throws the car up in proportion to crest
                // and speed; ramp lanes (3, 4) always use 100, which at the player's top speed
                // 24576 gives (100 * 192 / 150 * 1280) >> 7 = 1280.
                int bump = (terrainI[pos] - terrainI[prevSeg] - terrainI[nextSeg] + terrainI[pos]) >> 3;
                if (kind != 4 && kind != 3) {
                    if (bump >= 1) {
                        carVerticalSpeed[car] = (bump * 2 * (carVelocity[car] >> 7) / 150 * 1280) >> 7;
                    }
                } else {
                    carVerticalSpeed[car] = (100 * (carVelocity[car] >> 7) / 150 * 1280) >> 7;
                }
            }
        }
        // Vertical motion with gravity and a small bounce on hard landings
        if (carVerticalSpeed[car] != 0 || carHeight[car] != 0) {
            // Height rises by dt * speed / 200 and gravity removes 2 per ms. Landing faster than
            // -700 bounces back at a third: -900 becomes 300.
            carHeight[car] += dt * carVerticalSpeed[car] / 200;
            if (carHeight[car] < 0) {
                if (carVerticalSpeed[car] < -700) {
                    carHeight[car] = 0;
                    carVerticalSpeed[car] = -carVerticalSpeed[car] / 3;
                } else {
                    carHeight[car] = 0;
                    carVerticalSpeed[car] = 0;
                }
            } else {
                carVerticalSpeed[car] -= dt * 2;
            }
        }
        // The surface is recorded only on the ground, so in the air the car keeps the surface it
        // took off from.
        if (carHeight[car] == 0) {
            carSurface[car] = kind;
        }
        // The next tick's scans begin where this tick's stopped.
        carSeg[car] = (nextSeg + 1) % trackLen;
        carNextSeg[car] = (pos + 1) % trackLen;
    }

    /** Fade the exhaust smoke puffs. */
    private static void fadeSmoke(int dt) {
        // Puffs live 1024 / 3, about 341 ms; drawExhaust switches to the small frame below 512.
        for (int i = 0; i < 3; i++) {
            smokeLife[i] -= dt * 3;
            if (smokeLife[i] < 0) {
                smokeLife[i] = 0;
            }
        }
    }

    /** Move the knocked-away roadside objects. */
    private static void updateKnockedSigns(int dt) {
        // Objects move by ((240 * dt) >> 4) * vx >> 12 and ((320 * dt) >> 4) * vy >> 12 in pixels
        // << 5, with gravity 4 per ms; once falling faster than 700 the slot is freed.
        for (int i = 0; i < 3; i++) {
            if (knockedActive[i]) {
                if (knockedVY[i] < -700) {
                    knockedActive[i] = false;
                }
                knockedX[i] += ((240 * dt) >> 4) * knockedVX[i] >> 12;
                knockedY[i] -= ((320 * dt) >> 4) * knockedVY[i] >> 12;
                knockedVY[i] -= dt * 4;
            }
        }
    }

    /** Move the pieces of a collected boost pickup. */
    private static void updateBoostPieces(int dt) {
        // Same motion and end rule as the knocked objects.
        for (int i = 0; i < 4; i++) {
            if (pieceActive[i]) {
                if (pieceVY[i] < -700) {
                    pieceActive[i] = false;
                }
                pieceX[i] += ((240 * dt) >> 4) * pieceVX[i] >> 12;
                pieceY[i] -= ((320 * dt) >> 4) * pieceVY[i] >> 12;
                pieceVY[i] -= dt * 4;
            }
        }
    }

    /** Count down the boost timers. */
    private static void decayBoost(int dt) {
        boostTimer -= dt;
        if (boostTimer < 0) {
            boostTimer = 0;
        }
        // boostTimer only drives the gauge blink; the boost itself ends when boostTimeLeft runs
        // out.
        if (boosting) {
            boostTimeLeft -= dt;
            if (boostTimeLeft < 0) {
                boostTimeLeft = 0;
                boosting = false;
            }
        }
    }

    /** Move the wobble counter back and forth between 0 and 500. */
    private static void updateWobble(int dt) {
        // wobble moves by dt per call and reverses at 0 and 500, a round trip of 1000 ms.
        wobble += dt * wobbleDir;
        if (wobble > 500) {
            wobble = 500;
            wobbleDir = -1;
        } else if (wobble < 0) {
            wobble = 0;
            wobbleDir = 1;
        }
    }

    /** Advance the race clock. */
    private static void updateLapTime(int dt) {
        // Saved before the step so drawRaceClock can tell whether the digits changed.
        prevMinutes = minutes;
        prevSeconds = seconds;
        // The clock runs at 150/120 of dt, so dt 40 adds 50. millis carries into seconds at
        // 1000.
        millis += 150 * dt / 120;
        int extraSec = millis / 1000;
        millis -= extraSec * 1000;
        seconds += extraSec;
        int extraMin = seconds / 60;
        seconds -= extraMin * 60;
        minutes += extraMin;
        // Holds the display at 99:59.
        if (minutes > 99) {
            minutes = 99;
            seconds = 59;
        }
    }

    /** Advance the race by one tick. */
    private static void updateFrame(int dt) {
        // Distance driven this tick, as used by the hills: at speed 24576 and dt 40, 2 * 192 * 13
        // >> 7 = 39.
        int throttle = 2 * (carVelocity[0] >> 7) * (dt / 3) >> 7;
        minimapTimer -= dt;
        if (minimapTimer < 0) {
            minimapTimer = 0;
        }
        updateKnockedSigns(dt);
        updateBoostPieces(dt);
        if (showHills) {
            updateHills(throttle);
        }
        // Cars only move while racing and after the finish. They update in index order, so the
        // rival's gap check sees the player's new position.
        for (int car = 0; car < 3; car++) {
            if (raceState != 0 && raceState != 1) {
                updateCar(dt, car);
            }
        }
        // Collisions are resolved on the grid and in the countdown as well.
        for (int car = 0; car < 3; car++) {
            resolveCarCollisions(dt, car);
        }
        fadeSmoke(dt);
        updateWobble(dt);
        decayBoost(dt);
        if (raceState == 2) {
            updateLapTime(dt);
        }
        // The countdown lasts 4000 ms before the race starts.
        if (raceState == 1 && stateTimer > 4000) {
            raceState = 2;
            stateTimer = 0;
        }
        // The cap stops stateTimer from growing without bound.
        if (stateTimer < 16000) {
            stateTimer += dt;
        }
        if (wet && raceState != 0 && raceState != 1) {
            updateRain(dt);
            // A dt of 0 would make 20000 / dt divide by zero.
            if (dt == 0) {
                dt = 1;
            }
            // Lightning starts with chance 1 in 20000 / dt per tick (at dt 40, 1 in 500) when no
            // flash is running.
            if (wet && flashTimer == 0 && randomBelow(20000 / dt) == 0) {
                flashTimer = 1;
            }
        }
        // The result follows once 4000 ms have passed since the finish and the player has stopped.
        if (raceState == 3 && stateTimer > 4000 && carVelocity[0] == 0) {
            changeState(4);
        }
    }

    /** Per-frame update of the current screen. */
    public void update(int dt, int unused) {
        // scrollA cycles every second, promptScroll every 6 s for the scrolling prompt.
        scrollA = (scrollA + dt) % 1000;
        promptScroll = (promptScroll + dt) % 6000;
        // Case 0 runs the entry setup of nextScreen: fireworks for the finale, a sound stop for
        // the result, a fresh race for state 2; help and track select need none.
        switch (screenState) {
            case 0:
                if (nextScreen == 5) {
                    initParticles();
                } else if (nextScreen != 1) {
                    if (nextScreen == 4) {
                        stopPlayback();
                    } else if (nextScreen != 3 && nextScreen == 2) {
                        initRace();
                    }
                }
                screenState = nextScreen;
                break;
            case 2:
                SmsDialog.instance.startTimer(15L);
                // While the trial time is up or the activation was asked for before, and the
                // dialog is neither showing nor activated, the race tick is skipped and the
                // activation dialog opens instead.
                if (!SmsDialog.instance.isActive() && !SmsDialog.instance.isLimitReached()
                        && (SmsDialog.instance.isTimeUp() || SmsDialog.instance.isCompleted())) {
                    SmsDialog.instance.startSending();
                    return;
                }
                updateFrame(dt);
                break;
            case 5:
                updateParticles(dt);
                break;
            default:
                break;
        }
    }

    /** Set the HUD background colour of the current track. */
    private static void setHudColor(Graphics graphics) {
        // The three colours match the top band of drawSky's gradient on each track.
        if (trackIndex == 1 || (trackIndex == 4 && half == 2)) {
            graphics.setColor(16, 60, 239);
            return;
        }
        if (trackIndex != 2) {
            if (trackIndex != 4 || half != 1) {
                graphics.setColor(38, 8, 60);
                return;
            }
        }
        graphics.setColor(32, 0, 51);
    }

    /** Draw the horizon strip, the sky gradient, stars and the HUD background. */
    private static void drawSky(Graphics graphics) {
        // The strip is drawn twice, one width apart, so the scroll wraps; when the far road edge
        // (horizonY) is above horizonLine, the strip is cut off there.
        int horizonHeight = horizonImg.getHeight();
        int skyH = horizonHeight;
        if (horizonLine > horizonY) {
            skyH -= horizonLine - horizonY;
        }
        if (skyH > 0) {
            graphics.setClip(0, 0, 240, 320);
            graphics.clipRect(0, horizonLine - horizonHeight, 240, skyH);
            graphics.drawImage(horizonImg, skyOffset - horizonImg.getWidth(), horizonLine - horizonHeight, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(horizonImg, skyOffset, horizonLine - horizonHeight, Graphics.TOP | Graphics.LEFT);
        }
        // bands covers the sky from skyLimit to the top of the strip, or to horizonY when that is
        // higher.
        int span = horizonLine - horizonHeight - skyLimit;
        int bands;
        if (horizonY < horizonLine - horizonHeight) {
            bands = horizonY - skyLimit;
        } else {
            bands = horizonLine - horizonHeight - skyLimit;
        }
        // Lightning sequence: at 1 the sky above the road turns white and becomes 2;
        // drawTrackScene then advances it every frame, draws the bolt at 3 and ends the sequence
        // after 4, and draw skips the HUD on the white frame.
        if (flashTimer == 1) {
            // Lightning flash
            graphics.setClip(0, 0, 240, 320);
            int fillTo;
            if (horizonLine > horizonY) {
                fillTo = horizonY;
            } else {
                fillTo = horizonLine;
            }
            graphics.setColor(255, 255, 255);
            graphics.fillRect(0, 0, 240, fillTo);
            flashTimer = 2;
        } else {
            clipBottom(graphics);
            // 3-pixel bands from the bottom up, with colour rising with y / span. On track 1 green
            // goes from 60 at the top band to 107 at span.
            for (int y = bands; y >= 0; y -= 3) {
                int r;
                int g;
                int b;
                if (trackIndex == 1 || (trackIndex == 4 && half == 2)) {
                    r = 16;
                    g = 60 + 47 * y / span;
                    b = 239;
                } else if (trackIndex == 2) {
                    r = 32 + 5 * y / span;
                    g = 0;
                    b = 51 + 51 * y / span;
                } else {
                    r = 38 + 8 * y / span;
                    g = 8;
                    b = 60 + 54 * y / span;
                }
                graphics.setColor(r, g, b);
                graphics.fillRect(0, skyLimit + y - 2, 240, 3);
            }
            if (showStars) {
                // Stars scroll with the strip and wrap at its width.
                int xs = skyOffset + 960;
                clipBottom(graphics);
                for (int i = 0; i < starCount; i++) {
                    graphics.setColor(200, 200, 220 + 35 * (i % 4) / 3);
                    graphics.fillRect((starX[i] + xs) % horizonImg.getWidth(), starY[i], 1, 1);
                }
            }
            if (repaintTop) {
                int from = 0;
                int to = 240;
                // On the frame after the bolt only the half given by boltOnLeft is refilled.
                if (flashTimer == 4 && boltOnLeft) {
                    to = 120;
                }
                if (flashTimer == 4 && !boltOnLeft) {
                    from = 120;
                }
                clipTop(graphics);
                setHudColor(graphics);
                graphics.fillRect(from, 0, to - from, skyLimit);
                repaintTop = false;
            }
        }
    }

    /** Fill a triangle whose vertical edge is on the left. */
    private static void fillSlantLeft(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int x4) {
        // Draws one column per x from x1 to x3; the column height falls from dy at x1 to 0 at x3,
        // centred between y1 and y2. x3 must exceed x1, or dx is 0 in the division.
        int dx = x3 - x1;
        int dy = y2 - y1;
        int left = x1;
        int right = x3;
        for (int x = left; x <= right; x++) {
            int col = x - left;
            int top = (y1 + y2) / 2 - ((dx - col) * dy / dx) / 2;
            graphics.fillRect(x, top, 1, ((y1 + y2) / 2 + ((dx - col) * dy / dx) / 2) - top);
        }
    }

    /** Fill a triangle whose vertical edge is on the right. */
    private static void fillSlantRight(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int x4) {
        // Mirror of fillSlantLeft: the column height grows from 0 at x1 to dy at x3.
        int dx = x3 - x1;
        int dy = y2 - y1;
        int left = x1;
        int right = x3;
        for (int x = left; x <= right; x++) {
            int col = x - left;
            int top = (y1 + y2) / 2 - (col * dy / dx) / 2;
            graphics.fillRect(x, top, 1, ((y1 + y2) / 2 + (col * dy / dx) / 2) - top);
        }
    }

    /** Fill a triangle row by row between the apex (x1, y1) and the base at y2. */
    private static void fillTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3) {
        // Fills rows from the apex row y1 to the base row y2, where the base runs between x2 and
        // x3; dy is at least 1 so it never divides by zero. The first two branches handle an apex
        // level with one end of the base, as in drawHills: apex (0, 178) over a base from 0 to 80
        // widens each row by 80 / dy.
        int dy = y2 - y1;
        int top = y1;
        int bottom = y2;
        if (dy <= 0) {
            dy = 1;
        }
        if (x1 == x2) {
            for (int y = top; y <= bottom; y++) {
                int t = y - y1;
                int left = x1;
                graphics.fillRect(left, y, (dy - t) * x1 / dy + t * x3 / dy - left, 1);
            }
        } else if (x1 == x3) {
            for (int y = top; y <= bottom; y++) {
                int t = y - y1;
                int left = (dy - t) * x1 / dy + t * x2 / dy;
                graphics.fillRect(left, y, x1 - left, 1);
            }
        } else {
            for (int y = top; y <= bottom; y++) {
                int t = y - y1;
                int left = (dy - t) * x1 / dy + t * x2 / dy;
                graphics.fillRect(left, y, (dy - t) * x1 / dy + t * x3 / dy - left, 1);
            }
        }
    }

    /** Fill a trapezoid in horizontal bands of the given height. */
    private static void fillSpan(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, int step) {
        // Trapezoid between edge x1-x2 at y1 and edge x3-x4 at y3 (y2 and y4 are not read), in
        // bands of step pixels; each band takes the widths of its lower end. A zero-height span
        // draws nothing, so the divisions by height never run.
        int height = y3 - y1;
        int top = y1;
        int bottom = y3;
        if (step > bottom - top) {
            step = bottom - top;
        }
        for (int y = top; y < bottom; y += step) {
            int yoff = y + step - y1;
            int left = (height - yoff) * x1 / height + yoff * x3 / height;
            graphics.fillRect(left, y, (height - yoff) * x2 / height + yoff * x4 / height - left, step);
        }
    }

    /** Fill a shaded trapezoid (ramp) with optional striped side edges. */
    private static void fillBands(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, int band, boolean z1, boolean z2, boolean z3) {
        // Ramp top in one-pixel rows, lighter by up to 63 at the top; kind 3 ramps (z1) get a warm
        // tint with green at 80% and blue at 50% of band. z2 and z3 mark open right and left
        // sides, which get a dark face and a rim alternating yellow and grey over quarters of the
        // height.
        int height = y3 - y1;
        int top = y1;
        int bottom = y3;
        int shade = 32;

        // band is the row tone; capping it at 192 keeps band + 63 within 255.
        if (band > 192) {
            band = 192;
        }
        int rStep;
        int gStep;
        int bStep;
        if (z1) {
            rStep = band;
            gStep = (16 * band) / 20;
            bStep = (10 * band) / 20;
        } else {
            rStep = band;
            gStep = band;
            bStep = band;
        }
        // Dark side face on the right
        if (z2 && x2 > x4) {
            int w = x2 - x4;
            int e = (x2 - x1) / 6;
            graphics.setColor(shade, shade / 2, shade);
            graphics.fillRect(x2 - w, y2, w + e, y4 - y1);
        }
        // Dark side face on the left
        if (z3 && x1 < x3) {
            int w = (x2 - x1) / 6;
            int e = x3 - x1;
            graphics.setColor(shade, shade / 2, shade);
            graphics.fillRect(x1 - w, y1, e + w, y3 - y1);
        }
        int step = 1;
        for (int y = top; y < bottom; y += step) {
            int yoff = y - y1;
            int left = ((height - yoff) * x1 / height) + (yoff * x3 / height);
            int right = ((height - yoff) * x2 / height) + (yoff * x4 / height);
            int w = right - left;
            int shadeLevel = 63 - (63 * yoff / height);
            graphics.setColor(shadeLevel + rStep, shadeLevel + gStep, shadeLevel + bStep);
            graphics.fillRect(left, y, w, step);
            // Striped edge pattern
            if ((4 * (y - top) / height) % 2 == 0) {
                graphics.setColor(band + shadeLevel, band + shadeLevel, band / 4);
            } else {
                graphics.setColor(shadeLevel, shadeLevel, shadeLevel);
            }
            if (z2) {
                graphics.fillRect(right, y, w / 6, step);
            }
            if (z3) {
                graphics.fillRect(left - w / 6, y, w / 6, step);
            }
        }
    }

    /** Store the values of one road row for later drawing. */
    private static void storeRoadRow(int index, int a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8, int a9, int a10, int a11, int a12, int a13, int a14) {
        // Row layout: far-left x, far y, far-right x, near y, near-left x, near y, near-right x,
        // near y, row parity, highlight, zone, row height, far lift, near lift. Rows are stored
        // nearest first and painted later in reverse.
        objects[index * 14] = a1;
        objects[index * 14 + 1] = a2;
        objects[index * 14 + 2] = a3;
        objects[index * 14 + 3] = a4;
        objects[index * 14 + 4] = a5;
        objects[index * 14 + 5] = a6;
        objects[index * 14 + 6] = a7;
        objects[index * 14 + 7] = a8;
        objects[index * 14 + 8] = a9;
        objects[index * 14 + 9] = a10;
        objects[index * 14 + 10] = a11;
        objects[index * 14 + 11] = a12;
        objects[index * 14 + 12] = a13;
        objects[index * 14 + 13] = a14;
    }

    /** Set the colour of the kerb beside the road. */
    private static void setRoadColor(Graphics graphics, int shade, int parity, int kind) {
        // Kerb colour: plain kerbs alternate red on even rows and light grey on odd rows; rough
        // lanes get a brown kerb, 40 darker on odd rows. shade (0-64) brightens nearer rows.
        int r;
        int g;
        int b;
        if (kind == 2 || kind == 3) {
            int base = 128 + shade;
            if (parity == 1) {
                base -= 40;
            }
            r = 12 * base / 10;
            g = 192 * base / 20 / 10;
            b = 120 * base / 20 / 10;
        } else if (parity == 0) {
            r = 128 + shade;
            g = 0;
            b = 0;
        } else {
            r = 191 + shade;
            g = 191 + shade;
            b = 191 + shade;
        }
        graphics.setColor(r, g, b);
    }

    /** Draw a stored road row. */
    private static void drawStoredRoadRow(Graphics graphics, int index) {
        // Replays row index with the 14 values drawRoad stored.
        drawRoadRow(graphics, objects[index * 14], objects[index * 14 + 1], objects[index * 14 + 2], objects[index * 14 + 3], objects[index * 14 + 4], objects[index * 14 + 5], objects[index * 14 + 6], objects[index * 14 + 7], objects[index * 14 + 8], objects[index * 14 + 9], objects[index * 14 + 10],
                objects[index * 14 + 11], objects[index * 14 + 12], objects[index * 14 + 13]);
    }

    /** Set the colour of a lane surface. */
    private static void setRoadTone(Graphics graphics, int kind, int level, int phase) {
        // Lane colour from level: rough lanes brown, plain lanes grey on even rows and full level
        // with green at 95% on odd rows.
        int r;
        int g;
        int b;
        boolean special = false;
        if (kind == 2 || kind == 3) {
            special = true;
        }
        if (special) {
            r = (11 * level) / 10;
            g = (((176 * level) / 20) / 10);
            b = (((110 * level) / 20) / 10);
        } else if (phase == 0) {
            r = (9 * level) / 10;
            g = (9 * level) / 10;
            b = (9 * level) / 10;
        } else {
            r = level;
            g = (95 * level) / 100;
            b = level;
        }
        graphics.setColor(r, g, b);
    }

    /** Draw one road row: kerbs, the three lanes and any ramps. */
    private static void drawRoadRow(Graphics graphics, int x1, int x2, int x3, int x4, int x5, int x6, int x7, int x8, int x9, int x10, int x11, int x12, int x13, int x14) {
        // Parameters follow storeRoadRow: x1-x3 far edge, x5-x7 near edge, x2 and x6 their y, x9
        // parity, x10 highlight, x11 zone, x12 row height, x13 and x14 far and near lift. ya and
        // yc below are the lifted far and near y.
        clipBottom(graphics);
        int span = 320 - horizonLine;
        // Kerb width grows from 2 pixels at the horizon to 42 at the bottom: 240 * 107 / 107 / 6 +
        // 2.
        int sx1 = 240 * (x2 - horizonLine) / (320 - horizonLine) / 6 + 2;
        int sx2 = 240 * (x6 - horizonLine) / (320 - horizonLine) / 6 + 2;
        int[] kinds = new int[3];
        boolean[] solid = new boolean[3];
        kinds[0] = trackSegments[x11 * 4 + 1];
        kinds[1] = trackSegments[x11 * 4 + 2];
        kinds[2] = trackSegments[x11 * 4 + 3];
        for (int k = 0; k < 3; k++) {
            solid[k] = (kinds[k] == 4 || kinds[k] == 3);
        }
        // 0 at the horizon up to 64 at the screen bottom, clamped.
        int shade = (64 * (x6 - horizonLine)) / span;
        int ya = x2 - x13;
        int yb = x4 - x13;
        int yc = x6 - x14;
        int yd = x8 - x14;
        if (shade < 0) {
            shade = 0;
        }
        if (shade > 64) {
            shade = 64;
        }
        int tone;
        // Even rows are 16 darker than odd ones; highlight (gantry rows) brightens both.
        if (x9 == 0) {
            tone = shade + 32 + x10;
        } else {
            tone = shade + 48 + x10;
        }
        // Ramp outer lanes get their kerb first, under the ramp; plain outer lanes get it after
        // the lanes, one pixel over the road edge.
        if (solid[0]) {
            setRoadColor(graphics, shade, x9, kinds[0]);
            fillSpan(graphics, x1 - sx1, ya, x1, ya, x5 - sx2, yc, x5, yc, 1);
        }
        if (solid[2]) {
            setRoadColor(graphics, shade, x9, kinds[2]);
            fillSpan(graphics, x3, ya, x3 + sx1, ya, x7, yc, x7 + sx2, yc, 1);
        }
        // With one surface across the road the row is filled as two rectangles, far half and near
        // half, each as wide as the wider of its edge and the row's middle.
        if (kinds[0] == kinds[1] && kinds[1] == kinds[2]) {
            setRoadTone(graphics, kinds[0], tone, x9);
            int stripe = (yc - ya) / 2;
            int mid1 = (x5 + x1) / 2;
            int mid2 = (x3 + x7) / 2;
            int left1;
            if (x1 < mid1) {
                left1 = x1;
            } else {
                left1 = mid1;
            }
            int right1;
            if (x3 > mid2) {
                right1 = x3;
            } else {
                right1 = mid2;
            }
            graphics.fillRect(left1, ya, right1 - left1, stripe);
            int left2;
            if (x5 < mid1) {
                left2 = x5;
            } else {
                left2 = mid1;
            }
            int right2;
            if (x7 > mid2) {
                right2 = x7;
            } else {
                right2 = mid2;
            }
            graphics.fillRect(left2, ya + stripe, right2 - left2, (yc - ya) - stripe);
        } else {
            // Different surfaces — draw each lane separately
            int[] xs1 = new int[4];
            int[] xs2 = new int[4];
            for (int k = 0; k < 4; k++) {
                xs1[k] = ((3 - k) * x1 + k * x3) / 3;
                xs2[k] = ((3 - k) * x5 + k * x7) / 3;
            }
            for (int k = 0; k < 3; k++) {
                if (kinds[k] != 3 && kinds[k] != 4) {
                    setRoadTone(graphics, kinds[k], tone, x9);
                    fillSpan(graphics, xs1[k], ya, xs1[k + 1], yb, xs2[k], yc, xs2[k + 1], yd, 1);
                }
            }
            // Ramps on top
            for (int k = 0; k < 3; k++) {
                if (solid[k]) {
                    // A ramp side is shaded only where the neighbouring lane is not a ramp or
                    // where the road ends.
                    boolean edgeR = k == 2 || !solid[k + 1];
                    boolean edgeL = k == 0 || !solid[k - 1];
                    fillBands(graphics, xs1[k], ya - x12, xs1[k + 1], yb - x12, xs2[k], yc, xs2[k + 1], yd, tone, kinds[k] == 3, edgeR, edgeL);
                }
            }
        }
        if (!solid[0]) {
            setRoadColor(graphics, shade, x9, kinds[0]);
            fillSpan(graphics, x1 - sx1 + 1, ya, x1 + 1, ya, x5 - sx2 + 1, yc, x5 + 1, yc, 1);
        }
        if (!solid[2]) {
            setRoadColor(graphics, shade, x9, kinds[2]);
            fillSpan(graphics, x3 - 1, ya, x3 + sx1 - 1, ya, x7 - 1, yc, x7 + sx2 - 1, yc, 1);
        }
    }

    /** Draw the hills on both sides of the road. */
    private static void drawHills(Graphics graphics, int centerX) {
        // Hills are drawn only in the sky between skyLimit and whichever of horizonY and
        // horizonLine is higher, plus one row.
        int[] a = new int[2];
        int[] b = new int[2];
        int[] c = new int[2];
        int[] d = new int[2];
        int[] e = new int[2];
        int[] f = new int[2];
        clipBottom(graphics);
        if (horizonY < horizonLine) {
            graphics.setClip(0, skyLimit, 240, (horizonY - skyLimit) + 1);
        } else {
            graphics.setClip(0, skyLimit, 240, (horizonLine - skyLimit) + 1);
        }
        // Left side
        for (int i = 0; i < 2; i++) {
            // Nearer hills are wider and taller. Example: a left hill of size 70 at 100 segments
            // with centerX 120 gives w 35 and h 70, an apex at (0, 213 - 35 = 178) and a base from
            // 0 to 80 at horizonY + 1.
            int w = leftHillSize[i] - leftHillSize[i] * (leftHillDist[i] >> 7) / 200;
            int h = (leftHillDist[i] >> 7) * 320 * w / 40 / 2 / 200;
            // Same ground colours that drawRoad uses on each track.
            switch (trackIndex) {
                case 1:
                    graphics.setColor(112, 55, 6);
                    break;
                case 2:
                    graphics.setColor(111, 74, 36);
                    break;
                case 3:
                    graphics.setColor(0, 0, 0);
                    break;
                case 4:
                    if (half == 2) {
                        graphics.setColor(112, 55, 6);
                        break;
                    }
                    graphics.setColor(111, 74, 36);
                    break;
                default:
                    break;
            }
            a[i] = 0;
            b[i] = 0;
            c[i] = (leftHillDist[i] >> 7) * centerX / 150;
            d[i] = horizonLine - centerX * h / 240;
            e[i] = horizonY + 1;
            f[i] = horizonY + 1;
            // A hill whose apex is not above its base row is skipped.
            if (d[i] < f[i]) {
                fillTriangle(graphics, a[i], d[i], b[i], e[i], c[i], f[i]);
            }
        }
        // Right side
        for (int i = 0; i < 2; i++) {
            int w = rightHillSize[i] - rightHillSize[i] * (rightHillDist[i] >> 7) / 200;
            int h = (rightHillDist[i] >> 7) * 320 * w / 40 / 2 / 200;
            a[i] = 240;
            // Right hills mirror the left: apex on the right screen edge, base reaching from 240
            // toward centerX.
            b[i] = centerX + (rightHillDist[i] >> 7) * (240 - centerX) / 150;
            c[i] = 240;
            d[i] = horizonLine - (240 - centerX) * h / 240;
            e[i] = horizonY + 1;
            f[i] = horizonY + 1;
            if (d[i] < f[i]) {
                fillTriangle(graphics, a[i], d[i], b[i], e[i], c[i], f[i]);
            }
        }
    }

    /** Star frame size. */
    private static int starSize(int index) {
        // Five frames from 27 down to 7 pixels; any index above 3 gets 7.
        if (index == 0) {
            return 27;
        }
        if (index == 1) {
            return 20;
        }
        if (index == 2) {
            return 15;
        }
        if (index == 3) {
            return 11;
        }
        return 7;
    }

    /** Number of grass frames. */
    private static int grassFrameCount() {
        return 6;
    }

    /** Grass frame width. */
    private static int grassWidth(int index) {
        if (index == 0) {
            return 65;
        }
        if (index == 1) {
            return 59;
        }
        if (index == 2) {
            return 53;
        }
        if (index == 3) {
            return 40;
        }
        if (index == 4) {
            return 34;
        }
        return 28;
    }

    /** Grass frame height. */
    private static int grassHeight(int index) {
        if (index == 0) {
            return 11;
        }
        if (index == 1) {
            return 9;
        }
        if (index == 2) {
            return 9;
        }
        if (index == 3) {
            return 7;
        }
        if (index == 4) {
            return 5;
        }
        return 4;
    }

    /** Offset of a grass frame in its image. */
    private static int grassOffset(int count) {
        // Frames lie side by side, so a frame's offset is the sum of the widths before it; the
        // draw helpers shift the image left by it under a clip of the frame's size. Example: grass
        // frame 2 starts at 65 + 59 = 124.
        int sum = 0;
        for (int i = 0; i < count; i++) {
            sum += grassWidth(i);
        }
        return sum;
    }

    /** Number of star frames. */
    private static int lightCount() {
        return 5;
    }

    /** Offset of a star frame in its image. */
    private static int starOffset(int count) {
        // Example: star frame 2 starts at 27 + 20 = 47.
        int sum = 0;
        for (int i = 0; i < count; i++) {
            sum += starSize(i);
        }
        return sum;
    }

    /** Draw a star centred at (x, y). */
    private static void drawStar(Graphics graphics, int x, int y, int index) {
        // Centres the frame one pixel above y, clipped to the play area.
        clipBottom(graphics);
        int fw = starOffset(index);
        y -= 1;
        clipBottom(graphics);
        graphics.clipRect(x - starSize(index) / 2, y - starSize(index) / 2, starSize(index), starSize(index));
        graphics.drawImage(starImg, x - fw - starSize(index) / 2, y - starSize(index) / 2, Graphics.TOP | Graphics.LEFT);
    }

    /** Smoke frame width. */
    private static int smokeWidth(int index) {
        if (index == 0) {
            return 20;
        }
        return 12;
    }

    /** Smoke frame height. */
    private static int smokeHeight(int index) {
        if (index == 0) {
            return 15;
        }
        return 10;
    }

    /** Offset of a smoke frame in its image. */
    private static int smokeOffset(int index) {
        // Frame 1 starts right after frame 0's 20 pixels.
        if (index == 0) {
            return 0;
        }
        return smokeWidth(0);
    }

    /** Number of bush frames. */
    private static int bushFrameCount() {
        return 6;
    }

    /** Bush frame width. */
    private static int bushWidth(int index) {
        if (index == 0) {
            return 20;
        }
        if (index == 1) {
            return 18;
        }
        if (index == 2) {
            return 16;
        }
        if (index == 3) {
            return 14;
        }
        if (index == 4) {
            return 11;
        }
        return 9;
    }

    /** Bush frame height. */
    private static int bushHeight(int index) {
        if (index == 0) {
            return 55;
        }
        if (index == 1) {
            return 50;
        }
        if (index == 2) {
            return 45;
        }
        if (index == 3) {
            return 39;
        }
        if (index == 4) {
            return 32;
        }
        return 25;
    }

    /** Offset of a bush frame in its image. */
    private static int bushOffset(int count) {
        // The six bush frames total 20 + 18 + 16 + 14 + 11 + 9 = 88 pixels; the roadside object
        // frames follow at that offset.
        int sum = 0;
        for (int i = 0; i < count; i++) {
            sum += bushWidth(i);
        }
        return sum;
    }

    /** Number of boost pickup frames. */
    private static int dashCount() {
        return 5;
    }

    /** Boost frame width. */
    private static int signWidth(int index) {
        // Index 5 and above return 22, the size that drawBoostGauge and the pickup check use.
        if (index == 0) {
            return 14;
        }
        if (index == 1) {
            return 16;
        }
        if (index == 2) {
            return 18;
        }
        if (index == 3) {
            return 20;
        }
        if (index == 4) {
            return 22;
        }
        return 22;
    }

    /** Boost frame height. */
    private static int signHeight(int index) {
        if (index == 0) {
            return 15;
        }
        if (index == 1) {
            return 17;
        }
        if (index == 2) {
            return 19;
        }
        if (index == 3) {
            return 21;
        }
        if (index == 4) {
            return 23;
        }
        return 23;
    }

    /** Offset of a boost frame in its image. */
    private static int signWidthSum(int count) {
        // Example: frame 4 starts at 14 + 16 + 18 + 20 = 68, and index 5 at 90.
        int sum = 0;
        for (int i = 0; i < count; i++) {
            sum += signWidth(i);
        }
        return sum;
    }

    /** Number of roadside object frames. */
    private static int spriteSizeCount() {
        return 5;
    }

    /** Roadside object frame width. */
    private static int poleWidth(int index) {
        // Frames 0 and 1 are drawn by drawKnockedSigns, frames 2-6 by distance in
        // drawRoadsideObject.
        if (index == 0) {
            return 14;
        }
        if (index == 1) {
            return 14;
        }
        if (index == 2) {
            return 10;
        }
        if (index == 3) {
            return 8;
        }
        if (index == 4) {
            return 7;
        }
        if (index == 5) {
            return 4;
        }
        return 3;
    }

    /** Roadside object frame height. */
    private static int poleHeight(int index) {
        if (index == 0) {
            return 14;
        }
        if (index == 1) {
            return 14;
        }
        if (index == 2) {
            return 14;
        }
        if (index == 3) {
            return 11;
        }
        if (index == 4) {
            return 8;
        }
        if (index == 5) {
            return 6;
        }
        return 4;
    }

    /** Offset of a roadside object frame in its image. */
    private static int poleWidthSum(int count) {
        int sum = 0;
        for (int i = 0; i < count; i++) {
            sum += poleWidth(i);
        }
        return sum;
    }

    /** Countdown digit width. */
    private static int countdownWidth(int index) {
        // Frame 0 is 29 wide; frames 1-3 are the countdown digits.
        if (index == 0) {
            return 29;
        }
        if (index == 1) {
            return 7;
        }
        if (index == 2) {
            return 9;
        }
        return 8;
    }

    /** Countdown digit height. */
    private static int countdownHeight(int index) {
        if (index == 0) {
            return 15;
        }
        if (index == 1) {
            return 15;
        }
        if (index == 2) {
            return 13;
        }
        return 12;
    }

    /** Offset of a countdown digit in its image. */
    private static int countdownOffset(int count) {
        // Sums at most three widths; only frames 0-3 are drawn.
        int sum = 0;
        for (int i = 0; i < count && i < 3; i++) {
            sum += countdownWidth(i);
        }
        return sum;
    }

    /** Draw a roadside object; its frames follow the bushes in the same image. */
    private static void drawTrafficSign(Graphics graphics, int x, int y, int index) {
        // The frames follow the six bushes in trafficSignImg, so the offset adds the bush widths
        // (88).
        int off = poleWidthSum(index) + bushOffset(bushFrameCount());
        int pw = poleWidth(index);
        int ph = poleHeight(index);
        clipBottom(graphics);
        graphics.clipRect(x, y, pw, ph);
        graphics.drawImage(trafficSignImg, x - off, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Draw the knocked-away roadside objects. */
    private static void drawKnockedSigns(Graphics graphics) {
        // projectX of the player's own lateral returns 120, so x reduces to knockedX >> 5. Frame 0
        // is used for objects flying left, frame 1 otherwise.
        for (int i = 0; i < 3; i++) {
            if (knockedActive[i]) {
                int side;
                if (knockedVX[i] < 0) {
                    side = 0;
                } else {
                    side = 1;
                }
                drawTrafficSign(graphics, 120 + (knockedX[i] >> 5) - projectX(carLateral[0] >> 4, 0), knockedY[i] >> 5, side);
            }
        }
    }

    /** Draw the four pieces of a collected boost pickup. */
    private static void drawBoostPieces(Graphics graphics) {
        // Every piece uses frame 2 under a clip to one quarter of it.
        for (int i = 0; i < 4; i++) {
            if (pieceActive[i]) {
                int idx = 2;
                int offX = signWidthSum(idx);
                int halfW = signWidth(idx) / 2;
                int halfH = signHeight(idx) / 2;
                int x = 120 + (pieceX[i] >> 5) - projectX(carLateral[0] >> 4, 0);
                int y = pieceY[i] >> 5;
                clipBottom(graphics);
                if (i == 0) {
                    graphics.clipRect(x, y, halfW, halfH);
                } else if (i == 1) {
                    graphics.clipRect(x + halfW, y, halfW, halfH);
                } else if (i == 2) {
                    graphics.clipRect(x, y + halfH, halfW, halfH);
                } else {
                    graphics.clipRect(x + halfW, y + halfH, halfW, halfH);
                }
                graphics.drawImage(boostImg, x - offX, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /** Draw a boost pickup frame. */
    private static void drawBoostPickup(Graphics graphics, int x, int y, int index) {
        // The clip keeps only the requested frame of the strip visible.
        int offX = signWidthSum(index);
        int w = signWidth(index);
        int h = signHeight(index);
        clipBottom(graphics);
        graphics.clipRect(x, y, w, h);
        graphics.drawImage(boostImg, x - offX, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Draw the boost gauge in the HUD. */
    private static void drawBoostGauge(Graphics graphics) {
        // The gauge blinks during the first 3000 ms after a pickup (boostTimer 6000 down to 3000),
        // blank for 250 ms out of every 500.
        boolean blink = boostTimer % 500 < 250;
        if (fullRepaint || boostTimer > 3000 || boosting || boostGaugeFill > 0 && boostTimeLeft == 0) {
            // x centres frame 2's width, (240 - 18) / 2 = 111, while the gauge itself is drawn 22
            // by 23.
            int x = (240 - signWidth(2)) / 2;
            int y = 1;
            int w = signWidth(dashCount());
            int h = signHeight(dashCount());
            clipTop(graphics);
            if (!blink && boostTimer > 3000) {
                setHudColor(graphics);
                graphics.fillRect(x, y, w, h);
            } else {
                // The lower part shows the remaining boost: full at pickup (boostTimeLeft 5000) and
                // empty when it ends. The last clause of the condition above draws it once more
                // after the boost so it empties.
                int fill = h * boostTimeLeft / 5000;
                int rest = h - fill;
                boostGaugeFill = fill;
                // The empty part shows frame 5 (offset 90) and the filled part frame 4 (offset
                // 68).
                int offA = signWidthSum(dashCount());
                graphics.clipRect(x, y, w, rest);
                graphics.drawImage(boostImg, x - offA, y, Graphics.TOP | Graphics.LEFT);
                int offB = signWidthSum(dashCount() - 1);
                clipTop(graphics);
                graphics.clipRect(x, y + rest, w, fill);
                graphics.drawImage(boostImg, x - offB, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /** Draw the object placed beside a road row. */
    private static void drawRoadsideObject(Graphics graphics, int leftX, int rightX, int y, int kind, int lift) {
        // bright rises from 0 at the horizon to 128 halfway down and stays there; lift raises
        // every object with the road.
        int span = 320 - horizonLine;
        int span2 = 320 - horizonLine;
        int screenH = 320;
        int depth = y - horizonLine;
        clipBottom(graphics);
        int bright;
        if (y - horizonLine < span >> 1) {
            bright = 128 * (y - horizonLine) / (span >> 1);
        } else {
            bright = 128;
        }
        if (kind != 3 && kind != 4 && kind != 2) {
            if (kind == 1) {
                // Gantry with stars
                clipBottom(graphics);
                // Gantry size runs from 32 at the horizon to 192 at the bottom; nearer rows get
                // larger star frames, 27 pixels on the nearest.
                int size = screenH / 10 + screenH * depth / span2 / 2;
                int frame = lightCount() * depth / span2;
                if (frame >= lightCount()) {
                    frame = lightCount() - 1;
                }
                int starFrame = lightCount() - frame - 1;
                int beamY = y - size + size / 5;
                graphics.setColor(64 + bright, 64 + bright, 64 + bright);
                graphics.fillRect(leftX - size / 8, y - size - lift, size / 8, size);
                graphics.fillRect(rightX, y - size - lift, size / 8, size);
                graphics.fillRect(leftX, beamY - size / 10 - lift, rightX - leftX, size / 10);
                if (showDetails) {
                    for (int i = 1; i <= 3; i++) {
                        drawStar(graphics, (leftX * i + rightX * (4 - i)) / 4, beamY - lift, starFrame);
                    }
                }
            } else if (kind == 13) {
                // Start/finish gate
                clipBottom(graphics);
                // Two posts, a top bar and a banner in a second colour.
                int size = screenH / 10 + screenH * depth / span2 / 2;
                graphics.setColor(191 + (bright >> 1), 191 + (bright >> 1), 32 + (bright >> 2));
                graphics.fillRect(leftX - size / 7, y - size - lift, size / 7, size);
                graphics.fillRect(rightX, y - size - lift, size / 7, size);
                graphics.fillRect(leftX, y - size - lift, rightX - leftX, size / 9);
                graphics.setColor(191 + (bright >> 1), 32 + (bright >> 2), 32 + (bright >> 2));
                graphics.fillRect(leftX + (rightX - leftX) / 6, y - size - lift - size / 20, 4 * (rightX - leftX) / 6, size / 6);
            } else if (kind == 5) {
                // Curve sign on the left
                clipBottom(graphics);
                // Left curve sign: a yellow square two sizes left of the road with a dark slanted
                // triangle; its size runs from 10 at the horizon to 34 at the bottom.
                int size = 10 + depth * 240 / span2 / 10;
                int sx = leftX - 8 * size / 10 - size;
                int sy = y - 9 * size / 10;
                graphics.setColor(127 + bright, 110 + bright, bright / 2);
                graphics.fillRect(leftX - size * 2, y - size - lift, size, size);
                graphics.setColor(0, 0, 0);
                fillSlantLeft(graphics, sx, sy - lift, sx, sy + 8 * size / 10 - lift, sx + 8 * size / 10, sy + 8 * size / 10 - lift);
            } else if (kind == 6) {
                // Curve sign on the right
                clipBottom(graphics);
                // Right curve sign, 12 to 36 pixels, one size right of the road.
                int size = 12 + depth * 240 / span2 / 10;
                int sx = rightX + size;
                int sy = y - 9 * size / 10;
                graphics.setColor(127 + bright, 127 + bright, bright / 2);
                graphics.fillRect(rightX + size, y - size - lift, size, size);
                graphics.setColor(0, 0, 0);
                fillSlantRight(graphics, sx, sy - lift, sx, sy + 8 * size / 10 - lift, sx + 8 * size / 10, sy + 8 * size / 10 - lift);
            } else if (kind != 10 && kind != 11 && kind != 12) {
                if (kind >= 100 && kind <= 228) {
                    // Roadside object across the road
                    int frame = spriteSizeCount() * depth / span2;
                    if (frame >= spriteSizeCount()) {
                        frame = spriteSizeCount() - 1;
                    }
                    int index = spriteSizeCount() - 1 - frame + 2;
                    int pw = poleWidth(index);
                    int ph = poleHeight(index);
                    int across = kind - 100;
                    drawTrafficSign(graphics, (across * rightX + (128 - across) * leftX >> 7) - pw / 2, y - lift - ph, index);
                } else if (kind != 14 && kind != 15 && kind != 16) {
                    if (kind == 9 || kind == 8 || kind == 7) {
                        // Floating boost pickup
                        int frame = dashCount() * depth / span2;
                        if (frame >= dashCount()) {
                            frame = dashCount() - 1;
                        }
                        int hover = wobble / 10 * 320 / 1280;
                        int cx;
                        if (kind == 7) {
                            cx = (leftX * 5 + rightX) / 6;
                        } else if (kind == 8) {
                            cx = (leftX + rightX) / 2;
                        } else {
                            cx = (leftX + rightX * 5) / 6;
                        }
                        int px = cx - signWidth(frame) / 2;
                        clipBottom(graphics);
                        drawBoostPickup(graphics, px, y - signHeight(frame) - lift - hover, frame);
                    }
                } else {
                    // Grass
                    int frame = grassFrameCount() * depth / span2;
                    if (frame >= grassFrameCount()) {
                        frame = grassFrameCount() - 1;
                    }
                    int index = grassFrameCount() - frame - 1;
                    int offset = grassOffset(index);
                    int gw = grassWidth(index);
                    int gh = grassHeight(index);
                    int gy = y - gh;
                    int gap = 17 + depth * 240 / span2 / 6;
                    if (kind == 14 || kind == 16) {
                        int gx = leftX - gap - gw;
                        clipBottom(graphics);
                        graphics.clipRect(gx, gy - lift, gw, gh);
                        graphics.drawImage(grassImg, gx - offset, gy - lift, Graphics.TOP | Graphics.LEFT);
                    }
                    if (kind == 15 || kind == 16) {
                        int gx = rightX + gap;
                        clipBottom(graphics);
                        graphics.clipRect(gx, gy - lift, gw, gh);
                        graphics.drawImage(grassImg, gx - offset, gy - lift, Graphics.TOP | Graphics.LEFT);
                    }
                }
            } else {
                // Bushes
                int frame = bushFrameCount() * depth / span2;
                if (frame >= bushFrameCount()) {
                    frame = bushFrameCount() - 1;
                }
                int index = bushFrameCount() - frame - 1;
                int offset = bushOffset(index);
                int bw = bushWidth(index);
                int bh = bushHeight(index);
                int by = y - bh;
                int gap = 20 + depth * 240 / span2 / 5;
                if (kind == 10 || kind == 12) {
                    int bx = leftX - gap - bw / 2;
                    clipBottom(graphics);
                    graphics.clipRect(bx, by - lift, bw, bh);
                    graphics.drawImage(trafficSignImg, bx - offset, by - lift, Graphics.TOP | Graphics.LEFT);
                }
                if (kind == 11 || kind == 12) {
                    int bx = rightX + gap - bw / 2;
                    clipBottom(graphics);
                    graphics.clipRect(bx, by - lift, bw, bh);
                    graphics.drawImage(trafficSignImg, bx - offset, by - lift, Graphics.TOP | Graphics.LEFT);
                }
            }
        } else {
            // Half gantries (2 = right only, 3 = left only, 4 = both)
            int size = screenH / 8 + screenH * depth / span2 / 2;
            int beamY = y - size + size / 5;
            int frame = lightCount() * depth / span2;
            if (frame >= lightCount()) {
                frame = lightCount() - 1;
            }
            int starFrame = lightCount() - frame - 1;
            if (kind != 2) {
                graphics.setColor(64 + bright, 64 + bright, 64 + bright);
                graphics.fillRect(leftX - size / 13, y - size - lift, size / 13, size);
                graphics.fillRect(leftX, y - size - lift + size / 13, (rightX - leftX) / 4, size / 13);
                int sx = (leftX * 5 + rightX) / 6;
                if (showDetails) {
                    drawStar(graphics, sx, beamY - lift, starFrame);
                }
            }
            if (kind != 3) {
                clipBottom(graphics);
                graphics.setColor(64 + bright, 64 + bright, 64 + bright);
                graphics.fillRect(rightX, y - size - lift, size / 13, size);
                graphics.fillRect(rightX - (rightX - leftX) / 4, y - size - lift + size / 13, (rightX - leftX) / 4, size / 13);
                int sx = (leftX + rightX * 5) / 6;
                if (showDetails) {
                    drawStar(graphics, sx, beamY - lift, starFrame);
                }
            }
        }
    }

    /** Number of opponent car frames. */
    private static int opponentFrameCount() {
        return 7;
    }

    /** Opponent car frame width. */
    private static int opponentWidth(int index) {
        if (index == 0) {
            return 46;
        }
        if (index == 1) {
            return 42;
        }
        if (index == 2) {
            return 36;
        }
        if (index == 3) {
            return 31;
        }
        if (index == 4) {
            return 27;
        }
        if (index == 5) {
            return 25;
        }
        return 21;
    }

    /** Opponent car frame height. */
    private static int opponentHeight(int index) {
        if (index == 0) {
            return 32;
        }
        if (index == 1) {
            return 28;
        }
        if (index == 2) {
            return 26;
        }
        if (index == 3) {
            return 23;
        }
        if (index == 4) {
            return 20;
        }
        if (index == 5) {
            return 18;
        }
        return 17;
    }

    /** Offset of an opponent car frame in its image. */
    private static int opponentWidthSum(int count) {
        int sum = 0;
        for (int i = 0; i < count; i++) {
            sum += opponentWidth(i);
        }
        return sum;
    }

    /** Draw the driver's name with a pointer above a car before the start. */
    private static void drawNameTag(Graphics graphics, int car, int x, int y, int w, int h) {
        // Only on the start grid. The tag floats 64 pixels above the car, less up to 12 with
        // wobble, and is kept inside the right screen edge.
        if (raceState == 0) {
            int tagH = 20;
            int tagW = tagH * 2;
            clipBottom(graphics);
            int ty = y - (64 - wobble * 320 / 128 / 100);
            int tx = x + (w / 2 + tagH / 2);
            if (tx + tagW / 2 > 240) {
                tx = 240 - tagW / 2;
            }
            String name;
            int color;
            // The player is labelled in blue (255) with driver name 0, the rival in red with the
            // name of the current track.
            if (car == 0) {
                name = TextResources.driverNames[0];
                color = 255;
            } else {
                name = TextResources.driverNames[trackIndex];
                color = 16711680;
            }
            loadFont(graphics);
            drawShadowText(graphics, name, tx - graphics.getFont().stringWidth(name) / 2, ty - fontHeight - 1, color);
            // The pointer below the name is a triangle narrowing from 40 to 2 pixels, filled in
            // the colour drawShadowText left set.
            for (int i = 0; i < tagH; i++) {
                int width = (tagH - i) * tagW / tagH;
                graphics.fillRect(tx - width / 2, ty + i, width, 1);
            }
        }
    }

    /** Draw an opponent car; the rival also gets a name tag. */
    private static void drawOpponent(Graphics graphics, int car) {
        // Sprite anchored at bottom centre; the rival's frames are the lower half of opponentImg.
        if (car == 1) {
            int w = opponentWidth(carScale[car]);
            int h = opponentHeight(carScale[car]);
            int rowOffset = opponentImg.getHeight() >> 1;
            int x = carScreenX[car] - (w >> 1);
            int y = carScreenY[car] - h;
            clipBottom(graphics);
            graphics.clipRect(x, y, w, h);
            graphics.drawImage(opponentImg, x - opponentWidthSum(carScale[car]), y - rowOffset, Graphics.TOP | Graphics.LEFT);
            drawNameTag(graphics, car, x, y, w, h);
        } else {
            int w = opponentWidth(carScale[car]);
            int h = opponentHeight(carScale[car]);
            int x = carScreenX[car] - (w >> 1);
            int y = carScreenY[car] - h;
            clipBottom(graphics);
            graphics.clipRect(x, y, w, h);
            graphics.drawImage(opponentImg, x - opponentWidthSum(carScale[car]), y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Find the lane zone containing the given distance. */
    private static int segmentAt(int pos) {
        // First zone whose stored end exceeds pos, so a pos equal to an end belongs to the next
        // zone: with ends 200, 300 and 301, pos 299 gives zone 1 and pos 300 zone 2. Setting i to
        // 100 ends the loop at the first match.
        int result = 9;
        for (int i = 0; i < 100; i++) {
            if (trackSegments[i * 4] > pos) {
                result = i;
                i = 100;
            }
        }
        return result;
    }

    /** Project a lateral coordinate at a depth to a screen X, relative to the player. */
    private static int projectX(int x, int z) {
        // The scale falls from 128 at z 0 to 32 at z 13312, with the square of the remaining
        // depth. Example: x - lat = 1024 at z 0 gives ((132 * 1024 >> 5) * 128 >> 12) + 120 = 252,
        // and at the far end 120 + 33.
        int horizon = 132;
        int lat = carLateral[0] >> 4;
        int depth = 13312 - z;
        return (((horizon * (x - lat) >> 5) * (32 + ((96 * ((depth / 13) * depth / 128)) >> 6) / 13 / 128)) >> 12) + 120;
    }

    /** Project a height at a depth to a screen offset. */
    private static int projectY(int z, int height) {
        // Same depth scale applied to a height: 1024 at z 0 becomes 80 pixels.
        int depth = 13312 - z;
        return ((320 * height >> 9) * (32 + ((96 * ((depth / 13) * depth / 128)) >> 6) / 13 / 128)) >> 10;
    }

    /** Screen Y of the road surface at a depth. */
    private static int projectZ(int z) {
        // Road y runs from 320 at z 0 to horizonLine at z 13312: at z 0, q is 106496 and (107 * q
        // >> 6) / 13 / 128 = 107.
        int span = 320 - horizonLine;
        int depth = 13312 - z;
        int q = (depth / 13) * depth / 128;
        return horizonLine + ((span * q >> 6) / 13 / 128);
    }

    /** Project the road ahead, store its rows and place the opponents on them. */
    private static void drawRoad(Graphics graphics) {
        // Walks 14 rows out from the player's position; each row spans one segment, except that
        // the first and last share one by fracInv and frac.
        int leftX = 0;
        int rightX = 0;
        int seg = (carPos[0] >> 7) % trackLen;
        int segPrev = (seg - 1 + trackLen) % trackLen;
        int segNext = (seg + 1) % trackLen;
        int segNext2 = (seg + 2) % trackLen;
        int frac = carPos[0] - (seg << 7);
        int fracInv = 128 - frac;
        int xDelta = 0;
        int accY = 0;
        int rowCount = 14;
        // Heading at the player, interpolated; each row's heading is taken relative to it, so the
        // road ahead bends by their difference.
        int baseH = terrainH[segPrev] * fracInv + terrainH[seg] * frac >> 7;
        int dh = terrainH[seg] - baseH;
        int slopeX = TrigTable.sinFixed(dh) * fracInv >> 7 >> 3;
        int slopeY = TrigTable.cosFixed(dh) * fracInv >> 7 >> 4;
        int dI = fracInv * (terrainI[segNext] - terrainI[seg]) >> 7;
        int zScale = 1024;
        int highlight = 0;
        int accZ = 0;
        // The elevation step ahead minus the one at the player, interpolated by frac, projected at
        // z 1024 and halved; drawPlayerCar raises the car by it.
        camShift = fracInv * terrainI[segNext] + frac * terrainI[segNext2] >> 7;
        camShift -= frac * terrainI[segNext] + fracInv * terrainI[seg] >> 7;
        camShift = projectY(1024, camShift) >> 1;
        // Opponents stay hidden unless a row claims them below.
        for (int i = 1; i < 3; i++) {
            spriteVisible[i] = false;
        }
        // Scroll the horizon with steering and curves
        skyOffset = 240 - (carLateral[0] >> 11) - (baseH * 240 >> 13);
        skyOffset = (skyOffset + 2 * horizonImg.getWidth()) % horizonImg.getWidth();
        // Rows are built nearest first. Building stops early once slopeY turns negative, and
        // lastRow keeps the last row built.
        for (int row = 0; row < rowCount && slopeY >= 0; row++) {
            // Each pass projects the row's near edge at accY, advances depth by slopeY and
            // sideways by slopeX, then projects its far edge.
            int zone = segmentAt(seg);
            int nearLift = projectY(accY, accZ);
            int nearLeft = projectX(xDelta - zScale, accY);
            int nearY = projectZ(accY);
            int nearRight = projectX(xDelta + zScale, accY);
            int hh = terrainH[seg] - baseH;
            if (row == rowCount - 1) {
                slopeX = TrigTable.sinFixed(hh) * frac >> 7 >> 3;
                slopeY = TrigTable.cosFixed(hh) * frac >> 7 >> 4;
                dI = (terrainI[segNext] - terrainI[seg]) * frac >> 7;
            } else if (row > 0) {
                slopeX = TrigTable.sinFixed(hh) >> 3;
                slopeY = TrigTable.cosFixed(hh) >> 4;
                dI = terrainI[segNext] - terrainI[seg];
            }
            int accZNext = accZ + dI;
            accY += slopeY;
            xDelta += slopeX;
            leftX = projectX(xDelta - zScale, accY);
            int farY = projectZ(accY);
            rightX = projectX(xDelta + zScale, accY);
            int farLift = projectY(accY, accZNext);
            if (showDetails) {
                int prevIdx = (seg + trackLen - 1) % trackLen;
                // highlight brightens rows on a gantry (96) and the rows on either side of one
                // (32).
                int sA = (segmentObject[prevIdx] == 1 || segmentObject[prevIdx] == 3 || segmentObject[prevIdx] == 2 || segmentObject[prevIdx] == 4) ? 1 : 0;
                int sB = (segmentObject[seg] == 1 || segmentObject[seg] == 3 || segmentObject[seg] == 2 || segmentObject[seg] == 4) ? 1 : 0;
                int sC = (segmentObject[segNext] == 1 || segmentObject[segNext] == 3 || segmentObject[segNext] == 2 || segmentObject[segNext] == 4) ? 1 : 0;
                if (sB != 0) {
                    highlight = 96;
                } else if (sC != 0 || sA != 0) {
                    highlight = 32;
                } else {
                    highlight = 0;
                }
            }
            storeRoadRow(row, leftX, farY, rightX, nearY, nearLeft, nearY, nearRight, nearY, seg % 2, highlight, zone, nearY - farY, farLift, nearLift);
            // Place opponent cars on this row
            for (int k = 1; k < 3; k++) {
                // rel is the opponent's position within this row's segment; row 0 starts at the
                // player's fraction, so frac is taken off. An opponent on the row gets x and y
                // interpolated between its far and near edges.
                int rel = carPos[k] - (seg << 7);
                if (row == 0) {
                    rel -= frac;
                }
                if (rel >= 0 && rel < 128) {
                    // Lateral -128 gives the left edge, 0 the middle and 128 the right edge.
                    int farX = leftX * (128 - (carLateral[k] >> 7)) + rightX * (128 + (carLateral[k] >> 7)) >> 8;
                    int nearX = nearLeft * (128 - (carLateral[k] >> 7)) + nearRight * (128 + (carLateral[k] >> 7)) >> 8;
                    int dd = (row << 7) - frac;
                    // The frame is rechosen only after the depth has moved more than 200 from
                    // where it was last chosen, so small moves keep the frame. It is 7 * depth /
                    // 1536, capped at 6.
                    if (dd > spriteScaleDepth[k] + 200 || dd < spriteScaleDepth[k] - 200) {
                        carScale[k] = opponentFrameCount() * ((row << 7) - frac) / 1536;
                        spriteScaleDepth[k] = dd;
                    }
                    if (carScale[k] >= opponentFrameCount()) {
                        carScale[k] = opponentFrameCount() - 1;
                    }
                    spriteVisible[k] = true;
                    carScreenX[k] = farX * rel + nearX * (128 - rel) >> 7;
                    // Road lift at the car plus half its projected jump height, subtracted from
                    // the ground y.
                    int cy = (farLift * rel + nearLift * (128 - rel) >> 7) + (projectY((row << 7) + fracInv << 3, carHeight[k]) >> 1);
                    carScreenY[k] = (farY * rel + nearY * (128 - rel) >> 7) - cy;
                    spriteRow[k] = row;
                }
            }
            // Remember the rows for the roadside objects
            if (row > 0 && row < 14) {
                edgeLeft[row] = nearLeft;
                edgeRight[row] = nearRight;
                edgeY[row] = nearY;
                edgeLift[row] = nearLift;
                edgeObject[row] = segmentObject[seg];
            }
            seg = (seg + 1) % trackLen;
            segNext = (segNext + 1) % trackLen;
            // After the loop, horizonY is the top of the farthest row; drawSky and drawHills
            // clip against it.
            horizonY = farY - farLift;
            accZ = accZNext;
            lastRow = row;
        }
        // The ground colour fills everything from the road horizon down before the rows are
        // painted over it.
        clipBottom(graphics);
        switch (trackIndex) {
            case 1:
                graphics.setColor(164, 109, 53);
                break;
            case 2:
                graphics.setColor(76, 38, 4);
                break;
            case 3:
                graphics.setColor(0, 0, 0);
                break;
            case 4:
                if (half == 2) {
                    graphics.setColor(164, 109, 53);
                    break;
                }
                graphics.setColor(76, 38, 4);
                break;
            default:
                break;
        }
        if (horizonY > horizonLine) {
            graphics.fillRect(0, horizonLine, 240, 320 - horizonLine);
        } else {
            graphics.fillRect(0, horizonY, 240, 320 - horizonY);
        }
        // Centre of the farthest row, used to aim the hills.
        playerMidX = leftX + rightX >> 1;
    }

    /** Draw the rain streaks. */
    private static void drawRain(Graphics graphics) {
        // Streak x wraps across the 240-pixel width; faster streaks are brighter and longer: speed
        // 5 gives grey 240 and a stroke 9 pixels left and 12 down.
        clipBottom(graphics);
        for (int i = 0; i < 24; i++) {
            int x = ((rainX[i] >> 7) - 0 + 240) % 240;
            int y = rainY[i] >> 7;
            int speed = rainSpeed[i];
            graphics.setColor(speed * 48, speed * 48, speed * 48);
            graphics.drawLine(x, y, x - (speed * 240 >> 7), y + (speed * 320 >> 7));
        }
    }

    /** Draw the exhaust smoke (flames while boosting). */
    private static void drawExhaust(Graphics graphics, int x, int y, int dx) {
        // Large frame during the first half of a puff's life; flames replace smoke while boosting;
        // dx moves the exhaust with the car's steering frame.
        for (int i = 0; i < 3; i++) {
            if (smokeLife[i] > 0) {
                int kind;
                if (smokeLife[i] > 512) {
                    kind = 0;
                } else {
                    kind = 1;
                }
                int sw = smokeWidth(kind);
                int sh = smokeHeight(kind);
                int so = smokeOffset(kind);
                int sx = x - sw / 2 + (dx + smokeOffX[i]);
                int sy = y - sh / 2 - smokeOffY[i];
                clipBottom(graphics);
                graphics.clipRect(sx, sy, sw, sh);
                if (boosting) {
                    graphics.drawImage(flamesImg, sx - so, sy, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawImage(smokeImg, sx - so, sy, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /** Draw the player car at the bottom centre of the screen. */
    private static void drawPlayerCar(Graphics graphics) {
        // cw is one of seven frames; the car sits 70% of its height above the bottom, moved up by
        // camShift.
        int ch = playerCarImg.getHeight();
        int cw = playerCarImg.getWidth() / 7;
        int x = (240 - cw) / 2;
        int y = 320 - 7 * ch / 10 - camShift;
        // Jump height in pixels: 24 for every 1280 of carHeight, limited so the car never rises
        // into the HUD.
        int jump = 24 * carHeight[0] / 1280;
        if (y - jump < skyLimit) {
            jump = y - skyLimit;
        }
        // Frame from the steering angle
        int frame;
        // Bands of 150 map the ±700 angle onto frames 0-6, with frame 3 straight.
        if (carSteerAngle[0] < -450) {
            frame = 0;
        } else if (carSteerAngle[0] < -300) {
            frame = 1;
        } else if (carSteerAngle[0] < -150) {
            frame = 2;
        } else if (carSteerAngle[0] < 150) {
            frame = 3;
        } else if (carSteerAngle[0] < 300) {
            frame = 4;
        } else if (carSteerAngle[0] < 450) {
            frame = 5;
        } else {
            frame = 6;
        }
        // Shadow while in the air
        if (jump > 0) {
            graphics.drawImage(carShadowImg, x, 320 - carShadowImg.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        clipBottom(graphics);
        graphics.clipRect(x, y - jump, cw, ch);
        graphics.drawImage(playerCarImg, x - cw * frame, y - jump, Graphics.TOP | Graphics.LEFT);
        drawNameTag(graphics, 0, x, y - jump, cw, ch);
        // The exhaust shifts sideways by cw / 6 for each frame away from straight.
        drawExhaust(graphics, x + cw / 2, 320 - jump, cw * (3 - frame) / 6);
    }

    /** Draw a lightning bolt recursively, branching at random. */
    private static void drawBolt(Graphics graphics, int x, int y, int angle, int depth) {
        int branches = 0;
        // Each segment is a tenth of the screen long, in the direction of angle degrees.
        int nx = x + (240 * TrigTable.sinDegrees(angle) >> 8) / 10;
        int ny = y + (320 * TrigTable.cosDegrees(angle) >> 8) / 10;
        // boltSegments counts segments of the whole bolt and caps it at about 9-10; startBolt
        // resets it. Branching also stops past depth 3 or below the top of the horizon strip.
        boltSegments++;
        if (ny <= horizonLine - horizonImg.getHeight() && depth <= 3 && randomBelow(depth + 1) <= 2 && boltSegments < 9) {
            // Past depth 0 a segment usually continues as one branch (chance (depth + 1) / (depth
            // + 2)) bent by up to 10 degrees; otherwise, and always at depth 0, it forks 20-29
            // degrees each way.
            if (randomBelow(depth + 2) != 0 && depth != 0) {
                branches = 1;
                if (boltSegments < 11) {
                    drawBolt(graphics, nx, ny, angle - 10 + randomBelow(20), depth + 1);
                    branches++;
                }
            } else {
                if (boltSegments < 11) {
                    drawBolt(graphics, nx, ny, angle + 20 + randomBelow(10), depth + 1);
                    branches++;
                }
                if (boltSegments < 11) {
                    drawBolt(graphics, nx, ny, angle - 20 - randomBelow(10), depth + 1);
                    branches++;
                }
            }
        }
        // Width 3 at depth 0 and 1, then 2, 1 and 0; a segment without branches tapers to a point.
        drawBoltSegment(graphics, x, y, nx, ny, 240 * (5 - depth) / 320, branches);
    }

    /** Draw one lightning segment, tapering to a point when it has no branches. */
    private static void drawBoltSegment(Graphics graphics, int x1, int y1, int x2, int y2, int dist, int kind) {
        // Drawn unclipped, over the HUD as well; dist lines side by side form the stroke, and kind
        // 0 pulls them to one end point.
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(255, 255, 255);
        if (kind == 0) {
            for (int i = 0; i < dist; i++) {
                graphics.drawLine(x1 - dist / 2 + i, y1, x2, y2);
            }
        } else {
            for (int i = 0; i < dist; i++) {
                graphics.drawLine(x1 - dist / 2 + i, y1, x2 - dist / 2 + i, y2);
            }
        }
    }

    /** Draw the scrolling "press any key" text. */
    private static void drawPressAnyKey(Graphics graphics) {
        String text = "请按任意键继续";
        // Keeps a margin of two characters plus 2 pixels on each side.
        int margin = graphics.getFont().stringWidth("国家") + 2;
        int textWidth = graphics.getFont().stringWidth(text);
        // Moves right to left once every 6 s: x is 240 at promptScroll 0 and -textWidth at 6000.
        int x = (240 + textWidth) * (6000 - promptScroll) / 6000 - textWidth;
        // Example: textWidth 100 at promptScroll 3000 gives 340 * 3000 / 6000 - 100 = 70.
        graphics.setClip(margin, 0, 240 - 2 * margin, 320);
        graphics.setColor(16711680);
        graphics.drawString(text, x, 319 - fontHeight, 0);
        graphics.setClip(0, 0, 240, 320);
    }

    /** Draw the minimap with the player and rival markers. */
    private static void drawMinimap(Graphics graphics, boolean z1, boolean z2) {
        // Runs every 1600 ms or on a full repaint. Marker column x = 168 * segment / trackLen, so
        // segment 300 of 600 is column 84; a finished car stays on the last column.
        if (fullRepaint || minimapTimer == 0) {
            int x1 = (minimapW * (carPos[0] >> 7)) / trackLen;
            int x2 = (minimapW * (carPos[1] >> 7)) / trackLen;
            int y0 = minimapBaseY;
            int mx = (240 - minimapW) >> 1;
            int markerH = mapMarkerHeight();
            int markerW = mapMarkerWidth();
            int halfW = markerW >> 1;
            // The curve is redrawn only across the span from each old marker to its new one,
            // clamped to columns 1-167.
            int ly0 = mapMarkerPos[0] - halfW;
            int ly1 = x1 + halfW;
            int ly2 = mapMarkerPos[1] - halfW;
            int ly3 = x2 + halfW;
            if (carLap[0] > 0) {
                x1 = minimapW - 1;
            }
            if (carLap[1] > 0) {
                x2 = minimapW - 1;
            }
            if (ly0 < 1) {
                ly0 = 1;
            }
            if (ly1 > minimapW - 1) {
                ly1 = minimapW - 1;
            }
            if (ly2 < 1) {
                ly2 = 1;
            }
            if (ly3 > minimapW - 1) {
                ly3 = minimapW - 1;
            }
            // Erase the old markers
            clipTop(graphics);
            // Old markers are wiped with the HUD colour before anything is drawn.
            setHudColor(graphics);
            graphics.fillRect(mx + mapMarkerPos[0] - (markerW >> 1), y0 + curveY[mapMarkerPos[0]] - (markerH >> 1), markerW, markerH);
            graphics.fillRect(mx + mapMarkerPos[1] - (markerW >> 1), y0 + curveY[mapMarkerPos[1]] - (markerH >> 1), markerW, markerH);
            // The start tick is redrawn when a marker is near the start; the end tick likewise
            // below.
            if (fullRepaint || x1 <= halfW + 1 || x2 <= halfW + 1 || mapMarkerPos[0] < halfW + 1 || mapMarkerPos[1] < halfW + 1) {
                graphics.setColor(255, 255, 255);
                graphics.drawLine(mx, y0 - 2, mx, y0 + 2);
            }
            if (fullRepaint) {
                int from = 1;
                int to = minimapW;
                if (z1) {
                    from = minimapW / 2;
                }
                if (z2) {
                    to = minimapW / 2;
                }
                // With z1 or z2 set, only one half of the curve is drawn.
                for (int p = from; p < to; p++) {
                    graphics.setColor(255, 255, 255);
                    graphics.drawLine(mx + p - 1, y0 + curveY[p - 1], mx + p, y0 + curveY[p]);
                    graphics.drawLine(mx + p - 1, (y0 + curveY[p - 1]) - 1, mx + p, (y0 + curveY[p]) - 1);
                }
            } else {
                for (int p = ly0; p <= ly1; p++) {
                    graphics.setColor(255, 255, 255);
                    graphics.drawLine(mx + p - 1, y0 + curveY[p - 1], mx + p, y0 + curveY[p]);
                    graphics.drawLine(mx + p - 1, (y0 + curveY[p - 1]) - 1, mx + p, (y0 + curveY[p]) - 1);
                }
                for (int p = ly2; p <= ly3; p++) {
                    graphics.setColor(255, 255, 255);
                    graphics.drawLine(mx + p - 1, y0 + curveY[p - 1], mx + p, y0 + curveY[p]);
                    graphics.drawLine(mx + p - 1, (y0 + curveY[p - 1]) - 1, mx + p, (y0 + curveY[p]) - 1);
                }
            }
            if (fullRepaint || x1 + halfW + 1 >= minimapW || x2 + halfW + 1 >= minimapW || mapMarkerPos[0] + halfW + 1 >= minimapW || mapMarkerPos[1] + halfW + 1 >= minimapW) {
                graphics.setColor(255, 255, 255);
                graphics.drawLine(mx + minimapW, (y0 + curveY[minimapW - 1]) - 2, mx + minimapW, (y0 + curveY[minimapW - 1]) + 2);
            }
            // Car markers
            int mx1 = mx + x1 - (markerW >> 1);
            int my1 = y0 + curveY[x1] - (markerH >> 1);
            graphics.clipRect(mx1, my1, markerW, markerH);
            // The player marker is the cell after the two half indicators, 38 pixels in; the
            // rival's is the next cell.
            graphics.drawImage(mapMarkersImg, mx1 - 2 * halfMarkWidth(), my1, Graphics.TOP | Graphics.LEFT);
            int mx2 = mx + x2 - (markerW >> 1);
            int my2 = y0 + curveY[x2] - (markerH >> 1);
            clipTop(graphics);
            graphics.clipRect(mx2, my2, markerW, markerH);
            graphics.drawImage(mapMarkersImg, (mx2 - 2 * halfMarkWidth()) - markerW, my2, Graphics.TOP | Graphics.LEFT);
            // Remembered so that the next call can erase them.
            mapMarkerPos[0] = x1;
            mapMarkerPos[1] = x2;
            minimapTimer = 1600;
        }
    }

    /** Start a lightning bolt on a random side of the sky. */
    private static void startBolt(Graphics graphics) {
        // The bolt starts in the outer 80 pixels of a random side, aimed within 10 degrees of
        // angle 0.
        boltSegments = 0;
        if (randomBelow(2) == 0) {
            drawBolt(graphics, randomBelow(80), 0, randomBelow(20) - 10, 0);
            boltOnLeft = true;
        } else {
            drawBolt(graphics, 240 - randomBelow(80), 0, randomBelow(20) - 10, 0);
            boltOnLeft = false;
        }
    }

    /**
     * speedbarImg holds three equal cells; the width is 0 until it is loaded.
     */
    private static int hudBarWidth(int index) {
        if (speedbarImg != null) {
            return speedbarImg.getWidth() / 3;
        }
        return 0;
    }

    private static int hudBarHeight(int index) {
        if (speedbarImg != null) {
            return speedbarImg.getHeight();
        }
        return 0;
    }

    /** Draw the speed bar in the HUD. */
    private static void drawSpeedBarPanel(Graphics graphics, boolean z1) {
        int col;
        int row;
        int speed = carVelocity[0];
        int cap = (2100 * carPower[0]) / 1000;
        if (speed > cap) {
            speed = cap;
        }
        row = 1;
        col = 0;
        int barW = hudBarWidth(0);
        // Normal top speed (150% of power) fills about 10/14 of barW + 2; boost top speed (210%,
        // the cap above) fills the whole bar.
        int fillW = ((barW + 2) * speed * 1000 / carPower[0] / 150) / 14;
        boolean showFull = fullRepaint;
        if (fillW > barW) {
            fillW = barW;
        }
        int diff = fillW - speedbarCache;
        if (z1) {
            showFull = false;
        }
        if (showFull || diff > 2 || diff < -2 ||
                (diff != 0 && (carVelocity[0] == 0 || carVelocity[0] == carPower[0]))) {
            speedbarCache = ((barW + 2) * speed * 1000 / carPower[0] / 150) / 14;
            if (speedbarCache > barW) {
                speedbarCache = barW;
            }
        }
        clipTop(graphics);
        // Right of fillW shows the empty cell; left of it the full cell, which is the second cell
        // shifted left by its width.
        graphics.clipRect(col + fillW, row, hudBarWidth(0) - fillW, hudBarHeight(0));
        graphics.drawImage(speedbarImg, col, row, Graphics.TOP | Graphics.LEFT);
        clipTop(graphics);
        graphics.clipRect(col, row, fillW, hudBarHeight(0));
        graphics.drawImage(speedbarImg, col - hudBarWidth(0), row, Graphics.TOP | Graphics.LEFT);
    }

    private static void drawCountdownOrPrompt(Graphics graphics) {
        if (raceState == 0) {
            clipBottom(graphics);
            drawPressAnyKey(graphics);
        } else {
            drawCountdownDigits(graphics);
        }
    }

    /** Draw the zooming countdown digits. */
    private static void drawCountdownDigits(Graphics graphics) {
        // Shown from 1000 to 4000 ms of the countdown (frames 3, 2 and 1) and during the first
        // 1000 ms of the race (frame 0).
        int sz;
        if ((raceState != 1 || stateTimer < 1000) && (raceState != 2 || stateTimer >= 1000)) {
            return;
        }
        int kind = 0;
        if (stateTimer >= 1000 && stateTimer < 2000) {
            kind = 3;
        } else if (stateTimer >= 2000 && stateTimer < 3000) {
            kind = 2;
        } else if (stateTimer >= 3000 && stateTimer < 4000) {
            kind = 1;
        }
        int digitW = countdownWidth(kind);
        // The digit stretches: it reaches its own width at 300 ms and about 3.3 times that by the
        // end of the second. Each screen column samples source column i * digitW / sz, so digitW 9
        // at sz 27 repeats each source column three times.
        sz = digitW * (stateTimer % 1000) / 300;
        if (sz <= 0) {
            sz = 1;
        }
        int th = countdownHeight(kind);
        int tw = countdownOffset(kind);
        int px = (240 - sz) >> 1;
        int py = (320 - th) >> 1;
        for (int i = 0; i < sz; i++) {
            clipBottom(graphics);
            graphics.clipRect(px + i, py, 1, th);
            graphics.drawImage(countdownImg, (px + i) - tw - (i * digitW / sz), py, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Draw the race clock in the HUD. */
    private static void drawRaceClock(Graphics graphics, boolean z1) {
        // A full repaint draws the clock background (third cell) and both numbers; otherwise the
        // digits are redrawn only when seconds or minutes changed.
        int x;
        int y;
        boolean showFull = fullRepaint;
        if (z1) {
            showFull = false;
        }
        if (showFull) {
            x = 240 - hudBarWidth(0);
            y = 1;
            clipTop(graphics);
            graphics.clipRect(x, y, hudBarWidth(2), hudBarHeight(2));
            graphics.drawImage(speedbarImg, x - 2 * hudBarWidth(0), y, Graphics.TOP | Graphics.LEFT);
            // Seconds take three cells at the right (separator and two digits), minutes one or two
            // cells to their left.
            drawTimeBlock(graphics, 240 - 3 * numbersImg.getWidth() / 11, 1, seconds, true);
            drawTimeBlock(graphics, (240 - 5 * numbersImg.getWidth() / 11) + (numbersImg.getWidth() / 11) / 3, 1, minutes, false);
            return;
        }
        if (prevMinutes != minutes || prevSeconds != seconds) {
            drawTimeBlock(graphics, 240 - 3 * numbersImg.getWidth() / 11, 1, seconds, true);
            drawTimeBlock(graphics, (240 - 5 * numbersImg.getWidth() / 11) + (numbersImg.getWidth() / 11) / 3, 1, minutes, false);
        }
    }

    private static int halfMarkWidth() {
        return 19;
    }

    private static int halfMarkHeight() {
        return 9;
    }

    private static int mapMarkerWidth() {
        return 8;
    }

    private static int mapMarkerHeight() {
        return 8;
    }

    /** Draw the half indicator in the HUD. */
    private static void drawHalfIndicator(Graphics graphics, boolean z1) {
        // Shows cell half - 1 of mapMarkersImg.
        if (z1) {
            return;
        }
        clipTop(graphics);
        graphics.clipRect(0, 0, halfMarkWidth(), halfMarkHeight());
        graphics.drawImage(mapMarkersImg, -halfMarkWidth() * (half - 1), 0, Graphics.TOP | Graphics.LEFT);
    }

    /** Draw the HUD, skipping the half covered by a lightning bolt. */
    private static void drawGameHud(Graphics graphics) {
        // z1 and z2 are true only while flashTimer is 5, naming the side of the bolt.
        boolean z1 = (flashTimer == 5 && boltOnLeft);
        boolean z2 = (flashTimer == 5 && !boltOnLeft);
        drawHalfIndicator(graphics, z2);
        drawSpeedBarPanel(graphics, z2);
        drawRaceClock(graphics, z1);
        drawBoostGauge(graphics);
        drawMinimap(graphics, z2, z1);
        // Later frames redraw only what changed.
        fullRepaint = false;
    }

    /** Draw the road, sky, scenery and cars. */
    private static void drawTrackScene(Graphics graphics) {
        // drawRoad must run first: it sets horizonY, playerMidX, the stored rows and the opponent
        // placement that everything after it reads.
        drawRoad(graphics);
        drawSky(graphics);
        if (showHills) {
            drawHills(graphics, playerMidX);
        }
        // Far rows first, so nearer rows cover them; each row's object and any opponent on that
        // row follow the row.
        for (int i = lastRow; i >= 0; i--) {
            drawStoredRoadRow(graphics, i);
            if (i > 0) {
                drawRoadsideObject(graphics, edgeLeft[i], edgeRight[i], edgeY[i], edgeObject[i], edgeLift[i]);
            }
            for (int k = 1; k < 3; k++) {
                if (spriteVisible[k] && spriteRow[k] == i) {
                    drawOpponent(graphics, k);
                }
            }
        }
        // Advances the lightning sequence once per frame; the bolt is drawn at step 3.
        if (flashTimer != 0) {
            if (flashTimer == 3) {
                startBolt(graphics);
            }
            flashTimer++;
        }
        drawKnockedSigns(graphics);
        drawBoostPieces(graphics);
        drawPlayerCar(graphics);
        for (int i = 1; i < 3; i++) {
            if (spriteVisible[i] && spriteRow[i] == -1) {
                drawOpponent(graphics, i);
            }
        }
        if (wet) {
            drawRain(graphics);
        }
        clipTop(graphics);
        // Up to step 4 the HUD is repainted every frame; after that the sequence ends with one
        // more full repaint.
        if (flashTimer != 0) {
            if (flashTimer <= 4) {
                repaintTop = true;
                fullRepaint = true;
            } else {
                flashTimer = 0;
                fullRepaint = true;
            }
        }
    }

    /** Set the standard game font. */
    private static void loadFont(Graphics graphics) {
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        fontHeight = graphics.getFont().getHeight();
    }

    private static void noopFont(Graphics graphics) {
    }

    /** Draw a number with the digit image; seconds get a separator in front. */
    private static void drawTimeBlock(Graphics graphics, int x, int y, int value, boolean z1) {
        int digits;
        // cell is one of eleven equal cells. Digits are drawn right to left: seconds 7 become
        // separator, 0, 7; minutes under 10 use one cell, shifted right to end where two digits
        // would.
        int cell = numbersImg.getWidth() / 11;
        digits = 3;
        if (!z1) {
            if (value >= 10) {
                digits = 2;
            } else {
                digits = 1;
                x += cell;
            }
        }
        int cx = x + (digits - 1) * cell;
        for (int k = 0; k < digits; k++) {
            int digit = value % 10;
            value /= 10;
            if (z1 && k == digits - 1) {
                digit = 10;
            }
            graphics.setClip(0, 0, 240, 320);
            setHudColor(graphics);
            graphics.clipRect(cx, y, cell, numbersImg.getHeight());
            graphics.drawImage(numbersImg, cx - digit * cell, y, Graphics.TOP | Graphics.LEFT);
            cx -= cell;
        }
    }

    /** Draw text with a dark shadow one pixel to the right. */
    private static void drawShadowText(Graphics graphics, String text, int x, int y, int color) {
        // Colour 0 is black.
        graphics.setColor(0);
        graphics.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(color);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Draw the result screen with the gap to the rival. */
    private static void drawResult(Graphics graphics) {
        loadFont(graphics);
        // gapTime is in hundredths: -1234 becomes 12 and 34 once the sign is dropped, which
        // formatTime shows as 12:34; -5 shows as 0:05.
        int gapSeconds = gapTime / 100;
        int gapRest = gapTime - 100 * gapSeconds;
        if (gapTime < 0) {
            gapSeconds = -gapSeconds;
            gapRest = -gapRest;
        }
        int panelY = 40;
        if (faceIconsImg != null) {
            int cellW = faceIconsImg.getWidth() / 5;
            int cellH = faceIconsImg.getHeight();
            drawFaceRow(graphics, panelY, cellW, cellH);
            String head;
            // Header for the first half or for the whole race.
            if (half == 1) {
                head = "上半场";
            } else {
                head = "全场比赛";
            }
            int headW = graphics.getFont().stringWidth(head);
            noopFont(graphics);
            int ly = panelY + (cellH + 2);
            drawShadowText(graphics, head, (240 - headW) / 2, ly, 0xff0000);
            int ly2 = ly + fontHeight;
            String body;
            if (half == 1) {
                if (playerAhead) {
                    body = new StringBuffer().append(TextResources.driverNames[0]).append("领先").append(TextResources.driverNames[trackIndex]).append(formatTime(0, gapSeconds, gapRest)).toString();
                } else {
                    body = new StringBuffer().append(TextResources.driverNames[0]).append("落后").append(TextResources.driverNames[trackIndex]).append(formatTime(0, gapSeconds, gapRest)).toString();
                }
            } else if (playerAhead) {
                body = new StringBuffer().append(TextResources.driverNames[0]).append("领先").append(TextResources.driverNames[trackIndex]).append(formatTime(0, gapSeconds, gapRest)).toString();
            } else {
                body = new StringBuffer().append(TextResources.driverNames[0]).append("落后").append(TextResources.driverNames[trackIndex]).append(formatTime(0, gapSeconds, gapRest)).toString();
            }
            graphics.setColor(0xff0000);
            graphics.drawString(body, (240 - graphics.getFont().stringWidth(body)) / 2, ly2, 0);
        }
        drawPressAnyKey(graphics);
    }

    /** Format a time as M:SS or H:MM:SS. */
    private static String formatTime(int hours, int mins, int secs) {
        // Minutes are padded only when hours are shown; seconds always take two digits: (0, 3, 7)
        // gives 3:07 and (1, 3, 7) gives 1:03:07.
        String minText;
        if (mins < 10 && hours != 0) {
            minText = new StringBuffer().append("0").append(mins).toString();
        } else {
            minText = new StringBuffer().append("").append(mins).toString();
        }
        String secText;
        if (secs < 10) {
            secText = new StringBuffer().append("0").append(secs).toString();
        } else {
            secText = new StringBuffer().append("").append(secs).toString();
        }
        if (hours == 0) {
            return new StringBuffer().append(minText).append(":").append(secText).toString();
        }
        return new StringBuffer().append("").append(hours).append(":").append(minText).append(":").append(secText).toString();
    }

    /** Draw the finale screen with fireworks. */
    private static void drawFinish(Graphics graphics) {
        if (faceIconsImg == null || horizonImg == null) {
            return;
        }
        int cellW = faceIconsImg.getWidth() / 5;
        int cellH = faceIconsImg.getHeight();
        int horizonH = horizonImg.getHeight();
        int horizonW = horizonImg.getWidth();
        graphics.setClip(0, 0, 240, 320);
        // The sky goes from black at the top toward purple in 3-pixel bands, down to the strip at
        // the bottom.
        for (int y = 0; y < 320 - horizonH; y += 3) {
            graphics.setColor((64 * y) / (320 - horizonH), 0, (128 * y) / (320 - horizonH));
            graphics.fillRect(0, y, 240, 3);
        }
        int y0 = 320 - horizonH;
        // skyOffset's 30000 ms cycle scrolls the strip by one full width.
        int ox = (skyOffset * horizonW) / 30000;
        graphics.drawImage(horizonImg, ox - horizonW, y0, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(horizonImg, ox, y0, Graphics.TOP | Graphics.LEFT);
        // Rockets are single pixels in one of four pure colours.
        for (int i = 0; i < 4; i++) {
            if (particleLife[i] > 0) {
                if (particleColor[i] == 0) {
                    graphics.setColor(0xff, 0, 0);
                } else if (particleColor[i] == 1) {
                    graphics.setColor(0, 0xff, 0);
                } else if (particleColor[i] == 2) {
                    graphics.setColor(0, 0, 0xff);
                } else if (particleColor[i] == 3) {
                    graphics.setColor(0xff, 0xff, 0xff);
                }
                graphics.fillRect(particleX[i] >> 7, particleY[i] >> 7, 1, 1);
            }
        }
        for (int i = 4; i < 384; i++) {
            if (particleLife[i] > 0) {
                // Sparks fade with their life over 2300: at 1500 ms left, fade is 166 and glow 22.
                // They shrink to one pixel below fade 96, and the colour sums are capped at 255.
                int fade = (0xff * particleLife[i]) / 2300;
                int glow = 64 * (2300 - particleLife[i]) / 2300;
                int half = glow >> 1;
                int size = 2;
                if (fade < 96) {
                    size = 1;
                }
                if (fade + glow > 0xff) {
                    glow = 0xff - fade;
                }
                if (fade + half > 0xff) {
                    half = 0xff - fade;
                }
                if (particleColor[i] == 0) {
                    graphics.setColor(fade + glow, 0, half);
                } else if (particleColor[i] == 1) {
                    graphics.setColor(glow, fade, half);
                } else if (particleColor[i] == 2) {
                    graphics.setColor(glow, 0, fade + half);
                } else if (particleColor[i] == 3) {
                    graphics.setColor(fade + glow, fade, fade + half);
                }
                graphics.fillRect(particleX[i] >> 7, particleY[i] >> 7, size, size);
            }
        }
        // The player's face is centred with the title below it.
        int px = (240 - cellW) >> 1;
        int py = 106;
        graphics.setClip(0, 0, 240, 320);
        graphics.clipRect(px, py, cellW, cellH);
        graphics.drawImage(faceIconsImg, px, py, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, 240, 320);
        String title = "我就是赛车之王!";
        drawShadowText(graphics, title, (240 - graphics.getFont().stringWidth(title)) / 2, py + cellH, 0xff0000);
    }

    /** Paint the current screen. */
    public void draw(Graphics graphics) {
        // loadFont runs first so that fontHeight is valid on every screen.
        loadFont(graphics);
        switch (screenState) {
            case 0: // Loading
                setSoftLabels(null, null);
                break;
            case 1: { // Help
                graphics.drawImage(bgImg, 0, 0, 0);
                String[] lines = TextResources.helpLines;
                noopFont(graphics);
                int top = 160 - graphics.getFont().getHeight() * lines.length / 2 - 10;
                graphics.setColor(0xffffff);
                GraphicsUtil.drawTextLines(graphics, lines, 0, lines.length, top);
                loadFont(graphics);
                setSoftLabels("确定", null);
                break;
            }
            case 2: // Playing
                drawTrackScene(graphics);
                graphics.setColor(0xff0000);
                drawCountdownOrPrompt(graphics);
                // The HUD is skipped on the white lightning frame, when drawTrackScene leaves
                // flashTimer at 3.
                if (flashTimer != 3) {
                    drawGameHud(graphics);
                }
                break;
            case 3: // Track selection
                drawTrackSelect(graphics);
                loadFont(graphics);
                setSoftLabels("选择", "菜单");
                break;
            case 4: // Result
                drawTrackScene(graphics);
                drawResult(graphics);
                setSoftLabels("确定", null);
                break;
            case 5: // Finale
                drawTrackScene(graphics);
                drawFinish(graphics);
                setSoftLabels("确定", null);
                break;
            default:
                break;
        }
    }

    /** Draw the track selection screen. */
    private static void drawTrackSelect(Graphics graphics) {
        noopFont(graphics);
        if (trackIconsImg == null) {
            trackIconsImg = GraphicsUtil.loadImage("/trackicons.png");
        }
        // One row per track, spaced icon height plus 2 pixels, below the title and the face row.
        int rowH = trackIconsImg.getHeight() + 2;
        graphics.drawImage(bgImg, 0, 0, 0);
        String title = "赛段选择";
        int titleX = (240 - graphics.getFont().stringWidth(title)) / 2;
        int titleY = 2;
        drawShadowText(graphics, title, titleX, titleY, 0xffffff);
        int listY = titleY + graphics.getFont().getHeight();
        int cellW = faceIconsImg.getWidth() / 5;
        int cellH = faceIconsImg.getHeight();
        int dy = 5;
        drawFaceRow(graphics, listY, cellW, cellH);
        int itemY = listY + (cellH + 2);
        int textOff = (trackIconsImg.getHeight() - graphics.getFont().getHeight()) / 2 + 1;
        for (int i = 0; i < 4; i++) {
            drawMenuItem(graphics, dy, itemY + rowH * i + textOff, trackIconsImg, TextResources.trackNames[i], i);
        }
        loadFont(graphics);
    }

    /** Draw the player's face, the VS icon and the selected opponent's face. */
    private static void drawFaceRow(Graphics graphics, int y, int cellW, int cellH) {
        // Player face, VS icon and the face of carSelect's opponent, centred as a group.
        int x = (240 - 2 * cellW - vsImg.getWidth() - 10) / 2;
        GraphicsUtil.drawImageClipped(graphics, faceIconsImg, x, y, 0, 0, cellW, cellH);
        graphics.drawImage(vsImg, x + cellW + 4, y + (cellH - vsImg.getHeight()) / 2, 0);
        GraphicsUtil.drawImageClipped(graphics, faceIconsImg, x + 8 + cellW + vsImg.getWidth(), y, cellW * (carSelect + 1), 0, cellW, cellH);
    }

    /** Draw one track entry: icon and name, highlighted when selected. */
    private static void drawMenuItem(Graphics graphics, int x, int y, Image image, String label, int index) {
        // The selected row gets a black bar behind it; the icon is cell index + 1 and the label is
        // drawn in yellow.
        int cellW = image.getWidth() / 5;
        if (carSelect == index) {
            graphics.setColor(0);
            graphics.fillRect(0, y - 1, 240, image.getHeight() + 2);
        }
        GraphicsUtil.drawImageClipped(graphics, image, x, y, cellW * index + cellW, 0, cellW, image.getHeight());
        graphics.setColor(16776960);
        graphics.drawString(label, x + image.getWidth() / 5 + 1, y, Graphics.TOP | Graphics.LEFT);
    }

    public boolean isQuitRequested() {
        return quitRequested;
    }

    /** Pause when the canvas is hidden during a race or while loading. */
    public void hideNotify() {
        // Pauses only during a race or a pending screen switch, once the canvas has been shown and
        // is not already paused. A canvas that is still shown is not hidden: MicroEmulator also
        // calls hideNotify when changeState sets the race screen current again.
        if ((screenState == 2 || screenState == 0)
                && wasShown && !isPaused() && !isShown()) {
            markPaused();
            super.hideNotify();
        }
    }
}
