package com.valbeza.JExpress.Uninstaller;

import java.util.Vector;

/**
 * One line of the uninstall instructions: the command name and its tab-separated arguments.
 */
class Command {
    // command name, e.g. "delfile"
    String name;

    // the command's arguments, as Strings
    Vector args;

    /**
     * args holds the tab-separated fields that followed the name, in order, and may be empty.
     */
    Command(String name, Vector args) {
        this.name = name;
        this.args = args;
    }
}
