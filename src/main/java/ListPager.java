import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class ListPager {
    /** 当前页位置 */
    private static int pos = 0;
    /** 每页行数 */
    private static int size;
    /** 页数 */
    private static int pageCount;
    /** 列表内容 */
    private static String[] ary;

    private static MainMenu menu;

    /** 页码 */
    public ListPager(MainMenu menu)
    {
        this.menu = menu;
        size = (320 - GraphicsUtil.font.getHeight() - 20) / GraphicsUtil.font.getHeight();
    }

    public void drawPage(Graphics g)
    {
        GraphicsUtil.drawTextLines(g, ary, pos * size, pos * size + size, 20);
        String s = "(" + (pos + 1) + "/" + pageCount + ")";
        g.drawString(s, (240 - g.getFont().stringWidth(s)) / 2, 
                            320 - g.getFont().getHeight() - 1, Graphics.TOP | Graphics.LEFT);
    }

    public void setItems(String[] items)
    {
        ary = items;
        pos = 0;
        pageCount = ary.length / size;
        if(ary.length % size != 0){
            pageCount++;
        }
    }

    public void onKey(int keyCode)
    {
        switch(keyCode){
            case Canvas.KEY_NUM2:
            case Canvas.UP:
                if(pos > 0){
                    pos--;
                    menu.playSelectSound();
                }
                break;
            case Canvas.KEY_NUM8:
            case Canvas.DOWN:
                if(pos < pageCount - 1){
                    pos++;
                    menu.playSelectSound();
                }
                break;
        }
    }
}
