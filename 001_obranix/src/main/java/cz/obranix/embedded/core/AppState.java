/*
 * Holds one process-wide application state code in a volatile static field, so get, is and
 * isRunning read it without locking. Writes go through set, which locks on Terminal.appLock and
 * logs each transition. Once the state is HALTED, set ignores every further request, so HALTED is
 * final. isRunning counts every state except STOPPED and HALTED as running, SUSPENDED included.
 */
package cz.obranix.embedded.core;

public abstract class AppState {
    
    public static final  int STOPPED    = 0;
    public static final  int STARTING   = 50;
    public static final  int STARTED    = 100;
    public static final  int SUSPENDED  = 200;
    public static final int RESTARTING  = 300;
    public static final int HALTED      = 400;
    
    private static volatile int state = STOPPED;
    
    public static int get() {
        return state;
    }
    
    /**
     * Codes other than the six constants map to UNKNOWN; for example, 150 yields "UNKNOWN".
     */
    public static String getAsString(int s) {
        switch (s) {
            case STOPPED:    return "STOPPED";
            case STARTING:   return "STARTING";
            case STARTED:    return "STARTED";
            case SUSPENDED:  return "SUSPENDED";
            case RESTARTING: return "RESTARTING";
            case HALTED:     return "HALTED";
            default:         return "UNKNOWN";
        }
    }
    
    public static void set(int newState) {
        synchronized (Terminal.appLock) {
            // The log line is written before the assignment and under the same lock, so concurrent
            // transitions are logged in the order they take effect.
            if (HALTED != state) {
                Logger.info("Application state transition: "+getAsString(state)+" -> "+getAsString(newState)+".");
            } else {
                return;
            }
            state = newState;
        }
    }    
    
    public static boolean is(int s) {
        return s == state;
    }
    
    public static boolean isRunning() {
        return STOPPED != state && HALTED != state;
    }
}
