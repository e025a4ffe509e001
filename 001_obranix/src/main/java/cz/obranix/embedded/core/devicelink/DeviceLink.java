/*
 * Exchanges job and user requests with peer devices. Outgoing Transactions are registered by id in
 * transactionHashMap and then sent by UDP broadcast or direct TCP. Incoming messages pass
 * preAuthorize and receive, which either hand a reply to the matching pending transaction or
 * dispatch a new request through handle to build a Response. The invoke methods form the outgoing
 * side (user lookup, remote job lists, printing, deletion), and receiveRemoteJobs feeds returned
 * job lists to RemoteJobManager. Lifecycle order is setInstance, which unplugs the old instance
 * and plugs the new one, then start, then stop; every map access synchronizes on
 * transactionHashMap.
 */
package cz.obranix.embedded.core.devicelink;

import cz.obranix.embedded.core.AppState;
import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Module;
import cz.obranix.embedded.core.Properties;
import cz.obranix.embedded.core.Terminal;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.gui.GuiState;
import cz.obranix.embedded.core.net.UdpTermLink;
import cz.obranix.embedded.core.session.LoginManager;
import cz.obranix.embedded.core.session.Session;
import cz.obranix.embedded.core.session.SessionManager;
import cz.obranix.embedded.core.session.User;
import cz.obranix.embedded.core.spooler.JobSender;
import cz.obranix.embedded.core.spooler.LocalJob;
import cz.obranix.embedded.core.spooler.LocalJobManager;
import cz.obranix.embedded.core.spooler.RemoteJob;
import cz.obranix.embedded.core.spooler.RemoteJobManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceLink implements Module {
	public static final byte TYPE_WHO_KNOWS = 0;
	public static final byte TYPE_USER_INFO = 1;
	public static final byte TYPE_JOBS_GET = 2;
	public static final byte TYPE_JOBS_PRINT = 3;
	public static final byte TYPE_JOBS_FAV = 4;
	public static final byte TYPE_JOBS_UNFAV = 5;
	public static final byte TYPE_JOBS_DEL = 6;
	public static final byte TYPE_JOBS_PRINT_PRINTING = 7;
	public static final byte TYPE_JOBS_PRINT_PRINTED = 8;
	public static final byte TYPE_REFRESH_USER = 9;
	/**
	 * Bits tested in a WHO_KNOWS request's flags: with FLG_WK_JOBS set, the responder adds the
	 * user's local jobs to its reply; invokeFindUser sets both bits.
	 */
	public static final byte FLG_WK_USER = 0x10;
	public static final byte FLG_WK_JOBS = 0x20;
	public static final int LISTEN_PORT = 10030;
	public static final byte LINKID = 0x60;

	public static final Object jobPrintLock = new Object();
	private static DeviceLink instance;

	/**
	 * Pending transactions keyed by MsgId in insertion order; putting an eleventh entry evicts the
	 * oldest, so at most 10 stay tracked besides the checker's periodic purge of invalid ones.
	 */
	final LinkedHashMap transactionHashMap = new LinkedHashMap() {
		protected boolean removeEldestEntry(Map.Entry eldest) {
			if (size() > 10)
				return true;
			return super.removeEldestEntry(eldest);
		}
	};

	/**
	 * Same eviction scheme as transactionHashMap, capped at 5 entries.
	 */
	final LinkedHashMap lastTransactions = new LinkedHashMap() {
		protected boolean removeEldestEntry(Map.Entry eldest) {
			if (size() > 5)
				return true;
			return super.removeEldestEntry(eldest);
		}
	};

	private TcpFMeListener tcpListener;
	private RemoteJobPrinter remoteJobPrinter;
	private UdpFMeDispatcher dispatcher;
	private TransactionChecker transactionChecker = new TransactionChecker();

	public static DeviceLink getInstance() {
		return instance;
	}

	public void setInstance(Module inst) {
		setInstance((DeviceLink) inst);
	}

	/**
	 * The old instance is unplugged (its listener reference cleared) before the new one is
	 * plugged, so only the current instance holds a TcpFMeListener.
	 */
	public static void setInstance(DeviceLink impl) {
		if (null != instance)
			instance.unplug();
		instance = impl;
		instance.plug();
	}

	public void plug() {
		tcpListener = getListener();
	}

	/**
	 * Factory hook so a subclass can supply its own listener; plug is its caller.
	 */
	protected TcpFMeListener getListener() {
		return new TcpFMeListener();
	}

	public void unplug() {
		tcpListener = null;
	}

	/**
	 * Requires plug to have run first, since tcpListener is assigned only there; the dispatcher is
	 * kept in a field so stop removes the same object it registered.
	 */
	public void start() {
		dispatcher = new UdpFMeDispatcher(this);
		UdpTermLink.getInstance().addDispatcher(dispatcher);
		tcpListener.start(LISTEN_PORT);
		transactionChecker.start();
	}

	public void stop() {
		UdpTermLink.getInstance().removeDispatcher(dispatcher);
		tcpListener.stop();
		transactionChecker.interrupt();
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
	 * The transaction is registered before sending so that replies, and echoes of our own
	 * broadcasts, can be matched by id in preAuthorize and receive; a destType other than 0 or 1
	 * is stored but never sent.
	 */
	public void execute(Transaction transaction) {
		Logger.debug("Executing Transaction");
		synchronized (transactionHashMap) {
			transactionHashMap.put(transaction.id, transaction);
		}
		// destType 0 = broadcast over UDP, 1 = direct host over TCP
		if (transaction.destType == 0) {
			new UdpFMeSender(transaction).start();
		} else if (transaction.destType == 1) {
			new TcpSender(transaction).start();
		}
	}

	/**
	 * Returns the limited broadcast address, or null if resolution fails.
	 */
	protected InetAddress getBroadcastAddress() {
		try {
			return InetAddress.getByName("255.255.255.255");
		} catch (UnknownHostException e) {
			Logger.error("Error getting Broadcast Address. Override on machine.", e);
			return null;
		}
	}

	/**
	 * Responses are sent without being registered in transactionHashMap, so no reply to them is
	 * matched back.
	 */
	public void execute(Response response) {
		Logger.debug("Sending Response: " + response.type + " : " + response.data);
		if (response.destType == 0) {
			new UdpFMeSender(response).start();
		} else if (response.destType == 1) {
			new TcpSender(response).start();
		}
	}

	/**
	 * Runs entirely under the transactionHashMap lock, so handling a new request, including the
	 * print wait of TYPE_JOBS_PRINT, blocks preAuthorize, other receives and the checker until it
	 * returns. A request whose id is in the map is our own broadcast coming back and is dropped. A
	 * response with a known id goes to its transaction, and anything else, including a response to
	 * an evicted id, is handled as a new request.
	 */
	public void receive(PostAuthMsg msg, InetAddress host) {
		if (msg == null)
			return;

		synchronized (transactionHashMap) {
			if (!msg.isResponse() && transactionHashMap.containsKey(msg.id)) {
				Logger.debug("Received udpPacket to self.");
				return;
			}

			if (msg.isResponse() && transactionHashMap.containsKey(msg.id)) {
				Logger.debug("Received response for msgId: " + msg.id + ".");
				Transaction transaction = (Transaction) transactionHashMap.get(msg.id);
				transaction.receiveResponse(host.getHostAddress(), msg);
			} else {
				Logger.debug("Received new Transaction.");
				Transaction response = handle(msg, host);
				if (response != null) {
					response.execute();
				}
			}
		}
	}

	/**
	 * Builds the reply to an incoming request, or returns null when nothing should be sent;
	 * replies reuse the request id and use destType 1, so they go back over TCP to the requesting
	 * host.
	 */
	private Transaction handle(PostAuthMsg msg, InetAddress host) {
		switch (msg.type) {
			case TYPE_WHO_KNOWS:
				try {
					JSONObject src = new JSONObject(msg.data);
					JSONObject result = new JSONObject();
					JSONObject authData = new JSONObject();
					JSONObject user = LoginManager.getInstance().findUser(src.optString("name"), src.optString("domain"), src.optString("pwdPin"), src.optString("card"));
					// A device that does not know the user sends no reply to the broadcast.
					if (user == null) {
						return null;
					}

					result.put("transferData", LoginManager.getInstance().getTransferData(user.optString("loginName")));

					if (Utils.isAnyFlagSet(msg.flags, FLG_WK_JOBS)) {
						List jobsList = LocalJobManager.getInstance().getJobs(user.optString("loginName"), 4,
								true, true, new ArrayList(), null);
						LocalJobManager.getInstance().getDelegateJobs(User.Delegator.listFromJson(user.optJSONArray("delegators")), 4, true, true, jobsList, null);
						JSONArray jobs = JobsMsg.listToArray(jobsList);
						result.put("jobs", jobs);
					}
					// Reusing msg.id lets the asker's receive route this reply to its pending
					// WhoKnowsTransaction; authData is sent as an empty object.
					Response response = new Response(msg.id, TYPE_USER_INFO, result.toString(), 1, host);
					response.authData = authData.toString();
					return response;
				} catch (JSONException e) {
					Logger.error("Malformed json", e);
				}
				// falls through

			case TYPE_JOBS_GET:
				try {
					JSONObject authData = new JSONObject(msg.authData);
					String loginName = authData.optString("loginName");
					Logger.debug("Getting jobs for user: " + loginName + ".");

					JSONObject data = new JSONObject(msg.data);

					// Without an initialized LoginManager, the freshness check is skipped and jobs
					// are still returned.
					if (!LoginManager.getInstance().isInitialized()) {
						Logger.info("Login Manager is not initialized, user data not used.");
					} else {

						User user = LoginManager.getInstance().getStoredUser(loginName);
						JSONObject transferData = LoginManager.getInstance().getTransferData(loginName);

						if (user == null) {
							LoginManager.getInstance().removeStoredData(null, data);
						} else {
							int localUserCreatedTime = user.getCreated();
							int remoteUserCreatedTime = authData.optInt("created");


							String localUserHashV1 = transferData.optString("hashV1");
							String remoteUserHashV1 = authData.optString("hashV1");

							if (Logger.isDebug()) {
								Logger.debug("Comparing user data, local:remote hashV1 '" + localUserHashV1 + ":" + remoteUserHashV1 + "' createdTime '" + localUserCreatedTime + ":" + remoteUserCreatedTime + "'");
							}

							// Freshness check against the requester's created time and hashV1. For
							// example, local created 100 and remote 200 with different hashes
							// means the local copy is stale and is removed. Local 200 and remote
							// 100 answers TYPE_REFRESH_USER instead, which makes the requester log
							// out in receiveRemoteJobs. Equal hashes or equal times change
							// nothing.
							if (localUserCreatedTime < remoteUserCreatedTime && !localUserHashV1.equals(remoteUserHashV1)) {
								Logger.debug("User data is older and different, removing stored user data.");
								LoginManager.getInstance().removeStoredData(user, data);
							} else if (localUserCreatedTime > remoteUserCreatedTime && !localUserHashV1.equals(remoteUserHashV1)) {
								Logger.debug("User data stored locally is newer than on remote host. Refresh msg will be send to host.");

								return new Response(msg.id, TYPE_REFRESH_USER, null, 1, host);
							}
						}
					}

					List jobs = LocalJobManager.getInstance().getJobs(loginName, 4, true, true, new ArrayList(), null);
					// Delegated jobs are added only when the requester sent userData;
					// invokeGetRemoteJobs always includes it, though possibly without delegators.
					JSONObject userData = data.optJSONObject("userData");
					if (null != userData) {
						LocalJobManager.getInstance().getDelegateJobs(User.Delegator.listFromJson(userData.optJSONArray("delegators")), 4, true, true, jobs, null);
					}


					Logger.debug("Returning " + jobs.size() + " jobs to host");

					// An empty list yields no reply at all rather than an empty array.
					if (jobs.size() == 0) return null;

					JSONArray result = JobsMsg.listToArray(jobs);
					return new Response(msg.id, TYPE_JOBS_GET, result.toString(), 1, host);
				} catch (JSONException e) {
					Logger.error("Malformed json", e);
				}
				// falls through

			case TYPE_JOBS_PRINT:
				// Printing happens inside handle, so the TYPE_JOBS_GET reply with the updated job
				// list is built only after remoteJobPrinter reports printed; each spinWait call
				// gets 2000, and the loop repeats until one returns true.
				return new JobsMsg() {
					void handle() throws Exception {

						remoteJobPrinter = new RemoteJobPrinter(msg, user, jobIds, host, rawPort);
						remoteJobPrinter.start();
						while (!Utils.spinWait(new Utils.Condition() {
							public boolean test() {
								return remoteJobPrinter.isPrinted();
							}
						}, 2000)) ;
					}
				}.execute(msg, host);

			// FAV, UNFAV and DEL all reply with the user's refreshed job list, built in
			// JobsMsg.execute.
			case TYPE_JOBS_FAV:
				return new JobsMsg() {
					void handle() throws Exception {
						LocalJobManager.getInstance().setFavorite(user, viewId, jobIds, true);
					}
				}.execute(msg, host);

			case TYPE_JOBS_UNFAV:
				return new JobsMsg() {
					void handle() throws Exception {
						LocalJobManager.getInstance().setFavorite(user, viewId, jobIds, false);
					}
				}.execute(msg, host);

			case TYPE_JOBS_DEL:
				return new JobsMsg() {
					void handle() throws Exception {
						LocalJobManager.getInstance().delete(user, viewId, jobIds);
					}
				}.execute(msg, host);

			default:
				Logger.error("Unknown Msg type");
				return null;
		}
	}

	/**
	 * Uses JobSender.RAW_PORT as the raw port.
	 */
	public void invokePrintJob(String user, int viewId, RemoteJob job, boolean changeProject) {
		invokePrintJob(user, viewId, job, changeProject, JobSender.RAW_PORT);
	}

	/**
	 * Asks the job's host over TCP to print this one job, and blocks in executeBlocking while
	 * isAlive holds.
	 */
	public void invokePrintJob(String user, int viewId, RemoteJob job, boolean changeProject, int rawPort) {
		Logger.debug("DeviceLink, Invoke Print Job" + job.getId() + ".");
		JSONObject data = new JSONObject();
		try {
			data.put("user", user);
			data.put("viewId", viewId);
			data.put("changeProject", changeProject);
			data.put("rawPort", rawPort);

			JSONArray jobIds = new JSONArray();
			jobIds.put(job.getId());
			data.put("jobIds", jobIds);

		} catch (JSONException e) {
			Logger.error("Error Printing Job", e);
		}

		new Transaction(TYPE_JOBS_PRINT, data.toString(), 1, job.getHost()) {
			public boolean printed;

			// Alive until timeout() reports true or a PRINTED reply arrives.
			protected boolean isAlive() {
				Logger.debug("is alive: " + timeout() + " started: " + start + " printed:" + printed + ".");
				return !timeout() && !printed;
			}

			// A PRINTING reply moves start to now; a TYPE_JOBS_GET reply, which JobsMsg.execute
			// sends once printing is done, updates this user's remote job list.
			protected void handleResponse(String host, PostAuthMsg msg) {
				Logger.debug("Job response from printing job device:" + msg.type + ".");
				if (msg.type == DeviceLink.TYPE_JOBS_PRINT_PRINTING) {
					start = System.currentTimeMillis();
				} else if (msg.type == DeviceLink.TYPE_JOBS_PRINT_PRINTED) {
					printed = true;
				} else if (msg.type == DeviceLink.TYPE_JOBS_GET) {
					receiveRemoteJobs(user, host, msg);
				}
			}

		}.executeBlocking();
	}

	/**
	 * Looks up user data only (FLG_WK_USER), without jobs.
	 */
	public JSONObject invokeWhoKnows(String name, String domain, String pwdPin, String card) {
		return invokeWhoKnows(name, domain, pwdPin, card, DeviceLink.FLG_WK_USER);
	}


	/**
	 * Broadcasts (destType 0) and blocks, returning the cast result of executeBlocking;
	 * handleUserInfo stores the first received userData in the transaction's response field.
	 * Malformed JSON returns null.
	 */
	public JSONObject invokeWhoKnows(String name, String domain, String pwdPin, String card, int flags) {
		Logger.debug("Invoking Who knows.");
		try {
			JSONObject jsonObject = new JSONObject().put("name", name)
					.put("domain", domain)
					.put("pwdPin", pwdPin)
					.put("card", card);
			return (JSONObject) new WhoKnowsTransaction(jsonObject, flags).executeBlocking();
		} catch (JSONException e) {
			Logger.error("Malformed json", e);
		}
		return null;
	}

	/**
	 * Takes created from the session's user and transferData from LoginManager, so peers can
	 * compare the freshness of their own copies.
	 */
	public void invokeGetRemoteJobs(Session session) {
		final String login = session.getLogin();
		JSONObject transferData = LoginManager.getInstance().getTransferData(login);
		invokeGetRemoteJobs(login, session.getUser().getCreated(), transferData);
	}

	/**
	 * authData carries loginName, created and hashV1, the fields handle compares under
	 * TYPE_JOBS_GET, while data carries userData.delegators so peers can add delegated jobs. The
	 * request is broadcast without blocking, and each host's reply goes to receiveRemoteJobs. If
	 * filling the JSON fails, the error is logged and whatever was already put is still sent.
	 */
	public void invokeGetRemoteJobs(final String login, int created, JSONObject transferData) {
		Logger.debug("Invoking Get Remote Jobs.");
		JSONObject authData = new JSONObject();
		JSONObject data = new JSONObject();


		try {
			authData.put("loginName", login);
			authData.put("created", created);

			data.put("loginInfoRecord", transferData.optJSONObject("loginInfoRecord"));
			JSONObject userData = new JSONObject();

			JSONObject userDataSrc = transferData.optJSONObject("userData");
			if (null != userDataSrc) {
				userData.put("delegators", userDataSrc.optJSONArray("delegators"));
			}
			data.put("userData", userData);

			authData.put("hashV1", transferData.optString("hashV1"));
		} catch (Exception e) {
			Logger.error("Error getting remote jobs", e);
		}


		// Built with empty data, then filled in before execute registers and sends it.
		Transaction transaction = new Transaction(TYPE_JOBS_GET, "", 0) {
			protected void handleResponse(String host, PostAuthMsg msg) {
				receiveRemoteJobs(login, host, msg);
			}
		};
		transaction.authData = authData.toString();
		transaction.data = data.toString();
		transaction.execute();
	}

	/**
	 * A TYPE_REFRESH_USER reply means a peer holds newer user data, so the GUI session is asked to
	 * log out and its stored user is removed. Any other reply is parsed as a JSON array of that
	 * host's jobs, and null data is ignored.
	 */
	private void receiveRemoteJobs(String user, String host, PostAuthMsg msg) {
		Logger.debug("Received Jobs from host:" + host + " data:" + msg.data + ".");
		if (msg.type == TYPE_REFRESH_USER) {
			Logger.info("Somebody has newer user info. Logging out user and invalidating user.");
			Session session = SessionManager.getInstance().getGui();
			if (session != null) {
				GuiState.setIfValid(GuiState.LOGOUT_REQUESTED);
				LoginManager.getInstance().removeStoredData(session.getUser(), null);
			} else {
				Logger.info("No session in progress, invalidated already?");
			}
		} else {
			if (msg.data == null) return;
			try {
				JSONArray jsonArray = new JSONArray(msg.data);
				RemoteJobManager.getInstance().receiveJobs(user, host, jsonArray);
			} catch (JSONException e) {
				Logger.error("Error receiving remote jobs from host:" + host + ".", e);
			}
		}
	}

	/**
	 * Identifies a user by domain plus PIN or card, with the name left empty, asking for user data
	 * and jobs in one broadcast.
	 */
	public JSONObject invokeFindUser(String domain, String pwdPin, String card) {
		Logger.debug("Invoking find user.");
		try {
			JSONObject jsonObject = new JSONObject().put("name", "")
					.put("domain", domain)
					.put("pwdPin", pwdPin)
					.put("card", card);
			return (JSONObject) new WhoKnowsTransaction(jsonObject, FLG_WK_USER | FLG_WK_JOBS).executeBlocking();
		} catch (JSONException e) {
			Logger.error("Error Finding user.", e);
		}
		return null;
	}

	/**
	 * Returns false for echoes of our own requests and lets the matching transaction decide for
	 * responses. It accepts everything else, including responses to ids no longer tracked.
	 */
	public boolean preAuthorize(PreAuthMsg msg) {
		synchronized (transactionHashMap) {
			if (!msg.isResponse() && transactionHashMap.containsKey(msg.id)) {
				Logger.debug("Received udpPacket to self.");
				return false;
			}

			if (msg.isResponse() && transactionHashMap.containsKey(msg.id)) {
				Transaction transaction = (Transaction) transactionHashMap.get(msg.id);
				boolean authorized = transaction.preAuthMsg(msg);
				Logger.debug("Received response for msgId: " + msg.id + " authorized: " + authorized);
				return authorized;
			}
		}
		return true;
	}

	/**
	 * Sends a delete for the given job ids directly to host over TCP without blocking; the reply,
	 * a TYPE_JOBS_GET list from JobsMsg.execute, refreshes this user's remote jobs.
	 */
	public void invokeDeleteJob(final String user, int viewId, ArrayList hostIds, String host) {
		JSONObject data = new JSONObject();
		try {
			data.put("user", user);
			data.put("viewId", viewId);

			JSONArray jobIds = new JSONArray();
			for (int i = 0; i < hostIds.size(); i++) {
				jobIds.put(hostIds.get(i));
			}
			data.put("jobIds", jobIds);

			new Transaction(TYPE_JOBS_DEL, data.toString(), 1, host) {
				protected synchronized void handleResponse(String host, PostAuthMsg msg) {
					super.handleResponse(host, msg);
					if (msg.type == DeviceLink.TYPE_JOBS_GET) {
						receiveRemoteJobs(user, host, msg);
					}
				}
			}.execute();
		} catch (JSONException e) {
			Logger.error("Malformed json", e);
		}

	}

	/**
	 * Parses the shared job-request fields into these members before calling handle, so subclasses
	 * read them there, and then answers with the user's current local jobs as TYPE_JOBS_GET.
	 */
	private static abstract class JobsMsg {
		protected String user;
		protected int viewId;
		protected ArrayList jobIds;
		protected InetAddress host;
		protected int rawPort;

		/**
		 * A failing handle is only logged, and the job list is still returned. Malformed JSON
		 * returns null, so no reply is sent. rawPort falls back to JobSender.RAW_PORT when absent.
		 */
		Transaction execute(Message msg, InetAddress host) {
			this.host = host;
			try {
				JSONObject src = new JSONObject(msg.data);

				JSONArray jobIdsJson = src.optJSONArray("jobIds");
				user = src.optString("user");
				viewId = src.optInt("viewId");
				rawPort = src.optInt("rawPort", JobSender.RAW_PORT);
				jobIds = new ArrayList();
				for (int i = 0; i < jobIdsJson.length(); i++) {
					jobIds.add(jobIdsJson.opt(i));
				}

				try {
					handle();
				} catch (Exception e) {
					Logger.error("Error handling JobMsg.", e);
				}

				List jobs = LocalJobManager.getInstance().getJobs(user, 4, true, true, new ArrayList(), null);
				JSONArray result = listToArray(jobs);
				return new Response(msg.id, TYPE_JOBS_GET, result.toString(), 1, host);
			} catch (JSONException e) {
				Logger.error("Error In JobMsg", e);
			}
			return null;
		}

		abstract void handle() throws Exception;

		/**
		 * Each element must be a LocalJob; they are serialized in list order.
		 */
		public static JSONArray listToArray(List jobs) {
			JSONArray result = new JSONArray();
			for (int i = 0; i < jobs.size(); i++) {
				LocalJob job = (LocalJob) jobs.get(i);
				result.put(job.toJson());
			}
			return result;
		}
	}

	/**
	 * Collects replies to one WHO_KNOWS broadcast from any number of devices.
	 */
	private class WhoKnowsTransaction extends Transaction {
		/**
		 * Host of the reply being handled, recorded by handleResponse so handleJobs can attribute
		 * jobs to it.
		 */
		private String host;

		public WhoKnowsTransaction(JSONObject jsonObject, int flags) {
			super(TYPE_WHO_KNOWS, jsonObject.toString(), 0, flags);
		}

		public boolean preAuthMsg(PreAuthMsg msg) {
			return super.preAuthMsg(msg);
		}

		private void handleJobs(JSONObject src) {
			JSONObject transferData = src.optJSONObject("transferData");
			if (transferData == null) return;

			JSONObject userData = transferData.optJSONObject("userData");

			if (userData == null) return;

			JSONArray jobs = src.optJSONArray("jobs");
			String loginName = userData.optString("loginName");
			if (jobs != null && jobs.length() > 0) {
				RemoteJobManager.getInstance().receiveJobs(loginName, host, jobs);
			}
		}

		/**
		 * The first reply's userData becomes the result, and notifyAll wakes threads waiting on
		 * this transaction; it may be called here because handleResponse is synchronized. A later
		 * reply with a different hashV1 and a larger created (say current 100, received 200) is
		 * saved through LoginManager. It also logs out the GUI session if that belongs to the same
		 * login, and marks the transaction invalid so the checker purges it.
		 */
		private void handleUserInfo(JSONObject header, JSONObject data) {
			JSONObject transferData = data.optJSONObject("transferData");
			if (transferData == null) return;

			JSONObject userData = transferData.optJSONObject("userData");
			if (userData == null) return;

			int created = userData.optInt("created");
			String hashV1 = userData.optString("hashV1", "");

			if (response == null) {
				Logger.debug("Received userinfo: " + hashV1 + ".");

				response = userData;
				notifyAll();
			} else {
				String current = ((JSONObject) response).optString("hashV1", "");
				Logger.debug("Received userinfo: " + hashV1 + "current is:" + current + ".");
				if (!current.equals(hashV1)) {
					int currentCreated = ((JSONObject) response).optInt("created");
					if (currentCreated < created) {
						Logger.debug("Received transfer data is newer, saving data and logging out user.");
						String loginName = userData.optString("loginName");
						LoginManager.getInstance().notifyUserInfoReceived(0, loginName, null, null, null, userData);

						if (SessionManager.getInstance().getGui() == SessionManager.getInstance().getByLoginName(loginName)) {
							GuiState.setIfValid(GuiState.LOGOUT_REQUESTED);
						}
						valid = false;
					}
				}
			}
		}

		/**
		 * Both handlers see every reply; malformed JSON in data or authData skips that reply.
		 */
		protected synchronized void handleResponse(String host, PostAuthMsg msg) {
			this.host = host;
			try {
				JSONObject data = new JSONObject(msg.data);
				JSONObject header = new JSONObject(msg.authData);

				handleUserInfo(header, data);
				handleJobs(data);

			} catch (JSONException e) {
				Logger.error("Error Finding user.", e);

			}
		}
	}


	/**
	 * Daemon thread that removes transactions whose isValid is false, every 30 seconds while the
	 * app runs.
	 */
	private class TransactionChecker extends Thread {
		public void run() {
			try {
				synchronized (Terminal.appLock) {
					// DON'T REMOVE, THIS WILL WAIT FOR APPSTART...
				}
				Logger.debug("Transaction checker thread started.");
				while (AppState.isRunning() && !isInterrupted()) {
					synchronized (transactionHashMap) {
						Iterator iterator = transactionHashMap.keySet().iterator();
						while (iterator.hasNext()) {
							MsgId id = (MsgId) iterator.next();
							Transaction transaction = (Transaction) transactionHashMap.get(id);
							if (!transaction.isValid()) {
								iterator.remove();
							}
						}
					}
					// An interrupt from stop during this sleep ends the thread through the
					// InterruptedException handler.
					sleep(30 * 1000);
				}
			} catch (InterruptedException e) {
				// INTERRUPT, EXIT
			} catch (Exception e) {
				Terminal.getInstance().fail("Unhandled exception in the Transaction Checker thread.", e);
			} finally {
				Logger.debug("Transaction checker thread exiting.");
			}
		}

		/**
		 * Marked as a daemon, so it does not keep the JVM from exiting.
		 */
		public void start() {
			setName("DeviceLink.TransactionChecker");
			setDaemon(true);
			super.start();
		}
	}
}
