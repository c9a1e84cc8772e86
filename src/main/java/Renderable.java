import javax.microedition.lcdui.Graphics;

/** Something drawn on the map at its own position, less the camera's. */
public interface Renderable {

    void paint(Graphics g, int cameraX, int cameraY);
}
