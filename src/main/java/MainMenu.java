/*
 * Main menu canvas: passes drawing and keys to a MenuScreen and turns chosen menu titles into
 * game-mode requests on the MIDlet. Picking a new or continued game sets the static ready flag,
 * which the MIDlet's loop polls through isReady. resetChoice must clear that flag before the menu
 * is shown again.
 */
import javax.microedition.lcdui.Graphics;

public class MainMenu extends BaseCanvas //主菜单

{

    private static boolean ready;

    private static int choice;

    static MenuScreen menuScreen;

    public MainMenu()

    {

        menuScreen = new MenuScreen(this);

    }

    private static void applyChoice()

    {

        midlet.scheduleGame(choice == 1);

        ready = true;

        choice = 0;

    }

    //重置

    public void resetChoice()

    {

        choice = 0;

        ready = false;

    }

    //处理更新

    public void update(int avgFrameMs, int tms)

    {

    }

    //画图

    public void draw(Graphics g)

    {

        if (SmsDialog.instance.isActive()){

            menuScreen.drawSplash(g);

        }else{

            g.setFont(GraphicsUtil.font);

            g.setColor(0xffffff);

            g.fillRect(0, 0, 240, 320);

            menuScreen.render(g);

        }

    }

    public void onAction(int keyCode, int ga)

    {

        menuScreen.handleKey(ga);

    }

    //准备就绪

    public boolean isReady()

    {

        return ready;

    }

    /** 播放上页按键声音 */

    public void playSelectSound(){

        SoundManager.playSelect();

    }

    /** 处理主要菜单项 */

    public void onMenuItem(String title){

        // Titles are matched by exact text: choice 1 asks for a new game, choice 2 for a continued
        // one, and any other title is ignored.
        if(title.equals("新游戏")){

            choice = 1;

            applyChoice();

        }

        if(title.equals("继续游戏")){

            choice = 2;

            applyChoice();

        }

        if(title.equals("退出游戏")){

            midlet.requestExit();

        }

    }

}
