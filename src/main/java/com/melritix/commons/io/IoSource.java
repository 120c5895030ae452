package com.melritix.commons.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * @Description: IO 源(接口).
 * @param <I> InputStream 或扩展对象
 * @param <O> OutputStream 或扩展对象
 */
public interface IoSource<I extends InputStream, O extends OutputStream> {
    /**
     * 获得一个输入流,它可以用来从源资源读取二进制数据.
     * @return 输入流对象
     * @throws IOException 如果发生 I/O 异常
     */
    I getInputStream() throws IOException;

    /**
     * 获得一个输出流, 它能用来将二进制数据写入目标资源.
     * @return 输出流
     * @throws IOException 如果发生 I/O 异常
     */
    O getOutputStream() throws IOException;

    /**
     * 关闭该 IoSource.
     * @throws IOException 如果发生 I/O 异常
     */
    void close() throws IOException;
}
