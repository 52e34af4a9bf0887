package icecube.daq.db.domprodtest;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Statement;
import java.util.regex.Pattern;

/**
 * Database helper methods.
 */
public final class DOMProdTestUtil
{
    /** Shape of a DOM serial number such as <tt>XX401P0001</tt>. */
    private static final Pattern DOM_SERIAL =
        Pattern.compile("[A-Z]{2}[0-9]{3}[A-Z][0-9]{4}");

    /**
     * Add a row under the next free ID in the range.
     *
     * @param stmt - active database connection
     * @param table - table name
     * @param idCol - name of the table's ID column
     * @param cols - other column names
     * @param vals - values of the other columns
     * @param minId - lowest ID in the range
     * @param maxId - highest ID in the range
     *
     * @return new ID
     *
     * @throws SQLException if the range is full or the row cannot be added
     */
    public static int addId(Statement stmt, String table, String idCol,
                            String[] cols, Object[] vals, int minId,
                            int maxId)
        throws SQLException
    {
        // The ID column comes first, then the caller's columns; slot 0 of allVals is filled for
        // each try below. cols and vals must be the same length.
        String[] allCols = new String[cols.length + 1];
        Object[] allVals = new Object[vals.length + 1];
        allCols[0] = idCol;
        System.arraycopy(cols, 0, allCols, 1, cols.length);
        System.arraycopy(vals, 0, allVals, 1, vals.length);

        // Starts one above the highest ID already inside [minId, maxId]. With no rows in range
        // max() is null and coalesce gives minId. Example: range 1000..1999 holding 1000..1004
        // starts at 1005. IDs outside the range are ignored, and gaps below the highest are not
        // reused.
        final String qStr = "select coalesce(max(" + idCol + ")+1,?) from " +
            table + " where " + idCol + " between ? and ?";
        final Integer minObj = new Integer(minId);

        // Parameters follow the query's order: the coalesce fallback, then the two between bounds.
        int id = getId(stmt, qStr,
                       new Object[] { minObj, minObj, new Integer(maxId) });
        // A start above maxId skips the loop and throws below. Only a key clash moves on to the
        // next ID; any other SQL error propagates.
        for ( ; id <= maxId; id++) {
            allVals[0] = new Integer(id);
            try {
                insert(stmt, table, allCols, allVals);
                return id;
            } catch (SQLIntegrityConstraintViolationException se) {
                // another connection took this ID first
            }
        }

        // Reached when every ID from the start up to maxId clashed.
        throw new SQLException("No free " + idCol + " in " + table +
                               " between " + minId + " and " + maxId);
    }

    /**
     * Get the ID returned by a query.
     *
     * @param stmt - active database connection
     * @param query - query whose first column is an ID
     *
     * @return first column of the first row, or -1 if there is none
     *
     * @throws SQLException if there is a problem accessing the database
     */
    public static int getId(Statement stmt, String query)
        throws SQLException
    {
        return getId(stmt, query, new Object[0]);
    }

    /**
     * Get the ID returned by a query with parameters.
     *
     * @param stmt - active database connection
     * @param query - query whose first column is an ID
     * @param params - values of the query's parameters
     *
     * @return first column of the first row, or -1 if there is none
     *
     * @throws SQLException if there is a problem accessing the database
     */
    public static int getId(Statement stmt, String query, Object[] params)
        throws SQLException
    {
        Object[] row = getRow(stmt, query, params);
        // A SQL NULL in the first column, such as max() over no rows, also counts as none. Rows
        // after the first are ignored.
        if (row == null || row[0] == null) {
            return -1;
        }

        // Accepts any numeric column type; intValue narrows longer values.
        return ((Number) row[0]).intValue();
    }

    /**
     * Get the ID of the row whose columns hold the values, adding the row
     * if there is none.
     *
     * @param stmt - active database connection
     * @param table - table name
     * @param idCol - name of the table's ID column
     * @param cols - other column names
     * @param vals - values of the other columns
     * @param minId - lowest ID for a new row
     * @param maxId - highest ID for a new row
     *
     * @return ID
     *
     * @throws SQLException if there is a problem accessing the database
     */
    public static int getOrAddId(Statement stmt, String table, String idCol,
                                 String[] cols, Object[] vals, int minId,
                                 int maxId)
        throws SQLException
    {
        // <=> is MySQL's null-safe equality, so a null value matches a null column where = would
        // match nothing. With no cols there is no where clause and the first row of the table is
        // returned.
        StringBuffer qBuf = new StringBuffer("select ").append(idCol).
            append(" from ").append(table);
        for (int i = 0; i < cols.length; i++) {
            qBuf.append(i == 0 ? " where " : " and ").append(cols[i]).
                append("<=>?");
        }

        // vals are bound in the same order as cols.
        int id = getId(stmt, qBuf.toString(), vals);
        if (id < 0) {
            id = addId(stmt, table, idCol, cols, vals, minId, maxId);
        }

        return id;
    }

    /**
     * Get the first row returned by a query with parameters.
     *
     * @param stmt - active database connection
     * @param query - database query
     * @param params - values of the query's parameters
     *
     * @return column values of the first row, or <tt>null</tt> if there is
     *         none
     *
     * @throws SQLException if there is a problem accessing the database
     */
    public static Object[] getRow(Statement stmt, String query,
                                  Object[] params)
        throws SQLException
    {
        // Statement and result set are closed on every path, including the early null return.
        PreparedStatement ps = prepare(stmt, query, params);
        try {
            ResultSet rs = ps.executeQuery();
            try {
                if (!rs.next()) {
                    return null;
                }

                // JDBC columns are numbered from 1; row is indexed from 0.
                Object[] row = new Object[rs.getMetaData().getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }

                return row;
            } finally {
                rs.close();
            }
        } finally {
            ps.close();
        }
    }

    /**
     * Add a row.
     *
     * @param stmt - active database connection
     * @param table - table name
     * @param cols - column names
     * @param vals - column values
     *
     * @throws SQLException if the row cannot be added
     */
    public static void insert(Statement stmt, String table, String[] cols,
                              Object[] vals)
        throws SQLException
    {
        // ")values(" also closes the column list. Example: table T with cols {x, y} gives "insert
        // into T(x,y)values(?,?)".
        StringBuffer cmdBuf = new StringBuffer("insert into ").append(table);
        StringBuffer valBuf = new StringBuffer(")values(");
        for (int i = 0; i < cols.length; i++) {
            cmdBuf.append(i == 0 ? '(' : ',').append(cols[i]);
            valBuf.append(i == 0 ? "?" : ",?");
        }

        update(stmt, cmdBuf.append(valBuf).append(')').toString(), vals);
    }

    /**
     * Is this a DOM serial number, such as <tt>XX401P0001</tt>?
     *
     * @param str - serial number
     *
     * @return <tt>true</tt> for two letters, three digits, a letter and
     *         four digits
     */
    public static boolean isDOMSerial(String str)
    {
        // matches() requires the whole string to fit, so extra leading or trailing characters
        // fail. A null str throws NullPointerException.
        return DOM_SERIAL.matcher(str).matches();
    }

    /**
     * Prepare a statement on the connection.
     *
     * @param stmt - active database connection
     * @param sql - SQL with a <tt>?</tt> for each parameter
     * @param params - values of the parameters
     *
     * @return prepared statement
     *
     * @throws SQLException if there is a problem accessing the database
     */
    private static PreparedStatement prepare(Statement stmt, String sql,
                                             Object[] params)
        throws SQLException
    {
        // Prepared on the statement's own connection; the Statement serves only to reach it.
        // params must hold one value per ?, bound from index 1.
        PreparedStatement ps = stmt.getConnection().prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }

        return ps;
    }

    /**
     * Quote a string for SQL.
     *
     * @param str - string
     *
     * @return quoted string, or <tt>NULL</tt> for a null string
     */
    public static String quoteString(String str)
    {
        // null becomes the bare SQL keyword, unquoted.
        if (str == null) {
            return "NULL";
        }

        StringBuffer buf = new StringBuffer("'");
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            // Quote and backslash are each preceded by a backslash: it's becomes 'it\'s'.
            if (ch == '\'' || ch == '\\') {
                buf.append('\\');
            }
            buf.append(ch);
        }

        return buf.append('\'').toString();
    }

    /**
     * Run an update with parameters.
     *
     * @param stmt - active database connection
     * @param sql - SQL with a <tt>?</tt> for each parameter
     * @param params - values of the parameters
     *
     * @return number of rows changed
     *
     * @throws SQLException if there is a problem accessing the database
     */
    public static int update(Statement stmt, String sql, Object[] params)
        throws SQLException
    {
        // Closed even when the update throws.
        PreparedStatement ps = prepare(stmt, sql, params);
        try {
            return ps.executeUpdate();
        } finally {
            ps.close();
        }
    }
}
