/*
 * Edits an avatar property through one HTML button whose label lists the current avatars. Clicking
 * the button opens a modal AvatarChooser loaded with the current value, and the chooser's value
 * replaces it only when doModal returns 1. The option bits given to the constructor set whether
 * many avatars may be picked and are also passed on to the chooser. loadValue rebuilds the label
 * from the property, and saveValue returns the value held by the editor.
 */
package merlin.gui;

import java.awt.Component;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.data.egress.agents.IAvatar;
import merlin.data.egress.agents.ResourceAvatar;
import merlin.data.egress.agents.ShapeAvatar;
import merlin.util.BitOptions;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.util.Property;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.theUtil;

public class AvatarEditor extends AValEditor<Property<IUrn<IAvatar>>>
{

	private static final long serialVersionUID = -2561265429589894624L;
	/**
	 * Flags are ORed into the constructor's options; OPT_MULTI_SELECT raises the chooser's maximum
	 * selection from 1 to Integer.MAX_VALUE.
	 */
	public static final int OPT_MULTI_SELECT =1;
	public static final int OPT_NULL_AVATAR = 2;
	public static final int OPT_SHAPE_AVATAR = 4;

	private final HTMLBtn d_btn;

	private AvatarChooser d_chooser;
	private final BitOptions d_options;

	public AvatarEditor(int options, ResourceAvatar.Type type)
	{
		super(IUrn.class);
		d_options = new BitOptions(options);
		d_btn = new HTMLBtn("");
		d_chooser = null;	//created lazily on first click

		d_btn.addActionListener((e) -> {
			if (d_chooser == null) {
				// The dialog's owner is the window holding the clicked component, or null if the
				// event source is not a Component.
				Window parent = (e.getSource() instanceof Component) ? SwingUtilities.getWindowAncestor((Component) e.getSource()) : null;
				int min = 1;	//TODO:check if nullable
				int max = d_options.get(OPT_MULTI_SELECT) ? Integer.MAX_VALUE : 1;
				d_chooser = new AvatarChooser(parent, min, max, options, type);
			}
			//set current value 
			d_chooser.setValue(getValue());
			//get result
			if (d_chooser.doModal() == 1) {
				setValue(d_chooser.getValue());
			}
		});

		d_btn.setPreferredWidth(100);
		d_btn.setWrapEnabled(false);

		GridBagHelper gb = new GridBagHelper(this);
		add(gb);
		gb.nextRow();
	}

	@Override
	public boolean isLive()
	{
		return true;
	}

	@Override
	public String formatNonLiveValue()
	{
		return "";
	}


	/**
	 * Sorts null (unassigned) first, then ShapeAvatar instances, which all compare equal, then
	 * other avatars by name ignoring case; e.g. [bob, shape, null, Alice] becomes [null, shape,
	 * Alice, bob].
	 */
	public static class AvatarComparator implements Comparator<IAvatar>
	{
		@Override
		public int compare(IAvatar o1, IAvatar o2){
			boolean o1null = o1 == null;	//unassigned
			boolean o2null = o2 == null;	//unassigned
			if (o1null && o2null) return 0;
			if (o1null) return -1;
			if (o2null) return 1;
			boolean o1shape = o1 instanceof ShapeAvatar;
			boolean o2shape = o2 instanceof ShapeAvatar;
			if (o1shape && o2shape) return 0;
			if (o1shape) return -1;
			if (o2shape) return 1;
			return o1.getName().compareToIgnoreCase(o2.getName());
		}
	}

	@Override
	public void add(GridBagHelper gb){
		gb.add(d_btn, 1.0);
	}

	@Override
	protected void loadValue(Property<IUrn<IAvatar>> value)
	{
		// A non-uniform property shows a single "multiple" placeholder instead of names.
		if (value.isUniform())
		{
			List<IAvatar> values = new ArrayList<>();
			value.get().getUnique(values);
			Collections.sort(values, new AvatarComparator());
			Collection<String> names = theUtil.map(values, (a) -> {
				// The button renders HTML, so names are escaped and placeholder brackets are
				// written as entities.
				if (a == null) return "&lt;"+Intl.intl("hidden")+"&gt;";
				return guiUtil.escapeHTML(a.getName());
			});
			String txt = values.isEmpty() ? "&lt;"+Intl.intl("none")+"&gt;" : String.join(", ", names);
			d_btn.setText(txt);
		}
		else
			d_btn.setText("&lt;"+Intl.intl("multiple")+"&gt;");
	}

	@Override
	protected Property<IUrn<IAvatar>> saveValue(Mediator mediator)
	{
      	// The value was already set by the button's action listener.
      	return getValue();
	}
}
