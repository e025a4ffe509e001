/*
 * Adapts the shared GUI manager to the panel: it paints the root frame black, loads the logo,
 * tracks idle time and routes messages through the event queue. The logo comes from the resource
 * store first. Failing that, logo.bmp in the install directory is used only when its CRC32, salted
 * with a fixed text, matches the decimal number on the first line of the crc file beside it. Any
 * failure falls back to a built-in image.
 */
package cz.obranix.embedded.ricoh.core;

import cz.obranix.embedded.core.Language;
import cz.obranix.embedded.core.Logger;
import cz.obranix.embedded.core.ResourcesManager;
import cz.obranix.embedded.core.Utils;
import cz.obranix.embedded.core.event.Event;
import cz.obranix.embedded.core.gui.GuiManager;
import cz.obranix.embedded.ricoh.gui.window.NewMyQWindow;
import cz.obranix.embedded.ricoh.system.SystemManager;
import cz.obranix.embedded.ricoh.system.XletContextManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.zip.CRC32;

import jp.co.ricoh.dsdk.panel.Color;
import jp.co.ricoh.dsdk.panel.Frame;
import jp.co.ricoh.dsdk.panel.ImageIcon;
import jp.co.ricoh.dsdk.panel.ImageIconAppendException;

import ricoh.java.util.regex.Pattern;

public class RicohGuiManager extends GuiManager {

	private long timeSinceIdle;

	public RicohGuiManager(Frame rootFrame) {
		if (rootFrame != null) {
			rootFrame.setWindowBGColor(Color.BLACK);
		}
	}

	@Override
	public void plug() {
		super.plug();
	}

	public static ImageIcon getLogo() {
		try {
			byte[] logo = ResourcesManager.getInstance().read(1);
			if (!Utils.isNullOrEmpty(logo)) {
				return new ImageIcon(logo);
			}
		} catch (IOException e) {
			Logger.error("Error getting logo from ResourceManager", e);
		}catch (ImageIconAppendException e) {
			Logger.error("Error creating logo from ResourceManager", e);
		}
		String install = XletContextManager.getInstance().getInstall();
		File f = new File(install + "/" + "logo.bmp");
		File crc = new File(install + "/" + "crc");
		if (f.exists() && crc.exists()) {
			try {
				// Any exception here falls back to the built-in image. This includes a
				// LogoException for a mismatch, and a parse error from an empty crc file or a
				// non-numeric first line.
				CRC32 crc32 = getCrc32(f);
				return getImageIcon(f, install, crc, crc32);
			} catch (Exception e) {
				Logger.error("Error loading custom logo", e);
				return NewMyQWindow.imageIconFromResource("new_logo", "jpg");
			}
		} else {
			return NewMyQWindow.imageIconFromResource("new_logo", "jpg");
		}
	}

	private static ImageIcon getImageIcon(File f, String install, File crc, CRC32 crc32) throws IOException,
			LogoException, ImageIconAppendException {
		FileReader fileReader = null;
		try {
			long crcLogo = crc32.getValue();
			
			fileReader = new FileReader(crc);
			BufferedReader br = new BufferedReader(fileReader);
			
			long crcFile = Long.parseLong(br.readLine());
			if (crcFile != crcLogo) {
				throw new LogoException("CRC does not Fit!!");
			}
			
			// On a uWVGA panel, logo_small.bmp is loaded, although the checksum was computed over
			// logo.bmp only.
			if("uWVGA".equalsIgnoreCase(SystemManager.getInstance().getPanelSize())){
				Logger.debug("Loading small Logo");
				f = new File(install + "/" + "logo_small.bmp");
			}
			
			Logger.debug("Logo: "+f.getAbsolutePath());
			return new ImageIcon(f.getAbsolutePath());
		} finally {
			if (fileReader != null) {
				fileReader.close();
			}
		}
	}

	private static CRC32 getCrc32(File f) throws IOException {
		FileInputStream fileInputStream = null;
		// The buffer is sized from the file length cast to int, so the whole file is expected to
		// fit in one array.
		byte[] bFile = new byte[(int) f.length()];

		try {
			// convert file into array of bytes
			fileInputStream = new FileInputStream(f);
			fileInputStream.read(bFile);
			CRC32 crc32 = new CRC32();
			crc32.update(bFile);
			// A fixed text is added after the file bytes, so the stored value is not the plain
			// CRC32 of the image. Whatever writes the crc file must append the same text.
			crc32.update("MyQRicohEmbeddedTerminal".getBytes());
			return crc32;

		} finally {

			if (fileInputStream != null) {
				fileInputStream.close();
			}
		}
	}

	/**
	 * The timer starts lazily. The first call with no earlier reset starts it and returns about 0;
	 * later calls return milliseconds since the last reset.
	 */
	public long getIdleTime() {
		if (timeSinceIdle == 0) {
			resetIdleTimer();
		}
		long currentTime = System.currentTimeMillis();
		return currentTime - timeSinceIdle;
	}

	public void resetIdleTimer() {
		this.timeSinceIdle = System.currentTimeMillis();
	}

	@Override
	public String sanitize(String text) {	
		// Carriage returns are dropped before the inherited sanitizing, so text with CRLF line
		// ends keeps only the line feeds.
		Pattern compile = Pattern.compile("\\r");

		String replaceAll = compile.matcher(text).replaceAll("");
		return super.sanitize(replaceAll);
	}
	
	@Override
	public StringBuffer sanitize(StringBuffer text) {
		// The panel shows no HTML: the texts' no-break space entity becomes the character.
		return Utils.replace(text, "&nbsp;", "\u00A0");
	}
	

	static class LogoException extends Exception {

		public LogoException(String message) {
			super(message);
		}
	}
	
	@Override
	public void showMessage(Language.Msg msg, int type){			
		RicohEvent.lastMsg = msg;
		Event.getInstance().invoke(RicohEvent.SHOW_MSG);
	}

}
