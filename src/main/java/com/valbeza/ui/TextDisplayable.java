package com.valbeza.ui;

/**
 * Shows progress text and a percentage.
 */
public interface TextDisplayable {

    public void displayText(String text);

    /**
     * Nothing here limits percent to 0 to 100.
     */
    public void displayProgress(int percent);
}
