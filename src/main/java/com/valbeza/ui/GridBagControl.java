/*
 * Builds a GridBagLayout form one row at a time. The constructor installs the layout on the
 * container and keeps a clone of the starting constraints, and each add registers the component's
 * constraints with the layout before adding it to the container. Static factories clone a shared
 * default, which has 6-pixel internal padding unless replaced, and then adjust anchor, fill,
 * weights or span for labels, text, lists and check boxes. The endRow and endColumn methods clone
 * the given constraints and set the width or height to REMAINDER to close a row or column, while
 * atStartOfRow records whether the last call ended a row.
 */
package com.valbeza.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;

public class GridBagControl extends GridBagConstraints {
    /*
	Helps add components to a container with a GridBagLayout row by row,
	keeping a current set of constraints and providing ready-made constraints
	for common kinds of components.
	*/
    static GridBagConstraints defaultConstraints;
    Container container;
    GridBagLayout g;
    /**
     * Current constraints used by add(Component), addBlankCell and endRow(Component); the same
     * object is passed on each call.
     */
    GridBagConstraints gc;
    /**
     * True after construction, endRow or the no-argument endColumn, and false after any add, so
     * addVerticalSpace knows whether an open row must be closed first.
     */
    boolean atStartOfRow;

    public static void setDefaultConstraints(GridBagConstraints gc) {
        // The reference is stored without cloning, so later changes to the caller's object change
        // every default handed out afterwards; null makes the next getDefaultConstraints rebuild
        // the padded default.
        defaultConstraints = gc;
    } // setDefaultConstraints

    public static GridBagConstraints getDefaultConstraints() {
        if (defaultConstraints == null) {
            defaultConstraints = new GridBagConstraints();
            defaultConstraints.ipadx = 6;
            defaultConstraints.ipady = 6;
        }
        // A clone is returned so callers can modify their constraints without altering the shared
        // default.
        return (GridBagConstraints)defaultConstraints.clone();
    } // getDefaultConstraints

    public static GridBagConstraints getLabelConstraints() {
        GridBagConstraints labelConstraints = getDefaultConstraints();
        labelConstraints.anchor = GridBagConstraints.NORTHEAST;
        return labelConstraints;
    } // getLabelConstraints

    public static GridBagConstraints getLabelForTextConstraints() {
        GridBagConstraints labelForTextConstraints = getDefaultConstraints();
        labelForTextConstraints.anchor = GridBagConstraints.EAST;
        return labelForTextConstraints;
    } // getLabelForTextConstraints

    public static GridBagConstraints getTextConstraints() {
		final int DefaultTextColumns = 15;
        return getTextConstraints(DefaultTextColumns);
    } // getTextConstraints

    public static GridBagConstraints getTextConstraints(int columns) {
        GridBagConstraints textConstraints = getDefaultConstraints();
        // The column count becomes the span, so getTextConstraints() gives a field 15 cells wide
        // that fills horizontally with weightx 1.
        textConstraints.gridwidth = columns;
        return fillHorizontalConstraints(textConstraints);
    } // getTextConstraints()

    public static GridBagConstraints getButtonConstraints() {
        GridBagConstraints buttonConstraints = getDefaultConstraints();
        buttonConstraints.fill = GridBagConstraints.HORIZONTAL;
        return buttonConstraints;
    } // getButtonConstraints

    public static GridBagConstraints getComboBoxConstraints() {
        GridBagConstraints comboBoxConstraints = getDefaultConstraints();
        comboBoxConstraints.fill = GridBagConstraints.HORIZONTAL;
        return comboBoxConstraints;
    } // getComboBoxConstraints

    public static GridBagConstraints getListConstraints() {
		final int DefaultListRows = 5;
        return getListConstraints(DefaultListRows);
    } // getListConstraints()

    public static GridBagConstraints getListConstraints(int rows) {
        GridBagConstraints listConstraints = getDefaultConstraints();
        // The row count becomes the span, and BOTH fill with weights of 1 lets the list grow in
        // both directions; getListConstraints() spans 5 rows.
        listConstraints.gridheight = rows;
        listConstraints.fill = GridBagConstraints.BOTH;
        listConstraints.weightx = 1;
        listConstraints.weighty = 1;
        return listConstraints;
    } // getListConstraints(int)

    public static GridBagConstraints getTextAreaConstraints() {
        return getListConstraints();
    } // getTextAreaConstraints

    public static GridBagConstraints getTextAreaConstraints(int rows) {
        return getListConstraints(rows);
    } // getTextAreaConstraints

    public static GridBagConstraints getCheckBoxConstraints() {
        GridBagConstraints cc = getDefaultConstraints();
        cc.anchor = GridBagConstraints.WEST;
        return cc;
    } // getCheckBoxConstraints

    public static GridBagConstraints fillHorizontalConstraints(GridBagConstraints constraints) {
        // These helpers modify and return the same object, so they are meant for a fresh result
        // from a factory rather than a shared instance.
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1;
        return constraints;
    } // fillHorizontalConstraints

    public static GridBagConstraints fillVerticalConstraints(GridBagConstraints constraints) {
        constraints.fill = GridBagConstraints.VERTICAL;
        constraints.weighty = 1;
        return constraints;
    } // fillVerticalConstraints

    public static GridBagConstraints fillConstraints(GridBagConstraints constraints) {
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1;
        constraints.weighty = 1;
        return constraints;
    } // fillConstraints

    public static GridBagConstraints setRowConstraints(GridBagConstraints constraints, int rows) {
        constraints.gridheight = rows;
        return constraints;
    } // setRowConstraints

    public static GridBagConstraints setColumnConstraints(GridBagConstraints constraints, int columns) {
        constraints.gridwidth = columns;
        return constraints;
    } // setColumnConstraints

    static Component spacer() {
        return new JLabel(" ");
    } // spacer()

    public void setLayout(GridBagLayout newG) {
        g = newG;
        // The container is switched to the new layout at once.
        container.setLayout(g);
    } // setLayout()

    public GridBagLayout getLayout() {
        return g;
    } // getLayout()

    public void add(Component c) {
        add(gc, c);
    } // add()

    public void add(GridBagConstraints componentConstraints, Component c) {
        // Constraints are registered before the component joins the container, so the layout
        // already has them when it lays out the new child.
        g.setConstraints(c, componentConstraints);
        container.add(c);
    	atStartOfRow = false;
    } // add()

	public void addCentered(Component c) {
        // getConstraints supplies a clone, so forcing the anchor to CENTER does not change the
        // current constraints; the two-argument form does modify the object it is given.
        addCentered(getConstraints(), c);
	} // addCentered(Component)

	public void addCentered(GridBagConstraints componentConstraints, Component c) {
        componentConstraints.anchor = GridBagConstraints.CENTER;
        endRow(componentConstraints, c);
	} // addCentered(GridBagContraints, Component)

    public void addBlankCell() {
        add(gc, spacer());
    } // addBlankCell()

    public void addBlankRow() {
        // Unlike addBlankCell, the label ends the row, so the rest of the row stays blank and the
        // next add starts below it.
        endRow(new JLabel(" "));
    } // addBlankRow()

    public void addHorizontalSpace() {
        GridBagConstraints spaceGc = getDefaultConstraints();
        spaceGc.weightx = 1;
        add(spaceGc, spacer());
    } // addHorizontalSpace()

    public void addVerticalSpace() {
    	// Closing an open row first puts the spacer on a row of its own, where its weighty of 1
    	// takes up the extra vertical space.
    	if (!atStartOfRow) {
        	endRow();
		}
        GridBagConstraints spaceGc = getDefaultConstraints();
        spaceGc.weighty = 1;
        endRow(spaceGc, spacer());
    } // addVerticalSpace()

    public void endRow(GridBagConstraints gc, Component c) {
        // Cloning leaves the caller's constraints unchanged; REMAINDER makes this the last cell of
        // the row, so the next add begins a new row.
        GridBagConstraints endRowGc = (GridBagConstraints)gc.clone();
        endRowGc.gridwidth = GridBagConstraints.REMAINDER;
        add(endRowGc, c);
    	atStartOfRow = true;
    } // endRow()

    public void endRow(Component c) {
        endRow(this.gc, c);
    } // endRow()

    public void endRow() {
        // An empty label with default constraints closes the row without showing anything.
        endRow(getDefaultConstraints(), new JLabel());
    } // endRow()

    public void endColumn(GridBagConstraints gc, Component c) {
        // This form leaves atStartOfRow false, as set by add; only the no-argument endColumn sets
        // it true.
        GridBagConstraints endColumnGc = (GridBagConstraints)gc.clone();
        endColumnGc.gridheight = GridBagConstraints.REMAINDER;
        add(endColumnGc, c);
    } // endColumn()

    public void endColumn(Component c) {
        endColumn(this.gc, c);
    } // endColumn()

    public void endColumn() {
        endColumn(getDefaultConstraints(), new JLabel());
    	atStartOfRow = true;
    } // endColumn()

    public void setConstraints(GridBagConstraints gc) {
        this.gc = gc;
    } // setConstraints()

    public GridBagConstraints getConstraints() {
        return (GridBagConstraints)gc.clone();
    } // getConstraints()

	private final void this_() {
    	atStartOfRow = true;
	} // this_()

    public GridBagControl(Container container) {
        this(container, new GridBagLayout(), getDefaultConstraints());
    } // GridBagControl()

    public GridBagControl(Container container, GridBagLayout g) {
        this(container, g, getDefaultConstraints());
    } // GridBagControl()

    public GridBagControl(Container container, GridBagConstraints gc) {
        this(container, new GridBagLayout(), gc);
    } // GridBagControl()

    public GridBagControl(Container container, GridBagLayout g, GridBagConstraints gc) {
        super();
    	this_();

        this.container = container;
        this.g = g;
        // Every constructor ends here; the clone keeps later changes to the passed constraints
        // from affecting this control.
        this.gc = (GridBagConstraints)gc.clone();
        container.setLayout(g);
    } // GridBagControl()

} // class GridBagControl
