/*
 * Holds one snapshot of a test run: the overall process state, the state of the critical tests and
 * a map from each test to its status. Every field is final, and each with-method returns a new
 * instance built through the main constructor. Because of that, okToContinue is recomputed from
 * the critical state each time rather than carried over.
 */
package com.melritix.lanet.commons.core.discovery.model;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.lanet.commons.core.tests.Test;
import com.melritix.lanet.commons.core.tests.TestStatus;

import java.io.Serializable;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Object that holds the state of the tests
 */
@Immutable
public class TestProperties implements Serializable {

    /**
     * Starting snapshot: tests not started, critical tests not completed and an empty test map, so
     * okToContinue is false.
     */
    public TestProperties() {
        this(TestProcessState.TESTS_NOT_STARTED, CriticalTestsState.CRITICAL_TESTS_NOT_COMPLETED, Collections.emptyMap());
    }

    /**
     * Main states of the test process
     */
    public enum TestProcessState {
        TESTS_NOT_STARTED("Not Started"),
        TESTS_CANCELLED("Canceled"),
        TESTS_COMPLETE("Completed"),
        TESTS_COMPLETE_WAIT_FOR_RESULES("Completed"),
        TESTS_STARTED("Started"),
        TESTS_TIMEDOUT("Timed out");

        private final String description;

        TestProcessState(String desc) {
            description = desc;
        }

        /**
         * Returns the display text, not the constant name. TESTS_COMPLETE and
         * TESTS_COMPLETE_WAIT_FOR_RESULES both print as Completed, so compare constants rather
         * than text.
         */
        @Override
        public String toString() {
            return this.description;
        }
    }

    /**
     * States of the critical tests
     */
    public enum CriticalTestsState {
        CRITICAL_TESTS_NOT_COMPLETED,
        CRITICAL_TESTS_SUCCESSFUL,
        CRITICAL_TESTS_SUCCESSFUL_WITH_WARNINGS,
        CRITICAL_TESTS_SUCCESSFUL_WITH_ERRORS
    }

    private final TestProcessState testStatus;
    private final CriticalTestsState criticalTestState;
    private final Map<Test, TestStatus> testMap;
    private final boolean okToContinue;

    /**
     * Only fully successful critical tests, or successful ones with warnings, allow continuing;
     * the with-errors and not-completed states do not.
     */
    private static final Set<CriticalTestsState> OK_TEST_STATES = Collections.unmodifiableSet(EnumSet.of(CriticalTestsState.CRITICAL_TESTS_SUCCESSFUL, CriticalTestsState.CRITICAL_TESTS_SUCCESSFUL_WITH_WARNINGS));

    public TestProperties(TestProcessState testStatus, CriticalTestsState criticalTestsState, Map<Test, TestStatus> testStatusMap) {
        this.testStatus = testStatus;
        this.criticalTestState = criticalTestsState;
        // The stored map is whatever CollectionUtils.toImmutableMap returns for the argument, and
        // getTestMap hands back that result.
        this.testMap = CollectionUtils.toImmutableMap(testStatusMap);
        // Worked once per instance: CRITICAL_TESTS_SUCCESSFUL_WITH_WARNINGS gives true, while
        // CRITICAL_TESTS_SUCCESSFUL_WITH_ERRORS gives false.
        this.okToContinue = OK_TEST_STATES.contains(criticalTestState);
    }

    public CriticalTestsState getCriticalTestState() {
        return criticalTestState;
    }

    public TestProperties withCriticalTestState(CriticalTestsState criticalTestState) {
        return new TestProperties(testStatus, criticalTestState, testMap);
    }

    public TestProcessState getTestStatus() {
        return testStatus;
    }

    public TestProperties withTestStatus(TestProcessState testStatus) {
        return new TestProperties(testStatus, criticalTestState, testMap);
    }

    public TestProperties withTestMap(Map<Test, TestStatus> testMap) {
        return new TestProperties(testStatus, criticalTestState, testMap);
    }

    public Map<Test, TestStatus> getTestMap() {
        return testMap;
    }

    public boolean isOkToContinue() {
        return okToContinue;
    }

    /**
     * Calls equals on the stored state, so a null argument returns false, but a null stored state
     * throws NullPointerException. The same holds for isTestProcessState.
     */
    public boolean isCriticalTestState(CriticalTestsState state) {
        return criticalTestState.equals(state);
    }

    public boolean isTestProcessState(TestProcessState state) {
        return testStatus.equals(state);
    }

}
