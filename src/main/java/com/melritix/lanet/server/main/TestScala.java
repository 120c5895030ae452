/*
 * Holds a public static name and a main that does nothing.
 */
package com.melritix.lanet.server.main;

public final class TestScala {
    public static String name = "TestScala";

    private TestScala() {}

    public static void main(String... args) {}
}
