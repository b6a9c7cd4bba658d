/*
 * Builds the updater's step-by-step wizard and handles its cancel and finish actions. The wizard
 * gets localized button labels and, in evaluation builds, an expiry check or a yes/no prompt. It
 * then appends fixed panels in order (file list, compare, download, update, final), with optional
 * custom panels slotted in before, between and after them. Custom panel class names come from
 * update properties and are built by reflection through a constructor taking the property list, or
 * the property list plus the shared error log. Everything reads its settings through the `updater`
 * field, so the constructor must set it before `buildWizard` runs.
 */
package com.valbeza.JExpress.Updater;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.ErrorLog;
import com.valbeza.ui.UserNotices;
import com.valbeza.ui.Wizard;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.OtR;
import com.valbeza.util.PropertyList;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

public class UpdateWizard extends Wizard implements UpdatePropertyNames, JExpressConstants {

  /**
   * The notice lines are joined in pairs into two list entries (1+2, then 3 to 6) and shown under
   * `TrialQuestion`.
   */
  static final String
    TrialCopy1 = "If not, this is an unlicensed copy ",
    TrialCopy2 = "of this updater software.",
    TrialCopy3 = "The updater is only licensed ",
    TrialCopy4 = "by Acmesoft for the developer's ",
    TrialCopy5 = "in-house evaluation, and this notice ",
    TrialCopy6 = "does not appear with a purchased license.",
    TrialQuestion = "Did you create this updater?";

  /**
   * Supplies the property list and the exit, cancel and restart actions that the wizard's methods
   * delegate to.
   */
  Updater updater;

  public void buildWizard() {

    createPanel();

    setDefaultPreviousButtonLabel(CustomUpdater.getLocalizedString("BackButton"));
    setDefaultNextButtonLabel(CustomUpdater.getLocalizedString("NextButton"));
    setDefaultCancelButtonLabel(CustomUpdater.getLocalizedString("CancelButton"));
    setDefaultFinishedButtonLabel(CustomUpdater.getLocalizedString("FinishedButton"));

    //safety notice
    if (needsToRegister()) {
      if (isPastDue()) {
        Object[] warnings = new Object[] { "Your evaluation period has expired.",
                                           "Please purchase JExpress at www.acmesoft.example/JExpress/Orders/orders.html.",
                                           "If you need more time for your evaluaiton, then",
                                           "send e-mail to support@acmesoft.example with details." };
        UserNotices.note("This updater may only be used for in-house evaluation.");
        updater.exit();
      }
      else {
        String yes = CustomUpdater.getLocalizedString("Yes");
        String no = CustomUpdater.getLocalizedString("No");
        List notes = new Vector();
        notes.add(TrialCopy1 + TrialCopy2);
        notes.add(TrialCopy3 + TrialCopy4 + TrialCopy5 + TrialCopy6);
        // A negative answer shows the evaluation-only note and exits the updater.
        boolean trialOk = UserNotices.ask("Warning", TrialQuestion , notes, yes, no, no);
        if (!trialOk) {
          UserNotices.note("This updater may only be used for in-house evaluation.");
          updater.exit();
        }
      }
    }
    
    // Panels show in the order they are added, so each custom hook property marks a fixed point:
    // before the file list, after it, after comparing, after downloading and after updating.
    addCustomWizardPanel("customBeforeUpdate");
    addPanel(new GetFileListPanel(getPropertyList()));

    addCustomWizardPanel("customAfterGetFileList");
    addPanel(new CompareFilesPanel(getPropertyList()));
    
    addCustomWizardPanel("customAfterFilesCompared");
    addPanel(new DownloadFilesPanel(getPropertyList()));

    addCustomWizardPanel("customAfterFilesDownloaded");
    addPanel(new UpdateFilesPanel(getPropertyList()));

    addCustomWizardPanel("customAfterUpdate");
    addPanel(new FinalPanel(getPropertyList()));
  }

  public String getButtonsPosition() {
    // An `installButtonsPosition` property overrides the inherited position; without it the
    // superclass value is used.
    return getPropertyList().getProperty("installButtonsPosition", super.getButtonsPosition());
  }

  private final boolean needsToRegister() {
    // The empty default means a missing property never matches, so no evaluation check is done.
    String command = getPropertyList().getProperty("customBeforeUpdate", ""); // NO i18n
    return command.startsWith("com.valbeza.JExpress.Installer.JExpressCustomClass");
  }

  private final boolean isPastDue() {

    OtR expiry = new OtR();

    // Evaluation period is for thirty days
    long thirtyDaysInMilliseconds = 1000L*60L*60L*24L*30L;
    expiry.setPeriod(thirtyDaysInMilliseconds);

    return expiry.isPastDue();
  }

  /**
   * Nothing happens unless `cancelUpdate` returns true. An auto updater then starts the program
   * instead of exiting, and skips the inherited cancel.
   */
  public void cancel() {
    boolean cancel = updater.cancelUpdate();
    if (cancel) {
      CustomUpdater.log("user canceled update");
      if (updater.autoUpdater()) {
        updater.startProgram();
      }
      else {
        super.cancel();
        updater.exit();
      }
    }
  }

  public void finish() {
    updater.exit();
  }

  void addCustomWizardPanel(String propertyName) {
    String classString = Updater.getUpdateProperty(propertyName, ""); // NO i18n or l10n
    // The default tokenizer splits on whitespace, so a value such as "a.P.class b.Q" names two
    // classes, added in that order.
    StringTokenizer st = new StringTokenizer(classString);
    boolean customClasses = st.hasMoreTokens();
    CustomUpdater.log("Custom classes " + propertyName + ": " + customClasses);
    while (st.hasMoreTokens()) {
      String className = st.nextToken();
      if (className.trim().length() > 0) {
        // Strip off trailing .class, if any
        String ClassExtension = ".class";
        // For example, "pkg.MyPanel.class" (17 chars) minus 6 gives `substring(0, 11)`, which is
        // "pkg.MyPanel".
        if (className.endsWith(ClassExtension)) {
          int length = className.length() - ClassExtension.length();
          className = className.substring(0, length);
        }
        // if no custom class just keep going
        if (className.equalsIgnoreCase("com.valbeza.JExpress.Installer.JExpressCustomClass")) {
          CustomUpdater.log("no customer custom classes " + propertyName);
          continue;
        }
        addCustomClassPanel(className);
      }
      else {
        CustomUpdater.log("no custom classes " + propertyName);
      }
    }
  }

  /**
   * Looks for a constructor taking only a property list first, and falls back to one taking a
   * property list plus a log. The argument array is built to match whichever constructor was
   * found. Any failure is logged and the panel is skipped, so wizard building goes on.
   */
  void addCustomClassPanel(String className) {
    CustomUpdater.log("Adding custom class " + className); // NO i18n
    try {
      Class customClass = Class.forName(className);
      Object[] constructorsArgs = null;

      // First try with only a property list
      Constructor constructor = getConstructorWithProps(customClass, className);
      if (constructor == null) {

        // Next, try with property list and An error log
        constructor = getConstructorWithPropsAndLog(customClass, className);
        if (constructor != null) {

          // Set up parameters: property list and error log
          constructorsArgs = new Object[2];
          constructorsArgs[0]= getPropertyList();
          // This is the shared static log named "errors" held by `ErrorLog`.
          constructorsArgs[1]= ErrorLog.getLog();
        }
      }
      else {

        // Only property list
        constructorsArgs = new Object[1];
        constructorsArgs[0]= getPropertyList();
      }

      // If neither constructor shape exists, only an error is logged.
      if (constructor == null) {
        CustomUpdater.logError("Invalid constructors for " + className); // NO i18n or l10n
      }
      else {
        try {
          // A class that is not a `WizardPanel` fails the cast, and its `ClassCastException` is
          // caught and logged here.
          addPanel((WizardPanel)(constructor.newInstance(constructorsArgs)));
        }
        catch (Exception e) {
          CustomUpdater.logError("Error while adding panel for " + className, e); // NO i18n or l10n
        }
      }
    }
    catch (ClassNotFoundException ce) {
      CustomUpdater.logError("Unable to find class: " + className, ce); // NO i18n or l10n
    }
    catch (Exception e) {
      CustomUpdater.logError("Unexpected error loading: " + className, e); // NO i18n or l10n
    }
  }

  /**
   * `getConstructor` matches only public constructors with exactly these parameter types. When
   * none exists, the method logs this and returns null.
   */
  Constructor getConstructorWithProps(Class customClass, String className) {
    Constructor constructor = null;
    try {
      Class PropertyClass = Class.forName("com.valbeza.util.PropertyList"); // NO i18n or l10n
        Class[] params = new Class[1];
        params[0] = PropertyClass;
      constructor = customClass.getConstructor(params);
    }
    catch (NoSuchMethodException ne) {
      CustomUpdater.log("No matching constructor with only properites for " + className); // NO i18n or l10n
    }
    catch (Exception e) {
      CustomUpdater.log("Unexpected error getting constructor with properties for " +
                      " \"" + className + "\" " + e.getMessage()); // NO i18n or l10n
    }
    return constructor;
  }

  /**
   * Same lookup as `getConstructorWithProps`, but for the two-parameter (property list, log)
   * signature; it returns null when there is no match.
   */
  Constructor getConstructorWithPropsAndLog(Class customClass, String className) {
    Constructor constructor = null;
    try {
      Class PropertyClass = Class.forName("com.valbeza.util.PropertyList"); // NO i18n or l10n
      Class LogClass = Class.forName("com.valbeza.io.Log"); // NO i18n or l10n
        Class[] params = new Class[2];
        params[0] = PropertyClass;
        params[1] = LogClass;
      constructor = customClass.getConstructor(params);
    }
    catch (NoSuchMethodException ne) {
      CustomUpdater.log("No matching constructor with only properites and error log for " + className); // NO i18n or l10n
    }
    catch (Exception e) {
      CustomUpdater.log("Unexpected error getting constructor with properties for " +
                      " \"" + className + "\" " + e.getMessage()); // NO i18n or l10n
    }
    return constructor;
  }

  PropertyList getPropertyList() {
    // Fetched fresh from the updater on each call, so it reflects that object's current list.
    return updater.getUpdatePropertyList();
  }

  /**
   * This constructor is the only place `updater` is set, and every other method depends on it.
   */
  UpdateWizard(Updater updater) {
    this.updater = updater;
  }
}
