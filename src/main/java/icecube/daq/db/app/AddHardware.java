/*
 * Command-line tool that registers a main board, and optionally a DOM built on it, in the DOM
 * production-test database. main sorts the arguments into one main-board serial and at most one
 * DOM serial, then the private constructor does all the database work on a single connection and
 * statement. The constructor looks the main board up and creates it if absent, then does the same
 * for the DOM, passing along the main board's product id. Each add helper inserts the row and then
 * reads its id back, so an insert that leaves no findable row ends in a DOMProdTestException.
 */
package icecube.daq.db.app;

import icecube.daq.db.domprodtest.DOMProdTestDB;
import icecube.daq.db.domprodtest.DOMProdTestException;
import icecube.daq.db.domprodtest.DOMProdTestUtil;
import icecube.daq.db.domprodtest.DOMProduct;
import icecube.daq.db.domprodtest.Laboratory;
import icecube.daq.db.domprodtest.MainBoardProduct;
import icecube.daq.db.domprodtest.Technician;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public final class AddHardware
    extends DOMProdTestDB
{
    /**
     * All work happens inside the constructor and the instance is not kept. Rows that already
     * exist are left alone, so a second run with the same serials adds nothing.
     */
    private AddHardware(String mainBdHardSerial, String domTagSerial)
        throws DOMProdTestException, IOException, SQLException
    {
        Connection conn = getConnection();
        Statement stmt = getStatement(conn);

        try {
            // -1 means the serial is not yet in the database.
            int mbId = MainBoardProduct.getId(stmt, mainBdHardSerial);
            if (mbId == -1) {
                mbId = addMainBoardSerial(stmt, mainBdHardSerial);
                System.out.println("Added MainBoard #" + mainBdHardSerial +
                                   " as Product #" + mbId);
            }

            if (domTagSerial != null) {
                // The lookup key is the main-board serial, not domTagSerial, so if any id is found
                // for that main board the DOM add is skipped whatever domTagSerial is.
                int domId = DOMProduct.getId(stmt, mainBdHardSerial);
                if (domId == -1) {
                    domId = addDOMSerial(stmt, mbId, mainBdHardSerial,
                                          domTagSerial);
                    System.out.println("Added DOM #" + domTagSerial +
                                       " as Product #" + domId);
                }
            }
        } finally {
            // Each close has its own try so that a failure closing the statement still lets the
            // connection and the inherited resources be released.
            try {
                stmt.close();
            } catch (SQLException se) {
                // ignore errors on close
            }

            try {
                conn.close();
            } catch (SQLException se) {
                // ignore errors on close
            }

            // Runs last, after this method's own statement and connection are closed.
            close();
        }
    }

    /**
     * Creates the DOM under the local laboratory and its technician, then returns the id looked up
     * by main-board serial. A failed insert prints the stack trace and ends the process with
     * status 1 instead of throwing.
     */
    private int addDOMSerial(Statement stmt, int mainBdId,
                             String mainBdHardSerial, String domTagSerial)
        throws DOMProdTestException, SQLException
    {
        Laboratory lab = new Laboratory(stmt);
        if (lab == null) {
            throw new DOMProdTestException("Couldn't identify" +
                                           " local laboratory");
        }

        Technician tech = new Technician(stmt, lab);
        if (tech == null) {
            throw new DOMProdTestException("Couldn't identify technician");
        }

        try {
            DOMProduct.create(stmt, lab, tech, mainBdId, domTagSerial);
        } catch (SQLException se) {
            System.err.println("Couldn't add DOM '" + domTagSerial + "'");
            se.printStackTrace();
            System.exit(1);
        }

        int id = DOMProduct.getId(stmt, mainBdHardSerial);
        if (id == -1) {
            throw new DOMProdTestException("Couldn't find newly added DOM" +
                                           " in database");
        }

        return id;
    }

    /**
     * Same pattern as addDOMSerial but needs no technician: insert, exit with status 1 if the
     * insert fails, then reread the id by serial.
     */
    private int addMainBoardSerial(Statement stmt, String mainBdHardSerial)
        throws DOMProdTestException, SQLException
    {
        Laboratory lab = new Laboratory(stmt);
        if (lab == null) {
            throw new DOMProdTestException("Couldn't identify" +
                                           " local laboratory");
        }

        try {
            MainBoardProduct.create(stmt, lab, mainBdHardSerial);
        } catch (SQLException se) {
            System.err.println("Couldn't add mainboard '" + mainBdHardSerial +
                               "'");
            se.printStackTrace();
            System.exit(1);
        }

        int id = MainBoardProduct.getId(stmt, mainBdHardSerial);
        if (id == -1) {
            throw new DOMProdTestException("Couldn't find newly added MainBoard" +
                                           " in database");
        }

        return id;
    }

    public final static void main(String[] args)
        throws DOMProdTestException, IOException, SQLException
    {
        String mainBdHardSerial = null;
        String domTagSerial = null;

        // Arguments are positional. Anything isDOMSerial accepts is the DOM serial, and everything
        // else is the main-board serial. Giving two of the same kind exits with status 1, and
        // empty or dash-prefixed arguments are refused because there are no options.
        for (int i = 0; i < args.length; i++) {
            if (args[i].length() == 0 || args[i].charAt(0) == '-') {
                System.err.println("Unknown option '" + args[i] + "'");
                System.exit(1);
                return;
            }

            if (DOMProdTestUtil.isDOMSerial(args[i])) {
                if (domTagSerial != null) {
                    System.err.println("Multiple DOM serial numbers specified");
                    System.exit(1);
                    return;
                }

                domTagSerial = args[i];
            } else {
                if (mainBdHardSerial != null) {
                    System.err.println("Multiple MainBoard serial numbers specified");
                    System.exit(1);
                    return;
                }

                mainBdHardSerial = args[i];
            }
        }

        // A DOM serial alone is refused because the DOM row needs its main board's product id.
        if (mainBdHardSerial == null) {
            if (domTagSerial == null) {
                System.err.println("Please specify a serial number!");
            } else {
                System.err.println("Please specify the serial number of this" +
                                   " DOM's MainBoard");
            }
            System.exit(1);
            return;
        }

        new AddHardware(mainBdHardSerial, domTagSerial);
    }
}
