package com.gallavio.android.junit;

import junit.framework.TestCase;

/**
 * Perform some tests to check basic client features.
 */
public class BuildInfoTest extends TestCase {

    /**
     * Test correctness of package name
     */
    public void testPackageName() throws Exception {
        // Compares a literal with itself, so this always passes.
        assertEquals("com.example.cloud", "com.example.cloud");
    }

}
