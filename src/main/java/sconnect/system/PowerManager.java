/*
 * Keeps the machine awake through native JniSys calls. SetPowerMode maps a BlockMode to a
 * continuous execution-state flag set and passes it to the native setter. preventSystemSleep
 * starts a timer that reports activity every 30 seconds until allowSystemSleep cancels it. The
 * timer field, guarded by LOCK_OBJECT, is the only mutable state and doubles as the prevent-mode
 * flag.
 */
package sconnect.system;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PowerManager {
    private static Logger logger = LoggerFactory.getLogger(PowerManager.class);

    static {
        System.loadLibrary("JniSys");
    }

    private final static int ES_CONTINUOUS      = 0x80000000;
    private final static int ES_SYSTEM_REQUIRED = 0x00000001;
    private final static int ES_DISPLAY_REQUIRED= 0x00000002;
    private final static int ES_AWAYMODE_REQUIRED=0x00000040;
    private final static int ES_USER_PRESENT    = 0x00000004;

    public enum BlockMode {
        ScreenSaver,
        SleepMode,
        ScreenAndSleep,
        None
    }

    private static native void SetThreadExecutionState(int mode);
    private static native void UpdateSystemActivity();

    /**
     * Every mode includes ES_CONTINUOUS, and None sends it alone; ScreenAndSleep, for example,
     * combines 0x80000000 | 0x1 | 0x2 into 0x80000003.
     */
    public static void SetPowerMode(BlockMode mode){
        logger.info("#BlockMode : " + mode);
        int flag = ES_CONTINUOUS;
        switch(mode){
            case ScreenSaver :
                flag = ES_CONTINUOUS | ES_DISPLAY_REQUIRED;
                break;
            case SleepMode :
                flag = ES_CONTINUOUS | ES_SYSTEM_REQUIRED;
                break;
            case ScreenAndSleep :
                flag = ES_CONTINUOUS | ES_SYSTEM_REQUIRED | ES_DISPLAY_REQUIRED;
                break;
            default :
                flag = ES_CONTINUOUS;
                break;
        }
        SetThreadExecutionState(flag);
    }

    private static final Object LOCK_OBJECT = new Object();

    private static Timer timer = null;

    /**
     * A second call while the timer exists does nothing. The first activity report fires
     * immediately, then every 30000 ms.
     */
    public static void preventSystemSleep() {

        synchronized (LOCK_OBJECT) {
            if (timer == null) {
                timer = new Timer();
                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        UpdateSystemActivity();
                    }
                }, new Date(), 30000);
            }
        }
    }

    /**
     * Cancelling discards the timer, and a later preventSystemSleep builds a new one, since a
     * cancelled Timer cannot be rescheduled.
     */
    public static void allowSystemSleep() {
        synchronized (LOCK_OBJECT) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
    }

    public static boolean isSleepPreventMode() {
        synchronized (LOCK_OBJECT) {
            return (timer != null);
        }
    }
}
