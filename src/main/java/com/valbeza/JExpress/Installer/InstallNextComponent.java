package com.valbeza.JExpress.Installer;

import com.valbeza.util.PropertyList;
import com.valbeza.util.StringConversions;

import java.util.Iterator;
import java.util.List;

/**
 * Runs after each install pass; it pops the next type from "nextInstallTypes" and restarts the
 * directory, files, menus and uninstall panels for it.
 */
public class InstallNextComponent extends StatusPanel implements InstallPropertyNames {

   private String progressMessage = Localize.strings().getString("InstallingFiles");

   /** Creates a new instance of InstallNextComponent */
   public InstallNextComponent(PropertyList props) {
      super(props);
      progressBarLabel.setText(progressMessage);
   }

   @Override
   public synchronized void enter() {
      updateProgressBarLabel(progressMessage);

      String types = getPropertyList().getProperty("nextInstallTypes", "");
      // An empty property ends the loop; types are consumed one at a time, so the loop always
      // ends.
      if (types.equals("")) {
         // no more components to install
         DirectoryPanel.logDirMessage("finished installing multiple install types");
         showNextPanel();
      }
      else {
         // Have another component to install: the types still to install
         // are stored in the "nextInstallTypes" property. Set up the next
         // one so it can be installed and go to it
         List typesList = StringConversions.toVector(types);

         Iterator file = typesList.iterator();
         String nextInstallType = (String) file.next();
         getPropertyList().setProperty("installType", nextInstallType);
         DirectoryPanel.logDirMessage("ready to install: " + nextInstallType);
         // remove deletes the first match by value, so a duplicate type name stays queued for
         // another pass.
         typesList.remove(nextInstallType);

         String remainingTypes;
         if (typesList.iterator().hasNext())
            remainingTypes = StringConversions.fromList(typesList);
         else
            remainingTypes = "";
         getPropertyList().setProperty("nextInstallTypes", remainingTypes);
         DirectoryPanel.logDirMessage("remaining install types: " + remainingTypes);

         // reset and re-run all panels that could potentially lead to
         // differences in the install
         resetPanel("InstallFilesPanel");
         resetPanel("MenusPanel");
         resetPanel("UninstallPanel");

         String nextPanel;
         // Goes back to whichever directory panel this install uses, so each type can get its own
         // target directory.
         if (getPropertyList().getBooleanProperty("promptForInstallDir", true)) {
            nextPanel = "DirectoryPanel";
            resetPanel(nextPanel);
         }
         else {
            nextPanel = "NoAskDirPanel";
            resetPanel(nextPanel);
         }

         DirectoryPanel.logDirMessage("reset panels");

         showPanel(nextPanel);
      }
   }

   @Override
   public String getName() {
      return "InstallNextComponentPanel";
   }

}
