package plugin.ui.method;

import android.graphics.Paint;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TextViewMethod {
	/**
	 * 文字左右對齊: wraps the text of the TextView by words to the given width and pads the spaces
	 * of every wrapped line so that it fills the width. The last line of each paragraph keeps
	 * single spaces. Call it after layout (for example from post), because the width is 0 before.
	 *
	 * @param textView the view whose plain text is replaced by the justified text
	 * @param width    the view width in pixels; its padding is taken off. 0 or less changes nothing
	 */
	public static void setTextToJustify(TextView textView, int width) {
		// One pixel is kept free so that rounding in the layout never wraps a padded line again.
		float availableWidth = width - textView.getTotalPaddingLeft() - textView.getTotalPaddingRight() - 1;
		if (availableWidth <= 0) {
			return;
		}
		Paint paint = textView.getPaint();
		String[] paragraphs = textView.getText().toString().split("\n", -1);
		StringBuilder justified = new StringBuilder();
		for (int p = 0; p < paragraphs.length; p++) {
			if (p > 0) {
				justified.append("\n");
			}
			String paragraph = paragraphs[p].trim();
			if (paragraph.isEmpty()) {
				continue;
			}
			// Runs of spaces collapse, so text justified earlier is wrapped afresh.
			String[] words = paragraph.split(" +");
			List<String> line = new ArrayList<>();
			for (String word : words) {
				if (!line.isEmpty()
						&& paint.measureText(joinWords(line, 1, 0) + " " + word) > availableWidth) {
					justified.append(justifyLine(line, paint, availableWidth)).append("\n");
					line.clear();
				}
				line.add(word);
			}
			justified.append(joinWords(line, 1, 0));
		}
		textView.setText(justified.toString());
	}

	/**
	 * Spreads the spare width over the gaps between the words, one space at a time from the
	 * first gap on. A single word is returned as it is.
	 */
	private static String justifyLine(List<String> words, Paint paint, float availableWidth) {
		int gaps = words.size() - 1;
		String line = joinWords(words, 1, 0);
		if (gaps == 0) {
			return line;
		}
		float spaceWidth = paint.measureText(" ");
		if (spaceWidth <= 0) {
			return line;
		}
		int extraSpaces = (int) ((availableWidth - paint.measureText(line)) / spaceWidth);
		// Kerning can make the padded line wider than the estimate, so spaces are taken back
		// until it fits.
		while (extraSpaces > 0) {
			String padded = joinWords(words, 1 + extraSpaces / gaps, extraSpaces % gaps);
			if (paint.measureText(padded) <= availableWidth) {
				return padded;
			}
			extraSpaces--;
		}
		return line;
	}

	/**
	 * Joins the words with spacesPerGap spaces in every gap and one more in each of the first
	 * widerGaps gaps.
	 */
	private static String joinWords(List<String> words, int spacesPerGap, int widerGaps) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < words.size(); i++) {
			if (i > 0) {
				int spaces = spacesPerGap + (i <= widerGaps ? 1 : 0);
				for (int s = 0; s < spaces; s++) {
					builder.append(' ');
				}
			}
			builder.append(words.get(i));
		}
		return builder.toString();
	}
}
