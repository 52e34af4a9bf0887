package icecube.daq.db.stftest;

import icecube.daq.db.domprodtest.DOMProdTestException;
import icecube.daq.db.domprodtest.DOMProdTestUtil;
import icecube.daq.db.domprodtest.Laboratory;

import java.io.PrintStream;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Input or output parameter of an STF test.
 */
public class STFParameter
{
    /** Parameter type names; a type ID is an index into this list. */
    private static final String[] TYPE_NAMES = new String[] {
        "boolean", "int", "long", "double", "string",
    };

    /** Database ID for parameter. */
    private int id;
    /** Parameter name. */
    private String name;
    /** Parameter description. */
    private String description;
    /** Parameter type ID. */
    private int typeId;
    /** <tt>true</tt> for an output parameter. */
    private boolean isOutput;
    /** Default value. */
    private String defaultValue;
    /** Minimum value. */
    private String minValue;
    /** Maximum value. */
    private String maxValue;

    /**
     * Create a parameter.
     *
     * @param id - database ID, or -1 if not yet known
     * @param name - parameter name
     * @param description - parameter description
     * @param typeId - parameter type ID
     * @param isOutput - <tt>true</tt> for an output parameter
     * @param defaultValue - default value
     * @param minValue - minimum value
     * @param maxValue - maximum value
     */
    public STFParameter(int id, String name, String description, int typeId,
                        boolean isOutput, String defaultValue,
                        String minValue, String maxValue)
    {
        this.id = id;
        this.name = name;
        this.description = description;
        this.typeId = typeId;
        this.isOutput = isOutput;
        this.defaultValue = defaultValue;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    /**
     * Dump parameter data as XML.
     *
     * @param ps - stream used for dumps
     * @param indent - indentation of the parameter element
     * @param indentStep - further indentation of its contents
     */
    public void dump(PrintStream ps, String indent, String indentStep)
    {
        // The element name is what parse reads back: output for an output parameter, input
        // otherwise.
        final String tag = (isOutput ? "output" : "input");
        final String inner = indent + indentStep;

        ps.println(indent + "<" + tag + ">");
        dumpElement(ps, inner, "name", name);
        dumpElement(ps, inner, "description", description);
        // A type ID outside 0 to 4 throws ArrayIndexOutOfBoundsException here. The ID is the
        // position in TYPE_NAMES, so reordering the list changes what every stored
        // stf_paramtype_id means.
        dumpElement(ps, inner, "type", TYPE_NAMES[typeId]);
        dumpElement(ps, inner, "default", defaultValue);
        dumpElement(ps, inner, "min", minValue);
        dumpElement(ps, inner, "max", maxValue);
        ps.println(indent + "</" + tag + ">");
    }

    /**
     * Dump one element, unless its value is <tt>null</tt>.
     *
     * @param ps - stream used for dumps
     * @param indent - indentation
     * @param tag - element name
     * @param value - element value
     */
    private static void dumpElement(PrintStream ps, String indent, String tag,
                                    String value)
    {
        // A null field writes no element, so a parameter parsed without min or max dumps without
        // them and parses back with null again.
        if (value != null) {
            ps.println(indent + "<" + tag + ">" + value + "</" + tag + ">");
        }
    }

    /**
     * Get parameter ID, finding or adding the database row if needed.
     *
     * @param stmt - active database connection
     * @param lab - laboratory whose ID range is used for a new row
     *
     * @return parameter ID
     *
     * @throws SQLException if there is a problem accessing the database
     */
    public int getId(Statement stmt, Laboratory lab)
        throws SQLException
    {
        // A negative ID means no row is known yet. Once found or added, the ID is kept, so later
        // calls skip the database and ignore lab.
        if (id < 0) {
            // Columns and values pair by position, so both lists must keep the same order.
            final String[] cols = new String[] {
                "name", "description", "stf_paramtype_id", "is_output",
                "default_value", "min_value", "max_value",
            };
            final Object[] vals = new Object[] {
                name, description, new Integer(typeId),
                Boolean.valueOf(isOutput), defaultValue, minValue, maxValue,
            };

            id = DOMProdTestUtil.getOrAddId(stmt, "STFParameter",
                                            "stf_param_id", cols, vals,
                                            lab.getMinimumId(),
                                            lab.getMaximumId());
        }

        return id;
    }

    /**
     * Get parameter name.
     *
     * @return parameter name
     */
    public String getName()
    {
        return name;
    }

    /**
     * Get the ID of a parameter type.
     *
     * @param typeName - type name
     *
     * @return type ID
     *
     * @throws DOMProdTestException if the type is unknown
     */
    static int getTypeId(String typeName)
        throws DOMProdTestException
    {
        // The ID is the first matching position, e.g. "long" gives 2. A null or unlisted name
        // matches nothing and ends in the exception, as when a definition has no type element.
        for (int i = 0; i < TYPE_NAMES.length; i++) {
            if (TYPE_NAMES[i].equals(typeName)) {
                return i;
            }
        }

        throw new DOMProdTestException("Unknown parameter type " + typeName);
    }
}
