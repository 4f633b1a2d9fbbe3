// Stand-in for Chaquopy's PyObject: a module of the python3 process that Python runs, or the
// str() of a value that a call returned.
package com.chaquo.python;

public class PyObject {
    private final Python python;
    private final String module;
    private final String str;

    PyObject(Python python, String module, String str) {
        this.python = python;
        this.module = module;
        this.str = str;
    }

    public PyObject callAttr(String name, Object... args) {
        return new PyObject(python, null, python.call(module, name, args));
    }

    @Override
    public String toString() {
        return str;
    }
}
