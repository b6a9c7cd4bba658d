/*
 * A wizard panel that shows a centered trial-copy notice: a bold heading, a question and two
 * explanatory lines, separated by vertical spaces on a transparent GridBag panel. Its Next button
 * uses the localized InstallButton label and the default install-button icon.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.ui.Fonts;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.TransparentJPanel;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;

import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

public class JExpressCustomClass extends WizardPanel implements JExpressConstants, InstallerConstants, InstallPropertyNames {

    public JExpressCustomClass(PropertyList properties) {
        super(properties);

        setLayout(new BorderLayout());

        // The 20-pixel margin is added only when CustomInstaller reports an opaque background.
        if (CustomInstaller.isOpaque()) {
            setBorder(new EmptyBorder(20, 20, 20, 20));
        }

        // Panel showing the trial copy notice
        GridBagConstraints c = GridBagControl.getDefaultConstraints();
        // Each notice line below is added with c, whose CENTER anchor centers the line in its
        // cell.
        c.anchor = GridBagConstraints.CENTER;

        GridBagConstraints c0 = GridBagControl.getDefaultConstraints();
        c0.weightx = 1.0;
        c0.fill = GridBagConstraints.HORIZONTAL;

        GridBagConstraints c1 = GridBagControl.getDefaultConstraints();
        c1.fill = GridBagConstraints.HORIZONTAL;

        TransparentJPanel panel = new TransparentJPanel();
        GridBagControl gb = new GridBagControl(panel);

        gb.addVerticalSpace();

        JLabel label = new JLabel("Trial Copy");
        Fonts.setFont(label, Fonts.Bold);
        // endRow gives the heading a row of its own, above the spaced text lines.
        gb.endRow(label);

        gb.addVerticalSpace();

        JLabel intro = new JLabel("Did you create this installer?");
        intro.setFont(Fonts.Big);

        JLabel text = new JLabel("If not, this is an unlicensed copy of this installation software.");
        text.setFont(Fonts.Dialog);

        JLabel text2 = new JLabel("The installer is only licensed by Example Software for the developer's in-house evaluation, and this notice does not appear with a purchased license.");
        text2.setFont(Fonts.Dialog);

        gb.add(c, intro);
        gb.addVerticalSpace();
        gb.add(c, text);
        gb.addVerticalSpace();
        gb.add(c, text2);
        gb.addVerticalSpace();

        add(panel);

    }

    @Override
    public String getNextButtonLabel() {
        // Replaces the usual Next label with the localized InstallButton text.
        return Localize.strings().getString("InstallButton");
    }

    @Override
    public String getNextButtonIconName() {
        return getDefaultInstallButtonIconName();
    }
}
