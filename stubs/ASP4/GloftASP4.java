/* Stand-in for the embedded game ASP4, which is outside code: see standin.GameStandIn. */
package ASP4;

public class GloftASP4 extends standin.GameStandIn {
    public GloftASP4() {
        super("ASP4");
    }
}
