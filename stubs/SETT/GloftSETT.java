/* Stand-in for the embedded game SETT, which is outside code: see standin.GameStandIn. */
package SETT;

public class GloftSETT extends standin.GameStandIn {
    public GloftSETT() {
        super("SETT");
    }
}
