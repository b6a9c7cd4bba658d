/*
 * Wizard panel that shows the license text, loaded by TextPanel from the file named by
 * installLicenseFilename, above an "agree" checkbox. getPanel builds the checkbox disabled.
 * showText enables it once the text is shown. Its item listener then passes the checkbox state to
 * setNextButtonEnabled, which along with isNextButtonEnabled ANDs any request with the checkbox
 * state. isOk accepts when the box is checked or when silentInstall is true. Every check reads
 * agreeCheckBox, so getPanel must run before any of them.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.io.Log;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.TransparentJPanel;
import com.valbeza.util.PropertyList;

import java.awt.GridBagConstraints;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;

public class LicensePanel extends TextPanel
{
    private static final Log log = new Log("licensepanel");

    private JCheckBox agreeCheckBox;

    public LicensePanel(PropertyList propertyList) {
        super(propertyList,
              propertyList.getProperty("installLicenseFilename"));
    }

    @Override
    public boolean isOk() {
        boolean ok = agreed();

        // A silent install has no user to tick the box, so it passes regardless of the checkbox.
        if (getPropertyList().getBooleanProperty("silentInstall", false)) {
            ok = true;
            log.write("silent install");
        } else {
            log.write("ok: " + ok);
        }

        return ok;
    }

    @Override
    public boolean isNextButtonEnabled() {
        boolean enabled = super.isNextButtonEnabled() && agreed();
        log.write("isNextButtonEnabled: " + enabled);
        return enabled;
    }

    @Override
    public void setNextButtonEnabled(boolean nextButtonEnabled) {
        // ANDing here means that no caller, the superclass included, can enable Next while the box
        // is unchecked.
        nextButtonEnabled = nextButtonEnabled && agreed();
        super.setNextButtonEnabled(nextButtonEnabled);
    }

    @Override
    public String getName() {
        return "LicensePanel";
    }

    @Override
    protected TransparentJPanel getPanel() {
        TransparentJPanel licensePanel = new TransparentJPanel();
        GridBagControl grid = new GridBagControl(licensePanel);

        GridBagConstraints panelC = grid.getConstraints();
        panelC.fill = GridBagConstraints.BOTH;
        panelC.weightx = 1f;
        panelC.weighty = 1f;
        // The text area from TextPanel fills the first row and takes all extra space in both
        // directions, so the checkbox stays in a compact row below it.
        grid.endRow(panelC, super.getPanel());

        String label = Localize.strings().getString("AgreeButton");

        agreeCheckBox = new JCheckBox(label, false);
        int gap = agreeCheckBox.getIconTextGap();
        // Doubles the space between box and label, for example from 4 pixels to 8.
        gap *= 2;
        agreeCheckBox.setIconTextGap(gap);
        // The checkbox stays disabled until showText runs, so the user cannot agree before the
        // license text is displayed.
        agreeCheckBox.setEnabled(false);
        ItemStateListener isl = new ItemStateListener();
        agreeCheckBox.addItemListener(isl);
        grid.endRow(agreeCheckBox);

        log.write("agree: " + agreed());

        return licensePanel;
    }

    @Override
    protected void showText() {
        super.showText();
        agreeCheckBox.setEnabled(true);

        // Focus moves to the checkbox only when it is still unchecked, so that returning to an
        // already accepted license does not take the focus.
        if (!agreeCheckBox.isSelected()) {

            agreeCheckBox.requestFocusInWindow();
        }
    }

    @Override
    protected void quitAfterFailure() {

        log("got error; showing last active panel");
        // On a failure the wizard returns to the last active panel rather than ending the install.
        showLastActivePanel();
    }

    private boolean agreed() {
        return agreeCheckBox.isSelected();
    }

    private class ItemStateListener implements ItemListener
    {
        @Override
        public void itemStateChanged(ItemEvent ie) {
            Object source = ie.getSource();
            // Only events from the agree checkbox change the Next button.
            if (source == agreeCheckBox) {

                setNextButtonEnabled(agreed());
            }
        }
    }
}
