/* Stand-in for the embedded game MBRC, which is outside code: see standin.GameStandIn. */
package MBRC;

public class GloftMBRC extends standin.GameStandIn {
    public GloftMBRC() {
        super("MBRC");
    }
}
