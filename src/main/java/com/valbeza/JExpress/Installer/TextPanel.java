/*
 * Shows a bundled text or HTML resource in a read-only editor pane and keeps Next disabled until
 * it is on screen. The constructor builds the pane, cuts the filename down to its base name and
 * starts a LoadFile thread. That thread tries the language-suffixed name, then the plain name, and
 * reads the lines into text. Under the panel lock it then clears waitingForFile and, if the panel
 * is active, calls stopWaiting. enter() covers the other order: if loading is already over, it
 * calls stopWaiting itself. TextSwingWorker then either shows the text and enables Next, or
 * reports the failure and moves to the next panel.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.LineEndingInputFilter;
import com.valbeza.io.Log;
import com.valbeza.lang.TimeSharer;
import com.valbeza.runtime.JRE;
import com.valbeza.runtime.OS;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.SwingWorker;
import com.valbeza.ui.TransparentJPanel;
import com.valbeza.ui.UiLayoutUtilities;
import com.valbeza.ui.UserNotices;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

/**
 * A properties file driven panel that loads a text or html file and displays it, optionally localizes.
 */
public class TextPanel extends WizardPanel implements InstallPropertyNames, JExpressConstants {

    private static final String Loading = "loading";
    private static final String Displaying = "displaying";

    private static final boolean debugging = false; // turn debug output on/off for this class
    private static Log log = new Log("textpanel");

    private static final long MaxSilentLoadingTime = 1;

    private static final String LoadingString = Localize.strings().getString("LoadingFile");

    protected String filename;
    protected StringBuffer text;
    protected Color backgroundColor;
    protected Color foregroundColor;
	/**
	 * Starts true so that an enter() arriving before LoadFile runs leaves the display to the
	 * loader thread.
	 */
	protected boolean waitingForFile = true; // loading
	/**
	 * Holds readFile's result; enter() also sets it true on a silent install.
	 */
	protected boolean gotFile = false;
	protected boolean textShown = false;
	protected boolean stoppedWaiting = false;
	protected boolean isHtml = false;

	protected boolean active = false;

	// Pane that displays the text.
	protected JEditorPane textPane = null;

	// Scroll pane around the text pane.
	protected JScrollPane textScrollPane = null;

    private boolean startedRun = false;
    private Thread waitThread;

	public TextPanel(PropertyList properties, String filename) {
        super(properties);

        // Requires a non-null filename, because trimFilename calls lastIndexOf on it.
        this.filename = trimFilename(filename);

        this.foregroundColor = CustomInstaller.getProgressBarColor();
        this.backgroundColor = CustomInstaller.getBackgroundColor();

        // getPanel must run before loadFile, because the worker's showText writes into textPane.
        add(getPanel());
        loadFile();
    }

    //
    // Skips the panel on a silent install
    //
    public synchronized void enter() {
        // A silent install moves straight on without setting active, so a later load finishing
        // does not start the display.
        if (getPropertyList().getBooleanProperty("silentInstall", false)) {
            gotFile = true;
            log("silent install; skipping " + getName());
            showNextPanel();
        }
        else {
            active = true;

            if (waitingForFile) {
                //
                // Another thread WILL show the file (success or failure)
                //
                log("waiting for file to be loaded");
            }
            else {
                //
                // Another thread ALREADY finished the file (success or failure)
                //
                log("already stopped waiting");
                // Loading already finished while the panel was inactive, so the display is started
                // here instead of by the loader thread.
                stopWaiting();
            }
        }
    }

    public synchronized void leave() {
        active = false;
    }

    /** Disables the Next button until the display of text completes. */
	public boolean isNextButtonEnabled() {
        // True only after showText has put the contents in the pane.
        return textShown;
	}

	public void setNextButtonEnabled(boolean enabled) {
		// Ignored while the panel is not active, so a worker that finishes after leave() leaves
		// the buttons alone.
		if (active) {
			super.setNextButtonEnabled(enabled);
            setDefaultButton(NextButton);
		}
	}

	protected void setTextFilename(String filename) {
		log("Setting filename to " + filename);
		// Logs a stack trace to help find a caller that sets a name before any was defined; the
		// new name must not be null.
		if (this.filename == null) {
			log.write(new Throwable());
		}
		this.filename = trimFilename(filename);
	}

	protected void setBackgroundColor(Color color) {
		backgroundColor = color;
		if (textPane != null) {
			if (backgroundColor != null) {
				textPane.setBackground(backgroundColor);
				log ("set background color");
			}
		}
	}

	protected void setForegroundColor(Color color) {
		foregroundColor = color;
		if (textPane != null) {
			if (foregroundColor != null) {
				textPane.setForeground(foregroundColor);
            }
        }
	}

    //
    // Loads the file on a background thread.
    //
    protected void loadFile() {
        // Each call starts a new thread, which writes text, isHtml and gotFile without holding the
        // panel lock.
        new LoadFile(this).start();
    }

    private class LoadFile extends Thread {

        private TextPanel textPanel;

        private LoadFile(TextPanel textPanel) {
            this.textPanel = textPanel;
        }

        public void run() {
            File determineFile;
            InputStream instream;
            String useFilename;

            log("getting file");

            waitingForFile = true;

            try {
                // Keeps the unlocalized name so readFile checks for .html or .htm on it, not on
                // the language suffix.
                String propertiesFilename = filename;

                // For example, "license.txt" with language "en" gives "license.txt.en"; only the
                // base name is looked up as a resource.
                useFilename = getLocalizedName(); // filename with the language suffix
                determineFile = new File(useFilename);
                instream = null;
                try {
                    log("trying localized filename " + useFilename);
                    instream = Installer.getInstaller().getResourceAsStream(determineFile.getName());
                }
                catch (Exception ex1) {
                    log(ex1);
                }

                if (instream == null) {
                    // fall back to the unlocalized file
                    log("trying default filename " + filename);
                    File defaultFile = new File(filename);
                    instream = Installer.getInstaller().getResourceAsStream(defaultFile.getName());
                }

                if (instream != null) {
                    // We've got the file, now display it
                    gotFile = readFile(instream, propertiesFilename);
                    log("gotFile after readFile() " + gotFile);
                    // The stream is closed only on this path, the one where it was found.
                    instream.close();
                }
                else {
                    FileNotFoundException fex = new FileNotFoundException(filename);
                    throw fex;
                }
            }
            catch (Exception ex) {
                // On any failure gotFile stays at its previous value, normally false, so the
                // worker reports the failure.
                String message = "Unable to load file: " + filename;
                log(message);
                Installer.getInstaller().logException(this, message, ex);
            }

            // Locks the same panel that enter() and leave() lock, so the active check cannot
            // interleave with the panel being entered or left.
            synchronized (textPanel) {
                waitingForFile = false;
                if (active) {
                    log("finished waiting for file");
                    stopWaiting();
                }
            }
        }
    }

    //
    // Write message indicating we couldn't load file.
    //
    protected void reportLoadFileFailed() {
        String message = "Unable to load file " + filename;
        log(message);
        if (!getPropertyList().getBooleanProperty("silentInstall", false)) {
            UserNotices alert = new UserNotices();
            alert.noteError(message, "OK");
        }
    }

    //
    // If the file could not be loaded, go on
    //
    protected void quitAfterFailure() {
        // Go onto next panel
        log("skipping to next panel");
        showNextPanel();
    }

    private synchronized void stopWaiting() {
        TextSwingWorker textSwingWorker = new TextSwingWorker();
        textSwingWorker.execute();
    }

    private String getLocalizedName() {
	// A null or empty filename is logged and returned unchanged; otherwise "." plus the installer
	// language is appended.
	String localizedFilename = filename;
        try {
            if (filename == null) {
                log("filename not defined");
                FileNotFoundException ex = new FileNotFoundException("null");
                throw ex;
            }

            if (filename.length() > 0) {
                localizedFilename = filename + "." + Installer.getInstaller().getLanguage();
            }
            else {
                log("file not found: filename");
                Exception ex = new FileNotFoundException(filename);
                throw ex;
            }
        }
        catch (Exception ex) {
            localizedFilename = filename;
            String message = "Unable to get localized file for " + filename;
            log(message);
            Installer.getInstaller().logException(this, message, ex);
        }
        return localizedFilename;
    }

    /**
     * @return true if read text from file; false otherwise
     */
    private boolean readFile(InputStream instream, String propertiesFilename) {
        boolean worked = true;
        try {
            final int LinesBeforeYield = 1000;
            InputStream useStream;
            BufferedReader input;
            String line;
	    int lineCount = 0;

	    StringBuffer placeholder = null;

	    // The suffix check is case-sensitive: "readme.htm" counts as HTML, but "readme.HTML" does
	    // not.
	    isHtml = (propertiesFilename.endsWith(".html") || propertiesFilename.endsWith(".htm"));

	    if (isHtml) {
		useStream = instream;
		log ("reading html file");
	    }
	    else {
		// Only plain text goes through LineEndingInputFilter; HTML is read as it is.
		useStream = new LineEndingInputFilter(propertiesFilename, instream);
		log ("reading text file");
	    }

	    // InputStreamReader without a charset decodes with the platform default encoding.
	    input = new BufferedReader(new InputStreamReader(useStream));

	    text = new StringBuffer();

	    log ("instantiated text");

	    line = input.readLine();
	    while (line != null) {

		// Yields through TimeSharer once the count passes 1000 lines, except on Mac, then restarts
		// the count.
		if (lineCount > LinesBeforeYield && !OS.isMac()) {
		    lineCount = 0;
		    TimeSharer.yield();
		}

		lineCount ++;

		// In plain text, a blank or whitespace-only line becomes a single space; in HTML it is
		// left as it is.
		if (line.trim().length() <= 0) {
		    if (!isHtml) {
			line = " "; // force line to show up
			log ("added blank space to line");
		    }
		}

		// Every line ends with the platform line separator, whatever endings the input used.
		text.append(line + System.getProperty("line.separator"));

		log (line);

		line = input.readLine();
	    }

	    input.close();
	    // The filter is closed separately when it wraps the stream; the caller closes instream
	    // again afterwards.
	    if (useStream != instream) {
		useStream.close();
	    }

	    log ("finished reading file");
        }
        catch (Exception ex) {
            // text may hold a partial read here, but returning false makes the worker treat the
            // load as failed.
            worked = false;
            String message = "Unable to load file: " + filename;
            log(message);
            Installer.getInstaller().logException(this, message, ex);
        }

        return worked;
    }

    protected StringBuffer getText() {
	return(text);
    }

    protected Color getBackgroundColor() {
	return(backgroundColor);
    }

    protected Color getForegroundColor() {
	return(foregroundColor);
    }

    protected void showText() {
        // Needs text to be non-null, which holds only after readFile has got past creating the
        // buffer.
        showText(text.toString(), isHtml);
    }

    protected void showText(String contents) {
        showText(contents, false);
    }

    //
    // Called to show file contents in text pane
    //
    protected synchronized void showText(String contents, boolean isHTML) {
	// Ensure that our display scrolls to right place and enable Next button once we're up
	if (contents != null) {
	    // Null contents skip this branch, leaving textShown false and Next disabled.
	    String type;

	    log("Showing text: " + contents);

	    try {
		if (isHTML) {
		    type = "text/html";
		}
		else {
		    type = "text/plain";
		}

		log("content type: " + type);
		// Set before setText so the contents are parsed by the editor kit for that type.
		textPane.setContentType(type);

		log("updating text");
		textPane.setText(contents.toString());

		// Moving the caret to the start scrolls the view to the top of the text.
		textPane.setCaretPosition(0);

		textShown = true;
		log ("text shown");
	    }
	    catch (Exception ex) {
		// A failure here leaves textShown false, so Next stays disabled.
		Installer.getInstaller().logException(this, "Unexpected exception displaying text", ex);
	    }
	}
	else {
	    log("Attempted to show null text");
	    log.write(new Throwable());
	}
    }

    /**
     * Builds the display step that runs after loading ends; done() chooses between showing the
     * text and failure handling by gotFile.
     */
    private class TextSwingWorker extends SwingWorker {
        public Object doInBackground() {
            if (!stoppedWaiting) {
                stoppedWaiting = true;
            }
            return new Object();
        }
        public void done() {
            if (gotFile) {
                // Show text
                showText();
                // gotFile is always true on this branch; the call still does nothing if the panel
                // was left meanwhile.
                setNextButtonEnabled(gotFile);
            }
            else {
                // The error dialog is skipped on silent installs, but the panel still moves on.
                reportLoadFileFailed();
                quitAfterFailure();
            }
        }
    }

    protected TransparentJPanel getPanel() {
        // The constructor adds the returned panel to this BorderLayout at the default center
        // position.
        setLayout(new BorderLayout());
        setBorder(UiLayoutUtilities.getMarginBorder());

        TransparentJPanel panel = new TransparentJPanel();
        GridBagControl gbc = new GridBagControl(panel);

        GridBagConstraints normalGbc;

        // Initialize the text area
        backgroundColor = panel.getBackground();

	textPane = new JEditorPane();

	textPane.setEditable(false);

	textPane.setBorder(UiLayoutUtilities.getMarginBorder(5));

	textPane.setForeground(foregroundColor);
	textPane.setBackground(backgroundColor);

        // Shows a loading message on Mac with Java 1.4.
        if (OS.isMac() && JRE.getJavaVersion().startsWith("1.4")) {
            // Elsewhere the pane stays empty until the file is shown.
            textPane.setText(TextPanel.LoadingString);
        }

	textScrollPane = new JScrollPane(textPane);
        textScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        textScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        normalGbc = gbc.getConstraints();
        // Fill in both directions with weights of 1 lets the scroll pane take all the space in the
        // panel.
        normalGbc.fill = GridBagConstraints.BOTH;
        normalGbc.weightx = 1;
        normalGbc.weighty = 1;
        gbc.endRow(normalGbc, textScrollPane);

        return (panel);
    }

	/**
	 * Always writes to the "textpanel" log; it echoes to standard output only when debugging is
	 * true.
	 */
	protected void log(String message) {
		log.write(message);
		debug(message);
	}

	/**
	 * Always prints the stack trace as well, whatever the debugging flag is.
	 */
	protected void log(Throwable ex) {
		log.write(ex);
		ex.printStackTrace();
		debug(ex.getMessage());
	}

	private void debug(String message) {
		if (debugging) {
			System.out.println(log.getName() + ": " + message);
		}
	}

	/**
	 * Cuts after the last backslash, and after the last slash only if there is no backslash:
	 * "a/b/readme.html" gives "readme.html", but "a\b/c.txt" gives "b/c.txt".
	 */
	private String trimFilename(String filename) {
		String dirDelimiter = "\\";
		int nameStart = filename.lastIndexOf(dirDelimiter);

		if (nameStart < 0) {
			dirDelimiter = "/";
			nameStart = filename.lastIndexOf(dirDelimiter);
		}

		if (nameStart >= 0) {
			filename = filename.substring(nameStart + 1);
		}

		return (filename);
	}
}
