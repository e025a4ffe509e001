/*
 * Turns device detection events into counted pages. receive picks a handler from the event's
 * runtime class, and onReceive then runs a fixed sequence: resetTimers, handle to build a PageBase
 * tied to a shared RicohJob template, add that page to the CounterManager's global counter, then
 * update the handler's session counters and let stopJob act on it. The scan and copy handlers also
 * mark the device busy and schedule a 5-second task that marks it idle again. Each new event of
 * the same kind cancels the task still pending from the previous one.
 */
package cz.obranix.embedded.ricoh.system;

import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.device.MfpState;
import cz.obranix.embedded.core.gui.GuiManager;
import cz.obranix.embedded.core.net.serverlink.ServerLink;
import cz.obranix.embedded.core.session.Session;
import cz.obranix.embedded.core.session.SessionManager;
import cz.obranix.embedded.core.session.job.JobBase;
import cz.obranix.embedded.core.session.job.JobType;
import cz.obranix.embedded.core.session.job.PageBase;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.ricoh.dsdk.auth.external.ColorModeName;
import jp.co.ricoh.dsdk.auth.external.DetectionCopyEvent;
import jp.co.ricoh.dsdk.auth.external.DetectionEvent;
import jp.co.ricoh.dsdk.auth.external.DetectionEventListener;
import jp.co.ricoh.dsdk.auth.external.DetectionPrinterEvent;
import jp.co.ricoh.dsdk.auth.external.DuplexModeName;

public class AltDetectionListener implements DetectionEventListener {

	/**
	 * Event classes are looked up lazily the first time receive needs them and cached in these
	 * shared static fields for later events.
	 */
	static Class copyEventClass;
	static Class scannerEventClass;
	static Class faxSendEventClass;
	static Class printerEventClass;

	@Override
	public void receive(DetectionEvent event) {

		EventHandler handler;

		Class eventClass = event.getClass();

		// The first match wins, so a class assignable to several of these types gets the earlier
		// handler. If a class cannot be loaded, classForName throws NoClassDefFoundError out of
		// receive, and later checks are never reached.
		if ((copyEventClass == null ? (copyEventClass = classForName("jp.co.ricoh.dsdk.auth.external.DetectionCopyEvent")) : copyEventClass).isAssignableFrom(eventClass)) {
			handler = new CopyEventHandler(event);
		} else if ((scannerEventClass == null ? (scannerEventClass = classForName("jp.co.ricoh.dsdk.auth.external.DetectionScannerEvent")) : scannerEventClass).isAssignableFrom(eventClass)) {
			handler = new ScanEventHandler(event);
		} else if ((faxSendEventClass == null ? (faxSendEventClass = classForName("jp.co.ricoh.dsdk.auth.external.DetectionFaxSendEvent")) : faxSendEventClass).isAssignableFrom(eventClass)) {
			handler = new FaxEventHandler(event);
		} else if ((printerEventClass == null ? (printerEventClass = classForName("jp.co.ricoh.dsdk.auth.external.DetectionPrinterEvent")) : printerEventClass).isAssignableFrom(eventClass)) {
			handler = new PrintEventHandler(event);
		} else {
			handler = new UnknownEventHandler(event);
		}

		handler.onReceive();

	}

	/**
	 * Maps the device paper-size code to a counter format. 5 or 133 gives 1, 4 or 132 gives 0, and
	 * any other code gives 10. For example, a copy event with size 132 is counted with format 0.
	 */
	protected static void setSize(PageBase job, int size) {
		switch (size) {
		case 5:
		case 133:
			job.setFormat(1);
			break;
		case 4:
		case 132:
			job.setFormat(0);
			break;
		default:
			job.setFormat(10);
		}
	}

	/**
	 * Converts the checked ClassNotFoundException into an unchecked NoClassDefFoundError and keeps
	 * the original as its cause.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}

	/**
	 * Fixed job templates. Each page built by a handler refers to one of them, and onReceive reads
	 * the colour flag back from it. The type number also gives the job its name through
	 * JobType.toString.
	 */
	protected static class RicohJob extends JobBase {

		/**
		 * Colour and mono variants exist only for print and copy. Scan and fax pages are always
		 * counted as non-colour.
		 */
		public static final JobBase print = new RicohJob(10, false);
		public static final JobBase printColor = new RicohJob(10, true);
		public static final JobBase copy = new RicohJob(20, false);
		public static final JobBase copyColor = new RicohJob(20, true);
		public static final JobBase scan = new RicohJob(30, false);
		public static final JobBase fax = new RicohJob(50, false);

		RicohJob(int type, boolean isColor) {

			super(JobType.toString(type));

			this.jobType = type;
			this.setColor(isColor);
		}

		@Override
		public int getState() {
			return 65540;
		}

		public int getType() {
			return jobType;
		}

		@Override
		public boolean isRemote() {
			return false;
		}

		private final int jobType;

	}

	/**
	 * Catches every event type not matched above. Because handle returns null, nothing is counted,
	 * and because getSession returns null, no session counters are updated and nothing is stopped.
	 */
	protected class UnknownEventHandler extends EventHandler {

		UnknownEventHandler(DetectionEvent event) {
			super(event);
		}

		@Override
		PageBase handle() {
			return null;
		}

		@Override
		Session getSession() {
			return null;
		}

	}

	protected class FaxEventHandler extends EventHandler {

		FaxEventHandler(DetectionEvent event) {
			super(event);
		}

		@Override
		PageBase handle() {
			// Fax pages carry only source and destination. No size, duplex or colour mode is read
			// from the event.
			PageBase job = new PageBase(RicohJob.fax);
			job.setSrc(1);
			job.setDst(3);
			return job;
		}

		@Override
		Session getSession() {
			return SessionManager.getInstance().getGui();
		}

	}

	protected class PrintEventHandler extends EventHandler {

		PrintEventHandler(DetectionEvent event) {
			super(event);
		}

		@Override
		PageBase handle() {
			Logger.debug("Detection event is printer.");

			DetectionPrinterEvent printerEvent = (DetectionPrinterEvent) event;

			PageBase job;
			ColorModeName colorMode = printerEvent.getColorMode();
			// Any colour mode other than full colour is counted as a mono print, including twin
			// and mono colour.
			if (colorMode != ColorModeName.CHARGE_FULL_COLOR) {
				job = new PageBase(RicohJob.print);
			} else {
				job = new PageBase(RicohJob.printColor);
			}

			DuplexModeName duplexMode = printerEvent.getDuplexMode();
			// Only two-sided printing marks the page duplex. Every other duplex mode leaves the
			// default.
			if (duplexMode == DuplexModeName.CHARGE_FACE_2)
				job.setDuplex(true);

			setSize(job, printerEvent.getPaperSize());

			job.setSrc(5);
			job.setDst(2);

			return job;
		}

		@Override
		Session getSession() {
			return SessionManager.getInstance().getPrint();
		}

	}

	protected static class ScanEventHandler extends EventHandler {

		/**
		 * One timer thread and one pending task are shared by all scan handlers. This lets a new
		 * scan event cancel the idle task scheduled by the previous one.
		 */
		private static final Timer scanTimer = new Timer();
		private static TimerTask scanIdleTask;

		ScanEventHandler(DetectionEvent event) {
			super(event);
		}

		@Override
		protected void resetTimers() {
			SystemManager.getInstance().setDeviceIdle(false);
			if (MfpState.getInstance().isScanIdle())
				MfpState.getInstance().blockScanner();

			WindowManager.getInstance().updateUI();
			GuiManager.getInstance().resetIdleTimer();
			if (scanIdleTask != null)
				scanIdleTask.cancel();
			scanIdleTask = new TimerTask() {
				@Override
				public void run() {
					SystemManager.getInstance().setDeviceIdle(true);
					MfpState.getInstance().unblockScanner();
					ServerLink.getInstance().reportState();
					WindowManager.getInstance().updateUI();

				}
			};

			scanTimer.schedule(scanIdleTask, 5000);
		}

		@Override
		PageBase handle() {
			Logger.debug("Detection event is scanner.");

			// Scan pages use the same code for source and destination, and no size or colour is
			// taken from the event.
			PageBase job = new PageBase(RicohJob.scan);

			job.setDst(1);
			job.setSrc(1);

			return job;
		}

		@Override
		Session getSession() {
			return SessionManager.getInstance().getScan();
		}

	}

	protected static class CopyEventHandler extends EventHandler {

		private static final Timer copyTimer = new Timer();
		private static TimerTask copyIdleTask;
		/**
		 * Set by handle and read by stopJob. Because onReceive calls handle before stopJob, the
		 * stopper matches the current event.
		 */
		private Stopper stopper;

		/**
		 * The base action does nothing. Each subclass created in handle adds the check for whether
		 * copying must be stopped.
		 */
		private class Stopper {
			void action(Session session) {
			}
		}

		public CopyEventHandler(DetectionEvent event) {
			super(event);
		}

		@Override
		PageBase handle() {

			PageBase job;

			DetectionCopyEvent copyEvent = (DetectionCopyEvent) event;
			ColorModeName colorMode = copyEvent.getColorMode();

			// These checks only log the colour mode; they do not affect the counted job.
			if (colorMode.equals(ColorModeName.CHARGE_FULL_COLOR))
				Logger.debug("FullColor");
			if (colorMode.equals(ColorModeName.CHARGE_MONO_COLOR))
				Logger.debug("Mono");
			if (colorMode.equals(ColorModeName.CHARGE_BLACK))
				Logger.debug("Black");
			if (colorMode.equals(ColorModeName.CHARGE_TWIN_COLOR))
				Logger.debug("Twin");

			// Non-full-colour copies are counted as mono and stopped only when the session forbids
			// copying. Full-colour copies are stopped when either copying or colour copying is
			// forbidden.
			if (!colorMode.equals(ColorModeName.CHARGE_FULL_COLOR)) {
				Logger.debug("Copy Event Detected, Charging Mono");
				job = new PageBase(RicohJob.copy);

				stopper = new Stopper() {
					void action(Session session) {
						Logger.debug(new StringBuffer().append("Will stop copy: copyAllowed:").append(!session.isCopyAllowed()).toString());

						if (!session.isCopyAllowed()) {
							SystemManager.getInstance().stopCopy();
						}
					}
				};

			} else {
				Logger.debug("Copy Event Detected, Charging Color");
				job = new PageBase(RicohJob.copyColor);

				stopper = new Stopper() {
					void action(Session session) {
						Logger.debug(new StringBuffer().append("Will stop copy: copyAllowed:").append(session.isCopyAllowed()).append(" colorCopyAllowed:").append(session.isCopyColorAllowed()).toString());

						if (!session.isCopyAllowed() || !session.isCopyColorAllowed()) {
							SystemManager.getInstance().stopCopy();
						}
					}
				};

			}

			DuplexModeName duplexMode = copyEvent.getDuplexMode();
			if (duplexMode == DuplexModeName.CHARGE_FACE_2) {
				job.setDuplex(true);
			}

			// The source and destination are set before setSize, and setSize only changes the
			// format.
			job.setSrc(1);
			job.setDst(2);

			setSize(job, copyEvent.getPaperSize());

			return job;
		}

		@Override
		protected void resetTimers() {
			if (MfpState.getInstance().isScanIdle())
				MfpState.getInstance().blockScanner();
			if (MfpState.getInstance().isPrintIdle())
				MfpState.getInstance().blockPrinter();

			SystemManager.getInstance().setDeviceIdle(false);

			WindowManager.getInstance().updateUI();

			GuiManager.getInstance().resetIdleTimer();

			if (copyIdleTask != null)
				copyIdleTask.cancel();

			copyIdleTask = new TimerTask() {
				@Override
				public void run() {
					SystemManager.getInstance().setDeviceIdle(true);
					MfpState.getInstance().unblockScanner();
					MfpState.getInstance().unblockPrinter();
					ServerLink.getInstance().reportState();
					WindowManager.getInstance().updateUI();

				}
			};

			copyTimer.schedule(copyIdleTask, 5000);
		}

		@Override
		Session getSession() {
			// Copy events are charged against the print session, not the GUI session.
			return SessionManager.getInstance().getPrint();
		}

		@Override
		protected void stopJob(Session session) {
			if (stopper != null)
				stopper.action(session);

		}

	}

	protected static abstract class EventHandler {

		protected final DetectionEvent event;

		public EventHandler(DetectionEvent event) {
			this.event = event;
		}

		/**
		 * resetTimers runs before counting, so the device is marked busy even for events that
		 * produce no page.
		 */
		void onReceive() {
			Logger.debug(new StringBuffer().append("Received detection event: ").append(event).append(" handler ").append(this.getClass().getName()).toString());
			resetTimers();

			PageBase job = handle();
			if (job != null) {
				// The page colour is taken from the job template as 1 or 0. For example, a page
				// built on printColor is added with colour 1.
				job.setColor((job.getJob().isColor()) ? 1 : 0);
				Logger.info(new StringBuffer().append("Adding page to counter: ").append(job.toString()).toString());
				CounterManager.getInstance().getGlobal().add(job);
			}

			Session session = getSession();
			// A handler without a session skips both the counter refresh and stopJob. Counters are
			// refreshed before stopJob decides whether to stop the job.
			if (session != null) {
				session.updateCounters();
				stopJob(session);
			}

		}

		protected void resetTimers() {
		}

		protected void stopJob(Session session) {
		}

		abstract PageBase handle();

		abstract Session getSession();

	}

}
