/*
 * Runs the STFTorture tool twice, first with one thread while capturing standard error, then with
 * two threads. Afterwards a fresh connection checks that no FAKE laboratory and no rows in a fixed
 * ID range remain in any of the tables the tool touches.
 */
package icecube.daq.db.app;

import static org.junit.Assert.assertEquals;

import icecube.daq.db.domprodtest.DOMProdTestDB;
import icecube.daq.db.domprodtest.DOMProdTestUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Statement;

import org.junit.Test;

/**
 * Tests of STFTorture.
 */
public class STFTortureTest
{
    /**
     * A lone thread, which races no other, reports no error; two threads
     * leave none of the rows they made.
     */
    @Test
    public void testRemovesAllItMade()
        throws Exception
    {
        PrintStream err = System.err;
        ByteArrayOutputStream errBuf = new ByteArrayOutputStream();
        // The autoflushing stream catches everything written to standard error during the
        // single-thread run; the finally block puts the real stream back even if main throws.
        System.setErr(new PrintStream(errBuf, true));
        try {
            STFTorture.main(new String[] { "-r", "20", "-t", "1" });
        } finally {
            System.setErr(err);
        }
        // Empty captured output means the lone thread wrote no error.
        assertEquals("", errBuf.toString());

        STFTorture.main(new String[] { "-r", "20", "-t", "2" });

        final String[] idCols = new String[] {
            "Technician tech_id", "Product prod_id", "Assembly assem_id",
            "AssemblyProduct assem_id", "STFTestType stf_testtype_id",
            "STFTest stf_test_id", "STFTestDependency stf_test_id",
            "STFParameter stf_param_id", "STFTestParameter stf_test_id",
            "STFResult stf_result_id", "STFResultValue stf_result_id",
        };

        DOMProdTestDB db = new DOMProdTestDB();
        Statement stmt = db.getStatement(db.getConnection());
        try {
            assertEquals(0, DOMProdTestUtil.getId(stmt, "select count(*)" +
                                                  " from Laboratory" +
                                                  " where name='FAKE'"));
            for (int i = 0; i < idCols.length; i++) {
                // Each entry is a table and its ID column split on one space, so "STFResult
                // stf_result_id" yields a count of STFResult rows whose stf_result_id lies between
                // 1900000000 and 1999999999.
                String[] pair = idCols[i].split(" ");
                assertEquals(idCols[i], 0,
                             DOMProdTestUtil.getId(stmt, "select count(*)" +
                                                   " from " + pair[0] +
                                                   " where " + pair[1] +
                                                   " between 1900000000" +
                                                   " and 1999999999"));
            }
        } finally {
            db.close();
        }
    }
}
