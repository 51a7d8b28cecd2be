package merlin.data.egress.agents;

import java.io.Serializable;
import java.util.function.Consumer;
import java.util.stream.Stream;

import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.SimError;
import merlin.data.property.IDisplayProp;

import thunderheadeng.dependencies.DepCallback;

/**
 * An interface for a property of an occupant profile.
 * Profile props will correspond to occupant props, except when using distributions.
 * 
 * @param <OccT> the type of data in an occupant property
 * @param <ProfT> the type of data for a profile entry
 */
public interface IProfileProp<OccT, ProfT> extends IDisplayProp<ProfT>, Serializable {
	/**
	 * The key under which this prop's value is passed to the simulation.
	 */
	public Object getSimKey();
	
	/**
	 * Check whether the value of this prop in the occupant profile is invalid,
	 * passing any errors found to the given consumer.
	 */
	public void getValueErrors(MerlinData data, IMerlinObj obj, ProfT profVal, Consumer<? super SimError> errors);

	/**
	 * Convert the given occupant value to the appropriate profile value for this prop.
	 * This does not make sense if the prop uses distributions!
	 */
	public ProfT toProfileValue(OccT occVal);

	/**
	 * Builds one occupant's value from a profile sample; the seeds allow repeated calls to give
	 * the same result.
	 */
	public OccT toOccValue(OccProfile profile, ProfT profSampleVal, long sampleSeed, long orientSeed);

	/**
	 * The dependencies the profile value adds, so dependents are refreshed when what it refers to
	 * changes.
	 */
	public Stream<DepCallback<MerlinData, ICompElement, ProfT, ?>> streamDependencies();
}
