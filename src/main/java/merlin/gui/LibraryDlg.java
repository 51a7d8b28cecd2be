package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import merlin.Intl;
import merlin.MerlinPrefs;
import merlin.actions.AddObject;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;

/**
 * Exchanges occupant profiles between the model and a profile library. A library is a model file
 * (.pth) kept for its profiles: profiles chosen in the library are copied into the model, and
 * profiles chosen in the model are copied into the library, which is then saved. Copies whose name
 * is taken get a new one. The library last used is opened again next time.
 */
public class LibraryDlg extends guiDialog
{
    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = Logger.getLogger(LibraryDlg.class.getName());

    private final MerlinData d_md;
    private final Runnable d_onModelChanged;
    private final guiLabel d_libLbl = new guiLabel("");
    private final DefaultListModel<OccProfile> d_libModel = new DefaultListModel<>();
    private final DefaultListModel<OccProfile> d_mdModel = new DefaultListModel<>();
    private final JList<OccProfile> d_libList = new JList<>(d_libModel);
    private final JList<OccProfile> d_mdList = new JList<>(d_mdModel);
    private final JButton d_toModelBtn;
    private final JButton d_toLibBtn;
    private File d_libFile;
    private MerlinData d_lib;

    public LibraryDlg(Window owner, MerlinData md)
    {
        this(owner, md, () -> {});
    }

    /** @param onModelChanged run each time profiles were added to the model */
    public LibraryDlg(Window owner, MerlinData md, Runnable onModelChanged)
    {
        super(owner, Intl.intl("Profile Libraries"), CLOSE);
        d_md = md;
        // A null callback becomes a no-op, so run() needs no null check.
        d_onModelChanged = onModelChanged != null ? onModelChanged : () -> {};

        // One renderer is shared by both lists. It shows MerlinUtil.getName instead of toString.
        DefaultListCellRenderer ren = new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                                                          boolean cellHasFocus)
            {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                setText(MerlinUtil.getName(value));
                return this;
            }
        };
        d_libList.setCellRenderer(ren);
        d_mdList.setCellRenderer(ren);

        JButton openBtn = new JButton(Intl.intl("Open Library..."));
        openBtn.addActionListener(e -> chooseLibrary(false));
        JButton newBtn = new JButton(Intl.intl("New Library..."));
        newBtn.addActionListener(e -> chooseLibrary(true));
        d_toModelBtn = new JButton(Intl.intl("Add to Model >>"));
        d_toModelBtn.addActionListener(e -> addToModel(d_libList.getSelectedValuesList()));
        d_toLibBtn = new JButton(Intl.intl("<< Add to Library"));
        d_toLibBtn.addActionListener(e -> addToLibrary(d_mdList.getSelectedValuesList()));
        d_libList.addListSelectionListener(e -> updateButtons());
        d_mdList.addListSelectionListener(e -> updateButtons());

        guiPanel btns = new guiPanel();
        GridBagHelper bgb = new GridBagHelper(btns);
        bgb.addRow(d_toModelBtn, GridBagHelper.Fill.HORIZONTAL);
        bgb.addRow(d_toLibBtn, GridBagHelper.Fill.HORIZONTAL);

        JScrollPane libScroll = new JScrollPane(d_libList);
        JScrollPane mdScroll = new JScrollPane(d_mdList);
        libScroll.setPreferredSize(new Dimension(220, 300));
        mdScroll.setPreferredSize(new Dimension(220, 300));

        guiPanel pnl = new guiPanel();
        GridBagHelper gb = new GridBagHelper(pnl);
        gb.addRow(Intl.intl("Library:"), d_libLbl, 1.0, openBtn, newBtn);
        gb.addRow(Intl.intl("Library Profiles"), 2, Intl.intl("Model Profiles"), GridBagHelper.REMAINING);
        gb.addRow(libScroll, new double[] { 1.0, 1.0 }, 2, btns, mdScroll, new double[] { 1.0, 1.0 }, GridBagHelper.REMAINING);
        getDialogPane().add(pnl, BorderLayout.CENTER);
        setResizable(true);

        updateModelList();
        // The last library is reopened only while its file still exists. Otherwise the label shows
        // none.
        String last = MerlinPrefs.get(MerlinPrefs.LIB_DLG_LAST_LIB);
        if (last != null && !last.isEmpty() && new File(last).isFile())
            openLibrary(new File(last));
        else
            showLibrary();
    }

    private void chooseLibrary(boolean create)
    {
        String dir = MerlinPrefs.get(MerlinPrefs.LIB_DLG_OPEN_DIR_PREF);
        JFileChooser chooser = new JFileChooser(dir);
        chooser.setFileFilter(new FileNameExtensionFilter(Intl.intl("Model Files (*.pth)"), "pth"));
        // A new library uses the save dialog, so a file that does not exist yet can be named.
        int res = create ? chooser.showSaveDialog(this) : chooser.showOpenDialog(this);
        if (res != JFileChooser.APPROVE_OPTION)
            return;
        File f = chooser.getSelectedFile();
        // The check ignores case, so "lib.PTH" keeps its extension. Any other name gets ".pth"
        // added.
        if (create && !f.getName().toLowerCase().endsWith(".pth"))
            f = new File(f.getPath() + ".pth");
        // An existing file is replaced only after Yes. Any other answer leaves everything as it
        // was.
        if (create && f.exists()
            && JOptionPane.showConfirmDialog(this, String.format(Intl.intl("%s already exists. Replace it?"), f.getName()),
                                             Intl.intl("New Library"), JOptionPane.YES_NO_OPTION,
                                             JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION)
            return;
        MerlinPrefs.set(MerlinPrefs.LIB_DLG_OPEN_DIR_PREF, f.getParent());
        if (create) {
            // A new library is an empty model written first and then read back through
            // openLibrary, so new and opened libraries load the same way. If writing fails, the
            // library already open stays open.
            MerlinData lib = new MerlinData(false);
            if (!saveLibrary(lib, f))
                return;
        }
        openLibrary(f);
    }

    /** Reads the library of the file; one that cannot be read is reported and none is open. */
    private void openLibrary(File f)
    {
        try (InputStream in = new BufferedInputStream(new FileInputStream(f))) {
            // Tasks handed to the callback run at once on this thread.
            MerlinOIS ois = new MerlinOIS(in, false, f.getPath(), (progress, task) -> task.run());
            d_lib = ois.readModel(MerlinOIS.DM_DEFAULT);
            d_libFile = f;
            MerlinPrefs.set(MerlinPrefs.LIB_DLG_LAST_LIB, f.getPath());
        } catch (IOException | ClassNotFoundException | RuntimeException e) {
            LOGGER.log(Level.WARNING, "Could not read the library " + f, e);
            d_lib = null;
            d_libFile = null;
            guiUtil.showError(this, Intl.intl("Library Error"), String.format(Intl.intl("Could not read the library %s"), f.getPath()), e);
        }
        showLibrary();
    }

    private boolean saveLibrary(MerlinData lib, File f)
    {
        try {
            MerlinIO.writeModel(f, lib);
            return true;
        } catch (IOException | RuntimeException e) {
            LOGGER.log(Level.WARNING, "Could not write the library " + f, e);
            guiUtil.showError(this, Intl.intl("Library Error"), String.format(Intl.intl("Could not write the library %s"), f.getPath()), e);
            return false;
        }
    }

    private void showLibrary()
    {
        d_libModel.clear();
        if (d_lib != null) {
            // d_libFile is set together with d_lib, so it is never null here.
            d_libLbl.setText(d_libFile.getName());
            d_libLbl.setToolTipText(d_libFile.getPath());
            for (OccProfile p : sorted(d_lib, d_lib.profiles.getDeepMembers(OccProfile.class)))
                d_libModel.addElement(p);
        } else {
            d_libLbl.setText(Intl.intl("[none]"));
            d_libLbl.setToolTipText(null);
        }
        updateButtons();
    }

    private void updateModelList()
    {
        d_mdModel.clear();
        for (OccProfile p : sorted(d_md, d_md.profiles.getDeepMembers(OccProfile.class)))
            d_mdModel.addElement(p);
        updateButtons();
    }

    private static List<OccProfile> sorted(MerlinData md, Collection<OccProfile> profs)
    {
        List<OccProfile> list = new ArrayList<>(profs);
        list.sort(MerlinUtil.getSorter(md, list));
        return list;
    }

    private void updateButtons()
    {
        // Both directions need an open library as well as a selection.
        d_toModelBtn.setEnabled(d_lib != null && !d_libList.isSelectionEmpty());
        d_toLibBtn.setEnabled(d_lib != null && !d_mdList.isSelectionEmpty());
    }

    /** Copies the library profiles into the model, in one undoable step. */
    private void addToModel(List<OccProfile> profs)
    {
        if (profs.isEmpty())
            return;
        // Names are gathered and copies added under one write lock, so the taken names cannot
        // change in between.
        try (MerlinData.WriteLock lock = d_md.lockWrite()) {
            Set<String> names = names(d_md);
            List<OccProfile> copies = new ArrayList<>();
            for (OccProfile p : profs) {
                // Clones, so no profile object is shared between the library and the model.
                OccProfile copy = p.clone();
                copy.setName(uniqueName(MerlinUtil.getName(p), names));
                copies.add(copy);
            }
            Undo.begin(Intl.intl("Add Profiles from Library"));
            // Undo.end runs even if adding fails, so the undo step is always closed.
            try {
                AddObject.add(d_md, d_md.profiles, copies);
            } finally {
                Undo.end(d_md);
            }
        }
        // The list is refreshed after the write lock is released.
        updateModelList();
        d_onModelChanged.run();
    }

    /** Copies the model profiles into the library and saves it. */
    private void addToLibrary(List<OccProfile> profs)
    {
        if (profs.isEmpty() || d_lib == null)
            return;
        // The library is not the edited model, so there is no lock or undo here. Changes go
        // straight to its file.
        Set<String> names = names(d_lib);
        for (OccProfile p : profs) {
            OccProfile copy = p.clone();
            copy.setName(uniqueName(MerlinUtil.getName(p), names));
            d_lib.profiles.add(copy);
        }
        saveLibrary(d_lib, d_libFile);
        showLibrary();
    }

    private static Set<String> names(MerlinData md)
    {
        Set<String> names = new HashSet<>();
        for (OccProfile p : md.profiles.getDeepMembers(OccProfile.class))
            names.add(MerlinUtil.getName(p));
        return names;
    }

    /** The name, or the name with a number added when it is taken; the name returned is then taken. */
    private static String uniqueName(String name, Set<String> taken)
    {
        String result = name;
        // Numbering starts at 2: with "Walk" and "Walk (2)" taken, the result is "Walk (3)".
        // Adding the result to taken gives two copies of one name in the same batch different
        // names.
        for (int n = 2; taken.contains(result); n++)
            result = name + " (" + n + ")";
        taken.add(result);
        return result;
    }
}
