package merlin.gui;

import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.animation.AnimType;
import merlin.data.animation.Animation;
import merlin.data.animation.IdleAnimationClip;
import merlin.data.animation.MoveAnimationClip;
import merlin.data.animation.PivotAnimationClip;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;

/**
 * Asks for the name and type of a new animation, optionally based on an animation of the model;
 * when importing, the new animation plays the given file.
 */
public class AnimationNewDlg extends guiDialog implements INewDlg<Animation>
{
    private static final long serialVersionUID = 1L;

    private final File d_file;
    private final JTextField d_nameFld;
    private final guiComboBox<AnimType> d_typeCB;
    private final guiCheckBox d_baseObjCheckBox;
    private final MerlinComboBox<Animation> d_baseCB;

    /** A new animation, offered to be based on the given one (may be null). */
    public AnimationNewDlg(Window owner, MerlinData md, String title, String suggestedName, Animation base)
    {
        this(owner, md, title, suggestedName, null, base);
    }

    /**
     * An animation playing the file (may be null), offered to be based on the given animation (may
     * be null).
     */
    public AnimationNewDlg(Window owner, MerlinData md, String title, String suggestedName, File file, Animation base)
    {
        super(owner, title, OK | CANCEL);
        d_file = file;

        d_nameFld = new JTextField(suggestedName, 20);
        d_typeCB = guiUtil.newEnumCombo(AnimType.class);
        // The list shows each type's display name rather than its toString text.
        d_typeCB.setRenderer(new javax.swing.DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            public java.awt.Component getListCellRendererComponent(javax.swing.JList<?> list, Object value, int index,
                boolean isSelected, boolean cellHasFocus)
            {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value instanceof AnimType)
                    setText(((AnimType) value).displayName);
                return this;
            }
        });
        d_baseObjCheckBox = new guiCheckBox(Intl.intl("Based On:"));
        d_baseCB = new MerlinComboBox<>(md, Animation.class);
        LinkStatus.link(d_baseObjCheckBox, d_baseCB);
        // the type of a copy is the type of the animation copied
        d_baseObjCheckBox.addItemListener(e -> updateType());
        d_baseCB.addItemListener(e -> updateType());

        GridBagHelper gb = new GridBagHelper(getDialogPane());
        gb.addRow(Intl.intl("Name:"), d_nameFld, 1.0);
        if (file != null)
            gb.addRow(Intl.intl("File:"), new guiLabel(file.getName()), 1.0);
        gb.addRow(Intl.intl("Type:"), d_typeCB, 1.0);
        gb.addRow(d_baseObjCheckBox, d_baseCB, 1.0);
        gb.finalizeRows();

        d_typeCB.setSelectedItem(AnimType.IDLE);
        // With no animation in the model, there is nothing to base the new one on.
        d_baseObjCheckBox.setEnabled(d_baseCB.getItemCount() > 0);
        if (base != null) {
            // The base is chosen before the box is ticked, so the box's listener already sees it.
            d_baseCB.setSelectedItem(base);
            d_baseObjCheckBox.setSelected(true);
        } else {
            d_baseObjCheckBox.setSelected(false);
        }
        // setSelected sends no item event when the state does not change, so the type is set
        // explicitly here.
        updateType();
        d_nameFld.selectAll();
    }

    private void updateType()
    {
        Animation base = d_baseObjCheckBox.isSelected() ? (Animation) d_baseCB.getSelectedItem() : null;
        // With no base, the type the user picked is kept.
        if (base != null)
            d_typeCB.setSelectedItem(base.getType());
    }

    @Override
    public String getName()
    {
        return d_nameFld.getText().trim();
    }

    /**
     * The animation the new one is made from: the chosen one (or a blank one), of the chosen type
     * and playing the file when one was given; null for a blank idle animation.
     */
    @Override
    public Animation getBaseObject()
    {
        Animation base = d_baseObjCheckBox.isSelected() ? (Animation) d_baseCB.getSelectedItem() : null;
        AnimType type = d_typeCB.getSelectedItem();
        if (type == null)
            type = AnimType.IDLE;
        // Null here means there is nothing to copy: no base, no file, and the idle type.
        if (base == null && d_file == null && type == AnimType.IDLE)
            return null;

        // The base is cloned so it stays unchanged. The chosen type replaces the base's type if
        // the user changed it after choosing the base.
        Animation result = base != null ? base.clone() : new Animation();
        result.setType(type);
        if (d_file != null) {
            String path = d_file.getAbsolutePath();
            switch (type) {
                case IDLE:
                {
                    // The clip is cloned before its path is set, so the base animation's clip
                    // keeps its own file.
                    IdleAnimationClip clip = result.getIdleClip().clone();
                    clip.setPath(path);
                    result.setIdleClip(clip);
                    break;
                }
                case MOVE: {
                    List<MoveAnimationClip> clips = new ArrayList<>();
                    // With a file, a move animation ends up with exactly one clip: a copy of the
                    // base's first clip, or a new one, playing the file. The base's other clips
                    // are dropped.
                    MoveAnimationClip clip = result.getMoveClips().isEmpty() ? new MoveAnimationClip()
                                                                              : result.getMoveClips().get(0).clone();
                    clip.setPath(path);
                    clips.add(clip);
                    result.setMoveClips(clips);
                    break;
                }
                case PIVOT: {
                    // Pivot animations follow the same rule as move: a single clip, copied from
                    // the base's first clip or new, plays the file.
                    List<PivotAnimationClip> clips = new ArrayList<>();
                    PivotAnimationClip clip = result.getPivotClips().isEmpty() ? new PivotAnimationClip()
                                                                                : result.getPivotClips().get(0).clone();
                    clip.setPath(path);
                    clips.add(clip);
                    result.setPivotClips(clips);
                    break;
                }
            }
        }
        return result;
    }
}
