/*
 * Base for component loggers: each message passes through the subclass's formatMsg and is then
 * sent to the static Logger at the matching level. Each level has three overloads that funnel into
 * one taking a traceback count, which is incremented once more before it reaches Logger. verbose
 * and debug check Logger's level flags first, so formatMsg runs only when those levels are
 * enabled; the other levels always format. tryRepeat and forceRepeat share lastRepetition to
 * rate-limit repeated messages per writer.
 */
package cz.obranix.embedded.core;

public abstract class LogWriter {

    private long lastRepetition;
    /**
     * Two minutes in milliseconds: the shortest gap tryRepeat allows between two true results.
     */
    private int repeatInterval = 2 * 60 * 1000;

    public abstract String formatMsg(String msg);

    public int getRepeatInterval() {
        return repeatInterval;
    }

    public void setRepeatInterval(int repeatInterval) {
        this.repeatInterval = repeatInterval;
    }

    public void verbose(String msg) {
        // From the one-argument form, the three-argument overload receives 2 and passes 3 to
        // Logger, one count per call layer this class adds.
        verbose(msg, null,  2);
    }

    public void verbose(String msg, Throwable e) {
        verbose(msg, e,  2);
    }

    public void verbose(String msg, Throwable e, int traceback) {
        // The level check comes first so formatMsg is skipped when verbose output is off.
        if (Logger.isVerbose()) Logger.verbose(formatMsg(msg), e, ++traceback);
    }

    public void debug(String msg) {
        debug(msg, null,  2);
    }

    public void debug(String msg, Throwable e) {
        debug(msg, e,  2);
    }  

    public void debug(String msg, Throwable e, int traceback) {
        if (Logger.isDebug()) Logger.debug(formatMsg(msg), e, ++traceback);   
    }

    public void finer(String msg) {
        finer(msg, null,  2);
    }

    public void finer(String msg, Throwable e) {
        finer(msg, e,  2);
    }  

    public void finer(String msg, Throwable e, int traceback) {
        Logger.finer(formatMsg(msg), e, ++traceback);
    }

    public void info(String msg) {
        info(msg, null,  2);
    }
    
    public void info(String msg, Throwable e) {
        info(msg, e,  2);
    }

    public void info(String msg, Throwable e, int traceback) {
        Logger.info(formatMsg(msg), e, ++traceback);
    }
    
    public void warning(String msg) {
        warning(msg, null,  2);
    }
    
    public void warning(String msg, Throwable e) {
        warning(msg, e,  2);
    }

    public void warning(String msg, Throwable e, int traceback) {
        Logger.warning(formatMsg(msg), e, ++traceback);
    }
    
    public void error(String msg) {
        error(msg, null,  2);
    }
    
    public void error(String msg, Throwable e) {
        error(msg, e,  2);
    }

    public void error(String msg, Throwable e, int traceback) {
        Logger.error(formatMsg(msg), e, ++traceback);
    }

    public void severe(String msg) {
        severe(msg, null,  2);
    }

    public void severe(String msg, Throwable e) {
        severe(msg, e,  2);
    }   

    public void severe(String msg, Throwable e, int traceback) {
        Logger.severe(formatMsg(msg), e, ++traceback);
    }

    /**
     * lastRepetition starts at 0, so the first call returns true. With the default interval and a
     * true result at time t, a call at t + 60000 returns false, and one at t + 120000 returns true
     * and restarts the window.
     */
    public synchronized boolean tryRepeat() {
        final long now = System.currentTimeMillis();
        if (now - lastRepetition < repeatInterval) return false;
        lastRepetition = now;
        return true;
    }

    /**
     * Marks now as the last repetition, so tryRepeat returns false for the next full interval.
     */
    public synchronized void forceRepeat() {
        lastRepetition = System.currentTimeMillis();
    }

}
