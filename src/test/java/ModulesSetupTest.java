/*
 * Loads the example Ant build file into a Project and runs its init target. It then checks the
 * task names placed in the fetch, build and deploy targets, runs deploy, and searches the captured
 * log for one line per module step. The logger writes both output and errors at info level into
 * one in-memory buffer, so every assertion on the log sees both streams. The names helper lists a
 * target's tasks in order, in the same bracketed form as the expected strings.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.Target;
import org.apache.tools.ant.Task;
import org.junit.Test;

public class ModulesSetupTest {

    @Test
    public void wiresEnabledModulesIntoTargets() {
        Project p = new Project();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DefaultLogger logger = new DefaultLogger();
        // Output and errors share the buffer, so a message Ant reports on the error stream still
        // reaches the log assertions.
        logger.setOutputPrintStream(new PrintStream(out, true));
        logger.setErrorPrintStream(new PrintStream(out, true));
        logger.setMessageOutputLevel(Project.MSG_INFO);
        p.addBuildListener(logger);
        // Project.init sets up Ant's built-in task and type definitions, which the build file
        // needs before configureProject reads it.
        p.init();
        File buildFile = new File("examples/modulessetup/build.xml").getAbsoluteFile();
        // surefire passes its own basedir as a system property: give the build file its folder
        p.setUserProperty("basedir", buildFile.getParent());
        // The classes property is given as an absolute path, so it does not depend on the basedir
        // set just above.
        p.setUserProperty("classes", new File("target/classes").getAbsolutePath());
        ProjectHelper.configureProject(p, buildFile);
        p.executeTarget("init");

        // These checks run only after init, since the expected task lists hold module tasks: one
        // update and one install for fetch, then one build and one deploy task for each of the two
        // modules named in the log (Core and Web).
        assertEquals("[module-update, module-install]", names(p, "fetch"));
        assertEquals("[module-build, module-build]", names(p, "build"));
        assertEquals("[module-deploy, module-deploy]", names(p, "deploy"));

        p.executeTarget("deploy");
        String log = out.toString();
        assertTrue(log, log.contains("update Core (core) to tag HEAD"));
        assertTrue(log, log.contains("install Web (web) from :pserver:anonymous@localhost:/cvsroot project/web tag HEAD"));
        assertTrue(log, log.contains("build Core (core) target jar debug on classpath lib/common.jar"));
        assertTrue(log, log.contains("deploy Core (core) target install file lib/core.jar"));
        assertTrue(log, log.contains("deploy Web (web) target install file dist/web.war.jar"));
        // No log line names Legacy, so the deploy run did no work for a module of that name.
        assertFalse(log, log.contains("Legacy"));
    }

    private static String names(Project p, String target) {
        // getTasks returns the tasks in the order the target holds them, which the expected
        // strings depend on.
        Task[] tasks = ((Target)p.getTargets().get(target)).getTasks();
        StringBuffer sb = new StringBuffer("[");
        for (int i = 0; i < tasks.length; i++)
            sb.append(i > 0 ? ", " : "").append(tasks[i].getTaskName());
        return sb.append("]").toString();
    }
}
