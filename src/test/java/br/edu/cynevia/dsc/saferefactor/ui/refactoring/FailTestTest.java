/*
 * Tests FailTest on the shared SRViewTest report and on a missing file. The report's two failed
 * cases are expected in file order, with the unescaped message and the line of RandoopTest0's own
 * frame: 20, not the helper's 3. The counts are expected to be 2 failed and 5 run. A missing file
 * is expected to give an empty list and zero counts.
 */
package br.edu.cynevia.dsc.saferefactor.ui.refactoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import br.edu.cynevia.dsc.saferefactor.ui.SRViewTest;

public class FailTestTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void failuresAndErrorsFailAtTheLineOfTheTestsOwnClass() throws Exception {
		File report = folder.newFile("TEST-RandoopTest.xml");
		Files.writeString(report.toPath(), SRViewTest.REPORT);

		List<FailTest> failed = FailTest.getFailTestsList(report.getPath());
		assertEquals(2, failed.size());
		assertEquals("test2", failed.get(0).getName());
		assertEquals("expected:<1> but was:<2>", failed.get(0).getMessage());
		assertEquals(20, failed.get(0).getErrorLine());
		assertEquals(30, failed.get(1).getErrorLine());
		assertEquals(2, FailTest.getNmFailedTests(report.getPath()));
		assertEquals(5, FailTest.getNmAllTests(report.getPath()));
	}

	@Test
	public void aMissingReportHasNoTests() {
		String missing = new File(folder.getRoot(), "none.xml").getPath();
		assertTrue(FailTest.getFailTestsList(missing).isEmpty());
		assertEquals(0, FailTest.getNmFailedTests(missing));
		assertEquals(0, FailTest.getNmAllTests(missing));
	}
}
