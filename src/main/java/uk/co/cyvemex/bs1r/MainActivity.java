/*
 * Loads native library BS1R on class load and returns BS1R as its log tag.
 */
package uk.co.cyvemex.bs1r;

public class MainActivity extends uk.co.prineno.napp.MainActivity {

    static {
        System.loadLibrary("BS1R");
    }

    @Override
    public String getLogTag() {
        return "BS1R";
    }
}
