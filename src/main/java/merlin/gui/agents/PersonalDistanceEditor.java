/*
 * Edits a Spacing as a button whose text shows the formatted value. Pressing it opens a modal
 * dialog with three radio-button choices, personal distance, queue density and queue area, each
 * beside a curve editor. Accepting a different value stores it, marks the editor modified and
 * touches the Comm with the action event. commit clears the modified flag and returns the value.
 */
package merlin.gui.agents;

import java.util.Objects;
import java.util.function.BiFunction;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.data.egress.agents.OccProfile.Spacing;
import merlin.data.egress.agents.OccProfile.SpacingType;
import merlin.gui.guiUtil;
import merlin.gui.stat.VerboseCurveEditor;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.gui.Comm;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;

public class PersonalDistanceEditor extends HTMLBtn implements Modifiable, IValEditor<Spacing> {
	private static final long serialVersionUID = 1L;

	private final Comm d_comm;
	private Spacing d_spacing;
	private boolean d_modified;


	public PersonalDistanceEditor(Comm comm) {
		// Uses 15 as the curve options, which are passed unchanged to each of the three curve
		// editors in the dialog.
		this(comm, 15);
	}
	public PersonalDistanceEditor(Comm comm, int options) {
		super("");
		
		d_comm = comm;
		d_modified = false;
		// A fresh dialog and panel are built on every press, so nothing carries over between
		// presses except the stored spacing.
		addActionListener(e -> {
			guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(this), Intl.intl("Personal Distance"), 9);
			SpacingPnl pnl = new SpacingPnl(options);
			pnl.load(d_spacing);
			dlg.getDialogPane().add(pnl);
			if (dlg.doModal() == 1) {
				Spacing newSpacing = pnl.save();
				// An unchanged result leaves the modified flag and the Comm untouched.
				if (!Objects.equals(newSpacing, d_spacing)) {
					setValue(newSpacing);
					// Order matters: setValue clears the modified flag, so setting it afterwards
					// is what keeps the change marked.
					setModified(true);
					d_comm.touch(e);
				}
				
			}
		});
		update();
	}
	
	@Override
	public boolean isLive() {
		return true;
	}
	@Override
	public String formatNonLiveValue() {
		return "";
	}
	@Override
	public <DomainT extends Mediator> Spacing commit(DomainT domain) {
		// The flag is reset before returning, and the domain argument is not used.
		setModified(false);
		return getValue();
	}
	@Override
	public void add(GridBagHelper gb) {
		gb.add(new Object[] {this, 1.});
	}
	@Override
	public JComponent getComponent() {
		return this;
	}

	@Override
	public Class<Spacing> getType() {
		return Spacing.class;
	}

	@Override
	public boolean isModified() {
		return d_modified;
	}
	@Override
	public void setModified(boolean modified) {
		d_modified = modified;
	}

	@Override
	public void setValue(Spacing spacing) {
		// Equal values return early, firing no property change and leaving the modified flag as it
		// was.
		if (Objects.equals(spacing, d_spacing)) return;
		Spacing oldVal = d_spacing;
		d_spacing = spacing;
		update();
		setModified(false);
		// The "value" event fires after the text update and flag reset, so listeners see the new
		// text and an unmodified editor.
		firePropertyChange("value", oldVal, d_spacing);
	}
	@Override
	public Spacing getValue() {
		return d_spacing;
	}

	private void update() {
		// A null spacing shows the mixed marker as the button text.
		setText(d_spacing != null ? format(d_spacing) : Intl.intl("&lt;mixed&gt;"));
	}

	private static String format(Spacing spacing) {
		return spacing.format();
	}

	private static <T extends JComponent> T setTooltip(T c, String tt) {
		// An empty tooltip is passed through unchanged; otherwise newlines become line breaks
		// inside an html wrapper, so "a\nb" becomes "<html>a<br>b</html>".
		if (!tt.isEmpty()) {
			tt = tt.replace("\n", "<br>");
			tt = "<html>"+tt+"</html>";
		}
		c.setToolTipText(tt);
		return c;
	}

	private static class SpacingPnl extends guiPanel {
		private static final long serialVersionUID = 1L;

		private final IValEditor<ICurve> d_personalDist;
		private final IValEditor<ICurve> d_queueDensity;
		private final IValEditor<ICurve> d_queueArea;
		private final guiRadioButton d_comfortDistRB;
		private final guiRadioButton d_queueDensityRB;
		private final guiRadioButton d_queueAreaRB;

		public SpacingPnl(int curveOpts) {
			BiFunction<String, String, guiRadioButton> newRB = (lbl, tt) -> setTooltip(new guiRadioButton(lbl), tt);
			// Builds a constant curve from a number and a unit, used for the defaults below.
			BiFunction<Double, Unit<?>, ConstantCurve> cc = (val, unit) -> new ConstantCurve(new UnitDouble(val, unit));

			d_comfortDistRB = newRB.apply(Intl.intl("Personal Distance:"), Intl.intl("The desired separation distance to maintain with other occupants."));
			// Defaults are set before load runs: 0.08 metres here, 4 in SIUS.unit(3) and 0.25 in
			// SIUS.unit(2) below. load overwrites only the editor of the stored type, so the other
			// two keep these defaults.
			d_personalDist = new VerboseCurveEditor(0, false, curveOpts);
			d_personalDist.setValue(cc.apply(0.08, SI.METER));
			LinkStatus.link(d_comfortDistRB, d_personalDist.getComponent());
			
			d_queueDensityRB = newRB.apply(Intl.intl("From Queue Density:"), Intl.intl("An approximate occupant density to maintain."));
			d_queueDensity = new VerboseCurveEditor(3, false, curveOpts);
			d_queueDensity.setValue(cc.apply(4., SIUS.unit(3)));
			LinkStatus.link(d_queueDensityRB, d_queueDensity.getComponent());
			
			d_queueAreaRB = newRB.apply(Intl.intl("From Queue Area:"), Intl.intl("An approximate amount of area to maintain around the occupant."));
			d_queueArea = new VerboseCurveEditor(2, false, curveOpts);
			d_queueArea.setValue(cc.apply(0.25, SIUS.unit(2)));
			LinkStatus.link(d_queueAreaRB, d_queueArea.getComponent());
			
			guiUtil.group(d_comfortDistRB, d_queueDensityRB, d_queueAreaRB);

			GridBagHelper gb = new GridBagHelper(this);
			gb.addIdentRow(new Object[] {d_comfortDistRB, d_personalDist, 1., 0});
			gb.addIdentRow(new Object[] {d_queueDensityRB, d_queueDensity, 1., 0});
			gb.addIdentRow(new Object[] {d_queueAreaRB, d_queueArea, 1., 0});
			gb.finalizeRows();
		}

		public void load(Spacing spacing) {
			// A null spacing asks every radio button to be unselected and leaves each curve editor
			// at its default.
			if (spacing == null) {
				d_queueAreaRB.setSelected(false);
				d_queueDensityRB.setSelected(false);
				d_comfortDistRB.setSelected(false);
			} else {
				switch (spacing.type) {
				case AREA:
					d_queueAreaRB.setSelected(true);
					d_queueArea.setValue(spacing.val);
					break;
				case DENSITY:
					d_queueDensityRB.setSelected(true);
					d_queueDensity.setValue(spacing.val);
					break;
				case COMFORT_DIST:
					d_comfortDistRB.setSelected(true);
					d_personalDist.setValue(spacing.val);
					break;
				}
			}
		}

		public Spacing save() {
			SpacingType type;
			ICurve val;
			// Buttons are tested in the order comfort distance, area, density, and the curve is
			// taken from the matching editor; with none selected, the result is null.
			if (d_comfortDistRB.isSelected()) {
				type = SpacingType.COMFORT_DIST;
				val = d_personalDist.getValue();
			} else if (d_queueAreaRB.isSelected()) {
				type = SpacingType.AREA;
				val = d_queueArea.getValue();
			} else if (d_queueDensityRB.isSelected()) {
				type = SpacingType.DENSITY;
				val = d_queueDensity.getValue();
			} else {
				return null;
			}
			return new Spacing(type, val);
		}
	}

}
