package br.edu.cynevia.dsc.saferefactor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.felix.atomos.Atomos;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.refactoring.CompilationUnitChange;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.Refactoring;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.swt.widgets.Display;
import org.eclipse.text.edits.MultiTextEdit;
import org.eclipse.text.edits.ReplaceEdit;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.framework.wiring.BundleWire;
import org.osgi.framework.wiring.BundleWiring;
import org.osgi.framework.wiring.FrameworkWiring;

/**
 * The host's part, done here in the Eclipse IDE's stead for the tests and the example: starts the
 * Eclipse runtime (Equinox through Atomos, on the class path) with Eclipse's Ant Home set, makes
 * workspace Java projects and the method-rename changes a refactoring would give, and keeps an SWT
 * display awake.
 */
public class Host {

	/**
	 * Set once by start; null means the runtime is not running.
	 */
	private static Framework framework;

	/**
	 * Bundles already visited, so the recursive start handles each once even when wires form a
	 * cycle.
	 */
	private static final Set<Bundle> started = new HashSet<Bundle>();

	/** Starts the runtime once per JVM. */
	public static synchronized void start() throws Exception {
		if (framework != null) {
			return;
		}
		Map<String, String> config = new HashMap<String, String>();
		// Relative to the working directory, so each checkout keeps its own runtime state.
		String areas = new File("target/eclipse").getAbsoluteFile().toURI().toString();
		for (String area : new String[] { "configuration", "instance", "install", "user" }) {
			config.put("osgi." + area + ".area", areas + "/" + area);
		}
		// The bundle cache is wiped only the first time the framework is initialised.
		config.put("org.osgi.framework.storage.clean", "onFirstInit");
		// Atomos leaves bundles stopped; they are started below in dependency order.
		config.put(Atomos.ATOMOS_CONTENT_START, "false");
		framework = Atomos.newAtomos(config).newFramework(config);
		framework.start();
		// Resolving every bundle first gives each one the wiring that start(Bundle) walks.
		framework.adapt(FrameworkWiring.class).resolveBundles(null);
		// Lazy activation never fires in class-path mode: scr first, for the content-type service,
		// then every bundle after those it is wired to.
		for (Bundle bundle : framework.getBundleContext().getBundles()) {
			if (bundle.getSymbolicName().equals("org.apache.felix.scr")) {
				start(bundle);
			}
		}
		for (Bundle bundle : framework.getBundleContext().getBundles()) {
			start(bundle);
		}
		// Eclipse's Ant > Runtime preference page: Ant Home and its jars.
		String ant = jar(org.apache.tools.ant.Project.class);
		IEclipsePreferences antCore = InstanceScope.INSTANCE.getNode("org.eclipse.ant.core");
		// Ant Home is the folder holding the Ant jar: "/x/ant.jar" gives "/x".
		antCore.put("ant_home", new File(ant).getParent());
		// The entries are comma-separated jar paths: Ant itself and its launcher.
		antCore.put("ant_home_entries", ant + "," + jar(org.apache.tools.ant.launch.Launcher.class));
		// Written to the instance area, where the Ant core reads its preferences.
		antCore.flush();
	}

	private static void start(Bundle bundle) throws BundleException {
		// Skips bundles that are not resolved or starting, bundles seen before, and fragments,
		// which cannot be started.
		if ((bundle.getState() & (Bundle.RESOLVED | Bundle.STARTING)) == 0 || !started.add(bundle)
				|| (bundle.adapt(BundleRevision.class).getTypes() & BundleRevision.TYPE_FRAGMENT) != 0) {
			return;
		}
		// Providers start first, so a bundle's activator finds its dependencies running.
		for (BundleWire wire : bundle.adapt(BundleWiring.class).getRequiredWires(null)) {
			start(wire.getProvider().getBundle());
		}
		// Transient, so the start is not recorded as persistent autostart.
		bundle.start(Bundle.START_TRANSIENT);
	}

	private static String jar(Class<?> type) throws Exception {
		return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
	}

	/** Saves the workspace and stops the runtime, so that a main can exit. */
	public static synchronized void stop() throws Exception {
		// The workspace is saved while its plug-in still runs.
		ResourcesPlugin.getWorkspace().save(true, null);
		framework.stop();
		// Waits at most 10 seconds.
		framework.waitForStop(10000);
	}

	/** A new workspace Java project whose source folder holds a copy of the given folder. */
	public static IJavaProject createProject(String name, Path sources) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if (project.exists()) {
			// Forced, with its contents, so a rerun begins with an empty project.
			project.delete(true, true, null);
		}
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { JavaCore.NATURE_ID });
		project.setDescription(description, null);
		IFolder src = project.getFolder("src");
		// Files are written straight to disk, so the refresh is needed before the workspace sees
		// them.
		copy(sources, src.getLocation().toFile().toPath());
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
		IJavaProject javaProject = JavaCore.create(project);
		javaProject.setRawClasspath(new IClasspathEntry[] { JavaCore.newSourceEntry(src.getFullPath()),
				JavaCore.newLibraryEntry(new org.eclipse.core.runtime.Path(
						System.getProperty("java.home") + "/lib/jrt-fs.jar"), null, null) }, null);
		Map<String, String> options = javaProject.getOptions(false);
		// Source, target and compliance levels all become 17.
		JavaCore.setComplianceOptions("17", options);
		javaProject.setOptions(options);
		return javaProject;
	}

	/** Copies a folder's files into another folder, replacing those already there. */
	public static void copy(Path from, Path to) throws Exception {
		try (Stream<Path> files = Files.walk(from)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				// Converted to a string so paths from different file systems still resolve. The
				// root itself relativizes to "" and maps to the target folder.
				Path copy = to.resolve(from.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(copy);
				} else {
					Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	/** Deletes a folder and all it holds, where it exists. */
	public static void delete(Path folder) throws Exception {
		if (Files.exists(folder)) {
			try (Stream<Path> files = Files.walk(folder)) {
				// Reverse order deletes children before the folders that hold them.
				files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			}
		}
	}

	/** Renames a method: replaces the whole-word occurrences of its name in the type's own file. */
	public static CompilationUnitChange rename(IJavaProject project, String type, String method, String newName)
			throws Exception {
		ICompilationUnit unit = project.findType(type).getCompilationUnit();
		CompilationUnitChange change = new CompilationUnitChange("Rename " + method, unit);
		// A MultiTextEdit root lets several edits be added and applied as one batch.
		change.setEdit(new MultiTextEdit());
		// Whole words only: "size" matches in "a.size()" but not in "sizes".
		Matcher word = Pattern.compile("\\b" + Pattern.quote(method) + "\\b").matcher(unit.getSource());
		while (word.find()) {
			// Offsets refer to the original text; the batch applies them together, so earlier
			// edits do not shift later ones.
			change.addEdit(new ReplaceEdit(word.start(), method.length(), newName));
		}
		return change;
	}

	/** A refactoring whose checks pass and whose change is the given one. */
	public static Refactoring refactoring(final Change change) {
		return new Refactoring() {
			public String getName() {
				return change.getName();
			}

			public RefactoringStatus checkInitialConditions(IProgressMonitor pm) {
				// An empty status is OK, so both checks always pass.
				return new RefactoringStatus();
			}

			public RefactoringStatus checkFinalConditions(IProgressMonitor pm) {
				return new RefactoringStatus();
			}

			public Change createChange(IProgressMonitor pm) {
				return change;
			}
		};
	}

	/**
	 * The default display, woken every 50 ms: SRView sleeps on the UI thread between its stages.
	 */
	public static Display display() {
		final Display display = Display.getDefault();
		// Display.sleep returns on each wake, so SRView's stages keep moving without user input.
		Thread waker = new Thread(() -> {
			while (!display.isDisposed()) {
				display.wake();
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					// An interrupt ends the waking.
					return;
				}
			}
		});
		// A daemon thread, so it never keeps the JVM alive.
		waker.setDaemon(true);
		waker.start();
		return display;
	}
}
