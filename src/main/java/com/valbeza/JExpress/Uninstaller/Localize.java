/*
 * Lazily creates the uninstaller's single LocaleTranslator from its resource name.
 */
package com.valbeza.JExpress.Uninstaller;

import com.valbeza.ui.LocaleTranslator;

final class Localize {

	private static final String UninstallerResources = ".jexpress.uninstaller.resources";
	private static LocaleTranslator localeTranslator;

	private Localize() {
	}

	/**
	 * The method is synchronized, so concurrent first calls still create only one translator and
	 * every caller shares it.
	 */
	public synchronized static LocaleTranslator strings() {
		if (localeTranslator == null) {
			localeTranslator = new LocaleTranslator(UninstallerResources);
		}
		return localeTranslator;
	}
}
