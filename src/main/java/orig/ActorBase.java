/*
 * Holds the public per-actor state that subclasses read and write directly: position, velocity,
 * scale, color choice, scene membership, health, score and timers. It also holds one static
 * reference to the running game, which every actor shares.
 */
package orig;

// Shared state for actors drawn in the game world
public class ActorBase extends DefaultEntity {
    public int posX;
    public int posY;
    public int posZ;
    public int velocityX;
    public int velocityY;
    public int vertexBase = 0;
    public int heading;
    public int velocityZ;
    public int walkSpeed;
    public int clipIndex = 0;
    public int colorSet;
    /**
     * -1 means no override; ModelRenderer.paint then falls back to colorSet.
     */
    public int colorOverride = -1;
    public int scaleX = 65536;
    public int scaleY = 65536;
    public int rotation = 0;
    public boolean visible = true;
    public int position;
    public boolean flipped;
    public boolean drawEnabled = false;
    public int shownScene;
    public int stateStart;
    public int stateEnd;
    public boolean inShownScene;
    public int previousScene;
    public int scene = 0;
    public int sceneGroup = 0;
    public int stepCount = 0;
    public int health;
    public int maxHealth;
    public int damage;
    public int score;
    public int tickCount = 0;
    public boolean active;
    public boolean blinking;
    public long sessionStart = 0L;
    public long lastTime = 0L;
    public int targetX;
    public boolean hasTarget;
    public int targetY;
    public long eventTime;
    public boolean locked = false;
    public int offsetX;
    public int offsetY;
    public int frameCount;
    public long nextUpdateTime;
    public static DogGame game;

    /**
     * Each construction reassigns the static game from the app canvas, so the cast throws unless
     * that canvas is a DogGame.
     */
    public ActorBase() {
        game = (DogGame) App.getCanvas();
    }
}
