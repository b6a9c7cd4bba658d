package com.valbeza.runtime;

/**
 * Shared by the classes that create launchers for Java programs
 * (the installer's menus and uninstaller, the updater, MacOS).
 * <P>The launcher property names are in com.valbeza.JExpress.JExpressConstants
 * (JavaAppProgramName, JavaAppExecutable, JavaAppArguments, JavaAppStartDir).
 */
public interface JavaLauncherConstants {
}
