/*
 * Walks the numbered module properties with one cursor, idx and the prefix mprefix built from it.
 * Every getter reads through that cursor, so execute advances it only after the enabled check and
 * the three macro builders have read the current module. Each getter tries the module's own
 * property first and its module.default counterpart second. Each builder passes those values as
 * dynamic attributes to a macro instance created by name from the project, then appends it to its
 * target, so each target gets its module macros in module order.
 */
import java.io.File;

import org.apache.tools.ant.Target;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Available;
import org.apache.tools.ant.taskdefs.MacroInstance;

// The ModulesSetup Ant task creates and registers dynamic macro instances of
// the module tasks in the "fetch", "build" and "deploy" targets.  Modules are
// read from the properties module.0.*, module.1.*, ... until one has no name;
// any missing module property falls back to its module.default.* counterpart.

public class ModulesSetup extends Task {

	/**
	 * Appended to the package name to probe for an existing checkout. The separator swap makes the
	 * probe fit the local file system, for example \CVS\Root on Windows.
	 */
	private final String SRC_PATH_CHECK = "/CVS/Root".replace('/', File.separatorChar);
	
	private final String DFLT_PREFIX = "module.default";
	
	private final String MODULE_NAME = ".name";
	private final String MODULE_PKG = ".pkg.name";
	private final String MODULE_PKG_PREFIX = ".pkg.prefix";
	private final String MODULE_CVS_ROOT = ".cvs.root";
	private final String MODULE_CVS_PKG = ".cvs.pkg";
	private final String MODULE_CVS_TAG = ".cvs.tag";
	private final String MODULE_BUILD_TARGET = ".build.target";
	private final String MODULE_BUILD_ENABLED = ".build.enabled";
	private final String MODULE_BUILD_DEBUG = ".build.debug";
	private final String MODULE_DEPLOY_TARGET = ".deploy.target";
	private final String MODULE_DEPLOY_DISTFILE = ".deploy.distfile";
	private final String MODULE_CLASSPATH = ".classpath";
	
	/**
	 * The first module read is module.0. Only nextModule changes idx, and it recomputes mprefix at
	 * the same time so the two never disagree.
	 */
	private int idx = 0;
	private String mprefix = "module."+idx;
	
	public ModulesSetup() {
		super();
	}
	
	public void execute() {
		// All three targets must be declared in the build file, because the builders add tasks to
		// them directly.
		Target buildTarget = getProject().getTargets().get("build");
		Target fetchTarget = getProject().getTargets().get("fetch");
		Target deployTarget = getProject().getTargets().get("deploy");
		log("Detecting modules...");
		while(hasMoreModules()) {
			// A disabled module still advances the cursor, so a disabled entry does not end
			// detection; only a missing name does.
			if(isModuleEnabled()) {
				log("Configuring module '"+getModuleName()+"'...");
				createModuleFetchTask(fetchTarget);
				createModuleBuildTask(buildTarget);
				createModuleDeployTask(deployTarget);
			}
			nextModule();
		}
		log("Module detection concluded.");
	}
	
	/**
	 * Detection stops at the first index with no name. With module.0, module.1 and module.3 but no
	 * module.2, only two modules are seen.
	 */
	private final boolean hasMoreModules() {
		return getProject().getProperty(mprefix+MODULE_NAME) != null;
	}
	
	private final void nextModule() {
		mprefix = "module."+(++idx);
	}
	
	/**
	 * Unlike most getters, name and package have no module.default fallback.
	 */
	private final String getModuleName() {
		return getProject().getProperty(mprefix+MODULE_NAME);
	}
	
	private final String getModulePkg() {
		return getProject().getProperty(mprefix+MODULE_PKG);
	}
	
	/**
	 * Boolean.valueOf is true only for a case-insensitive "true". An unset value in both places,
	 * or text such as "yes", disables the module.
	 */
	private final boolean isModuleEnabled() {
		String p = getProject().getProperty(mprefix+MODULE_BUILD_ENABLED);
		if(p == null) p = getProject().getProperty(DFLT_PREFIX+MODULE_BUILD_ENABLED);
		return Boolean.valueOf(p).booleanValue();
	}
	
	private final String getModuleBuildTarget() {
		String p = getProject().getProperty(mprefix+MODULE_BUILD_TARGET);
		if(p == null) p = getProject().getProperty(DFLT_PREFIX+MODULE_BUILD_TARGET);
		return p;
	}
	
	private final String getModuleBuildDebug() {
		String p = getProject().getProperty(mprefix+MODULE_BUILD_DEBUG);
		if(p == null) p = getProject().getProperty(DFLT_PREFIX+MODULE_BUILD_DEBUG);
		return p;
	}
	
	private final String getModuleClassPath() {
		String p = getProject().getProperty(mprefix+MODULE_CLASSPATH);
		if(p == null) p = getProject().getProperty(DFLT_PREFIX+MODULE_CLASSPATH);
		return p;
	}
	
	private final String getModuleDeployTarget() {
		String p = getProject().getProperty(mprefix+MODULE_DEPLOY_TARGET);
		if(p == null) p = getProject().getProperty(DFLT_PREFIX+MODULE_DEPLOY_TARGET);
		return p;
	}
	
	/**
	 * With no distfile, prefix "lib-" and package "core", the result is "lib-core.jar"; with no
	 * prefix anywhere it is "core.jar". An explicit "dist/core" gains ".jar", and "dist/core.jar"
	 * is kept as is.
	 */
	private final String getModuleDeployDistFile() {
		String p = getProject().getProperty(mprefix+MODULE_DEPLOY_DISTFILE);
		if(p == null) {
			// The module's own prefix wins, then the default prefix, then the empty string.
			String pp = getProject().getProperty(mprefix+MODULE_PKG_PREFIX);
			if(pp == null) {
				pp = getProject().getProperty(DFLT_PREFIX+MODULE_PKG_PREFIX);
				if(pp == null) pp = "";
			}
			p = pp+getModulePkg();
		}
		return (p.endsWith(".jar"))?p:p+".jar";
	}
	
	private final String getModuleCVSRoot() {
		String p = getProject().getProperty(mprefix+MODULE_CVS_ROOT);
		if(p == null) p = getProject().getProperty(DFLT_PREFIX+MODULE_CVS_ROOT);
		return p;
	}
	
	private final String getModuleCVSPkg() {
		String p = getProject().getProperty(mprefix+MODULE_CVS_PKG);
		if(p == null) p = getProject().getProperty(DFLT_PREFIX+MODULE_CVS_PKG);
		return p;
	}
	
	private final String getModuleCVSTag() {
		String p = getProject().getProperty(mprefix+MODULE_CVS_TAG);
		if(p == null) p = getProject().getProperty(DFLT_PREFIX+MODULE_CVS_TAG);
		return p;
	}
	
	private final void createModuleFetchTask(Target t_fetch) {
		
		// if the module's sources already hold a CVS/Root file under srcdir,
		// the module is updated; otherwise it is checked out fresh
		Available available = new Available();
		available.setProject(getProject());
		// If srcdir is unset, File gets a null parent, so the package path resolves against the
		// working directory.
		available.setFile(new File(getProject().getProperty("srcdir"), getModulePkg()+SRC_PATH_CHECK));
		boolean exists = available.eval();
		
		MacroInstance macro = null;
		// The update macro gets only name, package and tag, since the checkout's CVS files already
		// hold its repository; a fresh install also needs the root and repository package.
		if(exists) {
			macro = (MacroInstance)getProject().createTask("module-update");
			macro.setDynamicAttribute("module.name", getModuleName());
			macro.setDynamicAttribute("module.pkg.name", getModulePkg());
			macro.setDynamicAttribute("module.cvs.tag", getModuleCVSTag());
		} else {
			macro = (MacroInstance)getProject().createTask("module-install");
			macro.setDynamicAttribute("module.name", getModuleName());
			macro.setDynamicAttribute("module.pkg.name", getModulePkg());
			macro.setDynamicAttribute("module.cvs.root", getModuleCVSRoot());
			macro.setDynamicAttribute("module.cvs.pkg", getModuleCVSPkg());
			macro.setDynamicAttribute("module.cvs.tag", getModuleCVSTag());
		}
		t_fetch.addTask(macro);
	}

	private final void createModuleBuildTask(Target t_build) {
		// The cast relies on module-build being defined as a macro in the project.
		MacroInstance macro = (MacroInstance)getProject().createTask("module-build");
		macro.setDynamicAttribute("module.name", getModuleName());
		macro.setDynamicAttribute("module.pkg.name", getModulePkg());
		macro.setDynamicAttribute("module.build.target", getModuleBuildTarget());
		macro.setDynamicAttribute("module.build.debug", getModuleBuildDebug());
		macro.setDynamicAttribute("module.classpath", getModuleClassPath());
		t_build.addTask(macro);
	}

	private final void createModuleDeployTask(Target t_deploy) {
		MacroInstance macro = (MacroInstance)getProject().createTask("module-deploy");
		macro.setDynamicAttribute("module.name", getModuleName());
		macro.setDynamicAttribute("module.pkg.name", getModulePkg());
		macro.setDynamicAttribute("module.deploy.target", getModuleDeployTarget());
		macro.setDynamicAttribute("module.deploy.distfile", getModuleDeployDistFile());
		// Build and deploy take the classpath from the same getter, so both see the same value.
		macro.setDynamicAttribute("module.classpath", getModuleClassPath());
		t_deploy.addTask(macro);
	}
}
