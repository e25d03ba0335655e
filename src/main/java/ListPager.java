/*
 * Splits a string array into screen-sized pages, draws the current page with a centred
 * "(page/total)" label, and steps between pages on up and down keys. The constructor must run
 * before setItems because it sets the page size. All fields are static, so every ListPager shares
 * one page, one list and one menu.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class ListPager {
    /** 当前页位置 */
    private static int page = 0;
    /** 每页行数 */
    private static int linesPerPage;
    /** 页数 */
    private static int pageCount;
    /** 列表内容 */
    private static String[] lines;

    private static MainMenu menu;

    /** 页码 */
    public ListPager(MainMenu menu)
    {
        this.menu = menu;
        // Screen height minus a bottom row for the page label and a 20-pixel top offset, in whole
        // lines; with a 16-pixel font, (320-16-20)/16 = 17 lines.
        linesPerPage = (320 - GraphicsUtil.font.getHeight() - 20) / GraphicsUtil.font.getHeight();
    }

    public void drawPage(Graphics g)
    {
        GraphicsUtil.drawTextLines(g, lines, page * linesPerPage, page * linesPerPage + linesPerPage, 20);
        String s = "(" + (page + 1) + "/" + pageCount + ")";
        g.drawString(s, (240 - g.getFont().stringWidth(s)) / 2, 
                            320 - g.getFont().getHeight() - 1, Graphics.TOP | Graphics.LEFT);
    }

    public void setItems(String[] items)
    {
        lines = items;
        page = 0;
        // Rounds up: 40 lines at 17 per page gives 2 full pages plus 6 lines, so 3 pages. An empty
        // array gives 0 pages and the label reads "(1/0)".
        pageCount = lines.length / linesPerPage;
        if(lines.length % linesPerPage != 0){
            pageCount++;
        }
    }

    public void onKey(int keyCode)
    {
        switch(keyCode){
            case Canvas.KEY_NUM2:
            case Canvas.UP:
                if(page > 0){
                    page--;
                    menu.playSelectSound();
                }
                break;
            case Canvas.KEY_NUM8:
            case Canvas.DOWN:
                if(page < pageCount - 1){
                    page++;
                    menu.playSelectSound();
                }
                break;
        }
    }
}
