/*
 * Shows one check box per file group type taken from fileGroupsTypes and turns the ticked boxes
 * into install-type properties. On interactive runs isOk rebuilds three properties: the first
 * ticked box becomes installType, every ticked box goes into selectedInstallTypes, and the boxes
 * after the first go into nextInstallTypes for later panels to install one by one. A silent
 * install skips the UI: with no file groups it switches to a simple installer, otherwise it uses
 * the first box when installType is blank, then advances.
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
import com.valbeza.util.StringConversions;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

public class InstallMultipleTypesPanel extends WizardPanel implements JExpressConstants, InstallPropertyNames, InstallerConstants {

   /**
    * Check boxes in file-group order, filled by createTypesList; only the first starts ticked.
    */
   private List choices;
   /**
    * Text of every ticked box, rebuilt on each interactive isOk and mirrored in
    * selectedInstallTypes.
    */
   private List selectedTypes;
   /**
    * Ticked boxes after the first, mirrored in nextInstallTypes.
    */
   private List nextTypes;

   /** Creates a new instance of InstallMultipleTypesPanel */
   public InstallMultipleTypesPanel(PropertyList props) {
      super(props);
      addPanel();
   }

   @Override
   public synchronized void enter() {
      if (getPropertyList().getBooleanProperty("silentInstall", false)) {
         // strip any html markup from the install type
         String installType = getPropertyList().getProperty("installType", "").replace("<html>", "").replace("</html>", "");

         CustomInstaller.log("installType " + installType);

         // choices is always created in the constructor, so an empty list means no file groups.
         if (choices == null || choices.isEmpty()) {
            // no choices set, so make simple installer type:
            getPropertyList().setBooleanProperty("multipleFileGroups", false);
            getPropertyList().setBooleanProperty("multipleComponents", false);
            CustomInstaller.log("no choices defined; changing to a simple installer type");
         } else {
            // no install type given, so use the first choice
            if (installType == null || installType.length() <= 0) {
               // There is at least one file group here; setPrimaryInstallType only takes the first
               // box if it is still ticked, which it is by default.
               JCheckBox item = (JCheckBox) choices.iterator().next(); // just grab first one
               setPrimaryInstallType(item);
            }
         }
         // Silent runs advance at once; interactive runs wait for the user and are checked in
         // isOk.
         showNextPanel();
      }
   }

   @Override
   public boolean isOk() {
      // User chose install type, save type and run file group stuff
      int itemCount = 0;

      // Silent installs keep the installType set earlier or in enter; only interactive runs read
      // the boxes.
      if (!getPropertyList().getBooleanProperty("silentInstall", false)) {
         // Lists and properties are cleared first, so pressing Next again after changing boxes
         // leaves no stale types.
         nextTypes.clear();
         getPropertyList().setProperty("nextInstallTypes", "");

         selectedTypes.clear();
         getPropertyList().setProperty("selectedInstallTypes", "");

         for (JCheckBox item : (List<JCheckBox>) choices) {
            if (item.isSelected()) {
               // Example: boxes A, B and C with A and C ticked give installType A,
               // selectedInstallTypes built from A and C, and nextInstallTypes from C alone.
               if (itemCount == 0) {
                  setPrimaryInstallType(item);
                  addSelectedInstallType(item);
               } else {
                  addNextInstallType(item);
                  addSelectedInstallType(item);
               }
               itemCount++;
            }
         }
      }

      boolean multipleFileGroups = getPropertyList().getBooleanProperty("multipleFileGroups", false);
      boolean multipleComponents = getPropertyList().getBooleanProperty("multipleComponents", false);
      boolean hasItem = false;

      // strip any html markup from the install type
      String installType = getPropertyList().getProperty("installType", "").replace("<html>", "").replace("</html>", "");

      // Example: a blank installType with multipleFileGroups true fails the check; blank with both
      // flags false passes.
      if ((installType != null) && (installType.length() > 0))
         hasItem = true;
      // an install type is only required with multiple file groups or components
      else if ((installType == null || installType.length() <= 0) && (multipleFileGroups || multipleComponents))
         hasItem = false;
      else
         hasItem = true;

      return hasItem;
   }

   @Override
   public String getName() {
      return "InstallMultipleTypesPanel";
   }

   private void addPanel() {

      // The lists must exist before createTypesList runs, since it adds to choices.
      choices = new Vector();
      selectedTypes = new Vector();
      nextTypes = new Vector();

      setLayout(new BorderLayout());
      if (CustomInstaller.isOpaque())
         setBorder(new EmptyBorder(20, 20, 20, 20));

      TransparentJPanel centerArea = new TransparentJPanel();
      GridBagControl ppc = new GridBagControl(centerArea);

      JLabel pleaseSelectInstallDirLabel = new JLabel(Localize.strings().getString("SelectInstallType"));
      Fonts.setFont(pleaseSelectInstallDirLabel, Fonts.Big);
      ppc.addCentered(pleaseSelectInstallDirLabel);
      ppc.endRow();
      GridBagConstraints contentsConstraints = ppc.getConstraints();
      contentsConstraints.fill = GridBagConstraints.BOTH;
      contentsConstraints.weightx = 1.0;
      contentsConstraints.weighty = 1.0;
      JScrollPane contentsPane = new JScrollPane();
      contentsPane.getViewport().add(createTypesList());
      // Fixes the viewport's preferred size; longer type lists scroll.
      Dimension contentsSize = new Dimension(300, 100);
      contentsPane.getViewport().setPreferredSize(contentsSize);

      ppc.endRow(contentsConstraints, contentsPane);
      add(centerArea);
   }

   private TransparentJPanel createTypesList() {

      GridBagConstraints labelConstraints = GridBagControl.getDefaultConstraints();
      labelConstraints.anchor = GridBagConstraints.WEST;

      GridBagConstraints contentsConstraints = GridBagControl.getDefaultConstraints();
      contentsConstraints.weightx = 1.0;
      contentsConstraints.weighty = 1.0;
      contentsConstraints.fill = GridBagConstraints.BOTH;

      TransparentJPanel panel = new TransparentJPanel();
      if (CustomInstaller.isOpaque())
         panel.setBorder(new EmptyBorder(20, 20, 20, 20));

      GridBagControl ppc = new GridBagControl(panel);
      Item itemListener = new Item();
      boolean checked = true;

      // one check box per file group type; only the first starts checked
      FileGroupsListEditor editor = new FileGroupsListEditor(new ListEditor());
      // FileGroupsListEditor parses this property into FileGroup items; if it yields none, choices
      // stays empty and a silent enter falls back to a simple installer.
      String strings = getPropertyList().getProperty("fileGroupsTypes", "");
      editor.fromString(strings);
      Vector fileGroups = editor.getItems();
      Iterator items = fileGroups.iterator();
      while (items.hasNext()) {
         FileGroup group = (FileGroup) items.next();
         JCheckBox item = new JCheckBox(group.getName(), checked);
         item.addItemListener(itemListener);
         JLabel desc = new JLabel(group.getDescription());
         ppc.add(labelConstraints, item);
         ppc.addBlankCell();
         // Each row holds the check box, a blank cell, and then the description label, which takes
         // the spare space.
         ppc.endRow(contentsConstraints, desc);
         choices.add(item);
         checked = false;
      }

      return panel;
   }

   /**
    * Only a ticked box sets installType; an unticked one leaves the property as it was.
    */
   private void setPrimaryInstallType(Object anObject) {
      // This gets reset during the install process
      JCheckBox item = (JCheckBox) anObject;
      if (item.isSelected())
         getPropertyList().setProperty("installType", item.getText());
   }

   private void addNextInstallType(Object anObject) {
      JCheckBox item = (JCheckBox) anObject;
      if (item.isSelected()) {
         nextTypes.add(item.getText());
         // The whole list is serialized again after each addition, so the property always matches
         // nextTypes.
         String types = StringConversions.fromList(nextTypes);
         getPropertyList().setProperty("nextInstallTypes", types);
      }
   }

   private void addSelectedInstallType(Object anObject) {
      JCheckBox item = (JCheckBox) anObject;
      if (item.isSelected()) {
         selectedTypes.add(item.getText());
         String types = StringConversions.fromList(selectedTypes);
         getPropertyList().setProperty("selectedInstallTypes", types);
         CustomInstaller.log("installType selected " + item.getText());
      }
   }

   /**
    * Registered on every check box; state changes need no immediate handling.
    */
   private class Item implements ItemListener {

      @Override
      public void itemStateChanged(ItemEvent e) {
         // selections are read when the panel is checked
      }
   }
}
