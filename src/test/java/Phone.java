import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * GameMidlet run by MicroEmulator's headless host as the phone runs it. A live phone takes its
 * keys through the emulator and paints on the MIDlet's own thread; a bench phone has that thread
 * stopped, and the test presses keys on the canvas and paints each frame itself.
 */
class Phone
{
    final GameMidlet midlet;
    final RpgCanvas canvas;
    private final boolean live;
    private final Image screen = Image.createImage(176, 208);

    private Phone(GameMidlet midlet, RpgCanvas canvas, boolean live)
    {
        this.midlet = midlet;
        this.canvas = canvas;
        this.live = live;
    }

    /** Switches the phone on anew, with the statics a new VM starts with and the saves kept or wiped. */
    static Phone start(boolean keepSaves) throws Exception
    {
        if (!keepSaves)
            delete(new File(System.getProperty("user.home"), ".microemulator"));
        newVm();
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "file", "GameMidlet"});
        GameMidlet midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        Object[] current = new Object[1];
        waitFor(() -> (current[0] = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getCurrent()) instanceof RpgCanvas);
        return new Phone(midlet, (RpgCanvas) current[0], true);
    }

    /** Gives RpgCanvas' statics the values that a new VM starts with. */
    static void newVm() throws Exception
    {
        for (Field f : RpgCanvas.class.getDeclaredFields())
            if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()))
            {
                f.setAccessible(true);
                if (f.getType() == boolean.class)
                    f.setBoolean(null, false);
                else if (f.getType().isPrimitive())
                    f.setByte(null, (byte) 0);
                else if (f.getType().isArray())
                    zero(f.get(null));
            }
        RpgCanvas.lastMapId = 10;
        RpgCanvas.soundEnabled = true;
    }

    /** A phone with the repaint thread stopped, for stepping the game frame by frame. */
    static Phone bench() throws Exception
    {
        Phone phone = start(false);
        phone.canvas.exitRequested = true;
        phone.thread().join(5000);
        phone.canvas.exitRequested = false;
        RpgCanvas.gameState = 0;
        RpgCanvas.screenState = 0;
        phone.canvas.initParty();
        return new Phone(phone.midlet, phone.canvas, false);
    }

    Thread thread() throws Exception
    {
        Field f = GameMidlet.class.getDeclaredField("thread");
        f.setAccessible(true);
        return (Thread) f.get(midlet);
    }

    void title() throws Exception
    {
        waitFor(() -> RpgCanvas.gameState == 0 && RpgCanvas.screenState == 9);
        frames(2);
    }

    /** Each key, then two frames so that it has been handled and painted. */
    void press(int... keys) throws Exception
    {
        for (int key : keys)
        {
            if (live)
                MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
            else
                canvas.keyPressed(key);
            frames(2);
        }
    }

    void frames(int n) throws Exception
    {
        for (int i = 0; i < n; i++)
            if (live)
            {
                short tick = RpgCanvas.frameTick;
                Thread thread = thread();
                waitFor(() -> RpgCanvas.frameTick != tick || !thread.isAlive());
            } else
                canvas.paint(screen.getGraphics());
    }

    /** A pixel of the last frame a bench phone painted, as 0xRRGGBB. */
    int pixel(int x, int y)
    {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** Frames until the condition holds, at most a bound of them. */
    void until(BooleanSupplier condition) throws Exception
    {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++)
            frames(1);
        if (!condition.getAsBoolean())
            fail("stuck at gameState " + RpgCanvas.gameState + ", screenState " + RpgCanvas.screenState + ", menuState " + RpgCanvas.menuState + ", cursor " + RpgCanvas.cursor);
    }

    /** Frames until a hero chooses a command, or the results show. */
    void heroTurn() throws Exception
    {
        until(() -> RpgCanvas.screenState >> 4 < 3 && (RpgCanvas.screenState & 15) == 0);
    }

    /** Puts the player on a map at an absolute tile and screen tile, away from the map meanwhile. */
    void place(int map, int x, int y, int col, int row) throws Exception
    {
        RpgCanvas.gameState = 2;
        frames(1);
        RpgCanvas.mapId = (byte) map;
        RpgCanvas.mapOffsetX = x - col;
        RpgCanvas.tileCol = col;
        RpgCanvas.mapOffsetY = y - row;
        RpgCanvas.tileRow = row;
        RpgCanvas.selectedSlot = 0;
        RpgCanvas.screenState = RpgCanvas.cursor = RpgCanvas.menuState = 0;
        RpgCanvas.gameState = 4;
        frames(2);
    }

    /** A step with the key, then the map and absolute tile where the player must stand. */
    void walk(int key, int map, int x, int y) throws Exception
    {
        press(key);
        assertEquals(map, RpgCanvas.mapId);
        assertEquals(x, x());
        assertEquals(y, y());
    }

    static int x()
    {
        return RpgCanvas.mapOffsetX + RpgCanvas.tileCol;
    }

    static int y()
    {
        return RpgCanvas.mapOffsetY + RpgCanvas.tileRow;
    }

    static void waitFor(BooleanSupplier condition) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                fail("the game never reached the expected state");
            Thread.sleep(5);
        }
    }

    private static void zero(Object array)
    {
        for (int i = 0; i < Array.getLength(array); i++)
            if (array.getClass().getComponentType().isPrimitive())
                Array.setByte(array, i, (byte) 0);
            else if (Array.get(array, i) != null && Array.get(array, i).getClass().isArray())
                zero(Array.get(array, i));
    }

    private static void delete(File f)
    {
        File[] children = f.listFiles();
        if (children != null)
            for (File c : children)
                delete(c);
        f.delete();
    }
}
