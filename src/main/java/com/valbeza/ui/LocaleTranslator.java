package com.valbeza.ui;

import com.valbeza.io.LineEndingInputFilter;
import com.valbeza.io.Log;
import com.valbeza.runtime.JRE;
import com.valbeza.util.DataFinder;
import com.valbeza.util.StringArray;

import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;

import javax.swing.JLabel;

/**
 * Loads a properties bundle for the default locale's language, with a separate English bundle for
 * keys the localized file lacks.
 */
public class LocaleTranslator {

  // ------------------------------------------------------------------
  // Public members

  static final String Spanish    = "es";
  static final String Polish     = "pl";
  static final String Portuguese = "pt";
  static final String Dutch      = "nl";

  public static final String EnglishResources    = "english";
  public static final String SpanishResources    = "spanish";
  public static final String GermanResources     = "german";
  public static final String FrenchResources     = "french";
  public static final String PolishResources     = "polish";
  public static final String JapaneseResources   = "japanese";
  public static final String PortugueseResources = "portuguese";
  public static final String ItalianResources    = "italian";
  public static final String DutchResources      = "dutch";

  public static final String DefaultExtension = ".resources";

  public static final String LocaleLog = "locale";

  // ------------------------------------------------------------------
  // Private members

  // logging

  private static Log localeLog;

  // fields

  private String resourceExtension;
  private String defaultLanguage;

  /**
   * Always this; used only to reach the class when loading resources through the class loader.
   */
  private LocaleTranslator localeTranslator;
  private PropertyResourceBundle localizedBundle;
  private PropertyResourceBundle defaultBundle;

  private boolean inited;
  private String activeLanguage;
  private boolean autoDetect;

  // ------------------------------------------------------------------
  // Logging

  private static final void log(String s) {
    startLog();
    localeLog.write(s);
  }

  private static final void log(Exception e) {
    startLog();
    localeLog.write(e);
  }

  private static final void startLog() {
    if(localeLog == null) localeLog = new Log(LocaleLog);
  }

  // ------------------------------------------------------------------
  // Private methods

  /** initialize locales */
  private final void init() {
    setResourceBundle();
    inited = true;
    log("inited LocaleTranslator");
  }

  /**
   * Get a resource as a stream, first from the data finder, then through
   * this instance's class.
   */
  private final InputStream getResourceAsStream(String name) {

    InputStream in = null;

    // The data finder is tried first. Class-based lookup is the fallback only when it returns
    // nothing.
    try { in = DataFinder.getStream(name); }
    catch(RuntimeException e) { log(e); }

    // default to the current class
    Class localeClass = null;
    if(localeTranslator != null) localeClass = localeTranslator.getClass();

    // attempt to extract the stream from LocaleTranslator's class
    if(localeClass != null && in == null) {
      try {
        in = localeClass.getResourceAsStream(name);
      }
      catch(Exception e) { log(e); }
    }

    // attempt to extract the stream using a URL based on LocaleTranslator's class
    if(localeClass != null && in == null) {
      // Also runs when the previous step already found a stream, and in that case only logs.
      try {
        URL url = localeClass.getResource(name);
        if(url != null) in = url.openStream();
        else log("unable to get url for " + name);
      }
      catch(Exception e) { log(e); }
    }

    else if(localeClass == null) log("unable to getClass");

    else if(in != null)
      log("got stream, but still unable to get resource");

    else
      log("unknown error while getting resource as stream");

    return in;
  }

  /** set the language to a new locale */
  public void setLocale(String newLanguage, String newCountry) {
    Locale newLocale = new Locale(newLanguage, newCountry);
    // Changes the default locale for the whole JVM, not only for this translator.
    Locale.setDefault(newLocale);
    log("setLocale to " + newLanguage + " " + newCountry);
  }

  /** returns the default locale's language */
  public String getLanguage() {
    log("getLanguage " + Locale.getDefault().getLanguage());
    return Locale.getDefault().getLanguage();
  }

  /** returns the default locale's country */
  public String getCountry() {
    log("getCountry " + Locale.getDefault().getCountry());
    return Locale.getDefault().getCountry();
  }

  /** set the default language of the resource file */
  public void setDefaultLanguage(String newDefaultLanguage) {
    defaultLanguage = newDefaultLanguage; log("setDefaultLanguage to " + defaultLanguage);
  }

  /**
   * Whether the file is chosen by the user's language (the default), or is the default language's.
   * The file is chosen again on the next getString, so a default language set afterwards counts.
   */
  public void setAutoDetect(boolean newAutoDetect) {
    autoDetect = newAutoDetect; inited = false; log("setAutoDetect to " + autoDetect);
  }

  /** set the label's font; hands on to Fonts.setFont */
  public static void setFont(JLabel label, Font font) { Fonts.setFont(label, font); }

  /** get the default language of the resource file */
  public String getDefaultLanguage() { return defaultLanguage; }

  /** get the active language resource file */
  public String getActiveLanguage() {
    String language = activeLanguage;

    // log when defaulting to the default language
    if(language == null) {
      language = defaultLanguage;
      log("using default language: " + language);
    }

    // The file extension is cut off, so "spanish.resources" returns "spanish". This throws if no
    // language or extension was ever set.
    int index = language.indexOf(resourceExtension);

    if(index != -1) language = language.substring(0, index);

    log("activeLanguage " + language);
    return language;
  }

  /** set the resource bundle's file extension */
  public void setLanguageExtension(String newFileExtension) {
    log("setLanguageExtension from " + resourceExtension + " to " + newFileExtension);
    resourceExtension = newFileExtension;
  }

  /** get the resource bundle's file extension */
  public String getLanguageExtension() {
    log("getLanguageExtension " + resourceExtension);
    return resourceExtension;
  }

  /** get the localized string */
  public String getString(String key) {
    String value = null;
    boolean ok = true;

    log("getString for " + key);

    if(!inited) {
      log("! inited");
      init();
    }

    // If no bundle was loaded, localizedBundle is null here and this throws; only
    // MissingResourceException is caught.
    try { value = localizedBundle.getString(key); }
    catch(MissingResourceException e) {
      ok = false;
      log("value missing in locale file");
    }

    // try to get it from the default file
    if(!ok) {

      try {
        if(defaultBundle != null) {
          value = defaultBundle.getString(key);
          ok = true;
        }
      }

      catch(MissingResourceException e) {
        ok = false;
        log("value missing in default file");
      }

      // A missing or empty value becomes a single space instead of null, so callers always get
      // text. A value found in the localized bundle is returned as it is.
      if(!ok || value == null || value.length() == 0) {
        value = " ";
        log("value set to blank");
      }
    }

    log("value /" + value + '/');

    return value;
  }

  /** get the localized string with the variables filled in */
  public String getString(String key, String variable) {
    String[] variables = { variable };
    return getString(key, variables);
  }

  /**
   * get the localized string with the variables filled in
   * if there are more %VARIABLE% occurrences than variables then
   * reuse the last variable
   */
  public String getString(String key, String[] variables) {

    String value = getString(key);

    if(value != null && variables != null) {
      String VariableLiteral = "%VARIABLE%";
      StringArray sa = new StringArray();
      sa.setStrings(variables);

      int varCount = 0;
      int maxVariables = sa.getCount();
      int i = value.indexOf(VariableLiteral);

      // Placeholders are replaced left to right. After the variables run out, the last one
      // repeats; for example, "%VARIABLE%-%VARIABLE%-%VARIABLE%" with {"a","b"} gives "a-b-b".
      while(i != -1) {
        String variable = sa.getItem(varCount);
        // A null or missing variable becomes a space.
        if(variable == null) variable = " ";
        value = value.substring(0, i)
         + variable
         + value.substring(i + VariableLiteral.length());

        log("   new value /" + value + '/');

        // The search continues after the inserted variable, so a variable that itself contains
        // %VARIABLE% is not substituted again.
        i = value.indexOf(VariableLiteral, i + variable.length());
        if(varCount < maxVariables - 1) varCount++;
      }
    }

    log("value /" + value + '/');
    return value;
  }

  // ------------------------------------------------------------------
  // Find the resources

  /** based on the default locale find and load the appropriate resources */
  private final void setResourceBundle() {
    InputStream localStream = null;

    log("setting resource bundle");

    // Only the language is used to choose a file; the country is ignored.
    String language = Locale.getDefault().getLanguage();
    log("user's native language " + language);
    // without auto detection only the default language's file and English are looked for
    if(!autoDetect) language = "";

    String extension = getResourceExtenion();

    // english
    if(language.equals(Locale.ENGLISH.getLanguage())) {
      localStream = findResources(EnglishResources + extension);
    }

    // espanol
    if(localStream == null && language.equals(Spanish)) {
      localStream = findResources(SpanishResources + extension);
    }

    // german
    if(localStream == null && language.equals(Locale.GERMAN.getLanguage())) {
      localStream = findResources(GermanResources + extension);
    }

    // french
    if(localStream == null && language.equals(Locale.FRENCH.getLanguage())) {
      localStream = findResources(FrenchResources + extension);
    }

    // polish
    if(localStream == null && language.equals(Polish)) {
      localStream = findResources(PolishResources + extension);
    }

    // italian
    if(localStream == null && language.equals(Locale.ITALIAN.getLanguage())) {
      localStream = findResources(ItalianResources + extension);
    }

    // portuguese
    if(localStream == null && language.equals(Portuguese)) {
      localStream = findResources(PortugueseResources + extension);
    }

    // dutch
    if(localStream == null && language.equals(Dutch)) {
      localStream = findResources(DutchResources + extension);
    }

    // japanese
    if(localStream == null && language.equals(Locale.JAPANESE.getLanguage())) {
      InputStream resourceStream = findResources(JapaneseResources + extension);

      // only use the Japanese resources if the Japanese font is installed
      if(resourceStream != null) {
        // Concatenates the path without a separator, so getActiveJavaHome must end in a separator.
        File japaneseFontFile = new File(JRE.getActiveJavaHome() + "lib", "font.properties." + Locale.JAPANESE.getLanguage());
        if(japaneseFontFile.exists()) { localStream = resourceStream; }
        else { log("Japanese font *not* found"); }
      }
    }

    // default resources passed in by the app
    if(localStream == null) {
      log("looking for " + defaultLanguage + " resources");
      localStream = findResources(defaultLanguage + extension);
    }

    // default to English resources
    if(localStream == null) {
      log("looking for english resources");
      localStream = findResources(EnglishResources + extension);
      // Falling back to English also switches the JVM default locale to en_US.
      setLocale("en", "US");
    }

    // if we found some resources then load them
    if(localStream != null) {
      loadResources(localStream);
    }

    // If we still haven't been able to find any resources then show
    // an error message and exit.

    else {
      log("Unable to find any resources");
      UserNotices.noteError("Unable to find any resources");
      // Finding no resources at all ends the whole process.
      System.exit(-1);
    }
  }

  /** find the resources */
  private final InputStream findResources(String filename) {

    InputStream resourceStream = null;

    log("looking for resource filename " + filename);

    InputStream localStream = getResourceAsStream(filename);

    if(localStream != null) {
      // The last file found wins here, including a Japanese file that is later rejected for
      // lacking the font.
      activeLanguage = filename;
      resourceStream = localStream;
      log("found resources " + activeLanguage);
    }

    return resourceStream;
  }

  /** load the resources into the instance var PropertyResourceBundle's */
  private final void loadResources(InputStream localStream) {
    LineEndingInputFilter in = null;
    InputStream defaultStream = null;

    try {

    // localized resources

    try {
      in = new LineEndingInputFilter(localStream);
      in.setIsText(true);
      localizedBundle = new PropertyResourceBundle(in);
      log("returned from PropertyResourceBunde instantiation");
    }

    catch(Exception e) {
      log("Exception getting local resources");
      UserNotices.noteError("Exception getting local resources: " + e);
      // A bundle that can't be read also ends the process.
      System.exit(-1);
    }

    if(in != null) { in.close(); in = null; }

    // if the current language isn't English, get the English resources as well

    try {
      String filename = EnglishResources + resourceExtension;

      // When the English file is already active there is no separate English bundle, so
      // defaultBundle stays null.
      if(activeLanguage == null || !activeLanguage.equals(filename)) {

        defaultStream = getResourceAsStream(filename);

        if(defaultStream != null) {
          in = new LineEndingInputFilter(defaultStream);
          in.setIsText(true);
          defaultBundle = new PropertyResourceBundle(in);
          log("found default resources " + filename);
        }
      }
    }

    catch(Exception e) {
      String filename = EnglishResources + resourceExtension;
      log("Exception getting default resources " + filename);
    }

    if(in           != null) { in.close();           in = null; }
    if(defaultStream != null) { defaultStream.close(); defaultStream = null; }

    localStream.close();
    }

    catch(IOException e) { log(e); }
  }

  // ------------------------------------------------------------------
  // Resource extension

  /** get the resource extension */
  private final String getResourceExtenion() {

    // is the programmer already naming them?
    if(resourceExtension == null) {
      // The constructor may set this to null; it then falls back to the default here.
      resourceExtension = DefaultExtension;
      log("using default resources");
    }

    // add the leading period if it's missing
    if(!resourceExtension.startsWith(".")) {
      String ext = resourceExtension;
      resourceExtension = "." + ext;
      log("added . to resourceExtension " + resourceExtension);
    }

    String extension = resourceExtension;
    return extension;
  }

  // ------------------------------------------------------------------
  // Constructors

  /** initialize members */
  private final void initFields() {
    resourceExtension = DefaultExtension;
    defaultLanguage = EnglishResources;
    inited = false;
    activeLanguage = null;
    autoDetect = true;
  }

  /** constructor */
  public LocaleTranslator(String extension) {
    initFields();

    localeTranslator = this;
    // Stored as given; the leading period is added later, when the bundle is chosen.
    resourceExtension = extension;

    // Loading happens right away, so the locale must be set before the translator is built.
    init();

    log("LocaleTranslator instantiated with " + extension);
    log("resourceExtension is " + resourceExtension);
  }

}
