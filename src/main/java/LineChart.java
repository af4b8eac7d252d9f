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

public class LineChart extends Applet implements Runnable {
  // Constants
  static final int PARAMS = 1;
  static final int TEMPLATE = 2;
  
  /**
   * Nine base colors. Items beyond nine reuse them in darker shades.
   */
  static final Color defaultColors[] = {Color.red, Color.blue, Color.green, Color.yellow, Color.magenta,
	  								    Color.cyan, Color.orange, Color.pink, Color.darkGray};

  Thread runner;
  
  // Query the external data source
  Query query;
  // Pause between Repaint
  int refreshTime;
  // Output debugging messages?
  boolean debugInfoEnabled;

  // Chart title
  String title;
  // Title font
  String titleFontName;
  Font titleFont;
  FontMetrics titleFontMetrics;
  int titleFontHeight;
  // Legend font
  String legendFontName;
  Font legendFont;
  FontMetrics legendFontMetrics;
  int legendFontHeight;
  int legendHeight;
  int legendWidth;
  // Chart Object flags
  boolean legendEnabled;
  int dotSize;
  boolean barBorderEnabled;
  boolean showDateTime;
  boolean isCumulative;
  String currentDateTime;
  // Colors
  Color backgroundColor;
  Color fontColor;
  Color lineColor;

  // Extracted data
  Vector items;
  /**
   * pointerToItems maps each row to the index of its item, and items holds each distinct item once
   * in order of first appearance.
   */
  Vector pointerToItems;
  // Raw data
  Recordset chartData;
  int rowCount;
  int groupCount;
  int itemCount;
  int maxItemLabelWidth;
  int maxGroupLabelWidth;
  double maxValue;
  double minValue;


  public void start() {
	// Creates/starts the new Thread
    if(runner == null) {
      runner = new Thread(this);
      runner.start();
    }
  }


  public void stop() {
	// Calls to stop an existing Thread
    if(runner!= null) {
      runner.stop();
      runner = null;
    }

  }


  // Loads the recordset and collects the items, groups and value ranges
  private void getData(int QueryType) {
    int i;
    int j;
    double newValue;
    boolean alreadyInList;
    Recordset newData = null;
    try {
      switch(QueryType) {
      	// Get the recordset from applet params set in the HTML
      	case PARAMS:
          newData = new AppletParamRecordset(this, "ChartData");
          break;
      	// Get the recordset by executing the query
        case TEMPLATE:
          query.execute();
          newData = query.getRecordset();
	  	  break;
      }
      // paint waits until the new data is in place
      synchronized (this) {
      chartData = newData;
	  // Loading statement
	  if (refreshTime == 0) {
        getAppletContext().showStatus("Done");
	  } else {
	    getAppletContext().showStatus("...");
	  }
      // Get number of rows
      rowCount = chartData.getRowCount();
      itemCount = 0;
      // With no rows, itemCount stays 0 and paint draws nothing.
      if (rowCount != 0) {
      	// Set values of maximum for each item, of each group, in each row
        for (i = 0; i < rowCount; i++) {
          try {
			// A missing or unparsable value counts as 0.
			newValue = (new Double(chartData.getData(i+1, "Values"))).doubleValue();
		  } catch(Exception e) {
            newValue = 0.0;
		  }
          // If the first row
          if (i == 0) {
			// Initialize values
            groupCount = 1;
            itemCount = 1;
            // One slot per row, each holding the index in items of that row's item.
            pointerToItems.setSize(rowCount);
            // Set Pointer
            pointerToItems.setElementAt(new Integer(itemCount-1),i);
            // Add first item to list
            items.setSize(itemCount);
            items.setElementAt(new Item(chartData.getData(i+1, "Items")),itemCount-1);
            ((Item)items.elementAt(itemCount-1)).maxValue = newValue;
            ((Item)items.elementAt(itemCount-1)).minValue = newValue;
            ((Item)items.elementAt(itemCount-1)).value = newValue;
            // Set max widths
            maxItemLabelWidth = legendFontMetrics.stringWidth(chartData.getData(i+1, "Items"));
            maxGroupLabelWidth = legendFontMetrics.stringWidth(chartData.getData(i+1, "Groups"));
		  } else {
			// Check for a new group
            if (!(chartData.getData(i+1, "Groups").equals(chartData.getData(i, "Groups")))) {
              maxGroupLabelWidth = Math.max(legendFontMetrics.stringWidth(chartData.getData(i+1, "Groups")),
				maxGroupLabelWidth);
			  groupCount++;
		    }
			// Check for a new item
            alreadyInList = false;
            // Linear search of earlier rows for the same item. j is reused as the item index just
            // before the break.
            for (j = 0; j < i; j++) {
			  if (chartData.getData(i+1, "Items").equals(chartData.getData(j+1, "Items"))) {
                alreadyInList = true;
                // Set Pointer
                pointerToItems.setElementAt(pointerToItems.elementAt(j),i);
			    j = ((Integer)pointerToItems.elementAt(j)).intValue();
			    // In cumulative mode the item's min/max track its running total. Otherwise they
			    // track the single row values.
			    if (isCumulative) {
                  // Add the value to array item
				  ((Item)items.elementAt(j)).value += newValue;
				  // Set maximum for item
                  ((Item)items.elementAt(j)).maxValue = Math.max(((Item)items.elementAt(j)).maxValue,
  	                                                           ((Item)items.elementAt(j)).value);
                  // Set minimum for item
                  ((Item)items.elementAt(j)).minValue = Math.min(((Item)items.elementAt(j)).minValue,
  	                                                           ((Item)items.elementAt(j)).value);
			    } else {
                  // Set maximum for item
                  ((Item)items.elementAt(j)).maxValue = Math.max(newValue,
                                                                 ((Item)items.elementAt(j)).maxValue);
                  // Set minimum for item
                  ((Item)items.elementAt(j)).minValue = Math.min(newValue,
                                                                 ((Item)items.elementAt(j)).minValue);
			    }
                break;
              }
            }
            if (alreadyInList == false) {
              itemCount++;
              // Set Pointer to new item
              pointerToItems.setElementAt(new Integer(itemCount-1),i);
              // Add the new item to list
              items.setSize(itemCount);
              items.setElementAt(new Item(chartData.getData(i+1, "Items")),itemCount-1);
              ((Item)items.elementAt(itemCount-1)).maxValue = newValue;
              ((Item)items.elementAt(itemCount-1)).minValue = newValue;
			  ((Item)items.elementAt(itemCount-1)).value = newValue;
             // Set max width
              maxItemLabelWidth = Math.max(legendFontMetrics.stringWidth(chartData.getData(i+1, "Items")),
                                           maxItemLabelWidth);
            }
		  }
		}
		// Init the overall stats to 0.0
	    maxValue = 0.0;
	    minValue = 0.0;
    	// Set the overall maximum value in the data
	    for (j=0; j < itemCount; j++) {
          // Set maximum for chart
          maxValue = Math.max(((Item)items.elementAt(j)).maxValue,maxValue);
          // Set minimum for chart
          minValue = Math.min(((Item)items.elementAt(j)).minValue,minValue);
		}
	    // Store colors in items list
        for (i = 0; i < itemCount; i++) {
          // Items 1-9 get the palette, 10-18 a darker shade and 19-27 a shade darker still. Later
          // items are black. For example, index 9 gets red.darker().
          if (i < 9) {
	        ((Item)items.elementAt(i)).color = defaultColors[i];
          } else if (i < 18) {
	        ((Item)items.elementAt(i)).color = defaultColors[i-9].darker();
		  } else if (i < 27) {
	        ((Item)items.elementAt(i)).color = defaultColors[i-18].darker().darker();
		  } else {
	        ((Item)items.elementAt(i)).color = Color.black;
		  }
		}
    
	  }
	  // Time of the last load, shown under the title when ShowDateTime is on.
	  currentDateTime = (new Date()).toLocaleString();
      }
	} catch (Exception e) {
	  // Output any debugging message (optional)
      if (debugInfoEnabled) {
	    Debug.write (e.getMessage());
      }
    }
  }
  
  
  public boolean mouseExit(Event evt, int x, int y) {
	if (evt.id == Event.MOUSE_EXIT) {
	  getAppletContext().showStatus("");
	  return true;	
	}
	return false;
  }


  private void pause(int milli) {
    try {
      Thread.sleep(milli);
    } catch(InterruptedException e) {
      // Output the message - (optional)
      if (debugInfoEnabled) {
	    Debug.write (e.getMessage());
      }
    }
  }


  public boolean mouseEnter(Event evt, int x, int y) {
	if (evt.id == Event.MOUSE_ENTER) {
	  getAppletContext().showStatus("(c)1996 Example Software");
	  return true;
	}
	return false;
  }


  /**
   * With refreshTime 0 the data is loaded once from the applet params and the thread ends.
   * Otherwise it reloads from the query every refreshTime seconds.
   */
  public void run() {
    while (true) {
      if(refreshTime == 0) {
        stop();
        return;
      }
      // Pause by the refresh time
      pause(1000*refreshTime);
      getData(TEMPLATE);
	  repaint();
    }
  }


  public synchronized void init() {
	// Limits the number of times the query is re-run by allowing various
	// amounts of refresh time to be specified. (optional)
    String temp;
    temp = getParameter("RefreshTime");
    if (temp == null) {
      refreshTime = 0;
    } else {
      refreshTime = Integer.parseInt(temp);
      temp = getParameter("RefreshDataFromURL");
      // Refreshing needs a URL. Without RefreshDataFromURL the refresh is turned off.
      if (temp == null) {
        refreshTime = 0;
      } else {
        if (temp.indexOf('?') == -1) {
          temp = temp+'?';
        }
        // Run the query as though it came from the Template
        query = new Query(temp);
        // The refresh time is passed along as a query parameter.
        query.addParam("RefreshTime", String.valueOf(refreshTime));
      }
    }
    
    temp = getParameter("DebugInfoEnabled");
    if (temp == null) {
      debugInfoEnabled = false;
    } else if (temp.toLowerCase().equals("yes")) {
      debugInfoEnabled = true;
    } else {
      debugInfoEnabled = false;
    }
    // Title
    title = getParameter("Title");
    if (title == null) {
	  title = "Chart";
	}
	
	// Get font information
    titleFontName = getParameter("TitleFontName");
    if (titleFontName == null) {
	  titleFontName = "TimesRoman";
	}
    temp = getParameter("TitleFontHeight");
    if (temp == null) {
      titleFontHeight = 12;
    } else {
      titleFontHeight = Integer.parseInt(temp);
    }
    legendFontName = getParameter("LegendFontName");
    if (legendFontName == null) {
	  legendFontName = "TimesRoman";
	}
    temp = getParameter("ShowLegend");
    if (temp == null) {
      legendEnabled = true;
    } else if (temp.toLowerCase().equals("yes")) {
      legendEnabled = true;
    } else {
      legendEnabled = false;
    }
    temp = getParameter("LegendFontHeight");
    if (temp == null) {
      legendFontHeight = 10;
    } else {
      legendFontHeight = Integer.parseInt(temp);
    }
    
    // Draw the object's border
    temp = getParameter("DrawBorders");
    if (temp == null) {
	  barBorderEnabled = true;
	} else if (temp.toLowerCase().equals("yes")) {
      barBorderEnabled = true;
	} else {
      barBorderEnabled = false;
	}
	// Show date/time
    temp = getParameter("ShowDateTime");
    if (temp == null) {
	  showDateTime = true;
	} else if (temp.toLowerCase().equals("yes")) {
      showDateTime = true;
	} else {
      showDateTime = false;
	}
    // Set cumulative flag
    temp = getParameter("Cumulative");
    if (temp == null) {
      isCumulative = false;
    } else if (temp.toLowerCase().equals("yes")) {
      isCumulative = true;
    } else {
      isCumulative = false;
    }
    // Set the dotSize
    temp = getParameter("DotSize");
    if (temp == null) {
      dotSize = 2;
    } else {
      dotSize = Integer.parseInt(temp);
    }
    // Set colors
    temp = getParameter("BackgroundColor");
    if (temp == null) {
      // If this parameter is not set, the current background is used
      backgroundColor = getBackground();
    } else {
      // The color is given as a hex RGB number, for example "FF0000" for red. Input that is not
      // hex throws NumberFormatException out of init.
      backgroundColor = new Color(Integer.valueOf(temp, 16).intValue());
    }
    temp = getParameter("FontColor");
    if (temp == null) {
      fontColor = Color.black;
    } else {
      fontColor = new Color(Integer.valueOf(temp, 16).intValue());
    }
    temp = getParameter("GridLineColor");
    if (temp == null) {
	  lineColor = Color.gray;
	} else {
      lineColor = new Color(Integer.valueOf(temp, 16).intValue());
	}
    setBackground(backgroundColor);
    titleFont = new Font(titleFontName, Font.BOLD, titleFontHeight);
    titleFontMetrics = getFontMetrics(titleFont);
    legendFont = new Font(legendFontName, Font.PLAIN, legendFontHeight);
    legendFontMetrics = getFontMetrics(legendFont);
    // Create sort table
    pointerToItems = new Vector();
    items = new Vector();
	// Get the recordset
	getData(PARAMS);
  }

  
  public synchronized void paint(Graphics g) {
    double yInterval;
    int left;
    int top;
    int bottom;
    int chartWidth;
    int chartHeight;
    int groupWidth;
    int ruleSpacing;
    String label;
    double i;
    int row;
    int j;
    int k;
    double scale;  // Height/(maxValue-minValue)
    String lastGroup;
    boolean isFirstGroup;
    int x;  //Current x-point
    int h;  // Horizontal Padding on edges
    int v;  // Vertical Padding on edges
    int legendWidth;
    int legendHeight;
    int legendItems;
    double magnitude;
    double newValue;
    
    if (itemCount > 0) {
	  // Make sure the value range contains 0 and is not empty
	  if ((maxValue == 0) && (minValue == 0)) {
		maxValue = 1.0;
      } else if (maxValue < 0) {
		maxValue = 0;
      } else if (minValue > 0) {
		minValue = 0;
	  }
      // Set default padding
      h = size().width/15;  // Horizontal Padding
      v = size().height/15;  // Vertical Padding
      // Set Y Interval
      magnitude = Math.pow(10,Math.floor(Math.log(maxValue-minValue)/Math.log(10)));
	  if ((maxValue-minValue)/magnitude < 2) {
	  	yInterval = magnitude/5;
	  } else {
	    yInterval = magnitude;
      }
      if ((maxValue-minValue)/yInterval < 5) {
		yInterval = yInterval/2;    	
      }
	
      // Set font color
      g.setColor(fontColor);
      // Display the title
      g.setFont(titleFont);
      // Title centered along the bottom, pinned to x 0 when wider than the applet.
      g.drawString(title,Math.max((size().width-titleFontMetrics.stringWidth(title))/2,0),size().height-v);

      g.setFont(legendFont);
	  // Display date/time
	  if (showDateTime) {
        g.drawString("(as of " + currentDateTime + ")", Math.max((size().width -
		  legendFontMetrics.stringWidth("(as of " + currentDateTime + ")"))/2,0),size().height-v+legendFontHeight*3/2);
	  }
      // Draw the legend
      if (legendEnabled) {
		// Only as many legend rows as fit at one legend-font height each are shown, and later
		// items are left out. max(...,1) keeps the division defined when none fit.
		legendItems = Math.min((size().height-titleFontHeight-3*v)/legendFontHeight, itemCount);
        ruleSpacing = (size().height-titleFontHeight-3*v)/Math.max(legendItems,1);
        if (ruleSpacing > 2*titleFontHeight) {
		  ruleSpacing = 2*titleFontHeight;
   		}
		legendWidth = maxItemLabelWidth + h + 2*legendFontHeight;
		legendHeight = legendItems*ruleSpacing;
        left = size().width-legendWidth;
        // Centers the legend vertically in the space above the title.
        top = (size().height-3*v-titleFontHeight-legendHeight)/2+v;
		// Draw legend border
		g.drawRect(left-legendFontHeight,top-ruleSpacing/2,
				   legendWidth-h+legendFontHeight*2,legendHeight+ruleSpacing/2);
        // Draw the items, top to bottom
        for (j = 0; j < legendItems; j++) {
	      g.setColor(((Item)items.elementAt(j)).color);
          g.fillRect(left,top,legendFontHeight,legendFontHeight);
		  if (barBorderEnabled) {
            g.setColor(fontColor);
	    	g.drawRect(left,top,legendFontHeight-1,legendFontHeight-1);
		  }
          g.setColor(fontColor);  // Set reg ink color
		  g.drawString(((Item)items.elementAt(j)).label,left+legendFontHeight*2,top+legendFontHeight-1);
          top = top+ruleSpacing;
        }
      } else {
		left = 0;
		bottom = 0;
        ruleSpacing = 0;
		legendWidth = 0;
      }
      // End of Legend
      // Set chart metrics
      // Max width of chart, no legend
      chartWidth = size().width-2*h-legendWidth;
      // Leaves room for the title, one line of group labels and three paddings.
      chartHeight = size().height-titleFontHeight-legendFontHeight-3*v;
      // Pixels per unit of value. It is clamped to 0 when the applet is too small and chartHeight
      // goes negative.
      scale = Math.max(chartHeight/(maxValue-minValue),0.0); // Set the scale
      groupWidth = Math.max(chartWidth/groupCount,2);
      left = h;
      // This is the y of value 0. A value v is drawn at bottom-scale*v, so minValue lands at
      // v+chartHeight and maxValue at v.
      bottom = v+chartHeight+(int)(minValue*scale);
      // Draw the major tick marks
      i = 0;
      // Grid lines run up from 0 while below maxValue and down while above minValue. The 0 line is
      // drawn only by the first loop.
      while (i < maxValue) {
        g.setColor(lineColor);  // Gray lines
        g.drawLine(left,bottom-(int)(scale*i),left+chartWidth,bottom-(int)(scale*i));
        g.drawString(""+i,left-legendFontMetrics.stringWidth(""+i)-2,bottom-(int)(scale*i)+legendFontHeight/2);
          i = i+yInterval;
      }
      i = 0;
      while (i > minValue) {
        g.setColor(lineColor);  // Gray lines
        g.drawLine(left,bottom-(int)(scale*i),left+chartWidth,bottom-(int)(scale*i));
        g.drawString(""+i,left-legendFontMetrics.stringWidth(""+i)-2,bottom-(int)(scale*i)+legendFontHeight/2);
          i = i-yInterval;
      }
    
      // Set the x-point 
      x = left+groupWidth/2;
      
      // Init line-graph starting point to 0.0
      for (j=0; j < itemCount; j++) {
        ((Item)items.elementAt(j)).value = 0.0;
        ((Item)items.elementAt(j)).previousValue = 0.0;
      }
      
      lastGroup = "";
      isFirstGroup = true;
      // Each item's value is re-summed over the rows of a group. It is drawn when the next group
      // starts.
      for (row = 0; row < rowCount; row++) {
        // Get the pointer to the item value pair
        j = ((Integer)pointerToItems.elementAt(row)).intValue();
		try {
          label = chartData.getData(row+1, "Groups");
        } catch(Exception e) {
		  label = "";
		}
        // Check for new group
        if (row > 0) {
          if (!label.equals(lastGroup)) {
		    // Draw periodically
            // Cycle through and paint all the items for last group
            for (k = 0; k < itemCount; k++) {
              // The first group has no earlier point to connect, so its values are only carried
              // forward.
              if (isFirstGroup == false) {
				g.setColor(((Item)items.elementAt(k)).color);
                g.drawLine(x-groupWidth,bottom-(int)(0.5+scale*((Item)items.elementAt(k)).previousValue),
						   x,bottom-(int)(0.5+scale*((Item)items.elementAt(k)).value));
                g.fillRect(x-groupWidth-dotSize,bottom-(int)(0.5+scale*((Item)items.elementAt(k)).previousValue)-dotSize, dotSize*2+1, dotSize*2+1);
              }
              // Reset the intermediate value
              if (isCumulative == false) {
                ((Item)items.elementAt(k)).copyValueAndReset();
              } else {
				// For when it is cumulative
               ((Item)items.elementAt(k)).copyValue();
              }
            }
            // Print label in center
            if (legendFontMetrics.stringWidth(lastGroup) > groupWidth) {
	          lastGroup = lastGroup.substring(0,lastGroup.length()*groupWidth/legendFontMetrics.stringWidth(lastGroup));
            }
            g.setColor(fontColor);
            g.drawString(lastGroup, x-legendFontMetrics.stringWidth(lastGroup)/2, bottom+legendFontHeight+dotSize);
            x += groupWidth;
            isFirstGroup = false;
         }
       }
       lastGroup = label;
       try {
         newValue = (new Double(chartData.getData(row+1, "Values"))).doubleValue();
       } catch(Exception e) {
         newValue = 0.0;
       }
       // Add the value to array item
       ((Item)items.elementAt(j)).value += newValue;
    }

    // Once more for the last group
    for (k = 0; k < itemCount; k++) {
	   g.setColor(((Item)items.elementAt(k)).color);
       g.drawLine(x-groupWidth,bottom-(int)(0.5+scale*((Item)items.elementAt(k)).previousValue),
				   x,bottom-(int)(0.5+scale*((Item)items.elementAt(k)).value));
       g.fillRect(x-groupWidth-dotSize,bottom-(int)(0.5+scale*((Item)items.elementAt(k)).previousValue)-dotSize,
				   dotSize*2+1,dotSize*2+1);
       g.fillRect(x-dotSize,bottom-(int)(0.5+scale*((Item)items.elementAt(k)).value)-dotSize, dotSize*2+1, dotSize*2+1);
    }
    if (legendFontMetrics.stringWidth(lastGroup) > groupWidth) {
      lastGroup = lastGroup.substring(0,lastGroup.length()*groupWidth/legendFontMetrics.stringWidth(lastGroup));
    }
    g.setColor(fontColor);
    g.drawString(lastGroup, x-legendFontMetrics.stringWidth(lastGroup)/2, bottom+legendFontHeight+dotSize);
    } 
  }
}
