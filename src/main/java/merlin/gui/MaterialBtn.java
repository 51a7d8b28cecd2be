package merlin.gui;

import java.awt.Color;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.material.Material;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.ColorIcon;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.util.IObservable;
import thunderheadeng.util.IObserver;

/**
 * Button showing a material of the model (its name and diffuse color); clicking it opens the
 * material dialog to choose another one. The observers are told of each material the user
 * chooses (with the material as argument), and the button then counts as modified.
 */
public class MaterialBtn extends JButton implements Modifiable, IObservable
{
    private static final long serialVersionUID = 1L;

    private static final int SWATCH_SIZE = 12;

    private final boolean d_includeNull;
    /**
     * Each entry is either an IObserver or a WeakReference to one.
     */
    private final List<Object> d_observers = new ArrayList<>();
    private Material d_material;
    private boolean d_multiple;
    private boolean d_modified = false;

    /**
     * @param includeNull true if no material may be chosen
     */
    public MaterialBtn(boolean includeNull)
    {
        d_includeNull = includeNull;
        addActionListener(e -> chooseMaterial());
        updateDisplay();
    }

    /** The material shown; null for none, or when several are shown ({@link #setMultiple()}). */
    public Material getMaterial()
    {
        // While several materials are shown, d_material is null too. The check keeps the rule
        // plain.
        return d_multiple ? null : d_material;
    }

    /** Shows the material (null for none), as loaded rather than chosen by the user. */
    public void setMaterial(Material material)
    {
        // Neither marks the button modified nor tells the observers. Only a choice by the user
        // does.
        d_material = material;
        d_multiple = false;
        updateDisplay();
    }

    /** Shows that the objects edited have different materials. */
    public void setMultiple()
    {
        d_material = null;
        d_multiple = true;
        updateDisplay();
    }

    public void addObserver(IObserver observer, boolean weak)
    {
        // A weak entry does not keep the observer alive and is dropped once it is collected.
        d_observers.add(weak ? new WeakReference<>(observer) : observer);
    }

    @Override
    public boolean isModified()
    {
        return d_modified;
    }

    @Override
    public void setModified(boolean modified)
    {
        d_modified = modified;
    }

    private void chooseMaterial()
    {
        MerlinApp app = MerlinApp.getApp();
        MerlinData md = app.getData();
        JFrame parent = app.getMainFrame();
        // With several materials shown, getMaterial is null, so the dialog opens with none chosen.
        MaterialDlg dlg = new MaterialDlg(parent, md.materials, getMaterial(), d_includeNull);
        dlg.setModal(true);
        dlg.setLocationRelativeTo(this);
        dlg.setVisible(true);

        Material chosen = dlg.getChoice();
        // no material chosen for objects with different materials leaves them as they are
        if (chosen == null && (d_multiple || !d_includeNull))
            return;
        // choosing what is already shown is no change
        if (!d_multiple && chosen == d_material)
            return;
        // The display is updated before the observers run, so getMaterial already returns the new
        // choice.
        setMaterial(chosen);
        d_modified = true;
        notifyObservers(chosen);
    }

    private void notifyObservers(Object arg)
    {
        // Iterating a copy lets dead references be removed, and observers be added during update,
        // without a ConcurrentModificationException.
        for (Object entry : new ArrayList<>(d_observers)) {
            IObserver observer;
            if (entry instanceof WeakReference<?> ref) {
                observer = (IObserver) ref.get();
                // forget observers that are gone
                if (observer == null) {
                    d_observers.remove(entry);
                    continue;
                }
            } else {
                observer = (IObserver) entry;
            }
            observer.update(this, arg);
        }
    }

    private void updateDisplay()
    {
        if (d_multiple) {
            setIcon(null);
            setText(Intl.intl("<multiple>"));
            setToolTipText(null);
        } else if (d_material == null) {
            setIcon(null);
            setText(Intl.intl("<none>"));
            setToolTipText(null);
        } else {
            IMatAttrs attrs = d_material.getAttributes();
            Color color = attrs != null ? attrs.getDiffuse() : null;
            // A material without attributes or without a diffuse color shows no swatch.
            setIcon(color != null ? new ColorIcon(color, SWATCH_SIZE, SWATCH_SIZE) : null);
            String name = MerlinUtil.getName(d_material);
            setText(name);
            setToolTipText(name);
        }
    }
}
