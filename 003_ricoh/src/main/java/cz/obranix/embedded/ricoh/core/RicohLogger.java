/*
 * Adds console printing to the base Logger. When logToConsole is set, each event is printed with
 * its context; otherwise, in debug mode, the stack is printed too.
 */
package cz.obranix.embedded.ricoh.core;

import cz.obranix.embedded.core.Logger;

import java.io.File;

import jp.co.ricoh.dsdk.xlet.XletContext;

class RicohLogger extends Logger  {
    private static boolean logToConsole;
    
    public static boolean debug = false;

    /**
     * debug is static, so the last logger constructed decides it for every instance.
     */
    public RicohLogger(XletContext ctx) {
        String checkLogPath = ctx.getXletProperty("jp.co.ricoh.dsdk.xlet.installedPath") + "/log.txt";
        File checkLog = new File(checkLogPath);
        debug = checkLog.exists();
    }

    protected void processMsg(int type, Event e) {
        super.processMsg(type, e);
        if (logToConsole) {
            System.out.println(e.message + " " + e.context);
        } else if (debug) {
            System.out.println(e.message + " " + e.context + e.stack);
        }
    }
}
