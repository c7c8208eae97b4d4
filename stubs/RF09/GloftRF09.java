/* Stand-in for the embedded game RF09, which is outside code: see standin.GameStandIn. */
package RF09;

public class GloftRF09 extends standin.GameStandIn {
    public GloftRF09() {
        super("RF09");
    }
}
