package icecube.daq.db.domprodtest;

import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

/**
 * DOM, known by its tag serial number and assembled on a main board.
 */
public class DOMProduct
    extends Product
{
    /**
     * Create a DOM.
     *
     * @param id - product ID
     */
    private DOMProduct(int id)
    {
        // Private, so instances come only from create.
        super(id);
    }

    /**
     * Add a DOM and its assembly on a main board.
     *
     * @param stmt - active database connection
     * @param lab - laboratory
     * @param tech - technician who assembled the DOM
     * @param mainBdId - main board's product ID
     * @param tagSerial - DOM's tag serial number
     *
     * @return new DOM
     *
     * @throws SQLException if there is a problem accessing the database
     */
    public static DOMProduct create(Statement stmt, Laboratory lab,
                                    Technician tech, int mainBdId,
                                    String tagSerial)
        throws SQLException
    {
        // The product and its assembly both take IDs from the laboratory's range.
        final int minId = lab.getMinimumId();
        final int maxId = lab.getMaximumId();

        // The product row goes first because the assembly row refers to its ID.
        final int id =
            DOMProdTestUtil.addId(stmt, "Product", "prod_id",
                                  new String[] { "tag_serial" },
                                  new Object[] { tagSerial }, minId, maxId);

        final String[] aCols = new String[] { "prod_id", "tech_id",
                                              "date_assembled" };
        // Assembly date is the current time on this machine's clock.
        final Object[] aVals =
            new Object[] { new Integer(id), new Integer(tech.getId()),
                           new Timestamp(System.currentTimeMillis()) };
        // A different table, but drawn from the same min/max range as the product.
        final int assemId = DOMProdTestUtil.addId(stmt, "Assembly",
                                                  "assem_id", aCols, aVals,
                                                  minId, maxId);

        // Links the new assembly to the main board, which lets getId(stmt, serial) walk from the
        // board's hardware serial to this DOM.
        DOMProdTestUtil.insert(stmt, "AssemblyProduct",
                               new String[] { "assem_id", "prod_id" },
                               new Object[] { new Integer(assemId),
                                              new Integer(mainBdId) });

        return new DOMProduct(id);
    }

    /**
     * Get the ID of this DOM's assembly.
     *
     * @param stmt - active database connection
     *
     * @return assembly ID, or -1 if there is none
     *
     * @throws SQLException if there is a problem accessing the database
     */
    public int getAssemblyId(Statement stmt)
        throws SQLException
    {
        // If several assemblies name this product, the first row's ID is returned.
        return DOMProdTestUtil.getId(stmt, "select assem_id from Assembly" +
                                     " where prod_id=?",
                                     new Object[] { new Integer(getId()) });
    }

    /**
     * Get the product ID of the DOM assembled on a main board.
     *
     * @param stmt - active database connection
     * @param mainBdHardSerial - main board's hardware serial number
     *
     * @return product ID, or -1 if there is none
     *
     * @throws SQLException if there is a problem accessing the database
     */
    public static int getId(Statement stmt, String mainBdHardSerial)
        throws SQLException
    {
        // Walks from the board's hardware serial through AssemblyProduct to the Assembly row and
        // returns the assembled DOM's prod_id; the first row wins if several match.
        final String qStr = "select a.prod_id" +
            " from Product p,AssemblyProduct ap,Assembly a" +
            " where p.hardware_serial=? and ap.prod_id=p.prod_id" +
            " and a.assem_id=ap.assem_id";

        return DOMProdTestUtil.getId(stmt, qStr,
                                     new Object[] { mainBdHardSerial });
    }
}
