import javax.microedition.lcdui.Graphics;

// What a menu screen asks of the canvas that draws the game's menus
interface MenuRenderer {

    public void paintMenu(Graphics g);

    public void drawPanel(Graphics g, int x, int y, int w, int h);

    public void drawLeftLabel(Graphics g, String text);

    public void drawRightLabel(Graphics g, String text);

    public void drawRowBackground(Graphics g, int x, int y, int w, int h,
            boolean isOwn, boolean isSelected);

    public String getMenuText(int index);

    public void showMainMenu();
}
