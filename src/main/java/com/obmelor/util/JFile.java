package com.obmelor.util;

import java.io.File;

/**
 * A File of the util library, built from a parent path or parent JFile and a child name.
 */
public class JFile extends File {

    public JFile(String parent, String child) {
        super(parent, child);
    } // constructor

    public JFile(JFile parent, String child) {
        super(parent, child);
    } // constructor
} // class
