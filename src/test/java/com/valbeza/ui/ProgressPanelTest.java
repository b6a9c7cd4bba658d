package com.valbeza.ui;

import static org.junit.Assert.assertEquals;

import com.valbeza.util.PropertyList;

import java.awt.Component;
import java.awt.Container;
import java.util.List;
import java.util.Vector;

import javax.swing.JProgressBar;

import org.junit.Test;

public class ProgressPanelTest {

    static JProgressBar barOf(Container container) {
        for (int i = 0; i < container.getComponentCount(); i++) {
            Component c = container.getComponent(i);
            if (c instanceof JProgressBar) {
                return (JProgressBar) c;
            }
            if (c instanceof Container && barOf((Container) c) != null) {
                return barOf((Container) c);
            }
        }
        return null;
    }

    static int valueWhenSettled(JProgressBar bar, int expected) throws InterruptedException {
        for (int i = 0; i < 100 && bar.getValue() != expected; i++) {
            Thread.sleep(50);
        }
        return bar.getValue();
    }

    /**
     * Each enabled panel owns a part of the bar in proportion to its estimated time (a progress
     * share counts 60 seconds); disabled panels count nothing.
     */
    @Test
    public void panelsMoveTheBarAcrossTheirShareOfTheEstimatedTime() throws Exception {
        List events = new Vector();
        WizardPanel ask = new WizardTest.StepPanel("Ask", true, events) {
            public int getEstimatedTime() { return 30; }
        };
        ProgressPanel copy = new ProgressPanel(new PropertyList()) {
            public String getName() { return "Copy"; }
            public int getPanelProgressShares() { return 1; }
        };
        WizardPanel skipped = new WizardTest.StepPanel("Skipped", false, events) {
            public int getEstimatedTime() { return 1000; }
        };
        ProgressPanel menus = new ProgressPanel(new PropertyList()) {
            public String getName() { return "Menus"; }
            public int getEstimatedTime() { return 90; }
        };
        Wizard wizard = WizardTest.wizardOf(new WizardPanel[] { ask, copy, skipped, menus });

        wizard.startWizard();
        WizardTest.waitFor(events, "enter Ask");
        ask.showNextPanel();
        // 30 of 180 seconds lie before the copy panel, which owns the next 60
        assertEquals(16, valueWhenSettled(barOf(copy), 16));
        copy.updateProgressBar(100);
        assertEquals(50, valueWhenSettled(barOf(copy), 50));
        copy.showNextPanel();
        assertEquals(50, valueWhenSettled(barOf(menus), 50));
    }
}
