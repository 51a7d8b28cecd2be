package merlin.util;

import java.text.ParseException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.PredefTags;

/**
 * Tags typed as text: a list separated by white space, e.g. "staff floor2". A tag name is any run
 * of non-blank characters. Predefined tag names (those the program itself gives meaning, such as
 * the refuge tag) are reserved and only accepted where predefined tags are allowed.
 */
public class StringTagsUtil {

	private static Set<String> s_defaultPredefTags;

	/**
	 * The names of the program's predefined tags, which plain tag fields do not accept.
	 */
	public static synchronized Set<String> getDefaultPredefTags() {
		if (s_defaultPredefTags == null)
			s_defaultPredefTags = Collections.unmodifiableSet(new LinkedHashSet<>(PredefTags.NAMES));
		return s_defaultPredefTags;
	}

	/**
	 * Accepts a non-empty name without white space.
	 */
	public static Predicate<String> getValidTagNamePredicate() {
		return StringTagsUtil::isValidTagName;
	}

	private static boolean isValidTagName(String name) {
		if (name == null || name.isEmpty())
			return false;
		for (int i = 0; i < name.length(); ++i) {
			if (Character.isWhitespace(name.charAt(i)))
				return false;
		}
		return true;
	}

	/**
	 * The tags separated by single spaces, in the set's order; an empty or null set gives "".
	 */
	public static String format(Set<String> tags) {
		if (tags == null)
			return "";
		return String.join(" ", tags);
	}

	/**
	 * Reads the tags from text separated by white space, keeping their order and dropping
	 * repeats.
	 *
	 * @param allowEmpty whether text without any tag is accepted (giving an empty set)
	 * @param allowPredefs whether the names in predefTags are accepted
	 * @param predefTags the reserved names, compared without regard to case
	 * @throws ParseException for empty text when not allowed, or a reserved name when not allowed
	 */
	public static Set<String> parse(String text, boolean allowEmpty, boolean allowPredefs, Set<String> predefTags)
			throws ParseException {
		Set<String> tags = new LinkedHashSet<>();
		String src = text == null ? "" : text;
		int pos = 0;
		while (pos < src.length()) {
			while (pos < src.length() && Character.isWhitespace(src.charAt(pos)))
				++pos;
			int start = pos;
			while (pos < src.length() && !Character.isWhitespace(src.charAt(pos)))
				++pos;
			// Reached only when the text ends in white space.
			if (pos == start)
				break;
			String tag = src.substring(start, pos);
			// The error offset is the start of the tag in the text.
			if (!allowPredefs && isPredef(tag, predefTags))
				throw new ParseException(String.format(Intl.intl("\"%s\" is a predefined tag and cannot be used here."), tag), start);
			// The set drops exact repeats and keeps the first place. Repeats are compared with
			// case, so "A" and "a" are both kept, while reserved names are matched without case.
			tags.add(tag);
		}
		// Text made only of white space yields no tag and counts as empty.
		if (tags.isEmpty() && !allowEmpty)
			throw new ParseException(Intl.intl("At least one tag is required."), 0);
		return tags;
	}

	private static boolean isPredef(String tag, Set<String> predefTags) {
		// A null set means no name is reserved.
		if (predefTags == null)
			return false;
		// Locale.ROOT keeps case folding independent of the user's locale; for example, Turkish
		// rules map 'I' to a dotless i.
		String low = tag.toLowerCase(Locale.ROOT);
		for (String predef : predefTags) {
			if (predef.toLowerCase(Locale.ROOT).equals(low))
				return true;
		}
		return false;
	}
}
