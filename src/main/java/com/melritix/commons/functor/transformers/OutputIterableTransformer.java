package com.melritix.commons.functor.transformers;

import org.apache.commons.collections15.Transformer;

/**
 * Transformer that provides iteration over all possible outputs.
 * 
 * @param <I> The type of the input to the transformer.
 * @param <O> The type of the output from the transformer.
 */
public interface OutputIterableTransformer<I, O> extends Transformer<I, O>, Iterable<O> {
}
