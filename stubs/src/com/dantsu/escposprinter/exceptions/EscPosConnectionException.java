// Stand-in for the ESC/POS thermal-printer library com.dantsu.escposprinter, which no registry
// serves: the printer could not be reached or written to.
package com.dantsu.escposprinter.exceptions;

public class EscPosConnectionException extends Exception {
    public EscPosConnectionException(String message) {
        super(message);
    }
}
