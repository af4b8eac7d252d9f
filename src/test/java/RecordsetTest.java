/*
 * Tests the recordset rules the charts read through: Query sends its parameters to a URL and
 * splits the answer into recordsets, and AppletParamRecordset builds rows from an applet's
 * parameters. The servers come from ChartsTest.serve, and assertThrows passes only when the call
 * throws an exception whose message holds the expected text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import cydarex.dcf.recordset.AppletParamRecordset;
import cydarex.dcf.recordset.Query;
import cydarex.dcf.recordset.Recordset;

import java.applet.Applet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;

/** The rules the charts' data rests on: Query's answer format and the recordsets. */
public class RecordsetTest {

    /**
     * Returns at the first exception whose message matches; a call that returns normally fails the
     * test.
     */
    static void assertThrows(String expected, Callable<?> call) {
        try {
            call.call();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains(expected));
            return;
        }
        fail("no exception containing " + expected);
    }

    @Test
    public void queryReadsNamedRecordsetsDecodesCellsAndReportsErrors() throws Exception {
        // Cells are form-decoded, so a+b gives "a b" and %41%42 gives AB; the one-cell row c gets
        // an empty Amount, and the blank lines leave first with three rows.
        String answer = "RECORDSET: first\nCOLUMNS: Name,Amount\na+b,%41%42\nc\nd,5\n\n\n"
                      + "RECORDSET: second\nCOLUMNS: Item\nx\ny\n";
        String[] sent = new String[1];
        HttpServer server = ChartsTest.serve(answer, sent);
        // An HTML page in place of recordset text must make execute throw with QueryErrorException
        // in its message.
        HttpServer failing = ChartsTest.serve("<HTML><BODY>Server error</BODY></HTML>\n", new String[1]);
        String[] unnamedSent = new String[1];
        // Row 1,,3 has an empty middle cell, %E9 is expected to decode to é, and the COLUMNS block
        // after the blank lines starts a second unnamed recordset.
        HttpServer unnamed = ChartsTest.serve("COLUMNS: A,B,C\n1,,3\n%E9\n\n\nCOLUMNS: A\nlater\n", unnamedSent);
        try {
            // The URL already ends in '?', so the encoded parameters follow it directly.
            Query query = new Query(ChartsTest.url(server) + "?");
            query.addParam("who", "a b&c");
            query.execute();
            // Space is encoded as +, & as %26, and each pair ends with &.
            assertEquals("who=a+b%26c&", sent[0].substring(sent[0].indexOf("who")));
            assertEquals(2, query.getRecordsets().size());

            Recordset first = query.getRecordset("first");
            assertEquals(3, first.getRowCount());
            assertEquals("a b", first.getData(1, "Name"));
            assertEquals("AB", first.getData(1, "Amount"));
            assertEquals("", first.getData(2, "Amount"));
            assertEquals("5", first.getData(3, "Amount"));
            assertEquals("y", query.getRecordset("second").getData(2, "Item"));
            assertThrows("third", () -> query.getRecordset("third"));

            Query error = new Query(ChartsTest.url(failing) + "?");
            assertThrows("QueryErrorException", () -> { error.execute(); return null; });

            // a URL without a query string, recordsets without names
            Query plain = new Query(ChartsTest.url(unnamed));
            plain.addParam("n", "1");
            plain.execute();
            assertEquals("n=1&", unnamedSent[0]);
            Recordset firstUnnamed = plain.getRecordset("");
            // getRecordset() without a name returns the very object that getRecordset("") returns,
            // the first unnamed recordset.
            assertSame(firstUnnamed, plain.getRecordset());
            assertEquals("", firstUnnamed.getData(1, "B"));
            assertEquals("3", firstUnnamed.getData(1, "C"));
            assertEquals("\u00e9", firstUnnamed.getData(2, "A"));
        } finally {
            server.stop(0);
            failing.stop(0);
            unnamed.stop(0);
        }
    }

    /** An applet whose parameter names are case sensitive, unlike the viewer's. */
    static Applet page(String... params) {
        // Names are stored exactly as given, so a lookup in any other case finds nothing; params
        // must come in pairs.
        Map<String, String> values = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) values.put(params[i], params[i + 1]);
        return new Applet() {
            public String getParameter(String name) {
                return values.get(name);
            }
        };
    }

    @Test
    public void paramRecordsetReadsRowsColumnsAndCaseVariants() throws Exception {
        // With prefix q each cell has its own parameter; R4 follows a missing R3, and the count of
        // 2 shows rows end at the first gap.
        Recordset cells = new AppletParamRecordset(page("q.Columns", "Items", "q.Items.R1", "a", "q.Items.R2", "b",
                                                        "q.Items.R4", "d"), "q");
        assertEquals(2, cells.getRowCount());
        assertEquals("b", cells.getData(2, "Items"));

        // Rows 2 cuts Items to two of its three entries, and Values has one, so row 2 gets an
        // empty Values cell.
        Recordset rows = new AppletParamRecordset(page("Columns", "Items,Values", "Rows", "2",
                                                       "Items", "a,b,c", "Values", "1"));
        assertEquals(2, rows.getColumnData("Items").size());
        assertEquals("", rows.getData(2, "Values"));

        // Both names are found from prefix ChartData though neither matches its case, so the
        // recordset also tries case variants.
        Recordset variants = new AppletParamRecordset(page("CHARTDATA.COLUMNS", "Items", "chartdata.items", "a,b"), "ChartData");
        assertEquals("b", variants.getData(2, "Items"));

        // Rows run from 1 to the row count; rows 0 and 3 and the unknown column Colors must each
        // be named in parentheses in the message.
        assertThrows("(0)", () -> rows.getData(0, "Items"));
        assertThrows("(3)", () -> rows.getData(3, "Items"));
        assertThrows("(Colors)", () -> rows.getData(1, "Colors"));
    }
}
