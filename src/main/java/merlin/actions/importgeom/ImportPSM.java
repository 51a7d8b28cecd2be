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
 * Offers fire model files (*.psm) for import. Their geometry is read through the CAD library, as
 * {@link ImportCAD} reads it, in meters and in place.
 */
public class ImportPSM implements IImporter {

    /**
     * One shared filter list for .psm files; the same array is returned on every call.
     */
    private static final FileChooser.ExtensionFilter[] FILTERS = {
            new FileChooser.ExtensionFilter(Intl.intl("Fire Model File (*.psm)"), "*.psm") };

    @Override
    public FileChooser.ExtensionFilter[] getFileFilters() {
        return FILTERS;
    }

    @Override
    public void initDefaultOptions(MerlinData md, String ext, IPropertySet options) {
    }

    @Override
    public boolean getAllowNewFile(MerlinData md, String ext, IPropertySet options) {
        // A .psm file may always be imported into a new model.
        return true;
    }

    @Override
    public void update(MerlinData md, Events events, IPropertySet options) {
    }

    @Override
    public AWizardCard<IPropertySet> getCard(IPropertySet options) {
        // No options card: this importer has no settings to show.
        return null;
    }

    @Override
    public void cleanup(IPropertySet options) {
    }

    @Override
    public Result read(MerlinApp app, String fn, IPropertySet options) throws IOException {
        // A fresh ImportCAD reads the file with the options as given, so a .psm file gets exactly
        // the CAD reader's result.
        return new ImportCAD().read(app, fn, options);
    }
}
