package icecube.daq.db.domprodtest;

/**
 * Product registered in the database.
 */
public class Product
{
    /** Product ID. */
    private int id;

    /**
     * Create a product.
     *
     * @param id - product ID
     */
    protected Product(int id)
    {
        // Set once with no setter, so the ID stays fixed for the object's life.
        this.id = id;
    }

    /**
     * Get product ID.
     *
     * @return product ID
     */
    public int getId()
    {
        return id;
    }
}
