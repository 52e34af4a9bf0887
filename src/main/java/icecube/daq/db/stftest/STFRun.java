package icecube.daq.db.stftest;

import icecube.daq.db.domprodtest.DOMProdTestDB;
import icecube.daq.db.domprodtest.DOMProdTestException;
import icecube.daq.db.domprodtest.DOMProdTestUtil;
import icecube.daq.db.domprodtest.Laboratory;
import icecube.daq.db.domprodtest.Technician;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Element;

/**
 * Save STF test results for a laboratory's technician.
 */
public class STFRun
    extends DOMProdTestDB
{
    /** Columns of a result row after its ID. */
    private static final String[] RESULT_COLS = new String[] {
        "stf_test_id", "prod_id", "tech_id", "date_tested", "temperature",
        "passed",
    };
    /** Columns of a result value row. */
    private static final String[] VALUE_COLS = new String[] {
        "stf_result_id", "stf_param_id", "value",
    };

    /** Name of laboratory. */
    private String labName;
    /** Name of technician. */
    private String techName;

    /**
     * Read the database settings.
     *
     * @throws IOException if the settings cannot be read
     */
    public STFRun()
        throws IOException
    {
        super();
    }

    /**
     * Save the results in an XML document.
     *
     * @param resultXML - result document
     * @param verbose - <tt>true</tt> to print each saved result
     * @param temperature - temperature during the tests
     *
     * @return for each result, the saved STFResult or the exception which
     *         stopped it
     *
     * @throws DOMProdTestException if the document cannot be read, or the
     *                              laboratory or technician is unknown
     */
    public ArrayList save(String resultXML, boolean verbose,
                          double temperature)
        throws DOMProdTestException
    {
        // The document is read before a connection is opened, so unreadable XML never reaches the
        // database.
        Element root = STFSchemaParser.readDocument(resultXML);

        try {
            Connection conn = getConnection();
            // The connection is closed on every path, including when saving throws.
            try {
                return saveResults(getStatement(conn), root, verbose,
                                   temperature);
            } finally {
                conn.close();
            }
        } catch (SQLException se) {
            // Only SQL failures outside a single result arrive here, such as getting the
            // connection or looking up the laboratory. Per-result failures are returned in the
            // list instead.
            throw new DOMProdTestException("Couldn't save results: " + se);
        }
    }

    /**
     * Save one result.
     *
     * @param stmt - active database connection
     * @param lab - laboratory
     * @param tech - technician
     * @param elem - result element
     * @param temperature - temperature during the test
     *
     * @return saved result
     *
     * @throws DOMProdTestException if the test, product or a parameter is
     *                              unknown
     * @throws IOException if the test cannot be loaded
     * @throws SQLException if there is a problem accessing the database
     */
    private static STFResult saveResult(Statement stmt, Laboratory lab,
                                        Technician tech, Element elem,
                                        double temperature)
        throws DOMProdTestException, IOException, SQLException
    {
        STFTest test = new STFTest(stmt, STFSchemaParser.getText(elem, "name"),
                                   STFSchemaParser.getVersion(elem));

        final String serial = STFSchemaParser.getText(elem, "serial");
        // A product matches on either its hardware or its tag serial, and the same string fills
        // both placeholders.
        final int prodId =
            DOMProdTestUtil.getId(stmt, "select prod_id from Product" +
                                  " where hardware_serial=? or tag_serial=?",
                                  new Object[] { serial, serial });
        // A negative ID means no product row matched.
        if (prodId < 0) {
            throw new DOMProdTestException("Unknown product " + serial);
        }

        // Every value's parameter is resolved before the result row is added. An unknown parameter
        // name therefore stops this result without an STFResult row, though parameter rows already
        // found or added by getId stay.
        ArrayList values = STFSchemaParser.getChildren(elem, "value");
        Object[][] valueRows = new Object[values.size()][];
        for (int i = 0; i < valueRows.length; i++) {
            Element valElem = (Element) values.get(i);
            STFParameter param =
                test.getParameter(valElem.getAttribute("name"));
            if (param == null) {
                throw new DOMProdTestException("Test " + test +
                                               " has no parameter " +
                                               valElem.getAttribute("name"));
            }

            // Slot 0 is the stf_result_id, which is unknown until the result row is added below.
            // The order follows VALUE_COLS.
            valueRows[i] = new Object[] { null,
                                          new Integer(param.getId(stmt, lab)),
                                          valElem.getTextContent() };
        }

        // Only the text true, in any case, counts as passed. A missing passed element or any other
        // text saves a failure.
        final boolean passed =
            Boolean.valueOf(STFSchemaParser.getText(elem, "passed")).
            booleanValue();
        // The order must match RESULT_COLS. The date is the time of saving, not of the test.
        final Object[] vals = new Object[] {
            new Integer(test.getId(stmt, lab)), new Integer(prodId),
            new Integer(tech.getId()),
            new Timestamp(System.currentTimeMillis()),
            new Double(temperature), Boolean.valueOf(passed),
        };

        // Each call adds a new result row with an ID from the laboratory's range.
        final int id = DOMProdTestUtil.addId(stmt, "STFResult",
                                             "stf_result_id", RESULT_COLS,
                                             vals, lab.getMinimumId(),
                                             lab.getMaximumId());
        for (int i = 0; i < valueRows.length; i++) {
            valueRows[i][0] = new Integer(id);
            DOMProdTestUtil.insert(stmt, "STFResultValue", VALUE_COLS,
                                   valueRows[i]);
        }

        return new STFResult(id, test, serial, passed);
    }

    /**
     * Save each result in the document.
     *
     * @param stmt - active database connection
     * @param root - root element of the result document
     * @param verbose - <tt>true</tt> to print each saved result
     * @param temperature - temperature during the tests
     *
     * @return for each result, the saved STFResult or the exception which
     *         stopped it
     *
     * @throws DOMProdTestException if the laboratory or technician is
     *                              unknown
     * @throws SQLException if there is a problem accessing the database
     */
    private ArrayList saveResults(Statement stmt, Element root,
                                  boolean verbose, double temperature)
        throws DOMProdTestException, SQLException
    {
        // The laboratory and technician are looked up once, outside the per-result try, so an
        // unknown one fails the whole save.
        Laboratory lab = new Laboratory(stmt, labName);
        Technician tech = new Technician(stmt, lab, techName);

        ArrayList list = new ArrayList();

        Iterator iter = STFSchemaParser.getChildren(root, "result").iterator();
        while (iter.hasNext()) {
            // Any exception stops only this result. The list keeps one entry per result element,
            // in document order, holding either the STFResult or the exception, so callers must
            // check each entry's type.
            try {
                STFResult result = saveResult(stmt, lab, tech,
                                              (Element) iter.next(),
                                              temperature);
                if (verbose) {
                    System.out.println("Saved " + result);
                }
                list.add(result);
            } catch (Exception ex) {
                list.add(ex);
            }
        }

        return list;
    }

    /**
     * Set the name of the laboratory whose results are saved.
     *
     * @param name - laboratory name
     */
    public void setLaboratory(String name)
    {
        labName = name;
    }

    /**
     * Set the name of the technician whose results are saved.
     *
     * @param name - technician name
     */
    public void setTechnician(String name)
    {
        techName = name;
    }
}
