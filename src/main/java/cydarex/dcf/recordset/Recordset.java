package cydarex.dcf.recordset;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The <code>Recordset</code> class is a "database recordset" wrapping
 * the functionality of a dynamic two-dimensional array.  Its main
 * use is to support calls to an external query that can return
 * a result set.  The <code>Recordset</code> object is populated from
 * query results or from <code><PARAM></code> tags.
 *
 */

public class Recordset
{
    /**
     * Package-visible so Query can set it. It is "" when unnamed.
     */
    String m_strName = "";
    private Dictionary m_Records;
    private int m_nRows;
    private boolean m_bNumRowsDiscovered = false; // init by setrows(); addColumn()
                                                  // uses to enforce row consistancy

    /**
     * Constructor
     */

    public Recordset()
    {
        m_nRows = 0;
        m_Records = new Hashtable();
    }

    /**
     * Used to get the number of rows in the recordset
     *
     * @return The number of rows in the recordset.
     */

    public int getRowCount()
    {
        return m_nRows;
    }

    /**
     * Used to get all the possible column names in the
     * <CODE>Recordset</CODE>.
     *
     * @return A <CODE>Vector</CODE> object containing the names of all the
     * columns in the recordset.
     */

    public Vector getColumnNames()
    {
        // The order follows the Hashtable, not the order in which columns were added.
        Vector v = new Vector();

        for (Enumeration e = m_Records.keys() ; e.hasMoreElements() ;) {
             v.addElement(e.nextElement());
        }

        return v;
    }

    /**
     * Used to determine if a column exists in the <code>Recordset</code>.
     *
     * @param strCol The case-insensitive column name to check.
     *
     * @return <code>True</code> if the column exists, <code>false</code> if it
     * doesn't.
     */

    public boolean columnExists(String strCol)
    {
        // The match here is case-insensitive, but getData and getColumnData look up names exactly,
        // so true here does not promise those calls succeed.
        for (Enumeration e = getColumnNames().elements() ; e.hasMoreElements() ;) {
            String curCol = (String) e.nextElement();
            if (curCol.equalsIgnoreCase(strCol))
                return true;
        }
        return false;
    }

    /**
     * Gets the value from the specified row and column.
     *
     * @param nRow The row value to be retrieved.
     * @param strCol The column value to be retrieved.
     *
     * @return The contents of the cell.
     */

    public String getData(int nRow, String strCol) throws Exception
    {
        // Rows are 1-based, so row 1 is element 0.
        validateRow(nRow);
        return (String) getColumnData(strCol).elementAt(nRow - 1);
    }

    /**
     * Gets an entire column of data.
     *
     * @param strCol The name of the column whose data you are getting.
     *
     * @return The column of data as a <code>Vector</code> object.
     */

    public Vector getColumnData(String strCol) throws Exception
    {
        Vector v = (Vector) m_Records.get(strCol);
        if (v == null) {
            String errMsg = new String( "Invalid column name passed (" +
                                        strCol + ")." );
            throw new Exception( errMsg );
        }

        return v;
    }

    // not public because recordset consistency depends on appending whole
    // columns at a time
    void addColumn(String strCol, Vector vec) throws Exception
    {
        if (!m_bNumRowsDiscovered) {
            // if this line is hit, this method is being called for the
            // first column added which defined the number of rows,
            // thereafter all columns will be enforced to have the same
            // number of rows
            setRows(vec.size());
        }
        else { // enforce row count consistency
            int nNewSize = vec.size();
            // The caller's vector is changed in place and stored, not copied. With 2 rows, a
            // 3-element vector loses its last element and a 1-element vector gains a "".
            if (nNewSize > m_nRows) {
                int extra = nNewSize - m_nRows;
                for (int i = 0; i < extra; i++)
                    vec.removeElementAt(m_nRows);
            }
            else if (nNewSize < m_nRows) {
                int deficit = m_nRows - nNewSize;
                for (int i = 0; i < deficit; i++)
                    vec.addElement("");
            }
        }

        // An existing column of the same name is replaced.
        m_Records.put(strCol, vec);
    }

    // private methods

    private void validateRow(int nRow) throws Exception
    {
        if (nRow <= 0 || nRow > m_nRows) {
            String errMsg = new String("Invalid row number passed (" +
                                    String.valueOf( nRow ) + ").");
            throw new Exception( errMsg );
        }
    }

    /**
     * Existing columns are left as they are. Only columns added afterwards are made to match the
     * new count.
     */
    void setRows(int nRows)
    {
        m_nRows = nRows;
        m_bNumRowsDiscovered = true;
    }
}
