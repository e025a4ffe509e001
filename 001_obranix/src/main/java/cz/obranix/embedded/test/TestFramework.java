/*
 * Runs a TCP command server that lets an external test driver control and query the terminal. Each
 * connection sends one JSON line with an instruction name, version, optional wait, timeout and
 * params. The name is looked up in a static name-to-class table, and the instruction is built by
 * reflection, which runs its parseParams. It is then optionally delayed, its handle method is run
 * on the connection thread, and a single JSON line with a result code and data is written back.
 * The static singleton and the counter baseline shared by resetCounters and checkCounters are the
 * only state kept between connections. Concrete subclasses supply the screen-wait and top-menu
 * button actions.
 */
package cz.obranix.embedded.test;

import cz.obranix.embedded.core.LogWriter;
import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Module;
import cz.obranix.embedded.core.MyqException;
import cz.obranix.embedded.core.PropManager;
import cz.obranix.embedded.core.Properties;
import cz.obranix.embedded.core.Terminal;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.device.Device;
import cz.obranix.embedded.core.device.IdcReader;
import cz.obranix.embedded.core.device.MfpState;
import cz.obranix.embedded.core.event.Event;
import cz.obranix.embedded.core.gui.GuiState;
import cz.obranix.embedded.core.gui.GuiSwitchReason;
import cz.obranix.embedded.core.net.TcpServer;
import cz.obranix.embedded.core.net.serverlink.ServerLink;
import cz.obranix.embedded.core.session.Accounting;
import cz.obranix.embedded.core.session.Counter;
import cz.obranix.embedded.core.session.LoginManager;
import cz.obranix.embedded.core.session.Session;
import cz.obranix.embedded.core.session.SessionManager;
import cz.obranix.embedded.core.session.User;
import cz.obranix.embedded.core.session.job.PrintJob;
import cz.obranix.embedded.core.spooler.LocalJobManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract Module whose subclasses implement only the three UI hooks at the end of the class;
 * start and stop manage the listening receiver, and every other lifecycle method is a no-op.
 */
public abstract class TestFramework implements Module {

    /**
     * Process-wide active implementation, replaced through setInstance; static, so every
     * connection and instruction sees the same one.
     */
    private static TestFramework instance;
    /**
     * Raw map from wire instruction name to the inner Class to instantiate; filled once by the
     * static initializer and only read afterwards by createInstruction.
     */
    private static HashMap instructionClasses = new HashMap();
    /**
     * Set by start and cleared by stop, so it is non-null only while the server is meant to be
     * listening.
     */
    private TestReceiver receiver;

    // *************************************
    // ************** Instruction classes
    // *************************************

    static Class loginInstructionClass;

    /**
     * Each of these fields caches one Class lookup so classForName runs at most once per
     * instruction class; the static initializer fills them in the same expression that registers
     * the name.
     */
    static Class loginGuestInstructionClass;

    static Class logoutInstructionClass;

    static Class printAllClass;

    static Class waitStateClass;

    static Class waitStateIdleClass;

    static Class waitStateJobSelectionClass;

    static Class waitForPrinterBusyClass;

    static Class waitForPrinterIdleClass;

    static Class waitForScannerBusyClass;

    static Class waitForScannerIdleClass;

    static Class waitForScreenClass;

    static Class resetCountersClass;

    static Class checkCountersClass;

    static Class pressTopMenuButtonClass;

    static Class checkPropertyClass;

    static Class setPropertiesClass;

    static Class getPropertiesClass;

    static Class checkSessionSettingClass;

    static Class resetClass;

    static Class eraseLocalJobsClass;

    static Class eraseLocalUserClass;

    static Class printJobsClass;

    static Class waitForServerStateClass;

    static Class checkLoadedJobsClass;

    static Class idCardClass;

    static Class wakeUpClass;

    static Class waitStateReasonClass;

    static Class disableClass;

    static {
        // Each entry uses the lazy-cache ternary: when the field is still null it is assigned the
        // result of classForName, and that value is stored in the map. A missing class makes
        // classForName throw, which fails class initialization.
        instructionClasses.put("login", loginInstructionClass == null ? loginInstructionClass = classForName("cz.obranix.embedded.test.TestFramework$LoginInstruction") : loginInstructionClass);
        instructionClasses.put("loginGuest", loginGuestInstructionClass == null ? loginGuestInstructionClass = classForName("cz.obranix.embedded.test.TestFramework$LoginGuestInstruction") : loginGuestInstructionClass);
        instructionClasses.put("login", loginInstructionClass == null ? loginInstructionClass = classForName("cz.obranix.embedded.test.TestFramework$LoginInstruction") : loginInstructionClass);
        instructionClasses.put("logout", logoutInstructionClass == null ? logoutInstructionClass = classForName("cz.obranix.embedded.test.TestFramework$LogoutInstruction") : logoutInstructionClass);
        instructionClasses.put("printAll", printAllClass == null ? printAllClass = classForName("cz.obranix.embedded.test.TestFramework$PrintAll") : printAllClass);
        instructionClasses.put("waitState", waitStateClass == null ? waitStateClass = classForName("cz.obranix.embedded.test.TestFramework$WaitState") : waitStateClass);
        instructionClasses.put("waitStateIdle", waitStateIdleClass == null ? waitStateIdleClass = classForName("cz.obranix.embedded.test.TestFramework$WaitStateIdle") : waitStateIdleClass);
        instructionClasses.put("waitStateJobSelection", waitStateJobSelectionClass == null ? waitStateJobSelectionClass = classForName("cz.obranix.embedded.test.TestFramework$WaitStateJobSelection") : waitStateJobSelectionClass);
        instructionClasses.put("waitPrinterBusy", waitForPrinterBusyClass == null ? waitForPrinterBusyClass = classForName("cz.obranix.embedded.test.TestFramework$WaitForPrinterBusy") : waitForPrinterBusyClass);
        instructionClasses.put("waitPrinterIdle", waitForPrinterIdleClass == null ? waitForPrinterIdleClass = classForName("cz.obranix.embedded.test.TestFramework$WaitForPrinterIdle") : waitForPrinterIdleClass);
        instructionClasses.put("waitScannerBusy", waitForScannerBusyClass == null ? waitForScannerBusyClass = classForName("cz.obranix.embedded.test.TestFramework$WaitForScannerBusy") : waitForScannerBusyClass);
        instructionClasses.put("waitScannerIdle", waitForScannerIdleClass == null ? waitForScannerIdleClass = classForName("cz.obranix.embedded.test.TestFramework$WaitForScannerIdle") : waitForScannerIdleClass);
        instructionClasses.put("waitForScreen", waitForScreenClass == null ? waitForScreenClass = classForName("cz.obranix.embedded.test.TestFramework$WaitForScreen") : waitForScreenClass);
        instructionClasses.put("resetCounters", resetCountersClass == null ? resetCountersClass = classForName("cz.obranix.embedded.test.TestFramework$ResetCounters") : resetCountersClass);
        instructionClasses.put("checkCounters", checkCountersClass == null ? checkCountersClass = classForName("cz.obranix.embedded.test.TestFramework$CheckCounters") : checkCountersClass);
        instructionClasses.put("pressTopMenuButtonById", pressTopMenuButtonClass == null ? pressTopMenuButtonClass = classForName("cz.obranix.embedded.test.TestFramework$PressTopMenuButton") : pressTopMenuButtonClass);
        // This entry reuses the field set by the previous line rather than loading it again, so it
        // must stay after the pressTopMenuButtonById entry; moved earlier, it would store null
        // under this name.
        instructionClasses.put("pressTopMenuButtonByName", pressTopMenuButtonClass);
        instructionClasses.put("checkProperty", checkPropertyClass == null ? checkPropertyClass = classForName("cz.obranix.embedded.test.TestFramework$CheckProperty") : checkPropertyClass);
        instructionClasses.put("setProperties", setPropertiesClass == null ? setPropertiesClass = classForName("cz.obranix.embedded.test.TestFramework$SetProperties") : setPropertiesClass);
        instructionClasses.put("getProperties", getPropertiesClass == null ? getPropertiesClass = classForName("cz.obranix.embedded.test.TestFramework$GetProperties") : getPropertiesClass);
        instructionClasses.put("checkSessionSetting", checkSessionSettingClass == null ? checkSessionSettingClass = classForName("cz.obranix.embedded.test.TestFramework$CheckSessionSetting") : checkSessionSettingClass);
        instructionClasses.put("reset", resetClass == null ? resetClass = classForName("cz.obranix.embedded.test.TestFramework$Reset") : resetClass);
        instructionClasses.put("eraseLocalJobs", eraseLocalJobsClass == null ? eraseLocalJobsClass = classForName("cz.obranix.embedded.test.TestFramework$EraseLocalJobs") : eraseLocalJobsClass);
        instructionClasses.put("eraseLocalUser", eraseLocalUserClass == null ? eraseLocalUserClass = classForName("cz.obranix.embedded.test.TestFramework$EraseLocalUser") : eraseLocalUserClass);
        instructionClasses.put("printJobs", printJobsClass == null ? printJobsClass = classForName("cz.obranix.embedded.test.TestFramework$PrintJobs") : printJobsClass);
        instructionClasses.put("waitForServerState", waitForServerStateClass == null ? waitForServerStateClass = classForName("cz.obranix.embedded.test.TestFramework$WaitForServerState") : waitForServerStateClass);
        instructionClasses.put("checkLoadedJobs", checkLoadedJobsClass == null ? checkLoadedJobsClass = classForName("cz.obranix.embedded.test.TestFramework$CheckLoadedJobs") : checkLoadedJobsClass);
        instructionClasses.put("idCard", idCardClass == null ? idCardClass = classForName("cz.obranix.embedded.test.TestFramework$IdCard") : idCardClass);
        instructionClasses.put("wakeUp", wakeUpClass == null ? wakeUpClass = classForName("cz.obranix.embedded.test.TestFramework$WakeUp") : wakeUpClass);
        instructionClasses.put("waitStateReason", waitStateReasonClass == null ? waitStateReasonClass = classForName("cz.obranix.embedded.test.TestFramework$WaitStateReason") : waitStateReasonClass);
        instructionClasses.put("disable", disableClass == null ? disableClass = classForName("cz.obranix.embedded.test.TestFramework$Disable") : disableClass);
    }

    /**
     * Shared success reply with code 0 and empty data, returned by most instructions; since its
     * fields are never reassigned after construction, sharing one instance across threads is
     * consistent.
     */
    private static final Response RESPONSE_OK = new Response(0, "");

    /**
     * Returns whichever implementation was last passed to setInstance, or null before the first
     * call.
     */
    public static TestFramework getInstance() {
        return instance;
    }

    /**
     * The previous implementation is unplugged before the new one is stored and plugged, so two
     * implementations are never plugged at the same time.
     */
    public static void setInstance(TestFramework impl) {
        if (null != instance) {
            instance.unplug();
        }

        instance = impl;
        instance.plug();
    }

    /**
     * Factory hook called by start each time the server starts; a subclass can override it to
     * supply its own receiver.
     */
    protected TestReceiver getReceiver() {
        return new TestReceiver();
    }

    /**
     * Module-interface entry point that forwards to the static setter; an argument that is not a
     * TestFramework fails with ClassCastException from the cast.
     */
    public void setInstance(Module impl) {
        setInstance((TestFramework) impl);
    }

    /**
     * Lifecycle hooks with no behaviour here; only start and stop act on this class.
     */
    public void plug() {
    }

    public void unplug() {
    }

    /**
     * Builds a fresh receiver, names it and starts it on the fixed port 10095; the reference is
     * kept so stop can shut it down.
     */
    public void start() {
        receiver = getReceiver();
        receiver.setName("TestReceiver");
        receiver.start(10095);
    }

    /**
     * Clearing the reference after stopping makes a second stop a no-op and lets a later start
     * build a new receiver.
     */
    public void stop() {
        if (null != receiver) {
            receiver.stop();
            receiver = null;
        }
    }

    public void suspend() {
    }

    public void resume() {
    }

    public void reconfigure(Properties last, Properties current) {
    }

    public void restart() {
    }

    /**
     * The version is logged but not forwarded to the instruction. Names missing from the table
     * raise InstructionError, which payload turns into an error response with the data "Unknown
     * Instruction".
     */
    private Instruction createInstruction(String name, int version, int wait, int timeout, JSONObject param) throws InstructionError {
        Logger.debug(("Creating instruction '" + name + "' version '" + version + "' wait '" + wait + "' timeout '" + timeout + "' params '" + param + "'."));
        if (instructionClasses.containsKey(name)) {
            return createInstruction((Class) instructionClasses.get(name), name, wait, timeout, param);
        }

        throw new InstructionError("Unknown Instruction");
    }

    /**
     * Looks up the public constructor taking (TestFramework, String, int, int, JSONObject). The
     * first parameter is there because instruction classes are inner classes that need their
     * enclosing instance, and passing this supplies it. Ints are boxed for the reflective call.
     * Any exception thrown inside the constructor, including the InstructionError from
     * parseParams, arrives wrapped in InvocationTargetException and is reported only as "Wrong
     * instruction parameters". Its own message is logged but not returned. Other reflective
     * failures become "Could not instantiate instruction".
     */
    private Instruction createInstruction(Class instructionClass, String name, int wait, int timeout, JSONObject param) throws InstructionError {
        try {
            // The parameter-type classes are cached lazily, using the same ternary pattern as the
            // static initializer.
            Constructor constructor = instructionClass.getConstructor((testFrameworkClass == null ? testFrameworkClass = classForName("cz.obranix.embedded.test.TestFramework") : testFrameworkClass),
                    (stringClass == null ? stringClass = classForName("java.lang.String") : stringClass), int.class, int.class, (jsonObjectClass == null ? jsonObjectClass = classForName("org.json.JSONObject") : jsonObjectClass));
            Object inst = constructor.newInstance(this, name, new Integer(wait), new Integer(timeout), param);
            return (Instruction) inst;
        } catch (InvocationTargetException e) {
            Logger.error("Error instantiating instruction", e);
            throw new InstructionError("Wrong instruction parameters");
        } catch (NoSuchMethodException e) {
            Logger.error("Error instantiating instruction", e);
            throw new InstructionError("Could not instantiate instruction");
        } catch (InstantiationException e) {
            Logger.error("Error instantiating instruction", e);
            throw new InstructionError("Could not instantiate instruction");
        } catch (IllegalAccessException e) {
            Logger.error("Error instantiating instruction", e);
            throw new InstructionError("Could not instantiate instruction");
        }
    }

    /**
     * Reply sent back to the driver: code is RESULT_OK (0) or RESULT_ERROR (1), and data is a
     * free-form string, for example a JSON document for getProperties.
     */
    private static class Response {

        public static final int RESULT_OK = 0;
        public static final int RESULT_ERROR = 1;

        int code;
        String data;

        protected Response(int code, String data) {
            this.code = code;
            this.data = data;
        }

        /**
         * Serializes to a JSON object with code and data keys, e.g. an ErrorResponse("x") gives
         * code 1 and data "x"; a JSONException is only logged, and whatever was already put is
         * returned.
         */
        public String toString() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("code", code).put("data", data);
            } catch (JSONException e) {
                Logger.error(("JSONException: " + e.getMessage()));
            }
            return obj.toString();
        }
    }

    /**
     * Convenience reply that always carries RESULT_ERROR, with the message as data.
     */
    private static class ErrorResponse extends Response {

        public ErrorResponse(String data) {
            super(RESULT_ERROR, data);
        }
    }

    /**
     * TcpServer subclass that hands each accepted socket to its own TestWorkItem, so every
     * connection runs exactly one instruction.
     */
    protected class TestReceiver extends TcpServer {
        protected TcpWorkItem getTcpWorkItem(Socket sock) {
            return new TestWorkItem(sock);
        }

        class TestWorkItem extends TcpWorkItem {

            protected TestWorkItem(Socket socket) {
                super(socket);
            }

            /**
             * Reads exactly one line and parses it as a JSON object. Because "name" is read and
             * "version" is parsed outside the try, a missing one throws JSONException out of
             * payload instead of producing an error reply. The defaults are wait -1 (no delay) and
             * timeout 30000 ms. A missing "params" gives null, and an instruction that reads
             * params then fails in its constructor, which is reported as wrong parameters.
             */
            protected void payload() throws Exception {
                InputStream is = socket.getInputStream();
                OutputStream os = socket.getOutputStream();

                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                String line = reader.readLine();
                log.debug(("read line: " + line));

                JSONObject jsonObj = new JSONObject(line);

                String name = jsonObj.getString("name");

                Instruction instruction = null;
                Response response = null;

                try {
                    instruction = createInstruction(name,
                            jsonObj.getInt("version"),
                            jsonObj.optInt("wait", -1),
                            jsonObj.optInt("timeout", 30000),
                            jsonObj.optJSONObject("params"));

                    if (instruction != null) {
                        log.debug("got instruction");
                        // The wait is in milliseconds and applies before handle. The log shows
                        // whole seconds by integer division, e.g. 1500 prints as 1s. Instructions
                        // may change wait in parseParams, which has already run here.
                        if (instruction.wait > 0) {
                            log.debug(("waiting " + (instruction.wait / 1000) + "s before instruction execution"));
                            Thread.sleep(instruction.wait);
                        }
                        // handle runs on this connection thread, so blocking instructions keep the
                        // connection open until they finish or time out.
                        response = instruction.handle();
                    }

                } catch (InstructionError e) {
                    response = new ErrorResponse(e.getMessage());
                }

                // A handle that returns null, such as GetProperties after a JSONException, is
                // reported as a bad instruction naming the request.
                if (null == response) {
                    response = new ErrorResponse(("Bad instruction: " + name));
                }

                String responseSrc = response.toString();
                log.debug(("Returning response: " + responseSrc));

                // The reply is written as one line and flushed explicitly, since the driver reads
                // a single line back; closing the socket is left to TcpServer.
                PrintWriter writer = new PrintWriter(os);
                writer.print(responseSrc);
                writer.println();
                writer.flush();
            }
        }
    }

    /**
     * Base of every instruction. The constructor stores the request fields and then calls the
     * overridable parseParams. Subclass field initializers run only after the super constructor
     * returns, so a subclass field given an initializer would overwrite what parseParams set. That
     * is why the subclass fields here are declared without values.
     */
    abstract class Instruction {

        public int version;


        public int wait;


        public int timeout;


        public String name;


        public JSONObject params;

        /**
         * Prefixes every log line with "TI" and the instruction name, e.g. "TI waitState waiting
         * for ...", by reading the enclosing instance's name at format time.
         */
        protected LogWriter log = new LogWriter() {
            public String formatMsg(String msg) {
                final StringBuffer sb = new StringBuffer();
                sb.append("TI ").append(Instruction.this.name).append(" ").append(msg);
                return sb.toString();
            }
        };

        /**
         * Produces the reply; returning null makes payload answer with a "Bad instruction" error.
         */
        abstract Response handle();

        /**
         * Default reads nothing, so instructions without overrides accept null or empty params;
         * overrides call super first and throw JSONException or InstructionError for bad input.
         */
        void parseParams() throws InstructionError, JSONException {
        }

        /**
         * A JSONException from a getX call in parseParams is turned into InstructionError. Reached
         * through reflection, that error still surfaces to the driver as "Wrong instruction
         * parameters".
         */
        public Instruction(String name, int wait, int timeout, JSONObject params) throws InstructionError {
            this.name = name;
            this.wait = wait;
            this.timeout = timeout;
            this.params = params;
            try {
                parseParams();
            } catch (JSONException e) {
                throw new InstructionError(("Required param is missing, " + e));
            }

        }
    }

    /**
     * Template for waits on printer or scanner activity: the subclass supplies a blocking
     * condition, and false or interruption become error replies.
     */
    abstract class WaitForSubsystem extends Instruction {

        public WaitForSubsystem(String name, int wait, int timeout, JSONObject params) throws InstructionError {
            super(name, wait, timeout, params);
        }

        abstract SubsystemCondition getCondition();

        /**
         * A new condition is fetched on each call and tested once; the test itself does the
         * blocking, bounded by this instruction's timeout.
         */
        Response handle() {
            SubsystemCondition condition = getCondition();
            try {
                if (condition.test()) return RESPONSE_OK;
                else return new ErrorResponse("Error waiting for printing, timeout");
            } catch (InterruptedException e) {
                return new ErrorResponse(("Error waiting for printing, exception: " + e.getMessage()));
            }
        }
    }

    /**
     * test blocks until the subsystem reaches the awaited condition or its own timeout passes,
     * returning true only on success.
     */
    interface SubsystemCondition {
        boolean test() throws InterruptedException;
    }

    /**
     * Checked error whose message becomes the data of the error reply when it reaches payload
     * directly.
     */
    private static class InstructionError extends Exception {

        InstructionError(String message) {
            super(message);
        }
    }

    // *************************************
    // ************** Instructions *********
    // *************************************


    private class WaitStateJobSelection extends WaitState {

        /**
         * Preset variant of WaitState whose target and allowed codes are fixed in parseParams
         * instead of read from the request.
         */
        public WaitStateJobSelection(String name, int wait, int timeout, JSONObject params) throws InstructionError {
            super(name, wait, timeout, params);
        }

        /**
         * Does not call super, so no params are read and none are required; the state and
         * allowed-state values are fixed numeric GUI state codes.
         */
        void parseParams() throws InstructionError, JSONException {
            state = 80;
            allowedStates = new int[]{60, 75, 100, 70};
        }
    }

    private class WaitStateIdle extends WaitState {

        public WaitStateIdle(String name, int wait, int timeout, JSONObject params) throws InstructionError {
            super(name, wait, timeout, params);
        }

        /**
         * Like the job-selection preset, it ignores params and hard-codes the target and allowed
         * GUI state codes.
         */
        void parseParams() throws InstructionError, JSONException {
            state = 40;
            allowedStates = new int[]{75, 140, 160};
        }
    }

    /**
     * Waits until the GUI is in a given state and was switched there for a given reason, failing
     * early if an unexpected state or reason shows up.
     */
    private class WaitStateReason extends Instruction {

        int state;
        int reason;
        int[] allowedStates;
        int[] allowedReasons;

        public WaitStateReason(String name, int wait, int timeout, JSONObject params) throws InstructionError {
            super(name, wait, timeout, params);
        }

        /**
         * All four keys are required. The two arrays are copied element by element into int
         * arrays, so a non-integer element throws JSONException and rejects the request.
         */
        void parseParams() throws InstructionError, JSONException {
            super.parseParams();
            state = params.getInt("state");
            reason = params.getInt("reason");

            {
                JSONArray numbers = params.getJSONArray("allowedStates");
                allowedStates = new int[numbers.length()];
                for (int i = 0; i < numbers.length(); i++) {
                    allowedStates[i] = numbers.getInt(i);
                }
            }

            {
                JSONArray numbers = params.getJSONArray("allowedReasons");
                allowedReasons = new int[numbers.length()];
                for (int i = 0; i < numbers.length(); i++) {
                    allowedReasons[i] = numbers.getInt(i);
                }
            }
        }

        /**
         * Under Terminal.appLock, loops until both target state and target reason hold. While the
         * state already matches, the current reason must be in allowedReasons, otherwise the
         * current state must be in allowedStates. Anything else returns false at once. wait
         * releases the lock until a notify on appLock or the timeout. After each wake-up, total
         * elapsed time beyond timeout returns false. Each wait gets the full timeout, so with
         * timeout 30000 a wake at 29000 can wait up to 30000 more. A timeout of 0 waits until
         * notified, and a negative one makes wait throw IllegalArgumentException.
         */
        protected boolean waitForState(int state, int reason, int[] allowedStates, int[] allowedReasons) {
            try {
                synchronized (Terminal.appLock) {
                    long startTime = System.currentTimeMillis();
                    while (!GuiState.is(state) || !GuiSwitchReason.is(reason)) {
                        boolean allowed = false;
                        if(GuiState.is(state)){
                            for (int i = 0; i < allowedReasons.length; i++) {
                                final int allowedReason = allowedReasons[i];
                                if( GuiSwitchReason.is(allowedReason)) {
                                    allowed = true;
                                    break;
                                }
                            }
                        } else {
                            for (int i = 0; i < allowedStates.length; i++) {
                                final int allowedState = allowedStates[i];
                                if( GuiState.is(allowedState)) {
                                    allowed = true;
                                    break;
                                }
                            }
                        }
                        log.debug(("waiting for " + GuiState.toString(state) + " with reason " + reason +
                                ", current state " + GuiState.toString(GuiState.get()) + " reason, " +
                                GuiSwitchReason.get()+
                                " is allowed: " + allowed));

                        if (!allowed) return false;
                        Terminal.appLock.wait(timeout);

                        long curTime = System.currentTimeMillis();
                        if (curTime - startTime > timeout) {
                            return false;
                        }
                    }
                }

                return true;
            } catch (InterruptedException e) {
                log.error("thread interrupted");
                return false;
            }
        }

        /**
         * On failure the reported state is read after the lock is released, so it reflects the
         * state at reply time.
         */
        Response handle() {
            if (waitForState(state, reason, allowedStates, allowedReasons)) return RESPONSE_OK;

            return new ErrorResponse(("State: " + GuiState.getAsString() + " is not valid"));
        }
    }

    /**
     * Waits until the GUI reaches one state, accepting only the listed intermediate states on the
     * way; subclasses override parseParams to preset the codes.
     */
    private class WaitState extends Instruction {

        int state;
        int[] allowedStates;

        public WaitState(String name, int wait, int timeout, JSONObject params) throws InstructionError {
            super(name, wait, timeout, params);
        }

        /**
         * Both "state" and "allowedStates" are required; an empty array means any state other than
         * the target fails immediately.
         */
        void parseParams() throws InstructionError, JSONException {
            super.parseParams();
            state = params.getInt("state");
            JSONArray numbers = params.getJSONArray("allowedStates");
            allowedStates = new int[numbers.length()];
            for (int i = 0; i < numbers.length(); i++) {
                allowedStates[i] = numbers.getInt(i);
            }
        }

        /**
         * Same loop as WaitStateReason without the reason check. For example, with target 40 and
         * allowed {75}, being in 75 keeps waiting, while any other non-target state returns false.
         * Elapsed time beyond timeout after a wake-up also returns false.
         */
        protected boolean waitForState(int state, int[] allowedStates) {
            try {
                synchronized (Terminal.appLock) {
                    long startTime = System.currentTimeMillis();
                    while (!GuiState.is(state)) {
                        boolean allowed = false;
                        for (int i = 0; i < allowedStates.length; i++) {
                            final int allowedState = allowedStates[i];
                            if( GuiState.is(allowedState)) {
                                allowed = true;
                                break;
                            }
                        }
                        log.debug(("waiting for " + GuiState.toString(state) +
                                ", current state " + GuiState.toString(GuiState.get()) +
                                " is allowed: " + allowed));
                        if (!allowed) return false;
                        Terminal.appLock.wait(timeout);

                        long curTime = System.currentTimeMillis();
                        if (curTime - startTime > timeout) {
                            return false;
                        }
                    }
                }

                return true;
            } catch (InterruptedException e) {
                log.error("thread interrupted");
                return false;
            }
        }

        Response handle() {
            if (waitForState(state, allowedStates)) return RESPONSE_OK;

            return new ErrorResponse(("State: " + GuiState.getAsString() + " is not valid"));
        }
    }

    /**
     * Prints every ready job of the current GUI session; any exception from the job list becomes a
     * generic printing error.
     */
    private class PrintAll extends SessionInstruction {
        public PrintAll(String name, int wait, int timeout, JSONObject params) throws InstructionError {
            super(name, wait, timeout, params);
        }

        protected Response handleWithSession(Session session) {

            try {
                session.jobs.printAllReady();
            } catch (Exception e) {
                return new ErrorResponse("Error printing jobs");
            }

            return RESPONSE_OK;
        }
    }

    /**
     * Base for instructions that need the session shown in the GUI. Without one it replies "No
     * session loaded". Any exception from the subclass is logged and turned into a generic error
     * reply, so handleWithSession may throw freely.
     */
    private abstract class SessionInstruction extends Instruction {
        public SessionInstruction(String name, int wait, int timeout, JSONObject params) throws InstructionError {
            super(name, wait, timeout, params);
        }

        Response handle() {

            Session session = SessionManager.getInstance().getGui();
            if (null == session) {
                return new ErrorResponse("No session loaded");
            }

            try {
                return handleWithSession(session);
            } catch (Exception e) {
                log.error("Error handling session instruction.", e);
                return new ErrorResponse("Error handling session instruction");
            }

        }

        protected abstract Response handleWithSession(Session session) throws Exception;
    }

    /**
     * Starts a GUI session with whatever credentials were sent; absent keys are passed as empty
     * strings by optString. On success it fires event number 1 before replying OK.
     */
    private class LoginInstruction extends Instruction {
        public LoginInstruction(String name, int wait, int timeout, JSONObject params) throws InstructionError {
            super(name, wait, timeout, params);
        }

        Response handle() {

            if (LoginManager.getInstance().startGuiSession(
                    params.optString("name"),
                    params.optString("domain"),
                    params.optString("pwdPin"),
                    params.optString("card"))) {
                Event.getInstance().invoke(1);
                return RESPONSE_OK;
            } else return new ErrorResponse("Could not perform login");
        }

        /**
         * Rejects the request only when all four credential values are empty; any one non-empty
         * value lets it through to the login attempt.
         */
        void parseParams() throws InstructionError, JSONException {
            String name = params.optString("name");
            String domain = params.optString("domain");
            String pwd = params.optString("pwdPin");
            String card = params.optString("card");

            if (Utils.isNullOrEmpty(name) && Utils.isNullOrEmpty(domain) && Utils.isNullOrEmpty(pwd) && Utils.isNullOrEmpty(card)) {
                throw new InstructionError("No login data provided");
            }
        }
    }

    /**
     * Starts a guest GUI session without any params and fires the same event as a normal login on
     * success.
     */
    private class LoginGuestInstruction extends Instruction {
        public LoginGuestInstruction(String name, int wait, int timeout, JSONObject params) throws InstructionError {
            super(name, wait, timeout, params);
        }

        Response handle() {
            if (LoginManager.getInstance().startGuestGuiSession()) {
                Event.getInstance().invoke(1);
                return RESPONSE_OK;
            } else return new ErrorResponse("Could not perform guest login");
        }

    }

    private class LogoutInstruction extends Instruction {

        public LogoutInstruction(String name, int wait, int timeout, JSONObject params) throws InstructionError {
            super(name, wait, timeout, params);
        }

        /**
         * Only requests the logout state through setIfValid and replies OK whether or not the
         * request was accepted; it does not wait for the logout to happen.
         */
        Response handle() {
            GuiState.setIfValid(GuiState.LOGOUT_REQUESTED);
            return RESPONSE_OK;
        }

    }

    /**
     * Counter baseline shared by all connections. It is null until resetCounters runs, is replaced
     * on each resetCounters, and is not cleared by checkCounters, so several checks compare
     * against the same baseline.
     */
    static Counter lastStoredCounters;

    private class ResetCounters extends Instruction {

        public ResetCounters(String name, int wait, int timeout, JSONObject params) throws InstructionError {
            super(name, wait, timeout, params);
        }

        /**
         * Stores the current global counters as the baseline later used by checkCounters.
         */
        Response handle() {
            lastStoredCounters = Accounting.getInstance().getGlobalCount();
            return RESPONSE_OK;
        }
    }

    /**
     * Applies sub to the current global counters with the stored baseline, then compares selected
     * counters against the expected values given in params.
     */
    private class CheckCounters extends Instruction {

        /**
         * Filled by handle before initTests runs, because initTests reads its page and format
         * arrays.
         */
        Counter current;

        public CheckCounters(String name, int wait, int timeout, JSONObject params) throws InstructionError {
            super(name, wait, timeout, params);
        }

        /**
         * Pairs a params key with the value measured by handle; the expected value is read from
         * params when tested.
         */
        class CounterTest implements cz.obranix.embedded.core.Utils.Condition {

            private final String counter;
            int count;

            public CounterTest(String counter, int count) {
                this.counter = counter;
                this.count = count;
            }

            /**
             * Expected value from the request; -1 marks the key as absent, so an expected value of
             * -1 cannot be checked and always passes.
             */
            public int getValue() {
                return params.optInt(counter, -1);
            }

            /**
             * Absent keys pass, so a request checks only the counters it names.
             */
            public boolean test() {
                int value = getValue();
                if (value == -1) return true;
                return value == count;
            }
        }

        /**
         * Halves the measured format count and rounds up before comparison, e.g. print 3 plus copy
         * 2 gives 5, and ceil(2.5) gives 3.
         */
        class FormatTest extends CounterTest {

            public FormatTest(String counter, int count) {
                super(counter, count);
                this.count = (int) Math.ceil(count / 2.0);
            }
        }

        CounterTest[] tests;

        /**
         * Fixed mapping from request keys to counter array indices: pages 0 to 4 for print and
         * copy, and format sums taken from print plus copy at the index shown. formatA4 uses index
         * 1 and formatA3 uses index 0.
         */
        private CounterTest[] initTests() {
            return new CounterTest[]{
                    new CounterTest("printMono", current.print.pages[0]),
                    new CounterTest("printColor", current.print.pages[1]),
                    new CounterTest("printC1", current.print.pages[2]),
                    new CounterTest("printC2", current.print.pages[3]),
                    new CounterTest("printC3", current.print.pages[4]),

                    new CounterTest("copyMono", current.copy.pages[0]),
                    new CounterTest("copyColor", current.copy.pages[1]),
                    new CounterTest("copyC1", current.copy.pages[2]),
                    new CounterTest("copyC2", current.copy.pages[3]),
                    new CounterTest("copyC3", current.copy.pages[4]),

                    new CounterTest("scan", current.scan),

                    new FormatTest("formatA4", current.print.formats[1] + current.copy.formats[1]),
                    new FormatTest("formatA3", current.print.formats[0] + current.copy.formats[0]),
                    new FormatTest("formatA5", current.print.formats[2] + current.copy.formats[2]),
                    new FormatTest("formatB4", current.print.formats[3] + current.copy.formats[3]),
                    new FormatTest("formatB5", current.print.formats[4] + current.copy.formats[4]),
                    new FormatTest("formatFolio", current.print.formats[5] + current.copy.formats[5]),
                    new FormatTest("formatLedger", current.print.formats[6] + current.copy.formats[6]),
                    new FormatTest("formatLegal", current.print.formats[7] + current.copy.formats[7]),
                    new FormatTest("formatLetter", current.print.formats[8] + current.copy.formats[8]),
                    new FormatTest("formatStatement", current.print.formats[9] + current.copy.formats[9])
            };
        }


        /**
         * Fails without a baseline. The tests must be built after sub has been applied to current,
         * and they are checked in array order, so only the first mismatching counter is reported.
         * The error shows the requested value as expected and the measured value as actual.
         */
        Response handle() {
            if (null == lastStoredCounters) return new ErrorResponse("No stored counters found");
            current = Accounting.getInstance().getGlobalCount();
            current.sub(lastStoredCounters);
            log.debug(("Tested counters: " + current));
            tests = initTests();
            for (int i = 0; i < tests.length; i++) {
                CounterTest test = tests[i];
                if (!test.test()) {
                    return new ErrorResponse("count '" + test.counter + "' does not match, expected: " + test.getValue() + " actual: " + test.count);
                }
            }

            return RESPONSE_OK;
        }
    }

    /**
     * Delegates to the implementation's waitForScreen for the screen named in params.
     */
    private class WaitForScreen extends Instruction {

        private String screen;

        public WaitForScreen(String name, int wait, int timeout, JSONObject params) throws InstructionError {
            super(name, wait, timeout, params);
        }

        /**
         * "screen" is required. Since parseParams runs in the constructor, before payload reads
         * wait, a missing or non-positive wait becomes a 3000 ms delay before handle.
         */
        void parseParams() throws InstructionError, JSONException {
            super.parseParams();
            screen = params.getString("screen");

            if (wait <= 0) wait = 3000;
        }

        Response handle() {
            return waitForScreen(screen) ? RESPONSE_OK : new ErrorResponse("Could not wait for screen");
        }
    }

    /**
     * Presses a top-menu button either by label or by id; both wire names map to this class, and
     * the choice depends only on which param is present.
     */
    private class PressTopMenuButton extends Instruction {

        private String id;
        private String label;

        public PressTopMenuButton(String name, int wait, int timeout, JSONObject params) throws InstructionError {
            super(name, wait, timeout, params);
        }

        void parseParams() throws InstructionError, JSONException {
            super.parseParams();
            // pressTopMenuButtonByName names the button by its label
            label = params.optString("name", null);
            // optString with a null default returns null when "name" is absent, and only then is
            // "id" required.
            id = null == label ? params.getString("id") : null;
        }

        /**
         * Dispatches to the matching implementation hook and turns a false result into an error
         * reply.
         */
        Response handle() {
            if (!(null == label ? pressTopmenuButtonById(id) : pressTopmenuButtonByName(label))) return new ErrorResponse("Unable to press button");
            return RESPONSE_OK;
        }
    }

    /**
     * Calls a public no-argument PropManager method named in the request and compares its result
     * with the request value using equals. The JSON value's type must therefore match the boxed
     * return type.
     */
    private class CheckProperty extends Instruction {

        String method;
        Object value;

        public CheckProperty(String name, int wait, int timeout, JSONObject params) throws InstructionError {
            super(name, wait, timeout, params);
        }

        /**
         * Both "method" and "value" are required; value keeps whatever type the JSON parser
         * produced.
         */
        void parseParams() throws InstructionError, JSONException {
            super.parseParams();
            method = params.getString("method");
            value = params.get("value");
        }

        Response handle() {
            try {
                Method method = (propManagerClass == null ? propManagerClass = classForName("cz.obranix.embedded.core.PropManager") : propManagerClass).getMethod(this.method);
                Object obj = method.invoke(PropManager.getInstance());
                return obj.equals(value) ? RESPONSE_OK :
                        new ErrorResponse(("Property " + this.method + " value '" + obj.toString() + "' does not equal '" + value + "'"));
            } catch (NoSuchMethodException e) {
                return new ErrorResponse("Property not found");
            } catch (IllegalAccessException e) {
                return new ErrorResponse("Error accessing property");
            } catch (InvocationTargetException e) {
                return new ErrorResponse("Error invoking method");
            }
        }
    }

    /**
     * Reads a boolean setting from the GUI session by calling a public no-argument method whose
     * name starts with "is", then compares it with the requested boolean.
     */
    private class CheckSessionSetting extends SessionInstruction {

        private String methodName;
        private boolean valBool;

        public CheckSessionSetting(String name, int wait, int timeout, JSONObject params) throws InstructionError {
            super(name, wait, timeout, params);
        }

        void parseParams() throws InstructionError, JSONException {
            super.parseParams();
            methodName = params.getString("method");
            valBool = params.getBoolean("value");
        }

        /**
         * The "is" prefix check limits calls to predicate-style getters. The method is resolved on
         * the session's runtime class, and a non-Boolean result is reported as an error rather
         * than compared.
         */
        protected Response handleWithSession(Session session) throws Exception {

            if (!methodName.startsWith("is")) return new ErrorResponse("Method has to start with is");

            try {
                Method method = session.getClass().getMethod(methodName);
                Object obj = method.invoke(session);
                if (obj instanceof Boolean) {
                    Boolean bool = (Boolean) obj;
                    if (bool.booleanValue() == valBool) return RESPONSE_OK;
                    else return new ErrorResponse(("Session setting " + methodName + " " + bool.booleanValue() + " does not match parameter " + valBool));
                } else return new ErrorResponse("Session value is not boolean");

            } catch (NoSuchMethodException e) {
                return new ErrorResponse("Method not found");
            } catch (InvocationTargetException e) {
                return new ErrorResponse("Method could not be executed");
            } catch (IllegalAccessException e) {
                return new ErrorResponse("Method could not be executed");
            }
        }
    }

    /**
     * Replies with the stored properties serialized as a JSON string in the data field.
     */
    private class GetProperties extends Instruction {

        public GetProperties(String name, int wait, int timeout, JSONObject params) throws InstructionError {
            super(name, wait, timeout, params);
        }

        Response handle() {
            try {
                return new Response(Response.RESULT_OK, PropManager.getInstance().getStoredProperties().toJson().toString());
            } catch (JSONException e) {
                Logger.error(("JSONException: " + e.getMessage()));
            }

            // Reached only after a JSONException, and payload converts the null into a "Bad
            // instruction" error.
            return null;
        }
    }

    private class SetProperties extends Instruction {

        public SetProperties(String name, int wait, int timeout, JSONObject params) throws InstructionError {
            super(name, wait, timeout, params);
        }

        /**
         * Only checks that params contain an integer "version"; the call fails with JSONException
         * when it is missing, and the value is not kept.
         */
        void parseParams() throws InstructionError, JSONException {
            super.parseParams();
            params.getInt("version");
        }

        /**
         * Builds new properties from params on top of the stored ones, stores them and then
         * reloads, in that order, so the reload sees the new values.
         */
        Response handle() {
            try {
                Properties prop = Device.getInstance().propertiesFromJson(params, PropManager.getInstance().getStoredProperties());
                PropManager.getInstance().setProperties(prop);
                PropManager.getInstance().reloadProperties();
            } catch (MyqException e) {
                Logger.error(("MyqException: " + e.getMessage()));
                return new ErrorResponse("Error setting properties");
            } catch (JSONException e) {
                Logger.error(("JSONException: " + e.getMessage()));
                return new ErrorResponse("Error setting properties");
            }

            return RESPONSE_OK;
        }
    }

    private class Reset extends Instruction {

        public Reset(String name, int wait, int timeout, JSONObject params) throws InstructionError {
            super(name, wait, timeout, params);
        }

        /**
         * Calls restart on the terminal first; the OK reply is produced only after restart
         * returns.
         */
        Response handle() {

            Terminal.getInstance().restart();
            return RESPONSE_OK;
        }
    }

    private class EraseLocalJobs extends Instruction {

        public EraseLocalJobs(String name, int wait, int timeout, JSONObject params) throws InstructionError {
            super(name, wait, timeout, params);
        }

        /**
         * Deletes all locally spooled jobs; an IOException is logged and an interruption is not,
         * but both give the same error reply.
         */
        Response handle() {
            try {
                LocalJobManager.getInstance().deleteAlljobs();
                return RESPONSE_OK;
            } catch (IOException e) {
                log.error("Error removing local jobs.", e);
            } catch (InterruptedException e) {
            }

            return new ErrorResponse("Error removing local jobs.");
        }

    }

    private class EraseLocalUser extends Instruction {

        public EraseLocalUser(String name, int wait, int timeout, JSONObject params) throws InstructionError {
            super(name, wait, timeout, params);
        }

        /**
         * Looks up the user named in params, empty when the key is absent, and removes that user's
         * stored data, passing null as the second argument; it always replies OK.
         */
        Response handle() {
            User user = LoginManager.getInstance().getUser(params.optString("name"));
            LoginManager.getInstance().removeStoredData(user, null);
            return RESPONSE_OK;
        }
    }

    /**
     * Selects a job list of the GUI session and prints its first count jobs.
     */
    private class PrintJobs extends SessionInstruction {
        private int listId;
        private int count;

        public PrintJobs(String name, int wait, int timeout, JSONObject params) throws InstructionError {
            super(name, wait, timeout, params);
        }

        /**
         * Both "listId" and "count" are required integers.
         */
        void parseParams() throws InstructionError, JSONException {
            super.parseParams();
            listId = params.getInt("listId");
            count = params.getInt("count");
        }

        /**
         * Takes the first count entries in list order and casts them to PrintJob. A count larger
         * than the list throws IndexOutOfBoundsException, which SessionInstruction turns into an
         * error reply. A count of 0 prints an empty uid list.
         */
        protected Response handleWithSession(Session session) throws Exception {

            session.jobs.selectView(listId, true);
            List jobs = session.jobs.getJobs(new ArrayList(), new ArrayList());

            List uids = new ArrayList();
            for (int i = 0; i < count; i++) {
                PrintJob job = (PrintJob) jobs.get(i);
                uids.add(job.getUid());
            }

            session.jobs.print(uids, false);

            return RESPONSE_OK;
        }
    }

    private class WaitForServerState extends Instruction {
        public WaitForServerState(String name, int wait, int timeout, JSONObject params) throws InstructionError {
            super(name, wait, timeout, params);
        }

        /**
         * Runs under Terminal.appLock. "offline" defaults to false, meaning the driver expects a
         * connected server. If the current link state already matches, it replies OK at once;
         * otherwise it blocks in waitServerConnected and replies according to its result.
         */
        Response handle() {
            synchronized (Terminal.appLock) {
                boolean checkOffline = params.optBoolean("offline");
                ServerLink serverLink = ServerLink.getInstance();
                boolean offline = !serverLink.isConnected();

                if (offline == checkOffline) return RESPONSE_OK;

                try {
                    boolean serverConnected = serverLink.waitServerConnected();
                    return serverConnected ? RESPONSE_OK : new ErrorResponse("Server connection error");
                } catch (InterruptedException e) {
                    return new ErrorResponse("Error waiting for server to connect");
                }
            }
        }
    }

    /**
     * Checks how many jobs a given list of the GUI session holds after selecting it.
     */
    private class CheckLoadedJobs extends SessionInstruction {

        private int count;
        private int listId;

        public CheckLoadedJobs(String name, int wait, int timeout, JSONObject params) throws InstructionError {
            super(name, wait, timeout, params);
        }

        void parseParams() throws InstructionError, JSONException {
            super.parseParams();
            count = params.getInt("count");
            listId = params.getInt("listId");
        }

        /**
         * Selects the view first so getJobs returns that list, then compares its size with the
         * requested count.
         */
        protected Response handleWithSession(Session session) throws Exception {
            session.jobs.selectView(listId, true);
            List jobs = session.jobs.getJobs(new ArrayList(), new ArrayList());
            return jobs.size() == count ? RESPONSE_OK :
                    new ErrorResponse(("Count " + count + " is not equal to loaded jobs count: " + jobs.size()));
        }
    }

    /**
     * Feeds the card string from params to the card reader as a card read; "card" is required, and
     * the reply does not wait for the outcome.
     */
    private class IdCard extends Instruction {

        private String card;

        public IdCard(String name, int wait, int timeout, JSONObject params) throws InstructionError {
            super(name, wait, timeout, params);
        }

        void parseParams() throws InstructionError, JSONException {
            super.parseParams();
            card = params.getString("card");
        }

        Response handle() {
            IdcReader.getInstance().process(card);
            return RESPONSE_OK;
        }
    }

    private class WakeUp extends Instruction {
        public WakeUp(String name, int wait, int timeout, JSONObject params) throws InstructionError {
            super(name, wait, timeout, params);
        }

        /**
         * Wakes the device and replies OK without checking the result.
         */
        Response handle() {
            Device.getInstance().wakeUp();
            return RESPONSE_OK;
        }
    }

    /**
     * Disables the terminal and can optionally persist that choice in the stored properties.
     */
    private class Disable extends Instruction {

        boolean persist;

        public Disable(String name, int wait, int timeout, JSONObject params) throws InstructionError {
            super(name, wait, timeout, params);
        }

        /**
         * "persist" is optional and defaults to false.
         */
        void parseParams() throws InstructionError, JSONException {
            super.parseParams();
            persist = params.optBoolean("persist", false);
        }

        Response handle() {

            // The read-modify-write of the stored properties happens under
            // PropManager.propStoreLock, so other holders of that lock cannot interleave between
            // reading and storing. It sets bit 0 of configFlags.
            if (persist) {
                synchronized (PropManager.propStoreLock) {
                    Properties prop = PropManager.getInstance().getStoredProperties();
                    prop.configFlags |= 1;
                    PropManager.getInstance().setProperties(prop);
                }
            }

            Terminal.getInstance().disable();
            return RESPONSE_OK;
        }
    }

    /**
     * Succeeds when MfpState reports printing within this instruction's timeout.
     */
    private class WaitForPrinterBusy extends WaitForSubsystem {

        public WaitForPrinterBusy(String name, int wait, int timeout, JSONObject params) throws InstructionError {
            super(name, wait, timeout, params);
        }

        /**
         * The anonymous condition reads the enclosing instruction's timeout when test runs, so it
         * uses the value taken from the request.
         */
        SubsystemCondition getCondition() {
            return new SubsystemCondition() {
                public boolean test() throws InterruptedException {
                    return MfpState.getInstance().waitForPrinting(timeout);
                }
            };
        }
    }

    /**
     * Waits for the printer side to become idle, passing the flag pair that differs from the
     * scanner variant.
     */
    private class WaitForPrinterIdle extends WaitForSubsystem {

        public WaitForPrinterIdle(String name, int wait, int timeout, JSONObject params) throws InstructionError {
            super(name, wait, timeout, params);
        }

        SubsystemCondition getCondition() {
            return new SubsystemCondition() {
                public boolean test() throws InterruptedException {
                    return MfpState.getInstance().waitIdle(true, false, timeout);
                }
            };
        }
    }

    /**
     * Succeeds when MfpState reports scanning within the timeout.
     */
    private class WaitForScannerBusy extends WaitForSubsystem {

        public WaitForScannerBusy(String name, int wait, int timeout, JSONObject params) throws InstructionError {
            super(name, wait, timeout, params);
        }

        SubsystemCondition getCondition() {
            return new SubsystemCondition() {
                public boolean test() throws InterruptedException {
                    return MfpState.getInstance().waitForScanning(timeout);
                }
            };
        }
    }

    /**
     * Same idle wait as the printer variant, with the two flags swapped.
     */
    private class WaitForScannerIdle extends WaitForSubsystem {

        public WaitForScannerIdle(String name, int wait, int timeout, JSONObject params) throws InstructionError {
            super(name, wait, timeout, params);
        }

        SubsystemCondition getCondition() {
            return new SubsystemCondition() {
                public boolean test() throws InterruptedException {
                    return MfpState.getInstance().waitIdle(false, true, timeout);
                }
            };
        }
    }

    // *************************************
    // ************** Implementation side
    // *************************************

    protected abstract boolean waitForScreen(String screen);

    /**
     * Implementation hook; returning false makes the instruction reply "Unable to press button".
     */
    protected abstract boolean pressTopmenuButtonById(String id);

    /**
     * Same contract as the id variant, with the button identified by its visible label.
     */
    protected abstract boolean pressTopmenuButtonByName(String name);

    // *************************************
    // ************** Helpers
    // *************************************

    static Class testFrameworkClass;

    /**
     * These cached Class objects supply the reflective constructor signature and the PropManager
     * lookup, and are filled lazily on first use.
     */
    static Class stringClass;

    static Class jsonObjectClass;

    static Class propManagerClass;

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError that keeps the original
     * as its cause, so the call can be used inside expressions and the static initializer. There,
     * the error fails class initialization.
     */
    static Class classForName(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException cnfe) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(cnfe);
        }
    }
}
