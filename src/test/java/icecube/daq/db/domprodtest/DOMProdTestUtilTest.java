/*
 * Checks three DOMProdTestUtil rules against a live database: addId hands out IDs from a given
 * range in order and fails once it is full, isDOMSerial accepts only one serial shape, and
 * quoteString produces a literal the database reads back as the same string. Each test gets its
 * own connection, opened before it and closed after it.
 */
package icecube.daq.db.domprodtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.SQLException;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Rules which the tools rest on.
 */
public class DOMProdTestUtilTest
{
    private DOMProdTestDB db;
    private Statement stmt;

    /** Open a connection. */
    @Before
    public void setUp()
        throws Exception
    {
        db = new DOMProdTestDB();
        stmt = db.getStatement(db.getConnection());
    }

    /** Close the connection. */
    @After
    public void tearDown()
        throws SQLException
    {
        db.close();
    }

    /** IDs come from the range, which can be full. */
    @Test
    public void testAddIdTakesNextIdUntilRangeIsFull()
        throws SQLException
    {
        final String[] cols = new String[] { "name" };
        final Object[] vals = new Object[] { "range" };
        // Clearing 500 to 502 first lets the test run again on the same database; the row at 502
        // sits just above the range and must not stop addId from using 500 and 501.
        stmt.executeUpdate("delete from STFDependency" +
                           " where stf_dep_id between 500 and 502");
        stmt.executeUpdate("insert into STFDependency values(502,'above')");

        assertEquals(500, DOMProdTestUtil.addId(stmt, "STFDependency",
                                                "stf_dep_id", cols, vals,
                                                500, 501));
        assertEquals(501, DOMProdTestUtil.addId(stmt, "STFDependency",
                                                "stf_dep_id", cols, vals,
                                                500, 501));
        try {
            // With 500 and 501 both taken, this third call must throw an SQLException whose
            // message starts with "No free".
            DOMProdTestUtil.addId(stmt, "STFDependency", "stf_dep_id", cols,
                                  vals, 500, 501);
            fail("Range 500-501 should be full");
        } catch (SQLException se) {
            assertTrue(se.getMessage(), se.getMessage().startsWith("No free"));
        }
    }

    /** Only the shape XX401P0001 is a DOM serial. */
    @Test
    public void testIsDOMSerial()
    {
        assertTrue(DOMProdTestUtil.isDOMSerial("XX401P0001"));
        // Rejected in turn: a twelve-character hex serial, one character too many, and a digit
        // where the letter P belongs.
        assertFalse(DOMProdTestUtil.isDOMSerial("0123456789ab"));
        assertFalse(DOMProdTestUtil.isDOMSerial("XX401P00012"));
        assertFalse(DOMProdTestUtil.isDOMSerial("XX4010P001"));
    }

    /** A quoted string reads back unchanged. */
    @Test
    public void testQuoteStringSurvivesTheDatabase()
        throws SQLException
    {
        final String str = "it's a \\'tricky\\' one";
        String qStr = "select " + DOMProdTestUtil.quoteString(str) + "=?";

        // The quoted literal is compared with the same string bound as a parameter; a result of 1
        // means the apostrophe and backslashes came through unchanged.
        assertEquals(1, DOMProdTestUtil.getId(stmt, qStr,
                                              new Object[] { str }));
        // Null becomes the bare SQL keyword, not a quoted string.
        assertEquals("NULL", DOMProdTestUtil.quoteString(null));
    }
}
