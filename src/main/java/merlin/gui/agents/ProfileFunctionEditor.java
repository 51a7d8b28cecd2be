/*
 * Wraps a live editor for an IFunction1d so it edits a ConstProfileFunction. Loading passes the
 * wrapped function to the inner editor, and saving wraps the inner editor's current value in a new
 * ConstProfileFunction. The inner editor lays itself out both in this component's own grid and in
 * any grid passed to add.
 */
package merlin.gui.agents;

import merlin.data.egress.agents.OccProfile.ConstProfileFunction;
import merlin.data.value.IFunction1d;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.gui.value.IValEditor;

public class ProfileFunctionEditor extends AValEditor<ConstProfileFunction> {
	private static final long serialVersionUID = 1L;


	private final IValEditor<? extends IFunction1d> d_fed;

	public ProfileFunctionEditor(IValEditor<? extends IFunction1d> fed) {
		super(ConstProfileFunction.class);

		// Requires a live inner editor, a check made only when assertions are enabled.
		assert fed.isLive();
		d_fed = registerEd(fed);

		GridBagHelper gb = new GridBagHelper(this);
		add(gb);
		gb.finalizeRows();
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
	public void add(GridBagHelper gb) {
		d_fed.add(gb);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void loadValue(ConstProfileFunction value) {
		((IValEditor<IFunction1d>)d_fed).setValue(value.function);
	}

	@Override
	protected ConstProfileFunction saveValue(Mediator mediator) {
		return new ConstProfileFunction((IFunction1d)d_fed.getValue());
	}

}
