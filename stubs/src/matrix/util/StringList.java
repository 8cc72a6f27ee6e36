// Stand-in for the PLM server (a host program that is not available here): a list of strings.
package matrix.util;

import java.util.ArrayList;

public class StringList extends ArrayList<String> {
    public StringList() {
    }
}
