/*
 * Rebuilds a geometry and text display from a props object each time the object reports a change
 * that matters to it. Subclasses supply the geometry, the optional text and the property keys of
 * interest. An empty geometry is shown when there is no builder or the subclass returns null.
 */
package merlin.mv.displays;

import java.util.Observable;
import java.util.Observer;

import merlin.data.ImportedGeom;
import merlin.geom.IMerlinGeomSrc;
import merlin.mv.ModelView;
import merlin.util.MerlinProps;

import thunderheadeng.scene3d.text.EmptyTextSrc;
import thunderheadeng.scene3d.text.IDisplayableTextSrc;

/** Provides a display for a builder which changes when there are specific property changes in the
 * builder values. */
public abstract class APropsDisplay<T extends MerlinProps> implements Observer, IPropsDisplay<T>
{
	private final ModelView d_mv;

	private final GeomDispMgr.Display d_geomDisplay;
	/**
	 * Weak reference, so isNull must be checked before each val().
	 */
	private final MerlinProps.WeakRef<T> d_builder;

	protected abstract IMerlinGeomSrc constructGeom(T builder);

	protected IDisplayableTextSrc constructText(T builder)
	{
		return new EmptyTextSrc();
	}

	/**
	 * An empty array means every change counts.
	 */
	protected abstract Object[] getInterestingChanges();

	public APropsDisplay(ModelView mv)
	{
		d_mv = mv;
		d_builder = new MerlinProps.WeakRef<>(this);
		// d_builder must already be assigned, because constructGeom() reads it.
		d_geomDisplay = new GeomDispMgr.Display(mv.getDisplayProps(), constructGeom());
	}

	private IMerlinGeomSrc constructGeom()
	{
		IMerlinGeomSrc result = null;
		if (!d_builder.isNull())
		{
			result = constructGeom(d_builder.val());
		}
		if (result == null) result = new ImportedGeom("");
		return result;
	}

	private IDisplayableTextSrc constructText()
	{
		if (!d_builder.isNull())
		{
			return constructText(d_builder.val());
		}
		else return new EmptyTextSrc();
	}

	@Override
	public void update(Observable o, Object arg)
	{
		final Object[] changes = getInterestingChanges();
		if (!d_builder.isNull() &&
			(changes.length == 0 ||
			d_builder.val().aPropChanged(changes)))
		{
			// Repaints the model view only for changes that pass the filter.
			updateDisplay();
			d_mv.repaint();
		}
	}

	@Override
	public void setProps(T props)
	{
		// Unlike update, this rebuilds the display without repainting the view.
		d_builder.set(props);
		updateDisplay();
	}

	private void updateDisplay()
	{
		d_geomDisplay.setSource(constructGeom());
		d_geomDisplay.setTextSource(constructText());
	}

	@Override
	public IMerlinDisplay getDisplay()
	{
		return d_geomDisplay;
	}

	protected ModelView getModelView()
	{
		return d_mv;
	}

}
