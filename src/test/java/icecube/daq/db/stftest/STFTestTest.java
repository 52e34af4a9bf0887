/*
 * Exercises STF test definitions and results against a live database, inside a laboratory created
 * before each test and deleted after it. One test takes a definition from XML into the database,
 * back into an STFTest, out as XML and into the parser again, comparing parameter dumps at each
 * step, then deletes two versions. The other saves a result document through STFRun and deletes
 * what it saved. Row counts limited to one ID range show that deletion leaves nothing behind.
 */
package icecube.daq.db.stftest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import icecube.daq.db.domprodtest.DOMProdTestDB;
import icecube.daq.db.domprodtest.DOMProdTestUtil;
import icecube.daq.db.domprodtest.Laboratory;
import icecube.daq.db.domprodtest.MainBoardProduct;
import icecube.daq.db.domprodtest.Technician;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests of STF test definitions and results.
 */
public class STFTestTest
{
    private static final String NS =
        " xmlns:stf=\"http://daq.example/icecube/daq/stf\"";
    /**
     * Version 2.1 of "pedestal", with one FPGA entry, an int input carrying default, min and max,
     * and a double output with only a description.
     */
    private static final String TEST_XML = "<stf:test" + NS + ">" +
        "<name>pedestal</name><description>Pedestal check</description>" +
        "<version major=\"2\" minor=\"1\"/><fpga>stf-fpga</fpga>" +
        "<input><name>pedLoops</name><type>int</type><default>100</default>" +
        "<min>1</min><max>1000</max></input>" +
        "<output><name>pedMean</name><description>mean</description>" +
        "<type>double</type></output></stf:test>";

    private DOMProdTestDB db;
    private Statement stmt;
    private Laboratory lab;

    /** Count the rows of the test laboratory's range. */
    private int count(String query)
        throws SQLException
    {
        return DOMProdTestUtil.getId(stmt, "select count(*) from " + query +
                                     " between 3000000 and 3999999");
    }

    /** Dump the test's parameters. */
    private static String dumpParameters(STFTest test)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Every parameter writes into the one buffer, with no indent and a one-space step, so two
        // tests compare equal only if their parameters match in order and content.
        for (Iterator iter = test.listParameters(); iter.hasNext(); ) {
            ((STFParameter) iter.next()).dump(new PrintStream(out, true), "",
                                              " ");
        }
        return out.toString();
    }

    /** Open a connection and make a laboratory. */
    @Before
    public void setUp()
        throws Exception
    {
        db = new DOMProdTestDB();
        stmt = db.getStatement(db.getConnection());
        lab = new Laboratory(stmt, Laboratory.create(stmt, "STFLAB", 'S',
                                                     3000000, 999999));
    }

    /** Remove the laboratory and close the connection. */
    @After
    public void tearDown()
        throws SQLException
    {
        stmt.executeUpdate("delete from Laboratory where lab_id=" +
                           lab.getId());
        db.close();
    }

    /**
     * Parse, save, load, dump, parse again and delete, while another version
     * of the test and its parameters stay until they are deleted too.
     */
    @Test
    public void testDefinitionSavedLoadedDumpedAndDeleted()
        throws Exception
    {
        STFTest parsed = STFSchemaParser.parse(TEST_XML);
        parsed.save(stmt, lab);

        // "2.1" is what getVersion builds from major 2 and minor 1.
        STFTest test = new STFTest(stmt, "pedestal", "2.1");
        assertEquals("Pedestal check", test.getDescription());
        assertEquals(dumpParameters(parsed), dumpParameters(test));
        assertTrue(dumpParameters(test).contains("<output>"));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        test.dump(new PrintStream(out, true));
        // Parsing the dumped XML shows that dump writes a definition the parser accepts.
        STFTest again = STFSchemaParser.parse(out.toString());
        assertEquals("pedestal#2.1", again.toString());
        assertEquals(dumpParameters(test), dumpParameters(again));

        // The only match of "1"/> is the minor version, so this saves an otherwise identical
        // version 2.2.
        STFSchemaParser.parse(TEST_XML.replace("\"1\"/>", "\"2\"/>")).
            save(stmt, lab);
        test.delete(stmt);
        try {
            // Loading a deleted version throws SQLException rather than returning an empty test.
            new STFTest(stmt, "pedestal", "2.1");
            fail("Deleted test was loaded");
        } catch (SQLException se) {
            // expected
        }

        STFTest other = new STFTest(stmt, "pedestal", "2.2");
        // Version 2.2 keeps all its parameters after 2.1 is deleted.
        assertEquals(dumpParameters(parsed), dumpParameters(other));
        other.delete(stmt);
        // Once both versions are gone, no test type, parameter or dependency row is left in the
        // range.
        assertEquals(0, count("STFTestType where stf_testtype_id"));
        assertEquals(0, count("STFParameter where stf_param_id"));
        assertEquals(0, count("STFTestDependency where stf_test_id"));
    }

    /** One result saved, one unknown test refused, then deleted. */
    @Test
    public void testResultsSavedPerResultAndDeleted()
        throws Exception
    {
        STFSchemaParser.parse(TEST_XML).save(stmt, lab);
        Technician.create(stmt, lab, "tester");
        MainBoardProduct.create(stmt, lab, "fedcba987654");

        // The shared tail of each result element, from version to the closing result tag; each
        // result puts its own opening tag and name before it.
        final String result = "<version major=\"2\" minor=\"1\"/>" +
            "<serial>fedcba987654</serial><passed>true</passed>" +
            "<value name=\"pedLoops\">100</value>" +
            "<value name=\"pedMean\">7.5</value></result>";

        STFRun run = new STFRun();
        run.setLaboratory("STFLAB");
        run.setTechnician("tester");
        ArrayList list = run.save("<stf:results" + NS + "><result>" +
                                  "<name>pedestal</name>" + result +
                                  "<result><name>unknown</name>" + result +
                                  "</stf:results>", false, 21.5);
        run.close();

        // Each result element gets one list entry; the unknown test fails when its STFTest is
        // loaded, before anything is written, and saveResults stores that SQLException instead of
        // stopping.
        assertEquals(2, list.size());
        assertTrue(list.get(1).toString(), list.get(1) instanceof SQLException);
        assertEquals(1, count("STFResult where stf_result_id"));
        // One value row per value element, pedLoops and pedMean.
        assertEquals(2, count("STFResultValue where stf_result_id"));

        ((STFResult) list.get(0)).delete(stmt);
        // Deleting the result removes its value rows as well as the result row.
        assertEquals(0, count("STFResult where stf_result_id"));
        assertEquals(0, count("STFResultValue where stf_result_id"));

        // Removes the definition saved at the start of this test.
        new STFTest(stmt, "pedestal", "2.1").delete(stmt);
    }
}
