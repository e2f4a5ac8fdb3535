/*
 * Holds a status format string and its arguments; the varargs array is stored whole in args.
 */
package com.melletra.keywe;

public class ShowStatusParams {
	Object arg;
    String  format;
    Object args;

    ShowStatusParams(Object arg, String format, Object... args) {
        this.arg = arg;
        this.format = format;
        this.args = args;
    }
}
