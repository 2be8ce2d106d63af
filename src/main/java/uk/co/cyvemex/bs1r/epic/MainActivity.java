/*
 * Extends the epic base activity, loading native library BS1R on class load and returning BS1R as
 * its log tag.
 */
package uk.co.cyvemex.bs1r.epic;

public class MainActivity extends uk.co.prineno.napp.epic.MainActivity {

    static {
        System.loadLibrary("BS1R");
    }

    @Override
    public String getLogTag() {
        return "BS1R";
    }
}
