package br.edu.cynevia.dsc.saferefactor.util;

import java.io.File;
import java.net.URISyntaxException;

public class Constants {

	/** The folder a check keeps its files in. */
	public static final String TEMP_DIR = System.getProperty("java.io.tmpdir");

	/** The JUnit XML report of the last test run. */
	public static final String TEST_RESULT_PATH = TEMP_DIR + "/tests/TEST-RandoopTest.xml";

	/** The plug-in's own folder, where its classes are loaded from, ending in "/". */
	public static final String PLUGIN_PATH = pluginPath();

	private static String pluginPath() {
		try {
			// Going through toURI decodes escapes such as %20, so the path can be used as a file
			// name.
			return new File(Constants.class.getProtectionDomain().getCodeSource().getLocation().toURI())
					.getPath() + "/";
		} catch (URISyntaxException e) {
			// A location that is not a valid URI fails class initialisation.
			throw new IllegalStateException(e);
		}
	}
}
