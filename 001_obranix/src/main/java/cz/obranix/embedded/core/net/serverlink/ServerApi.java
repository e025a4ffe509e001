/*
 * Wraps the terminal's server commands in one replaceable module object. Most public calls first
 * pass isAllowed, which checks the server link and the GUI login state, then send a named command
 * through HttpLink (or a REST path through HttpLinkV2) and turn the JSON reply into a value, a
 * Language.Msg, or an aborted login. Login runs on its own thread in GuiSessionStarter, which
 * picks external, HTTP or UDP login, may move once to another clustered server, and hands the
 * received session info to SessionManager. Two volatile one-shot slots, sessionDialog and
 * sessionInfo, carry a login reply to the next getSessionDialog or getSessionInfo call, which
 * empties the slot on read. Terminal.appLock guards these slots and the GUI state changes.
 */
package cz.obranix.embedded.core.net.serverlink;

import cz.obranix.embedded.core.Language;
import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Module;
import cz.obranix.embedded.core.PropManager;
import cz.obranix.embedded.core.Properties;
import cz.obranix.embedded.core.Terminal;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.device.Authentication;
import cz.obranix.embedded.core.event.Event;
import cz.obranix.embedded.core.gui.GuiManager;
import cz.obranix.embedded.core.gui.GuiState;
import cz.obranix.embedded.core.gui.GuiSwitchReason;
import cz.obranix.embedded.core.gui.GuiTarget;
import cz.obranix.embedded.core.gui.dialog.Dialog;
import cz.obranix.embedded.core.net.DataStreamWriter;
import cz.obranix.embedded.core.session.LoginManager;
import cz.obranix.embedded.core.session.PaymentProvider;
import cz.obranix.embedded.core.session.ProjectList;
import cz.obranix.embedded.core.session.ScanProfile;
import cz.obranix.embedded.core.session.Session;
import cz.obranix.embedded.core.session.SessionManager;
import cz.obranix.embedded.core.session.SessionObserver;

import java.net.InetAddress;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * High-level API class for accessing server methods.
 * Stores some of the incoming objects and may return them later when requested.
 * Throws exceptions for some problem cases.
 */
public class ServerApi implements Module {

    // ServerApi states:

    // return states
    
    /**
     * successfully executed
     */
    private static final int RESULT_SUCCESS = 0;
    
    /**
     * not printed, credit or quota too low
     */
    private static final int RESULT_NOT_PRINTED_RESOURCES_LOW = 1;
    
    
    // other constants
    
    private static final int LIST_ITEMS_COUNT = 50;
    
    // member variables

    private volatile JSONObject sessionDialog;
    
    /**
     * Together with sessionDialog, this is a one-shot handoff slot: the login thread or
     * submitSessionDialog fills it, and the next read through the matching getStored method
     * returns it and sets it back to null, so each stored reply is used once. restart and every
     * new startGuiSession clear both slots so a reply from an earlier login never leaks into a
     * later one.
     */
    private volatile JSONObject sessionInfo;
    
    /*
     *  Module follows
     */
 
    protected static ServerApi instance;

    public static ServerApi getInstance() {
        return instance;
    }

    /**
     * Swaps the active module: the previous instance is unplugged before the new one is stored and
     * plugged, so at most one instance holds its registrations at a time. Passing null fails on
     * the plug call.
     */
    public static void setInstance(ServerApi impl) {
        if (null != instance)
            instance.unplug();
        instance = impl;
        instance.plug();
    }
    
    public void setInstance(Module inst) {
        // The cast throws ClassCastException when the module given is not a ServerApi, so the
        // generic Module entry point only accepts this type or a subclass.
        setInstance((ServerApi) inst);
    }
    
    /** 
     * Plug the Module into the active system
     * e.g., register callbacks etc.
     */ 
    public void plug() {
    }
    
    /** 
     * Unplug the Module from the active system
     * e.g., remove callbacks etc.
     */    
    public void unplug() {
    }
    
    /** 
     * Initialize the Module and set it to the ready to run state
     * e.g., create needed objects etc.
     */    
    public void start() {
    }
    
    /** 
     * Disable the Module and clean up
     */     
    public void stop() {
    }
    
    public void suspend() {
    }
    public void resume() {
    }
    
    public void reconfigure(Properties last, Properties current) {
    }
    
    /**
     * Restarting drops any reply still waiting in the handoff slots; the other lifecycle methods
     * keep no state to reset.
     */
    public void restart() {
        sessionDialog = null;
        sessionInfo = null;
    }
    
    /*
     *  End of the Module section
     */
    
    /**
     * The server state change callback.
     * <p>Detects incoming external login and starts the GUI session.</p>
     * 
     * @param state new state
     * @param reason change details
     * @return true if the waiting threads were notified
     */
    public boolean serverStateChangedCallback(int state, int reason) {
        // The whole check runs under appLock because it reads the GUI state, may start a session
        // thread and wakes threads that wait on the same lock.
        synchronized (Terminal.appLock) {
            // Server state 65 or any logged-in server state means the server holds a user while
            // the GUI may not; when the GUI is still idle, that login came from outside, so a
            // session starter of type 7 is launched and event 1 asks the GUI to refresh.
            if (65 == state || GuiState.isUserLoggedIn(state)) {             
                if (GuiState.is(GuiState.IDLE)) {                
                    Logger.info("External login detected, starting new GUI session.");
                    startExtGuiSession();
                    Event.getInstance().invoke(1);
                }
                // While the GUI has not reached a logged-in state, a thread may be waiting for
                // this change (the wait loop in udpStartSession), so all waiters on appLock are
                // woken and true is returned; once the GUI is logged in, no one is waiting and
                // false is returned.
                if (!GuiState.isUserLoggedIn()) {
                    Terminal.appLock.notifyAll();
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Normalizes a session or user info reply in place. A missing timestamp gets the current time
     * in milliseconds, and a loginName2 value replaces loginName as a string and is removed. A
     * null object is left alone.
     */
    private void transformSessionInfo(JSONObject info)
            throws JSONException {
        if (null == info)
            return;
        if (!info.has("timestamp"))
            info.put("timestamp", System.currentTimeMillis());
        Object loginName = info.opt("loginName2");
        if (null != loginName) {
            info.put("loginName", loginName.toString());
            info.remove("loginName2");
        }
    }

    /**
     * Storing null is allowed and simply empties the slot; the debug line is only written for a
     * real object.
     */
    private void storeSessionInfo(JSONObject sessionInfo) {
        synchronized (Terminal.appLock) {
            if (null != sessionInfo && Logger.isDebug())
                Logger.debug("Storing a session info object for use with a subsequent request.");
            this.sessionInfo = sessionInfo;
        }
    }
        
    /**
     * Reads and empties the slot in one step under appLock, so two callers cannot both receive the
     * same stored session info.
     */
    private JSONObject getStoredSessionInfo() {
        synchronized (Terminal.appLock) {
            if (null == sessionInfo)
                return null;
            if (Logger.isDebug())
                Logger.debug("Using the stored session info object.");
            JSONObject result = sessionInfo;
            sessionInfo = null;
            return result;
        }
    }
    
    private void storeSessionDialog(JSONObject sessionDialog) {
        synchronized (Terminal.appLock) {
            if (null != sessionDialog && Logger.isDebug())
                Logger.debug("Storing a session dialog object for use with a subsequent request.");
            this.sessionDialog = sessionDialog;
        }
    }
    
    /**
     * Same read-once rule as getStoredSessionInfo, for the dialog that startSession stored on a
     * result code 10.
     */
    private JSONObject getStoredSessionDialog() {
        synchronized (Terminal.appLock) {
            if (null == sessionDialog)
                return null;
            if (Logger.isDebug())
                Logger.debug("Using the stored session dialog object.");
            JSONObject result = sessionDialog;
            sessionDialog = null;
            return result;
        }
    }
    
    /**
     * The shorter overloads fill unused checks with -1, which every test in the full isAllowed
     * skips.
     */
    private boolean isAllowed(String cmd) {
        return isAllowed(cmd, -1, -1, -1, -1);
    }
    
    private boolean isAllowed(String cmd, int reqUser) {
        return isAllowed(cmd, reqUser, -1, -1, -1);
    }
    
    private boolean isAllowed(String cmd, int reqUser, int reqState1) {
        return isAllowed(cmd, reqUser, reqState1, -1, -1);
    }
    
    /**
     * Gate before each server command. reqUser -1 skips the login check, 0 demands no logged-in
     * user, 1 demands a logged-in user, 2 demands an active user session. When reqState1 or
     * reqState2 is positive the GUI must be in one of them; a positive prohState rejects the
     * command in that state. For example setJobSelectionState passes (1, -1, -1, 80): a logged-in
     * user outside state 80 is allowed. Each refusal is logged at debug level only, and a pass is
     * logged at info.
     */
    private boolean isAllowed(String cmd, int reqUser, int reqState1, int reqState2, int prohState) {    
        // The link check comes first, so an offline server refuses every command before any GUI
        // state is read.
        if (!ServerLink.getInstance().isConnected()) {
            if (Logger.isDebug())
                Logger.debug("Server link command " + cmd + " ignored: server offline.", null, 2);
            return false;
        }
        if (2 == reqUser && !GuiState.isUserSession()) {
            if (Logger.isDebug())
                Logger.debug("Server link command " + cmd + " ignored: user session not active.", null, 2);
            return false;
        }
        if (1 == reqUser && !GuiState.isUserLoggedIn()) {
            if (Logger.isDebug())
                Logger.debug("Server link command " + cmd + " ignored: " + "user not logged in.", null, 2);
            return false;
        }
        if (0 == reqUser && GuiState.isUserLoggedIn()) {
            if (Logger.isDebug())
                Logger.debug("Server link command " + cmd + " ignored: " + "user logged in.", null, 2);
            return false;
        }
        // Both required states are compared against the current GUI state; the command passes when
        // GuiState.is accepts either value.
        if ((0 < reqState1 || 0 < reqState2) 
                && !GuiState.is(reqState1) && !GuiState.is(reqState2)) {
            if (Logger.isDebug())
                Logger.debug("Server link command " + cmd + " ignored: wrong state.", null, 2);
            return false;
        }
        if (0 < prohState && GuiState.is(prohState)) {
            if (Logger.isDebug())
                Logger.debug("Server link command " + cmd + " ignored: wrong state.", null, 2);
            return false;
        }
        Logger.info("Initiating server link command " + cmd + ".", null, 2);
        return true;
    }
    
    /**
     * Maps a print reply to a user message. A null reply or a missing result counts as success and
     * yields null. Code 1 yields a level 3 message that names low credit when the session's credit
     * is enabled and low quota otherwise. Any other code, or code 1 with no GUI session left, also
     * yields null, so the caller shows nothing.
     */
    private Language.Msg getPrintResultMsg(JSONObject res) {
        int code = (null == res) ? RESULT_SUCCESS : res.optInt("result", RESULT_SUCCESS);
        if (RESULT_SUCCESS == code)
            return null;
        Language.Msg result = null;
        if (RESULT_NOT_PRINTED_RESOURCES_LOW == code) {            
            // the session can be null when it expired during the command
            Session session = SessionManager.getInstance().getGui();
            if (null != session) {
                result = new Language.Msg();
                result.text = session.getCredit().isEnabled() ? 
                    Language.MSG_LOW_CREDIT : Language.MSG_LOW_QUOTA;
                result.level = 3;
            }
        }              
        return result;
    }
    
    public Language.Msg printAll() 
            throws Exception {
        // Needs a logged-in user and GUI state 80; a refused command returns null, which callers
        // read the same as success.
        if (!isAllowed("printAll", 1, 80))
                return null;
        JSONObject param = null;
        synchronized (Terminal.appLock) {
            Session session = SessionManager.getInstance().getGui();
            if (null == session)  {
                return null;
            }
            // The selected project ID is only sent when the session uses projects; otherwise the
            // command goes out with a null parameter.
            if (session.isProjectEnabled()) {
                param = new JSONObject();
                param.put("project", ProjectList.getSelectedId());
            }
        }
        JSONObject resp = HttpLink.getInstance().invokeReceive("printAll", param);
        return getPrintResultMsg(resp); 
    }

    /**
     * A refused command returns an object holding an empty array under listName instead of null,
     * so callers can read the list without a null check. A missing server reply, by contrast,
     * aborts the login with code 121 and returns null.
     */
    public JSONObject getJobList(String listName)
            throws Exception {
        if (!isAllowed("getJobList", 1, 80))
            return new JSONObject().put(listName, new JSONArray());
        JSONObject resp = HttpLink.getInstance().invokeReceive("getJobList", new JSONArray().put(listName));
        if (null == resp) {
            Logger.error("Server returned no response to the getJobList request.");
            
            GuiState.abortLogin(121);
            return null;
        }
        return resp;
    }
     
    @SuppressWarnings("deprecation")
    public Language.Msg performPrintJobTasks(JSONObject taskList)
            throws Exception {
        if (!isAllowed("performJobTasks", 1, 80))
            return null;
        // The version key is read and then removed from the caller's task list, so the object sent
        // holds only the tasks. Version 1 or a missing version gives the command name
        // performJobTasks; version 2 gives performJobTasks2.
        int version = taskList.optInt("version", 1);
        taskList.remove("version");
        // no version suffix in the command name for version 1
        String ver = (1 == version) ? "" : Integer.toString(version);
        JSONObject result = HttpLink.getInstance().invokeReceive(new StringBuffer("performJobTasks").append(ver).toString(), taskList);
        return getPrintResultMsg(result);
    }
    
    /**
     * Starts a copy or scan job. With offline login active and a user logged in, the GUI is only
     * moved to the copy state and no server call is made. Otherwise the GUI is set to PENDING
     * under appLock before the request is sent outside the lock. On a non-zero result the GUI
     * returns to job selection if it is still pending, and the server's error text, sanitized,
     * becomes a level 3 message.
     */
    public Language.Msg setPrintCopyState(boolean copy)
            throws Exception {
        JSONObject param;
        ScanProfile profile = null;
        String cmd;
        synchronized (Terminal.appLock) {
            // offline login
            if (PropManager.getInstance().isOfflineLoginActive() && GuiState.isUserLoggedIn()) {
                GuiState.setIfValid(GuiState.PRINT_COPY);
                return null;
            }
            // Allowed for a logged-in user in GUI state 80 or 75; note this check sits inside the
            // appLock block, unlike most commands.
            if (!isAllowed("copy/scan", 1, 80, 75, -1))
                return null; 
            Session session = SessionManager.getInstance().getGui();
            // A scan request is built only when copy is false, the server supports scan profiles
            // and the session has a profile selected; every other case, including copy=false
            // without a profile, sends a plain copy command.
            if (!copy && 
                    ServerLink.getInstance().srvScanProfiles() && session.isScanProfileSelected()) {
                cmd = ServerLink.getInstance().srvScanV2() ? 
                        "scan2" : "scan";
                param = new JSONObject();
                // populate the JSON
                profile = session.getActiveScanProfile();
                // An invalid profile still sends the scan command, only without the scanProfile
                // object.
                if (profile.isValid()) {
                    JSONObject prof = new JSONObject();
                    param.put("scanProfile", prof);
                    prof.put("id", profile.getId());
                    prof.put("userId", session.getUserId());
                    prof.put("privates", profile.getPrivateFieldsId());
                    prof.put("format", profile.getSettingField(102).getValue());
                    // In org.json, putting a null value removes the key, so when the format field
                    // has no value this check is false and the placeholder text is written
                    // instead.
                    if (!prof.has("format"))
                        prof.put("format", "not set");
                    JSONObject values = new JSONObject();
                    prof.put("fields", values);
                    profile.writeValues(values);
                }  
                if (session.isProjectEnabled()) {
                    param.put("projectTasks", ProjectList.getSelectedAsTaskList());
                }
                param.put("lang", session.getLang());
            }
            else {
                cmd = "copy";
                param = session.isProjectEnabled() ?
                    ProjectList.getSelectedAsTaskList() : null;
            }
            // PENDING is set before the request leaves so the GUI shows the wait; the error path
            // below only undoes it if nothing else has changed the state meanwhile.
            GuiState.set(GuiState.PENDING);
        }
        JSONObject result = HttpLink.getInstance().invokeReceive(cmd, param); 
        int code = RESULT_SUCCESS;
        if (null != result)
            code = result.optInt("result", RESULT_SUCCESS);       
        // The profile's cleanUp runs only after a successful scan, so a failed submit keeps the
        // filled-in values for another attempt.
        if (RESULT_SUCCESS == code) {
            if (null != profile)
                profile.cleanUp();
            return null;
        }
        synchronized (Terminal.appLock) {
            if (GuiState.is(GuiState.PENDING)) {
                GuiState.set(GuiState.JOB_SELECTION);
            } 
            // getting the error msg
            String s = result.optString("data");
            Logger.error(new StringBuffer("Error submitting the scan profile data: '").append(s).append("'.").toString());
            s = GuiManager.getInstance().sanitize(s);
            if (Utils.isNullOrEmpty(s))
                s = Language.MSG_PAGE_LOAD_ERROR;
            Language.Msg msg = new Language.Msg(s, 3);
            return msg;
        }
    }

    /**
     * With offline login active, only the GUI state changes. Otherwise, under appLock, the GUI
     * target is set to 2000 and the state to PENDING before the jobSelection command is sent
     * without waiting for a reply.
     */
    public void setJobSelectionState()
            throws Exception {    
        synchronized (Terminal.appLock) {
            // offline login
            if (PropManager.getInstance().isOfflineLoginActive() && GuiState.isUserLoggedIn()) {
                GuiState.setIfValid(GuiState.JOB_SELECTION);
                return;
            }
            // prohState 80 rejects the command while the GUI is already in state 80.
            if (!isAllowed("jobSelection", 1, -1, -1, 80))
                return;
            GuiTarget.set(2000);
            GuiState.setIfValid(GuiState.PENDING);
        }
        
        HttpLink.getInstance().invoke("jobSelection");
    }

    /**
     * get the dialog to be displayed before the session starts
     * 
     
     */
    
    public JSONObject getSessionDialog()
			throws Exception {
        // Only valid before login (no logged-in user) and in GUI state 65, the state
        // processSessionDialog enters. A dialog left by the login thread is returned without a
        // server call; otherwise the server is asked. A missing reply aborts the login with 121,
        // and a non-zero result aborts it with the reason ServerApiResult maps from that code.
        if (!isAllowed("getSessionDialog", 0, 65, -1, -1))
            return null;
        JSONObject result = getStoredSessionDialog();
        if (null != result)
            return result;
        JSONObject resp = HttpLink.getInstance().invokeReceive("getSessionDialog");
        if (null == resp) {
            Logger.error("Server returned no response to the getSessionDialog request.");
            GuiState.abortLogin(121);
            return null;
        }
        int code = resp.optInt("result");
        if (RESULT_SUCCESS != code) {
            Logger.error(new StringBuffer("Server refused the getSessionDialog request, error code ").append(code).append(".").toString());
            int guiSwitchReason = ServerApiResult.toGuiSwitchReason(code);
            GuiState.abortLogin(guiSwitchReason);
            return null;
        }
        // getJSONObject throws JSONException when a successful reply has no data object.
        return resp.getJSONObject("data");
    }
    
    /**
     * submit the dialog to the server
     *
     
     * @param dialog to be submitted back to the server
     * @return new dialog/session data
     * @throws JSONException
     * for protocol errors
     */
    public JSONObject submitSessionDialog(Dialog dialog) 
            throws Exception {
        // The dialog's ID, result and written values form the request. Result 10 returns the next
        // dialog from data. Result 0 means the server entered the user session, and any other code
        // aborts the login with the mapped reason. The dialog is cleaned up only after a 0 or 10
        // reply.
        if (!isAllowed("submitSessionDialog", 0, 65, -1, -1))
            return null;
        JSONObject param = new JSONObject();
        param.put("id", dialog.getId());
        param.put("result", dialog.getResult());
        JSONObject values = new JSONObject();
        dialog.writeValues(values);
        param.put("values", values);       
        JSONObject resp = HttpLink.getInstance().invokeReceive("submitSessionDialog", param);
        if (null == resp) {
            Logger.error("Server returned no response to the submitSessionDialog request.");
            GuiState.abortLogin(121);
            return null;
        }    
        int code = resp.optInt("result");
        if (RESULT_SUCCESS != code && 10 != code) {
            Logger.error(new StringBuffer("Server refused the submitSessionDialog request, error code ").append(code).append(".").toString());
            int guiSwitchReason = ServerApiResult.toGuiSwitchReason(code);
            GuiState.abortLogin(guiSwitchReason);
            return null;
        }
        dialog.cleanUp();
        if (10 == code) {
            Logger.finer("Server returned a subsequent dialog in response to the submitSessionDialog request.");
            return resp.getJSONObject("data");
        }
        Logger.finer("Server entered user session in response to the submitSessionDialog request.");
        // The session info is stored rather than returned: the login thread is blocked in
        // processSessionDialog, and once the GUI leaves the dialog state that thread calls
        // getSessionInfo, which picks up this stored object instead of asking the server again.
        synchronized (Terminal.appLock) {
            JSONObject info = resp.optJSONObject("data");
            // Calling the state callback with 80 wakes waiting threads while the GUI is not yet
            // logged in, and setting AUTHENTICATING moves the GUI out of the dialog state so the
            // waiting login thread resumes.
            transformSessionInfo(info);
            storeSessionInfo(info);
            // -> session starter
            serverStateChangedCallback(80, 0);
            // -> authentication
            GuiState.setIfValid(GuiState.AUTHENTICATING);
        }
        return null;
    }
    
    /**
     * get the dialog to be displayed when user profile accessed
     * 
     
     * @param userId user ID
     * @return the dialog
     * @throws Exception
     */  
    public JSONObject getUserProfileDialog(int userId)
            throws Exception {
        // Both a missing reply and a non-zero result only log and return null; unlike the
        // login-time dialog calls, the session is not aborted here.
        if (!isAllowed("getUserProfileDialog", 1, 80, -1, -1))
            return null;
        JSONObject param = new JSONObject();
        param.put("userId", userId);
        JSONObject resp = HttpLink.getInstance().invokeReceive("getUserProfileDialog", param);
        if (null == resp) {
            Logger.error("Server returned no response to the getUserProfileDialog request.");
            return null;
        }
        int code = resp.optInt("result");
        if (RESULT_SUCCESS != code) {
            Logger.error(new StringBuffer("Server refused the getUserProfileDialog request, error code ").append(code).append(".").toString());
            return null;
        }
        return resp.getJSONObject("data");
    }
    
    /**
     * submit the user profile dialog data to this user profile
     * 
     
     * @param userId user ID
     * @param dialog dialog data
     * @return null on success, message on error 
     * @throws Exception
     */
    public Language.Msg submitUserProfileDialog(int userId, Dialog dialog)
            throws Exception {
        // cleanUp runs right after the values are written, before the server replies, so the
        // dialog is cleared even if the submit fails.
        if (!isAllowed("submitUserProfileDialog", 1, 80, -1, -1))
            return null;
        JSONObject param = new JSONObject();
        param.put("userId", userId);
        param.put("id", dialog.getId());
        param.put("result", dialog.getResult());
        JSONObject values = new JSONObject();
        dialog.writeValues(values);
        dialog.cleanUp();
        param.put("values", values);       
        JSONObject result = HttpLink.getInstance().invokeReceive("submitUserProfileDialog", param);
        // A missing reply is treated like success and returns null; only a reply with a non-zero
        // result produces a message, using the server's sanitized text or the generic
        // dialog-failure text when that is empty.
        if (null != result) {
            int code = result.optInt("result");
            if (RESULT_SUCCESS != code) {
                // getting the error msg
                String s = result.optString("data");
                Logger.error(new StringBuffer("Error submitting the user profile data: '").append(s).append("'.").toString());
                s = GuiManager.getInstance().sanitize(s);
                if (Utils.isNullOrEmpty(s))
                    s = Language.MSG_DIALOG_FAILED;
                return new Language.Msg(s, 3);
            }
        }            
        return null;
    }
    
    /**
     * Submit the offline log.
     *
     * @param dataStreamWriter writer for binary log data
     * @throws Exception in case of server down
     */
    public void submitOfflineLog(DataStreamWriter dataStreamWriter)
            throws Exception {
        // No isAllowed check is made here; the log is streamed through the writer as the
        // offlineLog part of the request.
        HttpLink.getInstance().invoke("submitOfflineLog", null, dataStreamWriter, "offlineLog");
    }
    
    /**
     * get the terminal configuration
     * 
     
     * @return the configuration
     * @throws Exception
     */
    public JSONObject getConfig()
            throws Exception { 
        // Skipped, returning null, when the server does not offer configuration over HTTP; no
        // login or link state is checked.
        if (!ServerLink.getInstance().srvHttpConfig())
            return null;
        JSONObject resp = HttpLink.getInstance().invokeReceive("getConfig");
        if (null == resp) {
            Logger.error("Server sent empty response to the getConfig request.");
            return null;
        }
        return resp.optJSONObject("data"); 
    }
    
    /**
     * add credit to a current user via payment provider
     * 
     
     * @param params payment information
     * @return payment response
     * @throws Exception
     */
    public PaymentProvider.PaymentResponse rechargeCredit(PaymentProvider.PaymentRequest params)
            throws Exception {
        // A refused command does not return null but a response built with code 3, amount 0.0 and
        // the offline message, so the payment screen can show why nothing happened.
        if (!isAllowed("rechargeCredit", 1))
            return new PaymentProvider.PaymentResponse(3, 0.0, Language.MSG_RESET_OFFLINE);
        JSONObject resp = HttpLink.getInstance().invokeReceive("rechargeCredit", params.toJson());        
        if (null == resp) {
            Logger.error("Server returned no response to the rechargeCredit request.");
            GuiState.abortLogin(121);
            return null;
        }
        
        return new PaymentProvider.PaymentResponse(resp);
    }
    
    /**
     * Posts to userSession/<sessionId>/debitCredit over HttpLinkV2. Session 12 debiting 1.5 posts
     * to userSession/12/debitCredit with body {"description":...,"amount":1.5}. The reply is
     * returned as JSON text; any exception is logged, aborts the login with code 140 and yields
     * null.
     */
    public String debitCredit(int sessionId, double amount, String description) {
        String postUrl = new StringBuffer("userSession/").append(sessionId).append("/debitCredit").toString();
        JSONObject body = new JSONObject();
        body.put("description", description);
        body.put("amount", amount);
        String result = null;
        JSONObject resp = null;
        try {
            resp = ((HttpLinkV2)HttpLinkV2.getInstance()).doPost(postUrl, body.toString());
            result = resp.toString();
        } catch (Exception e) {
            Logger.error(new StringBuffer("There was a problem during http connection: ").append(e.getMessage()).toString());
            GuiState.abortLogin(140);
        }
        return result;
    }
    
    /**
     * Opens a payment with amount 0 for the current GUI session's user by posting to
     * rechargeProvider/<providerId>/payments, and returns the id field of the reply. Any exception
     * during the post, including a reply without an integer id, is logged, aborts the login with
     * 140 and returns -1.
     */
    public int createPayment(String paymentProviderId) {

        JSONObject params = new JSONObject();
        params.put("amount", 0);

        JSONObject body = new JSONObject();
        body.put("params", params);        

        int userId = SessionManager.getInstance().getGui().getUserId();
        body.put("userId", userId);
        JSONObject resp = null;
        try {
            String postUrl = new StringBuffer("rechargeProvider/").append(paymentProviderId).append("/payments").toString();
            resp = ((HttpLinkV2)HttpLinkV2.getInstance()).doPost(postUrl, body.toString());
            return resp.getInt("id");
        } catch (Exception e) {
            Logger.error(new StringBuffer("There was a problem during http connection: ").append(e.getMessage()).toString());
            GuiState.abortLogin(140);
        }

        return -1;
    }
    
    /**
     * Sends the new amount with a PUT to rechargeProvider/<providerId>/payment/<paymentId>; for
     * provider p1 and payment 7 that is rechargeProvider/p1/payment/7. Returns true once the call
     * completes without an exception; a failure is only logged and does not abort the login.
     */
    public boolean updatePayment(int paymentId, int sessionId, String paymentProviderId, double amount, String info) {
        //TODO check sessionId
        JSONObject params = new JSONObject();
        params.put("amount", amount);
        JSONObject body = new JSONObject();
        body.put("params", params);
        String postUrl = new StringBuffer("rechargeProvider/").append(paymentProviderId).append("/payment/")
                .append(paymentId).toString();
        try {
            ((HttpLinkV2)HttpLinkV2.getInstance()).doPut(postUrl, body.toString());
            return true;
        } catch (Exception e) {
            Logger.error(new StringBuffer("There was a problem during http connection: ").append(e.getMessage()).toString());
        }
        
        return false;
    }
    
    /**
     * Commit and rollback share finishPayment and differ only in the action segment and the
     * parameter: the user ID for commit, a reason text for rollback. rollbackPayment discards the
     * success flag.
     */
    public boolean commitPayment(int paymentId, String paymentProviderId, int userId) {
        JSONObject params = new JSONObject();
        params.put("userId", userId);
        return finishPayment(paymentId, paymentProviderId, params, "commit");
    }
    
    public void rollbackPayment(int paymentId, String paymentProviderId, String reason) {
        JSONObject params = new JSONObject();
        params.put("reason", reason);
        finishPayment(paymentId, paymentProviderId, params, "rollback");
    }
    
    /**
     * The URL adds the action after the payment path, for example
     * rechargeProvider/p1/payment/7/commit. The parameters object itself is the request body.
     */
    private boolean finishPayment(int paymentId, String paymentProviderId, JSONObject params, String action) {
        String postUrl = new StringBuffer("rechargeProvider/").append(paymentProviderId).append("/payment/")
                .append(paymentId).append("/").append(action).toString();
        try {
            ((HttpLinkV2)HttpLinkV2.getInstance()).doPost(postUrl, params.toString());
            return true;
        } catch (Exception e) {
            Logger.error(new StringBuffer("There was a problem during http connection: ").append(e.getMessage()).toString());
        }
        return false;
    }

    /**
     * get information about the user
     *
     
     * @param user login name
     * @return JSONObject with user info or null on error
     * @throws Exception for protocol errors, offline or if outside pwd login supported.
     */
    public JSONObject getUserInfo(String user)
            throws Exception {
        // Needs only a connected link and server support for user info; the reply's data gets the
        // same loginName and timestamp normalization as session info.
        if (!isAllowed("getUserInfo") || !ServerLink.getInstance().srvUserInfo())
            return null;
        JSONObject param = new JSONObject();
        param.put("loginName", user);
        JSONObject resp = HttpLink.getInstance().invokeReceive("getUserInfo", param);
        if (null == resp) {
            Logger.error("Server returned no response to the getUserInfo request.");
            return null;
        }
        int code = resp.optInt("result");
        if (RESULT_SUCCESS != code) {
            Logger.error(new StringBuffer("Server refused the getUserInfo request, error code ").append(code).append(".").toString());
            return null;
        }
        JSONObject result = resp.optJSONObject("data");
        transformSessionInfo(result);
        return result;
    }

    /**
     * Runs only on a secure link. Requests a page of users through the HttpLinkV2 users resource,
     * with start as the first index and count as the limit, and returns the users array, or null
     * when the reply lacks it.
     */
    public JSONArray getUserInfoList(int start, int count)
            throws Exception {
        // secure links only
        if (!isAllowed("getUsers") || !ServerLink.getInstance().srvUrlSecure(true))
            return null;
        JSONObject param = new JSONObject();
        param.put("select", "username,cards,pins,userPolicies,email,lang,currency,fullname,aliases");
        param.put("start", start);
        param.put("limit", count);
        JSONObject resp = HttpLinkV2.getInstance().invokeReceive("users", param);
        if (null == resp) {
            Logger.error("Server returned no response to the getUserInfo request.");
            return null;
        }
        JSONArray result = resp.optJSONArray("users");
        return result;
    }
    /**
     * get information about the current session
     *
     
     * @return JSONObject with session info or null on error
     * @throws Exception for protocol errors, offline
     */
    public JSONObject getSessionInfo()
            throws Exception {
        return getSessionInfo(new JSONArray());
    }

    /**
     * get information about the current session
     *
     
     * @return JSONObject with session info or null on error
     * @throws Exception for protocol errors, offline
     */
    public JSONObject getSessionInfo(boolean jobs, boolean permissions, boolean credit, boolean roaming, boolean menu)
            throws Exception {
        // Each true flag adds its section name to the request. menu=true replaces the array with
        // an empty one, which asks for all sections and overrides the other flags.
        JSONArray param = new JSONArray();
        if (jobs)
            param.put("jobs");
        if (permissions)
            param.put("permissions");
        if (credit)
            param.put("credit");
        if (roaming)
            param.put("roaming");
        if (menu)
            param = new JSONArray();
        return getSessionInfo(param);
    }
        
    private JSONObject getSessionInfo(JSONArray param)
            throws Exception {
        // Requires an active user session (reqUser 2) and refuses in GUI state 160. Stored session
        // info from the login flow is returned first and consumed.
        if (!isAllowed("getSessionInfo", 2, -1, -1, 160))
            return null;
        JSONObject result = getStoredSessionInfo();
        if (null != result)
            return result;
        // Builds the log line from the requested sections: an empty request logs "(*).", and
        // ["jobs","credit"] logs "(jobs credit)." because the trailing space left by the loop is
        // deleted before the closing bracket.
        StringBuffer sb = new StringBuffer("Getting the session info from the server (");
        if (0 == param.length())
            sb.append("* ");
        for (int i = 0, size = param.length(); i < size; i++)
            sb.append(param.get(i)).append(" ");
        sb.deleteCharAt(sb.length() - 1);
        sb.append(").");
        Logger.info(sb.toString());
        JSONObject resp = HttpLink.getInstance().invokeReceive("getSessionInfo", param);
        // A missing reply ends the login with code 121, since the GUI session cannot be built
        // without this object.
        if (null == resp) {
            Logger.error("Server returned no response to the getSessionInfo request.");
            GuiState.abortLogin(121);
            return null;
        }
        
        transformSessionInfo(resp);
        return resp;
    }
    
    /**
     * forward a log message to the server
     *
     
     * @param msg message to be logged
     * @throws Exception in case the server is offline
     */
    public void log(String msg) throws Exception {
        // Sends the text without waiting for a reply; offline servers skip it silently.
        if (!isAllowed("log"))
            return;
        HttpLink.getInstance().invoke("log", msg);
    }
    
    /**
     * get the service messages
     * 
     
     * @return service messages or null
     * @throws Exception
     */
    public JSONObject getServiceMessages()
            throws Exception {
        if (!isAllowed("getServiceMessages"))
            return null;
        JSONObject resp = HttpLink.getInstance().invokeReceive("getServiceMessages");
        // A missing reply only logs an error and returns null, so no messages are shown and the
        // session goes on.
        if (null == resp) {
            // not fatal, just return null for invisible messages
            Logger.error("Server returned no response to the getServiceMessages request.");
            return null;
        }
        return resp;
    }
    
    /**
     * Sends an abuse problem report to the server.
     * 
     
     * @param problem the problem report
     * @throws Exception
     */
    public void reportProblem(JSONObject problem)
            throws Exception {
        if (!isAllowed("reportProblem", 1, 80))
            return;
        HttpLink.getInstance().invoke("reportProblem", problem);
    }
    
    /**
     * Gets the profile with given ID from the server.
     *
     
     * @param id profile ID
     * @param lang language of the messages = dialog
     * @return profile or null if it cannot be loaded
     * @throws Exception for protocol errors, offline or out of user session
     */
    public JSONObject getProfile(int id, String lang)
            throws Exception {
        // Requests one profile by ID in the given language. getInt and getJSONObject throw
        // JSONException when the result, data, profiles or the entry keyed by the ID as text are
        // missing, unlike the optInt reads used elsewhere.
        if (!isAllowed("getScanProfiles", 1))
            return null;
        JSONObject param = new JSONObject();
        JSONArray profiles = new JSONArray();
        profiles.put(id);
        param.put("profiles", profiles);
        param.put("lang", lang);
        JSONObject resp = HttpLink.getInstance().invokeReceive("getScanProfiles", param);
        if (null == resp) {
            Logger.error("Server returned no response to the getScanProfiles request.");
            return null;
        }
        int code = resp.getInt("result");
        if (RESULT_SUCCESS != code) {
            Logger.error(new StringBuffer("Server refused the getScanProfiles request, error code ").append(code).append(".").toString());
            return null;
        }
        return resp.getJSONObject("data").getJSONObject("profiles").getJSONObject(Integer.toString(id));
    }
    
    public JSONObject getDataset(String reference, String filter, int offset, int count)
            throws Exception {
        // the login-time dialog (state 65) comes before the session; the server knows its user
        boolean sessionDialog = GuiState.is(GuiState.SESSION_DIALOG);
        // In the session dialog state no user is logged in yet, so the check flips to requiring no
        // login; in every other state a logged-in user is needed.
        if (!isAllowed("getDataset", sessionDialog ? 0 : 1))
            return null;
        Session session = SessionManager.getInstance().getGui();
        // Outside the dialog state a missing GUI session means it has already ended, so the
        // request is dropped.
        if (null == session && !sessionDialog) {
            Logger.info("Session ended, ignoring the getDataset request.");
            return null;
        }
        // Clamps the paging values: getDataset("r", "", -5, 0) sends offset 0 and count 50, the
        // value of LIST_ITEMS_COUNT.
        if (0 >= offset) 
            offset = 0;
        if (0 >= count)
            count = LIST_ITEMS_COUNT;

        JSONObject param = new JSONObject();
        // During the session dialog there is usually no session object, so userId and lang are
        // left out and the server uses the login it already holds.
        if (null != session) {
            param.put("userId", session.getUserId());
            param.put("lang", session.getLang());
        }
        param.put("reference", reference);
        param.put("filter", filter);
        param.put("offset", offset);
        param.put("count", count);
        JSONObject result = HttpLink.getInstance().invokeReceive("getDataset", param);
        if (null == result) {
            Logger.error("Server returned no response to the getDataset request");
            return null;
        }
        int code = result.getInt("result");
        if (RESULT_SUCCESS != code) {
            Logger.error(new StringBuffer("Server refused the getDataset request, error code ").append(code).append(".").toString());               
            return null;
        }      
        return result.getJSONObject("data");
    }
  

    /**
     * get the project list from the server
     *
     
     * @param filter search string
     * @return JSON with the project list or null
     * @throws Exception
     */
    public JSONObject getProjectList(String filter)
            throws Exception {
        // Requires a logged-in user; the whole reply is returned, not just its data part.
        if (!isAllowed("getProjectList", 1)) // catch OFF_MODE
            return null;
        JSONObject resp = HttpLink.getInstance().invokeReceive("getProjectList",
                new JSONObject().put("filter", filter));
        if (null == resp) {
            Logger.error("Server returned no response to the getProjectList request.");
            return null;
        }
        return resp;
    }
    
    /**
     * perform the list of project tasks on the server
     *
     
     * @param taskList JSON with the tasks to be performed
     * @throws Exception
     */
    public void performProjectTasks(JSONObject taskList)
            throws Exception {
        if (!isAllowed("performProjectTasks", 1))
            return;
        HttpLink.getInstance().invoke("performProjectTasks", taskList);
    }
    
    /**
     * Returns the login type according to supplied parameters and login mode.
     * No connectivity check is performed. 
     *
     
     * @param name login name
     * @param pwdPin password or PIN 
     * @param card magcard serial number or BC data
     * @return the login type or 0 for invalid set of parameters
     */
    public int getLoginType(String name, String pwdPin, String card) {
        // Picks the login type from the fields that are filled and the enabled login modes. When
        // ID card login is required, card and PIN must both be present and give 4 with PIN login
        // enabled or 5 without. Otherwise the order is card (1), name with password (3), PIN alone
        // (2). For example an empty name with pwdPin "1234", no card and PIN login enabled gives
        // 2; 0 means no usable combination.
        PropManager propMgr = PropManager.getInstance();
        if (propMgr.isIDCardLoginRequired()) {
            if (Utils.isNullOrEmpty(card) || Utils.isNullOrEmpty(pwdPin))
                return 0;
            else
                return (propMgr.isPinLoginEnabled()) ?
                    4 : 5;
        }
        if (!Utils.isNullOrEmpty(card) && propMgr.isIDCardLoginActive())
            return 1;
        if (!Utils.isNullOrEmpty(name) && !Utils.isNullOrEmpty(pwdPin) 
                && propMgr.isPasswdLoginActive())
            return 3;
        if (!Utils.isNullOrEmpty(pwdPin) && propMgr.isPinLoginEnabled())
            return 2;
        return 0;
    }
    
    /**
     * Builds and sends the login command. A domain turns the user into name@domain; the secret
     * goes under pin or pwd depending on LoginType.hasPin. interactive marks a GUI login. Both a
     * missing reply and an exception return null, which callers treat as a dead server and a
     * reason to try a server switch.
     */
    private JSONObject login(int type, 
            String name, String domain, String pwdPin, String card, 
            boolean guiSession) {
        try {
            JSONObject loginInfo = new JSONObject();          
            loginInfo.put("type", type);
            loginInfo.put("user", Utils.isNullOrEmpty(domain) ? name : 
                (new StringBuffer().append(name).append('@').append(domain).toString()));
            loginInfo.put(LoginType.hasPin(type) ? "pin" : "pwd", pwdPin); 
            loginInfo.put("card", card);
            JSONObject param = new JSONObject();
            param.put("loginInfo", loginInfo);
            param.put("interactive", guiSession);
            JSONObject resp = HttpLink.getInstance().invokeReceive("login", param);
            if (null == resp)
                Logger.error("Server returned no response to the login request.");
            return resp;
        }
        catch (Exception e) {
            Logger.error("Exception during the login request.", e);
            return null;
        }        
    }
    
    // returns false if server clustering is not active
    private boolean switchServer(InetAddress from)
            throws InterruptedException {
        // Returns false without waiting when clustering is off. Otherwise the link is asked to
        // leave the given address with reason 215, and the result is whether a server connection
        // comes back before waitServerConnected returns.
        if (!PropManager.getInstance().isSrvClusterActive())
            return false;
        ServerLink.getInstance().switchServer(from, 215);
        return ServerLink.getInstance().waitServerConnected();
    }
    
    /**
     * The background GUI session starter class.
     * <p>Interprets the server response and performs the required actions: 
     * calls the session manager and notifies observer.</p>
     * 

     */
    private class GuiSessionStarter extends Thread {
        
        /**
         * The login inputs are copied into the thread so the caller can return at once; restarting
         * marks a retry after a server switch, which blocks any further switch.
         */
        private int type;
        private String name;
        private String domain;
        private String pwdPin;
        private String card;
        private SessionObserver observer;
        private boolean restarting;

        public GuiSessionStarter(int type, String name, String domain, String pwdPin, String card, 
                SessionObserver observer, boolean restarting) {
            this.type = type; this.name = name; this.domain = domain; this.pwdPin = pwdPin; this.card = card;
            this.observer = observer;
            this.restarting = restarting;
        }

        /**
         * A daemon thread does not keep the application alive if it is still waiting for the
         * server when the terminal shuts down.
         */
        public void start() {
            setDaemon(true);
            setName("GuiSessionLoader");
            super.start();
        }
        
        // Switches the GUI to the session dialog state and waits until it is left.
        private boolean processSessionDialog()
                throws InterruptedException {
            // Enters the dialog state only when the GUI allows that transition. It then waits on
            // appLock until the state leaves SESSION_DIALOG, which submitSessionDialog causes. The
            // login counts as continued only if the server then reports a logged-in user.
            synchronized (Terminal.appLock) {
                if (!GuiState.isValidTransition(GuiState.SESSION_DIALOG)) 
                    return false;                
                GuiState.set(GuiState.SESSION_DIALOG);
                Event.getInstance().invoke(1);
                GuiState.waitChanged(GuiState.SESSION_DIALOG, 0);
                return GuiState.isUserLoggedIn(ServerLink.getInstance().getServerState());
            }
        }

        // extStartSession: the login was done externally,
        //  so only the resulting server state is checked here.
        private int extStartSession()
                throws Exception {
            // The server has already logged the user in, so only its state is checked: a state
            // that is neither logged-in nor 65 fails with 120, and state 65 first runs the session
            // dialog.
            ServerLink srvLink = ServerLink.getInstance();
            synchronized (Terminal.appLock) {            
                int state = srvLink.getServerState();
                if (!GuiState.isUserLoggedIn(state) && 65 != state) {
                    Logger.error("External login failed.");
                    return 120;
                }
            }
            if (65 == srvLink.getServerState()) { 
                if (Logger.isDebug())
                    Logger.debug("User input needed on session entry.");
                if (!processSessionDialog())
                    return 120;
            }
            // This normally reaches the server; after a dialog it returns the info that
            // submitSessionDialog stored.
            JSONObject info = getSessionInfo();
            if (null == info)
                return 120;
            LoginManager.getInstance().notifyUserInfoReceived(type, name, domain, pwdPin, card, info);
            SessionManager.getInstance().startGuiSession(info, observer);
            return RESULT_SUCCESS;
        }

        /**
         * Login over the UDP link. processLogin is sent under appLock, then the thread waits on
         * the lock until the server state shows a user session or the GUI leaves AUTHENTICATING.
         * serverStateChangedCallback wakes it by notifying all threads waiting on appLock. A
         * failed login returns the code mapped back from the current GUI switch reason.
         */
        private int udpStartSession()
                throws Exception {
            ServerLink srvLink = ServerLink.getInstance();
            synchronized (Terminal.appLock) {
                boolean result = UdpSrvLink.getInstance().processLogin(type, name, domain, pwdPin, card);
                if (!result)
                    return 121;
                // wait until the user session starts or the login is left
                while (!GuiState.isUserSession(srvLink.getServerState()) && GuiState.is(GuiState.AUTHENTICATING))
                    Terminal.appLock.wait();
                int state = srvLink.getServerState();
                if (!GuiState.isUserLoggedIn(state) && 65 != state) {
                    Logger.error("UDP login failed.");
                    return ServerApiResult.fromGuiSwitchReason(GuiSwitchReason.get());
                }
            }
            if (65 == srvLink.getServerState()) {
                if (Logger.isDebug())
                    Logger.debug("User input needed on session entry.");
                if (!processSessionDialog())
                    return 120;
            }
            JSONObject info = null;
            // The address is read before the request so that, if the session info fails,
            // switchServer is told which server to leave.
            InetAddress addr = ServerLink.getInstance().getServerAddress();
            try { 
                info = getSessionInfo();
            }
            catch (Exception e) {
                Logger.error("Error getting the session info from the server.", e);
            }
            // On the first attempt a failed info request with clustering active starts a fresh
            // starter thread marked restarting and reports success here, so this thread does not
            // abort the login the retry is now handling.
            if (null == info && !restarting && switchServer(addr)) {
                // retry on the switched server
                startGuiSession(type, name, domain, pwdPin, card, observer, true);
                return RESULT_SUCCESS;
            }
            if (null == info)
                return 120;
            LoginManager.getInstance().notifyUserInfoReceived(type, name, domain, pwdPin, card, info);
            SessionManager.getInstance().startGuiSession(info, observer);
            return RESULT_SUCCESS;
        }
            
        /**
         * Chooses the login path. Type 7 goes to the external path. HTTP login is used when the
         * server supports it and the link is secure, or the link is insecure and the login type
         * carries no password; otherwise UDP login is used.
         */
        private int startSession()
                throws Exception {
            if (7 == type)
                return extStartSession();
            // HTTPS login on secure links; on insecure links only for login types without a password
            boolean httpLogin = ServerLink.getInstance().srvHttpLogin() && 
                    (ServerLink.getInstance().srvUrlSecure(true) || 
                     ServerLink.getInstance().srvUrlSecure(false) && !LoginType.hasPwd(type));
            // not supported or insecure -> fallback 
            if (!httpLogin) {
                Logger.finer("HTTPS login not supported (old server or unsecure link), falling back to UDP login.");
                return udpStartSession();
            }
            InetAddress addr = ServerLink.getInstance().getServerAddress();
            JSONObject resp = login(type, name, domain, pwdPin, card, true);
            // A null reply means no answer or an exception in login; on the first attempt with
            // clustering active, a new thread retries on the switched server and this one ends as
            // successful.
            if (null == resp && !restarting && switchServer(addr)) {
                // retry on the switched server
                startGuiSession(type, name, domain, pwdPin, card, observer, true);
                return RESULT_SUCCESS;
            }
            int code = (null == resp) ?
                120 : resp.getInt("result");
            // Result 10 means the server wants a dialog first: its data is stored for
            // getSessionDialog, the thread waits out the dialog, and the reply's data is then
            // replaced by the session info that the dialog submit stored.
            if (10 == code) {
                storeSessionDialog(resp.getJSONObject("data"));
                if (!processSessionDialog())
                    return 120;
                code = RESULT_SUCCESS;
                // login process resumed - get the session info 
                resp.put("data", getSessionInfo());
            }
            if (RESULT_SUCCESS != code) {
                Logger.error(new StringBuffer("Server refused the login request, error code ").append(code).append(".").toString());
                return code;
            }
            JSONObject info = resp.getJSONObject("data");
            LoginManager.getInstance().notifyUserInfoReceived(type, name, domain, pwdPin, card, info);
            SessionManager.getInstance().startGuiSession(info, observer);
            return RESULT_SUCCESS;
        }
        
        /**
         * The empty synchronized block makes this thread wait until startGuiSession, which starts
         * it while holding appLock, has released the lock. After that the session start runs, and
         * any exception counts as code 120. A failure aborts the login with the mapped reason and
         * tells the observer; event 1 is raised in every case so the GUI refreshes.
         */
        public void run() {
            // wait until the starting thread releases the lock
            synchronized (Terminal.appLock) { 
            }
            int result;
            try {
                result = startSession();
            } catch (Exception e) {
                Logger.error("GUI session start failed.", e);
                result = 120;
            }
            if (RESULT_SUCCESS != result) {
                int guiSwitchReason = ServerApiResult.toGuiSwitchReason(result);
                GuiState.abortLogin(guiSwitchReason);
                if (null != observer)
                    observer.loginFailed(result);
            }
            Event.getInstance().invoke(1);
        }
        
    } // ~ GuiSessionStarter
    
    /**
     * Starts the GUI session for given user.
     *
     
     * @param name user name to identify the user for server authentication
     * @param domain domain, if empty, name used as is
     * @param pwdPin password or PIN for PWD and PWD_PIN
     * @param card card serial number or BC data
     * @param observer interface to receive notification about the operation cancel/finish or null
     * @return true if the command was started or false if it cannot be started
     */
    public boolean startGuiSession(String name, String domain, String pwdPin, String card, SessionObserver observer) {
        // The login type comes from the filled fields; a type of 0 then fails the
        // LoginType.isValid check in the full overload.
        int type = getLoginType(name, pwdPin, card);
        return startGuiSession(type, name, domain, pwdPin, card, observer);
    }
    
    private boolean startExtGuiSession() {
        // Type 7 with no credentials or observer makes the starter check only the server's state,
        // as used for logins done outside the terminal.
        return startGuiSession(7, null, null, null, null, null);
    }    
    
    /**
     * Starts the GUI session for given user.
     *
     
     * @param type login type
     * @param name user name to identify the user for server authentication
     * @param domain domain, if empty, name used as is
     * @param pwdPin password or PIN for PWD and PWD_PIN
     * @param card card serial number or BC data
     * @param observer interface to receive notification about the operation cancel/finish or null
     * @return true if the command was started or false if it cannot be started
     */
    public boolean startGuiSession(int type, String name, String domain, String pwdPin, String card, SessionObserver observer) {
        return startGuiSession(type, name, domain, pwdPin, card, observer, false);
    }

    // restarting - retry after a server switch, no further switch is attempted
    public boolean startGuiSession(int type, String name, String domain, String pwdPin, String card, SessionObserver observer, boolean restarting) {
        // The checks run in order: connected link, machine not unlocked (which aborts with 129),
        // valid type, then the GUI move to AUTHENTICATING. A refused GUI transition only logs,
        // with no visual message.
        if (!isAllowed("login"))
            return false;
        if (Authentication.getInstance().isUnlocked()) {
            Logger.error("The machine is currently unlocked, prohibiting a new login.");
            GuiState.abortLogin(129);
            return false;
        }
        if (!LoginType.isValid(type)) {
            Logger.error("Invalid login parameters, login aborted.");
            return false;
        }
        if (!GuiState.setIfValid(GuiState.AUTHENTICATING)) {
            // visual message is not displayed
            Logger.error(new StringBuffer("Current GUI state '").append(GuiState.getAsString()).append("' prohibits new login.").toString());
            return false;
        }
        // The slots are cleared and the thread is started while appLock is held, and run waits for
        // the lock, so the new thread never sees leftovers from an earlier login.
        synchronized (Terminal.appLock) {
            sessionInfo = null;
            sessionDialog = null;
            new GuiSessionStarter(type, name, domain, pwdPin, card, observer, restarting).start();
        }
        return true;
    }
    
    /**
     * Starts the GUI session for direct print.
     * 
     
     * @param name name used for the login
     * @return 0 on success or an error code
     */
    public int startDirectPrintSession(String name) {
        return startDirectPrintSession(name, false);
    }
    
    /**
     * Runs a non-interactive login of type 6 on the calling thread and returns 0 on success or an
     * error code. A missing reply on the first attempt with clustering active switches the server
     * and retries once with restarting=true. Under appLock, the direct print session must start
     * and the print session must then exist; otherwise, as on any exception, the result is 120.
     */
    public int startDirectPrintSession(String name, boolean restarting) {
        if (!isAllowed("login"))
            return 120;
        if (Authentication.getInstance().isUnlocked()) {
            Logger.error("The machine is currently unlocked, prohibiting a new login.");
            return 120;
        }
        try {
            InetAddress addr = ServerLink.getInstance().getServerAddress();
            JSONObject resp = login(6, name, null, null, null, false);
            if (null == resp && !restarting && switchServer(addr))
                return startDirectPrintSession(name, true);
            int code = (null == resp) ?
                120 : resp.getInt("result");
            if (RESULT_SUCCESS != code) {
                Logger.error(new StringBuffer("Server refused the login request, error code ").append(code).append(".").toString());
                return code;
            }
            JSONObject src = resp.getJSONObject("data");
            LoginManager.getInstance().notifyUserInfoReceived(6, name, null, null, null, src);
            synchronized (Terminal.appLock) {
                boolean result = SessionManager.getInstance().startDirectPrintSession(src);
                if (!result)
                    return 120;
                Session ses = SessionManager.getInstance().getPrint();
                if (null == ses)
                    return 120;
            }
            return RESULT_SUCCESS;
        }
        catch (Exception e) {
            Logger.error("GUI session loading failed.", e);
            return 120;
        }
    }
    
}
