/*
 * Legacy occupant profile kept to read old streams. On readObject, its data map is filled with
 * defaults for any missing legacy property. readResolve then replaces it with a current
 * OccProfile, copying values through setIfNotDefault. The static PROP_* descriptors define legacy
 * keys and defaults, and ALL_LEG_PROPS gathers them for both the default fill and the key lookup.
 */
package merlin.legacy.v0025.data.egress.agents;

import static merlin.data.egress.agents.OccProfile.newCurveProp;
import static merlin.data.egress.agents.OccProfile.newUrnProp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3f;

import merlin.Intl;
import merlin.data.egress.agents.ProfileProps;
import merlin.data.egress.agents.ProfileProps.DistProp;
import merlin.data.egress.agents.ProfileProps.Group;
import merlin.data.egress.agents.ProfileProps.Prop;
import merlin.data.egress.agents.ProfileProps.UnaryProp;
import merlin.data.egress.agents.ProfileProps.UnaryPropBuilder;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.Urn;

@SuppressWarnings("serial")
public class OccProfile implements Serializable {
	
	/** 
		Implementation note
		
		The structure of this class is to facilitate the
		backward compatible deserialization support of older versions of the software. Don't change anything
	 */
	
	static final long serialVersionUID = 1L;

	
	/**
	 * Builders are finished with attrToProp; name and description both default to empty strings.
	 */
	public static final UnaryProp<String> PROP_NAME = newProp("OccProfile.NAME", String.class, "", 
			Intl.intl("Name"), "").attrToProp();
	
	public static final UnaryProp<String> PROP_DESC = newProp("OccProfile.DESC", String.class, "", 
				Intl.intl("Description"), "").attrToProp();
	
	/**
	 * Default speed is a constant curve of 1.19 meters per second.
	 */
	public static final DistProp<UnitDouble,ICurve> PROP_MAXVEL = 
			newCurveProp(Group.NONE, "OccProfile.MAXVEL",160705858904975L, cc(1.19, SI.METER.divide(SI.SECOND)), 
					Intl.intl("Speed"), "",true).attrToProp();

	/**
	 * Default shoulder width is a constant 0.4558 meters, marked geometric.
	 */
	public static final DistProp<UnitDouble,ICurve> PROP_DIAMETER = 
			newCurveProp(Group.NONE, "OccProfile.DIAMETER", 70367L, cc(0.4558,SI.METER), 
					Intl.intl("Shoulder Width"), "",true).attrMarkGeometric().attrToProp();

	/**
	 * Default value is Point3f(0.4f, 0.4f, 1).
	 */
	public static final UnaryProp<Point3f> PROP_COLOR =  
			newProp("OccProfile.COLOR", Point3f.class, new Point3f(0.4f,0.4f,1), 
					Intl.intl("Color"), "").attrMarkGeometric().attrToProp();

	/**
	 * Default urn of model names; readResolve passes the stored value through legacyConvertAvatars
	 * instead of copying it directly.
	 */
	public static final DistProp<String,IUrn<String>> PROP_OCCMODEL = 
			newUrnProp(Group.NONE, "OccProfile.OCCMODEL", 59846346733L, String.class, new Urn<>("BMan0001", "BMan0002", "BMan0003", "BWom0001", "BWom0002", 
					"CMan0001","CMan0002","CMan0003","CMan0012","CWom0001","CWom0018","CWom0019","CWom0001" ), 
				Intl.intl("3D Model"), "").attrMarkGeometric().attrToProp();
	
	
	
	/**
	 * Default initial delay is a constant zero seconds.
	 */
	public static final DistProp<UnitDouble,ICurve> PROP_INI_DELAY = 
			newCurveProp(Group.NONE, "OccProfile.DELAY", 275670542901161L, cc(0.0,SI.SECOND), 
						Intl.intl("Initial Delay"), "",true).attrMarkGeometric().attrToProp();

	/**
	 * Every unary property built here is placed in Group.NONE.
	 */
	private static <T> UnaryPropBuilder<T> newProp(String key, Class <T> type, T defVal, String displayName, String desc) {
		UnaryPropBuilder<T> propertyBuilder = ProfileProps.buildUnaryProp(Group.NONE, key, type, defVal, displayName, desc);
		return propertyBuilder;
	}
	
	// helpful shorthand for constant curve creation
	private static final ConstantCurve cc(double val, Unit unit) {
		// For example, cc(0.0, SI.SECOND) yields a curve that is constantly zero seconds.
		return new ConstantCurve(new UnitDouble(val,unit));
	}
	
	
	/**
	 * Must be declared after every PROP_* field, or static initialization would put nulls in the
	 * list. A property left out here gets no default in initAll and is reported as unknown by
	 * findProp.
	 */
	public static final List<Prop<?,?>> ALL_LEG_PROPS = Arrays.asList(PROP_NAME, PROP_DESC, PROP_COLOR, PROP_OCCMODEL, 
			PROP_DIAMETER, PROP_MAXVEL, PROP_INI_DELAY);

	
		// ### THE ACTUAL IMPLEMENTATION
		// this is what we want to be backwards compatible with, below
	
	private Map<Object,Object> d_data;
	
	/**
	 * Equality is by map contents, so a Custom and a plain profile with equal data compare equal.
	 */
	public boolean equals(Object obj) {
		return (obj == this) ||
			( obj instanceof OccProfile && d_data.equals(((OccProfile)obj).d_data ) ) ;
	}
	
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// d_data is only populated by the default read, so it must run before initAll.
		in.defaultReadObject();
		
		// init this object
		initAll(d_data);
		
	}
	
	/**
	 * Only absent keys are filled, and a key stored with a null value is left as is. For example,
	 * a map holding only the name key gains six default entries.
	 */
	private static void initAll(Map<Object,Object> data) {
		for (Prop<?,?> prop : ALL_LEG_PROPS) {
			if (!data.containsKey(prop.key)) {
				data.put(prop.key, prop.defVal);
			}
		}
	}
	
	private <T> T get(Prop<?,T> legProp) {
		// The default applies only to absent keys; a key present with a null value returns null.
		return (T)d_data.getOrDefault(legProp.key, legProp.defVal);
	}
	
	private <T> void copyProp(merlin.data.egress.agents.OccProfile profile, Prop<?,T> legProp, Prop<?,T> currProp) {
		// Whether the value is actually stored is left to setIfNotDefault on the current profile.
		T value = get(legProp);
		profile.setIfNotDefault(currProp, value);
	}
	/** Reconstruct this from the old format */
	protected Object readResolve() throws ObjectStreamException {
		
		// hook to help work out collisions between props
		d_data.keySet().stream().forEach(OccProfile::findProp);
		merlin.data.egress.agents.OccProfile prof = new merlin.data.egress.agents.OccProfile();
		
		copyProp(prof, PROP_NAME, merlin.data.egress.agents.OccProfile.PROP_NAME);
		copyProp(prof, PROP_DESC, merlin.data.egress.agents.OccProfile.PROP_DESC);
		copyProp(prof, PROP_COLOR, merlin.data.egress.agents.OccProfile.PROP_COLOR);
		copyProp(prof, PROP_DIAMETER, merlin.data.egress.agents.OccProfile.PROP_DIAMETER);
		copyProp(prof, PROP_MAXVEL, merlin.data.egress.agents.OccProfile.PROP_MAXVEL);
		
		prof.setIfNotDefault(merlin.data.egress.agents.OccProfile.PROP_OCCMODEL, 
				merlin.data.egress.agents.OccProfile.legacyConvertAvatars( get(PROP_OCCMODEL)));
		prof.setIfNotDefault(PROP_INI_DELAY, get(PROP_INI_DELAY));
		return prof;
	}
	
	private static <T> Prop<?,T> findProp(Object propName) {
		for (Prop<?,?> prop : ALL_LEG_PROPS) {
			// Keys are compared with equals in list order, and the first match is returned.
			if (prop.key.equals(propName))
				return (Prop<?, T>) prop;
		}
		System.err.println("Could not find legacy prop "+propName);
		// Unknown keys yield null after the message is printed.
		return null;
	}
	
	/**
	 * Distinct serialized subtype with its own serialVersionUID; it inherits the protected
	 * readResolve, so it also resolves to a plain current profile.
	 */
	public static class Custom extends OccProfile {
		private static final long serialVersionUID = -1345983822464480721L;
	}

}
