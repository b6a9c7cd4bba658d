/*
 * Applies a value to a Swing component or a CardLayout, choosing the update by the component's
 * runtime type and then by the value's type; pairs that match no branch leave the component
 * unchanged. The Object constructor does the work. On the Event Dispatch Thread it calls updateNow
 * at once. From any other thread it stores the pair in the instance fields and queues itself with
 * SwingUtilities.invokeLater, so run applies the pair later on that thread. updateNow hands each
 * type to one private helper and afterwards paints most JComponents at once, except on Mac OS X.
 */
package com.valbeza.ui;

import com.valbeza.runtime.OS;

import java.awt.CardLayout;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.ComboBoxEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Update swing components from any thread. Updates requested outside
 * the AWT Event Dispatch Thread are passed to that thread.
 */
public class UpdateComponent implements Runnable {

    /**
     * When true, the helpers print trace lines to standard output and run prints stack traces;
     * nothing in this class changes it from false.
     */
    private static boolean debugging = false;

    /**
     * Set only when the update is queued from another thread, and read by run on the dispatch
     * thread.
     */
    private Object component;
    private Object value;

    /**
     * Returns the list's current selection only when it is a String that the new item list also
     * contains; otherwise, or if either call throws, returns null. Example: selection "b" with new
     * items [a, b] gives "b", while [a, c] gives null.
     */
    private static final String getSelectedItem(JList list, List value) {
        String selectedItem = null;
        try {
            Object item = list.getSelectedValue();
            if ( item != null && item instanceof String ) {
                if ( value.contains((String)item) ) {
                    selectedItem = (String)item;
                    if ( debugging )
                        System.out.println("selected item: " + selectedItem);
                }
            }
        } catch (Exception e) {
            // ignore errors; no item is kept selected
            if ( debugging )
                System.out.println("exception caught: " + e.getMessage());
        }
        return selectedItem;
    }

    /**
     * Update the component based on the type of the component and
     * of the value.
     */
    private static final void updateNow(Object component, Object value) {

        // Stays true unless the tabbed-pane update finds that the requested tab is already
        // selected.
        boolean needRepaint = true;

        // Only the first branch whose type matches runs; an unmatched JComponent gets no update
        // but still reaches the paint step below.
        if ( component instanceof JTextField ) {

            updateJTextField(component, value);

        } else if ( component instanceof JTextArea ) {

            updateJTextArea(component, value);

        } else if ( component instanceof JEditorPane ) {

            updateJEditorPane(component, value);

        } else if ( component instanceof JCheckBox ) {

            updateJCheckBox(component, value);

        } else if ( component instanceof JRadioButton ) {

            updateJRadioButton(component, value);

        } else if ( component instanceof JLabel ) {

            updateJLabel(component, value);

        } else if ( component instanceof JButton ) {

            updateJButton(component, value);

        } else if ( component instanceof JList ) {

            updateJList(component, value);

        } else if ( component instanceof JComboBox ) {

            updateJComboBox(component, value);

        } else if ( component instanceof JTabbedPane ) {

            needRepaint = updateJTabbedPane(component, value);

        } else if ( component instanceof JProgressBar ) {

            updateJProgressBar(component, value);

        } else if ( component instanceof JViewport ) {

            updateJViewport(component, value);

        } else if ( component instanceof CardLayout ) {

            needRepaint = updateCardLayout(component, value);

        } else if ( component instanceof JMultiLineLabel ) {

            updateJMultiLineLabel(component, value);

        } else if ( component instanceof ComboBoxEditor ) {

            updateComboBoxEditor(component, value);

        }

		// The paint is skipped for a JList, which revalidates and repaints itself in updateJList,
		// for targets that are not JComponents such as a CardLayout, and on Mac OS X.
		if ( needRepaint
		     && (component instanceof JComponent)
		     && (!(component instanceof JList)) ) {
			if ( !OS.isMacOsX() ) {
				UiLayoutUtilities.paintNow((JComponent)component);
			}
		}
    }

    /**
     * For a String value, replaces the text and puts the caret after its last character, e.g.
     * "abc" puts it at position 3; other value types are ignored.
     */
    private static final void updateJTextField(Object component, Object value) {
        if ( value instanceof String ) {
            int length = 0;
            String text = (String) value;
            if ( text != null )
                length = text.length();

            ((JTextField)component).setText(text);

            // Always place the cursor at the end of the new text.
            ((JTextField)component).setCaretPosition(length);
        }
    }

    /**
     * Accepts only String values; anything else leaves the area untouched.
     */
    private static final void updateJTextArea(Object component, Object value) {
        if ( value instanceof String ) {

            JTextArea textArea = (JTextArea)component;
            String text = (String)value;
            textArea.setText(text);

            // Always place the cursor at the top when
            // the text changes.
            textArea.setCaretPosition(0);
        }
    }

    private static final void updateJEditorPane(Object component, Object value) {
        if ( value instanceof String ) {

            JEditorPane editorPane = (JEditorPane)component;
            String text = (String)value;
            editorPane.setText(text);

            // Always place the cursor at the top when
            // the text changes.
            editorPane.setCaretPosition(0);
        }
    }

    /**
     * A Boolean sets the checked state and a String sets the label, so one component takes either
     * kind of value; other types do nothing.
     */
    private static final void updateJCheckBox(Object component, Object value) {
        if ( value instanceof Boolean ) {

            Boolean selected = (Boolean) value;
            ((JCheckBox)component).setSelected(selected.booleanValue());

        } else if ( value instanceof String ) {

            JCheckBox checkBox = (JCheckBox)component;
            String text = (String)value;
            checkBox.setText(text);

        }
    }

    /**
     * Same rule as the check box: a Boolean selects or clears it, and a String relabels it.
     */
    private static final void updateJRadioButton(Object component, Object value) {
        if ( value instanceof Boolean ) {

            Boolean selected = (Boolean) value;
            ((JRadioButton)component).setSelected(selected.booleanValue());

        } else if ( value instanceof String ) {

            JRadioButton radioButton = (JRadioButton)component;
            String text = (String)value;
            radioButton.setText(text);

        }
    }

    /**
     * Only an equal non-null current text is skipped; a null current text always goes through
     * setText.
     */
    private static final void updateJLabel(Object component, Object value) {
        if ( value instanceof String ) {
            JLabel label = (JLabel)component;
            String newText = (String)value;
            String oldText = label.getText();
            // skip text that hasn't changed
            if ( oldText == null || newText == null || !oldText.equals(newText) )
                label.setText(newText);
        }
    }

    private static final void updateJButton(Object component, Object value) {
        if ( value instanceof String ) {
            ((JButton)component).setText((String)value);
        }
    }

    /**
     * Accepts a Vector, an ArrayList or a String[]. The selection is captured before the data is
     * replaced, because setListData installs a new model and that clears the selection. Any other
     * value still runs the scroll, repaint and reselect steps below on the unchanged data.
     */
    private static final void updateJList(Object component, Object value) {
        JList list = (JList)component;

        // Remember the selected item, if it
        // is present in the new list of items.
        String selectedItem = null;
        if ( list != null
             && ( (value instanceof Vector) || (value instanceof ArrayList) ) ) {
            selectedItem = getSelectedItem(list, (List)value);
        }

        if ( value instanceof Vector ) {
            Vector vector = (Vector)value;
            list.setListData(vector);
            if ( debugging )
                System.out.println("set vector in jlist");
        } else if ( value instanceof ArrayList ) {
            ArrayList arrayList = (ArrayList)value;
            list.setListData(arrayList.toArray());
            if ( debugging )
                System.out.println("set array list in jlist");
        } else if ( value instanceof String[] ) {
            list.setListData((String[])value);
            if ( debugging )
                System.out.println("set string array in jlist");
        }
        // Scrolls back to the first row of the new data.
        list.ensureIndexIsVisible(0);

        // Explicitly lay out and repaint the list.
        Thread.yield();
        list.revalidate();
        Thread.yield();
        list.repaint();

        // Restores the remembered item and scrolls to it; without one, the first row is selected,
        // e.g. new items [a, c] after selection "b" leave "a" selected.
        if ( selectedItem != null ) {
            list.setSelectedValue(selectedItem, true);
        } else {
            list.setSelectedIndex(0);
        }

        Thread.yield();
    }

    /**
     * Builds a fresh DefaultComboBoxModel on each call, which starts with its first item selected,
     * so the previous selection is not carried over. ArrayList is checked before the general List
     * branch, though both copy to an array. Other value types keep the old model.
     */
    private static final void updateJComboBox(Object component, Object value) {
        JComboBox comboBox = (JComboBox)component;
        if ( value instanceof Vector ) {
            comboBox.setModel(new DefaultComboBoxModel((Vector)value));
        } else if ( value instanceof ArrayList ) {
            comboBox.setModel(new DefaultComboBoxModel(((ArrayList)value).toArray()));
        } else if ( value instanceof List ) {
            comboBox.setModel(new DefaultComboBoxModel(((List)value).toArray()));
        } else if ( value instanceof String[] ) {
            comboBox.setModel(new DefaultComboBoxModel((String[])value));
        }
    }

    /**
     * Requires the editor's component to be a JTextComponent, since the cast happens before the
     * value type is checked. A String value sets the item and places the caret after it, e.g.
     * "abc" gives position 3.
     */
    private static final void updateComboBoxEditor(Object component, Object value) {
        ComboBoxEditor comboBoxEditor = (ComboBoxEditor)component;
        JTextComponent editorComponent;
        editorComponent = (JTextComponent)comboBoxEditor.getEditorComponent();

        if ( value instanceof String ) {
            int length = 0;
            String text = (String)value;
            if ( text != null )
                length = text.length();

            comboBoxEditor.setItem(text);

            // Always place the cursor at the end of the new text.
            editorComponent.setCaretPosition(length);
        }
    }

    /**
     * Returns false only when an Integer value names the tab that is already selected, letting
     * updateNow skip its paint; a non-Integer value changes nothing but still returns true.
     */
    private static final boolean updateJTabbedPane(Object component, Object value) {
        boolean needRepaint = true;
        if ( value instanceof Integer ) {
            int tab = ((Integer)value).intValue();

            JTabbedPane tabbedPane = (JTabbedPane)component;
            if ( tabbedPane.getSelectedIndex() == tab ) {
                // The tab is already selected, so skip the repaint.
                needRepaint = false;
            } else {
                tabbedPane.setSelectedIndex(tab);
            }
        }

        return needRepaint;
    }

    /**
     * Integer values only; the progress bar's range model clamps the value between its minimum and
     * maximum.
     */
    private static final void updateJProgressBar(Object component, Object value) {
        if ( value instanceof Integer ) {
            int progress = ((Integer)value).intValue();
            if ( debugging )
                System.out.println("JProgressBar.setValue(" + progress + ')');
            ((JProgressBar)component).setValue(progress);
        }
    }

    /**
     * Moves the view so that the given Point sits at the viewport's top-left corner.
     */
    private static final void updateJViewport(Object component, Object value) {
        if ( value instanceof Point ) {
            ((JViewport)component).setViewPosition((Point)value);
        }
    }

    /**
     * Expects a two-element Vector or ArrayList holding the parent JPanel and then the card name,
     * e.g. [wizardPanel, "summary"] shows the card named "summary"; any other shape is ignored.
     * Always returns true, but a CardLayout is not a JComponent, so updateNow never paints it.
     */
    private static final boolean updateCardLayout(Object component, Object value) {
        boolean needRepaint = true;
        if ( value instanceof Vector || value instanceof ArrayList ) {
            List parts = (List)value;
            if ( parts.size() == 2 ) {
                Object panel = parts.get(0);
                Object name = parts.get(1);
                if ( panel instanceof JPanel && name instanceof String ) {
                    ((CardLayout)component).show((JPanel)panel, (String)name);
                }
            }
        }

        return needRepaint;
    }

    /**
     * Passes a Vector or ArrayList to the label's setText; other value types are ignored.
     */
    private static final void updateJMultiLineLabel(Object component, Object value) {
        if ( value instanceof Vector ) {
            ((JMultiLineLabel)component).setText((Vector)value);
        } else if ( value instanceof ArrayList ) {
            ((JMultiLineLabel)component).setText((ArrayList)value);
        }
    }

    /**
     * Runs on the dispatch thread after invokeLater; an exception from the update is dropped and
     * printed only when debugging is on.
     */
    public void run() {
        try {
            updateNow(component, value);
        } catch (Exception e) {
            if ( debugging )
                e.printStackTrace();
        }
    }

    /**
     * Boxes the int so it reaches the Integer branches, i.e. a tab index or a progress value.
     */
    public UpdateComponent(Object component, int valueInt) {
        this(component, new Integer(valueInt));
    }

    /**
     * Boxes to Boolean for the check-box and radio-button selected state.
     */
    public UpdateComponent(Object component, boolean valueBool) {
        this(component, Boolean.valueOf(valueBool));
    }

    /**
     * On the dispatch thread the update happens before the constructor returns, the fields stay
     * null, and any exception reaches the caller instead of being dropped by run.
     */
    public UpdateComponent(Object newComponent, Object newValue) {
       	if ( SwingUtilities.isEventDispatchThread() ) {
            updateNow(newComponent, newValue);
        } else {
            component = newComponent;
            value = newValue;

            // The fields must be assigned before this call, since the dispatch thread may run this
            // object at any moment afterwards.
            SwingUtilities.invokeLater(this);
        }
    }

}
