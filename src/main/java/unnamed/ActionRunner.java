/*
 * Runs scripted sequences of operations against the GameCanvas and tests scripted conditions.
 * enqueue appends a Batch (bank, index, unit) to a FIFO queue. tick is called repeatedly: it may
 * update tracked units, then calls advance once the current op's finish condition holds. advance
 * takes the next batch when needed and runs exactly one op code with its argument. currentBatch,
 * batchIndex, currentOp, waitTicks and touchedSprites carry progress between ticks, and
 * checkConditions separately ANDs a list of condition op codes.
 */
package unnamed;

public final class ActionRunner {

	/**
	 * Returns false and queues nothing when the bank is empty or the triple matches the running
	 * batch; pending batches are not checked for duplicates. advance nulls currentBatch as soon as
	 * its last op starts, so during that last op the same triple is accepted again.
	 */
	public final boolean enqueue(ArrayBank bank, int index, Unit sprite) {
		if (bank.isEmpty()) return false;
		if (currentBatch != null &&
				bank == currentBatch.node &&
				index == currentBatch.index &&
				sprite == currentBatch.sprite) return false;
		Batch batch;
		batch = new Batch();
		batch.sprite = sprite;
		batch.index = index;
		batch.node = bank;
		pendingBatches.addElement(batch);
		return true;
	}

	private GameCanvas engine;
	/**
	 * When true, tick calls update on every tracked unit before deciding whether to advance.
	 */
	private boolean updatesTrackedUnits;
	/**
	 * FIFO of Batch objects; advance removes the head only after the current batch has no ops
	 * left.
	 */
	private ElementList pendingBatches = new ElementList();
	/**
	 * Null between batches and from the moment the batch's last op is started.
	 */
	private Batch currentBatch;
	/**
	 * Units an op has set moving, acting or pressing a key; tick holds most ops until this is
	 * empty, and entries leave through untrack, advance or clear.
	 */
	private ElementList touchedSprites = new ElementList();
	private int batchIndex = 0;
	/**
	 * -1 means no op is running, so the next tick advances at once.
	 */
	private byte currentOp;
	/**
	 * Ticks left for op 7; counted down by tick.
	 */
	private long waitTicks = 0L;
	
	public ActionRunner(GameCanvas owner, boolean passive) {
		engine = owner;
		updatesTrackedUnits = passive;
	}

	/**
	 * False once the batch's last op has started, because currentBatch is already null by then.
	 */
	public final boolean isCurrentTarget(Unit unit) {
		if (currentBatch != null &&
			currentBatch.sprite == unit) return true;
		return false;
	}

	public final void untrack(Unit unit) {
		touchedSprites.removeElement(unit);
	}

	/**
	 * Adds only when absent, so a unit is tracked at most once.
	 */
	private void track(Unit unit) {
		if (touchedSprites.indexOf(unit) < 0) {
			touchedSprites.addElement(unit);
		}
	}

	public final boolean isTracked(Unit unit) {
		return touchedSprites.contains(unit);
	}

	/**
	 * Because && binds tighter than ||, the second test is (current batch has ops left) or (any
	 * unit tracked); waitTicks and camera or asset progress are not considered.
	 */
	public final boolean isIdle() {
		if (!pendingBatches.isEmpty()) return false;
		if (currentBatch != null &&
				batchIndex < currentBatch.getArgs().length
				|| !touchedSprites.isEmpty()) return false;
		return true;
	}

	// key codes for the digits 0-9; slot 5 holds the raw key code -5
	public static final int[] DIGIT_KEYS = { '0', '1', '2', '3', '4', -5, '6', '7', '8', '9' };

	/**
	 * Returns false on every path; callers learn progress only through the fields it changes.
	 */
	private boolean advance() {

		// Emptied before each op, so an op that tracks nobody leaves the list empty and tick moves
		// on the next call.
		touchedSprites.removeAllElements();

		// On a new batch the counters reset and, if the batch has its own camera path, that path
		// starts with its flags before any op runs.
		if (currentBatch == null
				|| batchIndex >= currentBatch.getArgs().length) {
			currentBatch = null;
			if (pendingBatches.isEmpty()) return false;
			currentBatch = (Batch) pendingBatches.firstElement();
			pendingBatches.removeElementAt(0);
			batchIndex = 0;
			waitTicks = 0L;
			currentOp = -1;
			if (currentBatch.getFloats() != null) {
				engine.camera.setPath(
					currentBatch.getFloats(),
					currentBatch.getFlags()
				);
			}
		}

		Object[] args = currentBatch.getArgs();
		// A batch with an empty args array runs nothing; currentOp stays -1, so the next tick pops
		// the following batch.
		if (batchIndex >= args.length) return false;

		Object value = args[batchIndex];
		currentOp = currentBatch.getOpCodes()[batchIndex];
		batchIndex++;
		// Example: with three ops, taking the third sets batchIndex to 3 and nulls currentBatch,
		// so the next advance pops the next batch.
		if (batchIndex >= args.length) currentBatch = null;

		// For most unit ops, column 0 of each row is an actor id; ids getActor cannot resolve are
		// skipped without error.
		switch (currentOp) {
			case 0:
				float[][] floats;
				// Several points start a camera path without flags; a single point moves the
				// camera straight there.
				if ((floats = (float[][]) value).length > 1) {
					engine.camera.setPath(floats, null);
				}
				else {
					engine.camera.moveTo(floats[0]);
				}
			break;
			case 1: {
				int i;
				Unit unit;
				int[][] rows = (int[][]) value;
				for (i = 0; i < rows.length; i++) {
					if ((unit = engine.getActor(rows[i][0])) != null) {
						unit.toggleVisible();
					}
				}
			}
			break;
			case 2: {
				int[][] rows = (int[][]) value;
				// Column 1 is passed first and column 0 second.
				engine.assets.show(rows[0][1], rows[0][0]);
			}
			break;
			case 3:
				engine.assets.showSequence(((int[][]) value)[0], null);
			break;
			case 4: {
				int i;
				Unit unit;
				int[][] rows = (int[][]) value;
				for (i = 0; i < rows.length; i++) {
					if ((unit = engine.getActor(rows[i][0])) != null) {
						track(unit);
						unit.queueMove(rows[i][1], rows[i][2]);
					}
				}
			}
			break;
			case 5: {
				int i;
				Unit unit;
				int[][] rows = (int[][]) value;
				for (i = 0; i < rows.length; i++) {
					if ((unit = engine.getActor(rows[i][0])) != null) {
						unit.setFacing((byte) rows[i][1]);
					}
				}
			}
			break;
			case 6: {
				int i;
				Unit unit;
				int[][] rows = (int[][]) value;
				for (i = 0; i < rows.length; i++) {
					if ((unit = engine.getActor(rows[i][0])) != null) {
						if (unit.playAction(Unit.getActionName(rows[i][1]))) {
							track(unit);
						}
					}
				}
			}
			break;
			case 7:
				// Example: 3 is counted down by three ticks to 0, and the fourth tick advances.
				waitTicks = ((int[][]) value)[0][0];
			break;
			case 8: {
				int i;
				Unit unit;
				int[][] rows = (int[][]) value;
				for (i = 0; i < rows.length; i++) {
					if ((unit = engine.getActor(rows[i][0])) != null) {
						unit.teleportTo(rows[i][1], rows[i][2]);
					}
				}
			}
			break;
			case 9: {
				int i;
				Unit unit;
				int[][] rows = (int[][]) value;
				for (i = 0; i < rows.length; i++) {
					if ((unit = engine.getActor(rows[i][0])) != null) {
						unit.remove();
					}
				}
			}
			break;
			case 10: {
				int i;
				Unit unit;
				int[][] rows = (int[][]) value;
				for (i = 0; i < rows.length; i++) {
					if ((unit = engine.getActor(rows[i][0])) != null) {
						unit.setEventsEnabled(true);
					}
				}
			}
			break;
			case 11: {
				int i;
				Unit unit;
				int[][] rows = (int[][]) value;
				for (i = 0; i < rows.length; i++) {
					if ((unit = engine.getActor(rows[i][0])) != null) {
						unit.setEventsEnabled(false);
					}
				}
			}
			break;
			case 12: {
				int i;
				Unit unit;
				int[][] rows = (int[][]) value;
				for (i = 0; i < rows.length; i++) {
					if ((unit = engine.getActor(rows[i][0])) != null) {
						unit.setVisible(true);
					}
				}
			}
			break;
			case 13: {
				int i;
				Unit unit;
				int[][] rows = (int[][]) value;
				for (i = 0; i < rows.length; i++) {
					if ((unit = engine.getActor(rows[i][0])) != null) {
						unit.setVisible(false);
					}
				}
			}
			break;
			case 14: {
				int i;
				Unit unit;
				int[][] rows = (int[][]) value;
				for (i = 0; i < rows.length; i++) {
					if ((unit = engine.getActor(rows[i][0])) != null) {
						unit.die();
					}
				}
			}
			break;
			case 15: {
				int i;
				int[][] rows = (int[][]) value;
				for (i = 0; i < rows.length; i++) {
					// Ops 15 and 16 differ only in sign: a row {2, 5} gives changeEnergy(2, 5)
					// here and changeEnergy(2, -5) in op 16.
					engine.changeEnergy(rows[i][0], rows[i][1]);
				}
			}
			break;
			case 16: {
				int i;
				int[][] rows = (int[][]) value;
				for (i = 0; i < rows.length; i++) {
					engine.changeEnergy(rows[i][0], -rows[i][1]);
				}
			}
			break;
			case 17: {
				int[][] rows = (int[][]) value;
				engine.focusActor(rows[0][0]);
			}
			break;
			case 18: {
				int[][] rows = (int[][]) value;
				// The focused actor is tracked before the key is sent, so tick waits for it;
				// rows[0][0] indexes DIGIT_KEYS and must lie in 0 to 9.
				Unit unit = engine.getFocusedActor();
				track(unit);
				unit.handleKey(DIGIT_KEYS[rows[0][0]]);
			}
			break;
			case 19:
				engine.advanceLevel();
			break;
			case 20:
				engine.enterOverState();
			break;
			case 21: {
				int i;
				Unit unit;
				int[][] rows = (int[][]) value;
				for (i = 0; i < rows.length; i++) {
					if ((unit = engine.getActor(rows[i][0])) != null) {
						unit.loadMesh(rows[i][1]);
					}
				}
			}
			break;
			case 22: {
				int[][] rows;
				// The effect plays only for ids 0 up to trackCount - 1. Both item fields are set
				// whatever the id.
				if (
					(rows = (int[][]) value)[0][0] >= 0
					&& rows[0][0] < GameCanvas.trackCount
				) {
					engine.effects.play(rows[0][0]);
				}
				engine.selectedItem = rows[0][0];
				engine.hoverItem = rows[0][1];
			}
			break;
			case 23: {
				Unit unit;
				int[][] rows = (int[][]) value;
				if ((unit = engine.getActor(rows[0][0])) != null) {
					unit.saveDirection();
				}
			}
			break;
			case 24: {
				Unit unit;
				int[][] rows = (int[][]) value;
				if ((unit = engine.getActor(rows[0][0])) != null) {
					unit.faceAlongPlayer();
				}
			}
			break;
			case 25: {
				Unit unit;
				int[][] rows = (int[][]) value;
				if ((unit = engine.getActor(rows[0][0])) != null) {
					unit.restoreFacing();
				}
			}
			break;
			case 26: {
				int i;
				int[][] rows = (int[][]) value;
				for (i = 0; i < rows.length; i++) {
					engine.level.setCellTile(
						rows[i][0],
						rows[i][1],
						(short) rows[i][2]
					);
				}
			}
			break;
			case 27: {
				int i;
				Unit unit;
				int[][] rows = (int[][]) value;
				for (i = 0; i < rows.length; i++) {
					if ((unit = engine.getActor(rows[i][0])) != null) {
						unit.toggleActive();
					}
				}
			}
			break;
			case 28: {
				int i;
				Unit unit;
				int[][] rows = (int[][]) value;
				for (i = 0; i < rows.length; i++) {
					if ((unit = engine.getActor(rows[i][0])) != null) {
						unit.setActive(true);
					}
				}
			}
			break;
			case 29: {
				int i;
				Unit unit;
				int[][] rows = (int[][]) value;
				for (i = 0; i < rows.length; i++) {
					if ((unit = engine.getActor(rows[i][0])) != null) {
						unit.setActive(false);
					}
				}
			}
			break;
			case 30: {
				int i;
				Unit unit;
				int[][] rows = (int[][]) value;
				for (i = 0; i < rows.length; i++) {
					if ((unit = engine.getActor(rows[i][0])) != null) {
						// The whole row, actor id included, is passed to moveToSpot.
						unit.moveToSpot(rows[i]);
					}
				}
			}
			break;
			case 31: {
				int i;
				Unit unit;
				int[][] rows = (int[][]) value;
				for (i = 0; i < rows.length; i++) {
					if ((unit = engine.getActor(rows[i][0])) != null) {
						unit.revive();
					}
				}
			}
			break;
			case 32: {
				int[][] rows = (int[][]) value;
				engine.camera.startShake(rows[0][0]);
			}
			break;
			case 33: {
				int i;
				int[][] rows = (int[][]) value;
				for (i = 0; i < rows.length; i++) {
					// Each row queues a level action with 0 as its third value.
					engine.level.queueAction(rows[i][0], rows[i][1], (short) 0);
				}
			}
			break;
		}
		return false;
	}

	/**
	 * batchIndex, currentOp and waitTicks are left as they are, so the next tick still acts on the
	 * last op code.
	 */
	public final void clear() {
		touchedSprites.removeAllElements();
		pendingBatches.removeAllElements();
		currentBatch = null;
	}

	/**
	 * Each pass zeroes any wait and fast-forwards assets before ticking, so waits and asset ops
	 * finish at once; the loop stops when idle or when assets refuse, then anything left is
	 * dropped.
	 */
	public final void flush() {
		while (!isIdle() && engine.assets.canFastForward()) {
			waitTicks = 0L;
			engine.assets.fastForward();
			tick();
		}
		clear();
		engine.camera.beginTransition(engine);
	}

	public final void tick() {
		int i;
		if (updatesTrackedUnits) {
			for (i = 0; i < touchedSprites.size(); i++) {
				((Unit) touchedSprites.elementAt(i)).update();
			}
		}
		// move on to the next operation once the current one has finished
		switch (currentOp) {
			case -1: advance(); break;
			// A camera op holds until the camera reports finished.
			case 0:
				if (engine.camera.isFinished()) {
					advance();
				}
			break;
			// These ops finish as soon as they run, so the next tick always advances.
			case 1: case 22:
			case 27: case 28: case 29:
				advance();
			break;
			// Asset ops hold until the asset player reports finished.
			case 2: case 3:
				if (engine.assets.isFinished()) {
					advance();
				}
			break;
			// These wait for the tracked list to empty; ops that track nobody pass on the next
			// tick because advance emptied it.
			case 4: case 5: case 6: case 8:
			case 9: case 10: case 11: case 12:
			case 13: case 14: case 15: case 16:
			case 17: case 18: case 19: case 20:
			case 21: case 23: case 24: case 25:
			case 26: case 30: case 31: case 32:
			case 33:
				if (touchedSprites.isEmpty()) {
					advance();
				}
			break;
			case 7:
				if (waitTicks > 0L) {
					waitTicks--;
				}
				else {
					advance();
				}
			break;
		}
	}

	/**
	 * Static, so shared across runners; reset at the start of each checkConditions call and set by
	 * op 0 when any row's column 0 is positive.
	 */
	public static boolean anyPositive;

	/**
	 * All conditions must pass; returns false at the first failure, leaving anyPositive as set so
	 * far, and true when args is empty. ops must be at least as long as args.
	 */
	public final boolean checkConditions(Object[] args, byte[] ops) {
		anyPositive = false;
		for (int j = 0; j < args.length; j++) {
			switch (ops[j]) {
			case 0: {
				int[][] rows = (int[][]) args[j];
				for (int i = 0; i < rows.length; i++) {
					if (!engine.canAfford(rows[i][0], rows[i][1])) return false;
					if (rows[i][0] > 0) {
						anyPositive = true;
					}
				}
			}
			break;
			case 1: {
				int i;
				Unit unit;
				int[][] rows = (int[][]) args[j];
				for (i = 0; i < rows.length; i++) {
					// Column 1 above 0 requires the actor visible, otherwise hidden; for example
					// {4, 0} fails if actor 4 is visible. Unresolved actors pass.
					if (
						((unit = engine.getActor(rows[i][0])) != null)
						&& ((rows[i][1] > 0 != unit.visible))
					) return false;
				}
			}
			break;
			case 2: {
				int i;
				Unit unit;
				int[][] rows = (int[][]) args[j];
				for (i = 0; i < rows.length; i++) {
					if ((unit = engine.getActor(rows[i][0])) != null
					&& !unit.isPhase(1)) return false;
				}
			}
			break;
			case 3: {
				int i;
				Unit unit;
				int[][] rows = (int[][]) args[j];
				for (i = 0; i < rows.length; i++) {
					// Fails when a resolved actor stands off tile (column 1, column 2); op 4 also
					// requires the tag in column 3.
					if (
					(unit = engine.getActor(rows[i][0])) != null
					&& (unit.tileX != rows[i][1]
					|| unit.tileY != rows[i][2])
					) {
						return false;
					}
				}
			}
			break;
			case 4: {
				int i;
				Unit unit;
				int[][] rows = (int[][]) args[j];
				for (i = 0; i < rows.length; i++) {
					if (
						((unit = engine.getActor(rows[i][0])) != null)
						&& ((unit.tileX != rows[i][1]
						|| unit.tileY != rows[i][2]
						|| !unit.hasTag(rows[i][3])))
					) return false;
				}
			}
			break;
			case 5: {
				int i;
				int[][] rows = (int[][]) args[j];
				for (i = 0; i < rows.length; i++) {
					// Each row names a cell and the tile value it must hold.
					if (!engine.level.hasTileAt(
						rows[i][0], rows[i][1],
						(short) rows[i][2]
					)) return false;
				}
			}
			break;
			case 6: {
				int i;
				Unit unit;
				int[][] rows = (int[][]) args[j];
				for (i = 0; i < rows.length; i++) {
					if (
						((unit = engine.getActor(rows[i][0])) != null)
						&& ((rows[i][1] > 0 != unit.touching))
					) return false;
				}
			}
			break;
			case 7: {
				int i;
				Unit unit;
				int[][] rows = (int[][]) args[j];
				for (i = 0; i < rows.length; i++) {
					if (
						((unit = engine.getActor(rows[i][0])) != null)
						&& ((rows[i][1] > 0 != unit.active))
					) return false;
				}
			}
			break;
			case 8:
				if (!GameWorld.canUseCamera()) return false;
			break;
			}
		}
		return true;
	}

	/**
	 * Holds one index into the bank's parallel arrays; every getter reads its array at that same
	 * index, so those arrays must stay aligned.
	 */
	private static final class Batch {
		
		byte[] getOpCodes() {
			return node.opCodes[index];
		}
		float[][] getFloats() {
			return node.cameraPaths[index];
		}
		boolean[] getFlags() {
			return node.pathFlags[index];
		}
		Object[] getArgs() {
			return node.opArgs[index];
		}

		ArrayBank node;
		Unit sprite;
		int index;
	}
}
