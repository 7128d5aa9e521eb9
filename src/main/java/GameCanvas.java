import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameCanvas extends Canvas implements LookupTables, CommandListener
{
    public static int lastKeyCode;
    public static int softKeyLeft;
    public static int softKeyRight;
    public static int altSoftKeyLeft;
    public static int altSoftKeyRight;
    public static boolean platformRequestEnabled;
    
    public GameCanvas() {
        this.setFullScreenMode(true);
    }
    
    public void paint(final Graphics graphics) {
        this.drawGame(graphics);
    }
    
    public final void refresh() {
        this.repaint();
        this.serviceRepaints();
    }
    
    public abstract void drawGame(final Graphics p0);
    
    public final int mapKey(final int keyCode) {
        if (keyCode == GameCanvas.softKeyLeft || keyCode == GameCanvas.altSoftKeyLeft) {
            return 12;
        }
        if (keyCode == GameCanvas.softKeyRight || keyCode == GameCanvas.altSoftKeyRight) {
            return 13;
        }
        int gameAction = 0;
        // 999999 means the key has no mapping
        int mapped = 999999;
        try {
            gameAction = this.getGameAction(keyCode);
        }
        catch (Exception ex) {}
        if (keyCode == 42) {
            mapped = 0;
        }
        else if (keyCode == 35) {
            mapped = 1;
        }
        else if (keyCode == 48) {
            mapped = 11;
        }
        else if (keyCode == 49) {
            mapped = 6;
        }
        else if (keyCode == 50) {
            mapped = 2;
        }
        else if (keyCode == 51) {
            mapped = 7;
        }
        else if (keyCode == 52) {
            mapped = 4;
        }
        else if (keyCode == 53) {
            mapped = 10;
        }
        else if (keyCode == 54) {
            mapped = 5;
        }
        else if (keyCode == 55) {
            mapped = 8;
        }
        else if (keyCode == 56) {
            mapped = 3;
        }
        else if (keyCode == 57) {
            mapped = 9;
        }
        else if (gameAction == 1) {
            mapped = 2;
        }
        else if (gameAction == 2) {
            mapped = 4;
        }
        else if (gameAction == 8) {
            mapped = 10;
        }
        else if (gameAction == 5) {
            mapped = 5;
        }
        else if (gameAction == 6) {
            mapped = 3;
        }
        return mapped;
    }
    
    public static final boolean openUrl(final String url) {
        if (!GameCanvas.platformRequestEnabled) {
            return false;
        }
        try {
            return ((MIDlet)Game.midlet).platformRequest(url);
        }
        catch (Exception ex) {
            return false;
        }
    }
    
    public static final boolean openWebsite() {
        return openUrl("http://wap.games.example/sss/index.wml");
    }
    
    public static final boolean openDefaultPage() {
        final String textString = GameUtil.getTextString((short)266);
        return openUrl(textString);
    }
    
    public void commandAction(final Command command, final Displayable displayable) {
        if (command.getCommandType() == 4) {
            this.keyPressed(GameCanvas.softKeyLeft);
        }
        else if (command.getCommandType() == 1) {
            this.keyPressed(GameCanvas.softKeyRight);
        }
    }
    
    public static boolean canOpenPlatformUrl() {
        return false;
    }
    
    static {
        GameCanvas.softKeyLeft = 21;
        GameCanvas.softKeyRight = 22;
        GameCanvas.altSoftKeyLeft = -20;
        GameCanvas.altSoftKeyRight = -21;
        GameCanvas.platformRequestEnabled = false;
    }
}
