package icecube.daq.db.app;

/**
 * Counts of what the STFTorture threads did.
 */
final class Stats
{
    /** Number of tests added. */
    private int addedTests;
    /** Number of results added. */
    private int addedResults;
    /** Number of tests deleted. */
    private int deletedTests;
    /** Number of results deleted. */
    private int deletedResults;

    /**
     * Count an added result.
     */
    synchronized void addedResult()
    {
        // Every method locks this object, so all threads can share one Stats.
        addedResults++;
    }

    /**
     * Count an added test.
     */
    synchronized void addedTest()
    {
        addedTests++;
    }

    /**
     * Count a deleted result.
     */
    synchronized void deletedResult()
    {
        deletedResults++;
    }

    /**
     * Count a deleted test.
     */
    synchronized void deletedTest()
    {
        deletedTests++;
    }

    /**
     * Print the counts.
     */
    synchronized void dump()
    {
        // Locked like the counters, so the four numbers printed are from one moment and no
        // increment lands in between.
        System.out.println("Added " + addedTests + " tests, " + addedResults +
                           " results; deleted " + deletedTests + " tests, " +
                           deletedResults + " results");
    }
}
