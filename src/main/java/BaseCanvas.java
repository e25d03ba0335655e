/*
 * Provides the shared base for the game's 240x320 full-screen canvases: drawing with optional
 * soft-key labels, translating keys and touches, pausing, and a timed tick that feeds the
 * subclass's update and draw. tick is called over and over by an outside loop. Each call either
 * idles, while paused or while the SMS dialog is up, or measures the time since the last frame,
 * smooths it and passes it to update before repainting. While SmsDialog.instance is active, key
 * presses and painting go to the dialog instead of the subclass, and the dialog reports back
 * through onSmsEvent.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class BaseCanvas extends Canvas implements  SmsEventListener {

    protected static GameMIDlet midlet;

    /**
     * Static, so all subclass instances share one timing ring; each constructor reallocates it and
     * resets the average and the clamp.
     */
    private static int[] frameTimes ;

    private static int avgFrameMs ;

    private static int frameIndex ;

    private static int maxFrameMs ;

    /**
     * Running total of clamped frame times in milliseconds, passed to update as tms; being static
     * and never reset here, it keeps counting across every canvas.
     */
    private static int totalMs ;

    private boolean paused = false; //暂停游戏线程

    protected boolean wasShown = false;

    private String leftText; //左软键

    private String rightText; //右软键

    /**
     * Touch hit width used for both soft keys: the width of "确定" plus 8 pixels, even when the
     * right label is different text.
     */
    private int okWidth = GraphicsUtil.font.stringWidth("确定") + 8;//确认按键区域

   private int softHeight = GraphicsUtil.font.getHeight();//软键盘按键显示高度
            //left x is 0, right x is width - okWidth
   private int leftX = 0; //软键盘按键左x
   /**
    * Right-aligns the right soft-key hit area on a 240-pixel-wide screen; softY puts both areas on
    * the bottom text row of a 320-pixel-high screen.
    */
   private int rightX = 240 - okWidth; //软键盘按键右x
   private int softY = 320 - softHeight; //软键盘按键y
   /**
    * markResumed resets this so the time spent paused is not counted as one long frame.
    */
   private long lastTick = System.currentTimeMillis(); //上一帧时间

    public BaseCanvas() {
        setFullScreenMode(true); //设置全屏
        frameTimes = new int[5]; // 帧时间环形缓冲
        avgFrameMs = 20; //平均每帧长度
        maxFrameMs = 500; // 最大帧间间隔
        // setListener replaces any earlier listener, so the most recently constructed canvas
        // receives every SMS event.
        SmsDialog.instance.setListener(this);
        SmsDialog.instance.setSize(240, 320);
    }

    /** 设置控制器对象，以提供访问 */
    public final void setMidlet(final GameMIDlet newMidlet) {
        midlet = newMidlet;
    }
    /** 画图 */
    public abstract void draw(Graphics g);

    /** 
     * 处理按键事件，k 为按键码，ga 为映射后的游戏动作
     */
    public abstract void onAction(int k, int ga);

    public void onKeyReleased(final int k, final int g) {
    }

    public void onKeyRepeated(final int k, final int g) {
    }

    /**
     * Each of the 5 slots adds up every frame since it was last cleared, so the slot being read
     * holds the last 5 frames; e.g. steady 80 ms frames give 400/5 = 80. Until the ring fills, a
     * slot holds fewer frames and the average reads low (the first call gives 80/5 = 16).
     */
    private void recordFrame(final int thisFrameMs) {
        int frameMs = thisFrameMs; //本帧间隔
        // Clamps one long gap, such as a resume or a closed dialog, to 500 ms so it cannot
        // dominate the average or totalMs.
        if (frameMs > maxFrameMs) { //超过最大帧间隔
            frameMs = maxFrameMs; //限制为最大帧间隔
        }

        totalMs += frameMs;
        for (int i = 0; i < frameTimes.length; i++) {
            frameTimes[i] += frameMs;
        }
        avgFrameMs = frameTimes[frameIndex] / frameTimes.length;
        // The slot just read starts a new 5-frame window, and the index moves to the slot that is
        // next oldest.
        frameTimes[frameIndex] = 0;
        frameIndex = (frameIndex + 1) % frameTimes.length;

    }

    /** 标记游戏暂停 */
    public void markPaused() {
        paused = true;
    }
    /** 标记游戏继续 */
    public void markResumed() {
        paused = false;
        wasShown = true;
        lastTick = System.currentTimeMillis();
    }

    /**
     * 更新游戏状态：avgFrameMs 为平均帧间隔，tms 为累计运行时间（毫秒）。
     */
    public abstract void update(int avgFrameMs, int tms);

    public final boolean isPaused() {
        return paused;
    }

    /**
     * With the dialog up, the subclass draws first and the dialog is painted over it, without this
     * canvas's soft labels; otherwise the labels sit at the bottom corners in white, in the
     * current font.
     */
    public void paint(Graphics g) {
        if (SmsDialog.instance.isActive()) { //短信页是否已经激活
            draw(g); //画图
            g.setFont(GraphicsUtil.font); //设置字体
            SmsDialog.instance.drawScreen(g); //画短信对话框
        } else {
            draw(g); //画图

            Font font = g.getFont();
            g.setColor(0xffffff);
            if (leftText != null) { //画左边按键
                g.drawString(leftText, 0, 320 - font.getHeight(), 0);
            }
            if (rightText != null) { //画右边按键
                g.drawString(rightText, 240 - font.stringWidth(rightText), 320 - font.getHeight(), 0);
            }
        }
    }

    /**
     * SmsDialog sends type 1 when it closes after reaching its send limit or after a successful
     * send outside phase 2, and type 3 when the user cancels. Type 1 starts the race only for
     * phases of 50 or more; types 2 and 3 reshow the race screen for phase 2 or 50 and above.
     * Every event asks the race screen to repaint.
     */
    public void onSmsEvent(int type, byte phase) {
            //根据短信类型处理
        if (type == 1) { //回应结果
            // When the limit closes the dialog, it passes phase 2 before resetting it, so that
            // case does nothing here apart from the repaint.
            if (phase != 2 && phase >= 50) {
                GameMIDlet.raceScreen.startRace();
            }
        } else if (type == 2 || type == 3) {
            if (phase == 2) {
                GameMIDlet.raceScreen.onShow();
            } else if (phase >= 50) {
                GameMIDlet.raceScreen.onShow();
            }
        }
        GameMIDlet.raceScreen.requestRepaint();
    }

    public void drawOverlay(Graphics g) {
    }

    public void setSoftLabels(String left, String right) {
        leftText = left; //设置左键按键
        rightText = right; //设置右键按键
    }

    /** 检查点是否在矩形内（不含边界） */
    private boolean inside(int pointerX, int pointerY, int targetX, int targetY, int width, int height) {
        // Strict comparisons, so a touch exactly on an edge counts as outside.
        return (pointerX > targetX) && (pointerX < (targetX + width)) && (pointerY > targetY) && (pointerY < targetY + height);
    }

    /**
     * Touches on the soft-key areas are passed as -6 and -7 in both arguments, the same codes
     * mapKey keeps for the real soft keys.
     */
    protected void pointerReleased(int x, int y) {
        if (inside(x, y, leftX, softY, okWidth, softHeight)) {
            onAction(-6, -6);
        } else if (inside(x, y, rightX, softY, okWidth, softHeight)) {
            onAction(-7, -7);
        }
    }

    //处理按键事件
    protected void keyPressed(int keyCode) {
        // While the dialog is showing, the left soft key or FIRE becomes the confirm code 1000 and
        // the right soft key the cancel code 1001; any other mapped value is forwarded as it is
        // and ignored by the dialog.
        int ga = mapKey(keyCode);
        if (SmsDialog.instance.isActive()) {
            if (ga == -6 || ga == Canvas.FIRE) {
                SmsDialog.instance.onKey(1000);
            } else if (ga == -7) {
                SmsDialog.instance.onKey(1001);
            } else {
                SmsDialog.instance.onKey(ga);
            }
        } else {
            onAction(keyCode, ga);
        }

    }

    protected void keyReleased(int keyCode) {
        int g = mapKey(keyCode);
        onKeyReleased(keyCode, g); //按键事件被释放
    }

    private final int mapKey(int k) {
        // Digit keys, '#', and -6/-7 keep their raw codes; every other code becomes a game action,
        // so a game action value can share a number with a raw code.
        if (!(k >= Canvas.KEY_NUM0 && k <= Canvas.KEY_NUM9) && k != Canvas.KEY_POUND) {
            if (k == -6 || k == -7) {
                return k; //返回按键事件
            } else {
                return getGameAction(k); //返回游戏操作
            }
        } else {
            return k;
        }
    }

    protected void keyRepeated(int keycode) {
        onKeyRepeated(keycode, mapKey(keycode)); //按键重复操作
    }

    public void hideNotify() {//隐藏则暂停
        // wasShown stops a hide that arrives before the first show from pausing the game.
        if (wasShown && !isPaused()) {
            markPaused();
        }
    }

    public void showNotify() {
        // Only resumes a canvas that had already been shown and was paused; the first show just
        // sets wasShown.
        if (wasShown && isPaused()) {
            markResumed();
        }
        wasShown = true;
    }

    public void tick() {//游戏线程
        // No update runs while paused or while the dialog is open, but repaint keeps the dialog on
        // screen, polling every 100 ms.
        if(SmsDialog.instance.isActive() || paused){
            this.repaint();
            GraphicsUtil.sleep(100);
        }else{
            long nowTick = System.currentTimeMillis();//取当前时间
            // lastTick is not advanced while the dialog is open, so the first frame afterwards
            // covers that whole time and is clamped by recordFrame.
            recordFrame((int)(nowTick - lastTick));//计时
            lastTick = nowTick;    //帧间时间
            update(avgFrameMs, totalMs);//更新
            repaint();             //重画
            GraphicsUtil.sleep(80);
        }
    }
}
