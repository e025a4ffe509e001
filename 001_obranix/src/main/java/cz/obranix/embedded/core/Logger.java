/*
 * Keeps log events in a 255-slot ring in memory and appends them, encrypted, to a head file on the
 * HDD. When the head grows too big, it is compressed into one of 199 numbered slot files. All
 * static helpers go through write(), which builds each Event from a timestamped, level-tagged
 * message, the caller's thread and stack frame, and an optional exception trace, then pushes it
 * into the ring under logLock. The LogFlusher daemon wakes every 5 s, or when the ring passes half
 * full, and stores pending events. It rotates the head into the next slot and logs memory stats.
 * sendAll and exportToUsb write every slot oldest-first, then a fresh head snapshot, as framed
 * blocks. Disk work is serialized on hddIOLock, which is always taken before logLock.
 */
package cz.obranix.embedded.core;

import cz.obranix.embedded.core.cipher.Ciph;
import cz.obranix.embedded.core.device.Device;
import cz.obranix.embedded.core.device.HddStorage;
import cz.obranix.embedded.core.device.MfpState;
import cz.obranix.embedded.core.device.UsbStorage;
import cz.obranix.embedded.core.net.serverlink.ServerApi;
import cz.obranix.embedded.core.net.serverlink.ServerLink;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.zip.Deflater;

/**
 * All static helpers dereference the object held in instance, so setInstance must run before the
 * first log call, or getInstance() returns null and the helper throws a NullPointerException.
 */
public class Logger implements Module {
	// Log Size Limits
	public static int LOG_HEAD_LEN_MAX = 600000;
	/**
	 * While the MFP is idle the head is rotated once it exceeds 600000 bytes, and while it works
	 * at 700000. Past 800000 the head is deleted instead of being compressed.
	 */
	public static int LOG_HEAD_LEN_MAX_MFP_WORKING = 700000;
	public static int LOG_HEAD_LEN_XXX_LIMIT = 800000; // Manual trim off
	/**
	 * Slots are named log0 through log198; rotation wraps back to log0 at this count.
	 */
	public static int LOG_FILES_COUNT_LIMIT = 199;
	/**
	 * The message part is cut to 8192 chars after its header, and the context and stack parts to
	 * half that, 4096 each.
	 */
	public static int LOG_MSG_LEN_MAX = 8192;
	public static int STACK_TRACE_LEVEL = 6;

	/**
	 * Ten minutes in milliseconds, checked by mayRepeat.
	 */
	public static long REPEAT_LOG_INTERVAL = 600000;
	
	// ------------------------------------------------------------------------	

	private static final String LOG_FN = "log";

	/**
	 * Append-only file of encrypted events; every stored Event is added to its end.
	 */
	private static final String LOG_HEAD = "loghd";
	/**
	 * Fixed 12-byte marker written before each exported block, followed by a 4-byte length. A
	 * marker with length 0 ends the export stream.
	 */
	private static final byte[] OUT_BLOCK_HDR = new byte[] {
		0x25, 0x14, (byte)0x97, 0x46, 0x14, (byte)0xd6, (byte)0x86, 0x14,
		0x25, 0x14, (byte)0x97, 0x46,
	};

	/**
	 * Stays -1 until initFilePos scans the slots; after that it is the slot kept empty that
	 * separates the newest file from the oldest.
	 */
	private static volatile int saveSlotFNum = -1;
	
	protected static Logger instance;
	public static Logger getInstance() {
		return instance;
	}
	public static void setInstance(Logger impl) {
		instance = impl;
	}
	
	public void setInstance(Module inst) {
		setInstance((Logger)inst);
	}
	
	/**
	 * Guards the ring, maxEventLen, lastEvtUpdate, logLevel and dateFormat, and is the monitor the
	 * flusher waits on.
	 */
	protected static final Object logLock = new Object();
	/**
	 * Serializes every HDD log file operation; code holding it may then take logLock, never the
	 * other way round.
	 */
	private static final Object hddIOLock = new Object();

	// ------------------------------------------------------------------------

	public void start() {
		// Queued under logLock because other threads may already be calling write().
		synchronized (logLock) {
			events.putAt(0, new Event("\r\n\r\nLOGGING STARTED", "-", "\r\n"));
		}
		logFlusher = new LogFlusher();
		logFlusher.setName("LogFlusher");
		// Daemon, so the flusher never keeps the VM alive on shutdown.
		logFlusher.setDaemon(true);
		logFlusher.start();
	}

	/**
	 * The final message is logged while the flusher still runs, since a full queue asks it to
	 * flush. Interrupting ends the flusher; flush() then writes the rest on this thread.
	 */
	public void stop() {
		info("Logging module stopped.");
		if(null != logFlusher) {
			logFlusher.interrupt();
			logFlusher = null;
		}
		flush();
	}

	public void plug() {
	}

	public void unplug() {
	}

	public void suspend() {
		// The flusher skips disk work while the app is SUSPENDED, so pending events are written
		// here first.
		flush();
	}

	public void resume() {
	}
	
	public void reconfigure(Properties last, Properties current) {
		setLevel(current.logLevel);
	}
	
	public void restart() {
		setLevel(PropManager.getInstance().getLogLevel());
	}

	// ------------------------------------------------------------------------

	public class Event {

		public final String message;
		public final String context;
		public final String stack;
		
		/**
		 * Makes store() idempotent, so an event is appended to the head only once even if it is
		 * handed over twice.
		 */
		private boolean stored;
		
		public Event(String msg) {
			this(msg, null, null);
		}
		
		public Event(String msg, String ctx, String st) {
			message = null == msg ? "" : msg;
			context = null == ctx ? "" : ctx;
			stack = null == st ? "" : st;
		}
		
		/**
		 * Counts chars, not bytes; storeEvents multiplies the maximum by 3 because utf8 emits up
		 * to 3 bytes per char.
		 */
		public int getLength() {
			return message.length() + context.length() + stack.length();
		}
		
		// A memory/gc optimization
		private int utf8(String src, byte[] dst, int pos) {
			int len = src.length();
			for(int i = 0; i < len; i++) {
				char c = src.charAt(i);
				if(c < 0x80) {
					dst[pos++] = (byte)c;
				} else if(c < 0x800) {
					dst[pos++] = (byte)(0xc0 | (c >> 6));
					dst[pos++] = (byte)(0x80 | (c & 0x3f));
				} else {
					dst[pos++] = (byte)(0xe0 | (c >>> 12));
					// Middle six bits of the 16-bit char, tagged with the 10xxxxxx continuation
					// prefix.
					dst[pos++] = (byte)(0x80 | (c & 0xfff) >> 6);
					dst[pos++] = (byte)(0x80 | (c & 0x3f));
				}
			}
			return pos;
		}
		
		/**
		 * Lays out message, " (", context, ")" and stack, pads with spaces to the cipher's padded
		 * length and ends with CRLF. It then encrypts that span in place and returns its length,
		 * which is what store() writes.
		 */
		private int encrypt(byte[] dst) {
			int pos = utf8(message, dst, 0);
			dst[pos++] = (byte)' ';
			dst[pos++] = (byte)'(';
			pos = utf8(context, dst, pos);
			dst[pos++] = (byte)')';
			pos = utf8(stack, dst, pos);
			// Adds 2 before padding so that the CRLF always fits inside the padded length.
			int len = Ciph.getInstance().getPaddedLen(pos + 2);
			for(; pos < len - 2; pos++) {
				dst[pos] = (byte)' ';
			}
			dst[pos++] = '\r';
			dst[pos++] = '\n';
			Ciph.getInstance().encryptInPlace(dst, 0, len, 26);
			return len;
		}

		/**
		 * buff is shared by every event in one storeEvents pass, and it is sized there for the
		 * longest event.
		 */
		public void store(OutputStream os, byte[] buff) throws IOException {
			if(stored) return;
			int len = encrypt(buff);
			os.write(buff, 0, len);
			stored = true;
		}
		
		public String toString() {
			return "" + message + (null == context ? "" : " (" + context + ")");
		}
	}
	
	// ------------------------------------------------------------------------

	public void flush() {
		// Holding hddIOLock keeps this append from interleaving with a rotation or an export.
		synchronized (hddIOLock) {
			storeEvents();
		}
	}
	
	// ------------------------------------------------------------------------

	private final CircularBuff events = new CircularBuff(255);
	/**
	 * -1 means nothing is pending since the last store; the flusher skips storeEvents in that
	 * case.
	 */
	private long lastEvtUpdate = -1;
	/**
	 * Longest getLength() seen since the last store; it sizes the encryption buffer.
	 */
	private int maxEventLen;

	// ------------------------------------------------------------------------
	
	private static final int OFFSET = 2048;
	
	// ------------------------------------------------------------------------

	private static LogFlusher logFlusher;
	
	// ------------------------------------------------------------------------
	
	private Event[] getEvents() {
		Event[] result;
		// The array is filled under logLock, so it is a consistent snapshot, and storing can
		// proceed after the lock is released.
		synchronized (logLock) {
			result = new Event[events.size()];
			events.unroll(result);
		}
		return result;
	}
	
	/**
	 * Flush policy: nothing is done while more than half of the 255 slots are free. In app state
	 * 50 it returns true, and write() flushes the ring on the calling thread once it has left
	 * logLock, otherwise the flusher thread is woken. logLock is reentrant, so the nested severe()
	 * call re-enters here.
	 */
	private boolean pushEvent(Event event) {
		synchronized(logLock) {
			int len = event.getLength();
			if(maxEventLen < len)
				maxEventLen = len;
			lastEvtUpdate = System.currentTimeMillis();
			events.push(event);
			if(events.capacity / 2 < events.free()) {
				return false;
			} else if(AppState.is(AppState.STARTING)) {
				return true;
			} else {
				LogFlusher flusher = logFlusher;
				if(null != flusher) flusher.startFlush();
				if(1 == events.free()) {
					severe("Application log queue full, older messages may be overwritten.");
				}
				return false;
			}
		}
	}
	
	/**
	 * Built lazily in write() and only used under logLock, because SimpleDateFormat is not
	 * thread-safe.
	 */
	private static SimpleDateFormat dateFormat;
	
	// ------------------------------------------------------------------------
	
	private void storeEvents() {
		OutputStream os = null;
		try {
			HddStorage storage = HddStorage.getInstance();
			// Without ready storage, events stay in the ring and are stored on a later call.
			if(null == storage || !storage.isReady()) {
				return;
			}
			os = HddStorage.getInstance().openWrite(LOG_HEAD, true);
			Event[] evts;
			byte[] buff;
			// Snapshot, clear and buffer sizing happen under logLock; encryption and disk writes
			// happen after it, so loggers are not held up by I/O. For example, maxEventLen 100
			// gives getPaddedLen(305), where 5 covers " (", ")" and CRLF.
			synchronized(logLock) {
				evts = getEvents();
				events.clear();
				buff = new byte[Ciph.getInstance().getPaddedLen(maxEventLen * 3 + 5)];
				maxEventLen = 0;
			}
			for(int i = 0; i < evts.length; i++) {
				evts[i].store(os, buff);
			}
			synchronized(logLock) {
				// Resets the marker only when no event arrived during the write, so the flusher
				// still stores any that did.
				if(0 == events.size()) lastEvtUpdate = -1;
			}
		} catch(Exception e) {
			return;
		} finally {
			Utils.close(os);
		}
	}
	
	/**
	 * Runs its scan once. The first empty slot becomes saveSlotFNum, and the loop stops at the
	 * next empty one. For example, with log0 to log4 filled and log5 and log6 empty, saveSlotFNum
	 * becomes 5 and the scan ends at fnum 6.
	 */
	private void initFilePos() throws IOException {
		if(-1 != saveSlotFNum) return;
		int size = 0, fnum;
		for(fnum = 0; fnum < LOG_FILES_COUNT_LIMIT; fnum++) {
			String fn = LOG_FN + fnum;
			int len = (int)HddStorage.getInstance().getFileLen(fn);
			if(len <= 0) {
				if(-1 != saveSlotFNum)
					break;
				else
					saveSlotFNum = fnum;
			}
			size += len;
		}
		info("Log position intialized (free file at slot " + saveSlotFNum + ", stored size " + 
			size + ", last used file at slot " + fnum + ").");
	}
	
	/**
	 * Lists all 199 names oldest-first, starting at the empty boundary slot. With saveSlotFNum 5
	 * the order is log5 to log198, then log0 to log4.
	 */
	private String[] getFileList() throws IOException {
		initFilePos();
		String[] result = new String[Logger.LOG_FILES_COUNT_LIMIT];
		int pos = 0;
		for(int i = saveSlotFNum; i < Logger.LOG_FILES_COUNT_LIMIT; i++) {
			result[pos++] = Logger.LOG_FN + i;
		}
		for(int i = 0; i < saveSlotFNum; i++) {
			result[pos++] = Logger.LOG_FN + i;
		}
		return result;
	}
	
	/**
	 * Decrypts the head, raw-deflates it (nowrap), prefixes the compressed length and re-encrypts
	 * the result into dst, which is a slot or temp file. An empty head is skipped, and one over
	 * 800000 bytes is deleted.
	 */
	private void storeHeadFile(String dst) throws IOException {
		InputStream is = null;
		OutputStream os = null;
		Deflater df = null;
		try {
			finer("Log storing head file.");
			int rdlen = (int)HddStorage.getInstance().getFileLen(LOG_HEAD);
			if(rdlen <= 0) {
				finer("Log head file empty, skipping.");
				return;
			} else if(Logger.LOG_HEAD_LEN_XXX_LIMIT < rdlen) {
				error("Log head has grown over limit, trimming (head size: " + rdlen + ").");
				HddStorage.getInstance().delete(LOG_HEAD);
				return;
			}
			is = HddStorage.getInstance().openRead(LOG_HEAD);
			// The buffer carries OFFSET spare bytes ahead of the head data for the compressed
			// output.
			byte[] buff = new byte[rdlen + Logger.OFFSET];
			int read = Utils.readBuff(is, buff, Logger.OFFSET);
			is.close();
			is = null;
			// A short read or an unpadded length is logged, and the length is recomputed before
			// decryption.
			if(read != rdlen || read != Ciph.getInstance().getPaddedLen(read)) {
				error("Log head not aligned, truncating.");
				read = Ciph.getInstance().getPaddedLen(read - 16);
			}
			Ciph.getInstance().decryptInPlace(buff, Logger.OFFSET, read, 26);
			df = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
			df.setInput(buff, Logger.OFFSET, read);
			df.finish();
			// The compressed output is capped at read bytes, so it fits in the buffer after the
			// 4-byte prefix.
			int len = df.deflate(buff, 4, read);
			// end() releases the Deflater's native memory; df is then set to null so the finally
			// block skips it.
			df.end();
			df = null;
			Utils.writeInt(len, buff, 0);
			// The padded length covers the 4-byte prefix plus the compressed data, so the whole
			// block is encrypted as one span.
			int paddlen = Ciph.getInstance().getPaddedLen(len + 4);
			Ciph.getInstance().encryptInPlace(buff, 0, paddlen, 26);
			os = HddStorage.getInstance().openWrite(dst);
			os.write(buff, 0, paddlen);
			os.close();
			os = null;
			finer("Log head file stored (" + rdlen + " -> " + paddlen + ").");
		} finally {
			Utils.close(is);
			Utils.close(os);
			try { if(null != df) df.end(); } catch(Exception e) {}
		}
	}

	/**
	 * Builds the export name from serial number, UID and local system time, for example
	 * <sn>_<uid>_20240101-120000.log.
	 */
	private static String getLogfileName() {
		Device device = Device.getInstance();
		return device.getSN() + "_" + device.getUidAsString() + "_" + 
			(new SimpleDateFormat("yyyyMMdd-HHmmss")).format(device.getSystemTime()) + ".log";
	}

	/**
	 * Writes one framed block: marker, 4-byte padded length, file bytes, then zero bytes up to
	 * that length if the file or copy falls short. Returns paddlen + 16, or 0 for a missing or
	 * empty file.
	 */
	private static int exportFile(String fn, OutputStream os) throws IOException {
		InputStream is = null;
		try {
			if(!HddStorage.getInstance().exists(fn))
				return 0;
			int rdlen = (int)HddStorage.getInstance().getFileLen(fn);
			if(0 == rdlen) {
				return 0;
			}
			int paddlen = Ciph.getInstance().getPaddedLen(rdlen);
			if(rdlen != paddlen) {
				error("Log file '" + fn + "' is corrupted and will have to be padded (" + 
					rdlen + " -> " + paddlen + ").");
			}
			is = HddStorage.getInstance().openRead(fn);
			os.write(OUT_BLOCK_HDR);
			Utils.writeInt(os, paddlen);
			rdlen = Utils.copy(is, os, rdlen);
			if(rdlen != paddlen) {
				os.write(new byte[paddlen - rdlen]);
			}
			return paddlen + OUT_BLOCK_HDR.length + 4;
		} finally {
			Utils.close(is);
		}
	}

	public void exportToUsb() throws Exception {
		// The lock is held for the whole export; sendAll takes the same lock again, which Java
		// monitors allow.
		synchronized (hddIOLock) {
			OutputStream os = null;
			try {
				String dstPath = getLogfileName();
				info("Log exporting to USB file '" + dstPath + "'.");
				if(!UsbStorage.getInstance().isReady()) {
					throw new IOException("USB storage is not connected.");
				}
				os = UsbStorage.getInstance().openWrite(dstPath);
				sendAll(os);
				os.close();
				os = null;
				info("Log export finished.");
			} finally {
				Utils.close(os);
			}
		}
	}
	
	/**
	 * Appends a SYSTEM info event and stores the ring, so both land in the head. It then
	 * compresses the head into a temp file without deleting it, writes all slots and the temp
	 * block, and ends with the zero-length marker. The return value excludes the temp block.
	 */
	public int sendAll(OutputStream os) throws Exception {
		synchronized (hddIOLock) {
			int len = 0;
			String tmp = null;
			try {
				logSystemInfo();
				storeEvents();
				tmp = LOG_FN + "tmp" + System.currentTimeMillis();
				saveHead(tmp, false);
				String[] files = getFileList();
				for(int i = 0; i < files.length; i++)
					len += exportFile(files[i], os);
				exportFile(tmp, os);
				os.write(OUT_BLOCK_HDR);
				Utils.writeInt(os, 0);
				info("Log export finished (written " + len + " bytes).");
			} finally {
				// The temp snapshot is deleted whether the export succeeds or fails.
				if(null != tmp) try { HddStorage.getInstance().delete(tmp); } catch(Exception e) {}
			}
			return len;
		}
	}

	/**
	 * Returns the slot that receives the head, advances saveSlotFNum with wrap-around and deletes
	 * the file there. That keeps one empty slot after the newest, and it drops the oldest. For
	 * example, saveSlotFNum 198 returns "log198", moves to 0 and deletes log0.
	 */
	private String trimLogFiles() throws IOException {
		initFilePos();
		int result = saveSlotFNum++;
		if(Logger.LOG_FILES_COUNT_LIMIT <= saveSlotFNum) saveSlotFNum = 0;
		HddStorage.getInstance().delete(LOG_FN + saveSlotFNum);
		if(isFiner())
			finer("Log files rotated (head at " + result + ", new save slot at " + saveSlotFNum + ").");
		return LOG_FN + result;
	}
	
	/**
	 * Compresses on a separate thread and waits up to 40 s. On timeout the thread is interrupted
	 * and the head is deleted, so the flusher is not stalled. With deleteHead set, the head is
	 * deleted only after storeHeadFile returns normally.
	 */
	private void saveHead(final String fileName, final boolean deleteHead) throws Exception {
		Utils.AsyncTask saver = new Utils.AsyncTask() {
			public void payload() throws IOException {
				storeHeadFile(fileName);
				if(!deleteHead)
					return;
				HddStorage.getInstance().delete(LOG_HEAD); // If we stored it - delete old head.
			}
		};
		saver.start();
		saver.join(40000);
		if(saver.isAlive()) {
			saver.interrupt();
			error("Log head saving has not finished in 40s, cutting the head off.");
			HddStorage.getInstance().delete(LOG_HEAD);
		}
	}
	
	/**
	 * Only gates rotation in the flusher; events are still appended to the head when this returns
	 * false.
	 */
	protected boolean logStoringEnabled() {
		return true;
	}
	
	private class LogFlusher extends Thread {

		private static final int FLUSH_INTERVAL = 5000; // in milliseconds

		public LogFlusher() {
		}
		
		/**
		 * Records a request made before the flusher reaches wait(), so that request is not lost;
		 * it is read and cleared under logLock.
		 */
		private volatile boolean flushPending;

		private boolean lowMemReported;
		private boolean criticalMemReported;
		private long lastMemReportTime;

		/**
		 * Called from pushEvent while logLock is already held; the lock is reentrant.
		 */
		public void startFlush() {
			synchronized(Logger.logLock) {
				flushPending = true;
				Logger.logLock.notifyAll();
			}
		}
		
		public void run() {
			try {
				// Wait for the application to start.
				synchronized(Terminal.appLock) {
					// Nothing to do, just wait.
				}
				Logger.info("Log Flusher thread has started.");
				while(AppState.isRunning()) {
					boolean flushed;
					synchronized(Logger.logLock) {
						if(!flushPending)
							Logger.logLock.wait(FLUSH_INTERVAL);
						flushPending = false;
						// True when nothing was logged since the last store.
						flushed = -1 == lastEvtUpdate;
					}

					// ---- System memory status ----
					
					Runtime rt = Runtime.getRuntime();
					long total = 0, free = 0;
					if(null != rt) {
						total = rt.totalMemory();
						free = rt.freeMemory();
						// Under 300000 bytes free, a warning is logged once; from 300000 up to
						// 500000, a FINER line is logged once. Above that the critical flag
						// resets, the low flag resets only above 700000, and debug stats appear at
						// most every 300000 ms.
						if(free < 300000) {
							if(!criticalMemReported) {
								criticalMemReported = true;
								lastMemReportTime = System.currentTimeMillis();
								Logger.warning("Memory stats: total " + Utils.formatByteCount(total, false) + 
									", free " + Utils.formatByteCount(free, false) + ".");
							}
						} else if(free < 500000) {
							if(!lowMemReported) {
								lowMemReported = true;
								lastMemReportTime = System.currentTimeMillis();
								if(Logger.isFiner())
									Logger.finer("Memory stats: total " + Utils.formatByteCount(total, false) + 
										", free " + Utils.formatByteCount(free, false) + ".");
							}
						} else {
							criticalMemReported = false;
							lowMemReported = lowMemReported && free <= 700000;
							if(Logger.isDebug() && 300000 <= System.currentTimeMillis() - lastMemReportTime) {
								lastMemReportTime = System.currentTimeMillis();
								Logger.debug("Memory stats: total " + Utils.formatByteCount(total, false) + 
									", free " + Utils.formatByteCount(free, false) + ".");
							}
						}
					}
					
					// ----
					
					// Lock out module plugout first, log flusher later.
					boolean storingEnabled = null == Logger.instance || Logger.instance.logStoringEnabled();
					// The limit is read before hddIOLock is taken, as the comment above requires.
					int maxHeadLen = MfpState.getInstance().isIdle() ? LOG_HEAD_LEN_MAX : 
						LOG_HEAD_LEN_MAX_MFP_WORKING;
					synchronized(Logger.hddIOLock) {
						// Disk work is skipped after shutdown starts or while suspended; suspend()
						// flushes on its own thread.
						if(AppState.isRunning() && !AppState.is(AppState.SUSPENDED)) {
							try {
								long len = HddStorage.getInstance().getFileLen(LOG_HEAD);
								if(Logger.LOG_HEAD_LEN_XXX_LIMIT < len) {
									Logger.error("Log head over maximum limit, cutting the head off (file length " +
										len + ").");
									HddStorage.getInstance().delete(LOG_HEAD);
								}
								if(!flushed) {
									storeEvents();
								}
								if(storingEnabled && maxHeadLen < HddStorage.getInstance().getFileLen(LOG_HEAD)) {
									String freeSlotFN = trimLogFiles();
									saveHead(freeSlotFN, true);
								}
							} catch(InterruptedException e) {
								throw e;
							} catch(Exception e) {
								Logger.error("Log flushing failed.", e);
							}
						}
					}
				}
			} catch(InterruptedException e) {
			} catch(Exception e) {
				// Any other exception escaping the loop is reported to Terminal as fatal.
				Terminal.getInstance().fail("Uncaught exception in the Log Flusher thread.", e);
			}
		}
	}
	

	// ------------------------------------------------------------------------
	
	public String write(int level, String msg) {
		// traceback counts stack frames to skip; each wrapper adds 1 for its own frame. For
		// info("x"): info passes 2, the 5-argument write makes it 3, and st[3] is info's caller,
		// after write, write and info.
		return write(level, msg, null, 1, true);
	}
	
	public String write(int level, String msg, Throwable e) {
		return write(level, msg, e, 1, true);
	}

	public String write(int level, String msg, Throwable e, int traceback) {
		return write(level, msg, e, traceback + 1, true);
	}
	
	public String write(int level, String msg, String context) {
		return write(level, msg, null, 1, true, context);
	}
	
	protected String write(int level, String msg, Throwable e, int traceback, boolean truncate) {
		return write(level, msg, e, traceback + 1, truncate, null);
	}
	
	protected String write(int level, String msg, Throwable e, int traceback, boolean truncate, String context) {
		// Below the current level, or with a null message, nothing is queued and "" is returned.
		if(level < Logger.logLevel || null == msg)
			return "";
		
		String message;
		boolean flushNow;
		
		synchronized(Logger.logLock) {
			if(null == Logger.dateFormat) {
				Logger.dateFormat = new SimpleDateFormat("yyyyMMdd HH:mm:ss.SSS");
				Logger.dateFormat.setTimeZone(Device.getInstance().getLocalTimeZone());
			}

			// Log message
			StringBuffer sb = new StringBuffer(1024);
			Logger.dateFormat.format(Device.getInstance().getSystemTime(), sb, 
					new FieldPosition(SimpleDateFormat.SECOND_FIELD));

			sb.append(" ").append(Logger.Level.toHdr(level));
			// len marks where msg begins, so truncation limits the message itself, not the header,
			// to 8192 chars.
			int len = sb.length();
			sb.append(msg);
			if(truncate)
				Utils.truncate(sb, len + Logger.LOG_MSG_LEN_MAX);
			message = sb.toString();
			// The buffer is emptied and reused for the context.
			sb.delete(0, Integer.MAX_VALUE);
			
			String stack = null;
			
			// A caller-given context replaces thread, frame and exception details, and no stack is
			// recorded.
			if(null == context) {
				// Context information
				sb.append(Thread.currentThread().getName());
				StackTraceElement[] st = new Throwable().getStackTrace();
				// A shallow stack leaves out the frame part.
				if(null != st && traceback + 1 <= st.length) {
					StackTraceElement s = st[traceback];
					sb.append("@").append(s.getClassName()).append(".").append(s.getMethodName());
					// Negative line numbers mean the frame has none, so they are left out.
					if(0 <= s.getLineNumber())
						sb.append(" line ").append(s.getLineNumber());
				}
				if(null != e) {
					sb.append(", ").append(e.toString());
					// From here on st is the exception's trace, which feeds the stack section.
					st = e.getStackTrace();
				}
				context = Utils.truncate(sb, Logger.LOG_MSG_LEN_MAX / 2).toString();
				if(null != e && null != st) {
					sb.delete(0, Integer.MAX_VALUE);
					// At most 6 frames, each on its own line with an arrow prefix.
					for(int i = 0; i < Math.min(st.length, Logger.STACK_TRACE_LEVEL); i++) {
						StackTraceElement s = st[i];
						sb.append("\r\n->         ").append(s.getClassName()).append(".").
							append(s.getMethodName());
						if(0 <= s.getLineNumber())
							sb.append(" line ").append(s.getLineNumber());
					}
					stack = Utils.truncate(sb, Logger.LOG_MSG_LEN_MAX / 2).toString();
				}
			}
			
			// Send to persist the message
			Event event = new Event(message, context, stack);
			flushNow = pushEvent(event);
			// Dispatched under logLock, so live listeners get events in ring order.
			LiveLogServer.getInstance().dispatch(event);
			
			// Send signal to the instance that could have registered caller to take care
			processMsg(level, event);
		}
		// Flushed outside logLock, so hddIOLock is always taken before logLock, as the flusher does.
		if(flushNow)
			flush();
		return message;
	}
	
	/**
	 * Subclass hook that runs while logLock is held; anything slow here delays every logging
	 * thread.
	 */
	protected void processMsg(int level, Logger.Event event) {
	}
	
	/**
	 * Higher values are more severe; write() drops events whose level is below logLevel.
	 */
	public static class Level {

		public static final int ALL = 0;
		public static final int VERBOSE = 5;
		public static final int DEBUG = 10;
		public static final int FINER = 20;
		public static final int INFO = 30;
		public static final int WARNING = 40;
		public static final int ERROR = 50;
		public static final int SEVERE = 60;
		public static final int SYSTEM = 70;
		public static final int OFF = 100;
		
		public static String toString(int level) {
			switch(level) {
			case ALL: return "ALL";
			case VERBOSE: return "VERBOSE";
			case DEBUG: return "DEBUG";
			case FINER: return "FINER";
			case INFO: return "INFO";
			case WARNING: return "WARNING";
			case ERROR: return "ERROR";
			case SEVERE: return "SEVERE";
			case SYSTEM: return "SYSTEM";
			case OFF: return "OFF";
			}
			return "UNKNOWN";
		}

		/**
		 * Six-character prefix; ALL, OFF and unknown values get "!???: ".
		 */
		private static String toHdr(int level) {
			switch(level) {
			case VERBOSE: return "VRBS: ";
			case DEBUG: return "DBUG: ";
			case FINER: return "FINE: ";
			case INFO: return "INFO: ";
			case WARNING: return "WARN: ";
			case ERROR: return "EROR: ";
			case SEVERE: return "SEVR: ";
			case SYSTEM: return "SYST: ";
			}
			return "!???: ";
		}
	}

	// ------------------------------------------------------------------------
	
	protected static volatile int logLevel = Level.FINER;
	
	public static boolean isFiner() {
		return logLevel <= Level.FINER;
	}

	public static boolean isDebug() {
		return logLevel <= Level.DEBUG;
	}

	public static boolean isVerbose() {
		return logLevel <= Level.VERBOSE;
	}
	
	public static boolean mayRepeat(long lastLogTime) {
		return mayRepeat(lastLogTime, false);
	}
	
	/**
	 * True when debug is on and blockOnFinest is false, or when 600000 ms have passed. At INFO, a
	 * message last logged 5 minutes ago gives false.
	 */
	public static boolean mayRepeat(long lastLogTime, boolean blockOnFinest) {
		return (!blockOnFinest && isDebug()) || REPEAT_LOG_INTERVAL <= System.currentTimeMillis() - lastLogTime;
	}
	
	public static int getLevel() {
		synchronized(Logger.logLock) {
			return logLevel;
		}
	}
	
	public static void setLevel(int newLevel) {
		synchronized(Logger.logLock) {
			logLevel = newLevel;
		}
	}
	
	public static void logSystemInfo() {
		StringBuffer sb = new StringBuffer(1024);
		sb.append("Server version ").append(Utils.versionToString(ServerLink.getInstance().getServerVersion())).
			append(ServerLink.getInstance().isConnected() ? " (online)" : " (offline)").
			append(", system Info: ");
		Device.getInstance().appendSystemInfo(sb).append(".");
		// truncate false keeps the full system info beyond 8192 chars.
		getInstance().write(Level.SYSTEM, sb.toString(), null, 2, false);
	}

	// Caller should always check level, save some cpu
	public static String verbose(String msg) {
		return getInstance().write(Level.VERBOSE, msg, null, 2, true);
	}
	
	public static String verbose(String msg, Throwable e) {
		return getInstance().write(Level.VERBOSE, msg, e, 2, true);
	}

	public static String verbose(String msg, Throwable e, int traceback) {
		return getInstance().write(Level.VERBOSE, msg, e, traceback + 1, true);
	}

	// Caller should always check level, save some cpu
	public static String debug(String msg) {
		return getInstance().write(Level.DEBUG, msg, null, 2, true);
	}

	public static String debug(String msg, Throwable e) {
		return getInstance().write(Level.DEBUG, msg, e, 2, true);
	}

	public static String debug(String msg, Throwable e, int traceback) {
		return getInstance().write(Level.DEBUG, msg, e, traceback + 1, true);
	}

	public static String finer(String msg) {
		return getInstance().write(Level.FINER, msg, null, 2, true);
	}

	public static String finer(String msg, Throwable e) {
		return getInstance().write(Level.FINER, msg, e, 2, true);
	}

	public static String finer(String msg, Throwable e, int traceback) {
		return getInstance().write(Level.FINER, msg, e, traceback + 1, true);
	}

	public static String info(String msg) {
		return getInstance().write(Level.INFO, msg, null, 2, true);
	}
	
	/**
	 * The server call runs on the caller's thread; a failure is logged as an error and the local
	 * result is still returned.
	 */
	public static String info(String msg, boolean sendToServer) {
		String result = getInstance().write(Level.INFO, msg, null, 2, true);
		if(!sendToServer) {
			return result;
		}
		try {
			ServerApi.getInstance().log(msg);
		} catch(Exception e) {
			error("Failed to send a message to server.", e);
		}
		return result;
	}

	public static String info(String msg, Throwable e) {
		return getInstance().write(Level.INFO, msg, e, 2, true);
	}

	public static String info(String msg, Throwable e, int traceback) {
		return getInstance().write(Level.INFO, msg, e, traceback + 1, true);
	}

	public static String warning(String msg) {
		return getInstance().write(Level.WARNING, msg, null, 2, true);
	}

	public static String warning(String msg, Throwable e) {
		return getInstance().write(Level.WARNING, msg, e, 2, true);
	}

	public static String warning(String msg, Throwable e, int traceback) {
		return getInstance().write(Level.WARNING, msg, e, traceback + 1, true);
	}

	public static String error(String msg) {
		return getInstance().write(Level.ERROR, msg, null, 2, true);
	}

	public static String error(String msg, Throwable e) {
		return getInstance().write(Level.ERROR, msg, e, 2, true);
	}

	public static String error(String msg, Throwable e, int traceback) {
		return getInstance().write(Level.ERROR, msg, e, traceback + 1, true);
	}

	public static String severe(String msg) {
		return getInstance().write(Level.SEVERE, msg, null, 2, true);
	}

	public static String severe(String msg, Throwable e) {
		return getInstance().write(Level.SEVERE, msg, e, 2, true);
	}

	public static String severe(String msg, Throwable e, int traceback) {
		return getInstance().write(Level.SEVERE, msg, e, traceback + 1, true);
	}

	public static void serverMsg(String msg) {
		// 3 instead of 2 because the extra overload frame sits between the caller and the
		// 4-argument method; a direct call to the 4-argument form passes 1.
		serverMsg(msg, Level.INFO, null, 3);
	}
	
	public static void serverMsg(String msg, int localLevel) {
		serverMsg(msg, localLevel, null, 3);
	}

	public static void serverMsg(String msg, int localLevel, Throwable e) {
		serverMsg(msg, localLevel, e, 3);
	}

	/**
	 * Logs locally first, then sends to the server on a daemon thread, so the caller never waits
	 * on the network.
	 */
	public static void serverMsg(final String msg, int localLevel, Throwable e, int traceback) {
		getInstance().write(localLevel, msg, e, traceback + 1, true);
		info("Sending log message '" + Utils.truncate(msg, 24) + "' to the server.");
		((Thread)(new Thread("ServerMessenger") {
			// start() is overridden so the daemon flag is set before the thread runs.
			public void start() {
				setDaemon(true);
				super.start();
			}
			
			public void run() {
				try {
					ServerApi.getInstance().log(msg);
				} catch(Exception ex) {
					Logger.error("Sending log message to server failed.", ex);
				}
			}
		})).start();
	}
}
