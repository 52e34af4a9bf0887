package icecube.daq.db.stftest;

import icecube.daq.db.domprodtest.DOMProdTestUtil;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Saved result of an STF test.
 */
public class STFResult
{
    /** Database ID for result. */
    private int id;
    /** Test which was run. */
    private STFTest test;
    /** Serial number of the tested product. */
    private String serial;
    /** <tt>true</tt> if the test passed. */
    private boolean passed;

    /**
     * Create a result.
     *
     * @param id - database ID
     * @param test - test which was run
     * @param serial - serial number of the tested product
     * @param passed - <tt>true</tt> if the test passed
     */
    STFResult(int id, STFTest test, String serial, boolean passed)
    {
        this.id = id;
        this.test = test;
        this.serial = serial;
        this.passed = passed;
    }

    /**
     * Delete result and its values.
     *
     * @param stmt - database connection
     *
     * @throws SQLException if there is a problem accessing the database
     */
    public void delete(Statement stmt)
        throws SQLException
    {
        // Value rows go before the result row they name. A failure part way then leaves the result
        // row, not values without a result.
        final String[] tables = new String[] { "STFResultValue", "STFResult" };
        for (int i = 0; i < tables.length; i++) {
            DOMProdTestUtil.update(stmt, "delete from " + tables[i] +
                                   " where stf_result_id=?",
                                   new Object[] { new Integer(id) });
        }
    }

    /**
     * return string representation of this result.
     *
     * @return description of result
     */
    public String toString()
    {
        // Gives, e.g., STFResult#3000001[pedestal#2.1 on fedcba987654 passed].
        return "STFResult#" + id + "[" + test + " on " + serial +
            (passed ? " passed]" : " failed]");
    }
}
