/*
 * Tests executeAnalyzer on the source and target folders under the temporary directory, each
 * holding one p/A.java written anew. A build of both is expected to log each bin folder and
 * produce both A.class files. A target that does not compile is expected to leave its compiler
 * error in the log and no class file, rather than throw.
 */
package br.edu.cynevia.dsc.saferefactor.core.analyser;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;

import br.edu.cynevia.dsc.saferefactor.Host;
import br.edu.cynevia.dsc.saferefactor.util.Constants;

public class ExecuteAnalyzerTest {

	private final Path log = Paths.get(Constants.TEMP_DIR, "logAnt_analyzer.txt");

	@Before
	public void startRuntime() throws Exception {
		Host.start();
		// The log is deleted first so the assertions read only this run's output.
		Files.deleteIfExists(log);
	}

	@Test
	public void buildsTheSourceAndTheTarget() throws Exception {
		write("source", "class A { int size() { return 1; } }");
		write("target", "class A { int count() { return 1; } }");

		executeAnalyzer.execute();

		String text = Files.readString(log);
		assertTrue(text, text.contains("to " + Paths.get(Constants.TEMP_DIR, "source", "bin")));
		assertTrue(text, text.contains("to " + Paths.get(Constants.TEMP_DIR, "target", "bin")));
		assertTrue(Files.exists(Paths.get(Constants.TEMP_DIR, "source/bin/p/A.class")));
		assertTrue(Files.exists(Paths.get(Constants.TEMP_DIR, "target/bin/p/A.class")));
	}

	@Test
	public void aTargetThatDoesNotCompileIsLoggedNotThrown() throws Exception {
		write("source", "class A { int size() { return 1; } }");
		write("target", "class A { int size() { return count(); } }");

		executeAnalyzer.execute();

		assertTrue(Files.readString(log).contains("cannot find symbol"));
		assertFalse(Files.exists(Paths.get(Constants.TEMP_DIR, "target/bin/p/A.class")));
	}

	private static void write(String version, String type) throws Exception {
		Path folder = Paths.get(Constants.TEMP_DIR, version);
		// Deleting the folder drops classes built by an earlier test.
		Host.delete(folder);
		Files.createDirectories(folder.resolve("p"));
		Files.writeString(folder.resolve("p/A.java"), "package p;\n" + type + "\n");
	}
}
