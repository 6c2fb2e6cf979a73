/*
 * Tests Analyzer against a fresh workspace project with two units, where B calls A.size(), so
 * renaming size in A alone breaks B. analyseChange is expected to return the project's classes and
 * the public methods the rename does not name. It is expected to throw SafeRefactorCoreException
 * for a null change and for a change that touches a file that is not a compilation unit.
 * isTargetCompilable is expected to give false for the lone rename and true once B is renamed too,
 * leaving the files on disk as they were.
 */
package br.edu.cynevia.dsc.saferefactor.core.analyser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.CompositeChange;
import org.eclipse.ltk.core.refactoring.TextFileChange;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import br.edu.cynevia.dsc.saferefactor.Host;
import br.edu.cynevia.dsc.saferefactor.core.exception.SafeRefactorCoreException;

public class AnalyzerTest {

	private static final String A = "package p;\npublic class A {\n\tpublic int size() { return 1; }\n"
			+ "\tpublic String name() { return \"a\"; }\n\tint hidden() { return 0; }\n}\n";

	private static final String B = "package p;\npublic class B {\n\tpublic int twice(A a) { return 2 * a.size(); }\n}\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private IJavaProject project;

	@Before
	public void createProject() throws Exception {
		Host.start();
		Path sources = folder.getRoot().toPath();
		Files.createDirectories(sources.resolve("p"));
		Files.writeString(sources.resolve("p/A.java"), A);
		Files.writeString(sources.resolve("p/B.java"), B);
		// createProject deletes any project of the same name first, so each test starts from just
		// these two files.
		project = Host.createProject("analyzer", sources);
	}

	@Test
	public void analyseChangeKeepsTheClassesAndThePublicMethodsNotRenamed() throws Exception {
		Map<String, List<String>> kept = Analyzer.getInstance()
				.analyseChange(Host.rename(project, "p.A", "size", "count"), project);

		assertEquals(set("p.A", "p.B"), new HashSet<String>(kept.get(Analyzer.CLASSES)));
		// hidden() is package-private and size() is the renamed method, so only name() and twice()
		// are expected; twice's parameter appears with the simple name A, as the source writes it.
		assertEquals(set("public java.lang.String p.A.name()", "public int p.B.twice(A a)"),
				new HashSet<String>(kept.get(Analyzer.METHODS)));
	}

	@Test(expected = SafeRefactorCoreException.class)
	public void analyseChangeRefusesNoChange() throws Exception {
		Analyzer.getInstance().analyseChange(null, project);
	}

	@Test(expected = SafeRefactorCoreException.class)
	public void analyseChangeRefusesAChangeToAFileThatIsNotAUnit() throws Exception {
		IFile notes = project.getProject().getFile("src/p/notes.txt");
		notes.create(new ByteArrayInputStream("size\n".getBytes()), true, null);
		Change withNotes = new CompositeChange("Rename size", new Change[] { Host.rename(project, "p.A", "size", "count"),
				new TextFileChange("Rename size", notes) });
		Analyzer.getInstance().analyseChange(withNotes, project);
	}

	@Test
	public void targetCompilesOnlyWhenEveryCallerIsRenamed() throws Exception {
		assertFalse(Analyzer.isTargetCompilable(Host.refactoring(Host.rename(project, "p.A", "size", "count"))));
		Change both = new CompositeChange("Rename size", new Change[] {
				Host.rename(project, "p.A", "size", "count"), Host.rename(project, "p.B", "size", "count") });
		assertTrue(Analyzer.isTargetCompilable(Host.refactoring(both)));

		// The compile check is expected to leave both files exactly as written, with none of its
		// edits applied.
		assertEquals(A, onDisk("A"));
		assertEquals(B, onDisk("B"));
	}

	private String onDisk(String type) throws Exception {
		return Files.readString(project.getProject().getFile("src/p/" + type + ".java").getLocation().toFile().toPath());
	}

	private static HashSet<String> set(String... values) {
		return new HashSet<String>(Arrays.asList(values));
	}
}
