/*
 * Contract for a touch-driven screen layer: touch dispatch with a finger index, resource loading,
 * scrolling, state, flags and visibility.
 */
package game.engine;

public interface TouchLayer {
    int dispatchTouch(int code, float x, float y, int fingerIndex);
    void loadResources();
    void setState(int state);
    void scroll(float units);
    void setEnabled(boolean enabled);
    void hide();
    void setFlag(int flag, boolean value);
    void show();
}
