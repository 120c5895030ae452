/*
 * Checks that BasicConditionParser does not split a field name at an and or or prefix.
 */
package com.melritix.commons.recordset.query.impl.basic_cond;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.commons.recordset.ex.RecordsetException;

import org.junit.jupiter.api.Test;

class BasicConditionParserTest {

    @Test
    void fieldNamesStartingWithAndOrOrAreReadWhole() throws RecordsetException {
        // origin begins with or and android begins with and, yet each must stay one field name.
        assertEquals(new AndExpr(new RelationExpr("origin", RelationOp.EQ), new RelationExpr("android", RelationOp.LT)),
                BasicConditionParser.parse("origin = ? and android < ?"));
    }
}
