/*
 * Declares the application's typed preference keys, each pairing a stored name with a default
 * value, along with static accessors that read and write them. Every accessor goes through
 * instance(), which returns the store given to installAlternate if one was installed and otherwise
 * the running application's preferences, so installing an alternate redirects all later reads and
 * writes. A stored integer records the Version the preferences were last saved under: save()
 * writes the newest constant's ordinal, and getVersion() maps the stored number back, falling back
 * to VER_0000 when it is out of range.
 */
package merlin;

import java.io.File;

import merlin.mv.displays.MerlinDispProps;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.Unit;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.ModelBackup;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

/**
 * Merlin preferences.
 */
@SuppressWarnings("deprecation")
public class MerlinPrefs
{
	/**
	 * Ordinals of these constants are what VERSION stores, so the declaration order fixes the
	 * meaning of saved numbers; a new constant must go at the end to become the current version.
	 */
	public enum Version {
		VER_0000,
		VER_0001,
		VER_0002,
		VER_0003,
		VER_0004,
		VER_0005
		;
		/**
		 * Returns the last declared constant; with six constants, values().length-1 is 5, giving
		 * VER_0005.
		 */
		static Version curr() { return values()[values().length-1]; }
	}
	/**
	 * Defaults to ordinal 0, so a store with no saved version reads back as VER_0000 through
	 * getVersion.
	 */
	public static final TypedProp<Integer> VERSION = TypedProps.newProp("Pathfinder.version", Version.VER_0000.ordinal());
	/**
	 * Default is the SI unit system's name, taken from the SIUS singleton when this class
	 * initializes.
	 */
	public static final TypedProp<String> KEY_UNITSYSTEM_PROP = TypedProps.newProp("KEY_UNITSYSTEM_PROP", SIUS.getInstance().getSystemName());

	// Autosave properties
	public static final TypedProp<Boolean> BACKUP_AUTOSAVE = TypedProps.newProp("Backup.autosave", true);
	public static final TypedProp<Boolean> BACKUP_BACKUPONOPEN = TypedProps.newProp("Backup.backupOnOpen", true);
	/**
	 * Default is ModelBackup's default autosave period converted to minutes, so the stored number
	 * is in minutes.
	 */
	public static final TypedProp<Double> BACKUP_AUTOSAVE_INTERVAL = TypedProps.newProp("Backup.autosave.interval", ModelBackup.DEF_AUTOSAVE_PERIOD.getValue(NonSI.MINUTE));
	public static final TypedProp<Boolean> CHECK_VERSION_STARTUP= TypedProps.newProp("CHECK_VERSION_STARTUP", true);
	public static final TypedProp<Boolean> BACKUP_CUSTOMDIR = TypedProps.newProp("Backup.customdir", false);
	public static final TypedProp<String> BACKUP_CUSTOMDIR_PATH = TypedProps.newProp("Backup.customdir.path", "");
	public static final TypedProp<Boolean> BACKUP_WRITE_SNAPSHOTS_BY_DEFAULT = TypedProps.newProp("Backup.writesnapshotsbydefault", true);
	
	
	// Action preferences
	public static final TypedProp<Boolean> LIST_EDITORS_PROMPT_TO_SAVE = TypedProps.newProp("listEditorsPromptToSave", true);
	public final static TypedProp<Boolean> KEY_ANNOTATE = TypedProps.newProp("AnnotateFloorNames", false);
	public final static TypedProp<Integer> UNDO_STACK_SIZE = TypedProps.newProp("UndoStackSize", 50);
	public final static TypedProp<Boolean> KEY_HARDWARE_SKINNING_VP10 = TypedProps.newProp("ModelView.useHardwareSkinning", false);
	public final static TypedProp<Boolean> KEY_HARDWARE_SKINNING_GLSL140 = TypedProps.newProp("ModelView.useHardwareSkinningGLSL140", false);
	
	/**
	 * The long literal is autoboxed to Long for the TypedProp<Long>, hence the boxing suppression;
	 * 256 * 1024 * 1024 gives a default of 268435456.
	 */
	@SuppressWarnings("boxing")
	public final static TypedProp<Long> KEY_RFIXED_MAX_VB_SIZE = TypedProps.newProp("ModelView.rfixed.maxVBSize", 256L * 1024l * 1024l);
	/**
	 * Default is computed once at class initialization by getDefaultLicenseDir from the
	 * ALLUSERSPROFILE environment variable.
	 */
	public final static TypedProp<String> KEY_LICENSEDIR_PROP = TypedProps.newProp("LicenseDir", getDefaultLicenseDir());
	public final static TypedProp<String> KEY_LICENSEDSERVER_PROP = TypedProps.newProp("LicenseServer", "");
	public final static TypedProp<String> LastScreenShotAbsoluteProp = TypedProps.newProp("File.lastAbs.ScreenShot", "");
	public final static TypedProp<Integer> LastScreenShotWidth = TypedProps.newProp("File.screenShot.width", 1024);
	public final static TypedProp<Integer> LastScreenShotHeight = TypedProps.newProp("File.screenShot.height", 768);
	public final static TypedProp<Boolean> LastScreenShotPyroButton  = TypedProps.newProp("File.screenShot.pyroButton", true);
	public final static TypedProp<Boolean> POVScreenShotPOVFile  = TypedProps.newProp("File.screenShot.POVFile", false);
	public final static TypedProp<Boolean> POVScreenShotAntiAlias  = TypedProps.newProp("File.screenShot.AntiAlias", true);
	public final static TypedProp<Boolean> POVScreenShotShadows  = TypedProps.newProp("File.screenShot.Shadows", true);
	public final static TypedProp<Boolean> ShowCustomProfilesWarning  = TypedProps.newProp("ProfilesPanel.showProfilesWarning", true);

	
	public final static TypedProp<Boolean> ShowGuidesProp = TypedProps.newProp("ModelView.showGuides", true);
	public final static TypedProp<Boolean> ShowSystemMouseProp = TypedProps.newProp("ModelView.showSystemMouse", true);
	public final static  TypedProp<Boolean> ShowTexturesProp3d = TypedProps.newProp("ModelView.3d.showTextures", true);
	public final static TypedProp<Boolean> ShowOutlinesProp3d = TypedProps.newProp("ModelView.3d.showOutlines", true);
	public final static TypedProp<Boolean> DrawWireframeProp3d = TypedProps.newProp("ModelView.3d.drawWireframe", false);
	public final static TypedProp<Boolean> UseSmoothLightingProp3d = TypedProps.newProp("ModelView.3d.useSmoothLighting", true);
	public final static TypedProp<Boolean> ShowTexturesProp2d = TypedProps.newProp("ModelView.2d.showTextures", true);
	public final static TypedProp<Boolean> ShowOutlinesProp2d = TypedProps.newProp("ModelView.2d.showOutlines", true);
	public final static TypedProp<Boolean> DrawWireframeProp2d = TypedProps.newProp("ModelView.2d.drawWireframe", false);
	public final static TypedProp<Boolean> UseSmoothLightingProp2d = TypedProps.newProp("ModelView.2d.useSmoothLighting", false);
	/**
	 * Stores the enum's prefId integer, while the next key stores the constant's name(), so each
	 * must be converted back its own way.
	 */
	public final static TypedProp<Integer> ColorRoomsByProp = TypedProps.newProp("ModelView.colorBy", MerlinDispProps.ColorRoomsBy.SET_COLOR.prefId);
	public final static TypedProp<String> ColorOccTargtesByProp = TypedProps.newProp("ModelView.colorOccTargetsBy", MerlinDispProps.ColorOccTargetsBy.DEFAULT.name());
	public final static TypedProp<Boolean> SHOW_OCCTARGET_RESERVATION_MSG  = TypedProps.newProp("Remember.ShowOccTargetReservationMsg", true);
	
	@Deprecated
	public final static TypedProp<Boolean> KEY_USEVERTEXBUFFERS = TypedProps.newProp("ModelView.useVertexBuffers", false);
	@Deprecated
	public final static TypedProp<Boolean> SCENE_SHADERS = TypedProps.newProp("ModelView.scene.shaders", true);
	@Deprecated
	public final static TypedProp<Double> SCENE_ANISOTROPIC_FILTERING = TypedProps.newProp("ModelView.scene.anisotropicFilter", 4.0);
	@Deprecated
	public final static TypedProp<Integer> SCENE_MULTISAMPLES = TypedProps.newProp("ModelView.scene.multisamples", 4);
	
	//---- Other Properties
	public final static TypedProp<Boolean> OPEN_RESULTS_THROUGH_SOCKET = TypedProps.newProp("Results.openThroughSocket", true);
	
	public final static TypedProp<Double> DISPLAY_EDGE_ERROR = TypedProps.newProp("Display.edgeError", 0.01);
	public final static TypedProp<Double> DISPLAY_FACE_ERROR = TypedProps.newProp("Display.faceError", 0.1);

	/**
	 * Created with only a value type and no default value, unlike most keys here.
	 */
	public final static TypedProp<String> OPEN_DIR_PREF  = TypedProps.newProp("LastDir.Open", String.class);
	public final static TypedProp<String> LIB_DLG_LAST_LIB = TypedProps.newProp("LastLib.LibraryDlg", String.class);
	/**
	 * Default is computed at class initialization from MerlinApp.getAppDataDir using
	 * merlin.Version.NAME.
	 */
	public final static TypedProp<String> LIB_DLG_OPEN_DIR_PREF = TypedProps.newProp("LastDir.LibraryDlg", MerlinApp.getAppDataDir(merlin.Version.NAME));
	public final static TypedProp<String> AVATAR_IMPORT_DIR_PREF = TypedProps.newProp("LastDir.AvatarImport", String.class);

	public final static TypedProp<Boolean> MESH_OPTIMIZATION = TypedProps.newProp("Mesh.optimize", true);
	
	public final static TypedProp<Boolean> SKIP_UPDATE = TypedProps.newProp("Update.skip", false);
	public final static TypedProp<String> SKIP_UPDATE_VERSION = TypedProps.newProp("Update.skipVersion", "");
	
	
	public static final String SYSTEM_FP = "fp";
	/**
	 * Stays null until installAlternate is called; while null, instance() delegates to
	 * Application.getApp().
	 */
	private static TeciProps s_installedPrefs = null;
	/**
	 * Replaces the store behind every static accessor here; passing null restores delegation to
	 * the application's preferences.
	 */
	public static void installAlternate(TeciProps props) { s_installedPrefs = props; }
	
	/** default location of license files */
	private static String getDefaultLicenseDir()
	{
		String dirSep = File.separator;
		String programData = System.getenv("ALLUSERSPROFILE");
		// Joins ALLUSERSPROFILE, "Application Data", merlin.Version.NAME and "license" with the
		// platform's separator.
		return programData + dirSep + "Application Data" +dirSep + merlin.Version.NAME + dirSep + "license";
	}

	public static TeciProps instance() {
		if (s_installedPrefs != null)
			return s_installedPrefs;
		return Application.getApp().getPrefs();
	}
	
	 public static double getDouble(TypedProp<Double> prop)
	 {return instance().getDouble(prop); }
	 /**
	  * The raw stored double is wrapped in storeUnit without conversion, so callers must pass the
	  * same unit that was used when the value was written through the three-argument set.
	  */
	 public static UnitDouble getUnitDouble(TypedProp<Double> prop, Unit storeUnit)
	 {return new UnitDouble(instance().getDouble(prop),storeUnit);}
	 public static float getFloat(TypedProp<Float> prop)
	 {return instance().getFloat(prop); }
	 public static String getString(TypedProp<String> prop)
	 {return instance().getString(prop); }
	 public static int getInt(TypedProp<Integer> prop){ return instance().getInt(prop); }
	 public static boolean getBoolean(TypedProp<Boolean> prop){ return instance().getBoolean(prop); }
	 public static long getLong(TypedProp<Long> prop){ return instance().getLong(prop); }
	 public static <T> T get(TypedProp<T> prop) {return instance().get(prop); }
	 public static <T> void set(TypedProp<T> prop, T val) {instance().set(prop,val); }
	 /**
	  * Converts val into storeUnit before storing the bare number; for example, a value of 2 hours
	  * with storeUnit MINUTE writes 120.0.
	  */
	 public static void set(TypedProp<Double> prop, UnitDouble val, Unit storeUnit) {set(prop,val.getValue(storeUnit));  }
	 
	/**
	 * Return the current version, or VER_0000 if not found.
	 */
	public static Version getVersion() {
		int ver = instance().getInt(VERSION);
		// Bounds check on the stored ordinal: 3 gives VER_0003, while -1 or 9 give VER_0000.
		return (ver < Version.values().length && ver >= 0) ? Version.values()[ver] : Version.VER_0000;
	}
	
	public static void save() {
		// Stamps the store with the newest version's ordinal, 5 for VER_0005.
		instance().set(VERSION, Version.curr().ordinal());
	}
}
