package cz.obranix.embedded.ricohinstaller;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class OptionsTest {

	@Test
	void commandFlagsAndValuesAreParsed() throws Exception {
		Options options = new Options();
		// no -file: no install files; an unknown option still takes its value
		assertNull(options.init(new String[] {"/u", "-keep", "-nonat", "-ip", "fe80::1", "-bogus", "-type", "-type", "ssdk",
				"-user", "admin", "-pass", ""}));
		assertEquals(Options.Cmd.UPGRADE, options.cmd);
		assertTrue(options.keep);
		assertFalse(options.nat);
		assertEquals("[fe80::1]", options.ip);
		assertEquals("ssdk", options.type);
		// admin with an empty password counts as no credentials
		assertNull(options.user);
		assertNull(options.pass);

		Options other = new Options();
		other.init(new String[] {"-x"});
		assertEquals(Options.Cmd.INSTALL, other.cmd, "an unknown command installs");
		assertTrue(other.nat);
	}
}
