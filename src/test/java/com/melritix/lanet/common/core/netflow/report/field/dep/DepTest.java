/*
 * Checks how Dep.and and Dep.or simplify their operands. And drops none, flattens nested ands and
 * keeps each dependency once; it turns unsatisfiable if any operand is, and is none with no
 * operands. Or turns none if any operand is none, drops unsatisfiable ones, and is unsatisfiable
 * with no operands.
 */
package com.melritix.lanet.common.core.netflow.report.field.dep;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class DepTest {

    @Test
    void andNeedsEveryBranchAndOrNeedsAnyOne() {
        Dep<String> a = Dep.simple("a");
        Dep<String> b = Dep.simple("b");

        // Worked case: and(a, none, and(b, a)) becomes [a, b]. None is dropped, the inner and is
        // flattened, and the repeated a is kept once, in first-seen order.
        Dep<String> and = Dep.and(a, Dep.none(), Dep.and(b, a));
        assertTrue(and.isSimpleAnd());
        assertEquals(Arrays.asList(a, b), and.getDeps());
        // Dep.of(null) counts as unsatisfiable here, so it makes the whole and unsatisfiable.
        assertTrue(Dep.and(a, Dep.of(null)).isUnsatisfiable());
        assertTrue(Dep.<String>and().isNone());

        assertTrue(Dep.or(a, Dep.none()).isNone());
        assertEquals(a, Dep.or(a, Dep.unsatisfiable()));
        assertTrue(Dep.<String>or().isUnsatisfiable());
    }

    @Test
    void nestedOrKeepsTheAndFromBeingSimple() {
        // An and with an or inside is still an and, but not a simple one; the or stays intact as
        // its second operand.
        Dep<String> dep = Dep.and(Dep.simple("a"), Dep.or(Dep.simple("b"), Dep.simple("c")));

        assertTrue(dep.isAnd());
        assertFalse(dep.isSimpleAnd());
        assertTrue(dep.getDeps().get(1).isOr());
    }
}
