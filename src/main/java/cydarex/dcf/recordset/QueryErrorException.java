package cydarex.dcf.recordset;

/**
 * The <CODE>QueryErrorException</CODE> class is used to throw an error
 * while populating a <CODE>Recordset</CODE> object.
 *
 */

class QueryErrorException extends Exception
{

    /**
     * Constructor
     *
     * @param s The exception message to use for this object.
     */

    public QueryErrorException(String s)
    {
        // Thrown by Query when the response is an HTML error page.
        super(s);
    }
}
