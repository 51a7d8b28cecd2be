/*
 * A Swing dialog for creating, importing, removing and editing materials in a material database.
 * Each action wraps its model changes in an AMerlinOp that is passed to UIHook.run. Writes take
 * the data's write lock and insert an undo entry before they change anything. New and Import
 * collect exceptions from inside the op, and the first one is reported after UIHook.run returns.
 */
package merlin.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.AMerlinOp;
import merlin.actions.Delete;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.material.Material;
import merlin.data.material.MaterialDB;
import merlin.unitsystem.UnitSystem;
import merlin.util.Dependencies;
import merlin.util.MerlinDepSnapshot;

import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.image.IImage;
import thunderheadeng.image.ImageManager;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.MatAttrs;
import thunderheadeng.scene3d.geom.Texture;
import thunderheadeng.scene3d.gui.materialdlg.AMaterialDialog;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashSet;

/** <code>MaterialDlg</code> allows the user to choose the material properties 
 * within a GUI.  This includes all rendering properties (ambient, diffuse, etc.)
 * as well as displacement properties used for construction materials. Control
 * over length and width are also allowed.
 */

public class MaterialDlg extends AMaterialDialog<Material, MaterialDB> {
	private static final long serialVersionUID = 1L;

    /** Constructs a material dialog with the specified list of choices and 
     * initial selection.
     * @param parent the frame which invoked this dialog.
     * @param texDB the texture database
     * @param init the initial selection.
     * @param includeNull flag indicating if null selections are allowed.
     */
    public MaterialDlg(JFrame parent, MaterialDB texDB, Material init, boolean includeNull) {
        // The title is localized, and the event source comes from the running application's data.
        super(parent, Intl.intl("Materials"), MerlinApp.getApp().getData().getEvents(), Material.class, texDB, init, includeNull);
    }

    public void actionNew(ActionEvent e) {
    	// If preSave returns false, no material is created.
    	if(!preSave()) return;
        // use an AMerlinOp so that the material gets added during the write
        List<Exception> exceptions = new ArrayList<>();
    	AMerlinOp op = new AMerlinOp() {
    		@Override
    		public void run(MerlinApp app, MerlinData md) {
    			// grab the name before taking the write lock
                String name = JOptionPane.showInputDialog(MaterialDlg.this, Intl.intl("Enter material name:"));
                // Cancelling the prompt gives null, so the method returns before any lock is taken
                // or undo entry is made.
                if (name == null) return;
 
    			try(MerlinData.WriteLock lock = md.lockWrite()) {
    			    // The undo entry is inserted inside the lock and before the material is built.
    			    Undo.insertEntry_breakChain(md);
    	            // An empty name is accepted and replaced, so pressing OK on a blank field
    	            // creates a material named with the localized "untitled".
    	            if (name.equals("")) {
    	                name = Intl.intl("untitled");
    	            }
    	            MatAttrs matAttrs = newAttrs(null);
                    Material newMat = new Material(name, matAttrs);
                    // The material is first added to the database and then imported into it.
                    // setChoice then makes it the dialog's selection.
                    d_texDB.add(newMat);
                    d_texDB.importToDB(newMat);
                    setChoice(newMat);
    			} catch(Exception ioe) {
    				exceptions.add(ioe);
    			}
    		}
    	};
    	
        UIHook.run(UIHook.getComponent(e), Intl.intl("Create New Materials"), op, 0);
        // Only the first collected exception is shown.
        if(!exceptions.isEmpty()) showException(exceptions.get(0), Intl.intl("Error creating material."));
    }

    /** Called from 'import' button.  n.b. that the image is immediately imported
     * and does not wait for 'apply'.
     */
    public void actionImport(ActionEvent e) {
    	// The image files are chosen before the op runs, so cancelling the chooser or picking
    	// nothing returns without taking a lock.
    	if(!preSave()) return;

        guiJFXFileChooser chooser = new guiJFXFileChooser(null,
                MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF),
                null, true, true, false,
                d_texDB.getFileFilters());

        List<File> texfiles = chooser.showOpenMultipleDialog();
        if (texfiles == null || texfiles.isEmpty()) return;

        final List<Material> newMaterials = new ArrayList<>(texfiles.size());
        final List<Exception> exceptions = new ArrayList<>();

    	AMerlinOp op = new AMerlinOp() {
    		@Override
    		public void run(MerlinApp app, MerlinData md) {
    		       File newDefaultDir = null;
    			
            try(MerlinData.WriteLock lock = md.lockWrite()) {
            	Undo.insertEntry_breakChain(md);
                boolean selected = false;
                for (File texFile : texfiles) {
                    IImage img = ImageManager.getImage(texFile.getAbsolutePath(),
                            3, 0);
                    // The material name is element 0 of the split file name.
                    String name = FilenameManager.splitFilename(texFile.getName())[0];
                    // Each image becomes a repeating diffuse texture on the "uvset" coordinate
                    // set, and that texture is wrapped in fresh attributes.
                    Texture diffTex = Texture.repeated(img, "uvset");
                    IMatAttrs matAttrs = newAttrs(diffTex);
                    Material newMat = new Material(name, matAttrs);
                    d_texDB.add(newMat);
                    d_texDB.importToDB(newMat);
                    newMaterials.add(newMat);
                    // Only the first file imported becomes the selection and the image button's
                    // default file.
                    if (!selected) {
                        setChoice(newMat);
                        selected = true;
                        newDefaultDir = texFile;
                    }
                }
            } catch(Exception exc) {
            	// One exception ends the loop, but materials imported before it stay in the
            	// database.
            	exceptions.add(exc);
            }

            // This runs after the lock is released. It also runs when a later file threw, as long
            // as the first file succeeded.
            if(newDefaultDir != null) {
            	final File dir = newDefaultDir;
            	getImageBtnListener().setDefaultFile(dir);
            }
    		}
    	};
        UIHook.run(UIHook.getComponent(e), Intl.intl("Import Materials"), op, 0);
        if(!exceptions.isEmpty()) showException(exceptions.get(0), Intl.intl("Error importing material."));
    }

    public void actionRemoveUnused(ActionEvent e) {
    	AMerlinOp op = new AMerlinOp() {
    		@Override
    		public void run(MerlinApp app, MerlinData md) {
		        List<Material> unused = new ArrayList<>();
		        
		        // check to see if this material is used anywhere.
		        Set<Material> inuse = md.getMaterialsInUse(MerlinDepSnapshot.ALL_SCENARIOS);
		        // A material is a candidate only if no scenario uses it and it is local to the
		        // model's material tree. Materials kept in the global database are never deleted
		        // here.
		        Predicate<Material> filter = Filters.reject(inuse).and(mat->md.materials.isLocal(mat));
		        unused = new ArrayList<>(md.materials.flatten(Material.class, filter));
		        // With no local unused materials, a warning is shown and nothing is deleted.
		        if(unused.isEmpty()) {
		            JOptionPane.showMessageDialog(MaterialDlg.this,
		                    Intl.intl("All unused materials are stored in the global database and will not be deleted."),
		                    Intl.intl("Delete Warning"),
		                    JOptionPane.WARNING_MESSAGE);
		            return;
		        }
		        Delete.uiDelete(app, md, unused, true);
    		}
    	};
        UIHook.run(UIHook.getComponent(e), "MaterialDlg.RemoveUnusedAction.actionPerformed", op, 0);
    }

    public void actionRemove(ActionEvent e) {
        // With no selection, no op is run.
        if (d_choice == null) return;
    	AMerlinOp op = new AMerlinOp() {
    		@Override
    		public void run(MerlinApp app, MerlinData md) {
    			// d_choice is read when the op runs, not when the button was pressed.
    			Material toRemove = d_choice;
                Delete.uiDelete(app, md, Arrays.asList(toRemove), true);
    		}
    	};
        UIHook.run(UIHook.getComponent(e), "MaterialDlg.RemoveAction.actionPerformed", op, 0);
    }

    /**
     * The size is set first. The preview attributes are then merged over the stored attributes
     * using the ALL mask, and the result replaces them. Referencing objects are notified, and
     * finally the material file is updated.
     */
    @Override
    protected void commitMaterial(final Material entry, final UnitDouble width, final UnitDouble height, IMatAttrs previewAttrs, Component source) {
		AMerlinOp op = new AMerlinOp() {
			@Override
			public void run(MerlinApp app, MerlinData md) {
				try(MerlinData.WriteLock lock = md.lockWrite()) {
					Undo.insertEntry_breakChain(md);
					entry.setSize(width, height);
		            MatAttrs attrs = (MatAttrs) entry.getAttributes();
		            attrs = attrs.mergeWith(previewAttrs, IMatAttrs.ALL);
		            entry.setAttributes(attrs);
		            // make sure all references to this material are updated.
		            Set<IMerlinObj> referencing = new LinkedIdentityHashSet<>();
		            // The match uses ==, so only this exact material instance counts. The search
		            // covers only the active scenario.
		            Dependencies.getObjReferences(md, MerlinDepSnapshot.ACTIVE_SCENARIO, o->o==entry, (r,l,e)->referencing.add(r));
		            for(IMerlinObj ref: referencing) {
		            	// Firing a change event on each referencing object lets anything that
		            	// observes those objects pick up the edited material.
		            	ref.changedEvt();
		            }
		            md.materials.updateFile(entry);
				} catch(Exception exp) {
					// The error dialog is queued onto the Swing event thread with invokeLater
					// instead of being shown from inside the op.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
					        guiUtil.showError(source, Intl.intl("Error"), Intl.intl("Error saving material to file."), exp);
						}
					});
				}
			}
		};
		UIHook.run(this, Intl.intl("Edit Material"), op, 0);
    }

	@Override
	protected ImageBtnListener getImageBtnListener() {
		// Every dialog of this class shares one listener instance, so a default file set by
		// actionImport carries over to later dialogs.
		return ImageBtnListener.INSTANCE;
	}

	protected IUnitSrc getLengthUnit() {
		return UnitSystem.getType(0, false);
	}

	protected IUnitSrc getPercentageUnit() {
		return UnitSystem.getType(10, false);
	}
	
	protected IUnitSrc getUnitlessUnit() {
		return UnitSystem.getType(11, false);
	}
}
