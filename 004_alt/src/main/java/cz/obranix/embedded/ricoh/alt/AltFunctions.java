package cz.obranix.embedded.ricoh.alt;

import cz.obranix.embedded.core.Modules;
import cz.obranix.embedded.ricoh.alt.core.AltModules;
import cz.obranix.embedded.ricoh.system.Functions;

import jp.co.ricoh.dsdk.auth.external.ExternalLoginContext;
import jp.co.ricoh.dsdk.panel.Frame;
import jp.co.ricoh.dsdk.xlet.XletContext;

/**
 * Entry point of the alt application.
 *
 * The static init picks the functions class matching the
 * DSDK version, and that class returns the matching modules.
 */
@SuppressWarnings("deprecation")
public class AltFunctions extends Functions {

	/**
	 * Constructor called by static init below.
	 *
	 * @param pContext the xLet Context needed.
	 */
	public AltFunctions(XletContext pContext) {
		super(pContext);
	}

	@Override
	public Modules getModules(XletContext context, Frame frame, ExternalLoginContext loginContext) {
		return new AltModules(context, frame, loginContext);
	}

	/**
	 * Creates the functions instance matching the DSDK major version.
	 */
	public static void init(XletContext context)  {
		System.out.println("INIT ALT FUNCTIONS");

		String verString =  System.getProperty("dsdk.dsdk.version", "0.0");
		int version = Integer.parseInt(verString.substring(0, verString.indexOf(".")));
		if (version >= 11) {
			System.out.println("Returning Alt11");
			instance = new AltFunctionsV11(context);
		} else if (version == 10) {
			System.out.println("Returning Alt10");
			instance = new AltFunctionsV10(context);
		} else {
			System.out.println("Returning Alt");
			instance = new AltFunctions(context);
		}
	}
}
