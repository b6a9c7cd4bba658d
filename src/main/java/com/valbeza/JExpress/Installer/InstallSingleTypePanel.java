/*
 * Shows a wizard step where the user picks one install type from the file groups listed in the
 * "fileGroupsTypes" property, with one radio button per group. Every selection change writes the
 * chosen button's text into the "installType" property through setInstallType. enter() bypasses
 * the screen during a silent install, first defaulting to the initially selected choice when no
 * type is set. isOk() then accepts the step when a type is stored or the install does not use
 * multiple file groups.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.FileGroup;
import com.valbeza.ui.FileGroupsListEditor;
import com.valbeza.ui.Fonts;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.ListEditor;
import com.valbeza.ui.TransparentJPanel;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

public class InstallSingleTypePanel extends WizardPanel implements JExpressConstants, InstallPropertyNames, InstallerConstants {

    /**
     * Radio buttons in display order, filled by createTypesList during construction; the first
     * entry is the one selected by default.
     */
    private Vector choices;

    public InstallSingleTypePanel(PropertyList propertyList) {
        super(propertyList);
        addPanel();
    }

    @Override
    public synchronized void enter() {
        // if this is a silent install, skip this screen
        if(getPropertyList().getBooleanProperty("silentInstall", false)) {
            // The html wrapper is removed here only for logging and the emptiness check; the
            // stored value keeps its tags.
            String installType = getPropertyList().getProperty("installType", "").replace("<html>", "").replace("</html>", "");
            CustomInstaller.log("installType " + installType);

            if(choices == null) {
                // apparently there's only one installation type
                getPropertyList().setBooleanProperty("multipleFileGroups", false);

            } else if(installType == null || installType.length() <= 0) {
                // no install type set, so select the first choice type
                Iterator it = choices.iterator();
                // With no file groups there is no button, so nothing is stored and the step
                // proceeds without a type.
                if(it.hasNext()) {
                    Object jrb = it.next();
                    // The first button was created selected, so its text, e.g.
                    // "<html>Full</html>", becomes the install type.
                    setInstallType(jrb);
                }
            }

            showNextPanel();
        }
    }

    @Override
    public boolean isOk() {

        // make sure the user selects an install type by selecting one of the radio buttons
        if(!getPropertyList().getBooleanProperty("silentInstall", false)) {
            // Re-reads the selected button in case no item event has stored it yet; at most one
            // button is selected because all share one ButtonGroup.
            Iterator it = choices.iterator();
            if(it != null) {
                while(it.hasNext()) {
                    JRadioButton jrb = (JRadioButton) it.next();
                    if(jrb.isSelected()) {
                        setInstallType(jrb);
                    }
                }
            }
        }

        boolean multipleFileGroups = getPropertyList().getBooleanProperty("multipleFileGroups", false);
        String s = getPropertyList().getProperty("installType", "");
        // A blank type is acceptable only when multiple file groups are off.
        return ((s != null && s.length() > 0) || !multipleFileGroups);
    }

    public String getName() {
        return "InstallTypesPanel";
    }

    private void addPanel() {
        choices = new Vector();
        setLayout(new BorderLayout());
        if(CustomInstaller.isOpaque()) {
            setBorder(new EmptyBorder(20, 20, 20, 20));
        }

        TransparentJPanel westPanel = new TransparentJPanel();
        GridBagControl gbc;
        gbc = new GridBagControl(westPanel);
        JLabel tmp = new JLabel(Localize.strings().getString("SelectInstallType"));
        Fonts.setFont(tmp, Fonts.Big);
        gbc.addCentered(tmp);
        gbc.endRow();

        // These constraints let the scroll pane below take all spare space under the heading.
        GridBagConstraints c = gbc.getConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0d;
        c.weighty = 1.0d;

        JScrollPane jsp = new JScrollPane();
        jsp.getViewport().add(createTypesList());
        // A 300 by 100 viewport keeps long type lists scrollable instead of growing the panel.
        Dimension viewSize = new Dimension(300, 100);
        jsp.getViewport().setPreferredSize(viewSize);
        gbc.endRow(c, jsp);

        this.add(westPanel);
    }

    private TransparentJPanel createTypesList() {
        GridBagConstraints rbC = GridBagControl.getDefaultConstraints();
        rbC.anchor = GridBagConstraints.WEST;

        GridBagConstraints descC = GridBagControl.getDefaultConstraints();
        descC.weightx = 1.0;
        descC.weighty = 1.0;
        descC.fill = GridBagConstraints.BOTH;

        TransparentJPanel panel = new TransparentJPanel();

        if(CustomInstaller.isOpaque()) {
            panel.setBorder(new EmptyBorder(20, 20, 20, 20));
        }

        GridBagControl gbc = new GridBagControl(panel);

        ButtonGroup group = new ButtonGroup();
        // One listener instance is shared by every button, since it acts only on the event source.
        Item item = new  Item();
        FileGroupsListEditor typesHelper = new FileGroupsListEditor(new ListEditor());
        typesHelper.fromString(getPropertyList().getProperty("fileGroupsTypes", ""));

        boolean first = true;
        for(FileGroup type: (Vector<FileGroup>) typesHelper.getItems()) {
            // Wrapping the name in html lets Swing render markup in it; this wrapped text is what
            // setInstallType stores.
            JRadioButton jrb = new JRadioButton("<html>" + type.getName() + "</html>", first);
            group.add(jrb);
            jrb.addItemListener(item);
            JLabel desc = new JLabel(type.getDescription());
            gbc.add(rbC, jrb);
            // Each row is button, empty spacer, then the description, which takes the remaining
            // width.
            gbc.addBlankCell();
            gbc.endRow(descC, desc);
            choices.add(jrb);
            first = false;
        }

        return panel;
    }

    private void setInstallType(Object source) {
        JRadioButton jrb = (JRadioButton) source;
        // Item events fire for deselection too; this check keeps the button being deselected from
        // overwriting the new choice.
        if(jrb.isSelected()) {
            getPropertyList().setProperty("installType", jrb.getText());
            CustomInstaller.log("installType selected " + jrb.getText());
        }
    }

    private class Item implements ItemListener {

        public void itemStateChanged(ItemEvent event) {
            Object source = event.getSource();
            setInstallType(source);
        }

    }
}
