package cz.obranix.embedded.core.net.serverlink;

import cz.obranix.embedded.core.Language;
import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.Module;
import cz.obranix.embedded.core.PropManager;
import cz.obranix.embedded.core.Properties;
import cz.obranix.embedded.core.Terminal;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.device.Authentication;
import cz.obranix.embedded.core.device.Device;
import cz.obranix.embedded.core.device.IdcReader;
import cz.obranix.embedded.core.device.MfpState;
import cz.obranix.embedded.core.event.Event;
import cz.obranix.embedded.core.gui.GuiManager;
import cz.obranix.embedded.core.gui.GuiState;
import cz.obranix.embedded.core.net.NetUtils;
import cz.obranix.embedded.core.session.Accounting;
import cz.obranix.embedded.core.session.Counter;
import cz.obranix.embedded.core.session.Session;
import cz.obranix.embedded.core.session.SessionManager;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.security.MessageDigest;

public class UdpSrvCommand implements Module {
	
	/**
	 * LINK_VER - link version, major part.
	 */
	protected static final short LINK_VER = 1297;
	/**
	 * LINK_REV - link version, minor part.
	 */
	protected static final byte LINK_REV = 0;
	
	/**
	 * Error responses.
	 */
	protected static final short ERC_OPCODE = 1; // invalid opcode or parameter
	protected static final short ERC_DATA = 2;   // data invalid/none
	protected static final short ERC_STATE = 3;  // invalid server state 
	
	// internal use only
	protected UdpSrvPacket command;
	protected UdpSrvPacket response;
	
	//--------------------------------------------------------------------------
	// Module implementation
	//--------------------------------------------------------------------------
	
	protected static UdpSrvCommand instance;
	
	public static UdpSrvCommand getInstance() {
		return instance;
	}
	
	public static void setInstance(UdpSrvCommand impl) {
		// The previous instance is unplugged before the new one is plugged.
		if (null != instance) instance.unplug();
		instance = impl;
		instance.plug();
	}

	public void setInstance(Module inst) {
		// Throws ClassCastException for any Module that is not a UdpSrvCommand.
		setInstance((UdpSrvCommand) inst);
	}

	public void plug() {
		// plug in		
	}

	public void unplug() {
		// unplug		
	}

	public void start() {
		// not used		
	}

	public void stop() {
		// not used		
	}

	public void suspend() {
		// not used
	}

	public void resume() {
		// not used		
	}
	
	public void reconfigure(Properties last, Properties current) {
		// not used
		
	}
	
	public void restart() {
		// not used
		
	}

	///////////////////////////////////////////////////////////////////////
	// Status informations
	///////////////////////////////////////////////////////////////////////
	
	// Error info flags
	protected static final short ERR_KC_UNPLUGGED = 0x0001;
	protected static final short ERR_RD_UNKNOWN = 0x0010;
	protected static final short ERR_DISABLED = 0x4000;
	protected static final short ERR_RESET = (short)0x8000;
	
	public short getErrFlags() {
		synchronized (Terminal.appLock) {
			short result = 0;
			// Server version 0 means no server connection and is reported as ERR_RESET.
			if (0 == ServerLink.getInstance().getServerVersion()) {
				// not connected to the server
				result |= ERR_RESET;
			}
			IdcReader reader = IdcReader.getInstance();
			// An active reader that is not connected, or any reader in error, is reported as
			// unknown.
			if ((reader.isActive() && !reader.isConnected()) || reader.isError()) {
				result |= ERR_RD_UNKNOWN;
			}
			if (Terminal.getInstance().isDisabled()) {
				result |= ERR_DISABLED;
			}
			return result;		
		}
	}
	
	// Status info flags
	protected static final short SF_ID_IS_PIN = 0x0001;
	protected static final short SF_ID_FROM_DEV1 = 0x0002;
	protected static final short SF_ID_EXTENDED = 0x0004;
	protected static final short SF_ID_IS_TEXT = 0x0008;
	protected static final short SF_SCAN_IDLE = 0x0010;
	protected static final short SF_COPY_IDLE = 0x0020;
	protected static final short SF_PRINTER_IDLE = 0x0040;
	protected static final short SF_ID_IS_NAME_PASSWD = (short)0x0080;
	protected static final short SF_CREDIT_INFO = (short)0x0100;
	protected static final short SF_ID_IS_CARD_PIN = (short)0x0200;
	protected static final short SF_ID_IS_CARD_PASSWD = (short)0x0400;
	protected static final short SF_USER_REPLICATION = (short)0x0800;	
	
	// Configuration flags
	protected static final short CF_LOGIN_BY_PIN = 0x0020;
	protected static final short CF_LOGIN_BY_PASSWD = 0x0040;
	protected static final short CF_LOGIN_BY_IDCARD = 0x0080;
	protected static final short CF_LOGIN_IDCARD_REQUIRED = 0x0100;
	
	// Server versions
	protected static final int SERVER_5_1_14 = 83955200;
	protected static final int SERVER_5_1_59 = 83966720;
	protected static final int SERVER_5_2_24 = 84023296;
	protected static final int SERVER_5_2_60 = 84032512;
	protected static final int SERVER_5_2_88 = 84039680;
	protected static final int SERVER_5_3_0_30 = 84082718;
	
	private short getStsFlags(IDTag rdTag) {
		synchronized (Terminal.appLock) {
			// SF_CREDIT_INFO is always set because getStatus always appends the two credit blocks.
			short result = (short)(rdTag.flags | MfpState.getInstance().get() | SF_CREDIT_INFO);
			return result;
		}
	}

	protected int storeCreditInfo(Session s, byte[] dst, int pos) {
		// With no session, 8 zero bytes are still written so the status layout keeps its size.
		if (null == s) {
			Utils.writeLong(0, dst, pos);
			pos += 8;
		} else {
			Utils.writeInt(s.getSessionId(), dst, pos);
			pos += 4;
			// Cost is sent in thousandths and truncated toward zero, so 1.2345 becomes 1234.
			// SET_CREDIT reads credit on the same scale.
			Utils.writeInt((int)(s.getPredictedQuotaCount().cost * 1000), dst, pos);
			pos += 4;
		}
		return pos;
	}
	
	/**
	 * Returns a status structure.
	 */
	public byte[] getStatus() {
		synchronized (Terminal.appLock) {
			// collect the data
			IDTag rdTag = UdpSrvLink.getInstance().getLoginTag();
			// The fixed fields take 27 bytes and the two credit blocks 16. The content therefore
			// fills 43 + extId bytes of the 44 + extId allocated, and the last byte stays zero.
			byte[] result = new byte[32 + 12 + rdTag.extId.length];
			
			// 4 bytes	SecsFromStart
			int pos = 0;
			Utils.writeInt(Terminal.getInstance().secondsFromStart(), result, pos);
			pos += 4;
			
			// 1 byte	ID slot #
			result[pos++] = (byte)rdTag.seqNum;
			
			// 8 bytes	Internal ID + type
			Utils.copy(rdTag.id, result, pos);
			pos += 8;
			
			// 4 bytes	Secs From Read
			Utils.writeInt(Terminal.getInstance().secondsFromStart() - rdTag.readTime, result, pos);
			pos += 4;

			// 1 byte	Auth State
			Authentication authentication = Authentication.getInstance();
			// 0 means locked, 0x01 unlocked, 0x81 unlocked with color copying allowed.
			result[pos++] = (byte)(!authentication.isUnlocked() ? 0 : (authentication.isCopyColorAllowed() ? 0x81 : 0x01));
			
			// 4 bytes	Seconds To Lock
			Utils.writeInt(authentication.getTimeToLock(), result, pos);
			pos += 4;
			
			// 1 byte	GUI State Flags
			result[pos++] = (byte)GuiState.get();
			
			// 2 bytes	Error Info Flags
			Utils.writeShort(getErrFlags(), result, pos);
			pos += 2;
			
			// 2 bytes	Status Info Flags
			Utils.writeShort(getStsFlags(rdTag), result, pos);
			pos += 2;
			
			// N * 1 byte	Extended Internal ID 
			Utils.copy(rdTag.extId, result, pos);
			pos += rdTag.extId.length;
			
			// 8 bytes	print credit info (session ID, predicted cost)
			pos = storeCreditInfo(SessionManager.getInstance().getPrint(), result, pos);
			// 8 bytes	scan credit info (session ID, predicted cost)
			pos = storeCreditInfo(SessionManager.getInstance().getScan(), result, pos);
			
			return result;
		}
	}
	
	/**
	 * getConfigV1 - returns a configuration, V1 format.
	 * Allows parameterless response - used for second part of GetConfigV2 command.
	 */
	protected void getConfigV1(byte[] resp) { // reads from permanent storage
		// With resp null the reply buffer is allocated here. Otherwise the fields are written from
		// offset 0 of the caller's buffer, which must hold at least 21 bytes. Layout:
		// 2+2+1+4+4+4+4 = 21; the skipped routing bytes stay zero in a fresh buffer.
		byte[] buff = resp;
		if (null == buff) {
			// create the response packet
			buff = response.data = new byte[21];
		}
		
		// 2 bytes	- 'anonymous login' setting (bitset)
		// 2 bytes	- converter preset in secs (not used)
		// 1 byte	- converter settings (not used)
		// 4 bytes	- core routing settings (not used)
		// 4 bytes	- spooler nice level for converter processes (not used)
		// 4 bytes	- min. server build version (not used)
		// 4 bytes	- IP address
		
		// 2 bytes	- 'anonymous login' settings
		int pos = 0;
		Utils.writeShort((short)0, buff, pos);
		pos += 2;
		
		// 2 bytes	- converter preset in secs
		Utils.writeShort((short)0, buff, pos);
		pos += 2;
		
		// 1 byte	- converter settings
		buff[pos++] = 0;
		
		// 4 bytes	- core routing settings
		pos += 4;
		
		// 4 bytes	- spooler nice level for converter processes
		Utils.writeInt(0, buff, pos);
		pos += 4;
		
		// 4 bytes	- min. server build version
		Utils.writeInt(0, buff, pos);
		pos += 4; 
		
		// 4 bytes	- IP address
		byte[] ip = NetUtils.getHostAddr(PropManager.getInstance().getServerName(), true, true).getAddress();
		Utils.copy(ip, buff, pos);
		pos += 4;
	}
	
	/**
	 * storeConfigV1 - stores the configuration, V1 format.
	 */
	protected void storeConfigV1(Properties cfg) {	// writes to permanent storage
		Logger.info("Configuration received from " + command.remoteAddr.getHostAddress() + ".");
		
		boolean save = null == cfg;
		Properties props = save ? PropManager.getInstance().getStoredProperties() : cfg;
		
		// 2 bytes	- 'anonymous login' setting (bitset) - ignored
		// 2 bytes	- converter preset in secs (not used)
		// 1 byte	- converter settings (not used)
		// 4 bytes	- core routing settings (not used)
		// 4 bytes	- spooler nice level for converter processes (not used)
		// 4 bytes	- min. server build version (not used)
		// 4 bytes	- IP address
		
		int pos = 17; // skip the ignored
		
		// Four 0xFF bytes read as -1 and keep the stored server address. Any other four bytes are
		// taken as an IPv4 address.
		if (-1 != Utils.readInt(command.data, pos)) {
			byte[] ip = Utils.duplicate(command.data, pos, 4);
			try {
				InetAddress addr = InetAddress.getByAddress(ip);
				props.serverName = addr.getHostAddress();
			} catch (Exception e) {
				Logger.error("Error reading server address from UDP config.", e);
			}
		}
		
		if (save) {
			PropManager.getInstance().setProperties(props);
		}
	}
	
	/**
	 * getConfigV2 - returns a configuration, V2 format.
	 */
	public void getConfigV2(byte[] resp) { // reads from permanent storage
		byte[] buff = resp;
		if (null == buff) {
			// create the response packet
			buff = response.data = new byte[78];
		}
		// The first 21 bytes are the V1 layout, so the V2 fields start at 21.
		getConfigV1(buff);
		
		// 4 bytes	- configuration flags (low 16 bits written)
		int pos = 21;
		Properties cfg = PropManager.getInstance().getStoredProperties();
		// Login flags 0x20-0x80 are reported as stored and 0x1000000 as 0x100; the upper two bytes stay zero.
		Utils.writeShort((short)((cfg.configFlags & 0x000000E0) | ((cfg.configFlags & 0x01000000) >> 16)), buff, pos); 
		pos += 4;
		
		// 2 bytes	- language ID
		Utils.writeShort(Language.getInstance().getCurrentLocaleCode(), buff, pos);
		pos += 2;
		
		// 1 byte	- admin PIN set flag
		buff[pos++] = (byte)(0 < cfg.adminPin.length() ? 1 : 0);
		
		// 16 bytes - ignored
		pos += 16;
		
		// 1 byte	- conf. password set flag
		buff[pos++] = (byte)(0 < cfg.configPassword.length ? 1 : 0);
		
		// 16 bytes	- ignored
		pos += 16;
		
		// 1 byte	- card reader data (bitset)
		buff[pos++] = (byte)0xFF; // all on
		// The trailing 16 bytes stay zero. Total: 21+4+2+1+16+1+16+1+16 = 78.
		pos += 16;
	}
	
	/**
	 * storeConfigV2 - stores the configuration, V2 format.
	 * Returns true if successful, false on failure.
	 */
	protected boolean storeConfigV2(Properties cfg) { // writes to permanent storage
		// 21 bytes	- V1 configuration
		// 4 bytes	- configuration flags
		// 2 bytes	- language ID (ignored)
		// 1 byte	- admin PIN len
		// 16 bytes	- admin PIN
		// 1 byte	- current conf. password len
		// 16 bytes	- current conf. password
		// 1 byte	- new conf. password len
		// 16 bytes	- new conf. password
		boolean save = null == cfg;
		Properties props = save ? PropManager.getInstance().getStoredProperties() : cfg;
		// props is never null here, so storeConfigV1 does not save on its own. Saving happens once
		// at the end, and every refusal returns before setProperties is reached.
		storeConfigV1(props);
		
		int pos = 21;
		int val = Utils.readShort(command.data, pos);
		// An all-ones field means leave unchanged. The PIN and new password length bytes below
		// follow the same rule with -1.
		if (-1 != val) {
			// login flags 0x20-0x80 are kept, flag 0x100 maps to 0x1000000
			props.configFlags = (props.configFlags & 0xFEFFFF1F) | (val & 0x000000E0) | ((val & 0x00000100) << 16);
		}
		pos = 27;
		
		val = (int)command.data[pos++];
		if (-1 != val) {
			// configuration PIN length 
			if (4 > val || 16 < val) {
				Logger.error("Configuration refused: administrator PIN length must be 4 - 16.");
				return false;
			}
			// check if numeric
			for (int i = 0; i < val; i++) {
				if ('0' > command.data[pos + i] || '9' < command.data[pos + i] ) {
					Logger.error("Configuration refused: administrator PIN must be numeric.");
					return false;
				}
			}
			try {
				props.adminPin = new String(command.data, pos, val, "ASCII");
			} catch (UnsupportedEncodingException ex) { /* will never get here */ }
		}
		pos += 16;
		
		// When a configuration password is stored, the request must prove it. The length byte must
		// equal the stored length and the bytes must match. With no stored password the 17-byte
		// block is skipped unread. Either way pos ends at 61.
		if (null != props.configPassword && 0 != props.configPassword.length) {
			if (props.configPassword.length != (int)command.data[pos++]) {
				Logger.error("Configuration refused: invalid configuration password.");
				return false;
			}
			if (!MessageDigest.isEqual(Utils.duplicate(command.data, pos, props.configPassword.length), props.configPassword)) {
				Logger.error("Configuration refused: invalid configuration password.");
				return false;
			}
			pos += 16;
		} else {
			pos += 17;
		}
		
		val = (int)command.data[pos++];
		if (-1 != val) {
			// configuration password length
			if (0 > val || 16 < val) {
				Logger.error("Configuration refused: configuration password len must be 0 - 16.");
				return false;
			}
			props.configPassword = new byte[val];
			System.arraycopy(command.data, pos, props.configPassword, 0, val);
		}
		pos += 16;
		
		if (save) {
			PropManager.getInstance().setProperties(props);
		}
		
		return true;
	}
	
	/**
	 * storeServerName - stores the server name.
	 * Returns true if successful, false on failure.
	 */
	protected boolean storeServerName() { // writes to permanent storage
		int len = Utils.readShort(command.data, 0);
		// The length must be positive and fit in the data after the 2-byte prefix, so 12 bytes of
		// data allow up to 10.
		if (0 < len && command.data.length - 2 >= len) {
			Properties props = PropManager.getInstance().getStoredProperties();
			props.serverName = Utils.readString(command.data, 2, len);
			PropManager.getInstance().setProperties(props);
			return true;
		}
		Logger.error("Server name refused: wrong length (" + len + ").");
		return false;
	}
	
	/**
	 * getId - returns the device ID.
	 */
	protected void getId() {
		Device device = Device.getInstance();
				
		byte[] sn;
		try {
			sn = Utils.truncate(device.getSN(), 255).getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			sn = new byte[0];
		}
		
		byte[] model;
		try {
			model = Utils.truncate(device.getModel(), 255).getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			model = new byte[0];
		}
		
		// Fixed fields take 39 bytes: 4+1+1+2+1+2+4+1+1+4+8+2+8.
		response.data = new byte[39 + sn.length + model.length];
		
		// 4 bytes	- options
		int pos = 0;
		Utils.writeInt(0, response.data, pos);
		pos += 4;
		
		// 1 byte	- hardware version
		response.data[pos++] = device.getHWVersion();
		
		// 1 byte	- reserved
		response.data[pos++] = 0;
		
		// 2 bytes	- link version, major
		Utils.writeShort(LINK_VER, response.data, pos);
		pos += 2;
		
		// 1 byte	- link version, minor
		response.data[pos++] = LINK_REV;
		
		// 2 bytes	- capability flags
		Utils.writeShort(device.getCapabilityFlags(), response.data, pos);
		pos += 2;
		
		// 4 bytes	- app version
		Utils.writeInt(device.getAppVersion(), response.data, pos);
		pos += 4;
		
		// 1 byte	- serial number len
		response.data[pos++] = (byte)sn.length;
		
		// L * 1 byte	- serial number
		Utils.copy(sn, response.data, pos);
		pos += sn.length;
		
		// 1 byte	- model name len
		response.data[pos++] = (byte)model.length;
		
		// M * 1 byte	- model name
		Utils.copy(model, response.data, pos);
		pos += model.length;
		
		// 4 bytes	- extended capability flags
		Utils.writeInt(device.getExtendedCapabilityFlags(), response.data, pos);
		pos += 4;
		
		// 8 bytes	- support date & time
		Utils.writeLong(device.getRequiredSupportDate(), response.data, pos);
		pos += 8;
		
		// 2 bytes	- supported codepage
		Utils.writeShort(device.getSupportedCodepage(), response.data, pos);
		pos += 2;
		
		// 8 bytes	- system time
		Utils.writeLong(device.getSystemTime().getTime(), response.data, pos);
		pos += 8;
	}

	/**
	 * getDiscoverInfo - returns the reply to DISCOVER broadcast command.
	 */
	protected void getDiscoverInfo() {
		// 1 byte	- hardware version
		// 1 byte	- OEM type
		// 4 bytes	- app version
		int pos = 0;
		response.data = new byte[6];
		Device device = Device.getInstance();
		response.data[pos++] = device.getHWVersion();
		response.data[pos++] = (byte) device.getOemType();
		final int version = device.getAppVersion();
		// App version in big-endian order, most significant byte first.
		response.data[pos++] = (byte)(version >> 24);
		response.data[pos++] = (byte)(version >> 16);
		response.data[pos++] = (byte)(version >> 8);
		response.data[pos++] = (byte)version;
	}
	
	/**
	 * setGuiSessionState - sets current GUI session state.
	 */
	protected void setGuiSessionState() {
		// Masked to 0-255 so high byte values are not negative.
		int state = command.data[0] & 0xFF;
		int reason = command.data[1] & 0xFF;
		ServerLink.getInstance().setServerState(state, reason, true);
	}
	
	/**
	 * setServerInfo - processes server info, stores it in the serverLink object.
	 * Returns true on success, false on error.
	 */
	protected boolean setServerInfo() {
		int pos = 0;
		ServerInfo info = new ServerInfo();
		
		// 4 bytes	- server version
		info.version = Utils.readInt(command.data, pos);
		pos += 4;
		
		// 250 bytes	- NUL-terminated terminal URL
		info.url = Utils.readZTString(command.data, pos, 250);
		pos += 250;
		
		// checkLen(254) in execute covers the version and URL. The next block needs 8 more bytes,
		// so the shortest accepted packet is 262 bytes.
		if (command.data.length < pos + 8) {
			Logger.error("Server info refused: no config data.");
			return false;
		}
		// 2 bytes	- idle MFP timeout in seconds
		info.guiIdleTimeout = Utils.readShort(command.data, pos) & 0xFFFF;
		pos += 2;
		
		// 2 bytes	- language ID
		info.guiLangId = Language.getInstance().getLocaleName(Utils.readShort(command.data, pos));
		pos += 2;
		
		// 4 bytes	- control byte
		info.storeConfigFlags(Utils.readInt(command.data, pos));
		pos += 4;
		
		// Each tier below is read only when the server version reaches it and enough bytes remain
		// (here 6 more). Otherwise the info is stored with the fields read so far, and the later
		// fields are not set.
		if (info.version < SERVER_5_1_14 || command.data.length - 6 < pos) {
			ServerLink.getInstance().setServerInfo(info);
			return true;
		}
		
		// >= 4 bytes Server login ID for the terminal (v 5.1.14 and up)
		info.login = Utils.readInt(command.data, pos);
		pos += 4;
		
		// >= 2 bytes	SMTP Port (v 5.1.14 and up)
		info.smtpPort = Utils.readShort(command.data, pos) & 0xFFFF;
		pos += 2;
		
		if (info.version < SERVER_5_1_59 || command.data.length - 4 < pos) {
			ServerLink.getInstance().setServerInfo(info);
			return true;
		}
		
		// >= 4 bytes	Double-click mapping (v 5.1.59 and up)
		info.doubleClickMap = Utils.readInt(command.data, pos);
		pos += 4;
		
		if (info.version < SERVER_5_2_24 || command.data.length - 12 < pos) {
			ServerLink.getInstance().setServerInfo(info);
			return true;
		}
		
		// >= 4 bytes	IDLE user store timeout (v 5.2.24 and up)
		info.userStoreTimeout = Utils.readInt(command.data, pos);
		pos += 4;
		// >= 4 bytes	READY job store timeout (v 5.2.24 and up)
		info.readyJobStoreTimeout = Utils.readInt(command.data, pos);
		pos += 4;
		// >= 4 bytes	PRINTED job store timeout (v 5.2.24 and up)
		info.printedJobStoreTimeout = Utils.readInt(command.data, pos);
		pos += 4;
		
		if (info.version < SERVER_5_2_60 || command.data.length - 2 < pos) {
			ServerLink.getInstance().setServerInfo(info);
			return true;
		}
		
		// 2 bytes	Job storage filters (v 5.2.60 and up)
		info.storeJobFilters(Utils.readShort(command.data, pos));
		pos += 2;
		
		if (info.version < SERVER_5_2_88 || command.data.length - 3 < pos) {
			ServerLink.getInstance().setServerInfo(info);
			return true;
		}
		
		// 1 byte	Job archival resolution (v 5.2.88 and up)
		info.storeJobsArchResolution(command.data[pos++]);
		
		// 1 byte	Job archival range (v 5.2.88 and up)
		info.jobsArchRange = 0xFF & command.data[pos++];
		
		// 1 byte	Job archival file format (v 5.2.88 and up)
		info.jobsArchFormat = 0xFF & command.data[pos++];
		
		// The five 4-byte cluster addresses need 20 bytes.
		if (info.version < SERVER_5_3_0_30 || command.data.length - 20 < pos) {
			ServerLink.getInstance().setServerInfo(info);
			return true;
		}
		
		// 4 bytes	cluster server 0 (v 5.3.0-30 and up)
		info.clusterServer0 = Utils.readBytes(command.data, pos, 4);
		pos += 4;
		
		// 4 bytes	cluster server 1 (v 5.3.0-30 and up)
		info.clusterServer1 = Utils.readBytes(command.data, pos, 4);
		pos += 4;
		
		// 4 bytes	cluster server 2 (v 5.3.0-30 and up)
		info.clusterServer2 = Utils.readBytes(command.data, pos, 4);
		pos += 4;
		
		// 4 bytes	cluster server 3 (v 5.3.0-30 and up)
		info.clusterServer3 = Utils.readBytes(command.data, pos, 4);
		pos += 4;
		
		// 4 bytes	cluster server 4 (v 5.3.0-30 and up)
		info.clusterServer4 = Utils.readBytes(command.data, pos, 4);
		pos += 4;
		
		ServerLink.getInstance().setServerInfo(info);
		return true;
	}
	
	private void finishSession(int id) {
		// ID 0 is logged as finishing all sessions and is passed on to finish unchanged.
		if (0 == id) {
			Logger.info("Server finished all active sessions.");
		} else {
			Session session = SessionManager.getInstance().getBySessionId(id);
			if (null == session) {
				Logger.info("Server finished a session with an unknow ID, possibly direct print.");
			} else {
				Logger.info("Server finished the session ID " + id + ", user '" + session.getLogin() + "'.");
			}
		}
		SessionManager.getInstance().finish(id);
		
		// An event mask of 0 means there is nothing to signal.
		int event = SessionManager.getInstance().releaseIdleSubsystems();
		if (0 != event) {
			// generate event
			Event.getInstance().invoke(event);				
		}
	}
	
	
	/**
	 * execute - executes a UDP command.
	 * Returns Server Link response packet for a UDP packet,
	 * or null when no response is required.
	 */
	public UdpSrvPacket execute(final UdpSrvPacket cmd, final boolean retransmit) {
		// The command and response fields are per-call state and are cleared before returning. Two
		// packets handled at once would overwrite each other's fields.
		command = cmd;
		response = cmd.initResponsePacket();

		switch (command.opcode) {
		case 37:

			logCmd("GET_CONFIG");
			getConfigV1(null);
			break;
			
		case 38:

			logCmd("SET_CONFIG");
			// Checks run in order and stop at the first failure, whose storeError reply is
			// returned. A retransmitted packet keeps the default reply from initResponsePacket and
			// does not reapply the change.
			if (checkSid() && checkLen(21) && checkAdminLogin() && !retransmit) {
				// The V1 layout carries no password, so it is refused whenever a configuration
				// password is set. Only the V2 layout carries the password check.
				if (0 != PropManager.getInstance().getConfigPassword().length) {
					Logger.error("Configuration attempt from " + command.remoteAddr.getHostAddress() + " refused, configuration password is set.");
					storeError(ERC_OPCODE);					
				} else {
					storeConfigV1(null);
					PropManager.getInstance().reloadProperties();
					Event.getInstance().invoke(1); // reset
					response = null; // no response required here
				}
			}
			break;
		
		case 39:
			logCmd("SET_KC_LOCK");
				
			if (checkSid() && checkPid() && checkLen(6) && !retransmit) {
				// A zero byte 0 locks. Any other value unlocks, with bit 7 selecting color, bytes
				// 1-4 the timeout and byte 5 the pulse count.
				if (0 == command.data[0]) {
					Authentication.getInstance().lock();
				} else {
					int pos = 0;
					boolean color = (0 != (0x80 & command.data[pos++]));
				
					int timeout = Utils.readInt(command.data, pos);
					pos += 4;
				
					// Read as a signed byte, so values above 127 arrive negative.
					int pulseCnt = command.data[pos++];
				
					Authentication.getInstance().unlock(color, timeout, pulseCnt);
				}
			}
			break;
		
		case 41:
			logCmd("RESET_DEVICE");

			if (checkSid()) {
				Logger.info("UDP link received a reset command.");
				// Config flag bit 0 decides whether the terminal comes back disabled or enabled
				// after the reset.
				if (0 != (1 & PropManager.getInstance().getConfigFlags())) {
					Terminal.getInstance().disable();
				} else {
					Terminal.getInstance().enable();
				}
				Event.getInstance().invoke(1); // reset
				response = null; // no response required here
			}
			break;
		
		case 33:
			Logger.finer("UDP link CMD GET_ID.");

			getId();
			break;
			
		case 43: 
			logCmd("SET_SID");

			// checkSid is not called here, because this command is what sets the SID.
			if (checkPid() && checkLen(4) && !retransmit) {
				int newSid = Utils.readInt(command.data, 0);
				
				// accepted when the SID is already valid or unchanged
				boolean result = (0 != (4 & command.flags))
					|| (newSid == ServerLink.getInstance().getSid());				

				if (!result) {
					storeError(ERC_STATE);
				} else {
					final int sid = Utils.readInt(command.data, 0); 
					if (Logger.isFiner()) Logger.finer(
						"Server link UDP received SID 0x" + Integer.toHexString(sid) + ".");
					ServerLink.getInstance().setSid(sid);
				}				
			}
			break;
			
		case 45:
			logCmd("SET_SESSION_STATE");

			if (checkSid() && checkPid() && checkLen(2) && !retransmit) {
				setGuiSessionState();
			}
			
			break;
			
		case 46:

			logCmd("SET_SERVER_INFO");
			if (checkSid() && checkPid() && checkLen(254) && !retransmit) {
				if (!setServerInfo()) {
					storeError(ERC_DATA);
				}
			}
			break;
			
		case 47:

			logCmd("GET_CONFIG_V2");
			getConfigV2(null);
			break;
			
		case 48:

			logCmd("SET_CONFIG_V2");
			if (checkSid() && checkLen(78) && checkAdminLogin() && !retransmit) {
				if (!storeConfigV2(null)) {
					storeError(ERC_OPCODE);
				}
			}
			break;
			
		case 50:
			logCmd("GET_PAGE_COUNTERS");
			
			if (checkSid() && checkPid()) {
				response.data = new byte[104];	// data format - see the counter
				Counter cnt = Accounting.getInstance().getSubCount();

				if (Logger.isFiner()) Logger.finer("Sending sub-total counters: " + cnt.toString() + ".");
				cnt.appendToUdp(response.data, 0);
			}
			break;

		case 54:
			logCmd("GET_PAGE_COUNTERS V2");
			
			if (checkSid() && checkPid()) {
				response.data = new byte[56];	// data format - see the counter
				Counter cnt = Accounting.getInstance().getSubCount();

				if (Logger.isFiner()) Logger.finer("Sending sub-total counters v2: " + cnt.toString() + ".");
				cnt.appendToUdpV2(response.data, 0);
			}
			break;

		case 56:
			logCmd("GET_PAGE_COUNTERS V3");
			
			if (checkSid() && checkPid()) {
				response.data = new byte[160];	// data format - see the counter
				Counter cnt = Accounting.getInstance().getSubCount();

				if (Logger.isFiner()) Logger.finer("Sending sub-total counters v3: " + cnt.toString() + ".");
				cnt.appendToUdpV3(response.data, 0);
			}
			break;
			
		case 49:
			logCmd("CMD REQUEST_LOGOUT");

			if (checkSid() && checkPid()) {
				// check idle states
				response.data = new byte[2];
				
				// With config flag 8 clear, a fixed 1000 is reported. Otherwise it is the seconds
				// left to the GUI idle timeout: a 60 s timeout with 45000 ms idle gives 15.
				int timeToIdle = (0 == (8 & PropManager.getInstance().getConfigFlags())) ?
						1000 :
						Math.max(0, PropManager.getInstance().getGuiIdleTimeout()
							- (int)(GuiManager.getInstance().getIdleTime() / 1000));
				
				if (0 == timeToIdle) {
					// signal possible change
					if (GuiState.setIfValid(GuiState.LOGOUT_REQUESTED)) {
						Event.getInstance().invoke(1); // reset
					}
					// This break leaves the switch, so the reply carries two zero bytes.
					break;
				}
				
				Utils.writeShort((short)(timeToIdle), response.data, 0);
			}
			break;
			
		case 51:
			logCmd("RESET_PAGE_COUNTERS");

			if (checkSid() && checkPid() && !retransmit && checkLen(1)) {
				Accounting.getInstance().resetSubCount(
					0 != (0x04 & command.data[0]),
					0 != (0x02 & command.data[0]),
					0 != (0x01 & command.data[0]));
			}
			break;
			
		case 52:
			logCmd("FINISH_SESSION");

			if (checkSid() && checkPid() && !retransmit) {
				String loginName = null;
				
				// Data longer than 4 bytes holds a 4-byte length followed by that many UTF-8
				// bytes. Shorter data leaves loginName null.
				if (4 < command.data.length) {
					// read login from data
					int pos = 0;
					int len = Utils.readInt(command.data, pos);
					pos += 4;
					if (0 < len) {
						if (!checkLen(len + 4)) {
							break;
						}
						try {
							loginName = Utils.unescape(new String(command.data, 4, len, "UTF-8"));
						} catch (Exception ex) {
							Logger.error("Malformatted command parameter.", ex);
							storeError(ERC_DATA);
							break;
						}						
					}
				}
				
				SessionManager.getInstance().finish(loginName);
				
				int event = SessionManager.getInstance().releaseIdleSubsystems();
				if (0 != event) {
					// generate event
					Event.getInstance().invoke(event);				
				}
			}
			break;
			
		case 53:
			logCmd("REFRESH_SESSION");

			if (checkSid() && checkPid() && checkLen(4) && !retransmit) {
				int event = 0; 
				// Only byte 0 is read. Bits 0-2 select user, job and cost refresh and map to event
				// bits 0x04, 0x08 and 0x10.
				if (0 != (0x01 & command.data[0])) {
					// user data
					SessionManager.getInstance().markGuiSessionForUpdate(false, false, true, false, false, false
						, false);
					ServerJobManager.getInstance().markForUpdate(true, false, false, false);
					event |= 0x04;
				}
				if (0 != (0x02 & command.data[0])) {
					// job data
					ServerJobManager.getInstance().markForUpdate(false, false, false, true);
					event |= 0x08;
				}
				if (0 != (0x04 & command.data[0])) {
					// cost data
					SessionManager.getInstance().markGuiSessionForUpdate(false, false, false, false, false, true
						, false);
					event |= 0x10;
				}
				if (0 != event) { // call only if some work was done
					Event.getInstance().invoke(event);
				}
			}
			break;
		case 55:
			logCmd("SET_CREDIT");
			if (checkSid() && checkPid() && checkLen(12) && !retransmit) {
				// 4 bytes	- session ID
				// 4 bytes	- total credit
				// 4 bytes	- current credit
				Session s = SessionManager.getInstance().getBySessionId(Utils.readInt(command.data, 0));
				if (null == s) {
					Logger.info("SET_CREDIT command with unknown session ID, ignoring.");
					break;
				}
				// Credit values are in thousandths, so 12500 becomes 12.5.
				final double total = Utils.readInt(command.data, 4) / 1000.0;
				final double current = Utils.readInt(command.data, 8) / 1000.0;
				final StringBuffer sb = new StringBuffer(512);
				sb.append("User ").append(s.getLogin()).append(", session ID ").append(s.getSessionId());
				sb.append(" credit total ").append(Utils.dblToString(s.getCredit().getTotal()));
				if (s.getCredit().getTotal() != total) {
					sb.append(" -> ").append(Utils.dblToString(total));
				}
				sb.append(" current ").append(Utils.dblToString(s.getCredit().getCurrent())).append(" -> ").append(Utils.dblToString(current));
				// Free credit is logged before and after the update so the log shows its change.
				sb.append(" free ").append(Utils.dblToString(s.getCredit().getFreeCurrent()));
				s.getCredit().setTotal(total);
				s.getCredit().setCurrent(current);
				sb.append(" -> ").append(Utils.dblToString(s.getCredit().getFreeCurrent()));
				Logger.info(sb.append(".").toString());
			}
			break;
		case 57:
			logCmd("INITIALIZE");
			if (checkSid() && checkPid() && !retransmit) {
				// 16 bytes		- configuration hash
				if (ServerLink.getInstance().srvHttpConfig() && command.data.length >= 16) {
					// The 16-byte hash becomes a 32-character hex string.
					final String hash = Utils.byteArrayToHexString(command.data, 0, 16);
					final boolean result = HttpConfig.getInstance().startConfig(hash);
					// The reply is one byte: 1 when the configuration start was accepted, else 0.
					response.data = new byte[] { (byte)(result ? 0x01 : 0) };
				} else {
					response.data = new byte[] { 0 };
				}
			}
			break;
		case 58:
			logCmd("FINISH_SESSION_V2");
			
			if (checkSid() && checkPid() && checkLen(4) && !retransmit) {
				int sessionId = Utils.readInt(command.data, 0);
				finishSession(sessionId);
			}
			break;
			
		case 59:
			Logger.finer("UDP link CMD DISCOVER.");
			
			getDiscoverInfo();
			break;	

		case 61:
			logCmd("RESET_OFFLINE_LOG");
			
			if (checkSid() && checkPid() && !retransmit) {
				Accounting.getInstance().resetLog();
			}
			break;
			
		case 62:
			logCmd("SET_SERVER_NAME");

			if (checkSid() && checkLen(2) && checkAdminLogin() && !retransmit) {
				if (!storeServerName()) {
					storeError(ERC_OPCODE);
				}
			}
			break;
			
		default:
			Logger.error("Command refused - wrong opcode (" + command.opcode + ").");
			storeError(ERC_OPCODE);
			break;			
		}
		
		UdpSrvPacket result = response;
		response = null;
		command = null;
		return result;
	}
	
	protected void logCmd(String cmd) {
		if (Logger.isFiner()) Logger.finer(
			"Server link UDP CMD " + cmd + " from " + command.remoteAddr.getHostAddress() + ":" + command.remotePort + ".");
	}
		
	protected boolean checkSid() {
		// Bit 4 of the packet flags carries the SID check result and bit 2 the PID result.
		boolean result = 0 != (4 & command.flags);
		if (!result) {
			storeError(ERC_STATE);
			Logger.error("Command refused - wrong SID (0x" + Integer.toHexString(command.sid) + ").");
		}		
		return result;
	}
	
	protected boolean checkPid() {
		boolean result = 0 != (2 & command.flags);
		if (!result) {
			storeError(ERC_STATE);			
			Logger.error("Command refused - wrong PID (0x" + Integer.toHexString(command.pid) + ").");			
		}
		return result;
	}
	
	protected boolean checkLen(int minLen) {
		boolean result = minLen <= command.data.length;
		if (!result) {
			storeError(ERC_DATA);
			Logger.error("Command refused - wrong data length (" + command.data.length + " / " + minLen + ").");			
		}
		return result;
	}
	
	protected boolean checkAdminLogin() {
		boolean result = !Terminal.getInstance().isAdminMode();
		if (!result) {
			storeError(ERC_STATE);
			Logger.error("Command refused - local administration active.");
		}						
		return result;
	}
	
	protected void storeError(short errCode) {
		// Opcode 2 marks an error reply, and any data set earlier is replaced by the 2-byte code.
		response.opcode = 2;
		response.data = new byte[2];							
		Utils.writeShort(errCode, response.data, 0);
	}	
}
