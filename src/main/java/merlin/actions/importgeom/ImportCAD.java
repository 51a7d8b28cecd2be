package merlin.actions.importgeom;

import java.io.IOException;

import javafx.stage.FileChooser;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

import thunderheadeng.gui.wizard.AWizardCard;
import thunderheadeng.util.Events;
import thunderheadeng.util.IPropertySet;

/**
 * Offers the CAD and BIM file types for import. Reading them is the work of the CAD library, which
 * is only a stand-in here that reads no file, so an import reports that the file cannot be read.
 */
public class ImportCAD implements IImporter {

    private static final FileChooser.ExtensionFilter[] FILTERS = {
            new FileChooser.ExtensionFilter(Intl.intl("CAD and BIM Files (*.dxf, *.dwg, *.ifc, *.fbx, *.obj, *.stl)"),
                    "*.dxf", "*.dwg", "*.ifc", "*.fbx", "*.obj", "*.stl") };

    @Override
    public FileChooser.ExtensionFilter[] getFileFilters() {
        return FILTERS;
    }

    @Override
    public void initDefaultOptions(MerlinData md, String ext, IPropertySet options) {
    }

    @Override
    public boolean getAllowNewFile(MerlinData md, String ext, IPropertySet options) {
        return true;
    }

    @Override
    public void update(MerlinData md, Events events, IPropertySet options) {
    }

    @Override
    public AWizardCard<IPropertySet> getCard(IPropertySet options) {
        return null;
    }

    @Override
    public void cleanup(IPropertySet options) {
    }

    @Override
    public Result read(MerlinApp app, String fn, IPropertySet options) throws IOException {
        throw new IOException(String.format(Intl.intl("Reading %s needs the CAD import library, which is not available."), fn));
    }
}
