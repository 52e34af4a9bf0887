package icecube.daq.db.stftest;

import icecube.daq.db.domprodtest.DOMProdTestException;
import icecube.daq.db.domprodtest.DOMProdTestUtil;
import icecube.daq.db.domprodtest.Laboratory;

import java.io.IOException;
import java.io.PrintStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Class to load/dump data to an XML file.
 */
public class STFTest
{
    /** Database ID for test. */
    private int id = -1;
    /** Test name. */
    private String name;
    /** Test version. */
    private String version;
    /** Test description. */
    private String description;
    /** list of dependent FPGAs. */
    private ArrayList depList = new ArrayList();
    /** list of parameters. */
    private ArrayList paramList = new ArrayList();

    /** create blank test. */
    public STFTest()
        throws DOMProdTestException, IOException
    {
        // nothing to do
    }

    /**
     * create test with the specified name/version pair
     *
     * @param stmt - active database connection
     * @param name - Test name
     * @param version - Test version
     *
     * @throws IOException if there is a problem finding the config directory
     * @throws SQLException if there is a problem loading from the database
     */
    public STFTest(Statement stmt, String name, String version)
        throws DOMProdTestException, IOException, SQLException
    {
        if (name == null) {
            throw new DOMProdTestException("Test name cannot be null");
        }
        if (version == null) {
            throw new DOMProdTestException("Test version cannot be null");
        }

        this.name = name;
        this.version = version;

        String qStr = ("select t.stf_test_id,t.description from STFTest t," +
                       "STFTestType tt where tt.name=" +
                       DOMProdTestUtil.quoteString(name) +
                       " and tt.stf_testtype_id=t.stf_testtype_id" +
                       " and t.version=" +
                       DOMProdTestUtil.quoteString(version));

        ResultSet rs = stmt.executeQuery(qStr);

        // The exception is held until the result set is closed and is then rethrown, so a failed
        // lookup does not leave the result set open. The same pattern recurs in the other query
        // methods.
        SQLException resultEx = null;
        try {
            // The name and version must match exactly one test. Both zero matches and several
            // matches are reported as SQLException.
            if (!rs.next()) {
                throw new SQLException("Test " + name + " version " +
                                       version + " not found");
            }

            id = rs.getInt(1);
            description = rs.getString(2);

            if (rs.next()) {
                throw new SQLException("Found multiple matches for test " +
                                       name + " version " + version);
            }
        } catch (SQLException se) {
            resultEx = se;
        }

        try {
            rs.close();
        } catch (SQLException se) {
            // ignore problems closing tmp result set
        }

        if (resultEx != null) {
            throw resultEx;
        }

        // Parameters are loaded only after id has been read from the row found above.
        loadParameters(stmt);
    }

    /**
     * Add parameter.
     *
     * @param param - test parameter
     */
    public void add(STFParameter param)
    {
        paramList.add(param);
    }

    /**
     * Add dependency.
     *
     * @param depName - dependency name
     */
    public void add(String depName)
    {
        depList.add(depName);
    }

    /**
     * Add a new type to the database.
     *
     * @return the new ID
     */
    private static final int createTypeId(Statement stmt, Laboratory lab,
                                          String name)
        throws SQLException
    {
        final String[] cols = new String[] { "name" };
        final Object[] vals = new Object[] { name };

        // New type ids are drawn from this lab's minimum to maximum id range.
        return DOMProdTestUtil.addId(stmt, "STFTestType", "stf_testtype_id",
                                     cols, vals, lab.getMinimumId(),
                                     lab.getMaximumId());
    }

    /**
     * Delete test.
     *
     * @param stmt - database connection
     *
     * @throws SQLException if there is a problem accessing the database
     */
    public void delete(Statement stmt)
        throws SQLException
    {
        // Every table used before the unlock, including STFTestType read by getTypeId, has to
        // appear in this list. Lock all of them in one statement.
        final String lStr = "lock tables STFTest write" +
            ",STFTestType write" +
            ",STFTestDependency write" +
            ",STFParameter write" +
            ",STFTestParameter write";
        stmt.executeUpdate(lStr);

        try {
            final String fStr =
                new StringBuffer("delete from STFTestDependency where stf_test_id=").
                append(id).toString();
            stmt.executeUpdate(fStr);

            // This must run while this test's STFTestParameter rows still exist. Once they are
            // deleted, a parameter used only by this test has no rows left, so it would never be
            // collected and would stay in STFParameter.
            deleteTestParams(stmt);

            // delete all parameter entries for this test
            final String pStr =
                new StringBuffer("delete from STFTestParameter where stf_test_id=").
                append(id).toString();
            stmt.executeUpdate(pStr);

            // This must run before this test's STFTest row is deleted. The type is removed only
            // when the count is exactly 1, meaning this test is its sole user. After that delete,
            // the grouped count would return no row and deleteTestType would throw.
            deleteTestType(stmt);

            // delete test
            final String dStr =
                new StringBuffer("delete from STFTest where stf_test_id=").
                append(id).toString();
            int rows = stmt.executeUpdate(dStr);
            if (rows != 1) {
                throw new SQLException("Expected to delete 1 row, not " + rows);
            }
        } finally {
            // This runs even when a delete or the row-count check throws, so the tables are always
            // unlocked. Rows deleted before the failure stay deleted.
            final String uStr = "unlock tables";
            stmt.executeUpdate(uStr);
        }
    }

    /**
     * Delete all parameters which were added by this test.
     *
     * @param stmt - database connection
     *
     * @throws SQLException if there is a problem accessing the database
     */
    private void deleteTestParams(Statement stmt)
        throws SQLException
    {
        final String qStr = "select stf_param_id,stf_test_id" +
            " from STFTestParameter order by stf_param_id,stf_test_id";
        final ResultSet rs = stmt.executeQuery(qStr);

        // get list of parameters to delete
        ArrayList uniqueParams = new ArrayList();

        int paramId = -1;
        boolean unique = false;

        SQLException resultEx = null;

        boolean looping = true;
        while (looping) {
            try {
                if (!rs.next()) {
                    looping = false;
                    break;
                }

                final int paramTmp = rs.getInt(1);
                final int tstId = rs.getInt(2);

                // if we haven't seen parameter yet
                if (paramTmp != paramId) {
                    // check on previous parameter
                    if (paramId >= 0 && unique) {
                        // Flush the finished run when a new parameter id appears. The -1 start
                        // value means the first row has no earlier run to flush.
                        uniqueParams.add(new Integer(paramId));
                    }

                    // set values for new parameter
                    paramId = paramTmp;
                    // Rows arrive sorted by parameter then test, so each parameter forms one run.
                    // A parameter counts as owned only if every row in its run belongs to this
                    // test. For rows (5,7),(5,9),(6,7) with id 7, parameter 5 is shared with test
                    // 9 and is kept, while parameter 6 is collected.
                    unique = (tstId == id);
                } else {
                    // A single row from another test clears the flag for the rest of the run, so
                    // the order of rows within the run does not matter.
                    unique = unique && (tstId == id);
                }
            } catch (SQLException se) {
                resultEx = se;
                looping = false;
            }
        }

        try {
            rs.close();
        } catch (SQLException se) {
            // ignore problems closing from exception
        }

        if (resultEx != null) {
            throw resultEx;
        }

        // check on previous parameter
        if (paramId >= 0 && unique) {
            // The last run is never followed by a new id inside the loop, so it is flushed here
            // after the result set is exhausted.
            uniqueParams.add(new Integer(paramId));
        }

        // without a WHERE clause every parameter would be deleted
        if (uniqueParams.isEmpty()) {
            return;
        }

        // delete parameters
        StringBuffer cmdBuf = new StringBuffer("delete from STFParameter");

        // The first id gets WHERE and the rest get OR. Ids 6 and 8 give "delete from STFParameter
        // WHERE stf_param_id=6 OR stf_param_id=8".
        boolean needWhere = true;
        Iterator iter = uniqueParams.iterator();
        while (iter.hasNext()) {
            if (!needWhere) {
                cmdBuf.append(" OR stf_param_id=");
            } else {
                cmdBuf.append(" WHERE stf_param_id=");
                needWhere = false;
            }

            cmdBuf.append(iter.next());
        }

        stmt.executeUpdate(cmdBuf.toString());
    }

    /**
     * Delete test type.
     *
     * @param stmt - database connection
     *
     * @throws SQLException if there is a problem accessing the database
     */
    private void deleteTestType(Statement stmt)
        throws SQLException
    {
        final int typeId = getTypeId(stmt);

        final String qStr = "select count(stf_testtype_id)" +
            " from STFTest where stf_testtype_id=" +
            typeId + " group by stf_testtype_id";

        final ResultSet rs = stmt.executeQuery(qStr);

        SQLException resultEx = null;

        int numEntries = 0;
        try {
            if (!rs.next()) {
                throw new SQLException("Test " + name + " version " +
                                       version + " type count not found");
            }

            numEntries = rs.getInt(1);
        } catch (SQLException se) {
            resultEx = se;
        }

        try {
            rs.close();
        } catch (SQLException se) {
            // ignore problems closing from exception
        }

        if (resultEx != null) {
            throw resultEx;
        }

        // A count above 1 means other test versions still use this type, so it is kept.
        if (numEntries == 1) {
            final String dStr =
                "delete from STFTestType where stf_testtype_id=" + typeId;
            stmt.executeUpdate(dStr);
        }
    }

    /**
     * Dump test data to XML file.
     *
     * @param ps - stream used for dumps
     */
    public void dump(PrintStream ps)
    {
        final String indent = "    ";
        String nameSpace = "http://daq.example/icecube/daq/stf";
        String schemaInstance = "http://www.w3.org/2001/XMLSchema-instance";
        String schemaLocation =
            "http://daq.example/icecube/daq/stf" +
            " file:/Volumes/IceCube/WorkSpaces/junk/stf/" +
            "private/stf-apps/" + name + ".xsd";

        ps.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        ps.println("<stf:test xmlns:stf=\"" + nameSpace + "\"");
        ps.println("          xmlns:xsi=\"" + schemaInstance + "\"");
        ps.println("          xsi:schemaLocation=\"" + schemaLocation + "\"");
        ps.println(">");
        ps.println("    <name>" + name + "</name>");
        ps.println("    <description>" + description + "</description>");
        ps.println("    " + getVersionXML());
        // Each parameter is written with a leading four-space indent, plus the same indent for any
        // nested lines.
        for (Iterator iter = paramList.iterator(); iter.hasNext(); ) {
            ((STFParameter) iter.next()).dump(ps, "    ", indent);
        }
        ps.println("</stf:test>");
    }

    /**
     * Get dependency ID.
     *
     * @param stmt - database connection
     * @param lab - laboratory id
     * @param name - dependency name
     *
     * @throws SQLException if there is a database problem
     */
    private int getDependencyId(Statement stmt, Laboratory lab, String name)
        throws SQLException
    {
        final String[] cols = new String[] { "name" };
        final Object[] vals = new Object[] { name };

        return DOMProdTestUtil.getOrAddId(stmt, "STFDependency",
                                          "stf_dep_id", cols, vals,
                                          lab.getMinimumId(),
                                          lab.getMaximumId());
    }

    /**
     * Get test description.
     *
     * @return test description
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * Get test ID.
     *
     * @param stmt - active database connection
     * @param lab - laboratory id
     *
     * @return test ID
     *
     * @throws DOMProdTestException if there is a problem
     * @throws SQLException if there is a problem accessing the database
     */
    public int getId(Statement stmt, Laboratory lab)
        throws DOMProdTestException, SQLException
    {
        // The id is cached after the first lookup or insert. Later calls to setName or setVersion
        // do not reset it, so the earlier id keeps being returned.
        if (id >= 0) {
            return id;
        }

        if (name == null) {
            throw new DOMProdTestException("Test name is not set");
        }

        if (version == null) {
            throw new DOMProdTestException("Test version is not set");
        }

        int typeId;
        try {
            // A type that is not found surfaces as an SQLException from getTypeId. Any
            // SQLException here leads to creating a new type inside this lab's id range.
            typeId = getTypeId(stmt);
        } catch (SQLException se) {
            typeId = createTypeId(stmt, lab, name);
        }

        String qStr = "select stf_test_id from STFTest" +
            " where stf_testtype_id=" + typeId +
            " and version=" + DOMProdTestUtil.quoteString(version);
        id = DOMProdTestUtil.getId(stmt, qStr);

        // A negative id means no STFTest row matched this type and version, so a new one is
        // inserted.
        if (id < 0) {
            final String[] cols;
            final Object[] vals;
            // When the description is null, the description column is left out of the insert
            // rather than given a value.
            if (description == null) {
                cols = new String[] { "stf_testtype_id", "version" };
                vals = new Object[] { new Integer(typeId), version };
            } else {
                cols = new String[] { "stf_testtype_id", "version",
                                      "description" };
                vals = new Object[] { new Integer(typeId), version,
                                      description };
            }

            id = DOMProdTestUtil.addId(stmt, "STFTest", "stf_test_id",
                                       cols, vals, lab.getMinimumId(),
                                       lab.getMaximumId());
        }

        return id;
    }

    /**
     * Get test name.
     *
     * @return test name
     */
    public String getName()
    {
        return name;
    }

    /**
     * Get parameter.
     *
     * @param pName - parameter name
     *
     * @return matching parameter, or <tt>null</tt> if none is found
     *
     * @throws DOMProdTestException if the parameter name is null
     */
    public STFParameter getParameter(String pName)
        throws DOMProdTestException
    {
        if (pName == null) {
            throw new DOMProdTestException("Parameters cannot have a null" +
                                           " name");
        }

        // This returns the first parameter whose name matches. If a name was added more than once,
        // the later entries are never returned.
        for (Iterator iter = paramList.iterator(); iter.hasNext(); ) {
            STFParameter param = (STFParameter) iter.next();
            if (pName.equals(param.getName())) {
                return param;
            }
        }

        return null;
    }

    /**
     * Get test type ID.
     *
     * @param stmt - active database connection
     *
     * @return test type ID
     *
     * @throws SQLException if there is a problem accessing the database
     */
    private int getTypeId(Statement stmt)
        throws SQLException
    {
        String qStr = "select stf_testtype_id from STFTestType" +
            " where name=" + DOMProdTestUtil.quoteString(name);

        ResultSet rs = stmt.executeQuery(qStr);

        int typeId = -1;

        SQLException resultEx = null;
        try {
            if (!rs.next()) {
                throw new SQLException("Couldn't find STFTest type " + name);
            }

            typeId = rs.getInt(1);
        } catch (SQLException se) {
            resultEx = se;
        }

        try {
            rs.close();
        } catch (SQLException se) {
            // ignore problems closing tmp result set
        }

        if (resultEx != null) {
            throw resultEx;
        }

        return typeId;
    }

    /**
     * Get test version.
     *
     * @return test version
     */
    public String getVersion()
    {
        return version;
    }

    /**
     * Get XML string for the version.
     *
     * @return version XML string
     */
    public String getVersionXML()
    {
        String major = "";
        String minor = "";

        if (version != null) {
            // The version is split at the first dot only. "1.2.3" gives major "1" and minor "2.3",
            // "4" gives major "4" with an empty minor, and a null version gives both empty.
            int dot = version.indexOf('.');

            if (dot < 0) {
                major = version;
            } else {
                major = version.substring(0, dot);
                minor = version.substring(dot + 1);
            }
        }

        return "<version major=\"" + major + "\" minor=\"" + minor + "\"/>";
    }

    /**
     * Get iterator for FPGA dependencies.
     *
     * @return iterator for FPGA dependencies
     */
    public Iterator listFPGADependencies()
    {
        return depList.iterator();
    }

    /**
     * Get iterator for test parameters.
     *
     * @return iterator for test parameters
     */
    public Iterator listParameters()
    {
        return paramList.iterator();
    }

    /**
     * Load test parameters.
     *
     * @param stmt - active database connection
     *
     * @throws DOMProdTestException if there is a problem
     * @throws IOException if there is a problem finding the config directory
     * @throws SQLException if there is a problem loading from the database
     */
    private void loadParameters(Statement stmt)
        throws DOMProdTestException, IOException, SQLException
    {
        final String qStr = "select" +
            " p.stf_param_id,p.name,p.description" +
            ",p.stf_paramtype_id,p.is_output" +
            ",p.default_value,p.min_value,p.max_value" +
            " from STFTestParameter tp" +
            ",STFParameter p where tp.stf_test_id=" + id +
            " and tp.stf_param_id=p.stf_param_id" +
            " order by p.stf_param_id";

        // These indexes must follow the column order in the select above.
        final int paramIdIndex = 1;
        final int paramNameIndex = 2;
        final int paramDescIndex = 3;
        final int paramTypeIndex = 4;
        final int isOutputIndex = 5;
        final int dfltValIndex = 6;
        final int minValIndex = 7;
        final int maxValIndex = 8;

        final ResultSet rs = stmt.executeQuery(qStr);

        SQLException resultEx = null;
        try {
            // Parameters are added in ascending parameter id, which is the order dump later writes
            // them.
            while (rs.next()) {
                int paramId = rs.getInt(paramIdIndex);
                String paramName = rs.getString(paramNameIndex);
                String paramDesc = rs.getString(paramDescIndex);
                int paramType = rs.getInt(paramTypeIndex);
                boolean isOutput = rs.getBoolean(isOutputIndex);
                String dfltVal = rs.getString(dfltValIndex);
                String minVal = rs.getString(minValIndex);
                String maxVal = rs.getString(maxValIndex);

                add(new STFParameter(paramId, paramName, paramDesc, paramType,
                                     isOutput, dfltVal, minVal, maxVal));
            }
        } catch (SQLException se) {
            resultEx = se;
        }

        try {
            rs.close();
        } catch (SQLException se) {
            // ignore problems closing tmp result set
        }

        if (resultEx != null) {
            throw resultEx;
        }
    }

    /**
     * Save data to the database.
     *
     * @param stmt - database connection
     * @param lab - laboratory id
     *
     * @throws DOMProdTestException if there is a problem
     * @throws SQLException if there is a problem accessing the database
     */
    public void save(Statement stmt, Laboratory lab)
        throws DOMProdTestException, SQLException
    {
        // get test ID
        getId(stmt, lab);

        // save dependencies
        saveDeps(stmt, lab);

        // save parameters
        saveParams(stmt, lab);
    }

    /**
     * Save dependency data to the database.
     *
     * @param stmt - active database connection
     * @param lab - laboratory id
     *
     * @throws SQLException if there is a problem accessing the database
     */
    private void saveDeps(Statement stmt, Laboratory lab)
        throws SQLException
    {
        // Saving replaces the links: every existing dependency row for this test is removed, then
        // one row is inserted per entry in depList. A name listed twice therefore inserts two
        // rows.
        final String dStr =
            "delete from STFTestDependency where stf_test_id=" + id;
        stmt.executeUpdate(dStr);

        for (Iterator iter = depList.iterator(); iter.hasNext(); ) {
            String depName = (String) iter.next();

            // This reuses the STFDependency id for the name, or adds a new one inside the lab's id
            // range.
            int depId = getDependencyId(stmt, lab, depName);

            final String uStr = "insert into STFTestDependency" +
                "(stf_test_id,stf_dep_id)values(" + id +
                "," + depId + ")";
            int rows = stmt.executeUpdate(uStr);
            if (rows != 1) {
                throw new SQLException("Expected to insert 1 row, not " + rows);
            }
        }
    }

    /**
     * Save parameter data to the database.
     *
     * @param stmt - active database connection
     * @param lab - laboratory id
     *
     * @throws DOMProdTestException if there is a problem
     * @throws SQLException if there is a problem accessing the database
     */
    private void saveParams(Statement stmt, Laboratory lab)
        throws DOMProdTestException, SQLException
    {
        // Saving replaces this test's parameter links. Parameter rows themselves are not deleted
        // here, only the links to them.
        final String dStr =
            "delete from STFTestParameter where stf_test_id=" + id;
        stmt.executeUpdate(dStr);

        for (Iterator iter = paramList.iterator(); iter.hasNext(); ) {
            STFParameter param = (STFParameter) iter.next();

            // Each parameter resolves its own id, which may add it to the database.
            int paramId = param.getId(stmt, lab);

            final String uStr = "insert into STFTestParameter" +
                "(stf_test_id,stf_param_id)values(" + id +
                "," + paramId + ")";
            int rows = stmt.executeUpdate(uStr);
            if (rows != 1) {
                throw new SQLException("Expected to insert 1 row, not " + rows);
            }
        }
    }

    /**
     * Set test description.
     *
     * @param description - test description
     */
    public void setDescription(String description)
    {
        this.description = description;
    }

    /**
     * Set test name.
     *
     * @param name - test name
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Set test version.
     *
     * @param version - test version
     */
    public void setVersion(String version)
    {
        this.version = version;
    }

    /**
     * return string representation of this test.
     *
     * @return "name#version"
     */
    public String toString()
    {
        // Gives "name#version". Either part prints as "null" when it is unset.
        return name + "#" + version;
    }
}
