/*
 * Contract for a single check that carries an integer id, a name, a description and a critical
 * flag, and that answers whether it should run and whether it passed, given TestParameters and a
 * SetupEngine.
 */
package com.melritix.lanet.commons.core.tests;

import com.melritix.lanet.commons.core.setup.SetupEngine;

public interface Test
{
    public int getId();

    public String getName();

    public String getDescription();

    public boolean doTest(TestParameters parameters, SetupEngine setupEngine);

    public boolean shouldTest(TestParameters parameters, SetupEngine setupEngine);

    public boolean isCritical();
}
