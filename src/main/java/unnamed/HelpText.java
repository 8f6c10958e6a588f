/*
 * Reads a UTF-8 resource into a Vector of lines, split on newline with carriage returns dropped,
 * and fixes lineCount once at the end; getLine reads a line back by index.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * The help resource as UTF-8 text, one screen line a line.
 */
public class HelpText {
    public int lineCount;
    private Vector lines = new Vector();

    public HelpText(String path) {
        try {
            InputStreamReader in = new InputStreamReader(getClass().getResourceAsStream(path), "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            while ((c = in.read()) != -1) {
                if (c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            // A last line with no newline after it is kept, while a file ending in a newline adds
            // no empty line.
            if (line.length() > 0)
                lines.addElement(line.toString());
            in.close();
        } catch (IOException e) {
        }
        // After an IOException, lineCount counts the lines read up to that point.
        lineCount = lines.size();
    }

    public String getLine(int index) {
        return (String) lines.elementAt(index);
    }
}
