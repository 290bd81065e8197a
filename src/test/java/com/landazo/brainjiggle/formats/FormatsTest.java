package com.landazo.brainjiggle.formats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.EditText;

import com.landazo.brainjiggle.R;
import com.landazo.brainjiggle.core.Task;
import com.landazo.brainjiggle.core.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FormatsTest {
	Context context = RuntimeEnvironment.getApplication();

	static Task task(String format, String answer) {
		return Task.loadFromXml("tasks/level_1/task_2", "<task><name>t</name>" + format + "<answer>" + answer + "</answer></task>");
	}

	static ChoiceFormat choice(int count, int variants, String answer) {
		StringBuilder v = new StringBuilder();
		for (int i = 1; i <= variants; i++)
			v.append("<variant id=\"").append(i * 10).append("\">v").append(i).append("</variant>");
		return (ChoiceFormat) task("<format type=\"choice\"><choice count=\"" + count + "\">" + v + "</choice></format>", answer).format;
	}

	@Test
	public void numberNeedsADigitAndComparesTheValue() {
		NumberFormat f = (NumberFormat) task("<format type=\"number\">n</format>", "12").format;
		EditText edit = (EditText) f.getView(context).findViewById(R.id.number_input_edit);
		assertFalse(f.tryAnswer());
		assertEquals(context.getString(R.string.wrong_answer_no_number), f.why(context));
		edit.setText("12.0");
		assertTrue(f.tryAnswer() && f.checkAnswer());
		assertFalse(f.answerChanged());
		edit.setText("13");
		assertTrue(f.answerChanged());
		assertFalse(f.checkAnswer());
	}

	@Test
	public void expressionIsAPatternOfAnyCaseWithSpacesAround() {
		ExpressionFormat f = (ExpressionFormat) task("<format type=\"expression\">w</format>", "((a )?towel)").format;
		EditText edit = (EditText) f.getView(context);
		edit.setText(" A Towel ");
		assertTrue(f.tryAnswer() && f.checkAnswer());
		edit.setText("towels");
		assertFalse(f.checkAnswer());
	}

	@Test
	public void choiceKeepsTheLastPicksUpToItsCountAndWantsTheExactSet() {
		ChoiceFormat f = choice(2, 4, "20, 40");
		f.getView(context);
		assertFalse(f.tryAnswer());
		f.onItemClick(0);
		f.onItemClick(1);
		f.onItemClick(3);
		// the first pick made room for the third
		assertEquals(Variant.Status.DEFAULT, f.variants.get(0).status);
		assertTrue(f.tryAnswer() && f.checkAnswer());
		f.onItemClick(3);
		f.onItemClick(2);
		assertFalse(f.checkAnswer());

		ChoiceFormat any = choice(0, 3, "10");
		any.getView(context);
		assertFalse(any.tryAnswer());
		assertEquals(context.getString(R.string.wrong_answer_at_least_required), any.why(context));
		any.onItemClick(0);
		assertTrue(any.tryAnswer() && any.checkAnswer());
	}

	@Test
	public void choiceTellsHowManyAreMissingInTheRightPluralForm() {
		Utils.changeLocale(context.getResources(), "ru");
		ChoiceFormat one = choice(1, 3, "10");
		assertEquals("Выберите один вариант.", one.why(context));
		ChoiceFormat two = choice(2, 3, "10");
		two.getView(context);
		two.onItemClick(0);
		assertEquals("Выберите 2 варианта. Выбрано: 1.", two.why(context));
		assertEquals("Выберите 5 вариантов.", choice(5, 6, "10").why(context));
		assertEquals("Выберите 21 вариант.", choice(21, 3, "10").why(context));
		two.onItemClick(1);
		assertEquals("", two.why(context));
	}

	@Test
	public void orderMovesATappedVariantUpAndTheFirstToTheEnd() {
		OrderFormat f = (OrderFormat) task("<format type=\"order\"><order><variant id=\"1\">a</variant>"
				+ "<variant id=\"2\">b</variant><variant id=\"3\">c</variant></order></format>", "2,3,1").format;
		ViewGroup list = (ViewGroup) f.getView(context);
		assertTrue(f.tryAnswer());
		assertFalse(f.checkAnswer());
		list.getChildAt(0).performClick();
		assertEquals(2, f.variants.get(0).id);
		assertEquals("a", ((android.widget.TextView) list.getChildAt(2).findViewById(R.id.variant_text)).getText());
		assertTrue(f.checkAnswer());
	}
}
