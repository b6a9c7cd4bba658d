package com.valbeza.JExpress.Uninstaller;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.ErrorLog;
import com.valbeza.ui.Wizard;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.lang.reflect.Constructor;
import java.util.StringTokenizer;

/**
 * The Wizard class manages JExpress panels, which display the steps and
 * controls to the user, and provide additional custom logic for every step.
 */
public class UninstallWizard
		extends Wizard
		implements UninstallPropertyNames, JExpressConstants
{

	private final Uninstaller uninstaller;

	UninstallWizard( Uninstaller uninstaller )
	{
		super();
		this.uninstaller = uninstaller;
	}

	/**
	 * Panel order is the question panel, then custom panels, then the uninstall and final panels,
	 * so custom panels run before anything is removed.
	 */
	public void buildWizard()
	{
		// if the uninstaller was configured with no click option, hide the buttons
		if (getPropertyList().getBooleanProperty("clickFreeUninstaller", false) == true) {
			// Without buttons the wizard relies on the panels' own controls or silent mode to move
			// forward.
			setIncludeButtons(false);
		}

		createPanel();

		// set the wizard buttons
		setDefaultPreviousButtonLabel(Localize.strings().getString("BackButton"));
		setDefaultNextButtonLabel(Localize.strings().getString("NextButton"));
		setDefaultCancelButtonLabel(Localize.strings().getString("CancelButton"));
		setDefaultFinishedButtonLabel(Localize.strings().getString("FinishedButton"));

		// if asking the user before uninstalling (and not doing a silent uninstall),
		// ask if they really want to uninstall
		if (getPropertyList().getBooleanProperty("promptUserBeforeUninstalling", true) &&
				(getPropertyList().getBooleanProperty("silentUninstall", false) == false)) {
			// add the question panel
			addPanel(new UserReadyPanel(getPropertyList()));
		}

		// see if there are custom classes
		String customclasses = getPropertyList().getProperty("customclasses", "");
		if ((customclasses != null) && (customclasses.trim().length() > 0)) {
			addCustomClasses(customclasses.trim());
		}

		// add uninstall panel
		addPanel(new UninstallPanel(getPropertyList()));

		// add completion panel
		addPanel(new FinalPanel(getPropertyList()));
	}

	@Override
	public void cancel()
	{
		Uninstaller.log("uninstaller canceled");
		super.cancel();
		// A nonzero exit code skips the completion marker and the final command in
		// Uninstaller.exit.
		uninstaller.exit(-1);
	}

	@Override
	public void finish()
	{
		Uninstaller.log("uninstaller finished");
		// the exit code tells whether the uninstall panel removed everything
		uninstaller.closeUninstaller();
	}

	/**
	 * The configurer accepts a list of classes with the customclasses
	 * property.  Support for custom classes allows developers to
	 * create and plug in their own uninstaller panels.  If customclasses is
	 * present, its contents should be a string of class names, separated by
	 * white space.
	 */
	void addCustomClasses( String customclasses )
	{
		StringTokenizer st = new StringTokenizer(customclasses);
		while (st.hasMoreTokens()) {
			String cls = st.nextToken();
			if (cls.length() > 0) {
				if (cls.endsWith(".class")) {
					cls = cls.substring(0, cls.length() - ".class".length());
				}
				addCustomClass(cls);
			}
		}
	}

	/**
	 * Instantiates the named class as a panel and adds it to the wizard.
	 */
	void addCustomClass( String className )
	{
		try {
			Class classObj = Class.forName(className);

			// try to get a public constructor with only a PropertyList argument
			Object[] params = null;
			Constructor constructor = getConstructorWithProps(classObj, className);
			if (constructor == null) {
				// try to get a constructor with a PropertyList
				// argument and a Log argument
				constructor = getConstructorWithPropsAndLog(classObj, className);
				if (constructor != null) {
					params = new Object[ 2 ];
					params[ 0 ] = getPropertyList();
					// The shared error log is passed as the Log argument.
					params[ 1 ] = ErrorLog.getLog();
				}
			} else {
				params = new Object[ 1 ];
				params[ 0 ] = getPropertyList();
			}
			if (constructor == null) {
				Uninstaller.log("Invalid constructors for " + className);
			} else // Try to add the panel
			{
				try {
					// A cast failure or constructor exception is caught here, so one bad class
					// does not stop the rest of the wizard.
					WizardPanel panel = (WizardPanel)constructor.newInstance(params);
					addPanel(panel);
				} catch (Exception e) {
					Uninstaller.log("Error while adding panel for " + className);
					Uninstaller.logError(e);
				}
			}

		} catch (ClassNotFoundException e) {
			Uninstaller.log("Class not found for " + className + " " + e.getMessage());
		} catch (Exception e) {
			Uninstaller.logError(e);
		}
	}

	/**
	 * Tries to find a constructor with only a PropertyList argument.
	 */
	Constructor getConstructorWithProps( Class classObj, String className )
	{
		Constructor result = null;
		try {
			Class propertyListClass = Class.forName("com.valbeza.util.PropertyList");
			Class[] paramTypes = new Class[ 1 ];
			paramTypes[ 0 ] = propertyListClass;
			result = classObj.getConstructor(paramTypes);
		} catch (NoSuchMethodException nsme) {
			Uninstaller.log("No matching constructor with only properites for " + className);
		} catch (Exception e) {
			Uninstaller.log("Unexpected error getting constructor with properties for  \"" + className + "\"");
			Uninstaller.logError(e.getMessage());
		}
		return result;
	}

	/**
	 * Tries to find a constructor with a PropertyList argument
	 * and a Log argument.
	 */
	Constructor getConstructorWithPropsAndLog( Class classObj, String className )
	{
		Constructor result = null;
		try {
			Class propertyListClass = Class.forName("com.valbeza.util.PropertyList");
			Class logClass = Class.forName("com.valbeza.io.Log");
			Class[] paramTypes = new Class[ 2 ];
			paramTypes[ 0 ] = propertyListClass;
			paramTypes[ 1 ] = logClass;
			result = classObj.getConstructor(paramTypes);
		} catch (NoSuchMethodException nsme) {
			Uninstaller.log("No matching constructor with only properites and error log for " + className);
		} catch (Exception e) {
			Uninstaller.log("Unexpected error getting constructor with properties for  \"" + className + "\" " + e.getMessage());
		}
		return result;
	}

	PropertyList getPropertyList()
	{
		return Uninstaller.getPropertyList();
	}
}
