package com.valbeza.JExpress.Installer;

import com.valbeza.util.PropertyList;
import com.valbeza.util.StringConversions;

import java.util.Iterator;
import java.util.List;

/**
 * Simpler loop than InstallNextComponent: it only re-runs the files panel for each queued type and
 * keeps the same directory.
 */
public class InstallNextTypePanel extends StatusPanel implements InstallPropertyNames {

   private String progressMessage = Localize.strings().getString("InstallingFiles");

   /** Creates a new instance of InstallNextTypePanel */
   public InstallNextTypePanel(PropertyList props) {
      super(props);
      progressBarLabel.setText(progressMessage);
   }

   @Override
   public synchronized void enter() {

      updateProgressBarLabel(progressMessage);

      // Have we done all types yet?
      String subcomps = getPropertyList().getProperty("nextInstallTypes");

      // A null property is treated as empty, ending the loop.
      if (subcomps == null || subcomps.equals("")) {
         showNextPanel();
      }
      else {
         // Have another type to install: the types still to install
         // are stored in the "nextInstallTypes" property. Set up the next
         // one so it can be installed and go to it
         List subcompList = StringConversions.toVector(subcomps);
         if (subcompList == null)
            showNextPanel();
         else {
            Iterator file = subcompList.iterator();
            if (file.hasNext()) {
               String nextInstallType = (String) file.next();
               getPropertyList().setProperty("installType", nextInstallType);
               // Consumes one entry per visit, so the queue shrinks until the empty check above
               // ends the loop.
               subcompList.remove(nextInstallType);
            }

            String remaining;
            if (subcompList.iterator().hasNext())
               remaining = StringConversions.fromList(subcompList);
            else
               remaining = "";
            getPropertyList().setProperty("nextInstallTypes", remaining);

            // re-run the files panel for the next type
            resetPanel("InstallFilesPanel");
            showPanel("InstallFilesPanel");
         }
      }
   }

   @Override
   public String getName() {
      return "InstallNextTypePanel";
   }

}
