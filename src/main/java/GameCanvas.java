/*
 * Full-screen MIDP canvas base class. Painting is passed to the subclass's drawGame, and raw
 * device key codes are turned into a small set of game key codes: 12 and 13 for the soft keys, 0
 * to 11 for star, pound and the digits, movement and fire codes from game actions, and 999999 for
 * anything else. Menu commands are fed back in as soft-key presses through keyPressed. URL
 * requests reach the midlet's platformRequest only while platformRequestEnabled is set.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public abstract class GameCanvas extends Canvas implements LookupTables, CommandListener
{
    public static int lastKeyCode;
    /**
     * Soft-key codes are matched against both the primary and the alternate value, so a device
     * that reports either one gets the same game code.
     */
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
    
    /**
     * repaint only queues a paint request; serviceRepaints then blocks until that paint has run,
     * so the frame is on screen by the time refresh returns.
     */
    public final void refresh() {
        this.repaint();
        this.serviceRepaints();
    }
    
    public abstract void drawGame(final Graphics p0);
    
    /**
     * Soft keys are tested first, then star, pound and the digits, and the game action only last,
     * so a digit key keeps its digit code even if it also has a game action. Digits and game
     * actions agree on movement: KEY_NUM2 and UP both give 2, KEY_NUM8 and DOWN give 3, KEY_NUM4
     * and LEFT give 4, KEY_NUM6 and RIGHT give 5, and KEY_NUM5 and FIRE give 10.
     */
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
        // getGameAction throws for key codes the device does not treat as valid; the catch leaves
        // gameAction at 0, which matches none of the game actions tested below.
        try {
            gameAction = this.getGameAction(keyCode);
        }
        catch (Exception ex) {}
        if (keyCode == Canvas.KEY_STAR) {
            mapped = 0;
        }
        else if (keyCode == Canvas.KEY_POUND) {
            mapped = 1;
        }
        else if (keyCode == Canvas.KEY_NUM0) {
            mapped = 11;
        }
        else if (keyCode == Canvas.KEY_NUM1) {
            mapped = 6;
        }
        else if (keyCode == Canvas.KEY_NUM2) {
            mapped = 2;
        }
        else if (keyCode == Canvas.KEY_NUM3) {
            mapped = 7;
        }
        else if (keyCode == Canvas.KEY_NUM4) {
            mapped = 4;
        }
        else if (keyCode == Canvas.KEY_NUM5) {
            mapped = 10;
        }
        else if (keyCode == Canvas.KEY_NUM6) {
            mapped = 5;
        }
        else if (keyCode == Canvas.KEY_NUM7) {
            mapped = 8;
        }
        else if (keyCode == Canvas.KEY_NUM8) {
            mapped = 3;
        }
        else if (keyCode == Canvas.KEY_NUM9) {
            mapped = 9;
        }
        else if (gameAction == Canvas.UP) {
            mapped = 2;
        }
        else if (gameAction == Canvas.LEFT) {
            mapped = 4;
        }
        else if (gameAction == Canvas.FIRE) {
            mapped = 10;
        }
        else if (gameAction == Canvas.RIGHT) {
            mapped = 5;
        }
        else if (gameAction == Canvas.DOWN) {
            mapped = 3;
        }
        return mapped;
    }
    
    /**
     * Returns false without calling platformRequest when the flag is off or when the request
     * throws; otherwise it returns the midlet's own result.
     */
    public static final boolean openUrl(final String url) {
        if (!GameCanvas.platformRequestEnabled) {
            return false;
        }
        try {
            return Game.midlet.platformRequest(url);
        }
        catch (Exception ex) {
            return false;
        }
    }
    
    public static final boolean openWebsite() {
        return openUrl("http://wap.games.example/sss/index.wml");
    }
    
    public static final boolean openDefaultPage() {
        return openUrl(GameUtil.getTextString((short)266));
    }
    
    /**
     * OK commands replay as a left soft-key press and SCREEN commands as a right one, so on-screen
     * commands go through the same keyPressed handling as the hardware keys; other command types
     * are ignored.
     */
    public void commandAction(final Command command, final Displayable displayable) {
        if (command.getCommandType() == Command.OK) {
            this.keyPressed(GameCanvas.softKeyLeft);
        }
        else if (command.getCommandType() == Command.SCREEN) {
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
