// Stand-in for the maker's CAD import library class thunderheadeng.cad.in.CadImportUI (not served
// by any registry; CAD import is not rebuilt), written from its callers.
package thunderheadeng.cad.in;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.WarningReport;

/** Option keys shared by the import wizards. */
public final class CadImportUI {
    private CadImportUI() {
    }

    /** The report collecting the warnings of an import run. */
    public static final IPropertySet.Prop<WarningReport> WARNINGS =
            new IPropertySet.Prop<>("CadImportUI.WARNINGS", null);
}
