/*
 * Drives a paged menu scene held in a PageNavigator: concrete subclasses supply loading, drawing,
 * text splitting and every key or timer callback, while this class decides when each fires. A
 * scene either comes from loadScene through changeScene, or is assembled with buildScene, any
 * number of addBuildEntry calls, then finishBuild. updateScene runs once per frame: it routes keys
 * according to the scene's cursor mode, follows the soft-key commands cached by changeScene,
 * advances two timers whose limits come from slot 0 of the scene, and ends with onFrame. initScene
 * must run first, because every other method reads scene.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class GameScreen2 extends AnimationStack {

    public abstract PageNavigator loadScene(int target, int previous);

    public abstract void drawScene(Graphics graphics, PageNavigator pageNavigator, int id);

    public abstract void onEnterScene(PageNavigator pageNavigator, int id);



    public abstract char[][] splitText(char[] text, char[][] lines);

    public abstract void onFire(int id);

    public abstract void onMoveDown(int id);

    public abstract void onMoveLeft(int id);

    public abstract void onMoveRight(int id);

    public abstract void onSoftLeft(int id);

    public abstract void onMoveUp(int id);

    public abstract void onFrame(int id);

    public abstract void onTransition(PageNavigator pageNavigator, int id, Object target);

    public abstract void onTimeout(int id);

    public abstract void onIdle(int id);

    public PageNavigator scene;

    private PageNavigator pendingScene;
    /**
     * Id of the current scene, passed to every callback and handed to loadScene as the previous id
     * on the next change.
     */
    public int sceneId;
    /**
     * Counts toward the timeout in slot 0 element 6 and restarts after each onTimeout.
     */
    private long sceneElapsed;
    /**
     * Counts toward the idle limit in slot 0 element 7 and restarts after each onIdle.
     */
    private long frameElapsed;
    // pairs of split label and {entryId, target}
    private Vector buildEntries;
    /**
     * Set by changeScene and cleared at the end of updateScene.
     */
    public boolean sceneChanged;
    /**
     * changeScene resets this to 0.
     */
    public int stepCount;

    public final void initScene() {
        scene    = new PageNavigator();
        // Creates the navigator before initScroll runs.
        this.initScroll();
    }

    public final void resetScene() {
        buildEntries = null;
        sceneId = 0;
        scene.setCursor(-1);
        scene.setLabels(null);
        // Unlike buildScene, which turns -3 into -2, this stores -3 as the target value itself.
        scene.setPrimaryTarget(null, -3);
        scene.setSecondaryTarget(null, -3);
        scene.setLimit(-1);
        scene.setCapacity(-1);
        scene.reset();

    }

    /**
     * Starts a pending navigator that replaces scene only in finishBuild, so the current scene
     * stays live while entries are added. Passing -3 as leftTarget or rightTarget stores no target,
     * as (null, -2).
     */
    public final void buildScene(int sceneType, int cursor, char[] title, int leftTarget,
                    int rightTarget, Object leftCommand, Object rightCommand) {
        pendingScene = new PageNavigator();
        pendingScene.setCursor(cursor);
        // A null title gives null labels and skips splitText.
        char[][] labels = title == null ? null : this.splitText(title, null);
        pendingScene.setLabels(labels);

        if (leftTarget != -3) {
            pendingScene.setPrimaryTarget(leftCommand, leftTarget);
        } else {
            pendingScene.setPrimaryTarget(null, -2);
        }

        if(rightTarget != -3) {
            pendingScene.setSecondaryTarget(rightCommand, rightTarget);
        } else {
            pendingScene.setSecondaryTarget(null, -2);
        }
        pendingScene.setSecondaryIndex(-2);
        pendingScene.setLimit(-1);
        pendingScene.setCapacity(-1);
        pendingScene.reset();
        pendingScene.setOverflow(null);

    }

    /**
     * Each entry takes two Vector elements, the split label followed by {entryId,
     * target}. finishBuild depends on this pairing.
     */
    public final void addBuildEntry(int index, int entryId, char[] label,
                                   char[][] params, int target) {
        // The label is split now, so later changes to the char array do not reach the built scene.
        char[][] lines = this.splitText(label,
                params);
        if (buildEntries == null) {
            buildEntries = new Vector(2);
        }

        buildEntries.addElement(lines);
        buildEntries.addElement(new int[]{entryId, target});
    }

    public final PageNavigator finishBuild() {
        if(buildEntries != null) {
            // Two Vector elements per entry, so three entries (six elements) allocate three slots.
            pendingScene.allocate(buildEntries.size() / 2);
            for(int i = 0; i < buildEntries.size(); i += 2) {
                int[] indices = (int[]) buildEntries.elementAt(i + 1);
                // Entry i/2 takes its lines from element i and its id from element i+1; with i = 4
                // this fills entry 2 from elements 4 and 5.
                pendingScene.setEntry(i / 2, (char[][]) buildEntries.elementAt(i + 0), indices[0]);
                pendingScene.setItemIndex(i / 2, indices[1]);
            }
            // Cleared so the next build starts empty. If no entries were added, nothing is
            // allocated.
            buildEntries = null;
        }

        // Must follow buildScene; the current scene is swapped only here.
        scene = pendingScene;
        pendingScene = null;
        return scene;
    }

    /**
     * Both timers restart from zero in the new scene. leftCommand and rightCommand are cached from slots 4 and 5 for
     * keys 21 and 22.
     */
    public final synchronized void changeScene(int target) {
        int previous = sceneId;
        sceneId = target;
        sceneElapsed = 0L;
        frameElapsed = 0L;
        // The old id is passed so the subclass can choose a scene based on where the user came
        // from.
        scene = this.loadScene(target, previous);
        leftCommand = scene.getSlot(4);
        rightCommand = scene.getSlot(5);
        sceneChanged = true;
        stepCount = 0;
    }

    public final void paintScene(Graphics gfx) {
        this.drawScene(gfx, scene, sceneId);
    }

    /**
     * The order is fixed: step, then cursor-specific input, then navigation keys, then timers,
     * then onFrame. sceneChanged is cleared last, so callbacks in the frame after changeScene
     * still see it set. Cursors -12 and -13 fire the move callbacks for as long as a key is held.
     * Cursor -11 fires them only on a press edge.
     */
    public final void updateScene(int elapsed) {
        // Scrolling by keys runs in every cursor mode except -2.
        if (scene.getCursor() != -2) {
            scrollByKeys();
        }

        if (scene.getCursor() == -4) {
            handleInput(elapsed);
        } else if (scene.getCursor() == -5) {
            handleSecondaryInput();
        } else if (scene.getCursor() != -12 && scene.getCursor() != -13) {
            if (scene.getCursor() == -11) {
                if (isKeyDown(17) || isKeyDown(4)) {
                    this.onSoftLeft(sceneId);
                } else if (isKeyDown(18) || isKeyDown(6)) {
                    this.onFire(sceneId);
                }
            } else {
                // For cursors other than -4, -5 and -11, key 16 pages forward and key 15 pages
                // back, with key 16 checked first.
                if (scene.getCursor() != -4 && scene.getCursor() != -5
                        && scene.getCursor() != -14 && isKeyDown(16)) {
                    scene.nextPage();
                } else if (scene.getCursor() != -4 && scene.getCursor() != -5
                        && scene.getCursor() != -14 && isKeyDown(15)) {
                    scene.prevPage();
                }

                if (scene.getCursor() == -4 || scene.getCursor() == -5 || scene.getCursor() == -14 ||
                        (!isKeyDown(17) && !isKeyDown(4))) {
                    if (scene.getCursor() != -4 && scene.getCursor() != -5
                            && scene.getCursor() != -14 && (isKeyDown(18)
                            || isKeyDown(6))) {
                    }
                }
            }
        } else if (wasKeyPressed(16)) {
            // Reached only for cursors -12 and -13. Each direction uses wasKeyPressed, and only
            // the first match in the order down, up, left, right fires.
            this.onMoveDown(sceneId);
        } else if (wasKeyPressed(15)) {
            this.onMoveUp(sceneId);
        } else if (wasKeyPressed(17)) {
            this.onMoveLeft(sceneId);
        } else if (wasKeyPressed(18)) {
            this.onMoveRight(sceneId);
        }

        // Key 14 goes before the soft keys, so holding it masks 21 and 22 in the same frame.
        if (isKeyDown(14)) {
            advanceScene();
        } else if (isKeyDown(21)) {
            if (leftCommand != null) {
                // indexOfTarget decides the action: -2 follows slot 3 through advanceScene, -1
                // passes the command to onTransition, and any other value is used as a scene id.
                // For example, a result of 7 calls changeScene(7).
                int res = scene.indexOfTarget(leftCommand);
                if (res == -2 && leftCommand != null) {
                    advanceScene();
                } else if (res == -1) {
                    this.onTransition(scene, sceneId, leftCommand);
                } else {
                    changeScene(res);
                }
            }
        } else if (isKeyDown(22) && rightCommand != null) {
            int res = scene.indexOfTarget(rightCommand);
            if (res == -2 && rightCommand != null) {
                advanceScene();
            } else if (res == -1) {
                this.onTransition(scene, sceneId, rightCommand);
            } else {
               changeScene(res);
            }
        }

        // When a key above changed the scene, both timers were just zeroed, so this frame's time
        // counts toward the new scene's limits, which are read from the new slot 0.
        sceneElapsed += (long) elapsed;
        frameElapsed += elapsed;
        int timeout = ((int[]) scene.getSlot(0))[6];
        // A limit of -1 disables the check. When the timer reaches the limit it restarts at 0 and
        // drops any overshoot: with a limit of 500 and 40 per frame, it fires at 520 and restarts
        // at 0.
        if (timeout != -1 && sceneElapsed >= (long) timeout) {
            this.onTimeout(sceneId);
            sceneElapsed = 0L;
        }

        int idle = ((int[]) scene.getSlot(0))[7];
        if (idle != -1 && frameElapsed >= (long) idle) {
            frameElapsed = 0L;
            this.onIdle(sceneId);
        }

        this.onFrame(sceneId);
        // Cleared after onFrame, so every callback in this update still sees the flag.
        sceneChanged = false;
    }

    private void advanceScene() {
        if (scene.getSlot(3) == null) {
            return;
        }

        // Slot 3 maps each page to the next scene: -1 hands control to onEnterScene, -4 does
        // nothing, and any other value becomes the new scene id.
        int next = ((int[]) scene.getSlot(3))[scene.getPage()];
        if (next == -1) {
            this.onEnterScene(scene, sceneId);
            return;
        }

        if (next != -4) {
            changeScene(next);
        }
    }
}
