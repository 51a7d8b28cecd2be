package inferno.sim.output;

import java.util.ArrayList;
import java.util.List;

/**
 * A table written as tab-separated text, each column padded to its widest cell so it lines up.
 */
public class TsvOutput {
	private final List<String[]> d_rows = new ArrayList<>();

	public void addRow(String[] row) {
		// Copy the array, so later changes by the caller do not alter the table; the cells
		// themselves are immutable strings.
		d_rows.add(row.clone());
	}

	@Override
	public String toString() {
		// Rows may differ in length; a column's width counts only the rows that have that column.
		int cols = 0;
		for (String[] row : d_rows)
			cols = Math.max(cols, row.length);
		int[] width = new int[cols];
		for (String[] row : d_rows)
			for (int c = 0; c < row.length; c++)
				width[c] = Math.max(width[c], row[c] != null ? row[c].length() : 0);
		StringBuilder sb = new StringBuilder();
		for (String[] row : d_rows) {
			for (int c = 0; c < row.length; c++) {
				String cell = row[c] != null ? row[c] : "";
				sb.append(cell);
				// The last cell of a row is neither padded nor followed by a tab; the others are
				// padded to the column width, then tabbed.
				if (c < row.length - 1) {
					for (int k = cell.length(); k < width[c]; k++)
						sb.append(' ');
					sb.append('\t');
				}
			}
			sb.append(System.lineSeparator());
		}
		return sb.toString();
	}
}
