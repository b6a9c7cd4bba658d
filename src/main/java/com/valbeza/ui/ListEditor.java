/*
 * Swing panel that shows a list of items with Add, Edit, View and Delete buttons, where subclasses
 * override hooks to edit items, view them or refuse their deletion. Each button click, or a
 * double-click on the list, sets a pending flag and starts a new thread running run(), which
 * handles the flags in the order add, edit, view, delete. Adding prompts for one value through
 * AddSwinger, and deleting removes the selected indices through DeleteSwinger; both then refresh
 * the JList and call postListUpdate. Modal work is framed by ModalProperty.Active changes, false
 * to true and then true to false, sent to listeners registered with addListener.
 */
package com.valbeza.ui;

import com.valbeza.io.Log;
import com.valbeza.util.StringConversions;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * List editor with overrideable item editing.
 */
public class ListEditor extends JPanel implements Runnable {

    /**
     * Sends ModalProperty.Active changes to the listeners added through addListener.
     */
    protected PropertyChangeSupport propertyChanger;

    /**
     * Backing items shown by list; setListData and the delete loop use this vector directly, while
     * setItems and getItems work on copies.
     */
    protected Vector items;
    protected JList list;
    /**
     * Decides whether the Edit button is visible; the base value is false.
     */
    private boolean editingItemsEnabled;
    private boolean viewingItemsEnabled;
    private JButton addButton, editButton, deleteButton, viewButton;

    private JLabel editorTitleLabel;
    private String editorTitle = "";
    private JLabel reminderLabel;
    private String reminder = "";

    /**
     * Set by the button handlers and cleared by run() just before it handles each request.
     */
    private boolean addPending, editPending, deletePending, viewPending;

    private static final Log log = new Log("listeditor.log");
    /**
     * Read once per constructor call, so changing it affects only editors built afterwards.
     */
    private static boolean showIconsOnButtons = true;

    public ListEditor() {
        ButtonsIcons bi = new ButtonsIcons();
        bi.setShowIcons(showIconsOnButtons);
        items = new Vector();
        // The list starts from an array snapshot of the empty vector; later contents arrive
        // through setListData or UiLayoutUtilities.update.
        list = new JList(items.toArray());
        editingItemsEnabled = false;
        viewingItemsEnabled = false;
        addPending = editPending = deletePending = viewPending = false;

        addButton = bi.getIconTextButton("Add", "add-valbeza.png");
        editButton = bi.getIconTextButton("Edit", "edit-valbeza.png");
        deleteButton = bi.getIconTextButton("Delete", "del-valbeza.png");
        viewButton = bi.getIconTextButton("View", "browse-valbeza.png");

        GridBagControl control = new GridBagControl(this);
        editorTitleLabel = new JLabel(editorTitle);
        control.addCentered(editorTitleLabel);
        JScrollPane scroller1 = new JScrollPane();
        scroller1.setMinimumSize(new Dimension(187, 100));
        scroller1.getViewport().add(list);
        scroller1.setPreferredSize(new Dimension(375, 200));
        control.endRow(scroller1);
        GridBagConstraints cons = control.getConstraints();
        cons.gridheight = 1;
        cons.fill = GridBagConstraints.HORIZONTAL;
        JPanel buttonPanel = new JPanel();
        GridBagControl buttonControl = new GridBagControl(buttonPanel);
        addButton.setToolTipText("Add item");
        buttonControl.add(cons, addButton);
        editButton.setToolTipText("Edit selected item");
        buttonControl.add(cons, editButton);
        viewButton.setToolTipText("View details about all items");
        buttonControl.add(cons, viewButton);
        deleteButton.setToolTipText("Delete selected item");
        buttonControl.endRow(cons, deleteButton);
        // isEditingItemsEnabled is public and non-final, so a subclass override decides here
        // whether the Edit button starts visible; the base version returns the false just
        // assigned.
        editingItemsEnabled = isEditingItemsEnabled();
        if (!editingItemsEnabled) {
            editButton.setVisible(false);
        }
        // The View button follows the same rule through isViewingItemsEnabled.
        viewingItemsEnabled = isViewingItemsEnabled();
        if (!viewingItemsEnabled) {
            viewButton.setVisible(false);
        }
        control.addCentered(buttonPanel);
        reminderLabel = new JLabel(reminder);
        control.addCentered(reminderLabel);
        control.addBlankRow();

        // One listener serves all four buttons and dispatches on the event source.
        Action action = new Action();
        addButton.addActionListener(action);
        editButton.addActionListener(action);
        deleteButton.addActionListener(action);
        viewButton.addActionListener(action);

        // A double-click on the list starts an edit, like the Edit button.
        listMouseListener lml = new listMouseListener();
        list.addMouseListener(lml);

        propertyChanger = new PropertyChangeSupport(this);
    }

    public static void setShowIconsOnButtons(boolean value) {
        ListEditor.showIconsOnButtons = value;
    }

    public static boolean getShowIconsOnButtons() {
        return ListEditor.showIconsOnButtons;
    }

    /**
     * Sets the items of this list.
     */
    synchronized public void setItems(Vector items) {
        // Stores a shallow copy, so later adds or removes on the caller's vector do not reach the
        // list, while the elements themselves are shared; a null argument throws
        // NullPointerException.
        this.items = (Vector) items.clone();
        UiLayoutUtilities.update(list, this.items);
    }

    /**
     * Get a clone of the ListEditor's items.
     */
    synchronized public Vector getItems() {
        Vector items;
        // A null items field yields a new empty vector instead of null.
        if (this.items != null) {
            items = (Vector) this.items.clone();
        } else {
            items = new Vector();
        }
        return items;
    }

    public JList getList() {
        return list;
    }

    public JButton getAddButton() {
        return addButton;
    }

    public JButton getEditButton() {
        return editButton;
    }

    public JButton getDeleteButton() {
        return deleteButton;
    }

    public JButton getViewButton() {
        return viewButton;
    }

    synchronized public boolean isEditingItemsEnabled() {
        return editingItemsEnabled;
    }

    /**
     * Only a real change updates the flag and the Edit button's visibility; this setter is
     * package-private, unlike the view setter.
     */
    synchronized void setEditingItemsEnabled(boolean enable) {
        if (editingItemsEnabled != enable) {
            editingItemsEnabled = enable;
            editButton.setVisible(isEditingItemsEnabled());
        }
    }

    synchronized public boolean isViewingItemsEnabled() {
        return viewingItemsEnabled;
    }

    synchronized public void setViewingItemsEnabled(boolean enable) {
        if (viewingItemsEnabled != enable) {
            viewingItemsEnabled = enable;
            viewButton.setVisible(isViewingItemsEnabled());
        }
    }

    @Override
    public String toString() {
        // Serializes a copy of the items with StringConversions.fromVector; fromString parses its
        // input with StringConversions.toVector.
        return StringConversions.fromVector(getItems());
    }

    /**
     * Method to set the panel's items from a string representation.
     *
     * @param items String with couched vector elements.
     */
    public void fromString(String items) {
        // Replaces items with the parsed vector itself, without copying, and refreshes the list.
        this.items = StringConversions.toVector(items);
        UiLayoutUtilities.update(list, this.items);
    }

    public void setEditorTitle(String editorTitle) {
        this.editorTitle = editorTitle;
        UiLayoutUtilities.update(editorTitleLabel, this.editorTitle);
    }

    public void setReminder(String reminder) {
        this.reminder = reminder;
        UiLayoutUtilities.update(reminderLabel, this.reminder);
    }

    public void addListener(PropertyChangeListener listener) {
        propertyChanger.addPropertyChangeListener(listener);
    }

    /**
     * Runs the AddSwinger, which prompts for one value and appends it through addNewItems.
     */
    synchronized protected void addItems() {
        (new AddSwinger()).execute();
    }

    /**
     * Override to edit the item at the given index.
     */
    synchronized protected void editItem(int index) {
    }

    synchronized protected void viewItems(int[] indices) {
    }

    /**
     * Checked by DeleteSwinger for each selected item before removing it; returning false keeps
     * that item while the other selected items are still removed.
     */
    synchronized protected boolean isItemDeletable(Object item) {
        return true;
    }

    /**
     * The indices come from getSelectedIndices, which JList returns in increasing order;
     * DeleteSwinger relies on that when it removes from the end.
     */
    synchronized protected void deleteItems(int[] indices) {
        (new DeleteSwinger(indices)).execute();
    }

    /**
     * Add items to the list and update the display.
     */
    protected void addNewItems(List items) {
        // A null list is ignored; otherwise the items are appended in order, the JList is reset
        // from the whole items vector and postListUpdate runs, even when the list passed in was
        // empty.
        if (items != null) {
            int count = items.size();
            Object item;
            for (int i = 0; i < count; ++i) {
                item = items.get(i);
                this.items.add(item);
            }
            list.setListData(this.items);
            log.write("finished adding items");
            postListUpdate();
        }
    }

    /**
     * Shared by the Edit button and a double-click on the list.
     */
    void edit() {
        editPending = true;
        (new Thread(this)).start();
    }

    void addButtonClicked(ActionEvent event) {
        addPending = true;
        (new Thread(this)).start();
    }

    void editButtonClicked(ActionEvent event) {
        edit();
    }

    void viewButtonClicked(ActionEvent event) {
        viewPending = true;
        log.write("view pending");
        (new Thread(this)).start();
    }

    void deleteButtonClicked(ActionEvent event) {
        deletePending = true;
        (new Thread(this)).start();
    }

    /**
     * Handle command requests.
     */
    @Override
    public void run() {
        int[] indices;
        int index;
        // Each flag is cleared before its request is handled, and the checks run in a fixed order,
        // so a thread handles every flag that is set by the time it reaches that check.
        if (addPending) {
            log.write("adding");
            addPending = false;
            addItems();
        }
        if (editPending) {
            log.write("editing");
            editPending = false;
            // getSelectedIndex returns -1 when nothing is selected, which shows the notice instead
            // of calling editItem.
            index = list.getSelectedIndex();
            if (index >= 0) {
                editItem(index);
            } else {
                // The notice is framed by Active going true and then false, matching the begin and
                // end of a modal operation.
                propertyChanger.firePropertyChange(
                        new PropertyChangeEvent(this, ModalProperty.Active, false, true));
                new UserNotices().note("You must select an item before you edit it");
                propertyChanger.firePropertyChange(
                        new PropertyChangeEvent(this, ModalProperty.Active, true, false));
            }
        }
        if (viewPending) {
            log.write("viewing");
            viewPending = false;
            // View passes every selected index to viewItems.
            indices = list.getSelectedIndices();
            if (indices != null) {
                viewItems(indices);
            } else {
                propertyChanger.firePropertyChange(
                        new PropertyChangeEvent(this, ModalProperty.Active, false, true));
                new UserNotices().note("You must select an item before you view it");
                propertyChanger.firePropertyChange(
                        new PropertyChangeEvent(this, ModalProperty.Active, true, false));
            }
        }
        if (deletePending) {
            log.write("deleting");
            deletePending = false;
            indices = list.getSelectedIndices();
            // Delete needs at least one selected index; an empty array shows the notice instead.
            if (indices != null && indices.length > 0) {
                deleteItems(indices);
            } else {
                // inform user
                propertyChanger.firePropertyChange(
                        new PropertyChangeEvent(this, ModalProperty.Active, false, true));
                new UserNotices().note("You must select an item before you delete it");
                propertyChanger.firePropertyChange(
                        new PropertyChangeEvent(this, ModalProperty.Active, true, false));
            }
        }
    }

    public void showDialog() {
        showDialog(null);
    }

    /**
     * Each call builds a new modal dialog on a new JFrame and adds this panel to it; Swing moves a
     * component that is added to a second container, so the panel lives in the latest dialog.
     */
    public void showDialog(String title) {
        // Modal, so setVisible blocks until the dialog closes. The dialog is packed, so its size
        // comes from the preferred size of its content.
        JDialog dialog = new JDialog(new JFrame(), true);
        if (title != null) {
            dialog.setTitle(title);
        }
        GridBagControl control = new GridBagControl(dialog.getContentPane());
        control.addVerticalSpace();
        control.add(this);
        control.addVerticalSpace();
        control.endRow();
        dialog.pack();
        dialog.setVisible(true);
    }

    /**
     * This method can be overriden to process(handle) any external tasks needed after the list-view is updated.
     */
    protected void postListUpdate() {
        // Called after addNewItems and after DeleteSwinger has removed at least one item.
        log.write("after list update");
    }

    //-----------------------------------------------------------------------------------------------
    private class AddSwinger extends Swinger {

        /**
         * Filled by workInBackground and read by swingAfter; null until the prompt has run.
         */
        private List newItems = null;

        /**
         * The Active events fired by this class carry the AddSwinger, not the panel, as their
         * source.
         */
        @Override
        public void swingBefore() {
            // signal that a modal operation has started
            propertyChanger.firePropertyChange(
                    new PropertyChangeEvent(this, ModalProperty.Active, false, true));
        }

        @Override
        public void workInBackground() {
            // A cancelled dialog returns null, and then no item is added.
            String item = JOptionPane.showInputDialog("Please input a value");
            // Always a vector, so after a cancel addNewItems gets an empty list and still
            // refreshes the JList and calls postListUpdate.
            newItems = new Vector();
            if (item != null) {
                newItems.add(item);
            }
        }

        @Override
        public void swingAfter() {
            addNewItems(newItems);
            // signal that the modal operation has finished
            propertyChanger.firePropertyChange(
                    new PropertyChangeEvent(this, ModalProperty.Active, true, false));
        }
    }

    //-----------------------------------------------------------------------------------------------
    private class DeleteSwinger extends Swinger {

        /**
         * Becomes true once any item is removed, so swingAfter refreshes only when something
         * changed.
         */
        boolean deleted = false;
        int[] ints = null;

        public DeleteSwinger(int[] ints) {
            this.ints = ints;
        }

        @Override
        public void workInBackground() {
            // remove from the end so earlier indices stay valid
            for (int i = ints.length - 1; i >= 0; --i) {
                // Example: items [a, b, c, d] with indices {1, 3} remove d at 3 and then b at 1,
                // giving [a, c]; going upward, removing b first would shift d to 2 and leave index
                // 3 out of range.
                int index = ints[i];
                if (isItemDeletable(items.get(index))) {
                    items.remove(index);
                    deleted = true;
                }
            }
        }

        @Override
        public void swingAfter() {
            if (deleted) {
                // After a deletion the selection moves to the first item and scrolls to it; a list
                // that is now empty gets no selection.
                list.setListData(items);
                if (items.size() > 0) {
                    list.setSelectedIndex(0);
                    list.ensureIndexIsVisible(0);
                }
                log.write("finished deleting items");
                postListUpdate();
            }
        }
    }

    //-----------------------------------------------------------------------------------------------
    private class listMouseListener extends MouseAdapter {

        @Override
        public void mouseClicked(MouseEvent event) {
            int clickCount = event.getClickCount();
            // Only a click count of exactly 2 edits, so a triple-click, reported as count 3, does
            // not start a second edit.
            if (clickCount == 2) {
                edit();
            }
        }
    }

    //-----------------------------------------------------------------------------------------------
    private class Action implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent event) {
            Object source = event.getSource();
            // Compares the source by identity with the four button fields.
            if (source == addButton) {
                addButtonClicked(event);
            } else if (source == editButton) {
                editButtonClicked(event);
            } else if (source == viewButton) {
                viewButtonClicked(event);
            } else if (source == deleteButton) {
                deleteButtonClicked(event);
            }
        }
    }
}
