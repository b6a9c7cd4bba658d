package com.valbeza.runtime;

/**
 * A collection of small utility and convenience methods for working with
 * the local operating system. The methods in this class provide an
 * operating system independent way to perform various operating system
 * functionality, for example getting the current user's environment.
 */
public class OS
{

    /**
     * System property key read by getOsName; its value is lowercased there before any of the name
     * checks below.
     */
    private static final String OsName = "os.name";
    /**
     * The log method prints only when this is true.
     */
    private static final boolean debugging = false;

    /**
     * Determines if the host operating is a Microsoft Windows OS.
     *
     * @return true if the host operating is a Microsoft Windows OS.
     *         Returns false for other operating systems, such as Unix,
     *         Windows CE, and Mac OS.
     */
    public static boolean isWindows()
    {
        String osname = getOsName();
        // Relies on getOsName lowercasing the name, so "Windows XP" matches "win".
        return osname.startsWith("win");
    }

    /**
     * Determines if the host operating is Microsoft Windows NT.
     *
     * @return true if the host operating is a Microsoft Windows OS whose
     *         name contains "nt".
     *         Returns false for other OS versions and other operating systems.
     */
    public static boolean isWindowsNT()
    {
        String osname = getOsName();
        boolean result = false;
        // Because every Windows name starts with "win", a version marker can never sit at index 0,
        // so "> 0" acts as a contains test. For example, "nt" in "windows nt" is at 8.
        if (isWindows() && (osname.indexOf("nt") > 0)) {
            result = true;
        }
        return result;
    }

    /**
     * Determines if the host operating is Microsoft Windows XP.
     *
     * @return true if the host operating is Microsoft Windows XP.
     *         Returns false for other OS versions and other operating systems.
     */
    public static boolean isWindowsXP()
    {
        boolean winXP = false;
        String osname = getOsName();

        if (isWindows()) {
            String winDir = null;
            osname = osname.toLowerCase();
            // The "xp" branch decides by name alone, and winDir stays null there.
            if (osname.indexOf("xp") > 0) {
                winXP = true;
            } else if (osname.indexOf("2000") > 0) {
                // a "2000" system installed in a "windows" directory counts as XP
                winDir = WindowsDirs.getWindowsDirectory();
                // This lowercasing lets the "windows" match below ignore case.
                winDir = winDir.toLowerCase();
            }
            // winDir is non-null only on the "2000" branch. So "windows 2000" with "c:\windows"
            // counts as XP ("windows" at index 3), while "c:\winnt" does not. A directory whose
            // path begins with "windows" at index 0 is not matched.
            if ((winDir != null) && (winDir.indexOf("windows") > 0)) {
                winXP = true;
            }
        }
        return winXP;
    }

    /**
     * Determines if the host operating is Microsoft Windows 2000.
     *
     * @return true if the host operating is Microsoft Windows 2000.
     *         Returns false for other OS versions and other operating systems.
     */
    public static boolean isWindows2000()
    {
        boolean win2000 = false;
        String osname = getOsName();
        if (isWindows()) {
            String winDir = null;
            // The name alone does not decide 2000; the Windows directory must also contain "winnt"
            // after index 0. A "2000" system in "c:\windows" is reported by isWindowsXP instead.
            if (osname.indexOf("2000") > 0) {
                winDir = WindowsDirs.getWindowsDirectory();
                winDir = winDir.toLowerCase();
            }
            if ((winDir != null) && (winDir.indexOf("winnt") > 0)) {
                win2000 = true;
            }
        }
        return win2000;
    }

    /**
     * Determines if the host operating is Microsoft Windows Vista.
     *
     * @return true if the host operating is Microsoft Windows Vista.
     *         Returns false for other OS versions and other operating systems.
     */
    public static boolean isWindowsVista()
    {
        boolean winVista = false;
        String osname = getOsName();

        if (isWindows()) {
            boolean result = false;
            if (osname.indexOf("vista") > 0) {
                result = true;
            }
            winVista = result;
        }
        return winVista;
    }

    /**
     * Determines if the host operating is Microsoft Windows Vista or later, which
     * protects the system directories and runs programs without admin rights (UAC).
     *
     * @return true if the host operating is Windows with a version of 6 (Vista) or later.
     *         Returns false for other OS versions and other operating systems.
     */
    public static boolean isSecureWindows()
    {
        boolean secure = false;
        if (isWindows()) {
            try {
                secure = Integer.parseInt(getVersion().split("\\.")[0]) >= 6;
            } catch (Exception e) {
            }
        }
        return secure;
    }

    /**
     * Gets the version of the host operating system, e.g. "10.4.11" on Mac OS X.
     *
     * @return the "os.version" system property, or an empty string if it is not set
     */
    public static String getVersion()
    {
        return System.getProperty("os.version", "");
    }

    /**
     * Determines if the host operating is Microsoft Windows 98.
     *
     * @return true if the host operating is Microsoft Windows 98.
     *         Returns false for other OS versions and other operating systems.
     */
    public static boolean isWindows98()
    {
        String osname = getOsName();
        boolean result = false;
        // Plain substring test, so any Windows name containing "98" after index 0 matches.
        if (isWindows() && (osname.indexOf("98") > 0)) {
            result = true;
        }
        return result;
    }

    /**
     * Determines if the host operating is Microsoft Windows 95.
     *
     * @return true if the host operating is Microsoft Windows 95.
     *         Returns false for other OS versions and other operating systems.
     */
    public static boolean isWindows95()
    {
        String osname = getOsName();
        boolean result = false;
        if (isWindows() && (osname.indexOf("95") > 0)) {
            result = true;
        }
        return result;
    }

    /**
     * Determines if the host operating is a Unix OS.
     *
     * @return true if the host operating is a Unix OS.
     *         Returns false for other operating systems, such as Windows,
     *         Windows CE, and Mac OS.
     */
    public static boolean isUnix()
    {
        String osname = getOsName();
        boolean result = false;

        // Mac OS X and MPE/iX count as Unix here. Because getSystemPath and getEnvironment test
        // isUnix before isWindows, a Mac OS X host takes the Unix route.
        if ((osname.indexOf("unix") >= 0) || isLinux() || isAix() || isHpUnix()
                || isSolaris() || isMpeUnix() || isMacOsX())
        {
            result = true;
        }

        return result;
    }

    /**
     * Determines if the host operating is a Linux OS.
     *
     * @return true if the host operating is a Linux OS.
     *         Returns false for other operating systems.
     */
    public static boolean isLinux()
    {
        String osname = getOsName();
        boolean result = false;

        if (osname.indexOf("linux") >= 0) {
            result = true;
        }

        return result;
    }

    public static boolean isAix()
    {
        String osname = getOsName();
        boolean result = false;

        if (osname.indexOf("aix") >= 0) {
            result = true;
        }

        return result;
    }

    /**
     * Determines if the host operating is an HP-UX (or IRIX) OS.
     *
     * @return true if the host operating is an HP-UX or IRIX OS.
     *         Returns false for other operating systems.
     */
    public static boolean isHpUnix()
    {
        String osname = getOsName();
        boolean result = false;

        // IRIX is grouped with HP-UX, so isHpUnix, and therefore isUnix, is true on IRIX.
        if ((osname.indexOf("hp-ux") >= 0) || (osname.indexOf("hpux") >= 0)
            || (osname.indexOf("irix") >= 0))
        {
            result = true;
        }
        return result;
    }

    /**
     * Determines if the host operating is Solaris.
     *
     * @return true if the host operating is Solaris.
     *         Returns false for other operating systems.
     */
    public static boolean isSolaris()
    {
        String osname = getOsName();
        boolean result = false;

        if ((osname.indexOf("solaris") >= 0)
            || (osname.indexOf("sunos") >= 0))
        {
            result = true;
        }
        return result;
    }

    /**
     * Determines if the host operating system is Mac OS X.
     *
     * @return true if the host operating system is Mac OS X.
     *         Returns false for other operating systems.
     */
    public static boolean isMacOsX()
    {
        String osname = getOsName();
        String mrjVersion = System.getProperty("mrj.version");
        boolean result = false;

        // Any non-null "mrj.version" property makes this true whatever os.name says.
        if ((mrjVersion != null) || (osname.indexOf("mac os x") >= 0)) {
            result = true;
        }
        return result;
    }

    /**
     * Determines if the host operating system is a Mac OS.
     * 
     * @return true if the host operating system is a Mac OS, including Mac OS X.
     *         Returns false for other operating systems.
     */
    public static boolean isMac()
    {
        String osname = getOsName();
        boolean result = false;

        // "mac os" also matches "mac os x", so isMac is true wherever the name contains "mac os
        // x".
        if ((osname.indexOf("mac os") >= 0) || (osname.indexOf("macos") >= 0)) {
            result = true;
        }
        return result;
    }

    /**
     * Determines if the host operating is OS/2.
     *
     * @return true if the host operating is OS/2.
     *         Returns false for other operating systems.
     */
    public static boolean isOs2()
    {
        String osname = getOsName();
        boolean result = false;

        if (osname.indexOf("os/2") >= 0) {
            result = true;
        }
        return result;
    }

    /**
     * Determines if the host operating is Novell NetWare.
     *
     * @return true if the host operating is Novell NetWare.
     *         Returns false for other operating systems.
     */
    public static boolean isNetware()
    {
        String osname = getOsName();
        boolean result = false;

        if (osname.indexOf("netware") >= 0) {
            result = true;
        }
        return result;
    }

    /**
     * Determines if the host operating is Hewlett-Packard
     * MPE/iX.
     *
     * @return true if the host operating is MPE/iX.
     *         Returns false for other operating systems.
     */
    public static boolean isMpeUnix()
    {
        String osname = getOsName();
        boolean result = false;

        if (osname.indexOf("mpe/ix") >= 0) {
            result = true;
        }
        return result;
    }

    ///////////////////////////////////////////////////////////////////////////
    // other static methods
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Sleeps the current thread for a specified number of milleseconds.
     *
     * @param millseconds the minimumn sleep period in milleseconds
     */
    public static void sleep(long millseconds)
    {
        try {
            // Any exception, including an interrupt or a negative argument, is swallowed. The call
            // may return early with no sign to the caller.
            Thread.sleep(millseconds);
        } catch (Exception e) {
        }
    }

    /**
     * Causes the currently executing thread to yield the CPU to
     * another thread.
     */
    public static void yield()
    {
        Thread.yield();
    }

    /**
     * Gets the value of the system PATH environment variable.
     *
     * @return the user's PATH environment variable, an empty string on error,
     *         or null on an unsupported operating system
     */
    public static String getSystemPath()
    {
        String path = null;

        try {

            // Unix is checked first. If neither test matches, path stays null, while a failure
            // inside either helper gives "" instead.
            if (isUnix()) {
                path = UnixCommands.getSystemPath();
            } else if (isWindows()) {
                path = WindowsCommands.getSystemPath();
            }

        } catch (Exception e) {
            path = "";
        }

        return path;
    }

    /**
     * Gets the collection of user-defined system environment variables.
     *
     * @return array of <env_name>=<env_value> strings representing
     *         the environment variables (ie. "PATH=c:/bin/fdisk"),
     *         or null if they could not be read
     */
    public static String[] getEnvironment()
    {
        String[] environment = null;

        // Both an unsupported system and a failing helper leave null, so callers cannot tell them
        // apart.
        try {

            if (isUnix()) {
                environment = UnixCommands.getEnvironment();
            } else if (isWindows()) {
                environment = WindowsCommands.getEnvironment();
            }

        } catch (Exception e) {}

        return environment;
    }

    /**
     * Copies an array to a new array, adding a new string to the
     * end of the array.
     *
     * @param args an array of strings
     * @param newArg add this new string to the end of the passed args
     *
     * @return a new array containing all the values in args array, plus
     *         the extra new string
     */
    public static String[] addArg(String[] args, String newArg)
    {
        // The passed array is not changed; a new one one slot longer is built. For example,
        // {"a","b"} plus "c" gives {"a","b","c"}. A null args throws NullPointerException; a null
        // newArg is stored as is.
        String[] newArgs = new String[args.length+1];
        System.arraycopy(args, 0, newArgs, 0, args.length);
        newArgs[args.length] = newArg;
        return newArgs;
    }

    /**
     * Placeholder for reading the environment natively; always returns null.
     */
    private static final String[] getenv()
    {
        String[] environment = null;

        return environment;
    }

    /**
     * Gets the lowercased "os.name" system property, or an empty string
     * if it is not set.
     */
    private static final String getOsName()
    {
        // A missing property becomes "" rather than null, so the callers' startsWith and indexOf
        // checks never see null.
        String osName = System.getProperty(OsName);
        if (osName == null) {
            osName = "";

        } else {
            osName = osName.toLowerCase();
        }

        return osName;
    }

    private static final void log(String message)
    {
        if (debugging) {
            System.out.println(message);
        }
    }

}
