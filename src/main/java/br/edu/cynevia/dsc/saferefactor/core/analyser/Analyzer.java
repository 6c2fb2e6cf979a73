/*
 * Works out which classes and public methods of a Java project are left intact by a refactoring
 * change and reports them under the CLASSES and METHODS keys. analyseChange flattens the change
 * into compilation-unit changes and gathers the first type of each affected unit. It then walks
 * the first class of every project unit: an untouched class goes in with all its public methods,
 * while a touched one goes in only if its name still appears in the change's preview text. The
 * singleton holds both intersection lists; each analyseChange call resets them, and the list and
 * getter methods read them afterwards. Separately, isTargetCompilable applies a refactoring,
 * parses every unit of the project for errors, then performs the undo change.
 */
package br.edu.cynevia.dsc.saferefactor.core.analyser;

import br.edu.cynevia.dsc.saferefactor.core.exception.SafeRefactorCoreException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IProblemRequestor;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.Signature;
import org.eclipse.jdt.core.compiler.IProblem;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.refactoring.CompilationUnitChange;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.CompositeChange;
import org.eclipse.ltk.core.refactoring.IUndoManager;
import org.eclipse.ltk.core.refactoring.PerformChangeOperation;
import org.eclipse.ltk.core.refactoring.Refactoring;
import org.eclipse.ltk.core.refactoring.RefactoringCore;

/**
 * This class determines the subset of behaviors (classes and public methods)
 * belonging to the intersection between A0 and A1.
 */

public class Analyzer {

	/**
	 * Eagerly created singleton, so every caller shares the two intersection lists that each
	 * analyseChange call replaces.
	 */
	private static Analyzer instance = new Analyzer();
	/**
	 * CLASSES maps to fully qualified class names and METHODS to the strings built by
	 * getMethodSignature.
	 */
	public final static String CLASSES = "classes";
	public final static String METHODS = "methods";

	/**
	 * Null until the first analyseChange or setter call, so listing before then throws
	 * NullPointerException.
	 */
	private List<IType> intersectionTypes;
	private List<IMethod> intersectionMethods;

	private Analyzer() {
	}

	public static Analyzer getInstance() {
		return instance;
	}

	/**
	 * The result map is built only after the whole loop finishes, because any exception inside it
	 * is rethrown as SafeRefactorCoreException before the puts.
	 */
	public Map<String, List<String>> analyseChange(final Change change, final IJavaProject javaProject)
			throws SafeRefactorCoreException {
		if (change == null) {
			throw new SafeRefactorCoreException("Nenhuma mudan\u00e7a encontrada");
		}
		Map<String, List<String>> result = new HashMap<String, List<String>>();
		// Fresh lists on each call keep results of an earlier analysis out of this one.
		this.intersectionTypes = new ArrayList<IType>();
		this.setIntersectionMethods(new ArrayList<IMethod>());

		try {
			List<CompilationUnitChange> cuChanges = getCompilationUnitChanges(change);

			List<IType> affecteds = getAffectedClasses(change);
			List<IType> sourceTypes = getSourcetypes(javaProject);

			for (IType type : sourceTypes) {
				if (!affecteds.contains(type)) {
					addClassAndMethodsToIntersection(type);

				} else {
					for (CompilationUnitChange cu : cuChanges) {
						// Only changes that edit this type's own unit are consulted; an affected
						// type with no matching change stays out of the intersection.
						if(type.getCompilationUnit().equals(cu.getCompilationUnit())){
							addAffectedsToIntersection(type, cu);
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			// a partial intersection would pass for the whole one
			throw new SafeRefactorCoreException(e.toString());
		}

		result.put(CLASSES, listClassesSignature());
		result.put(METHODS, listMethodsSignature());

		return result;
	}

	private void addAffectedsToIntersection(final IType type, final CompilationUnitChange cu)
			throws CoreException, BadLocationException,
			JavaModelException {
		// The preview is the unit's text with the change applied, that is, the A1 side of the
		// comparison.
		IDocument previewDocument = cu.getPreviewDocument(new NullProgressMonitor());

		// Searches forward from offset 0, case-sensitive and whole-word; IDocument.search returns
		// the offset of the first match or -1, and only a positive offset counts here as the name
		// being present.
		int classSameName = previewDocument.search(0, type.getElementName(), true, true,
				true);

		// The class must remain in the A1
		if (classSameName > 0) {
			intersectionTypes.add(type);

			// Methods are matched by name anywhere in the preview text, so an overload or any
			// other token with that name also counts as present.
			for (IMethod method : type.getMethods()) {
				int methodSameName = previewDocument.search(0, method.getElementName(),
						true, true, true);

				if (methodSameName > 0 && Flags.isPublic(method.getFlags())) {
					intersectionMethods.add(method);
				}
			}
		}
	}

	/**
	 * Called for classes whose unit the change does not touch, so no text check is needed before
	 * adding them.
	 */
	private void addClassAndMethodsToIntersection(final IType type) throws JavaModelException {
		// The class must remain in the A1
		intersectionTypes.add(type);
		for (IMethod method : type.getMethods()) {
			if (Flags.isPublic(method.getFlags())) {
				intersectionMethods.add(method);
			}
		}

		// TODO: does not consider private methods.

		List<String> classes = new ArrayList<String>();
		// The names collected here only feed the console print below; the result map is built
		// elsewhere from intersectionTypes.
		for (final IType classe : intersectionTypes) {
			final String fullyQualifiedName = classe.getFullyQualifiedName();
			classes.add(fullyQualifiedName);
		}

		System.out.println(classes);
	}

	private List<IType> getAffectedClasses(Change change) throws JavaModelException {
		final List<IType> affecteds = new ArrayList<IType>();
		for (int i = 0; i < change.getAffectedObjects().length; i++) {
			final ICompilationUnit cuAffectedType = (ICompilationUnit) change
					.getAffectedObjects()[i];
			// Each affected object is cast to ICompilationUnit and only its first type is taken; a
			// non-unit object fails the cast, and a unit with no types fails with an index error, which
			// analyseChange reports as a SafeRefactorCoreException.
			affecteds.add(cuAffectedType.getTypes()[0]);
		}
		return affecteds;
	}

	/**
	 * Handles a single CompilationUnitChange, a composite of them, and composites nested one level
	 * deep; for example Composite[Composite[cuA, cuB], cuC] yields cuA, cuB, cuC, while deeper
	 * levels and other change kinds are not collected.
	 */
	private List<CompilationUnitChange> getCompilationUnitChanges(final Change change) {
		final List<CompilationUnitChange> result = new ArrayList<CompilationUnitChange>();
		if (change instanceof CompositeChange) {
			final CompositeChange compositveChange = (CompositeChange) change;
			final Change[] children = compositveChange.getChildren();
			for (final Change child : children) {
				if (child instanceof CompositeChange) {

					final CompositeChange nestedComposite = (CompositeChange) child;
					final Change[] nestedChildren = nestedComposite.getChildren();
					for (final Change nestedChild : nestedChildren) {
						if (nestedChild instanceof CompilationUnitChange) {
							final CompilationUnitChange cu = (CompilationUnitChange) nestedChild;
							result.add(cu);
						}
					}

				}
				else if (child instanceof CompilationUnitChange) {
					final CompilationUnitChange cu = (CompilationUnitChange) child;
					result.add(cu);
				}
			}

		} else if (change instanceof CompilationUnitChange) {
			final CompilationUnitChange cu = (CompilationUnitChange) change;
			result.add(cu);
		}
		return result;
	}

	/**
	 * A JavaModelException is printed and the classes gathered up to that point are returned.
	 */
	public List<IType> getSourcetypes(IJavaProject javaProject) {

		List<IType> result = new ArrayList<IType>();

		try {
			for (IPackageFragment packageFragment : javaProject.getPackageFragments()) {
				for (ICompilationUnit compilationUnit : packageFragment.getCompilationUnits()) {
					IType[] types = compilationUnit.getTypes();
					// skip units without types, such as package-info.java
					if (types.length == 0) {
						continue;
					}
					IType type = types[0]; // here assume the first
					// type is the
					// type that
					// represents the java file
					if (type.isClass()) {
						result.add(type);
					}
				}
			}
		} catch (JavaModelException e) {
			e.printStackTrace();
		}
		return result;
	}

	public void setIntersectionTypes(List<IType> intersectionTypes) {
		this.intersectionTypes = intersectionTypes;
	}

	public List<IType> getIntersectionTypes() {
		return intersectionTypes;
	}

	public void setIntersectionMethods(List<IMethod> intersectionMethods) {
		this.intersectionMethods = intersectionMethods;
	}

	public List<IMethod> getIntersectionMethods() {
		return intersectionMethods;
	}

	public List<String> listMethodsSignature() {
		List<String> result = new ArrayList<String>();
		for (IMethod method : this.intersectionMethods) {
			result.add(getMethodSignature(method));
		}
		return result;
	}

	/**
	 * Example: a public method bar(int count) returning String in com.x.Foo gives modifier
	 * "public", return signature QString; with simple name String, which resolveType qualifies to
	 * java.lang.String; the result is "public java.lang.String com.x.Foo.bar(int count)".
	 */
	public String getMethodSignature(IMethod method) {
		String result = "";
		try {
			int flags = method.getFlags();
			String modifier = Flags.toString(flags);
			String returnSignature = Signature.getReturnType(method.getSignature());
			String returnType = Signature.getSignatureSimpleName(returnSignature);
			IType type = method.getDeclaringType();
			String[][] resolveType = type.resolveType(returnType);
			// Primitive types such as void do not resolve, so they keep their simple name.
			if (resolveType != null) {
				returnType = Signature.toQualifiedName(resolveType[0]);
			}
			result = modifier + " " + returnType + " " + method.getDeclaringType().getFullyQualifiedName() + "."
					+ Signature.toString(method.getSignature(), method.getElementName(), method.getParameterNames(), true,
							false);
		} catch (JavaModelException e1) {
			// On a model failure the method returns the empty string, which listMethodsSignature
			// adds as is.
			e1.printStackTrace();
		}
		return result;
	}

	public List<String> listClassesSignature() {
		List<String> result = new ArrayList<String>();
		for (IType type : this.intersectionTypes) {
			result.add(type.getFullyQualifiedName());
		}
		return result;
	}

	/**
	 * The condition checks run only for their side effects, since their statuses are ignored; the
	 * first affected object must be an ICompilationUnit, as its project is the one scanned.
	 */
	public static boolean isTargetCompilable(final Refactoring ref) throws OperationCanceledException, CoreException {
		boolean result = true;
		Change change = null;
		Change undo = null;

		ref.checkInitialConditions(new NullProgressMonitor());
		ref.checkFinalConditions(new NullProgressMonitor());

		change = ref.createChange(new NullProgressMonitor());

		Object[] affectedObjects = change.getAffectedObjects();
		ICompilationUnit cu = (ICompilationUnit) affectedObjects[0];
		IJavaProject javaProject = cu.getJavaProject();

		IUndoManager undoManager = RefactoringCore.getUndoManager();
		// Clears the global refactoring undo history before the change is applied.
		undoManager.flush();

		change.initializeValidationData(new NullProgressMonitor());
		// perform applies the change to the workspace and returns the change that reverts it, used
		// at the end.
		undo = change.perform(new NullProgressMonitor());

		// Parse every compilation unit of the changed project looking for errors
		for (IPackageFragment packageFragment : javaProject.getPackageFragments()) {
			// Together with the inner breaks, this stops the scan at the first error problem found
			// in any unit.
			if (!result) {
				break;
			}
			for (ICompilationUnit compilationUnit2 : packageFragment.getCompilationUnits()) {
				final CompilationUnit parse = parse(compilationUnit2);

				IProblem[] problems = parse.getProblems();
				for (IProblem iProblem : problems) {
					if (iProblem.isError()) {
						result = false;
						break;
					}
				}
				if (!result) {
					break;
				}
			}
		}

		// Undo the applied change
		PerformChangeOperation perform = new PerformChangeOperation(undo);
		// The undo is run through the workspace so that restoring the project happens as one
		// workspace operation.
		undo.initializeValidationData(new NullProgressMonitor());
		ResourcesPlugin.getWorkspace().run(perform, null);

		return result;
	}

	private static CompilationUnit parse(ICompilationUnit unit) {
		// Binding resolution is on so that type and name errors appear in getProblems alongside
		// syntax errors.
		ASTParser parser = ASTParser.newParser(AST.JLS3);
		parser.setKind(ASTParser.K_COMPILATION_UNIT);
		parser.setSource(unit);
		parser.setResolveBindings(true);
		return (CompilationUnit) parser.createAST(null);
	}

	/**
	 * Opens the unit as a working copy with a requestor that records error messages, then discards
	 * it; true means at least one error was reported.
	 */
	private static boolean isCutNotCompilable(ICompilationUnit compilationUnit) throws JavaModelException {
		boolean result = false;
		final List<String> errors = new ArrayList<String>();
		class CompileStatus implements IProblemRequestor {

			@Override
			public void acceptProblem(IProblem problem) {
				if (problem.isError()) {
					errors.add(problem.getMessage());
				}

			}

			@Override
			public void beginReporting() {
			}

			@Override
			public void endReporting() {
			}

			@Override
			public boolean isActive() {
				// Returning true keeps the requestor receiving problems while the working copy is
				// built.
				return true;
			}
		}

		final CompileStatus status = new CompileStatus();

		// Becoming a working copy reports the unit's problems to status, so errors is filled
		// before discardWorkingCopy releases the copy.
		compilationUnit.becomeWorkingCopy(status, null);
		compilationUnit.discardWorkingCopy();

		if (!errors.isEmpty()) {
			result = true;
		}
		return result;
	}

}
