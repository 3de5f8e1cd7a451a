package unnamed;

import javax.microedition.lcdui.Graphics;

// Stand-in for the "more games" menu, a cross-promotion catalogue (an ad service), which is not rebuilt.
// With no catalogue (/moregames) it is not active, and the game never opens it.
public final class Menu {

    private int width, height;
    private byte[] catalogue;
    private boolean running;

    public Menu(int width, int height) {
        setSize(width, height);
    }

    /**
     * The fonts are not used.
     */
    public void setResources(Object[] fonts) {
    }

    public void loadData(byte[] data) {
        catalogue = data;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public boolean isActive() {
        // The menu is active only once loadData has received non-null data.
        return catalogue != null;
    }

    public void show(String name) {
        // Without a catalogue, running stays false, so show does nothing.
        running = isActive();
    }

    public boolean isRunning() {
        return running;
    }

    public void update() {
    }

    public void paint(Graphics g) {
        // Paints black over the whole area set by setSize.
        g.setColor(0);
        g.fillRect(0, 0, width, height);
    }

    // any key leaves the menu
    public void keyPressed(int keyCode) {
        running = false;
    }
}
