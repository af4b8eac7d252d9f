/*
 * Draws a perspective 3D bar chart in an applet, with groups laid out along the horizontal axis
 * and each group's items standing one behind another in depth. init reads display settings from
 * applet parameters and loads the first dataset through getData. When both a refresh interval and
 * a source URL are given, the thread started by start re-runs the query at each interval and
 * repaints. getData and paint are both synchronized on the applet, so a paint never sees the
 * recordset, counts and item table half replaced. paint first sets the origin and scale fields,
 * fits the projected plot box into the free area, and then draws the box, grid, legend, bars and
 * labels through transferTo2D, which reads those fields.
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
import java.awt.Point;
import java.util.Date;
import java.util.Vector;

public class MultiBarChart3D extends Applet implements Runnable {

	// data sources for getData()
	static final int PARAMS = 1;
	/**
	 * TEMPLATE needs query to exist, and init creates it only when both RefreshTime and
	 * RefreshDataFromURL are present.
	 */
	static final int TEMPLATE = 2;

	// other
	static final Color defaultColors[] = { Color.red, Color.blue, Color.green,
			Color.yellow, Color.magenta, Color.cyan, Color.orange, Color.pink,
			Color.darkGray };
	/**
	 * The refresh thread; it is null while stopped, so start never has two running at once.
	 */
	Thread runner;
	Query query;
	// settings
	int refreshTime;
	boolean debugInfoEnabled;
	String title;
	// fonts
	String titleFontName;
	Font titleFont;
	FontMetrics titleFontMetrics;
	int titleFontHeight;
	String legendFontName;
	Font legendFont;
	FontMetrics legendFontMetrics;
	int legendFontHeight;
	int legendHeight, legendWidth;
	// display options
	boolean legendEnabled;
	int orientation;
	int shadow;
	boolean barBorderEnabled;
	boolean showDateTime;
	String currentDateTime;
	// colors
	Color backgroundColor;
	Color fontColor;
	Color lineColor;
	// array holding information on all possible items
	Vector items;
	// index into items for each data row
	Vector pointerToItems;
	// chartData
	Recordset chartData;
	/**
	 * These counts come from the last getData: rowCount rows, groupCount runs of equal Groups
	 * values in row order, and itemCount distinct Items labels.
	 */
	int rowCount;
	int groupCount;
	int itemCount;
	int maxItemLabelWidth;
	int maxGroupLabelWidth;
	/**
	 * The largest absolute Values entry; paint lifts 0 to 1 before dividing by it.
	 */
	float maxValue;
	// 3D setup
	double rot, elev, dist;
	/**
	 * Camera distance measured in plot widths, at least 1; paint multiplies it by plotWidth to get
	 * dist.
	 */
	double distanceWidths;
	/**
	 * The screen offset and scale used by transferTo2D; paint first sets them to 0 and 1 to
	 * measure the raw projection, then replaces them so the plot box fills and centres in the plot
	 * area.
	 */
	float originX, originY;
	float sinRot, cosRot, sinElev, cosElev;
	float ratio;

	/**
	 * Reads every setting once; numeric parameters go through Integer.parseInt, so a non-numeric
	 * value throws NumberFormatException here, and colour parameters are read as hexadecimal RGB,
	 * e.g. FF0000 for red.
	 */
	public synchronized void init() {
		// initialize settings
		// refresh time
		String p = getParameter("RefreshTime");
		if (p == null)
			refreshTime = 0;
		else {
			// A refresh interval only counts when a source URL is given as well; otherwise it is
			// put back to 0, and run then ends the thread at once.
			refreshTime = Integer.parseInt(p);
			// then get data from query
			p = getParameter("RefreshDataFromURL");
			if (p == null)
				refreshTime = 0;
			else {
				// alert query to refresh time and make a query
				if (p.indexOf('?') == -1)
					p = p + '?';
				query = new Query(p);
				query.addParam("RefreshTime", String.valueOf(refreshTime));
			}
		}

		// debug
		String debug = getParameter("DebugInfoEnabled");
		if (debug == null)
			debugInfoEnabled = false;
		else if (((debug.toLowerCase()).equals("yes"))) {
			debugInfoEnabled = true;
		} else {
			debugInfoEnabled = false;
		}

		// general settings
		title = getParameter("Title");
		if (title == null)
			title = "Chart";
		// fonts
		titleFontName = getParameter("TitleFontName");
		if (titleFontName == null)
			titleFontName = "TimesRoman";
		p = getParameter("TitleFontHeight");
		if (p == null)
			titleFontHeight = 12;
		else
			titleFontHeight = Integer.parseInt(p);

		legendFontName = getParameter("LegendFontName");
		if (legendFontName == null)
			legendFontName = "TimesRoman";
		p = getParameter("ShowLegend");
		if (p == null)
			legendEnabled = true;
		else if (((p.toLowerCase()).equals("yes")))
			legendEnabled = true;
		else
			legendEnabled = false;

		p = getParameter("LegendFontHeight");
		if (p == null)
			legendFontHeight = 10;
		else
			legendFontHeight = Integer.parseInt(p);

		// display options
		p = getParameter("DrawBorders");
		if (p == null)
			barBorderEnabled = true;
		else if (((p.toLowerCase()).equals("yes")))
			barBorderEnabled = true;
		else
			barBorderEnabled = false;
		p = getParameter("ShowDateTime");
		if (p == null)
			showDateTime = true;
		else if (((p.toLowerCase()).equals("yes")))
			showDateTime = true;
		else
			showDateTime = false;

		// 3D setup
		p = getParameter("Rotation");
		if (p == null)
			rot = 10f;
		else
			rot = Integer.parseInt(p);
		p = getParameter("Elevation");
		if (p == null)
			elev = 30f;
		else
			elev = Integer.parseInt(p);
		p = getParameter("Distance");
		if (p == null)
			distanceWidths = 3.0;
		else
			distanceWidths = Integer.parseInt(p);

		// colors
		p = getParameter("BackgroundColor");
		if (p == null)
			backgroundColor = getBackground();
		else {
			backgroundColor = new Color(Integer.valueOf(p, 16).intValue());
		}
		p = getParameter("FontColor");
		if (p == null)
			fontColor = Color.black;
		else
			fontColor = new Color(Integer.valueOf(p, 16).intValue());
		p = getParameter("GridLineColor");
		if (p == null)
			lineColor = Color.gray;
		else
			lineColor = new Color(Integer.valueOf(p, 16).intValue());
		setBackground(backgroundColor);
		// Angles are clamped to 0..90 degrees and the distance to at least one plot width, e.g.
		// Rotation 120 becomes 90 and Distance 0 becomes 1.
		rot = Math.min(90.0, Math.max(0.0, rot));
		elev = Math.min(90.0, Math.max(0.0, elev));
		distanceWidths = Math.max(1.0, distanceWidths);
		// set up rotational sines and cosines.
		sinRot = (float) Math.sin(rot * 2 * Math.PI / 360);
		cosRot = (float) Math.cos(rot * 2 * Math.PI / 360);
		sinElev = (float) Math.sin(elev * 2 * Math.PI / 360);
		cosElev = (float) Math.cos(elev * 2 * Math.PI / 360);

		// fonts
		titleFont = new Font(titleFontName, Font.BOLD, titleFontHeight);
		// The metrics are kept for measuring label widths in getData and paint.
		titleFontMetrics = getFontMetrics(titleFont);
		legendFont = new Font(legendFontName, Font.PLAIN, legendFontHeight);
		legendFontMetrics = getFontMetrics(legendFont);

		// create an array holding pointers to the items (to avoid transfers in
		// the array, when items are added)
		pointerToItems = new Vector();
		// initiate items-array
		items = new Vector();
		// get data
		getData(PARAMS);
	}

	/**
	 * Loads a recordset and derives the counts, item table and colours that paint needs. A new
	 * group starts whenever a row's Groups value differs from the previous row's, so a group that
	 * reappears later is counted again. Items are deduplicated by label against all earlier rows,
	 * and pointerToItems maps each row to its item index. For example, rows
	 * (G1,A),(G1,B),(G2,A),(G2,B) give groupCount 2, itemCount 2 and pointers 0,1,0,1. Any
	 * exception is swallowed and written to Debug only when debug output is enabled.
	 */
	private void getData(int how) {
		Recordset newData = null;
		try {
			switch (how) {
			case PARAMS:
				newData = new AppletParamRecordset(this, "ChartData");
				break;
			case TEMPLATE:
				query.execute();
				newData = query.getRecordset();
				break;
			}
			// paint waits until the new data is in place
			synchronized (this) {
			chartData = newData;
			// update status line
			if (refreshTime == 0)
				getAppletContext().showStatus("Done");
			else
				getAppletContext().showStatus("...");
			// Recordset rows are addressed from 1, hence ii + 1 in every getData call below.
			rowCount = chartData.getRowCount();
			// itemCount stays 0 for an empty recordset, and paint then draws nothing.
			itemCount = 0;
			if (rowCount != 0) {
				// set all extrema
				float val;
				maxValue = 0.0f;
				for (int ii = 0; ii < rowCount; ii++) {
					try {
						// A value that fails to parse counts as 0; the absolute value is used, so
						// negative entries also stretch the axis.
						val = (float) Math.abs((new Double(chartData.getData(
								ii + 1, "Values")).doubleValue()));
					} catch (Exception e) {
						val = 0.0f;
					}
					maxValue = Math.max(maxValue, val);

					// check for existing groups and items and their labels
					if (ii != 0) {
						// groups
						if (!chartData.getData(ii + 1, "Groups").equals(
								chartData.getData(ii, "Groups"))) {
							maxGroupLabelWidth = Math.max(
									legendFontMetrics.stringWidth(chartData
											.getData(ii + 1, "Groups")),
									maxGroupLabelWidth);
							groupCount++;
						}
						// items
						boolean thisItemExists = false;
						// Scans all earlier rows; a repeated label reuses that row's item index,
						// so this pass grows quadratically with the row count.
						for (int jj = 0; jj < ii; jj++) {
							if (chartData.getData(ii + 1, "Items").equals(
									chartData.getData(jj + 1, "Items"))) {
								thisItemExists = true;
								pointerToItems.setElementAt(pointerToItems
										.elementAt(jj), ii);
								break;
							}
						}
						if (!thisItemExists) {
							itemCount++;
							pointerToItems.setElementAt(
									new Integer(itemCount - 1), ii);
							items.setSize(itemCount);
							items.setElementAt(new Item(chartData
									.getData(ii + 1, "Items")),
									itemCount - 1);
							maxItemLabelWidth = Math.max(legendFontMetrics
									.stringWidth(chartData.getData(ii + 1,
											"Items")), maxItemLabelWidth);
						}
					} else {
						// The first row seeds the counts and sizes pointerToItems to rowCount, so
						// that later setElementAt calls can fill every slot.
						itemCount = 1;
						groupCount = 1;
						pointerToItems.setSize(rowCount);
						pointerToItems.setElementAt(new Integer(
								itemCount - 1), ii);
						items.setSize(itemCount);
						items.setElementAt(new Item(chartData.getData(
								ii + 1, "Items")), itemCount - 1);
						maxItemLabelWidth = legendFontMetrics
								.stringWidth(chartData.getData(ii + 1, "Items"));
						maxGroupLabelWidth = legendFontMetrics
								.stringWidth(chartData.getData(ii + 1,
										"Groups"));
					}
				}
				// colors
				for (int ii = 0; ii < itemCount; ii++) {
					// Colours run through the nine defaults, then the same nine darkened once and
					// then twice; the 10th item gets defaultColors[0].darker(), and items from the
					// 28th on are black.
					if (ii < 9)
						((Item) (items.elementAt(ii))).color = defaultColors[ii];
					else if (ii < 18)
						((Item) (items.elementAt(ii))).color = defaultColors[ii - 9]
								.darker();
					else if (ii < 27)
						((Item) (items.elementAt(ii))).color = defaultColors[ii - 18]
								.darker().darker();
					else
						((Item) (items.elementAt(ii))).color = Color.black;
				}
			}
			// record latest refresh time
			currentDateTime = new Date().toLocaleString();
			}
		} catch (Exception e) {
			if (debugInfoEnabled)
				Debug.write(e.getMessage());
		}
	}

	/**
	 * Starts the refresh loop only when no thread is running.
	 */
	public void start() {
		if (runner == null) {
			runner = new Thread(this);
			runner.start();
		}
	}

	public void stop() {
		if (runner != null) {
			runner.stop();
			runner = null;
		}
	}

	/**
	 * Each cycle sleeps refreshTime seconds, reloads from the query and requests a repaint; with
	 * refreshTime 0 it stops the thread and returns.
	 */
	public void run() {
		while (true) {
			if (refreshTime == 0) {
				stop();
				return;
			} else {
				pause(refreshTime * 1000);
				getData(TEMPLATE);
				repaint();
			}
		}
	}

	/**
	 * An interruption just ends the sleep early, so the next refresh comes sooner.
	 */
	private void pause(int time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			if (debugInfoEnabled)
				Debug.write(e.getMessage());
		}
	}

	/**
	 * Shows a fixed notice in the status line while the pointer is over the applet; mouseExit
	 * clears it again.
	 */
	public boolean mouseEnter(Event e, int x, int y) {
		if (e.id == e.MOUSE_ENTER) {
			getAppletContext().showStatus("(c)1996 Northwind Chartworks");
			return (true);
		} else
			return (false);
	}

	public boolean mouseExit(Event e, int x, int y) {
		if (e.id == e.MOUSE_EXIT) {
			getAppletContext().showStatus("");
			return (true);
		} else
			return (false);
	}

	/**
	 * Draws the title, date, legend, plot box, grid, bars and labels in that order; within each
	 * group, bars are drawn back to front so that nearer faces paint over farther ones.
	 */
	public synchronized void paint(Graphics g) {
		// temporary variables
		int ii, jj;
		// proceed only, if data is available
		if (itemCount > 0) {
			// graphic variables
			int frameWidth, frameHeight;
			int legendX, legendY, legendBlockWidth, legendBlockHeight;
			float x, y, z;
			float plotTop, plotLeft;
			float scaleY, plotHeight, plotWidth;
			float groupWidth, groupDepth, barWidth, barHeight;
			float groupGap;
			float minX, maxX, minY, maxY;

			// Prevents dividing by zero in scaleY, and taking the log of zero, when all values are
			// 0.
			if (maxValue == 0.0f)
				maxValue = 1.0f;

			// set offsets of frame
			frameWidth = size().width / 15;
			frameHeight = size().height / 15;

			// determine best y-scale by reducing from 10^k to [2,5] and then
			// [1,2,5]
			float magnitude = (float) (Math.pow(10, Math.floor(Math.log(maxValue)
					/ Math.log(10))));
			// The grid step starts at the power of ten at or below maxValue. It is divided by 5 if
			// maxValue is under twice that, then by 2 if maxValue is under five times the result.
			// E.g. 37 gives 10, then 5, with lines at 0 to 35; 150 gives 100, then 20; 8 stays at
			// 1.
			if (maxValue / magnitude < 2f)
				magnitude /= 5;
			if (maxValue / magnitude < 5f)
				magnitude /= 2;
			// draw title
			g.setColor(fontColor);
			g.setFont(titleFont);
			// The title is centred near the bottom edge, clamped to x 0 if wider than the applet;
			// the refresh time is printed 1.5 legend font heights below it.
			g.drawString(title, Math.max((size().width - titleFontMetrics
					.stringWidth(title)) / 2, 0), size().height - frameHeight);
			g.setFont(legendFont);
			if (showDateTime)
				g.drawString("(as of " + currentDateTime + ")", Math.max(
						(size().width - legendFontMetrics
								.stringWidth("(as of " + currentDateTime + ")")) / 2,
						0), size().height - frameHeight + legendFontHeight * 3
						/ 2);

			// draw legend
			if (legendEnabled) {
				// Legend rows are limited to those that fit vertically, so items beyond that count
				// are left out of the legend. Rows are spread over the free height but at most two
				// title heights apart. E.g. with height 300, a 10 px legend font and a 12 px
				// title, up to 22 rows fit, and 4 items give a spacing of 228/4=57, capped to 24.
				int displayableItems = Math.min((size().height
						- titleFontHeight - 3 * frameHeight) / legendFontHeight,
						itemCount);
				int legendOffsetY = (size().height - 3 * frameHeight - titleFontHeight)
						/ Math.max(displayableItems, 1);
				if (legendOffsetY > 2 * titleFontHeight)
					legendOffsetY = 2 * titleFontHeight;

				legendBlockWidth = 2 * legendFontHeight + maxItemLabelWidth
						+ frameWidth;
				legendBlockHeight = displayableItems * legendOffsetY;

				// The block sits against the right edge, centred vertically in the area above the
				// title; the example above gives legendY = (228-96)/2+20 = 86.
				legendX = size().width - legendBlockWidth;
				legendY = (size().height - 3 * frameHeight - titleFontHeight - legendBlockHeight)
						/ 2 + frameHeight;
				// frame around legend
				g.drawRect(legendX - legendFontHeight, legendY - legendOffsetY
						/ 2, legendBlockWidth - frameWidth + 2
						* legendFontHeight, legendBlockHeight + legendOffsetY
						/ 2);
				for (int itemIndex = 0; itemIndex < displayableItems; itemIndex++) {
					g.setColor(((Item) (items.elementAt(itemIndex))).color);
					g.fillRect(legendX, legendY, legendFontHeight,
							legendFontHeight);
					if (barBorderEnabled) {
						g.setColor(fontColor);
						g
								.drawRect(legendX, legendY,
										legendFontHeight - 1,
										legendFontHeight - 1);
					}
					g.setColor(fontColor);
					g.drawString(((Item) (items.elementAt(itemIndex))).label,
							legendX + 2 * legendFontHeight, legendY
									+ legendFontHeight - 1);
					legendY += legendOffsetY;
				}
			} else
				legendBlockWidth = legendX = legendY = legendBlockHeight = 0;

			// initialize picture-coordinates
			plotHeight = size().height - titleFontHeight - legendFontHeight
					- 3 * frameHeight;
			plotWidth = size().width - 2 * frameWidth - legendBlockWidth;
			// Model space runs x from -plotWidth to 0, y from -plotHeight/2 to +plotHeight/2, and
			// z from -groupDepth to 0 at the front.
			plotLeft = -plotWidth;
			plotTop = -plotHeight / 2;

			// 3D offsets
			// group and item labels are at least as wide as the letter 'O'
			groupWidth = Math.max((plotWidth * 3) / (5 * groupCount),
					legendFontMetrics.stringWidth("O"));
			// Each group's share of plotWidth is split into three fifths bar width and two fifths
			// gap, so group plus gap spans plotWidth/groupCount; e.g. 500 px and 2 groups give
			// width 150 and gap 100.
			groupGap = Math
					.max((plotWidth - groupCount * groupWidth) / groupCount,
							0.0f);
			// Bars are as deep as they are wide, and the depth holds one bar plus one gap per
			// item.
			barWidth = groupWidth;
			groupDepth = (groupGap + barWidth) * itemCount;
			// scaleY is pixels per data unit, so maxValue reaches the full plot height.
			scaleY = Math.max(plotHeight / maxValue, 0.0f);
			// set up distance d to the camera
			dist = distanceWidths * plotWidth;
			// determine offsets in such a way, that the modelspace is in the
			// center of the frameSize
			originX = originY = 0;
			// A neutral origin and scale make the corner projections below raw, unscaled
			// coordinates.
			ratio = 1;
			// determine ranges
			float testX[] = new float[2];
			float testY[] = new float[2];
			float testZ[] = new float[2];
			testX[0] = plotLeft;
			testX[1] = 0.0f;
			testY[0] = plotTop;
			testY[1] = plotTop + plotHeight;
			testZ[0] = 0.0f;
			testZ[1] = -groupDepth;
			maxX = maxY = minX = minY = 0;
			// Projects the eight corners of the model box and keeps their screen bounding box.
			for (int ix = 0; ix < 2; ix++) {
				for (int iy = 0; iy < 2; iy++) {
					for (int iz = 0; iz < 2; iz++) {
						// determine bounding box of the 3D-"room"
						Point P = transferTo2D(testX[ix], testY[iy], testZ[iz]);
						if (ix == 0 && iy == 0 && iz == 0) {
							maxX = minX = P.x;
							maxY = minY = P.y;
						} else {
							minX = Math.min(minX, P.x);
							maxX = Math.max(maxX, P.x);
							minY = Math.min(minY, P.y);
							maxY = Math.max(maxY, P.y);
						}
					}
				}
			}
			// set up, to shift origin to the 3D origin at (0,0,0)
			Point P = transferTo2D(0, 0, 0);
			// The scale fits the projected box into the plot area in both directions; the origins
			// then place the projection of (0,0,0) so the box is centred in the space left over.
			ratio = Math
					.min(plotWidth / (maxX - minX), plotHeight / (maxY - minY));
			originX = frameWidth / 2 + (P.x - minX) * ratio + (plotWidth - (maxX - minX) * ratio) / 2;
			originY = frameHeight + (P.y - minY) * ratio
					+ (plotHeight - (maxY - minY) * ratio) / 2;

			// draw the edges of the plot box
			x = plotLeft;
			y = plotTop;
			z = -groupDepth;
			g.setColor(lineColor);
			draw3DLine(g, x, y, z, x + plotWidth, y, z);
			draw3DLine(g, x, y, z, x, y, z + groupDepth);
			draw3DLine(g, x, y, z + groupDepth, x + plotWidth, y, z + groupDepth);
			draw3DLine(g, x + plotWidth, y, z, x + plotWidth, y, z + groupDepth);
			draw3DLine(g, x, y + plotHeight, z, x + plotWidth, y + plotHeight,
					z);
			draw3DLine(g, x, y + plotHeight, z, x, y + plotHeight, z + groupDepth);
			draw3DLine(g, x, y, z, x, y + plotHeight, z);
			draw3DLine(g, x, y, z + groupDepth, x, y + plotHeight, z + groupDepth);
			draw3DLine(g, x + plotWidth, y, z, x + plotWidth, y + plotHeight, z);
			// draw y-axis-grid
			for (float ty = 0; ty < maxValue; ty += magnitude) {
				// draw gridlines
				draw3DLine(g, x, y + scaleY * ty, z, x + plotWidth, y + scaleY
						* ty, z);
				// The second line carries the same level along the left wall.
				draw3DLine(g, x, y + scaleY * ty, z, x, y + scaleY * ty, z
						+ groupDepth);
				// draw label-strings at the y-axis, for each gridline
				Point L = transferTo2D(x
						- legendFontMetrics.stringWidth("" + ty)
						- legendFontHeight / 2, y + scaleY * ty, z + groupDepth
						+ legendFontMetrics.stringWidth("" + ty)
						+ legendFontHeight / 2);
				// Each label shows the float value, e.g. 5.0, pushed left and forward by its own
				// width plus half a font height so it clears the wall.
				g.drawString("" + ty, L.x, L.y);
			}

			// draw items, group labels are cut when wider than a group
			// set starting point
			x = plotLeft + groupGap;
			y = plotTop;
			// z is the front face of the backmost bar; after itemCount steps of barWidth+groupGap,
			// the frontmost bar's front face reaches 0.
			z = -groupDepth + groupGap + barWidth;
			barHeight = 0;
			float fieldValue = 0;
			String lastGroup = "";
			float barValue = 0;
			for (ii = 0; ii < itemCount; ii++) {
				((Item) (items.elementAt(ii))).value = 0;
				((Item) (items.elementAt(ii))).previousValue = 0;
			}
			// Rows are walked in order, and each row's value is stored on its item. When the
			// Groups value changes, the finished group's stored values are drawn before the new
			// row's value is stored. If an item appears twice in one group, the later row's value
			// wins.
			for (ii = 0; ii < rowCount; ii++) {
				jj = ((Integer) (pointerToItems.elementAt(ii))).intValue();
				// get data (safely)
				String groupName;
				try {
					groupName = chartData.getData(ii + 1, "Groups");
				} catch (Exception e) {
					groupName = "";
				}
				if (ii > 0 && !groupName.equals(lastGroup)) {
					// new group -- draw the preceding group's bars
					for (int bb = itemCount - 1; bb >= 0; bb--) {
						// draw 3D bar
						barValue = (float) (((Item) (items.elementAt(bb))).value);
						// Heights use the absolute value, so negative values rise just like
						// positive ones.
						draw3DBar(g, x, y, z, groupWidth, barWidth, Math
								.abs(scaleY * barValue),
								((Item) (items.elementAt(bb))).color,
								"" + (barValue), barBorderEnabled);
						((Item) (items.elementAt(bb))).copyValueAndReset();
						// update z for next bar
						z += barWidth + groupGap;
					}
					// draw the group label
					if (legendFontMetrics.stringWidth(lastGroup) > barWidth
							+ groupGap)
						lastGroup = lastGroup.substring(0, (int) (lastGroup.length() * (barWidth + groupGap) / legendFontMetrics.stringWidth(lastGroup)));
					// A label wider than one group slot keeps a proportional share of its
					// characters, e.g. 20 characters at 120 px in a 60 px slot keep 10. The label
					// is centred under the bar and placed in front of the floor's front edge.
					P = transferTo2D(x + barWidth / 2
							- legendFontMetrics.stringWidth(lastGroup) / 2
							- legendFontHeight / 2, y - legendFontHeight, legendFontMetrics
							.stringWidth(lastGroup)
							+ legendFontHeight);
					g.setColor(fontColor);
					g.drawString(lastGroup, P.x, P.y);
					// update x, z for next group
					x += groupGap + barWidth;
					// The next group's bars start again at the back.
					z = -groupDepth + groupGap + barWidth;
				}
				lastGroup = groupName;
				// get data (safely)
				try {
					// A value that fails to parse draws as 0.
					fieldValue = (float) (new Double(chartData.getData(ii + 1,
							"Values")).doubleValue());
				} catch (Exception e) {
					fieldValue = 0.0f;
				}
				((Item) (items.elementAt(jj))).value = fieldValue;
			}
			// draw last section
			for (int bb = itemCount - 1; bb >= 0; bb--) {
				// draw 3D bar
				barValue = (float) (((Item) (items.elementAt(bb))).value);
				// The final group is never followed by a change of group, so its bars and label
				// are drawn after the loop.
				draw3DBar(g, x, y, z, groupWidth, barWidth, Math
						.abs(scaleY * barValue), ((Item) (items
						.elementAt(bb))).color, "" + (barValue),
						barBorderEnabled);
				// update z for next bar
				z += barWidth + groupGap;
			}
			// draw the last group label
			if (legendFontMetrics.stringWidth(lastGroup) > barWidth + groupGap)
				lastGroup = lastGroup.substring(0, (int) (lastGroup.length() * (barWidth + groupGap) / legendFontMetrics.stringWidth(lastGroup)));
			P = transferTo2D(x + barWidth / 2
					- legendFontMetrics.stringWidth(lastGroup) / 2 - legendFontHeight
					/ 2, y - legendFontHeight, legendFontMetrics
					.stringWidth(lastGroup)
					+ legendFontHeight);
			g.setColor(fontColor);
			g.drawString(lastGroup, P.x, P.y);
		}
	}

	// 2D projection of a 3D-point
	public Point transferTo2D(float x, float y, float z) {
		// uses the rotation/elevation sines and cosines and this.dist
		Point projection = new Point(0, 0);
		// Rotates the point by rot about the vertical axis and tilts it by elev. zp is the depth
		// toward the viewer, so a larger zp is scaled up by dist/(dist - zp), which gives the
		// perspective.
		double xp = cosRot * x - sinRot * z;
		double yp = -sinRot * cosElev * x + cosElev * y - cosRot * sinElev * z;
		double zp = sinRot * cosElev * x + sinElev * y + cosRot * cosElev * z;
		// compute location from projection-point of view
		projection.x = (int) (originX + xp * dist / (dist - zp) * ratio);
		// scale down y, so positive y goes up
		projection.y = (int) (originY - yp * dist / (dist - zp) * ratio);
		return projection;
	}

	// draw a 3D-line from x1 to x2
	public void draw3DLine(Graphics g, float x1, float y1, float z1, float x2,
			float y2, float z2) {
		// Projects both ends and joins them on screen; a perspective projection keeps straight
		// lines straight.
		Point start = transferTo2D(x1, y1, z1);
		Point end = transferTo2D(x2, y2, z2);
		g.drawLine(start.x, start.y, end.x, end.y);
	}

	// draw a 3D-bar with shaded side and top faces
	public void draw3DBar(Graphics g, float x, float y, float z, float width,
			float depth, float height, Color c, String text,
			boolean enableBorder) {
		// Corners 0 to 3 form the base and 4 to 7 the top, each ordered front-left, front-right,
		// back-right, back-left, with the front face at z and the back face at z - depth.
		Point P[] = new Point[8];
		int xPolygon[] = new int[5];
		int yPolygon[] = new int[5];
		// transfer the eight corner points
		P[0] = transferTo2D(x, y, z);
		P[1] = transferTo2D(x + width, y, z);
		P[2] = transferTo2D(x + width, y, z - depth);
		P[3] = transferTo2D(x, y, z - depth);
		P[4] = transferTo2D(x, y + height, z);
		P[5] = transferTo2D(x + width, y + height, z);
		P[6] = transferTo2D(x + width, y + height, z - depth);
		P[7] = transferTo2D(x, y + height, z - depth);
		// pick the side face that is visible from the viewing point
		if (P[4].x - P[3].x > P[2].x - P[5].x) {
			xPolygon[0] = P[0].x;
			xPolygon[1] = P[4].x;
			xPolygon[2] = P[7].x;
			xPolygon[3] = P[3].x;
			xPolygon[4] = P[0].x;
			yPolygon[0] = P[0].y;
			yPolygon[1] = P[4].y;
			yPolygon[2] = P[7].y;
			yPolygon[3] = P[3].y;
			yPolygon[4] = P[0].y;
		} else {
			xPolygon[0] = P[1].x;
			xPolygon[1] = P[2].x;
			xPolygon[2] = P[6].x;
			xPolygon[3] = P[5].x;
			xPolygon[4] = P[1].x;
			yPolygon[0] = P[1].y;
			yPolygon[1] = P[2].y;
			yPolygon[2] = P[6].y;
			yPolygon[3] = P[5].y;
			yPolygon[4] = P[1].y;
		}
		// draw the visible side of the bar
		g.setColor(c.darker().darker());
		g.fillPolygon(xPolygon, yPolygon, 5);
		if (enableBorder) {
			g.setColor(fontColor);
			g.drawPolygon(xPolygon, yPolygon, 5);
		}
		// draw top of the bar w/ frame
		xPolygon[0] = P[4].x;
		xPolygon[1] = P[5].x;
		xPolygon[2] = P[6].x;
		xPolygon[3] = P[7].x;
		xPolygon[4] = P[4].x;
		yPolygon[0] = P[4].y;
		yPolygon[1] = P[5].y;
		yPolygon[2] = P[6].y;
		yPolygon[3] = P[7].y;
		yPolygon[4] = P[4].y;
		g.setColor(c.darker());
		g.fillPolygon(xPolygon, yPolygon, 5);
		if (enableBorder) {
			g.setColor(fontColor);
			g.drawPolygon(xPolygon, yPolygon, 5);
		}
		// draw front facet last w/ frame
		xPolygon[0] = P[0].x;
		xPolygon[1] = P[1].x;
		xPolygon[2] = P[5].x;
		xPolygon[3] = P[4].x;
		xPolygon[4] = P[0].x;
		yPolygon[0] = P[0].y;
		yPolygon[1] = P[1].y;
		yPolygon[2] = P[5].y;
		yPolygon[3] = P[4].y;
		yPolygon[4] = P[0].y;
		g.setColor(c);
		g.fillPolygon(xPolygon, yPolygon, 5);
		if (enableBorder) {
			g.setColor(fontColor);
			g.drawPolygon(xPolygon, yPolygon, 5);
		}
	}

}
