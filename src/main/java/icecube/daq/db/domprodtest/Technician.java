package icecube.daq.db.domprodtest;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Technician of a laboratory.
 */
public class Technician
{
    /** Technician ID. */
    private int id;
    /** Technician name. */
    private String name;

    /**
     * Load a technician.
     *
     * @param stmt - active database connection
     * @param id - technician ID
     *
     * @throws DOMProdTestException if the technician is not found
     * @throws SQLException if there is a problem accessing the database
     */
    public Technician(Statement stmt, int id)
        throws DOMProdTestException, SQLException
    {
        // Only the name is read; its row must exist or the constructor throws.
        Object[] row =
            DOMProdTestUtil.getRow(stmt,
                                   "select name from Technician where tech_id=?",
                                   new Object[] { new Integer(id) });
        if (row == null) {
            throw new DOMProdTestException("Technician #" + id + " not found");
        }

        this.id = id;
        name = (String) row[0];
    }

    /**
     * Find the laboratory's technician named as the login user.
     *
     * @param stmt - active database connection
     * @param lab - laboratory
     *
     * @throws DOMProdTestException if the technician is not found
     * @throws SQLException if there is a problem accessing the database
     */
    public Technician(Statement stmt, Laboratory lab)
        throws DOMProdTestException, SQLException
    {
        // The login name from user.name is used as the technician name.
        this(stmt, lab, System.getProperty("user.name"));
    }

    /**
     * Find the laboratory's technician with this name.
     *
     * @param stmt - active database connection
     * @param lab - laboratory
     * @param name - technician name
     *
     * @throws DOMProdTestException if the technician is not found
     * @throws SQLException if there is a problem accessing the database
     */
    public Technician(Statement stmt, Laboratory lab, String name)
        throws DOMProdTestException, SQLException
    {
        // Two queries: find the ID by laboratory and name, then load the row by that ID.
        this(stmt, find(stmt, lab, name));
    }

    /**
     * Add a technician.
     *
     * @param stmt - active database connection
     * @param lab - laboratory
     * @param name - technician name
     *
     * @return new technician ID
     *
     * @throws SQLException if there is a problem accessing the database
     */
    public static int create(Statement stmt, Laboratory lab, String name)
        throws SQLException
    {
        final String[] cols = new String[] { "lab_id", "name" };
        // The technician belongs to the laboratory, and its ID comes from that laboratory's range.
        final Object[] vals = new Object[] { new Integer(lab.getId()), name };

        return DOMProdTestUtil.addId(stmt, "Technician", "tech_id", cols,
                                     vals, lab.getMinimumId(),
                                     lab.getMaximumId());
    }

    /**
     * Find a technician ID.
     *
     * @param stmt - active database connection
     * @param lab - laboratory
     * @param name - technician name
     *
     * @return technician ID
     *
     * @throws DOMProdTestException if the technician is not found
     * @throws SQLException if there is a problem accessing the database
     */
    private static int find(Statement stmt, Laboratory lab, String name)
        throws DOMProdTestException, SQLException
    {
        // The same name in another laboratory is a different technician, so both columns are
        // matched.
        final String qStr =
            "select tech_id from Technician where lab_id=? and name=?";

        int id = DOMProdTestUtil.getId(stmt, qStr,
                                       new Object[] {
                                           new Integer(lab.getId()), name });
        // getId returns -1 when no row matches.
        if (id < 0) {
            throw new DOMProdTestException("No technician " + name +
                                           " found in laboratory " +
                                           lab.getName());
        }

        return id;
    }

    /**
     * Get technician ID.
     *
     * @return technician ID
     */
    public int getId()
    {
        return id;
    }

    /**
     * Get technician name.
     *
     * @return technician name
     */
    public String getName()
    {
        return name;
    }
}
