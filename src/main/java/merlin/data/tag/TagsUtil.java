/*
 * Converts between tag name strings and the Tag objects held in the model's tag tree, matching
 * names without regard to case. Both lookups go through getTagsCustom, which lowercases and
 * de-duplicates the requested names and hands each one to a strategy. One strategy reports missing
 * names; the other creates them and records their insertion as one undoable step. It also supplies
 * the weak dependency callback that links an element's tag set to the tags it contains.
 */
package merlin.data.tag;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import merlin.actions.Undo;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.property.PropertyDefs;
import merlin.util.Dependencies;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;

public class TagsUtil {

	public static Set<String> tagsAsStrings(Set<Tag> tags) {
		return tags.stream().map((tag) -> tag.getName()).collect(Collectors.toCollection(LinkedHashSet::new));
	}

	public static Set<Tag> getExistingTags(Set<String> names, MerlinData md, Consumer<String> unconverted) {
		// Names passed to unconverted are already lowercased, and a missing name is dropped from
		// the result because the null is filtered out.
		return getTagsCustom(names, md, (existingTags, lowTagStr) -> {
			Tag existing = existingTags.get(lowTagStr);
			if (existing == null)
				unconverted.accept(lowTagStr);
			return existing;
		});
	}

	public static Set<Tag> getOrCreateTags(Set<String> names, MerlinData md) {
		Set<Tag> newTags = new LinkedIdentityHashSet<>();

		Set<Tag> result = getTagsCustom(names, md, (existingTags, lowTagStr) -> {
			if (existingTags.containsKey(lowTagStr))
				return existingTags.get(lowTagStr);
			else {
				// A new tag takes the lowercased string as its name, so requesting "Exit" creates
				// a tag called "exit".
				Tag newTag = new Tag(lowTagStr);
				newTags.add(newTag);
				return newTag;
			}
		});

		if (!newTags.isEmpty()) {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			Undo.InsertOp op = new Undo.InsertOp(md.tags, newTags, md.tags.getMembers().size());
			//Perform tag creation
			Undo.insertEntry(md, op.perform());
		}
		return result;
	}

	private static Set<Tag> getTagsCustom(Set<String> names, MerlinData md, BiFunction<Map<String, Tag>, String, Tag> convertTag) {
		TagsComp root = md.tags;

		// toMap throws IllegalStateException if two existing tags have names that are equal
		// ignoring case.
		Map<String, Tag> existingTags = root.flatten(Tag.class)
				.stream()
				.collect(Collectors.toMap((tag) -> tag.getName().toLowerCase(), (tag) -> tag));

		// For the names {"Exit", "exit", "Lobby"}, the stream yields "exit" and then "lobby". Each
		// is converted once, nulls are removed, and the LinkedHashSet keeps that order.
		return names.stream()
				.map(String::toLowerCase)
				.distinct()
				.map((stag) -> (Tag) convertTag.apply(existingTags, stag))
				.filter((tag) -> tag != null)
				.collect(Collectors.toCollection(LinkedHashSet::new));
	}

	public static <T extends ICompElement> DepCallback<MerlinData, T, Set<Tag>, Tag> getTagCallback(IPropertySet.Prop<Set<Tag>> tagsProp) {
		return Dependencies.newDependencyInSet(tagsProp, DLink.WEAK, Tag.class, Predicates.alwaysTrue());
	}

	public static <SrcT extends ICompElement> void registerTagsDependency(PropertyDefs<SrcT> props) {
		props.registerDependency(MerlinData.TAGS, getTagCallback(MerlinData.TAGS));
	}

}
