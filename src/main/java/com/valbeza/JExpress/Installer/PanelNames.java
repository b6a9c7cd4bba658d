/*
 * Names of the predefined wizard panels. Each value equals the string a panel returns from
 * getName, which is how panels are looked up by name.
 */
package com.valbeza.JExpress.Installer;

/**
 * Contains the names of the default panels for the installer.
 * @see com.valbeza.JExpress.Installer.Installer
 * @see com.valbeza.JExpress.Installer.CustomInstaller
 * @see com.valbeza.ui.WizardPanel
 */
public interface PanelNames
{
    /**
     * Names for the predefined wizard panels.
     */
    static final String WelcomePanel = "WelcomePanel";
    static final String LicensePanel = "LicensePanel";
    static final String ReadMePanel = "ReadMePanel";
    static final String PasswordPanel = "PasswordPanel";
    static final String InstallTypesPanel = "InstallTypesPanel";
    static final String InstallMultipleTypesPanel = "InstallMultipleTypesPanel";
    static final String DirectoryPanel = "DirectoryPanel";
    /**
     * In multi-directory installs NoAskDirPanel appends its component to this name, so only the
     * unsuffixed form matches this constant.
     */
    static final String NoAskDirPanel = "NoAskDirPanel";
    static final String InstallJvmPanel = "InstallJvmPanel";
    static final String InstallFilesPanel = "InstallFilesPanel";
    static final String InstallNextTypePanel = "InstallNextTypePanel";
    static final String MenusPanel = "MenusPanel";
    static final String AutoStartMenusPanel = "AutoStartMenusPanel";
    static final String UninstallPanel = "UninstallPanel";
    static final String UninstallOldVersionPanel = "UninstallOldVersionPanel";
    static final String InstallNextComponentPanel = "InstallNextComponentPanel";
    static final String FinalPanel = "FinalPanel";
    /**
     * LaunchAppPanel reports this name from getName, so it is found under this constant and not
     * under its class name.
     */
    static final String LaunchMenuPanel = "LaunchMenuPanel";
}
