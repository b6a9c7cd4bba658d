package com.valbeza.JExpress.Uninstaller;

/**
 * Marks the uninstaller's classes that share its property list. The properties are read under
 * their literal names (for example "applicationDirectory", "silentUninstall", "uninstallOk").
 */
public interface UninstallPropertyNames
{
}
