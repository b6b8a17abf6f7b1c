/*
 * Runs a menu front end as a state machine kept in `state`. `enter` picks a start state and shows
 * loading state 1. In that state each `onEvent` call lets a worker thread run one loading step
 * under `GameCore.lock`. The last step switches to the start state and stops the thread. `render`,
 * `onKeys` and `onEvent` dispatch on `state`, and `setState` does each state's one-time setup.
 * That setup covers views, prompts, list layout and sprites. The other states play a timed intro,
 * edit profile values in a scrolling list, pick items and parts, take a multi-tap name and choose
 * one of three slots.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen extends BaseScreen implements Runnable {

	/**
	 * Option data built by `initStateData` and allocated as 15 shorts in load step 0. Index 0 is
	 * the option count, index 2 the selected row, and option ids start at index 5.
	 */
	private short[] stateData;
	/**
	 * Step counter for `updateLoadingState`; `enter` resets it to 0.
	 */
	private int loadStep;
	private int state = 0;
	/**
	 * State applied by the next key press once the canvas reports `switchPending`; 0 means nothing
	 * is waiting.
	 */
	private int pendingState = 0;
	/**
	 * `actionX` and `actionY` are handed to `canvas.setTarget` when state 2 is entered;
	 * `setAction` stores them.
	 */
	private int actionX = 0;
	private int actionY = -1;

	/**
	 * State that load step 2 switches to once loading is done.
	 */
	private int startState;

	private Thread loaderThread;
	/**
	 * 0 means run one loading step, 1 means a step has run and the thread polls every second, 2
	 * ends `run`.
	 */
	private int threadState;

	/* Carrier intro animation. */
	public int phase = -1;
	public Image carrierImage;
	/**
	 * `phaseTime` and `phaseDuration` use the units of the value passed to `onEvent`. `phaseTime`
	 * restarts at 0 on every phase change.
	 */
	private int phaseTime;
	private int phaseDuration;

	private Sprite character;
	private int headImageId;

	/**
	 * Ids of the settings rows in list order, where `selectedIndex` indexes this array.
	 * `handleEditorKeys`, `layoutCursor`, `setValue` and `paintSettings` test entries by value, so
	 * reordering changes which row does what.
	 */
	private static final short[] stateIds = {
		745,	746,	747,	748,
		749,	750,	751,	752,
		753,	754,	755,	756,
		757
	};

	/**
	 * `bufferA` and `bufferB` are 32-int buffers that `applySettings` fills through `table.fill`
	 * and passes to `canvas.fillBuffers`.
	 */
	private int[] bufferA = new int[1 << 5];
	private int[] bufferB = new int[1 << 5];
	private Sprite upArrow;
	private Sprite downArrow;
	private int selectedIndex;
	/**
	 * `listScroll` and `targetListScroll` are 16.16 fixed point pixel offsets of the settings
	 * list. `updateScroll` eases the first toward the second.
	 */
	private int listScroll;
	private int targetListScroll;
	/**
	 * `stepA` is the profile value index written by `setValue`, and -1 means none. `stepB` is the
	 * table row whose palettes fill the value strip, and -1 draws image frames instead.
	 */
	private int stepA;
	private int stepB;
	/**
	 * 16.16 horizontal offset of the value strip, eased toward `targetValueScroll` like
	 * `listScroll`.
	 */
	private int valueScroll;
	private int targetValueScroll;
	/**
	 * `paintSettings` draws the value strip only when this id is not 0xc3. `layoutCursor` always
	 * sets it to 0x2ae.
	 */
	private int markerImageId;
	private int selectedImageId;
	private int unselectedImageId;
	/**
	 * `valueIndex` is the current value of the selected row. `minValue` and `maxValue` bound it,
	 * except on row 0x2e9, which wraps through presets.
	 */
	private int valueIndex;
	private int minValue;
	private int maxValue;
	/**
	 * Name cursor position, kept between 0 and 8.
	 */
	private int inputPos = 0;

	/**
	 * `keyTimer`, `lastKeyIndex` and `charIndex` track multi-tap input. They hold the time since
	 * the last tap, the keypad row being cycled (-1 for none) and the letter within it.
	 */
	private int keyTimer = 0;
	private int lastKeyIndex = -1;
	private int charIndex = 0;

	/**
	 * Three row enables. They make `layoutCursor` step over rows 753, 756 and 750, and make
	 * `paintSettings` draw rows 0x2f1, 0x2f4 and 0x2ee with their disabled images.
	 */
	private boolean enabledA;
	private boolean enabledB;
	private boolean enabledC;

	/**
	 * Colour indices for `paintBands`. Pattern A fills the settings list strip, and B and C fill
	 * the upper and lower parts of `paintPanel`.
	 */
	private static final int[] barPatternA = {11, 12, 13, 14, 15, 14, 13, 12, 11};
	private static final int[] barPatternB = {16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30};
	private static final int[] barPatternC = {31, 32, 33, 34, 35, 36, 37, 38, 39};

	/**
	 * Multi-tap letters per keypad row, indexed by `keyToIndex`. Repeated taps cycle through a row
	 * and wrap back to its first entry.
	 */
	private static final char[][] keypadLetters = {
		{'1'},
		{'A', 'B', 'C', '2'},
		{'D', 'E', 'F', '3'},
		{'G', 'H', 'I', '4'},
		{'J', 'K', 'L', '5'},
		{'M', 'N', 'O', '6'},
		{'P', 'Q', 'R', 'S', '7'},
		{'T', 'U', 'V', '8'},
		{'W', 'X', 'Y', 'Z', '9'},
		{'0'}
	};

	/**
	 * True while a tapped character is shown but the cursor has not yet moved past it.
	 */
	private boolean keyPending = false;
	/**
	 * True when the slot screen cursor sits on row 3, the row past the three slots.
	 */
	private boolean inEditMode;

	/**
	 * The sprites are created empty, and `setState` and `selectCharacter` load their images later.
	 */
	public MenuScreen(GameCanvas canvas) {
		super(canvas);
		canvas.flags = 197379;
		upArrow = new Sprite();
		downArrow = new Sprite();
		character = new Sprite();
		character.setVisible(false);
	}

	/**
	 * Example: `enter(-1)` sets `startState` to 7 and shows state 1. Once loading finishes, state
	 * 7 follows. Targets 4 and 5 are entered at once with 6 as the start state.
	 */
	public final void enter(int target) {
		resetScreen();
		super.canvas.clearAll();
		if (target == -1) {
			target = 7;
		}
		this.startState = target;
		if (target == 4 || target == 5) {
			this.startState = 6;
			setState(target);
		} else {
			setState(1);
		}
		// Restarting at step 0 makes the next load rebuild `stateData` and replay the intro sound.
		loadStep = 0;
	}

	private void beginLoad(int i) {
		super.canvas.setLoad(i);

		// A loader thread that ended after its last step is replaced, so a later entry loads again.
		if (loaderThread == null || !loaderThread.isAlive()) {
			loaderThread = new Thread(this);
			threadState = 0;
			loaderThread.start();
		} else {
			threadState = 0;
		}
	}

	/**
	 * Runs one loading step each time `threadState` is set back to 0. Setting it to 1 before the
	 * step makes the thread wait for the next `beginLoad` unless the step ends loading with 2.
	 */
	public final void run() {
		while (threadState != 2) {
			if (threadState != 0) {
				try {

					synchronized (this) {
						wait(1000L);
					}
					continue;

				} catch (InterruptedException e) {
					continue;
				}
			}
			threadState = 1;
			// The step may switch the state, so it runs under the lock that painting takes.
			synchronized (GameCore.lock) {
				updateLoadingState();
			}
		}
	}

	/**
	 * Returns early while the canvas is still loading. Step 1 stays put until `canvas.isReady(4)`,
	 * so it may take several events. Step 2 enters the start state and ends the thread.
	 */
	private void updateLoadingState() {
		GameCanvas canvas;

		if ((canvas = super.canvas).isLoading()) {
			return;
		}

		switch (loadStep) {

			case 0:
				stateData = new short[15];
				initStateData(-1);
				playIntro();
				loadStep++;
				// The option data is built before `finishLoad`, so the first paint of the menu
				// finds it ready.
				canvas.finishLoad();
				return;

			case 1:
				if (canvas.isReady(4)) {
					loadStep++;
				}
				break;

			case 2:
				setState(startState);
				threadState = 2;
				break;
		}
	}

	private void playIntro() {
		super.canvas.sound.play(10);
	}

	public final void onHide() {}

	/**
	 * Sets the canvas mode and stops sound whenever the screen is shown.
	 */
	public final void onShow() {
		super.canvas.setMode(3076, -1);
		super.canvas.playSound(-1);
		super.canvas.sound.stop();
	}

	/**
	 * Each state draws its own layers in order. Prompt states draw their base screen first so that
	 * the dimming and prompt sit on top of it.
	 */
	public final void render(Graphics graphics) {
		GameCanvas canvas = super.canvas;

		// While a modal is open, only the backdrop, overlay and HUD are drawn, whatever the state.
		if (canvas.modalId != -1) {
			paintBackdrop(graphics);
			canvas.drawOverlay(graphics);
			canvas.drawHud(graphics);
			return;
		}

		switch (state) {
		case 1:
			canvas.drawScreen(graphics);
			break;
		case 5:
			fillBackground(graphics, 0x4d);
			paintPrompt(graphics);
			canvas.drawHud(graphics);
			break;
		case 6:
			paintPhase(graphics);
			break;
		case 7:
			paintBackdrop(graphics);
			paintMainMenu(graphics);
			break;
		case 8:
			paintOptionList(graphics, 0x3);
			canvas.drawHud(graphics);
			break;
		case 9:
			paintBackdrop(graphics);
			paintMainMenu(graphics);
			// Prompt states draw their base screen dimmed under the prompt; their key handling
			// accepts or cancels back to that base.
			canvas.dimScreen(graphics);
			paintPrompt(graphics);
			canvas.drawHud(graphics);
			break;
		case 10:
			paintSettings(graphics);
			break;
		case 11:
			paintDetails(graphics);
			break;
		case 12:
			paintStats(graphics);
			break;
		case 13:
			paintHelp(graphics);
			break;
		case 15:
		case 14:
			paintEditor(graphics);
			break;
		case 16:
			paintEditor(graphics);
			canvas.dimScreen(graphics);
			paintPrompt(graphics);
			canvas.drawHud(graphics);
			break;
		case 17:
			paintSettings(graphics);
			canvas.dimScreen(graphics);
			paintPrompt(graphics);
			canvas.drawHud(graphics);
			break;
		case 18:
			paintHelp(graphics);
			canvas.dimScreen(graphics);
			paintPrompt(graphics);
			canvas.drawHud(graphics);
			break;
		case 19:
			paintBackdrop(graphics);
			paintMainMenu(graphics);
			canvas.dimScreen(graphics);
			paintPrompt(graphics);
			canvas.drawHud(graphics);
			break;
		}
	}

	/**
	 * Key handling runs in a fixed order: nothing in state 1, then a deferred switch, then waiting
	 * for loading, then any open modal, and only then the current state.
	 */
	public final void onKeys(int x, int y) {
		if (state == 1) {
			return;
		}

		GameCanvas canvas;
		if ((canvas = super.canvas).switchPending && pendingState != 0) {
			setState(pendingState);
			canvas.consumeSwitch();
			pendingState = 0;
			return;
		}

		if (canvas.isLoading()) {
			return;
		}

		// When the modal closes, `setState(state)` runs the current state's setup again, which
		// restores the view and layout that `setState` clears.
		if (canvas.modalId != -1) {
			canvas.modalKeys(x, y);
			if (canvas.modalId == -1) {
				setState(state);
			}
			return;
		}

		switch (state) {

			case 5:
				if (hit(x, y, 0x1020, 0x100)) {
					canvas.sound.setMuted(true);
					setPendingState(1);
				} else if (hit(x, y, 0, 0x200)) {
					canvas.sound.setMuted(false);
					setPendingState(1);
				}
				break;

			case 6:
				handleIntroKey(x, y);
				break;

			case 7:
				// Confirm runs the option at `stateData[5 + selected]`, back opens the quit prompt
				// 19, and any other key is passed to `canvas.selectOption` to move the selection.
				if (hit(x, y, 0x1020, 0x10)) {
					int index = 5 + stateData[2];
					handleOption(stateData[index]);
				} else if (hit(x, y, 0, 0x4)) {
					setState(19);
				} else {
					canvas.selectOption(stateData, x);
				}
				break;

			case 8:
				moveSelection(x, y);
				if (hit(x, y, 0, 0x4)) {
					setState(7);
				}
				break;

			case 9:
				if (hit(x, y, 0x1020, 0x100)) {
					canvas.openItem(canvas.optionId, true);
				} else if (hit(x, y, 0, 0x204)) {
					setState(7);
				}
				break;

			case 10:
				handleEditorKeys(x, y);
				break;

			case 11:
				handleItemKeys(x, y);
				break;

			case 12:
				handlePartKeys(x, y);
				break;

			case 13:
				handleDigitKeys(x, y);
				break;

			case 15:
			case 14:
				handleSlotKeys(x, y);
				break;

			case 16:
				if (hit(x, y, 4128, 256)) {
					canvas.clearSlot(canvas.slot);
					canvas.clearSelection();
					setState(14);
				} else if (hit(x, y, 0, 512)) {
					setState(15);
				}
				break;

			case 17:
				if (hit(x, y, 4128, 256)) {
					setState(14);
				} else if (hit(x, y, 0, 516)) {
					setState(10);
				}
				break;

			case 18:
				// Saving ends and `GameCanvas.saving` is cleared before `setAction` defers state
				// 2, so the save finishes on this key press.
				if (hit(x, y, 4128, 256)) {
					canvas.beginSave();
					canvas.endSave();
					GameCanvas.saving = false;
					setAction(2, -1);
				} else if (hit(x, y, 0, 516)) {
					setState(13);
				}
				break;

			case 19:
				if (hit(x, y, 4128, 256)) {
					setState(3);
				} else if (hit(x, y, 0, 516)) {
					setState(7);
				}
				break;
		}
	}

	/**
	 * In state 1 every event triggers one loading step. In the other states the event value is fed
	 * to the timers and sprite animations as elapsed time.
	 */
	public final void onEvent(int id) {
		if (state == 1) {
			beginLoad(id);
			return;
		}

		switch (state) {

			case 6:
				advancePhase(id);
				break;

			case 7:
			case 8:
				break;

			case 10:
				animateCharacter(id, false);
				updateScroll(id);
				break;

			case 11:
			case 12:
				animateCharacter(id, true);
				if (state == 12) {
					notifyChange(id);
				}
				break;

			case 13:
				tickKeyTimer(id);
				break;

			case 14:
				animateCharacter(id, false);
				break;
		}
	}

	/**
	 * `oldState` lets a state keep its layout when it is re-entered from a related state.
	 */
	public final void setState(int newState) {
		GameCanvas canvas = super.canvas;
		int oldState = this.state;

		this.state = newState;
		canvas.clearLayout();
		// Layout is cleared on every entry, even when re-entering the same state after a modal.
		canvas.resetLayout();

		switch (newState) {

			case 1:
				canvas.setView(0, 0);
				break;

			case 2:
				canvas.setTarget(actionX, actionY);
				break;

			case 3:
				canvas.quit();
				break;

			case 5:
				canvas.setView(512, 256);
				setPrompt(78, 79);
				break;

			case 6:
				canvas.playSound(10);
				canvas.setPhaseMode(2);
				canvas.setView(0, 0);
				startIntro();
				break;

			case 7:
				canvas.playSound(10);
				// Phase 18 makes `paintMainMenu` draw the panel, title, every row and the footer
				// at their final positions with no animation.
				phase = 18;
				canvas.setMode(2, 0);
				canvas.setView(0, 16);
				break;

			case 8:
				layoutOptions();
				canvas.setView(4, 0);
				break;

			case 9:
				setPrompt(991, 63);
				canvas.setView(512, 256);
				break;

			case 10:
				upArrow.load(678, 20);
				downArrow.load(676, 20);
				// Coming back from 11 or 17 keeps the list cursor. Coming back from 11 also
				// reloads the character for the settings view, and any other entry puts the cursor
				// on row 0 at once.
				if (oldState == 11 || oldState == 17) {
					if (oldState == 11) {
						selectCharacter(false);
					}
				} else {
					layoutCursor(0, 0);
				}
				canvas.setView(4, 2);
				break;

			case 11:
				layoutList();
				selectCharacter(true);
				canvas.loadText(758, 1, super.font);
				canvas.setView(4, canvas.profileItems.activeItem != -1 ? 2 : 0);
				break;

			case 12:
				layoutSettings();
				selectCharacter(true);
				canvas.loadText(772, 1, super.font);
				canvas.setView(4, canvas.profileItems.chosenParts() == 5 ? 2 : 0);
				break;

			case 13:
				// Returning from the save prompt 18 keeps the name being typed; any other entry
				// resets input to the end of the stored name.
				if (oldState != 18) {
					resetInput();
				}
				canvas.setView(4, canvas.nameLength() != 0 ? 2 : 0);
				break;

			case 14:
				inEditMode = false;
				applySettings(false);
				canvas.setView(4, 16);
				break;

			case 15:
				inEditMode = false;
				// Slot 0 is selected again and the settings are applied only when another slot was
				// selected.
				if (canvas.slot != 0) {
					canvas.selectSlot(0);
					applySettings(false);
				}
				canvas.setView(64, (canvas.isSlotFilled()) ? 32 : 0);
				break;

			case 16:
				canvas.setView(512, 256);
				setPrompt(55, 54);
				break;

			case 17:
				setPrompt(57, 56);
				canvas.setView(512, 256);
				break;

			case 18:
				setPrompt(58, 52);
				canvas.setView(512, 256);
				break;

			case 19:
				setPrompt(68, 42);
				canvas.setView(512, 256);
				break;
		}
	}

	/**
	 * Only stores the state. `onKeys` applies it once `switchPending` is set.
	 */
	private void setPendingState(int pending) {
		pendingState = pending;
		// requestSwitch is called only when hasSwitch() is false. The switch itself happens on
		// the next press, through switchPending.
		if (!super.canvas.hasSwitch()) {
			super.canvas.requestSwitch();
		}
	}

	private void setAction(int x, int y) {
		actionX = x;
		actionY = y;
		setPendingState(2);
	}

	/**
	 * Fills the option data from the profile level and then appends six option ids in display
	 * order. `handleOption` acts on those ids.
	 */
	public final void initStateData(int token) {
		short[] data;

		GameCanvas.fillData(data = stateData, 50, super.canvas.profileLevel);
		GameCanvas.addOption(data, 985);
		GameCanvas.addOption(data, 59);
		GameCanvas.addOption(data, 60);
		GameCanvas.addOption(data, 61);
		GameCanvas.addOption(data, 63);
		GameCanvas.addOption(data, 42);
		GameCanvas.fillRange(data, token);
	}

	/**
	 * The ids match those added in `initStateData`, plus 51 and 990. Ids 51 and 985 both open the
	 * slot screen with slot 0 selected.
	 */
	private void handleOption(int id) {
		GameCanvas canvas = super.canvas;
		switch (id) {
			case 51:
			case 985:
				canvas.selectSlot(0);
				setState(14);
				return;
			case 42:
				setState(19);
				break;
			case 59:
				setState(8);
				return;
			case 60:
				canvas.setPage(0);
				return;
			case 61:
				canvas.setPage(3);
				return;
			case 63:
				setState(9);
				return;
			case 990:
				super.canvas.openItem(super.canvas.itemIndex, false);
				return;
		}
	}

	/* ---------- Carrier intro animation. ---------- */

	private void startIntro() {
		// The intro starts at phase -1 with music stopped.
		super.canvas.stopMusic();
		advancePhaseTo(-1);
	}

	private void advancePhaseTo(int p) {
		int duration = 0;

		switch (p) {
			case -1:
				duration = 2000;
				try {
					// If loading fails, `carrierImage` keeps its earlier value.
					carrierImage = Image.createImage("/carrier.png");
				} catch (Exception e) {
					/* Loading errors are ignored. */
				}
				break;
			case 0: duration = 500; break;
			case 1: duration = 1000; break;
			case 2: duration = 2000; break;
			case 3: duration = 600; break;
			case 4: duration = 500; break;
			case 5: duration = 600; break;
			case 6: duration = 300; break;
			case 7: duration = 750; break;
			case 8: duration = 700; break;
			case 9: duration = 600; break;
			case 10: duration = 600; break;
			case 11: duration = 300; break;
			case 12: duration = 750; break;
			case 13: duration = 750; break;
			case 14: duration = 500; break;
			case 15: duration = 750; break;
			case 16:
				// 200 per option row, matching the row reveal in paintMainMenu; e.g. 4 options give
				// 800, and 0 options end the phase on the next tick.
				duration = stateData[0] * 200;
				break;
			case 17:
				duration = 500;
				break;
			case 18:
				setState(7);
				break;
		}

		this.phase = p;
		phaseTime = 0;
		phaseDuration = duration;
	}

	/**
	 * Leftover time is dropped on a change. For example, `phaseTime` 2100 in phase -1, which lasts
	 * 2000, moves to phase 0 with `phaseTime` 0. A phase with duration 0 moves on at the next
	 * tick.
	 */
	private void advancePhase(int dt) {
		phaseTime += dt;
		// Phase 13 waits for a key: its timer wraps at 750 to drive the blink instead of
		// advancing. Only handleIntroKey moves it on to 14.
		if (phaseTime >= phaseDuration) {
			if (phase == 13) {
				phaseTime %= 750;
			} else {
				advancePhaseTo(phase + 1);
			}
		}
	}

	private void handleIntroKey(int x, int y) {
		if (phase == 13 && hit(x, y, 4128, 0)) {
			advancePhaseTo(phase + 1);
		}
	}

	/**
	 * Each phase paints its own layers. Phases 15 to 17 paint the menu over the backdrop that
	 * stays after the intro.
	 */
	private void paintPhase(Graphics graphics) {
		switch (phase) {

			case -1:
				/* Carrier logo on white. */
				Displayable canvas = super.canvas;
				graphics.setColor(0xffffff);
				graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
				graphics.drawImage(carrierImage, canvas.getWidth() / 2, canvas.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
				break;

			case 0:
				fillBackground(graphics, 0x0);
				break;

			case 1:
				paintCarrier(graphics);
				paintFadeOut(graphics, phaseDuration - phaseTime, phaseDuration);
				break;

			case 2:
				paintCarrier(graphics);
				break;

			case 3:
				paintCarrier(graphics);
				paintFadeOut(graphics, phaseTime, phaseDuration);
				break;

			case 4:
				fillBackground(graphics, 0x0);
				break;

			case 5:
				fillShade(graphics, phaseTime, phaseDuration);
				break;

			case 6:
				fillBackground(graphics, 0x1);
				break;

			case 7:
				fillBackground(graphics, 0x1);
				paintLayers(graphics);
				paintFadeIn(graphics, phaseDuration - phaseTime, phaseDuration);
				break;

			case 8:
			case 9:
			case 10:
			case 11:
				fillBackground(graphics, 0x1);
				paintLayers(graphics);
				break;

			case 13:
			case 12:
				paintLayers(graphics);
				break;

			case 14:
				paintLayers(graphics);
				paintMainMenu(graphics);
				break;

			case 17:
			case 16:
			case 15:
				paintBackdrop(graphics);
				paintMainMenu(graphics);
				break;
		}
	}

	/**
	 * Grey level falls as `t` grows. With `dur` 1000, `t` 0 gives 255, `t` 500 gives 128 and `t`
	 * 1000 gives 0. Phase 1 passes the remaining time, so its level rises from 0 to 255 over the
	 * phase.
	 */
	private void paintFadeOut(Graphics graphics, int t, int dur) {
		GameCanvas canvas = super.canvas;
		int v = 0xff - Math.min((t * 0xff) / dur, 0xff);
		canvas.drawShade(graphics, 66, 0xff000000 | v << 16 | v << 8 | v << 0, 0, 0, canvas.getWidth(), canvas.getHeight());
	}

	/**
	 * Grey level grows with `t` up to 255. For example, `t` 250 of 500 gives 127, and the `min`
	 * caps it when `t` exceeds `dur`.
	 */
	private void paintFadeIn(Graphics graphics, int t, int dur) {
		GameCanvas canvas = super.canvas;
		int v = Math.min((t * 0xff) / dur, 0xff);
		canvas.drawShade(graphics, 65, 0xff000000 | v << 16 | v << 8 | v << 0, 0, 0, canvas.getWidth(), canvas.getHeight());
	}

	/* Fills the screen with a grey level. */
	private void fillShade(Graphics graphics, int t, int dur) {
		Displayable canvas = super.canvas;
		// Phase 5 ramps from black to white. With duration 600, time 300 gives level 127 and
		// colour 0xff7f7f7f.
		int v = Math.min((t * 0xff) / dur, 0xff);
		graphics.setColor(0xff000000 | v << 16 | v << 8 | v << 0);
		graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
	}

	private void fillBackground(Graphics graphics, int colour) {
		Displayable canvas = super.canvas;
		SpriteSheet.setColor(graphics, colour);
		graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
	}

	private void paintCarrier(Graphics graphics) {
		GameCanvas canvas = super.canvas;
		fillBackground(graphics, 0x3c);
		SpriteSheet.drawFrame(graphics, 0x22b, 0x0, canvas.contentWidth(), canvas.contentHeight());
	}

	/**
	 * Layers build up by phase. Each layer appears at its phase and stays in later phases, and the
	 * phase equal to a layer's number is the one that animates it. The order of the `drawFrame`
	 * calls fixes the stacking.
	 */
	private void paintLayers(Graphics graphics) {
		GameCanvas canvas;
		int w = (canvas = super.canvas).contentWidth();
		int h = canvas.contentHeight();
		int ratio = 0;

		if (phaseDuration != 0) {
			// `ratio` is the phase's progress and feeds `easeValue` as `t`, whose thresholds use
			// 65536 as the whole.
			ratio = MathUtil.ratio(phaseTime, phaseDuration);
		}

		if (phase >= 12) {
			SpriteSheet.drawFrame(graphics, 0x22c, 0x8, w, h);
			if (phase == 12) {
				paintFadeIn(graphics, phaseDuration - phaseTime, phaseDuration);
			}
		}
		if (phase >= 11) {
			SpriteSheet.drawFrame(graphics, 0x22c, 0x6, w, h);
			if (phase == 11) {
				paintFadeIn(graphics, phaseDuration - phaseTime, phaseDuration);
			}
		}

		SpriteSheet.drawFrame(graphics, 0x22c, 0x0, w, h);

		int x1 = w;
		if (phase == 10) {
			// In phase 10 the layer slides in from the canvas width to `w` with mode 3 easing.
			x1 = easeValue(canvas.getWidth(), w, ratio, 3);
		}

		// A negative slide offset shifts frame 1 and label 3 by the same amount, so they move with
		// the sliding layer.
		int min = Math.min(0, x1 - w);

		if (phase >= 8) {
			int x2 = -SpriteSheet.frameHeight(0x22c, 0x1);
			int y4 = h;
			int y3 = h;

			if (phase == 8) {
				// In phase 8 frame 1 drops from above the screen; frame 2 appears only once frame
				// 1 has reached `h`.
				y3 = easeValue(x2, y4, ratio, 4);
			}

			if (y3 >= h) {
				SpriteSheet.drawFrame(graphics, 0x22c, 0x2, w, h);
			}
			SpriteSheet.drawFrame(graphics, 0x22c, 0x1, w + min, y3);
		}

		if (phase >= 9) {
			int x4 = w;
			int x3 = x4;

			if (phase == 9) {
				x3 = easeValue(0, x4, ratio, 3);
			}

			int[] offsets;
			SpriteSheet.getOffsets(offsets = this.scratch, 556, 3, 0);
			paintSprite(x3 + min + offsets[0], h + offsets[1], 3);
		}

		if (phase >= 10) {
			SpriteSheet.drawFrame(graphics, 0x22c, 0x4, x1, h);
			if (x1 <= w) {
				SpriteSheet.drawFrame(graphics, 0x22c, 0x5, x1, h);
			}
		}

		/* Blinks while waiting for a key. */
		if (phase == 13 && phaseTime % 750 < 375) {
			int[] offsets;
			SpriteSheet.getOffsets(offsets = this.scratch, 556, 7, 0);
			canvas.drawText(0x22, 0, w + offsets[0], h + offsets[1], 3);
		}
	}

	private void paintSprite(int x, int y, int id) {
		GameCanvas canvas;
		Font font = (canvas = super.canvas).getFont(25);
		canvas.drawLabel(font, id, x, y, 3);
	}

	/**
	 * Eases from `from` to `to` by progress `t`. Modes 1, 2 and the default clamp the offset to
	 * `span`. Modes 3 to 6 do not clamp, so they can pass `to` before settling.
	 */
	private static int easeValue(int from, int to, int t, int mode) {
		int span = to - from;

		switch (mode) {

			case 1:
				return from + MathUtil.clamp(MathUtil.mul(MathUtil.lerpRange(0, 65536, t), span), 0, span);

			case 2:
				return from + MathUtil.clamp(MathUtil.mul(MathUtil.lerpRange(0, 65536, 32768 + (t >> 1)), span), 0, span);

			// In the first branch, progress up to 58982 is scaled by 68812. In the second, the
			// factor starts at 65536+3276 when `b1` is 0 and reaches 65536 as `b1` reaches 65536,
			// so the result settles at `to`.
			case 3: {
				int a1;
				int b1;

				if (t < 58982) {
					a1 = MathUtil.lerpRange(0, 58982, t);
					a1 = MathUtil.mul(a1, 68812);
				} else {
					b1 = MathUtil.ratio(t - 58982, 6554);
					a1 = MathUtil.mul(3276, 65536 - b1);
					a1 += 65536;
				}
				return from + MathUtil.mul(a1, span);
			}

			case 4: {
				int a1;
				int b1;

				if (t < 55705) {
					a1 = MathUtil.lerpRange(0, 55705, t);
					a1 = MathUtil.mul(a1, 68812);
				} else {
					b1 = MathUtil.ratio(t - 55705, 9831);
					a1 = MathUtil.mul(3276, 65536 - b1);
					a1 += 65536;
				}
				return from + MathUtil.mul(a1, span);
			}

			// Same shape as mode 3 with a larger peak. The factor is 98304 in the first branch,
			// and the second branch falls from 65536+32768 to 65536.
			case 5: {
				int a1;
				int b1;

				if (t < 49152) {
					a1 = MathUtil.lerpRange(0, 49152, t);
					a1 = MathUtil.mul(a1, 98304);
				} else {
					b1 = MathUtil.ratio(t - 49152, 16384);
					a1 = MathUtil.mul(32768, 65536 - b1);
					a1 += 65536;
				}
				return from + MathUtil.mul(a1, span);
			}

			// The first half follows a cosine scaled by 72089. The second half adds a sine whose
			// amplitude falls from 6554 to 0, giving a damped wobble around `to`.
			case 6: {
				int a1;
				int b1;

				if (t < 32768) {
					b1 = MathUtil.ratio(MathUtil.mul(t, 102944), 32768);
					a1 = MathUtil.mul(MathUtil.cosine(b1), 72089);
				} else {
					b1 = MathUtil.ratio(t - 32768, 32768);
					int angle = MathUtil.mul(b1, 617662);
					int damping = 6554 - MathUtil.mul(6554, b1);
					a1 = MathUtil.mul(MathUtil.sine(angle), damping) + 65536;
				}
				return from + MathUtil.mul(a1, span);
			}

			default:
				return from + MathUtil.clamp(MathUtil.mul(t, span), 0, span);
		}
	}

	private void paintBackdrop(Graphics graphics) {
		GameCanvas canvas;
		SpriteSheet.drawFrame(graphics, 0x22c, 0x8, (canvas = super.canvas).contentWidth(), canvas.contentHeight());
	}

	/**
	 * Panel height comes from the option count. Six options give h = 6*22-2 = 130 and height =
	 * 130+38 = 168. The width keeps the 140/176 proportion, so a 240-wide canvas gives 190.
	 */
	private void paintMainMenu(Graphics graphics) {
		GameCanvas canvas = super.canvas;
		short[] data;
		short count = (data = stateData)[0];
		short selected = data[2];

		int h = (count * 0x16) - 2;
		int height = h + 14 + 19 + 5;
		/* Scale the 176-wide header panel to the current viewport. */
		int width = ((canvas.getWidth()) * (0x8C)) / (0xB0);

		int x = ((canvas.getWidth()) - width) >> 1;
		int y = ((canvas.getHeight()) - height >> 1) + 2;

		canvas.drawText(0x3e0, 0, (canvas.getWidth()) >> 1, 0xa, Graphics.HCENTER | Graphics.VCENTER);

		/* Phase 14 grows the panel to its full height. */
		int ratio = 0;

		if (phaseDuration != 0) {
			ratio = MathUtil.ratio(phaseTime, phaseDuration);
		}

		int y1 = y;
		int h1 = height;

		if (phase == 14) {
			// The panel grows from 27 to full height and is re-centred each frame while it grows.
			h1 = easeValue(27, height, ratio, 0);
			y1 = ((canvas.getHeight()) - h1 >> 1) + 2;
		}

		drawTitledPanel(graphics, x, y1, width, h1, -1, 4);

		if (phase >= 15) {
			int y4;
			int y3;

			int cx = (canvas.getWidth()) >> 1;
			y3 = y4 = y + 9;

			if (phase == 15) {
				y3 = easeValue(-SpriteSheet.frameHeight(0x22c, 0x9), y4, ratio, 3);
			}

			SpriteSheet.drawFrame(graphics, 0x22c, 0x9, cx, y3);
			int[] offsets;
			SpriteSheet.getOffsets(offsets = this.scratch, 556, 9, 0);
			paintSprite(cx + offsets[0], y3 + offsets[1], 4);
		}

		if (phase >= 16) {
			int x1 = width - 7 - 7;
			int rowX = x + 7;
			int shown = count;

			// Phase 16 reveals one row per 200. At `phaseTime` 450, rows 0 and 1 are drawn, row 2
			// drops in by up to 3 pixels at 50/200 of its ease, and later rows are not drawn.
			if (phase == 16) {
				shown = phaseTime / 0xc8;
				ratio = MathUtil.ratio(phaseTime % 0xc8, 0xc8);
			}

			int ry1 = y + 0x16 + 7;
			for (int i = 0; i < count; i++) {
				short ry2 = data[5 + i];
				int ry3 = ry1;
				if (i == shown) {
					ry3 = ry1 + easeValue(-3, 0, ratio, 5);
				} else if (i > shown) {
					break;
				}
				drawOption(graphics, rowX, ry3, x1, 20, i == selected, ry2);
				ry1 += 22;
			}
		}

		if (phase >= 17) {
			int rx3 = 0;
			if (phase == 17) {
				// The footer slides by 15 pixels down to 0 during phase 17.
				rx3 = 15 - easeValue(0, 15, ratio, 0);
			}
			canvas.drawFooterBar(graphics, rx3);
		}
	}

	/**
	 * Rebuilds the character and reads the three row enables from profile values 6, 8 and 2 before
	 * entering state 10. `applySettings` then runs after `setState(10)` has laid out the list.
	 */
	private void loadSettings() {
		GameCanvas canvas;
		Profile profile = (canvas = super.canvas).profileItems;
		canvas.clearCharacter();
		canvas.refreshProfile();
		enabledA = profile.getValue(0, 6) != 0;
		enabledB = profile.getValue(0, 8) != 0;
		enabledC = isFlagSet(profile.getValue(0, 2));
		inputPos = 0;
		setState(10);
		applySettings(false);
	}

	/**
	 * Reloads the character images, fills `bufferA` and `bufferB` from the table, and passes them
	 * to the canvas. The flag is 0x800 when profile value 0 is 0, and 0x400 otherwise.
	 */
	private void applySettings(boolean useScroll) {
		selectCharacter(useScroll);
		GameCanvas canvas;
		Table table = (canvas = super.canvas).table;
		Profile profile = canvas.profileItems;
		int[] c4 = bufferA;
		int[] d = bufferB;
		table.fill(0, c4, d);
		int item = (profile.getValue(0, 0) == 0) ? 0x800 : 0x400;
		canvas.setMode(3072, -1);
		canvas.fillBuffers(item, c4, d, 0);
	}

	/**
	 * With `centered`, frame 0's offsets (index 1) are subtracted so the body is placed by that
	 * point. The head is drawn with frame profile value 2 at the body's anchor 0. When profile
	 * value 8 is non-zero, an overlay chosen by the body image id is drawn.
	 */
	private void paintCharacter(Graphics graphics, int x, int y, boolean centered) {
		GameCanvas canvas;
		Profile profile = (canvas = super.canvas).profileItems;
		int id = character.imageId;
		if (centered) {
			int[] offsets;
			SpriteSheet.getOffsets(offsets = this.scratch, id, 0, 1);
			x -= offsets[0];
			y -= offsets[1];
		}
		character.draw(graphics, x, y);
		int[] offsets = this.scratch;
		character.getAnchor(offsets, 0);
		int frame = profile.getValue(0, 2);
		SpriteSheet.drawFrame(graphics, headImageId, frame, x + offsets[0], y + offsets[1]);
		if (profile.getValue(0, 8) != 0) {
			int n = (id == 0x2bc) ? 0x2bd : (id == 0x2bf) ? 0x2c0 : 0x42c0;
			SpriteSheet.drawFrame(graphics, n, 0x0, x, y);
		}
	}

	/**
	 * The body and head ids depend on profile value 0. `r` only changes the pair when that value
	 * is 0.
	 */
	private void selectCharacter(boolean r) {
		Profile profile;
		int i;
		int i1;

		if ((profile = super.canvas.profileItems).getValue(0, 0) == 0) {
			if (r) {
				i = 0x2bf;
				i1 = 0x2c1;
			} else {
				i = 0x42bf;
				i1 = 0x42c1;
			}
		} else {
			i = 0x2bc;
			i1 = 0x2be;
		}

		character.load(i, 4);
		headImageId = i1;
	}

	/**
	 * Reloads the character when its image is not loaded, so animation can resume after it reports
	 * not loaded.
	 */
	private void animateCharacter(int id, boolean r) {
		if (!character.isLoaded()) {
			selectCharacter(r);
		}
		character.update(id);
	}

	private void updateScroll(int id) {
		upArrow.update(id);
		if (!upArrow.isLoaded()) {
			// When the pressed arrow set in handleEditorKeys reports not loaded, the idle image is
			// loaded back.
			upArrow.load(0x2a6, 20);
		}
		downArrow.update(id);
		if (!downArrow.isLoaded()) {
			downArrow.load(0x2a4, 20);
		}
		animateArrows(id);
		// Both offsets are eased and then snapped once within 0x8000, half a pixel in 16.16, so
		// the easing does not crawl toward the target.
		listScroll = BaseScreen.approach(listScroll, targetListScroll, id, 8);
		valueScroll = BaseScreen.approach(valueScroll, targetValueScroll, id, 8);
		if (Math.abs(listScroll - targetListScroll) < 0x8000) {
			listScroll = targetListScroll;
		}
		if (Math.abs(valueScroll - targetValueScroll) < 0x8000) {
			valueScroll = targetValueScroll;
		}
	}

	/**
	 * Back opens the leave prompt 17, and the other key defers state 11. Up and down load the
	 * pressed arrow images and move the cursor. On the preset row, left and right wrap through
	 * presets. On other rows they stop at `minValue` and `maxValue`, and each change is applied at
	 * once.
	 */
	private void handleEditorKeys(int x, int y) {
		if (hit(x, y, 0, 0x4)) {
			setState(17);
		} else if (hit(x, y, 0, 0x2)) {
			setPendingState(0xb);
		} else if (hit(x, y, 0x2004, 0) && selectedIndex > 0) {
			upArrow.load(0x2a5, 16);
			layoutCursor(selectedIndex - 1, -1);
		} else if (hit(x, y, 0x4100, 0) && selectedIndex < stateIds.length - 1) {
			downArrow.load(0x2a3, 16);
			layoutCursor(selectedIndex + 1, 1);
		} else if (stateIds[selectedIndex] == 0x2e9) {
			if (hit(x, y, 0x8010, 0)) {
				loadPreset(valueIndex - 1);
				pressLeftArrow();
			} else if (hit(x, y, 0x10040, 0)) {
				loadPreset(valueIndex + 1);
				pressRightArrow();
			}
		} else if (hit(x, y, 0x8010, 0) && valueIndex > minValue) {
			setValue(valueIndex - 1, false);
			pressLeftArrow();
			applySettings(false);
		} else if (hit(x, y, 0x10040, 0) && valueIndex < maxValue) {
			setValue(valueIndex + 1, false);
			pressRightArrow();
			applySettings(false);
		}
	}

	/**
	 * Wraps the index: with `presetCount` 4, -1 becomes 3 and 4 becomes 0. The first ten preset
	 * bytes go into profile values 0 to 9, and bytes 10 and 11 set the two enables, where 0 means
	 * enabled.
	 */
	private void loadPreset(int value) {
		Profile profile;
		int row = (profile = super.canvas.profileItems).presetCount;
		if (value < 0) {
			value = row - 1;
		} else if (value >= row) {
			value = 0;
		}
		valueIndex = value;
		byte[] bs = profile.readPreset(value);
		for (int i1 = 0; i1 < 0xa; i1++) {
			profile.setValue(i1, bs[i1]);
		}
		enabledA = bs[0xa] == 0;
		enabledB = bs[0xb] == 0;
		applySettings(false);
	}

	/**
	 * Skips over a disabled row by one more step in the direction of travel, then centres the list
	 * on the chosen row.
	 */
	private void layoutCursor(int index, int direction) {
		GameCanvas canvas = super.canvas;

		if (!enabledA && stateIds[index] == 753) {
			index += direction;
		}
		if (!enabledB && stateIds[index] == 756) {
			index += direction;
		}
		if (!enabledC && stateIds[index] == 750) {
			index += direction;
		}

		int h = ((canvas.getHeight()) - 15) - (SpriteSheet.frameHeight(0x2b6, 0) << 1);
		int frameCount = SpriteSheet.frameCount(0x2ac);
		int frameHeight = SpriteSheet.frameHeight(0x2ad, 0);

		// Centres the row within the clamp. With h 100, frame height 20 and 13 rows, the lower
		// bound is 98-260 = -162. Row 0 gives 42, clamped to 2, and row 6 gives 52-120-10 = -78.
		int target = MathUtil.clamp((h >> 1) + 2 - (frameHeight * index) - (frameHeight >> 1),
				h - 2 - (frameHeight * frameCount), 2);

		targetListScroll = target << 16;
		// Direction 0 snaps the list to its place at once, with no easing.
		if (direction == 0) {
			listScroll = target << 16;
		}

		selectedIndex = index;
		int outerIcon = 0xc3;
		int innerIcon = 0xc3;
		int action = -1;
		int skipLast = -1;
		int padLast = 0;

		// Each row sets the profile value it edits (`action`), the table row that supplies its
		// palettes (`skipLast`), its first allowed value (`padLast`) and the images used for
		// image-based values.
		switch (stateIds[index]) {
			case 0x2ea:
				outerIcon = 0x2af;
				innerIcon = 0x2b0;
				action = 0;
				break;
			case 0x2eb:
				skipLast = 0;
				action = 1;
				break;
			case 0x2ec:
				if (canvas.profileItems.getValue(0, 0) == 1) {
					outerIcon = 0x2b1;
					innerIcon = 0x2b2;
				} else {
					outerIcon = 0x2b3;
					innerIcon = 0x2b4;
				}
				action = 2;
				break;
			case 0x2ed:
				skipLast = 1;
				action = 3;
				break;
			case 0x2ee:
				skipLast = 2;
				action = 4;
				break;
			case 0x2ef:
				skipLast = 3;
				action = 5;
				break;
			case 0x2f0:
				outerIcon = 0x2b9;
				innerIcon = 0x2ba;
				// The toggle rows show 0 when enabled and 1 when disabled.
				valueIndex = enabledA ? 0 : 1;
				break;
			case 0x2f1:
				skipLast = 4;
				action = 6;
				padLast = 1;
				break;
			case 0x2f2:
				skipLast = 5;
				action = 7;
				break;
			case 0x2f3:
				outerIcon = 0x2b7;
				innerIcon = 0x2b8;
				valueIndex = enabledB ? 0 : 1;
				break;
			case 0x2f4:
				skipLast = 6;
				action = 8;
				padLast = 1;
				break;
			case 0x2f5:
				skipLast = 7;
				action = 9;
				break;
		}

		stepA = action;
		stepB = skipLast;
		markerImageId = 0x2ae;
		selectedImageId = outerIcon;
		unselectedImageId = innerIcon;
		minValue = padLast;

		// The value range ends at the table row's length or at the image's frame count.
		if (skipLast != -1) {
			maxValue = canvas.table.getRow(skipLast).length - 1;
		} else {
			maxValue = SpriteSheet.frameCount(outerIcon) - 1;
		}

		if (action != -1) {
			setValue(canvas.profileItems.getValue(0, action), true);
		} else {
			setValue(valueIndex, true);
		}
	}

	/**
	 * Tests bit `value`, shifted up by 16 when profile value 0 is 0, against mask 0xc000d. With
	 * profile value 0 at 1, `value` 2 gives bit 4, which is in the mask, and `value` 1 gives bit
	 * 2, which is not.
	 */
	private boolean isFlagSet(int value) {
		int bit = 1 << value;
		int r = super.canvas.profileItems.getValue(0, 0);
		if (r == 0) {
			bit <<= 16;
		}
		if ((bit & 0xc000d) == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Stores the value, writes it to profile value `stepA` when the row has one, updates the
	 * enables, and scrolls the value strip to centre it.
	 */
	private void setValue(int value, boolean forceScroll) {
		Profile profile = super.canvas.profileItems;
		valueIndex = value;

		if (stepA != -1) {
			profile.setValue(stepA, value);
		}

		short id;
		id = stateIds[selectedIndex];
		// Turning a toggle on stores the counter at 5 (or 7) plus one into 6 (or 8); turning it
		// off stores 0. loadSettings reads those values back as enabledA and enabledB. The
		// cursor landing on the row (forceScroll) turns nothing.
		if (id == 0x2f0 && !forceScroll) {
			int n;
			if (value == 0) {
				enabledA = true;
				n = profile.getValue(0, 0x5);
				n++;
			} else {
				enabledA = false;
				n = 0;
			}
			profile.setValue(0x6, n);
		} else if (id == 0x2f3 && !forceScroll) {
			int n;
			if (value == 0) {
				enabledB = true;
				n = profile.getValue(0, 0x7);
				n++;
			} else {
				enabledB = false;
				n = 0;
			}
			profile.setValue(0x8, n);
		} else if (id == 0x2ea || id == 0x2ec) {
			// Rows 0x2ea and 0x2ec change profile value 2 or value 0, the inputs of `isFlagSet`,
			// so `enabledC` is read again.
			enabledC = isFlagSet(profile.getValue(0, 0x2));
		}

		int[] bounds;
		SpriteSheet.getBounds(bounds = this.scratch, 686, 0, 0);
		int areaWidth = bounds[2];
		int count = maxValue - minValue + 1;
		int cellWidth = SpriteSheet.frameHeight(680, 0);
		int used = Math.min(count * cellWidth, areaWidth);
		int pad = areaWidth - used;
		// With area 100 and cell 20 over 10 values, `used` is 100 and `pad` is 0. Value 5 gives
		// 50-100-10 = -60, and value 9 gives -140, which is clamped to 100-200 = -100.
		int p = MathUtil.clamp((used >> 1) - (cellWidth * value) - (cellWidth >> 1) + pad,
				used - (cellWidth * count) + (pad >> 1), 0);
		targetValueScroll = p << 16;
		if (forceScroll) {
			valueScroll = p << 16;
		}
	}

	/* Fills a rectangle with horizontal bands, one per color. */
	private static final void paintBands(Graphics graphics, int[] colors, int x, int y, int width, int height) {
		int sequenceLength = colors.length;

		/* 16.16 fixed-point height of one band. */
		int stepFixed = (height << 16) / sequenceLength;
		int lastBounds = 0;

		for (int entryIndex = 0; entryIndex < sequenceLength; entryIndex++) {
			SpriteSheet.setColor(graphics, colors[entryIndex]);

			/* Round (n+1)*step to the next pixel row. */
			int currentBounds = (((entryIndex + 1) * stepFixed) + 0x8000) >> 16;

			graphics.fillRect(x, y + lastBounds, width, currentBounds - lastBounds);
			lastBounds = currentBounds;
		}
	}

	/* Split the panel between the upper and lower color sets. */
	private static final void paintPanel(Graphics graphics, int x, int y, int width, int height) {
		// Pattern B fills the whole height first, then pattern C covers the bottom part, which is
		// `keypadHeight` of the height.
		int color2 = keypadHeight(height);
		int boundary = height - color2;

		paintBands(graphics, barPatternB, x, y, width, height);

		paintBands(graphics, barPatternC, x, y + boundary, width, color2);
	}

	private static final int keypadHeight(int maxHeight) {
		return MathUtil.mul(17902, maxHeight);
	}

	/**
	 * The list strip on the left is drawn inside a clip and shifted by `listScroll`. The help text
	 * and character go to the right, with the value strip under them inside the marker's bounds.
	 * The clip is saved first and restored after each clipped part.
	 */
	private void paintSettings(Graphics graphics) {
		GameCanvas canvas;
		int W = (canvas = super.canvas).getWidth();
		int H0 = (canvas.getHeight()) - 15;
		paintPanel(graphics, 0, 0, W, H0);
		int[] offsets = this.scratch;
		int capHeight = SpriteSheet.frameHeight(0x2b6, 0);
		int capWidth = SpriteSheet.frameWidth(0x2b6, 0);

		int bounds = capWidth + 4;
		int stripTop = 0 + capHeight;
		int stripWidth = capWidth - 4;
		int stripHeight = H0 - (capHeight << 1);

		int listLeft = (W + 2) + bounds;
		listLeft >>= 1;

		int lowerHeight = keypadHeight(H0);
		int keypadTop = H0 - (lowerHeight >> 1);

		int clX = graphics.getClipX();
		int clY = graphics.getClipY();
		int clW = graphics.getClipWidth();
		int clH = graphics.getClipHeight();

		SpriteSheet.setColor(graphics, 60);
		graphics.fillRect(2, 0, 1, H0);
		graphics.fillRect(2 + bounds - 1, 0, 1, H0);
		SpriteSheet.setColor(graphics, 77);
		graphics.fillRect(3, 0, 1, H0);
		graphics.fillRect(2 + bounds - 2, 0, 1, H0);
		SpriteSheet.setColor(graphics, 76);
		graphics.fillRect(4, capHeight, 2, stripHeight);
		graphics.fillRect(2 + bounds - 2 - 2, capHeight, 2, stripHeight);

		paintBands(graphics, barPatternA, 6, stripTop, stripWidth, stripHeight);

		SpriteSheet.drawFrame(graphics, 0x2b6, 0x0, 4, 0);
		SpriteSheet.drawFrame(graphics, 0x2b5, 0x0, 4, H0);

		int listX = 6 + (stripWidth >> 1);
		int frameCount = SpriteSheet.frameCount(0x2ac);
		int listH = SpriteSheet.frameHeight(0x2ad, 0);

		// The arrows show only when the cursor can still move that way.
		if (selectedIndex > 0) {
			SpriteSheet.getOffsets(offsets, 0x2b6, 0x0, 0);
			upArrow.draw(graphics, 4 + offsets[0], 0 + offsets[1]);
		}
		if (selectedIndex < frameCount - 1) {
			SpriteSheet.getOffsets(offsets, 0x2b5, 0x0, 0);
			downArrow.draw(graphics, 4 + offsets[0], H0 + offsets[1]);
		}

		graphics.setClip(6, stripTop, stripWidth, stripHeight);
		// listScroll is 16.16; the list is drawn inside the strip clip, shifted by its pixel part.
		int listY = stripTop + (listScroll >> 16);
		for (int i = 0; i < frameCount; i++) {
			int iconSelected = (i == selectedIndex) ? 0x2ad : 0x2ac;
			int n = i;
			/* Disabled entries use their own image. */
			if (stateIds[i] == 0x2f1 && !enabledA) {
				iconSelected = 0x2ab;
				n = 0;
			}
			if (stateIds[i] == 0x2f4 && !enabledB) {
				iconSelected = 0x2aa;
				n = 0;
			}
			if (stateIds[i] == 0x2ee && !enabledC) {
				iconSelected = 0x2a9;
				n = 0;
			}
			SpriteSheet.drawFrame(graphics, iconSelected, n, listX, listY);
			listY += listH;
		}
		graphics.setClip(clX, clY, clW, clH);

		SpriteSheet.drawFrame(graphics, 0x2bb, 0x0, listLeft, keypadTop);
		paintCharacter(graphics, listLeft, keypadTop, false);

		short selectedKey = stateIds[selectedIndex];
		int bodyY = paintHelpText(graphics, 2 + bounds + 4, canvas.getWidth() - bounds - 2 - 8, 0x2e5, selectedKey);
		int markerId;
		if ((markerId = markerImageId) != 0xc3) {
			int markerX0 = listLeft;
			// The marker sits between the help text's bottom and the top of the lower band, a
			// share of 12179 of that gap below the text.
			int markerY0 = bodyY + MathUtil.mul(H0 - lowerHeight - bodyY, 12179);
			SpriteSheet.drawFrame(graphics, markerId, 0x0, markerX0, markerY0);

			SpriteSheet.getBounds(offsets, markerId, 0, 0);
			int markerX = markerX0 + offsets[0];
			int markerY = markerY0 + offsets[1];
			int markerW = offsets[2];
			int markerH = offsets[3];
			int midMarkerY = markerY + (markerH >> 1);
			int cellWidth = SpriteSheet.frameWidth(680, 0);

			graphics.setClip(markerX, markerY, markerW, markerH);

			// Palette rows draw one colour swatch per value; other rows draw image frame `i`,
			// using the selected image for the current value.
			boolean usePalette = stepB != -1;
			int textCx = markerX + (valueScroll >> 16) + (usePalette ? 0 : cellWidth >> 1);
			for (int i = minValue; i <= maxValue; i++) {
				if (usePalette) {
					Table table = canvas.table;
					paintSlot(graphics, textCx, midMarkerY, table.getRowItem(table.getRow(stepB)[i]), i == valueIndex);
				} else {
					SpriteSheet.drawFrame(graphics, i == valueIndex ? selectedImageId : unselectedImageId, i, textCx, midMarkerY);
				}
				textCx += cellWidth;
			}
			graphics.setClip(clX, clY, clW, clH);

			// The preset row wraps, so both arrows always show on it.
			if (valueIndex > minValue || selectedKey == 0x2e9) {
				SpriteSheet.getOffsets(offsets, markerId, 0, 0);
				leftArrow.draw(graphics, markerX0 + offsets[0], markerY0 + offsets[1]);
			}
			if (valueIndex < maxValue || selectedKey == 0x2e9) {
				SpriteSheet.getOffsets(offsets, markerId, 0, 1);
				rightArrow.draw(graphics, markerX0 + offsets[0], markerY0 + offsets[1]);
			}
		}

		canvas.drawHud(graphics);
	}

	/**
	 * Fills the swatch with `palette[1]`, then draws a 3-row stripe of `palette[3]` and a 5-row
	 * stripe of `palette[2]` under it, each inset by one pixel.
	 */
	private void paintSlot(Graphics graphics, int x, int y, int[] palette, boolean selected) {
		SpriteSheet.drawFrame(graphics, selected ? 0x2a8 : 0x2a7, 0x0, x, y);
		int[] offsets;
		SpriteSheet.getBounds(offsets = this.scratch, 679, 0, 0);
		int bx = x + offsets[0];
		int by = y + offsets[1];
		int bw = offsets[2];
		int bh = offsets[3];

		graphics.setColor(palette[1]);
		graphics.fillRect(bx, by, bw, bh);

		graphics.setColor(palette[3]);
		graphics.fillRect(bx + 1, by + 1, bw - 2, 3);
		graphics.setColor(palette[2]);

		int modifier = by + 0x1 + 3;
		graphics.fillRect(bx + 1, modifier, bw - 2, 5);
	}

	/**
	 * Confirm uses the selected item and refreshes the view, since an active item changes it in
	 * `setState` case 11.
	 */
	private void handleItemKeys(int x, int y) {
		moveSelection(x, y);
		if (hit(x, y, 0, 0x4)) {
			setState(10);
		} else if (hit(x, y, 0, 0x2)) {
			setState(12);
		} else if (hit(x, y, 0x1020, 0x10)) {
			int j1 = selectedItem;
			super.canvas.profileItems.useItem(j1);
			super.canvas.setView(0x4, 0x2);
		}
	}

	private void paintDetails(Graphics graphics) {
		GameCanvas canvas = super.canvas;
		drawListScreen(graphics, 0x12);
		paintCharacter(graphics, canvas.getWidth(), canvas.getHeight() - 15, true);
		canvas.drawHud(graphics);
	}

	private void layoutList() {
		setupList(super.canvas.profileItems.itemCount(), 15, 0);
	}

	/**
	 * Draws rows from `firstItem` until the height is filled or the items run out. The active item
	 * gets colour 0x4b and the first text style. The selected row's colour 0x52 overrides that.
	 */
	public final void paintItemList(Graphics graphics, int x, int y, int width, int height) {
		GameCanvas canvas;
		Profile profile = (canvas = super.canvas).profileItems;
		int cx = x + (width >> 1);
		int cy = y;
		int index = firstItem;
		int j1 = selectedItem;
		while (cy < y + height && index < itemCount) {
			short itemId = profile.getItemId(index);
			int color = -1;
			int altFont;
			int fontId;
			if (index == profile.activeItem) {
				altFont = 0;
				fontId = 1;
				color = 0x4b;
			} else {
				altFont = 1;
				fontId = 2;
			}
			if (index == j1) {
				color = 0x52;
			}
			if (color != -1) {
				paintRow(graphics, x, cy, width, 15, y + height, color, index);
			}
			canvas.drawText(itemId, altFont, cx, cy + fontId, 17);
			cy += 15;
			index++;
			BaseScreen.drawSeparator(graphics, x, cy, width);
		}
	}

	/**
	 * With null `graphics` it only returns the box height: four lines plus 8.
	 */
	public final int paintDescription(Graphics graphics, int x, int y, int width) {
		int height = 8 + 4 * super.fontHeight;
		if (graphics != null) {
			paintHelpRowsBox(graphics, x, y, width, height);
			int textWidth = width - 8 - 15;
			int textX = x + 4;
			int titleY;
			int bodyY = (titleY = y + 4) + super.fontHeight;
			GameCanvas canvas;
			(canvas = super.canvas).drawText(744, 1, textX, titleY, 20);
			int j1 = selectedItem;
			canvas.drawWrapped(0, canvas.profileItems.getItemDescription(j1), 1, textWidth, textX, bodyY, 20);
		}
		return height;
	}

	private void notifyChange(int id) {
		super.canvas.tick(id);
	}

	/**
	 * Confirm adds the selected part when profile slot search 0 does not find it, and removes it
	 * otherwise. The view's second value becomes 2 only when five parts are chosen.
	 */
	private void handlePartKeys(int x, int y) {
		GameCanvas canvas;
		Profile profile = (canvas = super.canvas).profileItems;
		moveSelection(x, y);
		if (hit(x, y, 0, 0x4)) {
			setState(11);
		} else if (hit(x, y, 0, 0x2)) {
			setState(13);
		} else if (hit(x, y, 0x1020, 0x10)) {
			int j1 = selectedItem;
			if (profile.findSlot(0, j1) == -1) {
				profile.addPart(j1);
			} else {
				profile.removePart(j1);
			}
			canvas.setView(4, canvas.profileItems.chosenParts() == 5 ? 2 : 0);
		}
	}

	private void paintStats(Graphics graphics) {
		GameCanvas canvas = super.canvas;
		drawListScreen(graphics, 19);
		paintCharacter(graphics, canvas.getWidth(), canvas.getHeight() - 15, true);
		canvas.drawHud(graphics);
	}

	private void layoutSettings() {
		setupList(Profile.partCount(), 15, 0);
	}

	public final void paintPartList(Graphics graphics, int x, int y, int width, int height) {
		GameCanvas canvas;
		Profile profile = (canvas = super.canvas).profileItems;
		int cx = x + (width >> 1);
		int cy = y;
		int index = firstItem;
		int j1 = selectedItem;
		while (cy < y + height && index < itemCount) {
			short partId = profile.getPartId(index);
			int color = -1;
			int altFont;
			int fontId;
			if (profile.findSlot(0, index) != -1) {
				altFont = 0;
				fontId = 1;
				color = 0x4b;
			} else {
				altFont = 1;
				fontId = 2;
			}
			if (index == j1) {
				color = 0x52;
			}
			if (color != -1) {
				paintRow(graphics, x, cy, width, 15, y + height, color, index);
			}
			canvas.drawText(partId, altFont, cx, cy + fontId, 17);
			cy += 15;
			index++;
			BaseScreen.drawSeparator(graphics, x, cy, width);
		}
	}

	/**
	 * Maps single-bit key masks to `keypadLetters` rows. For example, 0x1 gives row 9 ('0') and
	 * 0x2 gives row 0 ('1'). Any other value gives -1.
	 */
	private static final int keyToIndex(int key) {
		switch (key) {
			case 0x1:
				return 9;
			case 0x2:
				return 0;
			case 0x4:
				return 1;
			case 0x8:
				return 2;
			case 0x10:
				return 3;
			case 0x20:
				return 4;
			case 0x40:
				return 5;
			case 0x80:
				return 6;
			case 0x100:
				return 7;
			case 0x200:
				return 8;
		}
		return -1;
	}

	/**
	 * Puts the cursor after the stored name and clears any pending tap.
	 */
	private void resetInput() {
		keyPending = false;
		inputPos = super.canvas.getNameText().length;
		keyTimer = 0;
		lastKeyIndex = -1;
		charIndex = 0;
	}

	/**
	 * Tapping the same key while a character is pending cycles it: row 1 tapped three times shows
	 * A, B, then C, and the fifth tap wraps back to A. A different key commits the pending
	 * character first and inserts a new one only while the name is shorter than 8.
	 */
	private void pressKey(int row) {
		GameCanvas canvas;
		(canvas = super.canvas).consumeKeys(0x3ff);
		char[] cs = keypadLetters[row];
		if (keyPending && row == lastKeyIndex) {
			keyTimer = 0;
			charIndex = (charIndex + 1) % cs.length;
			canvas.setChar(inputPos, cs[charIndex]);
			return;
		}
		commitKey();
		if (canvas.nameLength() != 8) {
			canvas.insertChar(inputPos, cs[0]);
			keyPending = true;
			keyTimer = 0;
			lastKeyIndex = row;
			charIndex = 0;
		}
	}

	/**
	 * Moves the cursor past the committed character, capped at 8.
	 */
	private void commitKey() {
		if (keyPending) {
			keyPending = false;
			if (inputPos < 8) {
				inputPos++;
			}
			lastKeyIndex = -1;
		}
	}

	private void tickKeyTimer(int dt) {
		keyTimer += dt;
		// A pending character commits by itself once 1250 has passed since the last tap.
		if (keyPending && keyTimer >= 1250) {
			commitKey();
		}
	}

	/**
	 * `r` is the name length before this key. Delete on an empty name goes back to state 12;
	 * otherwise it removes the character before the cursor. Save needs a non-empty name.
	 */
	private void handleDigitKeys(int x, int y) {
		GameCanvas canvas;
		int r = (canvas = super.canvas).nameLength();

		if (hit(x, y, 0x3ff, 0x0)) {
			int key = keyToIndex(x);
			if (key != -1) {
				pressKey(key);
				canvas.setView(4, (canvas.nameLength() != 0) ? 2 : 0);
			}
		} else if (hit(x, y, 0x1000, 0x2)) {
			if (canvas.nameLength() != 0) {
				setState(18);
			}
		} else if (hit(x, y, 0x80000, 0)) {
			commitKey();
			if (r == 0) {
				setState(12);
			} else {
				if (inputPos > 0) {
					inputPos--;
				}
				canvas.deleteChar(inputPos);
				canvas.setView(4, (canvas.nameLength() != 0) ? 2 : 0);
			}
		} else if (hit(x, y, 0, 0x4)) {
			setState(12);
		} else if (hit(x, y, 0x8000, 0)) {
			commitKey();
			if (inputPos != 0) {
				inputPos--;
			}
		} else if (hit(x, y, 0x10000, 0)) {
			commitKey();
			// Moving right stops at r, the value nameLength() gave on entry.
			if (inputPos != r) {
				inputPos++;
			}
		}
	}

	/**
	 * Draws the name with its cursor, a picture, and a titled box listing the active item and the
	 * five chosen parts.
	 */
	private void paintHelp(Graphics graphics) {
		GameCanvas canvas;
		Profile profile = (canvas = super.canvas).profileItems;
		paintPanel(graphics, 0, 0, canvas.getWidth(), canvas.getHeight() - 15);
		int width = canvas.getWidth();
		int regionHeight = (canvas.getHeight() - 15);

		int w1 = width * 7 / 10;
		int x2 = (width - w1) >> 1;
		int rowsH = (((super.lineHeight) * 6) + 6) + 22 + 5;
		int y4 = regionHeight - rowsH + 5;

		int c1 = paintHelpText(graphics, x2, w1, 0x306, -1);

		Font font = canvas.getNameText();
		int x5 = x2 + ((w1 - canvas.textWidth(font, 1)) >> 1);
		int y6 = c1 - 16;
		int lh = canvas.lineHeightOf(1) - 2;
		canvas.drawLabel(font, 1, x5, y6, 20);
		/* Blinking cursor under the current character. */
		int idx = -1;
		// The cursor shows while a tap is pending, and otherwise blinks on odd 750 windows of
		// `keyTimer`.
		if (keyPending || ((keyTimer / 750) % 2) == 1) {
			idx = inputPos;
		}
		if (idx != -1) {
			int i9 = 5;
			int x10 = x5;
			if (font != null) {
				x10 += TextMetrics.offset(font, 0, idx);
				// Under a character the cursor takes that character's width; past the end it is 5
				// wide.
				if (idx != canvas.nameLength()) {
					i9 = TextMetrics.offset(font, idx, 1);
				}
			}
			int y11 = y6 + lh;
			SpriteSheet.setColor(graphics, 0x0);
			graphics.fillRect(x10, y11, i9, 1);
		}

		int i9 = width >> 1;
		int i10 = c1 + (regionHeight - c1 - rowsH >> 1);
		SpriteSheet.drawFrame(graphics, 706, 0x0, i9, i10);
		int[] offsets;
		SpriteSheet.getOffsets(offsets = this.scratch, 706, 0x0, 0);
		paintHelpIcon(graphics, i9 + offsets[0], i10 + offsets[1]);

		drawTitledPanel(graphics, x2, y4, w1, rowsH, profile.getItemId(profile.activeItem), 0x1);

		int x11 = x2 + 3;
		int y12 = y4 + 22;
		int w13 = w1 - 6;
		paintHelpRowsBox(graphics, x11, y12, w13, (super.lineHeight * 5) + 6);
		int cx14 = x11 + (w13 >> 1);
		int cy15 = y12 + 3 + 1;

		for (int row = 0; row < 5; row++) {
			canvas.drawText(profile.getPartId(profile.getSlot(0, row)), 0x1, cx14, cy15, 17);
			cy15 += super.lineHeight;
		}
		canvas.drawHud(graphics);
	}

	/**
	 * State 14 has four rows (three slots and row 3) and state 15 has three, and up and down wrap.
	 * For example, up from slot 0 in state 14 gives (0+3)%4 = 3 and sets `inEditMode`.
	 */
	private void handleSlotKeys(int x, int y) {
		GameCanvas canvas = super.canvas;
		int i3, i2;
		i3 = i2 = inEditMode ? 3 : canvas.slot;
		/* State 14 has an extra row at index 3. */
		int i4 = 3 + ((state == 14) ? 1 : 0);

		if (hit(x, y, 0x0, 0x44)) {
			setState((state == 14) ? 7 : 14);
		} else if (hit(x, y, 0x1020, 0x30)) {
			if (inEditMode) {
				setState(15);
			} else if (state == 15) {
				if (canvas.isSlotFilled()) {
					setState(16);
				}
			} else if (canvas.isSlotFilled()) {
				canvas.endSave();
				setAction(2, -1);
			} else {
				loadSettings();
			}
		} else if (hit(x, y, 0x2004, 0x0)) {
			i2 = (i2 + i4 - 1) % i4;
		} else if (hit(x, y, 0x4100, 0x0)) {
			i2 = (i2 + 1) % i4;
		}
		// Only an actual row change selects a slot and reapplies its settings.
		if (i2 != i3) {
			inEditMode = (i2 == 3);
			if (!inEditMode) {
				canvas.selectSlot(i2);
				if (canvas.isSlotFilled()) {
					applySettings(false);
				}
			}
			boolean editing = canvas.isSlotFilled();
			if (state == 15) {
				canvas.setView(64, (editing) ? 32 : 0);
			}
		}
	}

	/**
	 * Draws a 64-wide panel with the character on the left and three slot rows on the right. A
	 * stats box for the selected slot follows, and in state 14 the extra row sits at the bottom.
	 */
	private void paintEditor(Graphics graphics) {
		GameCanvas canvas;
		int width = (canvas = super.canvas).getWidth();
		int cardH = (canvas.getHeight() - 15);
		int panelH = cardH - 6;
		int panelY = 3 + panelH - (keypadHeight(panelH) >> 1);
		int rightWidth = (width - 3) - 64 - 3 - 3;

		SpriteSheet.setColor(graphics, (state == 14) ? 0x4d : 0x2b);
		graphics.fillRect(0, 0, width, cardH);

		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		graphics.setClip(clipX, 3, clipWidth, panelH);
		paintPanel(graphics, 3, 3, 64, panelH);
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		SpriteSheet.setColor(graphics, 0x0);
		graphics.drawRect(3, 3, 63, panelH - 1);
		if (!inEditMode && canvas.isSlotFilled()) {
			paintCharacter(graphics, 0x23, panelY, false);
		}

		int i4 = drawEditorTitle(graphics, 70, rightWidth, (state == 14) ? 0x40 : 65) + 3;
		int adTop = cardH - 3 - 19;

		int statsH = (((super.lineHeight) << 2) + 8);
		int statsY = adTop - 3 - statsH;
		int slotsArea = cardH - i4 - 3 - 19 - 3 - statsH - 3;
		// The three slot rows share the height left after the title, stats box and bottom row,
		// with 3 pixels between them.
		int slotsH = (slotsArea - 6) / 3;
		int i11 = i4;
		for (int j = 0; j < 3; j++) {
			boolean hovered = !inEditMode && j == canvas.slot;
			drawOptionText(graphics, 70, i11, rightWidth, slotsH, hovered,
					canvas.isSlotFilled(j) ? canvas.slotName(j) : canvas.getFont(52));
			i11 += slotsH + 3;
		}
		paintStatsBox(graphics, 70, statsY, rightWidth, statsH);
		if (!inEditMode && canvas.isSlotFilled()) {
			Profile prf = canvas.profileItems;
			int x10 = 70 + rightWidth - 4;
			int y11 = statsY + 4 + 1;
			canvas.drawText(prf.getItemId(prf.activeItem), 0x1, 74, y11, 20);
			y11 += super.lineHeight;

			int power = prf.statValue();
			canvas.drawText(538, 0x1, 74, y11, 20);
			canvas.drawText(power, 0x1, x10, y11, 24);
			y11 += super.lineHeight;

			int speed = prf.formatStat(prf.getStat(0));
			canvas.drawText(668, 0x1, 74, y11, 20);
			canvas.drawText(speed, 0x1, x10, y11, 24);
			y11 += super.lineHeight;

			Font font = canvas.getSelectedFont();
			canvas.setEditorFlag(prf.editFlag);
			canvas.drawLabel(font, 0x1, 74, y11, 20);
		}
		if (state == 14) {
			drawOption(graphics, 70, adTop, rightWidth, 19, inEditMode, 0x36);
		}
		canvas.drawHud(graphics);
	}

}
