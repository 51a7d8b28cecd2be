/*
 * Builds one restriction row per CompRestrictions.Type, each pairing a mode combo box with an
 * object chooser, and converts between those rows and a single CompRestrictions value. init hands
 * the same value to every row. Each row keeps only its own type's part and objects from the
 * current application data. commit gathers every row's chosen objects into one shared set, and
 * each row's rejected flag and mode into an enum map keyed by type. The dialog constructs the
 * panel, adds it to its pane and calls init before validating and committing.
 */
package merlin.gui.agents;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import merlin.EntryPointFactory;
import merlin.MerlinApp;
import merlin.data.AMerlinObj;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfile.CompRestrictions;
import merlin.data.egress.agents.OccProfile.CompRestrictions.CompRestrictionsInfo;
import merlin.data.egress.agents.OccProfile.CompRestrictions.Mode;
import merlin.data.egress.agents.OccProfile.CompRestrictions.Type;
import merlin.gui.filter.ObjRestrictionEditorComponents;
import merlin.gui.guiUtil;
import merlin.gui.labels.ILabelGenerator;

import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.theUtil;

public class CompRestrictionsPanel {
	/**
	 * Holds one entry per Type in declaration order, which fixes both the layout order and the
	 * order in which objects enter the commit set.
	 */
	private final List<CompRestriction> d_allRestrictions = new ArrayList<>();


	public CompRestrictionsPanel(MerlinData md, ILabelGenerator overrideCallback) {
		for (CompRestrictions.Type type : CompRestrictions.Type.values()) {
			CompRestriction<IMerlinObj> chooser = new CompRestriction<>(md, type, overrideCallback);
			d_allRestrictions.add(chooser);
		}

		// set all mode comboboxes to be the same width
		int maxModeWidth = d_allRestrictions.stream().mapToInt(r -> r.d_modeCB.getPreferredSize().width).max().getAsInt();
		d_allRestrictions.stream().forEach(r -> r.d_modeCB.setPreferredSize(new Dimension(maxModeWidth, r.d_modeCB.getPreferredSize().height)));
	}


	public boolean validateData(Component parent, boolean allowWarn, boolean allowEdit) {
		// allMatch stops at the first failing row, so rows after it are neither validated nor
		// asked to warn.
		return d_allRestrictions.stream().allMatch(r -> r.validateData(parent, allowWarn, allowEdit));
	}

	public void init(OccProfile dataObj) {
		CompRestrictions compRestrictions = dataObj.getProperty(OccProfile.PROP_RESTRICTED_COMPONENTS);
		init(compRestrictions);
	}

	public void init(CompRestrictions compRestrictions) {
		// Every row gets the whole value and extracts only the part for its own type.
		for (@SuppressWarnings("rawtypes") CompRestriction restr : d_allRestrictions) {
			restr.initCompRestrictions(compRestrictions);
		}
	}

	public CompRestrictions commit() {
		// All rows add their objects to this one set, so the result holds a single combined object
		// collection rather than one per type.
		Set<IMerlinObj> objs = new LinkedIdentityHashSet<>();
		Map<Type, CompRestrictionsInfo> infos = new EnumMap<>(Type.class);
		for (@SuppressWarnings("rawtypes") CompRestriction restr : d_allRestrictions) {
			restr.commitRestrictions(objs, infos);
		}
		return new CompRestrictions(objs, infos);
	}

	public void addToLayout(guiPanel basePanel) {
		for (@SuppressWarnings("rawtypes") CompRestriction restr : d_allRestrictions) {
			restr.addToLayout(basePanel);
		}
	}


	/**
	 * One restriction row for a single Type. The Type supplies the label key, object class,
	 * chooser label, root composite, object filter and the modes offered, and FROM_LIST is handed
	 * to the parent alongside them.
	 */
	private static class CompRestriction<T extends IMerlinObj> extends ObjRestrictionEditorComponents<Mode, T> {
		private final Type d_type;

		public CompRestriction(MerlinData md, Type type, ILabelGenerator labels) {
			super(labels.lbl(OccProfile.PROP_RESTRICTED_COMPONENTS, type.lbl, ""), (Class<T>) type.clazz,
					ObjRestrictionEditorComponents.newChooser(md, type.chooserLbl, (Class<T>) type.clazz, getRoot(md, type), type.filter),
					mode -> guiUtil.encodeToHtmlLabel(mode.name, mode.desc), Mode.FROM_LIST, type.modes);

			d_type = type;
		}

		private static Composite<? extends ICompElement> getRoot(MerlinData md, Type type) {
			// The chooser's root is found through the entry-point factory registered for the
			// type's class.
			return EntryPointFactory.get(type.clazz).getRootComposite(md);
		}

		public void initCompRestrictions(CompRestrictions restrictions) {
			MerlinData md = MerlinApp.getApp().getData();
			// A null value loads a null mode, the accepted flag set to true and no objects.
			if (restrictions == null) {
				load(null, true, Collections.emptySet());
				return;
			}

			CompRestrictionsInfo compInfo = restrictions.getTypeInfo(d_type);
			// only keep objects that belong to the current data
			load(compInfo.mode, !compInfo.rejected, theUtil.filter(restrictions.getObjs(clazz), d_type.filter.and(
					obj -> obj instanceof AMerlinObj && ((AMerlinObj)obj).getDomain() == md
					)));
		}

		public void commitRestrictions(Set<IMerlinObj> objs, Map<Type, CompRestrictionsInfo> infos) {
			Data<Mode, T> data = save();
			// NONE and FROM_BEHAVIOR store rejected as false, while ALL, UP_ONLY and DOWN_ONLY
			// store true. Only FROM_LIST contributes objects, and it stores the negation of the
			// accepted flag; for example, FROM_LIST with accepted false gives rejected true.
			boolean rejected = true;
			switch (data.mode) {
			case NONE:
			case FROM_BEHAVIOR:
				rejected = false;
				break;
			case ALL:
			case UP_ONLY:
			case DOWN_ONLY:
				rejected = true;
				break;
			case FROM_LIST:
				rejected = !data.accepted;
				objs.addAll(data.objs);
				break;
			}
			CompRestrictionsInfo info = new CompRestrictionsInfo(rejected, data.mode);
			// Each Type has exactly one row, so every key is written once per commit.
			infos.put(d_type, info);
		}
	}
}
