// Stand-in for Chaquopy's PyException: a Python exception, with the message "<TypeName>: <str(exc)>".
package com.chaquo.python;

public class PyException extends RuntimeException {
    public PyException(String message) {
        super(message);
    }
}
