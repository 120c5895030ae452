/*
 * Tags a report run with where the request came from, a ReportSource, and what it ran for, a
 * Context. Context wraps a free string, so callers can name contexts outside KnownContext; a
 * KnownContext becomes a Context holding its lower-cased name. Predefined instances cover the
 * usual source and context pairs. Instances compare by source and context string, so one built
 * with the public constructor from REST_API and new Context("report") equals REST_API_HOC_REPORT.
 */
package com.melritix.lanet.commons.core.report;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class ReportExecutionClassification implements Serializable {

    /**
     * Each constant goes through the private constructor, which converts its KnownContext with
     * toContext.
     */
    public static final ReportExecutionClassification JAVA_AD_HOC_REPORT = new ReportExecutionClassification(ReportSource.JAVA_CLIENT,
            KnownContext.REPORT);
    public static final ReportExecutionClassification JAVA_SCHEDULED_REPORT = new ReportExecutionClassification(ReportSource.JAVA_SERVER,
            KnownContext.SCHEDULED_REPORT);
    public static final ReportExecutionClassification REST_API_HOC_REPORT = new ReportExecutionClassification(ReportSource.REST_API,
            KnownContext.REPORT);
    public static final ReportExecutionClassification REST_API_SCHEDULED_REPORT = new ReportExecutionClassification(ReportSource.REST_API,
            KnownContext.SCHEDULED_REPORT);
    public static final ReportExecutionClassification REST_API_TOPOLOGY = new ReportExecutionClassification(ReportSource.REST_API,
            KnownContext.TOPOLOGY);
    public static final ReportExecutionClassification REST_API_SITE_TO_SITE_CHORD = new ReportExecutionClassification(ReportSource.REST_API,
            KnownContext.SITE_TO_SITE_CHORD);
    public static final ReportExecutionClassification REST_API_SANKEY = new ReportExecutionClassification(ReportSource.REST_API,
            KnownContext.SANKEY);
    public static final ReportExecutionClassification REST_API_SECURITY_ANALYSIS = new ReportExecutionClassification(ReportSource.REST_API,
            KnownContext.SECURITY_ANALYSIS);
    public static final ReportExecutionClassification TELEMETRY = new ReportExecutionClassification(ReportSource.JAVA_SERVER,
            KnownContext.TELEMETRY);
    public static final ReportExecutionClassification TEST = new ReportExecutionClassification(ReportSource.TEST,
            KnownContext.TEST);
    public static final ReportExecutionClassification UNKNOWN = new ReportExecutionClassification(ReportSource.UNKNOWN,
            KnownContext.UNKNOWN);

    private final ReportSource source;
    private final Context context;

    public enum ReportSource {
        JAVA_SERVER,
        JAVA_CLIENT,
        WEB_UI,
        REST_API,
        TEST,
        UNKNOWN
    }

    public enum KnownContext {
        DASHBOARD,
        WORKFLOW,
        SECURITY_ANALYSIS,
        REPORT,
        SITE_TO_SITE_CHORD,
        SANKEY,
        SCHEDULED_REPORT,
        TOPOLOGY,
        TELEMETRY,
        TEST,
        UNKNOWN;

        public Context toContext() {
            return new Context(this);
        }
    }

    /**
     * Called only by the constants above; a null source or context is rejected before the
     * conversion.
     */
    private ReportExecutionClassification(final ReportSource source, final KnownContext context) {
        ValidationUtils.checkNull(source);
        ValidationUtils.checkNull(context);
        this.source = source;
        this.context = context.toContext();
    }

    /**
     * Constructor for any context, including ones outside the "known" set.
     */
    public ReportExecutionClassification(final ReportSource source, final Context context) {
        // Unlike the known-context path, the given Context is stored unchanged, so its string
        // keeps whatever case the caller used.
        ValidationUtils.checkNull(source);
        ValidationUtils.checkNull(context);
        this.source = source;
        this.context = context;
    }

    public ReportSource getSource() {
        return source;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final ReportExecutionClassification that = (ReportExecutionClassification) o;

        // ReportSource is an enum, so an identity comparison is enough.
        if (source != that.source) {
            return false;
        }
        // Context equality compares the exact string, so case matters here.
        return Objects.equals(context, that.context);

    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares, so equal instances hash alike.
        int result = source != null ? source.hashCode() : 0;
        result = 31 * result + (context != null ? context.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ReportExecutionClassification{" +
                "source=" + source +
                ", context=" + context +
                '}';
    }

    /**
     * Wraps a context name string; two Contexts are equal only when their strings match exactly.
     */
    @Immutable
    public static class Context implements Serializable {

        private final String context;

        /**
         * Keeps the string exactly as given, with no change of case; null is rejected.
         */
        public Context(final String context) {
            ValidationUtils.checkNull(context);
            this.context = context;
        }

        private Context(final KnownContext context) {
            ValidationUtils.checkNull(context);
            // Lower-cases the enum name, so SCHEDULED_REPORT becomes "scheduled_report".
            this.context = context.name().toLowerCase();
        }

        public String getContextString() {
            return context;
        }

        public boolean equalsKnown(final KnownContext context) {
            // Compares ignoring case, so new Context("REPORT") matches KnownContext.REPORT here,
            // even though it does not equal KnownContext.REPORT.toContext(), whose string is
            // "report". A null argument returns false.
            return context != null && this.context.equalsIgnoreCase(context.name());
        }

        @Override
        public int hashCode() {
            return Objects.hash(context);
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            final Context context1 = (Context) o;

            return Objects.equals(context, context1.context);

        }

        @Override
        public String toString() {
            return "Context [context=" + context + "]";
        }
    }
}
