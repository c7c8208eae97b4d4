/* Stand-in for the embedded game BLB2, which is outside code: see standin.GameStandIn. */
package BLB2;

public class GloftBLB2 extends standin.GameStandIn {
    public GloftBLB2() {
        super("BLB2");
    }
}
