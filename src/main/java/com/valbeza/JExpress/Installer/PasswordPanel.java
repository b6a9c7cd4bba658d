/*
 * Wizard panel holding one bold prompt and one password field. isOk hashes the typed text with
 * SecurityUtilities.toDigestString and compares it with the installPasswordDigest property. It
 * rejects the entry when the digests differ or when no digest is configured, so a panel without a
 * stored digest accepts nothing. A rejection shows the localized IncorrectPassword note and writes
 * to the error log.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.ErrorLog;
import com.valbeza.security.SecurityUtilities;
import com.valbeza.ui.Fonts;
import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.TransparentJPanel;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;

import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.border.EmptyBorder;

/**
 * Verifies that the user knows the correct password before allowing
 * them to install the application.
 */
public class PasswordPanel extends WizardPanel
                           implements JExpressConstants, InstallPropertyNames,
                                      InstallerConstants
{
    /**
     * Created by addPanel during construction; isOk reads it.
     */
    private JPasswordField password;

    public PasswordPanel(PropertyList propertyList) {
        super(propertyList);
        addPanel();
    }

    @Override
    public boolean isOk() {
        boolean ok = true;
        String password1 = getPropertyList().getProperty("installPasswordDigest");
        String password2 = password.getText();
        // The stored property holds a digest, so the typed text is hashed before the two are
        // compared.
        password2 = SecurityUtilities.toDigestString(password2);
        if (password1 == null ||
                password1.length() == 0) { // require a password in order to install
            ok = false;
        } else if (password1.length() > 0 && !password1.equals(password2)) {
            ok = false;
        }
        if (!ok) {
            note(Localize.strings().getString("IncorrectPassword"));
            ErrorLog.getLog().write("Incorrect password");
        }
        return ok;
    }

    @Override
    public String getName() {
        return "PasswordPanel";
    }

    private void addPanel() {
        EmptyBorder panelB;
        GridBagConstraints panelC;

        // Leaves a 20 pixel margin on every side of the panel.
        panelB = new EmptyBorder(20, 20, 20,20);
        setLayout (new BorderLayout());
        setBorder (panelB);

        panelC = GridBagControl.getDefaultConstraints();
        panelC.anchor = GridBagConstraints.CENTER;

        panelC = GridBagControl.getDefaultConstraints();
        // The field stretches across the full width of its row, while the label keeps its natural
        // size.
        panelC.weightx = 1;
        panelC.fill = GridBagConstraints.HORIZONTAL;

        TransparentJPanel pp = new TransparentJPanel();

        GridBagControl grid = new GridBagControl(pp);

        grid.addVerticalSpace();

        JLabel label = new JLabel(Localize.strings().getString("InstallPassword"));
        Fonts.setFont(label, Fonts.Bold);
        grid.endRow(label);

        grid.addVerticalSpace();

        password = new JPasswordField();
        password.setToolTipText(Localize.strings().getString("PasswordToolTip"));
        password.setEditable(true);
        grid.endRow(panelC, password );

        grid.addVerticalSpace();

        add(pp);
    }
}
