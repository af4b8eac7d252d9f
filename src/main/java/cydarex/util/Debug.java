/*
 * Appends text lines to an AWT debug window that is built on first use and shown again whenever it
 * is not showing.
 */
package cydarex.util;

import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.TextArea;

public class Debug {

    private static TextArea m_textArea;
    private static Frame m_frame;

    public static void write(String s) {
	// Must run first, because the text area only exists once the frame has been built.
	assureFrameIsShown();
	m_textArea.appendText(s+"\n");
    }

    private static void assureFrameIsShown() {
	if(m_frame == null) {
	    m_frame = new Frame("Debug Output");
	    m_frame.setLayout(new GridLayout(1,1));
	    m_textArea = new TextArea(30, 30);
	    m_frame.add(m_textArea);
	    m_frame.resize(400, 200);
	    m_frame.move(500, 200);
	}
	if(!m_frame.isShowing()) {
	    m_frame.show();
	}
    }

}
