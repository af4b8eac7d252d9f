package cydarex.dcf.recordset;

import java.applet.Applet;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The <code>AppletParamRecordset</code> class is used to create a
 * <code>Recordset</code> object using <code><PARAM></code> tags in the html page.
 *
 * The column names are expected to appear in the parameter
 * "Columns", delimited by commas.  The data of a column is either listed
 * in a parameter named after the column, delimited by commas, like so:
 *
 * <pre>
 * <PARAM NAME=Columns VALUE="QuoteCol,ProductCol,TypeCol,NumberCol">
 * <PARAM NAME=QuoteCol VALUE="Turning and Turning in the Widening Gyre,Things fall apart; the center cannot hold.">
 * <PARAM NAME=ProductCol VALUE="ASP,CF">
 * <PARAM NAME=TypeCol VALUE="Server Model,Server Model">
 * <PARAM NAME=NumberCol VALUE="1,2">
 * <PARAM NAME=Rows VALUE="2">
 * </pre>
 *
 * or one cell at a time in parameters named after the column followed
 * by ".R1", ".R2" and so on, <i>which are expected to appear in order</i>
 * (reading stops at the first missing row):
 *
 * <pre>
 * <PARAM NAME=Columns VALUE="QuoteCol,ProductCol,TypeCol,NumberCol">
 * <PARAM NAME=QuoteCol.R1 VALUE="Turning and Turning in the Widening Gyre">
 * <PARAM NAME=ProductCol.R1 VALUE="ASP">
 * <PARAM NAME=TypeCol.R1 VALUE="Server Model">
 * <PARAM NAME=NumberCol.R1 VALUE="1">
 * <PARAM NAME=QuoteCol.R2 VALUE="Things fall apart; the center cannot hold.">
 * <PARAM NAME=ProductCol.R2 VALUE="CF">
 * <PARAM NAME=TypeCol.R2 VALUE="Server Model">
 * <PARAM NAME=NumberCol.R2 VALUE="2">
 * <PARAM NAME=Rows VALUE="2">
 * </pre>
 *
 * The optional "Rows" parameter sets the number of rows; otherwise the
 * first column defines it.
 */

public class AppletParamRecordset extends Recordset
{
    private Applet m_applet;
    /**
     * Empty means keys are used bare; with a prefix of "query" this becomes "query." so the keys
     * read "query.Columns", "query.Rows" and so on.
     */
    private String m_strParamPrefix = "";

    private final static String COLUMNS = "Columns";
    private final static String ROWS = "Rows";
    private final static String ROW_PREFIX = "R";
    private final static String KEY_DELIMITER = ".";
    private final static int INITIAL_ROW_SIZE = 10;
    private final static int ROW_SIZE_INCREMENT = 10;

    /**
     * Constructor
     *
     * @param applet The applet object containing the parameters
     *
     * @exception Throws Exception if there is an improperly formatted
     * parameter such as the column name list
     */

    public AppletParamRecordset(Applet applet) throws Exception
    {
        this(applet, null);
    }

    /**
     * Constructor
     *
     * @param applet The applet object containing the parameters
     * @param paramPrefix An optional prefix to parameter names.  If a
     * parameter prefix of "query" was specified, the parameters
     * would be named query.Columns, query.colName, and query.Rows
     *
     * @exception Throws an Exception if there is an improperly formatted
     * parameter such as the column name list
     */

    public AppletParamRecordset(Applet applet,
                                String paramPrefix) throws Exception
    {
        m_applet = applet;
        if (paramPrefix != null)
            m_strParamPrefix = paramPrefix + KEY_DELIMITER;

        // Rows is read before any column is added because setRows makes addColumn pad or truncate
        // every column to that count, the first column included.
        String strRows = getAppletParameter(m_strParamPrefix + ROWS);
        if (strRows != null) {
            try {
                // A Rows value that is not a number is ignored, and the first column's length sets
                // the row count instead.
                setRows(Integer.parseInt(strRows));
            }
            catch (NumberFormatException nfe) {
            }
        }

        Enumeration cols = getRecordsetColumns().elements();
        while (cols.hasMoreElements()) {
            String col = (String) cols.nextElement();
            addColumn(col, getRowsForColumn(col));
        }
    }

    // private methods

    private Vector getRecordsetColumns() throws Exception
    {
        String s = getAppletParameter(m_strParamPrefix + COLUMNS);
        if (s == null) {
            String errMsg = new String("Missing attribute (" +
                m_strParamPrefix + COLUMNS + ")");
            throw new Exception( errMsg );
            
        }

        Vector v = new Vector();
        // StringTokenizer skips empty tokens, so "A,,B" yields two columns and an empty Columns
        // value yields no columns at all.
        StringTokenizer strTokens = new StringTokenizer(s, ",");
        while (strTokens.hasMoreTokens())
            v.addElement(strTokens.nextToken());

        return v;
    }

    private Vector getRowsForColumn(String colName) throws Exception
    {
        Vector columnData = new Vector(INITIAL_ROW_SIZE, ROW_SIZE_INCREMENT);
        String cellValList =
            getAppletParameter(m_strParamPrefix + colName);

        if (cellValList != null) {
            // In the list form a cell can hold neither a comma nor an empty value, since empty
            // tokens are skipped and later cells shift up. The ".R" form below allows both.
            StringTokenizer strTokens = new StringTokenizer(cellValList, ",");
            while (strTokens.hasMoreTokens()) {
                columnData.addElement(strTokens.nextToken());
            }
        }
        else {
            // Rows are numbered from 1, as in "query.Col.R1". Reading stops at the first missing
            // number, so any rows after a gap are never read.
            int i = 0;
            String cellVal;
            do {
                String key = m_strParamPrefix + colName + KEY_DELIMITER +
                    ROW_PREFIX + Integer.toString(++i);
                cellVal = getAppletParameter(key);
                if (cellVal != null) {
                    columnData.addElement(cellVal);
                }
            } while (cellVal != null);
        }
        return columnData;
    }

    private String getAppletParameter(String key)
    {
        // An empty key would make charAt(0) below throw.
        if (key.length() == 0)
            return null;

        // The exact key is tried first, then all upper case, all lower case and a capitalized
        // first letter. For example, "query.Columns" falls back to "QUERY.COLUMNS",
        // "query.columns" and "Query.Columns".
        String val = m_applet.getParameter(key);
        if (val != null)
            return val;

        // fall back to case variants of the key
        val = m_applet.getParameter(key.toUpperCase());
        if (val != null)
            return val;

        val = m_applet.getParameter(key.toLowerCase());
        if (val != null)
            return val;

        Character firstLetter = new Character(Character.toUpperCase(key.charAt(0)));
        String capitalizedKey = firstLetter.toString() + key.substring(1);
        return m_applet.getParameter(capitalizedKey);
    }
}
