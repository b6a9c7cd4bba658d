/*
 * Decides whether a period, by default 30 days, has passed since the first check, by storing the
 * first-run time as a single long in a marker file. isPastDue() picks a location, then
 * filePastDue() either creates the file with the current time or reads the stored time into
 * timeThen and compares it with now. daysLeft() relies on timeThen, so it calls isPastDue() before
 * computing. Set the period before checking, because each check compares the stored time against
 * the current period.
 */
package com.valbeza.util;

import com.valbeza.runtime.OS;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;

/**
 * Tracks whether a time period, counted from the first run, has ended.
 */
public class OtR {

    public static final long OneSecond = 1000;

    public static final long OneMinute = OneSecond * 60;

    public static final long OneHour = OneMinute * 60;

    public static final long OneDay = OneHour * 24;

    static final String WindowsFilename = "msxrvm.drv";

    static final String UnixFilename = ".msxrvm";

    static final long DefaultPeriod = OneDay * 30;

    /**
     * Period length in milliseconds, ie 60 * 60 * 1000 = one hour.
     */
    long period;

    /**
     * First-run time in epoch milliseconds. filePastDue() sets it when it reads or creates the
     * marker file; it is zero until then.
     */
    long timeThen;

    /**
     * Sets the period length in milliseconds.
     */
    public void setPeriod(long newPeriod) {
        period = newPeriod;
    }

    /**
     * Returns true if the time period has ended.
     * Picks a writable location in which to save the date/time the
     * program was first run.
     */
    public boolean isPastDue() {
        boolean pastDue = false;
        String javaHomeBin;
        String userHome;
        File f = new File(System.getProperty("java.home", ""), "bin");
        try {
            javaHomeBin = f.getCanonicalPath();
        } catch (Exception ex) {
            javaHomeBin = f.getAbsolutePath();
        }
        f = new File(System.getProperty("user.home", ""));
        try {
            userHome = f.getCanonicalPath();
        } catch (Exception ex) {
            userHome = f.getAbsolutePath();
        }
        // On Windows the fixed C: system folders are tried first. The search stops at the first
        // location whose marker file exists after its check, including a file just created there,
        // so a later location is used only when every earlier marker is absent.
        if (OS.isWindows()) {
            if (fileExists(getWin95Directory())) {
                pastDue = filePastDue(getWin95Directory() + File.separator
                        + WindowsFilename);
            }
            if (!pastDue
                    && !fileExists(getWin95Directory() + File.separator
                            + WindowsFilename)) {
                if (fileExists(getWinNTDirectory())) {
                    pastDue = filePastDue(getWinNTDirectory() + File.separator
                            + WindowsFilename);
                }
                if (!pastDue
                        && !fileExists(getWinNTDirectory() + File.separator
                                + WindowsFilename)) {
                    // Fallback order is java.home/bin, then user.home, each only if dirOk() can
                    // write there. If neither works, the bare filename resolves against the
                    // current working directory.
                    if (dirOk(javaHomeBin)) {
                        pastDue = filePastDue(javaHomeBin + File.separator
                                + WindowsFilename);
                    } else if (dirOk(userHome)) {
                        pastDue = filePastDue(userHome + File.separator
                                + WindowsFilename);
                    } else {
                        pastDue = filePastDue(WindowsFilename);
                    }
                }
            }
        } else {
            if (dirOk(javaHomeBin)) {
                pastDue = filePastDue(javaHomeBin + File.separator + UnixFilename);
            } else if (dirOk(userHome)) {
                pastDue = filePastDue(userHome + File.separator + UnixFilename);
            } else {
                pastDue = filePastDue(UnixFilename);
            }
        }
        return pastDue;
    }

    /**
     * Returns the number of days remaining until the period ends.
     */
    public int daysLeft() {
        // isPastDue() runs first because it loads timeThen; a past-due period gives 0. Example:
        // period 30 days and 10.5 days elapsed give timeLeft 19.5 days, and integer division
        // returns 19.
        long days = 0;
        long now = new Date().getTime();
        if (!isPastDue()) {
            long timeSince = now - timeThen;
            long timeLeft = period - timeSince;
            days = (timeLeft / OneDay);
        }
        return (int) days;
    }

    /**
     * Any exception, such as an unreadable or too-short file, is swallowed and leaves pastDue
     * false. If the read fails, timeThen keeps its previous value.
     */
    private final boolean filePastDue(String pathname) {
        boolean pastDue = false;
        try {
            Date dateNow = new Date();
            if (fileExists(pathname)) {
                FileInputStream fis = new FileInputStream(pathname);
                DataInputStream dis = new DataInputStream(fis);
                timeThen = dis.readLong();
                Date pastDueDate = new Date(timeThen + period);
                // The comparison is strict: exactly timeThen + period is not yet past due.
                pastDue = dateNow.after(pastDueDate);
                dis.close();
                fis.close();
            } else {
                FileOutputStream fos = new FileOutputStream(pathname);
                DataOutputStream dos = new DataOutputStream(fos);
                long now = dateNow.getTime();
                dos.writeLong(now);
                timeThen = now;
                dos.close();
                fos.close();
            }
        } catch (Exception ex) {
            // doesn't matter if we got an IO whatzit
        }
        return pastDue;
    }

    private final boolean fileExists(String filename) {
        File file = new File(filename);
        return file.exists();
    }

    /**
     * A directory counts as usable only if a probe file zos.zos can be created there and then
     * deleted.
     */
    private final boolean dirOk(String dirname) {
        boolean ok = false;
        if (fileExists(dirname)) {
            try {
                File file = new File(dirname, "zos.zos");
                FileOutputStream fos = new FileOutputStream(file.getPath());
                DataOutputStream dos = new DataOutputStream(fos);
                dos.close();
                fos.close();
                file.delete();
                ok = true;
            } catch (Exception ex) {
                // if we get any whatzits, the location is not really ok
            }
        }
        return ok;
    }

    private final String getWin95Directory() {
        return "C:" + File.separator + "Windows";
    }

    private final String getWinNTDirectory() {
        return "C:" + File.separator + "WINNT";
    }

    private final void init() {
        // Default is 30 days in milliseconds: 30 * 86,400,000 = 2,592,000,000, which needs a long.
        period = DefaultPeriod;
    }

    public OtR() {
        init();
    }
}
