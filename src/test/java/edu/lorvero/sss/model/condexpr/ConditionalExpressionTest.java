/*
 * Checks that conditional expressions over a program block's scheduling blocks are read from names
 * or IDs, printed back in either form, checked for being well formed and evaluated against counts
 * of pending executions. Before each test, makeProgramBlock builds a fresh program block with A, B
 * and C and gives them the IDs 10, 11 and 12 by reflection, since expressions print and resolve
 * blocks by those IDs. The pending helper builds the ID-to-count map that isCompleted reads.
 */
package edu.lorvero.sss.model.condexpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.lorvero.sss.model.project.NormalSchedBlock;
import edu.lorvero.sss.model.project.ProgramBlock;
import edu.lorvero.sss.model.project.Project;
import edu.lorvero.sss.model.project.SchedulingBlock;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.junit.Before;
import org.junit.Test;

/**
 * Conditional expressions over the blocks A (ID 10, 3 executions), B (ID 11, 2) and C (ID 12, 1)
 * of a program block: read, written, checked and evaluated against pending executions.
 */
public class ConditionalExpressionTest {

    private ProgramBlock pb;

    @Before
    public void makeProgramBlock() throws Exception {
        pb = Project.createProject(null).createProgramBlock();
        // The IDs come from the database; the setter is the repository's.
        Method setId = SchedulingBlock.class.getDeclaredMethod("setId", Long.class);
        // setAccessible lets the reflective call reach setId whatever its access level.
        setId.setAccessible(true);
        String[] names = {"A", "B", "C"};
        for (int i = 0; i < names.length; i++) {
            NormalSchedBlock sb = pb.createNormalSchedulingBlock();
            sb.setName(names[i]);
            // The authorized counts are 3, 2 and 1, so A and B together allow at most 5
            // executions.
            sb.setAuthorizedCount(3 - i);
            setId.invoke(sb, Long.valueOf(10 + i));
            pb.addSchedulingBlock(sb);
        }
    }

    /**
     * The keys are the Long IDs 10 to 12, because the map is keyed by ID rather than by name.
     */
    private static Map<Long, Integer> pending(int a, int b, int c) {
        Map<Long, Integer> pendings = new HashMap<Long, Integer>();
        pendings.put(10L, a);
        pendings.put(11L, b);
        pendings.put(12L, c);
        return pendings;
    }

    @Test
    public void parsesWritesAndEvaluatesAnExpression() throws Exception {
        // The expression is parsed by name. toString without arguments writes IDs, toString(pb,
        // NAME) writes names, and reparsing the ID text in ID mode gives the same text back. An
        // empty Optional means no problem was found.
        ConditionalToken expr = ConditionalParser.parse("(A + B = 4) + C = 5", pb, ConditionalSymbolMode.NAME);
        assertEquals("(10 + 11 = 4) + 12 = 5", expr.toString());
        assertEquals("(A + B = 4) + C = 5", expr.toString(pb, ConditionalSymbolMode.NAME));
        assertEquals(expr.toString(), ConditionalParser.parse(expr.toString(), pb, ConditionalSymbolMode.ID).toString());
        assertEquals(Optional.empty(), expr.checkWellFormed(pb));

        // The inner sum counts at most its 4, so 3 + 2 there and none of C is not yet 5.
        assertFalse(expr.isCompleted(pending(3, 2, 0), pb));
        // 3 plus 1 meets the inner 4 exactly, and C's 1 brings the total to 5.
        assertTrue(expr.isCompleted(pending(3, 1, 1), pb));
    }

    /**
     * parse itself must throw ConditionalParseException with exactly the given message, so any
     * change to the message wording breaks these asserts.
     */
    private void assertRefused(String text, String message) {
        try {
            ConditionalParser.parse(text, pb, ConditionalSymbolMode.NAME);
            fail("parsed: " + text);
        } catch (ConditionalParseException ex) {
            assertEquals(message, ex.getMessage());
        }
    }

    @Test
    public void refusesMalformedExpressions() throws Exception {
        // A missing operand, an unclosed bracket, an unknown name and a non-numeric count are each
        // refused while parsing.
        assertRefused("A + = 2", "Expected a scheduling block but found '='");
        assertRefused("(A + B = 2", "Expected ')' at the end");
        assertRefused("A + D = 2", "The program block has no scheduling block named 'D'");
        assertRefused("A + B = two", "Not a count: two");

        // Read, but not well formed: no total, a total beyond the blocks' 5, an unknown ID.
        assertEquals(Optional.of("The total execution count must be at least 1:  0"),
            ConditionalParser.parse("A + B", pb, ConditionalSymbolMode.NAME).checkWellFormed(pb));
        // A and B are authorized 3 and 2, so a total of 6 exceeds their sum of 5.
        assertEquals(Optional.of("The sum of the allocated counts can be at most: 5"),
            ConditionalParser.parse("A + B = 6", pb, ConditionalSymbolMode.NAME).checkWellFormed(pb));
        // ID mode parses the unknown ID 99 without complaint; only checkWellFormed reports it, and
        // printing the expression by name throws.
        ConditionalToken unknown = ConditionalParser.parse("10 + 99 = 2", pb, ConditionalSymbolMode.ID);
        assertEquals(Optional.of("The program block has no scheduling block with ID 99"), unknown.checkWellFormed(pb));
        try {
            unknown.toString(pb, ConditionalSymbolMode.NAME);
            fail("named an unknown block");
        } catch (ConditionalParseException expected) {
            // expected
        }
    }
}
