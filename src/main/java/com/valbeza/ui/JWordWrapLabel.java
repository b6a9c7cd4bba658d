package com.valbeza.ui;

import com.valbeza.io.Log;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * Read-only, word-wrapped text shown inside a scroll pane with both scroll bars disabled. The
 * pane's preferred height is rows times line height, so the row count has to be right or text gets
 * cut off.
 */
public final class JWordWrapLabel extends JScrollPane {

	// ------------------------------------------------------------------
	// Public members

	public static final String MessageArea = "MessageArea";

	/** default maximum width: half the maximum window size */
	public static final int MaxWidth = getMaxWidth();

	// ------------------------------------------------------------------
	// Private members

	/** At a minimum, make enough rows for the text and one blank row */
	private static final int MinRows = 2;

	// ------------------------------------------------------------------
	// Logging

	private static final Log log = new Log("wraplabel");

	// ------------------------------------------------------------------
	// Fields

	private String text;

	private int rows;
	private int sideMargins;
	private int fontCharWidth;
	private int fontLineHeight;

	private Font font;
	private Color foreground;
	private Color background;

	private Border areaBorder; // JTextArea border
	private Border scrollBorder; // JScrollPane border

	private JTextArea textArea;

	// ------------------------------------------------------------------
	// Public methods

	/** return the text contained within the label */
	public final String getText() { return text; }

	/** set the text to be contained within the label */
	public final void setText(String newText) {
		// The text has to be stored and the rows recalculated before the area is updated, because
		// the update works from the new size.
		setAndWrapText(newText);
		// only update once the text area exists
		if(textArea != null) UiLayoutUtilities.update(textArea, newText);
	}

	/** return the name of the text area or null */
	public final String getName() {
		String name = null;
		if(textArea != null) name = textArea.getName();
		return name;
	}

	/** set the name of the text area */
	public final void setName(String newName) {
		if(textArea != null) textArea.setName(newName);
	}

	/** return the number of rows to display the text in */
	public final int getRows() { return rows; }

	/** set the number of rows to display the text in */
	public final void setRows(int newRows) {
		rows = newRows;
		log.write("set rows: " + rows);
		wrapText();
	}

	/** return the font to be used to display the text within the label */
	public final Font getFont() { return font; }

	/** set the font to be used to display the text within the label */
	public final void setFont(Font newFont) {
		font = newFont;
		// we don't create a textArea unless we have to
		if(textArea != null) textArea.setFont(font);
		setFontDimensions();
		wrapText();
	}

	/** return the foreground color used to display the text within the label */
	public final Color getForeground() { return foreground; }

	/** set the foreground color used to display the text within the label */
	public final void setForeground(Color newForeground) {
		foreground = newForeground;
		// we don't create a textArea unless we have to
		if(textArea != null) textArea.setForeground(foreground);
	}

	/** return the background color used to display the text within the label */
	public final Color getBackground() { return background; }

	/** set the background color used to display the text within the label */
	public final void setBackground(Color newBackground) {
		background = newBackground;
		// we don't create a textArea unless we have to
		if(textArea != null) textArea.setBackground(background);
		// Passes the stored value rather than the argument, so the scroll pane gets exactly what
		// the getter returns.
		super.setBackground(getBackground());
	}

	/** return the border used around the text within the label */
	public final Border getAreaBorder() { return areaBorder; }

	/** set the border used around the text within the label */
	public final void setAreaBorder(Border newBorder, int insetMargin) {
		areaBorder = newBorder;
		// A zero inset leaves any earlier margin in place, so the margin can't be cleared this
		// way.
		if(insetMargin != 0) sideMargins = 2 * insetMargin;
		// we don't create a textArea unless we have to
		if(textArea != null && areaBorder != null) textArea.setBorder(areaBorder);
	}

	/** return the border used around the label that goes outside the scroll pane */
	public final Border getScrollBorder() { return scrollBorder; }

	/** set the border used around the label that goes outside the scroll pane */
	public final void setScrollBorder(Border newBorder) {
		scrollBorder = newBorder;
	}

	/** setup the JScrollPane */
	private final void setupScrollPane() {
		// border around the panel (JTextArea may have its own border)
		if(scrollBorder == null) setBorder(new EmptyBorder(0, 0, 0, 0));
		else                     setBorder(scrollBorder);

		getViewport().setBackground(getBackground());
		// Runs on every rewrap, so the same text area is handed to the viewport again each time.
		getViewport().add(getTextArea());
	}

	/** get the scrollable text area */
	private final JTextArea getTextArea() {
		if(textArea == null) textArea = getNewTextArea();

		// Goes through the overridden getPreferredSize, so the area's width and height follow the
		// current text and row count.
		textArea.setPreferredSize(getPreferredSize());
		textArea.setEditable(false);
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		textArea.setBackground(getBackground());
		textArea.setFont(font);
		textArea.setText(text);
		// Replaces whatever name setName set earlier, since every rewrap calls this.
		textArea.setName(MessageArea);

		if(foreground != null) textArea.setForeground(foreground);
		if(areaBorder != null) textArea.setBorder(areaBorder);

		return textArea;
	}

	/** get the ideal size for this control */
	public final Dimension getPreferredSize() {
		int width;

		// Set the width equal to the width of the text, but no wider than the max.
		if(text != null) {
			// Measures the whole text as a single line, so any line breaks count toward the width
			// as well.
			int textWidth = getFontMetrics().stringWidth(text);

			// note that the text may be bigger than the max
			if(textWidth < MaxWidth) {
				width = textWidth;
				log.write("width set to text width: " + width);
			}
			else {
				width = MaxWidth;
				log.write("width set to max width: " + width);
			}
		}

		// Or...
		else {
			width = MaxWidth;
			log.write("no text, so width set from graphics env: " + width);
		}

		// Uses the font line height cached by setFontDimensions, which must run before the first
		// layout. Until then the value is -1 from initFields.
		int height = getRows() * fontLineHeight;

		log.write("preferred size: " + width + " width; " + height + " height");
		log.write("                " + fontCharWidth + " fontCharWidth: " + fontLineHeight + " fontLineHeight");
		return new Dimension(width, height);
	}

	// ------------------------------------------------------------------
	// Private methods

	/** set the text */
	private final void setAndWrapText(String newText) {
		text = newText;
		log.write("text: " + text);
		wrapText();
	}

	/** put the text on word wrapped multiple rows */
	private final void wrapText() {
		calcSize();
		setupScrollPane();
	}

	/** calculate the size based on the number of rows */
	private final void calcSize() {
		if(text == null || text.length() <= 0) {
			// Null or empty text always gets MinRows, whatever setRows set before.
			rows = MinRows;
			log.write("no text, so set rows to min: " + rows);
			return;
		}

		FontMetrics fontMetrics = getFontMetrics();
		int textWidth = fontMetrics.stringWidth(text);
		log.write("textWidth: " + textWidth);

		int rowWidth = getPreferredSize().width;
		log.write("rowWidth: " + rowWidth);

		// Starts at 1 and adds one per row of width, which leaves one spare row. For example, a
		// width of 250 in rows of 100 gives 1 + 3 = 4. A row width of 0 would never end the loop;
		// this happens when a non-empty text measures 0 wide.
		rows = 1;
		while(textWidth > 0) {
			textWidth -= rowWidth;
			rows++;
		}
		log.write("rows for text: " + rows);

		// Each line break adds one more row, because the width estimate above ignores breaks.
		int blankRows = getBlankRows();
		if(blankRows > 0) {
			rows += blankRows;
			log.write("rows with blank rows: " + rows);
		}
	}

	/** count the line breaks in the text */
	private final int getBlankRows() {
		int blankRows = 0;
		if(text == null) return blankRows;

		String s = text;

		// find the first line break
		int index = s.indexOf("\n");

		// while there are more line breaks...
		while(index > -1) {

			// Counts every "\n", so two breaks in a row add two rows.
			blankRows += 1;

			// iteratively chop off the rows
			s = s.substring(index + 1);
			index = s.indexOf("\n");
		}

		log.write("blank rows: " + blankRows);

		return blankRows;
	}

	/** return a JTextArea with the current properties */
	private final JTextArea getNewTextArea() {
		JTextArea area = new JTextArea();
		area.setFont(font);
		return area;
	}

	/** return the font metrics from the text area */
	private final FontMetrics getFontMetrics() {
		JTextArea fontMetricComponent;

		// Grab the font metrics from the existing textArea if possible,
		// otherwise from a temporary text area.
		if(textArea != null) fontMetricComponent = textArea;
		else                 fontMetricComponent = getNewTextArea();

		return fontMetricComponent.getFontMetrics(font);
	}

	/** returns 1/2 of the maximum screen size */
	private static final int getMaxWidth() {
		GraphicsEnvironment graphicsEnv = GraphicsEnvironment.getLocalGraphicsEnvironment();
		Rectangle bounds = graphicsEnv.getMaximumWindowBounds();
		return bounds.width / 2;
	}

	/** set font dimensions */
	private final void setFontDimensions() {
		FontMetrics fontMetrics = getFontMetrics();
		fontCharWidth = fontMetrics.getMaxAdvance();
		// Max ascent plus max descent, with no leading, gives the tallest possible line.
		fontLineHeight = fontMetrics.getMaxAscent() + fontMetrics.getMaxDescent();
	}

	// ------------------------------------------------------------------
	// Nitty gritty

	/** Variables used by more than one method need to be initialized before used */
	private final void initFields() {
		text = null;
		rows = MinRows;
		sideMargins = 0;
		fontCharWidth = -1;
		fontLineHeight = -1;
		font = null;
		foreground = null;
		background = null;
		areaBorder = null;
		scrollBorder = null;
		textArea = null;
	}

	// ------------------------------------------------------------------
	// Constructors

	public JWordWrapLabel() { this(Fonts.Dialog); }

	public JWordWrapLabel(String newText)         { this(); setAndWrapText(newText); }
	public JWordWrapLabel(String newText, Font f) { this(f); setAndWrapText(newText); }

	public JWordWrapLabel(Font f) {
		// Scroll bars are never shown. Any overflow is handled by sizing the rows, not by
		// scrolling.
		super(JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		initFields();
		// Assigned directly, not through setFont, because no text area exists yet and there is no
		// text to wrap.
		font = f;

		// we need a dummy panel to retrieve a color for the background
		JPanel panel = new JPanel();
		// setBackground calls wrapText, so the scroll pane and text area are built here, before
		// the font dimensions are known.
		setBackground(panel.getBackground());

		// Must come after font is set. getPreferredSize and the row height read these values.
		setFontDimensions();
	}
}
