/*
 * Bundles the overall and critical-test states from TestProperties with a list of per-test
 * entries. Each entry is a TestResponse built from an int id, two text fields, a critical flag and
 * a TestStatus. Every field is final and set only by the constructors, so nothing but the held
 * list can change after construction.
 */
package com.melritix.lanet.server.rest.responses;

import com.melritix.lanet.commons.core.discovery.model.TestProperties;
import com.melritix.lanet.commons.core.tests.TestStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of a connection validation run: the overall test process state, the state of the
 * critical tests, and each test with its status.
 */
public class TestPropertiesResponse extends MetadataWrappedResponse {

    /**
     * This is the process-wide state, a TestProperties.TestProcessState, not a TestStatus; the
     * status of each single test is kept in TestResponse.status.
     */
    private final TestProperties.TestProcessState testStatus;
    private final TestProperties.CriticalTestsState criticalTestState;
    private final List<TestResponse> tests;

    public TestPropertiesResponse(TestProperties.TestProcessState testStatus, TestProperties.CriticalTestsState criticalTestState, List<TestResponse> tests) {
        this.testStatus = testStatus;
        this.criticalTestState = criticalTestState;
        // Copies the given list so later edits to the caller's list do not reach this response. A
        // null list becomes an empty one, so getTests never returns null.
        this.tests = tests == null ? new ArrayList<>() : new ArrayList<>(tests);
    }

    public TestProperties.TestProcessState getTestStatus() {
        return testStatus;
    }

    public TestProperties.CriticalTestsState getCriticalTestState() {
        return criticalTestState;
    }

    /**
     * Returns the held copy itself, so a caller that edits it changes this response.
     */
    public List<TestResponse> getTests() {
        return tests;
    }

    /**
     * One test: id, name, description, whether it is critical, and its status.
     */
    public static class TestResponse {
        private final int id;
        private final String name;
        private final String description;
        private final boolean critical;
        private final TestStatus status;

        /**
         * Stores each argument as given, with none of the null handling the outer constructor
         * does, so name, description and status may be null.
         */
        public TestResponse(int id, String name, String description, boolean critical, TestStatus status) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.critical = critical;
            this.status = status;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public boolean isCritical() {
            return critical;
        }

        public TestStatus getStatus() {
            return status;
        }
    }
}
