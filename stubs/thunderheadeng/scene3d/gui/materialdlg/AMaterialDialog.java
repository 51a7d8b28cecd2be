// Stand-in for the maker's 3D renderer class thunderheadeng.scene3d.gui.materialdlg.AMaterialDialog
// (not served by any registry; the renderer and its material preview are not rebuilt), written
// from its callers.
package thunderheadeng.scene3d.gui.materialdlg;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jscience.physics.units.Unit;

import thunderheadeng.image.IImage;
import thunderheadeng.image.ImageManager;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.MatAttrs;
import thunderheadeng.scene3d.geom.Texture;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * The material editing dialog. The maker's dialog previews materials in 3D, which is not available
 * in this build; this plain dialog shows the chosen material, lets its diffuse colour, texture
 * image and texture size be edited, and applies the edits through
 * {@link #commitMaterial}. The materials to choose from are listed (those of the database, when
 * it can be iterated, that are of the material type; with a "(none)" entry when no material may
 * be chosen); the list follows the model's events. Adding, importing and removing materials are left to the subclass.
 *
 * @param <M> the material type
 * @param <DB> the material database type
 */
public abstract class AMaterialDialog<M extends IMaterial, DB> extends JDialog {
    private static final long serialVersionUID = 1L;

    /** Chooses texture image files; remembers the last file as the place to start from. */
    public static class ImageBtnListener implements ActionListener {
        public static final ImageBtnListener INSTANCE = new ImageBtnListener();

        private File d_default;
        private File d_chosen;

        /** Sets the file (or folder) the next choice starts at. */
        public void setDefaultFile(File f) {
            d_default = f;
        }

        /** @return the file chosen by the last action, or null */
        public File getChosenFile() {
            return d_chosen;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            JFileChooser fc = new JFileChooser(d_default);
            if (d_default != null && d_default.isFile())
                fc.setSelectedFile(d_default);
            Component c = e != null && e.getSource() instanceof Component comp ? comp : null;
            d_chosen = fc.showOpenDialog(c) == JFileChooser.APPROVE_OPTION ? fc.getSelectedFile() : null;
            if (d_chosen != null)
                d_default = d_chosen;
        }
    }

    protected final Events d_events;
    protected final Class<M> d_type;
    protected final DB d_texDB;
    protected final boolean d_includeNull;
    protected M d_choice;

    private final JLabel d_choiceLbl = new JLabel();
    /** the materials to choose from; null stands for "no material" */
    private final DefaultListModel<M> d_listModel = new DefaultListModel<>();
    private final JList<M> d_list = new JList<>(d_listModel);
    private boolean d_listUpdating;
    private final IEventObserver d_listObserver = ev -> SwingUtilities.invokeLater(this::refreshList);
    private final JButton d_colorBtn = new JButton("Diffuse Colour...");
    private final JButton d_imageBtn = new JButton("Texture Image...");
    private final JLabel d_texLbl = new JLabel();
    private final JTextField d_width = new JTextField(8), d_height = new JTextField(8);
    private Color d_editColor;
    private Texture d_editTexture;
    private boolean d_textureEdited;

    /**
     * @param parent the parent frame
     * @param title the dialog title
     * @param events the model's events
     * @param type the material type
     * @param texDB the material database
     * @param init the material chosen at first (may be null)
     * @param includeNull true if no material may be chosen
     */
    protected AMaterialDialog(JFrame parent, String title, Events events, Class<M> type, DB texDB, M init,
            boolean includeNull) {
        super(parent, title, false);
        d_events = events;
        d_type = type;
        d_texDB = texDB;
        d_includeNull = includeNull;

        d_colorBtn.addActionListener(e -> {
            Color c = JColorChooser.showDialog(this, "Diffuse Colour", currentAttrs() != null
                    ? currentAttrs().getDiffuse() : Color.WHITE);
            if (c != null)
                d_editColor = c;
            refresh();
        });
        d_imageBtn.addActionListener(e -> {
            ImageBtnListener l = getImageBtnListener();
            l.actionPerformed(e);
            File f = l.getChosenFile();
            if (f == null)
                return;
            IImage img = ImageManager.getImage(f.getAbsolutePath(), 3, 0);
            if (img == null) {
                JOptionPane.showMessageDialog(this, "Could not load image " + f.getName(), "Material",
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
            d_editTexture = Texture.repeated(img, "uvset");
            d_textureEdited = true;
            refresh();
        });

        JPanel edit = new JPanel(new GridLayout(0, 2, 6, 4));
        edit.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        edit.add(new JLabel("Material:"));
        edit.add(d_choiceLbl);
        edit.add(d_colorBtn);
        edit.add(new JLabel());
        edit.add(d_imageBtn);
        edit.add(d_texLbl);
        edit.add(new JLabel("Texture width:"));
        edit.add(d_width);
        edit.add(new JLabel("Texture height:"));
        edit.add(d_height);

        JPanel btns = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        addButton(btns, "New...", this::actionNew);
        addButton(btns, "Import...", this::actionImport);
        addButton(btns, "Remove", this::actionRemove);
        addButton(btns, "Remove Unused", this::actionRemoveUnused);
        addButton(btns, "Apply", e -> apply(this));
        addButton(btns, "Close", e -> {
            if (preSave())
                dispose();
        });

        d_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        d_list.setVisibleRowCount(10);
        d_list.setCellRenderer(new javax.swing.DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean sel,
                    boolean focus) {
                return super.getListCellRendererComponent(list, value != null ? value.toString() : "(none)", index,
                        sel, focus);
            }
        });
        d_list.addListSelectionListener(e -> {
            if (e.getValueIsAdjusting() || d_listUpdating)
                return;
            int ix = d_list.getSelectedIndex();
            if (ix < 0)
                return;
            M m = d_listModel.get(ix);
            if (m == d_choice)
                return;
            // unapplied edits of the material left are offered first
            if (preSave())
                setChoice(m);
            else
                selectInList(d_choice);
        });
        JScrollPane listSP = new JScrollPane(d_list);
        listSP.setPreferredSize(new java.awt.Dimension(180, 200));

        getContentPane().add(listSP, BorderLayout.WEST);
        getContentPane().add(edit, BorderLayout.CENTER);
        getContentPane().add(btns, BorderLayout.SOUTH);
        if (d_events != null)
            d_events.addObserver(d_listObserver);
        setChoice(init);
        pack();
        setLocationRelativeTo(parent);
    }

    private static void addButton(JPanel p, String text, ActionListener l) {
        JButton b = new JButton(text);
        b.addActionListener(l);
        p.add(b);
    }

    public abstract void actionNew(ActionEvent e);

    public abstract void actionImport(ActionEvent e);

    public abstract void actionRemove(ActionEvent e);

    public abstract void actionRemoveUnused(ActionEvent e);

    /** Applies the edited attributes and texture size to entry (as one undoable change). */
    protected abstract void commitMaterial(M entry, UnitDouble width, UnitDouble height, IMatAttrs previewAttrs,
            Component source);

    protected abstract ImageBtnListener getImageBtnListener();

    /** @return the unit texture sizes are entered in */
    protected abstract IUnitSrc getLengthUnit();

    protected abstract IUnitSrc getPercentageUnit();

    protected abstract IUnitSrc getUnitlessUnit();

    /** @return the material chosen, or null */
    public M getChoice() {
        return d_choice;
    }

    @Override
    public void dispose() {
        if (d_events != null)
            d_events.removeObserver(d_listObserver);
        super.dispose();
    }

    /** @return the materials to choose from: those of the database that are of the material type */
    protected java.util.List<M> getChoices() {
        java.util.List<M> out = new java.util.ArrayList<>();
        if (d_texDB instanceof Iterable<?> it) {
            for (Object o : it)
                if (d_type.isInstance(o))
                    out.add(d_type.cast(o));
        }
        return out;
    }

    /** Lists the materials again (after materials were added or removed), keeping the choice. */
    private void refreshList() {
        java.util.List<M> choices = getChoices();
        // a removed material is no longer chosen
        if (d_choice != null && !choices.contains(d_choice))
            d_choice = null;
        d_listUpdating = true;
        try {
            d_listModel.clear();
            if (d_includeNull)
                d_listModel.addElement(null);
            for (M m : choices)
                d_listModel.addElement(m);
        } finally {
            d_listUpdating = false;
        }
        selectInList(d_choice);
        refresh();
    }

    private void selectInList(M m) {
        d_listUpdating = true;
        try {
            int ix = d_listModel.indexOf(m);
            if (ix >= 0) {
                d_list.setSelectedIndex(ix);
                d_list.ensureIndexIsVisible(ix);
            } else {
                d_list.clearSelection();
            }
        } finally {
            d_listUpdating = false;
        }
    }

    /** Chooses m (null for none) and drops unapplied edits. */
    public void setChoice(M m) {
        d_choice = m;
        if (m != null && d_listModel.indexOf(m) < 0 || d_listModel.isEmpty())
            refreshList();
        selectInList(m);
        d_editColor = null;
        d_editTexture = null;
        d_textureEdited = false;
        d_width.setText("");
        d_height.setText("");
        refresh();
    }

    /**
     * @param texture the diffuse texture, or null
     * @return default material attributes (white) with the texture
     */
    protected MatAttrs newAttrs(Texture texture) {
        return new MatAttrs(texture);
    }

    private IMatAttrs currentAttrs() {
        return d_choice != null ? d_choice.getAttributes() : null;
    }

    private boolean hasEdits() {
        return d_editColor != null || d_textureEdited || !d_width.getText().isBlank() || !d_height.getText().isBlank();
    }

    private void refresh() {
        d_choiceLbl.setText(d_choice != null ? d_choice.toString() : "(none)");
        IMatAttrs a = currentAttrs();
        Texture t = d_textureEdited ? d_editTexture : a != null ? a.getTexture() : null;
        d_texLbl.setText(t != null && t.getImage() != null ? new File(t.getImage().getFilename()).getName() : "(none)");
        Color c = d_editColor != null ? d_editColor : a != null ? a.getDiffuse() : null;
        d_colorBtn.setBackground(c);
        boolean on = d_choice != null;
        d_colorBtn.setEnabled(on);
        d_imageBtn.setEnabled(on);
        d_width.setEnabled(on);
        d_height.setEnabled(on);
    }

    /**
     * Called before an action that changes the choice: offers to apply unapplied edits.
     *
     * @return false if the user cancelled
     */
    protected boolean preSave() {
        if (d_choice == null || !hasEdits())
            return true;
        int r = JOptionPane.showConfirmDialog(this, "Apply the changes to " + d_choice + "?", getTitle(),
                JOptionPane.YES_NO_CANCEL_OPTION);
        if (r == JOptionPane.CANCEL_OPTION || r == JOptionPane.CLOSED_OPTION)
            return false;
        if (r == JOptionPane.YES_OPTION)
            return apply(this);
        setChoice(d_choice);
        return true;
    }

    /** Applies the edits to the chosen material; false if the sizes are missing or invalid. */
    private boolean apply(Component source) {
        if (d_choice == null)
            return true;
        Unit<?> u = getLengthUnit().getUnit();
        UnitDouble<?> w, h;
        try {
            w = new UnitDouble<>(Double.parseDouble(d_width.getText().trim()), u);
            h = new UnitDouble<>(Double.parseDouble(d_height.getText().trim()), u);
        } catch (NumberFormatException e) {
            JOptionPane.showMessageDialog(this, "Please enter the texture width and height (" + u + ").",
                    getTitle(), JOptionPane.WARNING_MESSAGE);
            return false;
        }
        MatAttrs attrs = MatAttrs.copyOf(currentAttrs());
        int mask = 0;
        if (d_editColor != null)
            mask |= IMatAttrs.DIFFUSE;
        if (d_textureEdited)
            mask |= IMatAttrs.TEXTURE;
        IMatAttrs preview = attrs.mergeWith(new MatAttrs(attrs.getAmbient(),
                d_editColor != null ? d_editColor : attrs.getDiffuse(), attrs.getSpecular(), attrs.getShininess(),
                attrs.getOpacity(), d_textureEdited ? d_editTexture : attrs.getTexture()), mask);
        commitMaterial(d_choice, w, h, preview, source);
        setChoice(d_choice);
        return true;
    }

    /** Shows an error. */
    protected void showException(Exception e, String message) {
        JOptionPane.showMessageDialog(this, message + "\n" + e.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
    }
}
