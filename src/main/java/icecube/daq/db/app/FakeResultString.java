package icecube.daq.db.app;

import icecube.daq.db.domprodtest.DOMProdTestUtil;
import icecube.daq.db.domprodtest.Product;
import icecube.daq.db.stftest.STFParameter;
import icecube.daq.db.stftest.STFTest;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.Random;

/**
 * Fake STF test results for STFTorture.
 */
final class FakeResultString
{
    /** Source of made-up values. */
    private static final Random RANDOM = new Random();

    /**
     * Make a fake result document for a test run on a product.
     *
     * @param stmt - active database connection
     * @param test - test which was run
     * @param product - tested product
     *
     * @return result XML, or <tt>null</tt> if the product's serial number
     *         cannot be found
     */
    static String get(Statement stmt, STFTest test, Product product)
    {
        // row stays null when the query throws, so a database error and an unknown product both
        // end at the null return below.
        Object[] row = null;
        try {
            // coalesce takes the hardware serial when set and otherwise the tag serial, so main
            // boards and DOMs both report a serial.
            row = DOMProdTestUtil.getRow(stmt, "select coalesce(" +
                                         "hardware_serial,tag_serial)" +
                                         " from Product where prod_id=?",
                                         new Object[] {
                                             new Integer(product.getId()) });
        } catch (SQLException se) {
            se.printStackTrace();
        }

        if (row == null) {
            System.err.println("Couldn't find serial number of product #" +
                               product.getId());
            return null;
        }

        StringBuffer buf = new StringBuffer("<stf:results" +
            " xmlns:stf=\"http://daq.example/icecube/daq/stf\">\n");
        buf.append("    <result>\n");
        buf.append("        <name>").append(test.getName()).append("</name>\n");
        buf.append("        ").append(test.getVersionXML()).append('\n');
        buf.append("        <serial>").append(row[0]).append("</serial>\n");
        // The pass flag is random; each parameter value below is random in 0..99.
        buf.append("        <passed>").append(RANDOM.nextBoolean()).
            append("</passed>\n");
        // One value element per parameter, in the order listParameters gives them.
        for (Iterator iter = test.listParameters(); iter.hasNext(); ) {
            STFParameter param = (STFParameter) iter.next();
            buf.append("        <value name=\"").append(param.getName()).
                append("\">").append(RANDOM.nextInt(100)).append("</value>\n");
        }
        buf.append("    </result>\n");

        return buf.append("</stf:results>\n").toString();
    }
}
