// Stands in for org.jvnet.substance.SubstanceLookAndFeel of Substance 4 (not served; Substance 7.3
// fails at start on Java 17): a plain look and feel that keeps Swing's own Metal look.
package org.jvnet.substance;

import javax.swing.plaf.metal.MetalLookAndFeel;

public class SubstanceLookAndFeel extends MetalLookAndFeel {

    public String getName() {
        return "Substance";
    }

    public String getID() {
        return "Substance";
    }

    public String getDescription() {
        return "Stand-in for Substance: Swing's Metal look";
    }
}
