/*
 * Parses a JUnit XML report at a given path into its failed test cases or into counts. For each
 * testcase element, getFailTestsList takes the first failure, or else the first error, and keeps
 * the test's name, its message and the line of the test's own class found in the trace. The counts
 * add up attributes of the root element. Every public call parses the file anew through read,
 * which prints the exception and returns null on any failure, so a missing report gives an empty
 * list and zero counts.
 */
package br.edu.cynevia.dsc.saferefactor.ui.refactoring;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A failed test of a JUnit XML report, as Ant's junit task writes it.
 */
public class FailTest {

	private final String name;

	private final String message;

	private final int errorLine;

	private FailTest(String name, String message, int errorLine) {
		this.name = name;
		this.message = message;
		this.errorLine = errorLine;
	}

	public String getName() {
		return name;
	}

	public String getMessage() {
		return message;
	}

	/** The line of the test's own class where it failed, or 0 when its trace has none. */
	public int getErrorLine() {
		return errorLine;
	}

	/** The test cases holding a failure or an error, in file order. */
	public static List<FailTest> getFailTestsList(String path) {
		List<FailTest> result = new ArrayList<FailTest>();
		Document report = read(path);
		if (report == null) {
			return result;
		}
		NodeList testcases = report.getElementsByTagName("testcase");
		for (int i = 0; i < testcases.getLength(); i++) {
			Element testcase = (Element) testcases.item(i);
			NodeList fails = testcase.getElementsByTagName("failure");
			if (fails.getLength() == 0) {
				fails = testcase.getElementsByTagName("error");
			}
			if (fails.getLength() > 0) {
				Element fail = (Element) fails.item(0);
				String className = testcase.getAttribute("classname");
				// The frame pattern needs the simple name, so "p.RandoopTest0" becomes
				// "RandoopTest0"; with no dot, lastIndexOf gives -1 and the whole name is kept.
				result.add(new FailTest(testcase.getAttribute("name"), fail.getAttribute("message"),
						errorLine(className.substring(className.lastIndexOf('.') + 1), fail.getTextContent())));
			}
		}
		return result;
	}

	private static int errorLine(String simpleClassName, String stackTrace) {
		Matcher frame = Pattern.compile("\\(" + Pattern.quote(simpleClassName) + "\\.java:(\\d+)\\)")
				.matcher(stackTrace);
		// The first frame of the named class wins and frames of other classes are skipped: for a
		// trace with "Helper.java:3" and then "RandoopTest0.java:20", the result is 20.
		return frame.find() ? Integer.parseInt(frame.group(1)) : 0;
	}

	/** Failures plus errors. */
	public static int getNmFailedTests(String path) {
		return count(path, "failures", "errors");
	}

	/** Tests run. */
	public static int getNmAllTests(String path) {
		return count(path, "tests");
	}

	private static int count(String path, String... attributes) {
		Document report = read(path);
		int count = 0;
		for (String attribute : attributes) {
			count += report == null ? 0 : Integer.parseInt(report.getDocumentElement().getAttribute(attribute));
		}
		return count;
	}

	private static Document read(String path) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
