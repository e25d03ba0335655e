/*
 * Runs the front-end menus as a frame-by-frame state machine held in static fields. currentScreen
 * decides what render draws and how handleKey reacts: 1 is a splash with a wipe, 2 the main menu,
 * 3 sound settings, 4 a text page, 5 the in-game menu, 6 and 7 minimal screens, and 10 and 11 a
 * timed splash that leads to 1. Each render first calls loadImagesForState, which keeps only the
 * bitmap the current menu needs, and the draw methods set rowCount, which the next key press uses
 * for wrap-around. A selection either switches state here or goes through handleCommand to the
 * MainMenu given to the constructor.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen {

 /** State machine */
 private static int currentScreen = 1;
 /**
  * Highlighted row shared by the main and game menus; handleCommand resets it to 0 when it
  * switches to either menu.
  */
 private static int selectedIndex = 0;

 /** Menu bitmaps */
 private static Image mainImage;
 private static Image gameImage;
 private static Image splashImage;
 private static Image settingsImage;

 /** Settings selection and the screen to return to */
 private static int settingsIndex = 0;
 /**
  * Set just before entering states 3 and 4, so Back or confirm there returns to whichever menu
  * opened them.
  */
 private static int returnState; // remember previous screen

 /** Scrollable list for large text pages */
 private static ListPager textPager;

 /** Layout configuration */
 private static int listY;
 private static int listX;
 private static int rowHeight;
 /**
  * Rows in the menu drawn last: drawMainMenu and drawGameMenu set 4 and drawSettingsMenu sets 2,
  * and handleKey wraps selections with the value left by the last frame.
  */
 private static int rowCount = 5;

 /** Back-reference to parent menu handler */
 private static MainMenu canvas;

 /** Soft-key labels */
 private static String okLabel = "确定";
 private static String backLabel = "返回";
 private static String menuLabel = "菜单";
 private static String saveLabel = "保存";

 /** Animation and transition state */
 private static int animFrame = 0;
 private static Image headImage;
 /**
  * Frames spent in a timed state; it counts up in states 1, 10 and 11 and is reset to 0 on each
  * timed transition.
  */
 private static int frameCounter = 0;
 /**
  * Only ever decreases, from 8 to 0, so the wipe plays once; later visits to state 1 draw
  * zero-width bars.
  */
 private static int wipeStep = 8;

 /**
  * The layout depends on main.png. If it fails to load, getWidth throws a NullPointerException.
  * All state is static, so a new instance rebinds canvas and textPager but shares the screen state.
  */
 public MenuScreen(MainMenu menu) {
  canvas = menu;
  textPager = new ListPager(menu);

  if (mainImage == null) {
   mainImage = GraphicsUtil
     .loadImage("/images/main.png");
  }

  // Right-aligns the menu strips with a 2-pixel margin. Example: a 100x65 main.png gives listX
  // 138, rowHeight 14 and listY 320 - fontHeight - 56, so four rows end just above the soft-key
  // labels.
  listX = 240 - mainImage.getWidth() - 2;
  rowHeight = mainImage.getHeight() / 5 + 1;
  listY = 320 - GraphicsUtil.font.getHeight() - rowHeight * 4;

  splashImage = GraphicsUtil
    .loadImage("/images/splash.png");
 }

 private static void clearImages() {
  mainImage = null;
  gameImage = null;
  settingsImage = null;
 }

 private static void loadImagesForState() {
  // Each menu state nulls the other two menu bitmaps and reloads its own only when it is null, so
  // at most one of the three stays referenced; every other state leaves all three unchanged.
  switch (currentScreen) {
  case 2: // Main menu
   gameImage = null;
   settingsImage = null;
   if (mainImage == null) {
    mainImage = GraphicsUtil
      .loadImage("/images/main.png");
   }
   break;

  case 3: // Settings
   gameImage = null;
   mainImage = null;
   if (settingsImage == null) {
    settingsImage = GraphicsUtil
      .loadImage("/images/set.png");
   }
   break;

  case 5: // Game menu
   mainImage = null;
   settingsImage = null;
   if (gameImage == null) {
    gameImage = GraphicsUtil
      .loadImage("/images/game.png");
   }
   break;
  }
 }

 private static void drawMenuBox(Graphics g, int prefixWidth, int startY,
   int stepY, int itemCount, int highlightIndex) {
  g.setColor(0);
  g.fillRect(0, 0, 240, 320);

  if (splashImage == null) {
   splashImage = GraphicsUtil
     .loadImage("/images/splash.png");
  }

  g.drawImage(splashImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);

  g.setColor(0);
  // The height uses the static rowCount, which each caller sets before calling, so the box spans 4
  // or 2 rows.
  g.fillRect(prefixWidth, startY - 1, 240 - prefixWidth, rowHeight * rowCount
    + 2);
  g.setColor(16711680);
  g.drawRect(prefixWidth, startY - 1, 240 - prefixWidth - 1, rowHeight
    * rowCount + 1);

  // The icon moves 1 pixel left when animFrame mod 4 is 2 or 3: frames 2 and 3 use offset -1, and
  // frames 0, 1 and 4 use 0, which gives a small bob.
  int i = -1;

  if (animFrame % 4 <= 1) {
   i = 0;
  }

  drawHeadIcon(g, prefixWidth - 25 - 1 + i, startY + stepY * highlightIndex,
    animFrame);

  // animFrame cycles through 0 to 20, which is 21 frames, and then restarts.
  if (animFrame >= 20) {
   animFrame = 0;
  } else {
   animFrame++;
  }
 }

 private static void drawHeadIcon(Graphics g, int x, int y, int frame) {

  if (headImage == null) {
   headImage = GraphicsUtil
     .loadImage("/images/head.png");
  }

  // Shows only the 23x16 top-left region of head.png, one pixel above the top of the row.
  GraphicsUtil.drawImageClipped(g, headImage, x, y - 1, 0, 0, 23, 16);

 }

 /** Draw "OK" soft-key label on left */
 private static void drawOkLabel(Graphics g) {
  g.setColor(0xFFFFFF);
  g.drawString(okLabel, 2, 320 - GraphicsUtil.font.getHeight(), 0);
 }

 /** Draw "Back" soft-key label on right */
 private static void drawBackLabel(Graphics g) {
  g.setColor(0xFFFFFF);
  g.drawString(backLabel, 238 - GraphicsUtil.font.stringWidth(backLabel),
    320 - GraphicsUtil.font.getHeight(), 0);
 }

 private static void drawMainMenu(Graphics g) {
  int boxX = listX;
  int boxY = listY;
  rowCount = 4;

  drawMenuBox(g, boxX - 2, boxY, rowHeight, rowCount, selectedIndex);

  for (int i = 0; i < rowCount; i++) {
   // The last row takes the strip at v = i*13 + 13, skipping one 13-pixel strip, so the rows use v
   // = 0, 13, 26 and 52.
   if (i == rowCount - 1) {
    GraphicsUtil.drawImageClipped(g, mainImage, boxX, boxY + i
      * rowHeight, 0, i * 13 + 13, mainImage.getWidth(), 13);
   } else {
    GraphicsUtil.drawImageClipped(g, mainImage, boxX, boxY + i
      * rowHeight, 0, i * 13, mainImage.getWidth(), 13);
   }
  }
  drawOkLabel(g);
 }

 private static void drawGameMenu(Graphics g) {

  rowCount = 4;

  int boxX = listX;
  int boxY = listY;

  drawMenuBox(g, boxX - 2, boxY, rowHeight, rowCount, selectedIndex);

  for (int i = 0; i < rowCount; i++) {
   GraphicsUtil.drawImageClipped(g, gameImage, boxX, boxY + i
     * rowHeight, 0, i * 13, gameImage.getWidth(), 13);
  }

  drawOkLabel(g);
 }

 private static void drawSettingsMenu(Graphics g) {

  rowCount = 2;

  int boxX = listX;
  // Shifted down two rows so the two-row box ends at the same bottom edge as the four-row menus.
  int boxY = listY + rowHeight * 2;

  drawMenuBox(g, boxX - 2, boxY, rowHeight, rowCount, settingsIndex);

  for (int i = 0; i < rowCount; i++) {
   GraphicsUtil.drawImageClipped(g, settingsImage, boxX, boxY + i
     * rowHeight, 0, i * 13, settingsImage.getWidth(), 13);
  }

  drawOkLabel(g);
  drawBackLabel(g);
 }

 private static void drawTextPage(Graphics g) {

  g.setColor(0);
  g.fillRect(0, 0, 240, 320);
  g.setColor(16777215);
  g.drawRect(0, 0, 239, 319);

  textPager.drawPage(g);
  drawBackLabel(g);
 }

 private static void drawPlaceholder(Graphics g, int x, int y, int tag) {
 }

 /**
  * Draws black vertical bars that narrow each frame, revealing the screen
  */
 private static void drawWipeTransition(Graphics g) {
  g.setClip(0, 0, 240, 320);
  for (int i = 0; i <= 16; i++) {
   g.setColor(0);

   // Bars start at x = i*15 and are wipeStep*240/128 wide: 8 gives 15, which covers the screen, 4
   // gives 7 and 0 gives nothing, so the screen is revealed over eight frames.
   int j = wipeStep * 240 / 128;
   g.fillRect(i * 240 / 16, 0, j, 320);
  }

  if (wipeStep > 0) {
   wipeStep--;
  }
 }

 public void render(Graphics g) {
  // Runs before any drawing so the bitmap for the current state is present, even on the first
  // frame after a state change.
  loadImagesForState();

  switch (currentScreen) {
  case 1:
   drawSplash(g);
   drawWipeTransition(g);

   // The splash and wipe stay for 36 frames, with frameCounter running 0 through 35, before the
   // main menu takes over.
   if (frameCounter >= 35) {
    currentScreen = 2;
    frameCounter = 0;
   } else {
    frameCounter++;
   }
   break;

  case 2:
   drawMainMenu(g);
   break;

  case 3:
   drawSettingsMenu(g);
   break;

  case 4:
   drawTextPage(g);
   break;

  case 5:
   drawGameMenu(g);
   break;

  case 6:
   drawPlaceholder(g, 25, 30, 30);
   break;

  case 7:
   drawTitleLabels(g);
   break;

  case 10:
   g.setColor(0xffffff);
   g.fillRect(0, 0, 240, 320);
   g.drawImage(splashImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);

   // Shows the splash on white for 16 frames, then reloads splash.png and moves to state 1; state
   // 11 below does exactly the same.
   if (frameCounter >= 15) {
    splashImage = null;
    splashImage = GraphicsUtil.loadImage("/images/splash.png");

    frameCounter = 0;
    currentScreen = 1;
   } else {
    frameCounter++;
   }
   break;

  case 11:
   g.setColor(0xffffff);
   g.fillRect(0, 0, 240, 320);
   g.drawImage(splashImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);

   if (frameCounter >= 15) {
    splashImage = null;
    splashImage = GraphicsUtil.loadImage("/images/splash.png");

    frameCounter = 0;
    currentScreen = 1;
   } else {
    frameCounter++;
   }
   break;

  }
 }

 public void drawSplash(Graphics g) {
  g.setColor(0xffffff);
  g.fillRect(0, 0, 240, 320);
  g.drawImage(splashImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
 }

 private static void drawTitleLabels(Graphics g) {
  drawOkLabel(g);
  drawBackLabel(g);
 }

 public void handleKey(int keyCode) {

  switch (currentScreen) {
  case 2: // Main menu

   switch (keyCode) {
   case Canvas.UP:
   case Canvas.KEY_NUM2:
    // Adding rowCount - 1 before the modulus steps up without going negative: with 4 rows, 0
    // becomes 3.
    selectedIndex = (selectedIndex + rowCount - 1) % rowCount;
    canvas.playSelectSound();
    break;

   case Canvas.DOWN:
   case Canvas.KEY_NUM8:
    selectedIndex = (selectedIndex + 1) % rowCount;
    canvas.playSelectSound();
    break;

   // Raw key code -6 is accepted as select alongside FIRE, and -7 acts as Back in the other
   // states.
   case -6:
   case Canvas.FIRE:
    switch (selectedIndex) {
    case 0:
     handleCommand("新游戏");
     break;
    case 3:
     handleCommand("退出游戏");
     break;
    case 1:
     returnState = currentScreen;
     currentScreen = 3; // open settings menu
     break;
    case 2:
     returnState = currentScreen;
     currentScreen = 4;
     textPager.setItems(TextResources.aboutLines);
     break;
    case 5:
     handleCommand("退出游戏");
     break;
    }
    break;
   }
   break;

  case 3: // Settings menu
   switch (keyCode) {
   // Back discards the highlighted choice and resyncs the index with SoundManager. Index 0 means
   // enabled, so reopening shows the active setting.
   case -7: // Back: restore the selection from the current setting
    if (SoundManager.isEnabled()) {
     settingsIndex = 0;
    } else {
     settingsIndex = 1;
    }
    currentScreen = returnState;
    break;
   case Canvas.FIRE: // Confirm: apply the selection
   case -6:
    // Index 0 enables sound and index 1 disables it, the same mapping that Back uses to resync the
    // index.
    if (settingsIndex == 0) {
     SoundManager.setEnabled(true);
    } else {
     SoundManager.setEnabled(false);
    }
    currentScreen = returnState;
    break;
   case Canvas.UP:
   case Canvas.KEY_NUM2:
    // With rowCount at 2 from the settings draw, this equals (settingsIndex + 1) % 2, so Up and
    // Down both toggle between the two rows.
    settingsIndex = (settingsIndex + rowCount - 1) % 2;
    canvas.playSelectSound();
    break;
   case Canvas.DOWN:
   case Canvas.KEY_NUM8:
    settingsIndex = (settingsIndex + 1) % 2;
    canvas.playSelectSound();
    break;
   }
   break;

  case 4: // Text page
   if (keyCode == -7) { // return to previous screen
    currentScreen = returnState;
    break;
   }
   // Every key other than -7 is passed to the pager.
   textPager.onKey(keyCode);
   break;

  case 5: // Game menu
   switch (keyCode) {
   case Canvas.DOWN:
   case Canvas.KEY_NUM8:
    selectedIndex = (selectedIndex + 1) % rowCount;
    canvas.playSelectSound();
    break;
   case Canvas.UP:
   case Canvas.KEY_NUM2:
    selectedIndex = (selectedIndex + rowCount - 1) % rowCount;
    canvas.playSelectSound();
    break;
   case -6:
   case Canvas.FIRE:
    switch (selectedIndex) {
    case 0:
     handleCommand("继续游戏");
     break;
    case 4:
     handleCommand("退出游戏");
     break;
    case 3:
     handleCommand("主菜单");
     break;
    case 1:
     returnState = currentScreen;
     currentScreen = 3; // open settings menu
     break;
    case 2:
     returnState = currentScreen;
     currentScreen = 4; // open text page
     textPager.setItems(TextResources.aboutLines);
     break;
    }
    break;
   }
   break;

  case 6:
   // State 6 reacts only to -7, which goes straight to the main menu instead of to returnState.
   if (keyCode == -7) {
    currentScreen = 2;
    break;
   }
   break;

  }
 }

 public void handleCommand(String label) {

  // The checks are independent ifs on fixed labels. The new-game and continue labels drop the menu
  // bitmaps before handing control to canvas, the main-menu and game-menu labels switch state here
  // with the highlight reset to row 0, and the exit label is only forwarded.
  if (label.equals("新游戏")) {
   // clearImages leaves splashImage and headImage loaded.
   clearImages();

   canvas.onMenuItem(label);

  }

  if (label.equals("继续游戏")) {
   clearImages();
   canvas.onMenuItem(label);
  }

  if (label.equals("主菜单")) {
   selectedIndex = 0;
   currentScreen = 2;
  }

  if (label.equals("游戏菜单")) {
   selectedIndex = 0;
   currentScreen = 5;
  }

  if (label.equals("退出游戏")) {
   canvas.onMenuItem(label);
  }
 }

}
