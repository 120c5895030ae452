package com.melritix.lanet.commons.configpersistence;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// not public
interface ConfigObjectMapper<T> {
    // converts the data from the stream to the T object
    T readStream(final InputStream inputStream) throws IOException;

    // write the T object to the stream
    void writeStream(final T object, final OutputStream outputStream) throws IOException;
}
