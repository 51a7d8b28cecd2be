package merlin.treeview;

import java.awt.Component;
import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.UIManager;

import merlin.EntryPoint;
import merlin.data.MerlinData;

/**
 * The tree view part of an {@link EntryPoint}: how objects of one type are shown in the model
 * tree (name, icon, font, visibility, children) and renamed from it.
 */
public class TVEntryPoint<T>
{
	private final EntryPoint.Getter<T, String> d_getName;
	private final EntryPoint.Setter<T, String> d_setName;
	private final EntryPoint.Getter<T, Boolean> d_canRename;
	private final EntryPoint.AsyncGetter<T, Icon> d_getIcon;
	private final EntryPoint.Getter<T, Font> d_getBaseFont;
	private final EntryPoint.Getter<T, Boolean> d_isVisible;
	private final EntryPoint.Getter<T, Boolean> d_isEnabled;
	private final EntryPoint.Getter<T, Boolean> d_getForcedAutoexpand;
	private final EntryPoint.Getter<T, Boolean> d_isLeaf;
	private final EntryPoint.Getter<T, Collection<?>> d_getChildren;
	private final EntryPoint.Getter<T, Object> d_getParent;

	public TVEntryPoint(
			EntryPoint.Getter<T, String> getName,
			EntryPoint.Setter<T, String> setName,
			EntryPoint.Getter<T, Boolean> canRename,
			EntryPoint.AsyncGetter<T, Icon> getIcon,
			EntryPoint.Getter<T, Font> getBaseFont,
			EntryPoint.Getter<T, Boolean> isVisible,
			EntryPoint.Getter<T, Boolean> isEnabled,
			EntryPoint.Getter<T, Boolean> getForcedAutoexpand,
			EntryPoint.Getter<T, Boolean> isLeaf,
			EntryPoint.Getter<T, Collection<?>> getChildren,
			EntryPoint.Getter<T, Object> getParent)
	{
		d_getName = getName;
		d_setName = setName;
		d_canRename = canRename;
		d_getIcon = getIcon;
		d_getBaseFont = getBaseFont;
		d_isVisible = isVisible;
		d_isEnabled = isEnabled;
		d_getForcedAutoexpand = getForcedAutoexpand;
		d_isLeaf = isLeaf;
		d_getChildren = getChildren;
		d_getParent = getParent;
	}

	public String getName(MerlinData md, T obj)
	{
		String name = d_getName.get(md, obj);
		// A null name shows as "", so callers need no null check.
		return name != null ? name : "";
	}

	/** Renames the object (through the model's rename operation). */
	public void setName(MerlinData md, T obj, String name)
	{
		d_setName.set(md, obj, name);
	}

	public boolean canRename(MerlinData md, T obj)
	{
		// A null answer counts as false.
		return Boolean.TRUE.equals(d_canRename.get(md, obj));
	}

	/**
	 * @param comp the component showing the icons (to make the disabled icon)
	 * @param redecorate run when an icon loaded later is ready, so the caller can show it
	 * @return {icon when the object is shown, icon when it is hidden}; both null without an icon
	 */
	public Icon[] getIcons(MerlinData md, Component comp, T obj, Runnable redecorate)
	{
		// The getter may return null while the icon loads, then call back. The caller redecorates
		// at that point, and redecorate may be null.
		Icon icon = d_getIcon.get(md, obj, loaded -> {
			if (redecorate != null)
				redecorate.run();
		});
		if (icon == null)
			return new Icon[] { null, null };
		// A comp that is not a JComponent is passed as null. When the look and feel makes no
		// disabled icon, the normal icon is used.
		Icon disabled = UIManager.getLookAndFeel().getDisabledIcon(comp instanceof javax.swing.JComponent ? (javax.swing.JComponent) comp : null, icon);
		return new Icon[] { icon, disabled != null ? disabled : icon };
	}

	/** The font of the object before its enabled state is shown. */
	public Font getBaseFont(MerlinData md, T obj)
	{
		return d_getBaseFont.get(md, obj);
	}

	/** The font the object is shown with: its base font, struck through when it is disabled. */
	public Font getFont(MerlinData md, T obj)
	{
		Font base = getBaseFont(md, obj);
		// A null base font stays null. Only disabled objects are struck through.
		if (base == null || isEnabled(md, obj))
			return base;
		return base.deriveFont(Map.of(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON));
	}

	/** Whether the object's own visibility flag is on (its tree check box). */
	public boolean isVisible(MerlinData md, T obj)
	{
		// A null answer counts as visible. Enabled and leaf below also treat null as true.
		return !Boolean.FALSE.equals(d_isVisible.get(md, obj));
	}

	/** Whether the object takes part in the simulation. */
	public boolean isEnabled(MerlinData md, T obj)
	{
		return !Boolean.FALSE.equals(d_isEnabled.get(md, obj));
	}

	/** Whether the object's node is opened in the tree whenever the tree auto-expands. */
	public boolean getForcedAutoexpand(MerlinData md, T obj)
	{
		// A null answer counts as false.
		return Boolean.TRUE.equals(d_getForcedAutoexpand.get(md, obj));
	}

	public boolean isLeaf(MerlinData md, T obj)
	{
		return !Boolean.FALSE.equals(d_isLeaf.get(md, obj));
	}

	/** The objects shown under the object, in order. */
	public Collection<?> getChildren(MerlinData md, T obj)
	{
		Collection<?> children = d_getChildren.get(md, obj);
		// Null children become an empty list, so callers can iterate without a check.
		return children != null ? children : Collections.emptyList();
	}

	/** The object the object is shown under, or null. */
	public Object getParent(MerlinData md, T obj)
	{
		return d_getParent.get(md, obj);
	}

	/**
	 * @return whether the object has a node in the tree: it is the model itself, or it is among the
	 *         children of its parent and the parent has a node
	 */
	@SuppressWarnings("unchecked")
	public boolean getShowInTree(MerlinData md, Object obj)
	{
		if (obj == md)
			return true;
		Object child = obj;
		// This unchecked cast requires obj to be of this entry point's type.
		Object parent = getParent(md, (T) obj);
		// the depth limit guards against a broken (cyclic) parent chain
		for (int depth = 0; parent != null && depth < 1000; depth++)
		{
			TVEntryPoint<Object> pep = Util.getEP(parent);
			// Each ancestor is asked through its own entry point. One parent that does not list
			// the child hides the object.
			if (!pep.getChildren(md, parent).contains(child))
				return false;
			if (parent == md)
				return true;
			// Reaching the model means every link in the chain lists its child.
			child = parent;
			parent = pep.getParent(md, parent);
		}
		// The chain ended at a null parent before reaching the model, or the depth limit was
		// reached.
		return false;
	}
}
