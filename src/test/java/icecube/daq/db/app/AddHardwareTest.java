/*
 * Checks that AddHardware, given a DOM tag serial and a main board serial, adds both products and
 * ties the DOM to the board. It first makes a laboratory and a technician named for the current
 * user, runs the tool's main method in this process, then reads the outcome back through its own
 * statement.
 */
package icecube.daq.db.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import icecube.daq.db.domprodtest.DOMProdTestDB;
import icecube.daq.db.domprodtest.DOMProdTestUtil;
import icecube.daq.db.domprodtest.DOMProduct;
import icecube.daq.db.domprodtest.Laboratory;
import icecube.daq.db.domprodtest.MainBoardProduct;
import icecube.daq.db.domprodtest.Technician;

import java.net.InetAddress;
import java.sql.Statement;

import org.junit.Test;

/**
 * Tests of AddHardware.
 */
public class AddHardwareTest
{
    /** Both serials end up in the database, the DOM on its board. */
    @Test
    public void testAddsMainBoardAndDOM()
        throws Exception
    {
        DOMProdTestDB db = new DOMProdTestDB();
        Statement stmt = db.getStatement(db.getConnection());
        try {
            int labId = Laboratory.create(stmt, "HERE", 'H', 2000000, 999999);
            // The new laboratory's domain is set to this machine's host name, in SQL built by
            // concatenation, before the tool runs.
            stmt.executeUpdate("update Laboratory set domain='" +
                               InetAddress.getLocalHost().getHostName() +
                               "' where lab_id=" + labId);
            Laboratory lab = new Laboratory(stmt, labId);
            Technician.create(stmt, lab, System.getProperty("user.name"));

            AddHardware.main(new String[] { "XX401P0042", "a0b1c2d3e4f5" });

            int mbId = MainBoardProduct.getId(stmt, "a0b1c2d3e4f5");
            // Both lookups use the main board serial; the DOM is expected to be found through its
            // board.
            int domId = DOMProduct.getId(stmt, "a0b1c2d3e4f5");
            assertTrue("MainBoard not added", mbId >= 0);
            assertTrue("DOM not added", domId >= 0);
            // The DOM's product ID must be the Product row whose tag serial is the one passed to
            // the tool.
            assertEquals(domId, DOMProdTestUtil.getId(stmt, "select prod_id" +
                                                      " from Product where" +
                                                      " tag_serial=?",
                                                      new Object[] {
                                                          "XX401P0042" }));
        } finally {
            db.close();
        }
    }
}
