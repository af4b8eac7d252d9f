/*
 * Draws a stacked bar chart in an applet from a recordset whose rows carry Groups, Items and
 * Values columns. init reads the page parameters, builds the fonts and containers, and then loads
 * data from applet parameters through getData. getData derives the group, item, label width and
 * scale figures that paint later reads. When both a refresh time and a data URL are given, the
 * thread created by start wakes every refreshTime seconds, reloads through the Query and repaints.
 * getData's update block, init and paint all lock the applet, so paint never sees data that is
 * only partly updated.
 */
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

/**
 * this class generates vertical and horizontal stacked bar charts<br>
 */
public class MultiBarChart extends Applet implements Runnable 
{

	//orientation values
	final static int VERTICAL = 1;
	final static int HORIZONTAL = 2;
	
  //data access method values
	final static int PARAMS = 1; //AppletParamRecordset
	final static int TEMPLATE = 2; //Query

	/**
	 * Base palette for items: indices 0-8 use it directly, 9-17 one step darker, 18-26 two steps
	 * darker, and any later item is black (see getData).
	 */
	static final Color defaultColors[] =
		{
			Color.red,
			Color.blue,
			Color.green,
			Color.yellow,
			Color.magenta,
			Color.cyan,
			Color.orange,
			Color.pink,
			Color.darkGray};


	/**
	 * Refresh thread; it is null when none is running, which lets start create a fresh one after
	 * stop.
	 */
	Thread runner;
	/**
	 * Built in init only when RefreshDataFromURL is given; getData(TEMPLATE) executes it on each
	 * refresh.
	 */
	Query query;

	//refresh interval in seconds; 0 disables refreshing
	int refreshTime;

	boolean debugInfoEnabled;

	//properties
	String title;
	String titleFontName;
	Font titleFont;
	FontMetrics titleFontMetrics;
	int titleFontHeight;
	String legendFontName;
	Font legendFont;
	FontMetrics legendFontMetrics;
	int legendFontHeight;
	int legendHeight;
	int legendWidth;
	boolean legendEnabled;
	int orientation;
	/**
	 * Offset in pixels between each bar face and the line-colored copy drawn behind it; the
	 * default is 4.
	 */
	int shadow;
	boolean barBorderEnabled;
	boolean showDateTime;
	/**
	 * Local time text of the last data load, shown under the title when showDateTime is set.
	 */
	String currentDateTime;

	Color backgroundColor;
	Color fontColor;
	Color lineColor;

	/**
	 * Colors indexed by distinct item number, refilled by getData on each load.
	 */
	Vector itemColors;
	/**
	 * Label of each distinct item, in order of first appearance.
	 */
	Vector itemLabels;
	/**
	 * One entry per row: the index of that row's item in itemLabels and itemColors, so repeated
	 * items share a color.
	 */
	Vector pointerToItems;
	
	/**
	 * Rows are read 1-based through getData(row, column) on the Groups, Items and Values columns.
	 */
	Recordset chartData;

	//derived data
	int rowCount; //data rows count
	int groupCount; //number of groups
	int itemCount; //number of distict items in all groups
	/**
	 * Widest item label in the legend font; it sets the legend box width in paint.
	 */
	int maxItemLabelWidth;
	/**
	 * Widest group label; horizontal charts reserve this much room left of the bars.
	 */
	int maxGroupLabelWidth;
	/**
	 * Largest sum of absolute values within one group; the value axis runs from 0 to this.
	 */
	double maxGroupSum;

	/**
	 This is called after init in the applet startup.
	 This is a Runnable hook. It starts the thread.
	 */
	public void start()
	{
		// Only one refresh thread runs at a time; calling start while one runs does nothing.
		if (runner == null)
		{
			runner = new Thread(this);
			runner.start();
		}
	}

	/**
	 This is called when leaving this applet's page.
	 This is a Runnable hook. It stops the thread.
	 */
	public void stop()
	{
		if (runner != null)
		{
			runner.stop();
			// Clearing runner lets a later start build a new thread.
			runner = null;
		}
	}

	/**
	 get the chart data
	 */
	private void getData(int accessMethod)
	{
		// Stays null for an unknown access method, so the getRowCount call below throws and the
		// outer catch handles it.
		Recordset newData = null;
		try
		{
			//get the recordset using the selected access method
			switch (accessMethod)
			{
				case PARAMS :
					//assumption: we're using applet parameters to get the data
					newData = new AppletParamRecordset(this, "ChartData");
					break;

				case TEMPLATE :
					//assumption: we're using Query to get the data
					query.execute();
					newData = query.getRecordset();
					break;

				default :
					break;
			}

			//paint waits until the new data is in place
			synchronized (this)
			{
			// Everything from here to the time stamp is derived under the same lock that init and
			// paint hold.
			chartData = newData;

			//may need to notify user
			if (refreshTime == 0)
			{
				getAppletContext().showStatus("Done");
			}
			else
			{
				getAppletContext().showStatus("...");
			}

			rowCount = chartData.getRowCount();
			itemCount = 0;

			if (rowCount != 0)
			{
				// find groups and items counts
				maxGroupSum = 0;
				// groupSum is the running total of the current group; it is compared with
				// maxGroupSum each time a group closes and once more after the loop for the last
				// group.
				double groupSum = 0;

				double value;
				for (int k = 0; k < rowCount; k++)
				{
					// Absolute values are used, so a negative entry adds height just like a
					// positive one.
					try
					{
						//try to parse a number
						value =
							Math.abs(new Double(chartData.getData(k + 1, "Values")).doubleValue());
					}
					catch (Exception e)
					{
						//not a number; treat it as zero
						value = 0;
					}

					// The first row sets the group and item counts to one; pointerToItems is sized
					// for every row here, and later rows fill their own slots.
					if (k == 0)
					{
						//initialize all values
						itemCount = 1;
						groupCount = 1;

						pointerToItems.setSize(rowCount);
						pointerToItems.setElementAt(new Integer(itemCount - 1), k);

						itemLabels.setSize(k + 1);
						itemLabels.setElementAt(chartData.getData(k + 1, "Items"), k);

						// Label widths use the legend font metrics built in init, so init must
						// create them before it loads data.
						maxItemLabelWidth = legendFontMetrics.stringWidth(chartData.getData(k + 1, "Items"));
						maxGroupLabelWidth = legendFontMetrics.stringWidth(chartData.getData(k + 1, "Groups"));

					}

					else
					{
						//compute not initial values
						if (!chartData.getData(k + 1, "Groups").equals(chartData.getData(k, "Groups")))
						{
							//found new Group for the first time
							if (maxGroupSum < groupSum)
							{
								// Example: rows (G1,A,3),(G1,B,2),(G2,A,4) close G1 here with
								// groupSum 5; G2 ends with 4 after the loop, giving maxGroupSum 5
								// and groupCount 2.
								maxGroupSum = groupSum;
							}
							maxGroupLabelWidth = Math.max(legendFontMetrics.stringWidth(chartData.getData(k + 1, "Groups")), maxGroupLabelWidth);
							groupSum = 0;
							// A group ends only when Groups differs from the previous row, so a
							// name that reappears after another group is counted as a new group.
							groupCount++;
						}

						//check whether this item was seen before in any group
						boolean found = false;
						// Linear search over all earlier rows, so n rows cost up to about n
						// squared comparisons; in the example, row 3 finds A at row 1 and takes
						// item index 0.
						for (int j = 0; j < k; j++)
						{
							if (chartData.getData(k + 1, "Items")
								.equals(chartData.getData(j + 1, "Items")))
							{
								//duplicate found; reuse its item index
								found = true;
								pointerToItems.setElementAt(pointerToItems.elementAt(j), k);
								break;
							}
						}

						if (!found)
						{
							//this is a distinct item; keep track of labels
							itemCount++;
							// New items get the next index, so item numbers follow first
							// appearance: in the example, pointerToItems becomes [0, 1, 0].
							pointerToItems.setElementAt(new Integer(itemCount - 1), k);
							itemLabels.setSize(itemCount);
							itemLabels.setElementAt(chartData.getData(k + 1, "Items"), itemCount - 1);
							maxItemLabelWidth = Math.max(legendFontMetrics.stringWidth(chartData.getData(k + 1, "Items")), maxItemLabelWidth);
						}
					}

					groupSum = groupSum + value;
				}
				if (maxGroupSum < groupSum)
				{
					maxGroupSum = groupSum;
				}

				// Colors are assigned from scratch on each load, so an item's color depends only
				// on its first-appearance order.
				itemColors.setSize(itemCount);

				for (int k = 0; k < itemCount; k++)
				{
					// For example, item 11 gets defaultColors[2].darker(), and item 20 gets
					// defaultColors[2] darkened twice.
					if (k < 9)
					{
						itemColors.setElementAt(defaultColors[k], k);
					}
					else
					{
						if (k < 18)
						{
							itemColors.setElementAt(defaultColors[k - 9].darker(), k);
						}
						else
						{
							if (k < 27)
							{
								itemColors.setElementAt(
									defaultColors[k - 18].darker().darker(),
									k);
							}
							else
							{
								itemColors.setElementAt(Color.black, k);
							}
						}
					}

				}

			}
			// The stamp is set even when the recordset has no rows.
			currentDateTime = new Date().toLocaleString();
			}
		}
		catch (Exception e)
		{
			// Any exception from loading or deriving is swallowed and logged only when debug
			// output is on; fields set before the exception keep their new values.
			if (debugInfoEnabled)
			{
				Debug.write(e.getMessage());
			}
		}
	}

	/**
	 clean up the status bar
	 */
	public boolean mouseExit(Event event, int x, int y)
	{
		// Returning true marks the event as handled; other event ids fall through to false.
		if (event.id == Event.MOUSE_EXIT)
		{
			getAppletContext().showStatus("");
			return true;
		}

		return false;
	}

	/**
	 pause helper method
	 */
	private void pause(int interval)
	{

		try
		{
			// interval is in milliseconds; run passes 1000 * refreshTime.
			Thread.sleep(interval);
		}
		catch (InterruptedException ie)
		{
			// An interrupt only ends the wait early.
			if (debugInfoEnabled)
			{
				Debug.write(ie.getMessage());
			}
		}
	}

	/**
	 update the status bar
	 */
	public boolean mouseEnter(Event event, int x, int y)
	{
		if (event.id == Event.MOUSE_ENTER)
		{
			getAppletContext().showStatus("(c)1996 Cydarex Corp.");
			return true;
		}

		return false;
	}

	/**
	 * Refresh loop: with refreshTime 0 the thread ends at once through stop; otherwise it sleeps,
	 * reloads and repaints on every pass. init leaves refreshTime non-zero only when it has built
	 * a Query, so getData(TEMPLATE) has one here.
	 */
	public void run()
	{
		while (true)
		{
			//check for auto refresh
			if (refreshTime == 0)
			{
				stop();
				return;
			}
			pause(1000 * refreshTime);
			//time to refresh
			getData(TEMPLATE);

			//at this point the chartData is already updated
			repaint();
		}
	}

	/**
	 initialize applet parameters
	 */
	public synchronized void init()
	{

		String param;

		//check for refresh time (in seconds)
		param = getParameter("RefreshTime");

		if (param == null)
		{
			refreshTime = 0;
		}
		else
		{
			// parseInt throws on non-numeric text, and init does not catch it.
			refreshTime = Integer.parseInt(param);

			//check for template
			param = getParameter("RefreshDataFromURL");

			// Refreshing needs a data URL; without one the refresh time drops to 0, so run ends at
			// once.
			if (param == null)
			{
				refreshTime = 0;
			}
			else
			{
				//build and remember query

				if (param.indexOf('?') == -1)
				{
					// This makes sure the URL always carries a '?' before it is handed to Query.
					param = param + '?';
				}

				query = new Query(param);
				// The refresh interval is sent along as a request parameter.
				query.addParam("RefreshTime", String.valueOf(refreshTime));

			}
		}

		//check for debug
		param = getParameter("DebugInfoEnabled");

		// Only a case-insensitive yes turns debug output on; any other value or a missing
		// parameter turns it off.
		if (param == null)
		{
			debugInfoEnabled = false;
		}
		else
			if (param.toLowerCase().equals("yes"))
			{
				debugInfoEnabled = true;
			}
			else
			{
				debugInfoEnabled = false;
			}

		param = getParameter("Title");

		if (param == null)
		{
			title = "Chart";
		}
		else
		{
			title = param;
		}

		//TitleFontName
		param = getParameter("TitleFontName");
		if (param == null)
		{
			titleFontName = "TimesRoman";
		}
		else
		{
			titleFontName = param;
		}

		//TitleFontHeight
		param = getParameter("TitleFontHeight");
		if (param == null)
		{
			titleFontHeight = 12;
		}
		else
		{
			titleFontHeight = Integer.parseInt(param);
		}

		//LegendFontName
		param = getParameter("LegendFontName");
		if (param == null)
		{
			legendFontName = "TimesRoman";
		}
		else
		{
			legendFontName = param;
		}

		//ShowLegend
		param = getParameter("ShowLegend");
		// A missing parameter means the legend is shown; a value other than yes hides it.
		// DrawBorders and ShowDateTime below follow the same rule.
		if (param == null)
		{
			legendEnabled = true;
		}
		else
			if (param.toLowerCase().equals("yes"))
			{
				legendEnabled = true;
			}
			else
			{
				legendEnabled = false;
			}

		//LegendFontHeight
		param = getParameter("LegendFontHeight");
		if (param == null)
		{
			legendFontHeight = 10;
		}
		else
		{
			legendFontHeight = Integer.parseInt(param);
		}

		//DrawBorders?
		param = getParameter("DrawBorders");
		if (param == null)
		{
			barBorderEnabled = true;
		}
		else
			if (param.toLowerCase().equals("yes"))
			{
				barBorderEnabled = true;
			}
			else
			{
				barBorderEnabled = false;
			}

		//ShowDateTime?
		param = getParameter("ShowDateTime");
		if (param == null)
		{
			showDateTime = true;
		}
		else
			if (param.toLowerCase().equals("yes"))
			{
				showDateTime = true;
			}
			else
			{
				showDateTime = false;
			}

		//Orientation: Vertical/Horizontal
		param = getParameter("Orientation");
		// Orientation text that is neither vertical nor horizontal falls back to vertical.
		if (param == null)
		{
			orientation = VERTICAL;
		}
		else
			if (param.toLowerCase().equals("vertical"))
			{
				orientation = VERTICAL;
			}
			else
				if (param.toLowerCase().equals("horizontal"))
				{
					orientation = HORIZONTAL;
				}
				else
				{
					orientation = VERTICAL;
				}

		//Shadow
		param = getParameter("Shadow");
		if (param == null)
		{
			shadow = 4;
		}
		else
		{
			shadow = Integer.parseInt(param);
		}

		//BackgroundColor
		param = getParameter("BackgroundColor");
		if (param == null)
		{
			backgroundColor = getBackground();
		}
		else
		{
			// Colors are hexadecimal RGB text; for example, FF0000 parses to 16711680, which is
			// red.
			backgroundColor = new Color(Integer.valueOf(param, 16).intValue());
		}

		//FontColor
		param = getParameter("FontColor");
		if (param == null)
		{
			fontColor = Color.black;
		}
		else
		{
			fontColor = new Color(Integer.valueOf(param, 16).intValue());
		}

		//LineColor
		param = getParameter("GridLineColor");
		if (param == null)
		{
			lineColor = Color.gray;
		}
		else
		{
			lineColor = new Color(Integer.valueOf(param, 16).intValue());
		}

		//setBackground
		setBackground(backgroundColor);

		// The title font is bold and the legend font plain; both metrics must exist before getData
		// measures labels.
		titleFont = new Font(titleFontName, Font.BOLD, titleFontHeight);
		titleFontMetrics = getFontMetrics(titleFont);
		legendFont = new Font(legendFontName, Font.PLAIN, legendFontHeight);
		legendFontMetrics = getFontMetrics(legendFont);

		//prepare containers
		pointerToItems = new Vector();
		itemColors = new Vector();
		itemLabels = new Vector();

		// The first data always comes from the ChartData applet parameters; the Query is used only
		// for later refreshes.
		getData(PARAMS);
	}

 /**
	 paint the stacked bar chart
	 */
	public synchronized void paint(Graphics g)
	{
		// Nothing is drawn until a load has found at least one row.
		if (itemCount > 0)
		{
			//avoid a zero scale
			if (maxGroupSum == 0)
			{
				// Kept at 1 so that the logarithm and the scale divisions below stay finite; this
				// also changes the shared field.
				maxGroupSum = 1;
			}

			// Margins are a fifteenth of the applet size, for example 20 pixels on a 300-pixel
			// width.
			int frameWidth = size().width / 15;
			int frameHeight = size().height / 15;

			double interval;

			//calculate the gap between lines in chart background
			interval = Math.pow(10, Math.floor(Math.log(maxGroupSum) / Math.log(10)));

			// interval starts at the power of ten at or below maxGroupSum, is cut by 10 when fewer
			// than 2 steps fit, and is then halved when fewer than 6 fit: 5 gives 1 then 0.5, 250
			// gives 100 then 50, and 150 gives 100 then 10.
			if (maxGroupSum / interval < 2)
			{
				interval = interval / 10;
			}

			if (maxGroupSum / interval < 6)
			{
				interval = interval / 2;
			}

			//draw the title
			g.setColor(fontColor);
			g.setFont(titleFont);

			// The title is centered one margin above the bottom edge, and its x is clamped to 0
			// when it is wider than the applet.
			g.drawString(title,
				Math.max((size().width - titleFontMetrics.stringWidth(title)) / 2, 0),
				size().height - frameHeight);
			g.setFont(legendFont);

			if (showDateTime)
			{
				g.drawString(("(as of " + currentDateTime + ")"),
					Math.max((size().width - legendFontMetrics.stringWidth(("(as of " + currentDateTime + ")"))) / 2, 0),
					size().height - frameHeight + legendFontHeight * 3 / 2);

			}

			int areaRight = 0;
			int areaWidth = 0;
			int areaHeight = 0;
			int areaTop = 0;
			Color currentColor;

			if (legendEnabled)
			{
				//draw the legend box
				int legendRows = Math.min((size().height - titleFontHeight - 3 * frameHeight) / legendFontHeight, itemCount);
				// legendRows is limited by how many legend-font-high rows fit, so items past that
				// count are left out of the legend; the row height shares the free height but is
				// capped at twice the title font height.
				int legendRowHeight = (size().height - titleFontHeight - 3 * frameHeight) / Math.max(legendRows, 1);
				if (legendRowHeight > 2 * titleFontHeight)
				{
					legendRowHeight = 2 * titleFontHeight;
				}

				// The legend width covers a swatch, a swatch-wide gap, the widest label and one
				// margin; the plot areas subtract it.
				areaWidth = legendFontHeight * 2 + maxItemLabelWidth + frameWidth;

				areaHeight = legendRows * legendRowHeight;
				// Centers the legend vertically in the height left after the title and margins.
				areaTop = (size().height - 3 * frameHeight - titleFontHeight - areaHeight) / 2 + frameHeight;

				areaRight = size().width - areaWidth;

				g.drawRect(
					areaRight - legendFontHeight,
					areaTop - legendRowHeight / 2,
					areaWidth - frameWidth + 2 * legendFontHeight,
					areaHeight + legendRowHeight / 2);

				for (int k = 0; k < legendRows; k++)
				{
					// Legend rows follow item index order, the same order that indexes itemColors.
					currentColor = (Color) itemColors.elementAt(k);

					g.setColor(currentColor);
					g.fillRect(areaRight, areaTop, legendFontHeight, legendFontHeight);

					if (barBorderEnabled)
					{
						g.setColor(fontColor);
						g.drawRect(areaRight, areaTop, legendFontHeight - 1, legendFontHeight - 1);
					}

					g.setColor(fontColor);
					g.drawString(
						(String) itemLabels.elementAt(k),
						areaRight + 2 * legendFontHeight,
						areaTop + legendFontHeight - 1);

					areaTop = areaTop + legendRowHeight;
				}
			}
			else
			{
				areaHeight = 0;
				areaWidth = 0;
				areaRight = 0;
				areaTop = 0;
			}

			// compose bars

			switch (orientation)
			{
				case VERTICAL :

					// The value axis runs vertically, and scaleY converts a summed value to pixels
					// of plotHeight.
					int plotWidth = size().width - 2 * frameWidth - areaWidth;
					int plotHeight = size().height - titleFontHeight - legendFontHeight - 3 * frameHeight;

					int barGap;
					double scaleY;
					double groupSum = 0;

					scaleY = Math.max((plotHeight) / (maxGroupSum), 0);

					// Each group gets one bar taking three quarters of its share of plotWidth, but
					// never narrower than an O: 200 pixels over 4 groups gives a width of 37 and a
					// gap of 13.
					int barWidth = Math.max((plotWidth * 3) / (groupCount * 4), legendFontMetrics.stringWidth("O"));

					//gap between bars
					barGap = Math.max((plotWidth - barWidth * groupCount) / groupCount, 0);

					int startX = frameWidth;
					int startY = frameHeight + plotHeight;

					// Grid lines step by interval from 0 while below maxGroupSum, and each is
					// labeled with its value left of the plot.
					for (double yy = 0; yy < maxGroupSum; yy = yy + interval)
					{

						g.setColor(lineColor);
						g.drawLine(
							startX,
							startY - (int) (yy * scaleY),
							startX + plotWidth,
							startY - (int) (yy * scaleY));

						g.drawString(
							"" + yy,
							startX - legendFontMetrics.stringWidth("" + yy) - 2,
							startY - (int) (yy * scaleY) + legendFontHeight / 2);

					}
					// Adding shadow here puts the colored face, which is drawn shadow pixels to
					// the left, at the start of the gap-centered slot.
					startX += (barGap / 2) + shadow;

					//loop through data
					int stackY = 0;
					int sum = 0;
					double value = 0;
					groupSum = 0;
					int previousSum = 0;
					String group = "";
					String currentGroup;

					// Rows are walked in order; each row is one segment stacked on the previous
					// one in its group.
					for (int r = 0; r < rowCount; r++)
					{
						try
						{
							currentGroup = chartData.getData(r + 1, "Groups");
						}
						catch (Exception e)
						{
							//looks like the data is missing for some bar
							currentGroup = "";
						}

						if (r > 0)
						{
							// On a group change, the finished group's total is written just above
							// its top segment and its label under the axis. A label wider than the
							// bar is cut in proportion: 10 characters that are 60 pixels wide keep
							// their first 5 on a 30-pixel bar.
							if (!currentGroup.equals(group))
							{
								//finished drawing a group
								//check for the width of the string
								//so does not miss the area width

								if (legendFontMetrics.stringWidth(group) > barWidth)
								{
									//adjust string size
									group = group.substring(0, group.length() * barWidth / legendFontMetrics.stringWidth(group));
								}
								//draw
								g.drawString(
									"" + groupSum,
									startX + (barWidth - legendFontMetrics.stringWidth("" + groupSum)) / 2,
									startY - stackY - sum - 3);

								g.drawString(
									group,
									startX + (barWidth - legendFontMetrics.stringWidth(group)) / 2,
									startY + legendFontHeight + shadow);

								// Resetting the stack and moving one bar plus one gap to the right
								// starts the next group.
								stackY = 0;
								groupSum = 0;
								startX = startX + barWidth + barGap;
							}
							else
							{
								//still on the same group
								stackY += previousSum;
							}
						}

						group = currentGroup;

						try
						{
							value = new Double(chartData.getData(r + 1, "Values")).doubleValue();
						}
						catch (Exception e)
						{
							//not a number; treat it as zero
							value = 0;
						}

						// Totals and heights use absolute values, matching how getData computed
						// maxGroupSum.
						groupSum = groupSum + Math.abs(value);

						sum = (int) Math.abs(value * scaleY);

						//draw bar body

						g.setColor(lineColor);
						// The line-colored rectangle is the shadow; the item-colored face is drawn
						// over it, shifted left and down by shadow pixels.
						g.fillRect(startX, startY - stackY - sum, barWidth, sum + 1);

						// pointerToItems maps the row to its item, so every occurrence of an item
						// gets the same color.
						currentColor = (Color) itemColors.elementAt(
							((Integer) pointerToItems.elementAt(r)).intValue());
						g.setColor(currentColor);
						g.fillRect(startX - shadow,
							startY - stackY - sum + shadow,
							barWidth,
							sum + 1);

						g.setColor(fontColor);
						if (barBorderEnabled)
						{
							g.drawRect(
								startX - shadow,
								startY - stackY - sum + shadow,
								barWidth - 1,
								sum);
						}
						// previousSum is this segment's pixel height, which raises the next
						// segment of the same group.
						previousSum = sum;
					}

					// The loop closes a group only when the next one starts, so the last group's
					// total and label are written here.
					if (legendFontMetrics.stringWidth(group) > barWidth)
					{
						//adjust string size
						group = group.substring(0, group.length() * barWidth / legendFontMetrics.stringWidth(group));
					}
					g.drawString(
						"" + groupSum,
						startX + (barWidth - legendFontMetrics.stringWidth("" + groupSum)) / 2,
						startY - stackY - sum - 3);

					g.drawString(
						group,
						startX + (barWidth - legendFontMetrics.stringWidth(group)) / 2,
						startY + legendFontHeight + shadow);

					break;

				case HORIZONTAL :

					// The horizontal layout also reserves the widest group label width on the
					// left, and scaleY now maps values to pixels along plotWidth.
					plotWidth = size().width - 2 * frameWidth - areaWidth - maxGroupLabelWidth;
					plotHeight = size().height - titleFontHeight - legendFontHeight - 2 * frameHeight;

					groupSum = 0;

					scaleY = plotWidth / (maxGroupSum);
					scaleY = Math.max(scaleY, 0);
					
					// barWidth is the bar thickness here: three quarters of each group's share of
					// plotHeight, with no minimum.
					barWidth = plotHeight * 3 / (groupCount * 4);

					//gap between bars
					barGap = Math.max((plotHeight - barWidth * groupCount) / groupCount, 0);

					startX = frameWidth + maxGroupLabelWidth + shadow;
					startY = frameHeight;

					// Vertical grid lines, each labeled centered just above the plot.
					for (double yy = 0; yy < maxGroupSum; yy = yy + interval)
					{
						g.setColor(lineColor);
						g.drawLine(
							startX + (int) (yy * scaleY),
							startY,
							startX + (int) (yy * scaleY),
						  startY + plotHeight);

						g.drawString(
							"" + yy,
							startX + (int) (yy * scaleY) - legendFontMetrics.stringWidth("" + yy) / 2,
							startY - 2);

					}

					startY += (barGap / 2) + shadow;

					//loop through data
					int stackX = 0;
					sum = 0;
					value = 0;
					groupSum = 0;
					previousSum = 0;
					group = "";

					for (int r = 0; r < rowCount; r++)
					{

						try
						{
							currentGroup = chartData.getData(r + 1, "Groups");
						}
						catch (Exception e)
						{
							//looks like the data is missing for some bar
							currentGroup = "";
						}

						if (r > 0)
						{
							if (!currentGroup.equals(group))
							{
								//finished drawing a group
								//draw
								g.drawString(
									"" + groupSum,
									startX + stackX + previousSum + 4,
									startY+ barWidth / 2 +legendFontHeight / 2 - shadow);

								// Group labels sit left of the bars at two thirds of the margin,
								// for example at x 14 for a 20-pixel margin.
								g.drawString(
									group,
									frameWidth - frameWidth / 3,
									startY+barWidth / 2 +legendFontHeight / 2 - shadow);

								stackX = 0;
								groupSum = 0;
								startY = startY + barWidth + barGap;
							}
							else
							{
								//still on the same group
								stackX += previousSum;
							}

						}

						group = currentGroup;

						try
						{
							value = new Double(chartData.getData(r + 1, "Values")).doubleValue();
						}
						catch (Exception e)
						{
							//not a number; treat it as zero
							value = 0;
						}

						groupSum = groupSum + Math.abs(value);

						sum = (int) Math.abs(value * scaleY);

						//draw bar body

						g.setColor(lineColor);

						// Segments grow rightwards from the end of the stack; the face is shifted
						// up and left by shadow pixels.
						g.fillRect(startX + stackX, startY, sum + 1, barWidth);

						currentColor = (Color) itemColors.elementAt(
							((Integer) pointerToItems.elementAt(r)).intValue());

						g.setColor(currentColor);
						g.fillRect(startX + stackX - shadow, startY - shadow, sum + 1, barWidth);

						g.setColor(fontColor);
						if (barBorderEnabled)
						{
							g.drawRect(
							  startX + stackX - shadow,
								startY - shadow,
								sum,
								barWidth - 1);
						}

						previousSum = sum;
					}

					// Writes the last group's total and label, as in the vertical case.
					g.drawString(
						"" + groupSum,
						startX + stackX + previousSum + 4,
						startY + barWidth / 2 +legendFontHeight / 2 - shadow);

					g.drawString(
						group,
						frameWidth - frameWidth / 3,
						startY  + barWidth / 2 +legendFontHeight / 2 - shadow );


					break;

				default :
					break;
			}
		}
	}	
}
