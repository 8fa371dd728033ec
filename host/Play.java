import org.microemu.app.Main;
import org.microemu.device.ui.EventDispatcher;

/**
 * The start: MainMidlet in MicroEmulator's window. MicroEmulator paints as fast as the machine
 * allows; the game's timing was written for phones that paint about 20 frames a second (its
 * steering and balance grow by a step a frame), so the paints are held to that rate.
 */
public class Play {
    public static final int FRAMES_PER_SECOND = 20;

    public static void main(String[] args) {
        EventDispatcher.maxFps = FRAMES_PER_SECOND;
        Main.main(args);
    }
}
