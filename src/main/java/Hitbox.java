// An axis-aligned rectangle for collision tests
final class Hitbox {

    int x = 0;
    int y = 0;
    private int width = 0;
    private int height = 0;

    final void set(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        width = w;
        height = h;
    }

    // true when the two rectangles share at least one pixel
    final boolean intersects(Hitbox other) {
        return x < other.x + other.width && other.x < x + width
                && y < other.y + other.height && other.y < y + height;
    }
}
