/*
 * Runs whole flows from the main menu: the link prompt, making, naming and saving a character, the
 * slot chooser with delete, and the options that switch the game level. Each test restarts the
 * MIDlet with toMenu. The record stores outlive a restart, which the save test relies on. Checks
 * read the menu's state and fields of GameCore, GameCanvas and Profile directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CanvasTest {

	@Test
	public void yesOnTheLinkPromptOpensTheLinkAndQuits() throws Exception {
		Harness.toMenu();
		// From the first row, two ups wrap to row 4; the prompt's left soft key records the
		// pending link and stops the loop.
		Harness.press(Harness.UP, Harness.UP, Harness.FIRE);
		assertEquals(9, Harness.state());
		Harness.press(Harness.SOFT_L);
		assertEquals("http://localhost:8080/", GameCore.game.pendingUrl);
		assertTrue(GameCore.game.stopped);
	}

	/** Creates a character in slot 0 named by the keys, saves it and checks it is there after a restart. */
	@Test
	public void aNewCharacterIsNamedSavedAndKeptAfterARestart() throws Exception {
		Harness.toMenu();
		Harness.press(Harness.FIRE, Harness.FIRE);
		assertEquals(10, Harness.state());
		Harness.press(Harness.SOFT_L);
		Harness.tick(40);
		// Fire and the left soft key pass the item list; the five fire/down pairs fill the part
		// list so that its left soft key opens name entry.
		Harness.press(Harness.FIRE, Harness.SOFT_L);
		for (int i = 0; i < 5; i++)
			Harness.press(Harness.FIRE, Harness.DOWN);
		Harness.press(Harness.SOFT_L);
		assertEquals(13, Harness.state());
		GameCanvas c = GameCore.canvas;
		// Multi-tap: 2, 2 is B; 3 after it commits B and starts D; the pause commits D.
		Harness.press('2', '2', '3');
		Harness.tick(1300);
		// Four types G at the end of "BD"; each left commits it and moves the cursor, ending after
		// B, where 7 inserts P.
		Harness.press('4', Harness.LEFT, Harness.LEFT, '7');
		Harness.tick(1300);
		assertEquals("BPDG", c.getNameText().toString());
		// Clear removes the character before the cursor, the P just typed.
		Harness.press(Harness.CLEAR);
		assertEquals("BDG", c.getNameText().toString());
		// Only five of the nine taps on 9 add a W, so the name stops at 8 characters, 3 + 5.
		for (int i = 0; i < 8; i++) {
			Harness.press('9');
			Harness.tick(1300);
		}
		Harness.press('9');
		assertEquals("BWWWWWDG", c.getNameText().toString());
		// Fire ends name entry (state 18), and the left soft key saves and then plays, which
		// selects level 2.
		Harness.press(Harness.FIRE);
		assertEquals(18, Harness.state());
		Harness.press(Harness.SOFT_L);
		Harness.tick(40);
		assertEquals(2, GameCore.mainNode.counts[3]);

		Harness.toMenu();
		Harness.press(Harness.FIRE);
		assertEquals(14, Harness.state());
		assertTrue(GameCore.canvas.isSlotFilled(0));
		assertEquals("BWWWWWDG", GameCore.canvas.slotName(0).toString());
	}

	@Test
	public void theSlotChooserMovesOverItsRowsAndDeletesASavedCharacter() throws Exception {
		Harness.toMenu();
		GameCanvas c = GameCore.canvas;
		// Saves a character straight into slot 1 without the editor: choose the slot, set the
		// name, use an item, then endSave.
		c.selectSlot(1);
		c.getNameText().set("AB");
		c.profileItems.useItem(0);
		c.endSave();
		Harness.press(Harness.FIRE);
		assertEquals(0, c.slot);
		Harness.press(Harness.DOWN);
		assertEquals(1, c.slot);
		assertTrue(c.isSlotFilled());
		// From slot 1 two more downs and fire open state 15; down and fire confirm in 16, and the
		// left soft key deletes slot 1 and returns to the list.
		Harness.press(Harness.DOWN, Harness.DOWN);
		Harness.press(Harness.FIRE);
		assertEquals(15, Harness.state());
		Harness.press(Harness.DOWN, Harness.FIRE);
		assertEquals(16, Harness.state());
		Harness.press(Harness.SOFT_L);
		assertEquals(14, Harness.state());
		assertFalse(c.isSlotFilled(1));
	}

	@Test
	public void optionsSixtyAndSixtyOneAndPlayingASavedCharacterSwitchTheLevel() throws Exception {
		Harness.toMenu();
		// Rows 2 and 3 of the main menu select levels 0 and 3; only row 2 leaves a non-BaseScreen
		// current.
		Harness.press(Harness.DOWN, Harness.DOWN, Harness.FIRE);
		assertEquals(0, GameCore.mainNode.counts[3]);
		assertFalse(GameCore.getCurrent() instanceof BaseScreen);
		Harness.toMenu();
		Harness.press(Harness.DOWN, Harness.DOWN, Harness.DOWN, Harness.FIRE);
		assertEquals(3, GameCore.mainNode.counts[3]);
		Harness.toMenu();
		GameCore.canvas.getNameText().set("A");
		GameCore.canvas.profileItems.useItem(0);
		GameCore.canvas.endSave();
		// Fire opens the list and fire on the filled slot 0 plays it, which selects level 2, as a
		// new save does.
		Harness.press(Harness.FIRE, Harness.FIRE);
		Harness.tick(40);
		assertEquals(2, GameCore.mainNode.counts[3]);
	}
}
