package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.stage.FileChooser;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.animation.AAnimationClip;
import merlin.data.animation.AnimDirection;
import merlin.data.animation.AnimType;
import merlin.data.animation.Animation;
import merlin.data.animation.IdleAnimationClip;
import merlin.data.animation.IdlePlayback;
import merlin.data.animation.MoveAnimationClip;
import merlin.data.animation.PivotAnimationClip;
import merlin.unitsystem.UnitSystem;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.FileFilters;

/**
 * Panel to view/edit an animation: its name (read-only; renaming is an action of the dialog), its
 * type, its tags, the directions a move or pivot animation is used for, and its clips with their
 * start frame and playback settings. An idle animation has exactly one clip; move and pivot
 * animations have a list of clips that can be added to and removed from.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class AnimationsPanel extends guiPanel implements IEditor<Animation> {
	private static final long serialVersionUID = 1L;

	/** Speed unit type of the unit system (see {@link UnitSystem}). */
	private static final int SPEED_UNIT_TYPE = 5;
	/** Turning speeds are shown in degrees per second. */
	private static final Unit TURN_SPEED_UNIT = NonSI.DEGREE_ANGLE.divide(SI.SECOND);

	private final Window d_owner;
	private final guiTextField d_name;
	private final guiLabel d_type;
	private final StrTagsField d_tags;
	private final Map<AnimDirection, guiCheckBox> d_directions = new EnumMap<>(AnimDirection.class);
	private final ClipTableModel d_clipModel = new ClipTableModel();
	private final JTable d_clipTable;
	private final JButton d_addBtn;
	private final JButton d_fileBtn;
	private final JButton d_removeBtn;
	private final JComboBox<IdlePlayback> d_playbackCB;

	public AnimationsPanel(Window owner) {
		super();
		d_owner = owner;

		d_name = new guiTextField();
		// The name is displayed but cannot be typed into.
		d_name.setEditable(false); // renaming goes through the dialog's Rename action

		d_type = new guiLabel("");

		d_tags = new StrTagsField();
		d_tags.getDocument().addDocumentListener(d_comm);

		JPanel dirPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
		for (AnimDirection dir : AnimDirection.values()) {
			guiCheckBox cb = new guiCheckBox(dir.displayName);
			cb.addItemListener(d_comm);
			d_directions.put(dir, cb);
			dirPanel.add(cb);
		}

		d_clipTable = new JTable(d_clipModel);
		d_clipTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		d_clipTable.setFillsViewportHeight(true);
		// A cell edit is committed when the table loses focus, for example when another button is
		// clicked, rather than being left open.
		d_clipTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		d_clipModel.addTableModelListener(d_comm);
		d_clipTable.getSelectionModel().addListSelectionListener(e -> updateButtons());
		d_playbackCB = new JComboBox<>(IdlePlayback.values());
		d_playbackCB.setRenderer(new javax.swing.DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public java.awt.Component getListCellRendererComponent(javax.swing.JList<?> list, Object value, int index,
					boolean isSelected, boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if (value instanceof IdlePlayback)
					setText(((IdlePlayback) value).displayName);
				return this;
			}
		});
		// The playback column reports IdlePlayback as its class, which selects this combo box as
		// its editor.
		d_clipTable.setDefaultEditor(IdlePlayback.class, new DefaultCellEditor(d_playbackCB));
		d_clipTable.setDefaultRenderer(IdlePlayback.class, new javax.swing.table.DefaultTableCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void setValue(Object value) {
				// The display name is shown, and a null playback is shown blank.
				setText(value instanceof IdlePlayback ? ((IdlePlayback) value).displayName : "");
			}
		});
		JScrollPane clipScroll = new JScrollPane(d_clipTable);
		clipScroll.setPreferredSize(new Dimension(420, 160));

		d_addBtn = new JButton(Intl.intl("Add..."));
		d_addBtn.setToolTipText(Intl.intl("Adds a clip played from a chosen file."));
		d_addBtn.addActionListener(e -> addClip());
		d_fileBtn = new JButton(Intl.intl("Change File..."));
		d_fileBtn.setToolTipText(Intl.intl("Chooses another file for the selected clip."));
		d_fileBtn.addActionListener(e -> changeClipFile());
		d_removeBtn = new JButton(Intl.intl("Remove"));
		d_removeBtn.setToolTipText(Intl.intl("Removes the selected clip."));
		d_removeBtn.addActionListener(e -> removeClip());
		JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
		btnPanel.add(d_addBtn);
		btnPanel.add(d_fileBtn);
		btnPanel.add(d_removeBtn);

		JPanel clipPanel = new JPanel(new BorderLayout(0, 4));
		clipPanel.add(clipScroll, BorderLayout.CENTER);
		clipPanel.add(btnPanel, BorderLayout.SOUTH);

		GridBagHelper gb = new GridBagHelper(this);
		gb.addRow(Intl.intl("Name:"), d_name, 1.0);
		gb.addRow(Intl.intl("Type:"), d_type, 1.0);
		gb.addRow(Intl.intl("Tags:"), d_tags, 1.0);
		gb.addRow(Intl.intl("Direction:"), dirPanel, 1.0);
		gb.addRow(Intl.intl("Clips:"), GridBagHelper.Anchor.TOP_LEFT, clipPanel, new double[] {1.0, 1.0});
		gb.finalizeRows();

		// The panel starts empty and disabled until an animation is given.
		init(null);
	}

	@Override
	public void init(Animation dataObj) {
		if (dataObj != null) {
			MerlinData md = MerlinApp.getApp().getData();
			// The animation is read under the read lock while its values and clips are copied.
			try (MerlinData.ReadLock lock = md.lockRead()) {
				load(dataObj);
			}
		} else {
			load(null);
		}
		// This must follow load, because the enabling depends on the type that load stored in the
		// clip model.
		setEnabledAll(dataObj != null);
		// Loading the controls set off their change listeners. Clearing the flag here makes a
		// fresh load count as unmodified.
		setModified(false);
		repaint();
	}

	private void load(Animation dataObj) {
		AnimType type = dataObj != null ? dataObj.getType() : AnimType.IDLE;
		d_name.setText(dataObj != null ? dataObj.getName() : "");
		d_type.setText(dataObj != null ? type.displayName : "");
		d_tags.setValue(dataObj != null ? new LinkedHashSet<>(dataObj.getTags()) : Collections.emptySet());
		Set<AnimDirection> dirs = dataObj != null ? dataObj.getDirections() : Collections.emptySet();
		for (Map.Entry<AnimDirection, guiCheckBox> entry : d_directions.entrySet())
			entry.getValue().setSelected(dirs.contains(entry.getKey()));

		// The clips are edited as copies; commit hands copies of them to the animation.
		List<AAnimationClip> clips = new ArrayList<>();
		if (dataObj != null) {
			for (AAnimationClip clip : dataObj.getClips())
				clips.add(clip.clone());
		}
		d_clipModel.load(type, clips);
	}

	/** Enables the controls when an animation is loaded; directions and clip buttons also depend on the type. */
	private void setEnabledAll(boolean enabled) {
		setEnabled(enabled);
		d_tags.setEnabled(enabled);
		d_clipTable.setEnabled(enabled);
		// Directions and adding clips apply only to move and pivot animations.
		boolean hasDirs = enabled && d_clipModel.d_type != AnimType.IDLE;
		for (guiCheckBox cb : d_directions.values())
			cb.setEnabled(hasDirs);
		d_addBtn.setEnabled(hasDirs);
		// An idle animation has exactly one clip, so adding and removing clips are hidden for it.
		d_addBtn.setVisible(d_clipModel.d_type != AnimType.IDLE);
		d_removeBtn.setVisible(d_clipModel.d_type != AnimType.IDLE);
		updateButtons();
	}

	private void updateButtons() {
		boolean enabled = d_clipTable.isEnabled();
		boolean sel = enabled && d_clipTable.getSelectedRow() >= 0;
		// For an idle animation, the file can be changed with no row selected, because the change
		// always applies to row 0.
		d_fileBtn.setEnabled(sel || (enabled && d_clipModel.d_type == AnimType.IDLE));
		d_removeBtn.setEnabled(sel && d_clipModel.d_type != AnimType.IDLE);
	}

	/** Asks for an animation file; null if the user cancelled. */
	private File chooseFile(String current) {
		// The dialog opens in the folder of the current file when it has one, else in the last
		// folder opened.
		String dir = current != null && !current.isEmpty() && new File(current).getParent() != null
				? new File(current).getParent() : MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF);
		guiJFXFileChooser chooser = new guiJFXFileChooser(null, dir, null, false, false, false,
				new FileChooser.ExtensionFilter[] { new FileChooser.ExtensionFilter(Intl.intl("Allowed Files"), new String[] { "*.fbx", "*.md5anim" }),
						FileFilters.EXT_FILTER_FBX, FileFilters.EXT_FILTER_MD5ANIM });
		chooser.setParent(d_owner);
		File f = chooser.showOpenDialog();
		if (f != null)
			MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, f.getParent());
		return f;
	}

	private void stopEditing() {
		// An open cell edit is committed before rows are added, removed or changed, so the edited
		// value is not lost or applied to a moved row.
		if (d_clipTable.isEditing())
			d_clipTable.getCellEditor().stopCellEditing();
	}

	private void addClip() {
		stopEditing();
		File f = chooseFile(null);
		if (f == null)
			return;
		// A new clip matches the animation's type. This is only reached for move or pivot, because
		// the Add button is enabled only for them.
		AAnimationClip clip = d_clipModel.d_type == AnimType.PIVOT ? new PivotAnimationClip() : new MoveAnimationClip();
		clip.setPath(f.getAbsolutePath());
		d_clipModel.add(clip);
		int row = d_clipModel.getRowCount() - 1;
		d_clipTable.getSelectionModel().setSelectionInterval(row, row);
	}

	private void changeClipFile() {
		stopEditing();
		// An idle animation uses row 0. If it has no clip, the bounds check returns.
		int row = d_clipModel.d_type == AnimType.IDLE ? 0 : d_clipTable.getSelectedRow();
		if (row < 0 || row >= d_clipModel.getRowCount())
			return;
		File f = chooseFile(d_clipModel.d_clips.get(row).getPath());
		if (f == null)
			return;
		d_clipModel.setPath(row, f.getAbsolutePath());
	}

	private void removeClip() {
		stopEditing();
		int row = d_clipTable.getSelectedRow();
		if (row < 0 || d_clipModel.d_type == AnimType.IDLE)
			return;
		d_clipModel.remove(row);
		updateButtons();
	}

	@Override
	public Animation commit(Animation dataObj) {
		stopEditing();
		if (dataObj != null) {
			// The values are taken now, and the clips cloned again, so the operation writes this
			// state and later edits in the panel do not reach the animation.
			Set<String> tags = d_tags.getValue() != null ? new LinkedHashSet<>(d_tags.getValue()) : new LinkedHashSet<>();
			Set<AnimDirection> dirs = new LinkedHashSet<>();
			for (Map.Entry<AnimDirection, guiCheckBox> entry : d_directions.entrySet()) {
				if (entry.getValue().isSelected())
					dirs.add(entry.getKey());
			}
			AnimType type = d_clipModel.d_type;
			List<AAnimationClip> clips = new ArrayList<>();
			for (AAnimationClip clip : d_clipModel.d_clips)
				clips.add(clip.clone());

			AMerlinOp op = new AMerlinOp() {
				@Override
				public void run(MerlinApp app, MerlinData md) {
					// All writes are made under the write lock in one undo step, recorded before
					// any change.
					try (MerlinData.WriteLock lock = md.lockWrite()) {
						Undo.begin(Intl.intl("Edit Animation"));
						// The animation's state before any change is recorded so undo can restore
						// it.
						Undo.insertUndoEntry_restore(md, dataObj);
						dataObj.setTags(tags);
						switch (type) {
						case IDLE:
							// An idle animation without a clip keeps the clip it had.
							if (!clips.isEmpty())
								dataObj.setIdleClip((IdleAnimationClip) clips.get(0));
							break;
						case MOVE: {
							// Directions are written only for move and pivot. An idle animation
							// keeps its own directions.
							dataObj.setDirections(dirs);
							List<MoveAnimationClip> moveClips = new ArrayList<>();
							// The casts hold because the clips came from an animation of this
							// type, or from addClip, which makes clips of this type.
							for (AAnimationClip clip : clips)
								moveClips.add((MoveAnimationClip) clip);
							dataObj.setMoveClips(moveClips);
							break;
						}
						case PIVOT: {
							dataObj.setDirections(dirs);
							List<PivotAnimationClip> pivotClips = new ArrayList<>();
							for (AAnimationClip clip : clips)
								pivotClips.add((PivotAnimationClip) clip);
							dataObj.setPivotClips(pivotClips);
							break;
						}
						}
						Undo.end(md);
					}
				}
			};
			UIHook.run(this, "AnimationsPanel.commit", op, 0);
		}
		// The panel counts as unmodified after a commit, even when there was no animation to
		// write.
		setModified(false);
		return dataObj;
	}

	@Override
	public guiPanel getEditorPanel() {
		return this;
	}

	/**
	 * The clips of the animation being edited, one row each: the file, the start frame, and for
	 * idle clips the playback, for move and pivot clips the natural and top speeds (move speeds in
	 * the unit system's speed unit, turning speeds in degrees per second).
	 */
	private static class ClipTableModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;

		private AnimType d_type = AnimType.IDLE;
		private List<AAnimationClip> d_clips = new ArrayList<>();

		void load(AnimType type, List<AAnimationClip> clips) {
			d_type = type;
			d_clips = clips;
			// A structure change is needed because the number of columns depends on the type.
			fireTableStructureChanged();
		}

		void add(AAnimationClip clip) {
			d_clips.add(clip);
			fireTableRowsInserted(d_clips.size() - 1, d_clips.size() - 1);
		}

		void remove(int row) {
			d_clips.remove(row);
			fireTableRowsDeleted(row, row);
		}

		void setPath(int row, String path) {
			d_clips.get(row).setPath(path);
			fireTableRowsUpdated(row, row);
		}

		private Unit speedUnit() {
			return d_type == AnimType.PIVOT ? TURN_SPEED_UNIT : UnitSystem.getDisplaySystem().getUnit(SPEED_UNIT_TYPE);
		}

		@Override
		public int getRowCount() {
			return d_clips.size();
		}

		@Override
		public int getColumnCount() {
			// Idle clips show file, start frame and playback. Move and pivot clips show file,
			// start frame, natural speed and top speed.
			return d_type == AnimType.IDLE ? 3 : 4;
		}

		@Override
		public String getColumnName(int col) {
			switch (col) {
			case 0:
				return AAnimationClip.FILE.getDisplayName();
			case 1:
				return AAnimationClip.FRAME_OFFSET.getDisplayName();
			case 2:
				if (d_type == AnimType.IDLE)
					return IdleAnimationClip.IDLE_PLAYBACK.getDisplayName();
				return String.format("%s (%s)", MoveAnimationClip.NATURAL_SPEED.getDisplayName(), speedUnit());
			default:
				return String.format("%s (%s)", MoveAnimationClip.TOP_SPEED.getDisplayName(), speedUnit());
			}
		}

		@Override
		public Class<?> getColumnClass(int col) {
			if (col == 0)
				return String.class;
			if (col == 2 && d_type == AnimType.IDLE)
				return IdlePlayback.class;
			return Double.class;
		}

		@Override
		public boolean isCellEditable(int row, int col) {
			// The file column is read-only here. It is changed with the Change File button.
			return col > 0;
		}

		@Override
		public Object getValueAt(int row, int col) {
			AAnimationClip clip = d_clips.get(row);
			switch (col) {
			case 0:
				String path = clip.getPath();
				// Only the file name is shown, not its folder.
				return path == null || path.isEmpty() ? "" : new File(path).getName();
			case 1:
				// The start frame is a plain number, with no unit.
				return clip.getFrameOffset().getValue(Unit.ONE);
			case 2:
				if (clip instanceof IdleAnimationClip)
					return ((IdleAnimationClip) clip).getIdlePlayback();
				return getSpeed(clip, true).getValue(speedUnit());
			default:
				return getSpeed(clip, false).getValue(speedUnit());
			}
		}

		private static UnitDouble getSpeed(AAnimationClip clip, boolean natural) {
			if (clip instanceof MoveAnimationClip)
				return natural ? ((MoveAnimationClip) clip).getNaturalSpeed() : ((MoveAnimationClip) clip).getTopSpeed();
			PivotAnimationClip pivot = (PivotAnimationClip) clip;
			return natural ? pivot.getNaturalSpeed() : pivot.getTopSpeed();
		}

		@Override
		public void setValueAt(Object value, int row, int col) {
			// A null from the editor leaves the clip unchanged.
			if (value == null)
				return;
			AAnimationClip clip = d_clips.get(row);
			if (col == 1) {
				clip.setFrameOffset(new UnitDouble(((Number) value).doubleValue(), Unit.ONE));
			} else if (col == 2 && clip instanceof IdleAnimationClip) {
				((IdleAnimationClip) clip).setIdlePlayback((IdlePlayback) value);
			} else if (col >= 2) {
				// Speeds are stored in SI units: m/s for move clips, rad/s for pivot clips. An
				// entry of 90 in degrees per second is stored as about 1.571 rad/s.
				Unit unit = d_type == AnimType.PIVOT ? SI.RADIAN.divide(SI.SECOND) : SI.METER.divide(SI.SECOND);
				UnitDouble speed = new UnitDouble(UnitDouble.convert(((Number) value).doubleValue(), speedUnit(), unit), unit);
				if (clip instanceof MoveAnimationClip) {
					if (col == 2)
						((MoveAnimationClip) clip).setNaturalSpeed(speed);
					else
						((MoveAnimationClip) clip).setTopSpeed(speed);
				} else if (clip instanceof PivotAnimationClip) {
					if (col == 2)
						((PivotAnimationClip) clip).setNaturalSpeed(speed);
					else
						((PivotAnimationClip) clip).setTopSpeed(speed);
				}
			} else {
				// Other columns change nothing and send no update.
				return;
			}
			fireTableRowsUpdated(row, row);
		}
	}
}
