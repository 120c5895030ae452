/*
 * Declares an empty model class with no fields, constructors or methods.
 */
package com.melritix.lanet.reporting.model;

public class ResourceStub {
}
