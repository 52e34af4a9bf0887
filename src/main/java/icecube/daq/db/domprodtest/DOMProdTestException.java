package icecube.daq.db.domprodtest;

/**
 * Problem with the product test data.
 */
public class DOMProdTestException
    extends Exception
{
    /**
     * Create an exception.
     *
     * @param msg - description of the problem
     */
    public DOMProdTestException(String msg)
    {
        // Carries a message only; no cause is kept.
        super(msg);
    }
}
