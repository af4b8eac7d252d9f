/*
 * Draws a bar chart from rows that carry Items, Values and, optionally, Colors columns. init reads
 * the page parameters and builds the fonts. When both RefreshTime and RefreshDataFromURL are
 * given, it also builds a Query. It then loads the first rows from the ChartData parameter through
 * getData. start runs run on a background thread, which repeatedly sleeps, reloads rows from the
 * query and repaints. getData and paint both lock the applet, so paint never sees chartData,
 * colors, the value range or itemCount half updated.
 */
import cydarex.dcf.recordset.AppletParamRecordset;
import cydarex.dcf.recordset.Query;
import cydarex.dcf.recordset.Recordset;
import cydarex.util.Debug;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Panel;
import java.util.Date;
import java.util.Vector;

public class BarChart extends Applet implements Runnable {

    
    /**
     * Nine base colors; getData cycles through them, using darker shades for items 9 to 26.
     */
    Color defaultColors[];
    /**
     * One Color per row, where index i belongs to row i+1 of chartData; getData resizes it to
     * itemCount on each load.
     */
    Vector colors;
    Recordset chartData;

    final static int VERTICAL = 1, HORIZONTAL = 2;
    Thread runner;
    /**
     * refreshTime is in seconds, and 0 means no refreshing. shadow is how many pixels each colored
     * bar is shifted from its lineColor backing rectangle.
     */
    int refreshTime, orientation, shadow;
    boolean debugInfoEnabled, barBorderEnabled, showDateTime;

    String title, titleFontName, legendFontName;
    Font titleFont, legendFont;
    FontMetrics titleFontMetrics, legendFontMetrics;

    Color backgroundColor, fontColor,lineColor;

    int titleFontHeight, legendFontHeight, legendHeight, legendWidth;
    boolean legendEnabled;

    /**
     * minValue starts at 0 and maxValue also starts at 0 on every load, so minValue <= 0 <=
     * maxValue always holds. scale is pixels per value unit and is recomputed on each paint.
     */
    double scale, minValue, maxValue;
    /**
     * maxLegendWidth is the pixel width of the widest Items label in the legend font; the
     * horizontal layout reserves this space on the left.
     */
    int itemCount, maxLegendWidth;
    /**
     * Set only when both RefreshTime and RefreshDataFromURL are present; otherwise refreshTime is
     * forced to 0 and getData never reaches the query branch.
     */
    Query query;
    Panel panel;

    public BarChart() {
        defaultColors = new Color[]{
            Color.red,  Color.blue, Color.green, Color.yellow,
                Color.magenta, Color.cyan, Color.orange, Color.pink, Color.darkGray        };
    }

    /**
     * Starts the refresh thread only if none is running, so repeated start calls do not create
     * extra threads.
     */
    public void start() {
        if (runner == null) {
            runner = new Thread(this);
            runner.start();
        }
    }

    /**
     * Clears runner so a later start can create a fresh thread.
     */
    public void stop() {
        if (runner != null) {
            runner.stop();
            runner = null;
        }
    }

    /**
     * Loads a recordset, then under the applet lock replaces chartData and recomputes the value
     * range, itemCount, colors and maxLegendWidth from it.
     */
    private void getData() {
        Recordset newData = null;
        try{
            // determine which data source we're using: the page's at init, the URL's on refresh
            if (runner == null) {
                // Only reached while runner is still null, as during init, and reads the rows
                // embedded in the ChartData applet parameter.
                newData = new AppletParamRecordset(this, "ChartData");
            } else {
                // The query must be executed before getRecordset returns the fetched rows.
                query.execute();
                newData = query.getRecordset();
        }

        // paint waits until the new data is in place
        synchronized (this) {
        chartData = newData;

        // Shows "Done" for a one-time chart, or "..." while periodic refreshing is on.
        if (refreshTime == 0) getAppletContext().showStatus("Done");
        else getAppletContext().showStatus("...");

        // Resetting both bounds to zero keeps zero inside the range: values 5 and 12 give min 0
        // and max 12, and values -3 and 8 give min -3 and max 8.
        minValue    = 0;
        maxValue    = 0;
        itemCount = chartData.getRowCount();
        // Grows or shrinks the vector first, so every setElementAt index below exists.
        colors.setSize(itemCount);
        maxLegendWidth = 0;

        for (int i = 0; i < itemCount; ++i) {
            maxLegendWidth     = Math.max( legendFontMetrics.stringWidth( chartData.getData( i + 1, "Items" ) ), maxLegendWidth );

            double newValue;
            try{
                // A value that does not parse becomes 0, so the row still gets a zero-length bar
                // instead of aborting the load.
                newValue = new Double( chartData.getData( i + 1, "Values" ) ).doubleValue();
            } catch (Exception e)  {
                newValue = 0;
            }

            if (newValue > maxValue) maxValue = newValue;
            if (newValue < minValue) minValue = newValue;

            if (!chartData.columnExists( "Colors" )) {
                // Chooses default colors by position. For example, i = 11 gives
                // defaultColors[2].darker(), i = 20 gives defaultColors[2] darkened twice, and i
                // of 27 or more gives black.
                if      (i < 9)  colors.setElementAt(defaultColors[ i       ], i);
                else if (i < 18) colors.setElementAt(defaultColors[ i - 9  ].darker(), i);
                else if (i < 27) colors.setElementAt(defaultColors[ i - 18 ].darker().darker(), i);
                else             colors.setElementAt(Color.black,                i);
            } else {
                String newColor =  chartData.getData( i + 1, "Colors" );
                // Color names are matched case-sensitively, and any unknown name falls back to
                // black.
                if      (newColor.equals("red"))     colors.setElementAt(Color.red,   i);
                else if (newColor.equals("green"))   colors.setElementAt(Color.green, i);
                else if (newColor.equals("blue"))    colors.setElementAt(Color.blue,  i);
                else if (newColor.equals("pink"))    colors.setElementAt(Color.pink,  i);
                else if (newColor.equals("orange"))  colors.setElementAt(Color.orange, i);
                else if (newColor.equals("magenta")) colors.setElementAt(Color.magenta, i);
                else if (newColor.equals("cyan"))    colors.setElementAt(Color.cyan,  i);
                else if (newColor.equals("white"))   colors.setElementAt(Color.white, i);
                else if (newColor.equals("yellow"))  colors.setElementAt(Color.yellow, i);
                else if (newColor.equals("gray"))    colors.setElementAt(Color.gray, i);
                else if (newColor.equals("darkGray"))colors.setElementAt(Color.darkGray, i);
                else                                 colors.setElementAt(Color.black, i);
            }
        }
        }

        } catch (Exception e) {
            // An exception thrown before the synchronized block leaves the previous rows in place.
            // Its message is written only when DebugInfoEnabled is yes.
            if (debugInfoEnabled) Debug.write(e.getMessage());
        }
    }

    /**
     * An interruption just ends the sleep early, and the loop carries on.
     */
    private void pause(int time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            if (debugInfoEnabled) Debug.write(e.getMessage());
        }
    }

    /**
     * With refreshTime 0 the loop stops at once, so the chart keeps the data loaded by init.
     * Otherwise it waits, reloads and repaints forever.
     */
    public void run() {
        while (true) {
            if (refreshTime == 0) {
                stop();
                break;
            }
            // Converts seconds to milliseconds; for example, 30 becomes 30000.
            pause(refreshTime * 1000);
            getData();
            repaint();
        }
    }

    public synchronized void init(){
        // refresh time (optional)
        String refreshTimeString = getParameter("RefreshTime");
        if (refreshTimeString == null) refreshTime = 0;
        else {
            // A non-numeric RefreshTime makes parseInt throw a NumberFormatException out of init.
            refreshTime = Integer.parseInt(refreshTimeString);

            // refresh data from the following URL
            String queryURLString = getParameter("RefreshDataFromURL");
            // Without a URL there is nothing to reload from, so refreshing is turned off.
            if (queryURLString == null) refreshTime = 0;
            else{
                // Adds a '?' when the URL has none, so the URL has a query part before parameters
                // are added.
                if (queryURLString.indexOf('?') == -1) queryURLString += '?';
                query = new Query(queryURLString);
                query.addParam("RefreshTime", String.valueOf(refreshTime));
            }
        }

        // debugging info (optional)
        String debugInfoTemp = getParameter("DebugInfoEnabled");
        // Only "yes", compared case-insensitively, turns on debug output.
        if (debugInfoTemp == null) debugInfoEnabled = false;
        else if (debugInfoTemp.toLowerCase().equals("yes")) debugInfoEnabled = true;
        else debugInfoEnabled = false;

        // title (optional)
        title = getParameter("Title");
        if (title == null) title = "Chart";

        // font name (optional)
        titleFontName = getParameter("TitleFontName");
        if (titleFontName == null) titleFontName = "TimesRoman";

        // font height (optional)
        String fontHeightTemp = getParameter("TitleFontHeight");
        if (fontHeightTemp == null) titleFontHeight = 12;
        else titleFontHeight = Integer.parseInt(fontHeightTemp);

        // show date/time (optional)
        String showDateTimeTemp = getParameter("ShowDateTime");
        // Date/time display defaults to on, and any value other than "yes" turns it off.
        if (showDateTimeTemp == null) showDateTime = true;
        else if (showDateTimeTemp.toLowerCase().equals("yes")) showDateTime = true;
        else showDateTime = false;

        // font name (optional)
        legendFontName = getParameter("LegendFontName");
        if (legendFontName == null) legendFontName = "TimesRoman";

        // legend font height (optional)
        fontHeightTemp = getParameter("LegendFontHeight");
        if (fontHeightTemp == null) legendFontHeight = 10;
        else legendFontHeight = Integer.parseInt(fontHeightTemp);

        // draw bar borders (optional)
        String bordersTemp = getParameter("DrawBorders");
        // Bar borders default to on, and any value other than "yes" turns them off.
        if (bordersTemp == null) barBorderEnabled = true;
        else if (bordersTemp.toLowerCase().equals("yes")) barBorderEnabled = true;
        else barBorderEnabled = false;

        // orientation (optional)
        String orientationTemp = getParameter("Orientation");
        // A missing or unrecognized orientation falls back to VERTICAL.
        if (orientationTemp == null) orientation = VERTICAL;
        else if (orientationTemp.toLowerCase().equals("vertical")) orientation = VERTICAL;
        else if (orientationTemp.toLowerCase().equals("horizontal")) orientation = HORIZONTAL;
        else orientation = VERTICAL;

        // shadow (optional)
        String shadowTemp = getParameter("Shadow");
        if (shadowTemp == null) shadow = 4;
        else shadow = Integer.parseInt(shadowTemp);

        // background color (optional)
        String backgroundColorString = getParameter("BackgroundColor");
        // Colors are given as hex RGB; for example, "FF0000" parses to 0xFF0000, which is red.
        if (backgroundColorString == null) backgroundColor = getBackground();
        else backgroundColor = new Color(Integer.valueOf(backgroundColorString, 16).intValue());

        // font color (optional)
        String fontColorString = getParameter("FontColor");
        if (fontColorString == null) fontColor = Color.black;
        else fontColor = new Color(Integer.valueOf(fontColorString,16).intValue());

        // grid line color (optional)
        String gridLineColorString = getParameter("GridLineColor");
        if (gridLineColorString == null) lineColor = Color.gray;
        else lineColor = new Color(Integer.valueOf(gridLineColorString,16).intValue());

        // set up the background
        setBackground(backgroundColor);

        // set up the title and legend fonts
        titleFont = new Font(titleFontName, Font.BOLD, titleFontHeight);
        // The metrics must exist before getData runs, because getData measures every item label
        // with legendFontMetrics.
        titleFontMetrics = getFontMetrics(titleFont);
        legendFont = new Font(legendFontName, Font.PLAIN, legendFontHeight);
        legendFontMetrics = getFontMetrics(legendFont);

        // Created before getData, which resizes it and fills it.
        colors = new Vector();
        // runner is still null here, so this first load reads the ChartData parameter.
        getData();
    }

    public synchronized void paint(Graphics g){

        // Nothing is drawn until at least one row is loaded.
        if (itemCount > 0) {
            // When all values are zero, raising maxValue to 1 avoids dividing by a zero range in
            // the scale and log calculations.
            if (maxValue == 0 && minValue == 0) maxValue = 1;
            // The margins are one fifteenth of the applet size on each side.
            int spacer = size().width/15;
            int topY   = size().height/15;
            // Grid spacing is the largest power of ten not above the range. A range of 45 gives
            // 10, and 45/10 = 4.5 is under 6, so it halves to 5. A range of 120 gives 100, then
            // halves to 50.
            double increment = Math.pow(10, Math.floor(Math.log(maxValue-minValue) / Math.log(10)));
            if ((maxValue-minValue)/increment < 6) increment /= 2;

            // draw title centered
            g.setColor( fontColor );
            g.setFont( titleFont );
            // Centers the title near the bottom edge, clamping x at 0 when the title is wider than
            // the applet.
            g.drawString( title, Math.max( (size().width - titleFontMetrics.stringWidth( title )) / 2, 0 ), size().height - topY );
            g.setFont( legendFont );
            if (showDateTime) {
                String dateTime = new Date().toLocaleString();
                // Places the timestamp one and a half legend-font heights below the title,
                // centered the same way.
                g.drawString( "(as of "+ dateTime +")", Math.max( (size().width-legendFontMetrics.stringWidth( "(as of "+ dateTime +")" ) ) / 2, 0 ), size().height - topY + 3*legendFontHeight/2);
            }

            // draws the bar
            switch (orientation) {
            case VERTICAL:              // a vertical bar
                int graphWidth = size().width - 2*spacer;
                // Pixels per unit in the space left after the fonts and margins. For example,
                // height 300, topY 20 and fonts 12 and 10 give 218 px; with a range of 50 that is
                // 4.36 px per unit.
                scale = Math.max((size().height-titleFontHeight-legendFontHeight-3*topY) / (maxValue - minValue), 0);
                // Each bar takes three quarters of its slot but is never narrower than the letter
                // "O". For example, width 400 with 4 items gives 3*400/16 = 75.
                int barWidth = Math.max(3*graphWidth/(itemCount*4), legendFontMetrics.stringWidth( "O" ) );
                // carriage is the gap after each bar. Continuing the example, (400 - 4*75)/4 = 25,
                // clamped at 0 when the bars overflow.
                int carriage = Math.max((graphWidth - itemCount * barWidth) / itemCount, 0);
                int xPos = spacer;
                // yAxis is the pixel row of the zero line, which sits scale*maxValue below the top
                // margin.
                int yAxis = topY + (int)(scale*maxValue);
                // draw the guide lines
                for (double i=0; i<maxValue; i += increment) {
                    g.setColor( lineColor );
                    g.drawLine(xPos, yAxis-(int)(scale*i),  xPos+graphWidth, yAxis-(int)(scale*i));
                    g.drawString(""+i, xPos-legendFontMetrics.stringWidth(""+i)-2, yAxis-(int)(scale*i)+legendFontHeight/2);
                }
                // Draws grid lines downward from zero for the negative part of the range; this
                // loop is skipped when minValue is 0.
                for (double i=0; i>minValue; i -= increment) {
                    g.setColor( lineColor );
                    g.drawLine(xPos, yAxis-(int)(scale*i),  xPos+graphWidth, yAxis-(int)(scale*i));
                    g.drawString(""+i, xPos-legendFontMetrics.stringWidth(""+i)-2, yAxis-(int)(scale*i)+legendFontHeight/2);
                }
                // The first bar starts half a gap in, plus the shadow offset, so the shifted
                // colored bar stays right of the axis labels.
                xPos += carriage/2+shadow;

                for (int i = 0; i < itemCount; ++i) {
                    double newValue;
                    try{
                        newValue = new Double( chartData.getData( i + 1, "Values" ) ).doubleValue();
                    } catch (Exception e)  {
                        newValue = 0;
                    }

                    String itemTitle;
                    try{
                        itemTitle = chartData.getData( i + 1, "Items" );
                    } catch (Exception e)  {
                        itemTitle = "";
                    }
                    if (legendFontMetrics.stringWidth( itemTitle ) > barWidth) {
                        // shorten the length of the string
                        itemTitle = itemTitle.substring(0,itemTitle.length()*barWidth/legendFontMetrics.stringWidth( itemTitle ));
                    }

                    int barHeight = (int) Math.abs(scale * newValue);
                    // A negative bar hangs down from the zero line, so its value goes below the
                    // bar and its title goes just above the axis.
                    if (newValue<0) {
                        // draw the bar
                        g.setColor( lineColor );
                        // The lineColor rectangle sits at the true position, and the colored bar
                        // is drawn shadow pixels left and down over it, so the backing shows as a
                        // shadow.
                        g.fillRect (xPos, yAxis, barWidth, barHeight);
                        g.setColor( (Color)colors.elementAt( i ) );
                        g.fillRect (xPos-shadow, yAxis+shadow, barWidth, barHeight);

                        // draw the value
                        g.setColor( fontColor );
                        g.drawString (""+newValue, xPos+(barWidth-legendFontMetrics.stringWidth( ""+newValue))/2, yAxis+barHeight+legendFontHeight+shadow);

                        // draw the legend
                        g.drawString (itemTitle, xPos+(barWidth-legendFontMetrics.stringWidth( itemTitle ))/2, yAxis-2);
                        if (barBorderEnabled) g.drawRect(xPos-shadow, yAxis + shadow, barWidth-1, barHeight-1);
                    } else {
                        // draw the bar
                        g.setColor( lineColor );
                        // A positive bar rises from the zero line, so its value goes above the bar
                        // and its title goes below the axis.
                        g.fillRect (xPos, yAxis-barHeight, barWidth, barHeight);
                        g.setColor( (Color)colors.elementAt( i ) );
                        g.fillRect (xPos-shadow, yAxis-barHeight+shadow, barWidth, barHeight);

                        // draw the value
                        g.setColor( fontColor );
                        g.drawString (""+newValue, xPos+(barWidth-legendFontMetrics.stringWidth( ""+newValue))/2, yAxis-barHeight-2);

                        // draw the legend
                        g.drawString (itemTitle, xPos+(barWidth-legendFontMetrics.stringWidth( itemTitle ))/2, yAxis+legendFontHeight+shadow);
                        if (barBorderEnabled) g.drawRect(xPos-shadow, yAxis - barHeight + shadow, barWidth-1, barHeight-1);
                    }
                    // Advances to the next slot by one bar width plus one gap.
                    xPos += barWidth + carriage;
                }
                break;
            case HORIZONTAL:            // a horizontal bar
                // In this layout barWidth is a bar's thickness along the height, and graphWidth
                // excludes the space reserved for the widest legend label.
                int graphHeight = size().height - titleFontHeight - legendFontHeight - 2*topY;
                graphWidth = size().width - 2*spacer - maxLegendWidth;
                scale = Math.max(graphWidth / (maxValue - minValue), 0);
                // This layout has no minimum thickness, so with many rows the integer division can
                // reach 0.
                barWidth = 3*graphHeight/(itemCount*4);
                carriage = Math.max((graphHeight - itemCount * barWidth) / itemCount, 0);
                // xPos is the zero line, shifted right by -scale*minValue so negative bars fit.
                // For example, minValue -10 at 5 px per unit shifts it 50 px.
                xPos = spacer + maxLegendWidth - (int)(scale*minValue)+shadow;
                int yPos = topY;
                // draw the guide lines
                for (double i=0; i<maxValue; i += increment) {
                    g.setColor( lineColor );
                    g.drawLine(xPos+(int)(scale*i), yPos, xPos+(int)(scale*i), yPos+graphHeight);
                    g.drawString(""+i, xPos+(int)(scale*i)-legendFontMetrics.stringWidth(""+i)/2, yPos-2);
                }
                for (double i=0; i>minValue; i -= increment) {
                    g.setColor( lineColor );
                    g.drawLine(xPos+(int)(scale*i), yPos, xPos+(int)(scale*i), yPos+graphHeight);
                    g.drawString(""+i, xPos+(int)(scale*i)-legendFontMetrics.stringWidth(""+i)/2, yPos-2);
                }
                yPos += carriage/2+shadow;

                for (int i = 0; i < itemCount; ++i) {
                    double newValue;
                    try{
                        newValue = new Double( chartData.getData( i + 1, "Values" ) ).doubleValue();
                    } catch (Exception e)  {
                        newValue = 0;
                    }

                    String itemTitle;
                    try{
                        itemTitle = chartData.getData( i + 1, "Items" );
                    } catch (Exception e)  {
                        itemTitle = "";
                    }
                    // Bar length is the absolute value times scale, and the sign picks the side of
                    // the zero line.
                    int barLength = (int) Math.abs(scale * newValue);
                    if (newValue<0) {
                        // draw the bar
                        g.setColor( lineColor );
                        // A negative bar extends left from the zero line, and its value label is
                        // drawn just right of that line.
                        g.fillRect (xPos-barLength, yPos, barLength, barWidth);
                        g.setColor( (Color)colors.elementAt( i ) );
                        g.fillRect (xPos-barLength-shadow, yPos-shadow, barLength, barWidth);

                        // draw the value
                        g.setColor( fontColor );
                        g.drawString (""+newValue, xPos+3, yPos+barWidth/2+legendFontHeight/2-shadow);
                        if (barBorderEnabled) g.drawRect(xPos-barLength-shadow, yPos - shadow, barLength-1, barWidth-1);
                    } else {
                        // draw the bar
                        g.setColor( lineColor );
                        // A positive bar extends right, and its value label follows the bar's end
                        // by 3 px.
                        g.fillRect (xPos, yPos, barLength, barWidth);
                        g.setColor( (Color)colors.elementAt( i ) );
                        g.fillRect (xPos-shadow, yPos-shadow, barLength, barWidth);

                        // draw the value
                        g.setColor( fontColor );
                        g.drawString (""+newValue, xPos+barLength+3, yPos+barWidth/2+legendFontHeight/2-shadow);
                        if (barBorderEnabled) g.drawRect(xPos-shadow, yPos - shadow, barLength-1, barWidth-1);
                    }

                    // draw the legend
                    g.drawString (itemTitle,   spacer/2, yPos+barWidth/2+legendFontHeight/2-shadow);
                    yPos += barWidth + carriage;
                }
                break;
            default:
                break;
            }
        }
    }
}
