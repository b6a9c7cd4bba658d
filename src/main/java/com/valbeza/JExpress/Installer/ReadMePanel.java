/*
 * Shows the text file named by installReadmeFilename through TextPanel, under the wizard name
 * ReadMePanel.
 */
package com.valbeza.JExpress.Installer;

import com.valbeza.util.PropertyList;

public class ReadMePanel extends TextPanel
{
    public ReadMePanel(PropertyList propertyList) {
        super(propertyList,
              propertyList.getProperty("installReadmeFilename"));
    }

    @Override
    public String getName() {
        return "ReadMePanel";
    }
}
