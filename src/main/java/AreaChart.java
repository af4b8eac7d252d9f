import cydarex.dcf.recordset.AppletParamRecordset;
import cydarex.dcf.recordset.Query;
import cydarex.dcf.recordset.Recordset;
import cydarex.util.Debug;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.Date;
import java.util.Vector;

public class AreaChart extends Applet implements Runnable {

/* Data Modes */
final static int PARAMS = 1;
final static int TEMPLATE = 2;

/* Fields */
Thread runner;
Query query;                           // query to server
int refreshTime;                       // seconds between HTTP refreshes
boolean debugInfoEnabled;              // bug reporter

/* Chart Data */

static final Color[] defaultColors = {	/* defualt colors of lines */
                                                Color.red,
                                                Color.blue,
                                                Color.green,
                                                Color.yellow,
                                                Color.magenta,
                                                Color.cyan,
                                                Color.orange,
                                                Color.pink,
                                                Color.darkGray
                                                };
String title;                          // chart title
String titleFontName;                  // font for chart title
Font titleFont;                        // font for title and labels
FontMetrics titleFontMetrics;          // font metrics for title and labels
int titleFontHeight;                        // pixel height of font for chart title
String legendFontName;                 // font for legend entries
Font legendFont;                       // legend font
FontMetrics legendFontMetrics;         // legend font metrics
int legendFontHeight;                  // pixel height of font for legend
int legendHeight;                      // pixel height of the legend area
int legendWidth;                       // pixel width of the legend area
boolean legendEnabled;                 // show legend
int orientation;
int shadow;
boolean barBorderEnabled;              // outline bars on chart
boolean showDateTime;                  // show date stamp on chart
boolean isCumulative;                   // True = display the item accumulated, False = the chart is item
String currentDateTime;                // time stamp of the last data load

/* Colors */
Color backgroundColor;
Color fontColor; 
Color lineColor;

/* Data */
Vector items;                          // list of item objects
Vector pointerToItems;                 // lookup table into items list
Recordset chartData;                   // data gathered from server
int rowCount;                          // number of rows in chartData
int groupCount;                          // number of unique Groups
int itemCount;                         // number of unique items
int maxItemLabelWidth;                 // pixel width of widest legend item
int maxGroupLabelWidth;                // pixel width of widest group label
double maxGroupSum;                      // storage for chart scaling

/* Starts the refresh loop */

public void start() 

{
	if (runner == null) 

	{
		runner = new Thread(this);
		runner.start();
	}

}

/* Stops the refresh loop */

public void stop() 

{
	if (runner != null) 
	{
		runner.stop();
		runner = null;
	}

}

/* Gets the data for the chart (using items as the method of choice) */

private void getData(int mode) 

{ 
Recordset newData = null;
try 
{

	/* decide mode: params or template */
	switch (mode) 
    {
	case PARAMS:
		newData = new AppletParamRecordset(this, "ChartData"); // <PARAM> tags
		break;
    case TEMPLATE:
		query.execute();	                                   // template page		
		newData = query.getRecordset();
		break;
	}

	/* paint waits until the new data is in place */
	synchronized (this) {
	// The swap and table rebuild run under the same monitor as paint and init, so paint never sees
	// a row map and item list from different loads.
	chartData = newData;

	/* show "Done" if only polling once */
	if (refreshTime == 0) 
		getAppletContext().showStatus("Done");           // updating?
	else
		getAppletContext().showStatus("...");

	/* it is possible that there is no data (empty query):
	 * skip all of the item/group parsing if there's no data */
	rowCount = chartData.getRowCount();
	itemCount = 0;
	// With no rows, itemCount stays 0 and paint draws nothing.
	if (rowCount != 0) 
	{
		
	/* get list of unique groups and items */
	maxGroupSum = 0.0;
	double groupSum = 0.0;
	for (int i = 0; i < rowCount; i++) 
	{
		// compute sum of values
		double value;
		try {
			// A missing or unparsable value counts as 0. The magnitude is used so negative values
			// scale the chart by their size.
			value = Math.abs(new Double(chartData.getData(i + 1, "Values")).doubleValue()); // negative values are summed as positive
		} catch (Exception e) { 
			value = 0.0; 
        }

		// use row zero data to initialize item/Group tables */
		if (i == 0) 
		{
			itemCount = 1;
			groupCount = 1;
			// pointerToItems holds one entry per row, giving the index into items of that row's
			// item.
			pointerToItems.setSize(rowCount);
			pointerToItems.setElementAt(new Integer(itemCount - 1), i);
			// The list grows one slot per new item, and the slot is filled right after.
			items.setSize(itemCount);
			items.setElementAt(new Item(chartData.getData(i + 1, "Items")), itemCount - 1);
			maxItemLabelWidth = legendFontMetrics.stringWidth(chartData.getData(i + 1, "Items"));
			maxGroupLabelWidth = legendFontMetrics.stringWidth(chartData.getData(i + 1, "Groups"));
		} 
		else 
		{
			// test new Groups:  are new and/or complete previous group?
			if (!(chartData.getData(i + 1, "Groups").equals(chartData.getData(i, "Groups")))) 
			{
				// check bar size to determine if scale needs to be increased (or exceeds previous bar)
				if (maxGroupSum < groupSum)
					maxGroupSum = groupSum;
				maxGroupLabelWidth = Math.max(legendFontMetrics.stringWidth(chartData.getData(i + 1, "Groups")), maxGroupLabelWidth);
					// In cumulative mode groupSum is never reset, so maxGroupSum ends up as the
					// final running total.
					if (isCumulative == false)
						groupSum = 0.0;
					// Groups are counted as runs of equal labels in adjacent rows, so rows must
					// arrive ordered by group; a label that reappears later counts as a new group.
					groupCount++;
			}
			// test new items
			boolean found = false;
			// This compares against every earlier row, so it is quadratic in rowCount. The first
			// match reuses that row's item index, which numbers items in order of first
			// appearance.
			for (int k = 0; k < i; k++) 
			{
				if ((chartData.getData(i + 1, "Items").equals(chartData.getData(k + 1, "Items")))) 
				{
					found = true;
					pointerToItems.setElementAt(pointerToItems.elementAt(k), i);
					break;
				}
			}
			// add item if didn't exist
			if (!found) 
			{
				itemCount++;
				pointerToItems.setElementAt(new Integer(itemCount - 1), i);
				items.setSize(itemCount);
				items.setElementAt(new Item(chartData.getData(i + 1, "Items")), itemCount - 1);
				maxItemLabelWidth = Math.max(legendFontMetrics.stringWidth(chartData.getData(i + 1, "Items")), maxItemLabelWidth);
			}
		}
		groupSum += value;
	}

	/* scale current Group sums to max if needed */
	if (maxGroupSum < groupSum)
		maxGroupSum = groupSum;

	/* set item colors from builtins */
	for (int i = 0; i < itemCount; i++) 
	{
		// Nine base colors, then the same colors darker, then darker again; item 27 and above are
		// black. For example, item 10 gets defaultColors[1].darker().
		if (i < 9)
			((Item) items.elementAt(i)).color = defaultColors[i];
		else if (i < 18)
			((Item) items.elementAt(i)).color = defaultColors[i - 9].darker();
		else if (i < 27)
			((Item) items.elementAt(i)).color = defaultColors[i - 18].darker().darker();
		else
			((Item) items.elementAt(i)).color = Color.black;
	}
	}
    
	/* get the time stamp */
	currentDateTime = (new Date()).toLocaleString();
	}
        
		
	}
	
	catch (Exception e) {
		// If the failure happens before the swap, the previous chartData stays in place; the
		// message is written only when debug output is on.
		if (debugInfoEnabled) Debug.write(e.getMessage());
	}
}

/* Mouse exit routine */

public boolean mouseExit(Event evt, int x, int y) {
	// status display
	if (evt.id == Event.MOUSE_EXIT) 
    {
		getAppletContext().showStatus("");
		return true;
	}
	return false;
}

/* Wait routine */

private void pause(int t) {
	try {
		Thread.sleep(t);
	} catch (InterruptedException e) {
		if (debugInfoEnabled) Debug.write(e.getMessage());
	}
}

/* Mouse over routine */

public boolean mouseEnter(Event evt, int x, int y) {
	// status display
	if (evt.id == Event.MOUSE_ENTER) {
		getAppletContext().showStatus("(c)1996 Sample Software");
		return true;
	}
	return false;
}

/* Main routine */
public void run() {
	while (true) {
		// check for automatic mode
		if (refreshTime == 0) 
        {
			// With no refresh interval, only the PARAM data loaded in init is ever shown.
			stop();
			return;
		}
		// regular update
		pause(refreshTime * 1000);									// convert seconds to milliseconds
		// The first poll comes after one full interval; until then the PARAM data is shown.
		getData(TEMPLATE);
		repaint();
	}
}

/* Main initialization routine */

public synchronized void init() {

    String strTemp;
	/* get poll time and data recordset name */
	strTemp = getParameter("RefreshTime");
	if (strTemp == null)
    {
		refreshTime = 0;
    }
	else 
    {
		// A non-integer RefreshTime throws out of init.
		refreshTime = Integer.parseInt(strTemp);
		strTemp = getParameter("RefreshDataFromURL");
		if (strTemp == null) 
        {
			// Polling needs both RefreshTime and RefreshDataFromURL; without a URL it is turned
			// off.
			refreshTime = 0;
        }
		else 
        {
			if (strTemp.indexOf('?') == -1)
				strTemp += '?';		// add the '?'
			query = new Query(strTemp);
			query.addParam("RefreshTime", String.valueOf(refreshTime));
		}
		
	}
	
	strTemp = getParameter("DebugInfoEnabled");
	if (strTemp == null)
	{
		debugInfoEnabled = false;
	}
	else
    {
		if(strTemp.toLowerCase().equals("yes")) 
        {
	    	debugInfoEnabled = true;
		}
		else
	    {
		    	debugInfoEnabled = false;
		}
	}
	
	/* get chart interface options */
	title = getParameter("Title");
	if (title == null) 
		title = "Chart";
	titleFontName = getParameter("TitleFontName");
	if (titleFontName == null) 
		titleFontName = "TimesRoman";
	strTemp = getParameter("TitleFontHeight");
	if (strTemp == null) 
		titleFontHeight = 12;
	else 
		titleFontHeight = Integer.parseInt(strTemp);
	legendFontName = getParameter("LegendFontName");
	if (legendFontName == null) 
		legendFontName = "TimesRoman";
	strTemp = getParameter("ShowLegend");
	if (strTemp == null)
		legendEnabled = true;
	else 
    {
		if (strTemp.toLowerCase().equals("yes"))
			legendEnabled = true;
		else
			legendEnabled = false;
	}
	strTemp = getParameter("LegendFontHeight");
	if (strTemp == null) 
		legendFontHeight = 10;
	else 
		legendFontHeight = Integer.parseInt(strTemp);
	strTemp = getParameter("DrawBorders");
	if (strTemp == null) 
		barBorderEnabled = true;
	else 
    {
		if (strTemp.toLowerCase().equals("yes")) 
			barBorderEnabled = true;
		else 
			barBorderEnabled = false;
	}
	strTemp = getParameter("ShowDateTime");
	if (strTemp == null) 
		showDateTime = true;
	else 
    {
		if (strTemp.toLowerCase().equals("yes")) 
			showDateTime = true;
		else 
			showDateTime = false;
	}
	strTemp = getParameter("Cumulative");
	if (strTemp == null)
		isCumulative = false;
	else
    {
		if (strTemp.toLowerCase().equals("yes"))
			isCumulative = true;
		else
			isCumulative = false;
	}
	/* get chart colors */
	strTemp = getParameter("BackgroundColor");
	if (strTemp == null) 
		backgroundColor = getBackground();
	else 
		backgroundColor = new Color((Integer.valueOf(strTemp, 16)).intValue());
	strTemp = getParameter("FontColor");
	if (strTemp == null) 
		fontColor = Color.black;
	else 
		fontColor = new Color((Integer.valueOf(strTemp, 16)).intValue());
	strTemp = getParameter("GridLineColor");
	if (strTemp == null) 
		lineColor = Color.gray;
	else
		lineColor = new Color((Integer.valueOf(strTemp, 16)).intValue());
	setBackground(backgroundColor);
	
	/* initialize chart settings */	
	titleFont = new Font(titleFontName, Font.BOLD, titleFontHeight);
	titleFontMetrics = getFontMetrics(titleFont);
	legendFont = new Font(legendFontName, Font.PLAIN, legendFontHeight);
	legendFontMetrics = getFontMetrics(legendFont);
	
	/* initialize the vectors for items -- before getData sneaks in */
	pointerToItems = new Vector();
	items = new Vector();

	/* initialize chart data */
	getData(PARAMS);								// use applet params

}

/* Main drawing routine -- called whenever applet gets focus or asynchronously  */

public synchronized void paint(Graphics g) 

{

	int[] x = new int[5];									/* limits of bars along X */
	int[] y = new int[5];									/* limits of bars along Y (bottom = 2, top = 0) */

	/* return if there were no items */
	if (itemCount == 0) return;

	/* if == 0 items would cause scale = 0, causing error */
	if (maxGroupSum == 0.0) maxGroupSum = 1.0;
		
  /* initialize margins and vertical scale */
	int marginSize;
	int marginBase;
	int chartWidth;
	int chartHeight;
	double scale;
	int barWidth;
	int xOffset;
	int yOffset;
	double scaleDiv;
	
	/* initialize margin and char height */
	marginSize = size().width / 15;
	marginBase = size().height / 15;

	/* determine the scale */	
	scaleDiv = Math.pow(10, Math.floor((Math.log(maxGroupSum))/Math.log(10)));
	if ((maxGroupSum / scaleDiv) < 2) scaleDiv = scaleDiv / 5;
	if ((maxGroupSum / scaleDiv) < 5) scaleDiv = scaleDiv / 2;
	
	/* set up title */
	
	g.setColor(fontColor);
	g.setFont(titleFont);
	// center on width of applet 
	g.drawString(title, Math.max(((size().width - titleFontMetrics.stringWidth(title)) / 2), 0), size().height - marginBase);
	
	/* set up time stamp info */
	
	g.setFont(legendFont);
	if (showDateTime) g.drawString("(as of " + currentDateTime + ")", Math.max((size().width - legendFontMetrics.stringWidth("(as of " + currentDateTime + ")")) / 2, 0), (size().height - marginBase + (3 * legendFontHeight / 2)));
	
	/* gather legend info */
	if (legendEnabled) 
	{
		// adjust legend box size/image to max width of legend item or legend header
	
  		int entries = Math.min((size().height - titleFontHeight - 3 * marginBase) / legendFontHeight, itemCount);
  		int legendSpacing = (size().height - titleFontHeight - 3 * marginBase) / Math.max(entries, 1);
		legendSpacing = (legendSpacing > (2 * titleFontHeight)) ? (2 * titleFontHeight) : legendSpacing; 
		legendWidth = 2 * legendFontHeight + maxItemLabelWidth + marginSize;
		legendHeight = entries * legendSpacing;
		xOffset = size().width - legendWidth;
		yOffset = (size().height - 3 * marginBase - titleFontHeight - legendHeight) / 2 + marginBase; 
		
		/* draw a border around the legend */
		g.drawRect(xOffset - legendFontHeight, yOffset - (legendSpacing / 2), legendWidth - marginSize + 2 * legendFontHeight, legendHeight + (legendSpacing / 2));

		/* draw the legend items */
		for (int i = 0; i < entries; i++) 
		{
			// display item image
			g.setColor(((Item) items.elementAt(i)).color);
			g.fillRect(xOffset, yOffset, legendFontHeight, legendFontHeight);
			if (barBorderEnabled) 
            {
				g.setColor(fontColor);
				g.drawRect(xOffset, yOffset, legendFontHeight - 1, legendFontHeight - 1);
			}
			// display item label
			g.setColor(fontColor);
			g.drawString(((Item) items.elementAt(i)).label, xOffset + 2 * legendFontHeight, yOffset + legendFontHeight - 1);
			yOffset += legendSpacing;
		}
	} 
	else 
    {
   		yOffset = 0;
  		legendHeight = 0;
		legendWidth = 0;
	}
		
	/* initialize the limit variables and scale */
	chartWidth = size().width - 2 * marginSize - legendWidth;
	chartHeight = size().height - titleFontHeight - legendFontHeight - 3 * marginBase;
	scale = Math.max((chartHeight / maxGroupSum), 0);
	// groupCount is at least 1 here because itemCount > 0 implies a first row. Bars are at least 2
	// px wide.
	barWidth = Math.max((chartWidth / groupCount), 2);
	xOffset = marginSize;
	yOffset = marginBase + chartHeight;
	
	/* draw the lines across the background */
	for (double i = 0; i < maxGroupSum; i += scaleDiv) 
	{
		/* the line */
		g.setColor(lineColor);
		g.drawLine(xOffset, yOffset - (int)(scale * i), xOffset + chartWidth, yOffset - (int)(scale * i));
		/* the text */
		g.drawString("" + i, xOffset - legendFontMetrics.stringWidth("" + i) - 2, yOffset - (int)(scale * i) + (legendFontHeight / 2));
	}
		
	/* draw the chart */	
	
	int barCenter = xOffset + barWidth / 2;
	double totalPosThis = 0.0;
	double totalPosPrev = 0.0;
	String sThisGroup;
	String sLastGroup = "";
	boolean firstBar = true;
	// The polygon runs 0-1-2-3-4: x[0]/x[1] is the left edge at the previous group's center and
	// x[2]/x[3] is the right edge at this group's center, so each item draws a band from its
	// height in the last group to its height in this one.
	y[3] = yOffset;									/* bottom of new bar, last bar */
	y[0] = yOffset;									/* bottom of last bar */
	y[2] = yOffset;									/* top of new bar, last bar */
	y[1] = yOffset;									/* top of last bar */
	x[3] = barCenter;								/* right of new bar, last bar */
	x[2] = barCenter;									/* right of new bar, last bar */
	x[1] = barCenter;									/* left of new bar, last bar */
	x[0] = barCenter;
	x[4] = x[0];												/* complete the polygon loop */
	y[4] = y[0];												/* complete the polygon loop */
	
	/* clear the previous values from the last graph */
	for (int i = 0; i < itemCount; i++) 
    {
		((Item) items.elementAt(i)).value = 0.0;
		((Item) items.elementAt(i)).previousValue = 0.0;
	}
	
	/* get the data for each data point of this series */
	for (int i = 0; i < rowCount; i++) 
    {

		/* get which item */
		int iThisItem = ((Integer) pointerToItems.elementAt(i)).intValue();
		
		/* get this group's label */
		try { sThisGroup = chartData.getData(i + 1, "Groups"); } catch (Exception e) { sThisGroup = ""; }
		
		/* make heading for the next bar (trailing) */
		if (i > 0 && !(sThisGroup.equals(sLastGroup))) 
        {
		
			/* draw the bar (trailing) */
			for (int j = 0; j < itemCount; j++) 
            {
				// Items stack in index order: the band's bottom edge is the previous item's top,
				// y[2] adds this group's value and y[1] the previous group's. Adding 0.5 before
				// the int cast rounds to the nearest pixel, and abs makes negative values stack
				// upward.
				y[0] = y[1];
				y[3] = y[2];
				y[2] = y[2] - ((int) (0.5 + Math.abs(scale * ((Item) items.elementAt(j)).value))); /* determine the size of the bar */
				y[1] = y[1] - ((int) (0.5 + Math.abs(scale * ((Item) items.elementAt(j)).previousValue))); /* determine the size of the bar */
				x[4] = x[0];									/* complete the polygon loop */
				y[4] = y[0];								/* complete the polygon loop */
				// At the first group change there is no earlier group to connect from, so nothing
				// is drawn; the values are still carried forward.
				if (!firstBar) 
                {
					g.setColor(((Item) items.elementAt(j)).color);
					g.fillPolygon(x, y, 5);
					if (barBorderEnabled) 
                    {
						g.setColor(fontColor);
						g.drawPolygon(x, y, 5);
					}
				}
				// The choice follows isCumulative, matching how getData resets or keeps groupSum.
				if (!isCumulative)
					((Item) items.elementAt(j)).copyValueAndReset();
				else
					((Item) items.elementAt(j)).copyValue();
			}
			
			/* display the bar total for the bar (trailing) */
            if (legendFontMetrics.stringWidth(sLastGroup) > barWidth)
            {
                    // The label is cut in proportion to the overflow. For example, 10 characters
                    // at 80 px in a 40 px bar keeps 5 characters.
                    sLastGroup = sLastGroup.substring(0, sLastGroup.length() * barWidth / legendFontMetrics.stringWidth(sLastGroup));
            }
			if (!firstBar) 
            {
				g.setColor(fontColor);
				if (!isCumulative) 
					g.drawString("" + totalPosPrev, x[1] - legendFontMetrics.stringWidth("" + totalPosPrev) / 2, y[1] - 5);
				else
					g.drawString("" + totalPosPrev, x[1] - legendFontMetrics.stringWidth("" + totalPosPrev), y[1] - 2);
				}
			else
				firstBar = false;
                
			/* display the Groups label (trailing) */
			g.setColor(fontColor);
			g.drawString(sLastGroup, barCenter - legendFontMetrics.stringWidth(sLastGroup) / 2, yOffset + legendFontHeight);
			
			/* define a new bar in a new item (leading) */
			barCenter += barWidth;
			// Totals lag one group: the total drawn at the next change is the one for the group
			// just finished.
			totalPosPrev = totalPosThis;
			// unless cumulative, start the running total over
			if (!isCumulative)
                totalPosThis = 0.0;
			// The band for the new group spans from the center of the group just finished to the
			// new center, starting from the baseline.
			x[1] = barCenter - barWidth;
			x[3] = barCenter;							/* right of new bar */
			x[2] = barCenter;							/* right of new bar */
			y[3] = yOffset;								/* bottom of new bar */
			y[0] = yOffset;								/* bottom of last bar */
			y[2] = yOffset;								/* top of new bar */
			y[1] = yOffset;								/* top of last bar */
			x[0] = x[1];								/* left of old bar */
			x[4] = x[0];								/* complete the polygon loop */
			y[4] = y[0];								/* complete the polygon loop */

		}
		sLastGroup = sThisGroup;								/* save this group's label */
		double value;
		try {
			value = new Double(chartData.getData(i + 1, "Values")).doubleValue();						/* value of item */
		} catch (Exception e) { 
			value = 0.0; 
        }

		// bar totals add up absolute values
        totalPosThis += Math.abs(value);
		
		((Item) items.elementAt(iThisItem)).value += value;			/* bar building value */
	}

	/* drop out of file read -- must give trailing bar another shove for exit condition */
	for (int j = 0; j < itemCount; j++) 
    {
		// Bands are only drawn when the group changes, so the last group's bands are drawn here
		// after the row loop ends.
		y[0] = y[1];
		y[3] = y[2];
		y[2] = y[2] - ((int) (0.5 + Math.abs(scale * ((Item) items.elementAt(j)).value))); /* determine the size of the bar */
		y[1] = y[1] - ((int) (0.5 + Math.abs(scale * ((Item) items.elementAt(j)).previousValue))); /* determine the size of the bar */
		x[4] = x[0];										/* complete the polygon loop */
		y[4] = y[0];									/* complete the polygon loop */
		g.setColor(((Item) items.elementAt(j)).color);
		g.fillPolygon(x, y, 5);
		if (barBorderEnabled) 
        {
			g.setColor(fontColor);
			g.drawPolygon(x, y, 5);
		}
	}
	
	/* display the total for the last bar (trailing) */
	if (legendFontMetrics.stringWidth(sLastGroup) > barWidth)
	{
		sLastGroup = sLastGroup.substring(0, sLastGroup.length() * barWidth / legendFontMetrics.stringWidth(sLastGroup));
	}
	g.setColor(fontColor);
	if (!isCumulative) 
	{
		g.drawString("" + totalPosPrev, x[1] - legendFontMetrics.stringWidth("" + totalPosPrev) / 2, y[1] - 5);
		// The left edge shows the previous group's total and the right edge shows the last
		// group's.
		g.drawString("" + totalPosThis, x[2] - legendFontMetrics.stringWidth("" + totalPosThis) / 2, y[2] - 5);
	} 
	else 
    {	
		g.drawString("" + totalPosPrev, x[1] - legendFontMetrics.stringWidth("" + totalPosPrev), y[1] - 2);
		g.drawString("" + totalPosThis, x[2] - legendFontMetrics.stringWidth("" + totalPosThis), y[2] - 2);
	}

	/* display the Groups label of the last bar (trailing) */
	g.drawString(sLastGroup, barCenter - legendFontMetrics.stringWidth(sLastGroup) / 2, yOffset + legendFontHeight);
	
}

// End of AreaChart class
}
