/*
 * Runs one method-rename check from the command line, with Host standing in for the IDE. It builds
 * a workspace project from the sources folder and asks Analyzer whether the renamed target
 * compiles and which classes and methods it keeps. It then writes the renamed unit into a copied
 * target folder beside a copied source folder and runs executeAnalyzer. Last, it steps an SRView
 * through its stages in order, copying each prepared report over the test result path before
 * reading its failure count. Errors are shown only when the target compiles and a test failed.
 */
package br.edu.cynevia.dsc.saferefactor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.refactoring.CompilationUnitChange;
import org.eclipse.swt.widgets.Shell;

import br.edu.cynevia.dsc.saferefactor.core.analyser.Analyzer;
import br.edu.cynevia.dsc.saferefactor.core.analyser.executeAnalyzer;
import br.edu.cynevia.dsc.saferefactor.ui.SRView;
import br.edu.cynevia.dsc.saferefactor.ui.refactoring.FailTest;
import br.edu.cynevia.dsc.saferefactor.util.Constants;

/**
 * Checks a method rename as the plug-in does: Example SOURCES TESTS TYPE METHOD NEW_NAME, where TESTS
 * holds the generated RandoopTest0.java and the reports of its run on the source (TEST-source.xml)
 * and on the target (TEST-target.xml).
 */
public class Example {

	public static void main(String[] args) throws Exception {
		Path sources = Paths.get(args[0]);
		Path tests = Paths.get(args[1]);
		Host.start();
		IJavaProject project = Host.createProject("example", sources);
		CompilationUnitChange change = Host.rename(project, args[2], args[3], args[4]);

		// performing a change moves its edits, so the refactoring gets a change of its own
		boolean compilable = Analyzer.isTargetCompilable(Host.refactoring(Host.rename(project, args[2], args[3], args[4])));
		System.out.println("Target compiles: " + compilable);
		Map<String, List<String>> kept = Analyzer.getInstance().analyseChange(change, project);
		System.out.println("Classes kept: " + kept.get(Analyzer.CLASSES));
		System.out.println("Methods kept: " + kept.get(Analyzer.METHODS));

		Path source = Paths.get(Constants.TEMP_DIR, "source");
		Path target = Paths.get(Constants.TEMP_DIR, "target");
		// Both versions start from a fresh copy of the sources, and deleting first drops files
		// left by an earlier run.
		for (Path version : new Path[] { source, target }) {
			Host.delete(version);
			Host.copy(sources, version);
		}
		// The resource path is relative to the project, such as src/p/A.java, so dropping its
		// first segment gives p/A.java under the target folder.
		Files.writeString(target.resolve(change.getCompilationUnit().getResource().getProjectRelativePath()
				.removeFirstSegments(1).toString()), change.getPreviewContent(null));
		executeAnalyzer.execute();
		System.out.println("Ant log: " + Constants.TEMP_DIR + "/logAnt_analyzer.txt");

		Path results = Paths.get(Constants.TEST_RESULT_PATH);
		Files.createDirectories(results.getParent());
		Files.copy(tests.resolve("RandoopTest0.java"), results.resolveSibling("RandoopTest0.java"),
				StandardCopyOption.REPLACE_EXISTING);
		SRView view = new SRView(new Shell(Host.display()));
		view.updateGenerateTests();
		view.updateExecuteSource();
		Files.copy(tests.resolve("TEST-source.xml"), results, StandardCopyOption.REPLACE_EXISTING);
		// The source passes when the copied report counts zero failures plus errors.
		view.updateSourceResult(FailTest.getNmFailedTests(Constants.TEST_RESULT_PATH) == 0);
		view.updateExecuteTestsTarget();
		if (!compilable) {
			view.updateTargetResult();
		} else {
			Files.copy(tests.resolve("TEST-target.xml"), results, StandardCopyOption.REPLACE_EXISTING);
			boolean ok = FailTest.getNmFailedTests(Constants.TEST_RESULT_PATH) == 0;
			view.updateTargetResult(ok);
			if (!ok) {
				view.showErrors();
			}
		}
		view.closeWindow();
		Host.stop();
	}
}
