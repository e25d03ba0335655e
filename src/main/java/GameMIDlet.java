import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {
    private static Display display; //屏幕显示

    public static RaceCanvas raceScreen; //比赛画布

    private static MainMenu menuScreen; //主菜单画布

    private static boolean firstRun = true;

    // Where we are and what we next need to do.
    private static int screenId = -1;

    private static final int ACT_MENU = 0; // User to see the menu.

    private static final int ACT_RACE = 1; // User to see the game

    private static int pendingAction = -1;

    private static volatile boolean exitRequested = false;

    private static boolean newGame; //true-新游戏，false-继续游戏

    public GameMIDlet() { //构造函数
        display = Display.getDisplay(this); // Fetch the display.

        menuScreen = new MainMenu(); // Create our menu screen.
        menuScreen.setMidlet(this); //  -give it our parent.

        raceScreen = new RaceCanvas(); // Create the game's canvas.
        raceScreen.setMidlet(this); //-and give it our parent.
        SoundManager.playSplash();
        new Thread(this).start(); // start the motor.
    }

    /**
     * 首次启动时显示主菜单，否则恢复当前画布。
     */
    public void startApp() {
        if (firstRun) {
                menuScreen.resetChoice();//复位菜单选择
                display.setCurrent(menuScreen); //显示主页屏幕
                pendingAction = -1; //没有待处理动作
                screenId = ACT_MENU; //当前为主菜单
        } else {
            if (screenId == ACT_MENU) {
                menuScreen.markResumed();
            } else {
                raceScreen.markResumed();//通知比赛画布恢复
            }
        }
    }

    public void pauseApp() { //主程序暂停
    }

    public void destroyApp(boolean unconditional) { //终止应用程序
    }

    public void scheduleGame(final boolean startNew) { //设置游戏模式
        newGame = startNew; //true-新游戏，false-继续游戏
        pendingAction = ACT_RACE; //切换到比赛画面
    }

    private static void showMenu() { //显示主界面
        if (screenId == ACT_MENU) {
                return; //则它已经显示
        }
        screenId = ACT_MENU; //主屏id
        menuScreen.resetChoice(); //复位菜单选择
        MainMenu.menuScreen.handleCommand("游戏菜单"); //从比赛返回时打开游戏菜单
        display.setCurrent(menuScreen); //主页显示
    }

    private static void processPending() { //处理待定动作
        switch (pendingAction) {
        case ACT_MENU: //页面
            showMenu();
            break;
        case ACT_RACE: //比赛
            showRace();
            break;
        }

        pendingAction = -1; //清空动作，重置回默认状态
    }

    public void requestExit() {
        exitRequested = true; //请求退出程序
    }

    private static void showRace() { //显示比赛画面
        screenId = ACT_RACE; //屏幕 \动作选择，0-主菜单，1-比赛画面
        if (newGame) {
            raceScreen.repaint();
                raceScreen.resumeGame(); //继续游戏
        } else {
            if (raceScreen.isQuitRequested()) {
                raceScreen.resumeGame(); //继续游戏
            } else {
                raceScreen.markResumed();
            }
        }
        display.setCurrent(raceScreen);//显示canvas
        firstRun = false; //设置运行过
    }

    public void run() { //主循环：驱动当前画布并处理画面切换

        while (!exitRequested) { //主线程
            boolean leave = false;
            if (screenId == ACT_MENU) { //主菜单
                menuScreen.tick(); //菜单帧处理
                leave = menuScreen.isReady(); //获取选择值
                if (leave) { //判断是否应进行操作
                    if (pendingAction == -1) { //没有待处理操作的情况下
                        pendingAction = ACT_RACE; //设置比赛画面
                    }
                }
            } else if (screenId == ACT_RACE) { //比赛
                raceScreen.tick(); //处理游戏
                leave = raceScreen.isQuitRequested();
                if (leave) {
                    if (pendingAction == -1) {
                               pendingAction = ACT_MENU; //显示主页面
                    }
                }
            }
            if (leave || pendingAction != -1) {
                processPending(); //定义动作，转向下一个
            }
        }
        notifyDestroyed(); //结束主程序
    }
}
