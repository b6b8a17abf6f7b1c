/*
 * Tests the engine classes below the menu directly; the MIDlet is started only so that GameCore's
 * statics exist. It covers region painting with dirty tracking, the debug overlay, colour tweens
 * and layer states on a Stage, and focus chains. It also covers node lists and tables, loading
 * from a stream, level selection, key and sample tables, and NulString parsing. Scenes are built
 * by hand from Rotation boxes chained from a page's refs[5] through each box's refs[4], then
 * painted and probed pixel by pixel. The tests that change and read the view's counters hold
 * GameCore.lock while they do.
 */
import static org.junit.Assert.*;

import java.io.*;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class EngineTest {

	/**
	 * Written as 0xRRGGBB, the form Harness.pixel returns.
	 */
	static final int RED = 0xff0000, BLUE = 0x0000ff, WHITE = 0xffffff;

	/** The MIDlet started, then level 7's plain page made current. */
	static Node page() throws Exception {
		Harness.start();
		GameCanvas.selectLevel(7);
		return GameCore.getCurrent();
	}

	static Rotation box(int x, int y, int w, int h, int rgb) {
		Rotation r = new Rotation();
		r.x = (short) x;
		r.y = (short) y;
		r.width = (short) w;
		r.height = (short) h;
		// Splits 0xRRGGBB into three shorts from 0 to 255; for example, RED gives {255, 0, 0}.
		r.rgb = new short[] {(short) (rgb >> 16 & 255), (short) (rgb >> 8 & 255), (short) (rgb & 255)};
		return r;
	}

	static int px(Image f, int x, int y) {
		return Harness.pixel(f, x, y);
	}

	@Test
	public void paintDrawsEachRegionInItsClipMergingWithinTheTolerance() throws Exception {
		Node page = page(), v = GameCore.view;
		Rotation a = box(0, 0, 10, 10, RED), b = box(12, 0, 10, 10, RED), c = box(100, 100, 10, 10, BLUE);
		page.refs[5] = a;
		a.refs[4] = b;
		b.refs[4] = c;
		synchronized (GameCore.lock) {
			Image f = Harness.paint();
			assertEquals(0, px(f, 50, 50));
			assertEquals(BLUE, px(f, 105, 105));
			// A new mutable image starts white, so from here on white marks pixels the paint left
			// alone. counts[1] is the merge tolerance, run once at 1024 and once at 0.
			v.dirtyTracking = 1;
			assertEquals(1024, v.counts[1]);
			for (int tol = 1024; tol >= 0; tol -= 1024) {
				v.counts[1] = tol;
				a.invalidate();
				b.invalidate();
				c.invalidate();
				f = Harness.paint();
				assertEquals(RED, px(f, 5, 5));
				assertEquals(BLUE, px(f, 105, 105));
				assertEquals(WHITE, px(f, 50, 50));
				assertEquals(WHITE, px(f, 99, 105));
				// The gap between a and b is drawn only when their union (20 px² wasted) is one region.
				assertEquals(tol == 0 ? WHITE : 0, px(f, 11, 5));
				// After painting, the clip is back to the full view and the invalidation counter
				// counts[2] is 0.
				assertEquals(v.width, v.clipW);
				assertEquals(v.height, v.clipH);
				assertEquals(0, v.counts[2]);
			}
		}
	}

	@Test
	public void theDebugOverlayShowsCounts0LinesChangedByStarAndHash() throws Exception {
		Node page = page();
		// Each overlay line is one font height plus 1 pixel tall.
		int w = GameCore.canvas.getWidth(), th = GameCore.font.getHeight() + 1;
		page.refs[5] = box(0, 0, w, 300, RED);
		page.refs[7] = new String[] {"WWW", "WWW", "WWW"};
		page.debugFlags[3] = 1;
		// Three # and one * leave counts[0] at 2 overlay lines.
		Harness.press('#', '#', '#', '*');
		assertEquals(2, page.counts[0]);
		Image f = Harness.paint();
		// The two lines cover the top 2·th rows in black, with white text somewhere in them; the
		// red box shows below them.
		assertEquals(0, px(f, w - 1, 2 * th - 1));
		assertEquals(RED, px(f, w - 1, 2 * th));
		boolean text = false;
		for (int x = 0; x < w; x++)
			for (int y = 0; y < 2 * th; y++)
				text |= px(f, x, y) == WHITE;
		assertTrue(text);
	}

	@Test
	public void aColourTweenOnAStageInterpolatesCyclesAndInvalidates() throws Exception {
		Harness.start();
		Node v = GameCore.view;
		short[] t = Tools.newTable((short) 2, (byte) 2, (byte) 0, (byte) 3);
		Tools.writeSamples(0, (short) 0, new int[] {0, 0, 0}, t);
		Tools.writeSamples(1, (short) 100, new int[] {200, 100, 50}, t);
		// t[5] = 200 makes the samples cycle over 200 ms, with the colour going back from the last
		// sample to the first between 100 and 200. The ticks reach times 50, 100, 200 and 350; 350
		// is 150 into the cycle, halfway back, so {100, 50, 25}.
		t[5] = 200;
		Tween tw = new Tween();
		tw.coefficients = t;
		Rotation r = box(0, 0, 10, 10, 0);
		tw.attach(r, 8);
		Stage s = new Stage(0);
		s.schedule(tw, 0, 32767);
		int[] dt = {50, 50, 100, 150};
		short[][] rgb = {{100, 50, 25}, {200, 100, 50}, {0, 0, 0}, {100, 50, 25}};
		synchronized (GameCore.lock) {
			v.dirtyTracking = 1;
			int n = v.counts[2];
			for (int i = 0; i < 4; i++) {
				s.tick(dt[i]);
				assertArrayEquals(rgb[i], r.rgb);
				// Each tick that changes the colour invalidates the box once.
				assertEquals(n + i + 1, v.counts[2]);
			}
		}
	}

	@Test
	public void aLayerStateSchedulesAddsAndRemovesItsTracksGatedByTheStage() throws Exception {
		Harness.start();
		Stage s = new Stage(0);
		LayerState ls = new LayerState(0, 0);
		Tween p = ls.primaryTrack = new Tween(), q = ls.secondaryTrack = new Tween();
		ls.timeline = s;
		short[] d = Tools.newTable((short) 1, (byte) 2, (byte) 0, (byte) 3);
		assertTrue(ls.activate(3, d, null));
		assertSame(d, p.coefficients);
		assertFalse(ls.activate(2, d, d));
		// An offset of 100 makes attach schedule the primary track to start at 100 ms. Until the
		// stage has run that long, the timeline's canStart is false and activate refuses.
		ls.offset = 100;
		ls.attach(s);
		assertTrue(s.contains(p));
		assertFalse(s.contains(q));
		assertFalse(ls.activate(5, d, d));
		s.tick(100);
		// At 100 ms the switch goes through and takes the primary track off the stage; the next
		// attach schedules the secondary track.
		assertTrue(ls.activate(5, d, d));
		assertFalse(s.contains(p));
		ls.attach(s);
		assertTrue(s.contains(q));
		// reset unschedules the tracks, rewinds the stage to 0 and sets state -1, after which
		// activation passes even with null tables.
		ls.reset();
		assertFalse(s.contains(q));
		assertEquals(0, s.time);
		assertEquals(-1, ls.state);
		assertTrue(ls.activate(10, null, null));
		ls.attach(s);
		assertTrue(s.contains(p));
	}

	@Test
	public void focusMovesFromOneChainToTheOther() throws Exception {
		Harness.start();
		Node root = new Node(0), a1 = new Node(0), a2 = new Node(0), b1 = new Node(0), b2 = new Node(0);
		a1.setLink(root);
		a2.setLink(a1);
		b1.setLink(root);
		b2.setLink(b1);
		a1.focused = a2.focused = true;
		// Focus is cleared up a2's chain and set up b2's; the shared root ends unfocused.
		GameCore.moveFocus(a2, b2, 0);
		assertFalse(a1.focused || a2.focused || root.focused);
		assertTrue(b1.focused && b2.focused);
	}

	@Test
	public void theChainListsAndTablesOfTheCurrentNode() throws Exception {
		Node page = page(), a = new Node(0), b = new Node(0);
		a.setLink(page);
		// Inserting at -2 pushes onto the head of the current page's refs[5] chain, and each new
		// head points to the old one through refs[4].
		StoreUtil.insertNode((byte) 0, a, -2);
		assertSame(a, page.refs[5]);
		Tools.releaseNode(0);
		assertNull(page.refs[5]);
		assertNull(a.getParent());
		StoreUtil.insertNode((byte) 0, a, -2);
		StoreUtil.insertNode((byte) 0, b, -2);
		assertSame(b, page.refs[5]);
		assertSame(a, b.refs[4]);
		// Releasing the head of c -> b -> a promotes b and takes c out of the chain.
		Node c = new Node(0);
		StoreUtil.insertNode((byte) 0, c, -2);
		Tools.releaseNode(-2);
		assertSame(b, page.refs[5]);
		assertSame(a, b.refs[4]);
		assertNull(a.refs[4]);
		assertNull(c.refs[4]);
		Harness.paint();
		// Each list is made once and hung off gameNode, so a second call returns the same node.
		Node t = StoreUtil.getListA();
		assertSame(t, GameCore.gameNode.refs[4]);
		assertSame(t, StoreUtil.getListA());
		assertEquals(43, t.type);
		assertEquals(47, StoreUtil.getListB().type);
		assertSame(StoreUtil.getListB(), GameCore.gameNode.refs[2]);
		assertEquals(67, Tools.getPoolNode().type);
		assertSame(Tools.getPoolNode(), GameCore.gameNode.refs[5]);
		Tools.resizeTable(t, 2);
		StoreUtil.setEntryA(t, 1, 7);
		Tools.setEntryB(t, 1, 9);
		Tools.resizeTable(t, 4);
		Tools.resizeTable(t, 1);
		assertEquals(12, t.ints[1]);
		assertEquals(7, StoreUtil.getEntryA(t, 1));
		assertEquals(9, ((int[]) t.refs[0])[4]);
	}

	@Test
	public void aRotationAndATweenLoadTheirStateFromTheStream() throws Exception {
		Harness.start();
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bo);
		for (int i : new int[] {5, 6, 20, 30})
			o.writeShort(i);
		o.write(new byte[] {-1, 0, 16});
		o.writeShort(0);
		o.writeInt(8);
		o.writeBoolean(false);
		for (int i : new int[] {2, -1, 300})
			o.writeShort(i);
		Node rd = new Node(0);
		Rotation r = new Rotation();
		rd.refs[6] = new DataInputStream(new ByteArrayInputStream(bo.toByteArray()));
		rd.refs[1] = new Object[] {r};
		r.readState(rd);
		Tween tw = new Tween();
		tw.readState(rd);
		assertArrayEquals(new short[] {5, 6, 20, 30}, new short[] {r.x, r.y, r.width, r.height});
		assertArrayEquals(new short[] {255, 0, 16}, r.rgb);
		assertSame(r, tw.target);
		assertEquals(8, tw.command);
		assertEquals(1, tw.state);
		assertArrayEquals(new short[] {-1, 300}, tw.coefficients);
	}

	@Test
	public void selectLevelRecordsTheLevelAndMakesItsPageCurrentOnce() throws Exception {
		MenuScreen menu = Harness.start();
		GameCanvas.selectLevel(3);
		// The level goes into mainNode.counts[3]; choosing the current level again keeps its page.
		assertEquals(3, GameCore.mainNode.counts[3]);
		Node page = GameCore.getCurrent();
		assertNotSame(menu, page);
		GameCanvas.selectLevel(3);
		assertSame(page, GameCore.getCurrent());
		assertEquals(0, px(Harness.paint(), 50, 50));
	}

	@Test
	public void theKeyAndSampleTableRules() throws Exception {
		Harness.start();
		short[] c = Tools.newTable((short) 5, (byte) 2, (byte) 0, (byte) 1);
		for (int i = 0; i < 5; i++)
			c[7 + i] = (short) (10 * i);
		for (int a = 0; a < 50; a += 3)
			assertEquals("key for " + a, Math.min(a / 10, 4), Tools.findIndex(a, c));
		for (int a = 49; a >= 0; a -= 4)
			assertEquals("key for " + a, Math.min(a / 10, 4), Tools.findIndex(a, c));
		assertEquals(-1, Tools.findIndex(-5, c));
		// With c[5] = 0 a time before the first key gives -1; with a cycle of 25, -5 wraps to 20,
		// which is key 2.
		c[5] = 25;
		assertEquals(2, Tools.findIndex(-5, c));
		// bpc 1: signed bytes packed two per short
		short[] t = Tools.newTable((short) 2, (byte) 1, (byte) 0, (byte) 3);
		Tools.writeSamples(0, (short) 0, new int[] {-5, 100, 7}, t);
		Tools.writeSamples(1, (short) 10, new int[] {127, -128, 0}, t);
		int[] out = new int[6];
		// Samples from key 1 go to out[0..2] and samples from key 0 go to out[3..5]; the byte
		// extremes 127 and -128 survive the packing.
		StoreUtil.readSamples(1, out, 0, t);
		StoreUtil.readSamples(0, out, 3, t);
		assertArrayEquals(new int[] {127, -128, 0, -5, 100, 7}, out);
		// With three entries and d[5] = 0, indices clamp (-1 to 0, 3 to 2); with d[5] = 1 they
		// wrap (-1 to 2, 3 to 0).
		short[] d = {3, 0, 0, 0, 0, 0};
		assertArrayEquals(new int[] {0, 2, 1}, new int[] {GameCore.clampIndex(-1, d), GameCore.clampIndex(3, d), GameCore.clampIndex(1, d)});
		d[5] = 1;
		assertArrayEquals(new int[] {2, 0}, new int[] {GameCore.clampIndex(-1, d), GameCore.clampIndex(3, d)});
	}

	@Test
	public void aNulStringReadsTheValueOfEveryIntsDigits() {
		// Covers zero, negatives and both int extremes, including MIN_VALUE, whose magnitude is
		// one more than MAX_VALUE.
		for (int v : new int[] {0, -306, -123456789, 1234567890, Integer.MAX_VALUE, Integer.MIN_VALUE})
			assertEquals(v, new NulString(String.valueOf(v)).toInt());
	}
}
