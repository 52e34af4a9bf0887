/*
 * Multi-threaded stress test for the STF test and result tables. The constructor parses options,
 * creates a fake laboratory, technician, main board and DOM, and starts the requested number of
 * TortureThreads. The threads share this object's test and result lists and its Random. Each
 * thread, on its own connection, repeatedly adds or deletes a random test or result. When every
 * thread has finished, cleanStatic deletes everything still recorded plus the fake fixtures, the
 * shared statement, connection and run are closed, and the counters in Stats are printed.
 */
package icecube.daq.db.app;

import icecube.daq.db.domprodtest.DOMProdTestException;
import icecube.daq.db.domprodtest.DOMProduct;
import icecube.daq.db.domprodtest.Laboratory;
import icecube.daq.db.domprodtest.MainBoardProduct;
import icecube.daq.db.domprodtest.Product;
import icecube.daq.db.domprodtest.Technician;
import icecube.daq.db.stftest.STFResult;
import icecube.daq.db.stftest.STFRun;
import icecube.daq.db.stftest.STFSchemaParser;
import icecube.daq.db.stftest.STFTest;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

public final class STFTorture
{
    /**
     * Used when -r or -t is absent. numReps is per thread, so the default run does 200 operations
     * in total.
     */
    private static final int DEFAULT_REPS = 100;
    private static final int DEFAULT_THREADS = 2;

    private int numReps;
    private int numThreads;
    /**
     * Long.MIN_VALUE stands for "no -s given". For that reason a seed of exactly Long.MIN_VALUE is
     * treated as unseeded.
     */
    private long randomSeed;

    /**
     * One Random is shared by all threads, both for choosing operations and for choosing list
     * entries.
     */
    private Random random;

    private Laboratory lab;
    private Technician tech;
    private MainBoardProduct mainBd;
    private DOMProduct dom;

    /**
     * These lists hold the tests and results saved so far. Threads lock each list while choosing
     * or removing entries, and cleanStatic deletes whatever remains in them at the end.
     */
    private ArrayList tests;
    private ArrayList results;

    /**
     * The whole run takes place inside the constructor, and it returns only after all threads have
     * stopped and cleanup is done.
     */
    private STFTorture(String[] args)
        throws DOMProdTestException, IOException, SQLException
    {
        numReps = DEFAULT_REPS;
        numThreads = DEFAULT_THREADS;
        randomSeed = Long.MIN_VALUE;

        processArgs(args);

        random = new Random();
        if (randomSeed != Long.MIN_VALUE) {
            random.setSeed(randomSeed);
        }

        // The fixtures start as null so that cleanStatic, which runs from finally, deletes only
        // the ones actually created if a create step throws partway.
        lab = null;
        tech = null;
        mainBd = null;
        dom = null;

        STFRun run = new STFRun();
        Connection conn = run.getConnection();
        Statement stmt = run.getStatement(conn);
        Stats stats = new Stats();

        try {
            int fakeOffset = 1900000000;
            int fakeRange = 99999999;

            int labId = Laboratory.create(stmt, "FAKE", 'F', fakeOffset,
                                          fakeRange);
            lab = new Laboratory(stmt, labId);

            int techId = Technician.create(stmt, lab, "FAKE");
            tech = new Technician(stmt, techId);

            mainBd = MainBoardProduct.create(stmt, lab, "fake");

            String fakeDOMSerial = "XX401P0001";
            dom = DOMProduct.create(stmt, lab, tech, mainBd.getId(),
                                    fakeDOMSerial);

            // The lists are created only once the fixtures exist. If a fixture create fails, they
            // stay null and cleanStatic skips them.
            tests = new ArrayList();
            results = new ArrayList();

            run.setLaboratory(lab.getName());
            run.setTechnician(tech.getName());

            // All threads share run and stats, but each opens its own connection and statement
            // inside torture.
            Thread[] thread = new Thread[numThreads];
            for (int i = 0; i < numThreads; i++) {
                thread[i] =
                    new TortureThread(this, "T" + i, run, stats);
            }

            System.out.println("Waiting for threads");

            for (int i = 0; i < numThreads; i++) {
                thread[i].start();
            }

            // This loop busy-waits with yield instead of join, and ends once a full pass finds no
            // live thread.
            boolean oneAlive = true;
            while (oneAlive) {
                Thread.yield();

                oneAlive = false;
                for (int i = 0; i < thread.length; i++) {
                    oneAlive |= thread[i].isAlive();
                }
            }
        } finally {
            // Cleanup runs before the statement is closed because it uses that statement.
            cleanStatic(stmt);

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

            try {
                run.close();
            } catch (SQLException se) {
                // ignore errors on close
            }
        }

        // Only reached when the block above completes. If a fixture create throws, the exception
        // propagates after cleanup and no stats are printed.
        stats.dump();
    }

    /**
     * Picks the main board or the DOM with equal chance, then a random saved test. It builds fake
     * result XML for that pair and saves it through the shared run. The tests lock is held only
     * while choosing, so the save itself runs concurrently with other threads.
     */
    private void addResult(Statement stmt, STFRun run)
    {
        Product product;
        if (random.nextInt(2) == 0) {
            product = mainBd;
        } else {
            product = dom;
        }

        STFTest test;
        synchronized (tests) {
            int numTests = tests.size();
            if (numTests == 0) {
                System.err.println("deleteTest called but no tests found");
                return;
            }

            // nextInt(n) returns 0 to n-1, so with 3 tests the index is 0, 1 or 2.
            int num = random.nextInt(numTests);
            test = (STFTest) tests.get(num);
        }

        String resultXML = FakeResultString.get(stmt, test, product);

        double fakeTemp = 12.34;

        ArrayList rList;
        try {
            // run.save returns a mixed list. Exception entries are printed and dropped, STFResult
            // entries are recorded, and anything else is reported.
            rList = run.save(resultXML, false, fakeTemp);
        } catch (DOMProdTestException dpte) {
            System.err.println("Couldn't save result");
            dpte.printStackTrace();
            return;
        }

        synchronized (results) {
            Iterator rIter = rList.iterator();
            while (rIter.hasNext()) {
                Object obj = rIter.next();
                if (obj instanceof Exception) {
                    ((Exception) obj).printStackTrace();
                    continue;
                }
                if (obj instanceof STFResult) {
                    results.add(obj);
                } else {
                    System.err.println("Unknown result object " +
                                       obj.getClass().getName() +
                                       ": " + obj);
                }
            }
        }
    }

    /**
     * Generates fake test XML, parses it and saves it under the fake laboratory. The test is
     * recorded only if both steps succeed, and a failure at either step is printed and nothing is
     * added.
     */
    private void addTest(Statement stmt)
    {
        String testXML = FakeTestString.get();

        STFTest test;
        try {
            test = STFSchemaParser.parse(testXML);
        } catch (Exception ex) {
            System.err.println("Couldn't parse testXML\n" + testXML);
            ex.printStackTrace();
            test = null;
        }

        if (test != null) {
            try {
                test.save(stmt, lab);
            } catch (Exception ex) {
                System.err.println("Couldn't save test " + test);
                ex.printStackTrace();
                test = null;
            }

            if (test != null) {
                synchronized (tests) {
                    tests.add(test);
                }
            }
        }
    }

    /**
     * Deletes in this order: recorded results, recorded tests, the DOM, the main board, the
     * technician, then the laboratory. Each failure is printed and the remaining steps still run.
     */
    private void cleanStatic(Statement stmt)
    {
        if (results != null && results.size() > 0) {
            Iterator iter = results.iterator();
            while (iter.hasNext()) {
                STFResult result = (STFResult) iter.next();
                try {
                    result.delete(stmt);
                } catch (SQLException se) {
                    System.err.println("Failed to delete result " + result);
                    se.printStackTrace();
                }
            }
        }

        if (tests != null && tests.size() > 0) {
            Iterator iter = tests.iterator();
            while (iter.hasNext()) {
                STFTest test = (STFTest) iter.next();
                try {
                    test.delete(stmt);
                } catch (SQLException se) {
                    System.err.println("Failed to delete test " + test);
                    se.printStackTrace();
                }
            }
        }

        if (dom != null) {
            try {
                deleteDOM(stmt, dom);
            } catch (SQLException se) {
                System.err.println("Failed to delete DOM " + dom);
                se.printStackTrace();
            }
        }

        if (mainBd != null) {
            try {
                deleteMainBoard(stmt, mainBd);
            } catch (SQLException se) {
                System.err.println("Failed to delete MainBoard " + mainBd);
                se.printStackTrace();
            }
        }

        if (tech != null) {
            try {
                deleteTechnician(stmt, tech);
            } catch (SQLException se) {
                System.err.println("Failed to delete technician " +
                                   tech.getName());
                se.printStackTrace();
            }
        }

        if (lab != null) {
            try {
                deleteLaboratory(stmt, lab);
            } catch (SQLException se) {
                System.err.println("Failed to delete laboratory " +
                                   lab.getName());
                se.printStackTrace();
            }
        }
    }

    /**
     * The assembly id is read before any delete. The Assembly row and its AssemblyProduct links
     * are removed, and then the DOM's Product row.
     */
    private final static void deleteDOM(Statement stmt, DOMProduct dom)
        throws SQLException
    {
        int assemId = dom.getAssemblyId(stmt);

        String delA = "delete from Assembly where assem_id=" + assemId;
        stmt.executeUpdate(delA);

        String delAP = "delete from AssemblyProduct where assem_id=" +
            assemId;
        stmt.executeUpdate(delAP);

        String delP = "delete from Product where prod_id=" + dom.getId();
        stmt.executeUpdate(delP);
    }

    private final static void deleteLaboratory(Statement stmt, Laboratory lab)
        throws SQLException
    {
        String del = "delete from Laboratory where lab_id=" + lab.getId();
        stmt.executeUpdate(del);
    }

    /**
     * AssemblyProduct rows naming this main board are removed before its Product row.
     */
    private final static void deleteMainBoard(Statement stmt,
                                              MainBoardProduct mainBd)
        throws SQLException
    {
        String delAP = "delete from AssemblyProduct where prod_id=" +
            mainBd.getId();
        stmt.executeUpdate(delAP);

        String delP = "delete from Product where prod_id=" + mainBd.getId();
        stmt.executeUpdate(delP);
    }

    /**
     * The chosen result is removed from the list and deleted from the database while the results
     * lock is still held. This serialises result deletes and result recording across threads.
     */
    private void deleteResult(Statement stmt)
    {
        synchronized (results) {
            int numResults = results.size();
            if (numResults == 0) {
                System.err.println("deleteResult called but no results found");
                return;
            }

            int num = random.nextInt(numResults);
            STFResult result = (STFResult) results.remove(num);

            try {
                result.delete(stmt);
            } catch (SQLException se) {
                System.err.println("Failed to delete result " + result);
                se.printStackTrace();
            }
        }
    }

    private final static void deleteTechnician(Statement stmt, Technician tech)
        throws SQLException
    {
        String del = "delete from Technician where tech_id=" + tech.getId();
        stmt.executeUpdate(del);
    }

    /**
     * Like deleteResult, the database delete happens under the tests lock. addResult cannot pick a
     * test while another thread is deleting one.
     */
    private void deleteTest(Statement stmt)
    {
        synchronized (tests) {
            int numTests = tests.size();
            if (numTests == 0) {
                System.err.println("deleteTest called but no tests found");
                return;
            }

            int num = random.nextInt(numTests);
            STFTest test = (STFTest) tests.remove(num);

            try {
                test.delete(stmt);
            } catch (SQLException se) {
                System.err.println("Failed to delete test " + test);
                se.printStackTrace();
            }
        }
    }

    /**
     * Options are matched on their second character only, so "-r" and "-reps" both set
     * repetitions, and the value is the next argument. A missing value stops parsing. Unknown
     * keywords and bad numbers are reported and parsing continues, and any of these ends in the
     * usage message and exit status 1.
     */
    private void processArgs(String[] args)
    {
        boolean usage = false;

        for (int i = 0; i < args.length; i++) {
            if (args[i].length() < 2 || args[i].charAt(0) != '-') {
                System.err.println("Unknown keyword '" + args[i] + "'");
                usage = true;
            } else if (args[i].charAt(1) == 'r') {
                // number of repetitions
                i++;
                if (i >= args.length) {
                    System.err.println("No argument found for '-r(epetitions)'");
                    usage = true;
                    break;
                }

                try {
                    numReps = Integer.parseInt(args[i]);
                } catch (NumberFormatException nfe) {
                    System.err.println("Bad number of repetitions '" + args[i] +
                                       "': " + nfe.getMessage());
                    usage = true;
                }
            } else if (args[i].charAt(1) == 's') {
                // random seed
                i++;
                if (i >= args.length) {
                    System.err.println("No argument found for '-s(eedRandom)'");
                    usage = true;
                    break;
                }

                try {
                    randomSeed = Long.parseLong(args[i]);
                } catch (NumberFormatException nfe) {
                    System.err.println("Bad random seed '" + args[i] +
                                       "': " + nfe.getMessage());
                    usage = true;
                }
            } else if (args[i].charAt(1) == 't') {
                // number of threads
                i++;
                if (i >= args.length) {
                    System.err.println("No argument found for '-t(hreads)'");
                    usage = true;
                    break;
                }

                try {
                    numThreads = Integer.parseInt(args[i]);
                } catch (NumberFormatException nfe) {
                    System.err.println("Bad number of threads '" + args[i] +
                                       "': " + nfe.getMessage());
                    usage = true;
                }
            }
        }

        if (usage) {
            System.err.println("Usage: " + getClass().getName() +
                               " [-r(epetitions) numReps]" +
                               " [-s(eedRandom) seedNum]" +
                               " [-t(hreads) numThreads]");
            System.exit(1);
        }
    }

    static class TortureThread
        extends Thread
    {
        private STFRun run;
        private Stats stats;
        /**
         * The owner supplies the shared lists, Random, numReps and the add/delete helpers.
         */
        private final STFTorture owner;

        TortureThread(STFTorture owner, String name, STFRun run,
                      Stats stats)
            throws DOMProdTestException, IOException, SQLException
        {
            super(name);

            this.owner = owner;
            this.run = run;
            this.stats = stats;
        }

        public void run()
        {
            try {
                torture();
            } catch (SQLException se) {
                se.printStackTrace();
            }
        }

        /**
         * Each repetition adds a test while none is recorded, otherwise adds a result while none
         * is recorded, and otherwise picks one of four operations at random. For example, a fresh
         * run's first step adds a test and its second adds a result if that test was saved. Stats
         * are counted even when the helper only printed an error and returned.
         */
        private void torture()
            throws SQLException
        {
            Connection conn = run.getConnection();
            Statement stmt = run.getStatement(conn);

            try {
                for (int i = 0; i < owner.numReps; i++) {
                    if (owner.tests.size() == 0) {
                        owner.addTest(stmt);
                        stats.addedTest();
                    } else if (owner.results.size() == 0) {
                        owner.addResult(stmt, run);
                        stats.addedResult();
                    } else {
                        // nextInt(allChoices) yields 0 to 3, so each of these four cases has an
                        // equal chance.
                        final int addFakeTest = 0;
                        final int addFakeResult = 1;
                        final int deleteFakeTest = 2;
                        final int deleteFakeResult = 3;
                        final int allChoices = 4;

                        switch (owner.random.nextInt(allChoices)) {
                        case addFakeTest:
                            owner.addTest(stmt);
                            stats.addedTest();
                            break;
                        case addFakeResult:
                            owner.addResult(stmt, run);
                            stats.addedResult();
                            break;
                        case deleteFakeTest:
                            owner.deleteTest(stmt);
                            stats.deletedTest();
                            break;
                        case deleteFakeResult:
                            owner.deleteResult(stmt);
                            stats.deletedResult();
                            break;
                        default:
                            System.err.println("BOGUS");
                            break;
                        }
                    }
                }
            } finally {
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
            }
        }
    }

    /**
     * Options are handled in the constructor, which also runs the whole test.
     */
    public final static void main(String[] args)
        throws DOMProdTestException, IOException, SQLException
    {
        new STFTorture(args);
    }
}
