package com.melritix.lanet.server.rest;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.ws.rs.NameBinding;

/**
 * Indicates that the responses of the resource class/method should be compressed.
 *
 */
@NameBinding
@Retention(value=RetentionPolicy.RUNTIME)
public @interface Compress { }
