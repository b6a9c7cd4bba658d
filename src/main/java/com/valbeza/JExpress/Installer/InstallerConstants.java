/*
 * Integer font constants named for title, notice and small text.
 */
package com.valbeza.JExpress.Installer;

public interface InstallerConstants {

    int TitleFont = 15;
    int NoticeFont = 12;
    int SmallFont = 10;
}
