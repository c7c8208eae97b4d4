/*
 * Stand-in for the embedded games. The real games are outside code and are not part of this
 * project: this plain screen names the game, and any key ends it, which brings the jukebox back.
 */
package standin;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import jukebox.EmbeddedApp;
import jukebox.cMIDlet;

public class GameStandIn extends Canvas implements EmbeddedApp {
    private final String name;

    protected GameStandIn(String name) {
        this.name = name;
    }

    public void start() {
        setFullScreenMode(true);
        Display.getDisplay(cMIDlet.instance).setCurrent(this);
    }

    protected void paint(Graphics g) {
        g.setColor(0x000040);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xffffff);
        g.drawString("Game " + name, getWidth() / 2, getHeight() / 2, Graphics.BASELINE | Graphics.HCENTER);
        g.drawString("(stand-in) press a key", getWidth() / 2, getHeight() / 2 + 20, Graphics.BASELINE | Graphics.HCENTER);
    }

    protected void keyPressed(int keyCode) {
        cMIDlet.instance.destroyApp(true);
    }
}
