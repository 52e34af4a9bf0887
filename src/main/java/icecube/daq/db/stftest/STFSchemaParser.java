package icecube.daq.db.stftest;

import icecube.daq.db.domprodtest.DOMProdTestException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Read STF test definitions and results from XML.
 */
public final class STFSchemaParser
{
    /**
     * Get the child elements with a name.
     *
     * @param parent - parent element
     * @param tag - element name, or <tt>null</tt> for all child elements
     *
     * @return list of elements
     */
    static ArrayList getChildren(Element parent, String tag)
    {
        ArrayList list = new ArrayList();
        for (Node node = parent.getFirstChild(); node != null;
             node = node.getNextSibling())
        {
            // Only direct children count, and text and comment nodes are skipped. The name
            // compared is the qualified one, so a prefixed child such as stf:name would not match
            // name.
            if (node instanceof Element &&
                (tag == null || tag.equals(node.getNodeName())))
            {
                list.add(node);
            }
        }

        return list;
    }

    /**
     * Get the text of the first child element with a name.
     *
     * @param parent - parent element
     * @param tag - element name
     *
     * @return element text, or <tt>null</tt> if there is no such element
     */
    static String getText(Element parent, String tag)
    {
        ArrayList list = getChildren(parent, tag);
        if (list.isEmpty()) {
            return null;
        }

        // Only the first match is read. Its text joins all descendant text and is not trimmed.
        return ((Element) list.get(0)).getTextContent();
    }

    /**
     * Get the version from a <tt>version</tt> child element.
     *
     * @param parent - parent element
     *
     * @return "major.minor", or major alone if minor is empty, or
     *         <tt>null</tt> if there is no version element
     */
    static String getVersion(Element parent)
    {
        ArrayList list = getChildren(parent, "version");
        if (list.isEmpty()) {
            return null;
        }

        Element elem = (Element) list.get(0);
        // getAttribute returns an empty string for a missing attribute. So major=2 minor=1 gives
        // 2.1, a missing minor gives 2, and a missing major with minor=1 gives .1.
        String major = elem.getAttribute("major");
        String minor = elem.getAttribute("minor");
        if (minor.length() == 0) {
            return major;
        }

        return major + "." + minor;
    }

    /**
     * Read an STF test definition.
     *
     * @param xml - test definition
     *
     * @return new test
     *
     * @throws DOMProdTestException if the definition cannot be read
     * @throws IOException if the test cannot be created
     */
    public static STFTest parse(String xml)
        throws DOMProdTestException, IOException
    {
        Element root = readDocument(xml);

        STFTest test = new STFTest();
        test.setName(getText(root, "name"));
        test.setDescription(getText(root, "description"));
        test.setVersion(getVersion(root));
        // Name and version are required, while the description may be null.
        if (test.getName() == null || test.getVersion() == null) {
            throw new DOMProdTestException("Test definition has no name" +
                                           " or version");
        }

        // Children are taken in document order, so FPGA names and parameters are added in that
        // order. Name, description, version and any other tags are skipped here.
        for (Iterator iter = getChildren(root, null).iterator();
             iter.hasNext(); )
        {
            Element elem = (Element) iter.next();
            String tag = elem.getNodeName();
            if (tag.equals("fpga")) {
                test.add(elem.getTextContent());
            } else if (tag.equals("input") || tag.equals("output")) {
                // An unknown or missing type stops the whole parse.
                int typeId = STFParameter.getTypeId(getText(elem, "type"));
                // ID -1 marks the row as not yet known, for getId to find or add.
                test.add(new STFParameter(-1, getText(elem, "name"),
                                          getText(elem, "description"),
                                          typeId, tag.equals("output"),
                                          getText(elem, "default"),
                                          getText(elem, "min"),
                                          getText(elem, "max")));
            }
        }

        return test;
    }

    /**
     * Read an XML document.
     *
     * @param xml - XML document
     *
     * @return root element
     *
     * @throws DOMProdTestException if the document cannot be read
     */
    static Element readDocument(String xml)
        throws DOMProdTestException
    {
        try {
            DocumentBuilderFactory factory =
                DocumentBuilderFactory.newInstance();
            // With namespaces on, an undeclared prefix such as stf: makes the document unreadable.
            factory.setNamespaceAware(true);

            InputSource src = new InputSource(new StringReader(xml));
            return factory.newDocumentBuilder().parse(src).
                getDocumentElement();
        } catch (Exception ex) {
            // Parser setup, I/O and syntax errors all end here as one exception type.
            throw new DOMProdTestException("Couldn't read XML: " + ex);
        }
    }
}
