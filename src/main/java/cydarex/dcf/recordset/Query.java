package cydarex.dcf.recordset;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The <CODE>Query</CODE> object is used to execute queries on external
 * documents via a URL.  External documents are typically ColdFusion
 * templates (with a .cfm extension),  ASP pages (with an .asp extension),
 * JSP (with a .jsp extension), servlets, and CGI scripts.  Once a query
 * is successfully executed, the <CODE>Query</CODE> object is populated with
 * one or more <CODE>Recordset</CODE> objects.  Depending on the structure
 * of the query return, the method of retrieving the data will vary.
 *
 */

public class Query
{
    private String m_strTargetURL = "";
    /**
     * Holds "name=value&" pairs, each with its trailing "&", ready to append to the URL.
     */
    private String m_strParams = "";

    private Dictionary m_Recordsets;
    private Recordset m_FirstRecordset;

    /**
     * The prefixes are matched against upper-cased lines, so "recordset:" and "Columns:" also
     * match.
     */
    private String RECORDSET_PREFIX = "RECORDSET:";
    private String COLUMNS_PREFIX = "COLUMNS:";
    /**
     * A response whose first non-blank line starts with <HTML> is taken as an error page, not
     * recordset data.
     */
    private String ERROR_PREFIX = "<HTML>";
    private String CELL_DELIMITER = ",";
    private int ERROR_BUFF_SIZE = 4096;

    /**
     * Constructor
     *
     * @param strURL The URL of the page to execute.
     */

    public Query(String strURL)
    {
        m_strTargetURL = strURL;
        m_Recordsets = new Hashtable();
    }

    /**
     * Sets the params that will be passed when executing the query
     * page.  This is typically a template or script that contains
     * the code necessary to query a database.  Using this method
     * is similar to passing params via the query string in the URL.
     *
     * @param name The name of the param to set.
     * @param value The value of the param to set.
     *
     */

    public void addParam(String name, String value)
    {
        // For example, addParam("a b", "x/y") appends "a+b=x%2Fy&".
        m_strParams += urlEncode(name) + "=" + urlEncode(value) + "&";
    }

    /**
     * Resets the params associated with the query.  This allows you
     * to specify new params after having set them once.
     */

    public void resetParams()
    {
        m_strParams = "";
    }

    /**
     * Executes the query.  If the query is successfully executed,
     * the <CODE>Query</CODE> object will be populated with one
     * or more <code>Recordset</code> objects.  You can use
     * <CODE>getRecordset(String strName)</CODE> to get a recordset by
     * name, or <CODE>getRecordset()</CODE> to get the first recordset in
     * the list of recordsets returned.
     *
     * @exception Throws an exception for a MalformedURLException, a
     * QueryErrorException, an IOException, or any other exception.
     */

    public void execute() throws Exception
    {
        URL queryURL = null;
        InputStream urlInputStream = null;
        DataInputStream dataInputStream = null;
        String additionalErrors = null;

        // Results are cleared before reading. Recordsets read before a later failure stay in the
        // dictionary even though execute throws.
        m_Recordsets = new Hashtable();
        m_FirstRecordset = null;

        try {
            // "?" starts a query string and "&" extends an existing one. For example, "q.cfm" with
            // params "a=1&" becomes "q.cfm?a=1&".
            queryURL = new URL(m_strTargetURL
                + (m_strTargetURL.indexOf('?') == -1 ? "?" : "&") + m_strParams);
            urlInputStream = queryURL.openStream();
            dataInputStream =
                new DataInputStream(new BufferedInputStream(urlInputStream));

            Recordset rs = null;
            while ((rs = readRecordset(dataInputStream)) != null) {
                // The first recordset is kept whatever its name. Unnamed recordsets all share the
                // name "", so only the first of them can be looked up by name.
                if (m_FirstRecordset == null)
                    m_FirstRecordset = rs;
                // of recordsets that share a name, the first is kept
                if (m_Recordsets.get(rs.m_strName) == null)
                    m_Recordsets.put(rs.m_strName, rs);
            }
        }
        catch (MalformedURLException mue) {
            // Every failure is rethrown below as a plain Exception whose message names the
            // original type, so callers cannot catch QueryErrorException by type.
            additionalErrors = "MalformedURLException: " + mue.getMessage();
        }
        catch (QueryErrorException qee) {
            additionalErrors = "QueryErrorException: " + qee.getMessage();
        }
        catch (IOException ioe) {
            additionalErrors = "IOException: " + ioe.getMessage();
        }
        catch (Exception e) {
            additionalErrors = "Exception: " + e.getMessage();
        }

        // This runs after the catch blocks, so the stream is also closed when a handled failure
        // occurred.
        if (urlInputStream != null)
            urlInputStream.close();

        if (additionalErrors != null) {
            throw new Exception(additionalErrors);
        }
    }

    /**
     * Used to get the current <code>Recordset</code> pointed to by the object
     * returned after query execution.  In multiple recordset returns,
     * where each recordset in the return is not given a name, the
     * recordset returned is the first in the list of recordsets
     * returned.
     *
     * @return The <CODE>Recordset</CODE> returned by the query.
     */

    public Recordset getRecordset() throws Exception
    {
        if (m_FirstRecordset != null) {
            return m_FirstRecordset;
        }
        else {
            throw new Exception("No recordset was returned by the query." );
        }
    }

    /**
     * In a multiple recordset return, use this method to get the recordset
     * with the given name.
     *
     * @param strName The name of the <CODE>Recordset</CODE> to return.
     *
     * @return The <CODE>Recordset</CODE> with the provided name.
     */

    public Recordset getRecordset(String strName) throws Exception
    {
        // Lookup is exact-case.
        Recordset rs = (Recordset) m_Recordsets.get(strName);
        
        if (rs != null)
            return rs;
        else
            throw new Exception("No recordset named '" + strName + "' was " +
                                "returned by the query (recordset names are " +
                                "case sensitive)." );
    }

    /**
     * Used to get a list of <CODE>Recordset</CODE>'s created after executing
     * the query.
     *
     * @return A <CODE>Dictionary</CODE> containing <CODE>Recordset</CODE> objects.
     */

    public Dictionary getRecordsets()
    {
        // The live dictionary is returned. execute replaces it, so a reference held from an
        // earlier call keeps the old results.
        return m_Recordsets;
    }

    // private methods

    private Recordset readRecordset(DataInputStream dataInputStream)
        throws QueryErrorException, IOException, Exception
    {
        String curLine;

        // read columns and cache row data for later appending

        if ((curLine = skipWS(dataInputStream)) == null)
            return null;

        // The marker line itself is not part of the message; only the bytes after it are.
        if (new String(curLine).toUpperCase().trim().startsWith(ERROR_PREFIX)) {
            byte[] errorMsg = new byte[ERROR_BUFF_SIZE];
            try {
                // At most 4096 bytes are read. An EOF on a shorter page is expected and swallowed,
                // and the unread part of the buffer stays zero.
                dataInputStream.readFully(errorMsg);
            }
            catch (EOFException e) {
            }
            // This deprecated constructor maps each byte to one char, with 0 as the high byte.
            throw new QueryErrorException(new String(errorMsg, 0));
        }

        Recordset recordset = new Recordset();

        // The recordset name is optional, but if supplied, it's placed on
        // the first line after the RECORDSET_PREFIX

        if (curLine.toUpperCase().startsWith(RECORDSET_PREFIX)) {
            String rsNameLine = curLine.substring( RECORDSET_PREFIX.length() );
            // A blank name after the prefix leaves the name as "".
            if (!lineIsWS(rsNameLine))
                recordset.m_strName = rsNameLine.trim();

            // move on to the next non-blank line
            if ((curLine = skipWS(dataInputStream)) == null)
                return null;
        }

        // The list of column names is optional, but if supplied, should
        // follow the COLUMNS_PREFIX
        if (curLine.toUpperCase().startsWith(COLUMNS_PREFIX))
            curLine = curLine.substring(COLUMNS_PREFIX.length()).trim();        

        // The limit -1 keeps trailing empty fields, so "A,B," yields three columns, the last named
        // "".
        String[] strTokens = curLine.split(CELL_DELIMITER, -1);
        int nTokens = strTokens.length;
        String[] colNames = new String[nTokens];

        for(int i = 0; i < nTokens; i++)
            colNames[i] = strTokens[i].trim();

        // initialize buffered, dynamic storage for column data
        Vector[] rows = new Vector[nTokens];
        for (int i = 0; i < nTokens; i++)
            rows[i] = new Vector();

        // read in the column data up to two blank lines in a row or the end
        String strBuff = skipWS(dataInputStream);
	
        while (true)
	{
	    // One blank line inside the data is skipped, and a second in a row ends the recordset. A
	    // null line is not blank, so the end of the stream reaches the final break.
	    if( lineIsWS(strBuff) )
	    {
		strBuff = dataInputStream.readLine();
		if (lineIsWS(strBuff))
		    break;
	    }
	    else if (strBuff != null)
	    {
        	// Decoding happens after the split, so a comma inside a cell must arrive encoded as
        	// %2C.
        	strTokens = strBuff.split(CELL_DELIMITER, -1);
                int countTokens = strTokens.length;

        	for (int i = 0; i < nTokens; i++) {
                    // Short lines are padded with "" and cells beyond the header count are
                    // dropped, so every column gets the same length.
                    if (i < countTokens) {
                        strBuff = strTokens[i].trim();

                        // decode the buffers that came from HTML forms, where
                        // '+'s are used to represent spaces and anything else
                        // special is represented as %XX, where XX is replaced
                        // with the integer value representing that character
                        if (strBuff.indexOf("+") != -1 || strBuff.indexOf("%") != -1)
                            rows[i].addElement(urlDecode(strBuff));
                        else
                            rows[i].addElement(strBuff);
                    }
                    else
                        rows[i].addElement("");
        	}

           	strBuff = dataInputStream.readLine();
	    }
	    else
		break;
        }
		
        // All vectors have equal length, so addColumn never pads them. A repeated column name
        // replaces the earlier column.
        for (int i = 0; i < nTokens; i++)
            recordset.addColumn(colNames[i], rows[i]);

        return recordset;
    }

    private String skipWS(DataInputStream dataInputStream) throws IOException
    {
        String strBuff = null;

        // Returns the first non-blank line, or null at the end of the stream.
        while(lineIsWS(strBuff = dataInputStream.readLine())) {
        }

        return strBuff;
    }

    private boolean lineIsWS(String strLine)
    {
        // Null must count as non-blank, otherwise skipWS would loop forever at the end of the
        // stream.
        if (strLine == null)
            return false;

        int nLen = strLine.length();
        for (int i = 0; i < nLen; i++) {
            switch (strLine.charAt(i)) {
                case ' ':
                case '\t':
                case '\n':
                case '\r':
                    continue;
                default:
                    return false;
            }
        }
        return true;
    }

    private String urlEncode(String strPairs)
    {
        int nLen = strPairs.length();
        StringBuffer encoded = new StringBuffer(nLen * 2); // initial size (just a guess)

        for (int i = 0; i < nLen; i++) {
            char curChar = strPairs.charAt(i);
            // Letters and digits are kept, a space becomes '+', and anything else becomes
            // uppercase hex with a leading zero below 0x10. For example, '\n' becomes "%0A".
            if (curChar == ' ')
                encoded.append('+');
            else if (isAlphaNumeric(curChar))
                encoded.append(curChar);
            else
                encoded.append("%" + (curChar < 0x10 ? "0" : "")
                    + Integer.toString(curChar, 16/*hexadecimal*/).toUpperCase() );
        }
        return encoded.toString();
    }

    private boolean isAlphaNumeric(char c)
    {
        // Only ASCII letters and digits are kept, so accented letters are escaped.
        if ( ( (c >= '0') && (c <= '9') ) ||
             ( (c >= 'a') && (c <= 'z') ) ||
             ( (c >= 'A') && (c <= 'Z') ) ) {
            return true;
        }
        return false;
    }

    private String urlDecode(String strPairs)
    {
        int nLen = strPairs.length();
        StringBuffer decoded = new StringBuffer(nLen + 1); // initial size

        for (int i = 0; i < nLen; i++) {
            char curChar = strPairs.charAt(i);

            switch(curChar) {
                case '+':
                    decoded.append(' ');
                    break;

                case '%':
                    // a '%' without two following characters is kept as is
                    if (i + 2 >= nLen) {
                        decoded.append(curChar);
                        break;
                    }
                    // The mask undoes sign extension of the byte. For example, "%E9" gives byte
                    // -23, which masks to 233.
                    decoded.append((char) (getDecEquiv(strPairs.substring(i+1,i+3)) & 0xFF));
                    i += 2;
                    break;

                default:
                    decoded.append(curChar);
                    break;
            }
        }
        return decoded.toString();
    }


    private byte getDecEquiv(String strHexPair)
    {
        String upper = strHexPair.toUpperCase();

        // '0'..'9' map to 0..9, and 'A' maps to 17 until 7 is subtracted, giving 10.
        int high = upper.charAt(0) - '0';
        int low = upper.charAt(1) - '0';

        // adjust if beyond decimal
        if (high > 9)
            high -= 7;
        if (low > 9)
            low -= 7;

        // clamp each digit to 0..15
        high = Math.max(Math.min(high, 15), 0);
        low = Math.max(Math.min(low, 15), 0);

        return (byte) ( (high * 0x10 ) + low);
    }
}
