/*
 * A named queue whose members are QueuePath and QueueService objects. It has its own color,
 * opacity, visibility, tags and a filter of accepted occupant profiles. Properties can be reached
 * through dedicated setters or through the generic setProperty/getProperty switch keyed on the
 * PROP_TYPES entries. Setters raise change events, and color and opacity changes are also passed
 * to each member. Validation reports a missing service or path, and at most one profile that the
 * queue accepts but one of its paths rejects.
 */
package merlin.data.egress.scripting.queues;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.IOpacity;
import merlin.data.MerlinData;
import merlin.data.ObjsFilter;
import merlin.data.Opacity;
import merlin.data.egress.SimError;
import merlin.data.egress.agents.OccProfile;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.mv.displays.MerlinDispProps;

import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.util.Events;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.theUtil;

/**
 * Queue Entity -- represents a queue that supports multiple paths
 * to its services
 */
public class QueueObject extends GeomComposite<IQueueElement> implements IGotoQueueDestination,IDirectDependent<MerlinData>,ICyclicSurrogate{
	static final long serialVersionUID = 1L;

	/**
	 * Set to an empty set by the constructor, and by readObject when it is absent from the stream.
	 * setTags stores the given reference as is.
	 */
	private Set<Tag> d_tags;
	/**
	 * Each new queue starts with a random light color.
	 */
	private Color d_color=theUtil.newRandomLightColor();
	/**
	 * Stored as transparency, so the default 0 means fully opaque. getOpacity returns 1 minus this
	 * value.
	 */
	private float d_transparency=0f;
	/**
	 * Defaults to a filter in ALL mode, which getRestrictedProfiles_Strings treats as excluding no
	 * profile.
	 */
	@SkipDep
	private Object d_restrictedProfiles=new ObjsFilter<>(ObjsFilter.Mode.ALL,false,Collections.emptySet()); 
		// Note: in previous data format this was Set<OccProfile>, now Object due to ObjsFilter replacement
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException{
		in.defaultReadObject();
		// Fields missing from the stream come back null, because field initializers do not run on
		// deserialization. Both fields get the same defaults that the initializer and constructor
		// would give.
		if(d_restrictedProfiles==null)// Replace older data format
			d_restrictedProfiles=new ObjsFilter<OccProfile>(ObjsFilter.Mode.ALL,false,Collections.emptySet());
		if(d_tags==null)// Replace older data format
			d_tags=Collections.emptySet();
	}
	
	public final static DisplayProp<ObjsFilter<OccProfile>> RESTRICTED_PROFILES=DisplayProps.<ObjsFilter<OccProfile>>buildGeneric("QueuePath.RESTRICTED_PROFILES",ObjsFilter.class,
			new ObjsFilter<OccProfile>(ObjsFilter.Mode.ALL,false,Collections.<OccProfile>emptySet()),Intl.intl("Accepted Profiles"), "")
																			.<ObjsFilter<OccProfile>>attrMarkScenarioSupported().attrToProp();
	
	/**
	 * The parent list is empty, so only these six properties are defined. setProperty and
	 * getProperty handle exactly these six.
	 */
	public final static PropertyDefs<QueueObject> PROP_TYPES=new PropertyDefs<QueueObject>(QueueObject.class, List.of(),
			Composite.NAME, MerlinData.COLOR, MerlinData.OPACITY, MerlinData.VISIBILITY,RESTRICTED_PROFILES, MerlinData.TAGS);
	static{
		// Registers how the profile filter and the tags depend on other model objects.
		// takeDepSnapshot uses these registrations.
		PROP_TYPES.registerDependency(RESTRICTED_PROFILES, ObjsFilter.newDepCallback(RESTRICTED_PROFILES,OccProfile.class));
		TagsUtil.registerTagsDependency(PROP_TYPES);
	}
	
	public QueueObject(String name){
		super(name);
		d_tags=Collections.emptySet();
	}
	
	public boolean cyclicEquals(Object obj, HashSet<UnorderedPair<Object,Object>> comparedSet){
		if(obj==this)
			return true;
		if(obj==null || !obj.getClass().equals(getClass()))
			return false;
		QueueObject qo=(QueueObject)obj;
		return Objects.equals(getName(), qo.getName())
				&& Objects.equals(d_color, qo.d_color)
				&& d_transparency==qo.d_transparency
				&& theUtil.equal(d_restrictedProfiles, qo.d_restrictedProfiles, comparedSet)
				&& theUtil.surrogateSetsEqual(getMembers(),qo.getMembers(),comparedSet)
				&& theUtil.surrogateSetsEqual(getTags(), qo.getTags(), comparedSet);
	}
	
	@Override
	public void setName(String name){
		super.setName(name);// Do before events
		changedEvt();
	}
	public void setColor(Color c){
		if(!Objects.equals(d_color, c)){
			d_color=c;
			// Every member is notified of the color change before the queue raises its own event.
			for(IQueueElement elem:getMembers(IQueueElement.class))
				elem.changedEvt(MerlinData.COLOR);
			changedEvt(MerlinData.COLOR);
		}
	}
	public Color getColor(){
		return d_color;
	}
	public void setOpacity(float opacity){
		// Example: opacity 0.25 stores transparency 0.75. If the new transparency matches the
		// stored one, nothing changes and no events fire.
		float trans=1f-opacity;
		if(theUtil.eq(trans, d_transparency, 0)) return;
		d_transparency=trans;
		for(IQueueElement elem:getMembers(IQueueElement.class))
			elem.changedEvt(MerlinData.OPACITY);
		changedEvt(MerlinData.OPACITY);
	}
	public float getOpacity(){
		return 1f-d_transparency;
	}
	
	public Color getDisplayColor(){
		return MerlinDispProps.applyAlpha(getColor(), getOpacity());
	}
	
	public void setRestrictedProfiles(ObjsFilter<OccProfile> profs){
		// An equal filter is ignored and raises no event. setTags, by contrast, always raises one.
		if(Objects.equals(d_restrictedProfiles, profs)) return;
		d_restrictedProfiles=profs;
		changedEvt(QueueObject.RESTRICTED_PROFILES);
	}
	public ObjsFilter<OccProfile> getRestrictedProfiles(){
		return (ObjsFilter<OccProfile>)d_restrictedProfiles;
	}
	@Deprecated
	public Set<OccProfile> getLegacyRestrictedProfiles(){
		return (Set<OccProfile>)d_restrictedProfiles;
	}
	
	/** Returns the names of the profiles this queue excludes */
	public List<String> getRestrictedProfiles_Strings(){
		return getRestrictedProfiles_Strings((MerlinData)getDomain(), getRestrictedProfiles());
	}
	/** Returns the names of the profiles that the given queue restriction object excludes */
	protected static List<String> getRestrictedProfiles_Strings(MerlinData md, ObjsFilter<OccProfile> filterProfs){
		List<String> profs=new ArrayList<>();
		// With no model the model profile list is empty, so NONE filters and accept-list filters
		// yield no names.
		Collection<OccProfile> modelProfs=(md!=null ? md.profiles.flatten(OccProfile.class) : Collections.<OccProfile>emptySet());
		Collection<OccProfile> rejectedProfs;
		// ALL excludes nothing and NONE excludes every model profile. Otherwise the rejected flag
		// says whether the listed objects are the excluded ones or the accepted ones.
		if(filterProfs.mode==ObjsFilter.Mode.ALL)
			rejectedProfs=Collections.emptySet();
		else if(filterProfs.mode==ObjsFilter.Mode.NONE)
			rejectedProfs=modelProfs;
		else if(filterProfs.rejected)// Listed profiles are the excluded ones
			rejectedProfs=filterProfs.objects;
		else{// Every model profile not in the given set is excluded
			// Example: model profiles A, B, C with the accepted list {A} give [B, C]. The
			// LinkedHashSet keeps the model's order.
			rejectedProfs=new LinkedHashSet<>(modelProfs);
			rejectedProfs.removeAll(filterProfs.objects);
		}
		for(OccProfile prof:rejectedProfs)
			profs.add(prof.getName());
		return profs;
	}
	
	/** @return The Set of Tags of this object*/
	public Set<Tag> getTags(){return d_tags;}
	/** @param tags New Set of Tags of this object*/
	public void setTags(Set<Tag> tags){
		d_tags=tags;// Do before events
		changedEvt();
	}
	
	@Override
	public PropertyDefs<QueueObject> getAllLocalProperties(){
		return PROP_TYPES;
	}

	@Override
	public Set<Object> getPropTypes(int options){
		return (Set)PROP_TYPES.props();
	}

	public <T> void setProperty(IPropertySet.Prop<T> prop, T value){
		setProperty((Object)prop, value);
	}
	@Override
	public <T> void setProperty(Object property, T value){
		// Dispatch compares identity against the PROP_TYPES constants. An unknown key only trips
		// the assertion, which does nothing unless assertions are enabled.
		if(property==NAME){
			setName((String)value);
		}
		else if(property==MerlinData.COLOR){
			setColor((Color)value);
		}
		else if(property==MerlinData.OPACITY){
			// Opacity arrives wrapped in an IOpacity, and getProperty likewise returns it wrapped
			// in a new Opacity.
			setOpacity(((IOpacity)value).getValue());
		}
		else if(property==MerlinData.VISIBILITY){
			setVisible((Boolean)value);
		}
		else if(property==RESTRICTED_PROFILES){
			setRestrictedProfiles((ObjsFilter<OccProfile>)value);
		}
		else if(property==MerlinData.TAGS){
			setTags((Set<Tag>)value);
		}
		else
			assert false : "Unsupported Operation: <EgressAgent>.setProperty("+property+")";
	}
	@Override
	public Object getProperty(Object property){
		if(property==NAME){
			return getName();
		}
		if(property==MerlinData.COLOR){
			return getColor();
		}
		if(property==MerlinData.OPACITY){
			return new Opacity(getOpacity());
		}
		if(property==MerlinData.VISIBILITY){
			return isVisible();
		}
		if(property==RESTRICTED_PROFILES){
			return getRestrictedProfiles();
		}
		if(property==MerlinData.TAGS){
			return getTags();
		}
		// Properties not listed here return NOT_SUPPORTED instead of being passed to the
		// superclass.
		return NOT_SUPPORTED;
	}

	@Override
	public void restoreFrom(Object obj){
		// Objects of any other class are ignored.
		if(!(obj instanceof QueueObject))
			return;
		QueueObject qo=(QueueObject)obj;
		// Each setter below raises its own change events. Pausing first and resuming at the end
		// wraps all of them together with the superclass restore.
		pauseUpdates();
		super.restoreFrom(obj);
		setVisible(qo.isVisible());
		setOpacity(qo.getOpacity());
		setColor(qo.getColor());
		setRestrictedProfiles(qo.getRestrictedProfiles());
		setTags(qo.getTags());
		resumeUpdates();
	}
	
	/**
	 * add accepts only QuePath and QueueService members. addAll instead keeps every IQueueElement
	 * and passes them to the superclass.
	 */
	private final static Predicate<ICompElement> s_filter=new TypeFilter(QueuePath.class, QueueService.class);
	@Override
	public void add(ICompElement obj){
		if(getFilter().test(obj))
			super.add(obj);
	}
	@Override
	public void addAll(Collection<? extends ICompElement> objs){
		super.addAll(theUtil.filter(objs, IQueueElement.class));
	}
	@Override
	public Predicate<ICompElement> getFilter(){
		return s_filter;
	}

	@Override
	public boolean canAddGroup(){
		// A queue holds no subgroups, so newGroup returns null.
		return false;
	}
	@Override
	public Composite<?> newGroup(String name){
		return null;
	}
	
	public void takeDepSnapshot(DepList<MerlinData> deps){
		PROP_TYPES.takeDepSnapshot(this, deps);
	}
	
	public void validate(MerlinData md, SimError.Level errLevel, Consumer<? super SimError> errors){
		QueueObject qo=this;
		// The service check and the path check both run, so an empty queue reports two errors.
		if(qo.flatten(QueueService.class).isEmpty()){
			errors.accept(new SimError(errLevel, Intl.intl("A Queue must contain at least one Service."),
					Intl.intl("Delete or add a Service."), this));
		}
		
		if(qo.flatten(QueuePath.class).isEmpty()){
			errors.accept(new SimError(errLevel, Intl.intl("A Queue must contain at least one Path."),
					Intl.intl("Delete or add a Path."), qo));
		}
		else{
			// md is dereferenced to get the model's profiles, so it must not be null. Example: a
			// queue accepting all profiles with a path accepting only A fails on the first other
			// profile. The labeled break then stops, leaving one error for the whole queue.
			ObjsFilter<OccProfile> qFilter=qo.getRestrictedProfiles();
			// Validate that Queue accepts only a subset of what its paths accept
			pathLoop:
			for(QueuePath qp:qo.flatten(QueuePath.class)){
				for(OccProfile prof:md.profiles.flatten(OccProfile.class)){
					ObjsFilter<OccProfile> pathFilter=qp.getRestrictedProfiles();
					if(qFilter.test(prof) && !pathFilter.test(prof)){
						errors.accept(new SimError(errLevel, Intl.intl("A Queue allows a profile that its Path(s) cannot accept."),
								Intl.intl("Change the Accepted Profiles in the Queue or Path"), qo));
						break pathLoop;// One is sufficient
					}
				}
			}
		}
	}
	
	public static boolean testValidateDirty(Events events){
		// True when the events touched paths or profiles, which are the objects the profile check
		// in validate reads.
		return EntryPointFactory.isModified(events, QueuePath.class)
				|| EntryPointFactory.isModified(events, OccProfile.class);
	}
}
