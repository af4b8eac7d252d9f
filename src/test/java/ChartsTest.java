/*
 * Runs each chart the way the program does: open writes a temporary page holding one applet tag,
 * passes it to AppletViewer.main and finds the new frame by comparing Frame.getFrames before and
 * after. The tests then read the chart's fields, paint it into an offscreen image and look for
 * given colours, or read the status label. Refresh tests start a local HTTP server with serve,
 * which answers every request with fixed recordset text and keeps the query, and poll until the
 * chart's item count changes. After each test closeWindows sends every opened frame a closing
 * event and disposes any debug window.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Label;
import java.awt.TextArea;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** Each chart as the program runs it: a page handed to AppletViewer. */
public class ChartsTest {

    /**
     * Frames opened by the current test; JUnit creates a fresh instance for each test, so the list
     * starts empty every time.
     */
    List<Frame> opened = new ArrayList<>();

    /** Opens a page holding one applet tag; params are name, value pairs. */
    Applet open(String code, String... params) throws Exception {
        // The 400 by 300 size is the area that multiBarChart3DDrawsEveryItem compares pixel by
        // pixel; the viewer strips the .class suffix again.
        StringBuilder html = new StringBuilder("<html><body><applet code=\"" + code + ".class\" width=400 height=300>\n");
        for (int i = 0; i < params.length; i += 2)
            html.append("<param name=").append(params[i]).append(" value=\"").append(params[i + 1]).append("\">\n");
        html.append("</applet></body></html>\n");
        File page = File.createTempFile("chart", ".html");
        page.deleteOnExit();
        Files.write(page.toPath(), html.toString().getBytes());

        // The frame absent from this snapshot is the viewer's new window, and its component 0 is
        // the applet.
        List<Frame> before = Arrays.asList(Frame.getFrames());
        AppletViewer.main(new String[] { page.getPath() });
        for (Frame f : Frame.getFrames()) {
            if (!before.contains(f)) {
                opened.add(f);
                return (Applet) f.getComponent(0);
            }
        }
        throw new AssertionError("no window opened for " + code);
    }

    @After
    public void closeWindows() {
        // The closing event reaches the viewer's window listener, which stops and destroys the
        // applet before disposing the frame.
        for (Frame f : opened)
            f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING));
        // Debug windows are never added to opened, so they are found by title instead.
        for (Frame f : Frame.getFrames())
            if (f.getTitle().equals("Debug Output")) f.dispose();
    }

    static BufferedImage paint(Applet a) {
        // The image takes the size pack gave the applet, and paint is called straight from the
        // test thread, so it holds one complete painting.
        BufferedImage image = new BufferedImage(a.getWidth(), a.getHeight(), BufferedImage.TYPE_INT_RGB);
        a.paint(image.getGraphics());
        return image;
    }

    static boolean drawn(BufferedImage image, Color c) {
        for (int x = 0; x < image.getWidth(); x++)
            for (int y = 0; y < image.getHeight(); y++)
                if ((image.getRGB(x, y) & 0xFFFFFF) == (c.getRGB() & 0xFFFFFF)) return true;
        return false;
    }

    static void assertDrawn(BufferedImage image, Color... colors) {
        for (Color c : colors) assertTrue("drawn: " + c, drawn(image, c));
    }

    static String status(Applet a) {
        // The parent is the viewer's frame, whose component 1 is the status label.
        return ((Label) a.getParent().getComponent(1)).getText();
    }

    /** A server on this machine that answers every request with body and keeps the last query string. */
    static HttpServer serve(String body, String[] lastQuery) throws Exception {
        // Port 0 lets the system choose a free port, which url reads back; backlog 0 means the
        // system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The raw query is kept undecoded, so tests see encodings such as a+b%26c; the single
            // slot is written on the server's thread.
            lastQuery[0] = exchange.getRequestURI().getRawQuery();
            byte[] bytes = body.getBytes();
            // The length is the byte count of the encoded body, so it matches what is written.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    static String url(HttpServer server) {
        // Any path matches the "/" context; /data only gives the URL a path.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/data";
    }

    static String[] with(String[] params, String... more) {
        // Copies params and appends more, leaving the caller's array unchanged.
        List<String> all = new ArrayList<>(Arrays.asList(params));
        all.addAll(Arrays.asList(more));
        return all.toArray(new String[0]);
    }

    /** Data in groups, the legend off so that what is drawn in an item's colour is the chart. */
    static String[] grouped(String groups, String items, String values, String... more) {
        // Each list has one entry per row: groups Q1,Q1,Q2,Q2 with items X,Y,X,Y make two groups
        // of two items.
        return with(new String[] { "ChartData.Columns", "Groups,Items,Values", "ShowLegend", "no", "ChartData.Groups", groups,
                                   "ChartData.Items", items, "ChartData.Values", values }, more);
    }

    @Test
    public void barChartTakesColorsAndNegativeValuesInBothOrientations() throws Exception {
        String[] data = { "ChartData.Columns", "Items,Values,Colors", "ChartData.Items", "North,South,East",
                          "ChartData.Values", "10,-5,20", "ChartData.Colors", "cyan,magenta,orange" };
        BarChart vertical = (BarChart) open("BarChart", data);
        assertEquals(3, vertical.itemCount);
        assertEquals(-5.0, vertical.minValue, 0);
        assertEquals(20.0, vertical.maxValue, 0);
        assertEquals(Arrays.asList(Color.cyan, Color.magenta, Color.orange), vertical.colors);
        // Each row's colour from the Colors column must appear somewhere in the painting.
        assertDrawn(paint(vertical), Color.cyan, Color.magenta, Color.orange);

        BarChart horizontal = (BarChart) open("BarChart", with(data, "Orientation", "horizontal"));
        assertEquals(BarChart.HORIZONTAL, horizontal.orientation);
        assertDrawn(paint(horizontal), Color.cyan, Color.magenta, Color.orange);
    }

    @Test
    public void lineChartRunsSumsOnlyWhenCumulative() throws Exception {
        String groups = "Q1,Q1,Q2,Q2", items = "X,Y,X,Y", values = "3,4,5,1";
        LineChart single = (LineChart) open("LineChart", grouped(groups, items, values));
        assertEquals(2, single.groupCount);
        assertEquals(2, single.itemCount);
        // Without Cumulative the maximum is the largest single value, 5.
        assertEquals(5.0, single.maxValue, 0);
        // Without a Colors column, the first and second items are expected in red and blue.
        assertDrawn(paint(single), Color.red, Color.blue);

        LineChart cumulative = (LineChart) open("LineChart", grouped(groups, items, values, "Cumulative", "yes"));
        // Cumulative runs X: 3, 3+5=8 and Y: 4, 4+1=5, so the maximum becomes 8.
        assertEquals(8.0, cumulative.maxValue, 0);
    }

    @Test
    public void areaChartSumsAbsoluteValuesPerGroup() throws Exception {
        String groups = "Q1,Q1,Q2,Q2", items = "X,Y,X,Y", values = "3,-4,5,1";
        AreaChart single = (AreaChart) open("AreaChart", grouped(groups, items, values));
        // Q1 sums |3|+|-4|=7 and Q2 sums 5+1=6, so the largest group sum is 7.
        assertEquals(7.0, single.maxGroupSum, 0);
        assertDrawn(paint(single), Color.red, Color.blue);

        AreaChart cumulative = (AreaChart) open("AreaChart", grouped(groups, items, values, "Cumulative", "yes"));
        // Cumulatively Q2 adds its 6 to Q1's 7, giving 13.
        assertEquals(13.0, cumulative.maxGroupSum, 0);
    }

    @Test
    public void multiBarChartStacksGroupsInBothOrientations() throws Exception {
        String groups = "A,A,B,B,C", items = "X,Y,X,Y,Z", values = "2,3,-6,1,4";
        MultiBarChart vertical = (MultiBarChart) open("MultiBarChart", grouped(groups, items, values));
        assertEquals(3, vertical.groupCount);
        assertEquals(3, vertical.itemCount);
        // A sums 2+3=5, B |-6|+1=7 and C 4, so 7; the three items X, Y, Z are expected in red,
        // blue and green.
        assertEquals(7.0, vertical.maxGroupSum, 0);
        assertDrawn(paint(vertical), Color.red, Color.blue, Color.green);

        MultiBarChart horizontal = (MultiBarChart) open("MultiBarChart", grouped(groups, items, values, "Orientation", "horizontal"));
        assertEquals(MultiBarChart.HORIZONTAL, horizontal.orientation);
        assertDrawn(paint(horizontal), Color.red, Color.blue, Color.green);
    }

    @Test
    public void multiBarChart3DDrawsEveryItem() throws Exception {
        MultiBarChart3D chart = (MultiBarChart3D) open("MultiBarChart3D", grouped("Jan,Jan,Feb,Feb", "Oslo,Rome,Oslo,Rome", "49,67,-80,58"));
        assertEquals(2, chart.groupCount);
        assertEquals(2, chart.itemCount);
        // Expected is 80, the size of -80, not the largest value 58.
        assertEquals(80.0f, chart.maxValue, 0);
        assertDrawn(paint(chart), Color.red, Color.blue);

        // an item missing from a group is drawn as 0, not with the group before's value
        BufferedImage missing = paint(open("MultiBarChart3D", grouped("A,A,B", "X,Y,X", "5,7,3", "ShowDateTime", "no")));
        BufferedImage given = paint(open("MultiBarChart3D", grouped("A,A,B,B", "X,Y,X,Y", "5,7,3,0", "ShowDateTime", "no")));
        // Both charts turn the date and time off so that only the data can make the 400 by 300
        // pixels differ.
        assertArrayEquals(given.getRGB(0, 0, 400, 300, null, 0, 400), missing.getRGB(0, 0, 400, 300, null, 0, 400));
    }

    @Test
    public void barChartRefreshesFromTheServerPage() throws Exception {
        String[] query = new String[1];
        // A RECORDSET line names the recordset, COLUMNS names the columns, and each following line
        // is one comma-separated row.
        HttpServer server = serve("RECORDSET: ChartData\nCOLUMNS: Items,Values\nP,1\nQ,2\nR,30\n", query);
        try {
            BarChart chart = (BarChart) open("BarChart", "RefreshTime", "1", "RefreshDataFromURL", url(server),
                                             "ChartData.Columns", "Items,Values", "ChartData.Items", "A,B", "ChartData.Values", "1,2");
            assertEquals(2, chart.itemCount);
            // Polls up to 100 times at 100 ms, about ten seconds, for a refresh to replace the two
            // page rows with the server's three.
            for (int i = 0; i < 100 && chart.itemCount != 3; i++) Thread.sleep(100);
            assertEquals(3, chart.itemCount);
            // Rows count from 1, so row 3 is R.
            assertEquals("R", chart.chartData.getData(3, "Items"));
            assertEquals(30.0, chart.maxValue, 0);
            // The request to the server is expected to carry the chart's parameters, including
            // RefreshTime=1.
            assertTrue(query[0], query[0].contains("RefreshTime=1"));

            // a page that gives no data of its own is fed from the server page alone
            BarChart fed = (BarChart) open("BarChart", "RefreshTime", "1", "RefreshDataFromURL", url(server));
            for (int i = 0; i < 100 && fed.itemCount != 3; i++) Thread.sleep(100);
            assertEquals(3, fed.itemCount);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void refreshWaitsWhileAChartIsPainted() throws Exception {
        // No RECORDSET line, so the recordset is unnamed; its two rows give item count 2.
        HttpServer server = serve("COLUMNS: Groups,Items,Values\nA,X,1\nA,Y,2\n", new String[1]);
        try {
            // The page gives one row and the server two, so itemCount shows whether a refresh has
            // been applied.
            String[] data = grouped("A", "X", "1", "RefreshTime", "1", "RefreshDataFromURL", url(server));
            LineChart line = (LineChart) open("LineChart", data);
            MultiBarChart bars = (MultiBarChart) open("MultiBarChart", data);
            MultiBarChart3D bars3D = (MultiBarChart3D) open("MultiBarChart3D", data);
            // paint holds the chart's lock: the refresh that comes due meanwhile waits for it
            synchronized (line) {
                synchronized (bars) {
                    synchronized (bars3D) {
                        // The test thread holds all three locks for 2.5 seconds, during which
                        // every count must stay 1.
                        Thread.sleep(2500);
                        assertEquals(Arrays.asList(1, 1, 1), Arrays.asList(line.itemCount, bars.itemCount, bars3D.itemCount));
                    }
                }
            }
            // Once the locks are released the delayed refreshes go through, and the counts reach 2
            // each, 6 in total.
            for (int i = 0; i < 100 && line.itemCount + bars.itemCount + bars3D.itemCount != 6; i++) Thread.sleep(100);
            assertEquals(Arrays.asList(2, 2, 2), Arrays.asList(line.itemCount, bars.itemCount, bars3D.itemCount));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void missingColumnsAreReportedInTheDebugWindow() throws Exception {
        // Without ChartData.Columns the chart is expected to name that parameter in a window
        // titled Debug Output, whose first component is a TextArea.
        open("AreaChart", "DebugInfoEnabled", "yes", "ChartData.Items", "X");
        Frame debug = null;
        for (Frame f : Frame.getFrames())
            if (f.getTitle().equals("Debug Output") && f.isShowing()) debug = f;
        assertNotNull(debug);
        String text = ((TextArea) debug.getComponent(0)).getText();
        assertTrue(text, text.contains("ChartData.Columns"));
    }

    @Test
    public void statusBarShowsLoadingAndNotices() throws Exception {
        String[] data = grouped("A", "X", "1");
        // With all data in the page the status is expected to read Done as soon as open returns.
        assertEquals("Done", status(open("BarChart", data)));

        // With data still to come from a URL the status is expected to read ... when open returns.
        assertEquals("...", status(open("LineChart", with(data, "RefreshTime", "600", "RefreshDataFromURL", "http://localhost/none"))));

        for (String code : new String[] { "LineChart", "AreaChart", "MultiBarChart", "MultiBarChart3D" }) {
            Applet chart = open(code, data);
            // Entering at (5, 5) shows a notice; leaving at x=500, beyond the 400-pixel width,
            // must clear the label to an empty string.
            chart.dispatchEvent(new MouseEvent(chart, MouseEvent.MOUSE_ENTERED, 0, 0, 5, 5, 0, false));
            assertTrue(code, status(chart).startsWith("(c)1996"));
            chart.dispatchEvent(new MouseEvent(chart, MouseEvent.MOUSE_EXITED, 0, 0, 500, 5, 0, false));
            assertEquals(code, "", status(chart));
        }
    }
}
