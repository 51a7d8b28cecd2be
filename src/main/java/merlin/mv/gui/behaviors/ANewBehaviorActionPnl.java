package merlin.mv.gui.behaviors;

import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.builders.ABehaviorActionBuilder;
import merlin.gui.APropEditPanel;

/**
 * The tool properties panel of a tool that adds a new action to a behavior: sections showing the
 * behavior the action goes into ({@link BehaviorPnl}), the action's settings, and the create and
 * cancel buttons ({@link ActionCreatePnl}). A panel whose settings are asked in a dialog opens it in
 * {@link #activate()} and calls {@link #create()} or {@link #cancel()}.
 */
public abstract class ANewBehaviorActionPnl<T extends ABehaviorActionBuilder> extends APropEditPanel<T>
{
	private static final long serialVersionUID = 1L;

	/** Text of the buttons that create the action. */
	public static final String CREATE = Intl.intl("Create");

	/**
	 * @param changes the change keys of the builder on which the panel shows it again (none for
	 *        every change)
	 */
	protected ANewBehaviorActionPnl(Object... changes)
	{
		super(changes);
	}

	/**
	 * Adds the action built to the behavior: writes the panel's settings to the builder, then
	 * commits it (nothing happens without a behavior to add it to, or with invalid settings).
	 */
	public void create()
	{
		create(this);
	}

	/**
	 * This is static so ActionCreatePnl can run it on the outermost panel holding its section.
	 */
	static void create(APropEditPanel<? extends ABehaviorActionBuilder> pnl)
	{
		ABehaviorActionBuilder builder = pnl.props();
		if (builder == null)
			return;
		// The settings are written first, so the checks below see the panel's latest values.
		pnl.commit();
		// Without a behavior, or with invalid settings, the written settings stay but no action is
		// added.
		if (builder.getCurrentBehavior() == null || !builder.isValid())
			return;
		builder.commit(SwingUtilities.getWindowAncestor(pnl));
	}

	/** Drops the action being built. */
	public void cancel()
	{
		T builder = props();
		if (builder != null)
			builder.cancel();
	}
}
