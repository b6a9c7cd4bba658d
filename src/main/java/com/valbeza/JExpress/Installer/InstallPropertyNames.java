/*
 * Gathers the string keys under which installer settings are named, held as constants in an
 * interface so that any class implementing it can use the short names. Each value is a
 * compile-time constant string, so javac copies it into every class that reads it. A class
 * compiled against an old value keeps that old string until it is recompiled.
 */
package com.valbeza.JExpress.Installer;

/**
 * Interface fields are implicitly public, static and final, so the modifiers written on each line
 * below add nothing and removing them changes nothing.
 */
public interface InstallPropertyNames {

    /**
     * Most keys are the constant name with its first letter lowered, as here, but several further
     * down break that pattern, so look up the string itself rather than deriving it from the name.
     */
    public static final String ApplicationDirectory = "applicationDirectory";
    public static final String ApplicationDirectoryTarget = "applicationDirectoryTarget";
    /**
     * The three Autoupdate keys differ only in their last word; each is a separate key name, not
     * one key with three values.
     */
    public static final String AutoupdateEveryStartup = "autoupdateEveryStartup";
    public static final String AutoupdateNever = "autoupdateNever";
    public static final String AutoupdateOnDemand = "autoupdateOnDemand";
    public static final String CheckGuiRunningCommand = "checkGuiRunningCommand";
    public static final String ConfigureWinRegistry = "configureWinRegistry";
    public static final String ControlUrl = "controlUrl";
    /**
     * These nine keys follow one pattern: custom, then After or Before, then a step word, then
     * WizardPanelClass. A new hook point keeps the pattern by putting its own step word in that
     * slot.
     */
    public static final String CustomAfterDirectoryWizardPanelClass = "customAfterDirectoryWizardPanelClass";
    public static final String CustomAfterFilesInstalledWizardPanelClass = "customAfterFilesInstalledWizardPanelClass";
    public static final String CustomAfterInstallWizardPanelClass = "customAfterInstallWizardPanelClass";
    public static final String CustomAfterLicenseWizardPanelClass = "customAfterLicenseWizardPanelClass";
    public static final String CustomAfterMenusWizardPanelClass = "customAfterMenusWizardPanelClass";
    public static final String CustomAfterMultipleInstallsWizardPanelClass = "customAfterMultipleInstallsWizardPanelClass";
    public static final String CustomAfterReadMeWizardPanelClass = "customAfterReadMeWizardPanelClass";
    public static final String CustomAfterWelcomeWizardPanelClass = "customAfterWelcomeWizardPanelClass";
    public static final String CustomBeforeInstallWizardPanelClass = "customBeforeInstallWizardPanelClass";

    /**
     * DefaultApplicationDirectory, ApplicationDirectory, ApplicationDirectoryTarget and
     * OldApplicationDirectory are four distinct strings, so using one where another is meant reads
     * a different setting.
     */
    public static final String DefaultApplicationDirectory = "defaultApplicationDirectory";

    /**
     * The name and value differ here, because the string is defaultLanguage with no installer
     * part, so a text search for this key must use that spelling.
     */
    public static final String InstallerDefaultLanguage = "defaultLanguage";
    public static final String DownloadUrl = "downloadUrl";
    public static final String ExtraParameters = "extraParameters";
    public static final String FileGroupsFolders = "fileGroupsFolders";
    public static final String FileGroupsTypes = "fileGroupsTypes";
    public static final String InstallImageFilename = "installImageFilename";
    public static final String InstallImagePosition = "installImagePosition";
    public static final String InstallButtonsPosition = "installButtonsPosition";
    public static final String InstallerExecutable = "installerExecutable";
    public static final String InstallerExtraFiles = "installerExtraFiles";
    public static final String InstallJvmParameters = "installJvmParameters";
    public static final String InstallLicenseFilename = "installLicenseFilename";
    public static final String InstallPasswordDigest = "installPasswordDigest";
    public static final String InstallReadmeFilename = "installReadmeFilename";
    public static final String InstallSuccessful = "installSuccessful";

    /**
     * InstallType is singular while SelectedInstallTypes and NextInstallTypes are plural; none of
     * the three strings is built from another.
     */
    public static final String InstallType = "installType";
    public static final String SelectedInstallTypes = "selectedInstallTypes";
    public static final String NextInstallTypes = "nextInstallTypes";

    /**
     * SingleInstallType and MultipleInstallTypes are two separate keys rather than two values of
     * one key.
     */
    public static final String SingleInstallType = "singleInstallType";
    public static final String MultipleInstallTypes = "multipleInstallTypes";

    public static final String MultipleComponents = "multipleComponents";

    public static final String InstallUserClasspath = "installUserClasspath";
    public static final String IsServlet = "isServlet";
    public static final String JvmClasspathSwitch = "jvmClasspathSwitch";
    public static final String JvmCommandName = "jvmCommandName";
    public static final String JvmExtraParameters = "jvmExtraParameters";
    public static final String JvmHomeDir = "jvmHomeDir";
    public static final String JvmMaxVersion = "jvmMaxVersion";
    /**
     * The four version keys jvmMinVersion, jvmMaxVersion, jvmRequiredVersion and jvmVersion differ
     * only in their middle word, so a typo between them still compiles and silently names another
     * setting.
     */
    public static final String JvmMinVersion = "jvmMinVersion";
    public static final String JvmName = "jvmName";
    public static final String JvmRequiredVersion = "jvmRequiredVersion";
    public static final String JvmSelfExtractor = "jvmSelfExtractor";
    public static final String JvmVersion = "jvmVersion";

    public static final String LoaderClasspath = "loaderClasspath";
    public static final String LoaderJavaCommand = "loaderJavaCommand";

    public static final String MainClassname = "mainClassname";
    public static final String Submenu = "submenu";
    public static final String CreatedMenuDirs = "createdMenuDirs";

    /**
     * From here to MenuUseSwing the constant names carry a Menu prefix that their values drop, so
     * MenuIconName is the string iconFilename, not menuIconName.
     */
    public static final String MenuCommandLineArguments = "commandLineArguments";
    public static final String MenuExecutableFile = "executableFile";
    public static final String MenuIconName = "iconFilename";
    public static final String MenuAssociatedInstallType = "associatedInstallType";
    public static final String MenuLongName = "longName";
    public static final String MenuShortName = "shortName";
    public static final String MenuUseJavaCommandPrefix = "useJavaCommandPrefix";
    public static final String MenuUseJavaConsole = "useJavaConsole";
    public static final String MenuUseSwing = "useSwing";

    /**
     * MenusAttributeName maps to menus. MenuArguments keeps its capital M, making it the only
     * value in this interface that starts with an uppercase letter.
     */
    public static final String MenusAttributeName = "menus"; // NO_I18N
    public static final String MenuArguments = "MenuArguments"; // NO_I18N

    public static final String DesktopShortcuts = "desktopShortcuts";
    public static final String AdminMenus = "adminMenus";
    public static final String StartupScripts = "startupScripts";

    public static final String MultipleFileGroups = "multipleFileGroups";

    /**
     * The three NativeJvm keys and predefinedJvmInstallDir keep the lowered-first-letter pattern,
     * with the Native prefix kept in the value.
     */
    public static final String NativeJvmHomeDir = "nativeJvmHomeDir";
    public static final String NativeJvmInstalled = "nativeJvmInstalled";
    public static final String NativeJvmInstalledInTemp = "nativeJvmInstalledInTemp";
    public static final String PredefinedJvmInstallDir = "predefinedJvmInstallDir";

    public static final String OldApplicationDirectory = "oldApplicationDirectory";

    /**
     * Author and the four Package keys are plain lowercase-first versions of their names.
     */
    public static final String Author = "author";
    public static final String PackageCopyright = "packageCopyright";
    public static final String PackageCreated = "packageCreated";
    public static final String PackageName = "packageName";
    public static final String PackageVersion = "packageVersion";

    public static final String RelativeFileMap = "relativeFileMap";
    public static final String BasePath = "basePath";
    public static final String SafePackageName = "safePackageName";

    public static final String SearchForJvm = "searchForJvm";
    public static final String SilentConfigFilename = "silentConfigFilename";
    public static final String SilentInstall = "silentInstall";
    public static final String StartDirectory = "startDirectory";
    public static final String StartGuiCommand = "startGuiCommand";
    public static final String SystemSecurityPolicyFilename = "systemSecurityPolicyFilename";

    public static final String TextFileExtensions = "textFileExtensions";
    public static final String TotalBytesNeeded = "totalBytesNeeded";
    /**
     * UninstallerPathname and UninstallerArgs are separate keys, so the path and its arguments are
     * stored under different names.
     */
    public static final String UninstallerPathname = "uninstallerPathname";
    public static final String UninstallerArgs = "uninstallerArgs";
    public static final String UnzipExecutable = "unzipExecutable";
    public static final String UserSecurityPolicyFilename = "userSecurityPolicyFilename";
    public static final String WebSite = "webSite";

}
