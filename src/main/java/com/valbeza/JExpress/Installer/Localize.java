package com.valbeza.JExpress.Installer;

import com.valbeza.ui.LocaleTranslator;

/**
 * Provides method for getting localized resources for the installer.
 * @see com.valbeza.util.LocaleTranslator
 */
final class Localize
{
    /**
     * Private constants
     */
    private static final String InstallerResources = ".jexpress.installer.resources";

//----------------------------------------------------------------
// Static variables
//----------------------------------------------------------------

    /**
     * The localeTranslator returned by strings()
     */
    private static LocaleTranslator localeTranslator = null;

//----------------------------------------------------------------
// Constructors
//----------------------------------------------------------------

    /**
     * Not instantiable; use the static methods
     */
    private Localize() {
    }

    /**
     * Expose the LocaleTranslator for general access.
     * @return the LocaleTranslator for the installer
     */
    public static synchronized LocaleTranslator strings() {
        // Built on first use and then shared; synchronized so concurrent first callers still get a
        // single translator.
        if (localeTranslator == null) {
            localeTranslator = new LocaleTranslator(InstallerResources);
        }
        return localeTranslator;
    }
}
