/*
 * Gives scripts lookups of occupant agents held in the KB, through the nested ApiV1 instance. Each
 * query reads the KB at call time: by exact name or regex through ScriptingUtil, by region
 * geometry, by a node's current usage, or by tag. Tag names match case-insensitively, and an
 * unknown tag throws IllegalArgumentException.
 */
package inferno.sim.scripting;

import inferno.data2.ANode;
import inferno.data2.MeasurementRegion;
import inferno.data2.Tag;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import thunderheadeng.geometry.search.ITest;

/**
 * Contains routines for referencing occAgents by their name and/or other
 * static properties.
 *
 *
 */
public class AgentsApi {
	public final ApiV1 v1;
	private KB d_kb;

	public AgentsApi(KB kb) {
		d_kb = kb;
		// ApiV1 is an inner class that reads d_kb through AgentsApi.this, so d_kb must be set
		// before v1 is used.
		this.v1 = new ApiV1();
	}

	public class ApiV1 {
		@Deprecated
		public List<OccAgent> getAllAgents() {
			// Copies the KB collection into a new list, so script edits to the result leave the
			// KB's collection unchanged.
			return new ArrayList<>(AgentsApi.this.d_kb.getAllAgentsEver());
		}

		public Collection<OccAgent> getAllAgentsEver() {
			return AgentsApi.this.d_kb.getAllAgentsEver();
		}

		public OccAgent find(String name) {
			return (OccAgent) ScriptingUtil.find(name, obj -> ((OccAgent) obj).getName(),
					AgentsApi.this.d_kb.getAllAgentsEver());
		}

		public List<OccAgent> findAll(String regexName) {
			return (List<OccAgent>) ScriptingUtil.findAll(regexName, obj -> ((OccAgent) obj).getName(),
					AgentsApi.this.d_kb.getAllAgentsEver());
		}

		
		/**
		 * Finds any agent contained in the given region.
		 */
		public List<OccAgent> findAll(MeasurementRegion r) {
			List<OccAgent> agentsCenterInside = new ArrayList<>();
			// findOccs supplies candidates from the area's test; the callback then keeps only
			// agents whose position lies inside the area.
			AgentsApi.this.d_kb.findOccs((ITest) r.area, true, (obj, ctmt) -> {
				OccAgent occ = (OccAgent) obj;
				if (r.area.contains(occ.getPos())) {
					agentsCenterInside.add(occ);
				}
			});
			return agentsCenterInside;
		}

		/**
		 * Finds any agent contained in the given node.
		 */
		public List<OccAgent> findAll(ANode node) {
			List<OccAgent> agents = new ArrayList<>();
			agents.addAll(node.getCurrentUsage());
			return agents;
		}

		public List<OccAgent> findAllTagged(String tagStr, Serializable location) {

			// filter the relevant agents by location
			List<OccAgent> locationAgents = switch (location) {
			case ANode node -> this.findAll(node);
			case MeasurementRegion measure -> this.findAll(measure);
			// Other location types fail with their class name as the message; a null location
			// throws NullPointerException, because a pattern switch without a null case does so.
			default -> throw new IllegalArgumentException(location.getClass().getName());
			};

			// filter location agents by tagged agents
			Predicate<OccAgent> tagFilter = getTagFilter(tagStr);
			// getTagFilter runs before filtering, so an unknown tag throws even when no agents are
			// at the location.
			return locationAgents.stream().filter(tagFilter).collect(Collectors.toList());

		}

		/*
		 * Returns all agents tagged with this tag.
		 */
		public List<OccAgent> findAllTagged(String tagStr) {
			List<OccAgent> tagResult;
			Tag tag = AgentsApi.this.d_kb.getTags().stream().filter(t -> t.name.equalsIgnoreCase(tagStr)).findFirst()
					.orElseThrow(IllegalArgumentException::new);
			// Each tagged id is turned into its agent through the KB.
			tagResult = tag.getTaggedAgents().stream().map(occId -> AgentsApi.this.d_kb.getAgent(occId))
					.collect(Collectors.toList());
			return tagResult;
		}

		private Predicate<OccAgent> getTagFilter(String tagStr) {
			Tag tagToFilter = AgentsApi.this.d_kb.getTags().stream().filter(t -> t.name.equalsIgnoreCase(tagStr))
					.findFirst().orElseThrow(IllegalArgumentException::new);

			return occ -> tagToFilter.getTaggedAgents().contains(occ.getId());
		}
	}

}
