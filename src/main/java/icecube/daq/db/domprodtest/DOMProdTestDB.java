package icecube.daq.db.domprodtest;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

/**
 * Access to the product test database named in <tt>domprodtest.properties</tt>.
 */
public class DOMProdTestDB
{
    /** Name of the settings file on the classpath. */
    private static final String PROPERTIES = "domprodtest.properties";

    /** Connections opened by this object. */
    private ArrayList connList = new ArrayList();
    /** Database settings. */
    private Properties props = new Properties();

    /**
     * Read the database settings.
     *
     * @throws IOException if the settings cannot be read
     */
    public DOMProdTestDB()
        throws IOException
    {
        // Looked up through the class loader, so the name is taken from the classpath root, not
        // relative to this package.
        InputStream in = DOMProdTestDB.class.getClassLoader().
            getResourceAsStream(PROPERTIES);
        // getResourceAsStream returns null instead of throwing when the file is absent.
        if (in == null) {
            throw new IOException("Couldn't find " + PROPERTIES);
        }

        // The stream is closed even if load fails.
        try {
            props.load(in);
        } finally {
            in.close();
        }
    }

    /**
     * Close all connections opened by this object which are still open.
     *
     * @throws SQLException if a connection cannot be closed
     */
    public void close()
        throws SQLException
    {
        // Holds only the last failure; the loop keeps going so every connection gets a close
        // attempt.
        SQLException closeEx = null;

        synchronized (connList) {
            for (Iterator iter = connList.iterator(); iter.hasNext(); ) {
                try {
                    ((Connection) iter.next()).close();
                } catch (SQLException se) {
                    closeEx = se;
                }
            }

            // Emptied even after a failure, so a later close() will not try those connections
            // again.
            connList.clear();
        }

        if (closeEx != null) {
            throw closeEx;
        }
    }

    /**
     * Open a new database connection.
     *
     * @return new connection
     *
     * @throws SQLException if the database cannot be reached
     */
    public Connection getConnection()
        throws SQLException
    {
        // A property missing from the file is passed as null.
        Connection conn =
            DriverManager.getConnection(props.getProperty("url"),
                                        props.getProperty("user"),
                                        props.getProperty("password"));

        // Recorded so close() can reach it; the list is locked because close() may run on another
        // thread.
        synchronized (connList) {
            connList.add(conn);
        }

        return conn;
    }

    /**
     * Create a statement for the connection.
     *
     * @param conn - database connection
     *
     * @return new statement
     *
     * @throws SQLException if there is a problem with the connection
     */
    public Statement getStatement(Connection conn)
        throws SQLException
    {
        return conn.createStatement();
    }
}
