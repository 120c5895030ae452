package com.melritix.commons.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * Adapts a {@link DataSource} by wrapping it and allowing the name and content type to be overridden.
 */
public final class DataSourceAdapter implements DataSource {
    
    /**
     * The data source to wrap.
     */
    private final DataSource dataSource;
    
    /**
     * The name, or {@code null} to use the name of the wrapped data source.
     */
    private final String name;
    
    /**
     * The content type, or {@code null} to use the content type of the wrapped data source.
     */
    private final String contentType;

    /**
     * Create an adapter of a data source that uses the specified name but keeps the wrapped data source's content type.
     * @param dataSource The data source to wrap.
     * @param name The name, or {@code null} to use name from the wrapped data source.
     */
    public DataSourceAdapter(DataSource dataSource, String name) {
        this(dataSource, name, null);
    }
    
    /**
     * Create an adapter of a data source that uses the specified name and content type.
     * @param dataSource The data source to wrap.
     * @param name The name, or {@code null} to use name from the wrapped data source.
     * @param contentType The content type, or {@code null} to use the content type from the wrapped data source.
     */
    public DataSourceAdapter(DataSource dataSource, String name, String contentType) {
        if (dataSource == null) {
            throw new IllegalArgumentException("dataSource is null");
        }
        this.dataSource = dataSource;
        // A null name or content type means the wrapped value is used.
        this.name = name;
        this.contentType = contentType;
    }
    
    @Override
    public String getName() {
        // The wrapped source is asked on every call, so its current name is used rather than a
        // copy taken at construction.
        return (name != null) ? name : dataSource.getName();
    }
    
    @Override
    public String getContentType() {
        return (contentType != null) ? contentType : dataSource.getContentType();
    }
    
    @Override
    public InputStream getInputStream() throws IOException {
        // The streams always come from the wrapped source. Only the name and content type can be
        // overridden.
        return dataSource.getInputStream();
    }
    
    @Override
    public OutputStream getOutputStream() throws IOException {
        return dataSource.getOutputStream();
    }
}
