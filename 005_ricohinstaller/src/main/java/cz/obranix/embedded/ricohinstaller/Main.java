package cz.obranix.embedded.ricohinstaller;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ricoh.rxop.rxcommon.RxopException;

public class Main {

	private static final Logger logger = LogManager.getLogger(Main.class);
	public static String TEMP;

	/**
	 * <p>
	 * Parses the options and runs the requested command on the device given by the options, or on every device of
	 * the given IP range.
	 * </p>
	 * <p>
	 * The program exits with Exit Code according to the success/fail of the command. If the execution fails with
	 * exception, the exception is caught and logged and the program exits with the Exit Code given by the exception
	 * instance.
	 * 
	 * @param args
	 *            the String representing options (see {@link cz.obranix.embedded.ricohinstaller.Options})
	 */
	public static void main(String[] args) {
		// Redirect standard error to standard output
		System.setErr(System.out);

		TEMP = System.getProperty("java.io.tmpdir");
		logger.info("TEMP: " + TEMP);

		Options options = new Options();

		try (InstallFiles installFiles = options.init(args)) {
			if (options.iprange != null) {
				List<String> ips = parseIpRange(options);
				List<InstallCallable> installCallables = new ArrayList<InstallCallable>();

				for (String ip : ips) {
					Options clone = options.clone();
					clone.ip = ip;
					InstallCallable installCallable = new InstallCallable(clone, installFiles);
					installCallables.add(installCallable);
				}

				ExecutorService executorService = Executors.newFixedThreadPool(2);
				for (Future<Integer> future : executorService.invokeAll(installCallables)) {
					if (future.get() != 0) {
						System.exit(future.get());
					}
				}
			} else {
				InstallCallable installCallable = new InstallCallable(options, installFiles);
				Integer ec = installCallable.call();
				System.exit(ec);
			}
		} catch (InstalationException e) {
			logger.error("", e);

			if (e.getCause() instanceof RxopException) {
				System.exit(((RxopException) e.getCause()).getStatusNumber());
			} else {
				System.exit(e.ec.code);
			}
		} catch (FailedStepException e) {
			System.exit(e.getFailedSteps());
		} catch (Exception e) {
			logger.error("", e);
			System.exit(EC.ERROR_INSTALL.code);
		}
		System.exit(0);
	}

	private static List<String> parseIpRange(Options options) throws UnknownHostException {
		String[] split = options.iprange.split("-");
		InetAddress from = InetAddress.getByName(split[0]);
		InetAddress to = InetAddress.getByName(split[1]);

		ByteBuffer bbf = ByteBuffer.wrap(from.getAddress());
		ByteBuffer bbt = ByteBuffer.wrap(to.getAddress());

		int addrFrom = bbf.getInt();
		int addrTo = bbt.getInt();

		logger.info("IP Range F:" + from + " T:" + to);

		List<String> ips = new ArrayList<String>();

		for (int addr = addrFrom; addr <= addrTo; addr++) {
			byte[] array = ByteBuffer.allocate(4).putInt(addr).array();
			ips.add(InetAddress.getByAddress(array).getHostAddress());
		}
		return ips;
	}

	private static class InstallCallable implements Callable<Integer> {

		private final Options options;
		private final InstallFiles files;

		public InstallCallable(Options options, InstallFiles files) {
			this.options = options;
			this.files = files;
		}

		@Override
		public Integer call() throws Exception {
			/* Check that the device is reachable */
			try {
				if (!InetAddress.getByName(options.ip).isReachable(5000)) {
					logger.error("Address not reachable");
					return EC.ERROR_INSTALL.code;
				}

				/* Installation part */
				AbstractInstaller installer = AbstractInstaller.createInstaller(options, files);
				installer.checkOptions(options);
				installer.initOptions(options);
				installer.execute(options);
			} catch (InstalationException e) {
				logger.error("", e);

				if (e.getCause() instanceof RxopException) {
					return ((RxopException) e.getCause()).getStatusNumber();
				} else {
					return e.ec.code;
				}
			} catch (FailedStepException e) {
				return e.getFailedSteps();
			} catch (Exception e) {
				logger.error("", e);
				return EC.ERROR_INSTALL.code;
			}

			return 0;
		}
	}
}
