/*
 * Downloads an application's core jar, an optional security policy and module files from code-base
 * URLs into a per-user install directory, then starts the application in a separate JVM. Callers
 * configure it through the setters, call install(), then launch(); launch depends on appClassPath
 * and the policy path, which install() fills in. install() first resolves defaults in
 * initDefaults, then copies files, building appClassPath as each jar arrives. Progress reaches
 * Observers as strings prefixed "PHASE:" for a new stage or "PASS:" for a step.
 */
package org.ixvivik.util.www;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Observable;
import java.util.Properties;
import java.util.Vector;

/**
 * Observers receive a String argument, so they can tell stages from steps by the prefix.
 */
public class WebLauncher extends Observable {
  
  private String appName;
  private String appShortName;
  private String appMainClass;
  private String appClassPath;
  /**
   * Null until set; initDefaults resolves a null or relative value against the user's home
   * directory.
   */
  private File   appInstallDir;
  private URL    appCodeBase;
  private File   appModulesInstallDir;
  private URL    appModulesCodeBase;
  /**
   * Class loader resource name of the policy file; null means the child JVM runs without a
   * security manager.
   */
  private String appRuntimeSecurityPolicy;
  /**
   * Local policy file chosen by initDefaults and passed to the child JVM.
   */
  private File   appRuntimeSecurityPolicyPath;
  private boolean overwritePolicy;
  
  /**
   * Module paths relative to appModulesCodeBase; each downloaded module is appended to the class
   * path.
   */
  private final Vector modules = new Vector();
  /**
   * Native library modules are downloaded like modules but never added to the class path.
   */
  private final Vector modulesNatlib = new Vector();
  /**
   * Emitted as -D options on the child JVM command line.
   */
  private final Properties runtimeProperties = new Properties();
 
  private final static File DFLT_BASE_DIR = new File(System.getProperty("user.home"));
  private final static String DFLT_HOME_PREFIX = ".";
  private final static String DFLT_POLICY_SUFFIX = ".policy";
  private final static String ALT_POLICY_SUFFIX = ".policy.new";
  private final static String DFLT_MODULES_DIR = "lib";
  private final static String OBSVBL_STT_PHASE_PREFIX = "PHASE:";
  private final static String OBSVBL_STT_PASS_PREFIX = "PASS:";
  /**
   * Boolean.getBoolean is true only when the system property "weblauncher.debug" equals "true",
   * ignoring case.
   */
  private final static boolean debug = Boolean.getBoolean("weblauncher.debug");
    
  /**
   * appShortName may be null; initDefaults then derives it from appName.
   */
  public WebLauncher(String appName, String appShortName, String appMainClass) {
    this.appName = appName;
    this.appShortName = appShortName;
    this.appMainClass = appMainClass;
    this.appInstallDir = null;
    this.appCodeBase = null;
    this.appModulesInstallDir = null;    
    this.appModulesCodeBase = null;        
  }

  public void install() {
    setStatusPhase("Initializing the environment...");
    initDefaults();
    // Short-circuit || stops at the first failing step. The home directory is checked before the
    // modules directory, whose default lies inside it.
    if (!checkCreateDir((appName + " home"), appInstallDir) ||
        !checkCreateDir((appName + " modules"), appModulesInstallDir) ||
        !installCore() ||
        !installModules()) {
      setStatus("Installation failed!");
    } else
      setStatus("Installation succeded!");
  }
     
  /**
   * With no policy, one property a=b and args {"x"}, the command becomes java -classpath <cp>
   * -Da=b <main> x; the order of -D options follows Properties enumeration, which is not sorted.
   */
  public void launch(String[] appArgs) {
    Vector tmpargs = new Vector();
    tmpargs.addElement("-classpath");
    tmpargs.addElement(appClassPath);
    if (appRuntimeSecurityPolicy != null) {
      tmpargs.addElement("-Djava.security.manager");
      tmpargs.addElement("-Djava.security.policy=" + appRuntimeSecurityPolicyPath);
    }
    for (Enumeration eprops = runtimeProperties.propertyNames(); eprops.hasMoreElements();) {
      String pn = (String) eprops.nextElement();
      String pv = runtimeProperties.getProperty(pn);
      tmpargs.addElement("-D" + pn + '=' + pv);
    }
    tmpargs.addElement(appMainClass);
    if (appArgs != null) {
      for (int i=0; i<appArgs.length; i++) tmpargs.addElement(appArgs[i]);
    }
    String[] jvmargs = new String[tmpargs.size()];
    tmpargs.copyInto(jvmargs);
    forkJVM(jvmargs);
  }
  
  
  public void setAppInstallDir(String path) {
    appInstallDir = new File(path);
  }

  public void setAppCodeBase(String url)
  throws MalformedURLException {
    // Parsed immediately, so a malformed URL fails here rather than during install.
    appCodeBase  = new URL(url);
  }

  public void setModulesCodeBase(String url)
  throws MalformedURLException {
    appModulesCodeBase = new URL(url);
  }
  
  public void setModulesInstallDir(String mpath) {
    appModulesInstallDir = new File(mpath);
  }
  
  public void addModule(String url) {
    // Only the file name is kept locally, so "sub/a.jar" installs as <modules dir>/a.jar.
    modules.add(url);
  }

  public void addNatLibModule(String url) {
    modulesNatlib.add(url);
  }
  
  public void setRuntimeProperty(String p, String v) {
    runtimeProperties.setProperty(p, v);
  }
  
  public void setRuntimeSecurityPolicy(String policyResource,
                                       boolean overwrite) {
    appRuntimeSecurityPolicy = policyResource;    
    overwritePolicy = overwrite;
  }
    
  /**
   * For appName "My App" with nothing else set: short name "my_app", home ~/.My App, modules ~/.My
   * App/lib, policy ~/.My App/my_app.policy, or my_app.policy.new when that file exists and
   * overwriting is off.
   */
  private final void initDefaults() {
    // Setup defaults for mandatory properties
    if (appShortName == null) appShortName = appName.toLowerCase().replace(' ','_');
    // The default code base is the jar this class was loaded from, so the core copy is that jar
    // itself.
    if (appCodeBase == null) appCodeBase = getCurrentCodeBase();
    if (appModulesCodeBase == null) appModulesCodeBase = appCodeBase;
    // Fix paths for relative paths    
    if (appInstallDir == null) appInstallDir = new File(DFLT_BASE_DIR, DFLT_HOME_PREFIX+appName);
    else if (!appInstallDir.isAbsolute()) appInstallDir = new File(DFLT_BASE_DIR, appInstallDir.getPath());
    if (appRuntimeSecurityPolicy != null) {
      appRuntimeSecurityPolicyPath = new File(appInstallDir, appShortName+DFLT_POLICY_SUFFIX);
      if (appRuntimeSecurityPolicyPath.exists() && !overwritePolicy)
        appRuntimeSecurityPolicyPath = new File(appInstallDir, appShortName+ALT_POLICY_SUFFIX);    
    }
    if (appModulesInstallDir == null) appModulesInstallDir = new File(appInstallDir, DFLT_MODULES_DIR);
    else if (!appModulesInstallDir.isAbsolute()) appModulesInstallDir = new File(appInstallDir, appModulesInstallDir.getPath());
    // Native libraries of the launched application are looked up in the modules dir
    runtimeProperties.put("java.library.path", appModulesInstallDir.getAbsolutePath());
  }
  
  private final void setStatus(String msg) {
    // Without setChanged, notifyObservers does nothing.
    setChanged();
    notifyObservers(OBSVBL_STT_PASS_PREFIX + msg);
  }

  private final void setStatusPhase(String phase) {
    setChanged();
    notifyObservers(OBSVBL_STT_PHASE_PREFIX + phase);
  }
  
  private final boolean installCore() {
    setStatusPhase("Installing application's core");
    File appCorePath = new File(appInstallDir, appShortName + ".jar");
    try {
      // Set before downloading so appClassPath starts with the core jar; installModules appends to
      // it.
      appClassPath = appCorePath.getPath();
      if (!installURL(appCodeBase, appCorePath)) return false;
      // The policy source is a resource of the launcher's own class loader, not a file under the
      // code base.
      if (appRuntimeSecurityPolicy == null) return true;
      else return (installURL(getClass().getClassLoader().getResource(appRuntimeSecurityPolicy),
                              appRuntimeSecurityPolicyPath)); 
    } catch (Exception e) {
      setStatus("Error: " + e);
      return false;
    }
  }

  private final boolean installModules() {
    setStatusPhase("Installing application's modules");
    try {
      String[] m = new String[modules.size()];
      modules.copyInto(m);
      for (int i = 0; i < m.length; i++) {
        URL  murl  = new URL(appModulesCodeBase, m[i]);
        // Modules with equal file names in different remote folders map to the same local file.
        File mpath = new File(appModulesInstallDir, new File(m[i]).getName());
        if (!installURL(murl, mpath)) return false;
        // appModulesInstallDir is absolute after initDefaults, so the class path entries do not
        // depend on the child's working directory.
        appClassPath = appClassPath + File.pathSeparator + mpath.getAbsolutePath();
      }
      // Native library modules go to the modules dir (java.library.path), not to the class path
      String[] nl = new String[modulesNatlib.size()];
      modulesNatlib.copyInto(nl);
      for (int i = 0; i < nl.length; i++) {
        URL  murl  = new URL(appModulesCodeBase, nl[i]);
        File mpath = new File(appModulesInstallDir, new File(nl[i]).getName());
        if (!installURL(murl, mpath)) return false;
      }
      return true;
    } catch (Exception e) { return false; }
  }
  
  /**
   * "jar:file:/x/app.jar!/org/ixvivik/util/www/WebLauncher.class" becomes "file:/x/app.jar";
   * outside a jar, the class file URL itself is returned.
   */
  private final URL getCurrentCodeBase() {
    String res = getClass().getName().replace('.', '/') + ".class";
    String codeBase = getClass().getClassLoader().getResource(res).toString();
    if (codeBase.startsWith("jar:"))
      codeBase = codeBase.substring(4, codeBase.indexOf('!'));
    try {
      return new URL(codeBase);
    } catch (Exception e) {
      throw new RuntimeException("Could not determine application code base", e);
    }      
  }
 
  private final boolean installURL(URL src, File dst) {
    InputStream in = null;  
    FileOutputStream out = null;
    try {
      URLConnection srcConn = src.openConnection();
      // Retrieve file only if the remote modification time (0: unknown) differs from the local one
      long srcLastModified = srcConn.getLastModified();
      in = srcConn.getInputStream();
      // A download is skipped only when the server reports a nonzero modification time equal to
      // the local file's; an unknown time always forces a copy.
      if (dst.exists() && srcLastModified != 0 && (srcLastModified == dst.lastModified())) {
        setStatus(""+dst+" is already up to date");        
      } else {
        setStatus((dst.exists()? "Updating ":"Installing ")+dst+" from \""+src+"...");
        byte[] buff = new byte[2048];
        out = new FileOutputStream(dst);
        for (int n = 0; (n = in.read(buff)) != -1; ) out.write(buff, 0, n);
        out.flush();
        // Forces the bytes to disk before the timestamp is copied, so a file marked current is
        // complete on disk.
        out.getFD().sync();
        out.close(); out = null;
        // Copying the remote time is what lets the check above match on the next run.
        if (srcLastModified != 0) dst.setLastModified(srcLastModified);
        in.close(); in = null;
      }
    } catch (Exception e) {
      setStatus("Instalation of "+src+" to "+dst+"failed due to "+e);
      e.printStackTrace();
      return false;
    } finally {
      // After a successful copy both streams are already null; these close whichever remains after
      // an early exit or exception.
      try { if (in  != null) in.close(); } catch (Exception ignore) {}
      try { if (out != null) out.close(); } catch (Exception ignore) {}
    }    
    return true;
  }
  
  /**
   * Prepends the JVM executable to the arguments. Without debug, the child's streams are closed
   * and the launcher exits with status 0; with debug, the launcher stays alive and two threads
   * copy the child's stderr and stdout, one char at a time.
   */
  private final void forkJVM(String[] args) {
    setStatusPhase("Launching application...");    
    String[] fullargs = new String[args.length+1];
    fullargs[0] = getJVMCmd();
    System.arraycopy(args, 0, fullargs, 1, args.length);
    if (debug) {
      StringBuffer sbcmd = new StringBuffer(fullargs[0]);
      for (int i=1; i<fullargs.length; i++) sbcmd.append(" \"").append(fullargs[i]).append("\"");
      System.err.println("  command:" + sbcmd.toString());      
    }
    try {
      Process jvm = Runtime.getRuntime().exec(fullargs);
      if (debug) {
        final InputStream jvmerr = jvm.getErrorStream();
        final InputStream jvmout = jvm.getInputStream();
        Thread pipe2stderr = new Thread() {
          public void run() {
            try {
              for (int c=0; (c = jvmerr.read()) != -1;) System.err.print((char) c);
            } catch (Exception ignore) {}
          }
        };
        pipe2stderr.start();
        Thread pipe2stdout = new Thread() {
          public void run() {
            try {
              for (int c=0; (c = jvmout.read()) != -1;) System.out.print((char) c);
            } catch (Exception ignore) {}
          }
        };
        pipe2stdout.start();
      } else { 
        jvm.getErrorStream().close();
        jvm.getOutputStream().close();
        jvm.getInputStream().close();
        System.exit(0);
      }
    } catch(Exception e) { e.printStackTrace(); }
  }
  
  private final String getJVMCmd() {
    // On Windows, javaw runs the application without a console window.
    final String JVM_NAME = System.getProperty("os.name").toLowerCase().startsWith("win")? "javaw":"java";
    return (System.getProperty("java.home")      +
            File.separator                       +
            "bin"                                +
            File.separator                       +
            JVM_NAME);
  }
  
  private final String getDefaultBaseInstallDir() {
    return System.getProperty("user.home");
  }

  /**
   * True when the path already is a directory or mkdirs creates it with all parents; false when it
   * exists as a non-directory or creation fails.
   */
  private final boolean checkCreateDir(String dirlabel, File path) {
    setStatus("Checking if "+dirlabel+" directory exists...");
    if (path.exists()) {
      if (!path.isDirectory()) {
        setStatus("Error: \"" + path + "\" is not a directory");
        return false;
      } else setStatus("Found \"" + path + "\"");
    } else {
      setStatus("Creating \"" + path + "\"...");
      if (!path.mkdirs()) {
        setStatus("Error: could not create dir \""+path+"\" or one of its components");
        return false;
      }
    }
    return true;
  }
            
}
