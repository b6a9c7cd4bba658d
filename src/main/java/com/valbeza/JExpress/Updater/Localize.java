/*
 * Holds one lazily created LocaleTranslator for the updater's string resources, shared by every
 * caller of strings().
 */
package com.valbeza.JExpress.Updater;

import com.valbeza.ui.LocaleTranslator;

final class Localize {
	
	private static final String UpdaterResources = ".jexpress.updater.resources";
	private static LocaleTranslator localeTranslator;
	
	private Localize() {
	}
	
	/**
	 * The method is synchronized so that concurrent first calls create just one translator.
	 */
	public synchronized static LocaleTranslator strings() {
		if (localeTranslator == null) {
			localeTranslator = new LocaleTranslator(UpdaterResources);
		}
		return localeTranslator;
	}
}
