/*
 * Defines the editable properties of an occupant profile and the fluent builders that create them.
 * Prop adds to DisplayProp a UI group, a simulation key, a geometry flag, an optional error
 * checker and an optional dependency callback. UnaryProp holds values that are edited directly.
 * DistProp stores a distribution-type value and turns it into one value per occupant through a
 * seeded ISampleVal. Builders gather attributes through chained attr* calls after init and create
 * the property in attrToProp. ProfileFunctionProp and ProfileFunction1dProp fit a Function1dProp
 * into the same profile-property interfaces, taking its name, description and markers from it.
 */
package merlin.data.egress.agents;

import java.io.ObjectStreamException;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.SimError;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.Function1dProp;
import merlin.data.property.IDisplayProp;
import merlin.data.property.IFormatValue;
import merlin.data.value.ConstFunction1d;
import merlin.data.value.IFunction1d;
import merlin.unitsystem.SIUS;
import merlin.util.MerlinUtil;

import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.TypedProp;

public class ProfileProps
{
	/**
	 * Grouping category
	 */
	public enum Group
	{
		/**
		 * NONE has an empty label, which matches the label Prop's constructor uses when the group
		 * is null.
		 */
		NONE(""),
		APPEARANCE(Intl.intl("Appearance")),
		CHARACTERISTICS(Intl.intl("Characteristics")),
		MOVEMENT(Intl.intl("Movement")),
		RESTRICTIONS(Intl.intl("Restrictions")),
		DOOR_CHOICE(Intl.intl("Door Choice")),
		OUTPUT(Intl.intl("Output")),
		ADVANCED(Intl.intl("Advanced")),
		ADVANCED_SPEED(Intl.intl("Advanced Speed")),
		ANIMATION(Intl.intl("Animation"));

		/**
		 * Passed to DisplayProp as the group display name and returned by getGroupDisplayName of
		 * the two function-wrapping properties.
		 */
		public final String displayStr;

		Group(String displayStr)
		{
			this.displayStr = displayStr;
		}
	}

	/**
	 * Get a description of errors whose existence prevents a valid MerlinData state.
	 */
	interface IGetErrors<T>
	{
		/**
		 * Reports problems by pushing each SimError into the consumer rather than returning them,
		 * so an implementation that pushes nothing reports no errors.
		 */
		void get(MerlinData md, IMerlinObj owner, T value, Consumer<? super SimError> errors);
	}

	/**
	 * An occupant profile editable property.
	 */
	public static abstract class Prop<OccT,ProfT> extends DisplayProp<ProfT> implements IProfileProp<OccT,ProfT>
	{
		private static final long serialVersionUID = 1L;

		/** key for this property, for simulation binding. Defaults to {@link #key} */
		public final Object simKey;
		/** The group this property appears in */
		public final Group group;
		/** Invalidates geometry when changed **/
		public final boolean geometric;

		/**
		 * Optional; when null, getValueErrors reports nothing.
		 */
		public final IGetErrors<ProfT> getErrors;
		/**
		 * Built once in the constructor from the dependency factory; null when no factory was
		 * given, and then streamDependencies yields an empty stream.
		 */
		public final DepCallback<MerlinData,ICompElement,ProfT,?> depCallback;

		<PropT extends Prop<OccT,ProfT>> Prop(
			Group group,
			String key,
			Object simKey,
			Class<ProfT> type,
			ProfT defVal,
			boolean geometric,
			String displayName, String description,
			IFormatValue<ICompElement,ProfT> formatValue,
			UnaryOperator<ProfT> cloneValue,
			IDisplayProp.ValEditorSupplier<ProfT> getValEditor,
			IGetErrors<ProfT> getErrors,
			Function<? super PropT,? extends DepCallback<MerlinData,ICompElement,ProfT,?>> dependency,
			Set<Object> markers
		)
		{
			// A null group becomes an empty group label for DisplayProp, but the group field below
			// still keeps the null.
			super(key, group!=null? group.displayStr : "", displayName, description, type, defVal, getValEditor, cloneValue, formatValue, markers);
			// The simulation key falls back to the property key, so key "speed" with no simKey
			// binds as "speed".
			this.simKey = simKey != null? simKey : key;
			this.group = group;
			this.geometric = geometric;
			// The dependency factory applied next receives this while a subclass constructor has
			// not yet set its own fields, so such a factory must not read them.
			this.getErrors = getErrors;
			// the dependency factory expects the concrete property type, which is this instance
			this.depCallback = dependency != null? (DepCallback<MerlinData,ICompElement,ProfT,?>) ((Function) dependency).apply(this) : null;
		}

		/**
		 * Java serialization hook: the stream gets an OccProfile.SerializedProp holding only this
		 * property's key, not its lambdas or other fields.
		 */
		protected Object writeReplace() throws ObjectStreamException
		{
			return new OccProfile.SerializedProp(getKey());
		}

		@Override
		public Object getSimKey()
		{
			return this.simKey;
		}

		@Override
		public String toString()
		{
			// For key "speed" this prints "[OccProfile.Prop:speed]".
			return "[OccProfile.Prop:"+this.key+"]";
		}

		@Override
		public ProfT cloneValue(ProfT value)
		{
			// Copies through the clone function handed to DisplayProp by the builder.
			return this.cloneValue.apply(value);
		}

		@Override
		public boolean testMarker(Object marker)
		{
			return this.markers.contains(marker);
		}

		@Override
		public Stream<?> streamMarkers()
		{
			return this.markers.stream();
		}

		@Override
		public void getValueErrors(MerlinData md, IMerlinObj owner, ProfT value, Consumer<? super SimError> errors)
		{
			// The error checker is optional, so a property without one never reports value errors.
			if(this.getErrors != null)
			{
				this.getErrors.get(md, owner, value, errors);
			}
		}

		@Override
		public Stream<DepCallback<MerlinData,ICompElement,ProfT,?>> streamDependencies()
		{
			// A property carries at most one dependency, built once in the constructor.
			return this.depCallback!=null? Stream.of(this.depCallback) : Stream.empty();
		}
	}

	/**
	 * Self-typed builder: BuilderT is the concrete builder, so each attr* call returns it for
	 * chaining. Defaults are group NONE, no simKey (the key is used), not geometric, no error
	 * checker and no dependency.
	 */
	public static abstract class PropTBuilder<OccT,ProfT,PropT extends Prop<OccT,ProfT>,BuilderT extends PropTBuilder<OccT,ProfT,PropT,BuilderT>> extends DisplayProps.TBuilder<ProfT,PropT,BuilderT>
	{
		protected Group group = Group.NONE;
		protected Object simKey = null;
		protected boolean geometric = false;
		protected IGetErrors<ProfT> getErrors;
		protected Function<? super PropT,? extends DepCallback<MerlinData,ICompElement,ProfT,?>> depCallback;

		protected BuilderT init(
			String key,
			Class<ProfT> type,
			ProfT defVal,
			String name,
			String desc
		)
		{
			// The cast only restores the concrete builder type so that chained calls keep their
			// subclass methods.
			return (BuilderT)super.init(key, type, defVal, name, desc);
		}

		public BuilderT attrGroup(Group group)
		{
			this.group = group;
			return (BuilderT) this;
		}

		public BuilderT attrSimKey(Object key)
		{
			this.simKey = key;
			return (BuilderT) this;
		}

		public BuilderT attrMarkGeometric()
		{
			this.geometric = true;
			return (BuilderT) this;
		}

		public BuilderT attrGetErrors(IGetErrors<ProfT> getErrors)
		{
			this.getErrors = getErrors;
			return (BuilderT) this;
		}

		/**
		 * RefT only constrains the callback passed in; the field stores it under a wildcard.
		 */
		public <RefT>BuilderT attrDependency(
			Function<? super PropT, ? extends DepCallback<MerlinData,ICompElement,ProfT,RefT>> dep
		)
		{
			this.depCallback = dep;
			return (BuilderT) this;
		}
	}

	/**
	 * A unary property for profiles, where the value is directly editable
	 */
	public static class UnaryProp<T> extends Prop<T,T> implements IProfilePropUnary<T>
	{
		private static final long serialVersionUID = 1L;

		<PropT extends UnaryProp<T>> UnaryProp(
			Group group,
			String key,
			Object simKey,
			Class<T> type,
			T defVal,
			boolean geometric,
			String displayName, String description,
			IFormatValue<ICompElement,T> formatValue,
			UnaryOperator<T> cloneValue,
			IDisplayProp.ValEditorSupplier<T> getValEditor,
			IGetErrors<T> getErrors,
			Function<? super PropT,? extends DepCallback<MerlinData,ICompElement,T,?>> dependency,
			Set<Object> markers
		)
		{
			super(group, key, simKey, type, defVal, geometric, displayName, description, formatValue, cloneValue, getValEditor, getErrors, dependency, markers);
		}
	}

	public static class UnaryPropTBuilder<T,PropT extends UnaryProp<T>,BuilderT extends UnaryPropTBuilder<T,PropT,BuilderT>> extends PropTBuilder<T,T,PropT,BuilderT>
	{
		/**
		 * Builds a new UnaryProp from the collected attributes on each call, so one builder can
		 * create several equal properties.
		 */
		@Override
		public PropT attrToProp()
		{
			return (PropT) new UnaryProp<T>(
				this.group,
				(String) this.key,
				this.simKey,
				this.type,
				this.defVal,
				this.geometric,
				this.name,
				this.desc,
				this.formatValue,
				this.cloneValue,
				this.valEditorSupplier,
				this.getErrors,
				this.depCallback,
				this.markers
			);
		}
	}

	public static class UnaryPropBuilder<T> extends UnaryPropTBuilder<T,UnaryProp<T>,UnaryPropBuilder<T>>
	{
	}

	/**
	 * Turns a profile's distribution value into one concrete value, using seeds so that the result
	 * can be repeated for a given profile and orientation.
	 */
	public interface ISampleVal<SampledT,DistT>
	{
		/**
		 * @param profile Occupant profile we're getting a value for
		 * @param distVal Input function
		 * @param profileSeed per-profile constant seed value
		 * @param orientSeed per-orientation variant seed value
		 * @return sampled value
		 */
		SampledT sampleValue(OccProfile profile, DistT distVal, long profileSeed, long orientSeed);
	}

	/**
	 * A profile property where the value is sampled from a property's value
	 * <p>
	 * The value is sampled based on a per-profile seed and per-profile orientation seed.
	 */
	public static class DistProp<SampledT,DistT> extends Prop<SampledT,DistT> implements IProfilePropDist<SampledT,DistT>
	{
		private static final long serialVersionUID = 1L;

		/** Seed for this distribution property, for value sampling. */
		public final long seed;

		/**
		 * Type of one sampled value, as opposed to the inherited type field, which holds the
		 * distribution type DistT.
		 */
		public final Class<SampledT> sampledType;
		public final IDisplayProp.ValEditorSupplier<SampledT> getSampledValEditor;
		/**
		 * Maps one sampled value back into a DistT; used by toProfileValue.
		 */
		public final Function<? super SampledT, ? extends DistT> newConstValue;
		/**
		 * Created by the factory passed to the constructor, which receives this property.
		 */
		public final ISampleVal<SampledT,DistT> sampleValue;

		public DistProp(
			Group group,
			String key,
			Object simKey,
			long seed,
			Class<DistT> distType,
			Class<SampledT> sampledType,
			DistT defVal,
			boolean geometric,
			String displayName, String description,
			IFormatValue<ICompElement,DistT> formatValue,
			UnaryOperator<DistT> cloneValue,
			IDisplayProp.ValEditorSupplier<DistT> getValEditor,
			IDisplayProp.ValEditorSupplier<SampledT> getDistValEditor,
			IGetErrors<DistT> getErrors,
			Function<? super DistProp<SampledT,DistT>, ? extends DepCallback<MerlinData,ICompElement,DistT,?>> dependency,
			Function<? super SampledT,? extends DistT> newConstValue,
			Function<? super DistProp<SampledT,DistT>,? extends ISampleVal<SampledT,DistT>> getSampleValue,
			Set<Object> markers
		)
		{
			super(group, key, simKey, distType, defVal, geometric, displayName, description, formatValue, cloneValue, getValEditor, getErrors, dependency, markers);
			this.sampledType = sampledType;
			this.getSampledValEditor = getDistValEditor;
			this.newConstValue = newConstValue;
			// The sampler factory gets this after sampledType, the sampled editor and
			// newConstValue are set but before seed is assigned, so seed still reads 0 inside the
			// factory.
			this.sampleValue = getSampleValue.apply(this);
			this.seed = seed;
		}

		@Override
		public long getSeed()
		{
			return this.seed;
		}

		@Override
		public Class<DistT> getDistType()
		{
			// The inherited type field holds the distType class that the constructor passed to
			// super.
			return this.type;
		}

		@Override
		public Class<SampledT> getSampledType()
		{
			return this.sampledType;
		}

		@Override
		public IDisplayProp.ValEditorSupplier<SampledT> getSampledValEditor()
		{
			return this.getSampledValEditor;
		}

		@Override
		public DistT toProfileValue(SampledT val)
		{
			// Converts one sampled value into a profile-level DistT through newConstValue.
			return this.newConstValue.apply(val);
		}

		@Override
		public SampledT toOccValue(OccProfile profile, DistT distVal, long profileSeed, long orientSeed)
		{
			// The profile and both seeds are passed through unchanged; how they combine is up to
			// the sampler.
			return this.sampleValue.sampleValue(profile, distVal, profileSeed, orientSeed);
		}
	}

	public static class DistPropTBuilder<SampledT,DistT,PropT extends DistProp<SampledT,DistT>,BuilderT extends DistPropTBuilder<SampledT,DistT,PropT,BuilderT>> extends PropTBuilder<SampledT,DistT,PropT,BuilderT>
	{
		protected Class<SampledT> sampledType = null;
		/**
		 * The seed stays 0 unless init sets it.
		 */
		protected long seed = 0l;
		protected IDisplayProp.ValEditorSupplier<SampledT> getSampledValEditor;
		protected Function<? super SampledT, ? extends DistT> valFromSample;
		protected Function<? super PropT, ? extends ISampleVal<SampledT,DistT>> getSampleValue;

		protected BuilderT init(
			String key,
			Class<DistT> distType,
			Class<SampledT> sampledType,
			DistT defVal,
			String name, String desc,
			long seed
		)
		{
			// The parent's return value is ignored because this overload returns its own builder
			// after recording sampledType and seed.
			super.init(key, distType, defVal, name, desc);
			this.sampledType = sampledType;
			this.seed = seed;
			return (BuilderT)this;
		}

		public BuilderT attrSampledValEditor(IDisplayProp.ValEditorSupplier<SampledT> editor)
		{
			this.getSampledValEditor = editor;
			return (BuilderT)this;
		}

		public BuilderT attrSampleVal(Function<? super PropT, ? extends ISampleVal<SampledT,DistT>> getSampleValue)
		{
			this.getSampleValue = getSampleValue;
			return (BuilderT)this;
		}

		public BuilderT attrValFromSample(Function<? super SampledT, ? extends DistT> valFromSample)
		{
			this.valFromSample = valFromSample;
			return (BuilderT)this;
		}

		@Override
		public PropT attrToProp()
		{
			// These checks run only with assertions enabled. Without them, a missing sampler
			// factory makes the DistProp constructor throw NullPointerException when applying it,
			// and a missing valFromSample fails only later, in toProfileValue.
			assert (this.valFromSample != null) : String.format("%s(%s) must supply attrNewConstValue", this.key.toString(), this.name);
			assert (this.getSampleValue != null) : String.format("%s(%s) must supply attrSampleVal", this.key.toString(), this.name);
			// The raw Function casts pass factories typed for PropT to constructor parameters
			// typed for DistProp<SampledT,DistT>.
			return (PropT) new DistProp<SampledT,DistT>(
				this.group,
				(String) this.key, this.simKey, this.seed,
				this.type,
				this.sampledType,
				this.defVal,
				this.geometric,
				this.name, this.desc,
				this.formatValue,
				this.cloneValue,
				this.valEditorSupplier, this.getSampledValEditor,
				this.getErrors, (Function) this.depCallback,
				this.valFromSample,
				(Function) this.getSampleValue,
				this.markers
			);
		}
	}

	public static class DistPropBuilder<SampledT,DistT> extends DistPropTBuilder<SampledT,DistT,DistProp<SampledT,DistT>,DistPropBuilder<SampledT,DistT>>
	{
	}

	/**
	 * A duplicate of {@link ProfileProps.Prop} in {@link IPropertySet}
	 */
	public static class ProfileFunctionProp extends IPropertySet.Prop<OccProfile.IProfileFunction> implements IProfilePropUnary<OccProfile.IProfileFunction>
	{
		private static final long serialVersionUID = 1L;

		/** The group this property appears in */
		public final Group group;
		/**
		 * Wrapped function property that supplies the display name, description, simulation key
		 * and markers.
		 */
		public final Function1dProp fprop;

		public ProfileFunctionProp(Group group, Function1dProp fprop)
		{
			// The default value is the FromLevelFundamental singleton, not fprop's own default.
			super(fprop.key, OccProfile.FromLevelFundamental.INSTANCE);
			this.group = group;
			this.fprop = fprop;
		}

		@Override
		public String getGroupDisplayName()
		{
			return this.group.displayStr;
		}

		@Override
		public String getDisplayName()
		{
			return this.fprop.getDisplayName();
		}

		@Override
		public Object getSimKey()
		{
			// Same as the key given to super, since both come from fprop.key.
			return this.fprop.key;
		}

		@Override
		public String getDisplayDesc()
		{
			return this.fprop.getDisplayDesc();
		}

		@Override
		public IDisplayProp.ValEditorSupplier<OccProfile.IProfileFunction> getValEditorSupplier()
		{
			// Each supplied editor is a sloped fundamental editor. Its fallback function is the
			// default's own function when the default is a ConstProfileFunction, and otherwise a
			// constant zero in the unit type of fprop's y axis. The md and inline arguments are
			// not used.
			return (md,inline) -> {
				return OccProfile.newSlopedFundEditor(this, () -> {
					return this.defVal instanceof OccProfile.ConstProfileFunction?
						((OccProfile.ConstProfileFunction)this.defVal).function
						:
						new ConstFunction1d(SIUS.newud(0d,this.fprop.y.unitType));
				});
			};
		}

		@Override
		public OccProfile.IProfileFunction cloneValue(OccProfile.IProfileFunction value)
		{
			// Returns the same instance rather than a copy.
			return value;
		}

		@Override
		public String formatValue(ICompElement src, OccProfile.IProfileFunction value)
		{
			// A non-null result of apply(null) is compared against fprop's predefined functions,
			// and the first equal one supplies its short description. When the result is null or
			// nothing matches, the value formats itself.
			IFunction1d constFunc = value.apply(null);
			if(constFunc != null)
			{
				Optional<Function1dProp.PredefFunction> pre = Stream.of(this.fprop.predef)
					.filter(p -> (p.func != null && p.func.equals(constFunc)))
					.findFirst();
				if(pre.isPresent())
				{
					return pre.get().shortDesc;
				}
			}
			return value.format();
		}

		/**
		 * No validation is done, so no errors are ever reported for these values.
		 */
		@Override
		public void getValueErrors(MerlinData md, IMerlinObj owner, OccProfile.IProfileFunction value, Consumer<? super SimError> errors)
		{
		}

		@Override
		public Stream<DepCallback<MerlinData,ICompElement,OccProfile.IProfileFunction,?>> streamDependencies()
		{
			return Stream.empty();
		}

		@Override
		public IPropertySet.Prop<OccProfile.IProfileFunction> asProp()
		{
			return this;
		}

		@Override
		public boolean testMarker(Object marker)
		{
			// Markers are read from fprop on each call rather than stored here.
			return this.fprop.testMarker(marker);
		}

		@Override
		public Stream<?> streamMarkers()
		{
			return this.fprop.streamMarkers();
		}
	}

	/**
	 * A duplicate of {@link ProfileProps.Prop} in {@link IPropertySet}
	 */
	public static class ProfileFunction1dProp extends TypedProp<IFunction1d> implements IProfilePropUnary<IFunction1d>
	{
		private static final long serialVersionUID = 1L;

		/** The group this property appears in */
		public final Group group;
		public final Function1dProp fprop;

		public ProfileFunction1dProp(Group group, Function1dProp fprop)
		{
			// Unlike ProfileFunctionProp, the default value and markers are taken from fprop. The
			// cast expects fprop.defVal to be an IFunction1d.
			super(fprop.key, IFunction1d.class, (IFunction1d) fprop.defVal, fprop.markers);
			this.group = group;
			this.fprop = fprop;
		}

		@Override
		public String getGroupDisplayName()
		{
			return this.group.displayStr;
		}

		@Override
		public String getDisplayName()
		{
			return this.fprop.getDisplayName();
		}

		@Override
		public Object getSimKey()
		{
			return this.fprop.key;
		}

		@Override
		public String getDisplayDesc()
		{
			return this.fprop.getDisplayDesc();
		}

		@Override
		public IDisplayProp.ValEditorSupplier<IFunction1d> getValEditorSupplier()
		{
			return this.fprop.getValEditorSupplier();
		}

		@Override
		public IFunction1d cloneValue(IFunction1d value)
		{
			return value;
		}

		@Override
		public String formatValue(ICompElement src, IFunction1d value)
		{
			// Units come from MerlinUtil.getDisplayUnitSupplier.
			return value.format(MerlinUtil.getDisplayUnitSupplier());
		}

		@Override
		public void getValueErrors(MerlinData md, IMerlinObj owner, IFunction1d value, Consumer<? super SimError> errors)
		{
		}

		@Override
		public Stream<DepCallback<MerlinData,ICompElement,IFunction1d,?>> streamDependencies()
		{
			return Stream.empty();
		}

		@Override
		public IPropertySet.Prop<IFunction1d> asProp()
		{
			return this;
		}

		public ProfileFunctionProp toProfileFunctionProp()
		{
			// Creates a new ProfileFunctionProp on each call that shares this group and fprop. Its
			// default value is FromLevelFundamental, not fprop's default.
			return new ProfileFunctionProp(this.group, this.fprop);
		}
	}

	/**
	 * @param group Property {@link Group}
	 * @param key Property {@link Prop#key key}
	 * @param type Value type
	 * @param defVal default value
	 * @param displayName property {@link Prop#name display name}
	 * @param description property {@link Prop#desc description}
	 * @return Unary profile property builder
	 */
	public static <T> UnaryPropBuilder<T> buildUnaryProp(
		Group group,
		String key,
		Class<T> type,
		T defVal,
		String displayName, String description
	)
	{
		// init runs first to fill in the key, type, default and texts, and then the group is set.
		// The caller chains any other attributes and finishes with attrToProp.
		return new UnaryPropBuilder<T>()
			.init(key, type, defVal, displayName, description)
			.attrGroup(group);
	}

	/**
	 * @param group Property {@link Group}
	 * @param key Property {@link Prop#key key}
	 * @param seed Distribution seed
	 * @param distType Value type
	 * @param sampledType Sampled value type
	 * @param defVal default value
	 * @param displayName property {@link Prop#name display name}
	 * @param description property {@link Prop#desc description}
	 * @return Distribution profile property builder
	 */
	public static <SampledT,DistT> DistPropBuilder<SampledT,DistT> buildDistProp(
		Group group,
		String key,
		long seed,
		Class<DistT> distType,
		Class<SampledT> sampledType,
		DistT defVal,
		String displayName, String description
	)
	{
		// The seed is passed to init last, after the texts, to match that overload's parameter
		// order; the caller must still supply attrValFromSample and attrSampleVal before
		// attrToProp.
		return new DistPropBuilder<SampledT,DistT>()
			.init(key, distType, sampledType, defVal, displayName, description, seed)
			.attrGroup(group);
	}
}
