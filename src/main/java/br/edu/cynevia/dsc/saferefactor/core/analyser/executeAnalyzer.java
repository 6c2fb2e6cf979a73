package br.edu.cynevia.dsc.saferefactor.core.analyser;

import br.edu.cynevia.dsc.saferefactor.util.Constants;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.ant.core.AntRunner;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;

public class executeAnalyzer
{

    public static void execute()
    {
        NullProgressMonitor monitor = new NullProgressMonitor();
        AntRunner runner = new AntRunner();
        Map<String, String> properties = new HashMap<String, String>();
        runner.setBuildFileLocation(Constants.PLUGIN_PATH + "ant/build.xml");
        runner.addUserProperties(properties);
        runner.addBuildLogger("org.apache.tools.ant.DefaultLogger");
        // setArguments replaces earlier arguments, so all of them are given here. The Ant log is
        // written to a fixed file under the temp directory.
        runner.setArguments("-Dmessage=Building -verbose -logfile " + Constants.TEMP_DIR + "/logAnt_analyzer.txt");
        try
        {
            runner.run(monitor);
        } catch (CoreException e)
        {

            // A build failure is only printed; callers are not told.
            e.printStackTrace();
        }
    }
}
