/*
 * An empty Serializable class with no fields or methods; instances are told apart only by
 * identity.
 */
package com.melritix.commons.lang;

import java.io.Serializable;

public class SerializableObject implements Serializable {

}
