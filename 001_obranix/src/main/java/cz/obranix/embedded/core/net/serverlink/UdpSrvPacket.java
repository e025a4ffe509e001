/*
 * Converts between the server-link UDP wire format and a packet object whose public fields hold
 * key id, pid, sid, flags, opcode and data. Discovery frames are a fixed two-byte header followed
 * by unencrypted data. Regular frames carry an 8-byte plain header (link version, device serial,
 * key id) and an encrypted, padded body holding the CRC, pid, sid, flags, opcode and data. decode
 * checks the plain header, decrypts in place, verifies the CRC and fills the fields; encode lays
 * out the fields, computes the CRC and then encrypts. initResponsePacket builds an answer that
 * carries over the request's key id, pid and return address.
 */
package cz.obranix.embedded.core.net.serverlink;

import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.PropManager;
import cz.obranix.embedded.core.Terminal;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.cipher.Ciph;
import cz.obranix.embedded.core.device.Device;
import cz.obranix.embedded.core.net.UdpLogWriter;
import cz.obranix.embedded.core.net.UdpPacket;

import java.util.Arrays;

/**
 * Datová struktura pro práci s UDP paketem. Data nejsou zašifrována.
 * 
 */
public class UdpSrvPacket extends UdpPacket {
	
	//discovery header
	private static final byte[] DISCOVER_HDR = {(byte) 0x00, (byte) 0x7A};
	/**
	 * Discovery payload starts right after the two-byte DISCOVER_HDR, both when decoding and when
	 * encoding.
	 */
	private static final int DISCOVER_DATA_POS = 2;
	//special broadcast serial number
	private static final byte[] BCAST_SN = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};

	//packet size
	public static final int PACKET_LEN_MIN	= 24;
	public static final int PACKET_LEN_MAX	= 502;
	/**
	 * The 22 subtracted is DATA_POS, so a frame at the maximum of 502 bytes leaves 480 bytes for
	 * data, cipher padding included.
	 */
	public static final int DATA_LEN_MAX	= PACKET_LEN_MAX - 22;	

	//flags
	public static final int FLG_RESPONSE			= 0x01;
	public static final int FLG_PID_SEQ_VALID		= 0x02;
	public static final int FLG_SID_VALID			= 0x04;
	public static final int FLG_FWUPD				= 0x08;
	/**
	 * Set in responses by initResponsePacket while the terminal is in admin mode.
	 */
	public static final int FLG_LOCAL_ADMINISTRATION= 0x20;
	public static final int FLG_HMAC_VALID			= 0x40;

	//reset device flags
	public static final int RCF_RESET_SCAN		= 0x01;
	public static final int RCF_RESET_COPY		= 0x02;
	public static final int RCF_RESET_PRINT		= 0x04;

	//ACK byte - answer from Server
	public static final int OP_ACK					= 1;
	public static final int OP_NACK					= 2;
	public static final int OP_V4_END				= 0x0F;

	public static final int MSG_STATUS_UPDATE		= 0x10;
	public static final int MSG_GET_NODE_INFO		= 0x12;
	public static final int MSG_V4_END				= 0x1F;

	//OPCODES - commands from Server
	public static final int CMD_INVALID						= 0x20;
	public static final int CMD_GET_ID						= 0x21;
	public static final int CMD_GET_KEY 					= 0x22;
	public static final int CMD_SET_KEY 					= 0x23;
	public static final int CMD_GET_STATUS					= 0x24;
	public static final int CMD_GET_CONFIG					= 0x25; 
	public static final int CMD_SET_CONFIG					= 0x26;
	public static final int CMD_SET_KC_LOCK					= 0x27;
	public static final int CMD_PERIPHERAL					= 0x28;
	public static final int CMD_RESET_DEVICE 				= 0x29;
	public static final int CMD_START_FWUPD 				= 0x2A;
	public static final int CMD_SET_SID 					= 0x2B;
	public static final int CMD_DBG_INVOKE_USER	 			= 0x2C;
	public static final int CMD_SET_SESSION_STATE			= 0x2D;
	public static final int CMD_SET_SERVER_INFO				= 0x2E;
	public static final int CMD_GET_CONFIG_V2 				= 0x2F; 
	public static final int CMD_SET_CONFIG_V2 				= 0x30;
	public static final int CMD_REQUEST_LOGOUT              = 0x31;
	public static final int CMD_GET_PAGE_COUNTERS           = 0x32;
	public static final int CMD_RESET_PAGE_COUNTERS         = 0x33;
	public static final int CMD_FINISH_SESSION              = 0x34;
	public static final int CMD_REFRESH_SESSION             = 0x35;
	public static final int CMD_GET_PAGE_COUNTERS_V2        = 0x36; 
	public static final int CMD_SET_CREDIT             = 0x37;
	public static final int CMD_GET_PAGE_COUNTERS_V3   = 0x38;
	public static final int CMD_INITIALIZE             = 0x39;
	public static final int CMD_FINISH_SESSION_V2      = 0x3A;
	public static final int CMD_DISCOVER               = 0x3B;
	public static final int CMD_SET_NODE_INFO          = 0x3C;
	public static final int CMD_RESET_OFFLINE_LOG      = 0x3D;
	public static final int CMD_SET_SERVER_NAME      = 0x3E;
	public static final int CMD_V4_END					= 0x4F;

	//link version
	private static final int LINK_VER 		= 76;


	//packet header
	private static final int LVER_POS 		= 0;
	private static final int SN_POS			= 1;	
	private static final int SN_LEN			= 6;	
	private static final int KID_POS 		= 7;	
	/**
	 * Bytes 0 to 7 (version, serial, key id) travel in clear; everything from this offset on is
	 * encrypted, starting with the CRC.
	 */
	private static final int HDR_LEN 		= 8;	
	private static final int CRC_POS 		= 8;	
	private static final int PID_POS		= 12;
	private static final int SID_POS 		= 16;
	private static final int FLG_POS 		= 20;
	private static final int OP_POS 		= 21;
	/**
	 * The encrypted body before the data is 14 bytes (CRC 4, pid 4, sid 4, flags 1, opcode 1), and
	 * encode pads DATA_POS - HDR_LEN plus the data length.
	 */
	private static final int DATA_POS 		= 22;
	

	/**
	 * KeyID
	 */
	public byte kid;
	
	/**
	 * Váže na to odpovědi od serveru
	 */
	public int pid = 0;
	
	/**
	 * Session id
	 */
	public int sid = 0;
	
	/**
	 * Flags
	 */
	public byte flags;
		
	/**
	 * Operační kód
	 */
	public byte opcode;
	
	/**
	 * Data mohou obsahovat výplň šifry.
	 * Přístup k datovým bytům je dán velikostí pole data.
	 */
	public byte[] data = null;
	
	
	
	public int getMaxPacketLen() {
		return PACKET_LEN_MAX;
	}


	public int getMaxDataLen() {
		return DATA_LEN_MAX;
	}
	
	
	public boolean isResponse() {
		return Utils.isAnyFlagSet(flags, FLG_RESPONSE);
	}
	
	public boolean isPidSet() {
		return Utils.isAnyFlagSet(flags, FLG_PID_SEQ_VALID);
	}
	
	public boolean isSidSet() {
		return Utils.isAnyFlagSet(flags, FLG_SID_VALID);
	}
	
	/**
	 * Copies kid and pid so the server can match the answer to its request, but takes sid from
	 * ServerLink's current session rather than from the request; data stays null, which encode
	 * treats as empty.
	 */
	public UdpSrvPacket initResponsePacket() {
		UdpSrvPacket result = new UdpSrvPacket();
		result.kid = kid;
		result.pid = pid;
		result.sid = ServerLink.getInstance().getSid();
		result.flags = (byte) (FLG_RESPONSE
				| FLG_SID_VALID
				| (Terminal.getInstance().isAdminMode() ? FLG_LOCAL_ADMINISTRATION : 0));
		result.opcode = opcode;
		result.remoteAddr = remoteAddr;
		result.remotePort = remotePort;
		return result;
	}	
	
	/**
	 * Sets the return address before decoding, so it is kept even when decoding fails; a null
	 * payload is rejected without logging.
	 */
	public boolean decode(UdpPacket packet, UdpLogWriter log) {
		if (null == packet.data)
			return false;
		this.remoteAddr = packet.remoteAddr;
		this.remotePort = packet.remotePort;
		return decode(packet.data, 0, packet.data.length, log);
	}
	
	
	/**
	 * A regular frame is decrypted in place and its CRC field zeroed, so buff no longer holds the
	 * received bytes afterwards. On success, data holds everything from DATA_POS up to len, cipher
	 * padding included.
	 */
	public boolean decode(byte[] buff, int from, int len, UdpLogWriter log) {
		if (null == buff || buff.length < from + len) {
			log.rxError("refused invalid packet (length " + len + ")");
			return false;
		}
		// Discovery frames skip every other check, carry no key id or session, and are mapped onto
		// opcode CMD_DISCOVER.
		if (Utils.contains(buff, from, DISCOVER_HDR)) {
			if (Logger.isDebug())
				log.debug("RX discover request");
			kid = 0;
			pid = 0;
			sid = 0;
			flags = 0;
			opcode = CMD_DISCOVER;
			data = Utils.duplicate(buff, from + DISCOVER_DATA_POS, len - DISCOVER_DATA_POS);
			return true;
		}
		byte[] sn = Utils.duplicate(buff, from + SN_POS, SN_LEN);
		// Checks in order: length between 24 and 502; encrypted part already a whole padded length
		// (getPaddedLen leaves it unchanged); only the high four bits of the version byte matching
		// LINK_VER; a key id accepted by isKidValid; and a serial equal to BCAST_SN or this
		// device's UID.
		boolean valid 
				= PACKET_LEN_MIN <= len 
					&& len <= PACKET_LEN_MAX
					&& len - HDR_LEN == Ciph.getInstance().getPaddedLen(len - HDR_LEN)
					&& (LINK_VER & 0xf0) == (buff[from + LVER_POS] & 0xf0)
					&& isKidValid(buff[from + KID_POS])
					&& (Arrays.equals(sn, BCAST_SN) || Arrays.equals(sn, Device.getInstance().getUID()));					
		if (!valid) {
			log.rxError("refused invalid packet (length " + len 
					+ ", header '" + Utils.byteArrayToHexString(buff, from, HDR_LEN) + "')");
			return false;
		}

		// The key id is read from the still-plain header, so decryption has to happen before any
		// body field is read.
		Ciph.getInstance().decryptInPlace(buff, from + HDR_LEN, len - HDR_LEN, buff[from + KID_POS]);
		// Logs at most 80 data bytes and appends '..' when more follow.
		if (Logger.isDebug())
			log.debug("RX packet (length " + len + "): " 
					+ Utils.byteArrayToHexString(buff, from, HDR_LEN) + "-"
					+ Utils.byteArrayToHexString(buff, from + HDR_LEN, 4) + "-"
					+ Utils.byteArrayToHexString(buff, from + PID_POS, 4) + "."
					+ Utils.byteArrayToHexString(buff, from + SID_POS, 4) + "-"
					+ Utils.byteArrayToHexString(buff, from + FLG_POS, 1) + "-"
					+ Utils.byteArrayToHexString(buff, from + OP_POS, 1) + "="
					+ Utils.byteArrayToHexString(buff, from + DATA_POS, Math.min(len - DATA_POS, 80))
					+ ((DATA_POS + 80 < len) ? ".." : ""));
		
		int rxCrc = Utils.readInt(buff, from + CRC_POS);
		// The sender computed the CRC with this field zero, so it is cleared before recomputing
		// over all len bytes, padding included.
		Utils.writeInt(0, buff, from + CRC_POS);
		int crc = Ciph.getInstance().getCrc32(buff, from, len);
		if (rxCrc != crc) {
			log.rxError("refused invalid packet (received CRC 0x" + Integer.toHexString(rxCrc)
				+ ", computed CRC 0x" + Integer.toHexString(crc) + ")");
			return false;
		}
					
		kid = buff[from + KID_POS];
		pid = Utils.readInt(buff, from + PID_POS);
		sid = Utils.readInt(buff, from + SID_POS);
		flags = buff[from + FLG_POS];
		opcode = buff[from + OP_POS];
		data = Utils.duplicate(buff, from + DATA_POS, len - DATA_POS);
		
		return true;
	}


	/**
	 * For a regular frame with 10 data bytes, 14 + 10 = 24 bytes go through the cipher's padding
	 * and the 8 header bytes are added in front. The CRC is computed while its own field is still
	 * zero, and then the body from byte 8 is encrypted.
	 */
	public byte[] encode(UdpLogWriter log) {
		if (null == data)
			data = new byte[0];

		// Discovery responses are sent as DISCOVER_HDR plus data, unencrypted and without a CRC.
		if (CMD_DISCOVER == opcode) {
			if (Logger.isDebug())
				log.debug("TX discover response");
			byte[] result = new byte[DISCOVER_DATA_POS + data.length];
			Utils.copy(DISCOVER_HDR, result, 0);
			Utils.copy(data, result, DISCOVER_DATA_POS);
			return result;
		}

		byte[] result = new byte[HDR_LEN + Ciph.getInstance().getPaddedLen((DATA_POS - HDR_LEN) + data.length)];
		result[LVER_POS] = (byte) LINK_VER;
		Utils.copy(Device.getInstance().getUID(), result, SN_POS);
		// A zero kid means none was chosen yet; getEncKid picks one, and the choice is stored back
		// on this packet.
		if (0 == this.kid)
			this.kid = getEncKid();
		result[KID_POS] = this.kid;
		Utils.writeInt(this.pid, result, PID_POS);
		Utils.writeInt(this.sid, result, SID_POS);
		result[FLG_POS] = this.flags;
		result[OP_POS] = this.opcode;
		Utils.copy(this.data, result, DATA_POS);		

		// Padding bytes are still zero from allocation at this point, which matches what decode
		// recomputes over.
		int crc = Ciph.getInstance().getCrc32(result, 0, result.length);
		Utils.writeInt(crc, result, CRC_POS);

		if (Logger.isDebug())
			log.debug("TX packet (length " + result.length + "): " 
					+ Utils.byteArrayToHexString(result, 0, HDR_LEN) + "-"
					+ Utils.byteArrayToHexString(result, HDR_LEN, 4) + "-"
					+ Utils.byteArrayToHexString(result, PID_POS, 4) + "."
					+ Utils.byteArrayToHexString(result, SID_POS, 4) + "-"
					+ Utils.byteArrayToHexString(result, FLG_POS, 1) + "-"
					+ Utils.byteArrayToHexString(result, OP_POS, 1) + "="
					+ Utils.byteArrayToHexString(result, DATA_POS, Math.min(result.length - DATA_POS, 80))
					+ ((DATA_POS + 80 < result.length) ? ".." : ""));
		// Only bytes from HDR_LEN onward are encrypted, so the receiver can read the key id before
		// decrypting.
		Ciph.getInstance().encryptInPlace(result, HDR_LEN, result.length - HDR_LEN, kid);
		
		return result;
	}


	/**
	 * Accepts only key ids 2, 3 and 4, and only when the cipher holds a key for that id.
	 */
	private boolean isKidValid(byte kid) {
		return Ciph.getInstance().isCiphKeySet(kid) && (2 == kid || 3 == kid || 4 == kid);
	}
	

	/**
	 * Preference order: 4 when a custom UDP key is configured, otherwise 3 if its key is set,
	 * otherwise 2.
	 */
	private byte getEncKid() {
		if (PropManager.getInstance().isCustomUdpKeySet())
			return 4;
		if (Ciph.getInstance().isCiphKeySet(3))
			return 3;
		return 2;
	}

}
