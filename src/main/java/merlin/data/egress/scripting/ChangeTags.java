/*
 * Defines a behavior action that adds, removes or replaces an occupant's tags. The operation and
 * the tag set live in a PropertySet keyed by the static OPERATION and TAGS descriptors. Every
 * write goes through set, which skips a value equal to the one getProp reports and otherwise
 * stores it and fires changedEvt for that property. clone and restoreFrom copy the property set
 * wholesale. The name is never stored: it is rebuilt from the operation's format function and the
 * tag names each time, which is why setName does nothing.
 */
package merlin.data.egress.scripting;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.util.MerlinUtil;
import merlin.util.StringTagsUtil;

import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.theUtil;

/**
 * Allows adding, removing, or setting the tags on an occupant.
 * 
 */
public class ChangeTags extends NamedMerlinObj implements IBehaviorAction, ICyclicSurrogate, IDirectDependent<MerlinData>
{
	/**
	 * Serial id
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Whether to add, remove, or set the tags.
	 */
	public enum Operation {
		/**
		 * Each constant carries a display name, a description, whether an empty tag set is
		 * acceptable (true only for SET), and a formatter. For example, ADD with tags {a, b}
		 * yields "+ " followed by the formatted tag list.
		 */
		ADD(Intl.intl("Add (+)"), Intl.intl("Adds the specified tags to the occupant."), false, tags -> String.format(Intl.intl("+ %s"), format(tags))),
		REMOVE(Intl.intl("Remove (-)"), Intl.intl("Removes the specified tags from the occupant."), false, tags -> String.format(Intl.intl("- %s"), format(tags))),
		SET(Intl.intl("Set"), Intl.intl("Sets the occupant's tags to the specified set."), true, tags -> String.format(Intl.intl("Set Tags: %s"), format(tags)));
		
		public final String name, description;
		public final Function<Set<String>, String> format;
		public final boolean tagsCanBeEmpty;
		private Operation(String name, String desc, boolean tagsCanBeEmpty, Function<Set<String>, String> format) {
			this.name = name;
			this.description = desc;
			this.format = format;
			this.tagsCanBeEmpty = tagsCanBeEmpty;
		}
	}
	
	/**
	 * Creates a display string to represent the given tags.
	 */
	private static String format(Set<String> tags)
	{
		// Joins the tag strings with "; ", passing 25 on to MerlinUtil.formatStrTags as its last
		// argument.
		return MerlinUtil.formatStrTags(tags, "; ", 25);
	}
	
	/**
	 * The add/remove/etc. operation to perform.
	 */
	public static final DisplayProp<Operation> OPERATION = DisplayProps.build(855282475, Operation.class, Operation.ADD,
			Intl.intl("Operation"),
			Intl.intl("Specifies how the tags should be applied to the occupant."))
		.attrMarkScenarioSupported()
		.attrFormatValue(op -> op.name)
		.attrToProp();
	
	/**
	 * The tags that may be applied to the occupant.
	 */
	public static final DisplayProp<Set<Tag>> TAGS = DisplayProps.buildGeneric(262350898, Set.class, theUtil.<Tag>emptySet(Tag.class),
		Intl.intl("Tags"),
		Intl.intl("The tags for the operation."))
	.attrMarkScenarioSupported()
	.attrFormatValue(tags -> StringTagsUtil.format(TagsUtil.tagsAsStrings(tags)))
	.attrToProp();
	
	/**
	 * Property types.
	 */
	public static final PropertyDefs<ChangeTags> PROP_TYPES;
	static {
		// Registers NAME, OPERATION and TAGS as the properties of this class, with an empty list
		// as the second argument.
		PROP_TYPES = new PropertyDefs<>(ChangeTags.class, List.of(),
			NAME, OPERATION, TAGS);
		
		// Attaches TagsUtil's tag callback to TAGS, so the snapshot taken through PROP_TYPES in
		// takeDepSnapshot covers the tags held in that property.
		PROP_TYPES.registerDependency(TAGS, TagsUtil.getTagCallback(TAGS));
	}
	
	/**
	 * All declared props.
	 */
	public static final List<Prop<?>> ALL_PROPS = IPropertySet.getAllDeclaredPublicStaticProps(ChangeTags.class);
	
	/**
	 * Property list for this object instance.
	 */
	private PropertySet d_props;
	
	/**
	 * Create a new 'ChangeTags' object.
	 * @param op the operation
	 * @param tags the tags.
	 */
	public ChangeTags(Operation op, Set<Tag> tags) {
		// The property set must exist before the set calls below, because set reads and writes
		// d_props.
		d_props = new PropertySet();
		
		set(OPERATION, op);
		set(TAGS, tags);
	}
	
	//
	// Restore/clone implementation.
	//
	@Override
	public Object getRestoreObj() { return clone(); }
	@Override
	public Object clone() {
		// Replaces the d_props reference that the copy received from super.clone with
		// d_props.clone(), so later set calls on the copy go to its own PropertySet.
		ChangeTags cpp = (ChangeTags) super.clone();
		cpp.d_props = this.d_props.clone();
		return cpp;
	}
	@Override
	public void restoreFrom(Object obj) {
		// Input that is not a ChangeTags, including null, is ignored without any change.
		if (!(obj instanceof ChangeTags))
			return;
		
		ChangeTags changeProfile = (ChangeTags) obj;
		
		// The loop writes straight into d_props and bypasses set, so no per-property changedEvt
		// fires. Only the pause/resume bracket surrounds the copy.
		pauseUpdates();
		
		// ALL_PROPS holds every public static Prop declared on the class, so all of them are
		// copied.
		for (Prop prop : ALL_PROPS) {
			d_props.setIfNotDefault(prop, changeProfile.d_props.get(prop));
		}
		
		resumeUpdates();
	}
	
	//
	//Naming
	//
	@Override
	public void setName(String name) { }
	/**
	 * Renaming is refused, because getName always derives the name from the current operation and
	 * tags.
	 */
	@Override
	public boolean isSetNameSupported() { return false; }
	/**
	 * Maps each Tag to its name before formatting. For example, REMOVE with tags named x and y
	 * gives "- " followed by the formatted x; y.
	 */
	@Override
	public String getName() { return formatName(get(OPERATION), theUtil.map(get(TAGS), NamedMerlinObj::getName)); }
	public static String formatName(Operation op, Set<String> tagNames)
	{
		return op.format.apply(tagNames);
	}
	
	//
	//Property implementation.
	//
	@Override
	public PropertyDefs<ChangeTags> getAllLocalProperties() { return PROP_TYPES; }
	@Override
	public Set<Object> getPropTypes(int options) { return PROP_TYPES.props(); }
	@Override
	public <T> void setProperty(Object property, T value) {
		// NAME goes to setName, which ignores it. Other Prop keys go through set. Any other key is
		// dropped.
		if (property == NAME)
			setName((String)value);
		else if (property instanceof Prop)
			set(((Prop<T>)property), value);
	}
	@Override
	public Object getProperty(Object property) {
		// Keys that are neither NAME nor a Prop return NOT_SUPPORTED rather than null.
		if (property == NAME)
			return getName();
		else if (property instanceof Prop)
			return get((Prop) property);
		else
			return ICompElement.NOT_SUPPORTED;
	}
	public <T> void set(Prop<T> prop, T value) {
		// An equal value returns early, so no change event fires. The comparison uses getProp, not
		// get.
		if (Objects.equals(getProp(prop), value)) return;
		
		// The store happens before changedEvt, so listeners that read the property already see the
		// new value.
		d_props.setIfNotDefault(prop, value);
		
		changedEvt(prop);
	}
	public <T> T get(Prop<T> prop) {
		return d_props.get(prop);
	}
	
	//
	// Behavioral action implementation
	//
	@Override
	public boolean mustBeLast() { return false; }
	@Override
	public boolean isTerminal() { return false; }
	@Override
	public boolean isImmediate() { return true; }
	
	//
	// ICyclicSurrogate
	//
	public boolean cyclicEquals(Object comparable,HashSet< UnorderedPair<Object, Object> > comparedSet)
	{
		if (comparable == this)
			return true;
		else if (comparable == null || getClass() != comparable.getClass())
			return false;
		
		ChangeTags comparableBehavior = (ChangeTags) comparable;
		// Operations are enum constants and are compared by identity. The tags are then compared
		// through surrogateSetsEqual, with comparedSet passed along for cyclic references.
		if (!(get(OPERATION) == comparableBehavior.get(OPERATION)))	return false;
		if (!theUtil.surrogateSetsEqual(get(TAGS), comparableBehavior.get(TAGS), comparedSet)) return false;
		
		return true;
	}
	
	//
	// IDirectDependent
	//
	@Override
	public void takeDepSnapshot(DepList<MerlinData> deps)
	{
		// All dependencies come from the property definitions, including the tag callback
		// registered for TAGS.
		PROP_TYPES.takeDepSnapshot(this, deps);
	}
}
