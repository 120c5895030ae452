/*
 * Builds FreeMarker configurations that load templates from the classpath, renders a template with
 * a data model into a String, and formats year, month and day values as slash-separated text. A
 * Configuration made by createConfig is meant to be passed to mergeTemplate, which looks templates
 * up by name relative to the given class and directory.
 */
package com.melritix.lanet.commons.core.tech.reporting;

import freemarker.cache.StrongCacheStorage;
import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateExceptionHandler;

import java.io.CharArrayWriter;
import java.io.IOException;

/**
 * FreeMarker Utility methods.
 */
public class FreeMarkerUtils {
    /**
     * Create the freemarker Configuration instance.
     */
    public static Configuration createConfig(Class templateDirClass, String templateDir) {
        Configuration config = new Configuration();
        config.setClassForTemplateLoading(templateDirClass, templateDir);
        // A strong cache keeps every loaded template in memory, so repeated merges skip reloading.
        config.setCacheStorage(new StrongCacheStorage());
        // Rethrowing makes template errors surface as TemplateException from mergeTemplate rather
        // than being written into the output text.
        config.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
        config.setDefaultEncoding("UTF-8");
        config.setOutputEncoding("UTF-8");
        config.setObjectWrapper(new DefaultObjectWrapper());
        return config;
    }

    /**
     * Merge Data into a template, and return the document as a String
     */
    public static String mergeTemplate(Configuration config, Object data, String templateName) throws IOException, TemplateException {
        // Renders into memory; closing a CharArrayWriter does not discard what it already holds,
        // so the text is still read afterwards.
        CharArrayWriter out = new CharArrayWriter();
        Template template = config.getTemplate(templateName);
        template.process(data, out);
        out.close();
        return new String(out.toCharArray());
    }

    /**
     * Helper to create a "yyyy/M/d" date.
     */
    public static String createCalendarDate(int year, int month, int day) {
        // No zero padding is applied: month 3 and day 5 come out as "3" and "5".
        return year + "/" + month + "/" + day;
    }

    /**
     * Helper to create a "yyyy/M/d" date.
     */
    public static String createCalendarDate(String year, String month, String day) {
        // Values are joined as given with no checks; a null argument becomes the text "null".
        return year + "/" + month + "/" + day;
    }
}
