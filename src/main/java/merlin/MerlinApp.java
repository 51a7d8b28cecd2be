/*
 * Builds and runs the main editor window. The constructor loads the theme, icons, colors, unit
 * system and data model, then puts the toolbar, a tree panel with scenario and floor selectors,
 * and the 3D view into a split frame with the full menu bar. Further startup work is queued on the
 * event thread: the license check, the update check, the material and animation database scans,
 * hotkey loading, context-hook registration and opening a file named on the command line. Static
 * helpers reach the single instance through the base class and change preferences while firing
 * events on the data model's event bus, so observers refresh. Quitting goes through an operation
 * that warns about running simulations, offers to save, stores recent files and releases the
 * license before the base class quits.
 */
package merlin;

import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.FlatLightLaf;

import common.PathfinderLM;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

import merlin.actions.AMerlinOp;
import merlin.actions.AboutAction;
import merlin.actions.AddBGImage;
import merlin.actions.AddBackgroundQuad;
import merlin.actions.AddDoorsForRoomEdges;
import merlin.actions.AddOccTargetsFromOccs;
import merlin.actions.AddOccsFromOccTargets;
import merlin.actions.AddOccupantSourceAction;
import merlin.actions.AddOccupants;
import merlin.actions.AlignBlockageNormalAction;
import merlin.actions.Behemoth;
import merlin.actions.CaptureCamera;
import merlin.actions.ChangeGroupAction;
import merlin.actions.CheckForUpdatesAction;
import merlin.actions.ClearSelection;
import merlin.actions.CloseGapsAction;
import merlin.actions.ConvertToAttractorTemplate;
import merlin.actions.ConvertToBlockage;
import merlin.actions.CreateElevator;
import merlin.actions.CreateGroupsAction;
import merlin.actions.CreateSingleGroupAction;
import merlin.actions.Delete;
import merlin.actions.EditCustomScripts;
import merlin.actions.EditJsonObjs;
import merlin.actions.EditMonteCarlo;
import merlin.actions.EditObjects;
import merlin.actions.EditPreferences;
import merlin.actions.EditProps;
import merlin.actions.EditSimParams;
import merlin.actions.EnableAction;
import merlin.actions.Exit;
import merlin.actions.ExportObj;
import merlin.actions.FilterVisible;
import merlin.actions.FindAction;
import merlin.actions.Hide;
import merlin.actions.IgnoreImportedGeom;
import merlin.actions.License;
import merlin.actions.MakeDoorsOneway;
import merlin.actions.ManageMaterials;
import merlin.actions.MergeImportedGeomAction;
import merlin.actions.MerlinActionMap;
import merlin.actions.MerlinOp;
import merlin.actions.MonteCarloResults;
import merlin.actions.New;
import merlin.actions.NewAttractorTemplateObject;
import merlin.actions.NewBehavior;
import merlin.actions.NewFloor;
import merlin.actions.NewGroup;
import merlin.actions.NewObject;
import merlin.actions.NewQueueObject;
import merlin.actions.NewSeeds;
import merlin.actions.NewViewFromCamera;
import merlin.actions.Open;
import merlin.actions.OpenExternalLinkAction;
import merlin.actions.OrientOnAction;
import merlin.actions.PrioritizeOccTargetOnDist;
import merlin.actions.RandomizeOccPositions;
import merlin.actions.RandomizeOrientAction;
import merlin.actions.RecentFilesAction;
import merlin.actions.ReducePopulation;
import merlin.actions.RemoveImportedUVAction;
import merlin.actions.RenameAction;
import merlin.actions.ResumeInferno;
import merlin.actions.ReversePathAction;
import merlin.actions.RunInferno;
import merlin.actions.Save;
import merlin.actions.SaveAs;
import merlin.actions.SaveOutputLogAction;
import merlin.actions.Screenshot;
import merlin.actions.SelectByColor;
import merlin.actions.SelectByMaterial;
import merlin.actions.SelectConflictingComps;
import merlin.actions.SelectConnectedComps;
import merlin.actions.SelectConnectedObjs;
import merlin.actions.SelectCustomOccs;
import merlin.actions.SelectInvalidObjs;
import merlin.actions.SelectNonGroupDescendants;
import merlin.actions.SelectReferencing;
import merlin.actions.SelectSubitems;
import merlin.actions.SetActiveFloor;
import merlin.actions.SetGroupLeaderAction;
import merlin.actions.SetZAction;
import merlin.actions.Show;
import merlin.actions.ShowAll;
import merlin.actions.ShowAllFloors;
import merlin.actions.ShowFile;
import merlin.actions.ShowOverridingScenarios;
import merlin.actions.ShowReferencingObjects;
import merlin.actions.ShowTaggedObjects;
import merlin.actions.ShowView;
import merlin.actions.SortAlphaAction;
import merlin.actions.SortByFloor;
import merlin.actions.TimeHistoryPlots;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.actions.UnitsAction;
import merlin.actions.WriteMesh;
import merlin.actions.WriteScenarios;
import merlin.actions.WriteViews;
import merlin.actions.WriteVis;
import merlin.actions.copypaste.Copy;
import merlin.actions.copypaste.Paste;
import merlin.actions.floorextract.GenerateModelFromBIM;
import merlin.actions.geomops.CleanupRooms;
import merlin.actions.geomops.MergeGeom;
import merlin.actions.geomops.SeparateGeom;
import merlin.actions.importgeom.Import;
import merlin.data.MerlinData;
import merlin.gui.ActivationDlg;
import merlin.gui.CheckForUpdatesDlg;
import merlin.gui.FloorComboBox;
import merlin.gui.ScenarioComboBox;
import merlin.gui.guiUtil;
import merlin.mv.MerlinColors;
import merlin.mv.ModelView;
import merlin.treeview.TreeView;
import merlin.unitsystem.EnglishUS;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.CrashCatcher;
import thunderheadeng.gui.DropDownButton;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.MRUMenu;
import thunderheadeng.gui.ResourcePaths;
import thunderheadeng.gui.ThemeChooserMenu;
import thunderheadeng.gui.Utils;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiMenu;
import thunderheadeng.gui.guiToolBar;
import thunderheadeng.io.KeyboardAcceleratorIO;
import thunderheadeng.license3.LicensePrompt;
import thunderheadeng.scene3d.gui.RenderPrefs;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.VersionUtil;
import thunderheadeng.util.theUtil;

public class MerlinApp extends Application {

   /**
    * Named by the simple class name, so log records show "MerlinApp" rather than the
    * package-qualified name.
    */
   private static final Logger LOGGER = Logger.getLogger(MerlinApp.class.getSimpleName());
   /** the data model */
   private final MerlinData d_data;
   /** colors used by MerlinApp */
   private final MerlinColors d_colorMgr;
   /** the treeview window */
   private final TreeView d_tv;
   /** the 3d modelview window */
   private final ModelView d_mv;
   /** recent files menu **/
   private final RecentFilesAction d_recentFilesAction;
   /** undo stack size preference observer */
   private final Undo.StackSizePrefObserver d_undoStackSize;
   /** recent undos menu */
   private final Undo.RecentUndosAction d_recentUndosAction;
   /** recent redos menu */
   private final Undo.RecentRedosAction d_recentRedosAction;
   /** scenario run observer */
   private final RunInferno.ScenarioRunObserver d_scenarioRunObserver;
   /** the error analysis model */
   private final ErrorAnalysis d_errorAnalysis;
   /** paths for finding external documents */
   private final ResourcePaths d_docPaths;
   /** the main toolbar */
   private final JToolBar d_toolbar;
   /** key object for Pathfinder native initialization */
   public static final Object PATHFINDER_INIT = "MerlinApp.PATHFINDER_INIT";
   /* update window title as model is modified */
   private final TitleUpdater d_titleUpdater = new TitleUpdater();
   /** awt crash accelerator */
   public static final KeyStroke AWT_CRASH_ACCEL = KeyStroke.getKeyStroke(KeyEvent.VK_F6, InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK);
   /** awt crash action */
   private static final MerlinApp.AWTCrashAction AWT_CRASH_PATHFINDER = new MerlinApp.AWTCrashAction();
   /** worker crash accelerator */
   public static final KeyStroke WORKER_CRASH_ACCEL = KeyStroke.getKeyStroke(KeyEvent.VK_F7, InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK);
   /** worker awt crash accelerator */
   public static final KeyStroke WORKER_AWT_CRASH_ACCEL = KeyStroke.getKeyStroke(KeyEvent.VK_F8, InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK);

   /**
    * Native method; the constructor calls it with the install directory plus a trailing backslash.
    */
   private static native void setNativeInstallDir(String erhNativeInstallDir);
   /**
    * Called once for each library directory in the constructor, so the native side searches the
    * same relative directories as the Java resource paths.
    */
   private static native void addNativeResourceDir(String erhResourceDir);

   /** Starts the editor: builds the application and shows its main frame. */
   public static void main(final String[] args) {
      // The constructor builds the whole window and queues its remaining startup steps with
      // invokeLater, so those steps run on the event thread rather than inside this call.
      new MerlinApp(args).getMainFrame().setVisible(true);
   }

   /**
    * constructor
    *
    * @param cmdLineArgs command line arguments
    */
   public MerlinApp(final String[] cmdLineArgs) {
      // The splash image is resolved relative to this class's package, and command-line arguments
      // are passed to the base class as well as to procArgs later.
      super("Pathfinder", cmdLineArgs, MerlinApp.class.getResource("pathfinder-splash.png"), 1);

      // Documents are searched relative to the application root, a "doc" folder and a relative
      // results folder, in the order given.
      d_docPaths = new ResourcePaths(this, "", "doc", "../Results/doc/Pathfinder");

      // Each directory is registered twice, with the Java resource paths and with the native
      // layer, so both sides resolve the same relative locations.
      Stream.of("../Results/lib", "../thunderheadeng/lib").forEach(d -> {
         getResourcePaths().addDir(d);
         addNativeResourceDir(d);
      });

      // Lightweight popups are drawn inside the frame's own layer and can be hidden by heavyweight
      // components, so menus and tooltips are forced to be heavyweight windows.
      JPopupMenu.setDefaultLightWeightPopupEnabled(false);
      ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false);

      // have tooltips last longer (default is 4s)
      ToolTipManager.sharedInstance().setDismissDelay(20 * 1000);

      // A backslash is appended so the native side gets a directory path that ends in a separator.
      setNativeInstallDir(getInstallDir() + "\\");

      // Initial title only; TitleUpdater replaces it with the same prefix plus " - " and the file
      // name on the first model event.
      getMainFrame().setTitle("Pathfinder 2025.1.0728");

      // Crash reporting is installed only outside development runs, so exceptions in a dev run
      // reach the normal handlers.
      if (!Application.isDev()) {
         CrashCatcher.install("Pathfinder", "2025.1.0728",
                              CrashHandler.INSTANCE, AdditionalLogParams.INSTANCE, 3);
      }

      // switch theme to default light theme if the user has preference values
      // from version 4 or older
      try {
         // Preference versions 4 and below trigger a switch to the FlatLaf light theme; any
         // failure in this block is logged and startup continues with the current look and feel.
         final int version = getPrefs().get(MerlinPrefs.VERSION);
         if (version <= 4) {
            LOGGER.log(Level.INFO, "Changing theme to default Light theme");
            // The order matters: set the look and feel, refresh theme-specific UI keys, update
            // every FlatLaf window, then restyle the main frame's component tree and save the
            // theme name so the next start uses it.
            UIManager.setLookAndFeel(FlatLightLaf.class.getName());
            ThemeChooserMenu.updateUIKeys(FlatLightLaf.class.getName());
            FlatLaf.updateUI();
            SwingUtilities.updateComponentTreeUI(getMainFrame());
            setPreference("Theme.LaFPackageName", FlatLightLaf.class.getName());
         }
      } catch (final Exception e) {
         LOGGER.log(Level.SEVERE, e.toString(), e);
      }

      try {
         // Two icon sizes, 16 and 40 pixels, let the platform pick the closest size. A missing
         // resource makes ImageIO.read fail, and catching Throwable lets startup go on without
         // icons.
         getMainFrame()
            .setIconImages(Arrays.asList(ImageIO.read(getClass().getResource("/merlin/icons/pathfinder_16x16.png")),
                                         ImageIO.read(getClass().getResource("/merlin/icons/pathfinder_40x40.png"))));
      } catch (final Throwable t) {
         t.printStackTrace();
      }
      // Colors are loaded from d_props before ModelView is built, because the view takes this
      // color manager.
      d_colorMgr = new MerlinColors();
      d_colorMgr.load(d_props);
      d_data = new MerlinData(true);
      // English units are chosen only when the stored name equals EnglishUS's system name exactly;
      // a missing, null or unknown value falls back to SI.
      final String unitSystemPref = getPrefs().getString(MerlinPrefs.KEY_UNITSYSTEM_PROP);
      if (unitSystemPref != null && unitSystemPref.equals(EnglishUS.getInstance().getSystemName())) {
         d_data.setInitialUnitSystem(EnglishUS.getInstance());
      } else {
         d_data.setInitialUnitSystem(SIUS.getInstance());
      }
      // Each of these actions and observers is bound to d_data, so they have to be created after
      // the model exists.
      d_recentFilesAction = new RecentFilesAction(d_data, d_props);
      d_undoStackSize = new Undo.StackSizePrefObserver(this);
      d_recentUndosAction = new Undo.RecentUndosAction(d_data);
      d_recentRedosAction = new Undo.RecentRedosAction(d_data);
      d_scenarioRunObserver = new RunInferno.ScenarioRunObserver(d_data);
      d_errorAnalysis = new ErrorAnalysis(d_data, true);
      // createMainToolbar builds undo and redo buttons from d_data, so it runs after d_data is
      // assigned.
      d_toolbar = createMainToolbar();
      d_mv = new ModelView(d_data, d_colorMgr);
      d_tv = new TreeView(d_data);

      final JScrollPane tvSP = new JScrollPane(d_tv);
      // The horizontal scrollbar is always shown, so long tree labels stay reachable in a narrow
      // panel.
      tvSP.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);

      final JPanel treePanel = new JPanel(new BorderLayout());
      treePanel.setName("MerlinApp.treePanel");
      final JPanel northPanel = new JPanel(new BorderLayout());

      final JPanel actives = new JPanel(new BorderLayout());

      final JPanel scenarioPanel = new JPanel(new GridBagLayout());
      final JToolBar scenarioTb = new JToolBar();
      scenarioTb.setFloatable(false);
      final ScenarioComboBox combo = new ScenarioComboBox(d_data, true);
      // A 35-pixel minimum width lets the combo shrink with the tree panel. Its height comes from
      // getHeight, which is 0 for a component that has not been laid out yet.
      combo.setMinimumSize(new Dimension(35, combo.getHeight()));
      scenarioTb.add(combo);
      scenarioTb.add(EditObjects.UI_HOOK_SCENARIOS);
      Utils.noToolBarFocus(scenarioTb);
      final GridBagHelper gb = new GridBagHelper(scenarioPanel);
      gb.addBorder(1, 6, 1, 0); // extra left inset for alignment
      // The label text and the HTML tooltip both go through Intl.intl, so translations apply to
      // each of them.
      gb.addRow(guiUtil.lbl(Intl.intl("Scenario:"), "<html>"
        + Intl.intl("Sets the active scenario. Properties that are customized in the active scenario<br>are marked with the active scenario's color in the Property Panel and in dialogs.")),
                scenarioTb, 1.0);
      registerHorizontalViewToolbar(scenarioPanel);

      final JPanel floorPanel = new JPanel(new GridBagLayout());
      final JToolBar floorTb = new JToolBar();
      floorTb.setFloatable(false);
      floorTb.add(new FloorComboBox(d_data));
      Utils.noToolBarFocus(floorTb);
      final GridBagHelper gb1 = new GridBagHelper(floorPanel);
      gb1.add(Intl.intl("Floor:"), floorTb, 1.0);
      // The floor row reuses the border that addBorder set on the scenario row, so the two labels
      // line up.
      floorPanel.setBorder(scenarioPanel.getBorder());
      registerHorizontalViewToolbar(floorPanel);

      actives.add(scenarioPanel, BorderLayout.NORTH);
      actives.add(new JSeparator(SwingConstants.HORIZONTAL), BorderLayout.CENTER);
      actives.add(floorPanel, BorderLayout.SOUTH);

      // Holds the tree's auto-expand, collapse-all and expand-all buttons, placed under the
      // scenario and floor selectors.
      final JToolBar tbTree = new JToolBar(SwingConstants.HORIZONTAL);
      tbTree.add(d_tv.getAutoExpandButton());
      tbTree.addSeparator();
      tbTree.add(d_tv.getCollapseAllButton());
      tbTree.add(d_tv.getExpandAllButton());
      tbTree.setFloatable(false);
      Utils.noToolBarFocus(tbTree);

      northPanel.add(actives, BorderLayout.NORTH);
      northPanel.add(tbTree, BorderLayout.SOUTH);

      treePanel.add(northPanel, BorderLayout.NORTH);
      treePanel.add(tvSP, BorderLayout.CENTER);

      // The menu bar is built here because the View menu comes from d_mv and the File and Edit
      // menus use the recent-file and undo actions, all created above.
      createMainMenuBar();
      final Component panel3d = d_mv.getMainPanel();
      final JFrame frm = getMainFrame();
      final Container pane = frm.getContentPane();
      final JPanel panel3dCont = new JPanel(new BorderLayout());
      panel3dCont.setName("MerlinApp.panel3dCont");
      panel3dCont.add(panel3d, BorderLayout.CENTER);

      // Continuous layout redraws both sides while the divider is dragged. The tree goes on the
      // left and the 3D view on the right, with the divider starting 200 pixels in.
      final JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, treePanel, panel3dCont);
      splitPane.setName("MerlinApp.splitPane");
      splitPane.setDividerLocation(200);
      splitPane.setDividerSize(9);

      pane.add(d_toolbar, BorderLayout.NORTH);
      pane.add(splitPane, BorderLayout.CENTER);
      // Added after every component exists, because each event it receives calls getMainFrame and
      // sets the title.
      d_data.getEvents().addObserver(d_titleUpdater);
      // Deferred startup runs in this order: license, update check, database scans, hotkeys,
      // context hooks, initial file, and finally the graphics warning.
      SwingUtilities.invokeLater(() -> {

         // check for license
         checkLicense();

         // check for app updates
         MerlinPrefs.instance();
         // The check receives the preference keys for startup checking and skipped updates, a
         // version supplier from the license manager, a factory that builds the update dialog from
         // an already completed future, and a callback that stores the user's startup-check
         // choice.
         VersionUtil.checkForUpdatesOnStartup("Pathfinder", getPrefs(), MerlinPrefs.CHECK_VERSION_STARTUP,
                                              MerlinPrefs.SKIP_UPDATE, MerlinPrefs.SKIP_UPDATE_VERSION,
                                              VersionUtil.getVersionSupplier(PathfinderLM.getInstance()),
                                              versionSource -> {
                                                 return new CheckForUpdatesDlg(this, true,
                                                                               CompletableFuture.completedFuture(versionSource));
                                              }, (checkOnStartup) -> getPrefs().set(MerlinPrefs.CHECK_VERSION_STARTUP, checkOnStartup));

         // The scan runs under the model's write lock. modified is then reset so a freshly started
         // editor does not ask to save, and MODIFIED_CHANGED and MODEL_RESET are fired so views
         // pick up newly found materials.
         final AMerlinOp matdbOp = new AMerlinOp() {
            @Override
            public void run(MerlinApp app, MerlinData md) {
               try (final MerlinData.WriteLock lock = md.lockWrite()) {
                  md.materials.scan();
                  md.modified = false; // ensure a scan does not mark the model as modified
                  md.getEvents().changed(md, MerlinData.MODIFIED_CHANGED);
                  md.getEvents().changed(md, MerlinData.MODEL_RESET); //ensure ui update when newly discovered materials merge
               }
            }
         };
         // String.format has no arguments here, so it just returns the description text.
         UIHook.run(null, String.format("Scanning material database"), matdbOp, 0);
         // Same pattern as the material scan: scan under the write lock, clear modified, then fire
         // both events.
         final AMerlinOp animdbOp = new AMerlinOp() {
            @Override
            public void run(MerlinApp app, MerlinData md) {
               try (final MerlinData.WriteLock lock = md.lockWrite()) {
                  md.animations.scan();
                  md.modified = false; // ensure a scan does not mark the model as modified
                  md.getEvents().changed(md, MerlinData.MODIFIED_CHANGED);
                  md.getEvents().changed(md, MerlinData.MODEL_RESET); //ensure ui update when newly discovered animations merge
               }
            }
         };
         UIHook.run(null, String.format("Scanning animation database"), animdbOp, 0);
         // Reads saved key bindings after every action hook has been created;
         // saveKeyboardAccelerators writes them back through the same helper type.
         KeyboardAcceleratorIO.loadHotKeys(new MerlinActionMap.MerlinKeyboardAcceleratorIOHelper(this));
         // Registers the context and edit hooks on the container around the 3D panel rather than
         // on the panel itself.
         registerContextHooksToModelView(panel3dCont);
         // procArgs can also resize and center the active frame when a size argument is present.
         final File initFile = procArgs(cmdLineArgs);
         if (initFile != null) {
            final AMerlinOp op = new AMerlinOp() {
               @Override
               public void run(MerlinApp app, MerlinData md) {
                  // Opens the file through the normal open path. The preference then stores the
                  // file's absolute path, not its parent directory.
                  merlin.actions.Open.open(MerlinApp.this, MerlinApp.this.getData(), initFile.getPath());
                  MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, initFile.getAbsolutePath());
               }
            };
            UIHook.run(null, String.format("Open initial file: %s", initFile.getAbsolutePath()), op, 0);
         }
         // Queued last in this block, after the optional file-open operation.
         final AMerlinOp showIntelWarning = new AMerlinOp() {
           @Override public void run(MerlinApp app, MerlinData md) { d_mv.showIntelWarning(); }
         };
         UIHook.run(null, "Showing Intel warning", showIntelWarning, 0);
      });
   }

   /**
    * Error analysis built over d_data with the flag true, created once in the constructor.
    */
   public ErrorAnalysis getErrors() {
      return d_errorAnalysis;
   }

   /**
    * The same recent-files menu that createMainMenuBar places in the File menu.
    */
   public MRUMenu getMruMenu() {
      return d_recentFilesAction.getMenu();
   }

   /**
    * load the application preferences and return as TeciProps
    *
    * @return the loaded TeciProps
    * @throws IOException
    */
   public static TeciProps loadAppPreferences() throws IOException {
      // Static, so preferences can be read before or without an application instance.
      return loadPreferences("Pathfinder");
   }

   /**
    * save the keyboard accelerators
    */
   public void saveKeyboardAccelerators() {
      // Writes the bindings that the constructor's deferred block loaded through loadHotKeys.
      KeyboardAcceleratorIO.exportHotKeys(new MerlinActionMap.MerlinKeyboardAcceleratorIOHelper(this));
   }

   /**
    * remove preference, or do nothing if not defined
    *
    * @param prop user pref to remove
    */
   public static <T> void removePref(final TypedProp<T> prop) {
      // Needs a running instance: getApp() supplies both the preference store and the model whose
      // events are fired.
      final TeciProps prefs = getApp().getPrefs();
      // Nothing is fired for an undefined key. Otherwise the key-specific event goes out first,
      // then the general PREFS_CHANGED.
      if (prefs.isDefined(prop)) {
         prefs.remove(prop);
         final MerlinData mod = getApp().getData();
         mod.getEvents().changed(mod, prop);
         mod.getEvents().changed(mod, MerlinData.PREFS_CHANGED);
      }
   }

   /**
    * set a preference
    *
    * @param prop preference key
    * @param val new preference value
    */
   public static <T> void setPref(final TypedProp<T> prop, final T val) {
      final TeciProps prefs = getApp().getPrefs();
      // Compares against the value currently read from prefs; if it equals the new value (both
      // null counts as equal), nothing is written and no event fires.
      final T existing = prefs.get(prop);
      if (Objects.equals(val, existing)) {
         return;
      }

      // Writes through MerlinPrefs.set, while the comparison above reads the instance's preference
      // store.
      MerlinPrefs.set(prop, val);

      final MerlinData mod = getApp().getData();
      mod.getEvents().changed(mod, prop);
      mod.getEvents().changed(mod, MerlinData.PREFS_CHANGED);
   }

   /**
    * set preferences
    *
    * @param srcPrefs preference to save to this app's prefs
    */
   public static void setPrefs(final TeciProps srcPrefs) {
      // Maps the key object of each public static prop declared in MerlinPrefs to that prop.
      // IdentityHashMap matches only the same key instance, not an equal one.
      final Map<Object, IPropertySet.Prop<?>> keyPropMap = new IdentityHashMap<>();
      for (final IPropertySet.Prop<?> prop : IPropertySet.getAllDeclaredPublicStaticProps(MerlinPrefs.class)) {
         keyPropMap.put(prop.key, prop);
      }

      final MerlinData mod = getApp().getData();
      final TeciProps prefs = getApp().getPrefs();
      boolean modified = false;
      // Each source entry overwrites the destination; destination keys missing from srcPrefs are
      // kept. For three entries where only one value differs, one prop event fires (if its key is
      // a declared prop), followed by a single PREFS_CHANGED.
      for (final Map.Entry<Object, Object> entry : srcPrefs.entrySet()) {
         final Object existing = prefs.put(entry.getKey(), entry.getValue());
         if (!Objects.equals(existing, entry.getValue())) {
            modified = true;
            final IPropertySet.Prop<?> prop = keyPropMap.get(entry.getKey());
            if (prop != null) {
               mod.getEvents().changed(mod, prop);
            }
         }
      }
      if (modified) {
         mod.getEvents().changed(mod, MerlinData.PREFS_CHANGED);
      }
   }

   public boolean isInstallFolder(File folder) {
      // Delegates to the base class's default install-folder test.
      return Application.isInstallFolderDefault(folder);
   }

   /**
    * callback to register target-specific safe mode preferences
    *
    * @param props properties to set with safe mode values
    */
   @Override
   protected void loadSafeModeProps(TeciProps props) {
      // Base safe-mode values are applied first, then the skinning and buffer-size limits, then
      // the render defaults.
      super.loadSafeModeProps(props);
      props.set(MerlinPrefs.KEY_HARDWARE_SKINNING_VP10, false);
      props.set(MerlinPrefs.KEY_HARDWARE_SKINNING_GLSL140, false);
      // Long literals keep the product 1024 × 1024 × 32 = 33,554,432 in long arithmetic.
      props.set(MerlinPrefs.KEY_RFIXED_MAX_VB_SIZE, 1024L * 1024L * 32);
      RenderPrefs.loadSafeModeProps(props);
   }

   /** load native libraries */
   protected void loadLibraries() {
      // When the dev_debug_build system property is set, the debug image library is loaded before
      // the two-name load and the JNI library.
      if (theUtil.testSystemProp("dev_debug_build")) {
         loadLib("FreeImaged");
      }
      loadLib("FreeImage", "FreeImaged");
      loadLib("Pathfinder_jni");
   }

   /**
    * check for application license, quitting if not authorized
    */
   @SuppressWarnings("unused")
   private void checkLicense() {
      // Stays null only if getInstance throws, which exits the process, or returns null with
      // assertions disabled, which falls through to quit(false).
      PathfinderLM licenseMgr = null;
      try {
         licenseMgr = PathfinderLM.getInstance();
         // Checked only when the JVM runs with assertions enabled.
         assert licenseMgr != null;
         final boolean status = licenseMgr.startFromPrefs(getPrefs(), MerlinPrefs.KEY_LICENSEDIR_PROP, MerlinPrefs.KEY_LICENSEDSERVER_PROP);
         System.out.println(licenseMgr.getDescription());
         // When startup from stored preferences fails, the modal activation dialog gives the user
         // a chance to authorize before the isAuthorized test below.
         if (!status) {
            final ActivationDlg rlmdlg = new ActivationDlg(getMainFrame(), licenseMgr);
            rlmdlg.doModal();
         }
      } catch (final Throwable everything) { // if goes wrong, always exit cleanly
         everything.printStackTrace();
         // Exits immediately with -1, skipping quit and its save prompt and license release.
         System.exit(-1);
      }
      if (licenseMgr != null && licenseMgr.isAuthorized()) {
         // Both preference layers are saved so settings changed in the activation dialog persist,
         // and only then is the renewal prompt shown.
         MerlinPrefs.save(); // ensure we don't lose prefs changed by license dialog
         super.savePreferences();
         LicensePrompt.checkRenewPrompt(getActiveFrame(), licenseMgr, "Pathfinder",
                                        "www.vendor.example/pathfinder", null, License.UI_HOOK, 30, null);
      }
      else {
         // Not cancellable, so the quit operation still warns about simulations and offers to
         // save, but the user cannot abort the exit.
         quit(false);
      }
   }

   public static boolean isFP() {
      // True when the "fp" system property is set to any value, including an empty one.
      return System.getProperty("fp") != null;
   }

   /**
    * process command line arguments
    *
    * @param args command line arguments array
    * @return optional command line filename
    */
   public File procArgs(final String[] args) {
      // Only the first existing, readable argument that does not start with "-" becomes the
      // initial file; later ones are printed as unused.
      File initFile = null;
      for (final String arg : args) {
         // Size argument, for example "-sz1280x720": the text after "-sz" splits on "x" into 1280
         // and 720, and the frame is resized and centered. Non-numeric parts are caught and
         // printed.
         if (arg.length() >= 3 && arg.substring(0, 3).equals("-sz")) {
            try {
               final String[] sz = arg.substring(3, arg.length()).split("x");
               getActiveFrame().setSize(Integer.parseInt(sz[0]), Integer.parseInt(sz[1]));
               getActiveFrame().setLocationRelativeTo(null); // center on screen
            } catch (final NumberFormatException t) {
               t.printStackTrace();
            }
         } else if (initFile == null && !arg.startsWith("-")) {
            final File f = new File(arg);
            if (f.exists() && f.canRead()) {
               initFile = f;
            }
         } else {
            // Other dash arguments, and any non-dash argument after the file is chosen, end up
            // here.
            System.out.println("Unused Parameter: " + arg);
         }
      }
      return initFile;
   }

   /**
    * @return the menu bar
    */
   @Override
   public JMenuBar createMenuBar() {
      // createMainMenuBar gets its starting bar from the base implementation through super, not
      // from this override.
      return new JMenuBar(); // don't call createMainMenuBar
   }

   /**
    * create main menu bar
    */
   private JMenuBar createMainMenuBar() {
      // Base-class bar; the application menus are appended to it in the order given at the end of
      // this method.
      final JMenuBar menuBar = super.createMenuBar();

      final JMenu fileMenu = new guiMenu(Intl.intl("&File"));
      fileMenu.add(New.UI_HOOK.getMenuItem());
      fileMenu.add(merlin.actions.Open.UI_HOOK.getMenuItem());
      fileMenu.addSeparator();
      fileMenu.add(Save.UI_HOOK.getMenuItem());
      fileMenu.add(SaveAs.UI_HOOK.getMenuItem());
      fileMenu.addSeparator();
      fileMenu.add(EditPreferences.UI_HOOK.getMenuItem());

      // Development builds only; the same test adds the JSON object editor and the performance
      // report entries below.
      if (isDev()) {
         fileMenu.add(ExportObj.UI_HOOK.getMenuItem());
      }
      fileMenu.addSeparator();
      fileMenu.add(Import.UI_HOOK.getMenuItem());

      final JMenu exportMenu = new guiMenu(Intl.intl("Export"));
      exportMenu.add(WriteScenarios.UI_HOOK.getMenuItem());
      exportMenu.addSeparator();
      exportMenu.add(WriteMesh.UI_HOOK.getMenuItem());
      exportMenu.add(WriteViews.UI_HOOK.getMenuItem());
      exportMenu.add(WriteVis.UI_HOOK.getMenuItem());
      fileMenu.add(exportMenu);

      fileMenu.add(Screenshot.UI_HOOK.getMenuItem());
      fileMenu.addSeparator();
      fileMenu.add(d_recentFilesAction.getMenu());
      fileMenu.addSeparator();
      fileMenu.add(Exit.UI_HOOK.getMenuItem());

      final JMenu editMenu = new guiMenu(Intl.intl("&Edit"));
      editMenu.add(d_recentUndosAction.getMenu());
      editMenu.add(Undo.UI_HOOK_UNDO_MAJOR.getMenuItem());
      editMenu.add(d_recentRedosAction.getMenu());
      editMenu.add(Undo.UI_HOOK_REDO_MAJOR.getMenuItem());
      editMenu.addSeparator();
      editMenu.add(Copy.UI_HOOK.getMenuItem());
      editMenu.add(Paste.UI_HOOK.getMenuItem());
      editMenu.addSeparator();
      editMenu.add(Delete.UI_HOOK.getMenuItem());
      editMenu.addSeparator();
      editMenu.add(FindAction.UI_HOOK.getMenuItem());
      editMenu.add(Hide.UI_HOOK.getMenuItem());
      editMenu.add(Show.UI_HOOK.getMenuItem());
      editMenu.add(FilterVisible.UI_HOOK.getMenuItem());
      editMenu.add(ShowAll.UI_HOOK.getMenuItem());

      final JMenu modelMenu = new guiMenu(Intl.intl("&Model"));
      modelMenu.add(EditObjects.UI_HOOK_LIBRARIES.getMenuItem());
      modelMenu.add(EditObjects.UI_HOOK_SCENARIOS.getMenuItem());
      modelMenu.add(ManageMaterials.UI_HOOK.getMenuItem());
      modelMenu.add(EditObjects.UI_HOOK_ANIMATIONS.getMenuItem());
      modelMenu.addSeparator();
      modelMenu.add(EditObjects.UI_HOOK_PROFILE.getMenuItem());
      modelMenu.add(EditObjects.UI_HOOK_VEHICLE_SHAPE.getMenuItem());
      modelMenu.add(EditObjects.UI_HOOK_ASSISTED_EVAC_TEAM.getMenuItem());
      modelMenu.add(EditObjects.UI_HOOK_OCC_GROUP_TYPES.getMenuItem());
      modelMenu.addSeparator();
      modelMenu.add(NewGroup.MENU_HOOK.getMenuItem());
      modelMenu.add(NewViewFromCamera.MENU_HOOK.getMenuItem());
      modelMenu.add(AddBGImage.UI_HOOK.getMenuItem());
      modelMenu.add(NewBehavior.MENU_HOOK.getMenuItem());
      modelMenu.add(NewQueueObject.MENU_HOOK.getMenuItem());
      modelMenu.add(NewAttractorTemplateObject.MENU_HOOK.getMenuItem());
      modelMenu.add(AddOccupants.UI_HOOK.getMenuItem());
      modelMenu.add(CreateElevator.UI_HOOK.getMenuItem());
      modelMenu.addSeparator();
      modelMenu.add(GenerateModelFromBIM.UI_HOOK_GLOBAL);

      if (isDev()) {
         modelMenu.add(EditJsonObjs.UI_HOOK.getMenuItem());
      }
      // The custom-script editor entry appears only when scripting is enabled at the time the menu
      // is built.
      if (EditCustomScripts.isCustomScriptingEnabled()) {
         modelMenu.add(EditCustomScripts.UI_HOOK.getMenuItem());
      }
      modelMenu.addSeparator();
      modelMenu.add(MergeGeom.UI_HOOK.getMenuItem());
      modelMenu.add(SeparateGeom.UI_HOOK.getMenuItem());

      final JMenu analysisMenu = new guiMenu(Intl.intl("&Simulation"));
      analysisMenu.add(EditSimParams.UI_HOOK.getMenuItem());
      analysisMenu.add(EditMonteCarlo.UI_HOOK.getMenuItem());
      analysisMenu.addSeparator();
      analysisMenu.add(RunInferno.UI_HOOK_RUN.getMenuItem());
      analysisMenu.add(RunInferno.UI_HOOK_DEBUG.getMenuItem());
      analysisMenu.add(ResumeInferno.UI_HOOK.getMenuItem());

      final JMenu resultsMenu = new guiMenu(Intl.intl("&Results"));
      resultsMenu.add(Behemoth.UI_HOOK.getMenuItem());
      resultsMenu.add(TimeHistoryPlots.UI_HOOK_ROOM_USAGE.getMenuItem());
      resultsMenu.add(TimeHistoryPlots.UI_HOOK_DOOR_FLOW.getMenuItem());
      resultsMenu.add(TimeHistoryPlots.UI_HOOK_MEASUREMENT_REGIONS_RATES.getMenuItem());
      resultsMenu.add(MonteCarloResults.UI_HOOK_COMPLETION_TIMES.getMenuItem());
      resultsMenu.add(MonteCarloResults.UI_HOOK_TRAVEL_DISTANCES.getMenuItem());
      resultsMenu.add(ShowFile.SHOW_SUMMARY_HOOK.getMenuItem());
      // only show for dev builds
      if (isDev()) {
         resultsMenu.add(ShowFile.SHOW_PERFORMANCE_HOOK.getMenuItem());
      }

      // The View menu is owned and filled by the model view.
      final JMenu viewMenu = d_mv.getMainMenu();
      final JMenu helpMenu = createHelpMenu();

      menuBar.add(fileMenu);
      menuBar.add(editMenu);
      menuBar.add(modelMenu);
      menuBar.add(analysisMenu);
      menuBar.add(resultsMenu);
      menuBar.add(viewMenu);
      menuBar.add(helpMenu);

      final JFrame frame = getMainFrame();

      // Bound WHEN_ANCESTOR_OF_FOCUSED_COMPONENT on the root pane, so the keys work wherever focus
      // sits in the frame. Each action object doubles as its own action-map key.
      frame.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(AWT_CRASH_ACCEL, AWT_CRASH_PATHFINDER);
      frame.getRootPane().getActionMap().put(AWT_CRASH_PATHFINDER, AWT_CRASH_PATHFINDER);
      frame.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(WORKER_CRASH_ACCEL, WorkerCrashAction.UI_HOOK);
      frame.getRootPane().getActionMap().put(WorkerCrashAction.UI_HOOK, WorkerCrashAction.UI_HOOK);
      frame.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
           .put(WORKER_AWT_CRASH_ACCEL, WorkerAWTCrashAction.UI_HOOK);
      frame.getRootPane().getActionMap().put(WorkerAWTCrashAction.UI_HOOK, WorkerAWTCrashAction.UI_HOOK);
      // Installed on the frame here rather than returned to the caller, which ignores the return
      // value.
      frame.setJMenuBar(menuBar);

      return menuBar;
   }

   /**
    * Throws on the event thread when triggered, to test crash handling of UI exceptions.
    */
   private static class AWTCrashAction extends guiAction {
      private static final long serialVersionUID = -2960229483197444995L;

      public AWTCrashAction() {
         super("x_x");
      }

      @Override public void actionPerformed(final ActionEvent e) {
         throw new RuntimeException();
      }
   }
   
   /**
    * Throws from run when its hook executes, to test crash handling of operation failures.
    */
   private static class WorkerCrashAction extends AMerlinOp {
      private static final UIHook UI_HOOK = new UIHook(new WorkerCrashAction(), "Worker Crash Test");
      @Override public void run(MerlinApp app, MerlinData md) {
         throw new RuntimeException();
      }
   }
   
   /**
    * Same failure as WorkerCrashAction; only the hook's construction argument differs.
    */
   private static class WorkerAWTCrashAction extends AMerlinOp {
      private static final UIHook UI_HOOK = new UIHook(new WorkerAWTCrashAction(), "Worker AWT Crash Test", 0);
      @Override public void run(MerlinApp app, MerlinData md) {
         throw new RuntimeException();
      }
   }

   public ResourcePaths getDocPaths() {
      return d_docPaths;
   }

   public JMenu createHelpMenu() {
      // Takes the first six characters of the version string and turns dots into dashes, for
      // example "1234.5.6789" → "1234.5" → "1234-5", which is inserted into each manual link.
      final String urlVerSlug = "2025.1.0728".substring(0, 6).replace('.', '-');
      final UIHook[] docLinks = new UIHook[] {
         new UIHook(new OpenExternalLinkAction(
            OpenExternalLinkAction.Type.URL,
            String.format("https://support.vendor.example/docs/pathfinder/%s/user-manual/", urlVerSlug)),
                    Intl.intl("Pathfinder User &Manual"),
                    null, KeyEvent.VK_T),
         new UIHook(new OpenExternalLinkAction(
            OpenExternalLinkAction.Type.URL,
            String.format("https://support.vendor.example/docs/pathfinder/%s/results-user-manual/", urlVerSlug)),
                    Intl.intl("&Results User Manual"),
                    null, KeyEvent.VK_T),
         new UIHook(new OpenExternalLinkAction(
            OpenExternalLinkAction.Type.URL,
            String.format("https://support.vendor.example/docs/pathfinder/%s/technical-reference-manual/", urlVerSlug)),
                    Intl.intl("&Technical Reference"),
                    null, KeyEvent.VK_T),
         new UIHook(new OpenExternalLinkAction(
            OpenExternalLinkAction.Type.URL,
            String.format("https://support.vendor.example/docs/pathfinder/%s/verification-validation/", urlVerSlug)),
                    Intl.intl("&Verification and Validation"),
                    null, KeyEvent.VK_T),
         new UIHook(new OpenExternalLinkAction(OpenExternalLinkAction.Type.URL, "https://support.vendor.example/pathfinder/"),
                    Intl.intl("More Help &Online"), null, KeyEvent.VK_T)
      };
      // Each link's tooltip is set to its first target, so hovering shows the address that will
      // open. Hooks with no targets keep their default description.
      for (final UIHook obj: docLinks) {
         final MerlinOp op = obj.getMerOp();
         if (op instanceof OpenExternalLinkAction) {
            final Collection<String> targets = ((OpenExternalLinkAction) op).getTargets();
            if (!targets.isEmpty()) {
               final String urlTarget = targets.iterator().next();
               obj.setShortDesc(urlTarget);
            }
         }
      }

      final guiMenu helpMenu = new guiMenu(Intl.intl("&Help"));
      for (final UIHook obj: docLinks) {
         helpMenu.add(obj.getMenuItem());
      }
      helpMenu.addSeparator();
      helpMenu.add(License.UI_HOOK.getMenuItem());
      helpMenu.add(CheckForUpdatesAction.UI_HOOK.getMenuItem());
      helpMenu.addSeparator();
      helpMenu.add(SaveOutputLogAction.UI_HOOK.getMenuItem());
      helpMenu.add(AboutAction.UI_HOOK.getMenuItem());
      return helpMenu;
   }

   /**
    * create and return the main toolbar
    *
    * @return the toolbar
    */
   private JToolBar createMainToolbar() {
      // Buttons come straight from the action hooks, so their enabled state follows the hooks.
      final JToolBar toolbar = new guiToolBar();
      toolbar.setFloatable(false);
      toolbar.add(New.UI_HOOK);
      toolbar.add(Open.UI_HOOK);
      toolbar.add(Save.UI_HOOK);
      toolbar.add(Import.UI_HOOK);
      toolbar.addSeparator();
      // Undo and redo dropdowns read their history from d_data, which must already be assigned.
      toolbar.add(new Undo.UndoDropdownButton(d_data));
      toolbar.add(new Undo.RedoDropdownButton(d_data));
      toolbar.addSeparator();
      guiUtil.addMEToolbarItems(toolbar, UnitsAction.SI_ACTION, UnitsAction.ENGLISH_ACTION);
      toolbar.addSeparator();
      toolbar.add(RunInferno.UI_HOOK_RUN);
      // One button groups the three time-history plots, and setHideActionText keeps it icon-only.
      final DropDownButton timeHistoryBtn = new DropDownButton(
         TimeHistoryPlots.UI_HOOK_ROOM_USAGE,
         TimeHistoryPlots.UI_HOOK_DOOR_FLOW,
         TimeHistoryPlots.UI_HOOK_MEASUREMENT_REGIONS_RATES
      );
      timeHistoryBtn.setHideActionText(true);
      toolbar.add(timeHistoryBtn);
      toolbar.add(Behemoth.UI_HOOK);
      Utils.noToolBarFocus(toolbar);
      toolbar.setMinimumSize(new Dimension(0, 0)); // allow the toolbar to shrink below its contents size
      return toolbar;
   }

   /**
    * Skips disabled hooks, so a context menu lists only the actions available when it is built.
    */
   private static void addHook(final List<UIHook> hooks, final UIHook hook) {
      if (hook.isEnabled()) {
         hooks.add(hook);
      }
   }

   /**
    * Adds a null separator marker only after a real hook. Repeated calls therefore never create a
    * leading or doubled marker; for example, [A] becomes [A, null], and a second call leaves it
    * unchanged.
    */
   private static void addSeparatorHook(final List<UIHook> hooks) {
      if (hooks.size() > 0 && hooks.get(hooks.size() - 1) != null) {
         hooks.add(null);
      }
   }

   /**
    * Null entries become separators except at the first or last position, so a list ending in a
    * marker, such as [A, B, null] when EditProps is disabled, yields A and B with no trailing
    * separator.
    */
   private static JPopupMenu generateContextMenu(final List<UIHook> hooks) {
      final JPopupMenu ctxMenu = new JPopupMenu();
      for (int m = 0; m < hooks.size(); ++m) {
         final UIHook hook = hooks.get(m);
         if (hook != null) {
            ctxMenu.add(hook);
         } else if (m > 0 && m < hooks.size() - 1) {
            ctxMenu.addSeparator();
         }
      }
      return ctxMenu;
   }

   /**
    * Builds a new popup on every call from the hooks enabled at that moment.
    */
   public static JPopupMenu getContextMenu() {
      final List<UIHook> hooks = new ArrayList<>();

      addHook(hooks, EnableAction.UI_ENABLE_HOOK);
      addHook(hooks, EnableAction.UI_DISABLE_HOOK);
      addHook(hooks, IgnoreImportedGeom.UI_HOOK);
      addHook(hooks, AddBackgroundQuad.UI_HOOK);
      addHook(hooks, SelectSubitems.UI_HOOK);
      addHook(hooks, SelectNonGroupDescendants.UI_HOOK);
      addHook(hooks, SelectInvalidObjs.CRITICAL_HOOK);
      addHook(hooks, SelectInvalidObjs.MODERATE_HOOK);
      addHook(hooks, SelectConflictingComps.UI_HOOK);
      addHook(hooks, SelectReferencing.UI_HOOK);
      addHook(hooks, ShowReferencingObjects.UI_HOOK);
      addHook(hooks, ShowOverridingScenarios.UI_HOOK);
      addHook(hooks, ShowTaggedObjects.UI_HOOK);
      addHook(hooks, SelectCustomOccs.UI_HOOK);
      addSeparatorHook(hooks);

      addHook(hooks, NewBehavior.CONTEXT_HOOK);
      addHook(hooks, NewQueueObject.CONTEXT_HOOK);
      addHook(hooks, NewAttractorTemplateObject.CONTEXT_HOOK);
      addHook(hooks, ConvertToAttractorTemplate.CONTEXT_HOOK);
      addHook(hooks, NewObject.UI_HOOK_PROFILE);
      addHook(hooks, NewObject.UI_HOOK_VEHICLE_SHAPE);
      addHook(hooks, NewObject.UI_HOOK_ASSISTED_EVAC_TEAM);
      addHook(hooks, NewObject.UI_HOOK_OCCGROUP_TYPE);

      addHook(hooks, NewViewFromCamera.CONTEXT_HOOK);
      addHook(hooks, SetActiveFloor.UI_HOOK);

      addHook(hooks, NewGroup.CONTEXT_HOOK);
      addHook(hooks, ChangeGroupAction.UI_HOOK);

      addHook(hooks, Delete.UI_HOOK);
      addHook(hooks, RenameAction.UI_HOOK);
      addHook(hooks, SortAlphaAction.UI_HOOK);
      addHook(hooks, SortByFloor.UI_HOOK);
      addHook(hooks, NewSeeds.UI_HOOK);
      addHook(hooks, RandomizeOrientAction.UI_HOOK);
      addSeparatorHook(hooks);

      addHook(hooks, Copy.UI_HOOK);
      addHook(hooks, Paste.UI_HOOK);
      addSeparatorHook(hooks);

      addHook(hooks, ShowView.CONTEXT_HOOK);
      addHook(hooks, CaptureCamera.CONTEXT_HOOK);

      addHook(hooks, SelectConnectedObjs.ROOM_OCCS);
      addHook(hooks, SelectConnectedObjs.ROOM_TARGETS);
      addHook(hooks, SelectConnectedObjs.ROOM_BLOCKAGES);
      addHook(hooks, SelectConnectedObjs.BLOCKAGE_ROOMS);
      addHook(hooks, SelectConnectedComps.UI_HOOK);

      addHook(hooks, AddOccupants.UI_HOOK);
      addHook(hooks, AddOccupantSourceAction.UI_HOOK);
      addHook(hooks, ReducePopulation.UI_HOOK);
      addHook(hooks, RandomizeOccPositions.UI_HOOK);
      addHook(hooks, CreateSingleGroupAction.UI_HOOK);
      addHook(hooks, CreateGroupsAction.UI_HOOK);
      addHook(hooks, SetGroupLeaderAction.UI_HOOK);

      addHook(hooks, SelectByColor.UI_HOOK);
      addHook(hooks, SelectByMaterial.UI_HOOK);

      addHook(hooks, RemoveImportedUVAction.UI_HOOK);
      addSeparatorHook(hooks);

      addHook(hooks, GenerateModelFromBIM.UI_HOOK_CONTEXT);
      addHook(hooks, CreateElevator.UI_HOOK);
      addHook(hooks, MakeDoorsOneway.UI_HOOK);
      addHook(hooks, AddDoorsForRoomEdges.UI_HOOK);
      addSeparatorHook(hooks);

      addHook(hooks, MergeGeom.UI_HOOK);
      addHook(hooks, MergeImportedGeomAction.UI_HOOK);
      addHook(hooks, ConvertToBlockage.UI_HOOK);
      addHook(hooks, SeparateGeom.UI_HOOK);
      addHook(hooks, CloseGapsAction.UI_HOOK);
      addHook(hooks, CleanupRooms.UI_HOOK);
      addHook(hooks, SetZAction.UI_HOOK);
      addHook(hooks, AlignBlockageNormalAction.UI_HOOK);
      addHook(hooks, OrientOnAction.UI_HOOK);

      addHook(hooks, PrioritizeOccTargetOnDist.UI_HOOK);
      addHook(hooks, AddOccTargetsFromOccs.UI_HOOK);
      addHook(hooks, AddOccsFromOccTargets.UI_HOOK);
      addHook(hooks, ReversePathAction.CONTEXT_HOOK);
      addSeparatorHook(hooks);

      addHook(hooks, Hide.UI_HOOK);
      addHook(hooks, Show.UI_HOOK);
      addHook(hooks, FilterVisible.UI_HOOK);
      addHook(hooks, ShowAll.UI_HOOK);
      addSeparatorHook(hooks);

      addHook(hooks, EditProps.UI_HOOK);

      return generateContextMenu(hooks);
   }

   /**
    * Registers every listed hook on the component without checking whether it is enabled. The list
    * adds floor, selection-clearing and the model view's queue hooks to the context-menu set.
    */
   public void registerContextHooksToModelView(final JPanel comp) {
      Stream.of(
         EnableAction.UI_ENABLE_HOOK,
         EnableAction.UI_DISABLE_HOOK,
         IgnoreImportedGeom.UI_HOOK,
         AddBackgroundQuad.UI_HOOK,
         SelectSubitems.UI_HOOK,
         SelectNonGroupDescendants.UI_HOOK,
         SelectInvalidObjs.CRITICAL_HOOK,
         SelectInvalidObjs.MODERATE_HOOK,
         SelectConflictingComps.UI_HOOK,
         SelectReferencing.UI_HOOK,
         ShowTaggedObjects.UI_HOOK,
         ShowReferencingObjects.UI_HOOK,
         ShowOverridingScenarios.UI_HOOK,
         SelectCustomOccs.UI_HOOK,
         NewBehavior.CONTEXT_HOOK,
         NewQueueObject.CONTEXT_HOOK,
         NewAttractorTemplateObject.CONTEXT_HOOK,
         ConvertToAttractorTemplate.CONTEXT_HOOK,
         NewObject.UI_HOOK_PROFILE,
         NewObject.UI_HOOK_VEHICLE_SHAPE,
         NewObject.UI_HOOK_ASSISTED_EVAC_TEAM,
         NewObject.UI_HOOK_OCCGROUP_TYPE,
         NewViewFromCamera.CONTEXT_HOOK,
         SetActiveFloor.UI_HOOK,
         NewGroup.CONTEXT_HOOK,
         ReversePathAction.CONTEXT_HOOK,
         ChangeGroupAction.UI_HOOK,
         Delete.UI_HOOK,
         RenameAction.UI_HOOK,
         SortAlphaAction.UI_HOOK,
         SortByFloor.UI_HOOK,
         NewSeeds.UI_HOOK,
         ShowView.CONTEXT_HOOK,
         CaptureCamera.CONTEXT_HOOK,
         SelectConnectedObjs.ROOM_OCCS,
         SelectConnectedObjs.ROOM_TARGETS,
         SelectConnectedObjs.ROOM_BLOCKAGES,
         SelectConnectedObjs.BLOCKAGE_ROOMS,
         AddOccupants.UI_HOOK,
         AddOccupantSourceAction.UI_HOOK,
         ReducePopulation.UI_HOOK,
         RandomizeOccPositions.UI_HOOK,
         CreateSingleGroupAction.UI_HOOK,
         SetGroupLeaderAction.UI_HOOK,
         CreateGroupsAction.UI_HOOK,
         SelectByColor.UI_HOOK,
         SelectByMaterial.UI_HOOK,
         RemoveImportedUVAction.UI_HOOK,
         GenerateModelFromBIM.UI_HOOK_CONTEXT,
         CreateElevator.UI_HOOK,
         MakeDoorsOneway.UI_HOOK,
         MergeGeom.UI_HOOK,
         SeparateGeom.UI_HOOK,
         CloseGapsAction.UI_HOOK,
         CleanupRooms.UI_HOOK,
         SetZAction.UI_HOOK,
         AlignBlockageNormalAction.UI_HOOK,
         PrioritizeOccTargetOnDist.UI_HOOK,
         OrientOnAction.UI_HOOK,
         RandomizeOrientAction.UI_HOOK,
         MergeImportedGeomAction.UI_HOOK,
         ConvertToBlockage.UI_HOOK,
         AddOccTargetsFromOccs.UI_HOOK,
         AddOccsFromOccTargets.UI_HOOK,
         Hide.UI_HOOK,
         Show.UI_HOOK,
         FilterVisible.UI_HOOK,
         ShowAll.UI_HOOK,
         EditProps.UI_HOOK,
         NewFloor.UI_HOOK,
         ShowAllFloors.UI_HOOK,
         SelectConnectedComps.UI_HOOK,
         ClearSelection.UI_HOOK,
         getModelView().getQueueServiceHook(),
         getModelView().getQueuePathHook(),
         getModelView().getQueueNodeHook()).forEach(hook -> hook.registerUIComponent(comp));
   }

   /**
    * Never returns normally. Errors and unchecked exceptions are rethrown as they are; anything
    * else is unwrapped to its deepest cause, which is wrapped in a RuntimeException. For example,
    * a checked exception caused by X is thrown as RuntimeException(X).
    */
   public static void crash(Throwable t) {
      if (t instanceof Error) {
         throw ((Error) t);
      }
      if (t instanceof RuntimeException) {
         throw (RuntimeException) t;
      }
      while (t.getCause() != null) {
         t = t.getCause();
      }
      throw new RuntimeException(t);
   }

   /**
    * causes UI thread to wait on the {@link MerlinApp}
    * for {@link #notifyAwaiting()} to get called
    *
    *  @return <code>true</code> if the wait finished successfully
    * (ie. was not interrupted by another thread)
    */
   public static boolean waitOn() {
      // Blocks the caller on the application instance's monitor until notifyAwaiting runs. An
      // interrupt prints the trace and returns false.
      synchronized (getApp()) {
         try {
            getApp().wait();
            return true;
         } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
         }
      }
   }

   /**
    * Causes the UI thread to stop waiting for {@link #waitOn()}
    */
   public static void notifyAwaiting() {
      // Wakes every thread blocked in waitOn, not just one.
      synchronized (getApp()) {
         getApp().notifyAll();
      }
   }

   public static MerlinApp getApp() {
      final Application app =  Application.getApp();
      // Null when no application exists or the application is not a MerlinApp, so callers must
      // check or use getAppOpt.
      return app instanceof MerlinApp ? (MerlinApp) app : null;
   }

   public static Optional<ErrorAnalysis> getGlobalErrors() {
      // Empty when no MerlinApp instance exists.
      return getAppOpt().map(app -> app.getErrors());
   }

   public static Optional<MerlinApp> getAppOpt() {
      return Optional.ofNullable(getApp());
   }

   public static MerlinData getAppData() {
      final MerlinApp app = getApp();
      // Null when no MerlinApp instance exists.
      return app != null ? app.getData(): null;
   }

   public MerlinData getData() {
      return d_data;
   }

   public ModelView getModelView() {
      return d_mv;
   }

   public TreeView getTreeView() {
      return d_tv;
   }

   /**
    * The returned operation is not run here; quit hands it to UIHook.run.
    */
   public AMerlinOp getQuitOp(final boolean allowCancel) {
      return new AMerlinOp() {
         @Override
         public void run(MerlinApp app, MerlinData md) {
            // check for simulations
            final int numSims = RunInferno.COUNT.get();
            // If simulations are running, a non-cancellable quit only informs the user, while a
            // cancellable quit asks for confirmation and returns on anything but OK.
            if (numSims > 0) {
               if (!allowCancel) {
                  // non-cancellable
                  final String msg = String.format(Intl.intl("%d simulation(s) will terminate."), numSims);
                  JOptionPane.showMessageDialog(getMainFrame(), msg, Intl.intl("Simulation(s) in Progress"), JOptionPane.INFORMATION_MESSAGE);
               } else {
                  final int sel = JOptionPane.showConfirmDialog(getMainFrame(),
                                                                String.format(Intl.intl("Exit and terminate %d simulation(s)?"), numSims),
                                                                Intl.intl("Simulation(s) in Progress"),
                                                                JOptionPane.OK_CANCEL_OPTION);
                  if (sel != JOptionPane.OK_OPTION && allowCancel) {
                     return;
                  }
               }
            }
            // The save prompt appears even for a non-cancellable quit, and the recent-file list is
            // stored whatever the user chooses.
            boolean cancelled = !promptSaveIfModified();
            d_recentFilesAction.store(d_props);
            // Proceeds unless the user cancelled a cancellable quit. A non-cancellable quit
            // proceeds even after Cancel.
            if (!cancelled || !allowCancel) {
               md.ui(() -> {
                  PathfinderLM.getInstance().closeLM(); // release the license
                  // Calls the base quit directly, because calling this class's quit would queue
                  // another quit operation.
                  MerlinApp.super.quit(allowCancel);
               });
            }
         }
      };
   }

   @Override
   public void quit(boolean allowCancel) {
      // Routed through an operation so the simulation warning and the save prompt run before the
      // base class quits.
      final AMerlinOp op = getQuitOp(allowCancel);
      UIHook.run(null, "quit", op, 0);
   }

   /**
    * if the model is modified, ask the user if they want to save, don't save, or cancel
    *
    * @return true unless the user chose to cancel
    */
   public boolean promptSaveIfModified() {
      // YES returns the result of the save, so a failed or aborted save also stops the quit. NO
      // allows the quit, and Cancel or closing the dialog blocks it.
      if (d_data.modified) {
         final String msg = Intl.intl("Save changes to current model?");
         final String title = Intl.intl("Save Changes");
         int opts = JOptionPane.YES_NO_CANCEL_OPTION;
         final int result = JOptionPane.showConfirmDialog(getActiveFrame(), msg, title, opts);
         switch (result) {
            case JOptionPane.YES_OPTION:
               return Save.saveToFile(this, d_data, false);
            case JOptionPane.NO_OPTION:
               return true;
            case JOptionPane.CANCEL_OPTION:
            case JOptionPane.CLOSED_OPTION:
            default:
               return false;
         }
      } else {
         return true;
      }
   }

   /**
    * @see thunderheadeng.gui.Application#savePreferences()
    */
   @Override
   public void savePreferences() {
      // Preferences are gathered from each layer before the base class writes them. Storing the
      // unit-system name lets the constructor restore it on the next start.
      MerlinPrefs.save();
      d_mv.savePreferences();
      getPrefs().set(MerlinPrefs.KEY_UNITSYSTEM_PROP, d_data.getUnitSystem().getSystemName());
      d_colorMgr.store(d_props);
      super.savePreferences();
   }

   /**
    * @see thunderheadeng.gui.Application#readPreferences()
    */
   @Override
   public void readPreferences() {
      // The base read runs first, so the stored version and render values are loaded before the
      // check below.
      super.readPreferences();
      // reset anisotropic filtering to the default for older preferences
      final MerlinPrefs.Version ver = MerlinPrefs.getVersion();
      // Applies only to preferences older than VER_0004 whose anisotropic filtering is exactly 16;
      // that value is reset to the default, and any other value is kept.
      if (ver.ordinal() < MerlinPrefs.Version.VER_0004.ordinal() && d_props.get(RenderPrefs.PREF_ANISOTROPIC_FILTERING) == 16) {
         d_props.set(RenderPrefs.PREF_ANISOTROPIC_FILTERING, RenderPrefs.PREF_ANISOTROPIC_FILTERING.defVal);
      }
   }

   public UnitSystem getUnitSystem() {
      return d_data.getUnitSystem();
   }

   public MerlinColors getColorManager() {
      return d_colorMgr;
   }

   /**
    * Rebuilds the frame title after every event on the model's bus.
    */
   private class TitleUpdater implements IEventObserver {

      @Override
      public void update(Events e) {
         String filename = d_data.filename;
         // A null filename, or the literal text "null", is shown as "untitled".
         if (filename == null || filename.compareTo("null") == 0) {
            filename = "untitled";
         } else for (int i = filename.length() - 2; i >= 0; --i) {
            if (filename.charAt(i) == '\\') {
               filename = filename.substring(i + 1);
               break;
            }
         }

         // An asterisk marks unsaved changes, giving for example "<title prefix> - *a.pth".
         if (d_data.modified) {
            filename = "*" + filename;
         }
         filename = " - " + filename;
         getMainFrame().setTitle("Pathfinder 2025.1.0728" + filename);
      }
   }
}
