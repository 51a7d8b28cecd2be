package merlin.data.egress.agents;

import merlin.data.property.IDisplayProp;

/**
 * An {@link IProfileProp} interface whose values use a statistical distribution to generate
 * values for occupant type.
 * 
 * @param <SampledT>
 *            the type of a dynamic entry for an occupant
 * @param <DistT>
 *            the type of the type of distribution
 */
public interface IProfilePropDist<SampledT, DistT> extends IProfileProp<SampledT, DistT> {
	/**
	 * Gets the seed for this prop.
	 */
	public long getSeed();

	/** The type of the distribution type */
	public Class<DistT> getDistType();

	/**
	 * Gets the UI editor supplier for the actual sampled values, which may be a subtype determined at runtime.
	 */
	public IDisplayProp.ValEditorSupplier<SampledT> getSampledValEditor();

	/**
	 * The type of the sampled values, which may be a subtype determined at runtime.
	 */
	public Class<SampledT> getSampledType();
}
