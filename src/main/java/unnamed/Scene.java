/*
 * Abstract base for a handler that is given a Surface target, receives Action events and yields a
 * result.
 */
package unnamed;

public abstract class Scene {
	public Surface owner;

	public abstract void setTarget(Surface target);

	public abstract void onEvent(Action event);

	public abstract Object getResult();

	public Scene() {
		Assets.initScene();
	}
}
