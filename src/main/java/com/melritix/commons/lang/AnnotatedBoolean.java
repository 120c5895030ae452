/*
 * Pairs a boolean result with an arbitrary annotation object and offers factory methods for it.
 * The factories without an annotation return the two shared constants instead of building new
 * objects.
 */
package com.melritix.commons.lang;

/**
 * Boolean class that accepts an annotation.
 */
public final class AnnotatedBoolean<A> {

    // Cached instances of AnnotatedBoolean with no annotations
    public static final AnnotatedBoolean TRUE = new AnnotatedBoolean(true, null);
    public static final AnnotatedBoolean FALSE = new AnnotatedBoolean(false, null);

    /**
     * Returns the shared raw constant through an unchecked generic conversion, so its annotation
     * is always null whatever A is.
     */
    public static <A> AnnotatedBoolean<A> getTrue() {
        return TRUE;
    }

    public static <A> AnnotatedBoolean<A> getTrue(A annotation) {
        return new AnnotatedBoolean<A>(true, annotation);
    }

    public static <A> AnnotatedBoolean<A> getFalse() {
        return FALSE;
    }

    public static <A> AnnotatedBoolean<A> getFalse(A annotation) {
        return new AnnotatedBoolean<A>(false, annotation);
    }

    /**
     * Both fields are final, so an instance never changes after construction.
     */
    private final boolean value;
    private final A annotation;

    public AnnotatedBoolean(boolean value, A annotation) {
        this.value = value;
        this.annotation = annotation;
    }

    public boolean getValue() {
        return value;
    }

    public A getAnnotation() {
        return annotation;
    }

}
