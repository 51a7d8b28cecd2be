package merlin.util;

/**
 * An enum constant with a user-visible name and a longer description, shown for example as the
 * label and tooltip of an enum combo box.
 */
public interface ILabeledEnum {
	/**
	 * The short label, such as the combo box text.
	 */
	String getName();

	/**
	 * The longer text, such as the tooltip.
	 */
	String getDescription();
}
