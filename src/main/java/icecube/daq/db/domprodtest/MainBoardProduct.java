package icecube.daq.db.domprodtest;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Main board, known by its hardware serial number.
 */
public class MainBoardProduct
    extends Product
{
    /**
     * Create a main board.
     *
     * @param id - product ID
     */
    private MainBoardProduct(int id)
    {
        // Private, so instances come only from create.
        super(id);
    }

    /**
     * Add a main board.
     *
     * @param stmt - active database connection
     * @param lab - laboratory
     * @param hardSerial - hardware serial number
     *
     * @return new main board
     *
     * @throws SQLException if there is a problem accessing the database
     */
    public static MainBoardProduct create(Statement stmt, Laboratory lab,
                                          String hardSerial)
        throws SQLException
    {
        // Main boards are given only a hardware serial, while DOMs are given only a tag serial;
        // each lookup keys on its own column.
        final String[] cols = new String[] { "hardware_serial" };
        final Object[] vals = new Object[] { hardSerial };

        // The new ID is drawn from the laboratory's range.
        return new MainBoardProduct(DOMProdTestUtil.addId(stmt, "Product",
                                                          "prod_id", cols,
                                                          vals,
                                                          lab.getMinimumId(),
                                                          lab.getMaximumId()));
    }

    /**
     * Get the product ID of a main board.
     *
     * @param stmt - active database connection
     * @param hardSerial - hardware serial number
     *
     * @return product ID, or -1 if the main board is unknown
     *
     * @throws SQLException if there is a problem accessing the database
     */
    public static int getId(Statement stmt, String hardSerial)
        throws SQLException
    {
        // If the serial appears on several rows, the first row's ID is returned.
        return DOMProdTestUtil.getId(stmt, "select prod_id from Product" +
                                     " where hardware_serial=?",
                                     new Object[] { hardSerial });
    }
}
