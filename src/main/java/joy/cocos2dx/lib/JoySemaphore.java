package joy.cocos2dx.lib;

import java.util.concurrent.Semaphore;

/**
 * Counts the touch-downs that JoyCocos2dxRenderer has handed on.
 */
public class JoySemaphore extends Semaphore {

    public JoySemaphore(int permits) {
        super(permits);
    }
}
