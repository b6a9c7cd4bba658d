/*
 * Builds a Wizard inside a JFrame from five StepPanels, B and E disabled. Each panel appends
 * "prepare X" and "enter X" to a shared list when the wizard calls prepareToEnter and enter. The
 * test steps through the wizard from A and waits on the list for each entry instead of assuming
 * the call has finished. It then checks the exact order of events and the final panel index.
 */
package com.valbeza.ui;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.JFrame;

import org.junit.Test;

public class WizardTest {

    /** A panel that records when the wizard prepares and enters it. */
    static class StepPanel extends WizardPanel {
        private final String name;
        /**
         * Shared by every panel of the test, so a single list records the order across panels.
         */
        private final List events;

        StepPanel(String name, boolean enabled, List events) {
            this.name = name;
            this.events = events;
            setEnabled(enabled);
        }

        public String getName() {
            return name;
        }

        public void prepareToEnter() {
            events.add("prepare " + name);
        }

        public void enter() {
            events.add("enter " + name);
        }
    }

    static Wizard wizardOf(WizardPanel[] panels) {
        Wizard wizard = new Wizard();
        wizard.createPanel();
        new JFrame().getContentPane().add(wizard);
        for (int i = 0; i < panels.length; i++) {
            wizard.addPanel(panels[i]);
        }
        return wizard;
    }

    static void waitFor(List events, Object event) throws InterruptedException {
        // Waits at most 100 × 50 ms, about five seconds, and returns quietly on timeout; a missing
        // event then shows in the final assertEquals.
        for (int i = 0; i < 100 && !events.contains(event); i++) {
            Thread.sleep(50);
        }
    }

    /** Next skips disabled panels; after an error a panel jumps to the last enabled one. */
    @Test
    public void nextSkipsDisabledPanelsAndLastActiveIsTheLastEnabled() throws Exception {
        List events = new Vector();
        StepPanel a = new StepPanel("A", true, events);
        StepPanel c = new StepPanel("C", true, events);
        Wizard wizard = wizardOf(new WizardPanel[] {
            a, new StepPanel("B", false, events), c,
            new StepPanel("D", true, events), new StepPanel("E", false, events) });

        wizard.startWizard();
        waitFor(events, "enter A");
        a.showNextPanel();
        waitFor(events, "enter C");
        c.showLastActivePanel();
        waitFor(events, "enter D");

        assertEquals(Arrays.asList("prepare A", "enter A", "prepare C", "enter C", "prepare D", "enter D"), events);
        // Index 3 is D, the fourth panel; E after it is disabled, so D is the last enabled panel.
        assertEquals(3, wizard.getPanelIndex());
    }
}
