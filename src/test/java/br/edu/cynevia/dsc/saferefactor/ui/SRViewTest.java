/*
 * Tests SRView in an SWT shell, reading what a user would see through the window's visible labels.
 * Before each test it writes a fixed five-test report to the test result path and a hundred-line
 * RandoopTest0.java beside it. The display comes from Host.display, which keeps waking it. The
 * tests check the stage labels, the failed-over-total counts, the verdict texts, the list of
 * failed tests and the scroll to a failing line.
 */
package br.edu.cynevia.dsc.saferefactor.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import br.edu.cynevia.dsc.saferefactor.Host;
import br.edu.cynevia.dsc.saferefactor.util.Constants;

public class SRViewTest {

	/** Five tests: test2 fails in a helper called from line 20, test3 errs at line 30. */
	public static final String REPORT = "<testsuite name=\"RandoopTest\" tests=\"5\" failures=\"1\" errors=\"1\">\n"
			+ "<testcase classname=\"RandoopTest0\" name=\"test1\"/>\n"
			+ "<testcase classname=\"RandoopTest0\" name=\"test2\"><failure message=\"expected:&lt;1&gt; but was:&lt;2&gt;\">"
			+ "junit.framework.AssertionFailedError\n\tat p.Helper.check(Helper.java:3)\n"
			+ "\tat RandoopTest0.test2(RandoopTest0.java:20)\n</failure></testcase>\n"
			+ "<testcase classname=\"RandoopTest0\" name=\"test3\"><error message=\"boom\">java.lang.IllegalStateException\n"
			+ "\tat RandoopTest0.test3(RandoopTest0.java:30)\n</error></testcase>\n"
			+ "<testcase classname=\"RandoopTest0\" name=\"test4\"/>\n<testcase classname=\"RandoopTest0\" name=\"test5\"/>\n"
			+ "</testsuite>\n";

	/**
	 * Created once in wakeDisplay and shared by all tests, so every shell uses the display that
	 * the waker thread keeps waking.
	 */
	private static Display display;

	private Shell parent;

	@BeforeClass
	public static void wakeDisplay() {
		display = Host.display();
	}

	@Before
	public void saveResults() throws Exception {
		Path results = Paths.get(Constants.TEST_RESULT_PATH);
		Files.createDirectories(results.getParent());
		Files.writeString(results, REPORT);
		StringBuilder tests = new StringBuilder();
		// Each line names its own number, so the scroll check can tell which line comes first in
		// the text.
		for (int line = 1; line <= 100; line++) {
			tests.append("// line ").append(line).append('\n');
		}
		Files.writeString(results.resolveSibling("RandoopTest0.java"), tests);
		parent = new Shell(display);
	}

	@After
	public void disposeParent() {
		parent.dispose();
	}

	@Test
	public void showsTheStagesTheCountsAndTheVerdictUntilContinue() {
		SRView view = new SRView(parent);
		view.updateGenerateTests();
		view.updateExecuteSource();
		view.updateSourceResult(false);
		view.updateExecuteTestsTarget();
		view.updateTargetResult(false);

		List<String> shown = visibleTexts(view.getShell());
		assertTrue(shown.containsAll(Arrays.asList("2. Generating tests", "3. Running tests on source",
				"4. Running tests on target", "It's not recommended to apply this change, because it will not preserve behavior")));
		// Two labels reading "(2/5)" are expected, one per result stage, from the report's 1
		// failure plus 1 error over 5 tests.
		assertEquals(2, shown.stream().filter("(2/5)"::equals).count());
		assertEquals(70, view.getPb2().getSelection());
		assertTrue(view.getTestListLabel().isVisible());

		// closeWindow is expected to wait until Continue is pressed, so the press is queued on the
		// display to run during that wait; the first Button found is taken as Continue.
		display.asyncExec(() -> descendants(view.getShell()).stream().filter(control -> control instanceof Button)
				.findFirst().get().notifyListeners(SWT.Selection, new Event()));
		view.closeWindow();
		assertTrue(view.getShell().isDisposed());
	}

	@Test
	public void showsThePassAndTheCompileVerdicts() {
		SRView passed = new SRView(parent);
		passed.updateTargetResult(true);
		assertTrue(visibleTexts(passed.getShell()).contains("All tests passed. Continue with this refactoring"));

		SRView broken = new SRView(parent);
		broken.updateTargetResult();
		assertTrue(visibleTexts(broken.getShell())
				.contains("It's not recommended to apply this change, because the code will not compile!"));
	}

	@Test
	public void showErrorsListsTheFailedTestsAndScrollsToTheFailingLine() {
		SRView view = new SRView(parent);
		view.updateTargetResult(false);
		view.showErrors();
		assertArrayEquals(new String[] { "test2", "test3" }, view.getList().getItems());

		view.getList().select(1);
		view.getList().notifyListeners(SWT.DefaultSelection, new Event());
		assertEquals("boom", view.getMessageError().getText());
		assertEquals(30 - 4, view.getTestFile().getTopIndex());
		assertTrue(view.getTestFile().getText().startsWith("// line 1\n"));
	}

	private static List<String> visibleTexts(Composite composite) {
		List<String> texts = new ArrayList<String>();
		for (Control control : descendants(composite)) {
			// Only visible labels count, so hidden verdicts and stage names are left out.
			if (control instanceof Label && control.isVisible()) {
				texts.add(((Label) control).getText());
			}
		}
		return texts;
	}

	/**
	 * Depth-first, with each parent before its children, so findFirst picks the first button in
	 * that order.
	 */
	private static List<Control> descendants(Composite composite) {
		List<Control> controls = new ArrayList<Control>();
		for (Control child : composite.getChildren()) {
			controls.add(child);
			if (child instanceof Composite) {
				controls.addAll(descendants((Composite) child));
			}
		}
		return controls;
	}
}
