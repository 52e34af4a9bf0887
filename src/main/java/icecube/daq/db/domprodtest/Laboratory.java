package icecube.daq.db.domprodtest;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Laboratory which registers products and tests, each laboratory giving
 * new rows IDs from its own range.
 */
public class Laboratory
{
    /** Laboratory ID. */
    private int id;
    /** Laboratory name. */
    private String name;
    /** Lowest ID given to new rows. */
    private int minId;
    /** Highest ID given to new rows. */
    private int maxId;

    /**
     * Find the laboratory of this machine, whose domain ends the host name.
     *
     * @param stmt - active database connection
     *
     * @throws DOMProdTestException if no laboratory matches this machine
     * @throws SQLException if there is a problem accessing the database
     */
    public Laboratory(Statement stmt)
        throws DOMProdTestException, SQLException
    {
        // A plain suffix test: domain "b.c" matches host "a.b.c", and also "xb.c". If several
        // laboratories match, the first row wins.
        this(stmt, find(stmt, "right(?,char_length(domain))=domain",
                        getHostName()));
    }

    /**
     * Load a laboratory.
     *
     * @param stmt - active database connection
     * @param id - laboratory ID
     *
     * @throws DOMProdTestException if the laboratory is not found
     * @throws SQLException if there is a problem accessing the database
     */
    public Laboratory(Statement stmt, int id)
        throws DOMProdTestException, SQLException
    {
        final String qStr =
            "select name,min_id,max_id from Laboratory where lab_id=?";

        // row holds name, min_id and max_id in select order.
        Object[] row = DOMProdTestUtil.getRow(stmt, qStr,
                                              new Object[] { new Integer(id) });
        if (row == null) {
            throw new DOMProdTestException("Laboratory #" + id +
                                           " not found");
        }

        this.id = id;
        name = (String) row[0];
        // Any numeric column type is accepted for the ID bounds.
        minId = ((Number) row[1]).intValue();
        maxId = ((Number) row[2]).intValue();
    }

    /**
     * Load the laboratory with this name.
     *
     * @param stmt - active database connection
     * @param name - laboratory name
     *
     * @throws DOMProdTestException if the laboratory is not found
     * @throws SQLException if there is a problem accessing the database
     */
    public Laboratory(Statement stmt, String name)
        throws DOMProdTestException, SQLException
    {
        this(stmt, find(stmt, "name=?", name));
    }

    /**
     * Add a laboratory.
     *
     * @param stmt - active database connection
     * @param name - laboratory name
     * @param tag - one-letter laboratory tag
     * @param idOffset - lowest ID given to the laboratory's new rows
     * @param idRange - number of IDs above the lowest one
     *
     * @return new laboratory ID
     *
     * @throws SQLException if there is a problem accessing the database
     */
    public static int create(Statement stmt, String name, char tag,
                             int idOffset, int idRange)
        throws SQLException
    {
        final String[] cols = new String[] { "name", "tag", "min_id",
                                             "max_id" };
        // The tag is stored as a one-character string. max_id is idOffset + idRange, so the range
        // holds idRange + 1 IDs: offset 1000 with range 999 covers 1000..1999.
        final Object[] vals = new Object[] { name, String.valueOf(tag),
                                             new Integer(idOffset),
                                             new Integer(idOffset +
                                                         idRange) };

        // Laboratory IDs come from the whole positive int range, not from any laboratory's own
        // range.
        return DOMProdTestUtil.addId(stmt, "Laboratory", "lab_id", cols,
                                     vals, 1, Integer.MAX_VALUE);
    }

    /**
     * Find a laboratory ID.
     *
     * @param stmt - active database connection
     * @param where - condition with one parameter
     * @param value - parameter value
     *
     * @return laboratory ID
     *
     * @throws DOMProdTestException if no laboratory matches
     * @throws SQLException if there is a problem accessing the database
     */
    private static int find(Statement stmt, String where, String value)
        throws DOMProdTestException, SQLException
    {
        // where is pasted into the SQL and must contain exactly one ?, which is bound to value.
        int id = DOMProdTestUtil.getId(stmt, "select lab_id from Laboratory" +
                                       " where " + where,
                                       new Object[] { value });
        // getId returns -1 when no row matches.
        if (id < 0) {
            throw new DOMProdTestException("No laboratory found for " +
                                           value);
        }

        return id;
    }

    /**
     * Get this machine's host name.
     *
     * @return host name
     *
     * @throws DOMProdTestException if the host name is unknown
     */
    private static String getHostName()
        throws DOMProdTestException
    {
        try {
            // The suffix match on domain only works if this name includes the domain part.
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException uhe) {
            throw new DOMProdTestException("Couldn't get host name: " +
                                           uhe.getMessage());
        }
    }

    /**
     * Get laboratory ID.
     *
     * @return laboratory ID
     */
    public int getId()
    {
        return id;
    }

    /**
     * Get the highest ID given to new rows.
     *
     * @return highest ID
     */
    public int getMaximumId()
    {
        return maxId;
    }

    /**
     * Get the lowest ID given to new rows.
     *
     * @return lowest ID
     */
    public int getMinimumId()
    {
        return minId;
    }

    /**
     * Get laboratory name.
     *
     * @return laboratory name
     */
    public String getName()
    {
        return name;
    }
}
