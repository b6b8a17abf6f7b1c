/*
 * Checks the editor states reached from an empty slot: the row editor (state 10), the item list
 * (11) and the part list (12). newCharacter reaches state 10 from a fresh main menu and returns
 * the Profile the editor writes into. The tests then compare its values, presets, active item and
 * chosen parts with what the keys did. Private menu fields are read by name through Harness.field.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class CharacterTest {

	static int at(String name) throws Exception {
		return ((Integer) Harness.field(name)).intValue();
	}

	static int preview() throws Exception {
		// The preview sprite's image id follows the character's values, so a change of value shows
		// up as a new id.
		return ((Sprite) Harness.field("character")).imageId;
	}

	/** From the main menu, fire on the empty slot 0 starts a new character. */
	static Profile newCharacter() throws Exception {
		Harness.toMenu();
		Harness.press(Harness.FIRE, Harness.FIRE);
		assertEquals(10, Harness.state());
		return GameCore.canvas.profileItems;
	}

	@Test
	public void theEditorMovesOverItsRowsChangesValuesAndLoadsPresets() throws Exception {
		Profile p = newCharacter();
		assertEquals(0x2bc, preview());
		// A new character's rows follow its first preset: A on, so going down reaches row 753.
		assertEquals(p.getValue(0, 6) != 0, Harness.field("enabledA"));
		assertEquals(p.getValue(0, 8) != 0, Harness.field("enabledB"));
		assertEquals(true, Harness.field("enabledC"));
		// With every row enabled, eight downs stop on the last row, 8.
		for (int i = 0; i < 8; i++)
			Harness.press(Harness.DOWN);
		assertEquals(8, at("selectedIndex"));
		for (int i = 0; i < 8; i++)
			Harness.press(Harness.UP);
		// Two lefts on row 1 take profile value 0 down to 0 and change the preview; up and right
		// on row 0 then load preset 1 into all ten values.
		Harness.press(Harness.DOWN, Harness.LEFT, Harness.LEFT);
		assertEquals(0, p.getValue(0, 0));
		assertEquals(0x42bf, preview());
		Harness.press(Harness.UP, Harness.RIGHT);
		byte[] preset = p.readPreset(1);
		for (int i = 0; i < 10; i++)
			assertEquals(preset[i], p.getValue(0, i));
		// Preset 1 has A off and row 750 disabled: both are skipped going down.
		Harness.press(Harness.DOWN, Harness.DOWN, Harness.DOWN, Harness.DOWN, Harness.DOWN);
		assertEquals(6, at("selectedIndex"));
		// Row 8 is skipped, so two downs from 6 reach 9 and one up from 9 comes back to 7.
		Harness.press(Harness.DOWN, Harness.DOWN);
		assertEquals(9, at("selectedIndex"));
		Harness.press(Harness.UP);
		assertEquals(7, at("selectedIndex"));
		// Left on toggle row 7 turns it on, so the down that follows can stop on row 8, and right
		// there changes value 6.
		Harness.press(Harness.LEFT, Harness.DOWN, Harness.RIGHT);
		assertEquals(8, at("selectedIndex"));
		int colour = p.getValue(0, 6);
		// Passing over the toggle row keeps the colour chosen below it.
		Harness.press(Harness.UP, Harness.DOWN);
		assertEquals(colour, p.getValue(0, 6));
		Harness.paint();
		// Back asks, and yes discards the character.
		Harness.press(Harness.SOFT_R);
		assertEquals(17, Harness.state());
		Harness.press(Harness.SOFT_L);
		assertEquals(14, Harness.state());
		// The discarded character was never saved, so slot 0 stays empty.
		assertFalse(GameCore.canvas.isSlotFilled(0));
	}

	@Test
	public void theItemListMakesTheChosenItemActive() throws Exception {
		Profile p = newCharacter();
		Harness.press(Harness.SOFT_L);
		Harness.tick(40);
		assertEquals(11, Harness.state());
		// The item list opens with its cursor on item 0, so two downs and fire make item 2 active.
		assertEquals(0, GameCore.canvas.posCmd);
		Harness.press(Harness.DOWN, Harness.DOWN, Harness.FIRE);
		assertEquals(2, p.activeItem);
		Harness.paint();
		Harness.press(Harness.SOFT_L);
		assertEquals(12, Harness.state());
	}

	@Test
	public void thePartListTakesFivePartsBeforeOk() throws Exception {
		Profile p = newCharacter();
		Harness.press(Harness.SOFT_L);
		Harness.tick(40);
		Harness.press(Harness.FIRE, Harness.SOFT_L);
		assertEquals(12, Harness.state());
		// A second fire on the same part unchooses it, leaving none.
		Harness.press(Harness.FIRE, Harness.FIRE);
		assertEquals(0, p.chosenParts());
		for (int i = 0; i < 6; i++)
			Harness.press(Harness.FIRE, Harness.DOWN);
		// Six fire/down pairs choose only five parts, and findSlot finds no sixth place.
		assertEquals(5, p.chosenParts());
		assertEquals(-1, p.findSlot(0, 5));
		Harness.paint();
		Harness.press(Harness.SOFT_L);
		assertEquals(13, Harness.state());
	}
}
