package com.valbeza.ui;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

public class LocaleTranslatorTest {

    /**
     * As the installer configures it: the user's language file is chosen, unless auto detection
     * is off, when the default language's file is.
     */
    @Test
    public void autoDetectChoosesBetweenUserAndDefaultLanguageFiles() {
        // The default locale is shared by the whole JVM. It is restored in finally so that a
        // failed assertion cannot leave German set for later tests.
        Locale saved = Locale.getDefault();
        try {
            Locale.setDefault(Locale.GERMAN);
            LocaleTranslator strings = new LocaleTranslator(".uitest.resources");
            assertEquals("Weiter", strings.getString("NextButton"));

            strings.setAutoDetect(false);
            strings.setDefaultLanguage("english");
            assertEquals("Next", strings.getString("NextButton"));
        } finally {
            Locale.setDefault(saved);
        }
    }
}
