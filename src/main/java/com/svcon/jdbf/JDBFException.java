/*
 * Checked exception that can hold a cause in its own detail field. When a cause is set, the
 * stack-trace printers print this exception's one-line description followed by the cause's full
 * trace instead of this exception's own trace.
 */
package com.svcon.jdbf;

import java.io.PrintStream;
import java.io.PrintWriter;

public class JDBFException extends Exception {
    private Throwable detail;

    public JDBFException(String msg) {
        this(msg, null);
    }

    public JDBFException(Throwable reason) {
        // Uses the cause's message as this exception's message; a null reason throws
        // NullPointerException here.
        this(reason.getMessage(), reason);
    }

    public JDBFException(String msg, Throwable detail) {
        super(msg);
        this.detail = detail;
    }

    @Override
    public String getMessage() {
        return detail == null ? super.getMessage() : super.getMessage();
    }

    @Override
    public void printStackTrace(PrintStream ps) {
        if (detail == null) {
            super.printStackTrace(ps);
        } else {
            ps.println(this);
            detail.printStackTrace(ps);
        }
    }

    @Override
    public void printStackTrace() {
        // Delegates to the PrintStream overload, so the detail handling applies here as well.
        printStackTrace(System.err);
    }

    @Override
    public void printStackTrace(PrintWriter pw) {
        if (detail == null) {
            super.printStackTrace(pw);
        } else {
            pw.println(this);
            detail.printStackTrace(pw);
        }
    }
}
