package com.valbeza.runtime;

import com.valbeza.io.Log;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Installs a launch script as a Linux service that starts at boot, and removes it: a systemd unit
 * where systemd runs, else a link in /etc/init.d registered with update-rc.d or chkconfig.
 * <P>It needs root permissions.
 */
public class LinuxServices {

  private static final String SystemdDir = "/etc/systemd/system";
  private static final String InitDir = "/etc/init.d";

  private Log log = new Log(UnixOS.UnixOsLogFilename);

  /**
   * Installs the script as a service.
   *
   * @param name the service name; characters other than letters, digits, '.', '_' and '-'
   *             become '-'
   * @param scriptPath the full path of the script that starts the program
   * @return true if the service was registered
   */
  public boolean installService(String name, String scriptPath) {
    boolean ok = false;
    // For example, "My App 2" becomes "My-App-2".
    String serviceName = name.replaceAll("[^A-Za-z0-9._-]", "-");
    try {
      // This directory exists only while systemd is the running init system.
      if (new File("/run/systemd/system").isDirectory()) {
        File unitFile = new File(SystemdDir, serviceName + ".service");
        PrintWriter pw = new PrintWriter(unitFile);
        pw.println("[Unit]");
        pw.println("Description=" + name);
        pw.println();
        pw.println("[Service]");
        pw.println("Type=simple");
        pw.println("WorkingDirectory=" + new File(scriptPath).getParent());
        // removeService looks for this exact line, so the two must be built the same way.
        pw.println("ExecStart=" + Exec.quoteArg(scriptPath));
        pw.println();
        pw.println("[Install]");
        pw.println("WantedBy=multi-user.target");
        pw.close();
        log.write("wrote service unit " + unitFile.getPath());
        // The unit is only enabled for the next boot; it is not started now.
        ok = run(new String[] { "systemctl", "enable", serviceName + ".service" });
      }
      else {
        ok = UnixCommands.ln(scriptPath, new File(InitDir, serviceName).getPath());
        if (ok) {
          // chkconfig is tried only when update-rc.d fails or cannot be run, since run returns
          // false on an exception.
          ok = run(new String[] { "update-rc.d", serviceName, "defaults" })
               || run(new String[] { "chkconfig", "--add", serviceName });
        }
      }
    }
    catch (Exception e) {
      log.write("unable to install service " + serviceName);
      log.write(e);
    }
    log.write("installed service " + serviceName + ": " + ok);
    return ok;
  }

  /**
   * Removes the service that installService made for the script.
   *
   * @param scriptPath the full path of the script the service runs
   * @return true if a service for the script was found and removed
   */
  public boolean removeService(String scriptPath) {
    boolean ok = false;
    String execStart = "ExecStart=" + Exec.quoteArg(scriptPath);
    // listFiles gives null for a missing directory; the loop test covers that.
    File[] units = new File(SystemdDir).listFiles();
    for (int i = 0; units != null && i < units.length; i++) {
      try {
        if (units[i].getName().endsWith(".service")
            && Files.readAllLines(units[i].toPath()).contains(execStart)) {
          run(new String[] { "systemctl", "disable", units[i].getName() });
          // ok holds the result of the last deletion, and the init.d loop below can overwrite it.
          ok = units[i].delete();
          log.write("removed service unit " + units[i].getPath() + ": " + ok);
        }
      }
      catch (Exception e) {
        log.write(e);
      }
    }
    File[] scripts = new File(InitDir).listFiles();
    for (int i = 0; scripts != null && i < scripts.length; i++) {
      try {
        Path script = scripts[i].toPath();
        // The link target is compared as text, so it must equal scriptPath exactly.
        if (Files.isSymbolicLink(script) && Files.readSymbolicLink(script).toString().equals(scriptPath)) {
          ok = scripts[i].delete();
          if (!run(new String[] { "update-rc.d", scripts[i].getName(), "remove" })) {
            run(new String[] { "chkconfig", "--del", scripts[i].getName() });
          }
          log.write("removed init script " + scripts[i].getPath() + ": " + ok);
        }
      }
      catch (Exception e) {
        log.write(e);
      }
    }
    return ok;
  }

  /**
   * @return true if the command ran and exited with 0
   */
  private boolean run(String[] command) {
    boolean ok = false;
    try {
      // The command's output goes to this program's standard output, not to the log.
      ok = (Exec.start(command, null).waitFor() == 0);
    }
    catch (Exception e) {
      log.write(e);
    }
    return ok;
  }
}
