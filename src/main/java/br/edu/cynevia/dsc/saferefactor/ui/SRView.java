/*
 * Shows a window that reports, step by step, how a change is checked by generating tests and
 * running them on the source and then on the target, and gives a final verdict. The constructor
 * builds the whole widget tree, with every later step hidden, and opens the shell. Callers then
 * drive the window through the update methods. These reveal the numbered labels, move the progress
 * bar through 20, 40 and 70, and show pass/fail icons and "(failed/all)" counts read from the test
 * result file. showErrors fills the failed-test panel. closeWindow runs the event loop until
 * Continue disposes the shell.
 */
package br.edu.cynevia.dsc.saferefactor.ui;

import br.edu.cynevia.dsc.saferefactor.ui.refactoring.FailTest;
import br.edu.cynevia.dsc.saferefactor.util.Constants;
import br.edu.cynevia.dsc.saferefactor.util.FileUtil;

import org.eclipse.jdt.internal.ui.util.SWTUtil;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

/**
 * Every widget a later update must reach is kept in a field, because the constructor's locals are
 * gone once it returns.
 */
public class SRView {

	private static final String RESULT_FAIL = "FAIL";

	private static final String TESTS_RUNNER_TARGET = "4. Running tests on target";

	private static final String RESULT_OK = "PASS";

	private static final String TESTS_RUNNED_SOURCE = "3. Running tests on source";

	private static final String TESTS_GENERATED = "2. Generating tests";

	private static final String CODE_ANALIZED = "1. Analyzing change";

	private static final String TOOL_NAME = "Safe Refactor";

	private Label analyseLabel;

	private Label generateLabel;

	private Label executeSource;

	private Label sourceResult;

	private Label executeTarget;

	private Label targetResult;

	private Label testListLabel;

	private Label testSourceLabel;

	/**
	 * Row i of this list holds the name of entry i of the list read in showErrors, so a selection
	 * index maps straight to its FailTest.
	 */
	private final List list;

	private final StyledText testFile;

	private Label messageErrorLabel;

	private Label messageError;

	private Shell shell;

	// Frees the font made here with the shell, which SWT does not; the images are JFace's shared
	// copies, so every check reuses the same ones.
	private LocalResourceManager resources;

	/**
	 * ProgressBar keeps its default 0..100 range, so each selection reads as a percentage: 5 at
	 * open, then 20, 40 and 70 from the update methods, or any value through updateProgressBar.
	 */
	private ProgressBar pb2;
	
	public ProgressBar getPb2() {
		return pb2;
	}

	/**
	 * Panel with the failed-test list, test source and error message. It stays hidden until the
	 * target run fails or an entry of the list is chosen.
	 */
	private final Composite composite2;

	private Label finalMessage;

	private Composite composite3;

	private Label finalIcon;

	/**
	 * Filled only by updateTargetResult(boolean) with "(failed/all)". The compile-failure variant
	 * leaves it hidden.
	 */
	private Label nmTargetResult;
	
	private Label nmSourceResult;

	private Button continueButton;
	
	public Shell getShell() {
		return shell;
	}

	/**
	 * Builds four stacked areas in the shell: the progress area, the verdict row, the failed-test
	 * panel and the Continue row. It opens the shell at the end, so callers get a visible window
	 * and need only the update methods and closeWindow.
	 */
	public SRView(Shell parent) {
		shell = new Shell(parent);
		resources = new LocalResourceManager(JFaceResources.getResources(), shell);
		shell.setSize(900, 560);
		shell.setLayoutData(new GridData(GridData.FILL_VERTICAL));
		GridLayout shellLayout = new GridLayout();
		shellLayout.marginHeight = 4;
		shellLayout.marginWidth = 4;
		shell.setLayout(shellLayout);
		
		Label title = new Label(shell, SWT.CENTER);

		title.setText(TOOL_NAME);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		title.setLayoutData(gridData);
	
		// Eight columns: the heading and the bar each span all eight. The eight step widgets (four
		// labels, two icons, two counts) then fill exactly one row.
		Composite composite01 = new Composite(shell, SWT.BORDER);
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.minimumHeight = 100;
		composite01.setLayoutData(gridData);
		GridLayout composite01Layout = new GridLayout();
		composite01Layout.marginHeight = 4;
		composite01Layout.marginWidth = 4;
		composite01Layout.numColumns = 8;
		composite01.setLayout(composite01Layout);

		Label progress = new Label(composite01, SWT.NONE);
		progress.setText("Progress");
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 8;
		progress.setLayoutData(gridData);
		
		pb2 = new ProgressBar(composite01, SWT.SMOOTH);
		// Starts above zero so the bar is not empty while step 1, which has no update method of
		// its own, is running.
		int inicialProgress = 5;
		pb2.setSelection(inicialProgress);
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 8;
		pb2.setLayoutData(gridData);


		analyseLabel = new Label(composite01, SWT.NONE);
		analyseLabel.setText(CODE_ANALIZED);
		analyseLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		generateLabel = new Label(composite01, SWT.NONE);
		generateLabel.setText(TESTS_GENERATED);
		generateLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		generateLabel.setVisible(false);

		executeSource = new Label(composite01, SWT.NONE);
		executeSource.setText(TESTS_RUNNED_SOURCE);
		executeSource.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		executeSource.setVisible(false);

		// GridLayout places children in creation order, so the icon sits left of its count.
		// Setting its layout data after the count is created does not move it.
		sourceResult = new Label(composite01, SWT.NONE);
		// Starts as the pass icon; updateSourceResult swaps it only when the source run fails.
		sourceResult.setImage(resources.createImage(ImageDescriptor.createFromFile(SRView.class, "images/Ok-16x16.png")));

		nmSourceResult =  new Label(composite01, SWT.NONE);
		nmSourceResult.setText("(0000/0000)");
		nmSourceResult.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		nmSourceResult.setVisible(false);
		
		sourceResult.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		sourceResult.setVisible(false);

		executeTarget = new Label(composite01, SWT.NONE);
		executeTarget.setText(TESTS_RUNNER_TARGET);
		executeTarget.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		executeTarget.setVisible(false);

		// Left without an image until updateTargetResult(boolean). The width hint reserves room
		// for the 16x16 icon.
		targetResult = new Label(composite01, SWT.NONE);
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.widthHint = 20;
		targetResult.setLayoutData(gridData);
		
		nmTargetResult = new Label(composite01, SWT.NONE);
		nmTargetResult.setText("(0000/0000)");
		nmTargetResult.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		nmTargetResult.setVisible(false);

		composite3 = new Composite(shell, SWT.BORDER);
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.minimumHeight = 50;
		composite3.setLayoutData(gridData);
		// The 6 passed here is overridden by numColumns = 2 below, giving one column for the icon
		// and one for the message.
		GridLayout composite3Layout = new GridLayout(6,false);
		composite3Layout.marginHeight = 4;
		composite3Layout.marginWidth = 4;
		composite3Layout.numColumns = 2;
		composite3Layout.makeColumnsEqualWidth = false;
		composite3.setLayout(composite3Layout);
		composite3.setVisible(false);
		
		finalIcon = new Label(composite3, SWT.NONE);
		gridData = new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.FILL_HORIZONTAL);
		gridData.widthHint = 50;
		gridData.heightHint = 50;
		gridData.grabExcessHorizontalSpace= false;
		finalIcon.setLayoutData(gridData);

		finalMessage = new Label(composite3, SWT.NONE);
		finalMessage.setFont(resources.createFont(FontDescriptor.createFrom(new FontData("Arial", 12, SWT.BOLD))));
		finalMessage.setText("It's not recommended to apply this change, because it will not preserve behavior");
		finalMessage.setVisible(false);
		gridData = new GridData(GridData.VERTICAL_ALIGN_CENTER);
		gridData.grabExcessHorizontalSpace= true;
		finalMessage.setLayoutData(gridData);

		composite2 = new Composite(shell, SWT.BORDER);
		gridData = new GridData(GridData.FILL_BOTH);
		composite2.setLayoutData(gridData);
		// Six columns, with each row a 1-wide cell and a 5-wide cell. That gives three rows:
		// headings, then test list beside test source, then error label beside error text.
		GridLayout composite2Layout = new GridLayout(6,false);
		composite2Layout.marginHeight = 4;
		composite2Layout.marginWidth = 4;
		composite2Layout.numColumns = 6;
		composite2Layout.makeColumnsEqualWidth = false;
		composite2.setLayout(composite2Layout);
	
		composite2.setVisible(false);
		
		testListLabel = new Label(composite2, SWT.NONE);
		testListLabel.setText("Failed Tests");
		gridData = new GridData();
	    gridData.horizontalSpan = 1;
	    gridData.widthHint = 100;
	    gridData.grabExcessHorizontalSpace = false;
	    testListLabel.setLayoutData(gridData);
		
		testSourceLabel = new Label(composite2, SWT.NONE);
		testSourceLabel.setText("Source Failed Test");
		gridData = new GridData(GridData.FILL_HORIZONTAL);
	    gridData.horizontalSpan = 5;
	    gridData.horizontalAlignment = SWT.FILL;
	    gridData.grabExcessHorizontalSpace = true;
		testSourceLabel.setLayoutData(gridData);
	
		list = new List(composite2, SWT.MULTI | SWT.H_SCROLL| SWT.V_SCROLL | SWT.BORDER);
		gridData = new GridData(GridData.FILL_BOTH);
		gridData.horizontalSpan = 1;
		//TODO: Resolve this hardcode
		gridData.widthHint = 100;
		gridData.grabExcessHorizontalSpace = false;
		list.setLayoutData(gridData);
		list.setVisible(false);
		
		testFile = new StyledText(composite2, SWT.MULTI | SWT.H_SCROLL| SWT.V_SCROLL | SWT.BORDER);
		gridData = new GridData(GridData.FILL_BOTH);
		gridData.horizontalSpan = 5;
		gridData.horizontalAlignment = SWT.FILL;
		gridData.grabExcessHorizontalSpace = true;
		testFile.setLayoutData(gridData);
		testFile.setSelectionBackground(shell.getDisplay().getSystemColor(SWT.COLOR_GRAY));
		testFile.setVisible(false);
		
		messageErrorLabel = new Label(composite2, SWT.NONE);
		messageErrorLabel.setText("Error message: ");
		gridData = new GridData(GridData.FILL_HORIZONTAL);
	    gridData.horizontalSpan = 1;
	    gridData.widthHint = 120;
	    gridData.grabExcessHorizontalSpace = false;
		messageErrorLabel.setLayoutData(gridData);
		
		messageError = new Label(composite2, SWT.NONE);
		messageError.setText("");
		messageError.setForeground(shell.getDisplay().getSystemColor(SWT.COLOR_RED));
		gridData = new GridData(GridData.FILL_HORIZONTAL);
	    gridData.horizontalSpan = 5;
	    gridData.grabExcessHorizontalSpace = true;
	    messageError.setLayoutData(gridData);
		
		Composite composite4 = new Composite(shell, SWT.NONE);
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.minimumHeight = 50;
		composite4.setLayoutData(gridData);
		GridLayout composite4Layout = new GridLayout(6,false);
		composite4Layout.marginHeight = 4;
		composite4Layout.marginWidth = 4;
		composite4Layout.numColumns = 1;
		composite4.setLayout(composite4Layout);
		
		continueButton = new Button(composite4, SWT.PUSH);
		continueButton.setText("Continue");
		gridData = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		gridData.horizontalAlignment = SWT.LEFT;
		continueButton.setLayoutData(gridData);
        continueButton.setEnabled(false);
        SWTUtil.setButtonDimensionHint(continueButton);
        // Continue starts disabled, and only the two updateTargetResult methods enable it.
        // Disposing the shell here is what ends the loop in closeWindow.
        continueButton.addSelectionListener(new SelectionAdapter(){

        	public void widgetSelected(SelectionEvent e){
        		shell.dispose();
        	}
        });
        
		shell.open();
		
	}

	/**
	 * Blocks the caller in an SWT event loop until the shell is disposed, by Continue or by
	 * closing the window. readAndDispatch returns false when no event is waiting, and the thread
	 * then sleeps until one arrives.
	 */
	public void closeWindow() {
		while (!shell.isDisposed()) {
			if (!shell.getDisplay().readAndDispatch())
				shell.getDisplay().sleep();
		}
	}

	public Label getAnalyseLabel() {
		return analyseLabel;
	}

	public Label getGenerateLabel() {
		return generateLabel;
	}

	public Label getExecuteSource() {
		return executeSource;
	}

	public Label getSourceResult() {
		return sourceResult;
	}

	public Label getExecuteTarget() {
		return executeTarget;
	}

	public Label getTargetResult() {
		return targetResult;
	}
	
	public Label getTestListLabel() {
		return testListLabel;
	}
	
	public Label getTestSourceLabel(){
		return testSourceLabel;
	}

	public List getList() {
		return list;
	}
	
	public StyledText getTestFile(){
		return testFile;
	}
	
	public Label getMessageErrorLabel(){
		return messageErrorLabel;
	}
	
	public Label getMessageError(){
		return messageError;
	}

	/**
	 * update() first repaints the composite so the newly visible label is drawn before the bar
	 * moves to 40.
	 */
	public void updateExecuteSource() {
		executeSource.setVisible(true);
		pb2.getParent().update();
		pb2.setSelection(40);
		// Display.sleep suspends the calling thread until an event or a wake reaches the display,
		// so this must run on the UI thread.
		shell.getDisplay().sleep();
	}

	public void updateGenerateTests() {
		generateLabel.setVisible(true);
		pb2.getParent().update();
		pb2.setSelection(20);
		shell.getDisplay().sleep();
	}
	
    public void showErrors(){
		// final so the anonymous listener below can read it; names are added in this order so list
		// indexes match.
		final java.util.List<FailTest> testsList = FailTest.getFailTestsList(Constants.TEST_RESULT_PATH);
	    for (FailTest failTest : testsList) {
			list.add(failTest.getName());
		}
	    
	    // DefaultSelection fires on a double-click or Enter on an entry, not on a plain single
	    // click.
	    list.addListener(SWT.DefaultSelection, new Listener() {
            public void handleEvent(Event e) {
            	int index = list.getSelectionIndex();
            	int line = testsList.get(index).getErrorLine();
            	messageError.setText(testsList.get(index).getMessage());
            	messageError.update();
            	// scroll so the failing line is shown with a few lines above it
            	testFile.setTopIndex(line - 4);
        		testFile.update();
            	// Shows the panel here too, for the case where it was still hidden.
            	composite2.setVisible(true);
            	composite2.update();
            }
        });
		
		// The text is always the one generated test file, whatever entry is chosen; only the
		// scroll position changes. Each call appends the names, a listener and this text again, so
		// a second call doubles them.
		String file = FileUtil.leArquivoQuebraLinha(Constants.TEMP_DIR + "/tests/RandoopTest0.java");
		testFile.append(file);    
    
		list.setVisible(true);
		list.update();
		testFile.setVisible(true);
		testFile.update();
	}
    
    /**
     * Same repaint, set and sleep sequence as the fixed-step methods, with any value in 0..100.
     */
    public void updateProgressBar(int selection){
		pb2.getParent().update();
		pb2.setSelection(selection);
		shell.getDisplay().sleep();
    }
    
    /**
     * Path for a target that does not compile. It shows the warning verdict and enables Continue,
     * but sets no target icon or counts because no tests were run.
     */
    public void updateTargetResult() {
    	finalIcon.setImage(resources.createImage(ImageDescriptor.createFromFile(SRView.class, "images/warning-48x48.png")));
    	finalIcon.update();
    	finalMessage.setText("It's not recommended to apply this change, because the code will not compile!");
    	finalMessage.setVisible(true);
    	finalMessage.update();
    	composite3.setVisible(true);
    	composite3.update();
    	continueButton.setEnabled(true);
    	continueButton.update();
    	shell.getDisplay().sleep();
	}
	
	/**
	 * Sets the small target icon and the large verdict icon to match the outcome. Both branches
	 * then show the verdict row, enable Continue and write the counts.
	 */
	public void updateTargetResult(boolean ok) {
		if (ok) {
			targetResult.setImage(resources.createImage(
					ImageDescriptor.createFromFile(SRView.class, "images/Ok-16x16.png")));
			finalIcon.setImage(resources.createImage(ImageDescriptor.createFromFile(SRView.class, "images/ok-48x48.png")));
	    	finalIcon.update();
	    	finalMessage.setText("All tests passed. Continue with this refactoring");
	    	finalMessage.setVisible(true);
	    	finalMessage.update();
		} else {
			targetResult.setImage(resources.createImage(ImageDescriptor
					.createFromFile(SRView.class, "images/Close-2-16x16.png")));
			finalIcon.setImage(resources.createImage(ImageDescriptor.createFromFile(SRView.class, "images/warning-48x48.png")));
	    	finalMessage.setText("It's not recommended to apply this change, because it will not preserve behavior");
	    	finalMessage.setVisible(true);
	    	// On failure the failed-test panel is revealed; showErrors is what fills its list and
	    	// text.
	    	composite2.setVisible(true);
		}
		
		composite3.setVisible(true);
		continueButton.setEnabled(true);
		// The counts are read from the result file at call time. For example, 3 failures out of
		// 120 tests shows "(3/120)".
		nmTargetResult.setText("("+FailTest.getNmFailedTests(Constants.TEST_RESULT_PATH)+"/"+FailTest.getNmAllTests(Constants.TEST_RESULT_PATH)+")");
		nmTargetResult.setVisible(true);
		shell.getDisplay().sleep();
	}

	public void updateExecuteTestsTarget() {
		executeTarget.setVisible(true);
		pb2.getParent().update();
		pb2.setSelection(70);
		shell.getDisplay().sleep();
	}

	/**
	 * Shows the source icon, replaced by the fail icon only when ok is false, and the source run's
	 * "(failed/all)" counts, read from the same result path as the target counts.
	 */
	public void updateSourceResult(boolean ok) {
		if (!ok) {
			sourceResult.setImage(resources.createImage(ImageDescriptor
					.createFromFile(SRView.class, "images/Close-2-16x16.png")));
		}
		sourceResult.setVisible(true);
		nmSourceResult.setText("("+FailTest.getNmFailedTests(Constants.TEST_RESULT_PATH)+"/"+FailTest.getNmAllTests(Constants.TEST_RESULT_PATH)+")");
		nmSourceResult.setVisible(true);
		shell.getDisplay().sleep();
	}
	
}
